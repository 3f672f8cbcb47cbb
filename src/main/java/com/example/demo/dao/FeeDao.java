/*
 * Declares the persistence operations for fees and money: client and lawsuit fee items, the
 * three kinds of payment, company fee items and payments, expenses, the unified fee summaries,
 * account transactions, fee agreements, a lawsuit's financial state, collection receipts,
 * expense trust funds, awarded fees and time entries. Implemented by JdbcFeeDao; every method
 * declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Agreement;
import com.example.demo.model.BillableItem;
import com.example.demo.model.CaseStage;
import com.example.demo.model.Fee;
import com.example.demo.model.FeeItem;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.Invoice;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.LedgerEntry;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.Mandate;
import com.example.demo.model.Payment;
import com.example.demo.model.PaymentRecord;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.Receivable;
import com.example.demo.model.TimeEntry;

import java.sql.SQLException;
import java.util.List;

/**
 * Three fee holders run side by side: clients use BillableItem and PaymentRecord, lawsuits use
 * FeeItem and Payment, and companies use CompanyFeeItem and CompanyPayment.
 */
public interface FeeDao {
    /**
     * The client and lawsuit fee-item adds return nothing, while addCompanyFeeItem returns an int.
     */
    void addFeeItem(BillableItem fi) throws SQLException;
    void updateFeeItem(BillableItem fi) throws SQLException;
    void deleteFeeItem(int itemId) throws SQLException;
    BillableItem getFeeItemById(int itemId) throws SQLException;
    List<BillableItem> getFeeItemsByClientId(int clientId) throws SQLException;
    /**
     * Overloads ClientDao's getTotalFeesForClient(int, Connection); DataAccess inherits both, so a
     * call with only a client id picks this one and a call that also passes a Connection picks the
     * other.
     */
    double getTotalFeesForClient(int clientId) throws SQLException;
    void addLawsuitFeeItem(FeeItem lfi) throws SQLException;
    void updateLawsuitFeeItem(FeeItem lfi) throws SQLException;
    void deleteLawsuitFeeItem(int itemId) throws SQLException;
    FeeItem getLawsuitFeeItemById(int itemId) throws SQLException;
    List<FeeItem> getLawsuitFeeItemsByLawsuitId(int lawsuitId) throws SQLException;
    List<FeeItem> getLawsuitFeeItemsByClientId(int clientId) throws SQLException;
    /**
     * Total, paid and remaining are three separate calls, so a screen showing all three makes each
     * call.
     */
    double getTotalFeesForLawsuit(int lawsuitId) throws SQLException;
    double getPaidFeesForLawsuit(int lawsuitId) throws SQLException;
    double getRemainingFeesForLawsuit(int lawsuitId) throws SQLException;
    /**
     * Pair this with getFilteredLawsuitFeeItemsCount for the same search text to page: with 45
     * matches and a limit of 20, offsets 0, 20 and 40 ask for pages of 20, 20 and 5.
     */
    List<FeeItem> searchLawsuitFeeItems(String searchText, int offset, int limit) throws SQLException;
    int getTotalLawsuitFeeItemsCount() throws SQLException;
    int getFilteredLawsuitFeeItemsCount(String searchText) throws SQLException;
    /**
     * Records a lawsuit payment from just an amount and notes, unlike addLawsuitPayment, which
     * takes a whole Payment and returns an int.
     */
    void recordLawsuitPayment(int lawsuitId, double amount, String notes) throws SQLException;
    /**
     * Client payments can be added, deleted and listed by client, but this interface has no call
     * to update them.
     */
    void addPayment(PaymentRecord payment) throws SQLException;
    void deletePayment(int paymentId) throws SQLException;
    List<PaymentRecord> getPaymentsByClientId(int clientId) throws SQLException;
    int addCompanyFeeItem(CompanyFeeItem item) throws SQLException;
    void updateCompanyFeeItem(CompanyFeeItem item) throws SQLException;
    void deleteCompanyFeeItem(int itemId) throws SQLException;
    CompanyFeeItem getCompanyFeeItemById(int itemId) throws SQLException;
    List<CompanyFeeItem> getCompanyFeeItemsByCompanyId(int companyId) throws SQLException;
    double getTotalFeesForCompany(int companyId) throws SQLException;
    int addCompanyPayment(CompanyPayment payment) throws SQLException;
    void updateCompanyPayment(CompanyPayment payment) throws SQLException;
    void deleteCompanyPayment(int paymentId) throws SQLException;
    List<CompanyPayment> getCompanyPaymentsByCompanyId(int companyId) throws SQLException;
    double getTotalPaidForCompany(int companyId) throws SQLException;
    int addLawsuitPayment(Payment payment) throws SQLException;
    void updateLawsuitPayment(Payment payment) throws SQLException;
    void deleteLawsuitPayment(int paymentId) throws SQLException;
    List<Payment> getLawsuitPaymentsByLawsuitId(int lawsuitId) throws SQLException;
    /**
     * Declared with the Payment calls, beside getPaidFeesForLawsuit above; each returns a paid
     * amount for a lawsuit as a double.
     */
    double getTotalPaidForLawsuit(int lawsuitId) throws SQLException;
    int addExpense(Mandate expense) throws SQLException;
    void updateExpense(Mandate expense) throws SQLException;
    /**
     * Deleting an expense needs its Mandate.MandateType besides the id, while add and update take
     * the whole Mandate.
     */
    void deleteExpense(int expenseId, Mandate.MandateType type) throws SQLException;
    List<Mandate> getExpensesByLawsuitId(int lawsuitId) throws SQLException;
    List<Mandate> getExpensesByCompanyId(int companyId) throws SQLException;
    double getTotalExpensesForLawsuit(int lawsuitId) throws SQLException;
    double getTotalExpensesForCompany(int companyId) throws SQLException;
    /**
     * The summaries page by offset and limit; the search adds text, type and status filters, and
     * getUnifiedFeeSummaryCount takes the same three filters so the page count matches the search.
     */
    List<Invoice> getUnifiedFeeSummaries(int offset, int limit) throws SQLException;
    List<Invoice> searchUnifiedFeeSummaries(String searchText, String typeFilter, String statusFilter, int offset, int limit) throws SQLException;
    int getUnifiedFeeSummaryCount(String searchText, String typeFilter, String statusFilter) throws SQLException;
    /**
     * One call serves two kinds of owner; isCase says which kind ownerId names.
     */
    List<LedgerEntry> getAccountTransactions(int ownerId, boolean isCase) throws SQLException;
    int saveFeeAgreement(Agreement contract) throws SQLException;
    Agreement getFeeAgreementById(int id) throws SQLException;
    List<Agreement> getFeeAgreementsByLawsuitId(int lawsuitId) throws SQLException;
    List<Agreement> getFeeAgreementsByCompanyId(int companyId) throws SQLException;
    /**
     * The financial state is saved as one CaseStage and read back as a single record per lawsuit.
     */
    void saveLawsuitFinancialState(CaseStage state) throws SQLException;
    CaseStage getLawsuitFinancialState(int lawsuitId) throws SQLException;
    int addCollectionReceipt(CollectionReceipt receipt) throws SQLException;
    List<CollectionReceipt> getCollectionReceiptsByLawsuitId(int lawsuitId) throws SQLException;
    int addExpenseTrustFund(Fee fund) throws SQLException;
    void updateExpenseTrustFund(Fee fund) throws SQLException;
    Fee getExpenseTrustFundByLawsuitId(int lawsuitId) throws SQLException;
    Fee getExpenseTrustFundByCompanyId(int companyId) throws SQLException;
    /**
     * Takes a fund id rather than a lawsuit or company id, so a caller usually first gets the fund
     * through one of the two lookups above.
     */
    double getTrustFundBalance(int fundId) throws SQLException;
    /**
     * Trust transactions are only added here; the interface has no call to list, change or delete
     * them.
     */
    int addExpenseTrustTransaction(ExpenseTrustTransaction transaction) throws SQLException;
    int addAwardedFee(Receivable fee) throws SQLException;
    void updateAwardedFee(Receivable fee) throws SQLException;
    List<Receivable> getAwardedFeesByLawsuitId(int lawsuitId) throws SQLException;
    int addTimeEntry(TimeEntry entry) throws SQLException;
    /**
     * Time entries are listed by fee agreement id, which links them to the agreements above rather
     * than to a lawsuit or company id.
     */
    List<TimeEntry> getTimeEntriesByAgreementId(int agreementId) throws SQLException;
}
