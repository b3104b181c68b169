/*
 * Turns chained settings into ready android.app.Dialog objects for four kinds of popup. A
 * PopupDialog instance holds only the context, and its builder, dialog and binding classes are
 * inner classes, so all of them inflate, read strings and create windows through that same
 * context. Each build inflates a layout, wraps it through createDialog, fills the views and wires
 * clicks so they hand the built dialog to the listener. The standard and status dialogs fill views
 * by hand from their own fields, while the alert and iOS dialogs put everything into one data
 * object that a generated binding reads.
 */
package com.galsaren.popupdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.galsaren.popupdialog.databinding.DialogAlertBindingImpl;
import com.galsaren.popupdialog.databinding.DialogIosBindingImpl;
import com.galsaren.popupdialog.dto.AlertDialogData;
import com.galsaren.popupdialog.dto.IOSDialogData;
import com.galsaren.popupdialog.listener.StandardDialogActionListener;
import com.galsaren.popupdialog.listener.StatusDialogActionListener;
import com.galsaren.popupdialog.util.TextBinder;

/**
 * Builds the library's dialogs: getInstance(context).xxxDialogBuilder().createXxxDialog(), the
 * setters, then build(listener), which returns the dialog unshown. Buttons do not dismiss by
 * themselves; the listener gets the dialog. Colours are colour resource ids, backgrounds and
 * icons drawable resource ids.
 */
public class PopupDialog {
    /**
     * Used by every inner class to inflate, read strings and construct each Dialog; a dialog built
     * here belongs to whatever context getInstance received.
     */
    private final Context context;

    private PopupDialog(Context context) {
        this.context = context;
    }

    /**
     * A new instance each time, so no context outlives its caller.
     */
    public static PopupDialog getInstance(Context context) {
        return new PopupDialog(context);
    }

    /**
     * Each builder accessor returns a fresh inner-class object tied to this instance, so builders
     * keep no state and can be made again and again.
     */
    public StandardDialogBuilder standardDialogBuilder() {
        return new StandardDialogBuilder();
    }

    public StatusDialogBuilder statusDialogBuilder() {
        return new StatusDialogBuilder();
    }

    public AlertDialogBuilder alertDialogBuilder() {
        return new AlertDialogBuilder();
    }

    public IOSDialogBuilder iosDialogBuilder() {
        return new IOSDialogBuilder();
    }

    /**
     * Shared last step of every build: wraps the inflated view in a bare Dialog without showing
     * it.
     */
    private Dialog createDialog(View view) {
        Dialog dialog = new Dialog(context);
        // Must run before setContentView, because Android throws when a window feature is
        // requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background leaves only the layout's own background visible;
            // the null check covers getWindow returning null.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    public class StandardDialogBuilder {
        /**
         * Every call gives a separate StandardDialog with all fields unset.
         */
        public StandardDialog createStandardDialog() {
            return new StandardDialog();
        }
    }

    public class StatusDialogBuilder {
        public StatusDialog createSuccessDialog() {
            // The flag fixed here chooses both the animation and the button background in
            // StatusDialog.build.
            return new StatusDialog(true);
        }

        public StatusDialog createErrorDialog() {
            return new StatusDialog(false);
        }
    }

    public class AlertDialogBuilder {
        public BindingDialog createAlertDialog() {
            // Both binding dialogs share one class: the data object sets the content type and the
            // boolean picks layout and binding. IOSDialogData can be passed as an AlertDialogData
            // only because it is a subtype of it.
            return new BindingDialog(new AlertDialogData(), false);
        }
    }

    public class IOSDialogBuilder {
        public BindingDialog createIOSDialog() {
            return new BindingDialog(new IOSDialogData(), true);
        }
    }

