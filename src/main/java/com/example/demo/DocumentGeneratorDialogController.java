/*
 * Opens a modal window where the user picks a document kind, fills its template with data from the
 * matter, client and firm, edits the result in a rich editor, and then exports it to PDF or
 * previews it. showDialog creates the controller, sets its fields, calls buildUi and blocks until
 * the window closes. Choosing a template builds placeholders and renders HTML on a background
 * thread, then hands the result back to the FX thread, where requestCounter drops stale results.
 * Export also runs in the background and then offers to open the PDF or its folder. The static
 * preview method highlights unfilled placeholders in a WebView that has printing and navigation.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.DocumentTemplates;
import com.example.demo.utilities.LegalDocumentTemplates;
import com.example.demo.utilities.LegalDocumentTemplates.DocumentKind;
import com.example.demo.utilities.RichLegalEditor;
import com.example.demo.utilities.ExternalBrowserHelper;

import java.awt.Desktop;
import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * نافذة صياغة وإنشاء المستندات القانونية وحفظها كملفات PDF
 */
public class DocumentGeneratorDialogController {

    /**
     * Shared by the static entry points and the instance methods, so failures from every path go
     * to one logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DocumentGeneratorDialogController.class);

    /**
     * Assigned only by buildUi, and the Scene in showDialog is created from it, so it must be set
     * before that point.
     */
    private VBox rootBox;
    private Stage dialogStage;
    /**
     * matter, client and firm are passed unchanged to LegalDocumentTemplates.buildPlaceholders;
     * exportPdf also reads client and matter and tolerates either being null.
     */
    private Lawsuit matter;
    private Client client;
    private LegalCase firm;
    /**
     * Set to a new DatabaseFacade for every dialog in showDialog and passed to placeholder
     * building.
     */
    private DataAccess dao;

    /**
     * Its selected value drives loadTemplate, the default PDF file name and the preview window
     * title.
     */
    private ComboBox<DocumentKind> templateCombo;
    /**
     * Disposed in the stage's onHidden handler, so it is released however the window is closed.
     */
    private RichLegalEditor htmlEditor;
    private Label statusLabel;
    private Button exportPdfButton;
    private Button previewButton;
    
    /**
     * Incremented for each template load, and only the load whose id still equals it may update
     * the editor. Example: the user picks kind A (id 1) and then kind B (id 2); if A finishes
     * rendering last, its check sees 1 != 2 and discards it. The increment and the check both run
     * on the FX application thread.
     */
    private int requestCounter = 0;

    /**
     * عرض نافذة معالج صياغة المستندات
     */
    public static void showDialog(Stage ownerStage, Lawsuit matter, Client client, LegalCase firm) {
        // Any setup failure, including one inside buildUi, is caught below and shown as an error
        // alert instead of reaching the caller.
        try {
            DocumentGeneratorDialogController controller = new DocumentGeneratorDialogController();
            controller.matter = matter;
            controller.client = client;
            controller.firm = firm;
            controller.dao = new DatabaseFacade();

            Stage stage = new Stage();
            // WINDOW_MODAL blocks input only to the owner window, not to the rest of the
            // application.
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(ownerStage);
            stage.setTitle("📄 معالج صياغة المستندات القانونية");
            stage.setResizable(true);

            controller.dialogStage = stage;
            // Must run before the Scene is created on the next line, because the Scene is built
            // from rootBox and buildUi is what assigns it.
            controller.buildUi();

            javafx.scene.Scene scene = new javafx.scene.Scene(controller.rootBox, 950, 720);
            try {
                // Class.getResource resolves these paths relative to the class's package and
                // returns null if a file is missing; toExternalForm then throws, and the catch
                // lets the dialog open without those styles.
                scene.getStylesheets().addAll(
                        controller.getClass().getResource("css/app.css").toExternalForm(),
                        controller.getClass().getResource("css/domain/documents.css").toExternalForm()
                );
            } catch (Exception cssErr) {
                LOG.warn("Could not load stylesheets for DocumentGeneratorDialog: {}", cssErr.getMessage());
            }
            stage.setScene(scene);
            // Runs whether the window is closed with the close button or with the window controls.
            stage.setOnHidden(e -> {
                if (controller.htmlEditor != null) {
                    controller.htmlEditor.dispose();
                }
            });

            // Blocks the caller until the dialog closes; the async work started inside still posts
            // its updates through Platform.runLater.
            stage.showAndWait();

        } catch (Exception ex) {
            LOG.error("Failed to show DocumentGeneratorDialog", ex);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ في فتح النافذة");
            alert.setHeaderText("حدث خطأ أثناء تشغيل معالج المستندات");
            alert.setContentText(ex.getMessage());
            alert.showAndWait();
        }
    }

