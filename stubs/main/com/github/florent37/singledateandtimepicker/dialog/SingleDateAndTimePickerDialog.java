/*
 * The library presents its picker in a bottom sheet. Here, each display() call builds a plain
 * AlertDialog and hands the new picker to displayListener before showing it. Cancel has no
 * callback.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Date;

/**
 * Stand-in for SingleDateAndTimePicker's dialog (the library is not served): a dialog with the
 * picker under the title; OK hands the picked date to the listener. The wheels' display options
 * and colour are taken and not used.
 */
public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private Listener listener;
        private DisplayListener displayListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder displayYears(boolean display) { return this; }
        public Builder displayMonth(boolean display) { return this; }
        public Builder displayDaysOfMonth(boolean display) { return this; }
        public Builder displayHours(boolean display) { return this; }
        public Builder displayAmPm(boolean display) { return this; }
        public Builder displayMinutes(boolean display) { return this; }
        public Builder displayDays(boolean display) { return this; }
        public Builder mainColor(int color) { return this; }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public void display() {
            SingleDateAndTimePicker picker = new SingleDateAndTimePicker(context);
            if (displayListener != null) {
                displayListener.onDisplayed(picker);
            }
            new AlertDialog.Builder(context).setTitle(title).setView(picker)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (listener != null) {
                            listener.onDateSelected(picker.getDate());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }
}
