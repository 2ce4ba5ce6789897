/*
 * Logs the user in and sends them on to the next screen. The flow depends on
 * `appDelegate.appType`. For "Accesos", a "Login" request returns a user code, which is stored and
 * followed by a "Puertas" request. That request fills the shared `arrayTornos` list and opens
 * `ActivityDoors`. For "Time", a "LoginGPATime" request returns an API token and expiry, stored on
 * the delegate, and opens `ActivityMenuTime`. A stored `userCode` makes `onStart` log in again
 * without user input, and each rejected login clears that code. `SetButtonHiddenReload` switches
 * the screen between form, loading and reload states as requests start and end.
 */
package com.melrilin.miclubonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends Activity  implements CustomJSONListener{

    Context context;

    LinearLayout linearLayoutLogin;
    TextView lTitle;
    EditText textFieldLogin;
    EditText textFieldPassword;
    Button buttonLogin;
    Button buttonReload;
    ProgressBar loader;

    RequestQueue mQueue;

    AppDelegate appDelegate;

    /**
     * Set once in `onCreate` from `appType`. Both stay false for any other value, and then neither
     * request branch runs.
     */
    Boolean bTypeAccesos = false;
    Boolean bTypeTime = false;

    /**
     * Holds the intent of the last screen started after a successful login. `onResume` launches it
     * again once if it is still set, then clears it.
     */
    Intent intentPendingUnlockedDevice = null;

    @Override
    public void onBackPressed() {
        return;
    }


    /**
     * Three states are used. (false, false) shows the login form. (true, false) hides the form
     * container and shows the loader. (false or true, true) hides the fields and login button and
     * shows only the reload button inside the visible container.
     */
    void SetButtonHiddenReload(Boolean bLoading, Boolean bShowReload){
        lTitle.setVisibility((bLoading || bShowReload) ? View.GONE : View.VISIBLE);
        textFieldLogin.setVisibility((bLoading || bShowReload) ? View.GONE : View.VISIBLE);
        textFieldPassword.setVisibility((bLoading || bShowReload) ? View.GONE : View.VISIBLE);
        // Time mode has no password, so the field stays hidden even in the form state.
        if(bTypeTime){
            textFieldPassword.setVisibility(View.GONE);
        }
        buttonLogin.setVisibility((bLoading || bShowReload) ? View.GONE : View.VISIBLE);
        loader.setVisibility((bLoading && !bShowReload) ? View.VISIBLE : View.GONE);
        buttonReload.setVisibility((bShowReload) ? View.VISIBLE : View.GONE);
        linearLayoutLogin.setVisibility((bLoading && !bShowReload) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = getApplicationContext();


        appDelegate = AppDelegate.getInstance(context);
        mQueue = appDelegate.getRequestQueue();
        appDelegate.InitializeSharedPref();

        appDelegate.InitializeDrawer(this);
        appDelegate.RefreshDrawer(appDelegate.refreshTextCodeQR);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        linearLayoutLogin = findViewById(R.id.LinearLayoutLogin);
        lTitle = findViewById(R.id.lTitle);
        textFieldLogin = findViewById(R.id.textFieldLogin);
        textFieldPassword = findViewById(R.id.textFieldPassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        buttonReload = findViewById(R.id.buttonReload);
        loader = findViewById(R.id.loader);


        bTypeAccesos = appDelegate.appType.equals("Accesos");
        bTypeTime = appDelegate.appType.equals("Time");

        // Accesos asks for user and password. Time asks only for an employee id and hides the
        // password field.
        if(bTypeAccesos){
            lTitle.setText(R.string.login);
            textFieldLogin.setHint(R.string.user);
            textFieldPassword.setHint(R.string.password);
        }
        else if(bTypeTime){
            lTitle.setText(R.string.login);
            textFieldLogin.setHint(R.string.employee_id);
            textFieldPassword.setVisibility(View.GONE);
        }



        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { LoginButtonClick(); }
        });
        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { ReloadButtonClick(); }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from another activity, so a stored code logs in
        // again each time.
        ActionWhenThereIsUserCode();
    }

    /**
     * An empty stored `userCode` means no previous successful login, and only the form is shown.
     * Otherwise the stored code is sent with the token and no password, and the loader is shown.
     */
    void ActionWhenThereIsUserCode(){
        String userCode = appDelegate.sharedPref.getString("userCode", "");
        if(!userCode.equals("")) {
            if(bTypeAccesos) {
                String url = appDelegate.urlWeb + "/accesos/usuario";
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("user", userCode);
                    parameters.put("token", appDelegate.token);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("[JSONObject put] Unexpected parsing error", e);
                }

                CustomJSONObjectRequest jsObjRequest = new CustomJSONObjectRequest(
                        Request.Method.POST, url, parameters,
                        this, "Login");

                mQueue.add(jsObjRequest);
            }
            else if(bTypeTime){
                JSONObject params = new JSONObject();
                try {
                    // In Time mode, the `idEmpresa` field carries `appDelegate.urlWeb`.
                    params.put("idEmpresa", appDelegate.urlWeb);
                    params.put("idPersona", userCode);
                    params.put("token", appDelegate.token);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("[JSONObject put] Unexpected parsing error", e);
                }

                CustomJSONObjectRequest jsObjRequest = new CustomJSONObjectRequest(
                        Request.Method.POST,
                        "https://api.timeservice.example/api/register",
                        params, this, "LoginGPATime");

                mQueue.add(jsObjRequest);
            }

            SetButtonHiddenReload(true, false);
        }else{
            SetButtonHiddenReload(false, false);
        }
    }
    /**
     * Empty or null fields read as "". A login is sent only when the user is non-empty and,
     * outside Time mode, the password is non-empty as well. For example, Accesos with user "a" and
     * an empty password does nothing and shows no message.
     */
    void LoginButtonClick(){
        String user = (textFieldLogin!=null && textFieldLogin.getText()!=null ? textFieldLogin.getText().toString() : "");
        String password = (textFieldPassword!=null && textFieldPassword.getText()!=null ? textFieldPassword.getText().toString() : "");
        String token = appDelegate.token;

        if(!user.equals("") && (bTypeTime || !password.equals(""))) {
            // The keyboard is hidden only when some view has focus, because the window token comes
            // from that view.
            InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (inputManager != null && v != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            if(bTypeAccesos) {
                String url = appDelegate.urlWeb + "/accesos/usuario";
                JSONObject params = new JSONObject();
                try {
                    params.put("user", user);
                    params.put("password", password);
                    params.put("token", token);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("[JSONObject put] Unexpected parsing error", e);
                }


                CustomJSONObjectRequest jsObjRequest = new CustomJSONObjectRequest(
                        Request.Method.POST, url, params,
                        this, "Login");

                mQueue.add(jsObjRequest);
            }
            else if(bTypeTime){
                JSONObject params = new JSONObject();
                try {
                    params.put("idEmpresa", appDelegate.urlWeb);
                    params.put("idPersona", user);
                    params.put("token", token);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("[JSONObject put] Unexpected parsing error", e);
                }

                CustomJSONObjectRequest jsObjRequest = new CustomJSONObjectRequest(
                        Request.Method.POST,
                        "https://api.timeservice.example/api/register",
                        params, this, "LoginGPATime");

                mQueue.add(jsObjRequest);
            }

            SetButtonHiddenReload(true, false);
        }
    }

    /**
     * Retries the automatic login with the stored code. If the code has been cleared, this just
     * shows the form.
     */
    void ReloadButtonClick(){
        ActionWhenThereIsUserCode();
    }

    /**
     * Called only after a successful "Login" response. It posts with a null body and keeps the
     * loader showing until the doors arrive.
     */
    void RequestPuertas(){
        SetButtonHiddenReload(true, false);

        String url = appDelegate.urlWeb + "/accesos/puertas_club";

        CustomJSONObjectRequest jsObjRequest = new CustomJSONObjectRequest(
                Request.Method.POST, url, null, this, "Puertas");

        mQueue.add(jsObjRequest);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the pending screen again and clears it, so it is launched at most once per
        // resume.
        if(intentPendingUnlockedDevice != null){
            startActivity(intentPendingUnlockedDevice);
            intentPendingUnlockedDevice = null;
        }
    }

    @Override
    protected void onStop() {
        // Pending login and door requests are cancelled when the screen is stopped. The next
        // `onStart` sends the automatic login again.
        super.onStop();
        if (mQueue != null) {
            mQueue.cancelAll("Login");
            mQueue.cancelAll("LoginGPATime");
            mQueue.cancelAll("Puertas");
        }
    }

    @Override
    public void onResponse(String sourceTAG, JSONObject response) {
        if(sourceTAG.equals("Puertas")){
            // A null or empty door list is treated as a service failure. The reload button lets
            // the user retry the whole login.
            if (response == null || response.length()==0) {
                appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, getString(R.string.doors), getString(R.string.servicetemporarilyunavailable), 0, getString(R.string.ok));

                SetButtonHiddenReload(false, true);
            } else {
                // A new list replaces the shared one that `ActivityDoors` reads, so doors from an
                // earlier login are dropped.
                appDelegate.arrayTornos = new ArrayList<Torno>();
                for (Iterator<String> iter = response.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    Torno t = new Torno();
                    try {
                        JSONObject value = response.getJSONObject(key);
                        t.code = value.getInt("CODE");
                        t.value = value.getString("VALUE");
                        // Each top-level key of the response becomes the door's `door_num`, and
                        // its object supplies the other fields.
                        t.door_num = key;
                        t.distance = value.getDouble("DISTANCE");
                        String geolocation = value.getString("GEOLOCATION");
                        t.geolocation = geolocation;
                        // GEOLOCATION is read as "latitude,longitude". For example, "40.5,-3.7"
                        // gives latitude 40.5 and longitude -3.7. Only `JSONException` is caught
                        // here, so split or number errors are not handled by this block.
                        String[] separated = geolocation.split(",");
                        t.latitude = Double.parseDouble(separated[0]);
                        t.longitude = Double.parseDouble(separated[1]);
                        String image = value.getString("IMAGE");
                        // The IMAGE string is Base64-decoded and then decoded as a bitmap.
                        // `decodeByteArray` yields null when the bytes are not an image.
                        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                        t.image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        // Doors start out of range. `ActivityDoors` sets them in range once
                        // location updates arrive.
                        t.bCloseDistance = false;
                        appDelegate.arrayTornos.add(t);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The doors screen opens even when every door was skipped and the list is empty.
                intentPendingUnlockedDevice = new Intent(this, ActivityDoors.class);
                intentPendingUnlockedDevice.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intentPendingUnlockedDevice);
            }
        }
        else if(sourceTAG.equals("Login")){
            // The login failed when there is no usable "code". The server's "error" value picks
            // the message. A null response, or one without "error", falls back to "999", which
            // gives the generic message. Only "147" and "183" map to their device-specific texts.
            if(response == null || response.length()==0 || response.isNull("code") ){

                String error = getString(R.string.userdataincorrect);
                try {
                    error = response != null ? response.getString("error") : "999";
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = "999";
                }



                String message = getString(R.string.userdataincorrect);
                switch (error){
                    case "147":
                        message = getString(R.string.diferentdeviceowner) + ":\n\n" + getString(R.string.diferentdeviceownerextra);
                        break;
                    case "183":
                        message = getString(R.string.differentlinkededdevice) + ":\n\n" + getString(R.string.differentlinkeddeviceextra);
                        break;
                }
                // Clearing the stored code stops `onStart` from retrying with a code the server
                // has rejected.
                appDelegate.editor.putString("userCode", "");
                appDelegate.editor.commit();
                appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(
                        this, getString(R.string.login), message,
                        0, getString(R.string.ok));

                SetButtonHiddenReload(false, false);
            }
            else {
                try {
                    // The server's code becomes the stored `userCode`. That value is used for
                    // later automatic logins and for door-open requests.
                    String userCode = response.getString("code");
                    appDelegate.editor.putString("userCode", userCode);
                    appDelegate.editor.commit();

                    RequestPuertas();
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        }
        else if(sourceTAG.equals("LoginGPATime")) {
            Log.d(sourceTAG,"" + response);
            String requestNewLoginTitle = getString(R.string.login);
            String requestNewLoginMessage = getString(R.string.errorlogin);
            String requestNewLoginButton = getString(R.string.ok);

            // A null or empty response, or one with no "code", counts as a rejected login. The
            // generic error is shown and the stored code is cleared.
            if(response == null || response.length()==0 || response.isNull("code") ){
                appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, requestNewLoginTitle, requestNewLoginMessage, 0, requestNewLoginButton);

                SetButtonHiddenReload(false, false);
                appDelegate.editor.putString("userCode", "");
                appDelegate.editor.commit();
            }
            else {

                try {
                    // "code", "error" and "data" are all required. If any is missing, the catch
                    // block below shows the current message and clears the stored code.
                    int code    = response.getInt("code");
                    boolean requestNewLogin = response.getBoolean("error");
                    String token    = response.getString("data");
                    // Defaults to one hour from now, in seconds
                    long defaultTimeout = (new Date()).getTime()/1000 + 3600;
                    // A timeout from the server, when present, replaces the default of now plus
                    // 3600 seconds.
                    long timeout    = (response.has("timeout") ? response.getLong("timeout") : defaultTimeout);
                    // Only 200 counts as success. Codes 500 to 507 only choose the message, and
                    // the server's "error" flag decides whether it is shown. Any other code forces
                    // the popup. For example, code 502 with `"error": true` shows the employee
                    // message and clears the stored code, while 502 with `"error": false` shows
                    // nothing.
                    switch(code){
                        case 200:
                            // The stored code is replaced only when the field is non-empty. An
                            // automatic login with an empty field keeps the stored code.
                            String userName = textFieldLogin.getText().toString();
                            if(!userName.equals("")) {
                                appDelegate.editor.putString("userCode", userName);
                                appDelegate.editor.commit();
                            }
                            // The API token and its expiry are kept on the shared delegate.
                            appDelegate.token_api = token;
                            appDelegate.token_api_timeout = timeout;

                            intentPendingUnlockedDevice = new Intent(this, ActivityMenuTime.class);
                            intentPendingUnlockedDevice.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // `CLEAR_TOP` brings an existing `ActivityMenuTime` to the top of the
                            // stack and removes the activities above it in the task, rather than
                            // stacking a second copy.
                            intentPendingUnlockedDevice.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentPendingUnlockedDevice);
                            break;
                        case 500:
                            // Code 500 keeps the generic login error message.
                            break;
                        case 501:
                            requestNewLoginMessage = getString(R.string.errorlogincompany);
                            break;
                        case 502:
                            requestNewLoginMessage = getString(R.string.errorloginemployee);
                            break;
                        case 503:
                            requestNewLoginMessage = getString(R.string.errorlogintoken);
                            break;
                        case 504:
                            requestNewLoginMessage = getString(R.string.errorloginemployeenotfound);
                            break;
                        case 505:
                            requestNewLoginMessage = getString(R.string.errorlogindevicenotfound);
                            break;
                        case 506:
                            requestNewLoginMessage = getString(R.string.errorlogindevice);
                            break;
                        case 507:
                            requestNewLoginMessage = getString(R.string.errorlogincompany);
                            break;
                        default:
                            // Any code not listed above always prompts a new login, whatever the
                            // server's "error" flag says.
                            requestNewLogin = true;
                            break;
                    }

                    if(requestNewLogin){
                        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, requestNewLoginTitle, requestNewLoginMessage, 0, requestNewLoginButton);

                        SetButtonHiddenReload(false, false);
                        appDelegate.editor.putString("userCode", "");
                        appDelegate.editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, requestNewLoginTitle, requestNewLoginMessage, 0, requestNewLoginButton);

                    SetButtonHiddenReload(false, false);
                    appDelegate.editor.putString("userCode", "");
                    appDelegate.editor.commit();
                }

            }
        }
    }

    @Override
    public void onErrorResponse(String sourceTAG, VolleyError error) {
        Log.d("onErrorResponse", error.toString());
        if(sourceTAG.equals("Puertas")){
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, getString(R.string.doors), getString(R.string.servicetemporarilyunavailable), 0, getString(R.string.ok));

            SetButtonHiddenReload(false, true);
        }
        else if(sourceTAG.equals("Login")) {
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, getString(R.string.login), getString(R.string.userdataverified), 0, getString(R.string.ok));

            SetButtonHiddenReload(false, true);
        }
        else if(sourceTAG.equals("LoginGPATime")) {

            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, getString(R.string.login), getString(R.string.userdataverified), 0, getString(R.string.ok));

            SetButtonHiddenReload(false, false);
        }
    }
}
