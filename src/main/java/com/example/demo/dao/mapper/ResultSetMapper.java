/*
 * Converts the current row of a JDBC ResultSet into the application's model objects, with one
 * static mapper per table. It also holds helpers that parse loose date and time strings and that
 * write a LocalDate as epoch milliseconds. Callers advance the cursor with next() and then pass
 * the ResultSet in. Each mapper reads columns by label: a missing required column throws
 * SQLException to the caller, while optional columns are read inside try/catch, so one mapper can
 * serve SELECTs with different column lists. The only shared state is the logger, apart from
 * mapLawsuit, which may open a JdbcCaseRecordDao to run one more lookup for each row.
 */
package com.example.demo.dao.mapper;

import com.example.demo.dao.impl.JdbcCaseRecordDao;
import com.example.demo.model.BillableItem;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.FeeItem;
import com.example.demo.model.LawsuitLifecycleStatus;
import com.example.demo.model.Litigant;
import com.example.demo.model.LegalCase;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.CompanyPartner;
import com.example.demo.model.PaymentRecord;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Installment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.Note;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.LawsuitResolution;
import com.example.demo.model.Attachment;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.Client;
import com.example.demo.model.Matter;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.CompanyPayment;
import com.example.demo.model.ExecutionObjection;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.CaseStatus;
import com.example.demo.model.Mandate;
import com.example.demo.model.Expert;
import com.example.demo.utilities.InputParser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for mapping JDBC ResultSet rows to domain objects.
 */
public class ResultSetMapper {

    /**
     * One SLF4J logger shared by all the static mappers. Missing optional columns are logged at
     * debug level, unparseable dates at warn or error, and nothing here rethrows those cases.
     */
    private static final Logger log = LoggerFactory.getLogger(ResultSetMapper.class);

    // ========== Date/Time Parsing Utilities ==========

