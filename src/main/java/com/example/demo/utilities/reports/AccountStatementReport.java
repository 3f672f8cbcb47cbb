/*
 * Builds a lawsuit's account statement. It loads the lawsuit and its ledger through
 * DatabaseFacade, turns each ledger entry into a display row while summing fees, payments and
 * expenses, fills the account-statement.html template through HtmlTemplate, and opens the result
 * in ReportWindow. Any failure along the way is caught in one place, logged and shown as an error
 * dialog, and then no window opens. Such failures include a missing lawsuit or a missing template.
 */
package com.example.demo.utilities.reports;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.LedgerEntry;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.Formats;
import com.example.demo.utilities.SettingsStore;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * كشف حساب قضية — يعرض جميع الأتعاب والمصروفات والدفعات
 * مع حساب الرصيد المتبقي
 */
public class AccountStatementReport {

    private static final Logger logger = LoggerFactory.getLogger(AccountStatementReport.class);

    public static void generateStatement(int lawsuitId) {
        try {
            DataAccess dao = new DatabaseFacade();
            Lawsuit lawsuit = dao.getLawsuitById(lawsuitId);
            // A missing lawsuit is turned into an exception so that it reaches the shared catch
            // below instead of continuing with null fields.
            if (lawsuit == null) {
                throw new RuntimeException("القضية غير موجودة: " + lawsuitId);
            }
            // getLawsuitById reads the bare row, so the client shown in the header is loaded here.
            lawsuit.setClient(dao.getClientByLawsuitId(lawsuitId));

            List<LedgerEntry> ledger = dao.getAccountTransactions(lawsuitId, true);

            double totalFees = 0, totalPaid = 0, totalExpenses = 0;
            List<Map<String, String>> rows = new ArrayList<>();
            DateTimeFormatter df = Formats.DATE_FORMAT;

            // Every entry becomes a row, but only typed entries feed the totals. The AMOUNT column
            // always shows the requested amount, even for payments, whose total uses the paid
            // amount instead.
            for (LedgerEntry entry : ledger) {
                Map<String, String> row = new HashMap<>();
                row.put("DATE", entry.getDate() != null ? entry.getDate().format(df) : "—");
                row.put("DESCRIPTION", entry.getDescription() != null ? entry.getDescription() : "—");
                row.put("TYPE", entry.getType() != null ? entry.getType().getDisplayName() : "—");
                row.put("AMOUNT", formatAmount(entry.getRequestedAmount()));
                rows.add(row);

                if (entry.getType() != null) {
                    // Entries of any other type still get a row but leave all three totals
                    // unchanged.
                    switch (entry.getType()) {
                        case FEE_ITEM -> totalFees += entry.getRequestedAmount();
                        case PAYMENT -> totalPaid += entry.getPaidAmount();
                        case EXPENSE -> totalExpenses += entry.getRequestedAmount();
                    }
                }
            }

            // The BALANCE placeholder is fees plus expenses minus payments. For example, fees of
            // 1000, expenses of 200 and payments of 700 give 500, and an overpayment yields a
            // negative balance. Every placeholder value and row field is HTML-escaped by
            // HtmlTemplate, so names and descriptions are inserted as text.
            String html = HtmlTemplate.load("account-statement.html")
                    .setPlaceholder("OFFICE_NAME", SettingsStore.getOfficeName())
                    .setPlaceholder("OFFICE_PHONE", SettingsStore.getOfficePhone())
                    .setPlaceholder("OFFICE_ADDRESS", SettingsStore.getOfficeAddress())
                    .setPlaceholder("REPORT_DATE", LocalDate.now().format(df))
                    .setPlaceholder("CLIENT_NAME", clientName(lawsuit))
                    .setPlaceholder("CASE_NUMBER", lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "—")
                    .setPlaceholder("COURT_NAME", lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "—")
                    .setPlaceholder("STATUS_TEXT", "جارية")
                    .setPlaceholder("STATUS_BADGE", "badge-success")
                    .setPlaceholder("TOTAL_FEES", formatAmount(totalFees))
                    .setPlaceholder("TOTAL_PAID", formatAmount(totalPaid))
                    .setPlaceholder("TOTAL_EXPENSES", formatAmount(totalExpenses))
                    .setPlaceholder("BALANCE", formatAmount(totalFees + totalExpenses - totalPaid))
                    .setPlaceholder("FOOTER_MESSAGE", SettingsStore.getPdfMessage())
                    .setSection("TRANSACTIONS", rows)
                    .render();

            ReportWindow.showReport("كشف حساب — " + clientName(lawsuit), html);

        } catch (Exception e) {
            logger.error("فشل توليد كشف الحساب للقضية {}", lawsuitId, e);
            // The exception is both logged with the lawsuit id and shown to the user, so this
            // method never throws to its caller.
            Dialogs.showExceptionDialog("فشل توليد التقرير", e);
        }
    }

    private static String formatAmount(double amount) {
        return Formats.formatCurrency(amount);
    }

    /**
     * Prefers the first entry of the clients list, falls back to the single client field, and then
     * to a dash when neither is set.
     */
    private static String clientName(Lawsuit lawsuit) {
        if (lawsuit.getClients() != null && !lawsuit.getClients().isEmpty())
            return lawsuit.getClients().get(0).getName();
        return lawsuit.getClient() != null ? lawsuit.getClient().getName() : "—";
    }
}
