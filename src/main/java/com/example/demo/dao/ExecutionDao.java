/*
 * Declares the reads behind the execution files list: execution procedures and stages, the
 * lawsuits, clients and litigants they belong to, payment totals per stage, procedure
 * attachments, stage type names and the lawsuit picker rows. Implemented by
 * ExecutionSnapshotDaoImpl.
 */
package com.example.demo.dao;

import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ExecutionDao {
    List<ExecutionProcedure> loadProcedures() throws SQLException;
    List<LegalCase> loadExecStages() throws SQLException;
    List<LawsuitRecord> loadLawsuitsByIds(Set<Integer> lawsuitIds) throws SQLException;
    Map<Integer, List<Client>> loadClientsByLawsuitIds(Set<Integer> lawsuitIds);
    Map<Integer, PaymentAggregate> loadPaymentAggregates();
    Map<Integer, List<Attachment>> loadAttachmentsForProcedures(Set<Integer> procedureIds);
    Map<Integer, List<Litigant>> loadLitigantsByLawsuitIds(Set<Integer> lawsuitIds);
    Map<Integer, String> loadStageTypeNamesByIds(Set<Integer> stageIds);
    List<ExecutionLawsuitPickerRow> loadLawsuitPickerRows() throws SQLException;

    /** A lawsuit loaded for the execution list. */
    final class LawsuitRecord {
        private final Lawsuit lawsuit;

        public LawsuitRecord(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }

        public Lawsuit getLawsuit() { return lawsuit; }
    }

    /** The execution payments of one stage: their sum, their number and the latest payment date. */
    final class PaymentAggregate {
        private final double total;
        private final int count;
        private final String lastDate;

        public PaymentAggregate(double total, int count, String lastDate) {
            this.total = total;
            this.count = count;
            this.lastDate = lastDate;
        }

        public double getTotal() { return total; }

        public int getCount() { return count; }

        public String getLastDate() { return lastDate; }
    }

    /** A lawsuit as offered in the execution lawsuit picker (not the model's execution procedure). */
    final class ExecutionLawsuitPickerRow {
        private final int lawsuitId;
        private final String caseNumber;
        private final Integer caseYear;
        private final String courtName;
        private final String clientName;

        public ExecutionLawsuitPickerRow(int lawsuitId, String caseNumber, Integer caseYear, String courtName, String clientName) {
            this.lawsuitId = lawsuitId;
            this.caseNumber = caseNumber;
            this.caseYear = caseYear;
            this.courtName = courtName;
            this.clientName = clientName;
        }

        public int getLawsuitId() { return lawsuitId; }

        public String getCaseNumber() { return caseNumber; }

        public Integer getCaseYear() { return caseYear; }

        public String getCourtName() { return courtName; }

        public String getClientName() { return clientName; }
    }
}
