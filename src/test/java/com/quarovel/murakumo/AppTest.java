/*
 * Base for the Robolectric tests: activities are started through launch, which records their
 * controllers so that destroyActivities tears them down after each test, or earlier when a test
 * wants a fresh screen. The main looper is driven by hand through idle and idleFor, and waitUntil
 * polls for work the app finishes on other threads. Small helpers read the web view, the default
 * preferences, the active network and dialogs found by tag.
 */
package com.quarovel.murakumo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.quarovel.murakumo.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's screens as a device does, with a native library folder, and drives them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every launched controller, in launch order. The list is cleared after destroying, so a
     * second destroyActivities in the same test destroys nothing twice.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** The endpoints' stand-in, which Maven starts beside the tests, answers before they run. */
    @BeforeClass
    public static void awaitEndpoints() throws InterruptedException {
        // Makes up to 300 connection tries 100 ms apart, about 30 seconds. The first accepted
        // connection returns at once; if none is accepted, the loop ends and the tests run anyway.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("www.app-developer.example", 443)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void giveNativeLibraryFolder() {
        // The relative path resolves against the working directory of the test run. It is set
        // before each test so every activity launched afterwards sees it.
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : controllers) {
            controller.destroy();
        }
        controllers.clear();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible. The
        // idle after it runs work those steps posted, such as the fragment transaction committed
        // in onCreate.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected MainActivity startBrowser() {
        return launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    protected static String lastLoaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected void setNetwork(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // newInstance leaves the type name unset, so it is written by reflection: WIFI for
        // TYPE_WIFI, MOBILE for any other type.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T dialog(Activity activity, int tag) {
        // Idling first lets a pending show() transaction run so the fragment can be found. The tag
        // is the text of the given string resource, and a fragment of another type fails with
        // ClassCastException where the caller assigns it.
        idle();
        return (T) activity.getFragmentManager().findFragmentByTag(activity.getString(tag));
    }

    protected static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** For what the app does on its own threads: the fetches, yt-dlp and AsyncTask. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round idles so that results other threads posted to the main thread get run. After
        // 300 rounds, about 30 seconds, the final assert fails the test if the condition is still
        // false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
