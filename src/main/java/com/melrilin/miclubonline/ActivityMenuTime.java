/*
 * Runs a time-clock screen where the user records entries ("E") and exits ("S"), optionally with a
 * reason or a corrected date, edits or deletes the latest marking, lists recent markings, views a
 * monthly worked-versus-scheduled summary and toggles reminder alarms. SetHidden shows one of
 * three panels or the loader at a time. Every server call is a JSON POST through the shared Volley
 * queue, answered in onResponse under its request name, which updates state and often chains the
 * next call: motivos_get then marcajes_get at startup, marcajes_get then historico_get for the
 * list, horarios_get after a new marking. Adding or editing needs a location fix under five
 * minutes old.
 */
package com.melrilin.miclubonline;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melrilin.miclubonline.gpatime.AlarmReceiver;
import com.melrilin.miclubonline.gpatime.BootReceiver;
import com.melrilin.miclubonline.gpatime.Horario;
import com.melrilin.miclubonline.gpatime.Marcaje;
import com.melrilin.miclubonline.gpatime.MarkingListAdapter;
import com.melrilin.miclubonline.gpatime.Motivo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives server replies through onResponse and onErrorResponse, the map through onMapReady and
 * location fixes through onLocationChanged; all of these update the same fields that the button
 * handlers read.
 */
public class ActivityMenuTime extends Activity implements CustomJSONListener, OnMapReadyCallback, GPALocationListener {
    /* URL */
    String sURLGPATime = "https://api.clockin.example/api/v1/";

    /* VARIABLES */
    AppDelegate appDelegate;
    /**
     * Shared request queue taken from AppDelegate; onStop and onDestroy call cancelAll on it with
     * the same names this class passes as request types.
     */
    RequestQueue mQueue;
    /**
     * Application context, used for strings, system services and the alarm intents; dialogs and
     * pickers get the Activity itself instead, because they need a window.
     */
    Context context;

    /**
     * Visible only while no location fix is known: SetIconLocalization(true) hides it on each fix,
     * and pause, stop and destroy show it again.
     */
    ImageView imageViewLocalization;

    /* MENU */
    ScrollView ScrollViewOptions;
    LinearLayout LinearLayoutOptions;

    TextView textLastMarkingTitle;
    /**
     * Shows the summary text built by SetTextLastMarcaje.
     */
    TextView textLastMarkingEdit;

    /**
     * The date and time patterns are joined with a space when the insert form is accepted. This
     * gives the "dd-MM-yyyy HH:mm" text that RequestMarcajesAdd and RequestMarcajesEdit parse
     * back, so changing either pattern here breaks that parse.
     */
    String datePickerFormatDate = "dd-MM-yyyy";
    /**
     * Month label of the historic tab; OpenHistoricoTab capitalises its first letter.
     */
    String datePickerFormatListDate = "MMMM yyyy";
    String datePickerFormatTime = "HH:mm";

    ImageButton buttonListMarkings;
    /**
     * Enabled by SetEnabled only when the last marking exists and is not yet downloaded.
     */
    Button buttonLastMarkingEdit;
    /**
     * The plain entry and exit buttons send a marking at once, while the reason variants open the
     * insert form first; SetEnabled lets only the pair opposite to the last marking's type be
     * pressed.
     */
    Button buttonEntrada;
    Button buttonSalida;
    Button buttonEntradaMotivo;
    Button buttonSalidaMotivo;
    /**
     * Opens the form in "new" mode, where date, time and type can all be chosen.
     */
    Button buttonForgotMarking;
    /**
     * Toggles bAlarmActive; its icon mirrors the stored flag.
     */
    ImageButton imageButtonAlarm;
    TextView textHourDate;
    /**
     * Refreshed once a second by runnableTimer.
     */
    TextView textHourHour;

    /**
     * Stored in shared preferences under "alarmActive", defaulting to true; when it is false, a
     * successful marking skips rescheduling alarms.
     */
    Boolean bAlarmActive;
    /**
     * Set only when the user switches alarms on, so the next horarios_get reply vibrates once as
     * confirmation and then clears it; rescheduling after a marking stays silent.
     */
    Boolean bAlarmActiveButtonPressed;

    ////// INSERT MARCAJE //////
    ScrollView ScrollViewInsert;
    LinearLayout LinearLayoutInsert;
    TextView textInsertTitleType;
    TextView textInsertTitle;
    /**
     * Needs its lifecycle calls forwarded, which onCreate, onStart, onResume, onPause, onStop,
     * onDestroy and onLowMemory all do.
     */
    MapView mapView;
    /**
     * Entry/exit choice: position 0 is "Entrada" (sent as E), position 1 is "Salida" (sent as S).
     */
    Spinner spinnerInsertType;
    TextView textDate;
    TextView textTime;
    /**
     * Its positions line up with arrayMotivosIDs.
     */
    Spinner spinnerInsertMotive;
    Button buttonInsertAccept;
    Button buttonInsertCancel;
    /**
     * Visible only in "edit" mode.
     */
    Button buttonInsertDelete;

    /**
     * Date and time chosen on the insert form. OpenMarcajeScreen resets it and the picker
     * listeners update it field by field, but the request is built from the texts those listeners
     * write, not from this calendar.
     */
    Calendar myCalendar;

    /**
     * Camera target used by onMapReady before any location fix exists.
     */
    private static final LatLng CENTRO = new LatLng(40.416775, -3.703790);
    /**
     * Null until onMapReady runs.
     */
    GoogleMap googleMap;
    /**
     * Created on the first SetMapWithLocation call with a location and moved afterwards, so the
     * map shows a single marker.
     */
    Marker markerGoogleMap;
    /**
     * Last fix from onLocationChanged. Its getTime stamp is compared with now so that add and edit
     * requests are refused when the fix is over five minutes old.
     */
    Location prevLocation;

    /////// LIST /////////
    LinearLayout LinearLayoutList;
    /**
     * Tapping the title returns to the menu, as do the back arrow button and the device back
     * button.
     */
    TextView textListTitle;
    Button buttonListBack;
    Button buttonListMarcajes;
    Button buttonListHistorico;
    ImageButton buttonListLeft;
    TextView textListDate;
    ImageButton buttonListRight;
    /**
     * Shows either the markings adapter or the historic adapter, whichever reply arrived last.
     */
    ListView listViewList;
    /**
     * Month shown by the historic tab. The arrow buttons move it by one month, and the reply
     * handler works on a clone, so the handler never shifts it.
     */
    Calendar myCalendarDateList;

    /////// LOADER /////////
    ProgressBar loader;

    /**
     * All reasons from motivos_get, refilled in place on each successful reply; null until the
     * first successful reply.
     */
    List<Motivo> listMotivos;
    /**
     * Reasons offered by the open form, filtered by OpenMarcajeScreen; slot 0 is always null and
     * shows as "none".
     */
    List<Motivo> listMotivosSpinnerCurrent;
    /**
     * Reason id for each spinner position, with 0 for the "none" slot. It is rebuilt together with
     * the spinner adapter, so both keep the same length.
     */
    int[] arrayMotivosIDs;
    /**
     * Latest marking, or null when the user has none. It is set from marcajes_get (onlyLast),
     * marcajes_add and marcajes_edit, and read by SetEnabled, the form and the alarm scheduling.
     */
    Marcaje lastMarcaje = null;
    /**
     * Form mode: "" for the direct buttons, "E" or "S" for a marking with a reason, "new" for a
     * forgotten marking and "edit" for the last marking. Accept, delete and RequestMarcajesAdd
     * branch on it.
     */
    String tipoCurrentNuevoMarcaje;
    /**
     * Type sent when the type spinner is disabled: the mode itself for "E" or "S", the last
     * marking's type for "edit", and the opposite of it for "new".
     */
    String tipoCurrentNuevoMarcajeModificado;
    /**
     * Keeps StartRequests from starting a second chain. It is cleared when motivos_get replies, on
     * any error reply, and by onResume just before a restart.
     */
    Boolean bStartRequestInProgress = false;
    /**
     * Records which marcajes_get variant is in flight, because the reply does not say. It is set
     * before the request is enqueued and read in onResponse.
     */
    boolean bMarcajesGetOnlyLast;

    /**
     * Panel codes for SetHidden; only the panel whose code is passed becomes visible.
     */
    int SHOW_OPTIONS = 0;
    int SHOW_INSERT = 1;
    int SHOW_LIST = 2;
    int SHOW_LOADER = 3;

    /**
     * Finds every view, wires the handlers, starts the clock, hooks up the map and location
     * updates, and finally runs StartRequests, which leaves the loader showing until the last
     * marking arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_time);

        context = getApplicationContext();

        /*INITS*/
        appDelegate = AppDelegate.getInstance(context);
        // Must be assigned before any Request* call below, since all of them enqueue on it.
        mQueue = appDelegate.getRequestQueue();

        // Prepares sharedPref and editor, which the alarm toggle and SetAlarm use.
        appDelegate.InitializeSharedPref();
        appDelegate.InitializeDrawer(this);
        appDelegate.RefreshDrawer(appDelegate.refreshTextCodeQR);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        imageViewLocalization = findViewById(R.id.imageViewLocalization);

        //// MENU ////
        ScrollViewOptions = findViewById(R.id.ScrollViewOptions);
        LinearLayoutOptions = findViewById(R.id.LinearLayoutOptions);

