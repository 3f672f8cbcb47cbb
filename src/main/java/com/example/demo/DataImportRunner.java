/*
 * Runs a standalone JavaFX window that loads a sample SQL file into the application database and
 * can remove those sample clients again. start prepares paths and schema, builds the right-to-left
 * layout, and routes System.out and System.err into the read-only text area so that printed stack
 * traces show up there. Each button press disables both action buttons, runs its job on a new
 * background thread, and hands every result back to the FX thread with Platform.runLater. There a
 * dialog is shown and the buttons are enabled again. Alerts block with showAndWait, so they are
 * only raised on the FX thread.
 */
package com.example.demo;

import com.example.demo.utilities.SqlImporter;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.CounterStore;
import com.example.demo.utilities.DatabaseManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * صف أدوات مساعدة لاستيراد وحذف البيانات التجريبية
 */
public class DataImportRunner extends Application {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(DataImportRunner.class);

    // عناصر واجهة المستخدم
    private TextArea outputArea;
    /**
     * Both action buttons are fields so the worker threads' runLater callbacks can re-enable them
     * when a job ends.
     */
    private Button importButton;
    private Button deleteButton;

    @Override
    public void start(Stage primaryStage) {
        primaryStage.setTitle("استيراد بيانات تجريبية");

        // تهيئة قاعدة البيانات والمسارات قبل بناء واجهة المستخدم
        try {
            // إنشاء مجلدات التطبيق (مجلد قاعدة البيانات) قبل أول اتصال
            AppPaths.ensureDirectories();
            // تهيئة المخطط
            DatabaseManager.initializeSchema();
            LOGGER.info("[DataImportRunner] Schema initialization attempted.");
        } catch (Exception e) {
            // A setup failure does not stop startup: the error is logged and the window is still
            // built. This trace goes to the original stderr, because the redirection into the text
            // area happens later in this method.
            LOGGER.error("[DataImportRunner] CRITICAL ERROR during initial setup:");
            e.printStackTrace();
             // إظهار رسالة خطأ ومتابعة بناء الواجهة
             showError("فشل التهيئة", "فشل في تهيئة مسارات التطبيق أو قاعدة البيانات:\n" + e.getMessage());
        }

        // إعداد واجهة المستخدم
        BorderPane root = new BorderPane();
        // تفعيل دعم اللغة العربية
        root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        root.setPadding(new javafx.geometry.Insets(20));

        // وصف التطبيق
        Label titleLabel = new Label("أداة استيراد البيانات التجريبية");
        titleLabel.setStyle("-fx-font-size: 18; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        Label descriptionLabel = new Label(
            "ستقوم هذه الأداة بإضافة بيانات تجريبية للنظام تتضمن موكلين، قضايا، خصوم، وجلسات قضائية.\n\n" +
            "ملاحظة هامة: \n" +
            "1. تأكد من وجود ملف `sample-data.sql` في المجلد الرئيسي للمشروع.\n" +
            "2. يفضل تشغيل هذه الأداة مرة واحدة فقط على قاعدة بيانات فارغة أو بعد حذف البيانات القديمة لتجنب التكرار."
        );
        descriptionLabel.setStyle("-fx-font-size: 14; -fx-text-fill: #34495e;");
        descriptionLabel.setWrapText(true);
        descriptionLabel.setMaxWidth(550);

        VBox headerBox = new VBox(10, titleLabel, descriptionLabel);
        headerBox.setAlignment(Pos.CENTER_RIGHT); // محاذاة لليمين

        // منطقة عرض النتائج/السجلات
        outputArea = new TextArea();
        // Read-only because it only mirrors console output appended through appendLog.
        outputArea.setEditable(false);
        outputArea.setPrefHeight(300);
        outputArea.setStyle(
            "-fx-font-family: 'Consolas', 'Courier New', monospace; " +
            "-fx-font-size: 12; " +
            "-fx-background-color: #ecf0f1; " +
            "-fx-text-fill: #2c3e50;");

        // إعداد إعادة توجيه System.out و System.err لعرض السجلات في TextArea
        redirectStdStreams();

        // الأزرار
        importButton = new Button("بدء استيراد البيانات");
        importButton.setStyle(
            "-fx-font-size: 14; " +
            "-fx-padding: 8 15; " +
            "-fx-base: #27ae60; " +
            "-fx-text-fill: white; " +
            "-fx-cursor: hand;");
        // The handler can only fire after start has returned, so deleteButton is already assigned
        // even though it is created below. Both buttons stay disabled until the worker re-enables
        // them, so an import and a deletion cannot be started together from this window.
        importButton.setOnAction(e -> {
            importButton.setDisable(true);
            deleteButton.setDisable(true);
            startDataImport();
        });

        deleteButton = new Button("حذف البيانات التجريبية");
         deleteButton.setStyle(
            "-fx-font-size: 14; " +
            "-fx-padding: 8 15; " +
            "-fx-base: #e74c3c; " +
            "-fx-text-fill: white; " +
            "-fx-cursor: hand;");
        deleteButton.setOnAction(e -> {
            importButton.setDisable(true);
            deleteButton.setDisable(true);
            startDataDeletion();
        });

        Button closeButton = new Button("إغلاق");
         closeButton.setStyle(
            "-fx-font-size: 14; " +
            "-fx-padding: 8 15; " +
            "-fx-base: #bdc3c7; " +
            "-fx-cursor: hand;");
        closeButton.setOnAction(e -> primaryStage.close());

        HBox buttonBox = new HBox(15, importButton, deleteButton, closeButton);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setPadding(new javafx.geometry.Insets(20, 0, 0, 0)); // مسافة فوق الأزرار

        // تجميع مكونات الواجهة
        VBox centerLayout = new VBox(20);
        centerLayout.getChildren().addAll(headerBox, outputArea, buttonBox);
        root.setCenter(centerLayout);

        // إنشاء المشهد وعرضه
        Scene scene = new Scene(root, 600, 550);

        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * بدء عملية استيراد البيانات في خيط منفصل لتجنب تجميد الواجهة
     */
    private void startDataImport() {
        // The work runs off the FX thread so the import call does not freeze the window. Every way
        // out of this lambda, including the early return and the catch, re-enables both buttons.
        new Thread(() -> {
            String filePathToImport = null;
            try {
                // البحث في المجلد الحالي للمشروع (user.dir)
                Path projectRoot = Paths.get(System.getProperty("user.dir", "."));
                Path sqlFileInProjectRoot = projectRoot.resolve("sample-data.sql");

                LOGGER.info("Checking for data file at: " + sqlFileInProjectRoot.toAbsolutePath());

                if (Files.exists(sqlFileInProjectRoot)) {
                    filePathToImport = sqlFileInProjectRoot.toString();
                } else {
                     // البحث في مجلد الأب كخيار ثانوي
                     Path parentDir = Paths.get(System.getProperty("user.dir", ".")).getParent();
                     // getParent returns null when user.dir is a filesystem root, and then only
                     // the first location has been tried.
                     if (parentDir != null) {
                         Path sqlFileInParent = parentDir.resolve("sample-data.sql");
                          LOGGER.info("Checking for data file at: " + sqlFileInParent.toAbsolutePath());
                         if (Files.exists(sqlFileInParent)) {
                             filePathToImport = sqlFileInParent.toString();
                         } 
                     }
                }
                
                // When no file is found, the error and the button reset are queued on the FX
                // thread and the thread ends without clearing the output area.
                if (filePathToImport == null) {
                     Platform.runLater(() -> {
                         showError("لم يتم العثور على ملف البيانات", 
                                   "لم يتم العثور على ملف `sample-data.sql` في المجلد الرئيسي للمشروع.\n" + 
                                   "يرجى التأكد من وجود الملف في المسار الصحيح وإعادة المحاولة.");
                         importButton.setDisable(false);
                         deleteButton.setDisable(false);
                     });
                     return;
                }

                // مسح منطقة النتائج قبل بدء الاستيراد
                Platform.runLater(outputArea::clear);

                // طباعة معلومات بدء العملية
                LOGGER.info("====================================");
                LOGGER.info("بدء استيراد البيانات من: " + filePathToImport);
                LOGGER.info("====================================");

                // تنفيذ الاستيراد
                int statementsExecuted = SqlImporter.importSqlFile(filePathToImport);

                // في حالة الانتهاء بنجاح (أو بأخطاء موثقة)
                Platform.runLater(() -> {
                    // The count returned by SqlImporter alone picks the dialog: anything above
                    // zero is reported as success, while zero or less is shown as an error
                    // pointing to the log above.
                    if (statementsExecuted > 0) {
                        showInfo("تم الاستيراد بنجاح", 
                                "تم استيراد البيانات التجريبية بنجاح.\nتم تنفيذ " + statementsExecuted + " استعلام.");
                    } else {
                        showError("فشل الاستيراد أو لا يوجد بيانات", 
                                "لم يتم تنفيذ أي استعلامات بنجاح. قد يكون الملف فارغاً أو حدث خطأ.\nيرجى مراجعة السجلات أعلاه للتفاصيل.");
                    }
                    importButton.setDisable(false);
                    deleteButton.setDisable(false);
                });

            } catch (Exception e) { // هذا الخطأ يجب أن يكون غير متوقع
                // Catches anything thrown by the lookup or the import. The stack trace goes to the
                // redirected stderr, so it appears in the text area, and the buttons are
                // re-enabled on the FX thread.
                LOGGER.error("\n!!! خطأ غير متوقع أثناء عملية الاستيراد !!!");
                e.printStackTrace();
                Platform.runLater(() -> {
                    showError("خطأ فادح في استيراد البيانات", 
                              "حدث خطأ غير متوقع: " + e.getClass().getSimpleName() + "\n" + e.getMessage() + 
                              "\n\nيرجى مراجعة السجلات لمزيد من التفاصيل.");
                    importButton.setDisable(false);
                     deleteButton.setDisable(false);
                });
            }
        }).start();
    }

    /**
     * بدء عملية حذف البيانات في خيط منفصل
     */
    private void startDataDeletion() {
        // The clear is queued with runLater before any later appendLog calls, and runLater runs
        // tasks in order, so old output is removed before new text arrives.
        new Thread(() -> {
            // مسح منطقة النتائج
            Platform.runLater(outputArea::clear);

            LOGGER.info("====================================");
            LOGGER.info("بدء عملية حذف البيانات التجريبية...");
            LOGGER.info("====================================");

            // Only client rows carrying exactly this client_source value are deleted. The value is
            // a constant, so the prepared statement takes no parameters.
            String deleteSql = "DELETE FROM clients WHERE client_source = 'بيانات تجريبية'";

            // try-with-resources closes the statement and then the connection, both on success and
            // when a SQLException is thrown.
            try (Connection conn = DatabaseManager.getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(deleteSql)) {

                // deletedRows counts client rows only, and a result of 0 still leads to the
                // success dialog.
                int deletedRows = pstmt.executeUpdate();
                LOGGER.info("تم حذف جميع السجلات المرتبطة بالبيانات التجريبية بنجاح.");
                LOGGER.info("عدد الموكلين التجريبيين المحذوفين: " + deletedRows);
                LOGGER.info("بسبب قيود CASCADE، تم حذف كافة القضايا والجلسات والشركات والمهام التابعة لهم تلقائياً.");
                LOGGER.info("====================================");
                
                // إعادة حساب العدادات بعد الحذف
                try {
                    // A refresh failure is caught here so it only logs a warning, and the deletion
                    // is still reported as successful.
                    CounterStore.refreshCounters();
                    LOGGER.info("تم إعادة حساب عدادات قاعدة البيانات بنجاح.");
                } catch (Exception refreshError) {
                    LOGGER.error("تحذير: فشل إعادة حساب العدادات: " + refreshError.getMessage());
                }

                Platform.runLater(() -> {
                    showInfo("تم الحذف بنجاح", 
                             "تم حذف البيانات التجريبية بالكامل من قاعدة البيانات.\nعدد الموكلين المحذوفين: " + deletedRows);
                    importButton.setDisable(false);
                    deleteButton.setDisable(false);
                });

            } catch (SQLException e) {
                // A failure to connect or to delete is logged with its stack trace, shown in an
                // error dialog, and the buttons are re-enabled.
                LOGGER.error("\n!!! خطأ أثناء عملية حذف البيانات !!!");
                e.printStackTrace();
                Platform.runLater(() -> {
                    showError("خطأ في حذف البيانات", 
                              "حدث خطأ أثناء الاتصال بقاعدة البيانات أو تنفيذ الحذف:\n" + e.getMessage());
                    importButton.setDisable(false);
                    deleteButton.setDisable(false);
                });
            }
        }).start();
    }

    /**
     * إعادة توجيه System.out و System.err إلى TextArea
     */
    private void redirectStdStreams() {
        // A single OutputStream instance backs both System.out and System.err, so their text is
        // mixed in one area in the order it is written.
        OutputStream outputStream = new OutputStream() {
            private StringBuilder buffer = new StringBuilder();

            @Override
            public void write(int b) throws IOException {
                // Single-byte writes collect until a line ends or the buffer passes 100 chars. For
                // example, writing 101 chars with no newline sends all 101 at once on the last
                // write.
                buffer.append((char) b);
                 // Flush on newline OR if buffer gets large
                 String currentBuffer = buffer.toString();
                if (currentBuffer.endsWith("\n") || currentBuffer.endsWith("\r")) {
                    appendLog(currentBuffer);
                    buffer.setLength(0); // Clear buffer
                } else if (buffer.length() > 100) { // Flush if buffer exceeds 100 chars without newline
                    appendLog(currentBuffer);
                    buffer.setLength(0);
                }
            }

             @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Decodes the given slice with the platform default charset.
                String chunk = new String(b, off, len);
                // Simple approach: append chunk directly, after any partial line buffered by write(int b)
                appendLog(buffer.toString() + chunk);
                 buffer.setLength(0);
            }

            @Override
            public void flush() throws IOException {
                 // Ensure any remaining content in buffer is appended
                if (buffer.length() > 0) {
                    appendLog(buffer.toString());
                    buffer.setLength(0);
                }
            }
        };

        // إعادة توجيه النواتج
        System.setOut(new PrintStream(outputStream, true));
        // Both streams wrap the same OutputStream with autoflush on, so each println calls flush
        // and pushes out any text still held in the buffer.
        System.setErr(new PrintStream(outputStream, true));
    }