    /**
     * Parse date string to LocalDate (safe, returns null on failure)
     */
    public static LocalDate parseDate(String dateStr) {
        // Blank or null input yields null before any parsing is tried. The trim is used only for
        // this test, so a value padded with spaces passes it, then fails the strict parse below
        // and still comes back as null.
        if (dateStr == null || dateStr.trim().isEmpty()) return null;
        try {
            // Accepts only the ISO yyyy-MM-dd form. Any other layout is caught and turned into
            // null, so callers such as mapExpert and mapStagePayment never see an exception from a
            // bad stored date.
            return LocalDate.parse(dateStr);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Parse time string to LocalTime (supports Arabic AM/PM and 12/24 hour formats)
     */
    public static LocalTime parseTime(String timeStr) {
        // Null or whitespace-only input means no time, so the result is null rather than midnight.
        if (timeStr == null || timeStr.trim().isEmpty()) return null;
        
        // The trimmed copy feeds both the ISO attempt and the fallback, so surrounding spaces
        // never cause a failure on their own.
        String cleanTime = timeStr.trim();
        
        // Strict ISO parsing runs first, so stored values such as "09:30" or "14:05:10" return
        // unchanged and never reach the AM/PM handling below.
        try {
            // Try ISO HH:mm first
            return LocalTime.parse(cleanTime);
        } catch (DateTimeParseException e) {
            // Fallback for Arabic AM/PM or other formats
            try {
                // Marks the value as afternoon if it contains the Arabic marker or "pm" in any
                // case. Any value without either marker is treated as morning, including values
                // tagged "am" and values with no tag at all.
                boolean isPM = cleanTime.toLowerCase().contains("م") || cleanTime.toLowerCase().contains("pm");
                // Removes every character except digits and colons. For example "3:30 م" becomes
                // "3:30" and "11:45 PM" becomes "11:45"; letters, spaces and dots all vanish.
                String numericPart = cleanTime.replaceAll("[^0-9:]", "").trim();
                String[] parts = numericPart.split(":");
                // Needs at least an hour and a minute. A bare "7 pm" leaves only "7", gives one
                // part, and so returns null rather than a guessed minute.
                if (parts.length < 2) return null;
                
                // Only the first two parts are used. "10:15:30 pm" fails ISO parsing because of
                // the suffix and gives 22:15, with the seconds dropped; an empty part, as in
                // ":30", makes parseInt throw and the catch below returns null.
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                
                // Standard 12-hour conversion: in the afternoon, hours 1 to 11 gain 12 ("3:30 pm"
                // becomes 15:30), while 12 stays 12 (noon). An hour already above 12, as in "13:00
                // pm", is kept as it is.
                if (isPM) {
                    if (hour < 12) hour += 12;
                } else {
                    // Outside the afternoon, only 12 changes: "12:05 am" becomes 00:05. Other
                    // hours pass through, so "18:00 xyz" keeps 18 and is still accepted.
                    if (hour == 12) hour = 0;
                }
                // LocalTime.of rejects hours outside 0-23 and minutes outside 0-59. "25:10 pm"
                // therefore throws here and ends up as null through the catch.
                return LocalTime.of(hour, minute);
            } catch (Exception ex) {
                // Any failure in the fallback, whether a number format or a range check, collapses
                // to null. The method therefore never throws for bad text.
                return null;
            }
        }
    }

    /**
     * Bind LocalDate to PreparedStatement as milliseconds (Long)
     */
    public static void bindDate(PreparedStatement ps, int index, LocalDate date) throws SQLException {
        // Writes the date as the epoch milliseconds of its first instant in the JVM's default
        // zone. This matches the mappers, which read the same kind of column with
        // Instant.ofEpochMilli(...).atZone(systemDefault()), so a date written and read back on a
        // machine in the same zone comes back unchanged.
        if (date != null) {
            // atStartOfDay with a zone uses the first valid local time of that day. This matters
            // in zones where a daylight-saving change skips midnight. A machine in another zone
            // can read the stored millisecond value back as a different calendar day.
            long ms = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            ps.setLong(index, ms);
        } else {
            // A null date is written as SQL NULL rather than 0. The readers treat both NULL and 0
            // as having no date.
            ps.setNull(index, Types.INTEGER);
        }
    }

    // ========== Client Mapper ==========

    public static Client mapClient(ResultSet rs) throws SQLException {
        // Maps one client row. Every column read outside a try block must exist in the result set,
        // otherwise the SQLException ends the whole mapping; only client_source and
        // external_source may be absent.
        Client client = new Client();
        client.setId(rs.getInt("id"));
        client.setName(rs.getString("name"));
        client.setPhone(rs.getString("phone"));
        client.setSecondaryPhone(rs.getString("secondary_phone"));
        client.setEmail(rs.getString("email"));
        client.setClientType(rs.getString("client_type"));
        client.setNationalId(rs.getString("national_id"));
        client.setCommercialRegister(rs.getString("commercial_register"));
        client.setIdIssuingAuthority(rs.getString("id_issuing_authority"));
        client.setMaritalStatus(rs.getString("marital_status"));
        client.setTaxCard(rs.getString("tax_card"));
        client.setAddress(rs.getString("address"));
        
        // Handle created_date which is stored as milliseconds in the DB
        long createdMs = rs.getLong("created_date");
        // getLong returns 0 for SQL NULL, so the greater-than-zero test skips both NULL and zero
        // and leaves createdDate unset. A positive millisecond value is turned into local
        // date-time in the JVM's default zone.
        if (createdMs > 0) {
            client.setCreatedDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        
        client.setAttachmentsFolder(rs.getString("attachments_folder"));
        // getDouble returns 0.0 for SQL NULL, so a client without stored fee figures shows zero
        // totals rather than null. A NULL total and a real zero total cannot be told apart
        // afterwards.
        client.setTotalFees(rs.getDouble("total_fees"));
        client.setPaidFees(rs.getDouble("paid_fees"));
        client.setRemainingFees(rs.getDouble("remaining_fees"));

        // Optional columns
        try { client.setClientSource(rs.getString("client_source")); } 
        catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        
        // Each optional column has its own try so that one of them missing does not stop the other
        // from being read. The debug log includes the driver's message for the missing label.
        try { client.setExternalSource(rs.getString("external_source")); } 
        catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }

        return client;
    }

    // ========== JudicialSession Mapper ==========

    /**
     * Map JudicialSession with time support for hearing sessions
     */
    public static JudicialSession mapSession(ResultSet rs) throws SQLException {
        // Reads every value into locals first and then fills the session. Each getLong/getInt must
        // be followed directly by its wasNull check, because wasNull reports only on the last
        // column read.
        int id = rs.getInt("id");
        int lawsuitId = rs.getInt("lawsuit_id");
        
        long sessionDateMs = rs.getLong("session_date");
        // Both NULL and a stored 0 give a null date. Any other value is read as epoch milliseconds
        // and reduced to its calendar day in the default zone, so the time of day inside the value
        // is dropped.
        LocalDate sessionDate = (!rs.wasNull() && sessionDateMs != 0) 
            ? java.time.Instant.ofEpochMilli(sessionDateMs).atZone(java.time.ZoneId.systemDefault()).toLocalDate() 
            : null;

        String roleNumber = rs.getString("role_number");
        String decision = rs.getString("decision");
        String executor = rs.getString("executor");
        String sessionSecretary = rs.getString("session_secretary");
        String judgeName = rs.getString("judge");
        
        long nextSessionDateMs = rs.getLong("next_session_date");
        // Same rule as the session date: wasNull is checked right after its own getLong, and 0
        // counts as no next session.
        LocalDate nextSessionDate = (!rs.wasNull() && nextSessionDateMs != 0)
            ? java.time.Instant.ofEpochMilli(nextSessionDateMs).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
            : null;

        String previousSessionDecision = rs.getString("previous_session_decision");
        String summary = rs.getString("session_type");
        String notes = rs.getString("notes");

        JudicialSession s = new JudicialSession();
        s.setSessionId(id);
        s.setLawsuitId(lawsuitId);
        s.setSessionDate(sessionDate);
        s.setRoleNumber(roleNumber);
        s.setDecision(decision);
        s.setExecutor(executor);
        s.setSessionSecretary(sessionSecretary);
        s.setJudgeName(judgeName);
        s.setNextSessionDate(nextSessionDate);
        s.setPreviousSessionDecision(previousSessionDecision);
        s.setSummary(summary);
        s.setNotes(notes);
        
        // Parse time from string format "HH:mm" or Arabic AM/PM
        try {
            // session_time is stored as text and goes through parseTime, so it may be ISO or a
            // 12-hour value with an Arabic or English PM marker. The catch also covers a result
            // set without this column, logging a warning and leaving the time unset.
            String timeStr = rs.getString("session_time");
            if (timeStr != null && !timeStr.isEmpty()) {
                s.setSessionTime(parseTime(timeStr));
            }
        } catch (Exception e) {
            log.warn("Failed to parse session_time for session ID {}", id);
        }

        try {
            // The stage link is optional. A NULL leaves stageId at the model's default, and a
            // missing column only produces a debug log.
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                s.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }

        return s;
    }

    // ========== Lawsuit Mapper ==========

    public static Lawsuit mapLawsuitFull(ResultSet rs) throws SQLException {
        // The full variant always takes the power-of-attorney branch, which needs the
        // power_of_attorney_id and power_of_attorney_number columns and may run an extra lookup
        // per row.
        return mapLawsuit(rs, true);
    }

    /**
     * With fetchLawyer false the two power-of-attorney columns are never read, so lighter queries
     * that leave them out still map. Most other columns below are required; only those read
     * through getOptionalString or inside try blocks may be missing.
     */
    public static Lawsuit mapLawsuit(ResultSet rs, boolean fetchLawyer) throws SQLException {
        Lawsuit l = new Lawsuit();
        l.setId(rs.getInt("id"));
        l.setCourtName(rs.getString("court_name"));
        l.setCaseType(rs.getString("case_type"));
        l.setCaseSubject(rs.getString("case_subject"));
        l.setCaseNumber(rs.getString("case_number"));

        // Robust extraction for case_year (handles Number or String)
        Object yearObj = rs.getObject("case_year");
        // case_year may come back from the driver as a Number or as text, depending on how the
        // column was declared. Both are accepted, and SQL NULL leaves the year null rather than 0.
        if (yearObj != null) {
            if (yearObj instanceof Number) {
                l.setCaseYear(((Number) yearObj).intValue());
            } else {
                // Text is parsed with Integer.parseInt and no trimming, so a padded value such as
                // " 15 " or any non-numeric text is logged with its stack trace, and the year is
                // set to null rather than failing the row.
                try {
                    l.setCaseYear(Integer.parseInt(yearObj.toString()));
                } catch (NumberFormatException e) {
                    log.error("Could not parse case_year '{}' to Integer.", yearObj, e);
                    l.setCaseYear(null);
                }
            }
        } else {
            l.setCaseYear(null);
        }

        // Power of Attorney
        int poaId = 0;
        // getInt returns 0 for NULL, so 0 here means no linked power of attorney. The column is
        // read only when the caller asks for lawyer data.
        if (fetchLawyer) {
            poaId = rs.getInt("power_of_attorney_id");
        }

        if (fetchLawyer) {
            // A positive id triggers a full load through a new JdbcCaseRecordDao, one query for
            // each lawsuit mapped, so mapping many rows this way costs one lookup per row.
            if (poaId > 0) {
                try {
                    JdbcCaseRecordDao poaDao = new JdbcCaseRecordDao();
                    PowerOfAttorney poa = poaDao.getPowerOfAttorneyById(poaId);
                    l.setPowerOfAttorney(poa);
                } catch (SQLException e) {
                    log.warn("Failed to load PowerOfAttorney with ID: " + poaId, e);
                    // Fallback to basic POA info
                    String poaNumber = rs.getString("power_of_attorney_number");
                    if (poaNumber != null && !poaNumber.trim().isEmpty()) {
                        PowerOfAttorney poa = new PowerOfAttorney();
                        poa.setPoaNumber(poaNumber);
                        poa.setStatus("ساري");
                        l.setPowerOfAttorney(poa);
                    }
                }
            } else {
                // With no id, the same minimal object is built from power_of_attorney_number
                // alone, so a lawsuit can show a power-of-attorney number that is not linked to a
                // stored record.
                String poaNumber = rs.getString("power_of_attorney_number");
                if (poaNumber != null && !poaNumber.trim().isEmpty()) {
                    PowerOfAttorney poa = new PowerOfAttorney();
                    poa.setPoaNumber(poaNumber);
                    poa.setStatus("ساري");
                    l.setPowerOfAttorney(poa);
                }
            }
        }

        // The raw text is kept next to the parsed date so that an unparseable stored value is not
        // lost and can still be shown or corrected.
        String regDateStr = rs.getString("case_registration_date");
        l.setRawRegistrationDate(regDateStr);
        if (regDateStr != null && !regDateStr.trim().isEmpty()) {
            LocalDate regDate = InputParser.parseDate(regDateStr);
            l.setCaseRegistrationDate(regDate);
            // The invalid flag is true only when non-blank text yields null from
            // InputParser.parseDate. A missing or blank date is treated as valid and simply
            // absent, so the flag separates bad data from no data.
            l.setRegistrationDateInvalid(regDate == null);
        } else {
            l.setCaseRegistrationDate(null);
            l.setRegistrationDateInvalid(false);
        }

        // Incident date
        try {
            // Optional column: if it is absent, a debug message is logged, and blank text leaves
            // the incident date unset rather than going to the parser.
            String incidentDateStr = rs.getString("incident_date");
            if (incidentDateStr != null && !incidentDateStr.trim().isEmpty()) {
                l.setIncidentDate(InputParser.parseDate(incidentDateStr));
            }
        } catch (SQLException ignore) {
            log.debug("Optional column 'incident_date' not found in ResultSet");
        }

        l.setCircuitNumber(rs.getString("circuit_number"));
        l.setCircuitName(rs.getString("circuit_name"));
        l.setJudgeName(rs.getString("judge_name"));
        l.setCaseFileNumber(rs.getString("case_file_number"));
        l.setOfficeNumber(rs.getString("office_number"));
        l.setClassification(rs.getString("classification"));
        l.setLitigationDegree(rs.getString("litigation_degree"));
        l.setAuthority(rs.getString("authority"));
        l.setAuthorityName(rs.getString("authority_name"));
        l.setLawyerName(rs.getString("lawyer_name"));
        // These six columns go through getOptionalString, so a missing column becomes null, not an
        // exception. The columns just above remain required.
        l.setCaseCode(getOptionalString(rs, "case_code"));
        l.setAutomaticCaseNumber(getOptionalString(rs, "automatic_case_number"));
        l.setPreviousCircuit(getOptionalString(rs, "previous_circuit"));
        l.setFirstDegreeNumber(getOptionalString(rs, "first_degree_number"));
        l.setAppealNumber(getOptionalString(rs, "appeal_number"));
        l.setCassationNumber(getOptionalString(rs, "cassation_number"));

        // Optional: Responsible lawyer ID
        try {
            // SQL NULL becomes a null Integer rather than 0. A missing column is ignored silently.
            int responsibleLawyerId = rs.getInt("responsible_lawyer_id");
            if (rs.wasNull()) {
                l.setResponsibleLawyerId(null);
            } else {
                l.setResponsibleLawyerId(responsibleLawyerId);
            }
        } catch (SQLException ignore) {}

        // Suit extension fields
        try {
            // All five extension columns share one try. If a column in the middle is missing, the
            // ones read before it keep their values and the ones after it are skipped, so keep the
            // most essential columns first when adding more.
            String lifecycleStatusStr = rs.getString("lifecycle_status");
            if (lifecycleStatusStr != null) {
                l.setLifecycleStatus(LawsuitLifecycleStatus.parse(lifecycleStatusStr));
            }
            String archivedDateStr = rs.getString("archived_date");
            if (archivedDateStr != null && !archivedDateStr.trim().isEmpty()) {
                l.setArchivedDate(InputParser.parseDate(archivedDateStr));
            }
            String archiveReasonStr = rs.getString("archive_reason");
            if (archiveReasonStr != null) {
                l.setArchiveReason(LawsuitResolution.fromString(archiveReasonStr));
            }
            l.setArchiveNotes(rs.getString("archive_notes"));
            l.setClosureChecklistJson(rs.getString("closure_checklist_json"));
        } catch (SQLException ignore) {}

        return l;
    }

    /**
     * Returns null both for a missing column and for SQL NULL, so the caller cannot tell the two
     * apart. This is used only where either case should mean no value.
     */
    private static String getOptionalString(ResultSet rs, String col) {
        try {
            return rs.getString(col);
        } catch (SQLException ignore) {
            log.debug("Optional column '{}' not found in ResultSet", col);
            return null;
        }
    }

    public static Lawsuit mapLawsuitWithClient(ResultSet rs) throws SQLException {
        // Builds the full lawsuit first, which includes any power-of-attorney lookup, and then
        // adds a light client built from client_-prefixed join columns, so the query must alias
        // client columns that way.
        Lawsuit l = mapLawsuitFull(rs);
        try {
            int clientId = rs.getInt("client_id");
            // A NULL or non-positive client_id leaves the lawsuit with no client. The client is
            // filled only from joined columns and never loaded separately.
            if (!rs.wasNull() && clientId > 0) {
                Client client = new Client();
                client.setId(clientId);
                // Each client column has its own try, so a join that selects only some of them
                // still gives a partial client. The fee getters still turn NULL into 0.0.
                try { client.setName(rs.getString("client_name")); } catch (SQLException ignore) {}
                try { client.setPhone(rs.getString("client_phone")); } catch (SQLException ignore) {}
                try { client.setAddress(rs.getString("client_address")); } catch (SQLException ignore) {}
                try { client.setAttachmentsFolder(rs.getString("client_attachments_folder")); } catch (SQLException ignore) {}
                try { client.setTotalFees(rs.getDouble("client_total_fees")); } catch (SQLException ignore) {}
                try { client.setPaidFees(rs.getDouble("client_paid_fees")); } catch (SQLException ignore) {}
                try { client.setRemainingFees(rs.getDouble("client_remaining_fees")); } catch (SQLException ignore) {}
                try { client.setClientSource(rs.getString("client_client_source")); } catch (SQLException ignore) {}
                try { client.setExternalSource(rs.getString("client_external_source")); } catch (SQLException ignore) {}
                l.setClient(client);
            }
        } catch (SQLException ignore) {}

        return l;
    }

    // ========== Litigant Mapper ==========

    public static Litigant mapLitigant(ResultSet rs) throws SQLException {
        // Maps a litigant row. Every column here is required, and created_date is treated as epoch
        // milliseconds with 0 or NULL meaning unset.
        Litigant l = new Litigant();
        l.setId(rs.getInt("id"));
        l.setLawsuitId(rs.getInt("lawsuit_id"));
        l.setName(rs.getString("name"));
        l.setPhone(rs.getString("phone"));
        l.setSecondaryPhone(rs.getString("secondary_phone"));
        l.setEmail(rs.getString("email"));
        l.setLitigantType(rs.getString("litigant_type"));
        l.setNationalId(rs.getString("national_id"));
        l.setCommercialRegister(rs.getString("commercial_register"));
        l.setIdIssuingAuthority(rs.getString("id_issuing_authority"));
        l.setMaritalStatus(rs.getString("marital_status"));
        l.setAddress(rs.getString("address"));
        
        // Handle created_date which is stored as milliseconds in the DB
        long createdMs = rs.getLong("created_date");
        // Same millisecond rule as the other created_date columns: a positive value is shown in
        // the JVM's default zone, otherwise the date stays null.
        if (createdMs > 0) {
            l.setCreatedDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        return l;
    }

    // ========== FeeItem Mapper ==========

    public static BillableItem mapFeeItem(ResultSet rs) throws SQLException {
        // Client-level fee row. Only item_date is treated specially; the amount becomes 0.0 when
        // NULL.
        BillableItem f = new BillableItem();
        f.setItemId(rs.getInt("item_id"));
        f.setClientId(rs.getInt("client_id"));
        f.setDescription(rs.getString("description"));
        f.setAmount(rs.getDouble("amount"));

        String dateStr = rs.getString("item_date");
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                // item_date must be strict ISO text. Anything else is logged with its stack trace
                // at error level and the date is cleared, so the row still maps.
                f.setItemDate(LocalDate.parse(dateStr));
            } catch (Exception e) {
                log.error("Could not parse fee item date: {}", dateStr, e);
                f.setItemDate(null);
            }
        }
        return f;
    }

    // ========== OpposingCounsel Mapper ==========

    public static OpposingCounsel mapLawyer(ResultSet rs) throws SQLException {
        // Maps opposing counsel. secondary_phone is stored in the alternate phone field, and
        // created_date follows the millisecond rule with 0 or NULL giving no timestamp.
        OpposingCounsel l = new OpposingCounsel();
        l.setId(rs.getInt("id"));
        l.setLawsuitId(rs.getInt("lawsuit_id"));
        l.setName(rs.getString("name"));
        l.setPhone(rs.getString("phone"));
        l.setAltPhone(rs.getString("secondary_phone"));
        l.setEmail(rs.getString("email"));
        l.setAddress(rs.getString("address"));
        l.setSpecialization(rs.getString("specialization"));
        l.setFirmName(rs.getString("firm_name"));
        
        // Handle created_date which is stored as milliseconds in the DB
        long createdMs = rs.getLong("created_date");
        if (createdMs > 0) {
            l.setCreatedAt(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        // stage_id is optional: when it is NULL or missing, the counsel is not tied to any stage.
        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                l.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        return l;
    }

    /**
     * Lawsuit-level fee row. Unlike mapFeeItem it also reads lawsuit_id, category, status and
     * notes, and it has the optional stage and VAT columns.
     */
    public static FeeItem mapLawsuitFeeItem(ResultSet rs) throws SQLException {
        FeeItem f = new FeeItem();
        f.setItemId(rs.getInt("item_id"));
        f.setLawsuitId(rs.getInt("lawsuit_id"));
        f.setClientId(rs.getInt("client_id"));
        f.setDescription(rs.getString("description"));
        f.setAmount(rs.getDouble("amount"));

        String dateStr = rs.getString("item_date");
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                // Strict ISO parse. On failure the item id is logged at warn level and the date is
                // simply left unset.
                f.setItemDate(LocalDate.parse(dateStr));
            } catch (Exception e) {
                log.warn("Failed to parse item_date '{}' for lawsuit fee item ID {}", dateStr, f.getItemId());
            }
        }

        f.setCategory(rs.getString("category"));
        f.setStatus(rs.getString("status"));
        f.setNotes(rs.getString("notes"));

        // Optional: stage ID
        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                f.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        
        // Optional: VAT rate
        try {
            // vat_rate is set only when present and non-NULL, so older rows or tables without the
            // column keep the model's default rate rather than getting 0.0.
            double vatRate = rs.getDouble("vat_rate");
            if (!rs.wasNull()) {
                f.setVatRate(vatRate);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }

        return f;
    }

    // ========== Payment Mapper ==========

    public static PaymentRecord mapPayment(ResultSet rs) throws SQLException {
        // Client payment row. Here payment_date is text handled by InputParser, unlike the company
        // and lawsuit payment tables, which store milliseconds.
        PaymentRecord p = new PaymentRecord();
        p.setPaymentId(rs.getInt("payment_id"));
        p.setClientId(rs.getInt("client_id"));
        p.setAmount(rs.getDouble("amount"));
        p.setNotes(rs.getString("notes"));

        String dateStr = rs.getString("payment_date");
        if (dateStr != null && !dateStr.isEmpty()) {
            // Only null and empty strings are filtered out here; whitespace-only text is passed to
            // InputParser.parseDate, and whatever that returns, including null, is stored.
            p.setPaymentDate(InputParser.parseDate(dateStr));
        }
        return p;
    }

    // ========== Task Mapper ==========

    /**
     * Map AdministrativeTask
     */
    public static AdministrativeTask mapTask(ResultSet rs) throws SQLException {
        // Maps an administrative task. client_id and lawsuit_id use getInt, so NULL becomes 0
        // rather than null; callers should treat 0 as no link.
        AdministrativeTask t = new AdministrativeTask();
        t.setId(rs.getInt("id"));
        t.setClientId(rs.getInt("client_id"));
        t.setLawsuitId(rs.getInt("lawsuit_id"));
        t.setTitle(rs.getString("title"));
        t.setTaskType(rs.getString("task_type"));
        t.setCategory(rs.getString("task_category"));
        t.setPriority(rs.getString("priority"));
        t.setStatus(rs.getString("status"));
        t.setAssignee(rs.getString("assigned_to"));
        t.setResponsiblePerson(rs.getString("responsible_person"));

        String dueDateStr = rs.getString("due_date");
        if (dueDateStr != null && !dueDateStr.isEmpty()) {
            try {
                // Due and completion dates are strict ISO text. A bad value is logged at warn
                // level and left unset, and the two are parsed independently, so one can fail
                // while the other succeeds.
                t.setDueDate(LocalDate.parse(dueDateStr));
            } catch (Exception e) { log.warn("Failed to parse due date: {}", dueDateStr); }
        }

        String completedDateStr = rs.getString("completion_date");
        if (completedDateStr != null && !completedDateStr.isEmpty()) {
            try {
                t.setCompletedDate(LocalDate.parse(completedDateStr));
            } catch (Exception e) { log.warn("Failed to parse completion date: {}", completedDateStr); }
        }

        t.setDescription(rs.getString("description"));
        t.setNotes(rs.getString("notes"));
        t.setExpenses(rs.getDouble("expenses"));
        t.setExpenseNotes(rs.getString("expense_notes"));
        
        // Handle timestamps as milliseconds
        long createdMs = rs.getLong("created_date");
        // The created and updated timestamps are epoch milliseconds. Each is set only when
        // positive, so a task that was never updated keeps a null updatedAt.
        if (createdMs > 0) {
            t.setCreatedAt(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        
        long updatedMs = rs.getLong("updated_date");
        if (updatedMs > 0) {
            t.setUpdatedAt(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(updatedMs), java.time.ZoneId.systemDefault()));
        }

        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                t.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        try {
            int lawyerId = rs.getInt("assigned_lawyer_id");
            if (!rs.wasNull()) {
                t.setLinkedEntityId(lawyerId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        return t;
    }

    /**
     * Maps a file attached to a task. file_size becomes 0 for NULL, and upload_date uses the
     * millisecond rule.
     */
    public static Attachment mapTaskFile(ResultSet rs) throws SQLException {
        Attachment f = new Attachment();
        f.setId(rs.getInt("id"));
        f.setTaskId(rs.getInt("task_id"));
        f.setFileName(rs.getString("file_name"));
        f.setFilePath(rs.getString("file_path"));
        f.setFileSize(rs.getLong("file_size"));
        
        // Handle upload_date which is stored as milliseconds in the DB
        long uploadMs = rs.getLong("upload_date");
        // 0 or NULL leaves the upload date null rather than showing the epoch start.
        if (uploadMs > 0) {
            f.setUploadDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(uploadMs), java.time.ZoneId.systemDefault()));
        }
        return f;
    }

    /**
     * Maps a generic attachment tied to an entity type and id. The entity name, lawsuit and stage
     * columns are optional, so the same mapper works whether or not the query joins them in.
     */
    public static Attachment mapAttachment(ResultSet rs) throws SQLException {
        Attachment a = new Attachment();
        a.setId(rs.getInt("id"));
        a.setFileName(rs.getString("file_name"));
        a.setFilePath(rs.getString("file_path"));
        a.setFileSize(rs.getLong("file_size"));
        a.setEntityType(rs.getString("entity_type"));
        a.setEntityId(rs.getInt("entity_id"));

        // Read entity_name if available
        try {
            String entityName = rs.getString("entity_name");
            // entity_name is applied only when it is non-null, so a NULL keeps whatever default
            // the model holds instead of overwriting it.
            if (entityName != null) {
                a.setEntityName(entityName);
            }
        } catch (SQLException ignore) {
            log.debug("Optional column 'entity_name' not found in ResultSet: {}", ignore.getMessage());
        }

        try {
            // lawsuit_id and stage_id are each checked with wasNull right after their own read. A
            // missing column is ignored silently, without even a debug log.
            int lawsuitId = rs.getInt("lawsuit_id");
            if (!rs.wasNull()) {
                a.setLawsuitId(lawsuitId);
            }
        } catch (SQLException ignore) {}

        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                a.setStageId(stageId);
            }
        } catch (SQLException ignore) {}

        // Handle upload_date which is stored as milliseconds in the DB
        long uploadMs = rs.getLong("upload_date");
        if (uploadMs > 0) {
            a.setUploadDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(uploadMs), java.time.ZoneId.systemDefault()));
        }
        return a;
    }

