/*
 * Shows the About screen: it sets up the toolbar, opens an external intent from each contact row
 * (store rating, chat link, website, email, video channel) and fills the version label from the
 * package manager.
 */
package com.bellabex.gamedns.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bellabex.gamedns.R;
import com.bellabex.gamedns.utility.Util;
import com.bellabex.gamedns.utility.Utility;

/**
 * @noinspection CallToPrintStackTrace, DataFlowIssue
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_us);
        // The toolbar title comes from the org.osmdroid library's string resources, not from the
        // app's own R class.
        Utility.ToolbarUtility.setup(this, getString(org.osmdroid.library.R.string.about));

        findViewById(R.id.appMarket).setOnClickListener(view -> Util.goRateApp(AboutActivity.this, getPackageName()));

        findViewById(R.id.contact).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.telegram_link)))));
        findViewById(R.id.website).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gamedns.example"))));
        findViewById(R.id.email).setOnClickListener(view -> {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
            // addresses.
            final Intent i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:" + getString(R.string.mail_id)));
            startActivity(i);
        });
        findViewById(R.id.yotube).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/@example_channel"))));

        ((TextView) findViewById(R.id.app_version)).setText(getAppVersion());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up navigation as handled after it is routed to the back action.
        onBackPressed();
        return true;
    }

    /**
     * Returns the installed version name with letters and hyphens stripped, or an empty string if
     * the package lookup fails.
     */
    private String getAppVersion() {
        String versionName = "";
        try {
            versionName = this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
            // Each ASCII letter and each '-' is removed, so "2.5.1-beta" becomes "2.5.1".
            versionName = versionName.replaceAll("[a-zA-Z]|-", "");
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
