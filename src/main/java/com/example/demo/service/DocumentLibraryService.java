/*
 * Builds an in-memory snapshot of documents, clients, lawsuits and custom templates through a
 * DocumentDao. It computes a normalized search string for each document in advance, so the view
 * can filter without querying again. Single-document HTML and stage lookups go straight to the DAO
 * on demand.
 */
package com.example.demo.service;

import com.example.demo.dao.DocumentDao;
import com.example.demo.dao.impl.DocumentDaoImpl;
import com.example.demo.model.DocumentLibrary;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.TextUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة مكتبة المستندات فوق {@code DocumentDao}؛ تجميع لقطة موحّدة
 * ({@link DocumentLibrary}) وبناء نص البحث المُطبَّع.
 */
public class DocumentLibraryService {

    private static final Logger log = LoggerFactory.getLogger(DocumentLibraryService.class);

    private final DocumentDao documentDao;

    /**
     * The no-argument constructor uses the JDBC-backed implementation; the package-private
     * constructor lets another DocumentDao be supplied.
     */
    public DocumentLibraryService() {
        this(new DocumentDaoImpl());
    }

    // حقن التبعية.
    DocumentLibraryService(DocumentDao documentDao) {
        this.documentDao = documentDao;
    }

    /**
     * يحمّل لقطة كاملة من قاعدة البيانات ويحوّلها إلى عناصر واجهة مُجمَّعة
     * جاهزة للعرض والبحث الفوري دون إعادة طلب من قاعدة البيانات.
     */
    public DocumentLibrary loadSnapshot() throws SQLException {
        // Each of the four lists comes from its own DAO call; a SQLException from any of them
        // propagates, and no snapshot is returned.
        List<DocumentDao.DocumentRecord> rawDocs = documentDao.loadDocuments();
        List<DocumentLibrary.DocumentItem> docs = new ArrayList<>(rawDocs.size());
        for (DocumentDao.DocumentRecord r : rawDocs) {
            // Search text is built once here from title, type and description only; file name and
            // path are not searchable.
            docs.add(new DocumentLibrary.DocumentItem(r.getId(), r.getTitle(), r.getFileName(),
                    r.getFilePath(), r.getClientId(), r.getLawsuitId(), r.getCreatedAt(), r.getType(), r.getDescription(),
                    buildSearchText(r.getTitle(), r.getType(), r.getDescription())));
        }

        List<DocumentLibrary.ClientItem> clients = new ArrayList<>();
        for (DocumentDao.ClientRow c : documentDao.loadClients()) {
            clients.add(new DocumentLibrary.ClientItem(c.getId(), c.getName(), c.getPhone()));
        }

        List<DocumentLibrary.LawsuitItem> lawsuits = new ArrayList<>();
        for (DocumentDao.LawsuitRow l : documentDao.loadLawsuits()) {
            lawsuits.add(new DocumentLibrary.LawsuitItem(l.getId(), l.getDescription(), l.getCaseNumber(), l.getCourtName(), l.getClientId()));
        }

        List<DocumentLibrary.TemplateItem> customTemplates = new ArrayList<>();
        for (DocumentDao.TemplateRow t : documentDao.loadCustomTemplates()) {
            customTemplates.add(new DocumentLibrary.TemplateItem(t.getName(), t.getContent()));
        }

        log.debug("DocumentLibrary snapshot loaded: {} documents, {} clients, {} lawsuits, {} custom templates",
                docs.size(), clients.size(), lawsuits.size(), customTemplates.size());
        return new DocumentLibrary(docs, clients, lawsuits, customTemplates);
    }

    /** يحمّل HTML وثيقة واحدة عند الطلب (lazy loading). */
    public String loadDocumentHtml(int documentId) throws SQLException {
        return documentDao.loadDocumentHtml(documentId);
    }

    public List<LegalCase> getStagesByLawsuit(int lawsuitId) throws SQLException {
        return documentDao.loadStagesByLawsuit(lawsuitId);
    }

    /** يبني نصاً مُطبَّعاً من عنوان + نوع + وصف لسرعة البحث بعناصر الواجهة. */
    public static String buildSearchText(String title, String type, String description) {
        // Null or blank parts are skipped and the rest joined with single spaces, and the trailing
        // space is trimmed before normalizing; for example, title "Lease", null type and
        // description "signed copy" give "Lease signed copy" before TextUtils.normalizeText.
        StringBuilder sb = new StringBuilder(128);
        appendPart(sb, title);
        appendPart(sb, type);
        appendPart(sb, description);
        return TextUtils.normalizeText(sb.toString().trim());
    }

    private static void appendPart(StringBuilder sb, String part) {
        // isBlank treats parts made only of whitespace as missing, so they add no extra spaces.
        if (part != null && !part.isBlank()) {
            sb.append(part).append(' ');
        }
    }
}