    /**
     * إضافة نص إلى منطقة العرض بأمان
     */
    private void appendLog(String text) {
        // Callable from any thread. On the FX thread the text is appended at once; otherwise the
        // append is queued with runLater, so all TextArea changes happen on the FX thread in call
        // order.
        if (Platform.isFxApplicationThread()) {
            outputArea.appendText(text);
            // Moving the caret to the end keeps the newest output in view.
            outputArea.positionCaret(outputArea.getLength()); // التمرير لأسفل
        } else {
            Platform.runLater(() -> {
                outputArea.appendText(text);
                outputArea.positionCaret(outputArea.getLength()); // التمرير لأسفل
            });
        }
    }

    /**
     * إظهار رسالة معلومات
     */
    private void showInfo(String title, String content) {
        showAlert(Alert.AlertType.INFORMATION, title, content);
    }

    /**
     * إظهار رسالة خطأ
     */
    private void showError(String title, String content) {
         showAlert(Alert.AlertType.ERROR, title, content);
    }

    /**
     * عرض مربع تنبيه منسق
     */
    private void showAlert(Alert.AlertType alertType, String title, String content) {
        // Must run on the FX thread because showAndWait blocks it until the user closes the
        // dialog, and every caller here runs there.
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        // A null header leaves only the title and the content text.
        alert.setHeaderText(null);
        alert.setContentText(content);
        // Right-to-left orientation matches the main window.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
         // تنسيق زر الموافقة
         alert.getDialogPane().lookupButton(ButtonType.OK).setStyle("-fx-base: #3498db; -fx-text-fill: white;");
        alert.showAndWait();
    }

    /**
     * الدالة الرئيسية لتشغيل التطبيق
     */
    public static void main(String[] args) {
        LOGGER.info("Launching Data Import Runner...");
        // launch creates the Application instance and calls start on the FX thread.
        launch(args);
    }
}
