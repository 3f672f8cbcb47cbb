/*
 * Shows an HTML report in its own maximized JavaFX window, with a WebView and a right-to-left
 * toolbar for printing, link navigation and closing. showReport wraps partial HTML into a styled
 * document via wrapInHtml, loads it, hooks link interception and builds the toolbar. The print
 * button hands the same WebView to printReport. The wrapped HTML string is built once and reused
 * when the navigation bar restores the report, so returning from a followed link never re-runs the
 * wrapping.
 */
package com.example.demo.utilities.reports;

import com.example.demo.utilities.ExternalBrowserHelper;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ThemeManager;

import javafx.geometry.NodeOrientation;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * نافذة عرض التقارير المُولّدة من HTML داخل WebView.
 * يوفر أدوات طباعة وإغلاق وإعداد اتجاه النص من اليمين إلى اليسار.
 */
public class ReportWindow {

    private static final Logger logger = LoggerFactory.getLogger(ReportWindow.class);

    /**
     * Builds and shows a new window on every call and caches nothing, so each report gets an
     * independent stage, WebView and toolbar. Creating a Stage requires the JavaFX application
     * thread.
     */
    public static void showReport(String windowTitle, String htmlContent) {
        Stage reportStage = new Stage();
        reportStage.setTitle(windowTitle);
        reportStage.setMaximized(true);

        WebView webView = new WebView();
        // The wrapped string is kept in a local variable because both the initial load and the
        // navigation bar's restore callback load exactly this text.
        String styledHtml = wrapInHtml(htmlContent);
        
        // تحميل المحتوى مباشرة داخل WebEngine
        webView.getEngine().loadContent(styledHtml, "text/html");
        
        // ═══ تفعيل اعتراض الروابط الخارجية (Hyperlinks) ═══
        ExternalBrowserHelper.installLinkInterceptor(webView);

        // ── شريط الأدوات ──
        HBox toolbar = new HBox(10);
        // -bg-header and the other dash-prefixed colors are JavaFX looked-up colors, which resolve
        // only from stylesheets or styles in effect on this scene.
        toolbar.setStyle("-fx-background-color: -bg-header; -fx-padding: 10;");
        // In right-to-left orientation the HBox places its first child at the right edge, so the
        // print button sits rightmost and the close button leftmost.
        toolbar.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        Button btnPrint = new Button("🖨 طباعة / حفظ PDF");
        btnPrint.setStyle("-fx-background-color: -primary-color; -fx-text-fill: white; -fx-font-weight: bold; "
                + "-fx-background-radius: 8; -fx-padding: 8 16; -fx-cursor: hand;");
        btnPrint.setTooltip(new Tooltip("فتح نافذة الطباعة — اختر \"حفظ كـ PDF\" كطابعة"));
        // Passes this window as the owner of the print dialog, and the WebView whose currently
        // loaded page is printed.
        btnPrint.setOnAction(e -> printReport(reportStage, webView));

        Button btnClose = new Button("✖ إغلاق");
        btnClose.setStyle("-fx-background-color: transparent; -fx-text-fill: -text-secondary; "
                + "-fx-border-color: -border-input; -fx-border-radius: 8; "
                + "-fx-padding: 8 16; -fx-cursor: hand;");
        btnClose.setOnAction(e -> reportStage.close());

        // إضافة شريط التنقل، مع إعادة تحميل المحتوى الأصلي عند الطلب
        HBox navBar = ExternalBrowserHelper.createNavigationBar(webView, () ->
                webView.getEngine().loadContent(styledHtml, "text/html")
        );

        toolbar.getChildren().addAll(btnPrint, navBar, btnClose);

        BorderPane layout = new BorderPane();
        layout.setTop(toolbar);
        layout.setCenter(webView);

        Scene scene = new Scene(layout);
        // Setting orientation on the scene makes every node below it inherit right-to-left layout
        // unless that node sets its own.
        scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(scene);
        reportStage.setScene(scene);
        reportStage.show();
    }

    /**
     * Shows the system print dialog owned by the report window; choosing a PDF printer there is
     * how the report gets saved as a PDF. Nothing is printed when no printer is available or the
     * dialog is dismissed.
     */
    private static void printReport(Stage ownerStage, WebView webView) {
        PrinterJob job = PrinterJob.createPrinterJob();
        // createPrinterJob returns null when no printer is installed, so the method only logs a
        // warning and returns.
        if (job == null) {
            logger.warn("لا توجد طابعة متاحة.");
            return;
        }
        // showPrintDialog returns false when the user cancels. The job is then cancelled rather
        // than ended, so nothing is sent.
        if (job.showPrintDialog(ownerStage)) {
            webView.getEngine().print(job);
            // endJob is the step that submits the printed pages to the printer.
            job.endJob();
            logger.info("تم إرسال التقرير للطباعة.");
        } else {
            job.cancelJob();
        }
    }

