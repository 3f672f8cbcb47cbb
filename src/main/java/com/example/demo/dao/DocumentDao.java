/*
 * Declares the reads behind the document library: all stored documents with their client
 * and case number, the clients, lawsuits and custom templates for the pickers, one document's
 * HTML, and the stages of a lawsuit. Implemented by DocumentDaoImpl. The nested classes are the
 * rows the implementation returns.
 */
package com.example.demo.dao;

import com.example.demo.model.LegalCase;

import java.sql.SQLException;
import java.util.List;

public interface DocumentDao {
    List<DocumentRecord> loadDocuments() throws SQLException;
    List<ClientRow> loadClients() throws SQLException;
    List<LawsuitRow> loadLawsuits() throws SQLException;
    List<TemplateRow> loadCustomTemplates() throws SQLException;
    String loadDocumentHtml(int documentId) throws SQLException;
    List<LegalCase> loadStagesByLawsuit(int lawsuitId) throws SQLException;

    /** One legal_documents row with its client name and case number. */
    final class DocumentRecord {
        private final int id;
        private final String title;
        private final String filePath;
        private final Integer lawsuitId;
        private final Integer clientId;
        private final long createdAt;
        private final String clientName;
        private final String caseNumber;

        public DocumentRecord(int id, String title, String filePath, Integer lawsuitId, Integer clientId,
                Integer stageId, long createdAt, String clientName, String caseNumber) {
            this.id = id;
            this.title = title;
            this.filePath = filePath;
            this.lawsuitId = lawsuitId;
            this.clientId = clientId;
            this.createdAt = createdAt;
            this.clientName = clientName;
            this.caseNumber = caseNumber;
        }

        public int getId() { return id; }

        public String getTitle() { return title; }

        /** The file name is the last part of the stored path; null when there is no path. */
        public String getFileName() {
            if (filePath == null) return null;
            int cut = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
            return filePath.substring(cut + 1);
        }

        public String getFilePath() { return filePath; }

        public Integer getClientId() { return clientId; }

        public Integer getLawsuitId() { return lawsuitId; }

        public long getCreatedAt() { return createdAt; }

        /** legal_documents has no type column, so a document has no type. */
        public String getType() { return null; }

        /** The description names the document's client and case number, the two joined columns. */
        public String getDescription() {
            StringBuilder sb = new StringBuilder();
            if (clientName != null && !clientName.isBlank()) sb.append(clientName);
            if (caseNumber != null && !caseNumber.isBlank()) {
                if (sb.length() > 0) sb.append(" - ");
                sb.append(caseNumber);
            }
            return sb.length() > 0 ? sb.toString() : null;
        }
    }

    /** A client for the document pickers. */
    final class ClientRow {
        private final int id;
        private final String name;
        private final String phone;

        public ClientRow(int id, String name, String phone) {
            this.id = id;
            this.name = name;
            this.phone = phone;
        }

        public int getId() { return id; }

        public String getName() { return name; }

        public String getPhone() { return phone; }
    }

    /** A lawsuit for the document pickers. */
    final class LawsuitRow {
        private final int id;
        private final String caseNumber;
        private final Integer caseYear;
        private final String courtName;
        private final Integer clientId;

        public LawsuitRow(int id, String caseNumber, Integer caseYear, String courtName, Integer clientId) {
            this.id = id;
            this.caseNumber = caseNumber;
            this.caseYear = caseYear;
            this.courtName = courtName;
            this.clientId = clientId;
        }

        public int getId() { return id; }

        /** Case number and year as "number/year", or the number alone when the year is missing. */
        public String getDescription() {
            if (caseYear == null) return caseNumber;
            return (caseNumber != null ? caseNumber : "") + "/" + caseYear;
        }

        public String getCaseNumber() { return caseNumber; }

        public String getCourtName() { return courtName; }

        public Integer getClientId() { return clientId; }
    }

    /** A custom document template: its name and template key. */
    final class TemplateRow {
        private final String name;
        private final String templateKey;

        public TemplateRow(String name, String templateKey) {
            this.name = name;
            this.templateKey = templateKey;
        }

        public String getName() { return name; }

        /** The content of a custom template is its template key. */
        public String getContent() { return templateKey; }
    }
}
