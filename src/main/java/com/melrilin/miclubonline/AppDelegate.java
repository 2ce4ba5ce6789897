/*
 * Holds app-wide state behind one process-wide instance: a lazily started Volley request queue,
 * the preferences that store saved entries, and the navigation drawer that lists them. Each saved
 * entry in appNameURLQRSet is one string of name, URL and QR code joined by setDelimiter.
 * InitializeSharedPref must run before any method that reads sharedPref, editor or the sets.
 * InitializeDrawer binds the current activity's views before RefreshDrawer, StartDrawer,
 * OpenDrawer or CloseDrawer use them. RefreshDrawer sorts the entries and splits them into three
 * parallel arrays indexed by list position, which selection and deletion read before writing
 * preferences and restarting MainActivity.
 */
package com.melrilin.miclubonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppDelegate {
    public SharedPreferences sharedPref;
    public SharedPreferences.Editor editor;
    /**
     * appNameURLQRSet holds the saved name/URL/QR entries. appQRCheckSet holds every QR code that
     * has been selected before, so MisCentrosSelect skips the password prompt for those codes.
     */
    public Set<String> appNameURLQRSet, appQRCheckSet;
    /**
     * Filled by RefreshDrawer and shown by StartDrawer, so a drawer row's position is an index
     * into this array and the two public arrays below.
     */
    private String[] appNameArray;
    public LocationDelegate locationDelegate;
    /**
     * Parallel to appNameArray: index i in each of the three arrays comes from the same saved
     * entry, after RefreshDrawer's sort.
     */
    public String[] appURLArray, appQRArray;
    /**
     * Set only when RefreshDrawer finds a saved entry matching the requested code.
     * DeleteAppNameURLQRSetEntry compares refreshTextCodeQR with the deleted entry to decide
     * whether to restart.
     */
    public String refreshUrlWeb, refreshAppName, refreshTextCodeQR;
    public String token = "";
    public String token_api = "";
    public long token_api_timeout = 60*60;
    /**
     * With bIsCustomApp true and bIsMultipleApp false, the app is a single custom app: the centers
     * button is hidden and the drawer stays locked. Any other combination lists entries in the
     * drawer, and in multiple mode a tap on an entry selects it at once.
     */
    public Boolean bIsCustomApp = false;
    public Boolean bIsMultipleApp = false;
    public String urlWeb = "";
    public String appName = "";
    public String appType = "MiClubOnline";
    /**
     * Separates the name, URL and QR fields of each saved entry. String.split reads it as a
     * regular expression, and none of its characters has a special meaning there.
     */
    public String setDelimiter = "@#@";
    //views
    private TextView lCentro, textViewMyCenters;
    public ImageButton miscentrosBtn;
    private ListView listview;
    private View fab;
    private ImageButton backBtn;
    private DrawerLayout mDrawerLayout;
    private ImageView imageOrientation;
    private Switch switchOrientation;
    private ActionBarDrawerToggle mDrawerToggle;
    private Activity currentActivity;
    public ArrayList<Torno> arrayTornos;
    /**
     * Static, so every getInstance call returns the same delegate.
     */
    private static AppDelegate mInstance;
    private RequestQueue mRequestQueue;
    /**
     * Stored only by the first getInstance call. A later call with another context does not
     * replace it.
     */
    private static Context mContext;

    private AppDelegate(Context context) {
        mContext = context;
        // Creates and starts the queue eagerly, so it is running before the first request is
        // added.
        mRequestQueue = getRequestQueue();
    }

    /**
     * synchronized, so two threads making the first call cannot build two instances.
     */
    public static synchronized AppDelegate getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppDelegate(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Disk cache of 1024*1024*10 = 10,485,760 bytes in the app's cache directory.
            Cache cache = new DiskBasedCache(mContext.getCacheDir(), 1024 * 1024 * 10);
            Network network = new BasicNetwork(new HurlStack());

            mRequestQueue = new RequestQueue(cache, network);
            // A RequestQueue built by hand dispatches nothing until start() is called.
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    /**
     * With timeInterval <= 0 the dialog gets a cancel button and stays until the user taps it.
     * With a positive timeInterval (milliseconds, as passed to postDelayed) it has no button and
     * closes itself after that delay; for example, 3000 closes it after three seconds.
     */
    public void ShowPopUpViewWithTitleMessageTimeCancel(Activity activity, String title, String message, long timeInterval, String cancelText){
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        if(timeInterval<=0) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // Shows nothing on an activity that is already finishing, since its window may be gone.
        if(!activity.isFinishing()) {
            final AlertDialog alertDialog =builder.show();
            if(timeInterval>0) {
                // new Handler() binds to the calling thread's looper, so this method must be
                // called on a thread that has one, normally the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // A destroyed activity has already lost the dialog's window.
                        if (!activity.isDestroyed()) alertDialog.cancel();
                    }
                }, timeInterval);
            }
        }
    }

    /**
     * Sets sharedPref and editor and loads both sets, which are empty when their keys are absent.
     * The one editor is shared by every method here, so all their writes go into the same pending
     * batch until a commit or apply.
     */
    public void InitializeSharedPref(){
        sharedPref =  mContext.getSharedPreferences("com.melrilin.miclubonline",
                Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        appNameURLQRSet = sharedPref.getStringSet("appNameURLQRSet", new HashSet<String>());
        appQRCheckSet = sharedPref.getStringSet("appQRCheckSet", new HashSet<String>());
    }

    /**
     * Returns the name of the saved entry whose QR field matches "appQR", falling back to the
     * app_name resource when none does. Every entry must have at least three delimited fields, or
     * fields[2] throws.
     */
    public String GetCurrentAppName(){
        String nameApp = "", appQR = sharedPref.getString("appQR", "");
        String[] array = appNameURLQRSet.toArray(new String[appNameURLQRSet.size()]);
        // The loop never breaks, so if two entries share a QR code, the last one in the set's
        // iteration order wins.
        for(int i = 0; i < array.length; i++) {
            String[] fields = array[i].split(setDelimiter);
            if(fields[2].equals(appQR)){
                nameApp = fields[0];
            }
        }
        if(nameApp.equals("")) nameApp = mContext.getString(R.string.app_name);

        return nameApp;
    }

    /**
     * Binds this delegate to the given activity's views. Every drawer method works on these
     * fields, so this must be called again for each new activity. Only lCentro and
     * switchOrientation are null-checked; the other views must exist in the layout.
     */
    public void InitializeDrawer(Activity activity){
        currentActivity = activity;
        //views
        lCentro = currentActivity.findViewById(R.id.lCentro);
        miscentrosBtn = currentActivity.findViewById(R.id.miscentrosBtn);
        mDrawerLayout = currentActivity.findViewById(R.id.drawer_layout);
        listview = currentActivity.findViewById(R.id.listView);
        fab = currentActivity.findViewById(R.id.fab);
        switchOrientation = currentActivity.findViewById(R.id.switchOrientation);
        imageOrientation = currentActivity.findViewById(R.id.imageOrientation);
        backBtn = currentActivity.findViewById(R.id.backBtn);
        textViewMyCenters = currentActivity.findViewById(R.id.textViewMyCenters);
        // Apps of type Time get a different header for the list.
        if(appType.equals("Time")) textViewMyCenters.setText(currentActivity.getString(R.string.mycompany));
        if(lCentro!=null) lCentro.setText(appName);
        if(bIsCustomApp && !bIsMultipleApp){
            //only one specific appName
            miscentrosBtn.setVisibility(View.GONE);
            if(lCentro!=null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lCentro.getLayoutParams();
                // With the centers button gone, the title gets a fixed left margin of 60, in raw
                // pixels rather than dp.
                params.leftMargin = 60;
                lCentro.setLayoutParams(params);
            }
        }else{
            //set drawer
            mDrawerToggle = new ActionBarDrawerToggle(currentActivity, mDrawerLayout, R.string.miclubonline,  R.string.miclubonline);
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // With no saved entries there is nothing to list, so the button is hidden and the
            // drawer locked shut. RefreshDrawer unlocks it once an entry matches.
            if(!(appNameURLQRSet.size() > 0 )) {
                miscentrosBtn.setVisibility(View.GONE);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            miscentrosBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    OpenDrawer();
                }
            });
            backBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CloseDrawer();
                }
            });
            // Only a plain app (neither custom nor multiple) offers the add button. The button
            // clears appQR and restarts MainActivity, so GetCurrentAppName then falls back to the
            // app_name resource.
            if(!bIsMultipleApp && !bIsCustomApp) {
                fab.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        CloseDrawer();
                        //reset current app
                        editor.putString("appQR", "");
                        // commit writes synchronously, so the cleared code is stored before the
                        // activity restarts.
                        editor.commit();
                        ResetActivity(currentActivity);
                    }
                });
            }else{
                fab.setVisibility(View.GONE);
            }
            if(switchOrientation!=null) {
                switchOrientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ChangeScreenOrientation(isChecked);
                    }
                });
                // Applies the saved orientation now. If the saved value differs from the switch's
                // current state, setChecked also fires the listener set just above.
                ChangeScreenOrientation();
            }

        }
    }

    /**
     * Reads the saved Landscape flag (false when unset) and pushes it into both the switch and the
     * activity.
     */
    public void ChangeScreenOrientation(){
        if(switchOrientation!=null) {
            boolean isLandscape = sharedPref.getBoolean("Landscape", false);
            switchOrientation.setChecked(isLandscape);
            ChangeScreenOrientation(isLandscape);
        }
    }

    /**
     * Requests landscape, or sensor-driven orientation, for the current activity. While
     * MainActivity's splash is showing it leaves orientation alone, but it still updates the icon
     * and saves the choice. imageOrientation must be non-null here.
     */
    public void ChangeScreenOrientation(boolean isLandscape) {
        //set screen orientation
        Boolean isSplash = false;
        if((currentActivity instanceof MainActivity)){
            MainActivity activity = (MainActivity)currentActivity;
            // The splash counts as showing if bSplash is set or the splash view is not GONE.
            isSplash = activity.bSplash || activity.splash.getVisibility()!=View.GONE;
        }
        if(!isSplash) {
            if (isLandscape) {
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
        //fill orientation image
        if(isLandscape) {
            imageOrientation.setImageResource(R.drawable.landscape);
        }else {
            imageOrientation.setImageResource(R.drawable.portrait);
        }
        //save
        editor.putBoolean("Landscape", isLandscape);
        editor.apply();
    }

    /**
     * Rebuilds the parallel arrays from the saved entries and refills the list, except in single
     * custom mode. Returns true when textCodeQR matches an entry's QR field, storing that entry's
     * trimmed name, its URL and the code in the refresh fields.
     */
    public boolean RefreshDrawer(String textCodeQR){
        Boolean bResult = false;
        String appName = "", appURL = "";
        //order
        String[] array = appNameURLQRSet.toArray(new String[appNameURLQRSet.size()]);
        // Config.appName is a comma-separated preference order; entries that contain an earlier
        // name sort first.
        final String[] nameAppArray = Config.appName.split(",");
        Arrays.sort(array, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // 999 marks an entry that contains none of the names, so it sorts after every
                // matched entry. Each side takes the index of the first listed name its whole
                // string contains, URL and QR included. For example, with names A,B an entry
                // containing only B ranks 1 and follows one containing A, which ranks 0.
                // Arrays.sort on objects is stable, so ties keep the set's order.
                Integer first = 999, second = 999;
                for (int i = 0; i < nameAppArray.length; i++) {
                    if (first == 999 && lhs.contains(nameAppArray[i])) {
                        first = i;
                    }
                    if (second == 999 && rhs.contains(nameAppArray[i])) {
                        second = i;
                    }
                }
                return first.compareTo(second);
            }
        });
        //resultado
        appNameArray = new String[array.length];
        appURLArray = new String[array.length];
        appQRArray = new String[array.length];
        for(int i = 0; i < array.length; i++) {
            String[] fields = array[i].split(setDelimiter);
            appNameArray[i] = fields[0];
            appURLArray[i] = fields[1];
            appQRArray[i] = fields[2];
            // There is no break, so with duplicate QR codes the last sorted match wins.
            if(appQRArray[i].equals(textCodeQR)) {
                appName = appNameArray[i];
                appURL = appURLArray[i];
            }
        }
        //start Drawer
        if(!bIsCustomApp || bIsMultipleApp) StartDrawer(textCodeQR);
        //check app
        if(appName != "" && appURL != "" ){
            // A match unlocks the drawer, except in single custom mode, where it stays locked
            // closed.
            if(bIsCustomApp && !bIsMultipleApp){
                //only one specific appName
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }else{
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            refreshAppName = appName.trim(); refreshUrlWeb = appURL; refreshTextCodeQR = textCodeQR;
            bResult = true;
        }
        // In multiple mode a code that matches nothing opens the drawer so the user can pick an
        // entry.
        if(!bResult && bIsMultipleApp) {
            //open drawer
            OpenDrawer();
        }
        return bResult;
    }

    /**
     * Finishes the activity, then starts MainActivity, bringing an existing instance to the front
     * of the task. The overridePendingTransition(0, 0) calls around both steps suppress the exit
     * and enter animations.
     */
    private void ResetActivity(Activity activity){
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Records the entry's QR code as already accepted and makes it the current appQR. It also
     * clears userCode, sets firstTime and commits synchronously before restarting, so the
     * restarted activity reads the new values.
     */
    private void SaveSelectedAppQR(int position){
        if(!appQRCheckSet.contains(appQRArray[position])){
            appQRCheckSet.add(appQRArray[position]);
            editor.putStringSet("appQRCheckSet", appQRCheckSet);
        }
        editor.putString("appQR", appQRArray[position]);
        editor.putString("userCode", "");
        editor.putBoolean("firstTime", true);
        editor.commit();
        //reload view
        ResetActivity(currentActivity);
        CloseDrawer();
    }

    /**
     * Shows appNameArray, so RefreshDrawer must have filled it first. Arrays.asList wraps the
     * array without copying it.
     */
    private void StartDrawer(String textCodeQR){
        List<String> items = Arrays.asList(appNameArray);
        // create a new ArrayAdapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_list_item_1, items);
        listview.setAdapter(adapter);
        // set favourite item checked.
        listview.setItemChecked(0,true);
        // set listener
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
                final String options[] = {currentActivity.getString(R.string.select), currentActivity.getString(R.string.delete)};
                // In multiple mode a tap selects the entry directly. Otherwise a menu offers
                // Select or Delete, and Delete asks for confirmation first.
                if(bIsMultipleApp) {
                    MisCentrosSelect(position);
                }else{
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(currentActivity);
                    builder.setTitle(R.string.options);
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            switch (which) {
                                case 0:
                                    dialog.dismiss();
                                    //click on select
                                    MisCentrosSelect(position);
                                    break;
                                case 1:
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog2, int which) {
                                            switch (which){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // delete entry from codeQRSet
                                                    DeleteAppNameURLQRSetEntry(position);
                                                    // Dismiss Menu
                                                    dialog.dismiss();
                                                    // dialog is the options menu and dialog2 is the
                                                    // confirmation; a Yes tap closes both.
                                                    dialog2.dismiss();
                                                    break;
                                                // No closes only the options menu; the confirmation
                                                // closes itself on any button tap.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    //No button clicked
                                                    dialog.dismiss();
                                                    break;
                                            }
                                        }
                                    };
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(currentActivity);
                                    builder.setMessage(R.string.areyousure).setPositiveButton(R.string.yes, dialogClickListener)
                                            .setNegativeButton(R.string.no, dialogClickListener);
                                    builder.show();
                                    break;
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();
                }
            }
        });
    }

    /**
     * Selects the entry at position, first asking for a password when its QR code is listed in
     * Config.codeQRCheck and has not been accepted before. The expected password is the matching
     * listed code itself, compared ignoring case.
     */
    void MisCentrosSelect(final int position){
        String result = "";
        if(!appQRCheckSet.contains(appQRArray[position])) {
            // TextUtils.split returns an empty array for an empty string, so with
            // Config.codeQRCheck empty no password is ever asked.
            String[] codeQRCheckArray = TextUtils.split(Config.codeQRCheck, ",");
            for (int i = 0; i < codeQRCheckArray.length; i++) {
                if (codeQRCheckArray[i].equalsIgnoreCase(appQRArray[position])) {
                    result = codeQRCheckArray[i];
                }
            }
        }
        if(result != "") {
            final String finalCodeQRCheck = result;
            final EditText input = new EditText(currentActivity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(currentActivity);
            builder.setTitle(R.string.password);
            builder.setView(input);
            // The positive button gets a null listener here and the real one after show(). That
            // keeps the dialog open on a wrong password, whereas a builder listener would dismiss
            // it on any tap.
            builder.setPositiveButton(R.string.accept, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();

            final androidx.appcompat.app.AlertDialog alertDialog = builder.show();
            // getButton returns the button only once the dialog is shown, hence this order.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (finalCodeQRCheck.equalsIgnoreCase(input.getText().toString())) {
                        SaveSelectedAppQR(position);
                        alertDialog.dismiss();
                    } else {
                        input.setError(currentActivity.getString(R.string.passwordIncorrect));
                    }
                }
            });

        }else{
            SaveSelectedAppQR(position);
        }
    }

    /**
     * Removes the saved entry whose QR code matches the row at position, saves the set, clears
     * appName and appURL, then rebuilds the drawer. If the removed entry was the current one, or
     * no entries remain, it also clears userCode and restarts MainActivity.
     */
    public void DeleteAppNameURLQRSetEntry( int position){
        String[] array = appNameURLQRSet.toArray(new String[appNameURLQRSet.size()]);
        for(int i = 0; i < array.length; i++) {
            String[] fields = array[i].split(setDelimiter);
            if(fields[2].equals(appQRArray[position])){
                appNameURLQRSet.remove(array[i]);
                // Stops at the first match, so only one entry goes even if QR codes repeat.
                break;
            }
        }
        // The set being saved is the same instance loaded in InitializeSharedPref, already changed
        // in place. Removing the key and committing first makes the following put register as a
        // change.
        editor.remove("appNameURLQRSet");
        editor.commit();
        //save delete
        editor.putStringSet("appNameURLQRSet", appNameURLQRSet);
        editor.putString("appName", "");
        editor.putString("appURL", "");
        editor.commit();
        //refresh menu
        boolean bShow = false;
        // Computed before RefreshDrawer replaces appQRArray, because position refers to the old
        // list.
        if(refreshTextCodeQR!=null && !refreshTextCodeQR.isEmpty() && refreshTextCodeQR.equals(appQRArray[position])){
            bShow = true;
        }
        RefreshDrawer("");
        // appQRArray here is the rebuilt array, so a length of zero means the deleted entry was
        // the last one.
        if(bShow || appQRArray.length<=0){
            editor.putString("userCode", "");
            editor.commit();
            ResetActivity(currentActivity);
        }
    }

    /**
     * Uses Gravity.LEFT, so the drawer must sit on the left edge in the layout.
     */
    public void OpenDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void CloseDrawer() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }
}
