/*
 * Turns lawsuit status changes into accrued fee items and a recorded financial-state row.
 * changeFinancialState reads the current status and does nothing if it is unchanged. Otherwise it
 * runs the distributor for the new status: each distributor loads the lawsuit's agreements, asks
 * AgreementFeeCalculator for an amount against a Ledger, and writes a FeeItem for every positive
 * amount. The summed total becomes the amount of the new CaseStage. collectFees is a separate
 * entry point that charges collection-based success fees on each installment, and it only acts in
 * WON or EXECUTION. All persistence goes through one FeeDao.
 */
package com.example.demo.service;

import com.example.demo.dao.FeeDao;
import com.example.demo.dao.impl.JdbcFeeDao;
import com.example.demo.model.Agreement;
import com.example.demo.model.AgreementTerms;
import com.example.demo.model.CaseStage;
import com.example.demo.model.FeeItem;
import com.example.demo.model.FeeRule;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.Ledger;
import com.example.demo.model.LawsuitStatus;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

/**
 * Records the fees a lawsuit accrues when its financial state changes.
 *
 * Triggers:
 * - WON: fees of active agreements; the fee of contingent fixed agreements is marked as earned.
 * - SETTLED / AGENCY_TERMINATED: fees of active agreements with the ledger closed.
 * - EXECUTION: no immediate fee.
 */
public class LawsuitFeeService {

    /**
     * Shared by every method: it reads the current state and the agreements, and writes fee items,
     * agreements and stages.
     */
    private final FeeDao financialStateDao;
    private final AgreementFeeCalculator feeCalculator;

    /**
     * Default wiring uses the JDBC DAO and a fresh calculator; the other constructor lets callers
     * supply both.
     */
    public LawsuitFeeService() {
        this.financialStateDao = new JdbcFeeDao();
        this.feeCalculator = new AgreementFeeCalculator();
    }

    public LawsuitFeeService(FeeDao financialStateDao, AgreementFeeCalculator feeCalculator) {
        this.financialStateDao = financialStateDao;
        this.feeCalculator = feeCalculator;
    }

