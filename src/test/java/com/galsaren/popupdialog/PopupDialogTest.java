/*
 * Builds each of the library's four dialog kinds on a themed AppCompatActivity. It checks the
 * texts, colours and backgrounds set through the builders, plus the defaults that appear when a
 * setter is skipped. The shared listener records every click into got as "pos" or "neg" together
 * with whether the dialog was still showing, so the click order and dismissal behaviour read as
 * one string. The status test uses its own listener that dismisses, and the last test shows that a
 * null listener leaves every kind open after its buttons are clicked.
 */
package com.galsaren.popupdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsaren.popupdialog.listener.StandardDialogActionListener;
import com.galsaren.popupdialog.listener.StatusDialogActionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The four dialogs of the library: texts, colours, backgrounds, and clicks reaching the listener
 * with the dialog (the alert and iOS bindings number their buttons differently).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PopupDialogTest {

    private AppCompatActivity activity;
    /**
     * Collects clicks in order during one test; JUnit makes a new instance per test, so it starts
     * empty.
     */
    private final List<String> got = new ArrayList<>();

    private final StandardDialogActionListener listener = new StandardDialogActionListener() {
        @Override
        public void onPositiveButtonClicked(Dialog dialog) {
            // Records whether the dialog was still showing at the click, which tells if the button
            // dismissed it before calling back.
            got.add("pos " + dialog.isShowing());
        }

        @Override
        public void onNegativeButtonClicked(Dialog dialog) {
            got.add("neg " + dialog.isShowing());
        }
    };

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() so the activity's views are built with it.
        c.get().setTheme(com.bellabex.gamedns.R.style.AppTheme);
        activity = c.setup().get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int color(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getCurrentTextColor();
    }

    private static int bg(Dialog d, int id) {
        // Reads the solid colour of a GradientDrawable background; a background of any other
        // drawable type throws ClassCastException.
        return ((GradientDrawable) d.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    /**
     * Clicks in the order given, so the listener's entries follow that order.
     */
    private static void click(Dialog d, int... ids) {
        for (int id : ids) {
            d.findViewById(id).performClick();
        }
    }

    @Test
    public void standardDialog() {
        Dialog d = PopupDialog.getInstance(activity).standardDialogBuilder().createStandardDialog()
                .setHeading("Reward").setDescription("Watch?").setIcon(R.drawable.bg_red_10)
                .setPositiveButtonText("Yes").setNegativeButtonText("No")
                .setPositiveButtonTextColor(R.color.colorBlack).setNegativeButtonTextColor(R.color.colorBlue)
                .setPositiveButtonBackground(R.drawable.bg_light_grey_10)
                .setNegativeButtonBackground(R.drawable.bg_red_10).build(listener);
        d.show();
        assertEquals("Reward", text(d, R.id.tv_heading));
        assertEquals("Watch?", text(d, R.id.tv_description));
        View icon = d.findViewById(R.id.iv_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The icon set from a drawable resource loads as a GradientDrawable.
        assertTrue(((android.widget.ImageView) icon).getDrawable() instanceof GradientDrawable);
        assertEquals("Yes", text(d, R.id.btn_positive));
        assertEquals("No", text(d, R.id.btn_negative));
        // The colour resources resolve to these ARGB values: colorBlack is 0xFF212121 and
        // colorBlue is 0xFF1E88E5.
        assertEquals(0xFF212121, color(d, R.id.btn_positive));
        assertEquals(0xFF1E88E5, color(d, R.id.btn_negative));
        assertEquals(0xFFE0E0E0, bg(d, R.id.btn_positive));
        assertEquals(0xFFE53935, bg(d, R.id.btn_negative));
        click(d, R.id.btn_positive, R.id.btn_negative);
        // Both clicks arrive while the dialog is still showing, so the standard buttons do not
        // dismiss it by themselves.
        assertEquals("[pos true, neg true]", got.toString());
    }

    @Test
    public void statusDialogs() {
        PopupDialog.StatusDialogBuilder b = PopupDialog.getInstance(activity).statusDialogBuilder();
        final List<Dialog> acted = new ArrayList<>();
        StatusDialogActionListener l = new StatusDialogActionListener() {
            @Override
            public void onActionButtonClicked(Dialog dialog) {
                acted.add(dialog);
                dialog.dismiss();
            }
        };
        Dialog ok = b.createSuccessDialog().setHeading("Done").setDescription("Saved")
                .setActionButtonText("Close").build(l);
        Dialog err = b.createErrorDialog().setHeading("Failed").build(l);
        ok.show();
        err.show();
        // Runs the main-thread work queued by show() before the views are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Done", text(ok, R.id.tv_heading));
        assertEquals("Saved", text(ok, R.id.tv_description));
        assertEquals("Close", text(ok, R.id.btn_dismiss));
        assertEquals(0xFF1E88E5, bg(ok, R.id.btn_dismiss));
        assertEquals("Failed", text(err, R.id.tv_heading));
        // The error dialog's action text was never set, so the default "Dismiss" shows; the blue
        // versus red background tells success from error.
        assertEquals("Dismiss", text(err, R.id.btn_dismiss));
        assertEquals(0xFFE53935, bg(err, R.id.btn_dismiss));
        // Clicking the error dialog first means acted holds err then ok, and the listener's
        // dismiss closes ok.
        click(err, R.id.btn_dismiss);
        click(ok, R.id.btn_dismiss);
        assertEquals(2, acted.size());
        assertTrue(acted.get(0) == err && acted.get(1) == ok && !ok.isShowing());
    }

    @Test
    public void alertAndIosDialogsThroughBindings() {
        PopupDialog p = PopupDialog.getInstance(activity);
        Dialog[] ds = {
            p.alertDialogBuilder().createAlertDialog().setHeading("A").setDescription("a")
                .setPositiveButtonText("Go").setHeadingTextColor(R.color.colorBlue)
                .setDescriptionTextColor(R.color.colorGrey).setNegativeButtonTextColor(R.color.colorBlack)
                .build(listener),
            p.iosDialogBuilder().createIOSDialog().setHeading("I").setDescription("i")
                .setNegativeButtonText("Stop").setPositiveButtonTextColor(R.color.colorDarkGrey)
                .setHeadingTextColor(R.color.colorBlack).build(listener)};
        for (Dialog d : ds) {
            d.show();
        }
        // The alert's negative text was not set, so it shows "Cancel"; the iOS positive text
        // defaults to "OK" in the same way.
        assertEquals("A|a|Go|Cancel", text(ds[0], R.id.tv_heading) + "|" + text(ds[0], R.id.tv_description)
                + "|" + text(ds[0], R.id.btn_positive) + "|" + text(ds[0], R.id.btn_negative));
        assertEquals(0xFF1E88E5, color(ds[0], R.id.tv_heading));
        assertEquals(0xFFBDBDBD, color(ds[0], R.id.tv_description));
        assertEquals(0xFF212121, color(ds[0], R.id.btn_negative));
        assertEquals("I|i|OK|Stop", text(ds[1], R.id.tv_heading) + "|" + text(ds[1], R.id.tv_description)
                + "|" + text(ds[1], R.id.btn_positive) + "|" + text(ds[1], R.id.btn_negative));
        assertEquals(0xFF616161, color(ds[1], R.id.btn_positive));
        assertEquals(0xFF212121, color(ds[1], R.id.tv_heading));
        // Negative then positive on each dialog gives four entries, all taken while the dialog was
        // still showing.
        for (Dialog d : ds) {
            click(d, R.id.btn_negative, R.id.btn_positive);
        }
        assertEquals("[neg true, pos true, neg true, pos true]", got.toString());
    }

    @Test
    public void noListenerIgnoresClicks() {
        PopupDialog p = PopupDialog.getInstance(activity);
        // One dialog of each kind, all built with a null listener.
        Dialog[] ds = {p.standardDialogBuilder().createStandardDialog().build(null),
            p.statusDialogBuilder().createErrorDialog().build(null),
            p.alertDialogBuilder().createAlertDialog().build(null),
            p.iosDialogBuilder().createIOSDialog().build(null)};
        for (Dialog d : ds) {
            d.show();
            // Only the status dialog has btn_dismiss; the others get both buttons clicked.
            View dismiss = d.findViewById(R.id.btn_dismiss);
            if (dismiss != null) {
                click(d, R.id.btn_dismiss);
            } else {
                click(d, R.id.btn_positive, R.id.btn_negative);
            }
            // With no listener, clicks never close the dialog.
            assertTrue(d.isShowing());
        }
    }
}
