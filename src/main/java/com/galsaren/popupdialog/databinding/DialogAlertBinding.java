/*
 * Ties the alert dialog layout to its data: the constructor fixes the five view references, while
 * the three bindable fields hold the dialog texts, the Dialog and the button listener for the
 * layout's expressions to read. Callers set all three through the abstract setters, which a
 * concrete subclass implements.
 */
package com.galsaren.popupdialog.databinding;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.galsaren.popupdialog.dto.AlertDialogData;
import com.galsaren.popupdialog.listener.StandardDialogActionListener;

/**
 * Base binding of layout/dialog_alert. The views are the ones DialogAlertBindingImpl maps.
 */
public abstract class DialogAlertBinding extends ViewDataBinding {
    @NonNull
    public final TextView btnNegative;

    @NonNull
    public final TextView btnPositive;

    @NonNull
    public final ConstraintLayout layoutRoot;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final TextView tvHeading;

    /**
     * The layout reads the heading, description, button texts and colour resource ids from this
     * item; it stays null until setItem is called.
     */
    @Bindable
    protected AlertDialogData mItem;

    @Bindable
    protected Dialog mDialog;

    @Bindable
    protected StandardDialogActionListener mListener;

    protected DialogAlertBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView btnNegative, TextView btnPositive, ConstraintLayout layoutRoot,
            TextView tvDescription, TextView tvHeading) {
        // The base class receives the root view and the count of locally observed fields before
        // the view references are stored.
        super(_bindingComponent, _root, _localFieldCount);
        this.btnNegative = btnNegative;
        this.btnPositive = btnPositive;
        this.layoutRoot = layoutRoot;
        this.tvDescription = tvDescription;
        this.tvHeading = tvHeading;
    }

    public abstract void setItem(@Nullable AlertDialogData item);

    public abstract void setDialog(@Nullable Dialog dialog);

    public abstract void setListener(@Nullable StandardDialogActionListener listener);
}
