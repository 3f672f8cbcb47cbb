/*
 * Checks that InputParser reads Arabic-Indic digits and separators, ignores a trailing currency
 * label, accepts both day-first and year-first dates, and returns null instead of throwing for
 * blank or malformed input.
 */
package com.example.demo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class InputParserTest {

    @Test
    void readsArabicDigitsAmountsAndDates() {
        assertEquals(1250.0, InputParser.parseDecimal("١٬٢٥٠ ج.م"));
        // "١٢٫٩" is 12.9 written with the Arabic decimal sign; parseInteger yields 12, so the
        // fraction is dropped rather than rounded up to 13.
        assertEquals(12, InputParser.parseInteger("١٢٫٩"));
        assertEquals(LocalDate.of(2024, 3, 5), InputParser.parseDate("05/03/2024"));
        assertEquals(LocalDate.of(2024, 3, 5), InputParser.parseDate("2024/03/05"));
    }

    @Test
    void returnsNullForBlankOrBrokenInput() {
        assertNull(InputParser.parseDecimal("abc"));
        assertNull(InputParser.parseInteger("-"));
        // Month 31 is out of range, so the impossible date gives null instead of rolling over into
        // a later year.
        assertNull(InputParser.parseDate("31/31/2024"));
        assertNull(InputParser.parseDate("  "));
    }
}
