/*
 * Runs an onboarding screen on the first launch and otherwise goes straight to Loading. A stored
 * "firstLaunch" flag picks the path. When the flag is set, the activity loads the language and app
 * data, builds a swipeable pager and fades in page 0's title and description. The main button
 * clears the flag and moves to Loading, so later launches take the direct path. Text changes fade
 * out, wait 200 ms on textHandler, then fade back in.
 */
package com.bellabex.gamedns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.bellabex.gamedns.MyApp;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.adapter.TabsPagerAdapter;
import com.bellabex.gamedns.database.Database;
import com.bellabex.gamedns.db.TinyDB;
import com.bellabex.gamedns.utility.Utility;
import com.bellabex.gamedns.utility.language.Language;
import com.bellabex.gamedns.view.CustomViewPager;
import com.bellabex.gamedns.view.MainButton;

/**
 * @noinspection ExtractMethodRecommender
 */
public class ActivityFirstLaunch extends AppCompatActivity {

    private CustomViewPager viewPager;
    /**
     * Created with the activity on the main thread, so the delayed text swaps run on the UI
     * thread.
     */
    private final Handler textHandler = new Handler();

    private TinyDB tinyDB;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.colorNavigationBar(this, R.color.colorPrimaryDark);

        tinyDB = new TinyDB(ActivityFirstLaunch.this);
        // A missing key defaults to true, so a fresh install counts as a first launch.
        if (tinyDB.getBoolean("firstLaunch", true)) {
            Language.load(this);
            setContentView(R.layout.activity_firstlaunch);
            getApp().loadData(true);

            final TextView title = findViewById(R.id.title);
            final TextView desc = findViewById(R.id.desc);
            final TextView skip = findViewById(R.id.skip);
            final LinearLayout position = findViewById(R.id.pos);
            final MainButton mainButton = findViewById(R.id.button);
            final AppCompatImageView back = findViewById(R.id.back);
            viewPager = findViewById(R.id.viewPager);
            TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), 1);
            viewPager.setAdapter(adapter);
            viewPager.setPagingEnabled(true);
            // The limit equals the page count, so every page stays loaded while the user swipes.
            viewPager.setOffscreenPageLimit(adapter.getCount());
            mainButton.setText(getString(R.string.startapp));
            mainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainButton.isEnabled()) {
                        // The flag is saved before leaving, so the next onCreate takes the else
                        // branch.
                        tinyDB.putBoolean("firstLaunch", false);
                        skipFirstLaunch(true);
                    }
                }
            });

            setPage(true, title, desc, mainButton, position, 0, skip, back);
        } else skipFirstLaunch(false);
    }

    /**
     * Turns every indicator off, then turns on the child at the page index. If no child exists
     * there, getChildAt returns null and the exception is swallowed, leaving all indicators off.
     */
    private void setPosition(final LinearLayout position, final int page) {
        for (int i = 0; i < position.getChildCount(); i++)
            position.getChildAt(i).setBackgroundResource(R.drawable.position_indicator_off);
        try {
            position.getChildAt(page).setBackgroundResource(R.drawable.position_indicator_on);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fades the view out over 200 ms, then after the same 200 ms sets the text and fades it back
     * in to alpha. For the title this goes 0.87 to 0, then 0 to 0.87.
     */
    private void setText(final String text, final TextView textView, final float alpha) {
        fade(false, textView, alpha);
        textHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
                fade(true, textView, alpha);
            }
        }, 200);
    }


    public void fade(boolean fadeIn, View view, float alpha) {
        // The start value is set first so each animation runs from a known alpha: 0 to alpha when
        // fading in, alpha to 0 when fading out.
        view.setAlpha(fadeIn ? 0.f : alpha);
        view.animate().alpha(fadeIn ? alpha : 0.f).setDuration(200);
    }

    private void setPage(final boolean next, final TextView title, final TextView desc, final MainButton button, final LinearLayout position, int page, TextView skip, AppCompatImageView back) {
        setPosition(position, page);

        // Only page 0 has text, so any other page value only moves the indicator.
        switch (page) {
            case 0: {
                setText(getString(R.string.firstlaunch_title_1_new), title, 0.87f);
                setText(getString(R.string.firstlaunch_desc_1_new), desc, 0.6f);
                break;
            }
        }
    }

    public void skipFirstLaunch(final boolean anim) {
        // Finishing removes this screen from the back stack, so Back from Loading does not return
        // here.
        startActivity(new Intent(ActivityFirstLaunch.this, Loading.class));
        if (anim) overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        finish();
    }

    protected Database getApp() {
        return MyApp.getInstance().database();
    }
}
