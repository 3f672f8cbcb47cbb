/*
 * Controller of main-view.fxml, the main window behind the licence gate. Each button replaces the
 * window's scene with its screen, the same way the screens' own back handlers return here
 * (BootstrapFX, ThemeManager, StageLayout.maximize); settings opens as a separate window whose
 * completion handler replays the guided tour. On a first launch the onboarding tour walks over
 * this view's buttons. The alerts of an ExpiryAlertService check, run in the background when this
 * view is built, are listed on the right.
 */
package com.example.demo;

import com.example.demo.model.LawsuitAlert;
import com.example.demo.services.ExpiryAlertService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * الشاشة الرئيسية: أزرار التنقل إلى شاشات البرنامج وتنبيهات انتهاء الصلاحية.
 */
public class MainController {

    private static final Logger logger = LoggerFactory.getLogger(MainController.class);

    @FXML private BorderPane rootPane;
    @FXML private Label officeNameLabel;
    @FXML private Button clientsButton;
    @FXML private Button addClientButton;
    @FXML private Button lawsuitsButton;
    @FXML private Button companiesButton;
    @FXML private Button litigantsButton;
    @FXML private Button tasksButton;
    @FXML private Button investigationsButton;
    @FXML private Button sessionsButton;
    @FXML private Button judgmentsButton;
    @FXML private Button poaButton;
    @FXML private Button executionButton;
    @FXML private Button calendarButton;
    @FXML private Button archiveButton;
    @FXML private Button reportsButton;
    @FXML private Button unifiedFeesButton;
    @FXML private Button lawsuitFeesButton;
    @FXML private Button counselDirectoryButton;
    @FXML private Button lawyersButton;
    @FXML private Button backupButton;
    @FXML private Button settingsButton;
    @FXML private Button documentLibraryButton;
    @FXML private ListView<LawsuitAlert> alertsList;

    @FXML
    private void initialize() {
        officeNameLabel.setText(SettingsStore.getOfficeName());
        clientsButton.setOnAction(e -> openScreen("client-listview.fxml"));
        addClientButton.setOnAction(e -> openScreen("add-client-only.fxml"));
        lawsuitsButton.setOnAction(e -> openScreen("lawsuits-listview.fxml"));
        companiesButton.setOnAction(e -> openScreen("companies-listview.fxml"));
        litigantsButton.setOnAction(e -> openScreen("litigants-listview.fxml"));
        tasksButton.setOnAction(e -> openScreen("administrative-tasks-listview.fxml"));
        investigationsButton.setOnAction(e -> openScreen("investigations-listview.fxml"));
        sessionsButton.setOnAction(e -> openScreen("sessions-listview.fxml"));
        judgmentsButton.setOnAction(e -> openScreen("judgments-listview.fxml"));
        poaButton.setOnAction(e -> openScreen("poa-listview.fxml"));
        executionButton.setOnAction(e -> openScreen("execution-files-listview.fxml"));
        calendarButton.setOnAction(e -> openScreen("calendar-view.fxml"));
        archiveButton.setOnAction(e -> openScreen("lawsuit-archive.fxml"));
        reportsButton.setOnAction(e -> openScreen("report-management.fxml"));
        unifiedFeesButton.setOnAction(e -> openScreen("unified-fees.fxml"));
        lawsuitFeesButton.setOnAction(e -> openScreen("lawsuit-fees.fxml"));
        counselDirectoryButton.setOnAction(e -> openScreen("opposing-counsel-directory.fxml"));
        lawyersButton.setOnAction(e -> openScreen("lawyers-listview.fxml"));
        backupButton.setOnAction(e -> openScreen("google-drive-backup-view.fxml"));
        settingsButton.setOnAction(e -> openSettings());
        documentLibraryButton.setOnAction(e -> openScreen("document-library.fxml"));

        alertsList.setCellFactory(list -> new AlertCell());
        // The service's own first check runs 15 s after start, later than this view is built, so
        // the check is run here in the background and the panel is filled once it has run.
        BackgroundTask.ofRunnable(ExpiryAlertService.getInstance()::checkNow)
                .onSuccess(done -> alertsList.getItems().setAll(ExpiryAlertService.getInstance().getAlerts())).run();

        // Runs after the caller has put this view on its stage; a view loaded by the guided tour
        // is skipped because that tour is already running.
        Platform.runLater(this::startOnboardingIfFirstLaunch);
    }

