/*
 * Reads and writes the execution-stage records of legal cases in a relational database through
 * plain JDBC: stage listings, collected payments, objections, seizures, the auctions of a seized
 * item, and repayment plans with their installments. Each public interface method either runs one
 * statement on a fresh connection from DatabaseManager or hands that connection to a public
 * variant that takes a Connection, so callers can run several of these steps on one connection and
 * transaction of their own. Rows are turned into model objects only by ResultSetMapper. Dates are
 * written as the text of their toString, and created_at as epoch milliseconds.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.ExecutionStageDao;
import com.example.demo.model.Installment;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.ExecutionObjection;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger, so one instance can serve any number of callers, and every
 * method closes what it opens through try-with-resources.
 */
public class JdbcExecutionStageDao implements ExecutionStageDao {
      private static final Logger log = LoggerFactory.getLogger(JdbcExecutionStageDao.class);
      @Override
       public List<LegalCase> getAllExecutionStages() throws SQLException {
          List<LegalCase> list = new ArrayList<>();
          // Only rows of stage_type EXECUTION that are not soft-deleted are returned, newest id
          // first, and each is built by mapLawsuitCase.
          String sql = "SELECT * FROM litigation_stages WHERE stage_type = 'EXECUTION' AND is_deleted = 0 ORDER BY id DESC";
          try (Connection conn = DatabaseManager.getConnection(); Statement stmt = conn.createStatement();
                  ResultSet rs = stmt.executeQuery(sql)) {
              while (rs.next())
                  list.add(ResultSetMapper.mapLawsuitCase(rs));
          }
          return list;
      }

      @Override
       public double getCollectedAmountByStageId(int stageId) throws SQLException {
          // SUM over no rows yields NULL, which COALESCE turns into 0, so a stage with no payments
          // reads as 0 rather than a null read as 0 by getDouble.
          String sql = "SELECT COALESCE(SUM(amount), 0) FROM execution_payments WHERE stage_id = ?";
          try (Connection conn = DatabaseManager.getConnection();
                  PreparedStatement ps = conn.prepareStatement(sql)) {
              ps.setInt(1, stageId);
              try (ResultSet rs = ps.executeQuery()) {
                  if (rs.next()) {
                      return rs.getDouble(1);
                  }
              }
          }
          // An aggregate query always returns one row, so this fallback is reached only if the
          // driver returns none.
          return 0.0;
      }

      @Override
       public int addExecutionPayment(ExecutionPayment p) throws SQLException {
          // On success the generated key is written back into the passed object as well as
          // returned; when no row is inserted or no key comes back the result is -1 and the object
          // keeps its id.
          String sql = "INSERT INTO execution_payments (stage_id, amount, payment_date, receipt_ref, notes) VALUES (?, ?, ?, ?, ?)";
          try (Connection c = DatabaseManager.getConnection();
                  PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
              ps.setInt(1, p.getStageId());
              ps.setDouble(2, p.getAmount());
              // A null payment date is stored as SQL NULL instead of the text "null".
              ps.setString(3, p.getPaymentDate() != null ? p.getPaymentDate().toString() : null);
              ps.setString(4, p.getReceiptRef()); // receipt_ref
              ps.setString(5, p.getNotes());
              if (ps.executeUpdate() > 0) {
                  try (ResultSet rs = ps.getGeneratedKeys()) {
                      if (rs.next()) {
                          int id = rs.getInt(1);
                          p.setId(id);
                          return id;
                      }
                  }
              }
          }
          return -1;
      }

