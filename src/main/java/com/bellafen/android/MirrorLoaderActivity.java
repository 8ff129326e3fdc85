/*
 * Startup screen that checks the installed version with a server, then either logs in a stored
 * user or registers the device, and moves on to oo. Control runs from onCreate through
 * checkConnection and afterConnectedOnInternet into AsyncCheckForUpdate, then MyAsyncTaskgetNews
 * and finally parseXml. Each task hands the server reply to the UI thread through publishProgress
 * and reports a thrown exception through onPostExecute. parseXml and the interstitial ad listener
 * share the flags isFinishedLoadData, isFailedToLoadAds and adShowed. Whichever of the server
 * reply or the ad outcome arrives second triggers the move to oo. Stored credentials and account
 * fields live in the "userdetails" preferences, which parseXml updates.
 */
package com.bellafen.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MirrorLoaderActivity extends AppCompatActivity {
    /**
     * Device identifier sent to the server when no stored login exists.
     */
    String android_id;
    TextView versionText;
    String version;
    /**
     * Stays 0 if the package lookup fails; it is sent as the version query parameter.
     */
    long versionCode;
    TextView warningText;
    /**
     * True while the screen waits for a retry tap; clicked restarts the request chain only when
     * this is set and a network is present.
     */
    boolean failedConnection = false;
    /**
     * Counts taps that did not restart the chain and is shown in the warning text; nothing here
     * resets it.
     */
    int numberOfTrial = 0;
    /**
     * Account type from preferences at startup; the value "1" suppresses the ad in onAdLoaded,
     * while parseXml uses the type from the server reply instead.
     */
    String account_type;
    /**
     * Set by the ad listener when loading fails, so parseXml can go straight to oo if it finishes
     * later.
     */
    boolean isFailedToLoadAds = false;
    /**
     * Set by parseXml when data is stored but no ad is ready yet, so onAdLoaded or
     * onAdFailedToLoad performs the hand-off.
     */
    boolean isFinishedLoadData = false;
    boolean adShowed = false;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mirror_loader);
        SharedPreferences app_preferences = getSharedPreferences("userdetails", MODE_PRIVATE);

        // The default "-1" differs from "1", so a first run with nothing stored is treated as
        // eligible for ads.
        String account_type = app_preferences.getString("account_type", "-1");
        this.account_type = account_type;

        MobileAds.initialize(MirrorLoaderActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Ad loading starts before any network request so the ad may already be ready when
        // parseXml finishes.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                // Uses the account type read at startup, not the server reply; if parseXml has not
                // finished yet, the ad is shown later by parseXml through isLoaded.
                if(!account_type.equals("1")) {
                    if (isFinishedLoadData && !adShowed) {
                        mInterstitialAd.show();
                    }
                }
            }

            @Override
            public void onAdClosed() {
                // Closing the ad is the normal exit to oo once an ad has been shown.
                Intent i = new Intent(
                        getApplicationContext(),
                        oo.class);

                startActivity(i);

                // close this activity
                finish();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // If the data is still loading, only the flag is set and parseXml performs the
                // hand-off when it sees it.
                isFailedToLoadAds = true;
                if(isFinishedLoadData){
                    Intent i = new Intent(
                            getApplicationContext(),
                            oo.class);

                    startActivity(i);

                    // close this activity
                    finish();
                }
            }
        });
        versionText = findViewById(R.id.txtVersion);
        warningText = findViewById(R.id.warning);

        try {
            PackageInfo packageInfo = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
            // On API 28 and later the long version code is read, because the int field is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            versionText.setText("Version : " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.android_id = android_id;


        try {
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception e) {

        }

        // Only checks that an active network object exists; a request that later fails is reported
        // through connectionFailed.
        if (checkConnection()) {
            afterConnectedOnInternet();
        } else {
            Toast.makeText(getApplicationContext(), "Please Check your connection", Toast.LENGTH_LONG).show();
            warningText.setText("Check Your Internet , Tab to retry");
            failedConnection = true;
        }

    }

    private void afterConnectedOnInternet() {
        // The server compares the current versionCode; a reply of "1" means an update is required.
        String checkupdateAPI = "http://api.tunnelapp.example/apiV1.0/checkupdate.php?version=" + versionCode;
        new AsyncCheckForUpdate().execute(checkupdateAPI);
    }

    private boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Called when either task's doInBackground returns "Error" and on any Throwable in parseXml,
     * leaving the screen waiting for a retry tap.
     */
    private void connectionFailed() {
        failedConnection = true;
        warningText.setText("Connection failed , Tab to retry");
    }


    /**
     * Fetches the update-check reply; a successful reply goes to onProgressUpdate, and a failure
     * returns "Error" to onPostExecute.
     */
    public class AsyncCheckForUpdate extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Allows every operation under StrictMode on the worker thread that runs the HTTP
            // request.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());
                String result = Stream2String(in);
                in.close();
                // Publishing the reply runs onProgressUpdate on the UI thread; the null return
                // that follows marks success for onPostExecute.
                publishProgress(result);
            } catch (Exception e) {
                return "Error";
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                // Trimming removes the "\n" that Stream2String appends, so a reply of "1" becomes
                // "1"; any other reply, even an empty one, continues to login.
                if (values[0].trim().equals("1")) {
                    Toast.makeText(getApplicationContext(), "New Update on play store (Update Required) ", Toast.LENGTH_LONG).show();
                    warningText.setText("New Update on play store (Update Required) Click Here");
                    failedConnection = true;
                    // This listener takes over taps on the warning text, so taps open the store
                    // page for this package instead of retrying.
                    warningText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=com.bellafen.android"));
                            startActivity(goToMarket);
                        }
                    });

                } else {
                    SharedPreferences app_preferences = getSharedPreferences("userdetails", MODE_PRIVATE);

                    String isUserLoggedIn = app_preferences.getString("isLoggedIn", "-1");
                    String email = app_preferences.getString("email", "-1");
                    String password = app_preferences.getString("password", "-1");

                    // All three values must differ from the "-1" placeholder; after a "-1" login
                    // reply they are reset to "-1", so the next pass registers by device id.
                    if (!isUserLoggedIn.equals("-1") && !email.equals("-1") && !password.equals("-1")) {
                        Toast.makeText(getApplicationContext(),"UserLoggedIN",Toast.LENGTH_SHORT).show();
                        String url = "http://api.tunnelapp.example/apiV1.0/LoginWebUser.php?email=" + Uri.encode(email) + "&password=" + Uri.encode(password);

                        new MyAsyncTaskgetNews().execute(url);
                    } else {
                        String url = "http://api.tunnelapp.example/apiV1.0/createUser.php?mac=" + android_id;

                        new MyAsyncTaskgetNews().execute(url);
                    }


                }

            } catch (Exception ex) {


            }


        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            // A non-null result can only be the "Error" string returned when the request threw.
            if (result != null) {
                connectionFailed();
            }
        }
    }


    /**
     * Each line gets a trailing "\n" (a one-line reply "1" becomes "1\n", an empty body stays "").
     * Read errors are rethrown as RuntimeException, which the caller's catch turns into "Error".
     */
    public String Stream2String(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        String result = "";
        try {
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                result = result + line + "\n";
            }
            stream.close();
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void clicked(View v) {
        // Example: on the success path failedConnection is false, so a tap increments
        // numberOfTrial to 1, shows "(1)" and sets failedConnection, and the next tap with a
        // network retries.
        if (checkConnection() && failedConnection) {
            failedConnection = false;
            warningText.setText("Try Again ... Please Wait!");
            afterConnectedOnInternet();
        } else {
            numberOfTrial++;
            Toast.makeText(getApplicationContext(), "Please Check your connection (" + numberOfTrial + ")", Toast.LENGTH_LONG).show();
            warningText.setText("Check Your Internet , Tab to retry (" + numberOfTrial + ")");
            failedConnection = true;
        }
    }

    /**
     * Walks the pull-parser events of the login or registration reply and stores values in
     * preferences. It then chooses between showing the ad, waiting for the ad outcome, or going
     * straight to oo.
     */
    public void parseXml(String param) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            InputStream stream = new ByteArrayInputStream(param.getBytes("UTF-8"));
            // Starts at "0", so a reply without an account_type tag is treated as eligible for
            // ads.
            String account_type = "0";

            xpp.setInput(new InputStreamReader(stream));
            int eventType = xpp.getEventType();
            SharedPreferences app_preferences = getSharedPreferences("userdetails", MODE_PRIVATE);
            SharedPreferences.Editor editor = app_preferences.edit();
            // The loop reads the parser's current event, which equals eventType because eventType
            // is refreshed by each next() call.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {


                if (eventType == XmlPullParser.START_DOCUMENT) {

                } else if (eventType == XmlPullParser.START_TAG) {


                    // Matching uses contains, so any tag name holding one of the keys matches, and
                    // the first matching branch wins; next() moves onto the element's text before
                    // it is read.
                    if (xpp.getName().contains("public_key")) {
                        xpp.next();
                        editor.putString("public_key", xpp.getText());
                    } else if (xpp.getName().contains("account_type")) {
                        xpp.next();
                        account_type = xpp.getText();
                        editor.putString("account_type", xpp.getText());
                    } else if (xpp.getName().contains("vpnUSER")) {
                        xpp.next();
                        editor.putString("vpnUSER", xpp.getText());
                    } else if (xpp.getName().contains("vpnPASS")) {
                        xpp.next();
                        editor.putString("vpnPASS", xpp.getText());
                    }


                }
                eventType = xpp.next();
            }
            // apply saves all collected keys together and writes to disk asynchronously.
            editor.apply();
            // Account "1" goes to oo at once. Otherwise a ready ad is shown and its close moves
            // on. If the ad is not ready, the flag lets the listener finish the hand-off, unless
            // loading already failed, in which case the app goes to oo now.
            if(!"1".equals(account_type)) {
                if (mInterstitialAd.isLoaded()) {
                    Toast.makeText(this, "Ads Loaded: ",Toast.LENGTH_LONG).show();
                    if(!adShowed) {
                        mInterstitialAd.show();
                    }
                }else{
                    isFinishedLoadData = true;
                    if(isFailedToLoadAds){
                        startActivity(new Intent(this, oo.class));
                        finish();
                    }
                }
            }else{
                startActivity(new Intent(this, oo.class));
                finish();
            }
        } catch (Throwable t) {
            // Any parse or navigation failure is shown as a connection failure, so a tap reruns
            // the whole chain.
            connectionFailed();
        }
    }

    /**
     * Performs the login or registration request; the reply is either XML for parseXml or "-1".
     */
    public class MyAsyncTaskgetNews extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(params[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());
                String result = Stream2String(in);
                in.close();
                publishProgress(result);
            } catch (Exception e) {
                return "Error";
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {
                // "-1" means the stored credentials were rejected: they are reset to "-1" and this
                // activity is restarted, which then registers by device id.
                if (!values[0].trim().equals("-1")) {
                   parseXml(values[0]);
                } else {
                    //error

                    SharedPreferences app_preferences = getSharedPreferences("userdetails", MODE_PRIVATE);
                    SharedPreferences.Editor editor = app_preferences.edit();
                    editor.putString("isLoggedIn", "-1");
                    editor.putString("email", "-1");
                    editor.putString("password", "-1");
                    editor.apply();

                    Intent i = new Intent(
                            getApplicationContext(),
                            MirrorLoaderActivity.class);

                    // The new instance runs the whole startup chain again, and finish removes this
                    // one.
                    startActivity(i);
                    finish();
                }

            } catch (Exception ex) {


            }


        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                connectionFailed();
            }
        }
    }
}
