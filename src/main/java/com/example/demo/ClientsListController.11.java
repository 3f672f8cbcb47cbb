/*
 * Backs a JavaFX screen that lists clients and acts on the one held in the client field: editing
 * it in an overlay form, deleting it, drafting a document, opening a WhatsApp chat, and adding
 * attachment files. Database and file work runs on the shared cached executor, and every result
 * that touches the UI is passed back through Platform.runLater, so controls are only changed on
 * the FX thread. All dialogs share one owner and modality rule and use right-to-left layout for
 * their Arabic text. Two helpers read the list's visible rows by reflection, and loaded icons are
 * kept in a cache of weak references.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.utilities.DialCodes;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML
    private BorderPane rootPane;
    @FXML
    private ListView<Client> clientListView;
    @FXML
    private VBox clientDetailsPane;

    /**
     * Observable list of clients; removing an entry here is how a deleted client leaves the
     * in-memory list.
     */
    private final ObservableList<Client> clients = FXCollections.observableArrayList();
    /**
     * The client every handler acts on; each handler returns early with a warning when it is null.
     */
    private Client client;

    private final LawsuitDao3 caseRepository = new DatabaseFacade();
    private final FileManager attachmentService = new FileManager();
    /**
     * Weak references let the garbage collector reclaim icons that nothing else holds, so an entry
     * can be present yet empty and must be checked. A concurrent map is used, so it can be read
     * from more than one thread.
     */
    private final Map<String, WeakReference<Image>> iconCache = new ConcurrentHashMap<>();
    /**
     * Lawsuits whose first entry becomes the target of document drafting.
     */
    private List<Lawsuit> cases = new ArrayList<>();

    /**
     * Cached pool that creates threads as needed and reuses idle ones; delete and
     * attachment-folder work run on it.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();


    /**
     * Immutable holder for one attachment's file and its text fields; every field is set once in
     * the constructor.
     */
    private static class Attachment {
        final String title;
        final String description;
        final File file;
        final String description2;

        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }

    /**
     * Dialogs are made window-modal to the root pane's window when it is already on a showing
     * scene. Otherwise, such as during startup, they fall back to application-modal. showAndWait
     * blocks the caller until the dialog closes.
     */
    private void showAlert(AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            logger.error("Could not set owner/modality for alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        alert.showAndWait();
    }


    private void showError(String title, String content) { showAlert(AlertType.ERROR, title, "خطأ", content); }
    private void showWarning(String title, String content) { showAlert(AlertType.WARNING, title, "تنبيه", content); }
    private void showInfo(String title, String content) { showAlert(AlertType.INFORMATION, title, "نجاح", content); }


    private Image loadIcon(String path, int size) {
        // The key combines path and size, so one resource loaded at 16 and at 32 gives two
        // entries, for example "/icons/a.png@16" and "/icons/a.png@32".
        String cacheKey = path + "@" + size;
        WeakReference<Image> imgRef = iconCache.get(cacheKey);
        if (imgRef != null) {
            Image image = imgRef.get();
            if (image != null) return image;
        }
        try (InputStream stream = getClass().getResourceAsStream(path)) {
            if (stream == null) {
                logger.error("Icon not found: " + path);
                return null;
            }
            // Scales to fit a size-by-size box, keeping the aspect ratio, with smooth filtering.
            Image image = new Image(stream, size, size, true, true);
            iconCache.put(cacheKey, new WeakReference<>(image));
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The list's VirtualFlow is not public API, so its visible cells are read via reflection.
    private int getFirstVisibleIndex() {
        try {
            // Finds the flow by its style class; before the list has been skinned the lookup gives
            // null, and the first index is then taken to be 0.
            Node flow = clientListView.lookup(".virtual-flow");
            if (flow == null) return 0;
            Method m = flow.getClass().getMethod("getFirstVisibleCell"); m.setAccessible(true);
            Object cell = m.invoke(flow);
            if (cell == null) return 0;
            Method mi = cell.getClass().getMethod("getIndex"); mi.setAccessible(true);
            return (int) mi.invoke(cell);
        } catch (Exception ignore) {
            return 0;
        }
    }

    private int getLastVisibleIndex() {
        try {
            Node flow = clientListView.lookup(".virtual-flow");
            if (flow != null) {
                Method m = flow.getClass().getMethod("getLastVisibleCell"); m.setAccessible(true);
                Object cell = m.invoke(flow);
                if (cell != null) {
                    Method mi = cell.getClass().getMethod("getIndex"); mi.setAccessible(true);
                    return (int) mi.invoke(cell);
                }
            }
        } catch (Exception ignore) {}
        // Fallback when the flow or cell cannot be read: it assumes at most 21 rows are visible.
        // With 5 clients it gives 4, and with an empty list it gives -1.
        return Math.min(clients.size() - 1, 20);
    }



    @FXML
    private void handleUpdateClient() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لتعديل بياناته.");
            return;
        }
        try {
            // The form root is later cast to VBox, so this FXML must have a VBox root, or a
            // ClassCastException is thrown, which this method does not catch.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-client-form.fxml"));
            Parent formRoot = loader.load();

            EditClientController editController = loader.getController();
            editController.setClient(client);

            // The listener decides what happens when the form closes: save writes through the
            // repository, then the form saves its attachments. A SQLException from either call
            // stops the rest and shows an error.
            editController.setListener(new EditClientController.ClientEditListener() {
                @Override
                public void onSave(Client updatedClient) {
                    try {
                        caseRepository.updateClient(updatedClient);
                        editController.saveAttachments(updatedClient);

                        // The callback may not run on the FX thread, so the refresh, reselection
                        // and scroll are queued there. Reselecting after filterAndDisplayClients
                        // keeps the edited client highlighted.
                        Platform.runLater(() -> {
                            showInfo("تم التحديث", "تم تحديث بيانات الموكل بنجاح.");
                            fadeOutOverlay();

                            filterAndDisplayClients();
                            clientListView.getSelectionModel().select(updatedClient);
                            clientListView.scrollTo(updatedClient);
                        });
                    } catch (SQLException ex) {
                        Platform.runLater(() -> showError("خطأ في التحديث", "فشل حفظ التعديلات: " + ex.getMessage()));
                    }
                }

                @Override
                public void onCancel() {
                    Platform.runLater(ClientsListController.this::fadeOutOverlay);
                }
            });

            showOverlayForm((VBox) formRoot);

        } catch (IOException e) {
            logger.error("Failed to load the edit client view.", e);
            showError("خطأ في النظام", "لا يمكن فتح شاشة تعديل الموكل: " + e.getMessage());
        }
    }

    /**
     * Loads a fresh client-list view, with its own controller instance, into the given stage,
     * replacing its current scene.
     */
    private void navigateToClientList(Stage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/clients-listview.fxml"));
            Parent root = loader.load();
            stage.setScene(new Scene(root));
            stage.setTitle("قائمة الموكلين");
        } catch (IOException ex) {
            logger.error("Failed to navigate back to client list view.", ex);
            showError("خطأ في التنقل", "فشل في العودة إلى قائمة الموكلين.");
        }
    }

    @FXML
    private void handleDeleteClient() {
        if (this.client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل الذي ترغب في حذفه.");
            return;
        }

        Optional<ButtonType> result = showConfirmation(
                "تأكيد الحذف",
                String.format("هل أنت متأكد أنك تريد حذف الموكل '%s'؟%n%nسيتم حذف جميع بياناته نهائياً.",
                        this.client.getName())
        );

        // Only an explicit OK goes on; cancelling or an empty result does nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // The selection is copied into a local variable so the background task deletes the
            // client that was confirmed, even if the field changes meanwhile.
            Client clientToDelete = this.client;
            // The delete runs off the FX thread. Only on success are the details cleared and the
            // client removed from the list. Any exception leaves the list unchanged and shows the
            // message.
            CompletableFuture.runAsync(() -> {
                try {
                    caseRepository.deleteClient(clientToDelete.getId());
                    Platform.runLater(() -> {
                        clearClientDetails();
                        clients.remove(clientToDelete);
                        showInfo("تم الحذف", "تم حذف الموكل بنجاح.");
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> showError("فشل الحذف", "حدث خطأ أثناء حذف الموكل: " + ex.getMessage()));
                }
            }, executor);
        }
    }

    /**
     * Uses the same owner and modality rule as showAlert but returns the chosen button to the
     * caller.
     */
    private Optional<ButtonType> showConfirmation(String title, String content) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد الإجراء");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            logger.error("Could not set owner/modality for confirmation alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        return alert.showAndWait();
    }

    @FXML
    private void handleCraftDocument() {
        if (client == null) {
            showWarning("تحذير", "لم يتم تحديد موكل. الرجاء اختيار موكل أولاً لصياغة مستند.");
            return;
        }

        // Uses the first lawsuit when there is one; with a null or empty list the dialog gets null
        // and only the client.
        com.example.demo.model.Lawsuit targetLawsuit = null;
        if (cases != null && !cases.isEmpty()) {
            targetLawsuit = cases.get(0);
        }

        DocumentGeneratorDialogController.showDialog(
                (Stage) clientDetailsPane.getScene().getWindow(),
                targetLawsuit,
                client,
                null
        );
    }


    @FXML
    private void handleOpenWhatsApp() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }

        String phoneNumber = client.getPhone();
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            showWarning("رقم هاتف غير صالح", "لا يوجد رقم هاتف مسجل لهذا الموكل.");
            return;
        }

        String country = SettingsStore.getSelectedCountry();
        String dialCode = DialCodes.getDialCode(country);

        // Keeps only digits and plus signs, so "+1 (555) 123-4567" becomes "+15551234567".
        String cleaned = phoneNumber.replaceAll("[^\\d+]", "");

        // An international prefix ("00" or "+") is removed, since the URL takes bare digits.
        // Continuing the example, "+15551234567" becomes "15551234567".
        if (cleaned.startsWith("00")) {
            cleaned = cleaned.substring(2);
        } else if (cleaned.startsWith("+")) {
            cleaned = cleaned.substring(1);
        } else if (cleaned.startsWith("0")) {
            cleaned = dialCode + cleaned.substring(1);
        } else {
            if (!cleaned.startsWith(dialCode)) {
                // A bare number of 9 to 11 digits that does not already start with the dial code
                // gets the code prepended. Other lengths only raise a warning, and the number goes
                // on unchanged to the length check.
                if (cleaned.length() >= 9 && cleaned.length() <= 11) {
                    cleaned = dialCode + cleaned;
                } else {
                    showWarning("تنسيق رقم الهاتف؟",
                            "تنسيق رقم الهاتف غير مؤكد (" + phoneNumber +
                                    "). حاول استخدام التنسيق الدولي مثل +" + dialCode + "xxxxxxxxx.");
                }
            }
        }

        // The final digit string must be 10 to 15 long. The example "15551234567" has 11 digits,
        // so it passes.
        if (cleaned.length() < 10 || cleaned.length() > 15) {
            showWarning("رقم هاتف غير صالح", "رقم الهاتف (" + phoneNumber + ") يبدو غير صالح بعد التنسيق: " + cleaned);
            return;
        }

        String prefilledMessage = "";

        try {
            // The empty message encodes to an empty text parameter, so the chat opens with no
            // prefilled text.
            String url = "https://wa.me/" + cleaned + "?text=" +
                    java.net.URLEncoder.encode(prefilledMessage, java.nio.charset.StandardCharsets.UTF_8.toString());

            logger.info("Opening WhatsApp URL: " + url + " (Country: " + country + ", Code: " + dialCode + ")");
            // Opens the link in the system's default browser through AWT Desktop. Each failure
            // type gets its own error dialog below.
            java.awt.Desktop.getDesktop().browse(new java.net.URI(url));

        } catch (IOException | URISyntaxException e) {
            showError("خطأ فتح واتساب", "لا يمكن فتح واتساب. تأكد من تثبيته أو وجود اتصال بالإنترنت." + e.getMessage());
        } catch (UnsupportedOperationException e) {
            showError("غير مدعوم", "فتح الروابط غير مدعوم على هذا النظام.");
        } catch (SecurityException e) {
            showError("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط واتساب.");
        }
    }

    @FXML
    private void handleAddAttachment() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة مرفق.");
            return;
        }

        // The first stage runs on the executor. If the client has no attachments folder yet, a
        // path is generated, stored on the client and saved to the database before the folder is
        // created. Checked failures are wrapped as unchecked so that they fail the future.
        CompletableFuture.supplyAsync(() -> {
            try {
                if (client.getAttachmentsFolder() == null || client.getAttachmentsFolder().trim().isEmpty()) {
                    String folder = attachmentService.generateClientFolderPath(client);
                    client.setAttachmentsFolder(folder);
                    caseRepository.updateClient(client);
                }
                attachmentService.createClientAttachmentFolder(client);
                return true;
            } catch (IOException | SecurityException ex) {
                throw new RuntimeException("لا يمكن إنشاء أو الوصول لمجلد المرفقات: " + ex.getMessage(), ex);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor).thenAcceptAsync(folderOk -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("اختر ملفًا أو أكثر لإضافته كمرفق");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("كل الملفات", "*.*"),
                    new FileChooser.ExtensionFilter("مستندات PDF", "*.pdf"),
                    new FileChooser.ExtensionFilter("مستندات Word", "*.doc", "*.docx"),
                    new FileChooser.ExtensionFilter("جداول Excel", "*.xls", "*.xlsx"),
                    new FileChooser.ExtensionFilter("صور", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.bmp")
            );
            List<File> selectedFiles = chooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
            // A cancelled chooser returns null, and nothing is added.
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                addAttachments(selectedFiles);
            }
        }, javafx.application.Platform::runLater).exceptionally(ex -> {
            Platform.runLater(() -> showError("خطأ في المجلد", ex.getMessage()));
            return null;
        });
    }

}