    /**
     * Saves a new financial state for the lawsuit together with the fees it accrues.
     */
    public void changeFinancialState(int lawsuitId, LawsuitStatus newStatus, String notes) throws SQLException {
        // The current status is read first, so a repeated request such as WON when already WON
        // writes nothing and never accrues the same fees twice.
        LawsuitStatus oldStatus = financialStateDao.getLawsuitFinancialState(lawsuitId).getStatus();
        if (oldStatus == newStatus) return; // No change

        // Statuses without a case below leave this at 0, so the new stage is still saved but with
        // amount 0.
        double accrued = 0;

        // 1. Status-specific fee distribution
        switch (newStatus) {
            case WON:
                accrued += distributeWonFees(lawsuitId);
                break;
            case SETTLED:
                accrued += distributeSettlementFees(lawsuitId);
                break;
            case AGENCY_TERMINATED:
                accrued += distributeTerminatedFees(lawsuitId);
                break;
            case EXECUTION:
                accrued += distributeExecutionFees(lawsuitId);
                break;
            default:
                break;
        }

        // 2. Record the new financial state
        var stage = new CaseStage();
        // The stage is saved after the fee items because its amount is their total. A change to a
        // status that carries no fees is still recorded, dated today.
        stage.setLawsuitId(lawsuitId);
        stage.setStatus(newStatus);
        stage.setStageDate(LocalDate.now());
        stage.setAmount(accrued);
        stage.setNotes(notes);
        financialStateDao.saveLawsuitFinancialState(stage);
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Case Won Logic
    // ═════════════════════════════════════════════════════════════════════
    private double distributeWonFees(int lawsuitId) throws SQLException {
        double totalAccrued = 0;
        List<Agreement> agreements = financialStateDao.getFeeAgreementsByLawsuitId(lawsuitId);

        // State Context
        var ledger = new Ledger(0, LawsuitStatus.WON);

        // Only active agreements are considered; inactive ones neither accrue fees nor have their
        // contingent fixed fee marked. The won ledger is built with 0 and WON and, unlike the
        // settlement ledger, is never set closed.
        for (Agreement agreement : agreements) {
            if (!agreement.isActive()) continue;

            // Calculate Success Fee (Triggered by Status)
            AgreementTerms result = feeCalculator.calculateFee(agreement, ledger);
            // Zero or negative amounts produce no fee item and are not added to the total.
            if (result.getAmount() > 0) {
                addFeeItem(agreement, result, "تفعيل تلقائي عند كسب القضية");
                totalAccrued += result.getAmount();
            }

            // Handle Contingent Fixed Logic
            if (agreement.isContingentFixed()) {
                // Mark the contingent fixed fee as earned today.
                if (agreement.getContingentFixedFee() != null) {
                    // The contingent fixed fee is marked earned whether or not a success fee was
                    // accrued above. The whole agreement is then saved to persist the flag and the
                    // date.
                    agreement.getContingentFixedFee().setEarned(true);
                    agreement.getContingentFixedFee().setEarnedDate(LocalDate.now());
                    financialStateDao.saveFeeAgreement(agreement);
                }
            }
        }

        return totalAccrued;
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Settlement & Terminated Logic
    // ═════════════════════════════════════════════════════════════════════
    private double distributeSettlementFees(int lawsuitId) throws SQLException {
        // This method also serves agency termination, so both statuses accrue identical fees.
        // Unlike the won path, no contingent fixed fee is touched here.
        double totalAccrued = 0;
        List<Agreement> agreements = financialStateDao.getFeeAgreementsByLawsuitId(lawsuitId);
        var ledger = new Ledger(0, LawsuitStatus.SETTLED);

        // Close the ledger so the full entitlement is calculated
        ledger.setClosed(true);

        for (Agreement agreement : agreements) {
            if (!agreement.isActive()) continue;

            AgreementTerms result = feeCalculator.calculateFee(agreement, ledger);
            if (result.getAmount() > 0) {
                addFeeItem(agreement, result, "استحقاق كامل عند الصلح");
                totalAccrued += result.getAmount();
            }
        }
        return totalAccrued;
    }

    /**
     * Fee items created on this path carry the settlement note text, so termination and settlement
     * look alike in the fee list.
     */
    private double distributeTerminatedFees(int lawsuitId) throws SQLException {
        // Agency termination is handled like a settlement
        return distributeSettlementFees(lawsuitId);
    }

    private double distributeExecutionFees(int lawsuitId) throws SQLException {
        // Execution triggers no fee on its own; collection fees are accrued in collectFees
        return 0;
    }

    /**
     * Processes successful collection for applicable agreements.
     */
    public double collectFees(int lawsuitId, CollectionReceipt installment) throws SQLException {
        // Returns the total accrued for this installment but records no CaseStage; the caller
        // decides what to do with the amount.
        double totalAccrued = 0;
        CaseStage financialState = financialStateDao.getLawsuitFinancialState(lawsuitId);
        // Any status other than WON or EXECUTION returns 0 before agreements are loaded, so
        // installments in other states accrue nothing and leave the rules unchanged.
        if (financialState.getStatus() != LawsuitStatus.EXECUTION && financialState.getStatus() != LawsuitStatus.WON)
            return 0;

        List<Agreement> agreements = financialStateDao.getFeeAgreementsByLawsuitId(lawsuitId);
        // Ledger for the collected amount
        var ledger = new Ledger(installment.getAmount(), financialState.getStatus());

        // Find "Collection" agreements and run them
        for (Agreement ag : agreements) {
            // An agreement qualifies only if it is active, is a success-percentage agreement, and
            // its success-percentage rule has the description COLLECTION. The constant-first
            // equals also handles a null description.
            if (!ag.isActive()) continue;
            if (!ag.isSuccessPercentage()) continue;

            FeeRule rule = ag.getSuccessPercentageFee();
            if (rule != null && "COLLECTION".equals(rule.getDescription())) {
                AgreementTerms res = feeCalculator.calculateFee(ag, ledger);
                if (res.getAmount() > 0) {
                    addFeeItem(ag, res, "أتعاب نجاح على التحصيل بتاريخ " + installment.getDate());
                    totalAccrued += res.getAmount();
                }
                
                // Accumulate the collected amount on the rule
                rule.setHourlyRate(rule.getHourlyRate() + installment.getAmount());
                // Saving the agreement persists the updated rule, so calling collectFees twice
                // with the same installment adds its amount twice.
                financialStateDao.saveFeeAgreement(ag);
            }
        }
        return totalAccrued;
    }

    /**
     * Builds one FeeItem dated today with line type FEE. A null calculator description or a null
     * fee type falls back to fixed default text.
     */
    private void addFeeItem(Agreement agreement, AgreementTerms result, String notes) throws SQLException {
        FeeItem item = new FeeItem();
        item.setLawsuitId(agreement.getLawsuitId());
        item.setClientId(agreement.getClientId());
        item.setAgreementId(agreement.getAgreementId());
        item.setDescription(result.getDescription() != null ? result.getDescription() : "أتعاب مستحقة");
        item.setAmount(result.getAmount());
        item.setItemDate(LocalDate.now());
        item.setCategory(agreement.getFeeType() != null ? agreement.getFeeType().getDisplayName() : "عام");
        item.setStatus("مستحق"); // Entitled
        item.setNotes(notes);
        item.setFeeLineType("FEE");
        financialStateDao.addLawsuitFeeItem(item);
    }
}
