/*
 * Robolectric tests for the login screen in its two builds: door access ("Accesos") with a user
 * and password, and clock-in ("Time") with only an employee code. Requests get canned server
 * replies. Each test checks the request body, what was saved to preferences or AppDelegate, the
 * next screen started, and the popup shown on errors. loginScreen opens ActivityLogin directly
 * with appType and urlWeb set, while startLogin goes through MainActivity first.
 */
package com.melrilin.miclubonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActivityLoginTest extends AppTestBase {
    /**
     * The centre entry that saveCentres stores before MainActivity starts.
     */
    static final String CLUB = "Club@#@https://club.example@#@C1";
    static final String TIME_LOGIN = "https://api.timeservice.example/api/register";

    /**
     * The app as built for appType: MainActivity fetches the token and opens the login screen.
     */
    ActivityLogin startLogin(String appType) throws Exception {
        // Set before MainActivity is built so that the launch sees it.
        Config.appType = appType;
        saveCentres("C1", CLUB);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ActivityLogin is built from the intent that MainActivity started, so it gets the same
        // extras.
        return Robolectric.buildActivity(ActivityLogin.class, nextStarted(main, ActivityLogin.class)).setup().get();
    }

    static void login(ActivityLogin activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.textFieldLogin)).setText(user);
        ((EditText) activity.findViewById(R.id.textFieldPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }


    static String popupMessage() {
        // Returns the message of the latest AlertDialog shown in the test.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void doorAccessLoginSavesCodeAndOpensDoors() throws Exception {
        server.answer("https://club.example/accesos/usuario", "{\"code\":\"U77\"}");
        server.answer("https://club.example/accesos/puertas_club",
                "{\"3\":{\"CODE\":5,\"VALUE\":\"Piscina\",\"DISTANCE\":50,\"GEOLOCATION\":\"40.4,-3.7\",\"IMAGE\":\"\"}}");
        ActivityLogin activity = startLogin("Accesos");
        // The door build shows the password field; the clock-in build hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textFieldPassword).getVisibility());
        login(activity, "ana", "secret");
        nextStarted(activity, ActivityDoors.class);

        JSONObject sent = new JSONObject(server.lastBody("https://club.example/accesos/usuario"));
        assertEquals("ana", sent.getString("user"));
        assertEquals("secret", sent.getString("password"));
        // The push token sent must be the one stored in AppDelegate, and it must not be empty.
        assertEquals(appDelegate.token, sent.getString("token"));
        assertFalse(appDelegate.token.isEmpty());
        assertEquals("U77", prefs().getString("userCode", ""));
        Torno door = appDelegate.arrayTornos.get(0);
        assertEquals(5, door.code);
        assertEquals("Piscina", door.value);
        // door_num comes from the reply's key "3", and latitude and longitude are parsed from
        // GEOLOCATION.
        assertEquals("3", door.door_num);
        assertEquals(40.4, door.latitude, 0);
        assertEquals(-3.7, door.longitude, 0);
        // No fix has arrived yet, so the door starts as far.
        assertFalse(door.bCloseDistance);
    }

    ActivityLogin loginScreen(String appType) {
        appDelegate.appType = appType;
        appDelegate.urlWeb = "https://club.example";
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    @Test
    public void emptyPasswordSendsNothing() throws Exception {
        ActivityLogin activity = loginScreen("Accesos");
        login(activity, "ana", "");
        Thread.sleep(100);
        // An empty password stops the login before any request is sent, and the button stays
        // usable.
        assertTrue(server.urls.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
    }

    @Test
    public void rejectedDeviceErrorsShowTheirMessageAndClearTheCode() throws Exception {
        // Each server error code is paired with the string resource that the popup text must begin
        // with.
        String[][] cases = {{"147", "diferentdeviceowner"}, {"183", "differentlinkededdevice"}};
        for (String[] c : cases) {
            // A saved code makes the screen log in by itself, so no form is filled; the error
            // reply must then clear the code.
            prefs().edit().putString("userCode", "OLD").commit();
            server.answer("https://club.example/accesos/usuario", "{\"error\":\"" + c[0] + "\"}");
            ActivityLogin activity = loginScreen("Accesos");
            // Clearing of the saved code shows that the error reply was handled.
            waitFor(() -> prefs().getString("userCode", "").isEmpty());
            int id = activity.getResources().getIdentifier(c[1], "string", activity.getPackageName());
            assertTrue(popupMessage().startsWith(activity.getString(id)));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
        }
    }

    @Test
    public void savedCodeLogsInAgainWithoutTheForm() throws Exception {
        prefs().edit().putString("userCode", "U77").commit();
        server.answer("https://club.example/accesos/usuario", "{\"code\":\"U77\"}");
        server.answer("https://club.example/accesos/puertas_club", "{}");
        ActivityLogin activity = loginScreen("Accesos");
        waitFor(() -> server.urls.contains("https://club.example/accesos/puertas_club"));
        JSONObject sent = new JSONObject(server.lastBody("https://club.example/accesos/usuario"));
        assertEquals("U77", sent.getString("user"));
        // A login with a saved code sends only the user, never a password.
        assertFalse(sent.has("password"));
    }

    @Test
    public void clockInLoginOpensMenuWithItsToken() throws Exception {
        // A token valid for ten more minutes, in seconds since the epoch, which is how
        // token_api_timeout holds it.
        long timeout = System.currentTimeMillis() / 1000 + 600;
        server.answer(TIME_LOGIN, "{\"code\":200,\"error\":false,\"data\":\"API1\",\"timeout\":" + timeout + "}");
        ActivityLogin activity = startLogin("Time");
        assertEquals(View.GONE, activity.findViewById(R.id.textFieldPassword).getVisibility());
        login(activity, "E42", "");
        Intent menu = nextStarted(activity, ActivityMenuTime.class);
        // The menu must clear the activities above it in the task.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        JSONObject sent = new JSONObject(server.lastBody(TIME_LOGIN));
        // idEmpresa carries the club's web address from the saved centre, and idPersona carries
        // the typed code.
        assertEquals("https://club.example", sent.getString("idEmpresa"));
        assertEquals("E42", sent.getString("idPersona"));
        assertEquals("API1", appDelegate.token_api);
        assertEquals(timeout, appDelegate.token_api_timeout);
        // The employee code is stored under the same userCode key as door logins.
        assertEquals("E42", prefs().getString("userCode", ""));
    }

    @Test
    public void clockInLoginErrorsShowTheirMessages() throws Exception {
        int[] codes = {501, 502, 503, 504, 505, 506, 507};
        int[] messages = {R.string.errorlogincompany, R.string.errorloginemployee, R.string.errorlogintoken,
                R.string.errorloginemployeenotfound, R.string.errorlogindevicenotfound, R.string.errorlogindevice,
                R.string.errorlogincompany};
        ActivityLogin activity = loginScreen("Time");
        for (int i = 0; i < codes.length; i++) {
            server.answer(TIME_LOGIN, "{\"code\":" + codes[i] + ",\"error\":true,\"data\":\"\"}");
            // Counting the requests first lets waitFor tell this attempt's request from earlier
            // ones, and the visible button means its reply was handled.
            int sent = server.urls.size();
            login(activity, "E42", "");
            waitFor(() -> server.urls.size() > sent && activity.findViewById(R.id.buttonLogin).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(messages[i]), popupMessage());
        }
        // None of the error codes may open another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
