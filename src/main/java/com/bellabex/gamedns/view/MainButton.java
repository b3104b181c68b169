/*
 * Adds nothing to AppCompatButton; the two constructors let it be created in code and inflated
 * from XML layouts.
 */
package com.bellabex.gamedns.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The screens' main action button.
 */
public class MainButton extends AppCompatButton {

    public MainButton(Context context) {
        super(context);
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
