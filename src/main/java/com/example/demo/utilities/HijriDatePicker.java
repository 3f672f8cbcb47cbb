/*
 * Extends the JavaFX DatePicker so dates show as Hijri or Gregorian text, while the stored value
 * is always a Gregorian LocalDate. The mode and day offset come from the shared
 * CalendarSettings unless a picker turns on its local override properties. Every picker
 * registers itself in a static list of weak references. notifySettingsChanged compares the global
 * settings against cached copies and queues a converter refresh on the FX thread for each picker
 * that follows them. The inner converter reads the effective mode and offset on every format call
 * and hands parsing to DatePickerHelper. The Hijri value setters subtract the offset that
 * formatting adds, so a value set this way shows the same date it was given.
 */
package com.example.demo.utilities;

import java.lang.ref.WeakReference;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Skin;
import javafx.util.StringConverter;

/**
 * A reusable DatePicker component that supports Hijri calendar mode
 * and respects the global Hijri mode and offset settings.
 * <p>
 * This component extends the standard JavaFX DatePicker and adds
 * support for Hijri calendar dates.
 * </p>
 */
public class HijriDatePicker extends DatePicker {

    // -------------------------------------------------------------------------
    // Static fields for lifecycle management
    // -------------------------------------------------------------------------

    /**
     * Tracks all active HijriDatePicker instances to support live refresh.
     * Uses weak references to prevent memory leaks.
     */
    private static final List<WeakReference<HijriDatePicker>> instances = new ArrayList<>();

    /**
     * Cached default Hijri mode state. Updated when settings change.
     */
    private static boolean hijriByDefault = false;

    /**
     * Cached default offset state. Updated when settings change.
     */
    private static int defaultOffset = 0;

    /**
     * Static initializer that loads initial settings.
     */
    static {
        // These cached copies only serve as the baseline that notifySettingsChanged compares
        // against; formatting never reads them and asks the helper directly each time.
        hijriByDefault = CalendarSettings.getInstance().isHijriCalendar();
        defaultOffset = CalendarSettings.getInstance().getHijriOffset();
    }

    // -------------------------------------------------------------------------
    // Instance fields
    // -------------------------------------------------------------------------

    /**
     * Property to force Hijri mode (used when overrideSettings is true).
     */
    private final BooleanProperty forceHijriMode = new SimpleBooleanProperty(this, "forceHijriMode", false);

    /**
     * Property to control whether this picker overrides global settings.
     * When false, uses global settings. When true, uses local settings.
     */
    private final BooleanProperty overrideSettings = new SimpleBooleanProperty(this, "overrideSettings", false);

    /**
     * Property for custom day offset (-2 to +2) applied to Hijri conversions.
     * Only used when overrideSettings is true.
     */
    private final IntegerProperty customOffset = new SimpleIntegerProperty(this, "customOffset", 0);

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Creates a new HijriDatePicker with default settings.
     */
    public HijriDatePicker() {
        super();
        // Runs after super so the inherited properties exist; with the date constructor the value
        // is already set before the converter is installed.
        initialize();
    }

    /**
     * Creates a new HijriDatePicker with the specified initial date.
     *
     * @param date the initial date to display
     */
    public HijriDatePicker(LocalDate date) {
        super(date);
        initialize();
    }

    /**
     * Common initialization logic for all constructors.
     */
    private void initialize() {
        // Register this instance for settings change notifications
        register(this);

        // Set up the converter to format dates appropriately
        setConverter(createConverter());

        // Set prompt text based on mode
        updatePromptText();

        // CSS class for styling
        getStyleClass().add("hijri-date-picker");

        // Listen for internal property changes that should trigger converter refresh
        forceHijriMode.addListener((obs, oldVal, newVal) -> refreshConverter());
        // Each listener refreshes synchronously on the calling thread, unlike the runLater path in
        // notifySettingsChanged. Setting the same value again fires no change, so setting override
        // to true and then force mode to false makes only one refresh.
        overrideSettings.addListener((obs, oldVal, newVal) -> refreshConverter());
        customOffset.addListener((obs, oldVal, newVal) -> refreshConverter());
    }

