package com.galsaren.popupdialog.listener;

import android.app.Dialog;

/**
 * Receives the two button clicks of the standard, alert and iOS dialogs, with the dialog itself.
 */
public interface StandardDialogActionListener {
    void onPositiveButtonClicked(Dialog dialog);

    void onNegativeButtonClicked(Dialog dialog);
}