    /**
     * يلف محتوى جزئي بوسوم html/head/body مع تنسيق CSS مضمَّن.
     */
    private static String wrapInHtml(String content) {
        // إذا كان المحتوى كاملاً يحتوي <html>، يعود كما هو
        if (content.trim().toLowerCase().startsWith("<!doctype") || content.trim().toLowerCase().startsWith("<html")) {
            // A full document is returned untouched, so its own styles apply and none of the CSS
            // below is added. The check ignores leading whitespace and case and looks for
            // <!doctype or <html.
            return content;
        }

        // The accent color is inserted into the h1, h2, table header, .header and .total rules, so
        // changing getAccentColor recolors all of them together.
        String accentColor = getAccentColor();
        String officeName = SettingsStore.getOfficeName();

        StringBuilder s = new StringBuilder();
        // The generated document is declared Arabic and right-to-left, which matches the
        // text-align: right on header and data cells.
        s.append("<!DOCTYPE html><html lang=\"ar\" dir=\"rtl\">");
        s.append("<head><meta charset=\"UTF-8\"><style>");
        
        // أساسيات التصميم
        s.append("  *, *::before, *::after { box-sizing: border-box; }");
        s.append("  body { font-family: 'Segoe UI', 'Tahoma', Arial, sans-serif; margin: 0; padding: 40px;");
        s.append("        color: #1e293b; background: #ffffff; line-height: 1.7; font-size: 14px; }");

        // العناوين
        s.append("  h1 { color: ").append(accentColor).append("; border-bottom: 3px solid ").append(accentColor).append(";");
        s.append("       padding-bottom: 10px; font-size: 24px; font-weight: 800; margin-top: 0; }");
        s.append("  h2 { color: ").append(accentColor).append("; font-size: 18px; font-weight: bold;");
        s.append("       border-right: 4px solid ").append(accentColor).append("; padding-right: 12px; margin-top: 28px; }");
        s.append("  h3 { color: #334155; font-size: 15px; }");

        // الجداول
        s.append("  table { width: 100%; border-collapse: collapse; margin: 16px 0;");
        s.append("          border-radius: 10px; overflow: hidden;");
        s.append("          box-shadow: 0 2px 10px rgba(0,0,0,0.04); border: 1px solid #e2e8f0; }");
        // Table header cells and the .header block share the same gradient, running from the
        // accent color to a fixed dark color.
        s.append("  th { background: linear-gradient(135deg, ").append(accentColor).append(", #312e81); color: white;");
        s.append("       padding: 12px 14px; text-align: right; font-size: 13px; font-weight: 700; }");
        s.append("  td { padding: 11px 14px; border-bottom: 1px solid #e2e8f0; text-align: right;");
        s.append("       font-size: 13px; color: #334155; }");
        s.append("  tr:nth-child(even) { background: #f8fafc; }");
        s.append("  tr:last-child td { border-bottom: none; }");

        // الرأس بتدرج لوني
        s.append("  .header { display: flex; justify-content: space-between; align-items: center;");
        s.append("            background: linear-gradient(135deg, ").append(accentColor).append(", #312e81); color: #ffffff;");
        s.append("            padding: 22px 30px; border-radius: 14px; margin-bottom: 24px;");
        s.append("            box-shadow: 0 6px 20px rgba(30,58,138,0.18); }");

        // المجاميع والشارات والبطاقات المعلوماتية
        s.append("  .total { font-size: 18px; font-weight: bold; color: ").append(accentColor).append(";");
        // In this right-to-left page, text-align: left places the total at the far end of the
        // line.
        s.append("           text-align: left; margin-top: 18px; padding: 14px 18px;");
        s.append("           background: linear-gradient(135deg, #eff6ff, #ffffff);");
        s.append("           border: 1px solid #bfdbfe; border-radius: 10px;");
        s.append("           box-shadow: 0 2px 8px rgba(30,58,138,0.06); }");
        s.append("  .badge { display: inline-block; padding: 3px 12px; border-radius: 12px;");
        s.append("           font-size: 11px; font-weight: bold; }");
        s.append("  .badge-success { background: #d1fae5; color: #065f46; }");
        s.append("  .badge-warning { background: #fef3c7; color: #92400e; }");
        s.append("  .badge-danger { background: #fee2e2; color: #991b1b; }");
        s.append("  .badge-info { background: #dbeafe; color: #1e40af; }");
        s.append("  .info-card { background: #ffffff; border: 1px solid #e2e8f0; border-right: 3px solid #3b82f6;");
        s.append("               border-radius: 10px; padding: 14px 16px; margin-bottom: 12px; }");
        s.append("  .text-muted { color: #94a3b8; }");

        // إعداد الطباعة
        s.append("  @media print { .no-print { display: none !important; } body { padding: 15mm 18mm; }");
        s.append("    .header, th { -webkit-print-color-adjust: exact; print-color-adjust: exact; } }");
        // The given content is inserted verbatim as the body's markup.
        s.append("</style></head><body>").append(content).append("</body></html>");

        return s.toString();
    }
    
    /**
     * Returns a fixed color; every accent-colored rule built in wrapInHtml depends on this value.
     */
    private static String getAccentColor() {
        return "#192A56";
    }
}