    // -------------------------------------------------------------------------
    // Lifecycle management methods
    // -------------------------------------------------------------------------

    /**
     * Registers a picker instance for live settings updates.
     */
    private static synchronized void register(HijriDatePicker picker) {
        // Purging on each registration keeps the list from filling with references to collected
        // pickers; the method shares the class lock with the other static methods, so every change
        // to the list is serialized.
        purgeStaleInstances();
        instances.add(new WeakReference<>(picker));
    }

    /**
     * Removes stale weak references from the instances list.
     */
    private static synchronized void purgeStaleInstances() {
        Iterator<WeakReference<HijriDatePicker>> it = instances.iterator();
        while (it.hasNext()) {
            // Entries are removed through the iterator so the list can change during the walk
            // without a ConcurrentModificationException.
            if (it.next().get() == null) {
                it.remove();
            }
        }
    }

    /**
     * Re-reads the global settings and, if they changed, triggers a live
     * refresh of all managed HijriDatePicker instances that use them.
     */
    public static synchronized void notifySettingsChanged() {
        // Fresh values are read on each call. The helper is the source of truth, and the cached
        // fields only record what was last seen.
        boolean newHijriByDefault = CalendarSettings.getInstance().isHijriCalendar();
        int newDefaultOffset = CalendarSettings.getInstance().getHijriOffset();

        // Only refresh if settings actually changed
        if (newHijriByDefault != hijriByDefault || newDefaultOffset != defaultOffset) {
            // Example: the cache holds false and 0 and the helper now reports true and 0, so the
            // mode differs, the cache is updated and refreshes are queued. If neither value
            // changed, nothing is queued at all.
            hijriByDefault = newHijriByDefault;
            defaultOffset = newDefaultOffset;

            purgeStaleInstances();

            // The walk holds the class lock, but the UI work is deferred through
            // Platform.runLater, so this method may be called from any thread. Each queued lambda
            // keeps a strong reference to its picker until it runs.
            for (WeakReference<HijriDatePicker> ref : instances) {
                HijriDatePicker picker = ref.get();
                // Overriding pickers are skipped because their mode and offset come only from
                // their local properties, which the global change does not touch.
                if (picker != null && !picker.isOverrideSettings()) {
                    // Only refresh pickers that use global settings
                    Platform.runLater(() -> picker.refreshConverter());
                }
            }
        }
    }

    /**
     * Forces a refresh of all tracked DatePicker instances.
     * This is useful when you need to manually trigger a UI update.
     */
    public static synchronized void refreshAllInstances() {
        // Unlike notifySettingsChanged, this queues a refresh for every live picker, including
        // those that override the global settings, and it needs no change in settings.
        purgeStaleInstances();
        for (WeakReference<HijriDatePicker> ref : instances) {
            HijriDatePicker picker = ref.get();
            if (picker != null) {
                Platform.runLater(() -> picker.refreshConverter());
            }
        }
    }

    /**
     * Returns the number of active HijriDatePicker instances.
     * 
     * @return the count of active instances
     */
    public static synchronized int getRegisteredInstanceCount() {
        // The count covers references whose pickers had not yet been collected at purge time, so a
        // picker that is unreachable but not yet collected still counts.
        purgeStaleInstances();
        return instances.size();
    }

    // -------------------------------------------------------------------------
    // Converter management
    // -------------------------------------------------------------------------

    /**
     * Creates a StringConverter that respects current settings and mode.
     * 
     * @return a configured StringConverter
     */
    private StringConverter<LocalDate> createConverter() {
        // A new instance each time gives setConverter a different object, so the converter
        // property really changes and the control formats its text again, even though the
        // converter itself holds no mode state.
        return new HijriDateConverter();
    }

    /**
     * Updates the prompt text based on current mode.
     */
    private void updatePromptText() {
        boolean useHijri = isEffectiveHijriMode();
        // The Hijri prompt is used only when the effective mode is Hijri; otherwise the plain
        // prompt is set.
        setPromptText(useHijri ? "اختر التاريخ الهجري" : "اختر التاريخ");
    }

