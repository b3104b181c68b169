/*
 * Ties the iOS-style dialog layout to its data the same way as the alert binding, with the root
 * named rootLayout and one extra view, the divider vDivider. The constructor fixes the six view
 * references. The three bindable fields, set only through the abstract setters, give the layout
 * its texts and colours, the Dialog, and the listener whose two callbacks receive that Dialog.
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

import com.galsaren.popupdialog.dto.IOSDialogData;
import com.galsaren.popupdialog.listener.StandardDialogActionListener;

/**
 * Base binding of layout/dialog_ios. The views are the ones DialogIosBindingImpl maps.
 */
public abstract class DialogIosBinding extends ViewDataBinding {
    @NonNull
    public final TextView btnNegative;

    @NonNull
    public final TextView btnPositive;

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final TextView tvHeading;

    @NonNull
    public final View vDivider;

    /**
     * IOSDialogData adds nothing to AlertDialogData, so this item carries the same eight values.
     */
    @Bindable
    protected IOSDialogData mItem;

    @Bindable
    protected Dialog mDialog;

    @Bindable
    protected StandardDialogActionListener mListener;

    protected DialogIosBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView btnNegative, TextView btnPositive, ConstraintLayout rootLayout,
            TextView tvDescription, TextView tvHeading, View vDivider) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnNegative = btnNegative;
        this.btnPositive = btnPositive;
        this.rootLayout = rootLayout;
        this.tvDescription = tvDescription;
        this.tvHeading = tvHeading;
        // vDivider is held as a plain View, so the layout may use any view type for it.
        this.vDivider = vDivider;
    }

    public abstract void setItem(@Nullable IOSDialogData item);

    public abstract void setDialog(@Nullable Dialog dialog);

    public abstract void setListener(@Nullable StandardDialogActionListener listener);
}
