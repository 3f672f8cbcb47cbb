/*
 * Static factory and facade over HijriDatePicker, DatePickerHelper and CalendarSettings. The plain
 * constructors build pickers that follow the user's current calendar settings. createWithMode and
 * createWithSettings fix the Hijri mode or the offset instead, and a date, when given, is set
 * afterwards. Disposal goes to DatePickerHelper, refreshes and instance counts go to
 * HijriDatePicker's registered instances, and mode and offset are read from the CalendarSettings
 * singleton. createFromBuilder combines these paths according to the builder's flags.
 */
package com.example.demo.utilities;

import java.time.LocalDate;

import javafx.scene.control.DatePicker;

/**
 * يوفر طرق مساعدة لإنشاء DatePicker مع دعم التقويم الهجري
 */
public final class HijriDatePickers {

    /**
     * Throws even when reached through reflection, so the class offers static methods only.
     */
    private HijriDatePickers() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    // ========== إنشاء DatePicker أساسي (يلتزم بإعدادات المستخدم) ==========

    /**
     * ينشئ DatePicker هجري ويلتزم بإعدادات المستخدم الحالية
     * 
     * @return DatePicker هجري
     */
    public static HijriDatePicker createDatePicker() {
        return new HijriDatePicker();
    }

    /**
     * ينشئ DatePicker هجري بتاريخ محدد
     * 
     * @param date التاريخ
     * @return DatePicker هجري بالتاريخ المحدد
     */
    public static HijriDatePicker createDatePicker(LocalDate date) {
        return new HijriDatePicker(date);
    }

    // ========== إنشاء DatePicker بإعدادات محددة ==========

    /**
     * ينشئ DatePicker هجري مع تفعيل وضع الهجري (يتجاهل الإعدادات)
     * 
     * @return DatePicker هجري مع التقويم الهجري مفعل
     */
    public static HijriDatePicker createWithModeEnabled() {
        // Sets the Hijri mode to on whatever the user's setting is.
        return HijriDatePicker.createWithMode(true);
    }

    /**
     * ينشئ DatePicker هجري مع تفعيل وضع الهجري وتاريخ محدد (يتجاهل الإعدادات)
     * 
     * @param date التاريخ
     * @return DatePicker هجري مع التقويم الهجري مفعل
     */
    public static HijriDatePicker createWithModeEnabled(LocalDate date) {
        // The date is applied after construction; a null date leaves the picker's value empty.
        HijriDatePicker picker = HijriDatePicker.createWithMode(true);
        picker.setValue(date);
        return picker;
    }

    /**
     * ينشئ DatePicker هجري مع تعطيل وضع الهجري (يتجاهل الإعدادات)
     * 
     * @return DatePicker عادي (ميلادي)
     */
    public static HijriDatePicker createWithModeDisabled() {
        return HijriDatePicker.createWithMode(false);
    }

    /**
     * ينشئ DatePicker هجري مع تعطيل وضع الهجري وتاريخ محدد (يتجاهل الإعدادات)
     * 
     * @param date التاريخ
     * @return DatePicker عادي (ميلادي)
     */
    public static HijriDatePicker createWithModeDisabled(LocalDate date) {
        HijriDatePicker picker = HijriDatePicker.createWithMode(false);
        picker.setValue(date);
        return picker;
    }

    /**
     * ينشئ DatePicker هجري مع إعدادات مخصصة
     * 
     * @param isHijriCalendar هل التقويم الهجري مفعل
     * @param hijriOffset إزاحة الأيام
     * @return DatePicker هجري بالإعدادات المخصصة
     */
    public static HijriDatePicker createWithSettings(boolean isHijriCalendar, int hijriOffset) {
        // Mind the overloads: this one takes (boolean, int) and the next (LocalDate, boolean,
        // int).
        return HijriDatePicker.createWithSettings(isHijriCalendar, hijriOffset);
    }

    /**
     * ينشئ DatePicker هجري مع إعدادات مخصصة وتاريخ محدد
     * 
     * @param date التاريخ
     * @param isHijriCalendar هل التقويم الهجري مفعل
     * @param hijriOffset إزاحة الأيام
     * @return DatePicker هجري بالإعدادات المخصصة
     */
    public static HijriDatePicker createWithSettings(LocalDate date, boolean isHijriCalendar, int hijriOffset) {
        HijriDatePicker picker = HijriDatePicker.createWithSettings(isHijriCalendar, hijriOffset);
        picker.setValue(date);
        return picker;
    }

    // ========== تحويل DatePicker موجود ==========

    /**
     * يحول DatePicker موجود إلى DatePicker هجري
     * 
     * @param existingPicker DatePicker الموجود مسبقاً
     * @return DatePicker هجري
     */
    public static HijriDatePicker toHijriPicker(DatePicker existingPicker) {
        // A null input yields a new picker that follows the settings, never null.
        if (existingPicker == null) {
            return new HijriDatePicker();
        }
        
        // An existing HijriDatePicker is returned as the same instance, not a copy.
        if (existingPicker instanceof HijriDatePicker) {
            // هجري بالفعل
            return (HijriDatePicker) existingPicker;
        }
        
        // تحويل DatePicker العادي إلى DatePicker هجري
        return HijriDatePicker.fromDatePicker(existingPicker);
    }

