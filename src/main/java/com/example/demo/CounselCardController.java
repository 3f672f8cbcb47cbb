/*
 * Controls one card showing an opposing counsel's name and optional phone, email and firm rows.
 * The parent controller calls `bindCounsel` with the counsel and its position, and `setListener`
 * to receive edit and delete clicks. Those clicks hand back the same counsel and index unchanged.
 * Rows whose value is blank are hidden and removed from layout, and the card fades in when loaded.
 */
package com.example.demo;

import com.example.demo.model.OpposingCounsel;

import javafx.animation.FadeTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class CounselCardController {

    // ═══════════════════════════════════════════════════════
    //  عقد الاستماع - ما يحتاجه Controller الرئيس
    // ═══════════════════════════════════════════════════════
    public interface CounselListener {
        /**
         * Receives the counsel and the index given to `bindCounsel`, so the parent can locate the
         * entry in its own list.
         */
        void onEdit(OpposingCounsel counsel, int index);
        void onDelete(OpposingCounsel counsel, int index);
    }

    // ═══════════════════════════════════════════════════════
    //  عناصر الواجهة
    // ═══════════════════════════════════════════════════════
    @FXML private VBox  counselCard;
    @FXML private Label counselNameLabel;

    @FXML private HBox  counselPhoneRow;
    @FXML private Label counselPhoneLabel;

    @FXML private HBox  counselEmailRow;
    @FXML private Label counselEmailLabel;

    @FXML private HBox  counselBarRow;
    @FXML private Label counselBarLabel;

    @FXML private Button editButton;
    @FXML private Button deleteButton;

    // ═══════════════════════════════════════════════════════
    //  البيانات الداخلية
    // ═══════════════════════════════════════════════════════
    private OpposingCounsel counsel;
    /**
     * Position supplied by the parent; this class never changes it, only echoes it back.
     */
    private int index;
    private CounselListener listener;

    // ═══════════════════════════════════════════════════════
    //  التهيئة
    // ═══════════════════════════════════════════════════════
    @FXML
    private void initialize() {
        // Clicks before `setListener` is called are ignored rather than failing.
        editButton.setOnAction(e -> {
            if (listener != null) listener.onEdit(counsel, index);
        });
        deleteButton.setOnAction(e -> {
            if (listener != null) listener.onDelete(counsel, index);
        });
        // fade‑in هادئ عند الإنشاء
        counselCard.setOpacity(0);
        // Opacity is zeroed first so the card does not flash fully visible before the 400 ms fade
        // from 0 to 1 starts.
        FadeTransition fade = new FadeTransition(Duration.millis(400), counselCard);
        fade.setFromValue(0);
        fade.setToValue(1);
        fade.play();
    }

    // ═══════════════════════════════════════════════════════
    //  الربط المطلوب من Controller الرئيس
    // ═══════════════════════════════════════════════════════
    public void bindCounsel(OpposingCounsel counsel, int index) {
        this.counsel = counsel;
        this.index = index;
        refreshView();
    }

    public void setListener(CounselListener listener) {
        this.listener = listener;
    }

    // ═══════════════════════════════════════════════════════
    //  تحديث البيانات - الصفوف الفارغة تختفي تلقائياً
    // ═══════════════════════════════════════════════════════
    private void refreshView() {
        // Binding null leaves whatever the labels showed before.
        if (counsel == null) return;

        counselNameLabel.setText(orDefault(counsel.getName(), "اسم غير محدد"));

        setRow(counselPhoneRow,  counselPhoneLabel,  counsel.getPhone());
        setRow(counselEmailRow,  counselEmailLabel,  counsel.getEmail());
        // The bar row displays the firm name.
        setRow(counselBarRow,    counselBarLabel,    counsel.getFirmName());
    }

    private void setRow(HBox row, Label label, String value) {
        // Whitespace-only values count as missing, e.g. "  " hides the row.
        boolean has = value != null && !value.trim().isEmpty();
        // A hidden row keeps its old label text; it is simply not shown.
        if (has) label.setText(value);
        row.setVisible(has);
        // Unmanaged rows take no space, so the card shrinks instead of leaving a gap.
        row.setManaged(has);
    }

    private String orDefault(String value, String def) {
        // Returns the original, untrimmed value when it has any non-space character.
        return (value != null && !value.trim().isEmpty()) ? value : def;
    }
}
