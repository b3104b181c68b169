package com.galsaren.popupdialog.util;

import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.BindingAdapter;

public class TextBinder {
    /**
     * The colour is a colour resource id. Null keeps the colour the layout gives.
     */
    @BindingAdapter("dialogTextColor")
    public static void setDialogTextColor(TextView view, Integer color) {
        if (color != null) {
            view.setTextColor(ContextCompat.getColor(view.getContext(), color));
        }
    }
}
