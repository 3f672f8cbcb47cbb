/*
 * Checks FeeRule.calculateFee: 10% of 5000 gives 500; a maximum of 400 caps that at 400; and with
 * a minimum of 300, 10% of 1000 (100) is raised to 300.
 */
package com.example.demo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FeeRuleTest {

    @Test
    void feeIsThePercentageKeptBetweenTheMinimumAndMaximum() {
        FeeRule rule = new FeeRule();
        rule.setPercentage(10);
        assertEquals(500, rule.calculateFee(5000), 1e-9);
        rule.setMaximumFee(400);
        assertEquals(400, rule.calculateFee(5000), 1e-9);
        rule.setMinimumFee(300);
        assertEquals(300, rule.calculateFee(1000), 1e-9);
    }
}
