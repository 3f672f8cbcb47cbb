/*
 * Declares the persistence operations for execution stages and the records that hang off them:
 * execution payments, objections, seizures, auctions and repayment plans with their
 * installments. Implemented by JdbcExecutionStageDao; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.ExecutionObjection;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

/**
 * Most calls here are keyed by an execution stage id, but auctions hang off a seizure id, and the
 * objection, auction and installment updates take just a record id.
 */
public interface ExecutionStageDao {
    /**
     * Execution stages come back as LegalCase objects, which are where the stage ids for the calls
     * below come from.
     */
    List<LegalCase> getAllExecutionStages() throws SQLException;
    double getCollectedAmountByStageId(int stageId) throws SQLException;
    int addExecutionPayment(ExecutionPayment p) throws SQLException;
    List<ExecutionPayment> getExecutionPaymentsByStageId(int stageId) throws SQLException;
    void deleteExecutionPayment(int id) throws SQLException;
    int addExecutionObjection(ExecutionObjection objection) throws SQLException;
    List<ExecutionObjection> getObjectionsByStageId(int stageId) throws SQLException;
    /**
     * Changes an objection's ruling, stay flag and status by id without passing a whole
     * ExecutionObjection.
     */
    void updateObjectionRuling(int id, String ruling, boolean stayGranted, String status) throws SQLException;
    int addSeizure(SeizedProperty s) throws SQLException;
    List<SeizedProperty> getSeizuresByStageId(int stageId) throws SQLException;
    /**
     * Auctions are passed in and returned as PaymentInstallment objects.
     */
    int addAuction(PaymentInstallment a) throws SQLException;
    List<PaymentInstallment> getAuctionsBySeizureId(int seizureId) throws SQLException;
    /**
     * Like updateObjectionRuling, this sets only the result fields, looked up by id.
     */
    void updateAuctionResult(int id, String result, String winner, double finalPrice) throws SQLException;
    int createRepaymentPlan(PaymentPlan plan) throws SQLException;
    List<PaymentPlan> getRepaymentPlansByStageId(int stageId) throws SQLException;
    /**
     * Records one payment, with its amount and date, against an id; repayment plans themselves are
     * created whole through createRepaymentPlan.
     */
    void recordInstallmentPayment(int id, double amount, LocalDate paidDate) throws SQLException;
}
