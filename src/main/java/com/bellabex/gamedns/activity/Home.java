/*
 * Runs the app's main screen: it shows the chosen DNS server's addresses, turns a VPN service on
 * and off through a Lottie switch, pings the active DNS address, and manages a side drawer, a
 * first-run guided tour and several ad slots. Every on/off control ends in mSwitch's click
 * handler. That handler flips isChecked, gets VPN permission through VpnService.prepare and
 * onActivityResult, then calls BlackHoleServices and updateSwitch; updateSwitch's view tag stops
 * repeat calls from replaying animations. When the remote videoAds flag is "true", starting is
 * gated by a subscription expiry in Loading.user: an expired one triggers a rewarded video through
 * RequestAdTask, and a completed view extends the expiry, clicks the switch again and posts the
 * new time to a server. Loading._setting, Loading.user and Loading.date must be filled before this
 * activity is created, because onCreate and the gate read them directly.
 */
package com.bellabex.gamedns.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.galsaren.popupdialog.PopupDialog;
import com.galsaren.popupdialog.listener.StandardDialogActionListener;
import com.galsaren.popupdialog.listener.StatusDialogActionListener;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;
import com.bellabex.gamedns.PingUtility.Ping;
import com.bellabex.gamedns.PingUtility.PingResult;
import com.bellabex.gamedns.PingUtility.PingStats;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.activity.settings.Settings;
import com.bellabex.gamedns.bas.BaseStart;
import com.bellabex.gamedns.menu.DrawerAdapter;
import com.bellabex.gamedns.menu.DrawerItem;
import com.bellabex.gamedns.menu.SimpleItem;
import com.bellabex.gamedns.menu.SpaceItem;
import com.bellabex.gamedns.service.BlackHoleServices;
import com.bellabex.gamedns.utility.CustomDialog;
import com.bellabex.gamedns.utility.OnSwipeListener;
import com.bellabex.gamedns.utility.SharePreferenceUtils;
import com.bellabex.gamedns.utility.Utility;

import ir.tapsell.plus.AdHolder;
import ir.tapsell.plus.AdRequestCallback;
import ir.tapsell.plus.AdShowListener;
import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusBannerType;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives drawer taps through onItemSelected, where the position is the item's index in the list
 * built in onCreate.
 */
public class Home extends BaseStart implements DrawerAdapter.OnItemSelectedListener {


    /**
     * Views looked up once in onCreate; the click handlers and animation helpers use them without
     * null checks, so the layout must contain each id.
     */
    TextView ping_tv;
    TextView net_type;
    RelativeLayout menu_btn;
    LinearLayout mSpeed;
    LinearLayout mApps;
    LinearLayout mLogs;

    ImageView lightning_iv;

    RelativeLayout lightning_gradient;
    RelativeLayout orange_target;
    ToggleButton themeToggle;
    ImageView key_iv;
    RelativeLayout chooser;
    TextView dns_name;
    Button startButton;
    TextView status_tv;
    SharedPreferences sharedPrefs;
    private AnimationDrawable animationDrawable;
    /**
     * handler drives the rotating start-button caption. StartTextAnimatio replaces both it and
     * textSwitcher on every call, and AnimationStopText and onDestroy act only on the current
     * pair.
     */
    private Handler handler;
    private Runnable textSwitcher;

    /**
     * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
     * press can never exit.
     */
    private long back_pressed;

    /**
     * Builds the screen in a fixed order: views, drawer, theme toggle, receiver, navigation,
     * status views, switch, tour and ads. The remote ad settings must already be loaded, since
     * CustomInterstitial parses them here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_content);
        SharePreferenceUtils preferenceUtils = SharePreferenceUtils.getInstance(this);
        preferenceUtils.getTheme();
        TapsellPlus.createAdHolder(this, findViewById(R.id.banner_container), R.layout.native_ad_view);
        themeToggle = findViewById(R.id.ivTheme);
        ping_tv = findViewById(R.id.ping_tv);
        net_type = findViewById(R.id.net_type);
        menu_btn = findViewById(R.id.menu_btn);
        mSpeed = findViewById(R.id.mSpeed);
        mApps = findViewById(R.id.mApps);
        mLogs = findViewById(R.id.mLogs);
        lightning_iv = findViewById(R.id.lightning_logo);
        lightning_gradient = findViewById(R.id.dinamic_gradient);
        orange_target = findViewById(R.id.orange_target);
        key_iv = findViewById(R.id.key_iv);
        chooser = findViewById(R.id.chooser);
        dns_name = findViewById(R.id.dns_name);
        startButton = findViewById(R.id.startButton);
        status_tv = findViewById(R.id.status);


        // Animating the text
        StartTextAnimatio();
        // Load logo to ImageView with Glide
        Glide.with(this)
                .load(R.drawable.app_logo_transparnet)
                .into(lightning_iv);
        // The drawer is injected around the content, so this must follow setContentView;
        // withSavedState restores the open or closed menu after recreation, such as the restart
        // the theme toggle causes.
        slidingRootNav = new SlidingRootNavBuilder(this)
                .withMenuOpened(false)
                .withContentClickableWhenMenuOpened(true)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .inject();

        // Icons and titles must be loaded before createItemFor runs, because it indexes both
        // arrays by drawer position.
        screenIcons = loadScreenIcons();
        screenTitles = loadScreenTitles();

        // List indices are the POS_ constants. The SpaceItem takes index 4, which is why POS_EXIT
        // is 5, and both resource arrays need at least six entries for createItemFor(POS_EXIT) to
        // find an entry.
        adapter = new DrawerAdapter(Arrays.asList(
                createItemFor(POS_HOME).setChecked(true),
                createItemFor(POS_SETTING),
                createItemFor(POS_HELP),
                createItemFor(POS_AboutUS),
                new SpaceItem(48),
                createItemFor(POS_EXIT))
        );
        adapter.setListener(this);

        RecyclerView list = findViewById(R.id.list);
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Detect network type (Wi-Fi or Mobile Data)
        NetwordDetect();

        // In night mode the toggle is set from the stored flag before its listener is attached, so
        // this setChecked does not trigger the restart below.
        if (Utility.isNightMode(this)) {
            themeToggle.setChecked(preferenceUtils.getTheme());
            themeToggle.setBackgroundResource(R.drawable.ic_switch_button_on);
        }
        themeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The stored flag decides the direction, not the toggle's checked state. A stored
                // true switches to day mode and stores false; a stored false switches to night
                // mode and stores true.
                if (SharePreferenceUtils.getInstance(Home.this).getTheme()) {
                    if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        Utility.chanceNotificationBarcolor(Home.this);
                    }
                    SharePreferenceUtils.getInstance(Home.this).setTheme(false);
                    themeToggle.setBackgroundResource(R.drawable.ic_switch_button_on);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    SharePreferenceUtils.getInstance(Home.this).setTheme(true);
                    themeToggle.setBackgroundResource(R.drawable.ic_switch_button_off);
                }
                // Finishing and starting a fresh instance rebuilds every view under the new night
                // mode; the drawer, tour check and ad setup all run again in the new onCreate.
                finish();
                startActivity(new Intent(Home.this, Home.this.getClass()));
            }
        });

        backAnim = false;
        // Order matters: initStatus binds mGlow, mGlowInner, mShield and the DNS TextViews, which
        // initSwitch reaches through updateSwitch and updateStatus, so initSwitch must run after
        // it.
        initReceiver();
        initNavigation();
        initStatus();
        initSwitch();


        // Setting up the lightning animation in the background
        animationDrawable = (AnimationDrawable) lightning_gradient.getBackground();
        // The cast above requires the gradient view's background to be an AnimationDrawable. Once
        // starAnimationLightning starts it, frames blend in over 2000 ms and out over 4000 ms.
        animationDrawable.setEnterFadeDuration(2000);
        animationDrawable.setExitFadeDuration(4000);

        //check if this is the first time the application has been opened
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The first-run flag defaults to true, so the tour runs on every launch until
        // onSequenceFinish writes false.
        if (settings.getBoolean(PREFS_NAME, true)) {
            showTaptarget();
        }

        adapter.setSelected(POS_HOME);
        // A missing key or malformed JSON in the remote ad settings arrives here as a
        // JSONException, which is rethrown unchecked and ends onCreate.
        try {
            CustomInterstitial();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Set Close Ad
        ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout CustomAds = findViewById(R.id.CustomAds);
                // The panel fades to alpha 0 while the 500 ms timer runs, and it is set INVISIBLE
                // only when the timer finishes, after the fade.
                CustomAds.animate().alpha(0f);
                new CountDownTimer(500, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        CustomAds.setVisibility(View.INVISIBLE);
                    }
                }.start();

            }
        });


        // Permision POST_NOTIFICATIONS Android 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, which is why the
            // version check is needed.
            if (!Utility.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
                Utility.askPermission(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    /**
     * Builds a self-repeating Runnable on a new Handler. Every 4000 ms it slides the start
     * button's text out, swaps in the next entry of texts, and slides it back in. With two texts,
     * index 0 shows the first and becomes 1; the next run shows the second and wraps to (1 + 1) %
     * 2 = 0. Each call creates a new Handler and Runnable, and only the newest pair stays
     * reachable from the fields.
     */
    private void StartTextAnimatio() {
        handler = new Handler();
        // Define the animations
        Animation slideOut = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);