    // ========== FeeCategory Mapper ==========

    public static Note mapFeeCategory(ResultSet rs) throws SQLException {
        // The category's name column is stored in the note title, and created_date uses the
        // millisecond rule.
        Note n = new Note();
        n.setId(rs.getInt("id"));
        n.setTitle(rs.getString("name"));
        n.setDescription(rs.getString("description"));
        
        // Handle created_date which is stored as milliseconds in the DB
        long createdMs = rs.getLong("created_date");
        if (createdMs > 0) {
            n.setCreatedDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        return n;
    }

    // ========== PowerOfAttorney Mapper ==========

    public static PowerOfAttorney mapPowerOfAttorney(ResultSet rs) throws SQLException {
        // Maps a stored power of attorney. This is the shape loaded separately by the lawsuit
        // mapper's lookup, and every column except the two dates is required.
        PowerOfAttorney poa = new PowerOfAttorney();
        poa.setPoaId(rs.getInt("id"));
        poa.setPoaNumber(rs.getString("poa_number"));
        poa.setPoaOfficeNumber(rs.getString("poa_office_number"));
        poa.setClientId(rs.getInt("client_id"));
        poa.setLawyerId(rs.getInt("lawyer_id"));
        poa.setLawyerName(rs.getString("lawyer_name"));

        String issueDateStr = rs.getString("issue_date");
        if (issueDateStr != null && !issueDateStr.trim().isEmpty()) {
            try {
                // Issue and expiry dates are strict ISO text. A parse failure is logged with the
                // bad value and leaves the date null, and only DateTimeParseException is caught
                // here.
                poa.setIssueDate(LocalDate.parse(issueDateStr));
            } catch (DateTimeParseException e) {
                log.warn("Failed to parse issue date: " + issueDateStr, e);
            }
        }

        String expiryDateStr = rs.getString("expiry_date");
        if (expiryDateStr != null && !expiryDateStr.trim().isEmpty()) {
            try {
                poa.setExpiryDate(LocalDate.parse(expiryDateStr));
            } catch (DateTimeParseException e) {
                log.warn("Failed to parse expiry date: " + expiryDateStr, e);
            }
        }

        poa.setPoaType(rs.getString("poa_type"));
        poa.setIssuingAuthority(rs.getString("issuing_authority"));
        poa.setStatus(rs.getString("status"));
        poa.setDocumentPath(rs.getString("document_path"));

        return poa;
    }

    // ========== PoliceReport Mapper ==========

    public static PoliceReport mapPoliceReport(ResultSet rs) throws SQLException {
        // Maps a police report. report_date is ISO text, while incident_datetime is epoch
        // milliseconds carrying a full local date-time.
        PoliceReport report = new PoliceReport();
        report.setId(rs.getInt("id"));
        report.setCaseId(rs.getInt("case_id"));
        report.setReportNumber(rs.getString("report_number"));

        String reportDateStr = rs.getString("report_date");
        if (reportDateStr != null && !reportDateStr.trim().isEmpty()) {
            try {
                report.setReportDate(LocalDate.parse(reportDateStr));
            } catch (DateTimeParseException e) {
                log.warn("Failed to parse report date: " + reportDateStr, e);
            }
        }

        report.setPoliceStation(rs.getString("police_station"));
        report.setOfficerName(rs.getString("officer_name"));
        // Unlike most millisecond columns here, this one keeps the time of day, because it is
        // turned into LocalDateTime and not reduced to a date.
        long incidentMs = rs.getLong("incident_datetime");
        if (incidentMs > 0) {
            report.setIncidentDateTime(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(incidentMs), java.time.ZoneId.systemDefault()));
        }
        report.setIncidentDescription(rs.getString("incident_description"));
        report.setNotes(rs.getString("notes"));
        report.setDocumentPath(rs.getString("document_path"));
        report.setInitialReportNumber(rs.getString("initial_report_number"));
        report.setDispatchNumber(rs.getString("dispatch_number"));
        report.setAdministrativeNumber(rs.getString("administrative_number"));
        report.setPrimaryCaseNumber(rs.getString("primary_case_number"));

        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                report.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        return report;
    }

