/*
 * Fills a lawyer summary card from a User: name, a one-character avatar, department with city or
 * region, phone, a case count, and role and status badges. The FXML fields are injected first;
 * setLawyer then stores the user and rebuilds every label in one pass. Blank text is handled by
 * the two string helpers, and each missing value falls back to placeholder text.
 */
package com.example.demo;

import com.example.demo.model.User;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * كنترولر لبطاقة عرض المحامي
 */
public class LawyerCardController implements Initializable {

    @FXML private HBox cardRoot;
    @FXML private StackPane avatarPane;
    @FXML private Label avatarLabel;
    @FXML private Label nameLabel;
    @FXML private Label roleBadge;
    @FXML private Label statusBadge;
    @FXML private Label specializationLabel;
    @FXML private Label phoneLabel;
    @FXML private Label casesCountLabel;

    private User lawyer;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // لا توجد تهيئة خاصة
    }

    /**
     * تعيين بيانات المحامي وعرضها
     */
    public void setLawyer(User lawyer) {
        this.lawyer = lawyer;
        updateView();
    }

    /**
     * إرجاع المحامي الحالي
     */
    public User getLawyer() {
        return lawyer;
    }

    /**
     * Gives callers the root node to place in a parent layout; it is the injected FXML root, not a
     * copy.
     */
    public HBox getCardRoot() {
        return cardRoot;
    }

    private void updateView() {
        if (lawyer == null) {
            return;
        }

        // الاسم
        nameLabel.setText(valueOrDefault(lawyer.getName(), "بدون اسم"));

        // الحرف الأول في الأفاتار
        String name = lawyer.getName();
        if (name != null && !name.trim().isEmpty()) {
            // Takes the first character of the trimmed name, so leading spaces don't produce a
            // blank avatar. A missing or blank name shows a placeholder character.
            avatarLabel.setText(String.valueOf(name.trim().charAt(0)));
        } else {
            avatarLabel.setText("؟");
        }

        // التخصص + المدينة/المنطقة
        String department = lawyer.getDepartment();
        // City wins over region; when both are blank the result is null, and the department-only
        // or fallback branch is used.
        String city = firstNonBlank(lawyer.getCity(), lawyer.getRegion());

        if (department != null && !department.trim().isEmpty() && city != null) {
            specializationLabel.setText(department.trim() + " • " + city.trim());
        } else if (department != null && !department.trim().isEmpty()) {
            specializationLabel.setText(department.trim());
        } else if (city != null) {
            specializationLabel.setText(city.trim());
        } else {
            specializationLabel.setText("تخصص غير محدد");
        }

        // الجوال
        String phone = lawyer.getPhone();
        phoneLabel.setText(
                (phone != null && !phone.trim().isEmpty())
                        ? "📞 " + phone
                        : "📞 غير متوفر"
        );

        // عدد القضايا
        int casesCount = lawyer.getClosedCases();
        // The count shown comes from getClosedCases, so open cases are not included.
        casesCountLabel.setText("📊 " + casesCount + " " + (casesCount == 1 ? "قضية" : "قضية"));

        // بادج الدور (مدير / محامي)
        if (lawyer.isAdmin()) {
            roleBadge.setText("⭐ مدير");
            roleBadge.setVisible(true);
            // Setting managed as well as visible means the hidden badge takes no space in the
            // layout.
            roleBadge.setManaged(true);
        } else {
            roleBadge.setVisible(false);
            roleBadge.setManaged(false);
        }

        // بادج الحالة (نشط / موقوف)
        if (lawyer.isActive()) {
            statusBadge.setText("● نشط");
            // setAll replaces every style class on the badge, so the active and inactive classes
            // never stack across repeated setLawyer calls.
            statusBadge.getStyleClass().setAll("lawyer-status-badge-active");
        } else {
            statusBadge.setText("● موقوف");
            statusBadge.getStyleClass().setAll("lawyer-status-badge-inactive");
        }
    }

    private String valueOrDefault(String value, String defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * Returns the first value with non-space text untrimmed, so callers trim it themselves; a null
     * array, or all values blank, gives null.
     */
    private String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v;
            }
        }
        return null;
    }
}
