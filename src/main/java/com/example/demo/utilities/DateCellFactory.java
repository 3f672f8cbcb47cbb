/*
 * Supplies JavaFX table cells for LocalDate columns: the column calls call() once per cell, and
 * each cell's updateItem formats the date through DateFormatter, in full or compact form, and then
 * picks an inline style. Style precedence is fixed in the cell: constant colours win if either is
 * set, then date-based colouring, then the neutral base style. The four final fields are set once
 * in the constructor and read by every cell that factory creates, so one factory instance gives a
 * whole column the same behaviour.
 */
package com.example.demo.utilities;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * <p>
 * A reusable table date-cell factory for JavaFX {@code TableColumn<S, LocalDate>}.
 *
 * <p>
 * Features:
 * <ul>
 * <li>Formats dates using
 * {@link com.example.demo.utilities.DateFormatter#getInstance()} and
 * {@link com.example.demo.utilities.DateFormatter#format(LocalDate)}</li>
 * <li>Optional coloring by date range (today, overdue, upcoming week) or
 * constant color pair</li>
 * <li>Optional compact formatting via
 * {@link com.example.demo.utilities.DateFormatter#formatShortDate(LocalDate)}</li>
 * <li>Null/empty safe</li>
 * </ul>
 *
 * @param <S> The type of the items contained within the {@code TableView}
 *            instance
 * @see DateFormatter
 */
public class DateCellFactory<S> implements Callback<TableColumn<S, LocalDate>, TableCell<S, LocalDate>> {

    // Base style used to create a unified appearance for centered, padded cells
    private static final String baseStyle = "-fx-font-size: 14px; -fx-alignment: CENTER; -fx-padding: 5px;";

    /**
     * Each fixed style starts from baseStyle and adds only a text colour, plus bold for the two
     * styles that most need attention; styleForDate returns one of these four strings unchanged.
     */
    private static final String grayStyle = baseStyle + " -fx-text-fill: #6c757d;";
    private static final String greenStyle = baseStyle + " -fx-text-fill: #28a745; -fx-font-weight: bold;";
    private static final String orangeStyle = baseStyle + " -fx-text-fill: #fd7e14; -fx-font-weight: bold;";
    private static final String blueStyle = baseStyle + " -fx-text-fill: #007bff;";

    /**
     * Consulted only when backgroundColor and textColor are both null; otherwise the constant
     * colours take precedence.
     */
    private final boolean colorByDate;
    private final String backgroundColor; // Optional constant background color (CSS color string)
    private final String textColor;       // Optional constant text color (CSS color string)
    private final boolean compact;        // True ⇒ use the compact format, otherwise the full form

    /**
     * Default constructor: enables date-based coloring, compact format off.
     */
    public DateCellFactory() {
        this(true, null, null, false);
    }

    /**
     * Create a factory that either does or does not apply date-based coloring.
     */
    public DateCellFactory(boolean colorByDate) {
        this(colorByDate, null, null, false);
    }

    /**
     * Constructor with constant colors (e.g., "#f0f0f0", "#007bff").
     * Date coloring is disabled and the provided colors are applied to all cells.
     */
    public DateCellFactory(String backgroundColor, String textColor) {
        // Passing null for both colours gives cells that show only baseStyle, because date
        // colouring is switched off here.
        this(false, backgroundColor, textColor, false);
    }

    /**
     * Full access constructor allowing us to fine-tune every aspect.
     * - backgroundColor/textColor override colorByDate when either is non-null
     */
    public DateCellFactory(boolean colorByDate,
            String backgroundColor,
            String textColor,
            boolean compact) {
        this.colorByDate = colorByDate;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.compact = compact;
    }

    @Override
    public TableCell<S, LocalDate> call(TableColumn<S, LocalDate> column) {
        // Create a cell that applies formatting and styles when updated
        return new TableCell<>() {

            private void applyStyle(LocalDate date) {
                // If custom colors provided, they take precedence over any automatic rules
                if (backgroundColor != null || textColor != null) {
                    // For example, with backgroundColor "#f0f0f0" and a null textColor, the result
                    // is baseStyle followed by " -fx-background-color: #f0f0f0; ", so the text
                    // keeps its default fill.
                    StringBuilder style = new StringBuilder();
                    style.append(baseStyle).append(" ");
                    if (backgroundColor != null) {
                        style.append("-fx-background-color: ").append(backgroundColor).append("; ");
                    }
                    if (textColor != null) {
                        style.append("-fx-text-fill: ").append(textColor).append("; ");
                    }
                    setStyle(style.toString());
                } else if (colorByDate) {
                    // Use date-aware coloring based on today's reference
                    setStyle(styleForDate(date));
                } else {
                    // Default neutral style (centered + padding only)
                    setStyle(baseStyle);
                }

            }

            @Override
            protected void updateItem(LocalDate date, boolean empty) {
                // super.updateItem must run first so the cell's item and empty state are current
                // before text and style are set.
                super.updateItem(date, empty);
                // Cells are reused as the table scrolls, so empty or null rows must clear both
                // text and style; otherwise they would keep the date and colour of the row they
                // last showed.
                if (empty || date == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // The formatter is looked up on every update rather than held in a field, so
                    // each cell uses whatever getInstance returns at that moment.
                    DateFormatter calendar = DateFormatter.getInstance();
                    setText(compact ? calendar.formatShortDate(date) : calendar.format(date));

                    applyStyle(date);
                }
            }
        };
    }

    private String styleForDate(LocalDate date) {
        // "Today" is read from the system clock in the default time zone on every update, so
        // colours change only when a cell is redrawn after midnight.
        LocalDate today = LocalDate.now();

        if (date.isEqual(today)) {
            return greenStyle;
        } else if (date.isBefore(today)) {
            return grayStyle;
        } else {
            // Worked example: if today is the 10th, the 17th gives daysUntil 7 and orangeStyle,
            // while the 18th gives 8 and blueStyle; past dates have already been returned as gray
            // and today as green.
            long daysUntil = ChronoUnit.DAYS.between(today, date);
            return (daysUntil <= 7) ? orangeStyle : blueStyle;
        }
    }

    // ===== Factory methods for common scenarios =====
    public static <S> DateCellFactory<S> plain() {
        return new DateCellFactory<>(false);
    }

    public static <S> DateCellFactory<S> colored() {
        return new DateCellFactory<>(true);
    }

    public static <S> DateCellFactory<S> withColors(String backgroundColor, String textColor) {
        return new DateCellFactory<>(backgroundColor, textColor);
    }

    public static <S> DateCellFactory<S> compactFormat() {
        // Compact text with no date colouring and no constant colours, so cells get only
        // baseStyle.
        return new DateCellFactory<>(false, null, null, true);
    }
}
