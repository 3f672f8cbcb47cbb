/*
 * How many records of each kind hang under one stage or one lawsuit, and the date of the next
 * session (epoch milliseconds, null when none is ahead), as the lawsuit list shows them.
 */
package com.example.demo.model;

public record CaseCounts(int sessionCount, int judgmentCount, int taskCount, int expertCount,
                         int executionCount, int policeReportCount, int investigationCount,
                         Long nextSessionDate) {
}
