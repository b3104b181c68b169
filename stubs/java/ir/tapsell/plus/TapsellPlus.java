/*
 * Stand-in for the Tapsell Plus ad SDK: only the members the app calls. Ads are not rebuilt:
 * initialize reports its outcome, and every ad request answers "no fill" through error(...)
 * unless a test's own call to fillAds makes requests fill (and a shown rewarded ad reward).
 * Answers arrive on the main looper, as the SDK's do; a caller off the main thread (the
 * rewarded request, which then waits for the answer there) gets its answer on its own thread.
 */
package ir.tapsell.plus;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.tapsell.plus.model.AdNetworkError;
import ir.tapsell.plus.model.AdNetworks;
import ir.tapsell.plus.model.TapsellPlusAdModel;
import ir.tapsell.plus.model.TapsellPlusErrorModel;

import java.util.UUID;

public class TapsellPlus {

    private static volatile boolean fill = false;
    private static volatile boolean reward = false;

    /**
     * For tests only: fill ad requests, and reward a shown rewarded ad. fillAds(false, false)
     * restores "no fill".
     */
    public static void fillAds(boolean fillRequests, boolean rewardShown) {
        fill = fillRequests;
        reward = rewardShown;
    }

    public static void initialize(Context context, String appKey, final TapsellPlusInitListener listener) {
        final boolean hasKey = appKey != null && !appKey.trim().isEmpty();
        deliver(new Runnable() {
            @Override
            public void run() {
                if (hasKey) listener.onInitializeSuccess(AdNetworks.TAPSELL);
                else listener.onInitializeFailed(AdNetworks.TAPSELL, new AdNetworkError("app key missing"));
            }
        });
    }

    /**
     * Inflates the native ad template into the container, hidden until showNativeAd fills it.
     */
    public static AdHolder createAdHolder(Activity activity, ViewGroup container, int layoutRes) {
        View view = LayoutInflater.from(activity).inflate(layoutRes, container, false);
        view.setVisibility(View.GONE);
        container.addView(view);
        return new AdHolder(view);
    }

    public static void requestStandardBannerAd(Activity activity, String zoneId, TapsellPlusBannerType bannerType, AdRequestCallback callback) {
        request(zoneId, callback);
    }

    public static void requestNativeAd(Activity activity, String zoneId, AdRequestCallback callback) {
        request(zoneId, callback);
    }

    public static void requestRewardedVideoAd(Activity activity, String zoneId, AdRequestCallback callback) {
        request(zoneId, callback);
    }

    public static void showStandardBannerAd(Activity activity, String responseId, ViewGroup container, AdShowListener listener) {
        show(responseId, null, listener, false);
    }

    public static void showNativeAd(Activity activity, String responseId, AdHolder adHolder, AdShowListener listener) {
        show(responseId, adHolder, listener, false);
    }

    public static void showRewardedVideoAd(Activity activity, String responseId, AdShowListener listener) {
        show(responseId, null, listener, true);
    }

    private static void request(final String zoneId, final AdRequestCallback callback) {
        final boolean filled = fill;
        deliver(new Runnable() {
            @Override
            public void run() {
                if (filled) callback.response(new TapsellPlusAdModel(zoneId + ":" + UUID.randomUUID()));
                else callback.error("No fill");
            }
        });
    }

    private static void show(String responseId, final AdHolder adHolder, final AdShowListener listener, final boolean rewarded) {
        final boolean filled = fill && responseId != null;
        final boolean rewards = reward;
        final TapsellPlusAdModel model = new TapsellPlusAdModel(responseId);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!filled) {
                    listener.onError(new TapsellPlusErrorModel());
                    return;
                }
                if (adHolder != null) adHolder.view.setVisibility(View.VISIBLE);
                listener.onOpened(model);
                if (rewarded) {
                    if (rewards) listener.onRewarded(model);
                    listener.onClosed(model);
                }
            }
        });
    }

    private static void deliver(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) new Handler(Looper.getMainLooper()).post(runnable);
        else runnable.run();
    }
}