        // Define the text switching task
        textSwitcher = new Runnable() {
            @Override
            public void run() {
                // Animate the current text sliding out to the right
                startButton.startAnimation(slideOut);
                // The listener is set on the shared slideOut object on every run and replaces the
                // previous one, so the text is swapped only when the slide-out ends.
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Change the text to the next in the array
                        startButton.setText(texts[index]);

                        // Update the index for the next text
                        index = (index + 1) % texts.length;

                        // Animate the new text sliding in from the left
                        startButton.startAnimation(slideIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // Schedule the next text change after 4 seconds
                handler.postDelayed(this, 4000);
            }
        };
        // Start the text switching task
        handler.post(textSwitcher);
    }

    /**
     * Captions cycled by StartTextAnimatio; index names the next one to show and stays in 0 to
     * texts.length - 1 because of the modulo.
     */
    private String[] texts = {
            "🔑 متصل نیستی!",
            "🔑 جهت اتصال کلیک کنید",
    };
    private int index = 0;

    // Method to start the gradient animation
    public void starAnimationLightning() {
        // Switches the screen to its connected look. It fades in the gradient and starts the frame
        // animation only when the fade ends, then sets the key icon, status text and colour, stops
        // the rotating caption and turns the button red. It also sets the static serviceStarted,
        // which the server chooser and the start-button gate read.
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        lightning_gradient.startAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                lightning_gradient.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationDrawable.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        key_iv.setImageResource(R.drawable.ic_action_vpnlock);
        serviceStarted = true;
        status_tv.setText(getString(R.string.connected));
        status_tv.setTextColor(getResources().getColor(R.color.colorGreen));
        AnimationStopText();
        startButton.setBackgroundResource(R.drawable.button_red);
    }

    /**
     * Stops the caption loop by removing every pending callback and message on the current
     * handler, then slides in the stop label; the label is set again when the slide-in ends.
     */
    public void AnimationStopText() {
        final Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        startButton.setText(R.string.stop);
        startButton.startAnimation(slideIn);
        handler.removeCallbacksAndMessages(null);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startButton.setText(R.string.stop);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    // Method to stop the gradient animation
    public void stopAnimationLightning() {
        // Reverses starAnimationLightning. The gradient fades out, and only then is its frame
        // animation stopped and the view hidden. The disconnected icon, text, colour and button
        // are restored, serviceStarted is cleared, and the caption loop restarts on a fresh
        // Handler.
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        lightning_gradient.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationDrawable.stop();
                lightning_gradient.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        key_iv.setImageResource(R.drawable.ic_action_downarrow);
        serviceStarted = false;
        status_tv.setText(getString(R.string.not_connected));
        status_tv.setTextColor(getResources().getColor(R.color.colorRed));
        startButton.setText(R.string.start);
        startButton.setBackgroundResource(R.drawable.button);
        StartTextAnimatio();
    }

    /**
     * Drawer positions; they match the adapter list indices and the indices of the title and icon
     * resource arrays, where index 4 belongs to a spacer.
     */
    private static final int POS_HOME = 0;
    private static final int POS_SETTING = 1;
    private static final int POS_HELP = 2;
    private static final int POS_AboutUS = 3;
    private static final int POS_EXIT = 5;
    /**
     * Serves as both the SharedPreferences file name and the boolean key inside that file; the
     * flag marks whether the first-run tour is still pending.
     */
    public static String PREFS_NAME = "my_first_time_1";
    private String[] screenTitles;
    private Drawable[] screenIcons;

    /**
     * Duration in ms of one full turn of the outer glow ring.
     */
    private static final int animationDurationLong = 5000;
    DrawerAdapter adapter;


    /**
     * Builds a drawer row from the icon and title at the same index; a selected row tints both
     * with the accent colour.
     */
    private DrawerItem createItemFor(int position) {
        return new SimpleItem(screenIcons[position], screenTitles[position])
                .withIconTint(color(R.color.textColorSecondary))
                .withTextTint(color(R.color.textColorPrimary))
                .withSelectedIconTint(color(R.color.colorAccent))
                .withSelectedTextTint(color(R.color.colorAccent));
    }

    private String[] loadScreenTitles() {
        return getResources().getStringArray(R.array.ld_activityScreenTitles);
    }

    private int color(int res) {
        return ContextCompat.getColor(this, res);
    }

    /**
     * Resolves each entry of the icon array to a Drawable; an entry without a resource id leaves a
     * null slot. The TypedArray is recycled before returning because it is a pooled object that
     * must be released after use.
     */
    private Drawable[] loadScreenIcons() {
        TypedArray ta = getResources().obtainTypedArray(R.array.ld_activityScreenIcons);
        Drawable[] icons = new Drawable[ta.length()];
        for (int i = 0; i < ta.length(); i++) {
            int id = ta.getResourceId(i, 0);
            if (id != 0) {
                icons[i] = ContextCompat.getDrawable(this, id);
            }
        }
        ta.recycle();
        return icons;
    }

    /**
     * Ping results arrive on a worker thread, so the TextView update is posted to the UI thread.
     */
    private void appendResultsText(final String newText) {
        runOnUiThread(new Runnable() {
            public void run() {
                ping_tv.setText(newText);
                ping_tv.setVisibility(View.VISIBLE);
            }
        });
    }

    private void doPing(String mURL) throws Exception {

        Ping.onAddress(mURL).setTimeOutMillis(1000).doPing();
        // One echo with a 1000 ms timeout; its time is shown with two decimals, so 23.456 becomes
        // "23.46 ms".
        Ping.onAddress(mURL).setTimeOutMillis(1000).setTimes(1).doPing(new Ping.PingListener() {
            @Override
            public void onResult(PingResult pingResult) {
                appendResultsText(String.format("%.2f ms", pingResult.getTimeTaken()));
            }

            @Override
            public void onFinished(PingStats pingStats) {

            }
        });
    }

    /**
     * Ping calls block, so they run on a new background thread; an exception is only printed and
     * leaves the ping text as it was.
     */
    private void runPing(String mURL) {
        runOnUiThread(new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            doPing(mURL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver updateHome;

    /**
     * Re-syncs the switch with Settings.isVPNRunning when a local broadcast arrives, but only if
     * VPN permission was granted earlier. Only an intent sent through LocalBroadcastManager with
     * an action equal to this exact string reaches it; onDestroy unregisters it.
     */
    private void initReceiver() {
        updateHome = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Settings.isVPNAccepted(context)) {
                    // isChecked follows the real service state, so the next switch click flips
                    // from the correct value.
                    isChecked = Settings.isVPNRunning(context);
                    updateSwitch(true, isChecked);
                    // a revoked VPN shows the off state of a switch-off; its notice stays
                    if (!isChecked && serviceStarted) {
                        stopAnimationLightning();
                        ping_tv.setText("");
                    }
                }
            }
        };
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(updateHome, new IntentFilter("${applicationId}.update_home"));
    }

    /**
     * Two presses within 2000 ms exit the whole task. The time check comes first, so a quick
     * second press exits even with the drawer open. Example: a toast press at t stores t; a press
     * at t + 1500 passes t + 2000 > t + 1500 and exits, while one at t + 2500 shows the toast
     * again and stores the new time.
     */
    @Override
    public void onBackPressed() {
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            finishAffinity();
            moveTaskToBack(true);
        } else if (slidingRootNav.isMenuOpened()) {
            slidingRootNav.closeMenu();
            adapter.setSelected(POS_HOME);
        } else {
            Utility.ToastUtility.show(this, "Please click again to exit ...");
            back_pressed = System.currentTimeMillis();
        }
    }

