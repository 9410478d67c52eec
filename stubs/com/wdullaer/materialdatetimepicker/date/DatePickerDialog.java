/*
 * Stand-in for MaterialDateTimePicker (com.wdullaer.materialdatetimepicker.date.DatePickerDialog),
 * whose served versions don't fit the calls, written from its caller (MyProfileFragment), which
 * shows it through android.app.FragmentManager: a dialog fragment holding the platform's
 * android.widget.DatePicker, limited to a min and max date, that reports the chosen date to its
 * OnDateSetListener when confirmed.
 */
package com.wdullaer.materialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** @param monthOfYear 0-based, as in Calendar */
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;
    private int year;
    private int month;
    private int day;
    private Calendar minDate;
    private Calendar maxDate;
    private boolean themeDark;
    private boolean yearPickerFirst;
    private String title;
    private Integer accentColor;

    public DatePickerDialog() {
    }

    /** A dialog that starts on the given date (month 0-based). */
    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callback = callback;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    /** The latest date that can be chosen. */
    public void setMaxDate(Calendar calendar) {
        maxDate = (Calendar) calendar.clone();
    }

    /** The earliest date that can be chosen. */
    public void setMinDate(Calendar calendar) {
        minDate = (Calendar) calendar.clone();
    }

    public void setThemeDark(boolean themeDark) {
        this.themeDark = themeDark;
    }

    /** When set, the date is picked with spinners, the year's among them, not from a month view. */
    public void showYearPickerFirst(boolean yearPickerFirst) {
        this.yearPickerFirst = yearPickerFirst;
    }

    /** The dialog's title; empty or null shows none. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Colour of the dialog's buttons. */
    public void setAccentColor(int color) {
        accentColor = color;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Holo picker is the spinner one, whose year can be set straight away; the default
        // one opens on the month.
        final DatePicker picker = new DatePicker(yearPickerFirst
                ? new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog)
                : getActivity());
        // Limits before the date, so that a start date outside them is moved inside.
        if (minDate != null) {
            picker.setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            picker.setMaxDate(maxDate.getTimeInMillis());
        }
        picker.updateDate(year, month, day);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeDark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    picker.clearFocus();
                    Calendar chosen = clamp(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    year = chosen.get(Calendar.YEAR);
                    month = chosen.get(Calendar.MONTH);
                    day = chosen.get(Calendar.DAY_OF_MONTH);
                    if (callback != null) {
                        callback.onDateSet(DatePickerDialog.this, year, month, day);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        final AlertDialog dialog = builder.create();
        if (accentColor != null) {
            dialog.setOnShowListener(d -> {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        button.setTextColor(accentColor);
                    }
                }
            });
        }
        return dialog;
    }

    /** The date moved within [minDate, maxDate]. */
    private Calendar clamp(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day);
        if (minDate != null && date.before(startOfDay(minDate))) {
            date = startOfDay(minDate);
        }
        if (maxDate != null && date.after(startOfDay(maxDate))) {
            date = startOfDay(maxDate);
        }
        return date;
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return day;
    }
}
