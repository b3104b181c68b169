package com.bellabex.gamedns.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bellabex.gamedns.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Static helpers shared by the screens and the service.
 */
public class Utility {

    public static int dpToInt(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setMargin(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Checks the text only, so no name is ever looked up: 1 to 8 groups of 1 to 4 hex digits,
     * at most one "::", optionally ending in a dotted IPv4 address.
     */
    public static boolean isIPv6Address(String address) {
        if (address == null || !address.contains(":"))
            return false;
        String text = address;
        int lastColon = text.lastIndexOf(':');
        if (text.indexOf('.', lastColon) != -1) {
            // A trailing IPv4 address stands for two groups.
            if (!isIPv4Address(text.substring(lastColon + 1)))
                return false;
            text = text.substring(0, lastColon + 1) + "0:0";
        }
        int doubleColon = text.indexOf("::");
        if (doubleColon == -1)
            return countGroups(text) == 8;
        if (text.indexOf("::", doubleColon + 1) != -1)
            return false;
        String head = text.substring(0, doubleColon);
        String tail = text.substring(doubleColon + 2);
        int headGroups = head.isEmpty() ? 0 : countGroups(head);
        int tailGroups = tail.isEmpty() ? 0 : countGroups(tail);
        return headGroups >= 0 && tailGroups >= 0 && headGroups + tailGroups < 8;
    }

    /**
     * The number of ":"-separated groups of 1 to 4 hex digits, or -1 if any group is not one.
     */
    private static int countGroups(String text) {
        String[] groups = text.split(":", -1);
        for (String group : groups) {
            if (!group.matches("[0-9a-fA-F]{1,4}"))
                return -1;
        }
        return groups.length;
    }

    private static boolean isIPv4Address(String address) {
        return address != null && address.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    /**
     * Loopback, link-local and private ranges (10/8, 172.16/12, 192.168/16, fc00::/7) count as
     * private. A text that is not an address literal is not private.
     */
    public static boolean isPrivateIPAddress(String address) {
        if (!isIPv4Address(address) && !isIPv6Address(address))
            return false;
        try {
            // A literal is parsed without any lookup.
            InetAddress inetAddress = InetAddress.getByName(address);
            byte[] bytes = inetAddress.getAddress();
            return inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()
                    || inetAddress.isSiteLocalAddress() || inetAddress.isAnyLocalAddress()
                    || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Always true before API 23, which has no battery optimisation.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isMeteredNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.isActiveNetworkMetered();
    }

    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * True when a network interface of a VPN (tun or ppp) is up, whichever app owns it.
     */
    public static boolean isAVpnActive() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp() && (networkInterface.getName().startsWith("tun") || networkInterface.getName().startsWith("ppp")))
                    return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Gives the status bar the day colour again after the night mode was left.
     */
    public static void chanceNotificationBarcolor(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    public static void colorNavigationBar(Activity activity, int colorRes) {
        activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, colorRes));
    }

    public static class ToastUtility {

        private static Toast toast;

        public static Toast create(Context context, String message) {
            clear();
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
            return toast;
        }

        public static void show(Context context, String message) {
            show(context, message, false);
        }

        public static void show(Context context, String message, boolean longDuration) {
            Toast toast = create(context, message);
            toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
        }

        /**
         * Cancels the toast made last, if any.
         */
        public static void clear() {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        }
    }

    public static class AnimUtility {

        public static ViewPropertyAnimator scaleView(View view, float scaleX, float scaleY) {
            ViewPropertyAnimator animator = view.animate().scaleX(scaleX).scaleY(scaleY).setDuration(300);
            animator.start();
            return animator;
        }

        public static ViewPropertyAnimator show(View view, int duration) {
            view.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animator = view.animate().alpha(1f).setDuration(duration);
            animator.start();
            return animator;
        }

        /**
         * Fades the view out, then makes it GONE when gone is set, else INVISIBLE. The end step
         * is an end action, so a listener the caller sets on the result does not replace it.
         */
        public static ViewPropertyAnimator hide(final View view, int duration, final boolean gone) {
            ViewPropertyAnimator animator = view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(gone ? View.GONE : View.INVISIBLE);
                }
            });
            animator.start();
            return animator;
        }
    }

    public static class PackageUtils {

        public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
            return context.getPackageManager().getInstalledApplications(flags);
        }

        /**
         * The label of the one package that owns uid; fallback when no package or several
         * share it.
         */
        public static String getApplicationName(Context context, int uid, String fallback) {
            PackageManager packageManager = context.getPackageManager();
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null && packages.length == 1) {
                try {
                    return packageManager.getApplicationInfo(packages[0], 0).loadLabel(packageManager).toString();
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            return fallback;
        }

        public static boolean isSystemApp(PackageManager packageManager, ApplicationInfo info) {
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        }
    }

    public static class DateUtility {

        /**
         * Midnight at the start of the day of millis, local time.
         */
        public static Date clean(long millis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        public static long installDate(Context context) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        public static long addToDate(long millis, int days) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            calendar.add(Calendar.DAY_OF_MONTH, days);
            return calendar.getTimeInMillis();
        }
    }

    public static class ToolbarUtility {

        /**
         * Uses the layout's mToolbar as the action bar when the theme gives none, then sets the
         * title and the up arrow.
         */
        public static void setup(AppCompatActivity activity, String title) {
            Toolbar toolbar = activity.findViewById(R.id.mToolbar);
            if (toolbar != null && activity.getSupportActionBar() == null)
                activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }
}
