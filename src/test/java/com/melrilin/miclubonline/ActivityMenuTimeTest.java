/*
 * Robolectric tests of the clock-in screen ActivityMenuTime, run against the FakeServer from
 * AppTestBase, which answers each full API URL with a canned JSON envelope. openMenu gives the app
 * a valid token and preloads the reasons, the last marking and the schedule, then builds the
 * activity and waits until it has asked for the markings. Each test registers the answer for an
 * endpoint before the click that sends the request, and then reads the sent body back with
 * server.lastBody. fix feeds a GPS location, which a marking needs. The tests cover live and
 * forgotten markings, reason filtering, editing and deleting, the markings list, the month
 * history, alarm reminders and session expiry.
 */
package com.melrilin.miclubonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrilin.miclubonline.gpatime.AlarmReceiver;
import com.melrilin.miclubonline.gpatime.BootReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityMenuTimeTest extends AppTestBase {
    /**
     * Endpoint names are appended to this base, so every server.answer and server.urls check uses
     * the full URL.
     */
    static final String API = "https://api.clockin.example/api/v1/";
    /**
     * The four reasons cover each tipo/tipo2 combination the filters react to. The assertions
     * below show the filtering: Médico ("E") appears only for entries and Reunión ("S") only for
     * exits. Otro (both empty) appears in every list. Olvido (tipo2 "C") appears only when
     * editing.
     */
    static final String MOTIVOS = "[{\"id_motivo\":1,\"descripcion\":\"Médico\",\"tipo\":\"E\",\"tipo2\":\"M\"},"
            + "{\"id_motivo\":2,\"descripcion\":\"Olvido\",\"tipo\":\"\",\"tipo2\":\"C\"},"
            + "{\"id_motivo\":3,\"descripcion\":\"Reunión\",\"tipo\":\"S\",\"tipo2\":null},"
            + "{\"id_motivo\":4,\"descripcion\":\"Otro\",\"tipo\":\"\",\"tipo2\":\"\"}]";
    /**
     * Milliseconds in an hour, 3,600,000. It is a long, so products like 48 * HOUR stay in long
     * arithmetic.
     */
    static final long HOUR = 60 * 60 * 1000;

    /**
     * Success envelope with code 200 and error false. endedSessionReturnsToLogin sends a 403
     * envelope by hand instead.
     */
    static String ok(String data) {
        return "{\"code\":200,\"error\":false,\"data\":" + data + "}";
    }

    /**
     * fecha_marcaje uses "yyyy-MM-dd HH:mm:ss" in the default time zone. motivo is an id_motivo
     * from MOTIVOS, or 0 for none. lastMarkingIsEditedAndDeleted rewrites the literal
     * fecha_modificacion null and motivo_modificacion 0 substrings, so their exact text matters.
     */
    static String marking(int id, String tipo, Date date, boolean descargado, int motivo) {
        return "{\"id_marcaje\":" + id + ",\"tipo\":\"" + tipo + "\",\"descargado\":" + descargado
                + ",\"fecha_marcaje\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
                + "\",\"fecha_modificacion\":null,\"motivo\":" + motivo + ",\"motivo_modificacion\":0}";
    }

    /**
     * The clock-in screen of a logged-in employee whose last marking is given ("" for none).
     */
    ActivityMenuTime openMenu(String lastMarking) throws Exception {
        // Permission is granted up front, so a missing location comes only from the absence of a
        // simulated fix, as markingWithoutAFixShowsTheLocationError relies on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        appDelegate.appType = "Time";
        appDelegate.token_api = "API1";
        // The timeout is in seconds, not milliseconds: now/1000 + 3600 puts expiry one hour ahead.
        // expiredTokenOnResumeReturnsToLogin sets it one second in the past instead.
        appDelegate.token_api_timeout = System.currentTimeMillis() / 1000 + 3600;
        // All three answers must exist before setup(), because the activity requests them while it
        // starts.
        server.answer(API + "motivos_get", ok(MOTIVOS));
        server.answer(API + "marcajes_get", ok("[" + lastMarking + "]"));
        server.answer(API + "horarios_get", ok("[]"));
        ActivityMenuTime activity = Robolectric.buildActivity(ActivityMenuTime.class).setup().get();
        // Both conditions are needed: the options view alone can be visible before the last
        // marking has been requested.
        waitFor(() -> activity.findViewById(R.id.ScrollViewOptions).getVisibility() == View.VISIBLE
                && server.urls.contains(API + "marcajes_get"));
        // The extra 200 ms of looper time lets the delivered responses finish updating the labels
        // and buttons before the test reads them.
        shadowOf(app.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        return activity;
    }

    /**
     * The simulated fix is what the app sends as "ubicacion": these coordinates come out as
     * "40.4,-3.7". idle() delivers the fix to the location listeners.
     */
    void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4);
        location.setLongitude(-3.7);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(app.getMainLooper()).idle();
    }

    /**
     * Clicks a view and waits until the screen is back to the options.
     */
    static void clickAndWait(ActivityMenuTime activity, int id) throws Exception {
        // Used for clicks that send a request and bring the screen back to the options. The caller
        // then reads the request body from the server.
        activity.findViewById(id).performClick();
        waitFor(() -> activity.findViewById(R.id.ScrollViewOptions).getVisibility() == View.VISIBLE);
    }

    /**
     * Reads the newest AlertDialog. It fails with a NullPointerException if no dialog has been
     * shown yet.
     */
    static String popupMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String text(ActivityMenuTime activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> spinnerItems(Spinner spinner) {
        List<String> items = new java.util.ArrayList<>();
        // Copies the adapter's items in order. The cast assumes the motive spinner's adapter holds
        // plain strings.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add((String) spinner.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void clockInAndOutAlternate() throws Exception {
        Date yesterday = new Date(System.currentTimeMillis() - 24 * HOUR);
        // The last marking is yesterday's exit with reason 3. The info label must therefore read
        // "Salida - <date>" and end with the reason text "\nReunión".
        ActivityMenuTime activity = openMenu(marking(1, "S", yesterday, true, 3));
        assertTrue(text(activity, R.id.textLastMarkingInfo).startsWith("Salida - " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(yesterday)));
        assertTrue(text(activity, R.id.textLastMarkingInfo).endsWith("\nReunión"));
        assertTrue(activity.findViewById(R.id.buttonEntrada).isEnabled());
        // After an exit only Entrada is enabled. Edit is off for this downloaded marking from
        // yesterday and turns on once the new entry arrives.
        assertFalse(activity.findViewById(R.id.buttonSalida).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonLastMarkingEdit).isEnabled());

        fix();
        server.answer(API + "marcajes_add", ok(marking(2, "E", new Date(), false, 0)));
        clickAndWait(activity, R.id.buttonEntrada);
        JSONObject sent = new JSONObject(server.lastBody(API + "marcajes_add"));
        assertEquals("API1", sent.getString("token_api"));
        assertEquals("E", sent.getString("tipo"));
        assertEquals("40.4,-3.7", sent.getString("ubicacion"));
        // A live marking sends an empty fecha and no "forgot" key. Compare
        // forgottenMarkingSendsItsDateAndRefusesTheFuture, which sends both.
        assertEquals("", sent.getString("fecha"));
        assertFalse(sent.has("forgot"));
        assertFalse(activity.findViewById(R.id.buttonEntrada).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonSalida).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonLastMarkingEdit).isEnabled());

        server.answer(API + "marcajes_add", ok(marking(3, "S", new Date(), false, 0)));
        clickAndWait(activity, R.id.buttonSalida);
        assertEquals("S", new JSONObject(server.lastBody(API + "marcajes_add")).getString("tipo"));
        assertTrue(activity.findViewById(R.id.buttonEntrada).isEnabled());
    }

    @Test
    public void markingWithoutAFixShowsTheLocationError() throws Exception {
        // An empty "[]" marking list shows the nomarkings text. Without fix(), Entrada only raises
        // the location error and no marcajes_add request is made.
        ActivityMenuTime activity = openMenu("");
        assertEquals(activity.getString(R.string.nomarkings), text(activity, R.id.textLastMarkingInfo));
        activity.findViewById(R.id.buttonEntrada).performClick();
        assertEquals(activity.getString(R.string.errorlocation), popupMessage());
        assertFalse(server.urls.contains(API + "marcajes_add"));
    }

    @Test
    public void reasonListFollowsTheMarkingsTipoAndTipo2() throws Exception {
        // The last marking is an exit. Each motive button refills the same spinner, so each list
        // is read right after its click.
        ActivityMenuTime activity = openMenu(marking(1, "S", new Date(System.currentTimeMillis() - HOUR), false, 0));
        Spinner motives = activity.findViewById(R.id.spinnerInsertMotive);
        activity.findViewById(R.id.buttonSalidaMotivo).performClick();
        assertEquals(List.of("Ninguno", "Reunión", "Otro"), spinnerItems(motives));
        activity.findViewById(R.id.buttonLastMarkingEdit).performClick();
        assertEquals(List.of("Ninguno", "Olvido", "Reunión", "Otro"), spinnerItems(motives));
        activity.findViewById(R.id.buttonEntradaMotivo).performClick();
        assertEquals(List.of("Ninguno", "Médico", "Otro"), spinnerItems(motives));
        // Entrada-with-motive opens the insert form titled with that button's text. Its date field
        // stays disabled, since only the forgotten-marking path enables it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ScrollViewInsert).getVisibility());
        assertEquals(text(activity, R.id.buttonEntradaMotivo), text(activity, R.id.textInsertTitleType));
        assertFalse(activity.findViewById(R.id.textDate).isEnabled());

        fix();
        // Index 0 is "Ninguno", so index 1 is Médico. It is sent as its id_motivo, "1", in string
        // form.
        motives.setSelection(1);
        server.answer(API + "marcajes_add", ok(marking(2, "E", new Date(), false, 1)));
        clickAndWait(activity, R.id.buttonInsertAccept);
        JSONObject sent = new JSONObject(server.lastBody(API + "marcajes_add"));
        assertEquals("E", sent.getString("tipo"));
        assertEquals("1", sent.getString("motivo"));
        assertTrue(text(activity, R.id.textLastMarkingInfo).endsWith("\nMédico"));
    }

    @Test
    public void forgottenMarkingSendsItsDateAndRefusesTheFuture() throws Exception {
        // The last exit was two days ago. The forgot form opens with the type spinner at 0, which
        // is sent as "E".
        ActivityMenuTime activity = openMenu(marking(1, "S", new Date(System.currentTimeMillis() - 48 * HOUR), false, 0));
        fix();
        activity.findViewById(R.id.buttonForgotMarking).performClick();
        assertTrue(activity.findViewById(R.id.textDate).isEnabled());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinnerInsertType)).getSelectedItemPosition());
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        ((TextView) activity.findViewById(R.id.textDate)).setText(day.format(new Date(System.currentTimeMillis() + 48 * HOUR)));
        activity.findViewById(R.id.buttonInsertAccept).performClick();
        assertEquals(activity.getString(R.string.errordate), popupMessage());
        assertFalse(server.urls.contains(API + "marcajes_add"));

        String yesterday = day.format(new Date(System.currentTimeMillis() - 24 * HOUR));
        ((TextView) activity.findViewById(R.id.textDate)).setText(yesterday);
        ((TextView) activity.findViewById(R.id.textTime)).setText("08:30");
        server.answer(API + "marcajes_add", ok(marking(2, "E", new Date(System.currentTimeMillis() - 24 * HOUR), false, 0)));
        clickAndWait(activity, R.id.buttonInsertAccept);
        JSONObject sent = new JSONObject(server.lastBody(API + "marcajes_add"));
        assertEquals("S", sent.getString("forgot"));
        // The sent fecha is the typed date and time joined as "dd-MM-yyyy HH:mm", with forgot set
        // to "S".
        assertEquals(yesterday + " 08:30", sent.getString("fecha"));
        assertEquals("E", sent.getString("tipo"));

        server.answer(API + "marcajes_add", ok(marking(3, "S", new Date(), false, 0)));
        clickAndWait(activity, R.id.buttonSalida);
        sent = new JSONObject(server.lastBody(API + "marcajes_add"));
        assertEquals("S", sent.getString("tipo"));
        // The forgot flag does not carry over to the next live marking.
        assertFalse(sent.has("forgot"));
    }

    @Test
    public void lastMarkingIsEditedAndDeleted() throws Exception {
        Date date = new Date(System.currentTimeMillis() - 2 * HOUR);
        // Editing marking 7 from two hours ago shows the delete button. Spinner index 1 here is
        // Olvido, sent as "2".
        ActivityMenuTime activity = openMenu(marking(7, "E", date, false, 0));
        fix();
        activity.findViewById(R.id.buttonLastMarkingEdit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonInsertDelete).getVisibility());
        ((Spinner) activity.findViewById(R.id.spinnerInsertMotive)).setSelection(1);
        // The reply changes fecha_modificacion to 07:15:00 on the same day and motivo_modificacion
        // to 2. The label must then show " 07:15\nOlvido", the modified time and reason, not the
        // original ones.
        server.answer(API + "marcajes_edit", ok(marking(7, "E", date, false, 2).replace("\"fecha_modificacion\":null",
                "\"fecha_modificacion\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(date) + " 07:15:00\"").replace("\"motivo_modificacion\":0", "\"motivo_modificacion\":2")));
        clickAndWait(activity, R.id.buttonInsertAccept);
        JSONObject sent = new JSONObject(server.lastBody(API + "marcajes_edit"));
        assertEquals(7, sent.getInt("idMarcaje"));
        assertEquals("2", sent.getString("motivo"));
        // The edit request carries the original marking time in "dd-MM-yyyy HH:mm", while the new
        // values come back in the reply.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(date), sent.getString("fecha"));
        assertTrue(text(activity, R.id.textLastMarkingInfo).contains(" 07:15\nOlvido"));
        assertEquals(activity.getString(R.string.markingmodified), popupMessage());

        activity.findViewById(R.id.buttonLastMarkingEdit).performClick();
        activity.findViewById(R.id.buttonInsertDelete).performClick();
        // The remove answer is registered after the delete click but before the confirm, since
        // only the positive button sends marcajes_remove. The empty marcajes_get makes the reload
        // show nomarkings.
        server.answer(API + "marcajes_remove", ok("[]"));
        server.answer(API + "marcajes_get", ok("[]"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(activity, R.id.textLastMarkingInfo).equals(activity.getString(R.string.nomarkings)));
        assertEquals(7, new JSONObject(server.lastBody(API + "marcajes_remove")).getInt("idMarcaje"));
    }

    /**
     * Entries at 08:00 and 09:00 and an exit at 17:00 on the 1st of this month, and an exit two days
     * before, from the two lists that the server keeps.
     */
    ActivityMenuTime openList() throws Exception {
        // The 1st of the current month at 09:00. Seconds and milliseconds are left as they are,
        // which the minute-level formatting hides. exit is 8 hours later, 17:00.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        first.set(Calendar.HOUR_OF_DAY, 9);
        first.set(Calendar.MINUTE, 0);
        Date entry = first.getTime();
        Date exit = new Date(entry.getTime() + 8 * HOUR);
        ActivityMenuTime activity = openMenu("");
        // The answers are swapped after openMenu, so only the list request sees them. The history
        // list adds an exit 48 hours before the entry, so in the previous month, and an entry at
        // 08:00 on the 1st.
        server.answer(API + "marcajes_get", ok("[" + marking(2, "E", entry, true, 1) + "," + marking(3, "S", exit, false, 0) + "]"));
        server.answer(API + "historico_get", ok("[" + marking(1, "S", new Date(entry.getTime() - 48 * HOUR), true, 0) + ","
                + marking(4, "E", new Date(entry.getTime() - HOUR), true, 0) + "]"));
        activity.findViewById(R.id.buttonListMarkings).performClick();
        waitFor(() -> activity.findViewById(R.id.LinearLayoutList).getVisibility() == View.VISIBLE);
        return activity;
    }

    static String[] row(ListView list, int position) {
        // Each list row is an array of label, date and reason.
        return (String[]) list.getAdapter().getItem(position);
    }

    @Test
    public void markingsListMergesBothListsNewestFirst() throws Exception {
        ActivityMenuTime activity = openList();
        ListView list = activity.findViewById(R.id.listViewList);
        // One header row ("Fichaje") plus the four markings from both lists, newest first. That is
        // 17:00 exit, 09:00 entry, 08:00 entry, then the older exit.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Fichaje", row(list, 0)[0]);
        assertEquals("Salida", row(list, 1)[0]);
        assertArrayEquals(new String[]{"Entrada", row(list, 2)[1], "Médico"}, row(list, 2));
        assertTrue(row(list, 2)[1].endsWith(" 09:00"));
        assertTrue(row(list, 3)[1].endsWith(" 08:00"));
        // A marking with reason 0 has a null reason in its row, which the row view shows as an
        // empty string.
        assertNull(row(list, 3)[2]);
        assertEquals("", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.textView3)).getText().toString());
        assertEquals("Salida", row(list, 4)[0]);
    }

    @Test
    public void markingsListOfOneMarkingIsShown() throws Exception {
        Date entry = new Date(System.currentTimeMillis() - HOUR);
        ActivityMenuTime activity = openMenu(marking(1, "E", entry, false, 0));
        server.answer(API + "historico_get", ok("[]"));
        activity.findViewById(R.id.buttonListMarkings).performClick();
        waitFor(() -> activity.findViewById(R.id.LinearLayoutList).getVisibility() == View.VISIBLE);
        ListView list = activity.findViewById(R.id.listViewList);
        // With an empty history the list still shows the header plus the single marking.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Entrada", row(list, 1)[0]);
    }

    @Test
    public void monthHistoryComparesWorkedTimeWithTheSchedule() throws Exception {
        ActivityMenuTime activity = openList();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        // Converts Calendar's Sunday=1…Saturday=7 into the schedule's Monday=1…Sunday=7. For
        // example, a 1st that falls on Wednesday (DAY_OF_WEEK 4) gives 3.
        int weekday = first.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : first.get(Calendar.DAY_OF_WEEK) - 1;
        int sameWeekdays = 0;
        // Counts the days of this month that share the 1st's weekday, which is 4 or 5. Each of
        // them is scheduled for 8 hours.
        for (Calendar day = (Calendar) first.clone(); day.get(Calendar.MONTH) == first.get(Calendar.MONTH); day.add(Calendar.DATE, 1)) {
            if (day.get(Calendar.DAY_OF_WEEK) == first.get(Calendar.DAY_OF_WEEK)) sameWeekdays++;
        }
        server.answer(API + "horarios_get", ok("[{\"dia_semana\":" + weekday + ",\"tipo\":\"E\",\"hora\":\"09:00\"},"
                + "{\"dia_semana\":" + weekday + ",\"tipo\":\"S\",\"hora\":\"17:00\"}]"));
        activity.findViewById(R.id.buttonListHistorico).performClick();
        ListView list = activity.findViewById(R.id.listViewList);
        // Rows are the header, a total row, then one row per day of the month, so a 30-day month
        // gives 32.
        waitFor(() -> list.getAdapter().getCount() == first.getActualMaximum(Calendar.DATE) + 2);

        String[] day1 = row(list, 2);
        assertTrue(day1[0].startsWith(new SimpleDateFormat("dd-MM-yyyy").format(first.getTime()) + " "));
        // Day 1 worked 09:00–17:00 against the scheduled 09:00–17:00, so the difference is +0.00h.
        // Day 2 is unscheduled and unworked.
        assertEquals("+0.00h", day1[1]);
        assertEquals("08:00 / 08:00", day1[2]);
        assertEquals("00:00 / 00:00", row(list, 3)[2]);
        String[] total = row(list, 1);
        // Only day 1 was worked, so the total misses 8 hours on each other matching day. With 5
        // matching days that is "-32.00h" and "08:00 / 40:00". String.format uses the default
        // locale, like the app's text.
        assertEquals(String.format("%.2f", -8.0 * (sameWeekdays - 1)) + "h", total[1]);
        assertEquals("08:00 / " + (8 * sameWeekdays) + ":00", total[2]);
    }

    /**
     * In Spain, where the app is used, weeks start on Monday.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "es-rES")
    public void remindersAreSetAfterTheNextSlotsAndCancelled() throws Exception {
        Date lastEntry = new Date(System.currentTimeMillis() - HOUR);
        // The last marking is an entry, so the first reminder follows the 17:00 exit slot, and
        // later ones alternate with the 09:00 entries.
        ActivityMenuTime activity = openMenu(marking(1, "E", lastEntry, false, 0));
        StringBuilder schedule = new StringBuilder();
        for (int d = 1; d <= 7; d++) {
            schedule.append(d > 1 ? "," : "").append("{\"dia_semana\":").append(d).append(",\"tipo\":\"E\",\"hora\":\"09:00\"},")
                    .append("{\"dia_semana\":").append(d).append(",\"tipo\":\"S\",\"hora\":\"17:00\"}");
        }
        server.answer(API + "horarios_get", ok("[" + schedule + "]"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ComponentName boot = new ComponentName(app, BootReceiver.class);

        // Reminders start switched on, so the first click switches them off. It stores alarmActive
        // false, zeroes alarm0 and disables the BootReceiver.
        activity.findViewById(R.id.imageButtonAlarm).performClick();
        assertEquals(activity.getString(R.string.alarmsystemoff), popupMessage());
        assertFalse(prefs().getBoolean("alarmActive", true));
        assertEquals(0, prefs().getLong("alarm0", -1));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        clickAndWait(activity, R.id.imageButtonAlarm);
        // Switching on schedules five alarms, stored as alarm0…alarm4. Each is later than the one
        // before, ten minutes past its slot, at 17:10, 09:10, 17:10 and so on.
        assertEquals(5, alarms.getScheduledAlarms().size());
        Calendar previous = Calendar.getInstance();
        previous.setTime(lastEntry);
        for (int i = 0; i < 5; i++) {
            Calendar alarm = Calendar.getInstance();
            alarm.setTimeInMillis(prefs().getLong("alarm" + i, 0));
            assertTrue(alarm.after(previous));
            assertEquals(10, alarm.get(Calendar.MINUTE));
            assertEquals(i % 2 == 0 ? 17 : 9, alarm.get(Calendar.HOUR_OF_DAY));
            previous = alarm;
        }
        // The BootReceiver is enabled only while reminders are on, so saved alarms can be set
        // again after a restart.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        activity.findViewById(R.id.imageButtonAlarm).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "es-rES")
    public void remindersCanBeSwitchedOnBeforeTheFirstMarking() throws Exception {
        // With no marking at all and only 09:00 entry slots, switching off then on must still give
        // five future alarms.
        ActivityMenuTime activity = openMenu("");
        StringBuilder schedule = new StringBuilder();
        for (int d = 1; d <= 7; d++) {
            schedule.append(d > 1 ? "," : "").append("{\"dia_semana\":").append(d).append(",\"tipo\":\"E\",\"hora\":\"09:00\"}");
        }
        server.answer(API + "horarios_get", ok("[" + schedule + "]"));
        activity.findViewById(R.id.imageButtonAlarm).performClick();
        clickAndWait(activity, R.id.imageButtonAlarm);
        assertEquals(5, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        for (int i = 0; i < 5; i++) {
            assertTrue(prefs().getLong("alarm" + i, 0) > System.currentTimeMillis());
        }
    }

    @Test
    public void savedRemindersAreSetAgainAfterBootAndRing() {
        long future = System.currentTimeMillis() + HOUR;
        // Of the saved times, only alarm1 is in the future. The centre string "name@#@url@#@code"
        // whose code equals appQR supplies the app name "Mi empresa".
        prefs().edit().putLong("alarm0", System.currentTimeMillis() - HOUR).putLong("alarm1", future).putLong("alarm2", 0)
                .putString("appQR", "C1").putStringSet("appNameURLQRSet", java.util.Set.of("Mi empresa@#@E1@#@C1")).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The past alarm0 and the zero alarm2 are skipped. The one alarm keeps request code 1, the
        // index of its preference key.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(future, alarm.getTriggerAtMs());
        assertEquals(1, shadowOf(alarm.operation).getRequestCode());
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Mi empresa", ring.getStringExtra("appName"));
        assertEquals(future, ring.getLongExtra("alarm", 0));

        // The saved intent, handed back to AlarmReceiver, posts a notification titled with the
        // centre name that opens MainActivity.
        new AlarmReceiver().onReceive(app, ring);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Mi empresa", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.alarmreminder), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void endedSessionReturnsToLogin() throws Exception {
        ActivityMenuTime activity = openMenu("");
        fix();
        // A 403 envelope must end the session: login is started, this activity finishes, and the
        // sessionexpired popup is shown.
        server.answer(API + "marcajes_add", "{\"code\":403,\"error\":true}");
        activity.findViewById(R.id.buttonEntrada).performClick();
        // nextStarted skips any other started activities until ActivityLogin appears.
        nextStarted(activity, ActivityLogin.class);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.errorsessionexpired), popupMessage());
    }

    @Test
    public void expiredTokenOnResumeReturnsToLogin() throws Exception {
        // With the token one second past expiry, the activity sends the user to login during
        // setup, before any request is answered.
        appDelegate.token_api_timeout = System.currentTimeMillis() / 1000 - 1;
        ActivityMenuTime activity = Robolectric.buildActivity(ActivityMenuTime.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ActivityLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
