/*
 * Drives one expert card (expert-card.fxml) in the one-form add-lawsuit screen. setExpert stores
 * the expert and its list index and fills the labels; the edit and delete buttons hand that index
 * back to the ExpertCardListener, and playEntryAnimation fades the card in once it is placed.
 */
package com.example.demo;

import com.example.demo.model.Expert;

import java.time.format.DateTimeFormatter;

import javafx.animation.FadeTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ExpertCardController {

    @FXML private VBox cardContainer;
    @FXML private Label nameLabel;
    @FXML private Label specializationLabel;
    @FXML private Label appointmentDateLabel;
    @FXML private Label reportDueDateLabel;
    @FXML private Label reportStatusLabel;
    @FXML private Button editButton;
    @FXML private Button deleteButton;

    private Expert expert;
    private int expertIndex;
    private ExpertCardListener listener;

    /** أحداث البطاقة: التعديل يمرر الخبير وموضعه، والحذف يمرر الموضع فقط. */
    public interface ExpertCardListener {
        void onEdit(Expert expert, int index);
        void onDelete(int index);
    }

    @FXML
    private void initialize() {
        editButton.setOnAction(e -> {
            if (listener != null) listener.onEdit(expert, expertIndex);
        });
        deleteButton.setOnAction(e -> {
            if (listener != null) listener.onDelete(expertIndex);
        });
    }

    public void setExpert(Expert expert, int index) {
        this.expert = expert;
        this.expertIndex = index;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        nameLabel.setText(expert.getName() != null ? expert.getName() : "-");
        specializationLabel.setText(expert.getSpecialization() != null ? expert.getSpecialization() : "-");
        appointmentDateLabel.setText(expert.getAppointmentDate() != null
                ? expert.getAppointmentDate().format(formatter) : "-");
        reportDueDateLabel.setText(expert.getReportDueDate() != null
                ? expert.getReportDueDate().format(formatter) : "-");
        reportStatusLabel.setText(expert.getReportStatus() != null ? expert.getReportStatus() : "-");
    }

    public void setListener(ExpertCardListener listener) {
        this.listener = listener;
    }

    public void playEntryAnimation() {
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), cardContainer);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.play();
    }
}