        textLastMarkingTitle = findViewById(R.id.textLastMarkingTitle);
        textLastMarkingEdit = findViewById(R.id.textLastMarkingInfo);
        buttonListMarkings = findViewById(R.id.buttonListMarkings);
        buttonLastMarkingEdit = findViewById(R.id.buttonLastMarkingEdit);
        buttonEntrada = findViewById(R.id.buttonEntrada);
        buttonSalida = findViewById(R.id.buttonSalida);
        buttonEntradaMotivo = findViewById(R.id.buttonEntradaMotivo);
        buttonSalidaMotivo = findViewById(R.id.buttonSalidaMotivo);
        buttonForgotMarking = findViewById(R.id.buttonForgotMarking);
        imageButtonAlarm = findViewById(R.id.imageButtonAlarm);

        textHourDate = findViewById(R.id.textHourDate);
        textHourHour = findViewById(R.id.textHourHour);

        // Starts with the "location off" icon shown until the first fix arrives.
        SetIconLocalization(false);

        buttonListMarkings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenMarcajesTab();
            }
        });

        buttonLastMarkingEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Edits the last marking; "C" is the tipo2 value used to filter reasons on this
                // form, while the other forms pass "M".
                OpenMarcajeScreen("edit", "C", buttonLastMarkingEdit.getText().toString());
            }
        });

        buttonEntrada.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears any mode left by a form, so no "forgot" flag is sent. The empty reason
                // and date skip the date check and are sent as empty strings.
                tipoCurrentNuevoMarcaje = "";
                RequestMarcajesAdd("E", "","");
            }
        });

        buttonSalida.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tipoCurrentNuevoMarcaje = "";
                RequestMarcajesAdd("S", "","");
            }
        });

        buttonEntradaMotivo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the form in mode "E": date and time are locked to now, and only the reason
                // is chosen.
                OpenMarcajeScreen("E", "M", buttonEntradaMotivo.getText().toString());
            }
        });

        buttonSalidaMotivo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenMarcajeScreen("S", "M", buttonSalidaMotivo.getText().toString());
            }
        });

        buttonForgotMarking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Forgotten marking: OpenMarcajeScreen picks the type opposite to the last marking
                // and unlocks date, time and type.
                OpenMarcajeScreen("new", "M", buttonForgotMarking.getText().toString());
            }
        });

        // Switching on shows the loader and fetches schedules, so the reply sets new alarms.
        // Switching off cancels the five alarm slots at once and only informs the user. The flag
        // is stored right away in either case, even if the schedule request later fails.
        bAlarmActiveButtonPressed = false;
        bAlarmActive = appDelegate.sharedPref.getBoolean("alarmActive", true);
        imageButtonAlarm.setImageResource(bAlarmActive ? R.drawable.alarm_on : R.drawable.alarm_off);
        imageButtonAlarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bAlarmActive = !bAlarmActive;
                if (bAlarmActive) {
                    bAlarmActiveButtonPressed = true;
                    RequestHorariosGet();
                    SetHidden(SHOW_LOADER, "");
                }
                else {
                    CancelAllAlarms();
                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(ActivityMenuTime.this, getString(R.string.alarmsystem), getString(R.string.alarmsystemoff), 0, getString(R.string.ok));
                }

                appDelegate.editor.putBoolean("alarmActive", bAlarmActive);
                appDelegate.editor.apply();

                imageButtonAlarm.setImageResource(bAlarmActive ? R.drawable.alarm_on : R.drawable.alarm_off);
            }
        });

        // Today's weekday name and date in the device locale, with the first letter capitalised
        // because some locales give weekday names in lowercase.
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE " + datePickerFormatDate);
        String sDate = sdfDate.format(new Date());
        sDate = sDate.substring(0, 1).toUpperCase() + sDate.substring(1);
        textHourDate.setText(sDate);

        // Ticks on the main thread and re-posts itself every 1000 ms; onPause removes it and
        // onResume posts it again.
        handlerTimer = new Handler(getMainLooper());
        runnableTimer = new Runnable() {
            @Override
            public void run() {
                String sHour = new SimpleDateFormat(datePickerFormatTime).format(new Date());
                textHourHour.setText(sHour);

                handlerTimer.postDelayed(this, 1000);
            }
        };

        // First tick comes after 10 ms, so the hour appears almost at once.
        handlerTimer.postDelayed(runnableTimer, 10);

        //// INSERT MARCAJE ////
        ScrollViewInsert = findViewById(R.id.ScrollViewInsert);
        LinearLayoutInsert = findViewById(R.id.LinearLayoutInsert);

        textInsertTitleType = findViewById(R.id.textInsertTitleType);
        textInsertTitle = findViewById(R.id.textInsertTitle);
        mapView = findViewById(R.id.mapView);
        spinnerInsertType = findViewById(R.id.spinnerInsertType);
        textDate = findViewById(R.id.textDate);
        textTime = findViewById(R.id.textTime);
        spinnerInsertMotive = findViewById(R.id.spinnerInsertMotive);
        buttonInsertAccept = findViewById(R.id.buttonInsertAccept);
        buttonInsertCancel = findViewById(R.id.buttonInsertCancel);
        buttonInsertDelete = findViewById(R.id.buttonInsertDelete);

        loader = findViewById(R.id.loader);

        myCalendar = Calendar.getInstance();
        // Copies the picked date into myCalendar and into the date text; on accept it is the text,
        // not the calendar, that is sent.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat(datePickerFormatDate);
                textDate.setText(sdf.format(myCalendar.getTime()));
            }
        };

        // Does the same for the picked hour and minute, shown in 24-hour HH:mm.
        final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                myCalendar.set(Calendar.HOUR_OF_DAY, hour);
                myCalendar.set(Calendar.MINUTE, min);
                SimpleDateFormat sdf = new SimpleDateFormat(datePickerFormatTime);
                textTime.setText(sdf.format(myCalendar.getTime()));
            }
        };

        // Reacts only while the text is enabled, that is in "new" and "edit" modes.
        textDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityMenuTime.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // Future days cannot be picked, but a later hour today can; RequestMarcajesAdd and
                // RequestMarcajesEdit reject that with the errordate message.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });

        textTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a 24-hour picker at the calendar's current hour and minute.
                new TimePickerDialog(ActivityMenuTime.this, time, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show();
            }
        });

        // The MapView needs onCreate forwarded before use; the map itself arrives later in
        // onMapReady.
        mapView.onCreate(null);
        mapView.getMapAsync(this);

        buttonInsertAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Maps the spinner position to a reason id and sends it as text. "none" sends "0",
                // and an out-of-range position sends "". Example: position 2 sends the text of
                // arrayMotivosIDs[2].
                int iMotive = spinnerInsertMotive.getSelectedItemPosition();
                String sMotive = "";
                if (iMotive >= 0 && iMotive < arrayMotivosIDs.length) {
                    sMotive += arrayMotivosIDs[iMotive];
                }

                // The type spinner is enabled only in "new" mode; otherwise the type fixed by
                // OpenMarcajeScreen is used.
                String tipo = tipoCurrentNuevoMarcajeModificado;
                if (spinnerInsertType.isEnabled()) {
                    int iTipo = spinnerInsertType.getSelectedItemPosition();
                    tipo = (iTipo == 0) ? "E" : "S";
                }

                // Date and time are sent only when the date text is enabled, in "new" and "edit"
                // modes; joined, they read like "dd-MM-yyyy 08:30". The locked "E" and "S" forms
                // send an empty string.
                String sForgotMarkingDate = "";
                if (textDate.isEnabled()) {
                    sForgotMarkingDate = textDate.getText().toString() + " " + textTime.getText().toString();
                }

                // Edit dereferences lastMarcaje; the form reaches "edit" mode only through the
                // edit button, which SetEnabled enables only when lastMarcaje is non-null.
                if (tipoCurrentNuevoMarcaje.equalsIgnoreCase("edit")) {
                    RequestMarcajesEdit(lastMarcaje.id_marcaje, sMotive, sForgotMarkingDate);
                }
                else {
                    RequestMarcajesAdd(tipo, sMotive, sForgotMarkingDate);
                }
            }
        });

        buttonInsertCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetHidden(SHOW_OPTIONS, "");
            }
        });

        // Tapping the form title also closes the form without saving.
        textInsertTitleType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetHidden(SHOW_OPTIONS, "");
            }
        });

        // Asks for confirmation before deleting lastMarcaje; this button is shown only in "edit"
        // mode.
        buttonInsertDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = context.getString(R.string.deletemarking);
                String message = context.getString(R.string.deletemarkingmessage);
                String textAccept = context.getString(R.string.accept);
                String textCancel = context.getString(R.string.cancel);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMenuTime.this);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setPositiveButton(textAccept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RequestMarcajesDelete(lastMarcaje.id_marcaje);
                    }
                });

                alertDialog.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();
            }
        });

        ////// LIST //////
        LinearLayoutList = findViewById(R.id.LinearLayoutList);
        textListTitle = findViewById(R.id.textListTitle);
        buttonListMarcajes = findViewById(R.id.buttonListMarcajes);
        buttonListHistorico = findViewById(R.id.buttonListHistorico);
        buttonListBack = findViewById(R.id.buttonListBack);
        buttonListLeft = findViewById(R.id.buttonListLeft);
        textListDate = findViewById(R.id.textListDate);
        buttonListRight = findViewById(R.id.buttonListRight);
        listViewList = findViewById(R.id.listViewList);

        myCalendarDateList = Calendar.getInstance();

        textListTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetHidden(SHOW_OPTIONS, "");
            }
        });

        // Reloads the list each time the tab is tapped.
        buttonListMarcajes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenMarcajesTab();
            }
        });

        // Starts hidden; its handler fetches the schedule and shows the loader until the historic
        // reply arrives.
        buttonListHistorico.setVisibility(View.GONE);
        buttonListHistorico.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                OpenHistoricoTab();
                SetHidden(SHOW_LOADER, "");
            }
        });

        buttonListBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetHidden(SHOW_OPTIONS, "");
            }
        });

        // Moves the viewed month back by one and recomputes. Unlike the tab button it does not
        // show the loader, so the old list stays visible while the reply is pending.
        buttonListLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myCalendarDateList.add(Calendar.MONTH, -1);
                OpenHistoricoTab();
            }
        });

        buttonListRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myCalendarDateList.add(Calendar.MONTH, 1);
                OpenHistoricoTab();
            }
        });

        // Fixes arrive in onLocationChanged about every 20 s, or every 5 s at the fastest. The
        // delegate is stored on AppDelegate, replacing any previous one.
        appDelegate.locationDelegate = new LocationDelegate(appDelegate, this);
        appDelegate.locationDelegate.lInterval = 20 * 1000;
        appDelegate.locationDelegate.lFastestInterval = 5 * 1000;

        // Kicks off motivos_get, whose reply chains the last-marking request.
        StartRequests();
    }

    /**
     * Starts the startup chain unless one is already running: reasons first, then the last
     * marking, requested from the reasons reply. All action buttons stay disabled and the loader
     * stays shown until that second reply calls SetTextLastMarcaje.
     */
    void StartRequests() {
        if (!bStartRequestInProgress) {
            Log.d("StartRequests", "StartRequests");
            bStartRequestInProgress = true;
            RequestMotivosGet();

            SetEnabled("");
            SetHidden(SHOW_LOADER, "");
        }
    }

    /**
     * Allows only the action that follows the last marking: "E" enables the exit buttons, "S" the
     * entry buttons, and any other value disables them all. Example: tipo "E" gives enabled true
     * and enabled2 false, so Salida and its reason variant are on and Entrada is off. A forgotten
     * marking is allowed once the type is known.
     */
    void SetEnabled(String tipo) {
        Boolean enabled = tipo.equalsIgnoreCase("E");
        Boolean enabled2 = tipo.equalsIgnoreCase("S");

        // Editing also needs a last marking whose descargado flag is false.
        buttonLastMarkingEdit.setEnabled(lastMarcaje != null && !lastMarcaje.descargado && (enabled || enabled2));

        buttonEntrada.setEnabled(enabled2);
        buttonSalida.setEnabled(enabled);

        buttonEntradaMotivo.setEnabled(enabled2);
        buttonSalidaMotivo.setEnabled(enabled);

        buttonForgotMarking.setEnabled(enabled || enabled2);
    }

    /**
     * Shows the panel for iType and hides the rest. A non-empty tipo also becomes the form title,
     * which is how OpenMarcajeScreen passes the pressed button's label; other callers pass "" to
     * keep the current title.
     */
    void SetHidden(int iType, String tipo) {
        int iOption = (iType == SHOW_OPTIONS) ? View.VISIBLE : View.GONE;
        int iInsert = (iType == SHOW_INSERT) ? View.VISIBLE : View.GONE;
        int iList = (iType == SHOW_LIST) ? View.VISIBLE : View.GONE;
        int iLoader = (iType == SHOW_LOADER) ? View.VISIBLE : View.GONE;

        ScrollViewOptions.setVisibility(iOption);
        ScrollViewInsert.setVisibility(iInsert);
        LinearLayoutList.setVisibility(iList);
        loader.setVisibility(iLoader);

        if (tipo != "") {
            textInsertTitleType.setText(tipo);
        }
    }

    /**
     * true means a fix is available and hides the warning icon; false shows the geolocation-off
     * drawable.
     */
    void SetIconLocalization(Boolean bEnable) {
        if (bEnable) {
            imageViewLocalization.setVisibility(View.GONE);
        }
        else {
            imageViewLocalization.setImageResource(R.drawable.geolocalizacion_off);
            imageViewLocalization.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "Enter - <date>" or "Exit - <date>", adds the reason on a second line when there is
     * one, and then enables the buttons for the next action. With no marking it shows nomarkings
     * and passes "S", so only entry is offered.
     */
    void SetTextLastMarcaje() {
        String sText = "";
        if (lastMarcaje != null) {
            sText = (lastMarcaje.tipo.equalsIgnoreCase("E") ? context.getString(R.string.enter) : context.getString(R.string.exit));
            sText += " - " + lastMarcaje.getLastDateString(false);

            Motivo motivoLast = lastMarcaje.getLastMotivo(listMotivos);
            if (motivoLast != null) {
                sText += "\n" + motivoLast.descripcion;
            }

            SetEnabled(lastMarcaje.tipo);
        }
        else {
            sText = context.getString(R.string.nomarkings);
            SetEnabled("S");
        }

        textLastMarkingEdit.setText(sText);
    }

    /**
     * Prepares the insert form for mode tipo ("E", "S", "new" or "edit"), with tipo2 selecting
     * which reasons apply and title shown as the heading, and then switches to it. "edit" needs a
     * non-null lastMarcaje.
     */
    void OpenMarcajeScreen(String tipo, String tipo2, String title) {
        tipoCurrentNuevoMarcaje = tipo;

        String sTipo = tipo;
        if (tipo.equalsIgnoreCase("edit")) {
            sTipo = lastMarcaje.tipo;
        }
        else if (tipo.equalsIgnoreCase("new")) {
            // A forgotten marking takes the type that should follow the last one: after "E" it is
            // "S", and after "S" or with no marking it is "E".
            sTipo = (lastMarcaje != null && lastMarcaje.tipo.equalsIgnoreCase("E")) ? "S" : "E";
        }

        tipoCurrentNuevoMarcajeModificado = sTipo;

        // The list is reused and emptied in place, then starts with a null for the "none" choice.
        if (listMotivosSpinnerCurrent == null) {
            listMotivosSpinnerCurrent = new ArrayList<Motivo>();
        }
        else {
            listMotivosSpinnerCurrent.clear();
        }

        listMotivosSpinnerCurrent.add(null);
        if (listMotivos != null) {
            int iListCount = listMotivos.size();
            Motivo motivo;
            for (int i = 0; i < iListCount; i++) {
                motivo = listMotivos.get(i);
                // A reason matches when each of its tipo and tipo2 is blank or equal, ignoring
                // case, to the form's value. Example: a reason with tipo "S" and a blank tipo2
                // appears on every exit form and never on an entry form.
                if ((motivo.tipo == null || motivo.tipo.isEmpty() || sTipo.equalsIgnoreCase(motivo.tipo)) &&
                        (motivo.tipo2 == null || motivo.tipo2.isEmpty() || tipo2.equalsIgnoreCase(motivo.tipo2))) {
                    listMotivosSpinnerCurrent.add(motivo);
                }
            }
        }

        int iCount = listMotivosSpinnerCurrent.size();
        String[] arrayMotivos = new String[iCount];
        arrayMotivosIDs = new int[iCount];

        // Spinner position to preselect when editing; it stays 0 ("none") when no listed reason
        // matches.
        int id_modificacion = 0;
        Motivo motivo;
        for (int i = 0; i < iCount; i++) {
            motivo = listMotivosSpinnerCurrent.get(i);
            if (motivo == null) {
                arrayMotivos[i] = context.getString(R.string.none);
                arrayMotivosIDs[i] = 0;
                continue;
            }

            arrayMotivos[i] = motivo.descripcion;
            arrayMotivosIDs[i] = motivo.id_motivo;

            if (lastMarcaje != null) {
                // A modification reason above 0 wins; otherwise the original reason is used when
                // it is above 0.
                if ((lastMarcaje.motivo_modificacion > 0 && motivo.id_motivo == lastMarcaje.motivo_modificacion) ||
                        (lastMarcaje.motivo_modificacion <= 0 && lastMarcaje.motivo > 0 && motivo.id_motivo == lastMarcaje.motivo)) {
                    id_modificacion = i;
                }

            }
        }

        ArrayAdapter<String> listInsertMarcajeMotiveAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_adapter, R.id.textView1, arrayMotivos);
        spinnerInsertMotive.setAdapter(listInsertMarcajeMotiveAdapter);

        if (tipoCurrentNuevoMarcaje.equalsIgnoreCase("edit")) {
            spinnerInsertMotive.setSelection(id_modificacion);
        }

        // New markings start at now; edits start at the modification date if set, otherwise at the
        // marking date.
        Date date = new Date();
        if (tipoCurrentNuevoMarcaje.equalsIgnoreCase("edit") && lastMarcaje != null) {
            date = lastMarcaje.fecha_marcaje;
            if (lastMarcaje.fecha_modificacion != null) {
                date = lastMarcaje.fecha_modificacion;
            }
        }

        SimpleDateFormat sdfDate = new SimpleDateFormat(datePickerFormatDate);
        String sDate = sdfDate.format(date.getTime());
        textDate.setText(sDate);

        SimpleDateFormat sdfTime = new SimpleDateFormat(datePickerFormatTime);
        String sTime = sdfTime.format(date.getTime());
        textTime.setText(sTime);

        // The "E" and "S" reason forms stamp the current time, so their date and time texts are
        // disabled, and accept then sends no date.
        Boolean haveDate = tipoCurrentNuevoMarcaje.equalsIgnoreCase("E") || tipoCurrentNuevoMarcaje.equalsIgnoreCase("S");
        textDate.setEnabled(!haveDate);
        textTime.setEnabled(!haveDate);

        // Keeps the pickers opening at the date shown.
        myCalendar.setTimeInMillis(date.getTime());

        // The type can be changed only for a forgotten marking; otherwise the spinner is dimmed to
        // a quarter opacity.
        spinnerInsertType.setEnabled(tipoCurrentNuevoMarcaje.equalsIgnoreCase("new"));
        spinnerInsertType.setAlpha(spinnerInsertType.isEnabled() ? 1f : 0.25f);

        String[] arrayType = {"Entrada", "Salida"};
        ArrayAdapter<String> listInsertMarcajeTypeAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_adapter, R.id.textView1, arrayType) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setPadding(0, 5, 0, 5);
                return view;
            }
        };
        spinnerInsertType.setAdapter(listInsertMarcajeTypeAdapter);
        // Preselects the resolved type: "E" is position 0, anything else position 1.
        spinnerInsertType.setSelection(sTipo.equalsIgnoreCase("E") ? 0 : 1);

        // Centres the map on the latest fix; with no fix yet, the map keeps its last view.
        SetMapWithLocation(prevLocation);

        buttonInsertDelete.setVisibility(tipoCurrentNuevoMarcaje.equalsIgnoreCase("edit") ? View.VISIBLE : View.GONE);

        SetHidden(SHOW_INSERT, title);
    }

    /**
     * Requests the full markings list and shows the loader; the marcajes_get reply chains
     * historico_get, whose reply fills and shows the list. Month navigation is hidden, and the
     * lower alpha marks this tab as the selected one.
     */
    void OpenMarcajesTab() {
        RequestMarcajesGet(false);

        textListDate.setVisibility(View.GONE);
        buttonListLeft.setVisibility(View.GONE);
        buttonListRight.setVisibility(View.GONE);

        SetHidden(SHOW_LOADER, "");

        buttonListMarcajes.setAlpha(0.5f);
        buttonListHistorico.setAlpha(1.0f);
    }

    /**
     * Requests schedules under the name horarios_historico_get and labels the viewed month. The
     * reply reads arrayMarcajes_marcajes_get, so a markings-tab load must have completed first.
     * Showing the loader is left to the callers.
     */
    void OpenHistoricoTab() {
        RequestHistoricoHorariosGet();

        textListDate.setVisibility(View.VISIBLE);
        buttonListLeft.setVisibility(View.VISIBLE);
        buttonListRight.setVisibility(View.VISIBLE);

        SimpleDateFormat sdfListDate = new SimpleDateFormat(datePickerFormatListDate);
        String sListDate = sdfListDate.format(myCalendarDateList.getTime());
        // Capitalises the month name, which some locales give in lowercase.
        sListDate = sListDate.substring(0, 1).toUpperCase() + sListDate.substring(1);
        textListDate.setText(sListDate);

        buttonListMarcajes.setAlpha(1.0f);
        buttonListHistorico.setAlpha(0.5f);
    }

    /**
     * Posts marcajes_get. With onlyLast true the body also carries onlyLast "S" and the reply is
     * treated as the latest marking; otherwise it is the full list to merge.
     */
    void RequestMarcajesGet(boolean onlyLast) {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token_api", appDelegate.token_api);
            // Set before enqueueing because the reply handler branches on it; a second call made
            // before the reply overwrites it.
            bMarcajesGetOnlyLast = onlyLast;
            if (onlyLast) {
                jsonBody.put("onlyLast", "S");
            }

            CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "marcajes_get", jsonBody,
                    this, "marcajes_get");
            mQueue.add(sr);
        } catch (JSONException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
        }
    }

    /**
     * Second half of the markings list: called only from a full marcajes_get reply, whose markings
     * are already stored in arrayMarcajes_marcajes_get.
     */
    void RequestHistoricoGet() {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token_api", appDelegate.token_api);

            CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "historico_get", jsonBody,
                    this, "historico_get");
            mQueue.add(sr);
        } catch (JSONException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
        }
    }

    /**
     * Validates and posts a new marking of type tipo ("E" or "S"). sMotive is a reason id as text,
     * or empty; sForgotMarkingDate is "dd-MM-yyyy HH:mm", or empty for now. Location and date
     * errors show a popup and leave the current panel as it is.
     */
    void RequestMarcajesAdd(String tipo, String sMotive, String sForgotMarkingDate) {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            // A fix is stale after 5*60*1000 = 300000 ms. Example: for a fix stamped at T and now
            // at T+301000 ms, T+300000 < T+301000, so the marking is refused. Switched-off
            // location services are refused too.
            if (prevLocation == null || prevLocation.getTime() + (5 * 60 * 1000) < Calendar.getInstance().getTimeInMillis() ||
                    !appDelegate.locationDelegate.isLocationEnabled()) {
                message = context.getString(R.string.errorlocation);
                appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
                return;
            }

            Boolean bError = false;

            // Only an explicit date is checked, and a parsed time later than now, even by one
            // minute, is refused. Text that cannot be parsed throws ParseException and shows the
            // generic error.
            if (!sForgotMarkingDate.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                Date date1 = format.parse(sForgotMarkingDate);
                Date date2 = new Date();

                if (date1.compareTo(date2) > 0) {
                    message = context.getString(R.string.errordate);
                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
                    bError = true;
                }

            }

            if (!bError) {
                jsonBody.put("token_api", appDelegate.token_api);
                jsonBody.put("tipo", tipo);
                // Sent as "latitude,longitude" from the last fix.
                jsonBody.put("ubicacion", prevLocation.getLatitude() + "," + prevLocation.getLongitude());

                jsonBody.put("motivo", sMotive);
                jsonBody.put("fecha", sForgotMarkingDate);

                // Marked as forgotten only in "new" mode.
                if (tipoCurrentNuevoMarcaje != null && tipoCurrentNuevoMarcaje != "" && tipoCurrentNuevoMarcaje.equalsIgnoreCase("new")) {
                    jsonBody.put("forgot", "S");
                }

                CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "marcajes_add", jsonBody,
                        this, "marcajes_add");
                mQueue.add(sr);

                // The loader stays until onResponse or onErrorResponse switches panels.
                SetHidden(SHOW_LOADER, "");
            }
        } catch (JSONException | ParseException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
        }
    }

    /**
     * Applies the same location and date checks as RequestMarcajesAdd, then posts the new reason
     * and date for marking id_marcaje. From the edit form the date text is enabled, so
     * sModificationMarkingDate is filled there.
     */
    void RequestMarcajesEdit(int id_marcaje, String sMotive, String sModificationMarkingDate) {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            if (prevLocation == null || prevLocation.getTime() + (5 * 60 * 1000) < Calendar.getInstance().getTimeInMillis() ||
                    !appDelegate.locationDelegate.isLocationEnabled()) {
                message = context.getString(R.string.errorlocation);
                appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
                return;
            }

            Boolean bError = false;

            if (!sModificationMarkingDate.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                Date date1 = format.parse(sModificationMarkingDate);
                Date date2 = new Date();

                if (date1.compareTo(date2) > 0) {
                    message = context.getString(R.string.errordate);
                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
                    bError = true;
                }
            }

            if (!bError) {
                jsonBody.put("token_api", appDelegate.token_api);

                jsonBody.put("idMarcaje", id_marcaje);
                jsonBody.put("ubicacion", prevLocation.getLatitude() + "," + prevLocation.getLongitude());
                jsonBody.put("motivo", sMotive);
                jsonBody.put("fecha", sModificationMarkingDate);

                CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "marcajes_edit", jsonBody,
                        this, "marcajes_edit");
                mQueue.add(sr);

                SetHidden(SHOW_LOADER, "");
            }
        } catch (JSONException | ParseException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, title, message, 0, textOk);
        }
    }

    /**
     * Posts the delete without any location check; the reply then reloads the last marking.
     */
    void RequestMarcajesDelete(int id_marcaje) {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token_api", appDelegate.token_api);
            jsonBody.put("idMarcaje", id_marcaje);

            CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "marcajes_remove", jsonBody,
                    this, "marcajes_remove");
            mQueue.add(sr);

            SetHidden(SHOW_LOADER, "");
        } catch (JSONException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
        }
    }

    /**
     * Start of the startup chain; its reply, unless it is a 403 or malformed, calls
     * RequestMarcajesGet(true) even when it reports a failure.
     */
    void RequestMotivosGet() {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token_api", appDelegate.token_api);

            CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "motivos_get", jsonBody,
                    this, "motivos_get");
            mQueue.add(sr);
        } catch (JSONException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
        }
    }

    /**
     * Fetches the weekly schedule; the reply sets up to five alarms counted from the last marking.
     */
    void RequestHorariosGet() {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token_api", appDelegate.token_api);

            CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "horarios_get", jsonBody,
                    this, "horarios_get");
            mQueue.add(sr);
        } catch (JSONException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
        }
    }

    /**
     * Uses the same endpoint as RequestHorariosGet, but the different request name sends the reply
     * to the monthly-summary branch of onResponse instead of alarm scheduling.
     */
    void RequestHistoricoHorariosGet() {
        String title = context.getString(R.string.error);
        String message = context.getString(R.string.errorunexpected);
        String textOk = context.getString(R.string.ok);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token_api", appDelegate.token_api);

            CustomJSONObjectRequest sr = new CustomJSONObjectRequest(Request.Method.POST, sURLGPATime + "horarios_get", jsonBody,
                    this, "horarios_historico_get");
            mQueue.add(sr);
        } catch (JSONException e) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
        }
    }

    /**
     * Single handler for every request, chosen by sTypeRequest. Replies carry code, error and
     * data: 403 ends the session and returns to login, 200 processes data, and 500 picks a
     * request-specific message. When error is true, that message is shown and the menu returns. An
     * empty or null object shows the default message.
     */
    @Override
    public void onResponse(String sTypeRequest, JSONObject jsonObject) {
        String title = getString(R.string.error);
        String message = getString(R.string.userdataverified);
        String textOk = getString(R.string.ok);

        Log.d("onResponse", sTypeRequest);
        try {
            if (jsonObject != null) {
                int iLen = jsonObject.length();
                if (iLen == 0) {
                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);

                    SetHidden(SHOW_OPTIONS, "");
                    return;
                }

                // getInt and getBoolean throw JSONException when these keys are missing, which the
                // catch below turns into the default popup.
                int iCode = jsonObject.getInt("code");
                Boolean bError = jsonObject.getBoolean("error");

                if (iCode == 403) {
                    message = getString(R.string.errorsessionexpired);
                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);

                    finish();

                    Intent intent = new Intent(this, ActivityLogin.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                }
                else if (sTypeRequest.equals("marcajes_get")) {
                    if (iCode == 200) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        int iDataLen = data.length();
                        // A request for the whole list keeps the markings and chains
                        // historico_get, which merges them and builds the list. An "onlyLast"
                        // request (at startup or after a delete) sets the last marking.
                        if (!bMarcajesGetOnlyLast) {
                            Marcaje[] marcajes = new Marcaje[iDataLen];
                            for (int i = 0; i < iDataLen; i++) {
                                JSONObject dataMarcaje = data.getJSONObject(i);
                                marcajes[i] = new Marcaje(dataMarcaje);
                            }

                            // Kept until historico_get replies, which appends these to its own
                            // results.
                            arrayMarcajes_marcajes_get = marcajes;
                            RequestHistoricoGet();
                        }
                        else {
                            lastMarcaje = null;
                            // Any count other than exactly one leaves lastMarcaje null, which
                            // SetTextLastMarcaje shows as no markings.
                            if (iDataLen == 1) {
                                JSONObject dataMarcaje = data.getJSONObject(0);
                                lastMarcaje = new Marcaje(dataMarcaje);
                            }

                            SetTextLastMarcaje();
                            Log.d("AVISO", "SetTextLastMarcaje");
                            SetHidden(SHOW_OPTIONS, "");
                        }
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.errorgetmarkings);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                        SetHidden(SHOW_OPTIONS, "");
                    }
                }
                else if (sTypeRequest.equals("historico_get")) {
                    if (iCode == 200) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        int iDataLen = data.length();
                        // Markings from historico_get come first, then those from marcajes_get;
                        // the sort below decides the final order.
                        List<Marcaje> listMarcajes = new ArrayList<Marcaje>();
                        for (int i = 0; i < iDataLen; i++) {
                            JSONObject dataMarcaje = data.getJSONObject(i);
                            listMarcajes.add(new Marcaje(dataMarcaje));
                        }

                        // Add the markings already loaded by marcajes_get
                        int iPrevLen = arrayMarcajes_marcajes_get.length;
                        for (int i = 0; i < iPrevLen; i++) {
                            listMarcajes.add(arrayMarcajes_marcajes_get[i]);
                        }

                        Marcaje[] marcajes = listMarcajes.toArray(new Marcaje[0]);
                        // Most recent first, by modification date when present, then by marking date
                        Arrays.sort(marcajes, new Comparator<Marcaje>() {
                            // Tie-breaks equal effective dates by the original marking date,
                            // newest first. Example: a marking made at 08:00 and modified to 07:45
                            // sorts as 07:45.
                            @Override
                            public int compare(Marcaje marcaje1, Marcaje marcaje2) {
                                Date date1 = (marcaje1.fecha_modificacion != null) ? marcaje1.fecha_modificacion : marcaje1.fecha_marcaje;
                                Date date2 = (marcaje2.fecha_modificacion != null) ? marcaje2.fecha_modificacion : marcaje2.fecha_marcaje;
                                if (date1.after(date2)) {
                                    return -1;
                                }
                                if (date1.before(date2)) {
                                    return 1;
                                }

                                if (marcaje1.fecha_marcaje.after(marcaje2.fecha_marcaje)) {
                                    return -1;
                                }
                                if (marcaje1.fecha_marcaje.before(marcaje2.fecha_marcaje)) {
                                    return 1;
                                }
                                return 0;
                            }
                        });

                        // One extra row holds the header in row 0, so marking i-1 is shown in row
                        // i.
                        int iCount = marcajes.length + 1;
                        final String[][] arrayMarcajesText = new String[iCount][3];
                        // The Enter label is also what getView uses to tell entry rows from exit
                        // rows.
                        final String sEnterText = context.getString(R.string.enter);
                        String sExitText = context.getString(R.string.exit);
                        for (int i = 1; i < iCount; i++) {
                            Marcaje marcaje = marcajes[i - 1];
                            arrayMarcajesText[i][0] = marcaje.tipo.equalsIgnoreCase("E") ? sEnterText : sExitText;
                            arrayMarcajesText[i][1] = marcaje.getLastDateString(false);

                            Motivo motivoLast = marcaje.getLastMotivo(listMotivos);
                            if (motivoLast != null) {
                                arrayMarcajesText[i][2] = motivoLast.descripcion;
                            }
                        }

                        // Header texts for row 0; its third column stays null.
                        arrayMarcajesText[0][0] = getString(R.string.marking);
                        arrayMarcajesText[0][1] = getString(R.string.dayandhour);
                        // The sorted, merged array replaces the stored one, so row position - 1
                        // indexes it in getView and the monthly summary reads the same markings.
                        arrayMarcajes_marcajes_get = marcajes;

                        int[] layoutSimpleAdapterViewItems = {R.id.textView1, R.id.textView2, R.id.textView3};

                        MarkingListAdapter listMarcajesAdapter = new MarkingListAdapter(this, R.layout.simple_adapter_list_marcajes, layoutSimpleAdapterViewItems, arrayMarcajesText, "MARCAJES") {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);

                                // Row 0 is the header; markings not yet downloaded are tinted blue
                                if (position != 0 && !arrayMarcajesText[position][0].contains(sEnterText)) {
                                    // Exit rows get the lighter tints, 30-alpha blue when not
                                    // downloaded and 20-alpha grey otherwise; entry rows get
                                    // 50-alpha blue only when not downloaded.
                                    if (!ActivityMenuTime.this.arrayMarcajes_marcajes_get[position - 1].descargado) {
                                        view.setBackgroundColor(Color.argb(30, 0, 0, 150));
                                    }
                                    else {
                                        view.setBackgroundColor(Color.argb(20, 0, 0, 0));
                                    }
                                }
                                else if (position != 0 && !ActivityMenuTime.this.arrayMarcajes_marcajes_get[position - 1].descargado) {
                                    view.setBackgroundColor(Color.argb(50, 0, 0, 150));
                                }
                                else {
                                    // The header and downloaded entries stay transparent, which
                                    // also clears colours left on recycled row views.
                                    view.setBackgroundColor(Color.argb(0, 0, 0, 0));
                                }

                                return view;
                            }
                        };

                        listViewList.setAdapter(listMarcajesAdapter);
                        // Only this reply switches to the list panel; the loader shown by
                        // OpenMarcajesTab stays until then.
                        SetHidden(SHOW_LIST, "");
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.errorgetmarkings);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                        SetHidden(SHOW_OPTIONS, "");
                    }
                }
                else if (sTypeRequest.equals("motivos_get")) {
                    if (iCode == 200) {
                        // The list is refilled in place, so spinner contents built from it refresh
                        // only when a form is reopened.
                        if (listMotivos == null) {
                            listMotivos = new ArrayList<Motivo>();
                        }
                        else {
                            listMotivos.clear();
                        }

                        JSONArray data = jsonObject.getJSONArray("data");
                        int iCount = data.length();
                        Motivo motivo;
                        for (int i = 0; i < iCount; ++i) {
                            JSONObject dataMotivo = data.getJSONObject(i);
                            motivo = new Motivo(dataMotivo);
                            listMotivos.add(motivo);
                        }
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.errorgetreasons);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                    }

                    // The chain continues even after a failed reasons reply, so the menu still
                    // learns the last marking.
                    bStartRequestInProgress = false;
                    RequestMarcajesGet(true);
                }
                else if (sTypeRequest.equals("marcajes_add")) {
                    if (iCode == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // The reply's data is the new marking, which becomes the reference for
                        // both the buttons and the alarms.
                        lastMarcaje = new Marcaje(data);
                        SetTextLastMarcaje();

                        // With alarms on, the loader stays until the horarios_get reply
                        // reschedules them and returns to the menu.
                        if (bAlarmActive) {
                            RequestHorariosGet();
                        }
                        else {
                            SetHidden(SHOW_OPTIONS, "");
                        }
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.errorsavemarking);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                        SetHidden(SHOW_OPTIONS, "");
                    }
                }
                else if (sTypeRequest.equals("marcajes_edit")) {
                    if (iCode == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        lastMarcaje = new Marcaje(data);
                        SetTextLastMarcaje();

                        SetHidden(SHOW_OPTIONS, "");

                        title = getString(R.string.marking);
                        message = getString(R.string.markingmodified);
                        // Confirmation popup with a time argument of 1000 and no button text,
                        // unlike the error popups.
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 1000, "");
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.erroreditmarking);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                        SetHidden(SHOW_OPTIONS, "");
                    }
                }
                else if (sTypeRequest.equals("marcajes_remove")) {
                    if (iCode == 200) {
                        SetHidden(SHOW_OPTIONS, "");

                        title = getString(R.string.marking);
                        message = getString(R.string.markingdeleted);
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 1000, "");

                        // The deleted marking may have been the latest, so the latest is fetched
                        // again, and the loader replaces the menu just shown until it arrives.
                        RequestMarcajesGet(true);
                        SetHidden(SHOW_LOADER, "");
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.errordeletemarking);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                        SetHidden(SHOW_OPTIONS, "");
                    }
                }
                else if (sTypeRequest.equals("horarios_get")) {
                    if (iCode == 200) {
                        // The reference point for choosing alarms is the date of the last marking,
                        // not the current time. With no marking yet it is the current time.
                        Calendar myCalendar = Calendar.getInstance();
                        if (lastMarcaje != null) myCalendar.setTime(lastMarcaje.getLastDate());

                        // Monday-based day number: DAY_OF_WEEK runs from 1 (Sunday) to 7
                        // (Saturday), so subtracting 1 gives Monday 1 through Saturday 6, and
                        // Sunday 0 is remapped to 7. Here it only feeds the log line.
                        int iDiaSemanaCurrent = myCalendar.get(Calendar.DAY_OF_WEEK) - 1;
                        if (iDiaSemanaCurrent <= 0) {
                            iDiaSemanaCurrent = 7;
                        }

                        // The schedule is added twice: the second copy is used for next week
                        JSONArray data = new JSONArray();
                        // Entries are appended twice, and an index i >= iDataLen identifies the
                        // copy.
                        JSONArray dataRef = jsonObject.getJSONArray("data");
                        int iDataLen = dataRef.length();
                        for (int i = 0; i < iDataLen; i++) {
                            data.put(dataRef.get(i));
                        }

                        for (int i = 0; i < iDataLen; i++) {
                            data.put(dataRef.get(i));
                        }

                        int iCount = data.length();

                        Log.d("ALARM", "iDiaSemanaCurrent " + iDiaSemanaCurrent + " " + iCount);
                        // With no schedule entries no alarm is set, and alarms already set stay in
                        // place.
                        if (iCount > 0) {
                            Boolean bFirstRef = false;
                            int iAlarmCount = 0;
                            JSONObject jsonObjectHorario;

                            for (int i = 0; i < iCount; i++) {
                                jsonObjectHorario = data.getJSONObject(i);

                                // Converts the schedule's Monday-1 to Sunday-7 numbering into
                                // Calendar's: Monday 1 becomes 2 (MONDAY), and Sunday 7 becomes 8
                                // and wraps to 1 (SUNDAY).
                                int dia_semana = jsonObjectHorario.getInt("dia_semana") + 1;
                                if (dia_semana > 7) {
                                    dia_semana = 1;
                                }

                                String tipo = jsonObjectHorario.getString("tipo");
                                String sHora = jsonObjectHorario.getString("hora");

                                // Starts from now, so the day of week is set within the current
                                // calendar week, not within the week of the last marking.
                                Calendar myCalendarRef = Calendar.getInstance();
                                String[] sHoras = sHora.split(":");
                                // "hora" needs at least two colon-separated parts; any extra part,
                                // such as seconds in "08:30:00", is ignored, giving 8 and 30.
                                int iHora = Integer.parseInt(sHoras[0]);
                                int iMins = Integer.parseInt(sHoras[1]);

                                myCalendarRef.set(Calendar.DAY_OF_WEEK, dia_semana);
                                // The copy lands one week later, covering schedule entries that
                                // fall before the reference point within this week.
                                if (i >= iDataLen) {
                                    myCalendarRef.add(Calendar.WEEK_OF_YEAR, 1);
                                }

                                myCalendarRef.set(Calendar.HOUR_OF_DAY, iHora);
                                myCalendarRef.set(Calendar.MINUTE, iMins);
                                myCalendarRef.set(Calendar.SECOND, 0);

                                // From the first schedule entry after the last marking on, set alarms 10 minutes late
                                if (bFirstRef || myCalendarRef.compareTo(myCalendar) == 1) {
                                    // Only the first entry after the reference checks its type:
                                    // when it repeats the last marking's type, for example a
                                    // scheduled "E" right after a marking "E", it gets no alarm.
                                    // Every later entry gets one, shifted by ten minutes, so 09:00
                                    // fires at 09:10.
                                    if (bFirstRef || lastMarcaje == null || !tipo.equalsIgnoreCase(lastMarcaje.tipo)) {
                                        myCalendarRef.add(Calendar.MINUTE, 10);

                                        // Slots 0 to 4 are reused, so each reschedule overwrites
                                        // the previous alarms; CancelAllAlarms clears the same
                                        // five slots.
                                        SetAlarm(myCalendarRef, iAlarmCount);
                                        iAlarmCount++;

                                        if (iAlarmCount >= 5) {
                                            break;
                                        }
                                    }

                                    bFirstRef = true;
                                }
                            }
                        }

                        // Vibrates only when this reply follows the user switching alarms on.
                        if (bAlarmActiveButtonPressed) {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // Vibrate for 500 milliseconds
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                //deprecated in API 26
                                v.vibrate(500);
                            }

                            bAlarmActiveButtonPressed = false;
                        }

                        SetHidden(SHOW_OPTIONS, "");
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.errorgetschedule);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                        SetHidden(SHOW_OPTIONS, "");
                    }
                }
                else if (sTypeRequest.equals("horarios_historico_get")) {
                    if (iCode == 200) {
                        // Full weekday name in the device locale for each day row.
                        SimpleDateFormat format = new SimpleDateFormat("EEEE");

                        // Per-day display strings and scheduled milliseconds, indexed like the
                        // rows; bHasHorario marks the rows to shade.
                        class MonthCalendar {
                            public String sTotalHour;
                            public String sTotalMin;
                            public String sDayMonth;
                            public String sMonth;
                            public String sYear;
                            public String sDayWeek;
                            public long lTotalMillis;
                            public Boolean bHasHorario;
                        }

                        JSONObject jsonObjectHorario;
                        JSONArray data = jsonObject.getJSONArray("data");
                        ArrayList<Horario> listHorarios = new ArrayList<Horario>();
                        int iHorariosCount = data.length();
                        for (int i = 0; i < iHorariosCount; i++) {
                            jsonObjectHorario = data.getJSONObject(i);
                            listHorarios.add(new Horario(jsonObjectHorario));
                        }

                        // Scheduled milliseconds for each Monday-based weekday, from index 0 for
                        // Monday to index 6 for Sunday.
                        long[] arrayHoraHorariosPerWeek = new long[7];
                        for (int i = 0; i < arrayHoraHorariosPerWeek.length; i++) {
                            arrayHoraHorariosPerWeek[i] = 0;
                        }

                        // Scheduled time per weekday, pairing consecutive entries of the same day
                        int iCount = listHorarios.size();
                        // Entries are grouped into runs of consecutive equal dia_semana, so each
                        // day's entries must arrive together and in time order. Within a run they
                        // pair up as start and end: 09:00, 14:00, 15:00, 18:00 give (14-9) +
                        // (18-15) = 8 h, while an unpaired last entry adds nothing.
                        for (int i = 0; i < iCount; i++) {
                            Horario horario = listHorarios.get(i);
                            int dia_semana = horario.dia_semana;

                            long hour = 0;
                            long total_hour_horario = 0;
                            int j = i;
                            for (; j < iCount; j++) {
                                horario = listHorarios.get(j);
                                if (dia_semana != horario.dia_semana) {
                                    break;
                                }

                                if (hour != 0) {
                                    // hora is in milliseconds, as the later divisions by 1000, 60
                                    // and 60 show.
                                    total_hour_horario += horario.hora - hour;
                                    hour = 0;
                                }
                                else {
                                    hour = horario.hora;
                                }
                            }
                            // Skips past the run, so the loop's i++ lands on the next day's first
                            // entry.
                            i = j - 1;

                            arrayHoraHorariosPerWeek[dia_semana - 1] = total_hour_horario;
                        }

                        // A working copy set to day 1 of the viewed month, so the navigation state
                        // is not moved.
                        Calendar myCalendar = (Calendar) myCalendarDateList.clone();
                        myCalendar.set(Calendar.DATE, 1);

                        // Days in the month plus the header and total rows: a 30-day month gives
                        // 32 rows, with day 30 in row 31.
                        int maxDay = myCalendar.getActualMaximum(Calendar.DATE) + 2;
                        MonthCalendar[] arrayMonthCalendar = new MonthCalendar[maxDay];
                        String[][] arrayData = new String[maxDay][3];
                        float fTotalDays = 0;

                        // lTotalMillisMonth sums scheduled time and lTotalMillisMonthMarking sums
                        // worked time, both for the whole viewed month.
                        long lTotalMillisMonth = 0;
                        long lTotalMillisMonthMarking = 0;
                        // Row 0 is the header, row 1 the total; day N of the month is row N + 1
                        for (int i = 2; i < maxDay; i++) {
                            // Uses the same Monday-based numbering as the alarm branch to index
                            // arrayHoraHorariosPerWeek.
                            int iDiaSemana = myCalendar.get(Calendar.DAY_OF_WEEK) - 1;
                            if (iDiaSemana <= 0) {
                                iDiaSemana = 7;
                            }

                            long lTotalMillisDay = arrayHoraHorariosPerWeek[iDiaSemana - 1];
                            // Whole hours and remaining minutes, zero-padded to two digits:
                            // 30600000 ms gives 8 h and 30 min, shown as "08:30".
                            int iHour = (int) (lTotalMillisDay / 1000 / 60 / 60);
                            String sTotalHour = (iHour >= 10 ? "" : "0") + iHour;
                            int iMinute = (int) ((lTotalMillisDay / 1000 / 60) % 60);
                            String sTotalMin = (iMinute >= 10 ? "" : "0") + iMinute;

                            int iDay = myCalendar.get(Calendar.DATE);
                            String sDayMonth = (iDay >= 10 ? "" : "0") + iDay;
                            int iMonth = myCalendar.get(Calendar.MONTH) + 1;
                            String sMonth = (iMonth >= 10 ? "" : "0") + iMonth;
                            String sYear = "" + myCalendar.get(Calendar.YEAR);
                            String sDayWeek = format.format(myCalendar.getTime());
                            sDayWeek = sDayWeek.substring(0, 1).toUpperCase() + sDayWeek.substring(1);

                            arrayMonthCalendar[i] = new MonthCalendar();
                            arrayMonthCalendar[i].sTotalHour = sTotalHour;
                            arrayMonthCalendar[i].sTotalMin = sTotalMin;
                            arrayMonthCalendar[i].sDayMonth = sDayMonth;
                            arrayMonthCalendar[i].sMonth = sMonth;
                            arrayMonthCalendar[i].sYear = sYear;
                            arrayMonthCalendar[i].sDayWeek = sDayWeek;
                            arrayMonthCalendar[i].lTotalMillis = lTotalMillisDay;
                            arrayMonthCalendar[i].bHasHorario = false;

                            lTotalMillisMonth += lTotalMillisDay;

                            // Each day starts as if nothing was worked, with a difference of minus
                            // the scheduled hours: 8 h scheduled shows "-8.00h" and "00:00 /
                            // 08:00". String.format uses the device locale, so the decimal mark
                            // may be a comma.
                            float fDifference = -lTotalMillisDay / (float) (1000 * 60 * 60);
                            fTotalDays += fDifference;

                            arrayData[i][0] = sDayMonth + "-" + sMonth + "-" + sYear + " " + sDayWeek;
                            arrayData[i][1] = String.format("%.2f", fDifference) + "h";
                            arrayData[i][2] = "00:00 / " + sTotalHour + ":" + sTotalMin;

                            myCalendar.add(Calendar.DATE, 1);
                        }

                        // The loop leaves the calendar on day 1 of the next month; going back one
                        // month restores the viewed month for the filter below.
                        myCalendar.add(Calendar.MONTH, -1);

                        // Stored markings are newest first; reversing puts them oldest first, so
                        // each entry comes before its exit.
                        ArrayList<Marcaje> listMarkings = new ArrayList<Marcaje>(Arrays.asList(arrayMarcajes_marcajes_get));
                        Collections.reverse(listMarkings);
                        int iListMarkings = listMarkings.size();
                        for (int j = 0; j < iListMarkings; j++) {
                            Marcaje marcaje = listMarkings.get(j);

                            // Groups start at an entry, so exits before the first entry are
                            // skipped.
                            if (!marcaje.tipo.equalsIgnoreCase("E")) {
                                continue;
                            }

                            // Markings in a group share the value Horario.calculateDiaSemana
                            // returns for them, and the group ends at the first marking with a
                            // different value.
                            int iDiaSemanaCurrent = Horario.calculateDiaSemana(listHorarios, marcaje);

                            long lTotalMillisCurrent = 0;
                            int k = j;
                            for (; k < iListMarkings; k++) {
                                Marcaje marcajeCurrent = listMarkings.get(k);
                                int iDiaSemana = Horario.calculateDiaSemana(listHorarios, marcajeCurrent);
                                if (iDiaSemanaCurrent != iDiaSemana) {
                                    break;
                                }

                                if (!marcajeCurrent.tipo.equalsIgnoreCase("E")) {
                                    continue;
                                }

                                // Each entry counts until the marking right after it, provided
                                // that marking is an exit. Example: E 08:00, S 13:00, E 14:00, S
                                // 17:30 sum to 5 h + 3.5 h = 8.5 h, while an entry followed by
                                // another entry or by nothing adds 0.
                                int k2 = k + 1;
                                if (k2 >= iListMarkings) {
                                    continue;
                                }

                                Marcaje marcaje2 = listMarkings.get(k2);
                                if (marcajeCurrent.tipo.equalsIgnoreCase(marcaje2.tipo)) {
                                    continue;
                                }

                                lTotalMillisCurrent += marcaje2.getLastDate().getTime() - marcajeCurrent.getLastDate().getTime();
                            }
                            // Resumes right after the group.
                            j = k - 1;

                            Calendar myCalendarMarking = Calendar.getInstance();
                            myCalendarMarking.setTimeInMillis(marcaje.getLastDate().getTime());
                            // Groups whose first entry lies outside the viewed month are dropped
                            // from both the rows and the totals.
                            if (myCalendarMarking.get(Calendar.MONTH) != myCalendar.get(Calendar.MONTH) ||
                                    myCalendarMarking.get(Calendar.YEAR) != myCalendar.get(Calendar.YEAR)) {
                                continue;
                            }

                            lTotalMillisMonthMarking += lTotalMillisCurrent;

                            int iHour = (int) (lTotalMillisCurrent / 1000 / 60 / 60);
                            String sCurrentHour = (iHour >= 10 ? "" : "0") + iHour;
                            int iMinute = (int) ((lTotalMillisCurrent / 1000 / 60) % 60);
                            String sCurrentMinute = (iMinute >= 10 ? "" : "0") + iMinute;

                            // Day N of the month sits in row N + 1.
                            int index = myCalendarMarking.get(Calendar.DATE) + 1;

                            // Worked minus scheduled, with a "+" for zero or more: 8.5 h worked
                            // against 8 h scheduled gives "+0.50h".
                            long lMillisDifference = lTotalMillisCurrent - arrayMonthCalendar[index].lTotalMillis;
                            String differenceHour = "";
                            float fDifference = (lMillisDifference / (float) (1000 * 60 * 60));
                            differenceHour += (fDifference >= 0) ? "+" : "";
                            differenceHour += String.format("%.2f", fDifference) + "h";

                            // Equals the worked hours, so adding it to the minus-scheduled value
                            // already counted for the day turns that day's share into worked minus
                            // scheduled: -8 + 8.5 = +0.5.
                            float total = (lMillisDifference / (float) (1000 * 60 * 60))
                                    + (arrayMonthCalendar[index].lTotalMillis / (float) (1000 * 60 * 60));
                            fTotalDays += total;

                            arrayData[index][0] = arrayMonthCalendar[index].sDayMonth + "-" + arrayMonthCalendar[index].sMonth + "-" + arrayMonthCalendar[index].sYear + " " +
                                    arrayMonthCalendar[index].sDayWeek;
                            arrayData[index][1] = differenceHour;
                            // Shown as "worked / scheduled", for example "08:30 / 08:00".
                            arrayData[index][2] = sCurrentHour + ":" + sCurrentMinute + " / " + arrayMonthCalendar[index].sTotalHour + ":" + arrayMonthCalendar[index].sTotalMin;

                            arrayMonthCalendar[index].bHasHorario = true;
                        }

                        // Month totals use the same HH:MM formatting, but the hours can exceed two
                        // digits, so 160 h shows as "160".
                        int totalHour = (int) (lTotalMillisMonthMarking / 1000 / 60 / 60);
                        String sCurrentTotalHour = (totalHour >= 10 ? "" : "0") + totalHour;
                        int totalMinute = (int) ((lTotalMillisMonthMarking / 1000 / 60) % 60);
                        String sCurrentTotalMinute = (totalMinute >= 10 ? "" : "0") + totalMinute;

                        int totalHorarioHour = (int) (lTotalMillisMonth / 1000 / 60 / 60);
                        String sTotalHorarioHour = (totalHorarioHour >= 10 ? "" : "0") + totalHorarioHour;
                        int totalHorarioMinute = (int) ((lTotalMillisMonth / 1000 / 60) % 60);
                        String sTotalHorarioMinute = (totalHorarioMinute >= 10 ? "" : "0") + totalHorarioMinute;

                        arrayMonthCalendar[0] = new MonthCalendar();
                        // The header row is never shaded, and the total row always is.
                        arrayMonthCalendar[0].bHasHorario = false;
                        arrayData[0][0] = getString(R.string.historico);
                        arrayData[0][1] = getString(R.string.difference);
                        arrayData[0][2] = getString(R.string.hours);

                        arrayMonthCalendar[1] = new MonthCalendar();
                        arrayMonthCalendar[1].bHasHorario = true;
                        arrayData[1][0] = getString(R.string.total);
                        arrayData[1][1] = (fTotalDays >= 0 ? "+" : "") + String.format("%.2f", fTotalDays) + "h";
                        arrayData[1][2] = sCurrentTotalHour + ":" + sCurrentTotalMinute + " / " + sTotalHorarioHour + ":" + sTotalHorarioMinute;

                        int[] layoutSimpleAdapterViewItems = {R.id.textView1, R.id.textView2, R.id.textView3};

                        MarkingListAdapter listHistoricoAdapter = new MarkingListAdapter(this, R.layout.simple_adapter_list_historico, layoutSimpleAdapterViewItems, arrayData, "HISTORICO") {
                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);

                                // Rows alternate by parity, with even rows darker; rows with
                                // recorded work are tinted blue, the others stay plain or light
                                // grey.
                                Boolean bHasHorario = arrayMonthCalendar[position].bHasHorario;

                                if ((position % 2) == 0) {
                                    if (bHasHorario) {
                                        view.setBackgroundColor(Color.argb(50, 0, 0, 150));
                                    }
                                    else {
                                        view.setBackgroundColor(Color.argb(0, 0, 0, 0));
                                    }
                                } else {
                                    if (bHasHorario) {
                                        view.setBackgroundColor(Color.argb(30, 0, 0, 150));
                                    } else {
                                        view.setBackgroundColor(Color.argb(20, 0, 0, 0));
                                    }
                                }

                                return view;
                            }
                        };

                        listViewList.setAdapter(listHistoricoAdapter);
                        SetHidden(SHOW_LIST, "");
                    }
                    else if (iCode == 500) {
                        message = getString(R.string.errorgetschedule);
                    }

                    // Mostrar alert si hay.
                    if (bError) {
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);
                        SetHidden(SHOW_OPTIONS, "");
                    }
                }
            }
            else {
                // A null reply shows the default message and returns to the menu.
                appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);

                SetHidden(SHOW_OPTIONS, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);

            SetHidden(SHOW_OPTIONS, "");
        } catch (ParseException e) {
            e.printStackTrace();
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message, 0, textOk);

            SetHidden(SHOW_OPTIONS, "");
        }
    }

    @Override
    public void onErrorResponse(String sTypeRequest, VolleyError error) {
        Log.d("onErrorResponse", error.toString());
        bStartRequestInProgress = false;

        String title = getString(R.string.error);
        String message = getString(R.string.servicetemporarilyunavailable);
        String textOk = getString(R.string.ok);

        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel( this, title, message,0, textOk);

        SetHidden(SHOW_OPTIONS, "");
    }

    /**
     * Markings from the last full marcajes_get, replaced by the merged, sorted list once
     * historico_get replies; the markings adapter and the monthly summary both read it. Null until
     * the first full load.
     */
    private Marcaje[] arrayMarcajes_marcajes_get;

    @Override
    protected void onResume() {
        super.onResume();

        mapView.onResume();

        handlerTimer.postDelayed(runnableTimer, 10);

        appDelegate.locationDelegate.onResume();

        // Epoch seconds, the unit in which token_api_timeout is compared.
        long epoch = new Date().getTime() / 1000L;
        Log.d("Error", "Check token caducado " + appDelegate.token_api_timeout + " < " + epoch);
        if (appDelegate.token_api_timeout < epoch) {
            Log.d("Error", "Token caducado " + appDelegate.token_api_timeout + " < " + epoch);
            finish();

            Intent intent = new Intent(this, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            // A visible loader means a request was pending when the screen left, and onStop
            // cancels the named requests, so the startup chain is run again from scratch.
            if (loader.getVisibility() == View.VISIBLE) {
                bStartRequestInProgress = false;
                StartRequests();
            }
        }
    }

    @Override
    protected void onPause() {
        mapView.onPause();

        handlerTimer.removeCallbacks(runnableTimer);

        SetIconLocalization(false);

        appDelegate.locationDelegate.onPause();

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mapView.onStart();

        appDelegate.locationDelegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mapView.onStop();

        SetIconLocalization(false);

        appDelegate.locationDelegate.onStop();

        if (mQueue != null) {
            mQueue.cancelAll("marcajes_get");
            mQueue.cancelAll("marcajes_add");
            mQueue.cancelAll("marcajes_edit");
            mQueue.cancelAll("marcajes_remove");
            mQueue.cancelAll("motivos_get");

            mQueue.cancelAll("horarios_get");
            mQueue.cancelAll("historico_get");
        }
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();

        SetIconLocalization(false);

        appDelegate.locationDelegate.onStop();

        if (mQueue != null) {
            mQueue.cancelAll("marcajes_get");
            mQueue.cancelAll("marcajes_add");
            mQueue.cancelAll("marcajes_edit");
            mQueue.cancelAll("marcajes_remove");
            mQueue.cancelAll("motivos_get");

            mQueue.cancelAll("historico_get");
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapView.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        if (ScrollViewInsert.getVisibility() == View.VISIBLE || LinearLayoutList.getVisibility() == View.VISIBLE) {
            SetHidden(SHOW_OPTIONS, "");
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setAllGesturesEnabled(false);

        googleMap.setMinZoomPreference(4.0f);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(CENTRO));
    }

    /**
     * Clock handler and task, created in onCreate.
     */
    Handler handlerTimer;
    Runnable runnableTimer;
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Log.d("onLocationChange", "onLocationChange " + location.getLatitude() + " " + location.getLongitude());
            SetIconLocalization(true);

            if (ScrollViewInsert.getVisibility() == View.VISIBLE) {
                if (prevLocation == null || location.distanceTo(prevLocation) > 10) {
                    SetMapWithLocation(location);
                }
            }

            prevLocation = location;
        }
    }

    void SetMapWithLocation(Location location) {
        // Raises the minimum zoom to 12, moves the camera to the fix and places or moves the
        // single marker; a null location leaves the map as it is. googleMap is used directly, so
        // onMapReady must have run first.
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            googleMap.setMinZoomPreference(12.0f);

            LatLng latLng = new LatLng(latitude, longitude);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            if (markerGoogleMap != null) {
                markerGoogleMap.setPosition(latLng);
            }
            else {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);

                markerGoogleMap = googleMap.addMarker(markerOptions);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        appDelegate.locationDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        appDelegate.locationDelegate.onActivityResult(requestCode, resultCode, data);
    }

    AlarmManager alarmMgr = null;
    /**
     * Sets alarm slot id_alarm to fire at the calendar's time through AlarmReceiver, with a 5000
     * ms delivery window. It then stores the time in preferences and enables BootReceiver.
     */
    void SetAlarm(Calendar calendar, int id_alarm) {
        Long alarmTime = calendar.getTimeInMillis();

        if (alarmMgr == null) {
            alarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        // The extra carries the trigger time in epoch milliseconds.
        intent.putExtra("alarm", alarmTime);
        intent.putExtra("appName", appDelegate.GetCurrentAppName());

        // create different pending intent for every different alarm,
        // so that the previously set Pending Intent are not overridden
        PendingIntent pending_intent = PendingIntent.getBroadcast(context, id_alarm, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.setWindow(AlarmManager.RTC_WAKEUP, alarmTime,
                5 * 1000, pending_intent);

        // Stored once per slot, under the keys "alarm0" to "alarm4".
        appDelegate.editor.putLong("alarm" + id_alarm, alarmTime);
        appDelegate.editor.apply();

        // Enabled while alarms are set; CancelAllAlarms disables it again.
        ComponentName receiverBoot = new ComponentName(context, BootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(
                receiverBoot,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        Log.d("ALARM", "SET ALARM " + id_alarm + ": " + calendar.getTime().toString() + " @ " + alarmTime);
    }

    void CancelAllAlarms() {
        // Clears the five slots SetAlarm uses. Each PendingIntent is rebuilt with the same request
        // code and component, which is what Intent matching compares since extras are ignored. It
        // is then cancelled, its stored time is set to 0, and BootReceiver is disabled afterwards.
        if (alarmMgr == null) {
            alarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        }

        for (int i = 0; i < 5; i++) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_IMMUTABLE);

            alarmMgr.cancel(alarmIntent);

            appDelegate.editor.putLong("alarm" + i, 0);
        }

        appDelegate.editor.apply();

        ComponentName receiverBoot = new ComponentName(context, BootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(
                receiverBoot,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
