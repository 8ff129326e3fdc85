/*
 * Logs a user in against a remote service, and when the service reports an unverified account,
 * switches the screen to a code form that can verify a code or ask for a new one. Each action
 * first checks for an active network and otherwise opens MirrorLoaderActivity and finishes. With a
 * network, it builds a GET URL from URI-encoded fields and runs an inner AsyncTask. Each task
 * downloads the reply on a worker thread and passes the text to onProgressUpdate on the UI thread.
 * A successful login reply is XML; its values, plus the typed email, password and a login flag,
 * are written to the "userdetails" preferences.
 */
package com.bellafen.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Mirror_Login extends AppCompatActivity {
    EditText email;
    EditText password;
    Timer timer;
    EditText verify;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror__login);

        email = findViewById(R.id.emailEditBox);
        password = findViewById(R.id.passwordEditBox);
        verify = findViewById(R.id.verifyEditBox);
    }

    public void openRegisterUI(View v){
        Intent intent = new Intent(getApplicationContext() , Mirror_Register.class);
        startActivity(intent);
    }


    /**
     * Returns true whenever any active network is reported, even if it is not yet connected.
     */
    private boolean checkConnection() {
        ConnectivityManager manager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return true;
        } else {
            return false;
        }
    }
    public void returnToMenu(View v){
        Intent intent = new Intent(getApplicationContext() , oo.class);
        startActivity(intent);
        finish();
    }


    /**
     * v is not read, so the null argument passed from AsyncCodeVerify has no effect.
     */
    public void login(View v){
        if(checkConnection()){
            String query = "http://api.service.example/apiV1.0/LoginWebUser.php?email=" + Uri.encode(email.getText().toString())
                    + "&password=" + Uri.encode(password.getText().toString());
            new MyAsyncTaskgetNews().execute(query);
        }else{
            Toast.makeText(getApplicationContext(), "Please Check your connection" , Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends the email from the login form together with the typed code. The switch to the code
     * form only hides the login layout, so the email box still holds the address used for login.
     */
    public void verify(View v){
        //verifyCode
        if(checkConnection()){
            String query = "http://api.service.example/apiV1.0/verifyWebUser.php?email=" + Uri.encode(email.getText().toString())
                    + "&code=" + Uri.encode(verify.getText().toString());
            new AsyncCodeVerify().execute(query);
        }else{
            Toast.makeText(getApplicationContext(), "Please Check your connection" , Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Uses the same email box, so the address typed for login is the one that receives the new
     * code.
     */
    public void sendCode(View v){
        if(checkConnection()){
            //reSEND CODE
            String query = "http://api.service.example/apiV1.0/resendcode.php?email=" + Uri.encode(email.getText().toString());
            new AsyncSendCodeAgain().execute(query);
        }else{
            Toast.makeText(getApplicationContext(), "Please Check your connection" , Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Asks the service to send a fresh code. A trimmed "1" reply changes and disables the resend
     * label; any other reply is shown in a toast.
     */
    public class AsyncSendCodeAgain extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {

        }

        public String Stream2String(InputStream is){
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            String all = "";
            try {
                while((line = reader.readLine()) != null){
                    all=all+line+"\n";

                }
                is.close();
                return all;
            }catch (Exception e){
                return "Error";
            }

        }

        @Override
        protected String doInBackground(final String... urls) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream is = new BufferedInputStream(con.getInputStream());
                String result = Stream2String(is);
                is.close();
                publishProgress(result);
            }catch (Exception e){
                // A failed request publishes "Error", which lands in the failure toast.
                publishProgress("Error");

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

        }
        @Override
        protected void onProgressUpdate(String... values) {
            if(values[0].trim().equals("1")){
                TextView sendCodeTitle = findViewById(R.id.sendCodeTitle);
                sendCodeTitle.setText("Code sent , Please Check Your Email!");
                sendCodeTitle.setEnabled(false);
                Toast.makeText(getApplicationContext(), "Code Sent , Please Check Your Email" , Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(getApplicationContext(), "Error On Sending :" + values[0] , Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * The delay is 2000 ms and the period 2 ms, so after two seconds the task is queued about five
     * hundred times a second on the Timer's own thread until that Timer is cancelled. The Timer is
     * local, so nothing outside this method holds it.
     */
    public void reSETCODETitle(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext() , "LAYLAY" , Toast.LENGTH_LONG).show();
            }
        }, 2000, 2);
    }
    /**
     * Outer copy used by MyAsyncTaskgetNews, which has none of its own. It joins the lines with
     * "\n" and returns "Error" on a read failure, like the inner copies.
     */
    public String Stream2String(InputStream is){
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = "";
        String all = "";
        try {
            while((line = reader.readLine()) != null){
                all=all+line+"\n";

            }
            is.close();
            return all;
        }catch (Exception e){
            return "Error";
        }

    }
    /**
     * Checks the typed verification code with the service and, on acceptance, repeats the login.
     */
    public class AsyncCodeVerify extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {

        }

        public String Stream2String(InputStream is){
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            String all = "";
            try {
                while((line = reader.readLine()) != null){
                    all=all+line+"\n";

                }
                is.close();
                return all;
            }catch (Exception e){
                return "Error";
            }

        }

        @Override
        protected String doInBackground(final String... urls) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream is = new BufferedInputStream(con.getInputStream());
                String result = Stream2String(is);
                is.close();
                publishProgress(result);
            }catch (Exception e){

            }
            // When the request throws, nothing is published, so neither a toast nor a login
            // follows; the task always returns null.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

        }
        @Override
        protected void onProgressUpdate(String... values) {
            // A trimmed "1" means the code was accepted. The login request is then sent again with
            // the same email and password, and MyAsyncTaskgetNews handles its reply.
            if(values[0].trim().equals("1")){
                login(null);
            }else{
                Toast.makeText(getApplicationContext(), "Wrong Code : " + values[0] , Toast.LENGTH_LONG).show();
            }
        }
    }
    public class MyAsyncTaskgetNews extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(final String... urls) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream is = new BufferedInputStream(con.getInputStream());
                // Calls the outer Activity's Stream2String.
                String result = Stream2String(is);
                is.close();
                publishProgress(result);
            }catch (Exception e){
                publishProgress("Error");

            }
            return null;
        }
        /**
         * Walks the reply with a pull parser. For each start tag whose name contains one of four
         * keys, it steps to the next event and stores that text under the key, so
         * "<public_key>abc</public_key>" stores "abc". Matching uses contains, so
         * "user_public_key" also matches. After the loop it adds the email, the password and
         * isLoggedIn "1", applies every edit at once, opens oo and finishes. A throw anywhere
         * skips the apply and shows the raw reply in a toast.
         */
        public void parseXml(String data){
            try{
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes("UTF-8"));
                xpp.setInput(new InputStreamReader(bais));
                int eventType = xpp.getEventType();

                SharedPreferences userPrefs = getSharedPreferences("userdetails", MODE_PRIVATE);
                SharedPreferences.Editor userpref_editor = userPrefs.edit();

                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:

                            break;
                        case XmlPullParser.START_TAG:

                            if(xpp.getName().contains("public_key")){
                                // next() moves to the TEXT event inside the element. For an empty
                                // element it reaches END_TAG instead, where getText returns null.
                                xpp.next();
                                userpref_editor.putString("public_key", xpp.getText());
                            }else if(xpp.getName().contains("account_type")){
                                xpp.next();
                                userpref_editor.putString("account_type", xpp.getText());
                            }else if(xpp.getName().contains("vpnUSER")){
                                xpp.next();
                                userpref_editor.putString("vpnUSER", xpp.getText());
                            }else if(xpp.getName().contains("vpnPASS")){
                                xpp.next();
                                userpref_editor.putString("vpnPASS", xpp.getText());
                            }
                            break;
                    }
                    // The loop test reads the parser's own event type, so each next() here, plus
                    // the one inside a matched tag, moves the loop toward END_DOCUMENT.
                    eventType = xpp.next();
                }
                // The credentials are read from the form at parse time, so they must still hold
                // the values that were sent.
                userpref_editor.putString("email" , email.getText().toString());
                userpref_editor.putString("password" , password.getText().toString());
                userpref_editor.putString("isLoggedIn" , "1");
                userpref_editor.apply();
                Toast.makeText(getApplicationContext(), "LoggedIn" , Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getApplicationContext() , oo.class);
                startActivity(intent);
                finish();
            }catch (Throwable t){
                Toast.makeText(getApplicationContext(), "Error : " + data , Toast.LENGTH_LONG).show();

            }
        }
        @Override
        protected void onProgressUpdate(String... values) {
            try{
                // A trimmed "-1" means wrong credentials. "2" means the account awaits
                // verification, and the login layout gives way to the code form. Any other text,
                // including "Error", goes to parseXml.
                if(values[0].trim().equals("-1") || values[0].trim().equals("2")){

                    if(values[0].trim().equals("2")){
                        TextView loginTitle = findViewById(R.id.loginTitle);
                        LinearLayout verifyLayOut = findViewById(R.id.verifyLayOut);
                        LinearLayout loginLayOut = findViewById(R.id.loginLayOut);
                        loginLayOut.setVisibility(View.GONE);
                        loginTitle.setText("Verify Account");
                        verifyLayOut.setVisibility(View.VISIBLE);
                    }else{
                        Toast.makeText(getApplicationContext() , "Wrong Email or password" , Toast.LENGTH_SHORT).show();
                    }

                }else{
                    parseXml(values[0]);
                }
            }catch (Exception e){

            }

        }

        @Override
        protected void onPostExecute(String s) {

        }
    }
    public void openForgetPassword(View v){
        Intent intent = new Intent(getApplicationContext() , Mirror_Forget.class);
        startActivity(intent);
    }

}
