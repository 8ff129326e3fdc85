/*
 * Two-step password reset. In the first step a valid email asks the server for a code; a reply of
 * "1" locks the email field and reveals the second-step layout. In the second step the code and
 * matching new password are checked locally, then sent with the email; a reply of "1" returns to
 * Mirror_Login. Each step has its own AsyncTask with its own Stream2String, and each passes the
 * server reply to the UI thread through publishProgress.
 */
package com.bellafen.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class Mirror_Forget extends AppCompatActivity {

    EditText email, password, repassword, code;
    Button checkCodeBTNForget,sendRecoveryBTNForget;
    LinearLayout STEPTWO;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror__forget);
        email = findViewById(R.id.emailEditBoxForget);
        password = findViewById(R.id.newPasswordEditBoxForget);
        repassword = findViewById(R.id.renewPasswordEditBoxForget);
        code = findViewById(R.id.codeEditBoxForget);

        STEPTWO = findViewById(R.id.LOSTEPTWOForget);
        sendRecoveryBTNForget = findViewById(R.id.sendRecoveryBTNForget);

        checkCodeBTNForget = findViewById(R.id.checkCodeBTNForget);
    }

    public static boolean isEmailValid(String email) {
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Only an address that passes isEmailValid starts a code request; otherwise a toast is shown
     * and nothing is sent.
     */
    public void generateCode(View view){
        if (isEmailValid(email.getText().toString())) {
            String url = "http://api.tunnelapp.example/apiV1.0/requestChangePassword.php?email="+this.email.getText().toString();

            new AsyncCodeVerify().execute(url);
        } else {
            Toast.makeText(getApplicationContext(), "Invalid Email", Toast.LENGTH_LONG).show();
        }
    }

    public void Recovery(View view){
        // The code needs at least 4 characters and the password at least 6, so a 5-character
        // password is rejected by the second check.
        if(code.getText().toString().length() > 3){
            if(password.getText().toString().length() >=6){
                if(password.getText().toString().equals(repassword.getText().toString())){
                    // Email, code and new password are each URL-encoded before being placed in the
                    // query.
                    String url = "http://api.tunnelapp.example/apiV1.0/changePassword.php?email="+Uri.encode(this.email.getText().toString())+"&code="+Uri.encode(code.getText().toString())+"&password="+Uri.encode(password.getText().toString());

                    new AsyncChangePassword().execute(url);
                }else{
                    Toast.makeText(getApplicationContext(), "Repeat new password filed not equal new password field", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getApplicationContext(), "Password must be bigger than 5 chars", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(), "Invalid Code Please Check Your Email", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishing here keeps Back from returning to the reset screen after login opens.
     */
    public void returnToLogin(View view) {
        startActivity(new Intent(getApplicationContext(), Mirror_Login.class));
        finish();
    }

    /**
     * Sends the code and new password; every outcome, including network failure, reaches
     * onProgressUpdate.
     */
    public class AsyncChangePassword extends AsyncTask<String, String, String> {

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
                // A failed request publishes "Error", which onProgressUpdate shows as "Error :
                // Error".
                publishProgress("Error");

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {


            // Trimming drops the "\n" that Stream2String appends, so a server reply of "1"
            // compares equal.
            if (values[0].trim().equals("1")) {
                Toast.makeText(getApplicationContext(), "Password Changed", Toast.LENGTH_LONG).show();

                Intent i = new Intent(
                        getApplicationContext(),
                        Mirror_Login.class);

                startActivity(i);

                // close this activity
                finish();

            } else {
                Toast.makeText(getApplicationContext(), "Error : " + values[0], Toast.LENGTH_LONG).show();
            }


        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {

        }

        /**
         * Unlike the activity-level readers, a read failure returns "Error" instead of throwing,
         * and that string flows on to onProgressUpdate.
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
                return "Error";
            }
        }
    }

    /**
     * Requests that a reset code be sent to the entered email; a reply of "1" unlocks the second
     * step.
     */
    public class AsyncCodeVerify extends AsyncTask<String, String, String> {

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
                // Only a successful request publishes; when it throws, nothing is published and no
                // toast appears.
                publishProgress(result);
            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {


            // Any reply other than "1", including "Error" from Stream2String, is reported as an
            // unregistered email.
            if (values[0].trim().equals("1")) {
                Toast.makeText(getApplicationContext(), "Code Sent to your email", Toast.LENGTH_LONG).show();
                // Locking the field keeps the email sent by Recovery equal to the one the code was
                // requested for.
                email.setEnabled(false);
                sendRecoveryBTNForget.setVisibility(View.GONE);
                STEPTWO.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), "Email is Not Registered", Toast.LENGTH_LONG).show();
            }


        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {

        }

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
                return "Error";
            }
        }
    }
}