    /** يستبدل مشهد النافذة بالشاشة المطلوبة، أو يعرض خطأ التحميل. */
    private void openScreen(String fxmlFile) {
        try {
            Stage stage = (Stage) rootPane.getScene().getWindow();
            Scene scene = new Scene(load(fxmlFile));
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();
        } catch (Exception e) {
            logger.error("Error opening screen {}", fxmlFile, e);
            Dialogs.showError("تعذر فتح الشاشة", "فشل في تحميل الشاشة " + fxmlFile + ":\n" + e.getMessage());
        }
    }

    private Parent load(String fxmlFile) throws IOException {
        URL url = getClass().getResource(fxmlFile);
        if (url == null) {
            throw new IOException("ملف الشاشة غير موجود: " + fxmlFile);
        }
        return new FXMLLoader(url).load();
    }

    /** يفتح الإعدادات في نافذة مستقلة؛ إعادة الجولة من الإعدادات تبدأ الجولة الموجّهة. */
    private void openSettings() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("settings-dialog.fxml"));
            if (loader.getLocation() == null) {
                throw new IOException("ملف الشاشة غير موجود: settings-dialog.fxml");
            }
            Parent root = loader.load();
            Stage owner = (Stage) rootPane.getScene().getWindow();
            SettingsController controller = loader.getController();
            controller.setCompletionHandler(() -> MainTourController.start(owner));

            Stage dialog = new Stage();
            dialog.setTitle("إعدادات التطبيق");
            dialog.initOwner(owner);
            dialog.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            dialog.setScene(scene);
            dialog.show();
        } catch (Exception e) {
            logger.error("Error opening settings", e);
            Dialogs.showError("تعذر فتح الإعدادات", "فشل في تحميل الإعدادات:\n" + e.getMessage());
        }
    }

    /** الجولة التعريفية عند أول تشغيل، فوق أزرار الشاشة الرئيسية. */
    private void startOnboardingIfFirstLaunch() {
        if (!OnboardingTour.isEnabled() || MainTourController.isActive()) return;
        Scene scene = rootPane.getScene();
        if (scene == null || !(scene.getWindow() instanceof Stage stage) || !stage.isShowing()) return;

        OnboardingTour tour = new OnboardingTour(stage);
        tour.addStep(clientsButton, "الموكلون", "قائمة موكليك وبياناتهم وقضاياهم ومرفقاتهم.", "التالي");
        tour.addStep(addClientButton, "إضافة موكل", "ابدأ من هنا: أضف موكلاً ثم افتح له قضية جديدة.", "التالي", true, null);
        tour.addStep(lawsuitsButton, "القضايا", "كل القضايا بمراحلها وجلساتها وأحكامها.", "التالي");
        tour.addStep(sessionsButton, "الجلسات", "جلسات المحاكم القادمة والسابقة.", "التالي");
        tour.addStep(unifiedFeesButton, "الأتعاب", "الأتعاب والمصروفات والمدفوعات وكشوف الحساب.", "التالي");
        tour.addStep(backupButton, "النسخ الاحتياطي", "احفظ نسخة من بياناتك على Google Drive.", "التالي");
        tour.addStep(settingsButton, "الإعدادات", "بيانات المكتب والعملة والدولة والمظهر.", "إنهاء");
        tour.setSettingsAction(this::openSettings);
        tour.setExploreAction(() -> MainTourController.start(stage));
        tour.start(scene);
    }

    /** خلية تنبيه: الأولوية بلونها ثم نص التنبيه. */
    private static final class AlertCell extends ListCell<LawsuitAlert> {
        @Override
        protected void updateItem(LawsuitAlert alert, boolean empty) {
            super.updateItem(alert, empty);
            if (empty || alert == null) {
                setText(null);
                setStyle(null);
                return;
            }
            setText(alert.getCaseLabel() + " — " + alert.getMessage());
            if (alert.getPriority() != null) {
                setStyle("-fx-text-fill: " + alert.getPriority().getColor() + ";");
            } else {
                setStyle(null);
            }
        }
    }
}
