/*
 * Drives a JavaFX screen that lists the PDF reports in the reports folder, previews the selected
 * one, and lets the user open, delete, refresh or generate reports. Loading data, scanning files,
 * deleting and generating reports all run as tasks on one shared single-thread executor. Each
 * result is handed back to the FX thread through Platform.runLater before any control or
 * observable list is touched. Client, date and type are recovered from each file name by a chain
 * of parsers, which fall back to the file's modification time and then to today. New reports go to
 * the top of the shared reportItems list behind the table, and one progressStage field tracks the
 * single modal progress window. Leaving the screen shuts the executor down, so that must be the
 * last thing done with this controller.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Client;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.ClientReports;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportManagementController {
    private static final Logger logger = LoggerFactory.getLogger(ReportManagementController.class);
    /**
     * With one worker thread, submitted tasks run strictly in submission order. The client,
     * lawsuit and report loads queued at startup never overlap, and a delete followed by its
     * rescan cannot race. Once cleanupResources shuts the executor down, any later submit is
     * rejected.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Backing list for the table. The first successful loadReports binds it to reportsTable, and
     * after that it is only cleared and refilled, never reassigned, so reports added at index 0 by
     * the generators appear at once.
     */
    private ObservableList<ReportItem> reportItems = FXCollections.observableArrayList();
    /**
     * Copy of the table's selected row, kept current by the selection listener in initialize. The
     * view and delete handlers read it, and it is null whenever no row is selected.
     */
    private ReportItem selectedReport;
    /**
     * Filled asynchronously by loadLawsuits. Until that task has finished the list is empty, and
     * selectLawsuit then reports that there are no lawsuits.
     */
    private ObservableList<Lawsuit> lawsuits = FXCollections.observableArrayList();

    @FXML private BorderPane mainBorderPane;
    @FXML private HBox actionButtonsContainer;
    @FXML private Button generateReportButton;
    @FXML private Button viewReportButton;
    @FXML private Button deleteReportButton;
    @FXML private Button refreshButton;
    @FXML private TableView<ReportItem> reportsTable;
    @FXML private TableColumn<ReportItem, String> reportNameColumn;
    @FXML private TableColumn<ReportItem, String> reportTypeColumn;
    @FXML private StackPane previewPane;
    @FXML private VBox noReportSelectedPane;
    @FXML private HBox reportDetailsContainer;
    @FXML private Label reportNameLabel;
    @FXML private Label reportDateLabel;
    @FXML private Label reportTypeLabel;
    @FXML private Label reportSizeLabel;

    /**
     * Every database read goes through this one instance. All of them run from executor tasks,
     * except the lawsuit lookup in showSessionDetails, which runs on the FX thread.
     */
    private final DataAccess dataAccess = new DatabaseFacade();
    /**
     * Filled asynchronously by loadClients. Until that task has finished the list is empty, and
     * selectClient then warns that no clients exist.
     */
    private ObservableList<Client> clients = FXCollections.observableArrayList();
    /**
     * The single progress window. showProgressDialog replaces it and closeProgressDialog nulls it,
     * both on the FX thread, and handleBack checks it to decide whether work is still running.
     */
    private Stage progressStage;

    /**
     * Called by FXMLLoader after injection. UI wiring runs first and synchronously. The three
     * loads are deferred with runLater so they start only after initialize returns, and each then
     * queues its own task on the executor in the order clients, lawsuits, reports.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing ReportManagementController");
        setupUi();
        // The selection drives the right-hand pane. A non-null row builds a fresh preview, fills
        // the detail labels and enables view and delete. A null selection, which also happens when
        // the list is cleared, restores the placeholder and disables both buttons.
        reportsTable.getSelectionModel().selectedItemProperty().addListener((obs, oldReport, report) -> {
            selectedReport = report;
            if (report != null) {
                logger.debug("Report selected: {}", report.getFileName());
                showReportPreview(report);
                showReportDetails(report);
                setActionButtonsEnabled(true);
            } else {
                logger.debug("No report selected");
                clearReportDetails();
                setActionButtonsEnabled(false);
            }
        });
        Platform.runLater(() -> {
            logger.info("Loading data after UI setup");
            loadClients();
            loadLawsuits();
            loadReports();
        });
    }

    /**
     * Each step is wrapped so that a failure, such as a missing icon or a control that was not
     * injected, is only logged and the screen still opens. The buttons start disabled because
     * nothing is selected yet.
     */
    private void setupUi() {
        logger.info("Setting up UI components");
        try {
            bindTableColumns();
            configureTable();
            setActionButtonsEnabled(false);
            loadButtonIcons();
            logger.info("UI setup completed successfully");
        } catch (Exception e) {
            logger.error("Error setting up UI components", e);
        }
    }

    /**
     * Both columns wrap the item's plain strings in new properties. Cells therefore show a
     * snapshot and do not follow later changes, which is why other code calls refresh on the table
     * explicitly.
     */
    private void bindTableColumns() {
        reportNameColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getFileName()));
        reportNameColumn.getStyleClass().add("col-report-name");
        reportNameColumn.setCellFactory(column -> createStyledCell("cell-report-name"));
        
        reportTypeColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getReportType()));
        reportTypeColumn.getStyleClass().add("col-report-type");
        reportTypeColumn.setCellFactory(column -> createStyledCell("cell-report-type"));
    }

    /**
     * The placeholder label shows while the list is empty. Every row gets its own click handler,
     * and a double click on a non-empty row opens the report just as the view button does.
     */
    private void configureTable() {
        reportsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        reportsTable.setPlaceholder(new Label("لا توجد تقارير متاحة"));
        reportsTable.setRowFactory(tv -> {
            TableRow<ReportItem> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    ReportItem report = row.getItem();
                    if (report != null) {
                        openReport(report);
                    }
                }
            });
            return row;
        });
    }

    /**
     * loadIcon returns null for a missing resource, which leaves that button with its text only.
     */
    private void loadButtonIcons() {
        generateReportButton.setGraphic(loadIcon("com/example/demo/icons/add-report.png"));
        viewReportButton.setGraphic(loadIcon("com/example/demo/icons/reports.png"));
        deleteReportButton.setGraphic(loadIcon("com/example/demo/icons/delete.png"));
        refreshButton.setGraphic(loadIcon("com/example/demo/icons/refresh.png"));
    }

    /**
     * A slash is put in front of the path so it resolves from the classpath root.
     * try-with-resources closes the stream after Image has read it. Any failure, including a
     * missing resource, returns null instead of throwing, so callers must accept a null graphic.
     */
    private ImageView loadIcon(String path) {
        logger.debug("Attempting to load icon: {}", path);
        try (InputStream is = getClass().getResourceAsStream("/" + path)) {
            if (is != null) {
                logger.debug("Icon stream successfully opened for: {}", path);
                ImageView icon = new ImageView(new Image(is));
                // Every icon is scaled into a fixed 20 by 20 box, whatever the size of the source
                // image.
                icon.setFitHeight(20);
                icon.setFitWidth(20);
                logger.debug("Icon successfully created for: {}", path);
                return icon;
            }
            logger.warn("Icon file not found at classpath root: {}", path);
        } catch (Exception e) {
            logger.warn("Failed to load icon: {}", path, e);
        }
        return null;
    }

    /**
     * Only view and delete depend on a selection; generate and refresh always stay enabled.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        viewReportButton.setDisable(!enabled);
        deleteReportButton.setDisable(!enabled);
    }

    /**
     * Builds one table row for a PDF path. The size comes from the file system, and client, date
     * and type come from parseReportFileName. If anything throws, a fallback row is still returned
     * with an unknown client, the file's modification date, a generic type and a size of 0, shown
     * as "0 B". A single unreadable file therefore still appears in the list.
     */
    private ReportItem createReportItem(Path reportPath) {
        try {
            String fileName = reportPath.getFileName().toString();
            long fileSize = Files.size(reportPath);
            
            // تحليل اسم الملف لاستخراج الموكل والتاريخ ونوع التقرير
            ParsedFileName parsed = parseReportFileName(fileName);
            logger.debug("Parsed report info - Name: {}, Client: {}, Date: {}, Type: {}", 
                fileName, parsed.client, parsed.date, parsed.reportType);
            
            // ReportItem later parses the date text stored here for sorting, so its format decides
            // where the row lands in the newest-first order.
            return new ReportItem(
                fileName,
                parsed.client,
                parsed.date,
                parsed.reportType,
                reportPath.toString(),
                formatFileSize(fileSize)
            );
        } catch (Exception e) {
            logger.warn("Failed to create report item from file: {}", reportPath, e);
            String fallbackDate = fileModifiedDateText(reportPath);
            logger.debug("Using fallback date: {} for file: {}", fallbackDate, reportPath);
            return new ReportItem(
                reportPath.getFileName().toString(),
                "غير معروف",
                fallbackDate,
                "تقرير",
                reportPath.toString(),
                formatFileSize(0)
            );
        }
    }
    
    // فئة مساعدة لتخزين معلومات الملف المحللة
    private static class ParsedFileName {
        /**
         * Plain holder returned by parseReportFileName. createReportItem reads its fields
         * directly, and every call in this file passes non-null strings.
         */
        String client;
        String date;
        String reportType;
        
        ParsedFileName(String client, String date, String reportType) {
            this.client = client;
            this.date = date;
            this.reportType = reportType;
        }
    }
    
    // دالة لتحليل اسم الملف وتحديد نوعه
    private ParsedFileName parseReportFileName(String fileName) {
        // Tries the known name shapes in a fixed order and returns the first that fits: the client
        // marker shape, the lawsuit prefix, the sessions prefix, then a generic type_name_date
        // split. A name that enters a branch but fails its inner check falls through to the last
        // return, which gives an unknown client and a date from extractDateFromFileName. An
        // exception, such as a name shorter than four characters, gives an unknown client and
        // today's date.
        try {
            // إزالة الامتداد .pdf
            String nameWithoutExt = fileName.substring(0, fileName.length() - 4);
            // Dropping exactly four characters for the extension relies on loadReports passing
            // only names that end in .pdf, in any letter case.
            logger.debug("Parsing file name: {}", nameWithoutExt);
            
            // تحديد نوع التقرير حسب البادئة (prefix)
            if (nameWithoutExt.startsWith("تقرير_") && nameWithoutExt.contains("_بتاريخ_")
                    && !nameWithoutExt.startsWith("تقرير_قضية_") && !nameWithoutExt.startsWith("تقرير_الجلسات_")) {
                // تقرير موكل - الشكل: تقرير_{اسم الموكل}_بتاريخ_{التاريخ}.pdf
                int clientStart = "تقرير_".length();
                // indexOf finds the first occurrence of the marker, so a client name that itself
                // contains the marker is cut at that point. Lawsuit and sessions names are left to
                // their own branches; any other name with this prefix and the marker is claimed here.
                int clientEnd = nameWithoutExt.indexOf("_بتاريخ_");
                // The marker begins with an underscore. When the client part is empty, the marker
                // is found at the prefix's own underscore, clientEnd is one less than clientStart,
                // and the name drops to the generic fallback with an unknown client.
                if (clientEnd > clientStart) {
                    String clientName = nameWithoutExt.substring(clientStart, clientEnd);
                    // Everything after the marker becomes the date text, unchanged. For names
                    // built by generateClientReport that text is yyyy-MM-dd, which ReportItem
                    // parses with its second pattern.
                    String dateString = nameWithoutExt.substring(clientEnd + "_بتاريخ_".length());
                    return new ParsedFileName(clientName, dateString, "تقرير موكل");
                }
            }
            else if (nameWithoutExt.startsWith("تقرير_قضية_")) {
                // تقرير قضية - الشكل: تقرير_قضية_{رقم القضية}_{التاريخ}.pdf
                String[] parts = nameWithoutExt.split("_");
                // Needs at least four underscore-separated parts. The prefix itself supplies two,
                // parts[2] is taken as the case number and parts[3] as the date, or the text after
                // the date marker when the name has one (تقرير_قضية_{رقم}_{السنة}_بتاريخ_{التاريخ}),
                // and any further parts are ignored. With fewer parts the name drops to the final
                // fallback.
                if (parts.length >= 4) {
                    String caseNumber = parts[2];
                    int marker = nameWithoutExt.indexOf("_بتاريخ_");
                    String dateString = marker >= 0 ? nameWithoutExt.substring(marker + "_بتاريخ_".length()) : parts[3];
                    return new ParsedFileName("قضية " + caseNumber, dateString, "تقرير قضية");
                }
            }
            else if (nameWithoutExt.startsWith("تقرير_الجلسات_")) {
                // تقرير جلسات متعددة
                String dateString = extractSessionsDate(nameWithoutExt);
                // The client column always shows the fixed all-sessions label here. The date comes
                // from extractSessionsDate, which returns today when the name splits into fewer
                // than five parts.
                return new ParsedFileName("كل الجلسات", dateString, "تقرير جلسات");
            }
            else {
                // محاولة تحليل الأسماء الأخرى
                // البحث عن صيغ أخرى محتملة
                if (nameWithoutExt.contains("_")) {
                    String[] parts = nameWithoutExt.split("_");
                    
                    // Example: a name that splits into a type, a name and two more parts takes the
                    // first two as type and client. It then scans the rest, from index 2 on, for
                    // the first part shaped like a date.
                    if (parts.length >= 3) {
                        // الصيغة المتوقعة: نوع_اسم_تاريخ
                        String type = parts[0];
                        String name = parts[1];
                        
                        // البحث عن النمط التاريخي من آخر الأجزاء
                        String date = "";
                        // The loop stops at the first match, so when several parts look like
                        // dates, the earliest one after the name wins.
                        for (int i = 2; i < parts.length; i++) {
                            if (parts[i].matches("\\d{4}-\\d{2}-\\d{2}") || // 2023-01-20
                                parts[i].matches("\\d{8}") ||                // 20230120
                                parts[i].matches("\\d{1,2}-\\d{1,2}-\\d{4}") || // 20-1-2023
                                parts[i].matches("\\d{8}_\\d{4}")) {         // 20250720_1433
                                date = parts[i];
                                break;
                            }
                        }
                        
                        // When no part matched, the last part is used as the date text even if it
                        // is not a date. ReportItem then falls back to the file's modification
                        // time, or to now, when it computes the sort date.
                        if (date.isEmpty()) {
                            // إذا لم يتم العثور على تاريخ، استخدم آخر جزء
                            date = parts[parts.length - 1];
                        }
                        
                        // تحديد نوع التقرير بناءً على الجزء الأول
                        String reportType = mapReportTypeLabel(type);
                        
                        // The second part is shown as the client, whatever it contains. The first
                        // part goes through mapReportTypeLabel, so an unknown type word still gets
                        // the generic label.
                        return new ParsedFileName(name, date, reportType);
                    }
                }
            }
            
            // إذا فشلت جميع المحاولات، حاول استخدام تاريخ التعديل
            return new ParsedFileName(
                "غير معروف", 
                extractDateFromFileName(nameWithoutExt), 
                "تقرير"
            );
        } catch (Exception e) {
            logger.warn("Failed to parse file name: {}", fileName, e);
            return new ParsedFileName("غير معروف", currentDateText(), "تقرير");
        }
    }
    
    // دالة مساعدة لاستخراج تاريخ من تقارير الجلسات
    private String extractSessionsDate(String nameWithoutExt) {
        // Splits on underscores and returns the last part when there are at least five parts. A
        // shorter name, or any exception, gives today's date in d-M-yyyy instead.
        try {
            String[] parts = nameWithoutExt.split("_");
            
            // تاريخ التقرير هو الجزء الأخير
            if (parts.length >= 5) {
                return parts[parts.length - 1];
            }
        } catch (Exception e) {
            logger.warn("Failed to extract date from sessions report name: {}", nameWithoutExt, e);
        }
        
        // بديل آخر: استخدام تاريخ اليوم
        return currentDateText();
    }
    
    // دالة مساعدة لاستخراج التاريخ من اسم الملف
    private String extractDateFromFileName(String fileName) {
        // Splits on both underscores and hyphens and scans the parts from last to first, so the
        // matching part nearest the end wins. If no part matches, it tries the modification time
        // of the same name with .pdf added, inside the reports folder. The final fallback is
        // today's date.
        try {
            // البحث عن أنماط التواريخ الشائعة
            String[] parts = fileName.split("[_\\-]");
            for (int i = parts.length - 1; i >= 0; i--) {
                String part = parts[i];
                
                if (part.matches("\\d{8}_\\d{4}") ||      // 20250720_1433
                    part.matches("\\d{4}-\\d{2}-\\d{2}") || // 2025-07-20
                    part.matches("\\d{2}-\\d{2}-\\d{4}") || // 20-07-2025
                    part.matches("\\d{1,2}-\\d{1,2}-\\d{4}") || // 20-7-2025
                    part.matches("\\d{8}")) {               // 20250720
                    return part;
                }
            }
            
            // محاولة استخدام تاريخ تعديل الملف
            try {
                // The caller has already stripped the extension, so it is added back here to find
                // the real file.
                Path filePath = Paths.get(AppPaths.reportsDir.toString(), fileName + ".pdf");
                if (Files.exists(filePath)) {
                    return LocalDateTime.ofInstant(
                        Files.getLastModifiedTime(filePath).toInstant(), 
                        ZoneId.systemDefault()
                    ).format(DateTimeFormatter.ofPattern("d-M-yyyy"));
                }
            } catch (Exception e) {
                logger.debug("Could not get file modification time", e);
            }
        } catch (Exception e) {
            logger.warn("Failed to extract date from file name: {}", fileName, e);
        }
        
        // استخدام تاريخ اليوم كبديل أخير
        return currentDateText();
    }
    
    // دالة مساعدة لتحويل الجزء الأول من اسم الملف إلى تسمية نوع التقرير
    private String mapReportTypeLabel(String englishType) {
        // Maps the first name part to a display label. Several spellings share a label, and
        // anything not listed becomes the generic report label, so the result is never null.
        // Lower-casing only changes letters that have case.
        switch (englishType.toLowerCase()) {
            case "تقرير": return "تقرير موكل";
            case "قضية": return "تقرير قضية";
            case "جلسة": return "تقرير جلسات";
            case "تقريرقضية": return "تقرير قضية";
            case "جلسات": return "تقرير جلسات";
            case "تقريرجلسات": return "تقرير جلسات";
            default: return "تقرير";
        }
    }
    
    // دالة مساعدة للحصول على التاريخ الحالي بتنسيق مناسب
    private String currentDateText() {
        // Uses d-M-yyyy, the first pattern ReportItem tries, so a fallback date always parses back
        // to today at midnight.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy"));
    }


    /**
     * Tries each pattern in order and returns the first that parses. A failure on one pattern is
     * swallowed and the next is tried. If none succeeds, the current time is returned, so the
     * result is never null.
     */
    private LocalDateTime parseDateTime(String dateTimeText) {
        try {
            DateTimeFormatter[] formatters = {
                DateTimeFormatter.ofPattern("d-M-yyyy"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd"),
                DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"),
                DateTimeFormatter.ofPattern("dd-MM-yyyy")
            };
            
            for (DateTimeFormatter formatter : formatters) {
                try {
                    if (formatter.equals(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"))) {
                        // Handle the date format directly
                        if (dateTimeText.length() >= 8) {
                            String datePart = dateTimeText.substring(0, 8);
                            return LocalDateTime.of(
                                Integer.parseInt(datePart.substring(0, 4)),
                                Integer.parseInt(datePart.substring(4, 6)),
                                Integer.parseInt(datePart.substring(6, 8)),
                                0, 0
                            );
                        }
                    } else {
                        return LocalDateTime.parse(dateTimeText, formatter);
                    }
                } catch (Exception e) {
                    continue; // Try next formatter
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to parse date: {}", dateTimeText, e);
        }
        return LocalDateTime.now(); // Return current time as fallback
    }

    /**
     * Recognises three shapes: the client marker with underscores, the same marker with spaces,
     * and a name starting with the report prefix followed by at least two more parts. Otherwise a
     * name without underscores gets the unknown label and the rest get their second part. Any
     * exception also gives the unknown label.
     */
    private String extractClientName(String fileName) {
        try {
            // إزالة الامتداد .pdf
            String nameWithoutExt = fileName.substring(0, fileName.length() - 4);
            logger.debug("Extracting client name from: {}", nameWithoutExt);
            
            if (nameWithoutExt.startsWith("تقرير_") && nameWithoutExt.contains("_بتاريخ_")) {
                // الشكل: تقرير_{اسم الموكل}_بتاريخ_{التاريخ}
                int startIndex = "تقرير_".length();
                int endIndex = nameWithoutExt.indexOf("_بتاريخ_");
                // As in parseReportFileName, an empty client part puts endIndex below startIndex,
                // and the general rules further down are used instead.
                if (endIndex > startIndex) {
                    String clientName = nameWithoutExt.substring(startIndex, endIndex);
                    logger.debug("Extracted client name: {}", clientName);
                    return clientName;
                }
            } 
            else if (nameWithoutExt.startsWith("تقرير ") && nameWithoutExt.contains(" بتاريخ ")) {
                // الشكل: تقرير {اسم الموكل} بتاريخ {التاريخ}
                int startIndex = "تقرير ".length();
                int endIndex = nameWithoutExt.indexOf(" بتاريخ ");
                if (endIndex > startIndex) {
                    // Trimming removes extra spaces around the name that the space-separated form
                    // can leave behind.
                    String clientName = nameWithoutExt.substring(startIndex, endIndex).trim();
                    logger.debug("Extracted client name: {}", clientName);
                    return clientName;
                }
            }
            else if (nameWithoutExt.startsWith("تقرير_")) {
                // محاولة استخراج الاسم من الأشكال الأخرى
                String[] parts = nameWithoutExt.split("_");
                // Example: the prefix followed by a name and a date gives three parts, and the
                // name part is returned.
                if (parts.length >= 3) {
                    // الشكل: تقرير_{اسم}_...
                    return parts[1];
                }
            }
            
            // طريقة كبديل
            if (!nameWithoutExt.contains("_")) {
                return "غير معروف";
            }
            
            String[] parts = nameWithoutExt.split("_");
            if (parts.length < 2) {
                return "غير معروف";
            }
            
            // محاولة استخراج معلومات إضافية
            if (parts[0].equals("تقرير")) {
                if (parts.length >= 3) {
                    return parts[1] + (parts.length > 3 ? " " + parts[2] : "");
                }
            }
            
            // Example: a name of the form a_b splits into two parts and returns b.
            return parts[1];
        } catch (Exception e) {
            logger.warn("Failed to extract client name from file name: {}", fileName, e);
            return "غير معروف";
        }
    }

    /**
     * For the client marker shape, underscore or space form, returns everything after the marker,
     * trimmed. For other underscore names of at least three parts, it checks only the last two
     * parts for a date shape and otherwise returns the last part. Shorter names use the
     * modification time of the file, looked up under the name as given with its extension, and
     * then today's date.
     */
    private String extractDateString(String fileName) {
        try {
            // إزالة الامتداد .pdf
            String nameWithoutExt = fileName.substring(0, fileName.length() - 4);
            logger.debug("Extracting date from: {}", nameWithoutExt);
            
            if (nameWithoutExt.startsWith("تقرير_") && nameWithoutExt.contains("_بتاريخ_")) {
                // الشكل: تقرير_{اسم الموكل}_بتاريخ_{التاريخ}
                int startIndex = nameWithoutExt.indexOf("_بتاريخ_") + "_بتاريخ_".length();
                // If nothing follows the marker, this branch is skipped and the modification-time
                // lookup below is used.
                if (startIndex < nameWithoutExt.length()) {
                    String dateStr = nameWithoutExt.substring(startIndex).trim();
                    logger.debug("Extracted date string: {}", dateStr);
                    return dateStr;
                }
            }
            else if (nameWithoutExt.startsWith("تقرير ") && nameWithoutExt.contains(" بتاريخ ")) {
                // الشكل: تقرير {اسم الموكل} بتاريخ {التاريخ}
                int startIndex = nameWithoutExt.indexOf(" بتاريخ ") + " بتاريخ ".length();
                if (startIndex < nameWithoutExt.length()) {
                    String dateStr = nameWithoutExt.substring(startIndex).trim();
                    logger.debug("Extracted date string: {}", dateStr);
                    return dateStr;
                }
            }
            else if (nameWithoutExt.contains("_")) {
                // محاولة استخراج التاريخ من الأجزاء المفصولة بـ _
                String[] parts = nameWithoutExt.split("_");
                
                if (parts.length >= 3) {
                    // البحث عن النمط التاريخي من آخر الأجزاء
                    for (int i = parts.length - 1; i >= Math.max(1, parts.length - 2); i--) {
                        String part = parts[i];
                        
                        if (part.matches("\\d{4}-\\d{2}-\\d{2}") || // 2023-01-20
                            part.matches("\\d{8}") ||                // 20230120
                            part.matches("\\d{1,2}-\\d{1,2}-\\d{4}")) { // 20-1-2023
                            return part;
                        }
                    }
                    
                    // استخدام الجزء الأخير كآخر حل
                    return parts[parts.length - 1];
                }
            }
            
            // محاولة استخدام تاريخ تعديل الملف
            try {
                Path filePath = Paths.get(AppPaths.reportsDir.toString(), fileName);
                if (Files.exists(filePath)) {
                    return LocalDateTime.ofInstant(
                        Files.getLastModifiedTime(filePath).toInstant(), 
                        ZoneId.systemDefault()
                    ).format(DateTimeFormatter.ofPattern("d-M-yyyy"));
                }
            } catch (Exception e) {
                logger.debug("Could not get file modification time", e);
            }
            
        } catch (Exception e) {
            logger.warn("Failed to extract date from file name: {}", fileName, e);
        }
        
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy"));
    }

    /**
     * Formats the last-modified time in the system time zone as d-M-yyyy. If the attribute cannot
     * be read, today's date in the same pattern is returned.
     */
    private String fileModifiedDateText(Path reportPath) {
        try {
            return LocalDateTime.ofInstant(
                Files.getLastModifiedTime(reportPath).toInstant(), ZoneId.systemDefault()
            ).format(DateTimeFormatter.ofPattern("d-M-yyyy"));
        } catch (Exception e) {
            logger.warn("Failed to get file modification date for: {}", reportPath, e);
            return currentDateText();
        }
    }

    /**
     * Uses 1024-based units and integer division, so values are cut off, not rounded: 1023 gives
     * "1023 B", 1536 gives "1 KB" and 5,242,880 gives "5 MB". Anything from one megabyte up,
     * however large, is shown in MB.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return (bytes / (1024 * 1024)) + " MB";
    }

    /**
     * Scans the reports folder on the executor and publishes the result on the FX thread. A
     * missing folder is created and the list is emptied. Otherwise every top-level entry whose
     * path ends in .pdf, in any case, becomes a ReportItem, and a failure on one file is logged
     * without stopping the rest. The whole list is replaced, so rows added in memory by the
     * generators are rebuilt from the files on disk.
     */
    private void loadReports() {
        logger.info("Starting to load reports");
        executor.submit(() -> {
            try {
                List<ReportItem> items = new ArrayList<>();
                Path reportsPath = AppPaths.reportsDir;
                logger.info("Reports directory path: {}", reportsPath);
                
                if (!Files.exists(reportsPath)) {
                    logger.info("Reports directory does not exist, creating: {}", reportsPath);
                    try {
                        // A failure to create the folder is only logged; either way the list is
                        // emptied and the task ends without scanning.
                        Files.createDirectories(reportsPath);
                        logger.info("Created reports directory: {}", reportsPath);
                    } catch (Exception e) {
                        logger.error("Failed to create reports directory", e);
                    }
                    Platform.runLater(() -> {
                        reportItems.clear();
                        reportsTable.refresh();
                    });
                    return;
                }

                // Files.list is not recursive and holds an open directory handle, which
                // try-with-resources closes once the paths are collected.
                try (Stream<Path> files = Files.list(reportsPath)) {
                    List<Path> reportFiles = files
                        .filter(path -> path.toString().toLowerCase().endsWith(".pdf"))
                        .collect(Collectors.toList());
                    
                    logger.info("Found {} PDF files in reports directory", reportFiles.size());
                    for (Path reportPath : reportFiles) {
                        try {
                            ReportItem item = createReportItem(reportPath);
                            items.add(item);
                            logger.debug("Added report item: {}", item.getFileName());
                        } catch (Exception e) {
                            logger.warn("Failed to process report file: {}", reportPath, e);
                        }
                    }
                }

                // Sorts newest first by each item's parsed date. An item whose date text could not
                // be parsed carries a fallback time, the modification time or now, and sorts by
                // that.
                items.sort(Comparator.comparing(ReportItem::getDate).reversed());
                logger.info("Sorted {} reports by date", items.size());

                // The list is built off the FX thread in a private ArrayList and copied into the
                // observable list only here, so the table never sees a half-filled list.
                Platform.runLater(() -> {
                    try {
                        reportItems.clear();
                        reportItems.addAll(items);
                        // The first call binds the table to reportItems. Later calls find the same
                        // instance and skip setItems, which keeps the existing binding.
                        if (reportsTable.getItems() != reportItems) {
                            reportsTable.setItems(reportItems);
                        }
                        reportsTable.refresh();
                        
                        logger.info("Reports loaded successfully. Count: {}", items.size());
                        // An empty result also resets the detail pane and the buttons directly,
                        // instead of relying only on the selection listener.
                        if (items.isEmpty()) {
                            clearReportDetails();
                            setActionButtonsEnabled(false);
                        } else {
                            logger.info("Reports table now contains {} items", reportsTable.getItems().size());
                        }
                    } catch (Exception e) {
                        logger.error("Error updating UI with reports", e);
                    }
                });
            } catch (Exception e) {
                logger.error("Error loading reports", e);
                // Errors from the scan as a whole are shown to the user; per-file errors above are
                // only logged.
                Platform.runLater(() -> {
                    showAlert(Alert.AlertType.ERROR, "خطأ في تحميل التقارير", 
                        "حدث خطأ أثناء تحميل قائمة التقارير: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Rebuilds the whole preview card on every selection, after removing whatever the pane held,
     * including the placeholder pane. The card holds a header, a grid of the item's four text
     * values, an icon box and an open button that calls openReport for this item. If building the
     * card throws, the pane shows only an error label.
     */
    private void showReportPreview(ReportItem report) {
        logger.info("Starting displayReportPreview for report: {}", report.getFileName());
        previewPane.getChildren().clear();
        
        try {
            // إنشاء حاوية رئيسية بتصميم حديث
            VBox mainContainer = new VBox(10);
            mainContainer.setPadding(new Insets(20));
            mainContainer.setStyle(
                "-fx-background-color: white; " +
                "-fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 10, 0, 0, 5);"
            );
            
            // إضافة عنوان التقرير
            HBox titleContainer = new HBox();
            titleContainer.setAlignment(Pos.CENTER_LEFT);
            titleContainer.setPadding(new Insets(0, 0, 10, 0));
            
            Rectangle colorIndicator = new Rectangle(30, 30, Color.web("#3498db"));
            colorIndicator.setArcHeight(5);
            colorIndicator.setArcWidth(5);
            
            Text pdfText = new Text("PDF");
            pdfText.setFont(Font.font("Arial", FontWeight.BOLD, 14));
            pdfText.setFill(Color.WHITE);
            
            StackPane iconPane = new StackPane(colorIndicator, pdfText);
            
            Label titleLabel = new Label(report.getFileName());
            titleLabel.setFont(Font.font("Arial", FontWeight.BOLD, 16));
            titleLabel.setStyle("-fx-text-fill: #2c3e50;");
            
            titleContainer.getChildren().addAll(iconPane, titleLabel);
            HBox.setHgrow(titleLabel, Priority.ALWAYS);
            
            // إنشاء جدول المعلومات
            GridPane infoGrid = new GridPane();
            infoGrid.setHgap(10);
            infoGrid.setVgap(10);
            infoGrid.setPadding(new Insets(10, 0, 0, 0));
            
            // إضافة معلومات التقرير
            infoGrid.add(createPreviewLabel("اسم الموكل:"), 0, 0);
            infoGrid.add(createValueLabel(report.getClientName()), 1, 0);
            
            infoGrid.add(createPreviewLabel("تاريخ الإنشاء:"), 0, 1);
            infoGrid.add(createValueLabel(report.getDateText()), 1, 1);
            
            infoGrid.add(createPreviewLabel("نوع التقرير:"), 0, 2);
            infoGrid.add(createValueLabel(report.getReportType()), 1, 2);
            
            infoGrid.add(createPreviewLabel("حجم الملف:"), 0, 3);
            infoGrid.add(createValueLabel(report.getFileSize()), 1, 3);
            
            // إضافة صورة توضيحية أو معاينة
            StackPane previewContainer = new StackPane();
            previewContainer.setPrefSize(550, 300);
            previewContainer.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-radius: 5;");
            
            InputStream pdfIconStream = getClass().getResourceAsStream("/com/example/demo/icons/pdf-icon.png");
            ImageView previewImage = null;
            
            // A missing icon resource leaves an empty 100 by 100 ImageView, so the box keeps its
            // layout size.
            if (pdfIconStream != null) {
                previewImage = new ImageView(new Image(pdfIconStream));
                pdfIconStream.close();
                previewImage.setFitWidth(100);
                previewImage.setFitHeight(100);
                previewImage.setPreserveRatio(true);
            } else {
                logger.warn("PDF icon file not found");
                previewImage = new ImageView();
                previewImage.setFitWidth(100);
                previewImage.setFitHeight(100);
            }
            
            Label previewText = new Label("معاينة التقرير");
            previewText.setFont(Font.font("Arial", 14));
            previewText.setStyle("-fx-text-fill: #6c757d;");
            
            VBox previewContent = new VBox(15, previewImage, previewText);
            previewContent.setAlignment(Pos.CENTER);
            previewContent.setAlignment(Pos.CENTER);
            
            previewContainer.getChildren().add(previewContent);
            
            // إضافة زر فتح الملف
            HBox actionButtons = new HBox(10);
            actionButtons.setAlignment(Pos.CENTER_RIGHT);
            actionButtons.setPadding(new Insets(15, 0, 0, 0));
            
            Button openButton = new Button("فتح التقرير");
            openButton.setStyle("-fx-background-color: #3498db; -fx-text-fill: white;");
            // loadIcon may return null here, in which case the open button shows its text only.
            openButton.setGraphic(loadIcon("com/example/demo/icons/pdf-icon.png"));
            openButton.setOnAction(e -> openReport(report));
            
            actionButtons.getChildren().add(openButton);
            
            // تجميع العناصر
            mainContainer.getChildren().addAll(
                titleContainer,
                infoGrid,
                previewContainer,
                actionButtons
            );
            
            previewPane.getChildren().add(mainContainer);
            
        } catch (Exception e) {
            logger.error("Error creating report preview", e);
            Label errorLabel = new Label("خطأ في عرض المعاينة");
            previewPane.getChildren().add(errorLabel);
        }
    }

    /**
     * Bold style for the field names in the left column of the preview grid; createValueLabel
     * below styles the values.
     */
    private Label createPreviewLabel(String text) {
        Label label = new Label(text);
        label.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        label.setStyle("-fx-text-fill: #495057;");
        return label;
    }
    
    private Label createValueLabel(String text) {
        Label label = new Label(text);
        label.setFont(Font.font("Arial", 12));
        label.setStyle("-fx-text-fill: #212529;");
        return label;
    }
    
    /**
     * Copies the item's text values into the FXML detail labels. The client name is shown only in
     * the preview card, not here.
     */
    private void showReportDetails(ReportItem report) {
        reportNameLabel.setText(report.getFileName());
        reportDateLabel.setText(report.getDateText());
        reportTypeLabel.setText(report.getReportType());
        reportSizeLabel.setText(report.getFileSize());
    }

    /**
     * Clearing first removes any preview card, so the injected placeholder pane becomes the only
     * child again. The labels are reset to a dash.
     */
    private void clearReportDetails() {
        previewPane.getChildren().clear();
        previewPane.getChildren().add(noReportSelectedPane);
        
        reportNameLabel.setText("-");
        reportDateLabel.setText("-");
        reportTypeLabel.setText("-");
        reportSizeLabel.setText("-");
    }

    /**
     * Asks for a report type in a modal dialog and then dispatches on the key it returns. The
     * result converter maps the Create button to one fixed string per radio button and every other
     * way of closing to null. showAndWait turns that null into an empty Optional, so cancelling
     * does nothing. Client and lawsuit reports open a second selection dialog and stop silently
     * when it returns null.
     */
    @FXML
    private void handleGenerateReport() {
        logger.info("handleGenerateReport method called");
        
        try {
            // إظهار مربع حوار مخصص لاختيار نوع التقرير
            Dialog<String> dialog = new Dialog<>();
            dialog.setTitle("اختر نوع التقرير");
            dialog.setHeaderText("اختر نوع التقرير الذي ترغب في إنشائه");
            // initOwner needs the screen to be attached to a window, so this handler works only
            // once the scene is showing.
            dialog.initOwner(mainBorderPane.getScene().getWindow());
            dialog.initModality(Modality.APPLICATION_MODAL);
            
            // The dialog's own stage is reached through its pane in order to set the window icon;
            // a missing icon is simply skipped.
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            try {
                InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
                if (iconStream != null) {
                    dialogStage.getIcons().add(new Image(iconStream));
                    iconStream.close();
                }
            } catch (Exception e) {
                logger.warn("Could not load dialog icon", e);
            }
            
            // إنشاء محتوى المربع الحواري
            VBox content = new VBox(15);
            content.setPadding(new Insets(20));
            content.setPrefWidth(400);
            
            Label promptLabel = new Label("اختر نوع التقرير:");
            promptLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
            
            RadioButton clientReportRadio = new RadioButton("تقرير موكل");
            RadioButton lawsuitReportRadio = new RadioButton("تقرير قضية");
            RadioButton sessionsTimeRangeRadio = new RadioButton("تقرير جلسات لفترة زمنية");
            RadioButton weeklyScheduleRadio = new RadioButton("تقرير مواعيد الأسبوع القادم");
            
            ToggleGroup group = new ToggleGroup();
            clientReportRadio.setToggleGroup(group);
            lawsuitReportRadio.setToggleGroup(group);
            sessionsTimeRangeRadio.setToggleGroup(group);
            weeklyScheduleRadio.setToggleGroup(group);
            // The first option is preselected and all four share one toggle group, so exactly one
            // option is selected whenever Create is pressed.
            clientReportRadio.setSelected(true); // الاختيار الافتراضي
            
            content.getChildren().addAll(
                promptLabel, 
                clientReportRadio, 
                lawsuitReportRadio, 
                sessionsTimeRangeRadio,
                weeklyScheduleRadio
            );
            
            dialog.getDialogPane().setContent(content);
            
            ButtonType generateButtonType = new ButtonType("إنشاء", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
            
            dialog.getDialogPane().getButtonTypes().addAll(generateButtonType, cancelButtonType);
            
            // تحويل النتيجة عند الضغط على زر الإنشاء
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == generateButtonType) {
                    if (clientReportRadio.isSelected()) {
                        return "client";
                    } else if (lawsuitReportRadio.isSelected()) {
                        return "lawsuit";
                    } else if (sessionsTimeRangeRadio.isSelected()) {
                        return "sessions";
                    } else if (weeklyScheduleRadio.isSelected()) {
                        return "weeklySchedule";
                    }
                }
                return null;
            });
            
            // عرض المربع الحواري والانتظار للرد
            Optional<String> result = dialog.showAndWait();
            result.ifPresent(reportType -> {
                if ("client".equals(reportType)) {
                    Client selectedClient = selectClient();
                    if (selectedClient != null) {
                        generateClientReport(selectedClient);
                    }
                } else if ("lawsuit".equals(reportType)) {
                    Lawsuit selectedLawsuit = selectLawsuit();
                    if (selectedLawsuit != null) {
                        generateLawsuitReport(selectedLawsuit);
                    }
                } else if ("sessions".equals(reportType)) {
                    generateSessionsReport();
                } else if ("weeklySchedule".equals(reportType)) {
                    generateWeeklyScheduleReport();
                }
            });
        } catch (Exception e) {
            logger.error("Error in generate report dialog", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء فتح مربع حوار إنشاء التقرير: " + e.getMessage());
        }
    }

    /**
     * Reads all clients on the executor and replaces the shared list on the FX thread. A failure
     * shows an alert and leaves the previous contents in place. Because the load is asynchronous,
     * selectClient sees an empty list until this task has finished.
     */
    private void loadClients() {
        logger.info("Loading clients");
        executor.submit(() -> {
            try {
                List<Client> loadedClients = dataAccess.getAllClients();
                Platform.runLater(() -> {
                    clients.clear();
                    clients.addAll(loadedClients);
                    logger.info("Loaded {} clients", loadedClients.size());
                });
            } catch (Exception e) {
                logger.error("Error loading clients", e);
                Platform.runLater(() -> {
                    showAlert(Alert.AlertType.ERROR, "خطأ", 
                        "حدث خطأ أثناء تحميل قائمة الموكلين: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Same pattern as loadClients for lawsuits. It runs after the client task on the single
     * executor thread, and selectLawsuit depends on its result.
     */
    private void loadLawsuits() {
        logger.info("Loading lawsuits");
        executor.submit(() -> {
            try {
                List<Lawsuit> loadedLawsuits = dataAccess.getAllLawsuits();
                Platform.runLater(() -> {
                    lawsuits.clear();
                    lawsuits.addAll(loadedLawsuits);
                    logger.info("Loaded {} lawsuits", loadedLawsuits.size());
                });
            } catch (Exception e) {
                logger.error("Error loading lawsuits", e);
                Platform.runLater(() -> {
                    showAlert(Alert.AlertType.ERROR, "خطأ", 
                        "حدث خطأ أثناء تحميل قائمة القضايا: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Shows the progress window, then on the executor reloads the client by id with its lawsuits
     * and their stages and has ClientReports write the PDF. The table row takes its path and size
     * from the returned file. Its display name is built here from the client name and today's date
     * in yyyy-MM-dd, and its date text uses d-M-yyyy. Every outcome, whether success, client not
     * found or exception, closes the progress window inside the same FX-thread runnable that shows
     * the message.
     */
    private void generateClientReport(Client client) {
        try {
            logger.info("Generating report for client: {}", client.getName());
            showProgressDialog("جاري إنشاء تقرير الموكل: " + client.getName());
            executor.submit(() -> {
                try {
                    // تحميل بيانات الموكل الكاملة
                    Client fullClientData = dataAccess.getClientById(client.getId());
                    if (fullClientData != null) {
                        fullClientData.setLawsuits(dataAccess.getLawsuitsByClientId(client.getId()));
                        for (Lawsuit lawsuit : fullClientData.getLawsuits()) {
                            lawsuit.setStages(dataAccess.getLitigationStagesByLawsuitId(lawsuit.getId()));
                        }
                        File reportFile = ClientReports.generateClientReport(fullClientData);
                        
                        // تنسيق اسم ملف التقرير
                        String reportFileName = "تقرير_" + fullClientData.getName() + "_بتاريخ_" + 
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".pdf";
                        
                        ReportItem reportItem = new ReportItem(
                            reportFileName,
                            fullClientData.getName(),
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
                            "تقرير موكل",
                            reportFile.getAbsolutePath(),
                            formatFileSize(reportFile.length())
                        );
                        
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            // Inserting at index 0 puts the new report first, matching the
                            // newest-first order of loadReports, without rescanning the folder.
                            reportItems.add(0, reportItem);
                            reportsTable.refresh();
                            showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير", 
                                "تم إنشاء تقرير الموكل بنجاح: " + fullClientData.getName() + 
                                "\nمسار التقرير: " + reportFile.getAbsolutePath());
                        });
                    } else {
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            showAlert(Alert.AlertType.ERROR, "خطأ", 
                                "لم يتم العثور على بيانات الموكل");
                        });
                    }
                } catch (Exception e) {
                    logger.error("Error generating client report", e);
                    Platform.runLater(() -> {
                        closeProgressDialog();
                        showAlert(Alert.AlertType.ERROR, "خطأ", 
                            "فشل في إنشاء التقرير: " + e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            // This outer catch covers only the work done on the FX thread, such as posting the
            // progress window or a rejected submit. Errors inside the task are handled by the
            // inner catch.
            logger.error("Error in client report generation", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء إنشاء تقرير الموكل: " + e.getMessage());
        }
    }

    /**
     * Opens the selected report. With no selection, which the disabled button normally prevents,
     * it shows a warning instead.
     */
    @FXML
    private void handleViewReport() {
        logger.info("handleViewReport method called");
        if (selectedReport != null) {
            logger.debug("Opening report in default viewer: {}", selectedReport.getFileName());
            openReport(selectedReport);
        } else {
            logger.warn("No report selected for viewing");
            showAlert(Alert.AlertType.WARNING, "لا يوجد تقرير محدد", 
                "الرجاء تحديد تقرير لعرضه");
        }
    }
    
    /**
     * Hands the file to the desktop's default application through java.awt.Desktop. A path that no
     * longer exists, for example a file deleted outside the app, shows an error that names the
     * path. Any exception from Desktop is caught and shown as well.
     */
    private void openReport(ReportItem report) {
        try {
            File reportFile = new File(report.getFilePath());
            if (reportFile.exists()) {
                Desktop.getDesktop().open(reportFile);
            } else {
                showAlert(Alert.AlertType.ERROR, "ملف غير موجود", 
                    "ملف التقرير غير موجود في المسار:\n" + report.getFilePath());
            }
        } catch (Exception e) {
            logger.error("Error opening report", e);
            showAlert(Alert.AlertType.ERROR, "خطأ في الفتح", 
                "حدث خطأ أثناء فتح التقرير: " + e.getMessage());
        }
    }

    /**
     * Deletes the selected report after confirmation. The selection is copied into a final local
     * first, so the task acts on the item that was confirmed even if the selection changes in the
     * meantime. Only the OK button goes ahead; cancelling or closing the dialog leaves the file
     * alone. After a successful delete the folder is rescanned instead of removing the row
     * directly.
     */
    @FXML
    private void handleDeleteReport() {
        logger.info("handleDeleteReport method called");
        if (selectedReport == null) {
            logger.warn("No report selected for deletion");
            return;
        }

        final ReportItem report = selectedReport;
        logger.debug("Deleting report: {}", report.getFileName());
        
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        confirmation.setTitle("تأكيد الحذف");
        confirmation.setHeaderText("هل أنت متأكد من حذف التقرير؟");
        confirmation.setContentText("سيتم حذف التقرير بشكل دائم: " + report.getFileName());

        Optional<ButtonType> result = confirmation.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            logger.info("User confirmed deletion of report: {}", report.getFileName());
            showProgressDialog("جاري حذف التقرير...");
            executor.submit(() -> {
                try {
                    // deleteIfExists returns false when the file was already gone, and that case
                    // gets the same message as a failed delete. An IOException, for example from a
                    // file locked by another program, gives that message too.
                    if (Files.deleteIfExists(Paths.get(report.getFilePath()))) {
                        logger.info("Report deleted successfully: {}", report.getFileName());
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            showAlert(Alert.AlertType.INFORMATION, "تم الحذف", 
                                "تم حذف التقرير بنجاح");
                            // This runs on the FX thread and submits a fresh scan, which the
                            // executor starts after the current delete task has finished.
                            loadReports(); // Reload the reports list
                        });
                    } else {
                        logger.warn("Failed to delete report file: {}", report.getFilePath());
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            showAlert(Alert.AlertType.ERROR, "خطأ في الحذف", 
                                "فشل في حذف الملف. قد يكون قيد الاستخدام أو لا توجد صلاحيات كافية.");
                        });
                    }
                } catch (IOException e) {
                    logger.error("Error deleting report file: {}", report.getFilePath(), e);
                    Platform.runLater(() -> {
                        closeProgressDialog();
                        showAlert(Alert.AlertType.ERROR, "خطأ في الحذف", 
                            "فشل في حذف الملف. قد يكون قيد الاستخدام أو لا توجد صلاحيات كافية.");
                    });
                }
            });
        } else {
            logger.debug("User cancelled report deletion");
        }
    }

    /**
     * The clearing is posted with runLater while the scan is submitted to the executor. The scan's
     * own runLater is queued after the clear, so the empty state shows first and the fresh list
     * then replaces it.
     */
    @FXML
    private void handleRefresh() {
        logger.info("handleRefresh method called");
        Platform.runLater(() -> {
            reportItems.clear();
            reportsTable.refresh();
            clearReportDetails();
            setActionButtonsEnabled(false);
        });
        loadReports();
    }

    /**
     * Asks for confirmation only while the progress window is showing, and anything other than OK
     * keeps the user on this screen. It then shuts the executor down and replaces the window's
     * scene with the main view. Cleanup runs before navigation, so an error while loading the main
     * view is reported after the executor has already stopped.
     */
    @FXML
    private void handleBack() {
        logger.info("handleBack method called");
        try {
            // تحقق مما إذا كانت هناك عمليات جارية
            if (progressStage != null && progressStage.isShowing()) {
                logger.info("Progress dialog is showing, asking user for confirmation");
                Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
                confirmation.setTitle("تأكيد العودة");
                confirmation.setHeaderText(null);
                confirmation.setContentText("هناك عملية جارية. هل تريد المتابعة والعودة للشاشة الرئيسية?");
                
                Optional<ButtonType> result = confirmation.showAndWait();
                if (result.isEmpty() || result.get() != ButtonType.OK) {
                    logger.info("User cancelled back operation");
                    return;
                }
            }
            
            // تنظيف الموارد
            logger.info("Cleaning up resources before navigating back");
            cleanupResources();
            
            // العودة إلى الشاشة الرئيسية
            logger.info("Navigating back to main view");
            navigateToMainView();
        } catch (Exception e) {
            logger.error("Error going back to main view", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء العودة للشاشة الرئيسية: " + e.getMessage());
        }
    }
    
    /**
     * Runs on the FX thread and can block it for up to five seconds while the executor finishes.
     * Tasks already queued still run during that wait, and if they are not done in time,
     * shutdownNow interrupts them. The progress window close is only posted here and takes effect
     * after this method returns.
     */
    private void cleanupResources() {
        try {
            // Close any open dialogs
            closeProgressDialog();
            
            // Shutdown background executor
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
                logger.info("Background executor shutdown completed");
            }
            
            selectedReport = null;
            if (reportsTable != null) {
                reportsTable.getSelectionModel().clearSelection();
            }
            
            logger.info("Resources cleaned up successfully");
        } catch (InterruptedException e) {
            logger.warn("Interrupted during resource cleanup.", e);
            // awaitTermination clears the interrupt flag when it throws, so it is set again here
            // to keep the interruption visible to the caller.
            Thread.currentThread().interrupt(); // Preserve the interrupted status
        }
    }
    
    /**
     * Loads main-view.fxml and replaces the scene of the window that currently shows this screen,
     * so this controller's scene is dropped. It throws IOException when the resource is missing or
     * cannot be loaded, and IllegalStateException when the screen is not attached to a window.
     */
    private void navigateToMainView() throws IOException {
        logger.info("Navigating to main view");
        if (mainBorderPane != null && mainBorderPane.getScene() != null && mainBorderPane.getScene().getWindow() != null) {
            // getResource without a leading slash resolves the name against this class's package.
            URL fxmlUrl = getClass().getResource("main-view.fxml");
            logger.info("FXML resource URL: {}", fxmlUrl);
            if (fxmlUrl == null) {
                logger.error("Could not find FXML resource: main-view.fxml");
                throw new IOException("Could not find FXML resource: main-view.fxml");
            }
            
            FXMLLoader loader = new FXMLLoader(fxmlUrl);
            logger.info("FXMLLoader created");
            Parent root = loader.load();
            logger.info("FXML loaded successfully");
            
            Scene scene = new Scene(root);
            logger.info("Scene created");
            
            Stage stage = (Stage) mainBorderPane.getScene().getWindow();
            logger.info("Stage obtained");
            
            stage.setScene(scene);
            stage.show();
            
            logger.info("Successfully navigated back to main view");
        } else {
            logger.error("Main container or scene is not properly initialized");
            throw new IllegalStateException("Main container or scene is not properly initialized");
        }
    }

    /**
     * Shows a modal alert with no header and blocks in showAndWait until it is closed, so it must
     * run on the FX thread. Background tasks in this controller always reach it through runLater.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * The work is posted to the FX thread, so this method can be called from any thread. An
     * existing window is closed before a new one replaces it, so at most one progress window
     * exists. closeProgressDialog also posts its work, so a close requested after this call always
     * runs after the window has been created.
     */
    private void showProgressDialog(String message) {
        Platform.runLater(() -> {
            if (progressStage != null) {
                progressStage.close();
            }
            progressStage = new Stage();
            progressStage.initModality(Modality.APPLICATION_MODAL);
            // The window is owned by the main window and modal, so the user cannot use the screen
            // while it shows. This also requires the screen to be attached to a window.
            progressStage.initOwner(mainBorderPane.getScene().getWindow());
            progressStage.setTitle("جاري المعالجة");
            
            Label messageLabel = new Label(message);
            messageLabel.setPadding(new Insets(20));
            
            ProgressBar progressBar = new ProgressBar();
            progressBar.setPrefWidth(300);
            // A negative progress value makes the bar indeterminate.
            progressBar.setProgress(-1.0); // Indeterminate progress
            
            VBox layout = new VBox(20, messageLabel, progressBar);
            layout.setAlignment(Pos.CENTER);
            layout.setPadding(new Insets(20));
            
            Scene scene = new Scene(layout);
            progressStage.setScene(scene);
            progressStage.show();
        });
    }

    /**
     * Does nothing when no window is open. Nulling the field lets handleBack see that no work is
     * running.
     */
    private void closeProgressDialog() {
        Platform.runLater(() -> {
            if (progressStage != null) {
                progressStage.close();
                progressStage = null;
            }
        });
    }

    /**
     * Immutable row model for the table. Every value is a display string except date, which is
     * parsed once in the constructor from dateText and used for sorting. date is never null,
     * because parseDate falls back to the current time.
     */
    public static class ReportItem {
        private final String fileName;
        private final String clientName;
        private final String dateText;
        private final String reportType;
        private final String filePath;
        private final String fileSize;
        private final LocalDateTime date;

        public ReportItem(String fileName, String clientName, String dateText, String reportType, String filePath, String fileSize) {
            this.fileName = fileName;
            this.clientName = clientName;
            this.dateText = dateText;
            this.reportType = reportType;
            this.filePath = filePath;
            this.fileSize = fileSize;
            // parseDate reads the fileName field for its modification-time fallback, so fileName
            // must be assigned before this call.
            this.date = parseDate(dateText);
        }

        public String getFileName() { return fileName; }
        public String getClientName() { return clientName; }
        public String getDateText() { return dateText; }
        public String getReportType() { return reportType; }
        public String getFilePath() { return filePath; }
        public String getFileSize() { return fileSize; }
        public LocalDateTime getDate() { return date; }

        /**
         * Tries these in order. Empty text gives now. Eight digits, an underscore and four digits
         * keeps only the date, at midnight. Then six patterns, day-month-year or year-month-day
         * with hyphens or slashes, each read as a date at midnight. Then the same patterns on the
         * text before the first space. Next the report file's modification time, and last the
         * current time. A null dateStr throws on trim and also ends at the current time.
         */
        private LocalDateTime parseDate(String dateStr) {
            try {
                String trimmed = dateStr.trim();
                if (trimmed.isEmpty()) {
                    return LocalDateTime.now();
                }
                
                // Handle the timestamp format (yyyyMMdd_HHmm)
                if (trimmed.matches("\\d{8}_\\d{4}")) {
                    String datePart = trimmed.substring(0, 8);
                    return LocalDateTime.of(
                        Integer.parseInt(datePart.substring(0, 4)),
                        Integer.parseInt(datePart.substring(4, 6)),
                        Integer.parseInt(datePart.substring(6, 8)),
                        0, 0
                    );
                }

                // Try different date formats
                DateTimeFormatter[] formatters = {
                    DateTimeFormatter.ofPattern("d-M-yyyy"),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd"),
                    DateTimeFormatter.ofPattern("dd-MM-yyyy"),
                    DateTimeFormatter.ofPattern("yyyy-M-d"),
                    DateTimeFormatter.ofPattern("d/M/yyyy"),
                    DateTimeFormatter.ofPattern("yyyy/M/d")
                };
                
                // The first pattern that parses wins. d and M also accept two-digit values, so the
                // first pattern already covers zero-padded day-month-year text. Year-first text
                // fails it, because the leading number is too large for a day, and moves on to
                // yyyy-MM-dd.
                for (DateTimeFormatter formatter : formatters) {
                    try {
                        // The patterns hold no time, so parse a date and start it at midnight
                        return LocalDate.parse(trimmed, formatter).atStartOfDay();
                    } catch (Exception ignored) {
                        // Try next format
                    }
                }
                
                // If all parsing attempts fail, try to extract date parts
                if (trimmed.contains(" ")) {
                    // Example: text with a time after a space keeps only the part before the space
                    // and tries the patterns again.
                    String datePart = trimmed.split(" ")[0];
                    for (DateTimeFormatter formatter : formatters) {
                        try {
                            return LocalDate.parse(datePart, formatter).atStartOfDay();
                        } catch (Exception ignored) {
                            // Try next format
                        }
                    }
                }
                
                // If all attempts fail, try to get file modification time
                try {
                    // Looks the file up by this item's name in the reports folder; when no such
                    // file exists, the current time is used.
                    Path path = Paths.get(AppPaths.reportsDir.toString(), fileName);
                    if (Files.exists(path)) {
                        return LocalDateTime.ofInstant(
                            Files.getLastModifiedTime(path).toInstant(), 
                            ZoneId.systemDefault()
                        );
                    }
                } catch (Exception e) {
                    logger.debug("Could not get file modification time for fallback", e);
                }
                
            } catch (Exception e) {
                logger.warn("Failed to parse date: {}", dateStr, e);
            }
            return LocalDateTime.now(); // Fallback to current date if all parsing fails
        }
    }

    /**
     * Cells are reused as the table scrolls, so the style classes are removed before they are
     * added again. Without that, a recycled cell would collect duplicate classes or keep them
     * after becoming empty. Empty cells clear both text and graphic.
     */
    private TableCell<ReportItem, String> createStyledCell(String additionalStyle) {
        return new TableCell<ReportItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                
                // إعادة تعيين أي انماط سابقة
                getStyleClass().removeAll("styled-table-cell", additionalStyle);
                
                if (!empty && item != null) {
                    setText(item);
                    getStyleClass().addAll("styled-table-cell", additionalStyle);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        };
    }

    /**
     * Shows a searchable modal list of the loaded clients and returns the one chosen. It returns
     * null when there are no clients or when the user cancels or closes the dialog. The list works
     * on copies of the clients list, so filtering never changes the shared list. A client can be
     * chosen with the Select button, a double click or Enter; the last two set the result directly
     * and bypass the converter.
     */
    private Client selectClient() {
        logger.info("Showing client selection dialog");
        
        // An empty list shows a warning instead of an empty dialog. This includes the time before
        // loadClients has finished.
        if (clients.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "لا يوجد موكلين", 
                "لا يوجد موكلين مسجلين في النظام.\nالرجاء إضافة موكل أولاً من شاشة إدارة الموكلين.");
            return null;
        }
        
        // إنشاء مربع حوار لاختيار الموكل
        Dialog<Client> dialog = new Dialog<>();
        dialog.setTitle("اختيار موكل");
        dialog.setHeaderText("اختر الموكل لإنشاء التقرير");
        dialog.initOwner(mainBorderPane.getScene().getWindow());
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        try {
            InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
            if (iconStream != null) {
                stage.getIcons().add(new Image(iconStream));
                iconStream.close();
            }
        } catch (Exception e) {
            logger.warn("Could not load dialog icon", e);
        }
        
        // إنشاء محتوى البحث
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(400);
        
        TextField searchField = new TextField();
        searchField.setPromptText("البحث عن موكل...");
        searchField.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
        
        ListView<Client> clientListView = new ListView<>();
        clientListView.setPrefHeight(300);
        clientListView.setStyle("-fx-font-size: 14px;");
        // Each cell shows the name in bold, the phone when it is present, and the id. A new VBox
        // is built on every update, and empty cells clear text and graphic so a recycled cell
        // never shows a stale client.
        clientListView.setCellFactory(lv -> new ListCell<Client>() {
            @Override
            protected void updateItem(Client client, boolean empty) {
                super.updateItem(client, empty);
                if (empty || client == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    VBox cellContent = new VBox(5);
                    
                    // الاسم
                    Label nameLabel = new Label(client.getName());
                    nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
                    
                    // معلومات إضافية
                    HBox infoBox = new HBox(10);
                    if (client.getPhone() != null && !client.getPhone().isEmpty()) {
                        Label phoneLabel = new Label("الهاتف: " + client.getPhone());
                        phoneLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
                        infoBox.getChildren().add(phoneLabel);
                    }
                    
                    Label idLabel = new Label("رقم: " + client.getId());
                    idLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
                    infoBox.getChildren().add(idLabel);
                    
                    cellContent.getChildren().addAll(nameLabel, infoBox);
                    setGraphic(cellContent);
                }
            }
        });
        
        // تعبئة القائمة بجميع الموكلين
        clientListView.setItems(FXCollections.observableArrayList(clients));
        
        // تفعيل البحث
        searchField.textProperty().addListener((obs, oldValue, newValue) -> {
            // A blank query restores the full list. Otherwise the query is lower-cased and trimmed
            // and matched as a substring of the lower-cased name or phone. A new filtered copy
            // replaces the list items on every keystroke.
            if (newValue == null || newValue.trim().isEmpty()) {
                clientListView.setItems(FXCollections.observableArrayList(clients));
            } else {
                String searchText = newValue.toLowerCase().trim();
                ObservableList<Client> filteredList = FXCollections.observableArrayList(
                    clients.stream()
                        .filter(client -> 
                            client.getName().toLowerCase().contains(searchText) ||
                            (client.getPhone() != null && client.getPhone().toLowerCase().contains(searchText))
                        )
                        .collect(Collectors.toList())
                );
                clientListView.setItems(filteredList);
            }
        });
        
        // معلومات إضافية
        Label infoLabel = new Label("عدد الموكلين: " + clients.size());
        // The count label shows the total number of clients and is not updated by the search
        // filter.
        infoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
        
        content.getChildren().addAll(
            new Label("البحث عن موكل:"),
            searchField,
            new Separator(),
            clientListView,
            infoLabel
        );
        
        dialog.getDialogPane().setContent(content);
        
        // إضافة الأزرار
        ButtonType selectButton = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButton, cancelButton);
        
        // تعطيل زر الاختيار حتى يتم اختيار عنصر
        Button selectBtn = (Button) dialog.getDialogPane().lookupButton(selectButton);
        // Select starts disabled and then follows the list selection through the listener below,
        // so getSelectedItem in the converter is non-null whenever Select is pressed.
        selectBtn.setDisable(true);
        
        clientListView.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            selectBtn.setDisable(newValue == null);
        });
        
        // جعل double-click يختار العنصر
        clientListView.setOnMouseClicked(event -> {
            // A double click with nothing selected is ignored.
            if (event.getClickCount() == 2) {
                Client selected = clientListView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    dialog.setResult(selected);
                    dialog.close();
                }
            }
        });
        
        // تحويل النتيجة
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == selectButton) {
                return clientListView.getSelectionModel().getSelectedItem();
            }
            return null;
        });
        
        // إضافة تنسيق
        dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");
        
        // إضافة اختصارات لوحة المفاتيح
        dialog.getDialogPane().getScene().getAccelerators().put(
            new KeyCodeCombination(KeyCode.ENTER, new KeyCombination.Modifier[0]), 
            () -> {
                // Enter is accepted only while Select is enabled, that is, while a client is
                // selected.
                if (!selectBtn.isDisabled()) {
                    dialog.setResult(clientListView.getSelectionModel().getSelectedItem());
                    dialog.close();
                }
            }
        );
        
        // إعطاء التركيز لحقل البحث عند فتح المربع
        javafx.application.Platform.runLater(() -> searchField.requestFocus());
        
        // عرض المربع والانتظار للنتيجة
        Optional<Client> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Same flow as selectClient, for lawsuits. It warns and returns null when none are loaded;
     * otherwise it shows a searchable list and returns the chosen lawsuit, or null on cancel.
     */
    private Lawsuit selectLawsuit() {
        logger.info("Showing lawsuit selection dialog");
        
        if (lawsuits.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "لا توجد قضايا", 
                "لا توجد قضايا مسجلة في النظام.\nالرجاء إضافة قضية أولاً من شاشة إدارة القضايا.");
            return null;
        }
        
        // إنشاء مربع حوار لاختيار القضية
        Dialog<Lawsuit> dialog = new Dialog<>();
        dialog.setTitle("اختيار قضية");
        dialog.setHeaderText("اختر القضية لإنشاء التقرير");
        dialog.initOwner(mainBorderPane.getScene().getWindow());
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        try {
            InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
            if (iconStream != null) {
                stage.getIcons().add(new Image(iconStream));
                iconStream.close();
            }
        } catch (Exception e) {
            logger.warn("Could not load dialog icon", e);
        }
        
        // إنشاء محتوى البحث
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(500);
        
        TextField searchField = new TextField();
        searchField.setPromptText("البحث عن قضية...");
        searchField.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
        
        ListView<Lawsuit> lawsuitListView = new ListView<>();
        lawsuitListView.setPrefHeight(300);
        lawsuitListView.setStyle("-fx-font-size: 14px;");
        // Each cell shows the case number, plus the court and the type when they are non-empty.
        lawsuitListView.setCellFactory(lv -> new ListCell<Lawsuit>() {
            @Override
            protected void updateItem(Lawsuit lawsuit, boolean empty) {
                super.updateItem(lawsuit, empty);
                if (empty || lawsuit == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    VBox cellContent = new VBox(5);
                    
                    // رقم القضية
                    Label numberLabel = new Label("رقم القضية: " + lawsuit.getCaseNumber());
                    numberLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
                    
                    // معلومات إضافية
                    HBox infoBox = new HBox(10);
                    if (lawsuit.getCourtName() != null && !lawsuit.getCourtName().isEmpty()) {
                        Label courtLabel = new Label("المحكمة: " + lawsuit.getCourtName());
                        courtLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
                        infoBox.getChildren().add(courtLabel);
                    }
                    
                    if (lawsuit.getCaseType() != null && !lawsuit.getCaseType().isEmpty()) {
                        Label typeLabel = new Label("النوع: " + lawsuit.getCaseType());
                        typeLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
                        infoBox.getChildren().add(typeLabel);
                    }
                    
                    cellContent.getChildren().addAll(numberLabel, infoBox);
                    setGraphic(cellContent);
                }
            }
        });
        
        // تعبئة القائمة بجميع القضايا
        lawsuitListView.setItems(FXCollections.observableArrayList(lawsuits));
        
        // تفعيل البحث
        searchField.textProperty().addListener((obs, oldValue, newValue) -> {
            // The filter checks each field for null, so a lawsuit with no court or type can still
            // match on its case number.
            if (newValue == null || newValue.trim().isEmpty()) {
                lawsuitListView.setItems(FXCollections.observableArrayList(lawsuits));
            } else {
                String searchText = newValue.toLowerCase().trim();
                ObservableList<Lawsuit> filteredList = FXCollections.observableArrayList(
                    lawsuits.stream()
                        .filter(lawsuit -> 
                            (lawsuit.getCaseNumber() != null && lawsuit.getCaseNumber().toLowerCase().contains(searchText)) ||
                            (lawsuit.getCourtName() != null && lawsuit.getCourtName().toLowerCase().contains(searchText)) ||
                            (lawsuit.getCaseType() != null && lawsuit.getCaseType().toLowerCase().contains(searchText))
                        )
                        .collect(Collectors.toList())
                );
                lawsuitListView.setItems(filteredList);
            }
        });
        
        // معلومات إضافية
        Label infoLabel = new Label("عدد القضايا: " + lawsuits.size());
        infoLabel.setStyle("-fx-text-fill: #666; -fx-font-size: 12px;");
        
        content.getChildren().addAll(
            new Label("البحث عن قضية:"),
            searchField,
            new Separator(),
            lawsuitListView,
            infoLabel
        );
        
        dialog.getDialogPane().setContent(content);
        
        // إضافة الأزرار
        ButtonType selectButton = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButton, cancelButton);
        
        // تعطيل زر الاختيار حتى يتم اختيار عنصر
        Button selectBtn = (Button) dialog.getDialogPane().lookupButton(selectButton);
        selectBtn.setDisable(true);
        
        lawsuitListView.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            selectBtn.setDisable(newValue == null);
        });
        
        // جعل double-click يختار العنصر
        lawsuitListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                Lawsuit selected = lawsuitListView.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    dialog.setResult(selected);
                    dialog.close();
                }
            }
        });
        
        // تحويل النتيجة
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == selectButton) {
                return lawsuitListView.getSelectionModel().getSelectedItem();
            }
            return null;
        });
        
        // إضافة تنسيق
        dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");
        
        // إضافة اختصارات لوحة المفاتيح
        dialog.getDialogPane().getScene().getAccelerators().put(
            new KeyCodeCombination(KeyCode.ENTER, new KeyCombination.Modifier[0]), 
            () -> {
                if (!selectBtn.isDisabled()) {
                    dialog.setResult(lawsuitListView.getSelectionModel().getSelectedItem());
                    dialog.close();
                }
            }
        );
        
        // إعطاء التركيز لحقل البحث عند فتح المربع
        javafx.application.Platform.runLater(() -> searchField.requestFocus());
        
        // عرض المربع والانتظار للنتيجة
        Optional<Lawsuit> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Asks for a start and an end date, prefilled with today and a week later, and returns them as
     * a two-element array. It returns null on cancel or when either picker is empty. The order of
     * the two dates is not checked here; generateSessionsReport checks it.
     */
    private LocalDate[] selectDateRange() {
        logger.info("Showing session date range dialog");
        
        // إنشاء مربع حوار مخصص لاختيار النطاق الزمني
        Dialog<LocalDate[]> dialog = new Dialog<>();
        dialog.setTitle("تحديد الفترة الزمنية");
        dialog.setHeaderText("اختر الفترة الزمنية للجلسات");
        dialog.initOwner(mainBorderPane.getScene().getWindow());
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        try {
            InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
            if (iconStream != null) {
                stage.getIcons().add(new Image(iconStream));
                iconStream.close();
            }
        } catch (Exception e) {
            logger.warn("Could not load dialog icon", e);
        }
        
        // إنشاء محتوى اختيار التاريخ
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(400);

        // حقل تاريخ البدء
        HijriDatePicker startDatePicker = new HijriDatePicker();
        startDatePicker.setPromptText("تاريخ البدء");
        startDatePicker.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
        startDatePicker.setValue(LocalDate.now());
        
        // حقل تاريخ الانتهاء (بعد أسبوع افتراضياً)
        HijriDatePicker endDatePicker = new HijriDatePicker();
        endDatePicker.setPromptText("تاريخ الانتهاء");
        endDatePicker.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");
        endDatePicker.setValue(LocalDate.now().plusDays(7));
        
        // تجميع المكونات
        content.getChildren().addAll(
            new Label("تاريخ البدء:"),
            startDatePicker,
            new Label("تاريخ الانتهاء:"),
            endDatePicker
        );
        
        dialog.getDialogPane().setContent(content);
        
        // إضافة الأزرار
        ButtonType createButton = new ButtonType("إنشاء التقرير", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(createButton, cancelButton);
        
        // تفعيل زر الإنشاء دائماً
        Button createBtn = (Button) dialog.getDialogPane().lookupButton(createButton);
        // Create is always enabled; empty pickers are handled by the converter returning null.
        createBtn.setDisable(false);
        
        // تحويل النتيجة
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == createButton) {
                LocalDate startDate = startDatePicker.getValue();
                LocalDate endDate = endDatePicker.getValue();
                if (startDate != null && endDate != null) {
                    return new LocalDate[] { startDate, endDate };
                }
            }
            return null;
        });
        
        // إضافة تنسيق
        dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");
        
        // عرض المربع والانتظار للنتيجة
        Optional<LocalDate[]> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Shows a scrollable modal view of one session and its lawsuit. The lawsuit is fetched on the
     * FX thread before the dialog opens, and a null result shows a note in place of the lawsuit
     * grid. The detailed-report button starts generation and closes the dialog, and generation
     * goes on in the executor after the dialog is gone.
     */
    private void showSessionDetails(JudicialSession session) {
        logger.info("Showing session details dialog for session ID: {}", session.getId());
        
        try {
            // تحميل بيانات القضية المرتبطة بالجلسة
            Lawsuit lawsuit = dataAccess.getLawsuitBySessionId(session.getId());
            
            // إنشاء مربع حوار تفاصيل الجلسة
            Dialog<Void> dialog = new Dialog<>();
            dialog.setTitle("تفاصيل الجلسة");
            dialog.setHeaderText("تفاصيل الجلسة رقم: " + session.getId());
            dialog.initOwner(mainBorderPane.getScene().getWindow());
            dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            
            Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
            try {
                InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
                if (iconStream != null) {
                    stage.getIcons().add(new Image(iconStream));
                    iconStream.close();
                }
            } catch (Exception e) {
                logger.warn("Could not load dialog icon", e);
            }
            
            // إنشاء محتوى المربع
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setFitToWidth(true);
            scrollPane.setPrefHeight(500);
            
            VBox content = new VBox(10);
            content.setPadding(new Insets(15));
            content.setPrefWidth(500);
            
            // قسم معلومات الجلسة
            Label sessionInfoTitle = new Label("معلومات الجلسة");
            sessionInfoTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
            
            GridPane sessionGrid = new GridPane();
            sessionGrid.setHgap(10);
            sessionGrid.setVgap(5);
            
            // The counter moves on after each call, so rows fill the grid in the order written. It
            // is reset to 0 for the lawsuit grid.
            int row = 0;
            addDetailRow(sessionGrid, row++, "رقم الجلسة:", String.valueOf(session.getId()));
            addDetailRow(sessionGrid, row++, "تاريخ الجلسة:", session.getSessionDate() != null ? session.getSessionDate().toString() : "-");
            addDetailRow(sessionGrid, row++, "نوع الجلسة:", session.getSummary());
            addDetailRow(sessionGrid, row++, "سكرتير الجلسة:", session.getSessionSecretary());
            addDetailRow(sessionGrid, row++, "تاريخ الجلسة القادمة:", session.getNextSessionDate() != null ? session.getNextSessionDate().toString() : "-");
            addDetailRow(sessionGrid, row++, "قرار الجلسة:", session.getDecision());
            addDetailRow(sessionGrid, row++, "قرار الجلسة السابقة:", session.getPreviousSessionDecision());
            addDetailRow(sessionGrid, row++, "ملاحظات:", session.getNotes());
            
            // قسم معلومات القضية
            Label lawsuitInfoTitle = new Label("معلومات القضية");
            lawsuitInfoTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
            
            GridPane lawsuitGrid = new GridPane();
            lawsuitGrid.setHgap(10);
            lawsuitGrid.setVgap(5);
            
            if (lawsuit != null) {
                row = 0;
                addDetailRow(lawsuitGrid, row++, "رقم القضية:", lawsuit.getCaseNumber());
                addDetailRow(lawsuitGrid, row++, "سنة القضية:", lawsuit.getCaseYear() != null ? String.valueOf(lawsuit.getCaseYear()) : "-");
                addDetailRow(lawsuitGrid, row++, "المحكمة:", lawsuit.getCourtName());
                addDetailRow(lawsuitGrid, row++, "نوع القضية:", lawsuit.getCaseType());
                addDetailRow(lawsuitGrid, row++, "موضوع القضية:", lawsuit.getCaseSubject());
                addDetailRow(lawsuitGrid, row++, "رقم ملف القضية:", lawsuit.getCaseFileNumber());
                addDetailRow(lawsuitGrid, row++, "رقم الدائرة:", lawsuit.getCircuitNumber());
                addDetailRow(lawsuitGrid, row++, "النيابة:", lawsuit.getCircuitName());
                addDetailRow(lawsuitGrid, row++, "القاضي:", lawsuit.getJudgeName());
                addDetailRow(lawsuitGrid, row++, "تاريخ قيد القضية:", lawsuit.getCaseRegistrationDate() != null ? lawsuit.getCaseRegistrationDate().toString() : "-");
                addDetailRow(lawsuitGrid, row++, "التصنيف:", lawsuit.getClassification());
                addDetailRow(lawsuitGrid, row++, "درجة الترافع:", lawsuit.getLitigationDegree());
            } else {
                lawsuitGrid.add(new Label("لا توجد معلومات عن القضية"), 0, 0);
            }
            
            // زر لإنشاء تقرير الجلسة
            HBox buttonBox = new HBox(10);
            buttonBox.setAlignment(Pos.CENTER_RIGHT);
            
            Button createReportButton = new Button("إنشاء تقرير مفصل");
            createReportButton.setOnAction(e -> {
                // إنشاء تقرير مفصل عن الجلسة والقضية
                generateDetailedSessionReport(session, lawsuit);
                dialog.close();
            });
            
            Button closeButton = new Button("إغلاق");
            closeButton.setOnAction(e -> dialog.close());
            
            buttonBox.getChildren().addAll(createReportButton, closeButton);
            
            // تجميع كل شيء
            content.getChildren().addAll(
                sessionInfoTitle,
                sessionGrid,
                new Separator(),
                lawsuitInfoTitle,
                lawsuitGrid,
                new Separator(),
                buttonBox
            );
            
            // إضافة المحتوى إلى نافذة التمرير
            scrollPane.setContent(content);
            
            dialog.getDialogPane().setContent(scrollPane);
            
            // إضافة زر الإغلاق
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            
            // عرض المربع
            dialog.showAndWait();
            
        } catch (Exception e) {
            logger.error("Error showing session details dialog", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء عرض تفاصيل الجلسة: " + e.getMessage());
        }
    }
    
    // دالة مساعدة لإضافة صف تفاصيل
    private void addDetailRow(GridPane grid, int row, String label, String value) {
        // Puts a bold label in column 0 and a wrapping value in column 1 of the given row; a null
        // value shows as a dash.
        Label labelNode = new Label(label);
        labelNode.setStyle("-fx-font-weight: bold;");
        
        Label valueNode = new Label(value != null ? value : "-");
        valueNode.setWrapText(true);
        
        grid.add(labelNode, 0, row);
        grid.add(valueNode, 1, row);
    }
    
    /**
     * Writes a PDF for one session and its lawsuit on the executor and adds a row for it at the
     * top of the table. The display name holds the session id and a yyyyMMdd_HHmm stamp, and the
     * date text uses dd-MM-yyyy. The client column shows the lawsuit's first client, or a fixed
     * label when the lawsuit or its client list is missing or empty.
     */
    private void generateDetailedSessionReport(JudicialSession session, Lawsuit lawsuit) {
        try {
            logger.info("Generating detailed session report for session ID: {}", session.getId());
            showProgressDialog("جاري إنشاء تقرير الجلسة المفصل...");
            
            executor.submit(() -> {
                try {
                    File reportFile = ClientReports.generateDetailedSessionReport(session, lawsuit);
                    
                    // تنسيق اسم التقرير
                    String reportFileName = "تقرير_جلسة_مفصل_" + session.getId() + "_" + 
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")) + ".pdf";
                    
                    // الحصول على اسم العميل من القضية إذا كانت متوفرة
                    String clientName = "جلسة مفصلة";
                    if (lawsuit != null && lawsuit.getClients() != null && !lawsuit.getClients().isEmpty()) {
                        clientName = lawsuit.getClients().get(0).getName();
                    }
                    
                    ReportItem reportItem = new ReportItem(
                        reportFileName,
                        clientName,
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                        "تقرير جلسة مفصل",
                        reportFile.getAbsolutePath(),
                        formatFileSize(reportFile.length())
                    );
                    
                    Platform.runLater(() -> {
                        closeProgressDialog();
                        
                        reportItems.add(0, reportItem);
                        reportsTable.refresh();
                        
                        showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير", 
                            "تم إنشاء تقرير الجلسة المفصل بنجاح\n" +
                            "رقم الجلسة: " + session.getId() + "\n" +
                            "مسار التقرير: " + reportFile.getAbsolutePath());
                    });
                    
                } catch (Exception ex) {
                    logger.error("Error generating detailed session report", ex);
                    Platform.runLater(() -> {
                        closeProgressDialog();
                        showAlert(Alert.AlertType.ERROR, "خطأ", 
                            "فشل في إنشاء تقرير الجلسة المفصل: " + ex.getMessage());
                    });
                }
            });
        } catch (Exception ex) {
            logger.error("Error in detailed session report generation", ex);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء إنشاء تقرير الجلسة المفصل: " + ex.getMessage());
        }
    }

    /**
     * Reloads the lawsuit by id with its clients, litigants and stages on the executor, writes its
     * PDF and adds a row at the top of the table. The display name is formatted from the case number, the
     * case year and today's date in yyyy-MM-dd.
     */
    private void generateLawsuitReport(Lawsuit lawsuit) {
        try {
            logger.info("Generating report for lawsuit: {}", lawsuit.getId());
            showProgressDialog("جاري إنشاء تقرير القضية: " + lawsuit.getCaseNumber());
            
            executor.submit(() -> {
                try {
                    // استخدام بيانات القضية الكاملة
                    Lawsuit fullLawsuitData = dataAccess.getLawsuitById(lawsuit.getId());
                    if (fullLawsuitData != null) {
                        fullLawsuitData.setClients(dataAccess.getClientsByLawsuitId(lawsuit.getId()));
                        fullLawsuitData.setLitigants(dataAccess.getLitigantsByLawsuitId(lawsuit.getId()));
                        fullLawsuitData.setStages(dataAccess.getLitigationStagesByLawsuitId(lawsuit.getId()));
                        File reportFile = ClientReports.generateLawsuitReport(fullLawsuitData);
                        
                        // تنسيق اسم ملف التقرير
                        String reportFileName = String.format("تقرير_قضية_%s_%d_بتاريخ_%s.pdf", 
                            fullLawsuitData.getCaseNumber(), 
                            fullLawsuitData.getCaseYear(),
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                        
                        // الحصول على اسم الموكل إذا كان للقضية موكل واحد فقط
                        String clientName = "عدة موكلين";
                        // A client name is shown only when the lawsuit has exactly one client;
                        // with none or several, the multiple-clients label stays. Example: two
                        // clients keep the label, while one client gives that client's name.
                        if (fullLawsuitData.getClients() != null && !fullLawsuitData.getClients().isEmpty()) {
                            if (fullLawsuitData.getClients().size() == 1) {
                                clientName = fullLawsuitData.getClients().get(0).getName();
                            }
                        }
                        
                        ReportItem reportItem = new ReportItem(
                            reportFileName,
                            clientName,
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
                            "تقرير قضية",
                            reportFile.getAbsolutePath(),
                            formatFileSize(reportFile.length())
                        );
                        
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            reportItems.add(0, reportItem);
                            reportsTable.refresh();
                            showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير", 
                                "تم إنشاء تقرير القضية بنجاح: " + fullLawsuitData.getCaseNumber() +
                                "\nمسار التقرير: " + reportFile.getAbsolutePath());
                        });
                    } else {
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            showAlert(Alert.AlertType.ERROR, "خطأ", 
                                "لم يتم العثور على بيانات القضية");
                        });
                    }
                } catch (Exception e) {
                    logger.error("Error generating lawsuit report", e);
                    Platform.runLater(() -> {
                        closeProgressDialog();
                        showAlert(Alert.AlertType.ERROR, "خطأ", 
                            "فشل في إنشاء التقرير: " + e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("Error in lawsuit report generation", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء إنشاء تقرير القضية: " + e.getMessage());
        }
    }

    /**
     * Gets a date range from the user and checks it, then on the executor fetches the sessions in
     * that range and writes a PDF. Equal start and end dates pass, because only a start after the
     * end is rejected. An empty result closes the progress window and reports that there are no
     * sessions, without writing a file. The row is built on the FX thread with a display name
     * holding both range dates and today's date.
     */
    private void generateSessionsReport() {
        try {
            logger.info("Generating sessions report for date range");
            
            // الحصول على نطاق التاريخ من المستخدم
            LocalDate[] dateRange = selectDateRange();
            // A null array means the dialog was cancelled or a picker was empty; the length check
            // turns away any other array shape.
            if (dateRange == null || dateRange.length != 2) {
                logger.info("User cancelled date range selection");
                return;
            }
            
            LocalDate startDate = dateRange[0];
            LocalDate endDate = dateRange[1];
            
            if (startDate.isAfter(endDate)) {
                showAlert(Alert.AlertType.WARNING, "تاريخ غير صحيح", 
                    "تاريخ البدء يجب أن يكون قبل تاريخ الانتهاء");
                return;
            }
            
            // عرض رسالة معالجة
            showProgressDialog("جاري إنشاء تقرير الجلسات من " + startDate + " إلى " + endDate);
            
            executor.submit(() -> {
                try {
                    // الحصول على الجلسات ضمن النطاق الزمني
                    List<JudicialSession> sessions = dataAccess.getSessionsByDateRange(startDate, endDate);
                    
                    if (sessions.isEmpty()) {
                        Platform.runLater(() -> {
                            closeProgressDialog();
                            showAlert(Alert.AlertType.INFORMATION, "لا توجد جلسات", 
                                "لا توجد جلسات في الفترة المحددة: من " + startDate + " إلى " + endDate);
                        });
                        return;
                    }
                    
                    // إنشاء التقرير
                    File reportFile = ClientReports.generateSessionsReport(sessions, startDate, endDate);
                    
                    Platform.runLater(() -> {
                        closeProgressDialog();
                        
                        // تنسيق اسم التقرير
                        String reportFileName = "تقرير_الجلسات_" + 
                            startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "_" + 
                            endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "_بتاريخ_" +
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".pdf";
                        
                        // The row's date text is today's date in d-M-yyyy, not the range, so
                        // sorting places the report by the day it was created.
                        ReportItem reportItem = new ReportItem(
                            reportFileName,
                            "كل الجلسات",
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
                            "تقرير جلسات",
                            reportFile.getAbsolutePath(),
                            formatFileSize(reportFile.length())
                        );
                        
                        reportItems.add(0, reportItem);
                        reportsTable.refresh();
                        
                        showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير", 
                            "تم إنشاء تقرير الجلسات بنجاح\n" +
                            "من: " + startDate + "\n" +
                            "إلى: " + endDate + "\n" +
                            "مسار التقرير: " + reportFile.getAbsolutePath());
                    });
                    
                } catch (Exception e) {
                    logger.error("Error generating sessions report", e);
                    Platform.runLater(() -> {
                        closeProgressDialog();
                        showAlert(Alert.AlertType.ERROR, "خطأ", 
                            "فشل في إنشاء تقرير الجلسات: " + e.getMessage());
                    });
                }
            });
            
        } catch (Exception e) {
            logger.error("Error in sessions report generation", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء إنشاء تقرير الجلسات: " + e.getMessage());
        }
    }
    
        /**
         * Like generateSessionsReport, but for the range from selectScheduleDateRange. On the
         * executor it loads judicial sessions, administrative tasks, investigation sessions and
         * execution procedures for the range and passes all four to
         * ClientReports.createScheduleReport. There is no empty check, so a report is written even
         * when every list is empty. The success alert shows the count of each kind.
         */
        private void generateWeeklyScheduleReport() {
        try {
            logger.info("Generating weekly schedule report");
            
            // الحصول على نطاق التاريخ من المستخدم
            LocalDate[] dateRange = selectScheduleDateRange();
            if (dateRange == null || dateRange.length != 2) {
                logger.info("User cancelled date range selection");
                return;
            }
            
            LocalDate startDate = dateRange[0];
            LocalDate endDate = dateRange[1];
            
            // selectScheduleDateRange always builds the end from a duration of at least one day,
            // so the end is never before the start; this check repeats the guard used for the
            // other range dialog.
            if (startDate.isAfter(endDate)) {
                showAlert(Alert.AlertType.WARNING, "تاريخ غير صحيح", 
                    "تاريخ البدء يجب أن يكون قبل تاريخ الانتهاء");
                return;
            }
            
            // عرض رسالة معالجة
            showProgressDialog("جاري إنشاء تقرير المواعيد من " + startDate + " إلى " + endDate);
        
        // All four reads and the file write happen in one task, so a failure in any of them ends
        // in the catch below and no row is added.
        executor.submit(() -> {
            try {
                    // الحصول على الجلسات القضائية
                    List<JudicialSession> judicialSessions = dataAccess.getSessionsByDateRange(startDate, endDate);
                    
                    // الحصول على المهام الإدارية في النطاق الزمني
                    List adminTasks = dataAccess.getAdministrativeTasksInPeriod(startDate, endDate);
                    
                    // الحصول على جلسات التحقيق
                    List investigationSessions = 
                        dataAccess.getProsecutionInvestigationsInPeriod(startDate, endDate);
                    
                    // الحصول على طلبات التنفيذ
                    List executionProcedures = 
                        dataAccess.getExecutionProceduresInPeriod(startDate, endDate);
                    
                    // إنشاء التقرير
                    File reportFile = ClientReports.createScheduleReport(    
                        judicialSessions, 
                        adminTasks, 
                        investigationSessions, 
                        executionProcedures, 
                        startDate, 
                        endDate
                    );
                
                // The four lists are used here only for their sizes in the message; the file has
                // already been written by this point.
                Platform.runLater(() -> {
                    closeProgressDialog();
                    
                    // تنسيق اسم التقرير
                        String reportFileName = "تقرير_المواعيد_" + 
                            startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "_" + 
                            endDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "_بتاريخ_" +
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".pdf";
                    
                    ReportItem reportItem = new ReportItem(
                        reportFileName,
                            "مواعيد شاملة",
                        LocalDateTime.now().format(DateTimeFormatter.ofPattern("d-M-yyyy")),
                            "تقرير مواعيد",
                        reportFile.getAbsolutePath(),
                        formatFileSize(reportFile.length())
                    );
                    
                    reportItems.add(0, reportItem);
                    reportsTable.refresh();
                    
                    showAlert(Alert.AlertType.INFORMATION, "تم إنشاء التقرير", 
                            "تم إنشاء تقرير المواعيد الشامل بنجاح\n" +
                            "من: " + startDate + "\n" +
                            "إلى: " + endDate + "\n" +
                            "عدد الجلسات القضائية: " + judicialSessions.size() + "\n" +
                            "عدد جلسات التحقيق: " + investigationSessions.size() + "\n" +
                            "عدد طلبات التنفيذ: " + executionProcedures.size() + "\n" +
                            "عدد المهام الإدارية: " + adminTasks.size() + "\n" +
                        "مسار التقرير: " + reportFile.getAbsolutePath());
                });
                
            } catch (Exception e) {
                    logger.error("Error generating weekly schedule report", e);
                Platform.runLater(() -> {
                    closeProgressDialog();
                    showAlert(Alert.AlertType.ERROR, "خطأ", 
                        "فشل في إنشاء التقرير: " + e.getMessage());
                });
            }
        });
            
        } catch (Exception e) {
            logger.error("Error in weekly schedule report generation", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", 
                "حدث خطأ أثناء إنشاء تقرير المواعيد: " + e.getMessage());
        }
    }

    /**
     * Asks for a start date and a duration, and returns the start and the inclusive end as a
     * two-element array, or null. Quick buttons set the start to today, tomorrow or the next
     * Saturday, and a label previews the end date as the inputs change. The converter checks
     * again: a missing start, or a custom duration that is not a whole number from 1 to 365, posts
     * a warning and returns null. The dialog then closes with no result, and the caller treats
     * that as a cancel.
     */
    private LocalDate[] selectScheduleDateRange() {
        logger.info("Showing schedule date range dialog");
        
        Dialog<LocalDate[]> dialog = new Dialog<>();
        dialog.setTitle("اختيار الفترة الزمنية");
        dialog.setHeaderText("اختر الفترة الزمنية لتقرير المواعيد");
        dialog.initOwner(mainBorderPane.getScene().getWindow());
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        try {
            InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/reports.png");
            if (iconStream != null) {
                stage.getIcons().add(new Image(iconStream));
                iconStream.close();
            }
        } catch (Exception e) {
            logger.warn("Could not load dialog icon", e);
        }
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(450);
        
        // إضافة حقل تاريخ البداية مع زر اليوم
        Label startDateLabel = new Label("تاريخ البداية:");
        startDateLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        
        HijriDatePicker startDatePicker = new HijriDatePicker();
        startDatePicker.setPromptText("اختر تاريخ البداية");
        startDatePicker.setStyle("-fx-font-size: 14px;");
        startDatePicker.setValue(LocalDate.now()); // تعيين تاريخ اليوم كقيمة افتراضية
        
        // إضافة أزرار سريعة للتواريخ الهامة
        HBox quickButton = new HBox(10);
        quickButton.setAlignment(Pos.CENTER_RIGHT);
        
        Button todayButton = new Button("اليوم");
        Button tomorrowButton = new Button("غداً");
        Button nextWeekButton = new Button("السبت القادم");
        
        todayButton.setOnAction(e -> startDatePicker.setValue(LocalDate.now()));
        tomorrowButton.setOnAction(e -> startDatePicker.setValue(LocalDate.now().plusDays(1)));
        // getWeekEnd never returns the given day itself, so on a Saturday this button moves the
        // start a full week ahead.
        nextWeekButton.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            LocalDate saturday = getWeekEnd(today);
            startDatePicker.setValue(saturday);
        });
        
        quickButton.getChildren().addAll(todayButton, tomorrowButton, nextWeekButton);
        
        // إضافة حقل المدة
        Label durationLabel = new Label("المدة:");
        durationLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        
        RadioButton oneWeekRadio = new RadioButton("أسبوع واحد (7 أيام)");
        RadioButton twoWeeksRadio = new RadioButton("أسبوعين (14 يوم)");
        RadioButton threeWeeksRadio = new RadioButton("ثلاثة أسابيع (21 يوم)");
        RadioButton oneMonthRadio = new RadioButton("شهر واحد (30 يوم)");
        RadioButton customRadio = new RadioButton("مدة مخصصة");
        
        ToggleGroup durationGroup = new ToggleGroup();
        oneWeekRadio.setToggleGroup(durationGroup);
        twoWeeksRadio.setToggleGroup(durationGroup);
        threeWeeksRadio.setToggleGroup(durationGroup);
        oneMonthRadio.setToggleGroup(durationGroup);
        customRadio.setToggleGroup(durationGroup);
        
        oneWeekRadio.setSelected(true);
        
        // حقل المدة المخصصة
        HBox customDurationBox = new HBox(10);
        customDurationBox.setAlignment(Pos.CENTER_RIGHT);
        
        TextField durationField = new TextField();
        durationField.setPromptText("أدخل عدد الأيام");
        durationField.setPrefWidth(100);
        durationField.setDisable(true);
        
        Label durationValLabel = new Label("عدد الأيام:");
        
        customDurationBox.getChildren().addAll(durationField, durationValLabel);
        
        // The custom field can be edited only while its radio is selected. When the radio is
        // deselected, the text stays but is ignored.
        customRadio.selectedProperty().addListener((obs, oldVal, newVal) -> {
            durationField.setDisable(!newVal);
            if (newVal) durationField.requestFocus();
        });
        
        // معلومات عن تاريخ الانتهاء
        Label endDateLabel = new Label("تاريخ الانتهاء:");
        endDateLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        
        Label endDateValueLabel = new Label();
        endDateValueLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #0066cc; -fx-font-weight: bold;");
        
        // تحديث تاريخ الانتهاء
        Runnable updateEndDate = () -> {
            // Recomputes the preview from the current start and duration. Custom text that is not
            // a number counts as 7 days here, while the converter rejects such text. With no start
            // date, the label keeps its last text.
            LocalDate startDate = startDatePicker.getValue();
            if (startDate != null) {
                int days = 7; // القيمة الافتراضية (أسبوع)
                
                if (twoWeeksRadio.isSelected()) days = 14;
                else if (threeWeeksRadio.isSelected()) days = 21;
                else if (oneMonthRadio.isSelected()) days = 30;
                else if (customRadio.isSelected()) {
                    try {
                        days = Integer.parseInt(durationField.getText().trim());
                    } catch (NumberFormatException ex) {
                        days = 7; // استخدام القيمة الافتراضية في حالة الخطأ
                    }
                }
                
                // The end is inclusive: 7 days gives the start plus 6, so a Monday start ends on
                // the following Sunday, and 30 days gives the start plus 29.
                LocalDate endDate = startDate.plusDays(days - 1);
                endDateValueLabel.setText(endDate.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            }
        };
        
        // مستمعات التحديث
        startDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
        // Selecting one radio fires both the newly selected and the deselected one, so the preview
        // updates twice. Choosing the custom radio is covered too, because it deselects another
        // radio that has a listener.
        oneWeekRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
        twoWeeksRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
        threeWeeksRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
        oneMonthRadio.selectedProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
        // Typing in the custom field updates the preview on every keystroke.
        durationField.textProperty().addListener((obs, oldVal, newVal) -> updateEndDate.run());
        
        // تحديث أولي
        updateEndDate.run();
        
        // تجميع المكونات
        content.getChildren().addAll(
            startDateLabel, 
            startDatePicker,
            quickButton,
            new Separator(),
            durationLabel,
            oneWeekRadio,
            twoWeeksRadio,
            threeWeeksRadio,
            oneMonthRadio,
            customRadio,
            customDurationBox,
            new Separator(),
            endDateLabel,
            endDateValueLabel
        );
        
        dialog.getDialogPane().setContent(content);
        
        // إضافة الأزرار
        ButtonType createButton = new ButtonType("إنشاء", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(createButton, cancelButton);
        
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == createButton) {
                LocalDate startDate = startDatePicker.getValue();
                
                if (startDate == null) {
                    javafx.application.Platform.runLater(() -> 
                        showAlert(Alert.AlertType.WARNING, "تاريخ غير صحيح", "الرجاء اختيار تاريخ البداية"));
                    return null;
                }
                
                int days = 7; // الافتراضي
                
                if (twoWeeksRadio.isSelected()) days = 14;
                else if (threeWeeksRadio.isSelected()) days = 21;
                else if (oneMonthRadio.isSelected()) days = 30;
                else if (customRadio.isSelected()) {
                    try {
                        days = Integer.parseInt(durationField.getText().trim());
                        // Only custom durations are range-checked here; the fixed choices are
                        // always 7, 14, 21 or 30 days.
                        if (days <= 0 || days > 365) {
                            // The warning is posted with runLater, so it opens after the converter
                            // returns and the dialog has closed.
                            javafx.application.Platform.runLater(() -> 
                                showAlert(Alert.AlertType.WARNING, "قيمة غير صحيحة", "الرجاء إدخال عدد أيام بين 1 و 365"));
                            return null;
                        }
                    } catch (NumberFormatException e) {
                        javafx.application.Platform.runLater(() -> 
                            showAlert(Alert.AlertType.WARNING, "قيمة غير صحيحة", "الرجاء إدخال رقم صحيح"));
                        return null;
                    }
                }
                
                LocalDate endDate = startDate.plusDays(days - 1);
                
                return new LocalDate[] { startDate, endDate };
            }
            return null;
        });
        
        dialog.getDialogPane().setStyle("-fx-font-family: 'Tahoma'; -fx-font-size: 14px;");
        
        return dialog.showAndWait().orElse(null);
    }
    
    // دالة مساعدة للحصول على السبت القادم
    private LocalDate getWeekEnd(LocalDate date) {
        // Returns the next Saturday strictly after the given date, using ISO day numbers where
        // Monday is 1 and Saturday is 6. Weekdays add 6 minus their number; for example, Wednesday
        // (3) adds 3. Sunday adds 6 and Saturday adds a full 7, so the result is always 1 to 7
        // days ahead.
        int dayOfWeek = date.getDayOfWeek().getValue(); // 1 = يوم الاثنين, 7 = يوم الأحد
        int daysUntilSaturday;
        
        if (dayOfWeek == 6) { // إذا كان اليوم السبت
            daysUntilSaturday = 7; // أخذ السبت القادم
        } else if (dayOfWeek == 7) { // إذا كان اليوم الأحد
            daysUntilSaturday = 6; // أخذ السبت القادم
        } else { // لأي يوم آخر
            daysUntilSaturday = 6 - dayOfWeek; // الوصول للسبت القادم
        }
        
        return date.plusDays(daysUntilSaturday);
    }
}
