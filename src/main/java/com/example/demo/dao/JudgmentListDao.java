/*
 * Declares the reads behind the judgments list: all judgments, stage names by id, attachment
 * counts by judgment id and the lawsuit picker rows. Implemented by JudgmentListDaoImpl.
 */
package com.example.demo.dao;

import com.example.demo.model.Judgment;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface JudgmentListDao {
    List<Judgment> loadJudgments() throws SQLException;
    Map<Integer, String> loadStageNames() throws SQLException;
    Map<Integer, Integer> loadAttachmentCounts();
    List<LawsuitPickerRow> loadLawsuitPickerRows() throws SQLException;

    /** A lawsuit as offered in the judgment form's lawsuit picker. */
    final class LawsuitPickerRow {
        private final int id;
        private final String caseNumber;
        private final String caseYear;
        private final String courtName;
        private final String caseType;
        private final String caseSubject;
        private final String clientName;

        public LawsuitPickerRow(int id, String caseNumber, String caseYear, String courtName, String caseType, String caseSubject, String clientName) {
            this.id = id;
            this.caseNumber = caseNumber;
            this.caseYear = caseYear;
            this.courtName = courtName;
            this.caseType = caseType;
            this.caseSubject = caseSubject;
            this.clientName = clientName;
        }

        public int getId() { return id; }

        public String getCaseNumber() { return caseNumber; }

        public String getCaseYear() { return caseYear; }

        public String getCourtName() { return courtName; }

        public String getCaseType() { return caseType; }

        public String getCaseSubject() { return caseSubject; }

        public String getClientName() { return clientName; }
    }
}
