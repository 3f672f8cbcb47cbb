/*
 * The skin HijriDatePicker creates for itself. The popup keeps the standard month grid of
 * DatePickerSkin; what is Hijri is the editor text, which the picker's own converter writes from
 * its effective mode and offset, so the skin adds no behaviour of its own.
 */
package com.example.demo.utilities;

import javafx.scene.control.skin.DatePickerSkin;

/**
 * مظهر منتقي التاريخ الهجري.
 */
public class HijriDatePickerSkin extends DatePickerSkin {

    public HijriDatePickerSkin(HijriDatePicker picker) {
        super(picker);
    }
}
