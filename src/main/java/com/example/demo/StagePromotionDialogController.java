/*
 * Moves a lawsuit from its current litigation stage up to appeal or cassation, and records the new
 * stage through LitigationStageService. setContext must run after FXML injection and initialize.
 * It stores the lawsuit, the current stage record, the judgment and the callback that every later
 * handler reads, fills the labels and stage choices, and starts the background load of powers of
 * attorney. Changing the target stage or the served date redraws a coloured deadline banner from
 * LitigationStageService.computeDeadline. handlePromote validates the form, blocks inactive powers
 * of attorney and unjustified late promotions, then saves in the background and notifies the
 * callback before closing the window.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.jurisdiction.JurisdictionResolver;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.LitigationStageService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.InputParser;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StagePromotionDialogController {

    private static final Logger LOGGER = LoggerFactory.getLogger(StagePromotionDialogController.class);

    @FXML private Label currentStageLabel;
    @FXML private Label currentCaseNumLabel;

    /**
     * Date the judgment was served; every change to it recomputes the deadline banner.
     */
    @FXML private HijriDatePicker judgmentServedDatePicker;

    /**
     * Banner parts whose inline styles and texts updateDeadlineDisplay rewrites completely on
     * every call, so no earlier state leaks into the next one.
     */
    @FXML private VBox deadlineContainer;
    @FXML private Label deadlineIconLabel;
    @FXML private Label deadlineTitleLabel;
    @FXML private Label deadlineResultLabel;

    @FXML private ComboBox<LitigationStage> targetStageCombo;
    @FXML private TextField courtNameField;
    @FXML private TextField circuitNameField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    @FXML private TextField clientRoleField;
    @FXML private TextField opponentRoleField;
    @FXML private ComboBox<PowerOfAttorney> powerOfAttorneyCombo;
    @FXML private TextArea notesArea;

    @FXML private Button promoteButton;
    @FXML private ProgressIndicator loadingIndicator;

    /**
     * The lawsuit being promoted; its id, case type and client are read when saving, computing
     * deadlines and loading powers of attorney.
     */
    private Lawsuit legalCase;
    /**
     * The stage the promotion starts from; its instance level limits the target choices, its order
     * number preselects a power of attorney, and its id is passed to promoteStage.
     */
    private LegalCase stageRecord; // Current level stage instance
    /**
     * Read only in setContext, to prefill the served date.
     */
    private Judgment judgment;
    /**
     * May be null, in which case a successful promotion just closes the window.
     */
    private PromotionCallback promotionCallback;

    /**
     * Each dialog instance creates its own service and data access object; poaDao supplies the
     * power-of-attorney lists.
     */
    private final LitigationStageService promotionService = new LitigationStageService();
    private final DataAccess poaDao = new DatabaseFacade();

    @FXML
    public void initialize() {
        // Setup target stage combo box string converter
        targetStageCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(LitigationStage stage) {
                if (stage == null) return "";
                return stage.getLocalizedLabel();
            }

            @Override
            public LitigationStage fromString(String string) {
                return null;
            }
        });

        powerOfAttorneyCombo.setPromptText("اختر التوكيل...");
        // The button cell and the list cells share describePowerOfAttorney so the selected value
        // and the dropdown rows read the same; empty cells get null text and no graphic so reused
        // cells do not keep stale text.
        powerOfAttorneyCombo.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(PowerOfAttorney poa, boolean empty) {
                super.updateItem(poa, empty);
                setText(empty ? null : describePowerOfAttorney(poa));
                setGraphic(null);
            }
        });
        powerOfAttorneyCombo.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(PowerOfAttorney poa, boolean empty) {
                super.updateItem(poa, empty);
                setText(empty ? null : describePowerOfAttorney(poa));
                setGraphic(null);
            }
        });

        // Listener to dynamically update roles based on target stage
        targetStageCombo.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            updateRoleFields(newVal);
            updateDeadlineDisplay();
        });

        // Listener for judgment served date to compute dynamic statutory appeal deadlines
        judgmentServedDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            updateDeadlineDisplay();
        });
    }

    public void setContext(Lawsuit legalCase, LegalCase stageRecord, Judgment judgment, PromotionCallback callback) {
        this.legalCase = legalCase;
        this.stageRecord = stageRecord;
        this.judgment = judgment;
        this.promotionCallback = callback;

        // Set current status labels
        String currentStageStr = (stageRecord != null && stageRecord.getInstanceLevel() != null)
                ? stageRecord.getInstanceLevel().getLocalizedLabel()
                : "الابتدائية";
        currentStageLabel.setText(currentStageStr);
        String currentNum = stageRecord != null && stageRecord.getCaseNumber() != null ? stageRecord.getCaseNumber() : "-";
        String currentCourt = stageRecord != null && stageRecord.getCourtName() != null ? stageRecord.getCourtName() : "-";
        currentCaseNumLabel.setText(currentCourt + " - رقم: " + currentNum);

        // Populate target stage options based on current stage
        targetStageCombo.getItems().clear();
        if (stageRecord != null && stageRecord.getInstanceLevel() == LitigationStage.APPEAL) {
            targetStageCombo.getItems().add(LitigationStage.CASSATION);
        } else {
            targetStageCombo.getItems().add(LitigationStage.APPEAL);
            targetStageCombo.getItems().add(LitigationStage.CASSATION);
        }
        targetStageCombo.getSelectionModel().selectFirst();
        // Defaults to the current year; the user may clear it, and handlePromote then stores no
        // year.
        caseYearField.setText(String.valueOf(LocalDate.now().getYear()));

        // Prefill judgment served date so the deadline gets computed
        if (judgment != null) {
            // The reception date is preferred and the decision date is the fallback; if both are
            // null the picker is left unchanged.
            LocalDate servedDate = judgment.getReceptionDate();
            if (servedDate == null) {
                servedDate = judgment.getDecisionDate();
            }
            if (servedDate != null) {
                judgmentServedDatePicker.setValue(servedDate);
            }
        }

        loadPowerOfAttorneys();
        // Called explicitly because the picker listener fires only on a change; with no served
        // date this shows the prompt state.
        updateDeadlineDisplay();
    }

    /**
     * Roles come from JurisdictionResolver when it returns at least two entries, client first and
     * opponent second; otherwise fixed pairs are used for APPEAL and CASSATION. For any other
     * stage without two roles, the fields keep their previous text.
     */
    private void updateRoleFields(LitigationStage targetStage) {
        if (targetStage == null) return;

        List<String> roles = JurisdictionResolver.currentLitigantRoles(targetStage);
        if (roles != null && roles.size() >= 2) {
            clientRoleField.setText(roles.get(0));
            opponentRoleField.setText(roles.get(1));
        } else {
            // Default fallbacks
            if (targetStage == LitigationStage.APPEAL) {
                clientRoleField.setText("مستأنف");
                opponentRoleField.setText("مستأنف ضده");
            } else if (targetStage == LitigationStage.CASSATION) {
                clientRoleField.setText("طاعن");
                opponentRoleField.setText("مطعون ضده");
            }
        }
    }

    /**
     * Chooses one of four banner states: no served date gives the blue prompt, an expired deadline
     * red, at most seven remaining days amber, anything else green. Each state has a dark and a
     * light variant chosen by ThemeManager.isDark(). Example: 7 remaining days shows amber, 8
     * shows green.
     */
    private void updateDeadlineDisplay() {
        LocalDate servedDate = judgmentServedDatePicker.getValue();
        LitigationStage targetStage = targetStageCombo.getValue();
        String caseType = (legalCase != null) ? legalCase.getCaseType() : null;

        boolean dark = ThemeManager.isDark();
        if (servedDate == null) {
            if (dark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(37,99,235,0.12); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(59,130,246,0.35); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #93c5fd; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #cbd5e1;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #eff6ff; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #bfdbfe; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #1e40af; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #3b82f6;");
            }
            deadlineIconLabel.setText("⏱");
            deadlineTitleLabel.setText("حاسبة ميعاد الطعن:");
            deadlineResultLabel.setText("حدد تاريخ إعلان السند لاحتساب الميعاد القانوني للطعن تلقائياً.");
            return;
        }

        var info = LitigationStageService.computeDeadline(servedDate, targetStage, caseType);
        // When computeDeadline returns null, the banner keeps whatever state it last had.
        if (info == null) return;

        if (info.isExpired()) {
            if (dark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(239,68,68,0.15); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(248,113,113,0.45); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #fca5a5; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #fecaca;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #fef2f2; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #fecaca; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #991b1b; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #b91c1c;");
            }
            deadlineIconLabel.setText("⚠️");
            deadlineTitleLabel.setText("تنبيه: ميعاد الطعن منقضٍ!");
            // The expired text adds a hint that promotion may still proceed with a justification
            // in the notes, which matches the check in handlePromote.
            deadlineResultLabel.setText(info.getMessage() + "\n(يمكن المتابعة وقيد الدرجة مع ذكر مبرر التراخي في الملاحظات).");
        } else if (info.getRemainingDays() <= 7) {
            if (dark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(245,158,11,0.14); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(251,191,36,0.4); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #fbbf24; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #fde68a;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #fffbeb; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #fde68a; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #92400e; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #b45309;");
            }
            deadlineIconLabel.setText("⏳");
            deadlineTitleLabel.setText("تنبيه اقتراب سقوط الميعاد!");
            deadlineResultLabel.setText(info.getMessage());
        } else {
            if (dark) {
                deadlineContainer.setStyle("-fx-background-color: rgba(16,185,129,0.12); -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: rgba(52,211,153,0.35); -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #34d399; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #a7f3d0;");
            } else {
                deadlineContainer.setStyle("-fx-background-color: #f0fdf4; -fx-padding: 10 14; -fx-background-radius: 8; -fx-border-color: #bbf7d0; -fx-border-radius: 8;");
                deadlineTitleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #166534; -fx-font-size: 12px;");
                deadlineResultLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #15803d;");
            }
            deadlineIconLabel.setText("✔");
            deadlineTitleLabel.setText("الميعاد القانوني سارٍ:");
            deadlineResultLabel.setText(info.getMessage());
        }
    }

    /**
     * Builds "number - authority (lawyer)". A missing number becomes a placeholder, a blank
     * authority or lawyer is left out, and the values are trimmed. Example: number 15, authority "
     * North ", blank lawyer gives the prefix, 15, then " - North". Null input returns null, which
     * renders as an empty cell.
     */
    String describePowerOfAttorney(PowerOfAttorney poa) {
        if (poa == null) {
            return null;
        }

        StringBuilder label = new StringBuilder();
        label.append("توكيل رقم ")
                .append(poa.getPoaNumber() != null ? poa.getPoaNumber() : "بدون رقم");
        if (poa.getIssuingAuthority() != null && !poa.getIssuingAuthority().trim().isEmpty()) {
            label.append(" - ").append(poa.getIssuingAuthority().trim());
        }
        if (poa.getLawyerName() != null && !poa.getLawyerName().trim().isEmpty()) {
            label.append(" (").append(poa.getLawyerName().trim()).append(")");
        }
        return label.toString();
    }

    /**
     * Does nothing without a lawsuit. A client id above zero loads only that client's powers of
     * attorney, otherwise all of them. Any exception is logged and replaced by an empty list, so
     * the combo is emptied rather than the load failing.
     */
    private void loadPowerOfAttorneys() {
        if (legalCase == null) return;
        BackgroundTask.of(() -> {
            try {
                if (legalCase.getClient() != null && legalCase.getClient().getId() > 0) {
                    return poaDao.getPowerOfAttorneysByClientId(legalCase.getClient().getId());
                } else {
                    return poaDao.getAllPowerOfAttorneys();
                }
            } catch (Exception e) {
                LOGGER.warn("Could not load POAs for promotion", e);
                return List.<PowerOfAttorney>of();
            }
        }).onSuccess(list -> {
            powerOfAttorneyCombo.getItems().clear();
            if (list != null) {
                powerOfAttorneyCombo.getItems().addAll(list);
            }

            // Installed again after every load, giving the combo's own text conversion the same
            // label as the cells.
            powerOfAttorneyCombo.setConverter(new StringConverter<>() {
                @Override
                public String toString(PowerOfAttorney object) {
                    return describePowerOfAttorney(object);
                }

                @Override
                public PowerOfAttorney fromString(String string) {
                    return null;
                }
            });

            // Preselects the power of attorney whose id equals the current stage's powerOfAttorneyId,
            // the same field handlePromote writes the chosen id into, so the new stage defaults to
            // the current stage's power of attorney. If nothing matches, the selection stays
            // empty.
            if (stageRecord != null && stageRecord.getPowerOfAttorneyId() != null) {
                for (PowerOfAttorney poa : powerOfAttorneyCombo.getItems()) {
                    if (poa.getId() == stageRecord.getPowerOfAttorneyId()) {
                        powerOfAttorneyCombo.setValue(poa);
                        break;
                    }
                }
            }
        }).run();
    }

    @FXML
    private void handleSetToday() {
        judgmentServedDatePicker.setValue(LocalDate.now());
    }

    /**
     * Checks run in a fixed order: target, court, case number, year, power of attorney, deadline.
     * Each failure shows a warning, usually focuses the field, and returns before anything is
     * saved.
     */
    @FXML
    private void handlePromote() {
        // Validate inputs
        String caseNumber = caseNumberField.getText() != null ? caseNumberField.getText().trim() : "";
        String court = courtNameField.getText() != null ? courtNameField.getText().trim() : "";
        LitigationStage target = targetStageCombo.getValue();
        if (target == null) {
            Dialogs.showWarning("بيانات ناقصة", "يرجى اختيار الدرجة القضائية المراد الترقية إليها.");
            return;
        }
        if (court.isEmpty()) {
            Dialogs.showWarning("بيانات ناقصة", "يرجى إدخال اسم المحكمة بالدرجة الجديدة.");
            courtNameField.requestFocus();
            return;
        }
        if (caseNumber.isEmpty()) {
            Dialogs.showWarning("بيانات ناقصة", "يرجى إدخال رقم القضية بالدرجة الجديدة.");
            caseNumberField.requestFocus();
            return;
        }
        // Year must be an integer when provided
        Integer parsedYear = null;
        // A blank year is allowed and stored as null. Non-blank text that InputParser cannot turn
        // into an integer, whether it returns null or throws NumberFormatException, triggers the
        // same warning.
        try {
            if (caseYearField.getText() != null && !caseYearField.getText().trim().isEmpty()) {
                parsedYear = InputParser.parseInteger(caseYearField.getText());
                if (parsedYear == null) throw new NumberFormatException();
            }
        } catch (NumberFormatException nfe) {
            Dialogs.showWarning("قيمة غير صحيحة", "السنة القضائية يجب أن تكون رقماً صحيحاً (مثال: 2026).");
            caseYearField.requestFocus();
            return;
        }

        // Build new level instance
        LegalCase newStageCase = new LegalCase();
        newStageCase.setInstanceLevel(target);
        newStageCase.setCourtName(court);
        newStageCase.setCaseNumber(caseNumber);
        newStageCase.setCaseYear(parsedYear);
        newStageCase.setCircuitName(circuitNameField.getText());

        // Client and opponent roles
        newStageCase.setClientRole(clientRoleField.getText());
        newStageCase.setOpponentRole(opponentRoleField.getText());
        newStageCase.setNotes(notesArea.getText());

        PowerOfAttorney poa = powerOfAttorneyCombo.getValue();
        if (poa != null) {
            // The chosen power of attorney is referenced by its id in the powerOfAttorneyId field,
            // which loadPowerOfAttorneys later uses for preselection.
            newStageCase.setPowerOfAttorneyId(poa.getId());
        }

        // A selected POA that is not active blocks the promotion.
        if (poa != null && !poa.isActive()) {
            // The message tells an expired power of attorney apart from one whose status is simply
            // not active.
            Dialogs.showWarning("توكيل غير صالح",
                    "التوكيل المختار (" + describePowerOfAttorney(poa) + ") غير ساري — "
                            + (poa.isExpired()
                                    ? "انتهت مدته. جدد التوكيل أو اختر توكيلاً سارياً قبل قيد الدرجة."
                                    : "حالته ليست (ساري). راجع التوكيلات قبل المتابعة."));
            return;
        }

        // Promoting past an expired statutory deadline requires a justification in the notes.
        if (target == LitigationStage.APPEAL || target == LitigationStage.CASSATION) {
            // Recomputed here rather than read from the banner, so the check uses the current
            // picker and target values. With an expired deadline, a trimmed note of nine
            // characters is rejected. A note of ten or more is accepted, and the notes are
            // replaced by a marker prefix followed by that justification.
            LitigationStageService.DeadlineInfo deadlineInfo = LitigationStageService.computeDeadline(
                    judgmentServedDatePicker.getValue(), target,
                    legalCase != null ? legalCase.getCaseType() : null);
            if (deadlineInfo != null && deadlineInfo.isExpired()) {
                String justification = notesArea.getText() != null ? notesArea.getText().trim() : "";
                if (justification.length() < 10) {
                    Dialogs.showWarning("ميعاد الطعن منقضٍ",
                            "ميعاد الطعن منقضٍ (" + deadlineInfo.getMessage() + ").\n"
                            + "لا يمكن قيد الدرجة إلا بذكر مبرر التراخي في الملاحظات (10 أحرف على الأقل).");
                    notesArea.requestFocus();
                    return;
                }
                newStageCase.setNotes("[ترقية بعد انقضاء الميعاد بمبرر] " + justification);
            }
        }

        // Execute background promotion service
        promoteButton.setDisable(true);
        loadingIndicator.setVisible(true);

        BackgroundTask.of(() -> {
            try {
                // The SQLException is wrapped in an unchecked exception so it reaches the onError
                // handler, which shows it in an exception dialog.
                return promotionService.promoteStage(legalCase.getId(), stageRecord.getId(), target, newStageCase, "المحامي");
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
                .setName("ترقية درجة التقاضي")
                .onSuccess(promotedStageId -> Platform.runLater(() -> {
                    // Notify the caller before closing the window
                    if (promotionCallback != null) {
                        promotionCallback.onPromoted(promotedStageId);
                    }
                    closeWindow();
                }))
                .onError(ex -> Dialogs.showExceptionDialog("خطأ أثناء ترقية الدرجة", ex))
                .onFinally(() -> {
                    promoteButton.setDisable(false);
                    loadingIndicator.setVisible(false);
                })
                .run();
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    private void closeWindow() {
        // The window is taken from the promote button's scene; the cancel handler and the success
        // path both close it this way.
        Stage stage = (Stage) promoteButton.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Implemented by the opener of the dialog to react to a successful promotion; it is called
     * once per successful save with the new stage id.
     */
    public interface PromotionCallback {
        void onPromoted(int promotedStageId);
    }
}
