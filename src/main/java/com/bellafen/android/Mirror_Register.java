/*
 * Drives a signup flow on a registration screen against a remote HTTP API. register checks the
 * email format, password length and password match, then asks the server to create the account
 * using the stored public_key; a "1" reply swaps the form for a verification panel. verify submits
 * the emailed code and, on "1", calls login, which fetches account details as XML, saves them to
 * the "userdetails" preferences and opens the next screen. Every network action first checks
 * connectivity, and if that fails it opens MirrorLoaderActivity and finishes. The four AsyncTask
 * subclasses share one pattern: doInBackground reads the whole reply through Stream2String and
 * publishes it, and onProgressUpdate branches on the trimmed text on the UI thread.
 */
package com.bellafen.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Mirror_Register extends AppCompatActivity {

    /**
     * Bound in onCreate; email and password are read again by register, verify, login and the
     * resend request, and parseXml also saves their current text to preferences.
     */
    EditText verify,email,password,repassword;

    /**
     * Read once in onCreate and sent as user_key by register; it holds "-1" when no key is stored
     * yet, and a later parseXml write to preferences does not update this field.
     */
    String public_key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror__register);

        // This is the same preferences file that parseXml writes, so a key saved by an earlier
        // login is visible here.
        SharedPreferences preferences = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        public_key = preferences.getString("public_key", "-1");

        verify = findViewById(R.id.verifyEditBoxReg);
        email = findViewById(R.id.emailEditBoxReg);
        password = findViewById(R.id.passwordEditBoxReg);
        repassword = findViewById(R.id.repasswordEditBoxReg);
    }


    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    /**
     * Opens the login screen and finishes this activity, so Back does not return here.
     */
    public void backToLogin(View view){
        Intent intent = new Intent(getApplicationContext(), Mirror_Login.class);
        startActivity(intent);
        finish();
    }


    public void sendCodeReg(View view){

        if (checkConnection()) {
            String url = "http://api.service.example/apiV1.0/resendcode.php?email=" +
                    Uri.encode(email.getText().toString());

            // The request runs off the UI thread, and its reply is handled in
            // AsyncSendCodeAgain.onProgressUpdate.
            new AsyncSendCodeAgain().execute(url);
        }else {

            Toast.makeText(getApplicationContext(),"Please Check your connection",Toast.LENGTH_LONG).show();

            // With no active network the user is sent to MirrorLoaderActivity and this screen
            // closes; login, register and verify do the same.
            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();

        }


    }

    /**
     * A Async Task To Resend The Verification Code
     */
    public class AsyncSendCodeAgain extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

        }

        /**
         * The reply goes to publishProgress instead of being returned, so onProgressUpdate handles
         * it on the UI thread and onPostExecute receives null. Any exception, including a
         * malformed URL, a failed connection or an HTTP error status from getInputStream, is
         * reported as the literal "Error".
         */
        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                // Create a URL for the desired page
                URL url = new URL(params[0]);

                // Read all the text returned by the server
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String str = Stream2String(in);
                in.close();

                publishProgress(str);
            } catch (Exception e) {
                publishProgress("Error");

            }
            return null;
        }
        /**
         * Stream2String ends every line with "\n", so the reply is trimmed before it is compared
         * with "1". Any other reply, "Error" included, is shown raw in a toast.
         */
        protected void onProgressUpdate(String... values) {
            if (values[0].trim().equals("1")) {

                TextView msg = findViewById(R.id.sendCodeTitleReg);

                msg.setText("Code sent , Please Check Your Email!");
                msg.setEnabled(false);
                Toast.makeText(getApplicationContext(),"Code Sent , Please Check Your Email",Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getApplicationContext(),"Error On Sending :"+values[0],Toast.LENGTH_LONG).show();
            }
        }
        protected void onPostExecute(String s) {


        }


    }

    /**
     * Counts the device as online whenever an active network exists, even if it is not yet
     * connected; only a null result counts as offline. An unreachable server then shows up later
     * as the "Error" reply.
     */
    private boolean checkConnection() {

        return ((ConnectivityManager) getApplicationContext()
                .getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    /**
     * AsyncCodeVerify also calls this after a successful verification, passing null; the view
     * argument is never read, so that is harmless. Credentials are taken from the current field
     * text.
     */
    public void login(View view){

        if (checkConnection()) {
            String url = "http://api.service.example/apiV1.0/LoginWebUser.php?email=" +
                    Uri.encode(email.getText().toString())
                    + "&password="+Uri.encode(password.getText().toString()) ;

            new MyAsyncTaskgetNews().execute(url);
        }else {

            Toast.makeText(getApplicationContext(),"Please Check your connection",Toast.LENGTH_LONG).show();

            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();

        }

    }
    /**
     * A Async Task To Log In And Store The Returned Account Details
     */
    public class MyAsyncTaskgetNews extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                // Create a URL for the desired page
                URL url = new URL(params[0]);

                // Read all the text returned by the server
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String str = Stream2String(in);
                in.close();
                publishProgress(str);

            } catch (Exception e) {
                publishProgress("Error");

            }
            return null;
        }

        /**
         * Walks the pull-parser events and stores the text of any start tag whose name contains
         * one of four substrings. Because the test is contains, a tag such as <user_public_key>
         * also counts. After the loop it adds the form credentials and a login flag, applies the
         * edits and opens the next activity.
         */
        public void parseXml(String data){

            try {
                // get a parser


                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // get a new XmlPullParser object from the factory
                factory.setNamespaceAware(true);

                XmlPullParser xpp = factory.newPullParser();

                // read the response text as a stream
                InputStream stream = new ByteArrayInputStream(data.getBytes("UTF-8"));

                // assign input stream to our parser
                xpp.setInput(new InputStreamReader(stream));

                // eventType drives the switch and is advanced at the bottom of the loop, while the
                // loop condition reads the parser's current state directly.
                int eventType = xpp.getEventType();

                SharedPreferences pref = getSharedPreferences("userdetails",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG:

                            // For <public_key>abc</public_key>, this branch matches the start tag,
                            // the inner next() moves to the TEXT event "abc" which is stored, and
                            // the loop's next() then moves to the END_TAG. For an empty element
                            // the inner next() lands on END_TAG, where getText returns null.
                            if ((xpp.getName().contains("public_key"))) {

                                xpp.next();
                                editor.putString("public_key", xpp.getText());

                            } else   if ((xpp.getName().contains("account_type"))) {

                                xpp.next();
                                editor.putString("account_type", xpp.getText());

                            }else   if ((xpp.getName().contains("vpnUSER"))) {

                                xpp.next();
                                editor.putString("vpnUSER", xpp.getText());

                            }else   if ((xpp.getName().contains("vpnPASS"))) {

                                xpp.next();
                                editor.putString("vpnPASS", xpp.getText());

                            }


                            break;
                    }
                    eventType = xpp.next();

                }


                // The credentials come from the form fields, not from the XML reply.
                editor.putString("email",email.getText().toString());
                editor.putString("password",password.getText().toString());
                editor.putString("isLoggedIn","1");

                // Every edit is applied only here, after parsing, so if the reply fails to parse,
                // none of the values, including isLoggedIn, are written.
                editor.apply();


                Toast.makeText(getApplicationContext(),"LoggedIn",Toast.LENGTH_SHORT).show();



                Intent intent = new Intent(getApplicationContext(), oo.class);
                startActivity(intent);
                finish();

            } catch (Throwable t) {
                // Catches any Throwable from parsing or from starting the activity, and shows the
                // raw server reply instead.
                Toast.makeText(getApplicationContext(),"Error : "+data,Toast.LENGTH_LONG).show();

            }

        }

        @Override
        protected void onProgressUpdate(String... values) {
            try {

                // "-1" shows a wrong-credentials toast, and "2" hides the login panel and shows
                // the verification panel. Every other reply, "Error" included, goes to parseXml.
                // Exceptions thrown in this handler are caught and ignored.
                if (values[0].trim().equals("-1") || values[0].trim().equals("2")) {



                    if (values[0].trim().equals("2")) {

                        TextView title = findViewById(R.id.loginTitle);
                        LinearLayout verifyLayout = findViewById(R.id.verifyLayOut);
                        LinearLayout loginLayOut = findViewById(R.id.loginLayOut);

                        loginLayOut.setVisibility(View.GONE);
                        title.setText("Verify Account");
                        verifyLayout.setVisibility(View.VISIBLE);

                    } else {
                        Toast.makeText(getApplicationContext(), "Wrong Email or password", Toast.LENGTH_SHORT).show();
                    }
                } else {


                    parseXml(values[0]);

                }
            }catch (Exception e){

            }
        }

        @Override
        protected void onPostExecute(String s) {

        }


    }

    /**
     * Checks run in order, and the first failure shows its own toast: connectivity, then email
     * format, then a password of at least 6 characters, then a match with the re-entered password.
     * For example, "abcde" fails the length check, and "abcdef" with "abcdeg" fails the match.
     * Spaces count toward the length.
     */
    public void register(View view){

        if(checkConnection()) {
            if (isEmailValid(email.getText().toString())) {

                if (password.getText().toString().length() >= 6) {

                    if (password.getText().toString().equals(repassword.getText().toString())) {
                        String url = "http://api.service.example/apiV1.0//createWebUser.php?user_key=" +
                                Uri.encode(public_key)
                                + "&email=" +
                                Uri.encode(email.getText().toString())
                                + "&password=" +
                                Uri.encode(password.getText().toString());

                        new AsyncRegister().execute(url);

                    } else {

                        Toast.makeText(getApplicationContext(), "Password not match with Re-Password Field", Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getApplicationContext(), "Password cannot be smaller than 6 chars", Toast.LENGTH_SHORT).show();

                }

            } else {

                Toast.makeText(getApplicationContext(), "Invalid Email Address", Toast.LENGTH_SHORT).show();
            }

        }else {

            Toast.makeText(getApplicationContext(),"Please Check your connection",Toast.LENGTH_LONG).show();

            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();

        }

    }

    /**
     * A Async Task To Create User
     */
    public class AsyncRegister extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                // Create a URL for the desired page
                URL url = new URL(params[0]);

                // Read all the text returned by the server
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String str = Stream2String(in);
                in.close();

                publishProgress(str);
            } catch (Exception e) {
                publishProgress("Error");

            }
            return null;
        }
        protected void onProgressUpdate(String... values) {
            // "2" means the email is already registered, and "1" swaps this screen's form panel
            // for its verification panel. Any other reply, including "Error", is shown raw.
            if (values[0].trim().equals("2")) {

                Toast.makeText(getApplicationContext(),"This email is already registered",Toast.LENGTH_LONG).show();

            } else if (values[0].trim().equals("1")) {
                TextView title = findViewById(R.id.registerTitleReg);
                LinearLayout verifyLayout = findViewById(R.id.verifyLayOutReg);
                LinearLayout loginLayOut = findViewById(R.id.loginLayOutReg);

                loginLayOut.setVisibility(View.GONE);
                title.setText("Verify Account");
                verifyLayout.setVisibility(View.VISIBLE);

            } else {
                Toast.makeText(getApplicationContext(),"Error On Sending :"+values[0],Toast.LENGTH_LONG).show();
            }
        }
        protected void onPostExecute(String s) {


        }


    }

    /**
     * Sends the email field and the entered code; an empty code is not rejected here and is sent
     * as an empty parameter.
     */
    public void verify(View view){

        if (checkConnection()) {
            String url = "http://api.service.example/apiV1.0/verifyWebUser.php?email=" +
                    Uri.encode(email.getText().toString()) +
                    "&code=" +
                    Uri.encode(verify.getText().toString());

            new AsyncCodeVerify().execute(url);
        }else {

            Toast.makeText(getApplicationContext(),"Please Check your connection",Toast.LENGTH_LONG).show();

            Intent intent = new Intent(getApplicationContext(), MirrorLoaderActivity.class);
            startActivity(intent);
            finish();

        }

    }

    /**
     * A Async Task To Verify The Entered Code
     */
    public class AsyncCodeVerify extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

        }

        protected String doInBackground(String... params) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                // Create a URL for the desired page
                URL url = new URL(params[0]);

                // Read all the text returned by the server
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String str = Stream2String(in);
                in.close();

                publishProgress(str);
            } catch (Exception e) {
                publishProgress("Error");
            }
            return null;
        }
        protected void onProgressUpdate(String... values) {
            // On "1", the user is logged in straight away with the same email and password fields,
            // so the credentials need not be typed again.
            if (values[0].trim().equals("1")) {


                login(null);



            } else {
                Toast.makeText(getApplicationContext(),"Wrong Code : "+values[0],Toast.LENGTH_LONG).show();
            }
        }
        protected void onPostExecute(String s) {


        }


    }

    /**
     * Reads the stream line by line and adds "\n" after each line. A reply of "1" therefore
     * becomes "1\n", which is why callers trim, and "\r\n" line endings become "\n". An empty
     * stream gives "". A read failure returns "Error", the same marker the tasks use for network
     * failures, so callers cannot tell the two apart.
     */
    public String Stream2String(InputStream inputStream) {
        BufferedReader bureader=new BufferedReader( new InputStreamReader(inputStream));
        String line ;
        String linereturn="";
        try {
            while( (line=bureader.readLine()) != null) {
                linereturn+=line+"\n";
            }

            inputStream.close();

        } catch (Exception ex) {
            return "Error";
        }
        return linereturn;
    }



}
