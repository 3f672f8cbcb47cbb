/*
 * Drives a client's detail panel: it shows the selected client's attachment files as clickable
 * icon tiles, and it loads that client's lawsuits, with all their related records, for
 * case-by-case display. Both loads follow the same pattern. On the JavaFX thread they clear the
 * container and show a progress spinner, then file or database work runs on background threads.
 * The results return through Platform.runLater, which rebuilds the UI or shows a placeholder or an
 * error. The client field is the shared input for both paths, cases and caseIndex hold the
 * navigation state, and the cached executor runs the per-item background work.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.FileManager;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    /**
     * Messages use {} placeholders filled from the trailing arguments; when the last argument is
     * an exception, it is logged with its stack trace.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    // Core Layout Components
    @FXML
    private BorderPane rootPane;

    @FXML
    private VBox clientCasesContainer; // Holds the case navigation view

    // Attachment Display Components

    @FXML
    private TilePane attachmentsContainer;

    /**
     * Shows the number of readable attachment files in parentheses; it is reset to (0) whenever a
     * load starts or no folder is known.
     */
    @FXML
    private Label attachmentCountLabel;

    /**
     * Enabled only after a background check confirms that the client's attachments folder exists
     * as a directory; see updateOpenFolderButton.
     */
    @FXML
    private Button openAttachmentFolderButton;

    // Services and State
    private Client client;
    /**
     * Typed as the LawsuitDao3 interface with DatabaseFacade as the implementation;
     * loadClientCases calls it from many executor threads at once, one call per related-record
     * type per lawsuit.
     */
    private final LawsuitDao3 caseRepository = new DatabaseFacade();
    /**
     * Builds the client's folder path and re-reads the client's attachment list from disk; it is
     * called only from the background stage of refreshAttachments.
     */
    private final FileManager attachmentService = new FileManager();
    /**
     * Replaced wholesale by the sorted result of loadClientCases; because the list is sorted
     * year-descending, index 0 is the newest case.
     */
    private List<Lawsuit> cases = new ArrayList<>(); // Track all cases for navigation
    /**
     * -1 means no case is shown (no client, no cases, or a load error); a successful non-empty
     * load resets it to 0.
     */
    private int caseIndex = -1; // Current index for single case view

    private boolean hasMore = true;

    /**
     * A cached pool creates threads on demand and reuses idle ones, so the twelve per-lawsuit
     * loading tasks each get a thread rather than waiting in a queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private CompletableFuture<Void> attachmentLoadTask; // Pending attachment load, cancelled when a new one starts

    // Display data for one attachment card: name, icon path, file and tooltip text
    private static class Attachment {
        /**
         * The file's name, as shown on the card label.
         */
        final String title;
        /**
         * Holds the classpath resource path of the icon image rather than text;
         * createAttachmentCard passes it to loadIcon.
         */
        final String description;
        final File file;
        /**
         * Tooltip text: a fixed prefix followed by the file name.
         */
        final String description2;

        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }

    /**
     * Rebuilds the attachment tiles for the current client. With no client or no folder set, it
     * shows a placeholder and a (0) count and returns at once. Otherwise it shows a spinner and
     * refreshes and filters the file list in the background. Then, on the JavaFX thread, it
     * replaces the spinner with the count and either a placeholder or batched cards. A failure in
     * either stage ends in an error placeholder.
     */
    private void refreshAttachments() {
        attachmentsContainer.getChildren().clear();

        if (client == null) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        // A blank or whitespace-only path counts as unset, so a value of spaces stops here just
        // like null.
        if (client.getAttachmentsFolder() == null || client.getAttachmentsFolder().trim().isEmpty()) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("لم يتم تحديد مجلد المرفقات - قم بإضافة مرفق أولاً"));
            return;
        }

        // Cancel previous loading task if new one is triggered
        if (attachmentLoadTask != null && !attachmentLoadTask.isDone()) {
            attachmentLoadTask.cancel(true);
        }

        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        // The button is refreshed now so that it reflects the current client while the load runs,
        // not the previous one.
        updateOpenFolderButton();

        if (client == null) { // Re-check client in case it was nulled during cancellation
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        // Show loading indicator
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(30, 30);
        attachmentsContainer.getChildren().add(progress);

        // supplyAsync without an executor runs this stage on the common ForkJoinPool, not on the
        // cached executor.
        attachmentLoadTask = CompletableFuture.supplyAsync(() -> {
            try {
                // Only generate folder path if attachments folder isn't set
                if (client.getAttachmentsFolder() == null || client.getAttachmentsFolder().trim().isEmpty()) {
                    try {
                        String folderPath = attachmentService.generateClientFolderPath(client);
                        client.setAttachmentsFolder(folderPath);
                        logger.debug("Generated attachment folder path for client {}: {}", client.getId(), folderPath);
                    } catch (Exception e) {
                        logger.warn("Could not generate folder path for client {}: {}", client.getId(), e.getMessage());
                    }
                }
                // Re-reads client.getAttachments() from disk; an IOException here is caught below
                // and rethrown unchecked so the future completes exceptionally.
                attachmentService.refreshClientAttachments(client);

                List<File> attachments = client.getAttachments();
                if (attachments != null) {
                    // Drops entries that no longer exist, are directories or are unreadable, so
                    // the count covers only files the user can open; e.g. five entries, one
                    // deleted and one a subfolder, give (3).
                    List<File> validAttachments = attachments.stream()
                            .filter(File::exists)
                            .filter(File::isFile)
                            .filter(f -> f.canRead())
                            .collect(Collectors.toList());
                    return validAttachments;
                }
                // A null attachment list is treated as empty and leads to the no-attachments
                // placeholder.
                return new ArrayList<File>();
            } catch (IOException e) {
                logger.error("Error refreshing attachments for client {}: {}", client.getId(), e.getMessage());
                // Wrapped because a Supplier cannot throw checked exceptions; the original
                // IOException is kept as the cause.
                throw new RuntimeException("فشل في تحديث المرفقات: " + e.getMessage(), e);
            } catch (Exception e) {
                logger.error("Unexpected error loading attachments for client {}: {}", client.getId(), e.getMessage());
                throw new RuntimeException("خطأ غير متوقع في تحميل المرفقات: " + e.getMessage(), e);
            }
        }).thenAcceptAsync(files -> {
            // Runs on the JavaFX application thread because Platform::runLater is this stage's
            // executor; clearing removes the spinner.
            attachmentsContainer.getChildren().clear();

            int count = files.size();
            attachmentCountLabel.setText("(" + count + ")");

            if (files.isEmpty()) {
                attachmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد مرفقات"));
            } else {
                // Cards are not built in this callback; they appear later in timed batches of ten.
                showAttachmentCards(files);
            }

            updateOpenFolderButton();
        }, Platform::runLater).exceptionally(throwable -> {
            // exceptionally runs on whichever thread completed the chain with an error, so UI
            // changes are posted with runLater; it also receives failures thrown by the UI stage
            // above.
            Platform.runLater(() -> {
                attachmentsContainer.getChildren().clear();
                attachmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في قراءة المرفقات"));
                updateOpenFolderButton();

                // Log the error
                if (throwable.getCause() != null && throwable.getCause() instanceof IOException) {
                    logger.error("IO Error loading attachments: " + throwable.getCause().getMessage());
                } else {
                    logger.error("Error loading attachments: " + throwable.getMessage());
                }
            });
            // Returning null completes the chain normally, so attachmentLoadTask counts as done
            // afterwards.
            return null;
        });
    }

    // Shows attachment cards in batches, each batch started after a short delay
    private void showAttachmentCards(List<File> files) {
        // Each batch is scheduled after batchIndex * delayMs; e.g. 25 files give batches of 10, 10
        // and 5, starting at 0, 50 and 100 ms.
        int batchSize = 10;
        int delayMs = 50; // Delay between batches

        List<List<File>> batches = new ArrayList<>();
        for (int i = 0; i < files.size(); i += batchSize) {
            // subList returns views backed by files, so that list must not be modified while
            // batches are pending; Math.min trims the last batch.
            batches.add(files.subList(i, Math.min(i + batchSize, files.size())));
        }

        for (int i = 0; i < batches.size(); i++) {
            List<File> batch = batches.get(i);
            final int batchIndex = i;

            // Each one-frame Timeline fires once on the JavaFX thread after its delay and then
            // stops.
            Timeline timeline = new Timeline(new KeyFrame(
                    Duration.millis(batchIndex * delayMs),
                    e -> loadAttachmentCards(batch)
            ));
            timeline.play();
        }
    }

    /**
     * Builds the display data for one batch on the executor, then appends one card per file on the
     * JavaFX thread, in the batch's order. Cards are appended after whatever is already in the
     * tile pane, so refreshAttachments must have cleared it beforehand.
     */
    private void loadAttachmentCards(List<File> attachments) {
        CompletableFuture.supplyAsync(() -> {
            return attachments.stream().map(this::buildAttachmentInfo).collect(Collectors.toList());
        }, executor).thenAcceptAsync(attachmentList -> {
            for (Attachment att : attachmentList) {
                VBox card = createAttachmentCard(att);
                attachmentsContainer.getChildren().add(card);
            }
        }, Platform::runLater);
    }

    /**
     * Opens the lawsuit details screen in a new maximized modal window owned by this panel's
     * window. Both callbacks close the window that holds the loaded root. The root's scene is
     * looked up when a callback runs, which is after setScene below has attached it. The edit
     * callback closes the details window first and then calls openEditForm with the same lawsuit.
     * If the FXML cannot be loaded, the error is logged and shown in a dialog instead.
     */
    private void openLawsuitDetails(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent root = loader.load();

            LawsuitDetailsController controller = loader.getController();
            controller.setOnBackCallback(() -> {
                Stage stage = (Stage) root.getScene().getWindow();
                stage.close();
            });
            controller.setOnEditCallback(() -> {
                // Close the details view when edit is requested
                Stage stage = (Stage) root.getScene().getWindow();
                stage.close();
                // Open the edit form
                openEditForm(lawsuit);
            });

            // The details controller receives only the id, not this Lawsuit object, and the call
            // is made before the stage exists.
            controller.loadLawsuitDetails(lawsuit.getId());

            Stage stage = new Stage();
            // APPLICATION_MODAL blocks input to every other window of the application until this
            // one closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            // The title joins case number and year with a slash, e.g. 12/2023 for case 12 of the
            // year 2023.
            stage.setTitle("تفاصيل القضية رقم: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            stage.setScene(new Scene(root));
            stage.setMaximized(true);
            stage.show();

        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view", e);
            showError("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Maps a file to card data. For example, Report.DOCX gives the title Report.DOCX, the icon
     * path /com/example/demo/icons/word-icon.png, and a tooltip made of the prefix plus the name.
     * It runs on the executor, called from loadAttachmentCards.
     */
    private Attachment buildAttachmentInfo(File doc) {
        String name = doc.getName();
        String icon = "/com/example/demo/icons/" + iconFileName(name);
        String desc = "فتح: " + name;
        return new Attachment(name, icon, doc, desc);
    }

    /**
     * Picks the icon by extension after lowercasing, so REPORT.PDF and report.pdf both map to
     * pdf-icon.png. Only the listed extensions match; .jpeg, .gif and names without an extension
     * get attach.png.
     */
    final String iconFileName(String name) {
        name = name.toLowerCase();
        if (name.endsWith(".pdf")) return "pdf-icon.png";
        if (name.endsWith(".doc") || name.endsWith(".docx")) return "word-icon.png";
        if (name.endsWith(".xls") || name.endsWith(".xlsx")) return "excel-icon.png";
        if (name.endsWith(".jpg") || name.endsWith(".png")) return "image-icon.png";
        return "attach.png";
    }

    /**
     * Builds a 90x90 tile with a 32px icon and a wrapping, centred name label. The icon starts
     * empty and is filled in when loadIcon finishes on the executor; a null image leaves it empty.
     * Hovering sets an inline style, leaving replaces it, clicking opens the file, and the tooltip
     * shows description2.
     */
    private VBox createAttachmentCard(Attachment att) {
        VBox card = new VBox(5);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(5));
        card.setPrefWidth(90);
        card.setPrefHeight(90);
        card.getStyleClass().add("attachment-card");

        ImageView icon = new ImageView();
        icon.setFitWidth(32);
        icon.setFitHeight(32);

        CompletableFuture.supplyAsync(() -> loadIcon(att.description, 32), executor)
                .thenAcceptAsync(img -> {
                    if (img != null) icon.setImage(img);
                }, Platform::runLater);

        Label nameLabel = new Label(att.title);
        nameLabel.setWrapText(true);
        // Matches the card's 90 width minus 5 padding on each side, so long names wrap inside the
        // tile.
        nameLabel.setMaxWidth(80);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.getStyleClass().add("attachment-card-name");


        card.getChildren().addAll(icon, nameLabel);

        card.getStyleClass().add("attachment-card");

        // Inline setStyle takes precedence over the attachment-card stylesheet rule for the
        // properties it sets.
        card.setOnMouseEntered(e -> {
            card.setStyle("-fx-background-color: #e0f0ff; -fx-border-color: #0678be; -fx-border-radius: 8; -fx-background-radius: 8;");
        });
        // The exit style is a fixed value, not whatever style the card had before hovering.
        card.setOnMouseExited(e -> {
            card.setStyle("-fx-border-radius: 8; -fx-background-radius: 8; -fx-border-color: #204080; -fx-background-color: #f0f0f0;");
        });
        card.setOnMouseClicked(e -> openFile(att.file));
        Tooltip.install(card, new Tooltip(att.description2));

        return card;
    }

    /**
     * Disables the button at once when the client has no usable folder path. Otherwise the
     * existence check runs on the executor, and the button is set on the JavaFX thread when the
     * check returns; until then it keeps its previous state.
     */
    private void updateOpenFolderButton() {
        boolean clientHasFolderPath = (client != null && client.getAttachmentsFolder() != null && !client.getAttachmentsFolder().trim().isEmpty());

        // If we have a path, check if the folder actually exists on a background thread;
        // otherwise disable the button immediately
        if (clientHasFolderPath && client.getAttachmentsFolder() != null) {
            CompletableFuture.supplyAsync(() -> {
                // The folder path is read again on the background thread, so the check uses the
                // client's value at the time the task runs.
                File folder = new File(client.getAttachmentsFolder());
                return folder.exists() && folder.isDirectory();
            }, executor).thenAcceptAsync(folderExists -> {
                this.openAttachmentFolderButton.setDisable(!folderExists);
            }, Platform::runLater);
        } else {
            openAttachmentFolderButton.setDisable(true);
        }
    }

    /**
     * Loads the current client's lawsuits, fills each one with its related records, and then shows
     * the first. The case query runs on the common ForkJoinPool. For each lawsuit, twelve executor
     * tasks load clients, litigants, opposing counsel, sessions, both role maps, police reports,
     * procedures, tasks, experts, judgments and stages, and the outer task waits for all of them.
     * The sorted result is handed to the JavaFX thread, which replaces cases, sets caseIndex and
     * refreshes navigation.
     */
    private void loadClientCases() {
        clientCasesContainer.getChildren().clear();

        // With no client the previous case list is cleared too, so navigation holds no stale
        // cases.
        if (client == null) {
            clientCasesContainer.getChildren().add(createPlaceholderLabel("الرجاء تحديد موكل لعرض قضاياه."));
            cases.clear();
            caseIndex = -1;
            updateCaseNavigation();
            return;
        }

        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(30, 30);
        clientCasesContainer.getChildren().add(progress);

        CompletableFuture.supplyAsync(() -> {
            try {
                // This local list shadows the cases field; the field is replaced only later, on
                // the JavaFX thread.
                List<Lawsuit> cases = caseRepository.getCasesByClientId(client.getId());

                // Load all related data for each case
                List<CompletableFuture<Void>> loadTasks = new ArrayList<>();
                // Each task catches its own SQLException and stores an empty list, an empty map,
                // or null for opposing counsel, so one failed query leaves only that part empty.
                // For an empty case list no tasks are created and allOf completes at once.
                for (Lawsuit lawsuit : cases) {
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setClients(caseRepository.getClientsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load clients for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClients(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigants(caseRepository.getLitigantsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load litigants for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigants(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setOpposingCounsel(caseRepository.getOpposingCounselByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load opposing counsel for lawsuit {}", lawsuit.getId(), e);
                            // Unlike the other fallbacks this one is null, so code that reads
                            // opposing counsel must handle null.
                            lawsuit.setOpposingCounsel(null);
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setSessions(caseRepository.getSessionsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load sessions for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setSessions(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setClientRoles(caseRepository.loadClientRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load client roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClientRoles(new HashMap<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigantRoles(caseRepository.loadLitigantRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load litigant roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigantRoles(new HashMap<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setPoliceReports(caseRepository.getPoliceReportsByCaseId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load police reports for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setPoliceReports(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setExecutionProcedures(caseRepository.getExecutionProceduresByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load execution procedures for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setExecutionProcedures(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setAdministrativeTasks(caseRepository.getAdministrativeTasksByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load administrative tasks for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setAdministrativeTasks(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setExperts(caseRepository.getExpertsByCaseId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load experts for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setExperts(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setJudgments(caseRepository.getJudgmentsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load judgments for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setJudgments(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            // A lawsuit's stages, and each stage's seven queries, run one after
                            // another inside this single task. Each query has its own fallback, so
                            // one failure does not skip the rest of the stage. A failure of the
                            // stage query itself leaves the lawsuit with no stages.
                            List<LegalCase> stages = caseRepository.getLitigationStagesByLawsuitId(lawsuit.getId());
                            for (LegalCase stage : stages) {
                                try {
                                    stage.setSessions(caseRepository.getSessionsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    // Stage-level failures are logged at warn level without the
                                    // exception, unlike the lawsuit-level ones.
                                    logger.warn("Failed to load sessions for stage {}", stage.getId());
                                    stage.setSessions(new ArrayList<>());
                                }
                                try {
                                    stage.setJudgments(caseRepository.getJudgmentsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load judgments for stage {}", stage.getId());
                                    stage.setJudgments(new ArrayList<>());
                                }
                                try {
                                    stage.setExperts(caseRepository.getExpertsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load experts for stage {}", stage.getId());
                                    stage.setExperts(new ArrayList<>());
                                }
                                try {
                                    stage.setAdministrativeTasks(caseRepository.getAdministrativeTasksByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load tasks for stage {}", stage.getId());
                                    stage.setAdministrativeTasks(new ArrayList<>());
                                }
                                try {
                                    stage.setPoliceReports(caseRepository.getPoliceReportsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load police reports for stage {}", stage.getId());
                                    stage.setPoliceReports(new ArrayList<>());
                                }
                                try {
                                    stage.setProsecutionInvestigations(caseRepository.getProsecutionInvestigationsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load investigations for stage {}", stage.getId());
                                    stage.setProsecutionInvestigations(new ArrayList<>());
                                }
                                try {
                                    stage.setExecutionProcedures(caseRepository.getExecutionProceduresByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load execution procedures for stage {}", stage.getId());
                                    stage.setExecutionProcedures(new ArrayList<>());
                                }
                            }
                            lawsuit.setLitigationStages(stages);
                        } catch (SQLException e) {
                            logger.error("Failed to load stages for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigationStages(new ArrayList<>());
                        }
                    }, executor));
                }

                // join blocks this pool thread until every task finishes. Because each task
                // handles its SQLExceptions, only an unchecked exception gets here, as a
                // CompletionException, and it fails the whole load.
                CompletableFuture.allOf(loadTasks.toArray(new CompletableFuture[0])).join();
                // Sorts newest year first and then by ascending case number, with null years or
                // numbers last; e.g. 2023/5, 2024/2, 2023/1 and a case with no year become 2024/2,
                // 2023/1, 2023/5, then the one with no year.
                cases.sort(Comparator.comparing(Lawsuit::getCaseYear, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Lawsuit::getCaseNumber, Comparator.nullsLast(Comparator.naturalOrder())));
                return cases;
            } catch (SQLException e) {
                // An SQLException from the case query itself is wrapped so that the future fails
                // and the error branch below runs.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(loadedCases -> {
            // Replaces the spinner; this runs on the JavaFX thread because Platform::runLater is
            // the stage's executor.
            clientCasesContainer.getChildren().clear();
            this.cases = loadedCases;
            if (this.cases.isEmpty()) {
                clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الموكل."));
                caseIndex = -1;
            } else {
                // After the sort, index 0 is the newest case.
                caseIndex = 0;
                displayCaseByIndex(caseIndex);
            }
            updateCaseNavigation();
        }, javafx.application.Platform::runLater).exceptionally(throwable -> {
            // Error branch: shows a dialog with the failure message and an error placeholder, and
            // resets cases and caseIndex so navigation has no case to show.
            javafx.application.Platform.runLater(() -> {
                clientCasesContainer.getChildren().clear();
                showError("خطأ تحميل القضايا", "فشل تحميل قضايا الموكل: " + throwable.getMessage());
                clientCasesContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل القضايا."));
                // Clears the existing field list in place, which is the list from the previous
                // successful load if there was one.
                cases.clear();
                caseIndex = -1;
                updateCaseNavigation();
            });
            return null;
        });
    }

}