    // ========== Expert Mapper ==========

    public static Expert mapExpert(ResultSet rs) throws SQLException {
        // Maps an expert record. All six date columns go through this class's parseDate helper, so
        // blank or non-ISO text quietly becomes null without any logging.
        Expert expert = new Expert();
        expert.setId(rs.getInt("id"));
        expert.setCaseId(rs.getInt("case_id"));
        expert.setName(rs.getString("name"));
        expert.setPhoneNumber(rs.getString("phone_number"));
        expert.setAddress(rs.getString("address"));
        expert.setSpecialization(rs.getString("specialization"));
        expert.setAppointmentDecisionNumber(rs.getString("appointment_decision_number"));
        expert.setIssuingAuthority(rs.getString("issuing_authority"));
        expert.setAssignedTaskDescription(rs.getString("assigned_task_description"));
        expert.setReportStatus(rs.getString("report_status"));
        expert.setEstimatedFees(rs.getDouble("estimated_fees"));
        expert.setPaidFees(rs.getDouble("paid_fees"));
        expert.setPaymentReceiptNumber(rs.getString("payment_receipt_number"));
        expert.setAttachmentPath(rs.getString("final_report_path"));
        expert.setNotes(rs.getString("notes"));

        // Each parseDate call is independent; a bad value in one column never affects the others.
        expert.setAppointmentDate(parseDate(rs.getString("appointment_date")));
        expert.setTaskReceiptDate(parseDate(rs.getString("task_receipt_date")));
        expert.setMeetingDate(parseDate(rs.getString("first_meeting_date")));
        expert.setReportDueDate(parseDate(rs.getString("report_due_date")));
        expert.setReportSubmittedDate(parseDate(rs.getString("report_submission_date")));
        expert.setPaymentDate(parseDate(rs.getString("payment_date")));

        // Handle created_date which is stored as milliseconds in the DB
        long createdMs = rs.getLong("created_date");
        if (createdMs > 0) {
            expert.setCreatedAt(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }

        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                expert.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        return expert;
    }

    // ========== ProsecutionInvestigation Mapper ==========

    public static ProsecutionInvestigation mapInvestigation(ResultSet rs) throws SQLException {
        // Maps a prosecution investigation. Its two date columns are passed to
        // InputParser.parseDate and created_date uses the millisecond rule.
        ProsecutionInvestigation inv = new ProsecutionInvestigation();
        inv.setId(rs.getInt("id"));
        inv.setCaseId(rs.getInt("case_id"));
        inv.setPoliceReportNumber(rs.getString("police_report_number"));
        inv.setInvestigationNumber(rs.getString("prosecution_local_number"));
        inv.setProsecutionCentralNumber(rs.getString("prosecution_central_number"));
        inv.setProsecutorName(rs.getString("prosecutor_name"));
        inv.setProsecutionOffice(rs.getString("prosecution_office"));

        String investigationDateStr = rs.getString("investigation_date");
        // Only null is filtered out before parsing, so empty or blank text reaches
        // InputParser.parseDate, and its result is stored as it comes.
        if (investigationDateStr != null) {
            inv.setInvestigationDate(InputParser.parseDate(investigationDateStr));
        }

        inv.setInvestigationType(rs.getString("investigation_type"));
        inv.setCharges(rs.getString("charges"));
        inv.setInvestigationResult(rs.getString("investigation_result"));
        inv.setWitnesses(rs.getString("witnesses"));
        inv.setEvidence(rs.getString("evidence"));
        inv.setDefendantStatement(rs.getString("defendant_statement"));
        inv.setVictimStatement(rs.getString("victim_statement"));

        String nextHearingDateStr = rs.getString("next_hearing_date");
        if (nextHearingDateStr != null) {
            inv.setNextHearingDate(InputParser.parseDate(nextHearingDateStr));
        }

        inv.setInvestigationStatus(rs.getString("investigation_status"));
        inv.setNotes(rs.getString("notes"));
        inv.setDocumentPath(rs.getString("document_path"));
        long createdMs = rs.getLong("created_date");
        if (createdMs > 0) {
            inv.setCreatedDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }

        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                inv.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        return inv;
    }

    // ========== ProcedureRequest Mapper ==========

    public static ExecutionProcedure mapProcedureRequest(ResultSet rs) throws SQLException {
        // Maps a procedure request into ExecutionProcedure. The core columns are required; stage_id and
        // the execution columns below are optional, so tables without execution data still map.
        ExecutionProcedure pr = new ExecutionProcedure();
        pr.setId(rs.getInt("id"));
        pr.setLawsuitId(rs.getInt("lawsuit_id"));
        pr.setProcedureType(rs.getString("procedure_type"));
        pr.setSubmissionMethod(rs.getString("submission_method"));

        String requestDateStr = rs.getString("request_date");
        if (requestDateStr != null && !requestDateStr.trim().isEmpty()) {
            try {
                pr.setRequestDate(LocalDate.parse(requestDateStr));
            } catch (Exception e) { log.warn("Failed to parse request_date: {}", requestDateStr); }
        }

        String decisionDateStr = rs.getString("decision_date");
        if (decisionDateStr != null && !decisionDateStr.trim().isEmpty()) {
            try {
                pr.setDecisionDate(LocalDate.parse(decisionDateStr));
            } catch (Exception e) { log.warn("Failed to parse decision_date: {}", decisionDateStr); }
        }

        pr.setStatus(rs.getString("status"));
        pr.setResultSummary(rs.getString("result_summary"));
        pr.setRulingText(rs.getString("ruling_text"));
        pr.setAttachmentsFolder(rs.getString("attachments_folder"));

        // stage_id is optional and logged at debug level when missing.
        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                pr.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }

        // Optional execution columns
        try {
            String executionType = rs.getString("execution_type");
            if (executionType != null) {
                pr.setExecutionType(executionType);
            }
        } catch (SQLException ignore) {}

        try { pr.setCircularNumber(rs.getString("circular_number")); }
        catch (SQLException ignore) {}

        try { pr.setExecutionOfficer(rs.getString("execution_officer")); }
        catch (SQLException ignore) {}

        // grace_period_days and request_id are set only when non-NULL, so the model keeps its
        // default instead of getting 0 for an absent value.
        try {
            int gracePeriodDays = rs.getInt("grace_period_days");
            if (!rs.wasNull()) {
                pr.setGracePeriodDays(gracePeriodDays);
            }
        } catch (SQLException ignore) {}

        try {
            int requestId = rs.getInt("request_id");
            if (!rs.wasNull()) {
                pr.setRequestId(requestId);
            }
        } catch (SQLException ignore) {}

        return pr;
    }
    
