package com.melrilin.miclubonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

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
        setField(AppDelegate.class, null, "mInstance", null);
        setField(FirebaseApp.class, null, "instance", null);
        Config.appType = "MiClubOnline";
        Config.codeQR = "";
        Config.codeQRInit = "";
        Config.codeQRCheck = "";
        Config.urlWeb = "https://sportclub.example";
        Config.appName = "Sportclub";
        appDelegate = AppDelegate.getInstance(app);
        appDelegate.getRequestQueue().stop();
        queue = new RequestQueue(new NoCache(), new BasicNetwork(server));
        queue.start();
        setField(AppDelegate.class, appDelegate, "mRequestQueue", queue);
    }

    @After
    public void stopQueue() {
        queue.stop();
    }

    static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Runs the main looper, and lets time pass, until the condition holds (5 s of app time at most).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }
}
