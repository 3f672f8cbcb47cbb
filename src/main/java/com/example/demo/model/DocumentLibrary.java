/*
 * Everything the document library screen needs at once: the stored documents with their search
 * text, the clients and lawsuits to file them under, and the office's own templates.
 */
package com.example.demo.model;

import java.util.List;

public record DocumentLibrary(List<DocumentItem> documents, List<ClientItem> clients,
                              List<LawsuitItem> lawsuits, List<TemplateItem> customTemplates) {

    /** A stored document; createdAt is in epoch milliseconds. */
    public record DocumentItem(int id, String title, String fileName, String filePath, Integer clientId,
                               Integer lawsuitId, long createdAt, String type, String description,
                               String searchText) {
    }

    public record ClientItem(int id, String name, String phone) {
    }

    public record LawsuitItem(int id, String description, String caseNumber, String courtName, Integer clientId) {
    }

    public record TemplateItem(String name, String content) {
    }
}
