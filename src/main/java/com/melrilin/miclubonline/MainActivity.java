/*
 * Hosts a club's web portal in a WebView and chooses which club site to load. A club code that is
 * typed, scanned or set in Config is POSTed to a lookup endpoint, and the reply supplies the site
 * URL, name and logo, which are stored in AppDelegate's preference set and drawer. Once a site is
 * chosen, LoadFirstURL gets a Firebase messaging token on a background task and then loads an SSO
 * link, a push URL or the push-registration page, or opens ActivityLogin, depending on the app
 * type. The WebViewClient keeps navigation inside the club host or a payment flow, and the chrome
 * client drives progress, pull-to-refresh, the splash fade and file uploads. Fields such as
 * urlWeb, textcodeQR and the splash and payment flags are shared by these callbacks, so
 * AppDelegate's preferences must be initialised in onCreate before anything reads them.
 */
package com.melrilin.miclubonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melrilin.miclubonline.barcode.BarcodeCaptureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 
 Actividad principal.
 
 */
@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled", "InlinedApi", "JavascriptInterface" })
public class MainActivity extends Activity
implements SwipeRefreshLayout.OnRefreshListener, Response.Listener<String>, Response.ErrorListener {
    // Log tag, also used by the static LogoDownloadTask, which cannot reach instance fields
    // directly.
    static final String TAG = "MiClubOnline";
    Context context;
    
    // Request code that routes an onActivityResult call to the upload branch, which answers
    // whichever WebView file callback is pending.
    private static final int FILECHOOSER_RESULTCODE   = 999;
    
    // Request code for BarcodeCaptureActivity; a successful result feeds the scanned code into
    // GetURLWithCode.
    private final static int BARCODE_READER_REQUEST_CODE = 900;
    
    private WebView mWebView;
    private ProgressBar pBar;
    private ProgressBar progressBar;
    private LinearLayout linearLayoutQR;
    private LinearLayout linearLayoutTitle;
    // Single-URI upload callback used by the older openFileChooser overloads; onActivityResult
    // answers this one first and then clears it.
    private ValueCallback<Uri> mUploadMessage;
    private SwipeRefreshLayout swipeLayout;
    
    // Base address of the club site currently shown. It is replaced by a successful lookup reply
    // in onResponse and by the drawer values in RefreshDrawerActivityChanges, and isHostWithin
    // compares link hosts against it.
    private String urlWeb = "https://club.portal.example";
    private String appName = "Mi Club Online";
    private String appLogoClub;
    // Path of the downloaded logo relative to the app's external Pictures directory; onCreate
    // overwrites it from Config before any download or decode uses it.
    private String appLogoClubSave = "MiClubOnline/miclubonline.png";
    // Push target URL taken from the launch extras; LoadFirstURL loads it once and then sets it
    // back to null, so later loads fall back to token registration.
    private String newUrl = null;
    
    // Lookup endpoint for normal apps; GetURLWithCode appends the club code directly, with no
    // separator or encoding.
    private String urlCodeQR = "https://control.portal.example/monitorGetHost/";
    // Lookup endpoint used instead of the one above when the app type is "Time".
    private String urlCodeQR_GPATime = "https://control.portal.example/monitorGetCompany/";
    // Club code currently being resolved, set from the text field, a scan, a push URL match or a
    // drawer refresh; onResponse stores it and GetURLWithCodeError uses it to find the entry to
    // delete.
    private String textcodeQR;
    
    private TextView textViewQR;
    private ImageView logo;
    private TextView logoname;
    private EditText editTextQR;
    private Button reloadBtn;
    private ImageView footer;
    private TextView footerMiClubOnline;
    private ImageView footerMelriLin;
    
    // File URI handed to the camera as its output target; onActivityResult returns it when the
    // picker result carries no data URI.
    private Uri mCapturedImageURI = null;
    // Array upload callback from onShowFileChooser; it must get exactly one onReceiveValue call,
    // with null on cancel, or WebView will not open another chooser.
    private ValueCallback<Uri[]> mUploadMessageArray;
    
    String SENDER_ID = "YOUR_SENDER_ID";
    // The token-fetch task; registerInBackground cancels any earlier one before starting a new
    // one.
    private AsyncTask<Void, Integer, String> asyncTask;
    private AsyncTask<Void, Integer, String> asyncTaskImage;
    
    // Shared Volley queue taken from AppDelegate; this activity is both the success and the error
    // listener for every request it adds.
    RequestQueue mQueue;
    
    // Main-thread handler that schedules updateData after registration has started.
    Handler handler = new Handler();
    
    // Polls until the Firebase token is known and then loads the right page. Example: a "gpa"
    // intent with query "token=a%20b&appKey=k" decodes to token "a b" and appKey "k" and loads the
    // SSO path. When the token is still empty, registration is restarted and this runnable reposts
    // itself every 500 ms.
    private Runnable updateData = new Runnable() {
        public void run() {
            
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri data = intent.getData();
            
            // Deep links with the "gpa" scheme and both token and appKey parameters open the SSO
            // path instead of the push-registration page. A "gpa" link with no query goes on to
            // the push-registration page.
            if (Intent.ACTION_VIEW.equals(action) && "gpa".equals(data.getScheme())) {
                // LinkedHashMap keeps the query order; a repeated key keeps its last value.
                Map<String, String> params = new LinkedHashMap<>();
                
                String query = data.getQuery();
                // A null query becomes "", which yields one empty parameter that the catch below
                // drops.
                for (String param : (query == null ? "" : query).split("&")) {
                    // A parameter with no '=' gives -1, so substring(0, -1) throws and that
                    // parameter is skipped silently; only the first '=' splits, so values may
                    // contain '='.
                    int firstEqualPos = param.indexOf("=");
                    
                    try {
                        params.put(URLDecoder.decode(param.substring(0, firstEqualPos), "UTF-8"), URLDecoder.decode(param.substring(firstEqualPos + 1), "UTF-8"));
                    } catch (Exception localException) {
                    }
                }
                
                if (params.get("token") != null && params.get("appKey") != null) {
                    // Both values are URI-encoded again after decoding, so slashes or spaces in
                    // them cannot break the path segments.
                    mWebView.loadUrl(urlWeb + "/trainingym/sso/" + Uri.encode(params.get("token")) + "/" + Uri.encode(params.get("appKey")));
                    
                    return;
                }
            }
            
            // An empty token means registration has not finished; the else branch retries and
            // polls instead of loading a page without a token.
            if (!appDelegate.token.equals("")) {
                mWebView.loadUrl(urlWeb + "/push/" + appDelegate.token + "/android");
            } else {
                registerInBackground();
                
                handler.postDelayed(updateData, 500);
            }
        }
    };
    
    // Application-wide singleton holding the token, preferences editor, drawer and the app name,
    // URL and code arrays that this activity reads and updates.
    AppDelegate appDelegate;
    
    public RelativeLayout splash;
    // True while a page load should end in the splash fade-out; StopSplash clears it, and the
    // animation end then restores the splash instead of hiding it.
    boolean bSplash;
    // Created anew by each HideSplash call; StopSplash and onDestroy remove only the runnable
    // currently stored here.
    Handler splashHandler = null;
    Runnable splashRunnable = null;
    
    // Set once a ceca/ or sermepa/ payment path is opened, so every host stays inside the WebView
    // until a page on the club host clears it.
    private boolean bCecaMode;
    
    // True while a "tpv" page other than an agenda page is shown; it keeps pull-to-refresh
    // disabled even when the page is scrolled to the top.
    private boolean bPathTPV;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(R.style.AppTheme);
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        
        context = getApplicationContext();
        
        // AppDelegate is fetched with the application context, so the singleton does not hold this
        // activity.
        appDelegate = AppDelegate.getInstance(this.context);
        
        mQueue = appDelegate.getRequestQueue();
        
        FirebaseApp.initializeApp(context);        
        
        Log.d("MainActivity", "onCreate " + appDelegate.bIsMultipleApp + " " + appDelegate.bIsCustomApp);
        
        mWebView = findViewById(R.id.webViewGPA);
        
        pBar = findViewById(R.id.progressBarGPA);
        
        splash = findViewById(R.id.splash);
        
        ImageButton scanqrBtn = findViewById(R.id.scanqrBtn);
        
        Button codeBtn = findViewById(R.id.codeBtn);
        
        linearLayoutTitle = findViewById(R.id.linearLayoutTitle);
        
        textViewQR = findViewById(R.id.textView1);
        editTextQR = findViewById(R.id.editTextQR);
        
        logo = findViewById(R.id.logo);
        
        linearLayoutQR = findViewById(R.id.linearLayoutQR);
        
        progressBar = findViewById(R.id.progressBar);
        
        reloadBtn = findViewById(R.id.reloadBtn);
        
        logoname = findViewById(R.id.logoname);
        
        footer = findViewById(R.id.footer);
        
        footerMiClubOnline = findViewById(R.id.miclubonline);
        
        footerMelriLin = findViewById(R.id.logoMelriLin);
        
        bCecaMode = false;
        
        TextView tv = findViewById(R.id.textViewVersion);
        try {
            // Shows "v" plus the installed versionName; if the package lookup fails the label
            // keeps its layout text.
            tv.setText("v"+this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        appName = this.getResources().getString(R.string.app_name);
        
        logoname.setText(appName);
        logo.setImageResource(R.drawable.logo_miclub);
        
        // The delegate is given the configured type and the default URL and name before any drawer
        // or preference code reads them.
        appDelegate.appType = Config.appType;
        appDelegate.urlWeb = urlWeb;
        appDelegate.appName = appName;
        
        // "Time" apps ask for a company code, so the prompt text above the entry field is swapped.
        if( appDelegate.appType.equals("Time") ){
            textViewQR.setText(getString(R.string.companycode));
        }
        
        // Must run before the preference reads below and before any use of appDelegate.editor.
        appDelegate.InitializeSharedPref();
        
        // Last chosen club as saved by earlier runs; the custom-app branch below may replace these
        // values with Config ones.
        String appNameSave = appDelegate.sharedPref.getString("appName", "");
        String urlWebSave  = appDelegate.sharedPref.getString("appURL", "");
        String urlQRSave   = appDelegate.sharedPref.getString("appQR", "");
        
        Log.d("MainActivity", urlQRSave);
        
        // The logo path comes from Config, which sets where LogoDownloadTask writes and where
        // RefreshDrawerActivityChanges reads.
        appLogoClubSave = Config.appLogoClubSave;
        
        PermissionManager pm = new PermissionManager(this);
        pm.CheckPermissions();
        
        // A custom build is one whose Config carries its own club code or codes.
        appDelegate.bIsCustomApp = (Config.codeQR != null && Config.codeQR != "");
        
        if( appDelegate.bIsCustomApp ){
            
            // A comma in the configured code marks a build with several clubs, chosen through the
            // drawer.
            appDelegate.bIsMultipleApp = Config.codeQR.contains(",");
            
            // A single-club build uses the Config name, URL and code as if they had been saved,
            // and hides the title and the code-entry form.
            if( !appDelegate.bIsMultipleApp ) {
                appNameSave = Config.appName;
                urlWebSave =  Config.urlWeb;
                urlQRSave = Config.codeQR;
                
                linearLayoutTitle.setVisibility(View.GONE);
                linearLayoutQR.setVisibility(View.GONE);
            }
            else { // Hay varias apps definidas
                
                footerMiClubOnline.setText(appName);
                
                // The three Config lists are parallel: index i of each describes one club. For
                // example, codes "A,B", URLs "u1,u2" and names "N1,N2" give the entries N1, u1, A
                // and N2, u2, B, joined with setDelimiter.
                String []arrayCodeQR = Config.codeQR.split(",");
                String []arrayUrlWeb = Config.urlWeb.split(",");
                String []arrayName   = Config.appName.split(",");
                
                // No se recibe el QR como parametro, significa que se cargara la url que tenga en el sharedPreference
                // Sino, se cargara la url que coincida con el QR que llegue por parametro
                String QRInit = Config.codeQRInit;
                // The initial code from Config is used only when no club was chosen before, so a
                // user's earlier choice survives.
                if( !QRInit.isEmpty() && urlQRSave.isEmpty() ){
                    urlQRSave = QRInit;
                }
                
                // Mismatched list lengths are only logged; the stored set is then left as it was
                // instead of being rebuilt.
                if (arrayCodeQR.length != arrayUrlWeb.length || arrayUrlWeb.length != arrayName.length) {
                    Log.d("appNameURLQRSet", "ERROR: No se han configurado las mismas comas en el fichero de configuracion para codeQR, urlWeb y appName");
                } else {
                    // The set is rebuilt in memory from Config on every launch and written back
                    // under the same preference key.
                    appDelegate.appNameURLQRSet.clear();
                    for (int i = 0; i < arrayCodeQR.length; i++) {
                        appDelegate.appNameURLQRSet.add(arrayName[i] + appDelegate.setDelimiter + arrayUrlWeb[i] + appDelegate.setDelimiter + arrayCodeQR[i]);
                    }
                    
                    // The key is removed and committed before the set is put and committed again,
                    // so the set is written as a separate second commit.
                    appDelegate.editor.remove("appNameURLQRSet");
                    appDelegate.editor.commit();
                    appDelegate.editor.putStringSet("appNameURLQRSet", appDelegate.appNameURLQRSet);
                    appDelegate.editor.commit();
                }
                
                linearLayoutQR.setVisibility(View.GONE);
            }
        }
        else{
            footerMiClubOnline.setText(appName);
        }
        
        // Must come before the branding block below, which hides appDelegate.miscentrosBtn from
        // the drawer set up here.
        appDelegate.InitializeDrawer(this);
        
        if( appDelegate.bIsCustomApp ){
            // Config URLs that contain any of these five substrings hide the footer and its two
            // logos; the first one also hides the header logo and name and the drawer's centres
            // button.
            Boolean bUesports = Config.urlWeb.contains("uesports");
            Boolean bUrbanSerebrano = Config.urlWeb.contains("urban");
            Boolean bFabrick = Config.urlWeb.contains("fabrick");
            Boolean bGlobalExperience = Config.urlWeb.contains("globalexperience");
            Boolean bTennisLlafranc = Config.urlWeb.contains("tennisllafranc");
            
            if( bUrbanSerebrano || bUesports || bFabrick || bGlobalExperience || bTennisLlafranc ){
                footer.setVisibility(View.GONE);
                footerMelriLin.setVisibility(View.GONE);
                footerMiClubOnline.setVisibility(View.GONE);
            }
            
            if( bUesports ){
                logo.setVisibility(View.GONE);
                logoname.setVisibility(View.GONE);
                appDelegate.miscentrosBtn.setVisibility(View.GONE);
            }
        }
        
        // Seeds the set with one entry built from the saved or single-club values when it has no
        // entries yet, such as after a first lookup on older data.
        if( appDelegate.appNameURLQRSet.size() <= 0 && appNameSave != "" && urlWebSave != "" && urlQRSave != "" ){
            appDelegate.appNameURLQRSet.add(appNameSave + appDelegate.setDelimiter + urlWebSave + appDelegate.setDelimiter + urlQRSave);
            appDelegate.editor.remove("appNameURLQRSet");
            appDelegate.editor.commit();
            appDelegate.editor.putStringSet("appNameURLQRSet", appDelegate.appNameURLQRSet);
            appDelegate.editor.commit();
        }
        
        // RefreshDrawer is given the chosen code and returns whether the activity should take the
        // delegate's refresh values; the same flag later decides whether the first page is loaded.
        Boolean bCambio = appDelegate.RefreshDrawer(urlQRSave);
        RefreshDrawerActivityChanges(bCambio);
        
        // The scan and code buttons get listeners only when the build is neither a custom nor a
        // multi-club one, which are the only builds that keep the entry form visible.
        if( (!appDelegate.bIsCustomApp || appDelegate.bIsMultipleApp) && !appDelegate.bIsMultipleApp ) {
            scanqrBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, BarcodeCaptureActivity.class);
                    startActivityForResult(intent, BARCODE_READER_REQUEST_CODE);
                }
            });
            
            codeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input is ignored, so the form stays visible and no lookup is sent.
                    if (editTextQR == null || editTextQR.getText() == null) return;
                    
                    String codeQR = editTextQR.getText().toString();
                    if (codeQR == null || codeQR.isEmpty()) return;
                    
                    textcodeQR = codeQR;
                    
                    linearLayoutQR.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    
                    // The keyboard is hidden only when some view has focus, because a window token
                    // is needed for that.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View view = getCurrentFocus();
                    if (imm != null && view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    
                    GetURLWithCode();
                }
            });
        }
        
        // The retry button shown after a lookup error reloads the current club from the start,
        // including token registration.
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                
                LoadFirstURL();
            }
        });
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Page progress drives both the top bar and the pull-to-refresh spinner; a finished load
        // with a known original URL starts the splash fade.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                pBar.setProgress(progress);
                
                if (progress >= 100) {
                    swipeLayout.setRefreshing(false);
                    if( mWebView.getOriginalUrl() != null )
                    {
                        HideSplash();
                    }
                }
                else{
                    swipeLayout.setRefreshing(true);
                }
            }
            
            // Offers a chooser of image pickers with the camera as an extra option; the camera
            // writes to a fixed Pictures/MiClubOnlineImageUpload/IMG.jpg, so each capture
            // overwrites the previous one.
            private void setFileChooserMiClubOnline() {
                try {
                    File imageStorageDir = new File(
                                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                                                    , "MiClubOnlineImageUpload");
                    // mkdirs also creates missing parent folders; its result is not checked, and a
                    // failure shows up later as a camera or picker error.
                    if (!imageStorageDir.exists()) {
                        imageStorageDir.mkdirs();
                    }
                    
                    File file = new File(imageStorageDir + File.separator + "IMG.jpg");
                    mCapturedImageURI = Uri.fromFile(file);
                    
                    final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    
                    Intent chooserIntent = Intent.createChooser(i, "Selector de imagen");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
                    
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                }
                catch(Exception e) {
                    Toast.makeText(getBaseContext(), "Exception:"+e, Toast.LENGTH_LONG).show();
                    // No picker opened, so the pending callback is answered with nothing here.
                    onActivityResult(FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
                }
            }
            
            // Older WebView versions call these unnamed overloads by reflection; each one stores
            // the single-URI callback and opens the same chooser.
            public void openFileChooser( ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                setFileChooserMiClubOnline();
            }
            public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
                openFileChooser(uploadMsg);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }
            
            // Returning true tells WebView the callback will be answered later, which
            // onActivityResult does.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                mUploadMessageArray = filePathCallback;
                setFileChooserMiClubOnline();
                return true;
            }
            
            // Page console output is consumed here and discarded by the empty overload below, so
            // it does not reach logcat.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(),
                                 consoleMessage.sourceId());
                return true;
            }
            
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
        });
        
        // Checks run in a fixed order: PDFs go to an external viewer, the token path starts
        // registration, change-center opens the drawer, payment paths stay in the WebView, TPV
        // pages lock refresh, club-host links stay, and anything else opens externally unless
        // payment mode is on.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                
                if(url == null)
                    return false;
                
                // Only the path is matched, so a query string or host containing ".pdf" or "tpv"
                // does not trigger these cases.
                String path = Uri.parse(url).getPath();
                
                if(path != null && path.contains(".pdf") ) {
                    // Los PDF se abren fuera del WebView
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try{
                        view.getContext().startActivity(i);
                    }
                    catch(ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), getString(R.string.errortrainingymnotinstalled), Toast.LENGTH_LONG).show();
                    }
                    return true; // in this case if open it by Intent window will not navigate
                }
                
                // This branch does not return: registration and polling start, and the same URL
                // still goes through the checks below.
                if (path != null && path.contains("push/gettoken")){
                    
                    registerInBackground();
                    
                    handler.postDelayed(updateData, 100);
                }
                
                // Handled entirely in the app: the drawer opens and the WebView does not navigate.
                if (path != null && path.contains("change-center")){
                    appDelegate.OpenDrawer();
                    
                    return true;
                }
                
                // Returns before bPathTPV is reset, so a payment page keeps the TPV refresh lock
                // set by an earlier page.
                if(path != null && ( path.contains("ceca/") || path.contains("sermepa/") )){
                    bCecaMode=true;
                    return false;
                }
                
                // Reset on every navigation that reaches here, so leaving a TPV page lets the
                // scroll listener enable refresh again.
                bPathTPV = false;
                if(path != null && path.contains("tpv") && !path.contains("agenda")){
                    bPathTPV = true;
                    swipeLayout.setEnabled(false);
                }
                
                if (urlWeb != null && isHostWithin(Uri.parse(url).getHost(), Uri.parse(urlWeb).getHost())) {
                    bCecaMode=false;
                    return false;
                }
                
                // While a payment flow is open, bank or gateway hosts outside the club domain load
                // in place instead of leaving the app.
                if(bCecaMode){
                    return false;
                }
                
                // Remaining links open in whatever app handles them; if none can, a toast is shown
                // and the WebView stays on its page.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try{
                    view.getContext().startActivity(i);
                }
                catch(ActivityNotFoundException e){
                    Toast.makeText(getApplicationContext(), getString(R.string.errortrainingymnotinstalled), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url,
                                        final String userAgent,
                                        final String contentDisposition,
                                        final String mimetype,
                                        final long contentLength) {
                // The download manager takes only web addresses; blob and data URLs are left alone.
                if (!URLUtil.isNetworkUrl(url)) return;
                
                Uri downloadUri = Uri.parse(url);
                
                String fileName = new File(downloadUri.getPath()).getName();
                
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                
                request.allowScanningByMediaScanner();
                
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                
                // Files land in the app-specific external Downloads folder, which needs no storage
                // permission and is removed with the app.
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
                
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                
                downloadManager.enqueue(request);
                
                Toast.makeText(getApplicationContext(),
                               "Downloading File", //To notify the Client that the file is being downloaded
                               Toast.LENGTH_LONG).show();
            }
        });
        
        // Caching is turned off and the cache cleared, so each launch fetches fresh pages from the
        // club server.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.clearCache(true);
        
        String agent = mWebView.getSettings().getUserAgentString();
        // Appends a fixed marker to the default user agent for every request this WebView makes.
        mWebView.getSettings().setUserAgentString(agent + " miclubonline/1.0");
        
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_dark);
        
        // Pull-to-refresh is enabled only when the page is scrolled to the top, so scrolling up
        // inside the page does not trigger a reload.
        swipeLayout.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mWebView.getScrollY() == 0) {
                    if(bPathTPV == false) {
                        swipeLayout.setEnabled(true);
                    }
                } else
                    swipeLayout.setEnabled(false);
            }
        });
        
        int colorLoader = Config.loaderColor;
        // Tints the indeterminate loader with the Config colour; SRC_IN keeps the drawable's shape
        // and replaces its colour.
        progressBar.getIndeterminateDrawable().setColorFilter(colorLoader, android.graphics.PorterDuff.Mode.SRC_IN);
        
        // Obtengo la llamada de los parametros recibidos en el Intent de entrada
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // A push notification can launch the activity with a "url" extra pointing at a page to
            // open.
            newUrl = bundle.getString("url");
            
            // The url extra is removed so the same push URL is not handled again on a later
            // restart of the activity.
            getIntent().removeExtra("url");
            
            // When the push URL belongs to another stored club, that club's code is saved and
            // looked up, and bCambio is cleared so the normal first load below is skipped;
            // LoadFirstURL later loads newUrl.
            if(newUrl != null && newUrl != "" && Uri.parse(newUrl).getHost() != null){
                String newHost = Uri.parse(newUrl).getHost();
                if( !isHostWithin(newHost, Uri.parse(urlWeb).getHost()) ){
                    int nApp = 0;
                    // Linear search over the stored club URLs, stopping at the first whose host
                    // contains the push host.
                    while( nApp < appDelegate.appURLArray.length && !isHostWithin(newHost, Uri.parse(appDelegate.appURLArray[nApp]).getHost())){
                        nApp++;
                    }
                    if( nApp < appDelegate.appURLArray.length ) { // Se ha encontrado la url en alguna de las apps del spinner
                        appDelegate.editor.putString("appQR", appDelegate.appQRArray[nApp]);
                        appDelegate.editor.commit();
                        textcodeQR = appDelegate.appQRArray[nApp];
                        GetURLWithCode();
                        bCambio = false;
                    }
                    else{ // No se ha encontrado la url en ninguna de las apps del spinner
                        // A push URL matching no stored club is dropped, so the current club's
                        // normal start page loads instead.
                        newUrl = null;
                    }
                }
            }
        }
        
        // On a first launch the code is looked up online so the URL, name and logo are fetched;
        // later launches load the saved URL directly.
        if( bCambio ){
            if ( appDelegate.sharedPref.getBoolean("firstTime", true)) {
                GetURLWithCode();
            }
            else{
                LoadFirstURL();
            }
        }
        else{
            progressBar.setVisibility(View.GONE);
        }
        
        // Written after the check above, so only the first onCreate ever sees the default of true.
        appDelegate.editor.putBoolean("firstTime", false);
        appDelegate.editor.apply();
        
        CookieManager.getInstance().setAcceptCookie(true);
        
    }
    
    // Copies the current club into AppDelegate and starts the load that suits the app type. For
    // "MiClubOnline", a pending push URL loads directly; otherwise registration starts and
    // updateData polls for the token. For "Accesos" and "Time" only registration runs, and its
    // completion opens ActivityLogin. Any other type does nothing.
    private void LoadFirstURL(){
        
        appDelegate.urlWeb = urlWeb;
        appDelegate.appName = appName;
        
        if( appDelegate.appType.equals("MiClubOnline") ){
            
            if( newUrl != null ){
                bSplash = true;
                mWebView.loadUrl(newUrl);
                
                newUrl = null;
            }
            else {
                bSplash = true;
                registerInBackground();
                
                handler.postDelayed(updateData, 100);
            }
        }
        else if( appDelegate.appType.equals("Accesos") || appDelegate.appType.equals("Time") ){
            registerInBackground();
        }
    }
    
    private static boolean isHostWithin(String host, String baseHost) {
        if (host == null || baseHost == null || baseHost.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        String b = baseHost.toLowerCase(Locale.ROOT);
        return h.equals(b) || h.endsWith("." + b);
    }
    
    public static String getBaseUrl(String link) {
        if (link == null) return null;
        try {
            URL u = new URL(link);
            return u.getProtocol() + "://" + u.getAuthority()+"/";
        } catch (Exception ex) {
        }
        return null;
    }
    
    // Takes the name, URL and code prepared by AppDelegate's drawer refresh, shows the web view
    // and loading bar in place of the code form, and reloads the logo from the saved file. It does
    // nothing when changed is false.
    private void RefreshDrawerActivityChanges(Boolean changed){
        if( changed ){
            appName = appDelegate.refreshAppName;
            urlWeb  = appDelegate.refreshUrlWeb;
            textcodeQR = appDelegate.refreshTextCodeQR;
            
            linearLayoutQR.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.VISIBLE);
            logoname.setText(appName);
            
            // Reads the file LogoDownloadTask writes; before the first download finishes the
            // decode gives null and the current logo stays.
            Bitmap bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + appLogoClubSave);
            
            if (bitmap != null) {
                logo.setImageBitmap(bitmap);
            } else {
                Log.d("LOGO", "ERROR: No se ha encontrado el logo de la app.");
            }
        }
    }
    
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        // Exactly one of the two upload callbacks is answered and then cleared, with null on
        // cancel, so WebView can open its picker again.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            Uri[] results = null;
            Uri result = null;
            
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // Camera captures return no data URI, or no intent at all, so the preset file URI
                // is used. A gallery pick is parsed by WebView.
                if(intent == null || intent.getDataString() == null){
                    // Both the single and array forms take the camera file URI in this case.
                    result = mCapturedImageURI;
                    results = new Uri[] { result };
                } else {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                }
            }
            
            if(mUploadMessage != null){
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
            else if(mUploadMessageArray != null){
                mUploadMessageArray.onReceiveValue(results);
                mUploadMessageArray = null;
            }
        }
        else {
            // Only a successful barcode result is handled; a cancelled or failed scan leaves the
            // form as it is.
            if (requestCode == BARCODE_READER_REQUEST_CODE && resultCode == CommonStatusCodes.SUCCESS) {
                
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    
                    String strBarcode = barcode.displayValue;
                    
                    if( strBarcode != null && strBarcode != "" ){
                        String [] strArray = strBarcode.split("/");
                        
                        textcodeQR = strArray[strArray.length - 1];
                        
                        linearLayoutQR.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        
                        GetURLWithCode();
                    }
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    // Creates an empty file with a unique timestamped name such as "JPEG_20240101_120000_…jpg" in
    // the public Pictures folder; createTempFile adds random digits so names never collide.
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                                             imageFileName,  /* prefix */
                                             ".jpg",         /* suffix */
                                             storageDir      /* directory */
                                             );
        
        return imageFile;
    }
    
    // Fetches the Firebase messaging token off the main thread into appDelegate.token, which
    // updateData polls. Any previous task is cancelled first, so only the latest result starts the
    // follow-up step.
    private void registerInBackground() {
        
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        
        asyncTask = new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                
                if( messaging != null ){
                    appDelegate.token = MyFirebaseMessagingService.getMessagingToken(context);
                }
                
                return "";
            }
            
            @Override
            protected void onPostExecute(String file_url) {
                
                // For access and time-clock apps the login screen opens one second after the token
                // fetch finishes, whether or not a token was obtained.
                if (appDelegate.appType.equals("Accesos") || appDelegate.appType.equals("Time")) {
                    new Handler().postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            Intent intent = new Intent(MainActivity.this, ActivityLogin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                            
                        }
                        
                    }, 1000);
                }
                
            }
        }.execute(new Void[]{null, null, null});
    }
    
    @Override
    protected void onDestroy() {
        // Token polling and the splash fade stop with the screen.
        handler.removeCallbacks(updateData);
        if (splashHandler != null) splashHandler.removeCallbacks(splashRunnable);
        super.onDestroy();
    }
    
    // Installed versionCode; a missing package is turned into a RuntimeException instead of a
    // result.
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    // Preferences file named after this class ("MainActivity"), separate from the store
    // AppDelegate uses.
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                                    Context.MODE_PRIVATE);
    }
    
    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and only closes the activity when there is no
        // earlier page.
        if (mWebView.canGoBack()){
            mWebView.goBack();
        }
        else{
            super.onBackPressed();
        }
    }
    
    @Override
    public void onRefresh() {
        // Reloads through page JavaScript so the current URL, including any in-page state the page
        // keeps, is reloaded; the spinner stops when progress reaches 100.
        mWebView.loadUrl("javascript:window.location.reload( true )");
        
    }
    
    // Downloads the club logo to the app's external Pictures directory and, on success, makes the
    // activity reload name, URL and logo. The activity is held weakly, so a destroyed activity is
    // skipped instead of being kept alive by the task.
    private static class LogoDownloadTask extends AsyncTask<Void, Integer, String>
    {
        private WeakReference<MainActivity> activityReference;
        
        private String appLogoClub;
        private String appLogoClubSave;
        
        public LogoDownloadTask(String logoClub, String logoClubSave, MainActivity activity)
        {
            appLogoClub = logoClub;
            appLogoClubSave = logoClubSave;
            activityReference = new WeakReference<>(activity);
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            // "OK" or "KO"; onPostExecute refreshes the activity only for "OK".
            String success = "OK";
            
            InputStream input;
            
            try {
                // A URL that fails to open ends the task at once with "KO", before any file is
                // created.
                input = new URL(appLogoClub).openStream();
            } catch (IOException e) {
                e.printStackTrace();
                return "KO";
            }
            
            try {
                Log.i(TAG, appLogoClub);
                
                // Crear el directorio si no existe
                int endIndex = appLogoClubSave.lastIndexOf("/");
                // The folder part of the save path: "dir/logo.png" gives "dir", which is created
                // below the Pictures directory.
                String dirName = appLogoClubSave.substring(0, endIndex);
                
                MainActivity activity = activityReference.get();
                if (activity == null) {
                    return "KO";
                }
                
                File pictures = activity.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File directory = new File(pictures, dirName);
                
                if (!directory.exists()) {
                    directory.mkdirs(); // Esto creará todos los directorios intermedios si es necesario
                }
                
                // Archivo de destino, combinar con el nombre del archivo
                File outputFile = new File(pictures + "/" + appLogoClubSave);
                // Opening the file truncates any earlier logo, so a failed copy below leaves no
                // old logo behind either.
                OutputStream output = new FileOutputStream(outputFile);
                
                // Un error durante la copia se registra, borra el archivo parcial y da "KO"
                IOException copyError = null;
                try {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    
                    // Copies in 1 KB chunks until read returns -1; a zero-byte read writes nothing
                    // and continues.
                    while((bytesRead = input.read(buffer, 0,   buffer.length)) >= 0) {
                        output.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    copyError = e;
                } finally {
                    output.close();
                }
                
                // A copy error deletes the partial file and gives "KO", so the drawer is not
                // refreshed with a broken logo.
                if (copyError != null) {
                    copyError.printStackTrace();
                    outputFile.delete();
                    success = "KO";
                }
                
            } catch (FileNotFoundException e) {
                success = "KO";
                e.printStackTrace();
            }
            catch (IOException e) {
                success = "KO";
                e.printStackTrace();
            }
            finally
            {
                try {
                    // The input stream is closed on every path after it opened, including when the
                    // activity is gone.
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            return success;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            MainActivity activity = activityReference.get();
            
            // A null activity or a "KO" result leaves the screen unchanged.
            if (activity != null && result.equals("OK"))
                activity.RefreshDrawerActivityChanges(true);
        }
    }
    
    // Called on lookup errors. It cancels the pending fade and keeps the splash visible and the
    // screen in portrait; clearing bSplash makes any fade that still ends restore full opacity
    // instead of hiding the splash.
    private void StopSplash(){
        if (splashHandler != null) {
            bSplash = false;
            
            splashHandler.removeCallbacks(splashRunnable);
            splash.clearAnimation();
            
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            splash.setVisibility(View.VISIBLE);
        }
    }
    
    // Waits 1.5 s after a finished page load and then fades the splash out over one second, but
    // only if it is still shown and bSplash is set. At the end of the fade the splash is removed
    // and AppDelegate sets the screen orientation.
    private void HideSplash() {
        
        splashHandler = new Handler();
        
        splashRunnable = new Runnable() {
            @Override
            public void run() {
                if (splash.getVisibility() != View.GONE && bSplash) {
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    // Duración de la animación en milisegundos
                    animation.setDuration(1000);
                    
                    // Agregar un listener para manejar el final de la animación
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // No es necesario hacer nada al inicio de la animación
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Después de que termine la animación, cambiar la visibilidad del splash a GONE
                            if(bSplash) {
                                
                                bSplash = false;
                                
                                splash.setVisibility(View.GONE);
                                
                                appDelegate.ChangeScreenOrientation();
                            }
                            else{
                                splash.setAlpha(1);
                            }
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // No es necesario hacer nada en la repetición de la animación
                        }
                        
                    });
                    
                    // Iniciar la animación en la vista splash
                    splash.startAnimation(animation);
                }
            }
        };
        
        // Post the Runnable to the Handler, which will execute it after 1.5 seconds
        splashHandler.postDelayed(splashRunnable, 1500);
    }
    
    // Sends the current code as a POST to the lookup endpoint; the reply arrives in onResponse and
    // failures in onErrorResponse.
    private void GetURLWithCode(){
        
        Log.d("AAA", "-----GetURLWithCode-----");
        
        String url = urlCodeQR + textcodeQR;
        
        if( appDelegate.appType.equals("Time") ){
            url = urlCodeQR_GPATime + textcodeQR;
        }
        
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, this, this);
        mQueue.add(stringRequest);
    }
    
    @Override
    public void onResponse(String response) {
        
        Log.d("Response", response);
        
        if (response == null || response.length() == 0 || response == "" || response.contains("KO")) {
            
            if( response.contains("KO") ){
                response = "KO";
            }
            else{
                response = "";
            }
        }
        else {
            String[] responseArray = response.split("@#@");
            if (responseArray.length == 3) {
                response = responseArray[0];
            }
            
            // "Time" apps may return a company value that is not a URL, so the host check is
            // skipped for them.
            if (responseArray.length == 3 && response != "" && (appDelegate.appType.equals("Time") || Uri.parse(response).getHost() != null) ) {
                appName = responseArray[1].trim();
                appLogoClub = responseArray[2];
                
                // Solamente guardo los QR diferentes en el sharedPreference
                boolean bRepeat = false;
                int i = 0;
                for( i = 0; i < appDelegate.appQRArray.length; i++ ){
                    // Only new codes are added, which keeps the drawer set from growing on
                    // repeated lookups of the same club.
                    if( appDelegate.appQRArray[i].equals(textcodeQR.trim())){
                        bRepeat = true;
                    }
                }
                
                if( !bRepeat ){
                    appDelegate.appNameURLQRSet.add(appName + appDelegate.setDelimiter + response + appDelegate.setDelimiter + textcodeQR);
                }
                
                // The whole set is rewritten with the current code saved as "appQR", so the next
                // launch reopens this club.
                appDelegate.editor.remove("appNameURLQRSet");
                appDelegate.editor.apply();
                appDelegate.editor.putStringSet("appNameURLQRSet", appDelegate.appNameURLQRSet);
                appDelegate.editor.putString("appQR", textcodeQR);
                appDelegate.editor.apply();
                
                if (asyncTaskImage != null) {
                    asyncTaskImage.cancel(true);
                }
                
                // The logo download runs on its own, and when it succeeds it refreshes the screen
                // a second time with the new logo.
                new LogoDownloadTask(appLogoClub, appLogoClubSave, this).execute();
            } else {
                response = "";
            }
        }
        
        // Only a non-empty reply other than "KO" counts as success: the drawer is refreshed with
        // the code and the club site starts loading.
        if(response != null && !response.isEmpty() && !response.equals("KO")) {
            
            urlWeb = response;
            
            Boolean bCambio = appDelegate.RefreshDrawer(this.textcodeQR);
            RefreshDrawerActivityChanges(bCambio);
            
            LoadFirstURL();
        }
        else {
            Log.d("HEY", "GetURLWithCodeError");
            GetURLWithCodeError(response, false);
        }
    }
    
    // HTTP 301, 302 and 303 replies are followed by POSTing again to the Location header; every
    // other failure, including no network response (status 0), shows a popup and the retry button.
    @Override
    public void onErrorResponse(VolleyError error) {
        
        Log.d("onErrorResponse", "" + error);
        
        int statusCode = 0;
        if( error.networkResponse != null ) {
            statusCode = error.networkResponse.statusCode;
        }
        
        if (HttpURLConnection.HTTP_MOVED_PERM == statusCode || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER ) {
            
            String location = error.networkResponse.headers.get("Location");
            
            Log.d("Redirect", "Location: " + location);
            
            StringRequest stringRequest = new StringRequest(Request.Method.POST, location, this, this);
            mQueue.add(stringRequest);
        }
        else{
            appDelegate.ShowPopUpViewWithTitleMessageTimeCancel(
                                                                this, getString(R.string.register), getString(R.string.servicetemporarilyunavailable), 0, getString(R.string.ok));
            GetURLWithCodeError("", true);
        }
    }
    
    // Puts the screen into its error state: splash stopped, web view and loader hidden. Custom
    // apps and network errors offer a retry button. Otherwise the code form comes back, and a "KO"
    // reply deletes the stored entry whose code equals the rejected one, so the drawer stops
    // offering it.
    void GetURLWithCodeError( String response, boolean bError ){
        
        StopSplash();
        
        mWebView.setVisibility(View.GONE);
        
        progressBar.setVisibility(View.GONE);
        
        // Custom apps and network errors offer a retry button. Otherwise the code entry form comes
        // back, and a "KO" reply deletes the stored entry whose code is the rejected code.
        if( appDelegate.bIsCustomApp || bError ){
            reloadBtn.setVisibility(View.VISIBLE);
        }
        else{
            linearLayoutQR.setVisibility(View.VISIBLE);
            
            if( response.equals("KO") ){
                // The search leaves i equal to the array length when no code matches, which the
                // next check turns into -1 so nothing is deleted.
                int i = -1;
                for (i = 0; i < appDelegate.appQRArray.length; i++) {
                    if (appDelegate.appQRArray[i].equals(textcodeQR)) {
                        break;
                    }
                }
                
                if (i >= appDelegate.appQRArray.length) {
                    i = -1;
                }
                
                if (i > -1) {
                    appDelegate.DeleteAppNameURLQRSetEntry(i);
                }
            }
        }
        
        return;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Cancels queued requests tagged "Config" when the activity leaves the screen.
        if (mQueue != null) {
            mQueue.cancelAll("Config");
        }
    }
}
