/*
 * Exercises the drawer through MainActivity with two or more saved centres: listing them,
 * switching, deleting with confirmation, codes guarded by a password, the add button, the order of
 * the list and, on ActivityLogin, the orientation switch. startWithTwoCentres saves Alpha and Beta
 * with A1 current, and choose taps a centre and picks an option from the dialog it opens. Results
 * are read from the saved preferences, the next started activity and the delegate's code array.
 */
package com.melrilin.miclubonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer of saved centres that AppDelegate sets up on each screen.
 */
public class MyCentresTest extends AppTestBase {
    static final String ALPHA = "Alpha@#@https://alpha.example@#@A1";
    static final String BETA = "Beta@#@https://beta.example@#@B2";

    /**
     * A1 is stored as the current code.
     */
    MainActivity startWithTwoCentres() {
        saveCentres("A1", ALPHA, BETA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Looks through the adapter in order; a missing name fails the test with an AssertionError.
     */
    static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Taps the centre in the drawer and picks Select (0) or Delete (1) in its options dialog.
     */
    static void choose(Activity activity, String name, int option) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(null, positionOf(list, name), 0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // The option index is passed as both position and id.
        options.getListView().performItemClick(null, option, option);
    }

    @Test
    public void drawerListsSavedCentres() {
        MainActivity activity = startWithTwoCentres();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        positionOf(list, "Alpha");
        positionOf(list, "Beta");
    }

    @Test
    public void selectSwitchesToTheOtherCentre() throws Exception {
        saveCentres("A1", ALPHA, BETA);
        ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
        choose(old.get(), "Beta", 0);
        assertEquals("B2", prefs().getString("appQR", ""));
        // Selecting sets firstTime as well as the current code.
        assertTrue(prefs().getBoolean("firstTime", false));
        Intent next = shadowOf(old.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(old.get().isFinishing());

        // The new screen's lookup stays unanswered until the old screen has stopped.
        server.answer(LOOKUP + "B2", "https://beta.example@#@Beta@#@file:///no/logo.png");
        // The test passes only if stopping the old screen leaves the new screen's lookup in the
        // queue to be answered.
        queue.stop();
        MainActivity chosen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        old.pause().stop();
        queue.start();
        waitFor(() -> MainActivityTest.lastUrl(chosen) != null && MainActivityTest.lastUrl(chosen).startsWith("https://beta.example/push/"));
    }

    @Test
    public void deleteAsksThenRemovesTheCentre() {
        MainActivity activity = startWithTwoCentres();
        choose(activity, "Beta", 1);
        // Deleting asks first; the centre stays saved until the positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prefs().getStringSet("appNameURLQRSet", null).contains(BETA));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(prefs().getStringSet("appNameURLQRSet", null).contains(BETA));
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        // Removing a centre that is not current leaves the screen open, with one centre listed.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void protectedCodeAsksForItsPassword() {
        // The list holds b2 while Beta's code is B2, and the dialog still appears, so the match
        // ignores case.
        Config.codeQRCheck = "X9,b2";
        MainActivity activity = startWithTwoCentres();
        choose(activity, "Beta", 0);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        // The EditText is the first child of the dialog's custom panel.
        EditText input = (EditText) ((ViewGroup) password.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText("wrong");
        // A wrong entry keeps the dialog open with an error and leaves A1 current; B2 is then
        // accepted, made current and added to the checked set.
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(password.isShowing());
        assertEquals(activity.getString(R.string.passwordIncorrect), input.getError().toString());
        assertEquals("A1", prefs().getString("appQR", ""));

        input.setText("B2");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(password.isShowing());
        assertEquals("B2", prefs().getString("appQR", ""));
        assertTrue(prefs().getStringSet("appQRCheckSet", null).contains("B2"));
    }

    @Test
    public void addButtonReturnsToCodeEntry() {
        MainActivity activity = startWithTwoCentres();
        activity.findViewById(R.id.fab).performClick();
        // The current code becomes empty and MainActivity restarts for a new code to be entered.
        assertEquals("", prefs().getString("appQR", null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void centresAreOrderedByTheFirstConfiguredNameTheyContain() {
        // Each centre is ranked by the earliest configured name it contains; one containing none
        // goes last.
        saveCentres("A1", ALPHA, BETA, "Beta Norte@#@https://norte.example@#@N3", "Other@#@https://other.example@#@O4");
        Config.appName = "Beta,Alpha";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("O4", appDelegate.appQRArray[3]);
        assertArrayEquals(new String[]{"A1", "O4"}, new String[]{appDelegate.appQRArray[2], appDelegate.appQRArray[3]});
        // With Beta,Alpha, both Beta and Beta Norte contain Beta, so either may come first.
        assertTrue(appDelegate.appQRArray[0].equals("B2") || appDelegate.appQRArray[0].equals("N3"));

        Config.appName = "Beta Norte,Alpha,Beta";
        // Beta Norte is now first in the list, so N3 leads, then Alpha, then plain Beta, with
        // Other still last.
        appDelegate.RefreshDrawer("A1");
        assertArrayEquals(new String[]{"N3", "A1", "B2", "O4"}, appDelegate.appQRArray);
    }

    @Test
    public void orientationSwitchLocksLandscapeAndUnlocks() {
        Config.appType = "Accesos";
        saveCentres("A1", ALPHA, BETA);
        // The type is set on both Config and the delegate before ActivityLogin is built.
        appDelegate.appType = "Accesos";
        Activity activity = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Switch orientation = activity.findViewById(R.id.switchOrientation);
        orientation.setChecked(true);
        assertTrue(prefs().getBoolean("Landscape", false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Unchecking stores false and hands orientation back to the sensor.
        orientation.setChecked(false);
        assertFalse(prefs().getBoolean("Landscape", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }
}
