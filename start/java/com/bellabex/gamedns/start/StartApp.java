package com.bellabex.gamedns.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.bellabex.gamedns.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.backend.Backend;

/**
 * The app's start (mvn -B test -Pstart): launches the manifest's launcher activity under
 * Robolectric with the backend stand-in running, presses Start once on the intro as a first-time
 * user does, follows each screen the app opens and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final File SCREENS = new File("target/screens");
    private static final int MAX_SCREENS = 6;
    private int shots;

    @Test
    public void start() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // The device: an Android id, and type names on Robolectric's default networks (it
        // leaves them null; Home reads them).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a17a2b0c0ffee01");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(intent);
        save(activity);
        // The intro's Start button, pressed once.
        View start = activity.findViewById(R.id.button);
        if (start != null) start.performClick();
        intent = next(activity);
        // Each later screen is saved once its work is done: when it opens the next one or at the end.
        while (intent != null && shots < MAX_SCREENS) {
            activity = open(intent);
            intent = next(activity);
            save(activity);
        }
    }

    /**
     * Creates, starts and shows the activity the intent names and lets it settle.
     */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /**
     * The next activity this one starts, waiting up to 20 s for its background work; null if none.
     */
    private Intent next(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) return intent;
            Thread.sleep(100);
        }
        return null;
    }

    private void save(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, ++shots + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + shots + ": " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
