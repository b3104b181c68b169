package com.bellabex.gamedns.utility;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's message dialog: a title, a message and up to two buttons, built and shown like an
 * AlertDialog.
 */
public class CustomDialog extends AlertDialog.Builder {

    public CustomDialog(Context context) {
        super(context);
    }
}
