/*
 * Checks the LitigationStage lookups: fromAnyName accepts a lowercase stored name or an Arabic
 * label, fromDisplayName accepts the localized label, and a null or unknown name falls back to
 * PRIMARY.
 */
package com.example.demo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LitigationStageTest {

    @Test
    void readsStoredNamesAndTheDialogLabels() {
        assertEquals(LitigationStage.CASSATION, LitigationStage.fromAnyName("cassation"));
        assertEquals(LitigationStage.EXECUTION, LitigationStage.fromAnyName("تنفيذ"));
        assertEquals(LitigationStage.DISPUTE, LitigationStage.fromDisplayName("نزاع"));
        assertEquals(LitigationStage.APPEAL, LitigationStage.fromDisplayName(LitigationStage.APPEAL.getLocalizedLabel()));
    }

    @Test
    void unknownOrMissingStageFallsBackToPrimary() {
        assertEquals(LitigationStage.PRIMARY, LitigationStage.fromAnyName(null));
        assertEquals(LitigationStage.PRIMARY, LitigationStage.fromAnyName("SOMETHING"));
    }
}
