/*
 * Startup screen that registers the device with a remote server and loads the user record,
 * settings and DNS server list into static fields. It then either opens Home or stops on a forced
 * update. onCreate prepares the TLS context, the ad and push SDKs and the views, then calls
 * StartLoadingApp, which posts device data through the GetServerData AsyncTask. The task's
 * background half performs the HTTPS POST and returns the body or an "Exception: " string; its
 * UI-thread half parses the JSON, fills user, _setting, date and app_servers, and checks versions
 * with compareVersions. Failures end in MessageShow with a retry button, while a forced update
 * turns that button toward the store rating path through the forceUpdate flag.
 */
package com.bellabex.gamedns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pushpole.sdk.PushPole;
import com.bellabex.gamedns.CheckInternetConnection;
import com.bellabex.gamedns.Encryption;
import com.bellabex.gamedns.R;
import com.bellabex.gamedns.model.DNSModel;
import com.bellabex.gamedns.model.Setting;
import com.bellabex.gamedns.model.User;
import com.bellabex.gamedns.utility.Util;

import ir.tapsell.plus.TapsellPlus;
import ir.tapsell.plus.TapsellPlusInitListener;
import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Loading extends AppCompatActivity {
    private ProgressBar pbar;
    private Button ReteryServer;
    private ImageView netError;
    private TextView textMessage;
    private CheckInternetConnection connection;

    /**
     * Static, so the parsed user, settings, server time and server list stay reachable from any
     * class after this screen hands off; they hold null, an empty list or "" until a response is
     * parsed.
     */
    public static User user;
    public static Setting _setting;
    public static ArrayList<DNSModel> app_servers = new ArrayList<>();
    public static String date = "";

    Encryption encryption;

    String pushID = "";
    String versionName = "1";
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;


    /**
     * Set only by MessageUpdate and never cleared here; once true, the retry button calls
     * Util.goRateApp instead of requesting again.
     */
    boolean forceUpdate = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "Salt", new byte[16]);

        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedpreferences.edit();
        // Reset on each creation. If getInstance throws, sslContext stays null; if init throws,
        // the context is left uninitialized. Either way the socket factory call in doInBackground
        // fails, is turned into an "Exception: " result and ends in the retry message.
        sslContext = null;
        try {
            // Use the platform's default trust managers
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TapsellPlus.initialize(this, getString(R.string.TAPSELL_KEY), new TapsellPlusInitListener() {
            @Override
            public void onInitializeSuccess(AdNetworks adNetworks) {
                Log.d("onInitializeSuccess", adNetworks.name());
            }

            @Override
            public void onInitializeFailed(AdNetworks adNetworks, AdNetworkError adNetworkError) {
                Log.e("onInitializeFailed", "ad network: " + adNetworks.name() + ", error: " + adNetworkError.getErrorMessage());
            }
        });
        pbar = findViewById(R.id.Loading);
        textMessage = findViewById(R.id.messageLoading);
        ReteryServer = findViewById(R.id.ReteryGetServer);
        netError = findViewById(R.id.iconError);
        TextView versionApp = findViewById(R.id.versionAppLoading);
        versionName = getAppVersion();
        versionApp.setText("نسخه " + versionName);
        connection = new CheckInternetConnection();
        // Must run after the views and connection are assigned, since StartLoadingApp touches
        // pbar, netError, ReteryServer and connection.
        StartLoadingApp();
        // Delay the first PushPole initialization slightly on first launch
        if (!sharedpreferences.getBoolean("firstPushe", false)) {
            // The flag is stored before the timer starts, so only the very first launch takes the
            // delayed path, with onFinish firing about 500 ms later.
            sharedpreferences.edit().putBoolean("firstPushe", true).apply();
            new CountDownTimer(500, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    PushPole.initialize(getApplicationContext(), true);
                }
            }.start();
        } else {
            PushPole.initialize(getApplicationContext(), true);
        }
        pushID = PushPole.getId(this);
        // One button serves both retry and forced update, chosen by forceUpdate at click time.
        ReteryServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (forceUpdate) {
                    Util.goRateApp(Loading.this, getPackageName());
                } else {
                    StartLoadingApp();
                }
            }
        });
    }

    public void StartLoadingApp() {
        String androidId = Settings.Secure.getString(Loading.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        pbar.setVisibility(View.VISIBLE);
        netError.setVisibility(View.INVISIBLE);
        ReteryServer.setVisibility(View.INVISIBLE);
        MessageShow("در حال اتصال به سرور ...", false);
        // The connectivity check comes before any network work; when it fails, no task starts and
        // only the retry button is offered.
        if (getInternetStatus()) {
            // Clearing app_servers before the request keeps a retry from appending a second copy
            // of the server list to an earlier result.
            String deviceName = getDeviceName();
            // call background task
            app_servers.clear();
            // Form-style body in which only infoPhone passes through Uri.encode, e.g. "Samsung
            // SM-G960F" becomes "Samsung%20SM-G960F".
            String dataSend = "type=GetDataUser" +
                    "&deviceID=" + androidId +
                    "&mod=dns" +
                    "&pushID=" + pushID +
                    "&infoPhone=" + Uri.encode(deviceName) +
                    "&app=Game DNS" +
                    "&versionCode=" + versionName;
            // params[0] is the URL and params[1] the body, the order doInBackground reads them in.
            new GetServerData().execute("https://api.dns-service.example/app/servers.php", dataSend);
        } else {
            MessageShow("اتصال به اینترنت برقرار نیست!", true);
        }
    }

    //------ Show/Hide Message on Loading screen------

    private void MessageShow(String Text, Boolean showBtnRetery) {
        // With showBtnRetery true, the progress bar is removed and the error icon and retry button
        // appear, the button fading in from alpha 0. With false only the button is hidden;
        // StartLoadingApp restores the progress bar itself.
        textMessage.setText(Text);
        if (showBtnRetery) {
            ReteryServer.setAlpha(0.0f);
            ReteryServer.setVisibility(View.VISIBLE);
            ReteryServer.animate().alpha(1.0f);
            pbar.setVisibility(View.GONE);
            netError.setVisibility(View.VISIBLE);
        } else {
            ReteryServer.setVisibility(View.INVISIBLE);
        }
    }

    private void MessageUpdate(String Text, Boolean showBtnRetery) {
        // Sets the update state before changing the button, so the next click goes to
        // Util.goRateApp. The error icon's background is also swapped for the whicon drawable.
        forceUpdate = true;
        ReteryServer.setText("کلیک کنید");
        textMessage.setText(Text);
        if (showBtnRetery) {
            ReteryServer.setAlpha(0.0f);
            ReteryServer.setVisibility(View.VISIBLE);
            ReteryServer.animate().alpha(1.0f);
            pbar.setVisibility(View.GONE);
            netError.setVisibility(View.VISIBLE);
            netError.setBackground(getDrawable(R.drawable.whicon));
        } else {
            ReteryServer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static int getDrawableId(String name) {
        try {
            // Looks up a public static field of R.drawable by name through reflection, e.g.
            // "whicon" yields the id of R.drawable.whicon. An unknown name or failed access prints
            // the trace and returns -1.
            Field fid = R.drawable.class.getField(name);
            return fid.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean getInternetStatus() {
        return connection.netCheck(this);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test, so the maker is not repeated when the model already starts
        // with it. For example, "Google" with "Pixel 3" gives "Google Pixel 3". In the joined form
        // only the manufacturer is capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input comes back unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // Uppercases the first letter after each whitespace. Non-letters don't consume the
            // flag, so "3rd item" becomes "3Rd Item".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }
        return phrase.toString();
    }

    /**
     * Shared by every GetServerData run and assigned in onCreate.
     */
    static SSLContext sslContext = null;


    private class GetServerData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread and expects exactly the URL, then the body.
            String urlString = params[0];
            String postBody = params[1];

            StringBuilder responseBuilder = new StringBuilder();

            HttpsURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

                OutputStream outputStream = urlConnection.getOutputStream();
                // The body bytes use the platform default charset.
                outputStream.write(postBody.getBytes());
                outputStream.flush();
                outputStream.close();
                // Reading the status sends the request. For an error status, getInputStream then
                // throws, and the catch turns that into a result string.
                urlConnection.getResponseCode();

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which keeps JSON intact but drops the
                    // line breaks of any other body.
                    responseBuilder.append(line);
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The error is returned as text rather than thrown, so onPostExecute still runs,
                // fails to parse it and shows the retry message.
                return "Exception: " + e.getMessage();
            } finally {
                // Closes the connection and its streams, on the error path too.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return responseBuilder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. Any missing key or malformed value throws into the catch
            // below. That can leave date, user, _setting or app_servers partly replaced by this
            // response.
            super.onPostExecute(result);
            System.out.println(result);
            try {
                // The four top-level values are read as strings and parsed again, so each may be a
                // nested object or array in the response.
                JSONObject jsonObject = new JSONObject(result);
                String GetTime = jsonObject.getString("GetTimeUnix");
                String GetUser = jsonObject.getString("GetUsers");
                String GetSetting = jsonObject.getString("GetSetting");
                String Servers = jsonObject.getString("GetServer");
                System.out.println("getserver=>>>>" + Servers);
                JSONObject json_Users = new JSONObject(GetUser);
                JSONObject json_Setting = new JSONObject(GetSetting);

                JSONArray json_Servers = new JSONArray(Servers);

                date = GetTime;
                user = new User();
                user.setDeviceID(json_Users.getString("deviceID"));
                user.setPushID(json_Users.getString("pushID"));
                user.setInfoPhone(json_Users.getString("infoPhone"));
                user.setDate(json_Users.getString("date"));
                user.setStutos(json_Users.getString("stutos"));
                user.setApp(json_Users.getString("app"));
                user.setVersionCode(json_Users.getString("versionCode"));
                user.setAdsShow(json_Users.getString("adsShow"));
                user.setType(json_Users.getString("type"));
                user.setOs(json_Users.getString("os"));
                user.setSubscribe(json_Users.getString("subscribe"));

                _setting = new Setting();
                _setting.setCustom_ads(json_Setting.getString("custom_ads"));
                _setting.setAd_tapsel(json_Setting.getString("ad_tapsel"));
                _setting.setShow_site_info(json_Setting.getString("show_site_info"));
                _setting.setVideoAds(json_Setting.getString("videoAds"));
                _setting.setMali(json_Setting.getString("mali"));
                _setting.setPc_version(json_Setting.getString("pc_version"));
                _setting.setPc_link_update(json_Setting.getString("pc_link_update"));
                _setting.setDefult_ads(json_Setting.getString("defult_ads"));
                _setting.setHamsanAds(json_Setting.getString("hamsanAds"));
                _setting.setVideoShowHemait(json_Setting.getString("videoShowHemait"));
                _setting.setSubscribe_date(json_Setting.getString("subscribe_date"));

                // Each server object needs all seven keys; a missing one aborts parsing, leaving
                // the servers read so far in app_servers.
                for (int i = 0; i < json_Servers.length(); i++) {
                    JSONObject obj = json_Servers.getJSONObject(i);
                    DNSModel dnsModel = new DNSModel();
                    dnsModel.setName(obj.getString("serverName"));
                    dnsModel.setIpv4_1(obj.getString("dns1"));
                    dnsModel.setIpv4_2(obj.getString("dns2"));
                    dnsModel.setTypeServer(obj.getString("typeServer"));
                    dnsModel.setIpv6_1(obj.getString("ipv6_1"));
                    dnsModel.setIpv6_2(obj.getString("ipv6_2"));
                    dnsModel.setDescription(obj.getString("description"));
                    app_servers.add(dnsModel);
                }

                // Get Update App Code
                String updateApp = json_Setting.getString("update_app");
                // update_app holds a version, optionally followed by ":" and a mode. A value such
                // as "25" with no mode never blocks.
                String[] parts_version = updateApp.split(":");

                if (parts_version.length > 0) {
                    // The higher of the server-recorded version and the installed one is used, so
                    // an installed build newer than the server record is not blocked. A version
                    // with no digits makes extractNumber throw, which ends in the retry message.
                    String currentVersion = user.getVersionCode();
                    String updateVersion = parts_version[0];
                    if (compareVersions(currentVersion, getAppVersion()) < 0) {
                        currentVersion = getAppVersion();
                    }

                    // With "25:force" and installed "2.4" (24), 24 < 25 blocks; with installed
                    // "2.5" (25) the app continues to Home. "2.0:force" blocks "1.10" and lets
                    // "2.0" and above go on.
                    if (parts_version.length > 1 && parts_version[1].equals("force") && compareVersions(currentVersion, updateVersion) < 0) {
                        MessageUpdate("لطفا برنامه را از بازار و یا مایکت بروزرسانی کنید", true);
                        return;
                    }
                }

                Intent go = new Intent(getApplicationContext(), Home.class);
                startActivity(go);
            } catch (Exception e) {
                e.printStackTrace();
                MessageShow("اتصال به سرور انجام نشد! دوباره چک کن!", true);
            }
        }
    }

    // -------------------- Get V Code App --------------
    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            // Letters and hyphens are removed so the name can be compared, e.g. "2.5-beta" becomes
            // "2.5". An unknown package leaves the empty string.
            version = pInfo.versionName.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Versions that both have dots compare part by part, so "1.10" is above "1.9" and below
     * "2.0". A plain number such as "25" compares with the other's digits joined, as "2.4" reads
     * 24.
     */
    private int compareVersions(final String a, final String b) {
        // A single undotted side switches both to whole-number comparison of all their digits, so
        // "25" against "2.4" compares 25 with 24.
        if (!a.contains(".") || !b.contains("."))
            return Integer.compare(extractNumber(a), extractNumber(b));
        String[] x = a.split("\\."), y = b.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0".
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? extractNumber(x[i]) : 0, i < y.length ? extractNumber(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private int extractNumber(final String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }

        // Keeps only digits, so "v12b" gives 12. A string with no digits, or with digits beyond
        // int range, makes parseInt throw NumberFormatException.
        return Integer.parseInt(sb.toString());
    }
}
