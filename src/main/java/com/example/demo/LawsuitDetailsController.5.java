/*
 * Builds the execution block for one litigation stage of a lawsuit details screen and handles the
 * actions launched from it. buildStageBox reads a stage summary, objections, seizures with their
 * auctions and repayment plans through lawsuitDao, then wires each row's button to a handler. The
 * save and record handlers open a dialog, write the result through the DAO, show a toast on
 * financialSection and call reloadDetails, so the view is rebuilt from stored data after each
 * change. The lawsuit field is state shared by all handlers: reloads do nothing until it has been
 * set.
 */
package com.example.demo;

import com.example.demo.dao.CachingProxyHandler;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.CaseStatus;
import com.example.demo.model.Installment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Litigant;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.Task2;
import com.example.demo.service.InstallmentCalculator;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.Toast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Formats session and auction dates as a four-digit year, then two-digit month and day,
     * separated by slashes.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    // --- الحقول المحقونة بواسطة FXMLLoader ---
    @FXML
    private VBox financialSection;

    // --- حقول خاصة بالمنطق ---
    // DAO Proxy مخزن مؤقتاً
    private final CachingProxyHandler daoFactory = CachingProxyHandler.wrap(new DatabaseFacade());
    /**
     * Calls made through lawsuitDao go through the caching handler that wraps the DatabaseFacade,
     * while recordObjectionRuling passes daoFactory.getTarget(), the wrapped facade itself, to
     * InstallmentCalculator.
     */
    private final LawsuitDao3 lawsuitDao = daoFactory.getProxy();
    /**
     * Stays null until a lawsuit is assigned, and reloadDetails skips reloading while it is null.
     */
    private Lawsuit lawsuit;

    private static class DetailRow {
        String label, value, hint;
        DetailRow(String l, String v, String h) { label = l; value = v; hint = h; }
    }

    private static final class DetailsState {
        final Lawsuit lawsuit;
        double totalFees, paidAmount, remainingAmount, bottomMargin, spacing, penaltyAmount, extraAmount;
        int stageCount;
        String statusText = "غير محدد";
        boolean archived;
        List<Litigant> litigants = new ArrayList<>();
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new java.util.HashMap<>();
        DetailsState(Lawsuit l) { this.lawsuit = l; }
    }

    /** يبني كتلة التنفيذ (الإشكالات والحجوزات وخطط السداد) لدرجة التقاضي المحددة. */
    private VBox buildStageBox(LegalCase stage) {
        VBox box = new VBox(8);
        box.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("ld-attachments");
        Label title = new Label("الإشكالات والحجوزات والأقساط");
        title.getStyleClass().add("ld-session-title");
        box.getChildren().add(title);
        // One try covers the summary and every list below it, so a failure stops further rows from
        // being added. The add buttons after the catch are still appended.
        try {
            InstallmentCalculator.StageSummary sum = InstallmentCalculator.summarizeStage(lawsuitDao, stage.getId());
            // Amounts use Locale.US with "%,.2f", giving comma thousands separators and two
            // decimals whatever the default locale, e.g. 12345.6 becomes "12,345.60".
            Label kpis = new Label("إشكالات: " + sum.getObjectionCount()
                    + "  •  حجوزات: " + sum.getSeizureCount() + " (مزادات: " + sum.getAuctionCount() + ")"
                    + "  •  خطط سداد جارية: " + sum.getActivePlanCount()
                    + "  •  أقساط مسددة: " + String.format(java.util.Locale.US, "%,.2f", sum.getInstallmentsPaid())
                    + " من " + String.format(java.util.Locale.US, "%,.2f", sum.getInstallmentsTotal()));
            kpis.getStyleClass().add("ld-session-meta");
            kpis.setWrapText(true);
            box.getChildren().add(kpis);
            // The overdue badge is added only when at least one installment is late, so a count of
            // zero adds no label.
            if (sum.getOverdueInstallmentCount() > 0) {
                Label late = new Label("أقساط متأخرة: " + sum.getOverdueInstallmentCount() + " — تابع التحصيل.");
                late.getStyleClass().addAll("ld-badge", "ld-tone-bad");
                late.setWrapText(true);
                box.getChildren().add(late);
            }
            java.util.List<Task2> objections = lawsuitDao.getObjectionsByStageId(stage.getId());
            // عرض أول إشكالين فقط.
            int oc = 0;
            for (Task2 o : objections) {
                if (oc++ >= 2) break;
                HBox row = createBulletRow("إشكال: " + o.getObjectionType()
                        + " — " + (o.getStatus() != null ? o.getStatus() : "جارٍ")
                        + (o.isStayGranted() ? " (وقف ممنوح)" : "")
                        + (o.getSessionDate() != null ? " — الجلسة: " + o.getSessionDate().format(dateFormatter) : ""));
                Button rule = createSoftButton("تسجيل الحكم", "⚖️", "-secondary-color");
                // The lambda captures both the stage and this objection, so each row's button acts
                // on its own objection.
                rule.setOnAction(e -> onObjectionRuling(stage, o, e));
                row.getChildren().add(rule);
                box.getChildren().add(row);
            }
            java.util.List<SeizedProperty> seizures = lawsuitDao.getSeizuresByStageId(stage.getId());
            int sc = 0;
            for (SeizedProperty s : seizures) {
                // Applies the same two-row cap to seizures as the objection loop above.
                if (sc++ >= 2) break;
                // A null property type falls back to a default label, and the valuation is shown
                // only when estimatedValue is above zero, so zero or negative values are hidden.
                HBox row = createBulletRow("حجز [" + (s.getPropertyType() != null ? s.getPropertyType() : "منقول")
                        + "]: " + s.getDescription()
                        + (s.getEstimatedValue() > 0 ? " — التقييم: " + String.format(java.util.Locale.US, "%,.2f", s.getEstimatedValue()) : ""));
                Button addAuction = createSoftButton("مزاد جديد", "🔨", "-secondary-color");
                addAuction.setOnAction(e -> onAuctionSession(s, e));
                row.getChildren().add(addAuction);
                box.getChildren().add(row);
                // A separate try means a failure loading one seizure's auctions is only logged,
                // and the loop goes on to the next seizure instead of dropping the rest of the
                // box.
                try {
                    for (PaymentInstallment a : lawsuitDao.getAuctionsBySeizureId(s.getId())) {
                        HBox aRow = createBulletRow("مزاد: "
                                + (a.getDueDate() != null ? a.getDueDate().format(dateFormatter) : "-")
                                + " — " + (a.getStatus() != null ? a.getStatus() : "مجدول")
                                + ("راسٍ".equals(a.getStatus()) ? " على " + a.getReceipt() + " بـ " + String.format(java.util.Locale.US, "%,.2f", a.getBalance()) : ""));
                        Button result = createSoftButton("النتيجة", "📝", "-secondary-color");
                        result.setOnAction(e -> onAuctionResult(a, e));
                        aRow.getChildren().add(result);
                        box.getChildren().add(aRow);
                    }
                } catch (Exception ex) {
                    logger.warn("تعذر تحميل مزادات الحجز {}", s.getId(), ex);
                }
            }
            // Unlike objections and seizures, every plan of the stage is listed with no cap.
            java.util.List<PaymentPlan> plans = lawsuitDao.getRepaymentPlansByStageId(stage.getId());
            for (PaymentPlan plan : plans) {
                HBox row = createBulletRow("خطة سداد: " + String.format(java.util.Locale.US, "%,.2f", plan.getTotalAmount())
                        + " على " + plan.getInstallmentCount() + " قسط"
                        + " — مسدد " + String.format(java.util.Locale.US, "%,.2f", plan.getTotalPaid())
                        + " — متأخر " + plan.countOverdueInstallments()
                        + " (" + (plan.getStatus() != null ? plan.getStatus() : "جارية") + ")");
                // The pay button appears only when the plan still has an unpaid installment, and
                // it always targets the first one in list order.
                Installment due = findUnpaidInstallment(plan);
                if (due != null) {
                    Button pay = createSoftButton("تسديد قسط", "💵", "-status-success-strong");
                    pay.setOnAction(e -> onInstallmentPayment(due, e));
                    row.getChildren().add(pay);
                }
                box.getChildren().add(row);
            }
        } catch (Exception e) {
            logger.warn("تعذر تحميل تفاصيل التنفيذ للدرجة {}", stage.getId(), e);
        }
        // أزرار الإضافة — معطلة عندما تكون الدرجة مغلقة.
        javafx.scene.layout.FlowPane row = new javafx.scene.layout.FlowPane();
        row.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        row.setHgap(10);
        row.setVgap(10);
        // All three add buttons are disabled only for CaseStatus.CLOSED; every other state leaves
        // them enabled.
        boolean caseClosed = stage.getState() == CaseStatus.CLOSED;
        Button objection = createSoftButton("إشكال جديد", "🧾", "-status-warning-strong");
        objection.setDisable(caseClosed);
        objection.setOnAction(e -> onObjection(stage, e));
        Button seizure = createSoftButton("حجز جديد", "🔒", "-secondary-color");
        seizure.setDisable(caseClosed);
        seizure.setOnAction(e -> onSeizure(stage, e));
        Button plan = createSoftButton("خطة سداد", "📅", "-status-success-strong");
        plan.setDisable(caseClosed);
        plan.setOnAction(e -> onRepaymentPlan(stage, e));
        row.getChildren().addAll(objection, seizure, plan);
        box.getChildren().add(row);
        return box;
    }

    /** يبني صف "نقطة + نص" باتجاه من اليمين إلى اليسار. */
    private HBox createBulletRow(String text) {
        HBox row = new HBox(8);
        row.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        Label bullet = new Label("• " + text);
        bullet.getStyleClass().add("ld-session-meta");
        bullet.setWrapText(true);
        bullet.setMaxWidth(Double.MAX_VALUE);
        // Letting the label grow to fill the row lets its text wrap and keeps buttons added later
        // at the row's end.
        javafx.scene.layout.HBox.setHgrow(bullet, javafx.scene.layout.Priority.ALWAYS);
        row.getChildren().add(bullet);
        return row;
    }

    /** يُعيد أول قسط غير مسدد بالكامل في الخطة، أو {@code null} إن اكتملت كلها. */
    private Installment findUnpaidInstallment(PaymentPlan plan) {
        // A null installment list is treated like a fully paid plan: null is returned and no pay
        // button is shown.
        if (plan.getInstallments() == null) return null;
        for (Installment ins : plan.getInstallments()) {
            // An installment counts as unpaid only if its status is not the paid literal and
            // paidAmount is more than 0.01 below amount. For amount 100, paid 99.995 counts as
            // paid, while paid 99.98 is still unpaid.
            if (!"مسدد".equals(ins.getStatus())
                    && ins.getPaidAmount() < ins.getAmount() - 0.01) {
                return ins;
            }
        }
        return null;
    }

    /** يعيد تحميل تفاصيل الدعوى الحالية إن وُجدت. */
    private void reloadDetails() {
        // Reloads by id from the current lawsuit, so the whole details view is rebuilt and not
        // only this block.
        if (lawsuit != null) {
            loadLawsuitDetails(lawsuit.getId());
        }
    }

    // --- معالجات التنفيذ: تعيد تحميل التفاصيل بعد النجاح. ---

    private void saveObjection(LegalCase stage) {
        // An empty Optional means the dialog was cancelled and nothing is saved.
        DialogFactory.showNewViolationDialog().ifPresent(o -> {
            try {
                // The stage id is set before the insert so the new objection is linked to this
                // stage.
                o.setStageId(stage.getId());
                lawsuitDao.addExecutionObjection(o);
                // The toast is anchored on the FXML-injected financialSection, so these handlers
                // rely on the view having been loaded.
                Toast.showSuccess(financialSection, "تم حفظ الإشكال");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ الإشكال", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ الإشكال", e);
            }
        });
    }

    private void recordObjectionRuling(LegalCase stage, Task2 objection) {
        // The dialog edits the objection in place and returns false on cancel. The ruling, stay
        // flag and status passed on are then read back from that same object.
        if (!DialogFactory.editViolationVerdict(objection)) return;
        try {
            InstallmentCalculator.applyObjectionRuling(daoFactory.getTarget(), stage.getId(),
                    objection.getId(), objection.getRuling(), objection.isStayGranted(), objection.getStatus());
            Toast.showSuccess(financialSection, "تم تسجيل حكم الإشكال");
            reloadDetails();
        } catch (Exception e) {
            logger.error("فشل تسجيل حكم الإشكال", e);
            Dialogs.showExceptionDialog("خطأ أثناء تسجيل حكم الإشكال", e);
        }
    }

    private void saveSeizure(LegalCase stage) {
        DialogFactory.showNewReservationDialog().ifPresent(s -> {
            try {
                s.setStageId(stage.getId());
                lawsuitDao.addSeizure(s);
                Toast.showSuccess(financialSection, "تم حفظ الحجز");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ الحجز", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ الحجز", e);
            }
        });
    }

    private void saveAuction(SeizedProperty seizure) {
        // The dialog builds the auction from the chosen seizure; the returned auction is saved as
        // it is.
        DialogFactory.showAuctionSessionDialog(seizure).ifPresent(a -> {
            try {
                lawsuitDao.addAuction(a);
                Toast.showSuccess(financialSection, "تم حفظ المزاد");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ المزاد", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ المزاد", e);
            }
        });
    }

    private void recordAuctionResult(PaymentInstallment auction) {
        // The dialog writes status, receipt and balance into the auction object, and those updated
        // values are what get persisted.
        if (!DialogFactory.showAuctionResultDialog(auction)) return;
        try {
            lawsuitDao.updateAuctionResult(auction.getId(), auction.getStatus(),
                    auction.getReceipt(), auction.getBalance());
            Toast.showSuccess(financialSection, "تم تسجيل نتيجة المزاد");
            reloadDetails();
        } catch (Exception e) {
            logger.error("فشل تسجيل نتيجة المزاد", e);
            Dialogs.showExceptionDialog("خطأ أثناء تسجيل نتيجة المزاد", e);
        }
    }

    private void saveRepaymentPlan(LegalCase stage) {
        double collected = collectedAmount(stage);
        // The amount offered to the dialog is never negative. For example, disputed 10000 with
        // 12000 collected gives 0, not -2000.
        double remaining = Math.max(0, stage.getDisputedAmount() - collected);
        DialogFactory.showInstallmentPlanDialog(remaining).ifPresent(plan -> {
            try {
                plan.setStageId(stage.getId());
                lawsuitDao.createRepaymentPlan(plan);
                Toast.showSuccess(financialSection, "تم حفظ خطة السداد (" + plan.getInstallmentCount() + " أقساط)");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ خطة السداد", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ خطة السداد", e);
            }
        });
    }

    private void payInstallment(Installment installment) {
        // A null amount means the dialog was cancelled. The payment date is always today's date.
        Double amount = DialogFactory.showInstallmentPaymentDialog(installment);
        if (amount == null) return;
        try {
            lawsuitDao.recordInstallmentPayment(installment.getId(), amount, LocalDate.now());
            Toast.showSuccess(financialSection, "تم تسديد القسط");
            reloadDetails();
        } catch (Exception e) {
            logger.error("فشل تسديد القسط", e);
            Dialogs.showExceptionDialog("خطأ أثناء تسديد القسط", e);
        }
    }

    private void editRequiredAmount(LegalCase stage) {
        javafx.scene.control.TextInputDialog dialog =
                new javafx.scene.control.TextInputDialog(String.valueOf(stage.getDisputedAmount()));
        dialog.setTitle("المبلغ المطلوب في التنفيذ");
        dialog.setHeaderText("تعديل إجمالي المبلغ المطلوب تحصيله");
        dialog.setContentText("المبلغ المطلوب:");
        dialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        java.util.Optional<String> result = dialog.showAndWait();
        // Cancelling yields an empty Optional and leaves the stage unchanged.
        if (result.isEmpty()) return;
        try {
            // Input is trimmed before parsing, and text that is not a number ends in the
            // NumberFormatException branch. Zero passes the check, and only negative values are
            // rejected.
            double requested = Double.parseDouble(result.get().trim());
            if (requested < 0) {
                showError2("قيمة غير مقبولة", "المبلغ لا يمكن أن يكون سالباً.");
                return;
            }
            // The new amount is set on the stage object first, and updateLitigationStage then
            // persists that same object.
            stage.setDisputedAmount(requested);
            lawsuitDao.updateLitigationStage(stage);
            showSuccessNotice("تم", "حُدث المبلغ المطلوب.");
            reloadLawsuit();
        } catch (NumberFormatException e) {
            showError2("قيمة غير صحيحة", "أدخل رقماً صحيحاً.");
        } catch (java.sql.SQLException e) {
            logger.error("تحديث المطلوب", e);
            showError2("خطأ", "فشل الحفظ: " + e.getMessage());
        }
    }

    private void openAttachment(String filePath) {
        try {
            java.io.File file = new java.io.File(filePath);
            // A path with no file on disk is reported to the user and no open is attempted.
            if (!file.exists()) {
                showError2("الملف غير موجود", "ملف المرفق غير موجود فيزيائياً.");
                return;
            }
            // When Desktop is not supported, the method returns without opening anything and
            // without a message.
            if (java.awt.Desktop.isDesktopSupported()) {
                // Failures from Desktop.open inside the task are only logged, so the user sees no
                // error dialog.
                BackgroundTask.ofRunnable(() -> {
                    try {
                        java.awt.Desktop.getDesktop().open(file);
                    } catch (Exception ex) {
                        logger.error("تعذر فتح المرفق", ex);
                    }
                }).run();
            }
        } catch (Exception e) {
            // Catches errors raised while checking the file or starting the task; these are logged
            // only.
            logger.error("تعذر فتح المرفق", e);
        }
    }
}
