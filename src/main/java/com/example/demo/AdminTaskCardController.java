/*
 * Renders one administrative task as a card and passes the user's edit, delete and complete
 * actions to a parent screen through TaskActionListener. The call order is: load the FXML, which
 * runs initialize to attach the hover animation and base styling; then call setTaskData with the
 * task and its position; then call setActionListener before the buttons are used. setTaskData
 * stores the task and index that every later step shares. refreshLabels then hands off to helpers
 * that fill the text, the status badge and progress bar, the priority circle, and the due-date and
 * last-update indicators. The handlers read the same task and index, and marking the task complete
 * changes the task object itself before the card is drawn again.
 */
package com.example.demo;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

import com.example.demo.model.AdministrativeTask;

import javafx.animation.FadeTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class AdminTaskCardController {

    // العناصر الرئيسية بناءً على تصميم FXML
    @FXML private Label taskTitleLabel;
    @FXML private Label taskStatusBadge;
    @FXML private Label dueDateLabel;
    @FXML private Label progressPercentageLabel;
    @FXML private ProgressBar taskProgressBar;
    @FXML private Label taskCategoryLabel;
    @FXML private Label assignedToLabel;
    @FXML private Label createdDateLabel;
    @FXML private Label dueDateDetailLabel;
    @FXML private Label taskDescriptionLabel;
    @FXML private Label taskIdLabel;
    @FXML private Label timeIndicatorLabel;
    @FXML private Circle priorityCircle;
    @FXML private ImageView priorityIcon;

    // أزرار التفاعل
    @FXML private Button markCompleteButton;
    @FXML private Button editTaskButton;
    @FXML private Button deleteTaskButton;

    // الحاوي الرئيسي
    @FXML private VBox cardContainer;

    /**
     * The task shown on the card, which stays null until setTaskData is called; refreshLabels does
     * nothing while it is null. The handlers pass this same instance to the listener, so changes
     * made here are visible to the caller.
     */
    private AdministrativeTask task;
    /**
     * Zero-based position that is passed back to the listener unchanged; the card displays it plus
     * one.
     */
    private int index; // رقم المهمة في الشاشة
    /**
     * Optional, and every handler checks it for null. Without a listener, edit does nothing and
     * delete stops after the dialog, while mark-complete still updates the task locally.
     */
    private TaskActionListener listener;

    // واجهة الاتصال مع الشاشة الرئيسية
    public interface TaskActionListener {
        void onEdit(AdministrativeTask task, int index);
        void onDelete(int index);
        void onMarkComplete(AdministrativeTask task, int index);
        void onStatusChanged(AdministrativeTask task, int index, String newStatus);
    }

    /**
     * Runs after FXML injection. Hover setup must come first because it reassigns cardContainer,
     * which applyCardStyle then styles.
     */
    @FXML
    public void initialize() {
        // تهيئة المكون عند تحميله
        setupHoverEffects();
        applyCardStyle();
    }

    /**
     * تعيين بيانات المهمة وتحديث العرض
     */
    public void setTaskData(AdministrativeTask task, int index) {
        this.task = task;
        this.index = index;
        // Rendering happens at once, so the FXML fields must already be injected; call this only
        // after the loader has returned the controller.
        refreshLabels();
    }

    /**
     * تعيين مستمع الأحداث
     */
    public void setActionListener(TaskActionListener listener) {
        this.listener = listener;
    }

    /**
     * تحديث جميع التسميات والعناصر المرئية
     */
    private void refreshLabels() {
        // Guards against calls made before setTaskData; in that case the labels keep their FXML
        // text.
        if (task == null) return;

        // تحديث العنوان
        taskTitleLabel.setText(task.getTitle() != null ? task.getTitle() : "مهمة بدون عنوان");

        // رقم المهمة
        taskIdLabel.setText("المهمة #" + String.format("%03d", index + 1));

        // فئة المهمة
        taskCategoryLabel.setText(task.getCategory() != null ? task.getCategory() : "عام");

        // المكلف به
        assignedToLabel.setText(task.getAssignee() != null ? task.getAssignee() : "غير محدد");

        // التواريخ
        if (task.getCreatedAt() != null) {
            createdDateLabel.setText(task.getCreatedAt().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        } else {
            createdDateLabel.setText("غير محدد");
        }

        // The due-date indicator is computed only here. Without a due date, the header label gets
        // fixed text and keeps its current style.
        if (task.getDueDate() != null) {
            dueDateDetailLabel.setText(task.getDueDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            updateDueDateIndicator();
        } else {
            dueDateDetailLabel.setText("غير محدد");
            dueDateLabel.setText("بدون موعد محدد");
        }

        // الوصف
        String desc = task.getDescription();
        // Length is checked before blankness, so any text longer than 100 characters is cut to its
        // first 100 plus an ellipsis. Only null text, or shorter text that is blank, gets the
        // placeholder.
        if (desc != null && desc.length() > 100) {
            desc = desc.substring(0, 100) + "...";
        } else if (desc == null || desc.trim().isEmpty()) {
            desc = "لا يوجد وصف للمهمة";
        }
        taskDescriptionLabel.setText(desc);

        // الحالة والتقدم
        updateStatusDisplay();

        // الأولوية
        updatePriorityColor();

        // المؤشر الزمني
        updateTimeIndicator();
    }

    /**
     * تحديث مؤشر الموعد النهائي
     */
    private void updateDueDateIndicator() {
        if (task.getDueDate() == null) return;

        LocalDate today = LocalDate.now();
        LocalDate dueDate = task.getDueDate();
        // Counts whole days from today's date, in the system default zone, to the due date: a task
        // due yesterday gives -1 and one due today gives 0.
        long daysUntilDue = ChronoUnit.DAYS.between(today, dueDate);

        String indicator;
        String color;

        // The bands are: negative is red and shows the absolute count (-2 reads as two days late),
        // zero is orange, 1 to 3 is yellow, and 4 or more is green. The last two bands differ only
        // in the form of the day word.
        if (daysUntilDue < 0) {
            indicator = "متأخر بـ " + Math.abs(daysUntilDue) + " يوم";
            color = "#dc3545";
        } else if (daysUntilDue == 0) {
            indicator = "مستحق اليوم";
            color = "#fd7e14";
        } else if (daysUntilDue <= 3) {
            indicator = "تستحق خلال " + daysUntilDue + " أيام";
            color = "#ffc107";
        } else {
            indicator = "تستحق خلال " + daysUntilDue + " يوم";
            color = "#28a745";
        }

        dueDateLabel.setText(indicator);
        // Appended rather than replaced, so earlier inline styles on the label are kept.
        dueDateLabel.setStyle(dueDateLabel.getStyle() + "-fx-text-fill: " + color + ";");
    }

    /**
     * تحديث عرض الحالة والتقدم
     */
    private void updateStatusDisplay() {
        // A null status is shown on the badge as the new-task text, while calculateProgress still
        // sees null and returns 0.
        String status = task.getStatus() != null ? task.getStatus() : "جديدة";
        double progress = calculateProgress();
        // Truncates toward zero, so 0.6 gives 60.
        int percentage = (int)(progress * 100);

        // تحديث شريط التقدم
        taskProgressBar.setProgress(progress);

        // تحديث نسبة التقدم المئوية
        progressPercentageLabel.setText(percentage + "%");

        // تحديث الشارة وفق الحالة
        taskStatusBadge.setText(status);
        String statusClass;

        // The values are CSS looked-up colour names that the stylesheet must resolve. Any status
        // not listed here, including the started status that calculateProgress knows, falls to
        // muted.
        switch (status.toLowerCase()) {
            case "مكتملة", "منجزة":
                statusClass = "-status-success";
                break;
            case "قيد التنفيذ", "جارية":
                statusClass = "-status-info";
                break;
            case "معلقة", "متوقفة":
                statusClass = "-status-warning";
                break;
            case "ملغاة":
                statusClass = "-status-danger";
                break;
            default:
                statusClass = "-text-muted";
        }

        taskStatusBadge.setStyle(taskStatusBadge.getStyle() + "-fx-background-color: " + statusClass + ";");

        // تحديث لون شريط التقدم
        String progressColor = progress >= 0.8 ? "-status-success" :
                progress >= 0.5 ? "-status-warning" : "-status-danger";
        // The thresholds are 0.8 and above for success, 0.5 up to 0.8 for warning, and below 0.5
        // for danger. So an in-progress task (0.6) gets warning and a suspended one (0.4) gets
        // danger.
        taskProgressBar.setStyle(taskProgressBar.getStyle() + "-fx-accent: " + progressColor + ";");
    }

    /**
     * حساب تقدم المهمة
     */
    private double calculateProgress() {
        // Reads the raw status, not the badge's default, so a null status gives 0.0 rather than
        // the 0.1 that unknown statuses get.
        String status = task.getStatus();
        if (status == null) return 0.0;

        // Returns a fixed fraction for each status; any status not listed, including the badge's
        // default new-task text, gets 0.1.
        switch (status.toLowerCase()) {
            case "مكتملة":
            case "منجزة":
                return 1.0;
            case "قيد التنفيذ":
            case "جارية":
                return 0.6; // 60% تقدم
            case "بدأت":
                return 0.3;
            case "معلقة":
                return 0.4;
            default:
                return 0.1;
        }
    }

    /**
     * تحديث لون دائرة الأولوية
     */
    private void updatePriorityColor() {
        // A null priority is treated as medium, and unrecognised values get grey.
        String priorityLevel = task.getPriority() != null ? task.getPriority() : "متوسطة";
        Color color;
        String iconPath;

        switch (priorityLevel.toLowerCase()) {
            case "عالية", "عاجلة":
                color = Color.web("#dc3545");
                iconPath = "@icons/priority-high.png";
                break;
            case "متوسطة":
                color = Color.web("#ffc107");
                iconPath = "@icons/priority-medium.png";
                break;
            case "منخفضة":
                color = Color.web("#28a745");
                iconPath = "@icons/priority-low.png";
                break;
            default:
                color = Color.web("#6c757d");
                iconPath = "@icons/priority-normal.png";
        }

        // Of the values chosen above, only the circle fill is applied to the view.
        priorityCircle.setFill(color);
    }

    /**
     * تحديث مؤشر الوقت
     */
    private void updateTimeIndicator() {
        if (task.getUpdatedAt() != null) {
            var lastUpdate = task.getUpdatedAt();
            var now = java.time.LocalDateTime.now();
            // Counts whole hours, truncated: an update 90 minutes ago gives 1. An update time in
            // the future gives a negative count and shows the minutes text.
            long hoursAgo = ChronoUnit.HOURS.between(lastUpdate, now);

            String timeText;
            if (hoursAgo < 1) {
                timeText = "تم التحديث منذ دقائق";
            } else if (hoursAgo == 1) {
                timeText = "تم التحديث منذ ساعة";
            } else if (hoursAgo < 24) {
                timeText = "تم التحديث منذ " + hoursAgo + " ساعات";
            } else {
                // Past 24 hours the count switches to whole days, so 30 hours ago reads as 1 day.
                long daysAgo = ChronoUnit.DAYS.between(lastUpdate, now);
                timeText = "تم التحديث منذ " + daysAgo + " أيام";
            }

            timeIndicatorLabel.setText(timeText);
        } else {
            // A task with no update time is labelled as new.
            timeIndicatorLabel.setText("جديد");
        }
    }

    /**
     * إعداد تأثيرات التحويم المتقدمة
     */
    private void setupHoverEffects() {
        // Replaces the injected container with the title label's third ancestor. The FXML must
        // nest the title exactly three levels under a VBox or this cast throws. This runs before
        // applyCardStyle, so that style lands on the same node.
        cardContainer = (VBox) taskTitleLabel.getParent().getParent().getParent();

        cardContainer.setOnMouseEntered(e -> {
            ScaleTransition scale = new ScaleTransition(Duration.millis(200), cardContainer);
            scale.setToX(1.02);
            scale.setToY(1.02);
            scale.play();

            // Appended so the base card style stays in place; the exit handler removes exactly
            // this text.
            cardContainer.setStyle(cardContainer.getStyle() +
                    "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 15, 0, 0, 5);");
        });

        cardContainer.setOnMouseExited(e -> {
            ScaleTransition scale = new ScaleTransition(Duration.millis(200), cardContainer);
            scale.setToX(1.0);
            scale.setToY(1.0);
            scale.play();

            // The pattern matches only the shadow added on mouse enter, so the base shadow from
            // applyCardStyle remains.
            cardContainer.setStyle(cardContainer.getStyle()
                    .replaceAll("-fx-effect: dropshadow\\(gaussian, rgba\\(0,0,0,0\\.15\\), 15, 0, 0, 5\\);", ""));
        });
    }

    /**
     * تطبيق تنسيق البطاقة
     */
    private void applyCardStyle() {
        if (cardContainer != null) {
            // Replaces the whole inline style, discarding anything set on the container earlier.
            cardContainer.setStyle(
                    "-fx-background-color: linear-gradient(to bottom right, #ffffff, #f8fffe); " +
                            "-fx-border-color: #e3f2fd; " +
                            "-fx-border-width: 1; " +
                            "-fx-border-radius: 15; " +
                            "-fx-background-radius: 15; " +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 10, 0, 0, 3);"
            );
        }
    }

    /**
     * معالجة زر التعديل
     */
    @FXML
    private void handleEdit() {
        if (listener != null) {
            // Passes the task object itself, so the parent may edit it in place.
            listener.onEdit(task, index);
        }
    }

    /**
     * معالجة زر الحذف
     */
    @FXML
    private void handleDelete() {
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف المهمة الإدارية");
        confirmDialog.setContentText(
                "هل أنت متأكد من حذف المهمة: \"" + task.getTitle() + "\"؟\n\n" +
                        "هذا الإجراء لا يمكن التراجع عنه."
        );

        confirmDialog.getDialogPane().setStyle(
                "-fx-font-family: 'Segoe UI'; -fx-font-size: 14px; " +
                        "-fx-background-color: #fff3cd; -fx-border-color: #ffeaa7; " +
                        "-fx-border-radius: 8px;"
        );

        ButtonType deleteButton = new ButtonType("حذف");
        ButtonType cancelButton = new ButtonType("إلغاء");
        // Custom buttons replace the default OK and Cancel. Only an exact identity match with
        // deleteButton counts as confirmation, so closing the dialog any other way keeps the task.
        confirmDialog.getButtonTypes().setAll(deleteButton, cancelButton);

        // Blocks until the user answers.
        Optional<ButtonType> result = confirmDialog.showAndWait();

        if (result.isPresent() && result.get() == deleteButton) {
            if (listener != null) {
                // Removal waits until the 300 ms fade ends, so the parent's delete runs after the
                // card has become invisible. With no listener, neither the fade nor the delete
                // happens.
                FadeTransition fadeOut = new FadeTransition(Duration.millis(300), cardContainer);
                fadeOut.setFromValue(1.0);
                fadeOut.setToValue(0.0);
                fadeOut.setOnFinished(e -> listener.onDelete(index));
                fadeOut.play();
            }
        }
    }

    /**
     * معالجة زر وضع علامة مكتملة
     */
    @FXML
    private void handleMarkComplete() {
        // Skips a task already marked with the completed word, compared ignoring case. A task
        // marked with the other completed word still goes through and is rewritten.
        if (task.getStatus() == null || !task.getStatus().equalsIgnoreCase("مكتملة")) {
            RotateTransition rotate = new RotateTransition(Duration.millis(500), markCompleteButton);
            rotate.setByAngle(360);
            rotate.play();

            // The task is updated before the listener is called, so the parent receives the
            // completed status and the fresh timestamp.
            task.setStatus("مكتملة");
            task.setUpdatedAt(java.time.LocalDateTime.now());

            if (listener != null) {
                listener.onMarkComplete(task, index);
            }

            // Redrawing the card shows 100% progress, the success badge and the just-updated text.
            refreshLabels();
            // Disabling the button blocks repeat clicks; nothing in this class enables it again.
            markCompleteButton.setDisable(true);
            markCompleteButton.setText("✓ مكتملة");
            markCompleteButton.setStyle(markCompleteButton.getStyle() +
                    "-fx-background-color: #6c757d; -fx-opacity: 0.6;");
        }
    }

    /**
     * حركة دخول متقدمة للبطاقة
     */
    public void playEntranceAnimation() {
        // The fade and the scale run side by side over the same 500 ms, since both are started
        // without waiting for the other.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(500), cardContainer);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(500), cardContainer);
        scaleIn.setFromX(0.9);
        scaleIn.setFromY(0.9);
        scaleIn.setToX(1.0);
        scaleIn.setToY(1.0);

        fadeIn.play();
        scaleIn.play();
    }
}
