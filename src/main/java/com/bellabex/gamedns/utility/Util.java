package com.bellabex.gamedns.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.bellabex.gamedns.R;

/**
 * Links out of the app: feedback mail, policy page and the store page.
 */
public class Util {

    public static void getFeedback(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.mail_id)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " (" + packageName + ")");
        activity.startActivity(intent);
    }

    public static void getPolicy(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/policy?id=" + packageName)));
    }

    /**
     * Opens the store app on this package's page, or the web page when no store app is there.
     */
    public static void goRateApp(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
