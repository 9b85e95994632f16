package com.elbetec.praxis_app.core.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal spinner with a message, shown while a request runs.
 */
public class ProgressDialogHelper {

    public static ProgressDialog show(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // The back key cannot close it; the caller keeps the returned dialog and must call
        // dismiss.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void dismiss(ProgressDialog dialog) {
        // dialog must be the non-null instance returned by show.
        dialog.dismiss();
    }
}
