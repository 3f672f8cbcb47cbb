/*
 * Renewal screen that shows the current cloud license status with a colour by severity and redraws
 * it after each action. Refresh asks the server, activate runs sign-in, and transfer checks
 * permission before opening the wizard. setBusy locks all three buttons while an asynchronous call
 * is running and shows its message.
 */
package com.example.demo.licensing;

import com.example.demo.licensing.cloud.CloudFacade;
import com.example.demo.service.PermissionGuard;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Window;

/**
 * شاشة «تجديد الاشتراك / الترخيص».
 *
 * <p>تعرض حالة الترخيص الحالية وتوفر ثلاثة أزرار: تحديث الحالة من الخادم،
 * التفعيل بحساب Google، ونقل البرنامج من جهاز آخر.
 */
public class LicenseRenewalController {

    @FXML private Label titleLabel;
    @FXML private Label detailLabel;
    @FXML private Button refreshButton;
    @FXML private Button activateButton;
    @FXML private Button transferButton;
    @FXML private Label  statusLabel;

    // ═══════════════════════════════════════════════════════════════════
    // دورة الحياة
    // ═══════════════════════════════════════════════════════════════════

    @FXML
    public void initialize() {
        showLicenseStatus(CloudFacade.getCurrentStatus());
    }

    /**
     * Null means no license on this device and is shown as amber with guidance text.
     */
    private void showLicenseStatus(CloudFacade.LicenseStatus status) {
        if (status == null) {
            titleLabel.setText("غير مفعّل على هذا الجهاز");
            detailLabel.setText("فعّل بحساب Google المرتبط باشتراكك، أو انقل البرنامج من جهازك القديم.");
            titleLabel.setStyle("-fx-text-fill: #d97706;");
            return;
        }
        titleLabel.setText(status.getTitle());
        detailLabel.setText(status.getDetail());
        // "ok" is green, "warn" amber, and any other severity string falls to red.
        titleLabel.setStyle("-fx-text-fill: " + switch (status.getSeverity()) {
            case "ok"   -> "#059669";
            case "warn" -> "#d97706";
            default     -> "#dc2626";
        } + ";");
    }

    // ═══════════════════════════════════════════════════════════════════
    // المعالجات
    // ═══════════════════════════════════════════════════════════════════

    @FXML
    private void handleRefresh() {
        setBusy(true, "جاري التحقق من الخادم...");
        // Busy is cleared in the callback whatever the result; a null status shows the
        // not-activated text.
        CloudFacade.refreshStatus(status -> {
            setBusy(false, "تم تحديث الحالة.");
            showLicenseStatus(status);
        });
    }

    @FXML
    private void handleActivate() {
        Window owner = activateButton.getScene().getWindow();
        setBusy(true, "جاري فتح المتصفح لتسجيل الدخول بحساب Google...");
        CloudFacade.activateWithGoogle(
                owner,
                b -> {
                    setBusy(false, b ? "تم التفعيل." : "لم يكتمل التفعيل.");
                    // Redraws from getCurrentStatus rather than from b, so the label matches the
                    // stored state.
                    showLicenseStatus(CloudFacade.getCurrentStatus());
                }
        );
    }

    @FXML
    private void handleTransfer() {
        // يتطلب صلاحية BACKUP_MANAGE ما لم يكن النقل مسموحاً مسبقاً
        if (!PermissionGuard.currentUserHasPermission("BACKUP_MANAGE")
                && !CloudFacade.isTransferAllowed()) {
            if (!PermissionGuard.requirePermission(
                    "BACKUP_MANAGE", "نقل البرنامج من جهاز آخر")) return;
        }
        Window owner = transferButton.getScene().getWindow();
        DeviceTransferWizardController.open(
                owner, DeviceTransferWizardController.LaunchMode.IN_APP);
        // Redrawn after the wizard whether or not the transfer succeeded.
        showLicenseStatus(CloudFacade.getCurrentStatus());
    }

    private void setBusy(boolean busy, String msg) {
        refreshButton.setDisable(busy);
        activateButton.setDisable(busy);
        transferButton.setDisable(busy);
        // A null message clears the status label.
        statusLabel.setText(msg == null ? "" : msg);
    }

    /** لا يفعل شيئاً. */
    public void noOp() {
    }
}
