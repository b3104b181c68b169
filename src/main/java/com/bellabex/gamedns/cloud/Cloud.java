package com.bellabex.gamedns.cloud;

import android.content.Context;

import com.bellabex.gamedns.database.applog.AppLog;
import com.bellabex.gamedns.utility.Listener;
import com.bellabex.gamedns.utility.Utility;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import needle.Needle;
import needle.UiRelatedTask;

/**
 * Who-is lookups for the logs' info panel. The service's base address is the string resource
 * "whois_url" (the address is appended to it); its answer carries query, country, countryCode,
 * region, city, isp, org, lat and lon.
 */
public class Cloud {

    private static UiRelatedTask<JSONObject> whoIsTask;
    private static final Map<String, JSONObject> whoIsCache = new HashMap<>();

    /**
     * Looks up ip and hands the answer to the listener on the UI thread. With checkLocal a
     * private or local address is answered here with a "local" key; with useCache a successful
     * answer is kept for the next lookup of the same address. A new lookup cancels the pending one.
     */
    public static void getWhoIs(Context context, AppLog appLog, final String ip, final boolean checkLocal, final boolean useCache, final Listener.WhoIsListener listener) {
        cancelWhoIs(context);
        final String baseUrl = context.getString(context.getResources().getIdentifier("whois_url", "string", context.getPackageName()));
        whoIsTask = new UiRelatedTask<JSONObject>() {
            @Override
            protected JSONObject doWork() {
                try {
                    if (checkLocal && isLocal(ip))
                        return new JSONObject().put("query", ip).put("local", true);
                    synchronized (whoIsCache) {
                        if (useCache && whoIsCache.containsKey(ip)) return whoIsCache.get(ip);
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + ip).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    StringBuilder answer = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) answer.append(line);
                    reader.close();
                    JSONObject jsonObject = new JSONObject(answer.toString());
                    // The service marks an address it has no data for with status "fail".
                    if ("fail".equals(jsonObject.optString("status"))) return null;
                    if (useCache) synchronized (whoIsCache) {
                        whoIsCache.put(ip, jsonObject);
                    }
                    return jsonObject;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void thenDoUiRelatedWork(JSONObject jsonObject) {
                if (!isCanceled()) listener.onFinished(jsonObject, jsonObject != null);
            }
        };
        Needle.onBackgroundThread().withTaskType("whois").execute(whoIsTask);
    }

    public static void cancelWhoIs(Context context) {
        if (whoIsTask != null) {
            whoIsTask.cancel();
            whoIsTask = null;
        }
    }

    /**
     * The private addresses of Utility.isPrivateIPAddress, and carrier-grade NAT (100.64/10).
     */
    private static boolean isLocal(String ip) {
        return Utility.isPrivateIPAddress(ip)
                || (ip != null && ip.matches("100\\.(6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])(\\.[0-9]{1,3}){2}"));
    }
}
