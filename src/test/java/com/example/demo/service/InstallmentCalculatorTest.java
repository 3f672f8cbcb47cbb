/*
 * InstallmentCalculator: the equal-split schedule, and the stage summary read through
 * DatabaseFacade from a fresh database holding one execution stage.
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Installment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.ExecutionObjection;

/**
 * All tests share one fresh database and one DatabaseFacade, and each writes to the same stage, so
 * rows one test adds stay visible to the others.
 */
class InstallmentCalculatorTest {

    /**
     * Id of the single EXECUTION stage inserted below; every objection, seizure and plan in these
     * tests hangs off it.
     */
    private static final int STAGE = 1;
    private static DataAccess dao;

    @BeforeAll
    static void oneExecutionStage() throws Exception {
        FreshDatabase.open();
        dao = new DatabaseFacade();
        // created_at columns are filled with epoch milliseconds.
        long now = System.currentTimeMillis();
        // The stage gets two objections, two seizures and three auctions, two on seizure 1 and one
        // on seizure 2; the summary test expects 3 auctions, so auctions are counted across all
        // seizures of the stage.
        FreshDatabase.exec(
                "INSERT INTO lawsuits (id, case_number, case_year) VALUES (1, 'E-1', 2024)",
                "INSERT INTO litigation_stages (id, lawsuit_id, stage_type) VALUES (" + STAGE + ", 1, 'EXECUTION')",
                "INSERT INTO execution_objections (id, stage_id, created_at) VALUES (1, 1, " + now + ")",
                "INSERT INTO execution_objections (id, stage_id, created_at) VALUES (2, 1, " + now + ")",
                "INSERT INTO seizures (id, stage_id, created_at) VALUES (1, 1, " + now + ")",
                "INSERT INTO seizures (id, stage_id, created_at) VALUES (2, 1, " + now + ")",
                "INSERT INTO auctions (seizure_id, created_at) VALUES (1, " + now + ")",
                "INSERT INTO auctions (seizure_id, created_at) VALUES (1, " + now + ")",
                "INSERT INTO auctions (seizure_id, created_at) VALUES (2, " + now + ")");
    }

    @AfterAll
    static void done() {
        FreshDatabase.close();
    }

    @Test
    void scheduleSplitsInCentsAndTheLastTakesTheRest() {
        // 1000 / 3 rounded to cents gives 333.33 twice, and the last installment takes the rest:
        // 1000 - 666.66 = 333.34. Due dates step one month from Jan 31; February is clamped to Feb
        // 28 and March returns to the 31st, so each date is counted from the start date rather
        // than from the date before it.
        List<Installment> s = InstallmentCalculator.generateSchedule(1000, 3, LocalDate.of(2025, 1, 31));
        assertEquals(List.of(333.33, 333.33, 333.34), s.stream().map(Installment::getAmount).toList());
        assertEquals(List.of(LocalDate.of(2025, 1, 31), LocalDate.of(2025, 2, 28), LocalDate.of(2025, 3, 31)),
                s.stream().map(Installment::getDueDate).toList());
        assertEquals(List.of(1, 2, 3), s.stream().map(Installment::getSequenceNumber).toList());
        // An installment count of zero yields an empty schedule instead of dividing by zero.
        assertTrue(InstallmentCalculator.generateSchedule(1000, 0, LocalDate.of(2025, 1, 1)).isEmpty());
    }

    @Test
    void summaryCountsTheStageAndItsPlans() throws Exception {
        LocalDate today = LocalDate.now();
        // 300 in three installments starting two months ago gives 100 each, due two months ago,
        // one month ago and today.
        PaymentPlan running = new PaymentPlan();
        running.setStageId(STAGE);
        running.setTotalAmount(300);
        running.setInstallmentCount(3);
        running.setStartDate(today.minusMonths(2));
        running.setInstallments(InstallmentCalculator.generateSchedule(300, 3, today.minusMonths(2)));
        int runningId = dao.createRepaymentPlan(running);
        // A second plan with a total of 200, its own status and no installments; the summary
        // counts it in the total but not as active.
        PaymentPlan done = new PaymentPlan();
        done.setStageId(STAGE);
        done.setTotalAmount(200);
        done.setStatus("مكتملة");
        dao.createRepaymentPlan(done);
        // The first of the two past-due installments is paid; the one due today is not late yet.
        Installment first = dao.getRepaymentPlansByStageId(STAGE).stream()
                .filter(p -> p.getId() == runningId).findFirst().orElseThrow().getInstallments().get(0);
        // Paying the first 100 leaves only the installment due a month ago overdue, which is why
        // the summary expects exactly one.
        dao.recordInstallmentPayment(first.getId(), 100, today);

        // Expected totals: 100 paid, and 300 + 200 = 500 across both plans.
        InstallmentCalculator.StageSummary sum = InstallmentCalculator.summarizeStage(dao, STAGE);
        assertEquals(2, sum.getObjectionCount());
        assertEquals(2, sum.getSeizureCount());
        assertEquals(3, sum.getAuctionCount());
        assertEquals(1, sum.getActivePlanCount());
        assertEquals(1, sum.getOverdueInstallmentCount());
        assertEquals(100.0, sum.getInstallmentsPaid(), 0.001);
        assertEquals(500.0, sum.getInstallmentsTotal(), 0.001);
    }

    @Test
    void objectionRulingIsStored() throws Exception {
        // Stores the ruling, a granted stay and a new status on objection 2 of the stage; it is
        // read back through getObjectionsByStageId, not from a return value.
        InstallmentCalculator.applyObjectionRuling(dao, STAGE, 2, "رفض الإشكال", true, "منتهٍ");
        ExecutionObjection o = dao.getObjectionsByStageId(STAGE).stream().filter(t -> t.getId() == 2).findFirst().orElseThrow();
        assertEquals("رفض الإشكال", o.getRuling());
        assertTrue(o.isStayGranted());
        assertEquals("منتهٍ", o.getStatus());
    }
}
