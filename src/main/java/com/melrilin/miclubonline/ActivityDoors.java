/*
 * Shows the doors from the shared `appDelegate.arrayTornos` list as a grid and asks the server to
 * open the door the user taps. A door can be opened only when it is close enough and no other open
 * request is still in flight. Location updates set each door's closeness and its background
 * colour. A visible loader on any door acts as the busy flag that blocks both taps and location
 * refreshes. Every response, error or stop clears that flag through `HideAllLoaders`. The
 * lifecycle and permission callbacks are passed on to the location delegate created in `onCreate`.
 */
package com.melrilin.miclubonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDoors extends Activity  implements CustomJSONListener, GPALocationListener {

    AppDelegate appDelegate;
    Context context;
    RequestQueue mQueue;

    /**
     * Back presses are swallowed, so the back key cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doors);


        // The application context outlives this activity, and it is the one passed to the adapter
        // and to every `setBackgroundColor` call below.
        context = getApplicationContext();

        appDelegate = AppDelegate.getInstance(context);
        mQueue = appDelegate.getRequestQueue();
        // Shared preferences must be ready before `ItemSelected` reads `userCode` from them.
        appDelegate.InitializeSharedPref();

        appDelegate.InitializeDrawer(this);
        appDelegate.RefreshDrawer(appDelegate.refreshTextCodeQR);


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        final GridView gridview = findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(context, appDelegate));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ItemSelected(position);
            }
        });

        // The column count follows the number of doors. For example, 1 door gives 1 column, 4
        // doors give 2 columns, and 9 doors give 3 columns with 30 px spacing and padding.
        int iSizeTornos = appDelegate.arrayTornos.size();

        if(iSizeTornos<=1){
            gridview.setNumColumns(1);
        }
        else if(iSizeTornos<=6){
            int iNumColumns = 2;
            gridview.setNumColumns(iNumColumns);
        }
        else if(iSizeTornos>6) {
            int iNumColumns = 3;
            int iPadding = 30;
            gridview.setNumColumns(iNumColumns);
            gridview.setHorizontalSpacing(iPadding);
            gridview.setVerticalSpacing(iPadding);
            gridview.setPadding(iPadding, iPadding, iPadding, iPadding);
        }

        // The lifecycle and permission methods below all dereference this delegate, so it must be
        // assigned before `onStart` runs. This activity receives its location callbacks.
        appDelegate.locationDelegate = new LocationDelegate(appDelegate, this);

    }

    @Override
    public void onResponse(String sourceTAG, JSONObject response) {
        Log.d("ResponseDoors", "Open? " + response.toString());

        if(sourceTAG.equals("Open")){
            try {
                // If "response" is missing or is not a boolean, `getBoolean` throws. No popup is
                // shown in that case, but the loaders below are still cleared.
                if(response.length()==0 || !response.getBoolean("response")){
                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, getString(R.string.doors), getString(R.string.doorclose), 0, getString(R.string.ok));
                }
                else{
                    appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, getString(R.string.doors), getString(R.string.dooropen), 1500, "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Clearing the loaders ends the busy state, so taps and location updates are accepted
            // again.
            HideAllLoaders();
        }
    }

    @Override
    public void onErrorResponse(String sourceTAG, VolleyError error) {
        Log.d("onErrorResponse", "" + error.toString());
        appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(this, getString(R.string.doors), getString(R.string.servicetemporarilyunavailable), 0, getString(R.string.ok));
        HideAllLoaders();
    }

    /**
     * Resets every door, not only the one that was tapped: its loader is hidden and its highlight
     * colour is cleared.
     */
    void HideAllLoaders(){

        Log.d("HideAllLoaders", "Size: " + appDelegate.arrayTornos.size());
        for (int i = 0; i < appDelegate.arrayTornos.size(); i++) {
            Log.d("HideAllLoaders", "i: " + i + " " + appDelegate.arrayTornos.get(i).value);
            appDelegate.arrayTornos.get(i).showLoader(false);
            appDelegate.arrayTornos.get(i).setBackgroundColor(false, context);
        }

    }

    /**
     * A door counts as busy only when its loader exists and is visible. Any single busy door makes
     * the whole screen busy.
     */
    Boolean IsLoadingDoor(){

        for (int i = 0; i < appDelegate.arrayTornos.size(); i++) {
            if(appDelegate.arrayTornos.get(i).loader!=null && appDelegate.arrayTornos.get(i).loader.getVisibility()==View.VISIBLE){
                return true;
            }
        }

        return false;
    }

    void ItemSelected(int position){

        // While a request is in flight, every tap is ignored.
        Boolean bLoading = IsLoadingDoor();
        Log.e("Item selected","La puerta "  + position + " " + bLoading);

        if(!bLoading) {

            // The grid position is used directly as an index into `arrayTornos`.
            Torno t = appDelegate.arrayTornos.get(position);

            // `bCloseDistance` is set only by `onLocationChanged`. Until a location arrives, a tap
            // only writes a log line.
            if(t.bCloseDistance){
                // Highlights the tapped door until `HideAllLoaders` or the next location update
                // clears it.
                t.setBackgroundColor(true, context);

                String userCode = appDelegate.sharedPref.getString("userCode", "");

                String token = appDelegate.token;
                // The gate is sent as the door's numeric `code`, not as its `door_num` key.
                String door_num = "" + t.code;

                String url = appDelegate.urlWeb + "/accesos/abrir";
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("user", userCode);
                    parameters.put("token", token);
                    parameters.put("gate", door_num);
                } catch(JSONException e) {
                    throw new IllegalArgumentException("[JSONObject put] Unexpected parsing error", e);
                }

                CustomJSONObjectRequest jsObjRequest = new CustomJSONObjectRequest(
                        Request.Method.POST, url, parameters,
                        this, "Open");

                // The initial timeout is 0, with the library's default retry count and backoff
                // multiplier.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) );



                mQueue.add(jsObjRequest);
                // The loader is shown after the request is queued. From here `IsLoadingDoor`
                // returns true until a response, an error or `onStop`.
                t.showLoader(true);
            }
            else{
                Log.e("NotOPEN","La puerta "  + position + " est\u00e1 lejos.");
            }

        }
    }

    @Override
    public void onLocationChanged(Location locationInput) {
        // Updates are skipped while a door is loading. Otherwise `setBackgroundColor(false)` would
        // clear the tapped door's highlight mid-request.
        if(locationInput!=null && appDelegate.arrayTornos!=null && !IsLoadingDoor()) {
            Log.d("onLocationChange", "onLocationChange " + locationInput.getLatitude() + " " + locationInput.getLongitude());

            for (int i = 0; i < appDelegate.arrayTornos.size(); i++) {
                Torno torno = appDelegate.arrayTornos.get(i);
                // Recomputes whether this door is in range, then redraws its colour to match.
                torno.checkCloseDistanceWithLatitudeLongitude(locationInput);
                torno.setBackgroundColor(false, context);
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        appDelegate.locationDelegate.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appDelegate.locationDelegate.onStop();
        if (mQueue != null) {
            // Stopping cancels any pending open request, which then never answers, so its loader
            // is hidden here and taps and location refresh work again on return.
            mQueue.cancelAll("Open");
            HideAllLoaders();
        }
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped again and pending opens are cancelled. Loaders are not
        // reset because the screen is going away.
        appDelegate.locationDelegate.onStop();
        if (mQueue != null) {
            mQueue.cancelAll("Open");
        }
        super.onDestroy();


    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Forwards the result so the location delegate can act on the permission answer.
        appDelegate.locationDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        appDelegate.locationDelegate.onActivityResult(requestCode, resultCode, data);
    }




    public void onResume() {
        super.onResume();
        appDelegate.locationDelegate.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        appDelegate.locationDelegate.onPause();
    }

}
