package com.melrilin.miclubonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

/**
 * Each test starts with a fresh AppDelegate whose Volley queue talks to a FakeServer, and with
 * Config set to the plain portal build with no club code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String LOOKUP = "https://control.portal.example/monitorGetHost/";

    Application app;
    FakeServer server = new FakeServer();
    RequestQueue queue;
    AppDelegate appDelegate;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons are cleared so each test builds its own AppDelegate and can set up
        // Firebase again.
        setField(AppDelegate.class, null, "mInstance", null);
        setField(FirebaseApp.class, null, "instance", null);
        // Config is static and some tests change it, so it is reset before each test.
        Config.appType = "MiClubOnline";
        Config.codeQR = "";
        Config.codeQRInit = "";
        Config.codeQRCheck = "";
        Config.urlWeb = "https://sportclub.example";
        Config.appName = "Sportclub";
        appDelegate = AppDelegate.getInstance(app);
        // The app's own queue is stopped before it is replaced, so its threads do not outlive the
        // swap.
        appDelegate.getRequestQueue().stop();
        // NoCache makes every request reach the FakeServer.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(server));
        queue.start();
        setField(AppDelegate.class, appDelegate, "mRequestQueue", queue);
    }

    @After
    public void stopQueue() {
        queue.stop();
    }

    /**
     * Saved centres ("name@#@url@#@code") with the selected one, as after an earlier run.
     */
    void saveCentres(String appQR, String... entries) {
        // Uses the same preferences file the app reads, also read back by prefs().
        app.getSharedPreferences("com.melrilin.miclubonline", Context.MODE_PRIVATE).edit()
                .putStringSet("appNameURLQRSet", new HashSet<>(Arrays.asList(entries)))
                .putString("appQR", appQR)
                .putBoolean("firstTime", false)
                .commit();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("com.melrilin.miclubonline", Context.MODE_PRIVATE);
    }

    /**
     * Robolectric draws nothing, so the drawer's slide is stepped by hand.
     */
    static void waitForDrawerOpen(Activity activity) throws InterruptedException {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        waitFor(() -> {
            // Each call moves the drawer's slide one step further.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
    }

    /**
     * Waits for the activity to start one of the given type, passing over the others.
     */
    static Intent nextStarted(Activity activity, Class<?> type) throws Exception {
        // A one-slot array, because the lambda cannot assign a local. getNextStartedActivity takes
        // each intent off the queue, so the ones passed over are gone.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        return next[0];
    }

    /**
     * Pass a null target for a static field.
     */
    static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Runs the main looper until the condition holds, letting the app's clock go as fast as the
     * real one so that background work keeps pace (10 s at most).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s limit. The real sleep lets Volley's threads work, and
        // idleFor moves the app's clock by the same amount.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("condition not met in time");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