    /**
     * Heading, description, icon and two buttons (layout/dialog_standard). Unset texts keep the
     * layout's, unset colours and backgrounds too.
     */
    public class StandardDialog {
        private String heading;
        private String description;
        /**
         * Drawable id; the default 0 means no icon, and build then hides the image view instead of
         * keeping the layout's image.
         */
        private int icon;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * Boxed so that a colour never set stays null, which no colour id can be mistaken for;
         * build passes it on as it is.
         */
        private Integer positiveButtonTextColor;
        private Integer negativeButtonTextColor;
        /**
         * Background drawable ids; 0, the default, leaves the layout's background untouched.
         */
        private int positiveButtonBackground;
        private int negativeButtonBackground;

        public StandardDialog setHeading(String heading) {
            this.heading = heading;
            return this;
        }

        public StandardDialog setDescription(String description) {
            this.description = description;
            return this;
        }

        public StandardDialog setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public StandardDialog setPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public StandardDialog setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public StandardDialog setPositiveButtonTextColor(int positiveButtonTextColor) {
            this.positiveButtonTextColor = positiveButtonTextColor;
            return this;
        }

        public StandardDialog setNegativeButtonTextColor(int negativeButtonTextColor) {
            this.negativeButtonTextColor = negativeButtonTextColor;
            return this;
        }

        public StandardDialog setPositiveButtonBackground(int positiveButtonBackground) {
            this.positiveButtonBackground = positiveButtonBackground;
            return this;
        }

        public StandardDialog setNegativeButtonBackground(int negativeButtonBackground) {
            this.negativeButtonBackground = negativeButtonBackground;
            return this;
        }