    /**
     * Static, so its value outlives this instance and is seen by any new Home, such as the one the
     * theme toggle starts.
     */
    public static Boolean serviceStarted = false;
    private SlidingRootNav slidingRootNav;

    /**
     * Connects the settings icon and a left swipe on the swipe area to the same Settings screen;
     * the swipe simply performs the icon's click.
     */
    private void initNavigation() {
        mNavigationSettings = findViewById(R.id.mSettings);
        mNavigationSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(getContext(), Settings.class));
            }
        });

        gestureDetector = new GestureDetector(this, new OnSwipeListener() {

            @Override
            public boolean onSwipe(Direction direction) {
                if (direction == Direction.left) {
                    mNavigationSettings.performClick();
                    return true;
                }
                return super.onSwipe(direction);
            }
        });

        findViewById(R.id.swipe).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true reports every touch on the swipe view as handled, so the detector
                // sees the full gesture.
                return true;
            }
        });
    }

    private AppCompatImageView mNavigationSettings;

    /**
     * Re-reads the chosen DNS each time the screen returns, so a choice made in ActivityServers
     * shows at once. A null savedDNS means no server: names fall back to placeholders, address
     * fields become empty and the IPv6 block is hidden. The click gates treat an empty ipv4_dns1
     * as no server, and updateSwitch then pings ipv6_dns1 instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update main UI with currently-selected DNS
        savedDNS = Settings.getPrivateDNS(this);
        serverName.setText(savedDNS == null ? getString(R.string.no_server_set) : savedDNS.getName());
        dns_name.setText(savedDNS == null ? getString(R.string.app_name) : savedDNS.getName());
        ipv4_dns1.setText(savedDNS == null ? "" : savedDNS.getDns1_4());
        ipv4_dns2.setText(savedDNS == null ? "" : savedDNS.getDns2_4());
        ipv6_dns1.setText(savedDNS == null ? "" : savedDNS.getDns1_6());
        ipv6_dns2.setText(savedDNS == null ? "" : savedDNS.getDns2_6());
        findViewById(R.id.ipv6Area).setVisibility(savedDNS == null || !savedDNS.isIpv6() ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds the status views and spins the outer glow forever at one linear turn per 5000 ms. It
     * then routes the shield, start button and logo taps into mSwitch and connects the tiles that
     * open other screens.
     */
    private void initStatus() {
        mGlow = findViewById(R.id.mGlow);
        mGlowInner = findViewById(R.id.mGlowInner);
        mShield = findViewById(R.id.mShield);
        serverName = findViewById(R.id.serverName);
        ipv4_dns1 = findViewById(R.id.ipv4_dns1);
        ipv4_dns2 = findViewById(R.id.ipv4_dns2);
        ipv6_dns1 = findViewById(R.id.ipv6_dns1);
        ipv6_dns2 = findViewById(R.id.ipv6_dns2);

        ObjectAnimator oa = ObjectAnimator.ofFloat(mGlow, View.ROTATION, 0f, 360f);
        oa.setDuration(animationDurationLong);
        oa.setRepeatCount(Animation.INFINITE);
        oa.setInterpolator(new LinearInterpolator());
        oa.start();
        showSecondCircle();
        mShield.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSwitch != null)
                    mSwitch.performClick();
            }
        });
        // With videoAds off, the tap goes straight to the switch. With it on, the tap still
        // reaches the switch when the subscription is valid, when no server is set (the switch
        // then opens the server list), when VPN permission is still needed (granting it leads to
        // the ad check in onActivityResult), or when the service is running. Only a stopped
        // service with a server, permission already granted and an expired subscription asks for a
        // rewarded ad first.
        findViewById(R.id.startButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Boolean.valueOf(videoAds)) {
                    if (hasAdBeenShownToday()) {
                        mSwitch.performClick();
                    } else {
                        if (TextUtils.isEmpty(ipv4_dns1.getText())) {
                            mSwitch.performClick();
                        } else {
                            Intent intent = VpnService.prepare(getContext());
                            if (intent != null) {
                                mSwitch.performClick();
                            } else {
                                if (serviceStarted) {
                                    mSwitch.performClick();
                                } else {
                                    requestAdReward();
                                }
                            }
                        }
                    }
                } else {
                    if (mSwitch != null)
                        mSwitch.performClick();
                }
            }
        });
        // Same gate as the start button; the two handlers are separate copies of that logic.
        lightning_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Boolean.valueOf(videoAds)) {
                    // check last ad viewing
                    if (hasAdBeenShownToday()) {
                        mSwitch.performClick();
                    } else {
                        if (TextUtils.isEmpty(ipv4_dns1.getText())) {
                            mSwitch.performClick();
                        } else {
                            Intent intent = VpnService.prepare(getContext());
                            if (intent != null) {
                                mSwitch.performClick();
                            } else {
                                if (serviceStarted) {
                                    mSwitch.performClick();
                                } else {
                                    requestAdReward();
                                }
                            }
                        }
                    }
                } else {
                    if (mSwitch != null)
                        mSwitch.performClick();
                }
            }
        });
        // Choosing a server is blocked while serviceStarted is true, so the DNS in use cannot
        // change under a running service; the tiles below open their screens unconditionally.
        chooser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!serviceStarted) {
                    startActivity(true, new Intent(getContext(), ActivityServers.class));
                } else {
                    Utility.ToastUtility.show(getContext(), getString(R.string.lock_servers));
                }
            }
        });
        findViewById(R.id.mApps).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(getContext(), ActivityApps.class));
            }
        });

        findViewById(R.id.mSpeed).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(getContext(), ActivityServers.class));
            }
        });

        findViewById(R.id.mLogs).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(getContext(), ActivityLogs.class));
            }
        });
        findViewById(R.id.serverName).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(getContext(), ActivityServers.class));
            }
        });
        findViewById(R.id.serverArrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(true, new Intent(getContext(), ActivityServers.class));
            }
        });
    }

    private void showSecondCircle() {
        // Any Throwable while setting up the inner ring hides the ring instead of stopping
        // initStatus.
        try {
            // The inner circle rotates only when hasSubsRun is set, otherwise it is hidden
            if (hasSubsRun) {
                ObjectAnimator oa = ObjectAnimator.ofFloat(mGlowInner, View.ROTATION, 360f, 0f);
                oa.setDuration(3500);
                oa.setRepeatCount(Animation.INFINITE);
                oa.setInterpolator(new LinearInterpolator());
                oa.start();
            } else {
                mGlowInner.setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            mGlowInner.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the shield and glow images between blue and grey. It shows the glows at full size when
     * started and shrinks them to 0 when stopped; the inner glow's scaleY of -1 mirrors it
     * vertically. With animated false the scale is set at once, as when restoring state at
     * start-up.
     */
    private void updateStatus(boolean animated, boolean isStarted) {
        mShield.setImageResource(isStarted ? R.drawable.ic_shield_blue : R.drawable.ic_shield_grey);
        mGlow.setImageResource(isStarted ? R.drawable.ic_lines_blue : R.drawable.ic_lines_grey);
        if (animated) {
            Utility.AnimUtility.scaleView(mGlow, isStarted ? 1f : 0f, isStarted ? 1f : 0f);
            Utility.AnimUtility.scaleView(mGlowInner, isStarted ? 1f : 0f, isStarted ? -1f : 0f);
        } else {
            mGlow.setScaleX(isStarted ? 1f : 0f);
            mGlow.setScaleY(isStarted ? 1f : 0f);
            mGlowInner.setScaleX(isStarted ? 1f : 0f);
            mGlowInner.setScaleY(isStarted ? -1f : 0f);
        }
    }

    /**
     * Holds the on/off logic that the other controls feed into. isChecked is flipped first, and
     * several paths reset it to false when the service does not start. Turning on needs a saved
     * DNS and VPN permission. Turning off kills the service, ends the connected look, cancels this
     * app's notifications and clears the ping text.
     */
    private void initSwitch() {
        mSwitch = findViewById(R.id.mSwitch);
        mSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSwitch.isEnabled()) {
                    isChecked = !isChecked;
                    if (isChecked) {
                        if (savedDNS == null) {
                            isChecked = false;
                            Utility.ToastUtility.show(Home.this, getString(R.string.choose_dns));
                            startActivity(true, new Intent(getContext(), ActivityServers.class));
                        } else {
                            try {
                                // Prompt the user to permit a VPN:
                                final Intent intent = VpnService.prepare(getContext());
                                // Calling onActivityResult directly sends an already-granted
                                // permission down the same start and ad-gating path that an
                                // approved system dialog takes.
                                if (intent == null) {
                                    // VPN is already prepared:
                                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                                } else {
                                    // When another VPN is active, a notice is shown first, and the
                                    // permission screen is launched from both the dialog's button
                                    // and its dismissal.
                                    if (Utility.isAVpnActive()) {
                                        new CustomDialog(Home.this)
                                                .setTitle(getString(R.string.notice))
                                                .setMessage(getString(R.string.desc_vpn))
                                                .setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        startActivityForResult(intent, REQUEST_VPN);
                                                    }
                                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        startActivityForResult(intent, REQUEST_VPN);
                                                    }
                                                }).show();
                                    } else {
                                        startActivityForResult(intent, REQUEST_VPN);
                                    }
                                }
                            } catch (Throwable t) {
                                // Any failure while preparing is handled like a refused
                                // permission: isChecked resets and the cancellation toast appears.
                                onActivityResult(REQUEST_VPN, RESULT_CANCELED, null);
                            }
                        }
                    } else {
                        // Shutdown order: the service, then the connected visuals, this app's
                        // notifications, the switch and status views, and finally the ping text.
                        BlackHoleServices.kill("Switch Off", getContext());
                        stopAnimationLightning();
                        NotificationManagerCompat.from(getContext()).cancelAll();
                        updateSwitch(true, false);
                        ping_tv.setText("");
                    }
                }
            }
        });

        // Restores the switch at start-up without animation. When permission was granted and the
        // VPN is running, isChecked becomes true, BlackHoleServices.start is called with this
        // activity, and the switch shows on.
        if (Settings.isVPNAccepted(this)) {
            if (Settings.isVPNRunning(this)) {
                isChecked = true;
                BlackHoleServices.start("Home Activity Start", this);
                updateSwitch(false, true);
            } else {
                updateSwitch(false, false);
            }
        } else {
            updateSwitch(false, false);
        }
    }

    /**
     * Moves the switch and status views to a state. The view tag holds the last state as 1 or 0,
     * and a call for the state already shown returns at once, so the lightning fade and the ping
     * do not repeat. The first call finds no tag and always proceeds. Starting pings ipv4_dns1, or
     * ipv6_dns1 when the IPv4 field is empty.
     */
    private void updateSwitch(boolean animated, boolean isStarted) {
        // Bypass already-set switch states
        if (mSwitch.getTag() != null && (int) mSwitch.getTag() == (isStarted ? 1 : 0)) {
            return;
        }
        // Otherwise make any required changes
        mSwitch.cancelAnimation();
        mSwitch.setAnimation(isStarted ? R.raw.red_to_green_light : R.raw.green_to_red_light);

        if (isStarted) {
            starAnimationLightning();
            if (!TextUtils.isEmpty(ipv4_dns1.getText()))
                runPing(ipv4_dns1.getText().toString());
            else
                runPing(ipv6_dns1.getText().toString());
        }
        // The tag is written before the animation plays, so a call that arrives during playback
        // already sees the new state.
        mSwitch.setTag(isStarted ? 1 : 0);
        mSwitch.setRepeatCount(0);

        if (animated) {
            mSwitch.playAnimation();
        } else {
            // Without animation the Lottie view jumps to its final frame, showing the target state
            // at once, and the ping text is cleared.
            mSwitch.setFrame(Integer.MAX_VALUE);
            ping_tv.setText("");
        }
        updateStatus(animated, isStarted);
    }

    /**
     * Handles drawer taps by position. Exit ends every activity of the task through
     * finishAffinity, and About opens with the plain startActivity, unlike Settings.
     */
    @Override
    public void onItemSelected(int position) {
        switch (position) {
            case POS_HOME:
                slidingRootNav.closeMenu();
                break;
            case POS_SETTING:
                startActivity(true, new Intent(getContext(), Settings.class));
                break;
            case POS_HELP:
                slidingRootNav.closeMenu();
                // Starts the tour 400 ms after closing the drawer; the 9999 ms tick interval is
                // longer than the whole countdown, and onTick is empty.
                new CountDownTimer(400, 9999) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        showTaptarget();
                    }
                }.start();
                break;
            case POS_AboutUS:
                Intent i = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(i);
                break;

            case POS_EXIT:
                finishAffinity();
                break;
        }
    }

    /**
     * Runs the five-step guided tour over the main controls, and none of its steps can be
     * cancelled. As the tour starts, the custom ad panel fades to alpha 0 and is hidden when a 500
     * ms timer ends.
     */
    public void showTaptarget() {
        final TapTargetSequence sequence = new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(orange_target, getString(R.string.taptarget1_title), getString(R.string.taptarget1_sub))
                                .transparentTarget(true)
                                .targetRadius(110)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .id(1),
                        TapTarget.forView(findViewById(R.id.startButton), getString(R.string.taptarget2_title), getString(R.string.taptarget2_sub))
                                .transparentTarget(true)
                                .targetCircleColor(android.R.color.darker_gray)
                                .targetRadius(140)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .id(2),
                        TapTarget.forView(key_iv, getString(R.string.taptarget3_title), getString(R.string.taptarget3_sub))
                                .cancelable(false)
                                .id(3),
                        TapTarget.forView(ping_tv, getString(R.string.taptarget6_title), getString(R.string.taptarget6_sub))
                                .targetCircleColor(android.R.color.white)
                                .icon(getResources().getDrawable(R.drawable.ic_ping))
                                .cancelable(false)
                                .id(4),
                        TapTarget.forView(menu_btn, getString(R.string.taptarget7_title), getString(R.string.taptarget7_sub))
                                .transparentTarget(true)
                                .targetCircleColor(android.R.color.darker_gray)
                                .textColor(android.R.color.white)
                                .cancelable(false)
                                .id(5));
        sequence.listener(new TapTargetSequence.Listener() {
            // This listener will tell us when interesting(tm) events happen in regards
            // to the sequence
            @Override
            public void onSequenceFinish() {
                // Runs only on the first completed tour: it opens the drawer and writes false
                // under PREFS_NAME. That stops the automatic tour in onCreate and lets
                // DownloadImageTask reveal the custom ad panel. A tour started later from Help
                // skips this branch.
                if (settings.getBoolean(PREFS_NAME, true)) {
                    slidingRootNav.openMenu();
                    settings.edit().putBoolean(PREFS_NAME, false).apply();
                }
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                Log.d("TapTargetView", "Clicked on " + lastTarget.id());
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
            }
        });

        sequence.start();
        RelativeLayout CustomAds = findViewById(R.id.CustomAds);
        CustomAds.animate().alpha(0f);
        new CountDownTimer(500, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                CustomAds.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    //  Custom Ads----------------------------------------------------------

    private void CustomInterstitial() throws JSONException {
        loadIntoListView();
    }

    /**
     * Reads the remote ad configuration and sets up the ad slots. The custom_ads JSON must hold
     * stutos, admin_show and url_click, plus image when a picture is shown; a missing key throws
     * JSONException. Flags are strings read with Boolean.valueOf, which is true only for "true" in
     * any letter case, so null or "1" count as false.
     */
    private void loadIntoListView() throws JSONException {
        JSONObject jsonData = new JSONObject(Loading._setting.getCustom_ads());
        String stutos = jsonData.getString("stutos");
        String admin_show = jsonData.getString("admin_show");
        String url_click = jsonData.getString("url_click");
        linkMali = Loading._setting.getMali();
        String ad_tapsel = Loading._setting.getAd_tapsel();
        String hamsanAds = Loading._setting.getHamsanAds();
        videoAds = Loading._setting.getVideoAds();
        videoShowHemait = Loading._setting.getVideoShowHemait();

        // Exactly one banner path runs. hamsanAds "true" shows a native ad; otherwise ad_tapsel
        // "true" shows a standard banner; with both false, the loader is hidden and a text sheet
        // is shown. The extra checks in the later branches already follow from the order.
        if (Boolean.valueOf(hamsanAds)) {
            requestNativeBannerAd();
        } else if (Boolean.valueOf(ad_tapsel) && !Boolean.valueOf(hamsanAds)) {
            RequestAdBanner();
        } else if (!Boolean.valueOf(hamsanAds) && !Boolean.valueOf(ad_tapsel)) {
            findViewById(R.id.LoadingSheet).setVisibility(View.INVISIBLE);
            findViewById(R.id.TextSheet).setVisibility(View.VISIBLE);
        }

        // With stutos true, the custom image is downloaded in the background and opens url_click
        // when tapped; DownloadImageTask reveals the panel itself.
        if (Boolean.valueOf(stutos)) {
            ImageView ads_custom_img = findViewById(R.id.ads_custom_img);
            ads_custom_img.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_click));
                    startActivity(intent);
                }
            });
            new DownloadImageTask(ads_custom_img).execute(jsonData.getString("image"));
        } else {
            // Without a custom ad, videoShowHemait "true" asks for a rewarded ad right away;
            // requestAdReward still does nothing while the subscription is valid.
            if (Boolean.valueOf(videoShowHemait)) {
                requestAdReward();
            }
            @SuppressLint("HardwareIds")
            String android_id = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // A device whose ANDROID_ID equals this fixed value still gets the custom ad when
            // admin_show is true, even with stutos off.
            if (android_id.equals("0123456789abcdef") && Boolean.valueOf(admin_show)) {
                ImageView ads_custom_img = findViewById(R.id.ads_custom_img);
                ads_custom_img.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_click));
                        startActivity(intent);
                    }
                });
                new DownloadImageTask(ads_custom_img).execute(jsonData.getString("image"));
            }
        }
    }

    /**
     * Requests a 320x50 banner and posts a retry 50 ms later. A response removes only the retry
     * posted by the same call, so a request with no response within 50 ms is followed by a new
     * call with its own Handler and retry. Errors are ignored and leave the retry pending.
     */
    private void RequestAdBanner() {
        Handler handlerAD = new Handler();
        Runnable runnableAd = new Runnable() {
            @Override
            public void run() {
                RequestAdBanner();
            }
        };
        TapsellPlus.requestStandardBannerAd(this, getString(R.string.TAPSELL_STANDARD_BANNER), TapsellPlusBannerType.BANNER_320x50, new AdRequestCallback() {
            @Override
            public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                super.response(tapsellPlusAdModel);
                handlerAD.removeCallbacks(runnableAd);
                // The id must be stored before ShowAdBanner runs, because that method reads it
                // from the field.
                standardBannerResponseId = tapsellPlusAdModel.getResponseId();
                ShowAdBanner();
            }

            @Override
            public void error(String s) {
            }
        });
        handlerAD.postDelayed(runnableAd, 50);
    }

    private void ShowAdBanner() {
        TapsellPlus.showStandardBannerAd(this, standardBannerResponseId, findViewById(R.id.banner_container), new AdShowListener() {
            @Override
            public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onOpened(tapsellPlusAdModel);
                findViewById(R.id.sheetLoading).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(TapsellPlusErrorModel error) {
                super.onError(error);

            }
        });
    }

    /**
     * Response id of the latest standard banner, set by the request callback and read by
     * ShowAdBanner.
     */
    String standardBannerResponseId;

    /**
     * Requests a native ad and shows it on success; a failed request is ignored and leaves the
     * loading sheet in place.
     */
    private void requestNativeBannerAd() {
        TapsellPlus.requestNativeAd(this, getString(R.string.TAPSELL_Ad_Hamsan), new AdRequestCallback() {
            @Override
            public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                super.response(tapsellPlusAdModel);
                nativeAdResponseId = tapsellPlusAdModel.getResponseId();
                showHamsanAd();
            }

            @Override
            public void error(String s) {
            }
        });
    }

    private void showHamsanAd() {
        AdHolder adHolder = TapsellPlus.createAdHolder(this, findViewById(R.id.banner_container), R.layout.native_ad_view);
        TapsellPlus.showNativeAd(this, nativeAdResponseId, adHolder, new AdShowListener() {
            @Override
            public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onOpened(tapsellPlusAdModel);
                findViewById(R.id.sheetLoading).setVisibility(View.INVISIBLE);

                // Create BottomSheetBehavior
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.sheet));
                // The sheet starts collapsed with a 450 px peek, and CheckAds is applied now. The
                // callback below applies it again whenever the sheet settles at expanded or
                // collapsed; other states, such as dragging, change nothing.
                bottomSheetBehavior.setPeekHeight(450);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                CheckAds(bottomSheetBehavior);

                ImageView btnSheet = findViewById(R.id.btnSheet);
                btnSheet.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });


                // Set the callback for handling the drag state changes
                bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        switch (newState) {
                            case BottomSheetBehavior.STATE_EXPANDED:
                                // The BottomSheet has been fully expanded
                                CheckAds(bottomSheetBehavior);
                                break;
                            case BottomSheetBehavior.STATE_COLLAPSED:
                                // The BottomSheet has been collapsed to the peek height
                                CheckAds(bottomSheetBehavior);
                                break;
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                        CardView imageAds = findViewById(R.id.tapsell_nativead_bannerCardView);
                        // Scales the ad card with the drag. Above the peek, offset 0.5 gives scale
                        // 0.6; below it, offset -0.3 gives 0.4. An offset of exactly 0 leaves the
                        // scale as it was.
                        if (slideOffset > 0) {
                            // Sheet is between its peek height and fully expanded
                            imageAds.setScaleX(slideOffset + 0.1f);
                            imageAds.setScaleY(slideOffset + 0.1f);
                        } else if (slideOffset < 0) {
                            // Sheet is below its peek height
                            imageAds.setScaleX(0.1f - slideOffset);
                            imageAds.setScaleY(0.1f - slideOffset);
                        }
                    }
                });

            }

            @Override
            public void onError(TapsellPlusErrorModel error) {
                super.onError(error);
            }
        });
    }

    /**
     * Lays out the native ad sheet for its settled state, converting dp to px with the screen
     * density; at density 2.0, 245 dp becomes 490 px. Collapsed hides the card, raises the
     * call-to-action 245 dp, and shows a 135 dp circle 105 dp up. Expanded shows the card, lowers
     * the text to 50 dp, and grows the circle to 341 dp at the bottom. Any other state changes
     * nothing.
     */
    void CheckAds(BottomSheetBehavior bottomSheetBehavior) {
        ImageView circleAds = findViewById(R.id.circleAds);
        CardView imageAds = findViewById(R.id.tapsell_nativead_bannerCardView);
        TextView textAds = findViewById(R.id.tapsell_nativead_cta);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) textAds.getLayoutParams();
        ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) circleAds.getLayoutParams();

        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            imageAds.setVisibility(View.INVISIBLE);
            AnimationScale(imageAds, 1f, 0.5f);
            float scale = getResources().getDisplayMetrics().density;
            marginParams.bottomMargin = (int) (245 * scale);
            textAds.setLayoutParams(marginParams);
            AnimationY(textAds);
            marginParams2.height = (int) (135 * scale);
            marginParams2.bottomMargin = (int) (105 * scale);
            circleAds.setLayoutParams(marginParams2);
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            imageAds.setVisibility(View.VISIBLE);
            AnimationScale(imageAds, 0.5f, 1f);
            float scale = getResources().getDisplayMetrics().density;
            marginParams.bottomMargin = (int) (50 * scale);
            textAds.setLayoutParams(marginParams);
            AnimationY(textAds);
            marginParams2.height = (int) (341 * scale);
            marginParams2.bottomMargin = (int) (0 * scale);
            circleAds.setLayoutParams(marginParams2);
        }
    }

    /**
     * Slides the view up from 4000 px below its place to 0 over 500 ms, slowing toward the end;
     * every CheckAds call replays it.
     */
    void AnimationY(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", 4000, 0f);
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Scales both axes from start to end together. X takes 1000 ms and Y takes 500 ms, so the
     * height reaches its end value halfway through the width change.
     */
    void AnimationScale(View view, float start, float end) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", start, end);
        scaleXAnimator.setDuration(1000);
        scaleXAnimator.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", start, end);
        scaleYAnimator.setDuration(500);
        scaleYAnimator.setInterpolator(new DecelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.start();
    }

    /**
     * Response id of the latest native ad, set in requestNativeBannerAd's callback and read by
     * showHamsanAd.
     */
    String nativeAdResponseId;

    /**
     * Id of the loaded rewarded video, set in RequestAdTask.onPostExecute and read by
     * ShowRewardAds.
     */
    private String rewardedResponseId;

    private RequestAdTask requestAdTask;

    /**
     * Remote flags kept as strings and filled in loadIntoListView; until then they read "false".
     * linkMali is public and static, so its value is shared by all instances.
     */
    public static String linkMali = "false";
    String videoAds = "false";
    String videoShowHemait = "false";

    /**
     * Starts a rewarded-ad request only while the subscription is expired or unset. The blocking
     * progress dialog appears only when videoAds is "true", so a request started by
     * videoShowHemait alone runs without it.
     */
    private void requestAdReward() {
        if (!hasAdBeenShownToday()) {
            if (Boolean.valueOf(videoAds)) {
                LoadAds();
            }
            System.out.println("GetDate");
            requestAdTask = new RequestAdTask();
            requestAdTask.execute();
        }
    }

    /**
     * Guards the ad dialog in RequestAdTask. A finishing or destroyed activity cannot show it, and
     * any context that is not an Activity counts as not running.
     */
    private boolean isActivityRunning(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return false;
    }

    /**
     * cancel(true) also interrupts the background thread, which ends the latch wait; a cancelled
     * AsyncTask skips onPostExecute, so no ad dialog follows.
     */
    public void cancelRequestAdTask() {
        if (requestAdTask != null) {
            requestAdTask.cancel(true);
        }
    }

    /**
     * Turns the callback-based rewarded-ad request into a blocking call on the AsyncTask thread.
     * Either the response or the error callback releases the latch, but only a response fills the
     * model. A null result means cancelled or failed; in the failed case onPostExecute only
     * dismisses the loading dialog.
     */
    private class RequestAdTask extends AsyncTask<Void, Void, TapsellPlusAdModel> {
        @Override
        protected TapsellPlusAdModel doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }

            // A one-element array lets the anonymous callback write a result that this method
            // reads after the wait.
            final TapsellPlusAdModel[] adModel = {null};
            final CountDownLatch answered = new CountDownLatch(1);

            TapsellPlus.requestRewardedVideoAd(getContext(), getString(R.string.TAPSELL_VIDEOID), new AdRequestCallback() {
                @Override
                public void response(TapsellPlusAdModel tapsellPlusAdModel) {
                    adModel[0] = tapsellPlusAdModel;
                    answered.countDown();
                }

                @Override
                public void error(String s) {
                    answered.countDown();
                }
            });

            try {
                // Wait for the ad request's answer, however long it takes; cancel ends the wait
                answered.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A cancel during the wait returns null instead of an ad model.
            if (isCancelled()) {
                return null;
            }

            return adModel[0];
        }


        @Override
        protected void onPostExecute(TapsellPlusAdModel tapsellPlusAdModel) {
            hideLoading();
            if (tapsellPlusAdModel != null) {
                rewardedResponseId = tapsellPlusAdModel.getResponseId();
                String text_ads = "";
                String text_btd = "";
                // The reward length comes from the digits in subscribe_date and the unit from its
                // words. "3 day" gives 3 days and "12 hours" gives 12 hours; with neither word the
                // unit stays hours, and a string without digits makes parseInt throw.
                int value = Integer.parseInt(Loading._setting.getSubscribe_date().replaceAll("[^0-9]", ""));
                boolean rewardTime = false;
                if (Loading._setting.getSubscribe_date().contains("day")) {
                    rewardTime = true;
                } else if (Loading._setting.getSubscribe_date().contains("hours")) {
                    rewardTime = false;
                }
                String getTime = !rewardTime ? value + " ساعته " : value + " روزه ";
                System.out.println("videoShowHemait===>" + Boolean.valueOf(videoShowHemait));
                // videoShowHemait selects the support wording and takes precedence over videoAds.
                // With both false, the title and text stay empty strings, and the dialog is still
                // shown with them.
                if (Boolean.valueOf(videoShowHemait)) {
                    getTime = rewardTime ? value + " روز " : value + " ساعت ";
                    text_btd = "حمایت از ما";
                    text_ads = "کاربر محترم لطفا جهت حمایت از ما یک تبلیغ مشاهده کنید ،این تبلیغ درصورتی که تا انتها تماشا شود  ، به عنوان اشتراک شما تا " + getTime + "فعال باقی خواهد ماند.";
                } else if (Boolean.valueOf(videoAds) && !Boolean.valueOf(videoShowHemait)) {
                    text_btd = "فعالسازی اشتراک";
                    text_ads = "کاربر محترم جهت فعالسازی اشتراک " + getTime + "باید یک تبلیغ تا انتها تماشا کنید!";
                }

                if (isActivityRunning(getContext())) {
                    ShowAds(text_btd, text_ads);
                }
            }
        }
    }

    /**
     * Returns true when the stored subscription expiry in Loading.user is later than the server
     * time in Loading.date, meaning the subscription is still valid. Loading.date is in seconds
     * and is scaled to ms. The expiry is read as ms, except that values below 1000 are first
     * multiplied by 1000, so "0" stays 0 and counts as expired. Both strings must parse as longs,
     * or NumberFormatException is thrown.
     */
    private boolean hasAdBeenShownToday() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long currentTimestamp = Long.parseLong(Loading.date) * 1000L;
        Date currentDate = new Date(currentTimestamp);
        System.out.println("Now Date: " + dateFormat.format(currentDate));


        long lastTimestamp = Long.parseLong(Loading.user.getSubscribe());

        if (lastTimestamp < 1000) {
            lastTimestamp = Long.parseLong(Loading.user.getSubscribe()) * 1000L;
        }

        System.out.println("last View Date: " + lastTimestamp);
        Date lastViewDate = new Date(lastTimestamp);
        System.out.println("Now Date: " + dateFormat.format(lastViewDate));

        boolean isLaterDate = lastViewDate.after(currentDate);

        if (isLaterDate) {
            System.out.println("Last Date is after Current Date");
        } else {
            System.out.println("Last Date is not after Current Date");
        }
        System.out.println("Result: " + isLaterDate);

        return isLaterDate;
    }


    /**
     * Runs after a completed rewarded view. It starts the VPN service and the connected visuals,
     * shows a success message with the reward length, and then extends the expiry through
     * AddTimeSubscribe; the unit parsing matches RequestAdTask.
     */
    private void updateLastAdViewDate() {
        int value = Integer.parseInt(Loading._setting.getSubscribe_date().replaceAll("[^0-9]", ""));
        boolean rewardTime = false;
        if (Loading._setting.getSubscribe_date().contains("day")) {
            rewardTime = true;
        } else if (Loading._setting.getSubscribe_date().contains("hours")) {
            rewardTime = false;
        }
        String getTime = rewardTime ? value + " روزه " : value + " ساعته ";
        BlackHoleServices.start("Switch On", getContext());
        starAnimationLightning();
        updateSwitch(true, true);

        MessageOK("تبریک ♥️", "اشتراک شما تا " + getTime + "آینده فعال شد");
        AddTimeSubscribe(rewardTime);
    }

    /**
     * Sets the new expiry to the server time plus the reward. For a server time of T seconds and
     * "3 day", the result is T * 1000 ms plus three calendar days. The value is stored in ms, and
     * because it is far above 1000, hasAdBeenShownToday reads it as is. The same ms value is then
     * sent to the server.
     */
    void AddTimeSubscribe(boolean rewardTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int value = Integer.parseInt(Loading._setting.getSubscribe_date().replaceAll("[^0-9]", ""));

        long currentTimestamp = Long.parseLong(Loading.date) * 1000L;
        Date currentDate = new Date(currentTimestamp);
        // Add the reward days or hours to the current date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        if (rewardTime) {
            calendar.add(Calendar.DAY_OF_MONTH, value);
        } else {
            calendar.add(Calendar.HOUR, value);
        }
        Date newDate = calendar.getTime();
        long newTimestamp = newDate.getTime();

        // Print the new date
        System.out.println("New Date after adding time: " + dateFormat.format(newDate));
        // The expiry must be stored before the switch click below. The click flips isChecked,
        // which the onActivityResult path left false, so it becomes true and passes the permission
        // step again. There the new expiry lets the start through, and updateSwitch returns early
        // because its tag is already 1.
        Loading.user.setSubscribe(String.valueOf(newTimestamp));

        //Start VPN
        if (mSwitch != null)
            mSwitch.performClick();
        //Update Server
        UpdateSubscribe(newTimestamp);
    }

    /**
     * Asks whether to watch the rewarded video; only the positive button continues to
     * ShowRewardAds, and the negative button just closes the dialog.
     */
    void ShowAds(String title, String text) {
        PopupDialog.getInstance(getContext()).standardDialogBuilder().createStandardDialog()
                .setHeading(title)
                .setDescription(text)
                .setIcon(R.drawable.icon)
                .setPositiveButtonText("مشاهده تبلیغ")
                .setNegativeButtonText("رد کردن")
                .setPositiveButtonTextColor(R.color.white)
                .setNegativeButtonTextColor(R.color.white)
                .setPositiveButtonBackground(R.drawable.button)
                .setNegativeButtonBackground(R.drawable.button_red).build(new StandardDialogActionListener() {
                    @Override
                    public void onPositiveButtonClicked(Dialog dialog) {
                        dialog.dismiss();
                        ShowRewardAds();
                    }

                    @Override
                    public void onNegativeButtonClicked(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Plays the rewarded video with the id saved by RequestAdTask. isRewarded belongs to this
     * listener, so each showing starts unrewarded. Closing without a reward shows the failure
     * message, while onRewarded extends the subscription.
     */
    private void ShowRewardAds() {
        TapsellPlus.showRewardedVideoAd(this, rewardedResponseId, new AdShowListener() {
            private boolean isRewarded = false;

            @Override
            public void onOpened(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onOpened(tapsellPlusAdModel);
            }

            @Override
            public void onClosed(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onClosed(tapsellPlusAdModel);
                if (!isRewarded) {
                    MessageNo("انجام نشد! ☹️", "اشتراک شما فعال نشد جهت دریافت اشتراک باید تبلیغ تا انتها تماشا شود");
                }
            }

            @Override
            public void onRewarded(TapsellPlusAdModel tapsellPlusAdModel) {
                super.onRewarded(tapsellPlusAdModel);
                isRewarded = true;
                updateLastAdViewDate();
            }

            @Override
            public void onError(TapsellPlusErrorModel error) {
                super.onError(error);
            }
        });
    }

    private ProgressDialog progressDialog;

    /**
     * Shows a spinner that back presses and outside taps cannot dismiss; its cancel button closes
     * it and also cancels the pending ad request.
     */
    public void LoadAds() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("در حال بررسی اشتراک ...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelRequestAdTask(); // Cancel the ongoing task when "Cancel" button is clicked
            }
        });
        progressDialog.show();
    }


    /**
     * Does nothing when the dialog was never created or is already closed, as when videoAds is off
     * and LoadAds was skipped.
     */
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Success dialog whose single button only closes it.
     */
    public void MessageOK(String title, String subject) {
        PopupDialog.getInstance(getContext()).statusDialogBuilder().createSuccessDialog()
                .setHeading(title)
                .setActionButtonText("ممنون ♥️")
                .setDescription(subject)
                .build(new StatusDialogActionListener() {
                    @Override
                    public void onActionButtonClicked(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Error dialog whose single button only closes it.
     */
    public void MessageNo(String title, String subject) {
        PopupDialog.getInstance(getContext()).statusDialogBuilder().createErrorDialog()
                .setHeading(title)
                .setDescription(subject)
                .setActionButtonText("باشه ♥️")
                .build(new StatusDialogActionListener() {
                    @Override
                    public void onActionButtonClicked(Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show();

    }

    private ImageView mGlow;
    private ImageView mGlowInner;
    private ImageView mShield;
    private TextView serverName;


    /**
     * Address fields filled in onResume; their text also records which server is set, and the
     * click gates and updateSwitch's ping-target choice read it.
     */
    private TextView ipv4_dns1;
    private TextView ipv4_dns2;
    private TextView ipv6_dns1;
    private TextView ipv6_dns2;
    private GestureDetector gestureDetector;

    /**
     * The switch state the user asked for; it can differ from the real service state while
     * permission or an ad is pending.
     */
    private boolean isChecked = false;
    private LottieAnimationView mSwitch;
    /**
     * The DNS server chosen in ActivityServers, refreshed on every onResume; null means no server
     * is chosen.
     */
    private ActivityServers.DNSItem savedDNS = null;

    /**
     * Request code that links the VPN permission result back to onActivityResult.
     */
    private static final int REQUEST_VPN = 400;

    /**
     * Handles the VPN permission result, from either the system screen or the direct call in the
     * switch handler. A grant is recorded under vpn_accepted. When videoAds is on and the
     * subscription has expired, the switch is reset and a rewarded ad is requested instead of
     * starting. A refusal resets isChecked and shows a long toast, and other request codes go to
     * the superclass.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == REQUEST_VPN) {
            if (result == RESULT_OK) {
                tinyDB.putBoolean("vpn_accepted", true);
                if (Boolean.valueOf(videoAds)) {
                    boolean hasAdBeenShown = hasAdBeenShownToday();
                    if (!hasAdBeenShown) {
                        // the switch stays off until the reward starts it
                        isChecked = false;
                        requestAdReward();
                        return;
                    } else {
                        BlackHoleServices.start("Switch On", this);
                        updateSwitch(true, true);
                    }
                }
                BlackHoleServices.start("Switch On", this);
                updateSwitch(true, true);
            } else if (result == RESULT_CANCELED) {
                isChecked = false;
                Toast toast = Utility.ToastUtility.create(this, getString(R.string.msg_vpn_cancelled));
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            super.onActivityResult(request, result, data);
        }
    }

    /**
     * Removes the caption Runnable so the handler stops re-posting it after destruction; any
     * exception from unregistering the receiver is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(textSwitcher);
        try {
            broadcastManager.unregisterReceiver(updateHome);
        } catch (Exception e) {
            // Receiver not registered
        }
    }

    // Show the connected network type (Wi-Fi or Mobile Data)
    private void NetwordDetect() {
        // Scans every network and records whether Wi-Fi and mobile are connected, comparing type
        // names without regard to case. When both are connected, "Mobile Data" is written last and
        // is what shows; with neither, net_type keeps its current text.
        boolean isWifi = false;
        boolean isMobile = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                isWifi = true;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                isMobile = true;
            }
        }
        if (isWifi) {
            net_type.setText("Wi-Fi");
        }
        if (isMobile) {
            net_type.setText("Mobile Data");
        }
    }

    private static final String KEY_LAST_VIEW_DATE = "LastViewDate";

    private static final String MY_AD_PREFERENCES = "MY_AD_PREFERENCES";

    /**
     * Downloads one image off the main thread; any failure gives a null bitmap, which clears the
     * ImageView. The custom ad panel fades in only after the first-run tour is done, so it never
     * appears during the first tour.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            RelativeLayout ads_custom = findViewById(R.id.CustomAds);
            settings = getSharedPreferences(Home.PREFS_NAME, MODE_PRIVATE);
            if (!settings.getBoolean(Home.PREFS_NAME, true)) {
                ads_custom.setAlpha(0f);
                ads_custom.setVisibility(View.VISIBLE);
                ads_custom.animate().alpha(1f);
            }
        }
    }

    /**
     * Returns this activity, so anonymous listeners can pass it where a Context is needed.
     */
    public Home getContext() {
        return this;
    }

    /**
     * The SharedPreferences holding the first-run flag; onCreate opens it, and DownloadImageTask
     * opens it again.
     */
    SharedPreferences settings;

    /**
     * Sends a POST over HTTPS off the main thread and produces only a status string, which
     * onPostExecute prints. When Loading.sslContext is set, it supplies the socket factory for
     * this connection. A non-200 code gives "Error: " plus the code, and any exception gives
     * "Exception: " plus its message.
     */
    private static class PostDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String postData = params[1];

            try {
                URL urlObj = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();

                // Set request method
                connection.setRequestMethod("POST");

                // Enable the output stream
                connection.setDoOutput(true);


                if (Loading.sslContext != null) {
                    connection.setSSLSocketFactory(Loading.sslContext.getSocketFactory());
                }

                // Write data to the output stream
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(postData.getBytes());
                outputStream.flush();
                outputStream.close();

                // Get the response code
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    return "Data posted successfully";
                } else {
                    return "Error: " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "Exception: " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            System.out.println(result);
        }
    }

    /**
     * Reports the new expiry for this device. The form body carries the device's ANDROID_ID and
     * the ms time from AddTimeSubscribe, and PostDataTask sends it.
     */
    public void UpdateSubscribe(Long time) {
        @SuppressLint("HardwareIds") String android_id = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // POST data
        String postData = "type=UpdateSubscibe&deviceID=" + android_id + "&unixTime=" + time;
        // Execute the postData task with the URL and data as parameters
        new PostDataTask().execute("https://api.example/app/servers.php", postData);
    }
}
