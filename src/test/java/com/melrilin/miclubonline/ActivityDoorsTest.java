/*
 * Robolectric tests for the door screen. Each case logs a saved user in through ActivityLogin with
 * canned server replies, moves into ActivityDoors, and then drives it with simulated location
 * fixes and taps on the grid. The tests check which doors count as near and what the open request
 * carries. They also check the reply popups, that only one open request is sent at a time, and how
 * the location permission and the device location switch are handled. The two doors sit one degree
 * of latitude apart, so a fix at or near the first is about 111 km from the second.
 */
package com.melrilin.miclubonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class ActivityDoorsTest extends AppTestBase {
    /**
     * The door-open endpoint; tests count how often it was hit to show whether a request was sent.
     */
    static final String OPEN = "https://club.example/accesos/abrir";
    ActivityController<ActivityDoors> doors;

    /**
     * A saved user logs in again and gets two doors 50 m wide: "Piscina" at 40.4,-3.7 and "Gimnasio"
     * at 41.4,-3.7.
     */
    ActivityDoors openDoors() throws Exception {
        // Granting before the screen opens lets location updates start at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return openDoorsAsIs();
    }

    ActivityDoors openDoorsAsIs() throws Exception {
        return openDoorsAsIs("{"
                + "\"1\":{\"CODE\":5,\"VALUE\":\"Piscina\",\"DISTANCE\":50,\"GEOLOCATION\":\"40.4,-3.7\",\"IMAGE\":\"\"},"
                + "\"2\":{\"CODE\":6,\"VALUE\":\"Gimnasio\",\"DISTANCE\":50,\"GEOLOCATION\":\"41.4,-3.7\",\"IMAGE\":\"\"}}");
    }

    ActivityDoors openDoorsAsIs(String doorsReply) throws Exception {
        // A saved user code makes ActivityLogin log in again without the form, as
        // ActivityLoginTest checks, and then start ActivityDoors.
        prefs().edit().putString("userCode", "U77").commit();
        appDelegate.appType = "Accesos";
        appDelegate.urlWeb = "https://club.example";
        appDelegate.token = "PUSH1";
        server.answer("https://club.example/accesos/usuario", "{\"code\":\"U77\"}");
        server.answer("https://club.example/accesos/puertas_club", doorsReply);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // ActivityDoors is built from the intent that the login screen started, so it gets the
        // same extras.
        doors = Robolectric.buildActivity(ActivityDoors.class, nextStarted(login, ActivityDoors.class));
        return doors.setup().get();
    }

    void fixAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The shadowed LocationManager hands the fix to registered listeners, and idling the main
        // looper delivers it, because the updates were registered on the main thread.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(app.getMainLooper()).idle();
    }

    static void tap(ActivityDoors activity, int position) {
        GridView grid = activity.findViewById(R.id.gridview);
        // Fires the grid's item click listener with the cell view, its position, and the position
        // again as the id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void nearDoorOpensOnTap() throws Exception {
        ActivityDoors activity = openDoors();
        Torno piscina = appDelegate.arrayTornos.get(0), gimnasio = appDelegate.arrayTornos.get(1);
        assertEquals("Piscina", piscina.titleCell.getText().toString());
        // 0.0002 degrees of latitude is about 22 m north of Piscina, inside its 50 m, while
        // Gimnasio is about 111 km away.
        fixAt(40.4002, -3.7);
        assertTrue(piscina.bCloseDistance);
        assertFalse(gimnasio.bCloseDistance);
        assertEquals(app.getColor(R.color.torno_near), piscina.background.getCardBackgroundColor().getDefaultColor());
        assertEquals(app.getColor(R.color.torno_far), gimnasio.background.getCardBackgroundColor().getDefaultColor());

        server.answer(OPEN, "{\"response\":true}");
        tap(activity, 0);
        assertEquals(View.VISIBLE, piscina.loader.getVisibility());
        // The loader shows while the open request runs and hides once the reply is handled.
        waitFor(() -> piscina.loader.getVisibility() == View.GONE);
        JSONObject sent = new JSONObject(server.lastBody(OPEN));
        assertEquals("U77", sent.getString("user"));
        assertEquals("PUSH1", sent.getString("token"));
        // The gate is the door's CODE, sent as a string.
        assertEquals("5", sent.getString("gate"));
        assertEquals(activity.getString(R.string.dooropen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void refusedOpenShowsDoorClosed() throws Exception {
        ActivityDoors activity = openDoors();
        fixAt(40.4, -3.7);
        server.answer(OPEN, "{\"response\":false}");
        tap(activity, 0);
        // Waits until the open request has reached the server and the screen has stopped loading,
        // and only then reads the popup.
        waitFor(() -> server.urls.contains(OPEN) && !activity.IsLoadingDoor());
        assertEquals(activity.getString(R.string.doorclose), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void farDoorSendsNothing() throws Exception {
        ActivityDoors activity = openDoors();
        fixAt(40.4, -3.7);
        tap(activity, 1);
        // Gives a wrongly sent request time to show up before checking that none did.
        Thread.sleep(100);
        assertFalse(server.urls.contains(OPEN));
        assertFalse(activity.IsLoadingDoor());
    }

    @Test
    public void tapWhileADoorIsLoadingIsDropped() throws Exception {
        ActivityDoors activity = openDoors();
        fixAt(40.4, -3.7);
        server.answer(OPEN, "{\"response\":true}");
        tap(activity, 0);
        tap(activity, 0);
        waitFor(() -> !activity.IsLoadingDoor());
        // Waits past the first reply so that a second request, had one been queued, would have
        // reached the server.
        Thread.sleep(100);
        assertEquals(1, server.urls.stream().filter(OPEN::equals).count());
    }

    @Test
    public void openPendingWhenTheScreenStopsLeavesTheDoorsFreeOnReturn() throws Exception {
        ActivityDoors activity = openDoors();
        fixAt(40.4, -3.7);
        server.answer(OPEN, "{\"response\":true}");
        // With the queue stopped the open request can't complete, so it is still pending when the
        // screen stops.
        queue.stop();
        tap(activity, 0);
        doors.pause().stop().restart().resume();
        // Returning to the screen must not leave it stuck loading, or the next tap would be
        // dropped.
        assertFalse(activity.IsLoadingDoor());
        queue.start();
        tap(activity, 0);
        waitFor(() -> server.urls.contains(OPEN) && !activity.IsLoadingDoor());
        // Only one open request reaches the server after the queue restarts, so the request
        // pending at stop never went out.
        assertEquals(1, server.urls.stream().filter(OPEN::equals).count());
    }

    @Test
    public void replyWithNoDoorsShowsAnEmptyGrid() throws Exception {
        // A reply with no door entries leaves the grid empty.
        ActivityDoors activity = openDoorsAsIs("{\"total\":0}");
        assertEquals(0, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void locationPermissionIsAskedAndUpdatesStartOnceGranted() throws Exception {
        ActivityDoors activity = openDoorsAsIs();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Without the permission no updates are registered, so this fix changes nothing.
        fixAt(40.4, -3.7);
        assertFalse(appDelegate.arrayTornos.get(0).bCloseDistance);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Replays the permission reply the way the system would deliver it, which makes the
        // delegate start updates.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        fixAt(40.4, -3.7);
        assertTrue(appDelegate.arrayTornos.get(0).bCloseDistance);
    }

    @Test
    public void locationOffSendsToSettingsAndChecksAgainOnReturn() throws Exception {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(false);
        ActivityDoors activity = openDoors();
        // With location off, the screen sends the user to the location settings screen and waits
        // for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        shadowOf(manager).setLocationEnabled(true);
        // Returning with a canceled result still triggers a new check, which now finds location on
        // and starts updates.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        fixAt(40.4, -3.7);
        assertTrue(appDelegate.arrayTornos.get(0).bCloseDistance);
    }
}
