package com.galsaren.popupdialog.listener;

import android.app.Dialog;

/**
 * Receives the click of the single button of a success or error dialog.
 */
public interface StatusDialogActionListener {
    void onActionButtonClicked(Dialog dialog);
}
