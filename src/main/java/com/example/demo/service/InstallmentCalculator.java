/*
 * Arithmetic of an execution stage. generateSchedule splits a repayment plan's total into equal
 * monthly installments in whole cents, the last one taking the rounding remainder so the amounts
 * add up to the total exactly. summarizeStage gathers the stage's figures for the details screen:
 * objections, seizures and their auctions, active plans ("جارية"), overdue installments and the
 * paid and planned totals of all plans. applyObjectionRuling stores a ruling on an objection.
 */
package com.example.demo.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.example.demo.dao.DataAccess;
import com.example.demo.model.Installment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.SeizedProperty;

/**
 * حساب جداول الأقساط وملخص مؤشرات درجة التنفيذ.
 */
public final class InstallmentCalculator {

    private InstallmentCalculator() {
    }

    /** Figures of one execution stage, as the stage box of the details screen shows them. */
    public static final class StageSummary {
        private int objectionCount;
        private int seizureCount;
        private int auctionCount;
        private int activePlanCount;
        private int overdueInstallmentCount;
        private double installmentsPaid;
        private double installmentsTotal;

        public int getObjectionCount() { return objectionCount; }
        public int getSeizureCount() { return seizureCount; }
        public int getAuctionCount() { return auctionCount; }
        public int getActivePlanCount() { return activePlanCount; }
        public int getOverdueInstallmentCount() { return overdueInstallmentCount; }
        public double getInstallmentsPaid() { return installmentsPaid; }
        public double getInstallmentsTotal() { return installmentsTotal; }
    }

    /**
     * count monthly installments from start (the first is due on start itself). Example: 1000 in
     * 3 gives 333.33, 333.33 and 333.34. A count below 1 gives an empty schedule.
     */
    public static List<Installment> generateSchedule(double total, int count, LocalDate start) {
        List<Installment> schedule = new ArrayList<>();
        if (count < 1) return schedule;
        BigDecimal whole = BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP);
        BigDecimal share = whole.divide(BigDecimal.valueOf(count), 2, RoundingMode.DOWN);
        BigDecimal last = whole.subtract(share.multiply(BigDecimal.valueOf(count - 1L)));
        for (int seq = 1; seq <= count; seq++) {
            Installment inst = new Installment();
            // JdbcExecutionStageDao stores getSequenceNumber as the installment's seq_no.
            inst.setSequenceNumber(seq);
            inst.setDueDate(start != null ? start.plusMonths(seq - 1L) : null);
            inst.setAmount((seq == count ? last : share).doubleValue());
            schedule.add(inst);
        }
        return schedule;
    }

    public static StageSummary summarizeStage(DataAccess dao, int stageId) throws SQLException {
        StageSummary s = new StageSummary();
        s.objectionCount = dao.getObjectionsByStageId(stageId).size();
        List<SeizedProperty> seizures = dao.getSeizuresByStageId(stageId);
        s.seizureCount = seizures.size();
        for (SeizedProperty seizure : seizures) {
            s.auctionCount += dao.getAuctionsBySeizureId(seizure.getId()).size();
        }
        for (PaymentPlan plan : dao.getRepaymentPlansByStageId(stageId)) {
            // A plan without a stored status counts as running, the status a new plan gets.
            if (plan.getStatus() == null || "جارية".equals(plan.getStatus())) s.activePlanCount++;
            s.overdueInstallmentCount += (int) plan.countOverdueInstallments();
            s.installmentsPaid += plan.getTotalPaid();
            s.installmentsTotal += plan.getTotalAmount();
        }
        return s;
    }

    /**
     * Stores the ruling, stay flag and status on the objection. stageId is the stage the objection
     * belongs to; the row itself is found by objectionId.
     */
    public static void applyObjectionRuling(DataAccess dao, int stageId, int objectionId, String ruling,
                                            boolean stayGranted, String status) throws SQLException {
        dao.updateObjectionRuling(objectionId, ruling, stayGranted, status);
    }
}
