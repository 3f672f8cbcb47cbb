/*
 * Builds the text values that fill legal document templates, using an optional lawsuit, client and
 * case stage. buildPlaceholders returns one map holding every key that placeholderLabels lists,
 * and each value is either real data or a blank underscore line. It takes client details from the
 * first source present, can load litigants through the DAO when the lawsuit has none attached, and
 * lets stage data override the lawsuit's lawyer. DocumentKind and allTypes list the document types
 * a caller can choose from.
 */
package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.demo.dao.DataAccess;
import com.example.demo.model.Client;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;

/**
 * Legal document template engine: document types, placeholder labels and
 * placeholder values taken from lawsuit, client and case data.
 */
public class LegalDocumentTemplates {

    /**
     * Logs litigant loading failures and date formatting failures, which buildPlaceholders records
     * without rethrowing.
     */
    private static final Logger log = LoggerFactory.getLogger(LegalDocumentTemplates.class);

    // ═══════════════════════════════════════════════════════════════
    //  1. DOCUMENT TYPES
    // ═══════════════════════════════════════════════════════════════

    public enum DocumentKind {
        FEES_CONTRACT("عقد أتعاب محاماة", "fees_contract"),
        POWER_OF_ATTORNEY("توكيل رسمي", "power_of_attorney"),
        FORMAL_NOTICE("إنذار رسمي على يد محضر", "formal_notice"),
        LEGAL_MEMO("مذكرة قانونية", "legal_memo"),
        CASE_FILING("صحيفة دعوى", "case_filing"),
        APPEAL_MEMO("مذكرة طعن / استئناف", "appeal_memo"),
        EXECUTION_REQUEST("طلب تنفيذ حكم", "execution_request"),
        DEBT_ACKNOWLEDGMENT("إقرار بمديونية", "debt_acknowledgment"),
        TRUST_RECEIPT("إيصال أمانة", "trust_receipt"),
        HANDOVER_MINUTES("محضر استلام وتسليم مستندات", "handover_minutes"),
        GENERAL_LETTER("خطاب عام", "general_letter");

        private final String displayName;
        private final String templateId;

        DocumentKind(String displayName, String templateId) {
            this.displayName = displayName;
            this.templateId = templateId;
        }

        public String getDisplayName() { return displayName; }
        public String getTemplateId() { return templateId; }

        @Override
        public String toString() { return displayName; }
    }

    // ═══════════════════════════════════════════════════════════════
    //  2. DYNAMIC PLACEHOLDER KEYS & METADATA
    // ═══════════════════════════════════════════════════════════════

    public static List<DocumentKind> allTypes() {
        // values() returns a new array on each call, so callers get a fixed-size list in
        // declaration order that they cannot add to or remove from.
        return Arrays.asList(DocumentKind.values());
    }

    /**
     * Insertion order is kept so the labels come out in a stable, grouped order. The keys match
     * exactly the 29 keys that buildPlaceholders always fills, so a lookup by any label key finds
     * a value.
     */
    public static Map<String, String> placeholderLabels() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("clientName", "اسم الموكل");
        map.put("clientPhone", "رقم تليفون الموكل");
        map.put("clientNationalId", "الرقم القومي / الهوية");
        map.put("clientAddress", "عنوان الموكل");
        map.put("clientEmail", "البريد الإلكتروني للموكل");
        
        map.put("caseNumber", "رقم القضية");
        map.put("caseYear", "سنة القضية");
        map.put("courtName", "اسم المحكمة");
        map.put("caseSubject", "موضوع الدعوى");
        map.put("caseType", "نوع القضية");
        map.put("judgeName", "اسم القاضي");
        map.put("circuitName", "اسم الدائرة / النيابة");
        map.put("opponentName", "اسم الخصم الأول");
        map.put("opponentNames", "أسماء جميع الخصوم");
        
        map.put("stageName", "درجة التقاضي الحالية");
        map.put("stageStatus", "حالة درجة التقاضي");
        map.put("stageCaseNumber", "رقم القضية بهذه الدرجة");
        map.put("stageCourtName", "محكمة درجة التقاضي");
        map.put("clientRole", "صفة الموكل في الدعوى");
        map.put("opponentRole", "صفة الخصم في الدعوى");
        map.put("lawyerName", "المحامي المسؤول");
        
        map.put("feeAmount", "مبلغ الأتعاب المتفق عليه");
        map.put("firstPayment", "الدفعة المقدمة من الأتعاب");
        map.put("finalPayment", "الدفعة النهائية من الأتعاب");
        
        map.put("claimAmount", "قيمة المطالبة / المبلغ المتنازع عليه");
        map.put("opponentAddress", "عنوان الخصم / المنذر إليه");
        
