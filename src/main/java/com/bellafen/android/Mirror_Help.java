/*
 * Collects an email address and a message of at least ten characters, checks that a network is
 * present, then sends both with the stored public key to a remote endpoint as a GET query.
 * onCreate reads the login flag and email from the "userdetails" preferences and pre-fills the
 * email box. sendMessage checks in order (connection, email pattern, message length) and colours
 * the field titles green or red. It then hands the URL to an inner AsyncTask, which downloads the
 * reply on a worker thread and reports it on the UI thread, where a trimmed "1" counts as success.
 */
package com.bellafen.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mirror_Help extends AppCompatActivity {
    /**
     * Values read from the "userdetails" preferences, where "-1" is the default that marks an
     * absent entry; key is sent as the mac parameter of the request.
     */
    String isLoggedIn;
    String email;
    String key;
    TextView emailTitle;
    TextView descTitle;
    EditText emailBox;
    EditText descBox;
    Button sendBTN;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror__help);
        SharedPreferences userPrefs = getSharedPreferences("userdetails", MODE_PRIVATE);
        isLoggedIn = userPrefs.getString("isLoggedIn", "-1");
        email = userPrefs.getString("email", "-1");
        key = userPrefs.getString("public_key", "-1");

        emailBox = findViewById(R.id.emailEditBox);
        descBox = findViewById(R.id.descEditBox);
        sendBTN = findViewById(R.id.sendBTN);

        emailTitle = findViewById(R.id.emailTitle);
        descTitle = findViewById(R.id.descTitle);


        // Both checks must pass, so a stored email without a login flag leaves the box empty.
        if(!isLoggedIn.equals("-1")){
            if(!email.equals("-1")){
                emailBox.setText(email);
            }
        }

    }

    public static boolean isEmailValid(String email) {
        Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    public void close(View v){
        Intent intent = new Intent(getApplicationContext() , oo.class);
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
    public void sendMessage(View v){
        if(checkConnection()){
            if(isEmailValid(emailBox.getText().toString())){

                if(descBox.getText().length() >= 10){
                    // Hiding the button stops a second request from starting while this one runs;
                    // onProgressUpdate shows it again on failure.
                    sendBTN.setVisibility(View.GONE);

                    descTitle.setTextColor(Color.parseColor("#197821"));

                    emailTitle.setTextColor(Color.parseColor("#197821"));
                    // Only the message is URI-encoded; the key and the email go in as they are.
                    String query = "http://api.service.example/apiV1.0/addTicket.php?mac=" + key
                            + "&email=" + emailBox.getText()
                            + "&message=" + Uri.encode(descBox.getText().toString());
                    new MyAsyncTaskgetNews().execute(query);
                }else{
                    emailTitle.setTextColor(Color.parseColor("#197821"));
                    descTitle.setTextColor(Color.RED);
                    Toast.makeText(getApplicationContext(), "the Message can't be smaller than 10 charecters!" , Toast.LENGTH_LONG).show();
                }

            }else{
                emailTitle.setTextColor(Color.RED);
                Toast.makeText(getApplicationContext(), "Please Check Your Email!" , Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), "Please Check your connection" , Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public class MyAsyncTaskgetNews extends AsyncTask<String, String, String>{
        @Override
        protected void onPreExecute() {

        }

        /**
         * Adds a newline after every line, so a reply of "1" becomes "1\n"; a read failure returns
         * "Error" and drops any partial text.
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

        @Override
        protected String doInBackground(final String... urls) {

            // Lifts the StrictMode thread checks on the worker thread before the network calls.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                URL url = new URL(urls[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                InputStream is = new BufferedInputStream(con.getInputStream());
                String result = Stream2String(is);
                is.close();
                // The reply goes out through publishProgress rather than the return value, so
                // onProgressUpdate handles it and onPostExecute receives null. A failed request
                // publishes "Error", which takes the failure branch.
                publishProgress(result);
            }catch (Exception e){
                publishProgress("Error");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

        }
        @Override
        protected void onProgressUpdate(String... values) {
            // trim removes the newline added by Stream2String, so only a reply whose text is
            // exactly "1" counts as sent. Any other reply, including "Error", is shown in a toast
            // and the send button comes back.
            if (!values[0].trim().equals("1")) {
                Toast.makeText(getApplicationContext() , "Error On Sending :" + values[0] , Toast.LENGTH_LONG).show();
                sendBTN.setVisibility(View.VISIBLE);
                return;
            }
            Toast.makeText(getApplicationContext() , "Ticket Sent , we will respond on your email!" , Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext() , oo.class);
            startActivity(intent);
        }
    }
}