    // ========== Judgment Mapper ==========
    
    public static Judgment mapJudgment(ResultSet rs) throws SQLException {
        // Maps a judgment row. The judgment, reception and appeal deadline dates are ISO text
        // parsed one by one, each logged and skipped on failure.
        Judgment j = new Judgment();
        j.setJudgmentId(rs.getInt("id"));
        j.setLawsuitId(rs.getInt("lawsuit_id"));
        j.setCaseNumber(rs.getString("case_number"));
        j.setCaseYear(rs.getString("case_year"));
        j.setAuthorityName(rs.getString("authority_name"));
        j.setStageName(rs.getString("stage"));
        j.setJudgmentType(rs.getString("type"));
        
        String judgmentDateStr = rs.getString("judgment_date");
        if (judgmentDateStr != null && !judgmentDateStr.trim().isEmpty()) {
            try {
                j.setDecisionDate(LocalDate.parse(judgmentDateStr));
            } catch (Exception e) { log.warn("Failed to parse judgment_date: {}", judgmentDateStr); }
        }
        
        String receptionDateStr = rs.getString("reception_date");
        if (receptionDateStr != null && !receptionDateStr.trim().isEmpty()) {
            try {
                j.setReceptionDate(LocalDate.parse(receptionDateStr));
            } catch (Exception e) { log.warn("Failed to parse reception_date: {}", receptionDateStr); }
        }
        
        // appeal_duration is applied only when non-NULL, so a missing duration keeps the model
        // default rather than 0.
        int appealDuration = rs.getInt("appeal_duration");
        if (!rs.wasNull()) {
            j.setAppealDuration(appealDuration);
        }
        
        String appealDeadlineStr = rs.getString("appeal_deadline");
        if (appealDeadlineStr != null && !appealDeadlineStr.trim().isEmpty()) {
            try {
                j.setAppealDeadline(LocalDate.parse(appealDeadlineStr));
            } catch (Exception e) { log.warn("Failed to parse appeal_deadline: {}", appealDeadlineStr); }
        }
        
        j.setVerdictText(rs.getString("verdict_text"));
        j.setAttachmentPath(rs.getString("attachment_path"));
        
        // Handle client name if joined
        try { j.setClientName(rs.getString("client_name")); }
        catch (SQLException ignore) {}

        // Handle created_date and updated_date as milliseconds
        long createdMs = rs.getLong("created_date");
        if (createdMs > 0) {
            // created_date and updated_date are epoch milliseconds reduced to calendar days in the
            // default zone with LocalDate.ofInstant. Values of 0 or NULL leave the fields null.
            j.setCreatedDate(LocalDate.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        long updatedMs = rs.getLong("updated_date");
        if (updatedMs > 0) {
            j.setUpdatedDate(LocalDate.ofInstant(java.time.Instant.ofEpochMilli(updatedMs), java.time.ZoneId.systemDefault()));
        }

        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                j.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        return j;
    }

    // ========== Company Mapper ==========

    public static Matter mapCompany(ResultSet rs) throws SQLException {
        // Maps a company row into the Matter model. Most columns are required text; the register,
        // tax card and chamber dates are strict ISO text whose parse failures are ignored
        // silently.
        Matter c = new Matter();
        c.setId(rs.getInt("id"));
        c.setClientId(rs.getInt("client_id"));
        c.setMatterType(rs.getString("company_type"));
        c.setTitle(rs.getString("proposed_name"));
        
        String altNames = rs.getString("alternative_names");
        if (altNames != null && !altNames.isEmpty()) {
            // Splits on bare commas without trimming and wraps the result in Arrays.asList. "a, b"
            // gives "a" and " b", "a,,b" keeps an empty middle entry, and trailing empty entries
            // are dropped. The list is fixed-size, so add or remove on it throws
            // UnsupportedOperationException.
            c.setAlternativeNames(Arrays.asList(altNames.split(",")));
        }
        
        c.setLegalForm(rs.getString("legal_form"));
        c.setCapital(rs.getDouble("capital"));
        c.setCurrency(rs.getString("currency"));
        c.setPaidCapital(rs.getDouble("paid_capital"));
        c.setMainActivity(rs.getString("main_activity"));
        
        String subActivities = rs.getString("sub_activities");
        if (subActivities != null && !subActivities.isEmpty()) {
            c.setSubActivities(Arrays.asList(subActivities.split(",")));
        }
        
        c.setPurpose(rs.getString("purpose"));
        c.setManagerName(rs.getString("manager_name"));
        c.setManagerTitle(rs.getString("manager_title"));
        c.setManagerNationalId(rs.getString("manager_national_id"));
        c.setManagerPhone(rs.getString("manager_phone"));
        c.setManagerEmail(rs.getString("manager_email"));
        c.setHeadquarters(rs.getString("headquarters"));
        c.setGovernorate(rs.getString("governorate"));
        c.setCity(rs.getString("city"));
        c.setPostalCode(rs.getString("postal_code"));
        c.setGovernmentAuthority(rs.getString("government_authority"));
        c.setOtherAuthority(rs.getString("other_authority"));
        c.setCommercialRegisterNumber(rs.getString("commercial_register_number"));
        
        String openedStr = rs.getString("register_issue_date");
        if (openedStr != null && !openedStr.isEmpty()) {
            // Empty text is skipped. Non-ISO text is swallowed with no log at all, so a wrong
            // stored format appears only as a missing date.
            try { c.setRegisterIssueDate(LocalDate.parse(openedStr)); } catch (Exception ignore) {}
        }
        String closedStr = rs.getString("register_expiry_date");
        if (closedStr != null && !closedStr.isEmpty()) {
            try { c.setClosedDate(LocalDate.parse(closedStr)); } catch (Exception ignore) {}
        }
        
        c.setRegisterIssuer(rs.getString("register_issuer"));
        c.setRegisterStatus(rs.getString("register_status"));
        c.setTaxFileNumber(rs.getString("tax_file_number"));
        c.setTaxCardNumber(rs.getString("tax_card_number"));
        
        String taxCardIssue = rs.getString("tax_card_issue_date");
        if (taxCardIssue != null && !taxCardIssue.isEmpty()) {
            try { c.setTaxCardIssueDate(LocalDate.parse(taxCardIssue)); } catch (Exception ignore) {}
        }
        String taxCardExpiry = rs.getString("tax_card_expiry_date");
        if (taxCardExpiry != null && !taxCardExpiry.isEmpty()) {
            try { c.setLastHearingDate(LocalDate.parse(taxCardExpiry)); } catch (Exception ignore) {}
        }
        
        c.setTaxOffice(rs.getString("tax_office"));
        c.setChamberMembershipNumber(rs.getString("chamber_membership_number"));
        
        String chamberExpiry = rs.getString("chamber_expiry_date");
        if (chamberExpiry != null && !chamberExpiry.isEmpty()) {
            try { c.setJudgmentDate(LocalDate.parse(chamberExpiry)); } catch (Exception ignore) {}
        }
        
        c.setChamberName(rs.getString("chamber_name"));
        c.setNotes(rs.getString("notes"));
        c.setAttachmentsFolder(rs.getString("attachments_folder"));
        
        // responsible_lawyer_id is optional: NULL leaves it unset, and a query without the column
        // still maps.
        try {
            int respLawyerId = rs.getInt("responsible_lawyer_id");
            if (!rs.wasNull()) {
                c.setResponsibleLawyerId(respLawyerId);
            }
        } catch (SQLException ignore) {}

        // Handle timestamps as milliseconds
        long createdMs = rs.getLong("created_date");
        if (createdMs > 0) {
            c.setCreatedDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        long updatedMs = rs.getLong("updated_date");
        if (updatedMs > 0) {
            c.setUpdatedDate(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(updatedMs), java.time.ZoneId.systemDefault()));
        }
        
        return c;
    }

    // ========== Partner Mapper ==========

    public static CompanyPartner mapPartner(ResultSet rs) throws SQLException {
        // Maps a company partner row into CompanyPartner. The share percentage and share value become
        // 0.0 when NULL, and the created and updated columns follow the millisecond rule.
        CompanyPartner p = new CompanyPartner();
        p.setId(rs.getInt("id"));
        p.setCompanyId(rs.getInt("company_id"));
        p.setName(rs.getString("name"));
        p.setPartyType(rs.getString("partner_type"));
        p.setNationalId(rs.getString("national_id"));
        p.setCommercialRegister(rs.getString("commercial_register"));
        p.setPercentage(rs.getDouble("share_percentage"));
        p.setShareValue(rs.getDouble("share_value"));
        p.setNationality(rs.getString("nationality"));
        p.setPhone(rs.getString("phone"));
        p.setEmail(rs.getString("email"));
        p.setAddress(rs.getString("address"));
        p.setNotes(rs.getString("notes"));
        
        // Handle timestamps as milliseconds
        long createdMs = rs.getLong("created_date");
        if (createdMs > 0) {
            p.setCreatedAt(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(createdMs), java.time.ZoneId.systemDefault()));
        }
        long updatedMs = rs.getLong("updated_date");
        if (updatedMs > 0) {
            p.setUpdatedAt(LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(updatedMs), java.time.ZoneId.systemDefault()));
        }
        return p;
    }

