/*
 * Stands in for the iText API (com.itextpdf.layout.properties.UnitValue); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5). Only percentages are used: a table width, or
 * relative column weights that the table scales to its width.
 */
package com.itextpdf.layout.properties;

public class UnitValue {
    private final float value;

    private UnitValue(float value) {
        this.value = value;
    }

    public static UnitValue createPercentValue(float percent) {
        return new UnitValue(percent);
    }

    public static UnitValue[] createPercentArray(float[] weights) {
        UnitValue[] values = new UnitValue[weights.length];
        for (int i = 0; i < weights.length; i++) {
            values[i] = new UnitValue(weights[i]);
        }
        return values;
    }

    public float getValue() {
        return value;
    }
}