      @Override
       public List<ExecutionPayment> getExecutionPaymentsByStageId(int stageId) throws SQLException {
          List<ExecutionPayment> list = new ArrayList<>();
          // Newest payment date first; payments with the same date are ordered by descending id,
          // so the later insert comes first.
          String sql = "SELECT * FROM execution_payments WHERE stage_id = ? ORDER BY payment_date DESC, id DESC";
          try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setInt(1, stageId);
              try (ResultSet rs = ps.executeQuery()) {
                  while (rs.next())
                      list.add(ResultSetMapper.mapStagePayment(rs));
              }
          }
          return list;
      }

      @Override
       public void deleteExecutionPayment(int id) throws SQLException {
          // Removes the row by id only, without checking its stage; an id that does not exist
          // simply updates zero rows and raises nothing.
          String sql = "DELETE FROM execution_payments WHERE id = ?";
          try (Connection c = DatabaseManager.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setInt(1, id);
              ps.executeUpdate();
          }
      }

      // Objections
      @Override
       public int addExecutionObjection(ExecutionObjection objection) throws SQLException {
          // Opens a connection in its default auto-commit mode, so the insert is committed as soon
          // as it runs.
          try (Connection c = DatabaseManager.getConnection()) {
              return insertObjection(c, objection);
          }
      }

      /**
       * Public so a caller holding its own connection can insert inside a wider transaction; this
       * method neither commits nor closes c.
       */
      public int insertObjection(Connection c, ExecutionObjection objection) throws SQLException {
          String sql = "INSERT INTO execution_objections(stage_id, objector_name, grounds, hearing_date, ruling, stay_granted, status, notes, created_at) "
                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
          try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
              ps.setInt(1, objection.getStageId());
              ps.setString(2, objection.getTitle()); // objector_name
              ps.setString(3, objection.getDetails()); // grounds
              // Hearing date is stored as its toString text, or SQL NULL when unset.
              ps.setString(4, objection.getDueDate() != null ? objection.getDueDate().toString() : null);
              ps.setString(5, objection.getLocation()); // ruling
              // The boolean is stored as an integer flag, 1 for true and 0 for false, matching
              // applyObjectionRuling.
              ps.setInt(6, objection.isCompleted() ? 1 : 0); // stay_granted
              // A null status falls back to the fixed default literal, so the column never gets
              // NULL from this path.
              ps.setString(7, objection.getStatus() != null ? objection.getStatus() : "جارٍ");
              ps.setString(8, objection.getNotes());
              // created_at is the current time in epoch milliseconds, not a date string like the
              // other date columns.
              ps.setLong(9, System.currentTimeMillis());
              ps.executeUpdate();
              try (ResultSet rs = ps.getGeneratedKeys()) {
                  if (rs.next())
                      return rs.getInt(1);
              }
          }
          // Returned when the driver yields no generated key; the row may still have been
          // inserted.
          return -1;
      }

      @Override
       public List<ExecutionObjection> getObjectionsByStageId(int stageId) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              return findObjectionsByStageId(c, stageId);
          }
      }

      /**
       * Runs on the caller's connection and leaves it open; objections come back newest id first.
       */
      public List<ExecutionObjection> findObjectionsByStageId(Connection c, int stageId) throws SQLException {
          List<ExecutionObjection> out = new ArrayList<>();
          String sql = "SELECT * FROM execution_objections WHERE stage_id = ? ORDER BY id DESC";
          try (PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setInt(1, stageId);
              try (ResultSet rs = ps.executeQuery()) {
                  while (rs.next())
                      out.add(ResultSetMapper.mapObjection(rs));
              }
          }
          return out;
      }

      @Override
       public void updateObjectionRuling(int id, String ruling, boolean stayGranted, String status) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              applyObjectionRuling(c, id, ruling, stayGranted, status);
          }
      }

      public void applyObjectionRuling(Connection c, int id, String ruling, boolean stayGranted, String status)
              throws SQLException {
          // Overwrites ruling, stay flag and status together; a null ruling or status is written
          // as NULL, unlike the insert which defaults the status.
          String sql = "UPDATE execution_objections SET ruling = ?, stay_granted = ?, status = ? WHERE id = ?";
          try (PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setString(1, ruling);
              ps.setInt(2, stayGranted ? 1 : 0);
              ps.setString(3, status);
              ps.setInt(4, id);
              ps.executeUpdate();
          }
      }

      // Seizures
      @Override
       public int addSeizure(SeizedProperty s) throws SQLException {
          // Same pattern as the objection methods: a fresh auto-commit connection around the
          // Connection-taking variant.
          try (Connection c = DatabaseManager.getConnection()) {
              return insertSeizure(c, s);
          }
      }

      public int insertSeizure(Connection c, SeizedProperty s) throws SQLException {
          String sql = "INSERT INTO seizures(stage_id, asset_type, description, seizure_date, officer, custody_location, appraisal_value, notes, created_at) "
                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
          try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
              ps.setInt(1, s.getStageId());
              // A null property type falls back to the fixed default literal before insert.
              ps.setString(2, s.getPropertyType() != null ? s.getPropertyType() : "منقول");
              ps.setString(3, s.getDescription());
              ps.setString(4, s.getSeizureDate() != null ? s.getSeizureDate().toString() : null);
              // Model fields are written to differently named columns: custodian goes to
              // custody_location, and estimated value to appraisal_value.
              ps.setString(5, s.getOfficer()); // officer
              ps.setString(6, s.getCustodian()); // custody_location
              // getEstimatedValue is written with setDouble, so the stored appraisal is a
              // floating-point number.
              ps.setDouble(7, s.getEstimatedValue());
              ps.setString(8, s.getNotes());
              ps.setLong(9, System.currentTimeMillis());
              ps.executeUpdate();
              try (ResultSet rs = ps.getGeneratedKeys()) {
                  if (rs.next())
                      return rs.getInt(1);
              }
          }
          return -1;
      }

      @Override
       public List<SeizedProperty> getSeizuresByStageId(int stageId) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              return findSeizuresByStageId(c, stageId);
          }
      }

      public List<SeizedProperty> findSeizuresByStageId(Connection c, int stageId) throws SQLException {
          List<SeizedProperty> out = new ArrayList<>();
          // Seizures of one stage, newest id first, each built by mapSeizure.
          String sql = "SELECT * FROM seizures WHERE stage_id = ? ORDER BY id DESC";
          try (PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setInt(1, stageId);
              try (ResultSet rs = ps.executeQuery()) {
                  while (rs.next())
                      out.add(ResultSetMapper.mapSeizure(rs));
              }
          }
          return out;
      }

      // Auctions
      @Override
       public int addAuction(PaymentInstallment a) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              return insertAuction(c, a);
          }
      }

      /**
       * Auctions hang off a seizure, not a stage, and every value comes from a PaymentInstallment
       * object.
       */
      public int insertAuction(Connection c, PaymentInstallment a) throws SQLException {
          String sql = "INSERT INTO auctions(seizure_id, appraisal_value, starting_price, auction_date, venue, deposit_required, result, winner, final_price, notes, created_at) "
                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
          try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
              ps.setInt(1, a.getSeizureId()); // seizure_id
              // status goes to result; every other field goes to the column of its name.
              ps.setDouble(2, a.getAppraisalValue());
              ps.setDouble(3, a.getStartingPrice());
              ps.setString(4, a.getAuctionDate() != null ? a.getAuctionDate().toString() : null);
              ps.setString(5, a.getVenue());
              ps.setDouble(6, a.getDepositRequired());
              // A null status defaults to the fixed scheduled literal, the same one used for
              // installments.
              ps.setString(7, a.getStatus() != null ? a.getStatus() : "مجدول");
              ps.setString(8, a.getWinner());
              ps.setDouble(9, a.getFinalPrice());
              ps.setString(10, a.getNotes());
              ps.setLong(11, System.currentTimeMillis());
              ps.executeUpdate();
              try (ResultSet rs = ps.getGeneratedKeys()) {
                  if (rs.next())
                      return rs.getInt(1);
              }
          }
          return -1;
      }

      @Override
       public List<PaymentInstallment> getAuctionsBySeizureId(int seizureId) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              return findAuctionsBySeizureId(c, seizureId);
          }
      }

      public List<PaymentInstallment> findAuctionsBySeizureId(Connection c, int seizureId) throws SQLException {
          List<PaymentInstallment> out = new ArrayList<>();
          // Earliest auction date first, then ascending id for auctions set on the same date.
          String sql = "SELECT * FROM auctions WHERE seizure_id = ? ORDER BY auction_date ASC, id ASC";
          try (PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setInt(1, seizureId);
              try (ResultSet rs = ps.executeQuery()) {
                  while (rs.next())
                      out.add(ResultSetMapper.mapAuction(rs));
              }
          }
          return out;
      }

      @Override
       public void updateAuctionResult(int id, String result, String winner, double finalPrice) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              applyAuctionResult(c, id, result, winner, finalPrice);
          }
      }

      public void applyAuctionResult(Connection c, int id, String result, String winner, double finalPrice)
              throws SQLException {
          // Only result, winner and final price change; the appraisal, start price, date and venue
          // set at insert stay as they were.
          String sql = "UPDATE auctions SET result = ?, winner = ?, final_price = ? WHERE id = ?";
          try (PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setString(1, result);
              ps.setString(2, winner);
              ps.setDouble(3, finalPrice);
              ps.setInt(4, id);
              ps.executeUpdate();
          }
      }

      // Payment Plans
      @Override
       public int createRepaymentPlan(PaymentPlan plan) throws SQLException {
          // Runs the plan insert and its installment batch in one transaction, so either the plan
          // and all its installments are stored or none are.
          try (Connection c = DatabaseManager.getConnection()) {
              c.setAutoCommit(false);
              try {
                  int id = insertRepaymentPlan(c, plan);
                  // The id is put on the plan only after the commit succeeds, so a rolled-back
                  // plan keeps its old id.
                  c.commit();
                  plan.setId(id);
                  return id;
              } catch (SQLException ex) {
                  // Any SQLException from either insert undoes both, then the same exception is
                  // rethrown to the caller.
                  c.rollback();
                  throw ex;
              } finally {
                  // Auto-commit is turned back on before the connection is closed, whether the
                  // commit worked or not.
                  c.setAutoCommit(true);
              }
          }
      }

      /**
       * Does not commit; with auto-commit on, the plan row and the installment batch are committed
       * separately and a failed batch can leave a plan without installments.
       */
      public int insertRepaymentPlan(Connection c, PaymentPlan plan) throws SQLException {
          String sql = "INSERT INTO repayment_plans(stage_id, total_amount, installments_count, start_date, frequency, status, notes, created_at) "
                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
          int planId;
          try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
              ps.setInt(1, plan.getStageId());
              ps.setDouble(2, plan.getTotalAmount());
              ps.setInt(3, plan.getInstallmentCount());
              ps.setString(4, plan.getStartDate() != null ? plan.getStartDate().toString() : null);
              // Null frequency defaults to MONTHLY and null status to a fixed literal;
              // installments_count is stored as given and is not checked against the size of the
              // installment list.
              ps.setString(5, plan.getFrequency() != null ? plan.getFrequency() : "MONTHLY");
              ps.setString(6, plan.getStatus() != null ? plan.getStatus() : "جارية");
              ps.setString(7, plan.getNotes());
              ps.setLong(8, System.currentTimeMillis());
              ps.executeUpdate();
              try (ResultSet rs = ps.getGeneratedKeys()) {
                  // A missing generated key is an error here rather than a -1 result, because the
                  // installments below need the plan id as their foreign key.
                  if (!rs.next())
                      throw new SQLException("فشل إنشاء خطة السداد.");
                  planId = rs.getInt(1);
              }
          }
          // A null installment list stores the plan alone; an empty list still runs an empty
          // batch.
          if (plan.getInstallments() != null) {
              String isql = "INSERT INTO repayment_installments(plan_id, seq_no, due_date, amount, paid_amount, paid_date, status, notes) "
                      + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
              try (PreparedStatement ips = c.prepareStatement(isql)) {
                  for (Installment inst : plan.getInstallments()) {
                      ips.setInt(1, planId);
                      // The installment's sequence number is read from getSequenceNumber, and reads by
                      // plan are sorted on this column.
                      ips.setInt(2, inst.getSequenceNumber()); // seq_no
                      ips.setString(3, inst.getDueDate() != null ? inst.getDueDate().toString() : null);
                      ips.setDouble(4, inst.getAmount());
                      ips.setDouble(5, inst.getPaidAmount());
                      ips.setString(6, inst.getPaidDate() != null ? inst.getPaidDate().toString() : null);
                      ips.setString(7, inst.getStatus() != null ? inst.getStatus() : "مجدول");
                      ips.setString(8, inst.getNotes());
                      // Each installment is queued and all are sent in one batch after the loop,
                      // all on the same prepared statement.
                      ips.addBatch();
                  }
                  ips.executeBatch();
              }
          }
          return planId;
      }

      @Override
       public List<PaymentPlan> getRepaymentPlansByStageId(int stageId) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              return findRepaymentPlansByStageId(c, stageId);
          }
      }

      /**
       * Loads the plans first and closes their result set, then runs one more query per plan on
       * the same connection to attach its installments.
       */
      public List<PaymentPlan> findRepaymentPlansByStageId(Connection c, int stageId) throws SQLException {
          List<PaymentPlan> plans = new ArrayList<>();
          String sql = "SELECT * FROM repayment_plans WHERE stage_id = ? ORDER BY id DESC";
          try (PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setInt(1, stageId);
              try (ResultSet rs = ps.executeQuery()) {
                  while (rs.next())
                      plans.add(ResultSetMapper.mapPaymentPlan(rs));
              }
          }
          for (PaymentPlan p : plans) {
              // Every plan gets a list, empty when it has no installment rows, never null.
              p.setInstallments(findInstallmentsByPlanId(c, p.getId()));
          }
          return plans;
      }

      public List<Installment> findInstallmentsByPlanId(Connection c, int planId) throws SQLException {
          List<Installment> out = new ArrayList<>();
          // Installments come back in seq_no order, the value written from getSequenceNumber at insert.
          String sql = "SELECT * FROM repayment_installments WHERE plan_id = ? ORDER BY seq_no ASC";
          try (PreparedStatement ps = c.prepareStatement(sql)) {
              ps.setInt(1, planId);
              try (ResultSet rs = ps.executeQuery()) {
                  while (rs.next())
                      out.add(ResultSetMapper.mapInstallment(rs));
              }
          }
          return out;
      }

      @Override
       public void recordInstallmentPayment(int id, double amount, LocalDate paidDate) throws SQLException {
          try (Connection c = DatabaseManager.getConnection()) {
              c.setAutoCommit(false);
              try {
                  applyInstallmentPayment(c, id, amount, paidDate);
                  c.commit();
              } catch (SQLException ex) {
                  c.rollback();
                  throw ex;
              } finally {
                  c.setAutoCommit(true);
              }
          }
      }

      /**
       * Adds amount to the stored paid total and recomputes the status; it must run inside a
       * transaction for the read and the write to act as one step.
       */
      public void applyInstallmentPayment(Connection c, int id, double amount, LocalDate paidDate) throws SQLException {
          double currentPaid = 0;
          double installmentAmount = 0;
          String sqlSel = "SELECT amount, paid_amount FROM repayment_installments WHERE id = ?";
          try (PreparedStatement ps = c.prepareStatement(sqlSel)) {
              ps.setInt(1, id);
              try (ResultSet rs = ps.executeQuery()) {
                  if (rs.next()) {
                      installmentAmount = rs.getDouble(1);
                      currentPaid = rs.getDouble(2);
                  } else
                      throw new SQLException("القسط غير موجود: " + id);
              }
          }
          // The paid total only grows by the given amount; the amount is not checked against the
          // remaining balance.
          double newPaid = currentPaid + amount;
          // settled once the paid total is within 0.01 of the installment amount
          String newStatus = (newPaid >= installmentAmount - 0.01) ? "مسدد" : "مجدول";
          String sqlUpd = "UPDATE repayment_installments SET paid_amount = ?, paid_date = ?, status = ? WHERE id = ?";
          try (PreparedStatement ps = c.prepareStatement(sqlUpd)) {
              ps.setDouble(1, newPaid);
              // Without a paid date today's date is stored, in the ISO form that
              // LocalDate.toString gives.
              ps.setString(2, (paidDate != null ? paidDate : LocalDate.now()).toString());
              ps.setString(3, newStatus);
              ps.setInt(4, id);
              ps.executeUpdate();
          }
      }
}