    // ========== CompanyFeeItem Mapper ==========

    public static CompanyFeeItem mapCompanyFeeItem(ResultSet rs) throws SQLException {
        // Maps a company fee row. item_date is text passed to InputParser.parseDate, and only null
        // or empty values are skipped first.
        CompanyFeeItem f = new CompanyFeeItem();
        f.setItemId(rs.getInt("item_id"));
        f.setCompanyId(rs.getInt("company_id"));
        f.setClientId(rs.getInt("client_id"));
        f.setDescription(rs.getString("description"));
        f.setAmount(rs.getDouble("amount"));
        
        String dateStr = rs.getString("item_date");
        if (dateStr != null && !dateStr.isEmpty()) {
            f.setItemDate(InputParser.parseDate(dateStr));
        }
        
        f.setStatus(rs.getString("status"));
        f.setNotes(rs.getString("notes"));
        return f;
    }

    // ========== CompanyPayment Mapper ==========

    public static CompanyPayment mapCompanyPayment(ResultSet rs) throws SQLException {
        // Maps a company payment row. payment_date is stored here as epoch milliseconds, not as
        // text.
        CompanyPayment p = new CompanyPayment();
        p.setPaymentId(rs.getInt("payment_id"));
        p.setCompanyId(rs.getInt("company_id"));
        p.setAmount(rs.getDouble("amount"));
        
        // Handle payment_date as milliseconds
        long dateMs = rs.getLong("payment_date");
        // A positive millisecond value is reduced to its calendar day in the default zone; 0 or
        // NULL leaves the payment date null.
        if (dateMs > 0) {
            p.setPaymentDate(java.time.Instant.ofEpochMilli(dateMs).atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        }
        
        p.setPaymentMethod(rs.getString("payment_method"));
        
        // wasNull is checked right after this getInt. A payment not linked to any fee item keeps
        // the model default instead of a false link to item 0.
        int linkedFeeId = rs.getInt("linked_fee_item_id");
        if (!rs.wasNull()) {
            p.setLinkedFeeItemId(linkedFeeId);
        }
        
        p.setNotes(rs.getString("notes"));
        return p;
    }

    // ========== LawsuitPayment Mapper ==========

    public static com.example.demo.model.Payment mapLawsuitPayment(ResultSet rs) throws SQLException {
        // Maps a lawsuit payment. payment_date uses the same millisecond-to-day conversion as
        // company payments, and stage_id is optional.
        com.example.demo.model.Payment p = new com.example.demo.model.Payment();
        p.setPaymentId(rs.getInt("payment_id"));
        p.setLawsuitId(rs.getInt("lawsuit_id"));
        p.setAmount(rs.getDouble("amount"));
        
        // Handle payment_date as milliseconds
        long dateMs = rs.getLong("payment_date");
        if (dateMs > 0) {
            p.setPaymentDate(java.time.Instant.ofEpochMilli(dateMs).atZone(java.time.ZoneId.systemDefault()).toLocalDate());
        }
        
        p.setNotes(rs.getString("notes"));
        
        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                p.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }
        
        return p;
    }

