/*
 * Gives the support screen: feedback, privacy policy, rating, sharing, and two external links.
 * Each row gets a prebuilt click listener field; the first three delegate to Util with this
 * package name, and the rest start intents. One link row is shown only when Home.linkMali starts
 * with an https scheme. Pending messages on the handler are dropped in onDestroy.
 */
package com.bellabex.gamedns.activity.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.Home;
import com.bellabex.gamedns.bas.BaseActivity;
import com.bellabex.gamedns.utility.Util;
import com.bellabex.gamedns.utility.Utility;

public class SettingsSupport extends BaseActivity {
    /**
     * Any callback posted here is removed in onDestroy, so none runs after the activity is gone.
     */
    private final Handler service_handler = new Handler();


    private final View.OnClickListener click_mail = v -> Util.getFeedback(SettingsSupport.this, getPackageName());

    private final View.OnClickListener click_policy = v -> Util.getPolicy(SettingsSupport.this, getPackageName());

    private final View.OnClickListener click_rate = v -> Util.goRateApp(SettingsSupport.this, getPackageName());

    /**
     * Sends plain text through a chooser, with the fixed app link added after a blank line below
     * the share body.
     */
    private final View.OnClickListener click_share = v -> {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_support_share_body) + "\n\nhttps://links.example/app");
        startActivity(Intent.createChooser(intent, getString(R.string.settings_support_share_via) + "..."));
    };
    private final View.OnClickListener website_2 = v -> {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example"));
        startActivity(intent);
    };

    /**
     * Opens Home.linkMali in a viewer; onCreate shows this row only for an https value.
     */
    private final View.OnClickListener mali = v -> {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Home.linkMali));
        startActivity(intent);
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_support);
        Utility.ToolbarUtility.setup(this, getString(R.string.settings_header_support));

        findViewById(R.id.lrFeedback).setOnClickListener(click_mail);
        findViewById(R.id.lrPolicy).setOnClickListener(click_policy);
        findViewById(R.id.lrRate).setOnClickListener(click_rate);
        findViewById(R.id.share).setOnClickListener(click_share);

        findViewById(R.id.website_2).setOnClickListener(website_2);

        findViewById(R.id.mali).setOnClickListener(mali);


        // Only show the link entry when it holds an https URL
        if (Home.linkMali.startsWith("https://")) {
            findViewById(R.id.mali).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mali).setVisibility(View.GONE);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        service_handler.removeCallbacksAndMessages(null);
    }


}