    private void buildUi() {
        rootBox = new VBox();
        // Right-to-left orientation is inherited by every child node added below.
        rootBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        rootBox.getStyleClass().add("main-border-pane");

        // Header Section
        VBox headerBox = new VBox(5);
        headerBox.getStyleClass().add("header-bar-unified");

        Label headerTitle = new Label("📄 صياغة وتوليد المستندات القانونية");
        headerTitle.setTextFill(Color.WHITE);
        headerTitle.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));

        Label headerSubtitle = new Label("اختر نموذجاً قانونياً من القائمة، وقم بتخصيصه، ثم قم بتصديره إلى صيغة PDF.");
        headerSubtitle.setTextFill(Color.web("#cbd5e1"));
        headerSubtitle.setFont(Font.font("Segoe UI", FontWeight.NORMAL, 12));

        headerBox.getChildren().addAll(headerTitle, headerSubtitle);

        // Toolbar & Template Selector
        HBox toolbarBox = new HBox(15);
        toolbarBox.setAlignment(Pos.CENTER_RIGHT);
        toolbarBox.setPadding(new Insets(12, 20, 12, 20));
        toolbarBox.setStyle("-fx-background-color: -bg-elevated; -fx-border-color: -border-default; -fx-border-width: 0 0 1 0;");

        Label selectLabel = new Label("نموذج المستند:");
        selectLabel.getStyleClass().add("field-label");

        templateCombo = new ComboBox<>();
        templateCombo.getItems().addAll(DocumentKind.values());
        templateCombo.setPromptText("اختر نموذج مستند للبدء...");
        templateCombo.setPrefWidth(280);
        templateCombo.getStyleClass().add("combo-box-unified");

        Button placeholderHelpButton = new Button("ℹ️ المتغيرات المدعومة");
        placeholderHelpButton.setStyle("-fx-background-color: transparent; -fx-text-fill: -primary-color; -fx-font-size: 13px; -fx-cursor: hand; -fx-underline: true; -fx-font-weight: bold;");
        placeholderHelpButton.setOnAction(e -> showVariablesDialog());

        toolbarBox.getChildren().addAll(placeholderHelpButton, templateCombo, selectLabel);

        // Central rich text editor
        htmlEditor = new RichLegalEditor();
        htmlEditor.setPrefHeight(500);
        VBox.setVgrow(htmlEditor, Priority.ALWAYS);
        htmlEditor.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        htmlEditor.getStyleClass().add("html-editor");
        // The editor and both action buttons stay disabled until a template load succeeds, so
        // export and preview never run on an empty editor.
        htmlEditor.setDisable(true); // Initially disabled until template selected

        // Bottom Toolbar
        BorderPane bottomPane = new BorderPane();
        bottomPane.getStyleClass().add("bottom-actions-bar");

        statusLabel = new Label("الرجاء اختيار نموذج مستند للبدء...");
        statusLabel.getStyleClass().add("status-text-unified");
        statusLabel.setAlignment(Pos.CENTER_LEFT);
        bottomPane.setLeft(statusLabel);

        // Control buttons
        HBox buttonsBox = new HBox(10);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);

        // Export to PDF Button (Dark Blue accent)
        exportPdfButton = new Button("📄 تصدير كـ PDF");
        applyAccentStyle(exportPdfButton, "#1e3a8a", "#2563eb");
        // Enabled only by the success branch of loadTemplate; a failed load disables it again.
        exportPdfButton.setDisable(true);
        exportPdfButton.setOnAction(e -> exportPdf());

        // Preview Button
        previewButton = new Button("👁️ معاينة المستند");
        previewButton.getStyleClass().addAll("btn-unified", "btn-secondary-outline");
        previewButton.setDisable(true);
        previewButton.setOnAction(e -> previewDocument());

        Button closeButton = new Button("❌ إغلاق");
        applySecondaryStyle(closeButton);
        // Closing the stage fires the onHidden handler set in showDialog, which disposes the
        // editor.
        closeButton.setOnAction(e -> dialogStage.close());

        buttonsBox.getChildren().addAll(closeButton, previewButton, exportPdfButton);
        bottomPane.setRight(buttonsBox);

        // Assemble components
        rootBox.getChildren().addAll(headerBox, toolbarBox, htmlEditor, bottomPane);

        // Handler: when user selects a document type
        templateCombo.setOnAction(e -> loadTemplate());
    }

    /**
     * Each hover change replaces the whole inline style, so the hover string repeats every
     * property, and any other setStyle call on the button is overwritten on the next mouse enter
     * or exit.
     */
    private void applyAccentStyle(Button btn, String baseColor, String hoverColor) {
        btn.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px;", baseColor));
        btn.setOnMouseEntered(e -> btn.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px;", hoverColor)));
        btn.setOnMouseExited(e -> btn.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px;", baseColor)));
    }

    /**
     * Same whole-style swap as applyAccentStyle, with fixed colours and a border that changes
     * colour on hover.
     */
    private void applySecondaryStyle(Button btn) {
        btn.setStyle("-fx-background-color: #f3f4f6; -fx-text-fill: #1f2937; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-border-color: #d1d5db; -fx-border-width: 1px;");
        btn.setOnMouseEntered(e -> btn.setStyle("-fx-background-color: #e5e7eb; -fx-text-fill: #1f2937; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-border-color: #cbd5e1; -fx-border-width: 1px;"));
        btn.setOnMouseExited(e -> btn.setStyle("-fx-background-color: #f3f4f6; -fx-text-fill: #1f2937; -fx-font-weight: bold; -fx-padding: 8px 16px; -fx-cursor: hand; -fx-background-radius: 4px; -fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-border-color: #d1d5db; -fx-border-width: 1px;"));
    }

    private void loadTemplate() {
        DocumentKind selectedKind = templateCombo.getValue();
        // The value is null when nothing is selected; returning early leaves the editor and
        // buttons as they are.
        if (selectedKind == null) return;

        statusLabel.setText("جاري تحميل النموذج ومعالجة البيانات الحالية...");
        statusLabel.setTextFill(Color.web("#1e3a8a"));

        // The counter is incremented before the task starts, and the captured copy identifies this
        // request when its result arrives.
        final int currentReqId = ++requestCounter;

        // runAsync uses the common ForkJoinPool, so the dao lookups inside buildPlaceholders and
        // the rendering both run off the FX thread.
        CompletableFuture.runAsync(() -> {
            try {
                // 1. Build placeholders from the current domain data
                Map<String, String> placeholders = LegalDocumentTemplates.buildPlaceholders(matter, client, firm, dao);

                // 2. Render the selected template with those placeholders
                String finalHtml = DocumentTemplates.renderDocument(selectedKind, placeholders);

                // Node updates must happen on the FX application thread, so the result is posted
                // back instead of being applied here.
                Platform.runLater(() -> {
                    // Ignore results of an outdated request after a quick template switch
                    if (currentReqId != requestCounter) {
                        LOG.info("تجاهل قالب قديم بعد تبديل سريع");
                        return;
                    }
                    htmlEditor.setHtmlText(finalHtml);
                    htmlEditor.setDisable(false);
                    exportPdfButton.setDisable(false);
                    previewButton.setDisable(false);
                    statusLabel.setText("تم تحميل النموذج بنجاح. يمكنك تعديل المحتوى في المحرر أدناه.");
                    statusLabel.setTextFill(Color.web("#10b981"));
                });
                
            } catch (Exception ex) {
                LOG.error("Error loading template: ", ex);
                Platform.runLater(() -> {
                    if (currentReqId != requestCounter) {
                        return;
                    }
                    htmlEditor.setDisable(true);
                    exportPdfButton.setDisable(true);
                    previewButton.setDisable(true);
                    statusLabel.setText("فشل في تحميل النموذج: " + ex.getMessage());
                    statusLabel.setTextFill(Color.web("#ef4444"));
                });
            }
        });
    }

    /**
     * Reads the edited HTML on the FX thread before going async, so the background task works on a
     * fixed string.
     */
    private void exportPdf() {
        // Read current contents from the editor
        String htmlContent = htmlEditor.getHtmlText();

        // Build the default PDF name
        DocumentKind kind = templateCombo.getValue();
        // The name is the kind's display name, or a fallback word when no kind is selected, then
        // "_" and the client name. The client field is preferred over matter.getClient(). Example:
        // display name "X" and client name "Y" give "X_Y".
        String baseFileName = (kind != null) ? kind.getDisplayName() : "مستند";
        if (client != null) {
            baseFileName += "_" + client.getName();
        } else if (matter != null && matter.getClient() != null) {
            baseFileName += "_" + matter.getClient().getName();
        }

        statusLabel.setText("جاري إنشاء ملف PDF وتخزينه...");
        statusLabel.setTextFill(Color.web("#1e3a8a"));

        final String finalBaseFileName = baseFileName;

        // Any exception from generatePdf is wrapped in a RuntimeException here. The future then
        // completes with a CompletionException around it, which is what exceptionally receives.
        CompletableFuture.supplyAsync(() -> {
            try {
                return DocumentTemplates.generatePdf(htmlContent, finalBaseFileName);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }).thenAccept(pdfFile -> {
            // thenAccept runs on the pool thread that finished the task, so the status label and
            // alert are posted back to the FX thread.
            Platform.runLater(() -> {
                statusLabel.setText("تم توليد ملف PDF بنجاح!");
                statusLabel.setTextFill(Color.web("#10b981"));

                // Blocks inside this runLater callback until the user dismisses the success alert.
                showExportSuccess(pdfFile);
            });
        }).exceptionally(ex -> {
            Platform.runLater(() -> {
                LOG.error("Failed to generate PDF: ", ex);
                // ex is the CompletionException, so getCause() is the RuntimeException built
                // above. Its message is the original exception's toString, meaning its class name
                // followed by its message.
                String errMsg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                statusLabel.setText("فشل توليد ملف PDF: " + errMsg);
                statusLabel.setTextFill(Color.web("#ef4444"));

                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("خطأ في التصدير");
                alert.setHeaderText("فشل في توليد ملف PDF");
                alert.setContentText("حدث خطأ أثناء محاولة توليد المستند: " + errMsg);
                alert.showAndWait();
            });
            // Returning null completes the chain normally once the error has been reported.
            return null;
        });
    }

    /**
     * The alert blocks until a choice is made; each choice then opens the PDF or its parent folder
     * with the system's default handler.
     */
    private void showExportSuccess(File pdfFile) {
        Alert successAlert = new Alert(Alert.AlertType.CONFIRMATION);
        successAlert.setTitle("تم التصدير بنجاح");
        successAlert.setHeaderText("تم تصدير المستند بنجاح!");
        successAlert.setContentText("اسم الملف: " + pdfFile.getName() + "\n\nما الذي تود فعله الآن؟");

        ButtonType openFileButton = new ButtonType("📄 فتح المستند");
        ButtonType openDirButton = new ButtonType("📂 فتح المجلد");
        // A CANCEL_CLOSE button lets the window's close control dismiss the alert, and the result
        // then reports this button, which takes no action.
        ButtonType closeButton = new ButtonType("✔️ موافق", ButtonBar.ButtonData.CANCEL_CLOSE);

        successAlert.getButtonTypes().setAll(openFileButton, openDirButton, closeButton);

        Optional<ButtonType> result = successAlert.showAndWait();
        if (result.isPresent()) {
            // Identity comparison works because the result is one of the ButtonType objects
            // created just above.
            if (result.get() == openFileButton) {
                try {
                    // Desktop.getDesktop throws on platforms without desktop support, and open
                    // throws if no application is associated; both reach the catch and show an
                    // error alert.
                    Desktop.getDesktop().open(pdfFile);
                } catch (Exception ex) {
                    LOG.error("Failed to open file: ", ex);
                    showError("فشل فتح الملف", "تعذر فتح الملف باستخدام البرنامج الافتراضي.");
                }
            } else if (result.get() == openDirButton) {
                try {
                    // getParentFile returns null when the path has no parent; Desktop.open then
                    // throws NullPointerException, which the catch turns into the folder error
                    // alert.
                    Desktop.getDesktop().open(pdfFile.getParentFile());
                } catch (Exception ex) {
                    LOG.error("Failed to open folder: ", ex);
                    showError("فشل فتح المجلد", "تعذر فتح المجلد.");
                }
            }
        }
    }

    private void showError(String header, String content) {
        Alert err = new Alert(Alert.AlertType.ERROR);
        err.setTitle("خطأ");
        err.setHeaderText(header);
        err.setContentText(content);
        err.showAndWait();
    }

    /**
     * Lists every supported placeholder from LegalDocumentTemplates.placeholderLabels.
     * APPLICATION_MODAL blocks all application windows until the list is closed.
     */
    private void showVariablesDialog() {
        Stage varStage = new Stage();
        varStage.initModality(Modality.APPLICATION_MODAL);
        varStage.initOwner(dialogStage);
        varStage.setTitle("المتغيرات المدعومة للدمج التلقائي");
        varStage.setResizable(true);

        VBox varBox = new VBox(15);
        varBox.setPadding(new Insets(20));
        varBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        varBox.setStyle("-fx-background-color: #ffffff;");

        Label title = new Label("ℹ️ المتغيرات التي يمكنك استخدامها داخل المستند:");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
        title.setTextFill(Color.web("#1e3a8a"));

        TableView<java.util.Map.Entry<String, String>> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px;");

        TableColumn<java.util.Map.Entry<String, String>, String> placeholderCol = new TableColumn<>("المتغير (Placeholder)");
        // Each map key is shown in the syntax that the preview regex detects; a key "x" is
        // displayed as "${x}".
        placeholderCol.setCellValueFactory(cd -> new SimpleStringProperty("${" + cd.getValue().getKey() + "}"));
        placeholderCol.setPrefWidth(200);

        TableColumn<java.util.Map.Entry<String, String>, String> descCol = new TableColumn<>("الوصف باللغة العربية");
        descCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getValue()));
        descCol.setPrefWidth(300);

        table.getColumns().addAll(placeholderCol, descCol);
        // Rows follow the iteration order of the map returned by placeholderLabels.
        table.getItems().addAll(LegalDocumentTemplates.placeholderLabels().entrySet());

        Button closeBtn = new Button("✔️ إغلاق");
        applySecondaryStyle(closeBtn);
        closeBtn.setOnAction(e -> varStage.close());

        HBox btnBox = new HBox(closeBtn);
        btnBox.setAlignment(Pos.CENTER_RIGHT);

        varBox.getChildren().addAll(title, table, btnBox);
        VBox.setVgrow(table, Priority.ALWAYS);

        Scene scene = new Scene(varBox, 550, 450);
        varStage.setScene(scene);
        varStage.showAndWait();
    }

    private void previewDocument() {
        String htmlContent = htmlEditor.getHtmlText();
        DocumentKind kind = templateCombo.getValue();
        // The fallback name is used only in the preview window title.
        String docName = (kind != null) ? kind.getDisplayName() : "مستند قانوني";
        
        // dialogStage becomes the preview's owner, and its scene's stylesheets are copied into the
        // preview window.
        showPreviewDialog(dialogStage, htmlContent, docName);
    }

    /**
     * Renders document html inside a WebView within a specialized Preview Stage,
     * highlighting any unfilled placeholders clearly using a warning style.
     */
    public static void showPreviewDialog(Stage ownerStage, String htmlContent, String documentName) {
        try {
            Stage previewStage = new Stage();
            previewStage.initModality(Modality.APPLICATION_MODAL);
            previewStage.initOwner(ownerStage);
            previewStage.setTitle("👁️ معاينة المستند وتدقيقه: " + documentName);
            previewStage.setResizable(true);

            VBox previewRoot = new VBox();
            previewRoot.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            previewRoot.setStyle("-fx-background-color: -bg-main;");

            // Add an elevating informative note bar at the top
            HBox noteBar = new HBox(10);
            noteBar.setAlignment(Pos.CENTER_LEFT);
            noteBar.setPadding(new Insets(10, 15, 10, 15));
            noteBar.setStyle("-fx-background-color: -bg-elevated; -fx-border-color: -border-default; -fx-border-width: 0 0 1 0;");
            
            Label noteLabel = new Label("💡 يتم تمييز الحقول الفارغة التي لم تُملأ باللون الأصفر لمساعدتك على إكمال المستند قبل الطباعة أو التصدير.");
            noteLabel.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 12px; -fx-text-fill: -text-secondary; -fx-font-weight: bold;");
            noteBar.getChildren().add(noteLabel);
            
            WebView previewWebView = new WebView();
            VBox.setVgrow(previewWebView, Priority.ALWAYS);
            
            // Remove editor highlight spans before highlighting remaining placeholder text fields
            String safeHtml = RichLegalEditor.stripHighlightSpans(htmlContent != null ? htmlContent : "");
            
            // Highlight unfilled placeholder variables such as `${...}`, underscores `___`, or dots `....`
            safeHtml = safeHtml.replaceAll("(\\$\\{[a-zA-Z0-9_\\u0600-\\u06FF]+\\}|_{3,}|\\.{4,})", "<span class='unfilled-placeholder-warning'>$0</span>");
            
            String finalHtml = safeHtml;
            // Inject warning stylings if not in source template
            if (!finalHtml.contains(".unfilled-placeholder-warning")) {
                String style = "<style>.unfilled-placeholder-warning { background-color: #fef08a !important; color: #854d0e !important; border: 1px dashed #ca8a04 !important; padding: 2px 6px !important; border-radius: 4px !important; font-weight: bold !important; display: inline-block !important; }</style>";
                // Placed before </head> when the HTML has one; otherwise the style tag is
                // prepended to the content.
                if (finalHtml.contains("</head>")) {
                    finalHtml = finalHtml.replace("</head>", style + "</head>");
                } else {
                    finalHtml = style + finalHtml;
                }
            }
            // An effectively final copy is needed so the reload lambda below can capture the same
            // HTML.
            final String previewHtml = finalHtml;
            
            previewWebView.getEngine().loadContent(previewHtml);
            com.example.demo.utilities.ExternalBrowserHelper.installLinkInterceptor(previewWebView);
            
            // Footer bar with print buttons
            BorderPane footer = new BorderPane();
            footer.setPadding(new Insets(12, 15, 12, 15));
            footer.setStyle("-fx-background-color: -bg-elevated; -fx-border-color: -border-default; -fx-border-width: 1 0 0 0;");
            
            Button printForPreviewBtn = new Button("🖨️ طباعة المستند");
            printForPreviewBtn.getStyleClass().addAll("btn-unified", "btn-primary-gradient");
            printForPreviewBtn.setOnAction(e -> {
                try {
                    PrinterJob job = PrinterJob.createPrinterJob();
                    // createPrinterJob returns null when no printer is available, and
                    // showPrintDialog returns false if the user cancels; the page is printed and
                    // the job ended only when both checks pass.
                    if (job != null && job.showPrintDialog(previewStage)) {
                        previewWebView.getEngine().print(job);
                        job.endJob();
                    }
                } catch (Exception ex) {
                    LOG.error("Failed to print from preview", ex);
                }
            });
            
            Button closeBtn = new Button("إغلاق المعاينة");
            closeBtn.getStyleClass().addAll("btn-unified", "btn-secondary-outline");
            closeBtn.setOnAction(e -> previewStage.close());

            // Navigation bar; its reload action restores the preview content
            HBox navBar = com.example.demo.utilities.ExternalBrowserHelper.createNavigationBar(previewWebView, () -> {
                previewWebView.getEngine().loadContent(previewHtml);
            });
            
            HBox leftControls = new HBox(12, closeBtn, navBar);
            leftControls.setAlignment(Pos.CENTER_LEFT);

            footer.setRight(printForPreviewBtn);
            footer.setLeft(leftControls);

            previewRoot.getChildren().addAll(noteBar, previewWebView, footer);

            Scene previewScene = new Scene(previewRoot, 850, 750);
            try {
                // The -bg-main and -bg-elevated lookups used above depend on these copied
                // stylesheets. A null owner or an owner without a scene throws here, and the catch
                // leaves the preview unstyled.
                previewScene.getStylesheets().addAll(ownerStage.getScene().getStylesheets());
            } catch (Exception cssE) {
                LOG.warn("Could not copy stylesheets to preview scene", cssE);
            }
            previewStage.setScene(previewScene);
            
            // Cleanup when dialog closes
            previewStage.setOnHidden(e -> {
                try {
                    // Loading a blank page when the window hides replaces the preview content in
                    // the engine.
                    previewWebView.getEngine().load("about:blank");
                } catch (Exception ignored) {}
            });

            previewStage.showAndWait();
        } catch (Exception ex) {
            // Failures are only logged here, unlike showDialog, which also shows an alert.
            LOG.error("Error showing preview dialog", ex);
        }
    }
}