    // ========== Expense Mapper ==========

    /**
     * Map an expense row; the owner type decides whether the owner ID is read
     * from lawsuit_id or company_id.
     */
    public static Mandate mapExpense(ResultSet rs, Mandate.MandateType ownerType) throws SQLException {
        // The owner type decides which id column is required. With LAWSUIT, lawsuit_id must exist;
        // with any other value, including null, company_id is read instead.
        Mandate e = new Mandate();
        e.setExpenseId(rs.getInt("expense_id"));
        e.setOwnerType(ownerType);
        // The id comes from the chosen column only, so passing the wrong owner type for a query
        // makes getInt throw when that column is absent.
        e.setOwnerId(rs.getInt(ownerType == Mandate.MandateType.LAWSUIT ? "lawsuit_id" : "company_id"));
        e.setDescription(rs.getString("description"));
        e.setAmount(rs.getDouble("amount"));

        String dateStr = rs.getString("expense_date");
        if (dateStr != null && !dateStr.isEmpty()) {
            e.setExpenseDate(InputParser.parseDate(dateStr));
        }

        // notes is read only for company expenses, so lawsuit expense queries need not select it,
        // and their notes stay unset.
        if (ownerType == Mandate.MandateType.COMPANY) {
            e.setNotes(rs.getString("notes"));
        }

        try {
            int stageId = rs.getInt("stage_id");
            if (!rs.wasNull()) {
                e.setStageId(stageId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }

        try {
            int fundId = rs.getInt("fund_id");
            if (!rs.wasNull()) {
                e.setFundId(fundId);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }

        try {
            String category = rs.getString("expense_category");
            if (category != null && !category.isEmpty()) {
                e.setExpenseCategory(category);
            }
        } catch (SQLException ignore) { log.debug("Optional column not found in ResultSet: {}", ignore.getMessage()); }

        // Charged to client by default when the column is missing or NULL
        try {
            // charged_to_client is treated as a flag: only the value 1 means charged; 0 or any
            // other number means not charged.
            int chargedToClient = rs.getInt("charged_to_client");
            if (rs.wasNull()) {
                e.setChargedToClient(true);
            } else {
                e.setChargedToClient(chargedToClient == 1);
            }
        } catch (SQLException ignore) {
            // A missing column falls back to true, the same as a NULL value, so older schemas
            // treat every expense as charged to the client.
            e.setChargedToClient(true);
        }

        return e;
    }

    // ========== LawsuitCase Mapper ==========

    public static LegalCase mapLawsuitCase(ResultSet rs) throws SQLException {
        // Maps one litigation stage of a lawsuit into LegalCase. The core columns and is_deleted
        // are required; the lifecycle and execution groups near the end are optional.
        LegalCase lc = new LegalCase();
        lc.setId(rs.getInt("id"));
        lc.setLawsuitId(rs.getInt("lawsuit_id"));
        // stage_type text is converted through LitigationStage.fromAnyName, so the stored spelling
        // must be one that converter accepts.
        lc.setInstanceLevel(LitigationStage.fromAnyName(rs.getString("stage_type")));
        lc.setCaseNumber(rs.getString("case_number"));
        
        // Unlike mapLawsuit, case_year is read with getInt and only checked for NULL, so the
        // column must hold a value the driver can return as an int.
        int year = rs.getInt("case_year");
        if (!rs.wasNull()) {
            lc.setCaseYear(year);
        }
        
        lc.setCourtName(rs.getString("court_name"));
        lc.setStatus(rs.getString("status"));
        
        String regDateStr = rs.getString("case_registration_date");
        lc.setRawRegistrationDate(regDateStr);
        // Same rule as mapLawsuit: the raw text is kept, and the invalid flag is set only when
        // non-blank text fails InputParser.parseDate.
        if (regDateStr != null && !regDateStr.trim().isEmpty()) {
            LocalDate regDate = InputParser.parseDate(regDateStr);
            lc.setCaseRegistrationDate(regDate);
            lc.setRegistrationDateInvalid(regDate == null);
        } else {
            lc.setCaseRegistrationDate(null);
            lc.setRegistrationDateInvalid(false);
        }
        
        lc.setCircuitNumber(rs.getString("circuit_number"));
        lc.setCircuitName(rs.getString("circuit_name"));
        lc.setJudgeName(rs.getString("judge_name"));
        lc.setCaseFileNumber(rs.getString("case_file_number"));
        lc.setOfficeNumber(rs.getString("office_number"));
        lc.setClassification(rs.getString("classification"));
        lc.setAuthority(rs.getString("authority"));
        lc.setAuthorityName(rs.getString("authority_name"));
        lc.setLawyerName(rs.getString("lawyer_name"));
        lc.setAutomaticCaseNumber(rs.getString("automatic_case_number"));
        lc.setPreviousCircuit(rs.getString("previous_circuit"));
        
        // power_of_attorney_id is stored only when non-NULL, so a stage with no linked power of
        // attorney keeps the model default.
        int powerOfAttorneyId = rs.getInt("power_of_attorney_id");
        if (!rs.wasNull()) {
            lc.setPowerOfAttorneyId(powerOfAttorneyId);
        }
        
        lc.setNotes(rs.getString("notes"));
        // Soft-delete flag: only 1 marks the stage deleted, and NULL reads as 0, which means not
        // deleted.
        lc.setDeleted(rs.getInt("is_deleted") == 1);
        
        // client_role and opponent_role are optional. When either column is absent, its field gets
        // a fixed placeholder string instead of null, but a SQL NULL in a present column still
        // gives null.
        try {
            lc.setClientRole(rs.getString("client_role"));
        } catch (SQLException ignore) {
            log.debug("Optional column 'client_role' not found in ResultSet: {}", ignore.getMessage());
            lc.setClientRole("غير محدد");
        }
        
        try {
            lc.setOpponentRole(rs.getString("opponent_role"));
        } catch (SQLException ignore) {
            log.debug("Optional column 'opponent_role' not found in ResultSet: {}", ignore.getMessage());
            lc.setOpponentRole("غير محدد");
        }

        // Handle timestamps as milliseconds
        lc.setCreatedTimestamp(rs.getLong("created_date"));
        // created_date and updated_date are kept as raw epoch milliseconds, with 0 standing for
        // NULL, rather than converted to date-times as elsewhere.
        lc.setUpdatedTimestamp(rs.getLong("updated_date"));

        // Optional columns for lifecycle/promotion fields
        try {
            // The four lifecycle columns share one try. A missing column stops the rest of this
            // group, but values already set stay in place and the execution group below still
            // runs.
            String closedDateStr = rs.getString("closed_date");
            if (closedDateStr != null && !closedDateStr.trim().isEmpty()) {
                lc.setClosedDate(InputParser.parseDate(closedDateStr));
            }
            lc.setClosedReason(rs.getString("closed_reason"));
            
            int promotedToStageId = rs.getInt("promoted_to_stage_id");
            if (!rs.wasNull()) {
                lc.setPromotedToStageId(promotedToStageId);
            }
            
            String judgSrvStr = rs.getString("judgment_served_date");
            if (judgSrvStr != null && !judgSrvStr.trim().isEmpty()) {
                lc.setJudgmentServedDate(InputParser.parseDate(judgSrvStr));
            }
        } catch (SQLException ignore) {}

        // Optional columns for execution
        try {
            // The execution group also shares one try. Its first step, a NULL claimed amount,
            // gives 0.0; if exec_claimed_amount itself is missing, none of the execution fields
            // are set, and the state stays at the model default rather than OPEN.
            lc.setExecClaimedAmount(rs.getDouble("exec_claimed_amount"));
            String execStatusStr = rs.getString("exec_status");
            // A blank or NULL exec_status defaults to CaseStatus.OPEN; any other text goes through
            // CaseStatus.parse.
            lc.setState(execStatusStr != null && !execStatusStr.trim().isEmpty()
                        ? CaseStatus.parse(execStatusStr)
                        : CaseStatus.OPEN);
            String execClosedDateStr = rs.getString("exec_closed_date");
            if (execClosedDateStr != null && !execClosedDateStr.trim().isEmpty()) {
                lc.setExecClosedDate(InputParser.parseDate(execClosedDateStr));
            }
            lc.setExecCloseReason(rs.getString("exec_close_reason"));
        } catch (SQLException ignore) {}

        return lc;
    }

    // ========== StagePayment Mapper ==========

    public static ExecutionPayment mapStagePayment(ResultSet rs) throws SQLException {
        // Maps a payment recorded against a stage. payment_date is text handled by this class's
        // parseDate helper, so non-ISO text becomes null without logging.
        ExecutionPayment p = new ExecutionPayment();
        p.setId(rs.getInt("id"));
        p.setStageId(rs.getInt("stage_id"));
        p.setAmount(rs.getDouble("amount"));
        String dateStr = rs.getString("payment_date");
        if (dateStr != null && !dateStr.trim().isEmpty()) {
            // The outer blank check repeats the helper's own, so the result is the same either
            // way: blank text leaves the date unset.
            p.setPaymentDate(parseDate(dateStr));
        }
        p.setReceiptRef(rs.getString("receipt_ref"));
        p.setNotes(rs.getString("notes"));
        p.setCreatedAt(rs.getString("created_at"));
        return p;
    }
    
    // ========== StatusHistory Mapper ==========
    
    public static Attachment mapStatusHistory(ResultSet rs) throws SQLException {
        // Maps a row of lawsuit status history into the Attachment model. All columns are read as
        // plain text, including created_at.
        Attachment sh = new Attachment();
        sh.setId(rs.getInt("id"));
        sh.setLawsuitId(rs.getInt("lawsuit_id"));
        sh.setFileName(rs.getString("from_status"));
        sh.setFilePath(rs.getString("to_status"));
        sh.setTitle(rs.getString("reason"));
        sh.setNotes(rs.getString("notes"));
        sh.setCreatedBy(rs.getString("actor"));
        sh.setStorageKey(rs.getString("created_at"));
        return sh;
    }
    
    // ========== Objection Mapper ==========
    
    public static ExecutionObjection mapObjection(ResultSet rs) throws SQLException {
        // Maps a stage objection into ExecutionObjection. hearing_date goes through InputParser.parseDate
        // whatever its value, with no null check first.
        ExecutionObjection o = new ExecutionObjection();
        o.setId(rs.getInt("id"));
        o.setStageId(rs.getInt("stage_id"));
        o.setTitle(rs.getString("objector_name"));
        o.setDetails(rs.getString("grounds"));
        // The raw column value goes straight to InputParser.parseDate, so how NULL or blank text
        // is handled depends on that parser.
        o.setDueDate(InputParser.parseDate(rs.getString("hearing_date")));
        o.setLocation(rs.getString("ruling"));
        // Only stay_granted equal to 1 marks the item completed; 0, NULL and any other value mean
        // not completed.
        o.setCompleted(rs.getInt("stay_granted") == 1);
        o.setStatus(rs.getString("status"));
        o.setNotes(rs.getString("notes"));
        return o;
    }
    
    // ========== Seizure Mapper ==========
    
    public static SeizedProperty mapSeizure(ResultSet rs) throws SQLException {
        // Maps seized property for a stage. The appraisal value becomes 0.0 when NULL, and
        // seizure_date is passed straight to InputParser.parseDate.
        SeizedProperty s = new SeizedProperty();
        s.setId(rs.getInt("id"));
        s.setStageId(rs.getInt("stage_id"));
        s.setPropertyType(rs.getString("asset_type"));
        s.setDescription(rs.getString("description"));
        s.setSeizureDate(InputParser.parseDate(rs.getString("seizure_date")));
        s.setOfficer(rs.getString("officer"));
        s.setCustodian(rs.getString("custody_location"));
        s.setEstimatedValue(rs.getDouble("appraisal_value"));
        s.setNotes(rs.getString("notes"));
        return s;
    }
    
    // ========== Auction Mapper ==========
    
    public static PaymentInstallment mapAuction(ResultSet rs) throws SQLException {
        // Maps an auction tied to a seizure into PaymentInstallment. Every monetary column becomes
        // 0.0 when NULL, so an auction with no final price reads as 0.
        PaymentInstallment a = new PaymentInstallment();
        a.setId(rs.getInt("id"));
        a.setSeizureId(rs.getInt("seizure_id"));
        a.setAppraisalValue(rs.getDouble("appraisal_value"));
        a.setStartingPrice(rs.getDouble("starting_price"));
        a.setAuctionDate(InputParser.parseDate(rs.getString("auction_date")));
        a.setVenue(rs.getString("venue"));
        a.setDepositRequired(rs.getDouble("deposit_required"));
        a.setStatus(rs.getString("result"));
        a.setWinner(rs.getString("winner"));
        a.setFinalPrice(rs.getDouble("final_price"));
        a.setNotes(rs.getString("notes"));
        return a;
    }
    
    // ========== StagePaymentPlan Mapper ==========
    
    public static PaymentPlan mapPaymentPlan(ResultSet rs) throws SQLException {
        // Maps a stage payment plan. installments_count becomes 0 when NULL, and start_date goes
        // straight to InputParser.parseDate.
        PaymentPlan pp = new PaymentPlan();
        pp.setId(rs.getInt("id"));
        pp.setStageId(rs.getInt("stage_id"));
        pp.setTotalAmount(rs.getDouble("total_amount"));
        pp.setInstallmentCount(rs.getInt("installments_count"));
        pp.setStartDate(InputParser.parseDate(rs.getString("start_date")));
        pp.setFrequency(rs.getString("frequency"));
        pp.setStatus(rs.getString("status"));
        pp.setNotes(rs.getString("notes"));
        return pp;
    }
    
    // ========== Installment Mapper ==========
    
    public static Installment mapInstallment(ResultSet rs) throws SQLException {
        // Maps one installment of a payment plan. Both date columns go to InputParser.parseDate
        // without a null check, while the amount and paid amount become 0.0 when NULL.
        Installment i = new Installment();
        i.setId(rs.getInt("id"));
        i.setPlanId(rs.getInt("plan_id"));
        i.setSequenceNumber(rs.getInt("seq_no"));
        // The due and paid dates are parsed independently, so an installment can have a due date
        // but no paid date, which is the usual state before payment.
        i.setDueDate(InputParser.parseDate(rs.getString("due_date")));
        i.setAmount(rs.getDouble("amount"));
        i.setPaidAmount(rs.getDouble("paid_amount"));
        i.setPaidDate(InputParser.parseDate(rs.getString("paid_date")));
        i.setStatus(rs.getString("status"));
        i.setNotes(rs.getString("notes"));
        return i;
    }
}
