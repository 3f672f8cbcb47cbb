/*
 * The limitation rules of DeadlineService against the rules the V17 migration seeds for Egypt
 * (misdemeanours 3 years, annulment 60 days, civil 15 years).
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.demo.service.DeadlineService.DeadlineStatus;

/**
 * Each test reads the limitation rules built into a fresh database opened once for the class, and
 * every input date is taken back from LocalDate.now(), so each expected status holds whatever day
 * the tests run.
 */
class DeadlineServiceTest {

    @BeforeAll
    static void seededRules() throws Exception {
        FreshDatabase.open();
    }

    @AfterAll
    static void done() {
        FreshDatabase.close();
    }

    /**
     * Calls the static DeadlineService.calculate and keeps only its status, so the tests compare
     * enum values and never the computed deadline date.
     */
    private static DeadlineStatus status(String country, String caseType, LocalDate incident) throws Exception {
        return DeadlineService.calculate(country, caseType, incident).getStatus();
    }

    @Test
    void periodEndsYearsPlusDaysAfterTheIncident() throws Exception {
        LocalDate today = LocalDate.now();
        // Four years back is past a three-year period for this case type, so the status is
        // EXPIRED.
        assertEquals(DeadlineStatus.EXPIRED, status("EGYPT", "جنح جزئي", today.minusYears(4)));
        assertEquals(DeadlineStatus.OK, status("EGYPT", "مدني كلي", today.minusYears(1)));
        // 60 days: the last day still counts and warns, the day after is expired
        assertEquals(DeadlineStatus.WARN, status("EGYPT", "دعوى إلغاء", today.minusDays(60)));
        assertEquals(DeadlineStatus.EXPIRED, status("EGYPT", "دعوى إلغاء", today.minusDays(61)));
        // An incident 60 - WARN_DAYS days back leaves exactly WARN_DAYS days to the deadline,
        // which still counts as WARN; so the warning window includes its outer edge.
        assertEquals(DeadlineStatus.WARN, status("EGYPT", "دعوى إلغاء", today.minusDays(60 - DeadlineService.WARN_DAYS)));
        // One day more recent than the line above leaves WARN_DAYS + 1 days to the deadline, just
        // outside the window, so the status is OK.
        assertEquals(DeadlineStatus.OK, status("EGYPT", "دعوى إلغاء", today.minusDays(59 - DeadlineService.WARN_DAYS)));
    }

    @Test
    void theLongestMatchingPatternWins() throws Exception {
        // Adds a 0-year, 10-day rule whose pattern is longer than the seeded one for the other
        // case type; the row stays in the database for the rest of the class.
        FreshDatabase.exec("INSERT INTO limitation_rules (country_code, case_pattern, years, extra_days, needs_review) "
                + "VALUES ('EGYPT', 'جنح مستأنف', 0, 10, 1)");
        LocalDate incident = LocalDate.now().minusDays(20);
        // Twenty days back is past the inserted 10-day rule, so EXPIRED shows the longer pattern
        // was chosen over the seeded multi-year rule.
        assertEquals(DeadlineStatus.EXPIRED, status("EGYPT", "جنح مستأنف", incident));
        // The same 20-day-old incident under the other case type still uses its seeded multi-year
        // rule, so it is OK.
        assertEquals(DeadlineStatus.OK, status("EGYPT", "جنح جزئي", incident));
    }

    @Test
    void noRuleOrNoInputIsUnknown() throws Exception {
        LocalDate incident = LocalDate.now().minusYears(20);
        // With no matching rule the status is UNKNOWN even 20 years later; a missing rule is never
        // treated as expired.
        assertEquals(DeadlineStatus.UNKNOWN, status("EGYPT", "تجاري", incident));
        assertEquals(DeadlineStatus.UNKNOWN, status("SAUDI_ARABIA", "جنح", incident));
        assertEquals(DeadlineStatus.UNKNOWN, status("EGYPT", "جنح", null));
        // A case type of only a space gives UNKNOWN, the same as a null incident date.
        assertEquals(DeadlineStatus.UNKNOWN, status("EGYPT", " ", incident));
    }
}
