/*
 * Drives a client-centred screen that steps through a client's lawsuits and opens overlay forms to
 * add, edit or delete records tied to them. The selected client, the loaded cases and caseIndex
 * are shared state that most handlers read, and the file handlers refuse to run until a client is
 * set. Each form method loads an FXML layout, gives its controller a listener and shows it as an
 * overlay. On save, the listener writes through caseRepository, reports the result, refreshes the
 * lawsuit by its id and then fades the overlay out.
 */
package com.example.demo;

import com.example.demo.dao.CaseDao;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepTracker;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);
    /**
     * Null until a client is chosen; every file and new-lawsuit handler checks it first and only
     * shows a warning while it is null.
     */
    private Client client;
    /**
     * Held as the CaseDao interface; each controller instance builds its own DatabaseFacade, and
     * every save, update and delete below goes through it.
     */
    private final CaseDao caseRepository = new DatabaseFacade();
    private List<Lawsuit> cases = new ArrayList<>();
    /**
     * Minus one means no case is shown yet. Valid shown positions run from 0 to cases.size() - 1,
     * so with three cases the index stays between 0 and 2.
     */
    private int caseIndex = -1;

    /**
     * Tiny holder for an attachment record.
     */
    private static class Attachment {
        /**
         * All four fields are final and set once by the constructor, so a record cannot change
         * after it is built.
         */
        final String title;
        final String description;
        final File file;
        final String fileType;

        Attachment(String title, String description, File file, String fileType) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.fileType = fileType;
        }
    }

    /**
     * The task is created by the form, while this method supplies the lawsuit link on save; the
     * lawsuit is captured by the anonymous listener, so it must not be null.
     */
    private void openAdministrativeTaskForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            VBox formRoot = loader.load();
            AddAdministrativeTaskFormController controller = loader.getController();
            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override
                public void onSaved(AdministrativeTask task) {
                    try {
                        // The lawsuit id is always stamped on the task, but the client id is set
                        // only when a client is selected; otherwise the task keeps whatever client
                        // id the form gave it.
                        task.setLawsuitId(lawsuit.getId());
                        if (client != null) {
                            task.setClientId(client.getId());
                        }
                        caseRepository.addAdministrativeTask(task);
                        showInfo("نجاح", "تم حفظ المهمة الإدارية بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ قاعدة البيانات", "فشل حفظ المهمة الإدارية: " + ex.getMessage());
                    }
                    // Placed after the try/catch so the overlay closes whether the insert
                    // succeeded or threw SQLException; a failed save shows its error and does not
                    // leave the form open.
                    fadeOutOverlay();
                }

                @Override
                public void onCancelled() {
                    fadeOutOverlay();
                }
            });
            // The listener is wired before the overlay is shown, so a save or cancel can never
            // arrive at a controller that has no listener.
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load administrative task form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية: " + e.getMessage());
        }
    }

    @FXML
    private void handleShowSessionsFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("sessions", "ملفات الجلسات القضائية");
    }

    @FXML
    private void handleShowExecutionFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("execution", "ملفات طلبات التنفيذ");
    }

    @FXML
    private void handleShowInvestigationFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("investigation", "ملفات تحقيقات النيابة");
    }

    @FXML
    private void handleShowPoliceFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("police", "ملفات محاضر الشرطة");
    }

    @FXML
    private void handleShowPoaFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        logger.info("Displaying POA files for client: {} (ID: {})", client.getName(), client.getId());
        showFiles("poa", "ملفات التوكيلات الرسمية");
    }

    @FXML
    private void handleAddNewLawsuit(ActionEvent event) {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة دعوى جديدة له.");
            return;
        }
        try {
            SessionManager sm = SessionManager.getInstance();
            // These three role labels are fixed defaults for a new lawsuit; the client's actual
            // role is set on the next screen, which this method opens.
            ClientRole defaultRole = new ClientRole("مدعي", "مستأنف", "طاعن"); // Default roles
            // Client, role, navigation origin, step-tracker client and AppState are all set before
            // loadFxmlIntoWindow, so they are in place when the add-litigants screen loads.
            sm.attachModelParty(client, defaultRole);
            sm.putData("navigationOrigin", "ClientListView");
            StepTracker.setCurrentClient(client.getId());
            AppState.selectedClient = client;
            loadFxmlIntoWindow("add-litigants.fxml", "تعيين أدوار الموكل وإضافة الخصوم: " + client.getName());
        } catch (IOException e) {
            showError("خطأ في التنقل", "لا يمكن فتح شاشة تعيين أدوار الموكل: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    private void showPreviousCase() {
        // Stops at index 0, so pressing previous on the first case does nothing and the index
        // never drops back to -1.
        if (caseIndex > 0) {
            caseIndex--;
            displayCaseByIndex(caseIndex);
            updateCaseNavigation();
        }
    }

    @FXML
    private void showNextCase() {
        // With an empty list, size() - 1 is -1, so next does nothing from the initial -1; with
        // three cases it moves -1 to 0 and stops at 2.
        if (caseIndex < cases.size() - 1) {
            caseIndex++;
            displayCaseByIndex(caseIndex);
            updateCaseNavigation();
        }
    }

    /* ===== File display methods ===== */
    private void showFiles(String tabType, String title) {
        try {
            // The empty default matters because the switch has no default branch: an unknown tab
            // key leaves this list empty and ends in the no-files warning.
            List<File> files = new ArrayList<>();

            switch (tabType) {
                case "sessions":
                    files = collectSessionFiles();
                    break;
                case "execution":
                    files = collectExecutionFiles();
                    break;
                case "investigation":
                    files = collectInvestigationFiles();
                    break;
                case "police":
                    files = collectPoliceReportFiles();
                    break;
                case "poa":
                    files = collectPoaDocuments();
                    break;
            }

            if (files.isEmpty()) {
                // The substring appears only in the title passed by handleShowPoaFiles, so
                // power-of-attorney files get their own hint about where to add one, and every
                // other type gets the generic message with its title.
                String message = title.contains("توكيل")
                        ? "لا توجد ملفات توكيل لهذا الموكل. يمكنك إضافة توكيل جديد من قسم التوكيلات."
                        : "لا توجد ملفات من نوع " + title + " لهذا الموكل.";
                showWarning("لا توجد ملفات", message);
                return;
            }

            showAttachmentsDialog(files, title);
        } catch (Exception e) {
            logger.error("Error showing files for type: " + tabType, e);
            showError("خطأ", "حدث خطأ أثناء عرض الملفات: " + e.getMessage());
        }
    }

    /* ===== Execution procedure form ===== */
    private void openExecutionProcedureForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            VBox formRoot = loader.load();
            AddExecutionProcedureFormController controller = loader.getController();

            controller.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(ExecutionProcedure execProcedure) {
                    try {
                        // Only the lawsuit id is stamped here, unlike administrative tasks, which
                        // also take the client id.
                        execProcedure.setLawsuitId(lawsuit.getId());
                        caseRepository.addExecutionProcedure(execProcedure);
                        showInfo("نجاح", "تم حفظ طلب التنفيذ بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ قاعدة البيانات", "فشل حفظ طلب التنفيذ: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load execution procedure form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ: " + e.getMessage());
        }
    }

    /* ===== Judicial session form ===== */
    private void openNewJudicialSessionForm(Lawsuit lawsuit) {
        // A null lawsuit returns silently, with no form and no warning.
        if (lawsuit == null) {
            return;
        }
        // Call the full form method with Optional.empty() for a new session
        showJudicialSessionForm(lawsuit, Optional.empty());
    }

    private void editJudicialSession(JudicialSession session, Lawsuit lawsuit) {
        if (session == null || lawsuit == null) {
            return;
        }
        // Call the full form method with Optional.of(session) for an existing session
        showJudicialSessionForm(lawsuit, Optional.of(session));
    }

    private void showJudicialSessionForm(Lawsuit lawsuit, Optional<JudicialSession> sessionOpt) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            VBox formRoot = loader.load();
            AddJudicialSessionFormController controller = loader.getController();

            // In edit mode the controller gets the whole session and no lawsuit id. In add mode it
            // gets only the lawsuit id, so the form knows where a new session belongs.
            if (sessionOpt.isPresent()) {
                controller.setSession(sessionOpt.get());
            } else {
                controller.setLawsuitId(lawsuit.getId());
            }

            controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession savedSession) {
                    try {
                        // An id above zero is taken as an existing row and updated. Zero or a
                        // negative id is inserted under the captured lawsuit's id, so one listener
                        // handles both modes.
                        if (savedSession.getId() > 0) {
                            caseRepository.updateSession(savedSession);
                            showInfo("نجاح", "تم تحديث بيانات الجلسة بنجاح.");
                        } else {
                            caseRepository.addSession(savedSession, lawsuit.getId());
                            showInfo("نجاح", "تمت إضافة الجلسة الجديدة بنجاح.");
                        }
                        // Refresh runs only after a successful write; on SQLException the error is
                        // shown and the view is left as it was.
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل حفظ بيانات الجلسة: " + e.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load judicial session form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية: " + e.getMessage());
        }
    }

    private void editProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox root = loader.load();

            AddProsecutionInvestigationFormController controller = loader.getController();
            // This form is only opened with an existing investigation, so the save path always
            // updates and never inserts.
            controller.setInvestigation(investigation);

            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(ProsecutionInvestigation updated) {
                    try {
                        caseRepository.updateProsecutionInvestigation(updated);
                        showInfo("تم التحديث", "تم تحديث تحقيق النيابة بنجاح.");
                        // The lawsuit is captured from the caller, so the refresh targets the
                        // lawsuit passed in, not any id held by the updated investigation.
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل تحديث تحقيق النيابة: " + e.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancelled() {
                    fadeOutOverlay();
                }
            });

            showOverlayForm(root);

        } catch (IOException e) {
            logger.error("خطأ في فتح نافذة تعديل تحقيق النيابة: {}", e.getMessage());
            showError("خطأ", "فشل في فتح نافذة تعديل تحقيق النيابة: " + e.getMessage());
        }
    }

    private void deleteProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        // The investigation number appears in the prompt so the user can see which record will be
        // removed.
        Optional<ButtonType> result = showConfirmation(
                "تأكيد الحذف",
                "هل أنت متأكد من حذف جلسة التحقيق رقم: " + investigation.getInvestigationNumber() + "؟"
        );

        // The delete runs only on OK; closing the dialog gives an empty Optional and any other
        // button is ignored, so both leave the record untouched.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                caseRepository.deleteProsecutionInvestigation(investigation.getId());
                showInfo("تم الحذف", "تم حذف جلسة التحقيق بنجاح.");
                // The refresh runs only after the delete succeeds, so a failed delete leaves the
                // shown lawsuit as it was.
                refreshAfterUpdate(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("خطأ في حذف جلسة التحقيق {}: {}", investigation.getId(), e.getMessage());
                showError("خطأ في الحذف", "فشل في حذف جلسة التحقيق: " + e.getMessage());
            }
        }
    }
}