    /**
     * Refreshes the converter and forces UI update.
     * This is called when settings change.
     */
    public void refreshConverter() {
        // Update the converter
        setConverter(createConverter());

        // Update prompt text
        updatePromptText();

        // Force display refresh by triggering value property
        LocalDate currentValue = getValue();
        // A null value skips the re-set step, since there is nothing to show.
        if (currentValue != null) {
            // Trigger a value change notification to refresh display
            setValue(null);
            // The value property notifies only when the value differs, so setting the same date
            // again would do nothing. Passing through null forces two change events, and value
            // listeners briefly see null.
            setValue(currentValue);
        }
    }

    // -------------------------------------------------------------------------
    // Custom StringConverter
    // -------------------------------------------------------------------------

    /**
     * Custom string converter that formats dates according to current mode
     * and offset settings.
     */
    private class HijriDateConverter extends StringConverter<LocalDate> {
        // Parser used for reading typed-in dates
        private final DatePickerHelper parser = new DatePickerHelper();

        @Override
        public String toString(LocalDate date) {
            // Null maps to an empty string, which leaves the editor blank.
            if (date == null) {
                return "";
            }

            boolean useHijri = isEffectiveHijriMode();

            if (useHijri) {
                // Convert to Hijri and format with Hijri month names
                HijrahDate hDate = toHijrahDate(date);
                // The fields are read after the offset has been applied, so the day, month and
                // year may differ from the plain conversion of the date.
                int day = hDate.get(ChronoField.DAY_OF_MONTH);
                int month = hDate.get(ChronoField.MONTH_OF_YEAR);
                int year = hDate.get(ChronoField.YEAR);
                String[] monthNames = CalendarSettings.getInstance().hijriMonthNames();
                // Month numbers run from 1 to 12, so month 9 reads index 8; the helper's name
                // array must hold at least twelve entries or this throws.
                String monthName = monthNames[month - 1];
                // The output is day, month name, year and then the Hijri era marker, such as "1
                // <name of month 9> <year> هـ".
                return String.format("%d %s %d هـ", day, monthName, year);
            } else {
                // Format as Gregorian with Gregorian month names
                int day = date.getDayOfMonth();
                int month = date.getMonthValue();
                int year = date.getYear();
                // The Gregorian branch uses the helper's Gregorian names and ignores the offset
                // entirely.
                String[] monthNames = CalendarSettings.getInstance().getGregorianMonthNames();
                String monthName = monthNames[month - 1];
                return String.format("%d %s %d", day, monthName, year);
            }
        }

        /**
         * Parsing does not depend on the mode and applies no offset; the typed text goes unchanged
         * to DatePickerHelper.
         */
        @Override
        public LocalDate fromString(String input) {
            // Parse the date string using the existing parser
            return parseDate(input);
        }

        /**
         * Parses a date string using DatePickerHelper's logic.
         * 
         * @param dateString the string to parse
         * @return the parsed LocalDate
         */
        public LocalDate parseDate(String dateString) {
            return parser.parseDate(dateString);
        }

        private HijrahDate toHijrahDate(LocalDate baseDate) {
            // The date is first converted exactly, then shifted. HijrahDate.plus handles month and
            // year rollover, so with an offset of +1 the last day of a month shows as day 1 of the
            // next.
            HijrahDate hDate = HijrahDate.from(baseDate);
            int offset = getEffectiveOffset();
            // A zero offset skips the plus call and returns the conversion unchanged.
            if (offset != 0) {
                hDate = hDate.plus(offset, ChronoUnit.DAYS);
            }
            return hDate;
        }

    }

    // -------------------------------------------------------------------------
    // Property accessors
    // -------------------------------------------------------------------------

    /**
     * Property for forcing Hijri mode when overriding global settings.
     */
    public BooleanProperty forceHijriModeProperty() {
        return forceHijriMode;
    }

    /**
     * Returns whether Hijri mode is forced.
     * 
     * @return true if forced to Hijri mode, false otherwise
     */
    public boolean isForceHijriMode() {
        return forceHijriMode.get();
    }