        map.put("currentDate", "التاريخ الميلادي الحالي");
        map.put("currentDateHijri", "التاريخ الهجري الحالي");
        map.put("officeName", "اسم المكتب القانوني");
        
        return map;
    }

    /**
     * Every argument may be null, and each missing source leaves its keys at the blank marker
     * instead of failing. The DAO is used only to load litigants when the lawsuit carries none.
     * Each call returns a new, unordered HashMap.
     */
    public static Map<String, String> buildPlaceholders(
            Lawsuit lawsuit, 
            Client client,
            LegalCase legalCase,
            DataAccess lawsuitDao) {

        Map<String, String> p = new HashMap<>();
        // The blank marker serves as the fill-in line in documents, and it is also compared by
        // equals further down to decide whether a lawyer name was found.
        String undef = "__________";

        // ── Client Data ──
        String cName = undef;
        String cPhone = undef;
        String cNationalId = undef;
        String cAddress = undef;
        String cEmail = undef;

        // The client source is picked in this order: the explicit client, then the lawsuit's
        // single client, then the first entry of the lawsuit's client list. Only one source is
        // used, and any null field on it falls back to the blank marker on its own.
        if (client != null) {
            cName = client.getName() != null ? client.getName() : undef;
            cPhone = client.getPhone() != null ? client.getPhone() : undef;
            cNationalId = client.getNationalId() != null ? client.getNationalId() : undef;
            cAddress = client.getAddress() != null ? client.getAddress() : undef;
            cEmail = client.getEmail() != null ? client.getEmail() : undef;
        } else if (lawsuit != null && lawsuit.getClient() != null) {
            Client c = lawsuit.getClient();
            cName = c.getName() != null ? c.getName() : undef;
            cPhone = c.getPhone() != null ? c.getPhone() : undef;
            cNationalId = c.getNationalId() != null ? c.getNationalId() : undef;
            cAddress = c.getAddress() != null ? c.getAddress() : undef;
            cEmail = c.getEmail() != null ? c.getEmail() : undef;
        } else if (lawsuit != null && lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
            Client c = lawsuit.getClients().get(0);
            cName = c.getName() != null ? c.getName() : undef;
            cPhone = c.getPhone() != null ? c.getPhone() : undef;
            cNationalId = c.getNationalId() != null ? c.getNationalId() : undef;
            cAddress = c.getAddress() != null ? c.getAddress() : undef;
            cEmail = c.getEmail() != null ? c.getEmail() : undef;
        }

        p.put("clientName", cName);
        p.put("clientPhone", cPhone);
        p.put("clientNationalId", cNationalId);
        p.put("clientAddress", cAddress);
        p.put("clientEmail", cEmail);

        // ── Lawsuit Level Data ──
        String caseNum = undef;
        String caseYear = undef;
        String courtName = undef;
        String caseSubject = undef;
        String caseType = undef;
        String judgeName = undef;
        String circuitName = undef;
        String lawyerName = undef;

        if (lawsuit != null) {
            caseNum = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : undef;
            // The year is converted with String.valueOf, so a year such as 2023 becomes the text
            // "2023".
            caseYear = lawsuit.getCaseYear() != null ? String.valueOf(lawsuit.getCaseYear()) : undef;
            courtName = lawsuit.getCourtName() != null ? lawsuit.getCourtName() : undef;
            caseSubject = lawsuit.getCaseSubject() != null ? lawsuit.getCaseSubject() : undef;
            caseType = lawsuit.getCaseType() != null ? lawsuit.getCaseType() : undef;
            judgeName = lawsuit.getJudgeName() != null ? lawsuit.getJudgeName() : undef;
            circuitName = lawsuit.getCircuitName() != null ? lawsuit.getCircuitName() : undef;
            // This is only the first candidate for the lawyer name. The stage data below may
            // replace it, and the final value is chosen when the key is stored.
            lawyerName = lawsuit.getLawyerName() != null ? lawsuit.getLawyerName() : undef;
        }

        p.put("caseNumber", caseNum);
        p.put("caseYear", caseYear);
        p.put("courtName", courtName);
        p.put("caseSubject", caseSubject);
        p.put("caseType", caseType);
        p.put("judgeName", judgeName);
        p.put("circuitName", circuitName);

        // Fetch litigants for opponent
        String opponentName = undef;
        String opponentNames = undef;
        if (lawsuit != null) {
            List<Litigant> litigants = lawsuit.getLitigants();
            // A null or empty list on the lawsuit triggers a lookup by lawsuit id. If the lookup
            // throws, the error is logged and litigants keeps its null or empty value, so both
            // opponent keys stay blank.
            if ((litigants == null || litigants.isEmpty()) && lawsuitDao != null) {
                try {
                    litigants = lawsuitDao.getLitigantsByLawsuitId(lawsuit.getId());
                } catch (Exception e) {
                    log.error("Error loading litigants for placeholder map: {}", e.getMessage());
                }
            }
            // The first litigant in the list becomes opponentName, and opponentNames joins all
            // names in list order with the separator. For litigants A, B and C the result is A,
            // then the separator, then B, then the separator, then C.
            if (litigants != null && !litigants.isEmpty()) {
                opponentName = litigants.get(0).getName();
                List<String> names = new ArrayList<>();
                for (Litigant lit : litigants) {
                    names.add(lit.getName());
                }
                opponentNames = String.join("، ", names);
            }
        }
        p.put("opponentName", opponentName);
        p.put("opponentNames", opponentNames);

        // ── LegalCase Level Data ──
        String stageName = undef;
        String stageStatus = undef;
        String stageCaseNum = undef;
        String stageCourtName = undef;
        String clientRole = undef;
        String opponentRole = undef;

        if (legalCase != null) {
            // The stage name comes from the instance level's display name, not from a stored
            // string.
            stageName = legalCase.getInstanceLevel() != null ? legalCase.getInstanceLevel().getDisplayName() : undef;
            stageStatus = legalCase.getStatus() != null ? legalCase.getStatus() : undef;
            stageCaseNum = legalCase.getCaseNumber() != null ? legalCase.getCaseNumber() : undef;
            stageCourtName = legalCase.getCourtName() != null ? legalCase.getCourtName() : undef;
            
            // Map roles from clientRole and opponentRole
            clientRole = legalCase.getClientRole() != null ? legalCase.getClientRole() : undef;
            opponentRole = legalCase.getOpponentRole() != null ? legalCase.getOpponentRole() : undef;
            
            // Assigned lawyer
            if (legalCase.getLawyerName() != null && !legalCase.getLawyerName().isEmpty()) {
                lawyerName = legalCase.getLawyerName();
            }
        }

        p.put("stageName", stageName);
        p.put("stageStatus", stageStatus);
        p.put("stageCaseNumber", stageCaseNum);
        p.put("stageCourtName", stageCourtName);
        p.put("clientRole", clientRole);
        p.put("opponentRole", opponentRole);
        // If neither the lawsuit nor the stage gave a lawyer, a fixed office label is used instead
        // of the blank marker. An empty lawsuit lawyer name does not equal the marker, so it is
        // kept as an empty string.
        p.put("lawyerName", lawyerName.equals(undef) ? "مكتب المحاماة" : lawyerName);

        // ── Financial Fees (default placeholders) ──
        p.put("feeAmount", undef);
        p.put("firstPayment", undef);
        p.put("finalPayment", undef);

        p.put("claimAmount", undef);
        p.put("opponentAddress", undef);
        // The office name is a fixed literal and does not depend on any argument.
        p.put("officeName", "مكتب LexDemo للمحاماة والاستشارات القانونية");

        // ── Dates (Gregorian and Hijri) ──
        String gregorianDateStr = undef;
        String hijriDateStr = undef;
        try {
            LocalDate today = LocalDate.now();
            int day = today.getDayOfMonth();
            int monthVal = today.getMonthValue();
            int year = today.getYear();
            String[] monthsArr = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", 
                                  "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
            // Locale.US keeps the digits ASCII whatever the default locale is. The month number
            // indexes a zero-based array, so March (3) reads index 2. The result has the shape
            // day, Arabic month name, year and a Gregorian era suffix.
            gregorianDateStr = String.format(Locale.US, "%d %s %d م", day, monthsArr[monthVal - 1], year);
            
            // Hijri date from the configured calendar
            HijrahDate hDate = CalendarSettings.getInstance().toHijriDate(today);
            int hDay = hDate.get(ChronoField.DAY_OF_MONTH);
            int hMonth = hDate.get(ChronoField.MONTH_OF_YEAR);
            int hYear = hDate.get(ChronoField.YEAR);
            String[] hMonthsArr = CalendarSettings.getInstance().hijriMonthNames();
            hijriDateStr = String.format(Locale.US, "%d %s %d هـ", hDay, hMonthsArr[hMonth - 1], hYear);
        } catch (Exception e) {
            // If anything in the block throws, the Gregorian value falls back to ISO yyyy-MM-dd
            // text and the Hijri value is blanked. A failure in the Hijri part therefore also
            // replaces an already formatted Gregorian string.
            gregorianDateStr = LocalDate.now().toString();
            hijriDateStr = undef;
            log.warn("Failed to generate formatted current date/hijri date: {}", e.getMessage());
        }
        p.put("currentDate", gregorianDateStr);
        p.put("currentDateHijri", hijriDateStr);

        return p;
    }

}
