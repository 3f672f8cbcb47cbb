/*
 * Routes every data-access call of DataAccess to one of fourteen DAO objects, each covering one
 * area: clients, litigants, lawsuits, judicial sessions, fees and payments, administrative tasks,
 * companies and partners, litigation stages, judgments, case details, attachments, lawyers,
 * execution stages and status history. Each method forwards its arguments unchanged to the
 * matching field, returns that DAO's result unchanged and lets any SQLException pass to the
 * caller. The DAO references are set when the facade is built and never reassigned, and they are
 * the only state it keeps. The facade adds no validation, caching, transaction handling or
 * required call order; any such behaviour belongs to the DAOs or to the callers.
 */
package com.example.demo.dao;

import com.example.demo.dao.impl.AdministrativeTaskDaoImpl;
import com.example.demo.dao.impl.AttachmentDaoImpl;
import com.example.demo.dao.impl.ClientDaoImpl;
import com.example.demo.dao.impl.CompanyPartnerDaoImpl;
import com.example.demo.dao.impl.JdbcCaseRecordDao;
import com.example.demo.dao.impl.JdbcExecutionStageDao;
import com.example.demo.dao.impl.JdbcFeeDao;
import com.example.demo.dao.impl.JdbcLitigantDao;
import com.example.demo.dao.impl.JudgmentDaoImpl;
import com.example.demo.dao.impl.JudicialSessionDaoImpl;
import com.example.demo.dao.impl.LawsuitDaoImpl;
import com.example.demo.dao.impl.LawsuitStatusHistoryDaoImpl;
import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.dao.impl.LitigationStageDaoImpl;
import com.example.demo.model.Agreement;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.BillableItem;
import com.example.demo.model.CaseStage;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.Fee;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.Invoice;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LedgerEntry;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;
import com.example.demo.model.CompanyPartner;
import com.example.demo.model.Mandate;
import com.example.demo.model.Matter;
import com.example.demo.model.Note;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.Payment;
import com.example.demo.model.PaymentRecord;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Receivable;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.ExecutionObjection;
import com.example.demo.model.TimeEntry;
import com.example.demo.model.User;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DatabaseFacade implements DataAccess {
    /**
     * Thirteen of these fields are built with new, so each DatabaseFacade gets its own DAO
     * instances. Java runs these initializers in the order written whenever a facade is
     * constructed, and an exception from any constructor aborts construction of the whole facade.
     */
    private final ClientDao clientDao = new ClientDaoImpl();
    private final LawsuitDao lawsuitDao = new LawsuitDaoImpl();
    private final LitigantDao litigantDao = new JdbcLitigantDao();
    private final SessionDao sessionDao = new JudicialSessionDaoImpl();
    /**
     * feeDao serves the widest range of calls: client and lawsuit fee items, three kinds of
     * payment, company fee items, expenses, unified summaries, agreements, financial state,
     * collection receipts, trust funds, awarded fees and time entries.
     */
    private final FeeDao feeDao = new JdbcFeeDao();
    private final AdministrativeTaskDao taskDao = new AdministrativeTaskDaoImpl();
    private final CompanyDao companyDao = new CompanyPartnerDaoImpl();
    private final LitigationStageDao stageDao = new LitigationStageDaoImpl();
    private final JudgmentDao judgmentDao = new JudgmentDaoImpl();
    /**
     * caseDetailDao backs experts, police reports, prosecution investigations, execution
     * procedures, powers of attorney and opposing counsel, so all of those share one
     * implementation object.
     */
    private final CaseDetailDao caseDetailDao = new JdbcCaseRecordDao();
    private final AttachmentDao attachmentDao = new AttachmentDaoImpl();
    /**
     * This field is the one exception to construction with new: its object comes from
     * LawyerDaoImpl.getInstance(), so whether facades share a lawyer DAO depends on that method,
     * not on this class.
     */
    private final LawyerDao lawyerDao = LawyerDaoImpl.getInstance();
    /**
     * executionDao handles execution stages and the records that hang off them: payments,
     * objections, seizures, auctions and repayment plans.
     */
    private final ExecutionStageDao executionDao = new JdbcExecutionStageDao();
    /**
     * historyDao carries status-history entries in Attachment objects, the same type attachmentDao
     * uses for files; the history fields are told apart by the mapper, not by the type.
     */
    private final HistoryDao historyDao = new LawsuitStatusHistoryDaoImpl();

    /**
     * Client calls go straight to clientDao. The int from addClient is returned exactly as
     * clientDao produces it; the facade does not store it or write it back into the Client.
     */
    @Override
    public int addClient(Client c) throws SQLException { return clientDao.addClient(c); }
    @Override
    public void updateClient(Client c) throws SQLException { clientDao.updateClient(c); }
    @Override
    public void deleteClient(int id) throws SQLException { clientDao.deleteClient(id); }
    @Override
    public Client getClientById(int id) throws SQLException { return clientDao.getClientById(id); }
    /**
     * The single-result and list variants below go to two separate clientDao methods. The facade
     * does not pick one result out of the list; which client the single lookup returns is up to
     * clientDao.
     */
    @Override
    public Client getClientByLawsuitId(int lawsuitId) throws SQLException { return clientDao.getClientByLawsuitId(lawsuitId); }
    @Override
    public List<Client> getClientsByLawsuitId(int lawsuitId) throws SQLException { return clientDao.getClientsByLawsuitId(lawsuitId); }
    @Override
    public List<Client> getAllClients() throws SQLException { return clientDao.getAllClients(); }
    /**
     * getTotalClientCount takes no filter, while getFilteredClientCount takes the same keyword
     * argument as searchClients. A caller listing search results should count with the filtered
     * method and the same keyword so the count and the rows use one condition.
     */
    @Override
    public int getTotalClientCount() throws SQLException { return clientDao.getTotalClientCount(); }
    @Override
    public List<Client> getClientsPage(int offset, int limit) throws SQLException { return clientDao.getClientsPage(offset, limit); }
    @Override
    public List<Client> searchClients(String keyword, int offset, int limit) throws SQLException { return clientDao.searchClients(keyword, offset, limit); }
    @Override
    public int getFilteredClientCount(String keyword) throws SQLException { return clientDao.getFilteredClientCount(keyword); }
    /**
     * This method and the next pass the caller's java.sql.Connection to clientDao. The facade
     * neither opens nor closes that connection, so the caller keeps it for the whole call and
     * controls any transaction on it.
     */
    @Override
    public void updateClientTotalFees(int clientId, java.sql.Connection conn) throws SQLException { clientDao.updateClientTotalFees(clientId, conn); }
    /**
     * This two-argument getTotalFeesForClient goes to clientDao, while the one-argument overload
     * further down goes to feeDao. The two are separate implementations, and nothing here makes
     * their results agree.
     */
    @Override
    public double getTotalFeesForClient(int clientId, java.sql.Connection conn) throws SQLException { return clientDao.getTotalFeesForClient(clientId, conn); }

    /**
     * Litigants can be written three ways, add, update and save, each reaching its own litigantDao
     * method. The facade never inspects the litigant to choose among them; the caller picks.
     */
    @Override
    public void addLitigant(Litigant l) throws SQLException { litigantDao.addLitigant(l); }
    @Override
    public void updateLitigant(Litigant l) throws SQLException { litigantDao.updateLitigant(l); }
    @Override
    public void saveLitigant(Litigant l) throws SQLException { litigantDao.saveLitigant(l); }
    @Override
    public void deleteLitigant(int id) throws SQLException { litigantDao.deleteLitigant(id); }
    @Override
    public List<Litigant> getLitigantsByLawsuitId(int lawsuitId) throws SQLException { return litigantDao.getLitigantsByLawsuitId(lawsuitId); }
    @Override
    public List<Litigant> getAllLitigants() throws SQLException { return litigantDao.getAllLitigants(); }
    /**
     * searchLitigants has two overloads: this one takes only a name and no paging arguments, and
     * the next-but-one takes a keyword with offset and limit. Both go to litigantDao.
     */
    @Override
    public List<Litigant> searchLitigants(String name) throws SQLException { return litigantDao.searchLitigants(name); }
    @Override
    public List<Litigant> getLitigantsPage(int offset, int limit) throws SQLException { return litigantDao.getLitigantsPage(offset, limit); }
    @Override
    public List<Litigant> searchLitigants(String keyword, int offset, int limit) throws SQLException { return litigantDao.searchLitigants(keyword, offset, limit); }
    /**
     * Lawsuits for a litigant come from litigantDao, while lawsuits for a client come from
     * lawsuitDao. Similar lookups can therefore depend on different DAO implementations.
     */
    @Override
    public List<Lawsuit> getCasesByLitigantId(int litigantId) throws SQLException { return litigantDao.getCasesByLitigantId(litigantId); }
    /**
     * The roles map is passed to litigantDao as the same object the caller supplied.
     * loadLitigantRoles returns whatever map litigantDao builds. Both are keyed through a litigant
     * id.
     */
    @Override
    public void saveLitigantRoles(int litigantId, java.util.Map<Integer, String> roles) throws SQLException { litigantDao.saveLitigantRoles(litigantId, roles); }
    @Override
    public java.util.Map<Integer, String> loadLitigantRoles(int litigantId) throws SQLException { return litigantDao.loadLitigantRoles(litigantId); }
    /**
     * This writes litigant roles for a lawsuit through litigantDao. The matching client roles for
     * a lawsuit go through saveClientRoles, which is served by lawsuitDao.
     */
    @Override
    public void updateLitigantsWithLawsuitId(int lawsuitId, java.util.Map<Integer, String> litigantRoles) throws SQLException { litigantDao.updateLitigantsWithLawsuitId(lawsuitId, litigantRoles); }

    /**
     * Lawsuit calls go to lawsuitDao. addLawsuit returns the DAO's int directly and leaves the
     * passed Lawsuit as the DAO left it.
     */
    @Override
    public int addLawsuit(Lawsuit lawsuit) throws SQLException { return lawsuitDao.addLawsuit(lawsuit); }
    @Override
    public void updateLawsuit(Lawsuit lawsuit) throws SQLException { lawsuitDao.updateLawsuit(lawsuit); }
    @Override
    public void deleteLawsuit(int id) throws SQLException { lawsuitDao.deleteLawsuit(id); }
    @Override
    public Lawsuit getLawsuitById(int id) throws SQLException { return lawsuitDao.getLawsuitById(id); }
    @Override
    public java.util.List<Lawsuit> getAllLawsuits() throws SQLException { return lawsuitDao.getAllLawsuits(); }
    /**
     * Three separate existence checks cover the case number, the case code and the automatic case
     * number, each served by its own lawsuitDao method. The facade does not combine them, and a
     * check followed by addLawsuit is two independent calls with nothing tying them together here.
     */
    @Override
    public boolean checkCaseNumberExists(String caseNumber) throws SQLException { return lawsuitDao.checkCaseNumberExists(caseNumber); }
    @Override
    public boolean checkCaseCodeExists(String caseCode) throws SQLException { return lawsuitDao.checkCaseCodeExists(caseCode); }
    @Override
    public boolean checkAutomaticCaseNumberExists(String caseNumber) throws SQLException { return lawsuitDao.checkAutomaticCaseNumberExists(caseNumber); }
    /**
     * getCasesByClientId and getLawsuitsByClientId both return List<Lawsuit> for a client id but
     * reach different lawsuitDao methods. The facade does not relate their results.
     */
    @Override
    public List<Lawsuit> getCasesByClientId(int clientId) throws SQLException { return lawsuitDao.getCasesByClientId(clientId); }
    @Override
    public List<Lawsuit> getLawsuitsByClientId(int clientId) throws SQLException { return lawsuitDao.getLawsuitsByClientId(clientId); }
    @Override
    public List<Lawsuit> getLawsuitsByPoaId(int poaId) throws SQLException { return lawsuitDao.getLawsuitsByPoaId(poaId); }
    /**
     * Deleting sessions and litigants by lawsuit id goes through lawsuitDao, not sessionDao or
     * litigantDao. deleteLawsuit is a single lawsuitDao call, so any removal of dependent rows
     * beyond what that DAO does itself must be requested through these methods.
     */
    @Override
    public void deleteSessionsByLawsuitId(int lawsuitId) throws SQLException { lawsuitDao.deleteSessionsByLawsuitId(lawsuitId); }
    @Override
    public void deleteLitigantsByLawsuitId(int lawsuitId) throws SQLException { lawsuitDao.deleteLitigantsByLawsuitId(lawsuitId); }
    /**
     * Deleting a client's lawsuits is a lawsuitDao call, and deleteClient is a separate clientDao
     * call. The facade does not chain them, so callers decide whether and in what order both run.
     */
    @Override
    public void deleteLawsuitsByClientId(int clientId) throws SQLException { lawsuitDao.deleteLawsuitsByClientId(clientId); }
    @Override
    public int getTotalLawsuitCount() throws SQLException { return lawsuitDao.getTotalLawsuitCount(); }
    @Override
    public List<Lawsuit> getLawsuitsPage(int offset, int limit) throws SQLException { return lawsuitDao.getLawsuitsPage(offset, limit); }
    @Override
    public List<Lawsuit> searchLawsuits(String keyword, int offset, int limit) throws SQLException { return lawsuitDao.searchLawsuits(keyword, offset, limit); }
    @Override
    public int getFilteredLawsuitCount(String keyword) throws SQLException { return lawsuitDao.getFilteredLawsuitCount(keyword); }
    /**
     * Related-lawsuit links are added, removed and listed by pairs of ids through lawsuitDao. The
     * facade does not check that either id exists or that the two ids differ.
     */
    @Override
    public void addRelatedLawsuit(int lawsuitId, int litigationId) throws SQLException { lawsuitDao.addRelatedLawsuit(lawsuitId, litigationId); }
    @Override
    public void removeRelatedLawsuit(int lawsuitId, int litigationId) throws SQLException { lawsuitDao.removeRelatedLawsuit(lawsuitId, litigationId); }
    @Override
    public List<Lawsuit> getRelatedLawsuits(int lawsuitId) throws SQLException { return lawsuitDao.getRelatedLawsuits(lawsuitId); }
    @Override
    public List<Lawsuit> searchLawsuitsByOpponentName(String opponentName) throws SQLException { return lawsuitDao.searchLawsuitsByOpponentName(opponentName); }
    /**
     * These two maps are keyed by Client and Litigant objects. Any later lookup by key relies on
     * those classes' equals and hashCode, not on their ids.
     */
    @Override
    public java.util.Map<Client, String> getClientsWithRolesByLawsuitId(int lawsuitId) throws SQLException { return lawsuitDao.getClientsWithRolesByLawsuitId(lawsuitId); }
    @Override
    public java.util.Map<Litigant, String> getLitigantsWithRolesByLawsuitId(int lawsuitId) throws SQLException { return lawsuitDao.getLitigantsWithRolesByLawsuitId(lawsuitId); }
    @Override
    public void saveClientRoles(int lawsuitId, java.util.Map<Integer, String> clientRoles) throws SQLException { lawsuitDao.saveClientRoles(lawsuitId, clientRoles); }
    @Override
    public java.util.Map<Integer, String> loadClientRoles(int lawsuitId) throws SQLException { return lawsuitDao.loadClientRoles(lawsuitId); }

    /**
     * The lawsuit id is passed beside the session as its own argument, so the caller supplies the
     * link to the lawsuit at insert time. updateSession takes no lawsuit id.
     */
    @Override
    public void addSession(JudicialSession session, int lawsuitId) throws SQLException { sessionDao.addSession(session, lawsuitId); }
    @Override
    public void updateSession(JudicialSession session) throws SQLException { sessionDao.updateSession(session); }
    @Override
    public void deleteSession(int id) throws SQLException { sessionDao.deleteSession(id); }
    @Override
    public JudicialSession getSessionById(int id) throws SQLException { return sessionDao.getSessionById(id); }
    @Override
    public List<JudicialSession> getSessionsByLawsuitId(int lawsuitId) throws SQLException { return sessionDao.getSessionsByLawsuitId(lawsuitId); }
    @Override
    public List<JudicialSession> getAllSessions() throws SQLException { return sessionDao.getAllSessions(); }
    /**
     * The LocalDate bounds go to sessionDao unchanged. The facade does not check that startDate
     * comes before endDate, and it does not handle null bounds in any special way.
     */
    @Override
    public List<JudicialSession> getSessionsByDateRange(java.time.LocalDate startDate, java.time.LocalDate endDate) throws SQLException { return sessionDao.getSessionsByDateRange(startDate, endDate); }
    /**
     * This reverse lookup from a session to its lawsuit is served by sessionDao, not lawsuitDao.
     */
    @Override
    public Lawsuit getLawsuitBySessionId(int sessionId) throws SQLException { return sessionDao.getLawsuitBySessionId(sessionId); }
    @Override
    public int getTotalSessionCount() throws SQLException { return sessionDao.getTotalSessionCount(); }
    @Override
    public List<JudicialSession> getSessionsPage(int offset, int limit) throws SQLException { return sessionDao.getSessionsPage(offset, limit); }
    /**
     * searchSessions takes only a keyword, while getFilteredSessionCount below also takes a
     * status. A status filter applied to the count has no matching parameter on this search
     * method.
     */
    @Override
    public List<JudicialSession> searchSessions(String keyword, int offset, int limit) throws SQLException { return sessionDao.searchSessions(keyword, offset, limit); }
    /**
     * The today, tomorrow, yesterday and upcoming lists take only paging arguments. The facade
     * computes no dates, so which day each one covers is decided inside sessionDao.
     */
    @Override
    public List<JudicialSession> getTodaySessions(int offset, int limit) throws SQLException { return sessionDao.getTodaySessions(offset, limit); }
    @Override
    public List<JudicialSession> getTomorrowSessions(int offset, int limit) throws SQLException { return sessionDao.getTomorrowSessions(offset, limit); }
    @Override
    public List<JudicialSession> getYesterdaySessions(int offset, int limit) throws SQLException { return sessionDao.getYesterdaySessions(offset, limit); }
    @Override
    public List<JudicialSession> getUpcomingSessions(int offset, int limit) throws SQLException { return sessionDao.getUpcomingSessions(offset, limit); }
    @Override
    public int getFilteredSessionCount(String keyword, String status) throws SQLException { return sessionDao.getFilteredSessionCount(keyword, status); }

    /**
     * Client-level fee items use the BillableItem type. Lawsuit-level fee items further down use
     * FeeItem, and both go to feeDao.
     */
    @Override
    public void addFeeItem(BillableItem f) throws SQLException { feeDao.addFeeItem(f); }
    @Override
    public void updateFeeItem(BillableItem f) throws SQLException { feeDao.updateFeeItem(f); }
    @Override
    public void deleteFeeItem(int id) throws SQLException { feeDao.deleteFeeItem(id); }
    @Override
    public BillableItem getFeeItemById(int id) throws SQLException { return feeDao.getFeeItemById(id); }
    @Override
    public List<BillableItem> getFeeItemsByClientId(int clientId) throws SQLException { return feeDao.getFeeItemsByClientId(clientId); }
    /**
     * This one-argument overload is the feeDao total for a client. The Connection-taking overload
     * above comes from clientDao instead.
     */
    @Override
    public double getTotalFeesForClient(int clientId) throws SQLException { return feeDao.getTotalFeesForClient(clientId); }
    @Override
    public void addLawsuitFeeItem(com.example.demo.model.FeeItem f) throws SQLException { feeDao.addLawsuitFeeItem(f); }
    @Override
    public void updateLawsuitFeeItem(com.example.demo.model.FeeItem f) throws SQLException { feeDao.updateLawsuitFeeItem(f); }
    @Override
    public void deleteLawsuitFeeItem(int id) throws SQLException { feeDao.deleteLawsuitFeeItem(id); }
    @Override
    public com.example.demo.model.FeeItem getLawsuitFeeItemById(int id) throws SQLException { return feeDao.getLawsuitFeeItemById(id); }
    @Override
    public List<com.example.demo.model.FeeItem> getLawsuitFeeItemsByLawsuitId(int lawsuitId) throws SQLException { return feeDao.getLawsuitFeeItemsByLawsuitId(lawsuitId); }
    @Override
    public List<com.example.demo.model.FeeItem> getLawsuitFeeItemsByClientId(int clientId) throws SQLException { return feeDao.getLawsuitFeeItemsByClientId(clientId); }
    /**
     * Total, paid and remaining lawsuit fees are three separate feeDao calls. The facade does not
     * compute the remaining amount from the other two, so reading all three means three
     * independent queries.
     */
    @Override
    public double getTotalFeesForLawsuit(int lawsuitId) throws SQLException { return feeDao.getTotalFeesForLawsuit(lawsuitId); }
    @Override
    public double getPaidFeesForLawsuit(int lawsuitId) throws SQLException { return feeDao.getPaidFeesForLawsuit(lawsuitId); }
    @Override
    public double getRemainingFeesForLawsuit(int lawsuitId) throws SQLException { return feeDao.getRemainingFeesForLawsuit(lawsuitId); }
    /**
     * The lawsuit fee-item search, total count and filtered count all go to feeDao. The filtered
     * count takes the same keyword as the search so the two can be kept in step.
     */
    @Override
    public List<com.example.demo.model.FeeItem> searchLawsuitFeeItems(String keyword, int offset, int limit) throws SQLException { return feeDao.searchLawsuitFeeItems(keyword, offset, limit); }
    @Override
    public int getTotalLawsuitFeeItemsCount() throws SQLException { return feeDao.getTotalLawsuitFeeItemsCount(); }
    @Override
    public int getFilteredLawsuitFeeItemsCount(String keyword) throws SQLException { return feeDao.getFilteredLawsuitFeeItemsCount(keyword); }
    /**
     * recordLawsuitPayment takes a bare amount and description. addLawsuitPayment below takes a
     * Payment object and returns an int. Both write lawsuit payments through feeDao by different
     * methods.
     */
    @Override
    public void recordLawsuitPayment(int lawsuitId, double amount, String description) throws SQLException { feeDao.recordLawsuitPayment(lawsuitId, amount, description); }

    /**
     * Client payments use the PaymentRecord type, and this group exposes only add, delete and
     * list-by-client; there is no update method here.
     */
    @Override
    public void addPayment(PaymentRecord p) throws SQLException { feeDao.addPayment(p); }
    @Override
    public void deletePayment(int id) throws SQLException { feeDao.deletePayment(id); }
    @Override
    public List<PaymentRecord> getPaymentsByClientId(int clientId) throws SQLException { return feeDao.getPaymentsByClientId(clientId); }

    /**
     * Company fee items use CompanyFeeItem. addCompanyFeeItem returns feeDao's int unchanged.
     */
    @Override
    public int addCompanyFeeItem(CompanyFeeItem item) throws SQLException { return feeDao.addCompanyFeeItem(item); }
    @Override
    public void updateCompanyFeeItem(CompanyFeeItem item) throws SQLException { feeDao.updateCompanyFeeItem(item); }
    @Override
    public void deleteCompanyFeeItem(int itemId) throws SQLException { feeDao.deleteCompanyFeeItem(itemId); }
    @Override
    public CompanyFeeItem getCompanyFeeItemById(int itemId) throws SQLException { return feeDao.getCompanyFeeItemById(itemId); }
    @Override
    public List<CompanyFeeItem> getCompanyFeeItemsByCompanyId(int companyId) throws SQLException { return feeDao.getCompanyFeeItemsByCompanyId(companyId); }
    @Override
    public double getTotalFeesForCompany(int companyId) throws SQLException { return feeDao.getTotalFeesForCompany(companyId); }

    /**
     * Company payments use CompanyPayment. getTotalPaidForCompany is a separate feeDao call and is not
     * summed here from the list.
     */
    @Override
    public int addCompanyPayment(CompanyPayment payment) throws SQLException { return feeDao.addCompanyPayment(payment); }
    @Override
    public void updateCompanyPayment(CompanyPayment payment) throws SQLException { feeDao.updateCompanyPayment(payment); }
    @Override
    public void deleteCompanyPayment(int paymentId) throws SQLException { feeDao.deleteCompanyPayment(paymentId); }
    @Override
    public List<CompanyPayment> getCompanyPaymentsByCompanyId(int companyId) throws SQLException { return feeDao.getCompanyPaymentsByCompanyId(companyId); }
    @Override
    public double getTotalPaidForCompany(int companyId) throws SQLException { return feeDao.getTotalPaidForCompany(companyId); }

    /**
     * Lawsuit payments use the Payment type, distinct from PaymentRecord for clients and CompanyPayment for
     * companies.
     */
    @Override
    public int addLawsuitPayment(Payment payment) throws SQLException { return feeDao.addLawsuitPayment(payment); }
    @Override
    public void updateLawsuitPayment(Payment payment) throws SQLException { feeDao.updateLawsuitPayment(payment); }
    @Override
    public void deleteLawsuitPayment(int paymentId) throws SQLException { feeDao.deleteLawsuitPayment(paymentId); }
    @Override
    public List<Payment> getLawsuitPaymentsByLawsuitId(int lawsuitId) throws SQLException { return feeDao.getLawsuitPaymentsByLawsuitId(lawsuitId); }
    /**
     * getTotalPaidForLawsuit and getPaidFeesForLawsuit above are two separate feeDao methods. The
     * facade does not relate or compare their results.
     */
    @Override
    public double getTotalPaidForLawsuit(int lawsuitId) throws SQLException { return feeDao.getTotalPaidForLawsuit(lawsuitId); }

    /**
     * Expenses are Mandate objects and may be listed by lawsuit or by company, with a total for
     * each.
     */
    @Override
    public int addExpense(Mandate expense) throws SQLException { return feeDao.addExpense(expense); }
    @Override
    public void updateExpense(Mandate expense) throws SQLException { feeDao.updateExpense(expense); }
    /**
     * Deleting an expense needs its Mandate.MandateType as well as its id, so the caller must know
     * what kind of expense the record is before deleting it.
     */
    @Override
    public void deleteExpense(int expenseId, Mandate.MandateType type) throws SQLException { feeDao.deleteExpense(expenseId, type); }
    @Override
    public List<Mandate> getExpensesByLawsuitId(int lawsuitId) throws SQLException { return feeDao.getExpensesByLawsuitId(lawsuitId); }
    @Override
    public List<Mandate> getExpensesByCompanyId(int companyId) throws SQLException { return feeDao.getExpensesByCompanyId(companyId); }
    @Override
    public double getTotalExpensesForLawsuit(int lawsuitId) throws SQLException { return feeDao.getTotalExpensesForLawsuit(lawsuitId); }
    @Override
    public double getTotalExpensesForCompany(int companyId) throws SQLException { return feeDao.getTotalExpensesForCompany(companyId); }

    /**
     * Unified fee summaries come back as Invoice objects. The count method takes the same keyword,
     * type and status filters as the search, without the paging arguments.
     */
    @Override
    public List<Invoice> getUnifiedFeeSummaries(int offset, int limit) throws SQLException { return feeDao.getUnifiedFeeSummaries(offset, limit); }
    @Override
    public List<Invoice> searchUnifiedFeeSummaries(String keyword, String typeFilter, String statusFilter, int offset, int limit) throws SQLException { return feeDao.searchUnifiedFeeSummaries(keyword, typeFilter, statusFilter, offset, limit); }
    @Override
    public int getUnifiedFeeSummaryCount(String keyword, String typeFilter, String statusFilter) throws SQLException { return feeDao.getUnifiedFeeSummaryCount(keyword, typeFilter, statusFilter); }
    /**
     * The owner id and the isCompany flag go to feeDao together. The facade does not check which
     * kind of owner the id actually belongs to.
     */
    @Override
    public List<LedgerEntry> getAccountTransactions(int ownerId, boolean isCompany) throws SQLException { return feeDao.getAccountTransactions(ownerId, isCompany); }

    /**
     * saveFeeAgreement returns feeDao's int. Agreements can be read by their own id, by lawsuit or
     * by company.
     */
    @Override
    public int saveFeeAgreement(Agreement agreement) throws SQLException { return feeDao.saveFeeAgreement(agreement); }
    @Override
    public Agreement getFeeAgreementById(int agreementId) throws SQLException { return feeDao.getFeeAgreementById(agreementId); }
    @Override
    public List<Agreement> getFeeAgreementsByLawsuitId(int lawsuitId) throws SQLException { return feeDao.getFeeAgreementsByLawsuitId(lawsuitId); }
    @Override
    public List<Agreement> getFeeAgreementsByCompanyId(int companyId) throws SQLException { return feeDao.getFeeAgreementsByCompanyId(companyId); }

    /**
     * Financial state is saved as a CaseStage, and the getter returns a single CaseStage per
     * lawsuit id, not a list.
     */
    @Override
    public void saveLawsuitFinancialState(CaseStage state) throws SQLException { feeDao.saveLawsuitFinancialState(state); }
    @Override
    public CaseStage getLawsuitFinancialState(int lawsuitId) throws SQLException { return feeDao.getLawsuitFinancialState(lawsuitId); }

    /**
     * Collection receipts use CollectionReceipt and can only be added or listed by lawsuit through this
     * facade.
     */
    @Override
    public int addCollectionReceipt(CollectionReceipt receipt) throws SQLException { return feeDao.addCollectionReceipt(receipt); }
    @Override
    public List<CollectionReceipt> getCollectionReceiptsByLawsuitId(int lawsuitId) throws SQLException { return feeDao.getCollectionReceiptsByLawsuitId(lawsuitId); }

    /**
     * Trust funds are Fee objects. The lookups by lawsuit or company each return one Fee, while
     * getTrustFundBalance needs a trust fund id rather than a lawsuit or company id.
     */
    @Override
    public int addExpenseTrustFund(Fee fund) throws SQLException { return feeDao.addExpenseTrustFund(fund); }
    @Override
    public void updateExpenseTrustFund(Fee fund) throws SQLException { feeDao.updateExpenseTrustFund(fund); }
    @Override
    public Fee getExpenseTrustFundByLawsuitId(int lawsuitId) throws SQLException { return feeDao.getExpenseTrustFundByLawsuitId(lawsuitId); }
    @Override
    public Fee getExpenseTrustFundByCompanyId(int companyId) throws SQLException { return feeDao.getExpenseTrustFundByCompanyId(companyId); }
    @Override
    public double getTrustFundBalance(int trustFundId) throws SQLException { return feeDao.getTrustFundBalance(trustFundId); }

    /**
     * Trust-fund transactions use ExpenseTrustTransaction, and this facade exposes only adding them.
     */
    @Override
    public int addExpenseTrustTransaction(ExpenseTrustTransaction transaction) throws SQLException { return feeDao.addExpenseTrustTransaction(transaction); }

    /**
     * Awarded fees are Receivable objects that can be added, updated and listed by lawsuit.
     */
    @Override
    public int addAwardedFee(Receivable awardedFee) throws SQLException { return feeDao.addAwardedFee(awardedFee); }
    @Override
    public void updateAwardedFee(Receivable awardedFee) throws SQLException { feeDao.updateAwardedFee(awardedFee); }
    @Override
    public List<Receivable> getAwardedFeesByLawsuitId(int lawsuitId) throws SQLException { return feeDao.getAwardedFeesByLawsuitId(lawsuitId); }

    /**
     * Time entries are read by agreement id, which links them to the fee agreements above.
     */
    @Override
    public int addTimeEntry(TimeEntry timeEntry) throws SQLException { return feeDao.addTimeEntry(timeEntry); }
    @Override
    public List<TimeEntry> getTimeEntriesByAgreementId(int agreementId) throws SQLException { return feeDao.getTimeEntriesByAgreementId(agreementId); }

    /**
     * Administrative task calls go to taskDao. addAdministrativeTask returns the DAO's int
     * unchanged.
     */
    @Override
    public int addAdministrativeTask(AdministrativeTask task) throws SQLException { return taskDao.addAdministrativeTask(task); }
    @Override
    public void updateAdministrativeTask(AdministrativeTask task) throws SQLException { taskDao.updateAdministrativeTask(task); }
    @Override
    public void deleteAdministrativeTask(int id) throws SQLException { taskDao.deleteAdministrativeTask(id); }
    @Override
    public AdministrativeTask getAdministrativeTaskById(int id) throws SQLException { return taskDao.getAdministrativeTaskById(id); }
    @Override
    public List<AdministrativeTask> getAdministrativeTasksByClientId(int clientId) throws SQLException { return taskDao.getAdministrativeTasksByClientId(clientId); }
    @Override
    public List<AdministrativeTask> getAdministrativeTasksByLawsuitId(int lawsuitId) throws SQLException { return taskDao.getAdministrativeTasksByLawsuitId(lawsuitId); }
    @Override
    public List<AdministrativeTask> getAllAdministrativeTasks() throws SQLException { return taskDao.getAllAdministrativeTasks(); }
    /**
     * The from and to dates are forwarded as given; the facade adds no range check.
     */
    @Override
    public List<AdministrativeTask> getAdministrativeTasksInPeriod(java.time.LocalDate from, java.time.LocalDate to) throws SQLException { return taskDao.getAdministrativeTasksInPeriod(from, to); }
    @Override
    public List<AdministrativeTask> getTasksByStatus(String status) throws SQLException { return taskDao.getTasksByStatus(status); }
    @Override
    public List<AdministrativeTask> getTasksByPriority(String priority) throws SQLException { return taskDao.getTasksByPriority(priority); }
    /**
     * The overdue, due-today and due-this-week lists take no date argument, so the reference date
     * is chosen inside taskDao.
     */
    @Override
    public List<AdministrativeTask> getOverdueTasks() throws SQLException { return taskDao.getOverdueTasks(); }
    @Override
    public List<AdministrativeTask> getTasksDueToday() throws SQLException { return taskDao.getTasksDueToday(); }
    @Override
    public List<AdministrativeTask> getTasksDueThisWeek() throws SQLException { return taskDao.getTasksDueThisWeek(); }
    @Override
    public int getTotalTaskCount() throws SQLException { return taskDao.getTotalTaskCount(); }
    @Override
    public List<AdministrativeTask> getTasksPage(int offset, int limit) throws SQLException { return taskDao.getTasksPage(offset, limit); }
    /**
     * searchTasks takes only a keyword, while getFilteredTaskCount takes a keyword and a status.
     */
    @Override
    public List<AdministrativeTask> searchTasks(String keyword, int offset, int limit) throws SQLException { return taskDao.searchTasks(keyword, offset, limit); }
    @Override
    public int getFilteredTaskCount(String keyword, String status) throws SQLException { return taskDao.getFilteredTaskCount(keyword, status); }


    /**
     * Task attachments are Attachment records with a task id and live in taskDao, apart from the
     * entity attachments in attachmentDao. Deleting a task and deleting its attachments are separate calls the caller
     * must make.
     */
    @Override
    public void addTaskAttachment(Attachment attachment) throws SQLException { taskDao.addTaskAttachment(attachment); }
    @Override
    public void deleteTaskAttachment(int id) throws SQLException { taskDao.deleteTaskAttachment(id); }
    @Override
    public List<Attachment> getTaskAttachments(int taskId) throws SQLException { return taskDao.getTaskAttachments(taskId); }
    @Override
    public void deleteTaskAttachmentsByTaskId(int taskId) throws SQLException { taskDao.deleteTaskAttachmentsByTaskId(taskId); }

    /**
     * Task categories are Note objects that can be looked up by id or by name.
     */
    @Override
    public void addTaskCategory(Note category) throws SQLException { taskDao.addTaskCategory(category); }
    @Override
    public void updateTaskCategory(Note category) throws SQLException { taskDao.updateTaskCategory(category); }
    @Override
    public void deleteTaskCategory(int id) throws SQLException { taskDao.deleteTaskCategory(id); }
    @Override
    public Note getTaskCategoryById(int id) throws SQLException { return taskDao.getTaskCategoryById(id); }
    @Override
    public List<Note> getAllTaskCategories() throws SQLException { return taskDao.getAllTaskCategories(); }
    @Override
    public Note getTaskCategoryByName(String categoryName) throws SQLException { return taskDao.getTaskCategoryByName(categoryName); }

    /**
     * Companies are Matter objects handled by companyDao. addCompany returns its int unchanged.
     */
    @Override
    public int addCompany(Matter company) throws SQLException { return companyDao.addCompany(company); }
    @Override
    public void updateCompany(Matter company) throws SQLException { companyDao.updateCompany(company); }
    @Override
    public void deleteCompany(int id) throws SQLException { companyDao.deleteCompany(id); }
    @Override
    public Matter getCompanyById(int id) throws SQLException { return companyDao.getCompanyById(id); }
    @Override
    public List<Matter> getCompaniesByClientId(int clientId) throws SQLException { return companyDao.getCompaniesByClientId(clientId); }
    /**
     * The string passed here, named company, is given to companyDao as the type filter unchanged.
     */
    @Override
    public List<Matter> getCompaniesByType(String company) throws SQLException { return companyDao.getCompaniesByType(company); }
    @Override
    public List<Matter> getAllCompanies() throws SQLException { return companyDao.getAllCompanies(); }
    /**
     * withinDays is passed unchanged; the facade does not reject zero or negative values.
     */
    @Override
    public List<Matter> getExpiringCompanies(int withinDays) throws SQLException { return companyDao.getExpiringCompanies(withinDays); }

    /**
     * Partners are CompanyPartner objects, grouped by company id and stored through the same companyDao
     * as companies.
     */
    @Override
    public int addPartner(CompanyPartner partner) throws SQLException { return companyDao.addPartner(partner); }
    @Override
    public void updatePartner(CompanyPartner partner) throws SQLException { companyDao.updatePartner(partner); }
    @Override
    public void deletePartner(int id) throws SQLException { companyDao.deletePartner(id); }
    @Override
    public CompanyPartner getPartnerById(int id) throws SQLException { return companyDao.getPartnerById(id); }
    @Override
    public List<CompanyPartner> getPartnersByCompanyId(int companyId) throws SQLException { return companyDao.getPartnersByCompanyId(companyId); }

    /**
     * Litigation stages are LegalCase objects. Both a hard delete and a soft delete exist as
     * separate stageDao methods, and the caller chooses which one to use.
     */
    @Override
    public int addLitigationStage(LegalCase stage) throws SQLException { return stageDao.addLitigationStage(stage); }
    @Override
    public void updateLitigationStage(LegalCase stage) throws SQLException { stageDao.updateLitigationStage(stage); }
    @Override
    public void deleteLitigationStage(int id) throws SQLException { stageDao.deleteLitigationStage(id); }
    @Override
    public void softDeleteLitigationStage(int id) throws SQLException { stageDao.softDeleteLitigationStage(id); }
    @Override
    public LegalCase getLitigationStageById(int id) throws SQLException { return stageDao.getLitigationStageById(id); }
    @Override
    public List<LegalCase> getLitigationStagesByLawsuitId(int lawsuitId) throws SQLException { return stageDao.getLitigationStagesByLawsuitId(lawsuitId); }
    /**
     * getActiveLitigationStage returns a single LegalCase for a lawsuit; which stage counts as
     * active is decided by stageDao.
     */
    @Override
    public LegalCase getActiveLitigationStage(int lawsuitId) throws SQLException { return stageDao.getActiveLitigationStage(lawsuitId); }
    /**
     * Stage-scoped reads of sessions, tasks and judgments go through stageDao, not through
     * sessionDao, taskDao or judgmentDao.
     */
    @Override
    public List<JudicialSession> getSessionsByStageId(int stageId) throws SQLException { return stageDao.getSessionsByStageId(stageId); }
    @Override
    public List<AdministrativeTask> getAdministrativeTasksByStageId(int stageId) throws SQLException { return stageDao.getAdministrativeTasksByStageId(stageId); }
    @Override
    public List<Judgment> getJudgmentsByStageId(int stageId) throws SQLException { return stageDao.getJudgmentsByStageId(stageId); }
    
    /**
     * These batch reads take a list of stage ids and return maps keyed by stage id, so a caller
     * can load several stages' children in one call per kind instead of one call per stage.
     */
    @Override
    public Map<Integer, List<JudicialSession>> getSessionsByStageIds(List<Integer> stageIds) throws SQLException { return stageDao.getSessionsByStageIds(stageIds); }
    @Override
    public Map<Integer, List<Judgment>> getJudgmentsByStageIds(List<Integer> stageIds) throws SQLException { return stageDao.getJudgmentsByStageIds(stageIds); }
    @Override
    public Map<Integer, List<Expert>> getExpertsByStageIds(List<Integer> stageIds) throws SQLException { return stageDao.getExpertsByStageIds(stageIds); }
    @Override
    public Map<Integer, List<AdministrativeTask>> getAdministrativeTasksByStageIds(List<Integer> stageIds) throws SQLException { return stageDao.getAdministrativeTasksByStageIds(stageIds); }
    @Override
    public Map<Integer, List<ProsecutionInvestigation>> getProsecutionInvestigationsByStageIds(List<Integer> stageIds) throws SQLException { return stageDao.getProsecutionInvestigationsByStageIds(stageIds); }

    /**
     * Single-stage reads for experts, police reports, investigations, execution procedures and
     * opposing counsel also go through stageDao; police reports have no batch variant here.
     */
    @Override
    public List<Expert> getExpertsByStageId(int stageId) throws SQLException { return stageDao.getExpertsByStageId(stageId); }
    @Override
    public List<PoliceReport> getPoliceReportsByStageId(int stageId) throws SQLException { return stageDao.getPoliceReportsByStageId(stageId); }
    @Override
    public List<ProsecutionInvestigation> getProsecutionInvestigationsByStageId(int stageId) throws SQLException { return stageDao.getProsecutionInvestigationsByStageId(stageId); }
    @Override
    public List<ExecutionProcedure> getExecutionProceduresByStageId(int stageId) throws SQLException { return stageDao.getExecutionProceduresByStageId(stageId); }
    @Override
    public OpposingCounsel getOpposingCounselByStageId(int stageId) throws SQLException { return stageDao.getOpposingCounselByStageId(stageId); }
    /**
     * Stage-scoped fee items, payments and expenses come from stageDao, while their by-lawsuit and
     * by-company forms come from feeDao.
     */
    @Override
    public List<com.example.demo.model.FeeItem> getLawsuitFeeItemsByStageId(int stageId) throws SQLException { return stageDao.getLawsuitFeeItemsByStageId(stageId); }
    @Override
    public List<Payment> getLawsuitPaymentsByStageId(int stageId) throws SQLException { return stageDao.getLawsuitPaymentsByStageId(stageId); }
    @Override
    public List<Mandate> getExpensesByStageId(int stageId) throws SQLException { return stageDao.getExpensesByStageId(stageId); }

    /**
     * Judgment calls go to judgmentDao. addJudgment returns the DAO's int unchanged.
     */
    @Override
    public int addJudgment(Judgment judgment) throws SQLException { return judgmentDao.addJudgment(judgment); }
    @Override
    public void updateJudgment(Judgment judgment) throws SQLException { judgmentDao.updateJudgment(judgment); }
    @Override
    public void deleteJudgment(int id) throws SQLException { judgmentDao.deleteJudgment(id); }
    @Override
    public Judgment getJudgmentById(int id) throws SQLException { return judgmentDao.getJudgmentById(id); }
    @Override
    public List<Judgment> getJudgmentsByLawsuitId(int lawsuitId) throws SQLException { return judgmentDao.getJudgmentsByLawsuitId(lawsuitId); }
    @Override
    public List<Judgment> getAllJudgments() throws SQLException { return judgmentDao.getAllJudgments(); }
    @Override
    public int getTotalJudgmentCount() throws SQLException { return judgmentDao.getTotalJudgmentCount(); }
    @Override
    public List<Judgment> getJudgmentsPage(int offset, int limit) throws SQLException { return judgmentDao.getJudgmentsPage(offset, limit); }
    @Override
    public List<Judgment> searchJudgments(String keyword, int offset, int limit) throws SQLException { return judgmentDao.searchJudgments(keyword, offset, limit); }
    /**
     * getFilteredJudgmentCount is overloaded: this form takes a keyword and status, and the next
     * adds court and judge.
     */
    @Override
    public int getFilteredJudgmentCount(String keyword, String status) throws SQLException { return judgmentDao.getFilteredJudgmentCount(keyword, status); }
    @Override
    public int getFilteredJudgmentCount(String keyword, String court, String judge, String status) throws SQLException { return judgmentDao.getFilteredJudgmentCount(keyword, court, judge, status); }
    /**
     * getJudgmentsFiltered takes offset and limit first and then the same four filters as the
     * four-argument count, so the two need matching filter values to describe the same set.
     */
    @Override
    public List<Judgment> getJudgmentsFiltered(int offset, int limit, String keyword, String court, String judge, String status) throws SQLException { return judgmentDao.getJudgmentsFiltered(offset, limit, keyword, court, judge, status); }

    /**
     * Experts, like the other case-detail records below, are handled by caseDetailDao and grouped
     * by a parameter named caseId.
     */
    @Override
    public int addExpert(Expert expert) throws SQLException { return caseDetailDao.addExpert(expert); }
    @Override
    public void updateExpert(Expert expert) throws SQLException { caseDetailDao.updateExpert(expert); }
    @Override
    public void deleteExpert(int id) throws SQLException { caseDetailDao.deleteExpert(id); }
    @Override
    public Expert getExpertById(int id) throws SQLException { return caseDetailDao.getExpertById(id); }
    @Override
    public List<Expert> getExpertsByCaseId(int caseId) throws SQLException { return caseDetailDao.getExpertsByCaseId(caseId); }
    @Override
    public List<Expert> getAllExperts() throws SQLException { return caseDetailDao.getAllExperts(); }

    @Override
    public int addPoliceReport(PoliceReport policeReport) throws SQLException { return caseDetailDao.addPoliceReport(policeReport); }
    @Override
    public void updatePoliceReport(PoliceReport policeReport) throws SQLException { caseDetailDao.updatePoliceReport(policeReport); }
    @Override
    public void deletePoliceReport(int id) throws SQLException { caseDetailDao.deletePoliceReport(id); }
    @Override
    public PoliceReport getPoliceReportById(int id) throws SQLException { return caseDetailDao.getPoliceReportById(id); }
    @Override
    public List<PoliceReport> getPoliceReportsByCaseId(int caseId) throws SQLException { return caseDetailDao.getPoliceReportsByCaseId(caseId); }
    @Override
    public List<PoliceReport> getAllPoliceReports() throws SQLException { return caseDetailDao.getAllPoliceReports(); }

    @Override
    public int addProsecutionInvestigation(ProsecutionInvestigation investigation) throws SQLException { return caseDetailDao.addProsecutionInvestigation(investigation); }
    @Override
    public void updateProsecutionInvestigation(ProsecutionInvestigation investigation) throws SQLException { caseDetailDao.updateProsecutionInvestigation(investigation); }
    @Override
    public void deleteProsecutionInvestigation(int id) throws SQLException { caseDetailDao.deleteProsecutionInvestigation(id); }
    @Override
    public ProsecutionInvestigation getProsecutionInvestigationById(int id) throws SQLException { return caseDetailDao.getProsecutionInvestigationById(id); }
    @Override
    public List<ProsecutionInvestigation> getProsecutionInvestigationsByCaseId(int caseId) throws SQLException { return caseDetailDao.getProsecutionInvestigationsByCaseId(caseId); }
    @Override
    public List<ProsecutionInvestigation> getAllProsecutionInvestigations() throws SQLException { return caseDetailDao.getAllProsecutionInvestigations(); }
    /**
     * Investigations in a date range go to caseDetailDao with the bounds unchanged.
     */
    @Override
    public List<ProsecutionInvestigation> getProsecutionInvestigationsInPeriod(java.time.LocalDate from, java.time.LocalDate to) throws SQLException { return caseDetailDao.getProsecutionInvestigationsInPeriod(from, to); }

    /**
     * Execution procedures in a period come from caseDetailDao, while the same records by stage
     * come from stageDao above.
     */
    @Override
    public List<ExecutionProcedure> getExecutionProceduresInPeriod(java.time.LocalDate from, java.time.LocalDate to) throws SQLException { return caseDetailDao.getExecutionProceduresInPeriod(from, to); }

    /**
     * Execution procedures are ExecutionProcedure objects, separate from the LegalCase stage type.
     */
    @Override
    public int addExecutionProcedure(ExecutionProcedure procedure) throws SQLException { return caseDetailDao.addExecutionProcedure(procedure); }
    @Override
    public void updateExecutionProcedure(ExecutionProcedure procedure) throws SQLException { caseDetailDao.updateExecutionProcedure(procedure); }
    @Override
    public void deleteExecutionProcedure(int id) throws SQLException { caseDetailDao.deleteExecutionProcedure(id); }
    @Override
    public ExecutionProcedure getExecutionProcedureById(int id) throws SQLException { return caseDetailDao.getExecutionProcedureById(id); }
    @Override
    public List<ExecutionProcedure> getExecutionProceduresByLawsuitId(int lawsuitId) throws SQLException { return caseDetailDao.getExecutionProceduresByLawsuitId(lawsuitId); }
    @Override
    public List<ExecutionProcedure> getAllExecutionProcedures() throws SQLException { return caseDetailDao.getAllExecutionProcedures(); }

    @Override
    public int addPowerOfAttorney(PowerOfAttorney powerOfAttorney) throws SQLException { return caseDetailDao.addPowerOfAttorney(powerOfAttorney); }
    @Override
    public void updatePowerOfAttorney(PowerOfAttorney powerOfAttorney) throws SQLException { caseDetailDao.updatePowerOfAttorney(powerOfAttorney); }
    @Override
    public void deletePowerOfAttorney(int id) throws SQLException { caseDetailDao.deletePowerOfAttorney(id); }
    @Override
    public PowerOfAttorney getPowerOfAttorneyById(int id) throws SQLException { return caseDetailDao.getPowerOfAttorneyById(id); }
    /**
     * The lawsuit lookup returns one PowerOfAttorney, while the client lookup returns a list.
     */
    @Override
    public PowerOfAttorney getPowerOfAttorneyByLawsuitId(int lawsuitId) throws SQLException { return caseDetailDao.getPowerOfAttorneyByLawsuitId(lawsuitId); }
    @Override
    public List<PowerOfAttorney> getPowerOfAttorneysByClientId(int clientId) throws SQLException { return caseDetailDao.getPowerOfAttorneysByClientId(clientId); }
    @Override
    public List<PowerOfAttorney> getAllPowerOfAttorneys() throws SQLException { return caseDetailDao.getAllPowerOfAttorneys(); }
    /**
     * checkPoaNumberExists is a separate call from addPowerOfAttorney; the facade does not run it
     * before inserting.
     */
    @Override
    public boolean checkPoaNumberExists(String poaNumber) throws SQLException { return caseDetailDao.checkPoaNumberExists(poaNumber); }

    /**
     * Opposing counsel has add, update and save as three separate caseDetailDao methods; the
     * caller chooses which one to call.
     */
    @Override
    public void addOpposingCounsel(OpposingCounsel counsel) throws SQLException { caseDetailDao.addOpposingCounsel(counsel); }
    @Override
    public void updateOpposingCounsel(OpposingCounsel counsel) throws SQLException { caseDetailDao.updateOpposingCounsel(counsel); }
    @Override
    public void saveOpposingCounsel(OpposingCounsel counsel) throws SQLException { caseDetailDao.saveOpposingCounsel(counsel); }
    @Override
    public OpposingCounsel getOpposingCounselById(int id) throws SQLException { return caseDetailDao.getOpposingCounselById(id); }
    /**
     * The lawsuit lookup returns one OpposingCounsel, while the client lookup returns a list.
     */
    @Override
    public OpposingCounsel getOpposingCounselByLawsuitId(int lawsuitId) throws SQLException { return caseDetailDao.getOpposingCounselByLawsuitId(lawsuitId); }
    @Override
    public List<OpposingCounsel> getOpposingCounselByClientId(int clientId) throws SQLException { return caseDetailDao.getOpposingCounselByClientId(clientId); }
    @Override
    public List<OpposingCounsel> getAllOpposingCounsel() throws SQLException { return caseDetailDao.getAllOpposingCounsel(); }
    /**
     * This returns lawsuit ids rather than Lawsuit objects, so a caller needs a lawsuitDao lookup
     * per id to load the lawsuits.
     */
    @Override
    public List<Integer> getLawsuitIdsByCounselName(String counselName) throws SQLException { return caseDetailDao.getLawsuitIdsByCounselName(counselName); }
    @Override
    public void deleteOpposingCounsel(int id) throws SQLException { caseDetailDao.deleteOpposingCounsel(id); }

    /**
     * General attachments are Attachment objects. getAttachmentsByEntity pairs a type string with
     * an id, and the facade passes both unchanged.
     */
    @Override
    public int addAttachment(Attachment attachment) throws SQLException { return attachmentDao.addAttachment(attachment); }
    @Override
    public void updateAttachment(Attachment attachment) throws SQLException { attachmentDao.updateAttachment(attachment); }
    @Override
    public void deleteAttachment(int id) throws SQLException { attachmentDao.deleteAttachment(id); }
    @Override
    public Attachment getAttachmentById(int id) throws SQLException { return attachmentDao.getAttachmentById(id); }
    @Override
    public List<Attachment> getAttachmentsByEntity(String entityType, int entityId) throws SQLException { return attachmentDao.getAttachmentsByEntity(entityType, entityId); }
    @Override
    public List<Attachment> getAttachmentsByLawsuitId(int lawsuitId) throws SQLException { return attachmentDao.getAttachmentsByLawsuitId(lawsuitId); }
    @Override
    public List<Attachment> getAttachmentsByStageId(int stageId) throws SQLException { return attachmentDao.getAttachmentsByStageId(stageId); }
    @Override
    public List<Attachment> getAllAttachments() throws SQLException { return attachmentDao.getAllAttachments(); }

    /**
     * Lawyers are User objects handled by lawyerDao. addLawyer returns its int unchanged.
     */
    @Override
    public int addLawyer(User lawyer) throws SQLException { return lawyerDao.addLawyer(lawyer); }
    @Override
    public void updateLawyer(User lawyer) throws SQLException { lawyerDao.updateLawyer(lawyer); }
    @Override
    public void deleteLawyer(int lawyerId) throws SQLException { lawyerDao.deleteLawyer(lawyerId); }
    @Override
    public User getLawyerById(int lawyerId) throws SQLException { return lawyerDao.getLawyerById(lawyerId); }
    /**
     * Lawyers can be looked up by username, bar number, name or a general identifier, each through
     * a separate lawyerDao method.
     */
    @Override
    public User getLawyerByUsername(String username) throws SQLException { return lawyerDao.getLawyerByUsername(username); }
    @Override
    public User getLawyerByBarNumber(String barNumber) throws SQLException { return lawyerDao.getLawyerByBarNumber(barNumber); }
    @Override
    public User getLawyerByName(String name) throws SQLException { return lawyerDao.getLawyerByName(name); }
    @Override
    public List<User> getAllLawyers() throws SQLException { return lawyerDao.getAllLawyers(); }
    @Override
    public List<User> getActiveLawyers() throws SQLException { return lawyerDao.getActiveLawyers(); }
    @Override
    public List<User> searchLawyers(String keyword) throws SQLException { return lawyerDao.searchLawyers(keyword); }
    @Override
    public List<User> getLawyersPage(int offset, int limit) throws SQLException { return lawyerDao.getLawyersPage(offset, limit); }
    @Override
    public int getLawyerCount() throws SQLException { return lawyerDao.getLawyerCount(); }
    /**
     * The per-lawyer active-case, total-case and task counts are separate lawyerDao calls.
     */
    @Override
    public int getLawyerActiveCasesCount(int lawyerId) throws SQLException { return lawyerDao.getLawyerActiveCasesCount(lawyerId); }
    @Override
    public int getLawyerTotalCasesCount(int lawyerId) throws SQLException { return lawyerDao.getLawyerTotalCasesCount(lawyerId); }
    @Override
    public int getLawyerTasksCount(int lawyerId) throws SQLException { return lawyerDao.getLawyerTasksCount(lawyerId); }
    /**
     * updateLawyerLastLogin takes only the id, so the timestamp is chosen inside lawyerDao.
     */
    @Override
    public void updateLawyerLastLogin(int lawyerId) throws SQLException { lawyerDao.updateLawyerLastLogin(lawyerId); }
    @Override
    public boolean usernameExists(String username) throws SQLException { return lawyerDao.usernameExists(username); }
    @Override
    public User getLawyerByIdentifier(String identifier) throws SQLException { return lawyerDao.getLawyerByIdentifier(identifier); }
    /**
     * The password arrives here already as a hash and a salt. The facade does no hashing and never
     * sees the plain password in this method.
     */
    @Override
    public void updatePassword(int lawyerId, String passwordHash, String passwordSalt) throws SQLException { lawyerDao.updatePassword(lawyerId, passwordHash, passwordSalt); }
    /**
     * Recovery data is passed as a question with an already computed answer hash and salt,
     * forwarded unchanged.
     */
    @Override
    public void updateRecoveryData(int lawyerId, String recoveryQuestion, String recoveryAnswerHash,
            String recoveryAnswerSalt) throws SQLException { lawyerDao.updateRecoveryData(lawyerId, recoveryQuestion, recoveryAnswerHash, recoveryAnswerSalt); }
    /**
     * countActiveAdmins and getAdminLawyers are separate queries, so a count and a list read in
     * succession come from two independent calls.
     */
    @Override
    public int countActiveAdmins() throws SQLException { return lawyerDao.countActiveAdmins(); }
    @Override
    public List<User> getAdminLawyers() throws SQLException { return lawyerDao.getAdminLawyers(); }
    /**
     * The three credential strings go to lawyerDao as given; the facade does no matching of its
     * own.
     */
    @Override
    public User findAdminByProfessionalCredentials(String name, String barNumber, String syndicateCard) throws SQLException { return lawyerDao.findAdminByProfessionalCredentials(name, barNumber, syndicateCard); }

    /**
     * Execution stages come back as LegalCase objects from executionDao, the same type stageDao
     * uses for litigation stages.
     */
    @Override
    public List<LegalCase> getAllExecutionStages() throws SQLException { return executionDao.getAllExecutionStages(); }
    /**
     * The collected amount for a stage is a separate executionDao call and is not summed here from
     * the payment list below.
     */
    @Override
    public double getCollectedAmountByStageId(int stageId) throws SQLException { return executionDao.getCollectedAmountByStageId(stageId); }

    /**
     * Execution payments are ExecutionPayment objects keyed by stage.
     */
    @Override
    public int addExecutionPayment(ExecutionPayment payment) throws SQLException { return executionDao.addExecutionPayment(payment); }
    @Override
    public List<ExecutionPayment> getExecutionPaymentsByStageId(int stageId) throws SQLException { return executionDao.getExecutionPaymentsByStageId(stageId); }
    @Override
    public void deleteExecutionPayment(int id) throws SQLException { executionDao.deleteExecutionPayment(id); }

    /**
     * Objections are ExecutionObjection objects. updateObjectionRuling writes the ruling, the accepted flag and
     * notes in one call.
     */
    @Override
    public int addExecutionObjection(ExecutionObjection objection) throws SQLException { return executionDao.addExecutionObjection(objection); }
    @Override
    public List<ExecutionObjection> getObjectionsByStageId(int stageId) throws SQLException { return executionDao.getObjectionsByStageId(stageId); }
    @Override
    public void updateObjectionRuling(int objectionId, String ruling, boolean isAccepted, String notes) throws SQLException { executionDao.updateObjectionRuling(objectionId, ruling, isAccepted, notes); }

    /**
     * Seizures belong to a stage, and auctions below belong to a seizure, so auctions are reached
     * through a seizure id.
     */
    @Override
    public int addSeizure(SeizedProperty seizure) throws SQLException { return executionDao.addSeizure(seizure); }
    @Override
    public List<SeizedProperty> getSeizuresByStageId(int stageId) throws SQLException { return executionDao.getSeizuresByStageId(stageId); }

    /**
     * Auctions are PaymentInstallment objects. updateAuctionResult sets status, notes and winning
     * bid in one call.
     */
    @Override
    public int addAuction(PaymentInstallment auction) throws SQLException { return executionDao.addAuction(auction); }
    @Override
    public List<PaymentInstallment> getAuctionsBySeizureId(int seizureId) throws SQLException { return executionDao.getAuctionsBySeizureId(seizureId); }
    @Override
    public void updateAuctionResult(int auctionId, String status, String notes, double winningBid) throws SQLException { executionDao.updateAuctionResult(auctionId, status, notes, winningBid); }

    /**
     * Repayment plans are created per stage, and recordInstallmentPayment addresses a single
     * installment by its own id with an amount and a date.
     */
    @Override
    public int createRepaymentPlan(PaymentPlan plan) throws SQLException { return executionDao.createRepaymentPlan(plan); }
    @Override
    public List<PaymentPlan> getRepaymentPlansByStageId(int stageId) throws SQLException { return executionDao.getRepaymentPlansByStageId(stageId); }
    @Override
    public void recordInstallmentPayment(int installmentId, double paidAmount, java.time.LocalDate paidDate) throws SQLException { executionDao.recordInstallmentPayment(installmentId, paidAmount, paidDate); }

    /**
     * Status history entries use the Attachment model type and are added one at a time or listed
     * by lawsuit.
     */
    @Override
    public void addHistory(Attachment a) throws SQLException { historyDao.addHistory(a); }
    @Override
    public List<Attachment> getHistoryByLawsuitId(int lawsuitId) throws SQLException { return historyDao.getHistoryByLawsuitId(lawsuitId); }
}