    /**
     * Sets whether to force Hijri mode when overriding global settings.
     * 
     * @param force true to force Hijri mode, false for Gregorian mode
     */
    public void setForceHijriMode(boolean force) {
        forceHijriMode.set(force);
    }

    /**
     * Property for overriding global settings with local configuration.
     */
    public BooleanProperty overrideSettingsProperty() {
        return overrideSettings;
    }

    /**
     * Returns whether this picker overrides global settings.
     * 
     * @return true if using local settings, false if using global settings
     */
    public boolean isOverrideSettings() {
        return overrideSettings.get();
    }

    /**
     * Sets whether to override global settings with local configuration.
     * 
     * @param override true to use local settings, false to follow global settings
     */
    public void setOverrideSettings(boolean override) {
        overrideSettings.set(override);
    }

    /**
     * Property for custom day offset.
     */
    public IntegerProperty customOffsetProperty() {
        return customOffset;
    }

    /**
     * Returns the custom day offset.
     * 
     * @return the offset in days (-2 to +2)
     */
    public int getCustomOffset() {
        return customOffset.get();
    }

    /**
     * Sets the custom day offset for Hijri conversions.
     * Only used when overrideSettings is true.
     * 
     * @param offset the number of days to offset (e.g., +1 or -1). Must be between -2 and +2.
     */
    public void setCustomOffset(int offset) {
        // The check runs before the property is set, so the refresh listener on customOffset never
        // sees a value outside -2 to 2.
        if (offset < -2 || offset > 2) {
            throw new IllegalArgumentException("Offset must be between -2 and +2");
        }
        customOffset.set(offset);
    }

    // -------------------------------------------------------------------------
    // Utility methods
    // -------------------------------------------------------------------------

    /**
     * Determines if the picker is currently in Hijri mode: the local
     * forceHijriMode setting when overrideSettings is true, otherwise the
     * global setting.
     * 
     * @return true if using Hijri calendar, false for Gregorian
     */
    public boolean isEffectiveHijriMode() {
        // The override flag decides which source is read; with override off, the local
        // forceHijriMode value has no effect.
        if (overrideSettings.get()) {
            // Local override: check forceHijriMode
            return forceHijriMode.get();
        } else {
            // Use global settings
            return CalendarSettings.getInstance().isHijriCalendar();
        }
    }

    /**
     * Gets the effective offset to use for conversions.
     * 
     * @return the offset in days
     */
    public int getEffectiveOffset() {
        // The global offset is returned as the helper gives it, with no range check here, unlike
        // setCustomOffset.
        if (overrideSettings.get()) {
            return customOffset.get();
        }
        return CalendarSettings.getInstance().getHijriOffset();
    }

    /**
     * Convenience method to get the picker value as a Hijri date.
     * 
     * @return the current value as a Hijri date, or null if no value
     */
    public HijrahDate getHijriValue() {
        LocalDate gregorianDate = getValue();
        if (gregorianDate == null) {
            return null;
        }
        // With override on, the conversion applies this picker's local customOffset, matching the
        // converter's toHijrahDate; otherwise it goes through the helper.
        if (overrideSettings.get()) {
            return HijrahDate.from(gregorianDate).plus(customOffset.get(), ChronoUnit.DAYS);
        }
        return CalendarSettings.getInstance().toHijriDate(gregorianDate);
    }

    /**
     * Sets the picker value from a Hijri date.
     * The Hijri date will be converted to Gregorian for internal storage.
     * 
     * @param hijriDate the Hijri date to set
     */
    public void setHijriValue(HijrahDate hijriDate) {
        if (hijriDate == null) {
            setValue(null);
        } else {
            // The Hijri date is first converted to its exact Gregorian equivalent.
            LocalDate gregorianDate = LocalDate.from(hijriDate);
            // Apply offset if needed
            int offset = getEffectiveOffset();
            if (offset != 0) {
                // Subtracting undoes the addition in toHijrahDate. With offset +1 and Hijri day 10
                // given, the stored date is the Gregorian match of Hijri day 9, which the
                // converter then shows as day 10.
                gregorianDate = gregorianDate.minusDays(offset);
            }
            setValue(gregorianDate);
        }
    }