        public Dialog build(final StandardDialogActionListener listener) {
            // Inflated with no parent, so the root element's layout_ attributes are not applied at
            // this point.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_standard, null);
            final Dialog dialog = createDialog(view);
            ImageView ivIcon = view.findViewById(R.id.iv_icon);
            // Example: without setIcon the icon is 0 and the view goes GONE, taking no space; any
            // nonzero id is shown.
            if (icon != 0) {
                ivIcon.setImageResource(icon);
            } else {
                ivIcon.setVisibility(View.GONE);
            }
            // A null heading or description keeps the layout's own text because setText skips
            // null; an empty string does clear it.
            setText(view.findViewById(R.id.tv_heading), heading);
            setText(view.findViewById(R.id.tv_description), description);
            TextView btnPositive = view.findViewById(R.id.btn_positive);
            TextView btnNegative = view.findViewById(R.id.btn_negative);
            setText(btnPositive, positiveButtonText);
            setText(btnNegative, negativeButtonText);
            TextBinder.setDialogTextColor(btnPositive, positiveButtonTextColor);
            TextBinder.setDialogTextColor(btnNegative, negativeButtonTextColor);
            if (positiveButtonBackground != 0) {
                btnPositive.setBackgroundResource(positiveButtonBackground);
            }
            if (negativeButtonBackground != 0) {
                btnNegative.setBackgroundResource(negativeButtonBackground);
            }
            // Neither button closes the dialog; with a null listener a tap does nothing and the
            // dialog stays open.
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The final local dialog is captured, so the listener gets the same
                        // instance build returns and can dismiss it.
                        listener.onPositiveButtonClicked(dialog);
                    }
                }
            });
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNegativeButtonClicked(dialog);
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Success or error animation, heading, description and one button (layout/dialog_status).
     */
    public class StatusDialog {
        /**
         * Fixed at creation by createSuccessDialog or createErrorDialog; no setter changes it
         * later.
         */
        private final boolean success;
        private String heading;
        private String description;
        private String actionButtonText;

        /**
         * Package-private, so callers get status dialogs only through StatusDialogBuilder.
         */
        StatusDialog(boolean success) {
            this.success = success;
        }

        public StatusDialog setHeading(String heading) {
            this.heading = heading;
            return this;
        }

        public StatusDialog setDescription(String description) {
            this.description = description;
            return this;
        }

        public StatusDialog setActionButtonText(String actionButtonText) {
            this.actionButtonText = actionButtonText;
            return this;
        }

        public Dialog build(final StatusDialogActionListener listener) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_status, null);
            final Dialog dialog = createDialog(view);
            LottieAnimationView animationView = view.findViewById(R.id.lottie_animation_view);
            // The animation is chosen and started here at build time, not when show is called.
            animationView.setAnimation(success ? R.raw.success : R.raw.failed);
            animationView.playAnimation();
            setText(view.findViewById(R.id.tv_heading), heading);
            setText(view.findViewById(R.id.tv_description), description);
            TextView btnDismiss = view.findViewById(R.id.btn_dismiss);
            setText(btnDismiss, actionButtonText);
            // Unlike StandardDialog, this button's background cannot be set: success takes one
            // drawable, failure the other.
            btnDismiss.setBackgroundResource(success ? R.drawable.bg_blue_10 : R.drawable.bg_red_10);
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the standard buttons: the tap only reaches the listener, and
                    // dismissing is left to it.
                    if (listener != null) {
                        listener.onActionButtonClicked(dialog);
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * The alert dialog (layout/dialog_alert) or the iOS-style one (layout/dialog_ios), both filled
     * by their data bindings from the item.
     */
    public class BindingDialog {
        /**
         * Holds every text and colour; each setter writes straight into it, and build hands this
         * one object to the binding.
         */
        private final AlertDialogData item;
        private final boolean ios;

        BindingDialog(AlertDialogData item, boolean ios) {
            this.item = item;
            this.ios = ios;
            // Defaults come from string resources here, before any setter runs, so the button text
            // setters override them; passing null replaces a default with null.
            item.setPositiveButtonText(context.getString(R.string.positive));
            item.setNegativeButtonText(context.getString(R.string.negative));
        }

        public BindingDialog setHeading(String heading) {
            item.setHeading(heading);
            return this;
        }

        public BindingDialog setDescription(String description) {
            item.setDescription(description);
            return this;
        }

        public BindingDialog setPositiveButtonText(String positiveButtonText) {
            item.setPositiveButtonText(positiveButtonText);
            return this;
        }

        public BindingDialog setNegativeButtonText(String negativeButtonText) {
            item.setNegativeButtonText(negativeButtonText);
            return this;
        }

        /**
         * Colour setters only store ids in the item; the layout's binding expressions decide how
         * they reach the views.
         */
        public BindingDialog setHeadingTextColor(int headingTextColor) {
            item.setHeadingTextColor(headingTextColor);
            return this;
        }

        public BindingDialog setDescriptionTextColor(int descriptionTextColor) {
            item.setDescriptionTextColor(descriptionTextColor);
            return this;
        }

        public BindingDialog setPositiveButtonTextColor(int positiveButtonTextColor) {
            item.setPositiveButtonTextColor(positiveButtonTextColor);
            return this;
        }

        public BindingDialog setNegativeButtonTextColor(int negativeButtonTextColor) {
            item.setNegativeButtonTextColor(negativeButtonTextColor);
            return this;
        }

        /**
         * The bindings are created on the inflated views directly (no DataBindingUtil, which needs
         * a binder mapper), then bound at once.
         */
        public Dialog build(StandardDialogActionListener listener) {
            // ios true gives dialog_ios with DialogIosBindingImpl, false gives dialog_alert with
            // DialogAlertBindingImpl; the two choices must stay paired, as each binding class is
            // generated for its own layout.
            View view = LayoutInflater.from(context).inflate(ios ? R.layout.dialog_ios : R.layout.dialog_alert, null);
            Dialog dialog = createDialog(view);
            ViewDataBinding binding = ios ? new DialogIosBindingImpl(null, view) : new DialogAlertBindingImpl(null, view);
            // Variables are set by BR id, so these ids must match the ones the generated bindings
            // use; setVariable returns false for an id a binding does not declare, and that result
            // is ignored here.
            binding.setVariable(BR.item, item);
            binding.setVariable(BR.dialog, dialog);
            binding.setVariable(BR.listener, listener);
            // Applies the three variables now instead of on a later frame, so the views are filled
            // before the caller shows the dialog.
            binding.executePendingBindings();
            return dialog;
        }
    }

    /**
     * Skips null so an unset text leaves whatever the inflated layout already shows.
     */
    private static void setText(TextView view, String text) {
        if (text != null) {
            view.setText(text);
        }
    }
}