    /**
     * ينظف ويحرر موارد DatePicker
     * 
     * @param picker DatePicker الذي تريد تنظيفه
     */
    public static void disposePicker(DatePicker picker) {
        // A null picker is ignored.
        if (picker != null) {
            DatePickerHelper.disposePicker(picker);
        }
    }

    /**
     * ينظف عدة DatePickers دفعة واحدة
     * 
     * @param pickers قائمة بـ DatePickers المراد تنظيفها
     */
    public static void disposePickers(DatePicker... pickers) {
        // Only the array is checked for null; null elements inside it are passed to
        // DatePickerHelper as they are.
        if (pickers != null) {
            DatePickerHelper.disposePickers(pickers);
        }
    }

    // ========== معلومات حول حالة التقويم ==========

    /**
     * يتحقق مما إذا كان التقويم الهجري مفعل
     * 
     * @return true إذا كان التقويم الهجري مفعل
     */
    public static boolean isHijriEnabled() {
        // Reads the shared settings at call time. A picker built with createWithSettings or a
        // forced mode may not match this value.
        return CalendarSettings.getInstance().isHijriCalendar();
    }

    /**
     * يحصل على إزاحة الأيام للتقويم الهجري
     * 
     * @return إزاحة الأيام
     */
    public static int getAdjustmentDays() {
        return CalendarSettings.getInstance().getHijriOffset();
    }

    /**
     * يقوم بإعادة تحميل جميع المثيلات المسجلة
     * يستخدم عند تغيير إعدادات التقويم يدوياً
     */
    public static void refreshAllPickers() {
        // Acts only on the instances HijriDatePicker has registered; pickers it does not track are
        // not refreshed.
        HijriDatePicker.refreshAllInstances();
    }

    /**
     * يقوم بإشعار جميع المثيلات المسجلة بإعادة تحميل الإعدادات
     * يستخدم عند تحديث الإعدادات
     */
    public static void notifySettingsChanged() {
        HijriDatePicker.notifySettingsChanged();
    }

    /**
     * يحصل على عدد المثيلات المسجلة حالياً
     * 
     * @return عدد المثيلات المسجلة
     */
    public static int getRegisteredPickerCount() {
        return HijriDatePicker.getRegisteredInstanceCount();
    }

    // ========== طرق إضافية ==========

    /**
     * ينشئ DatePicker هجري مع بناء مخصص
     * 
     * @param builder نمط البناء
     * @return DatePicker هجري مع الخصائص المحددة
     */
    public static HijriDatePicker createFromBuilder(HijriDatePickerBuilder builder) {
        HijriDatePicker picker;
        
        // hijriEnabled and offset count only when overrideSettings is true. E.g. a builder with
        // only withOffset(2) has override true and hijriEnabled false, so it gets
        // createWithSettings(false, 2).
        if (builder.isOverrideSettings()) {
            picker = HijriDatePicker.createWithSettings(
                builder.isHijriEnabled(), 
                builder.getOffset()
            );
        } else {
            picker = new HijriDatePicker();
        }
        
        // A null date or prompt leaves the picker's own default in place.
        if (builder.getDate() != null) {
            picker.setValue(builder.getDate());
        }
        
        if (builder.getPromptText() != null) {
            picker.setPromptText(builder.getPromptText());
        }
        
        // Editable and disabled are always applied, with defaults true and false, even when the
        // builder never set them.
        picker.setEditable(builder.isEditable());
        picker.setDisable(builder.isDisabled());
        
        return picker;
    }

    /**
     * منشئ (Builder) لـ HijriDatePicker
     */
    public static class HijriDatePickerBuilder {
        private LocalDate date;
        private String promptText;
        private boolean editable = true;
        private boolean disabled = false;
        /**
         * Off by default, so a fresh builder produces a picker that follows the settings.
         */
        private boolean overrideSettings = false;
        private boolean hijriEnabled = false;
        private int offset = 0;

        public HijriDatePickerBuilder withDate(LocalDate date) {
            this.date = date;
            return this;
        }

        public HijriDatePickerBuilder withPromptText(String promptText) {
            this.promptText = promptText;
            return this;
        }

        public HijriDatePickerBuilder withEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public HijriDatePickerBuilder withDisabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        /**
         * Passing false after withHijriEnabled or withOffset turns the override off again, so the
         * order of calls decides which settings win.
         */
        public HijriDatePickerBuilder withOverrideSettings(boolean override) {
            this.overrideSettings = override;
            return this;
        }

        public HijriDatePickerBuilder withHijriEnabled(boolean enabled) {
            this.hijriEnabled = enabled;
            // Setting the mode alone also turns on the override, so the offset stays 0 unless
            // withOffset is called.
            this.overrideSettings = true; // يتطلب تفعيل overrideSettings
            return this;
        }

        public HijriDatePickerBuilder withOffset(int offset) {
            this.offset = offset;
            this.overrideSettings = true; // يتطلب تفعيل overrideSettings
            return this;
        }

        // Getters

        public LocalDate getDate() {
            return date;
        }

        public String getPromptText() {
            return promptText;
        }

        public boolean isEditable() {
            return editable;
        }

        public boolean isDisabled() {
            return disabled;
        }

        public boolean isOverrideSettings() {
            return overrideSettings;
        }

        public boolean isHijriEnabled() {
            return hijriEnabled;
        }

        public int getOffset() {
            return offset;
        }
    }
}