    /**
     * Sets the picker value from a Hijri date components.
     * 
     * @param year Hijri year
     * @param month Hijri month (1-12)
     * @param day Hijri day
     */
    public void setHijriValue(int year, int month, int day) {
        // HijrahDate.of throws DateTimeException for a day, month or year outside the supported
        // calendar, before any value is set.
        setHijriValue(HijrahDate.of(year, month, day));
    }

    /**
     * Gets the current value formatted by the shared DateFormatter.
     * 
     * @return formatted date string or empty string if no value
     */
    public String getFormattedValue() {
        LocalDate date = getValue();
        if (date == null) {
            return "";
        }
        // The formatting belongs to DateFormatter and ignores this picker's override, mode and
        // offset properties.
        return DateFormatter.getInstance().format(date);
    }

    /**
     * Creates a custom skin for this component.
     */
    @Override
    protected Skin<?> createDefaultSkin() {
        // The skin receives this picker, so it can read the effective mode and offset.
        return new HijriDatePickerSkin(this);
    }

    // -------------------------------------------------------------------------
    // Factory methods
    // -------------------------------------------------------------------------

    /**
     * Creates a new HijriDatePicker with default settings.
     * 
     * @return a new HijriDatePicker
     */
    public static HijriDatePicker create() {
        // Same as the no-argument constructor, so the picker follows the global settings.
        return new HijriDatePicker();
    }

    /**
     * Creates a new HijriDatePicker with a specified date.
     * 
     * @param date the initial date
     * @return a new HijriDatePicker
     */
    public static HijriDatePicker create(LocalDate date) {
        // The date is stored as given, and the picker follows the global settings.
        return new HijriDatePicker(date);
    }

    /**
     * Creates a HijriDatePicker that overrides global settings with the given mode.
     * 
     * @param forceHijri whether to force Hijri mode
     * @return a new HijriDatePicker
     */
    public static HijriDatePicker createWithMode(boolean forceHijri) {
        HijriDatePicker picker = new HijriDatePicker();
        // Override is switched on first, so the refresh fired by the mode setter already reads the
        // local properties. When forceHijri is false, that setter fires nothing, and the refresh
        // from this line has already rendered Gregorian text.
        picker.setOverrideSettings(true);
        picker.setForceHijriMode(forceHijri);
        return picker;
    }

    /**
     * Creates a HijriDatePicker with custom settings.
     * 
     * @param forceHijri whether to force Hijri mode
     * @param customOffsetDays offset in days for Hijri conversions (-2 to +2)
     * @return a new HijriDatePicker
     */
    public static HijriDatePicker createWithSettings(boolean forceHijri, int customOffsetDays) {
        HijriDatePicker picker = new HijriDatePicker();
        picker.setOverrideSettings(true);
        picker.setForceHijriMode(forceHijri);
        // Throws IllegalArgumentException for offsets outside -2 to 2, and the factory then
        // returns no picker.
        picker.setCustomOffset(customOffsetDays);
        return picker;
    }

    // -------------------------------------------------------------------------
    // Migration helper
    // -------------------------------------------------------------------------

    /**
     * Creates a HijriDatePicker from an existing DatePicker, preserving its value.
     * 
     * @param existingPicker the DatePicker to convert
     * @return a new HijriDatePicker with the same value
     */
    public static HijriDatePicker fromDatePicker(DatePicker existingPicker) {
        // Only the value goes through the constructor; the old picker's converter, prompt text and
        // listeners are not carried over.
        HijriDatePicker hijriPicker = new HijriDatePicker(existingPicker.getValue());

        // Copy basic properties
        hijriPicker.setEditable(existingPicker.isEditable());
        // Only the editable, disable and visible flags are copied; the existing picker stays
        // wherever it is in the scene graph.
        hijriPicker.setDisable(existingPicker.isDisable());
        hijriPicker.setVisible(existingPicker.isVisible());

        return hijriPicker;
    }
}
