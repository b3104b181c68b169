/*
 * Binds an IOSDialogData item to the heading, description and two button TextViews of an iOS-style
 * dialog layout, which also holds a divider view. Button clicks are sent to a
 * StandardDialogActionListener with the current Dialog. Setters record a dirty bit and request a
 * rebind. executeBindings then snapshots the bits and refreshes text and colors when the item
 * changed or on a full invalidation. It attaches the click listeners on the full pass. The
 * listener and dialog are read at click time rather than copied into views.
 */
package com.galsaren.popupdialog.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.galsaren.popupdialog.BR;
import com.galsaren.popupdialog.R;

public class DialogIosBindingImpl extends DialogIosBinding implements com.galsaren.popupdialog.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // v_divider has an id but no binding expression. It is found by id and placed in slot 5,
        // and receives no text, color or listener.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.v_divider, 5);
    }

    @NonNull
    private final android.view.View.OnClickListener mCallback1;
    @NonNull
    private final android.view.View.OnClickListener mCallback2;
    /**
     * Bits: 0x1 item, 0x2 dialog, 0x4 listener, 0x8 full invalidation. The initial -1 marks
     * everything pending until invalidateAll in the constructor sets exactly 0x8.
     */
    private long mDirtyFlags = -1L;

    public DialogIosBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: 0 is the root ConstraintLayout, 1 the heading, 2 the description, 3 the
        // negative button, 4 the positive button and 5 the divider.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private DialogIosBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (android.widget.TextView) bindings[3],
                (android.widget.TextView) bindings[4],
                (androidx.constraintlayout.widget.ConstraintLayout) bindings[0],
                (android.widget.TextView) bindings[2],
                (android.widget.TextView) bindings[1],
                (android.view.View) bindings[5]
        );
        this.btnNegative.setTag(null);
        this.btnPositive.setTag(null);
        this.rootLayout.setTag(null);
        this.tvDescription.setTag(null);
        this.tvHeading.setTag(null);
        setRootTag(root);
        // Source ids here run opposite to the alert binding: 1 is the negative button and 2 the
        // positive one, which must match the switch in _internalCallbackOnClick.
        mCallback1 = new com.galsaren.popupdialog.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.galsaren.popupdialog.generated.callback.OnClickListener(this, 2);
        // Runs the first pass, which wires the click listeners; texts appear once an item is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the flags with 0x8, which every block in executeBindings checks.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reports work as pending while any of the four bits is still set.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.item == variableId) {
            setItem((com.galsaren.popupdialog.dto.IOSDialogData) variable);
        } else if (BR.dialog == variableId) {
            setDialog((android.app.Dialog) variable);
        } else if (BR.listener == variableId) {
            setListener((com.galsaren.popupdialog.listener.StandardDialogActionListener) variable);
        } else {
            // Unknown variable ids are rejected with false and leave the bindings untouched.
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(@Nullable com.galsaren.popupdialog.dto.IOSDialogData Item) {
        this.mItem = Item;
        synchronized (this) {
            // Example: after the constructor the flags are 0x8. setItem makes them 0x9, and the
            // next pass both attaches listeners and fills in the texts.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    public void setDialog(@Nullable android.app.Dialog Dialog) {
        this.mDialog = Dialog;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.dialog);
        super.requestRebind();
    }

    public void setListener(@Nullable com.galsaren.popupdialog.listener.StandardDialogActionListener Listener) {
        this.mListener = Listener;
        synchronized (this) {
            // Only 0x4 is set. Neither view block runs for it, yet the next click uses the new
            // listener because mListener is read then.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.listener);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false means changes inside the item object trigger no rebind by themselves.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Swapping the flags to 0 inside the lock lets a setter called mid-pass queue a new
            // rebind instead of being lost.
            mDirtyFlags = 0;
        }
        com.galsaren.popupdialog.dto.IOSDialogData item = mItem;
        android.app.Dialog dialog = mDialog;
        com.galsaren.popupdialog.listener.StandardDialogActionListener listener = mListener;

        java.lang.String itemPositiveButtonText = null;
        java.lang.Integer itemDescriptionTextColor = null;
        java.lang.String itemHeading = null;
        java.lang.Integer itemNegativeButtonTextColor = null;
        java.lang.String itemNegativeButtonText = null;
        java.lang.Integer itemPositiveButtonTextColor = null;
        java.lang.Integer itemHeadingTextColor = null;
        java.lang.String itemDescription = null;

        if ((dirtyFlags & 0x9L) != 0) {

            // A null item leaves all eight values null, so the views receive null text and null
            // colors.
            if (item != null) {
                // read item.positiveButtonText
                itemPositiveButtonText = item.getPositiveButtonText();
                // read item.heading
                itemHeading = item.getHeading();
                // read item.negativeButtonTextColor
                itemNegativeButtonTextColor = item.getNegativeButtonTextColor();
                // read item.negativeButtonText
                itemNegativeButtonText = item.getNegativeButtonText();
                // read item.positiveButtonTextColor
                itemPositiveButtonTextColor = item.getPositiveButtonTextColor();
                // read item.headingTextColor
                itemHeadingTextColor = item.getHeadingTextColor();
                // read item.description
                itemDescription = item.getDescription();
                // read item.descriptionTextColor
                itemDescriptionTextColor = item.getDescriptionTextColor();
            }
        }
        if ((dirtyFlags & 0x8L) != 0) {

            this.btnNegative.setOnClickListener(mCallback1);
            this.btnPositive.setOnClickListener(mCallback2);
        }
        // Text and color are refreshed together for all four views whenever the item bit or the
        // invalidation bit is set, even if only one field differs.
        if ((dirtyFlags & 0x9L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.btnNegative, itemNegativeButtonText);
            com.galsaren.popupdialog.util.TextBinder.setDialogTextColor(this.btnNegative, itemNegativeButtonTextColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.btnPositive, itemPositiveButtonText);
            com.galsaren.popupdialog.util.TextBinder.setDialogTextColor(this.btnPositive, itemPositiveButtonTextColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDescription, itemDescription);
            com.galsaren.popupdialog.util.TextBinder.setDialogTextColor(this.tvDescription, itemDescriptionTextColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvHeading, itemHeading);
            com.galsaren.popupdialog.util.TextBinder.setDialogTextColor(this.tvHeading, itemHeadingTextColor);
        }
    }

    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        com.galsaren.popupdialog.listener.StandardDialogActionListener listener = mListener;
        // dialog
        android.app.Dialog dialog = mDialog;
        // listener != null
        boolean listenerJavaLangObjectNull = false;



        // A missing listener leaves the click without effect; the dialog argument may be null.
        switch (sourceId) {
            case 1: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {


                    listener.onNegativeButtonClicked(dialog);
                }
                break;
            }
            case 2: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {


                    listener.onPositiveButtonClicked(dialog);
                }
                break;
            }
        }
    }

}
