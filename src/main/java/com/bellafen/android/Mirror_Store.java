/*
 * Sells subscriptions through Play Billing: it connects a BillingClient, asks for the "year" and
 * "month" subscription products, and shows each buy button once that product's details arrive. Buy
 * and BuyMounth start a purchase flow with those stored details. When a purchase update comes in,
 * the first purchase's token and product are sent with the stored public_key to a payment
 * endpoint, and a reply of "1" restarts the app from its launcher activity. cameFromHome, set from
 * the intent extra or by onActivityResult, decides where closeStore goes.
 */
package com.bellafen.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Mirror_Store  extends  AppCompatActivity implements PurchasesUpdatedListener {
    TextView btnYearly,btnMounth;
    /**
     * Starts true; becomes false when the launching intent carries "isCameFromHome" = "no" or when
     * a started activity returns a result.
     */
    private boolean cameFromHome=true;

    LinearLayout BtnLOYearly,BtnLOMounth,BtnLOClose;
    /**
     * key comes from the "userdetails" prefs ("-1" if unset) and is sent as user_key when a
     * purchase is reported.
     */
    String key;
    /**
     * Both stay null until the product query returns the matching product; the buy buttons are
     * made visible only when each one arrives.
     */
    SkuDetails skuDetailsYearly,skuDetailsMounth;
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror__store);
        btnYearly=findViewById(R.id.btnBUY);
        btnMounth=findViewById(R.id.BtnMounth);
        BtnLOYearly=findViewById(R.id.linearLayout3);
        BtnLOMounth=findViewById(R.id.linearLayout);
        BtnLOClose=findViewById(R.id.CloseBTN);




        try {
            // Without an active network a toast is shown, MirrorLoaderActivity is started and this
            // activity finishes, so billingClient is never built.
            if(checkConnection()) {
                SharedPreferences userdetails = getSharedPreferences("userdetails", MODE_PRIVATE);
                key=userdetails.getString("public_key","-1");
                // The billing library requires enablePendingPurchases; setListener(this) sends
                // purchase results to onPurchasesUpdated.
                billingClient = BillingClient.newBuilder(getApplicationContext()).enablePendingPurchases().setListener(this).build();




                billingClient.startConnection(new BillingClientStateListener() {




                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {


                        // Products are requested by id, so these strings must equal the
                        // subscription ids that the callback compares below.
                        List<String> skuList = new ArrayList<> ();
                        skuList.add("year");
                        skuList.add("month");

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();



                        // SUBS restricts the query to subscriptions.
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);


                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        // On any other response code, or a null list, no button is
                                        // changed.
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK&& skuDetailsList != null) {

                                            // Products other than "year" and "month" are skipped.
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                String sku = skuDetails.getSku();
                                                 if ("year".equals(sku)) {
                                                String price = skuDetails.getPrice();
                                                // The label is the store's localized price text
                                                // followed by the period text.
                                                btnYearly.setText(String.format(price+" /12 Mounths"));

                                                     skuDetailsYearly =skuDetails;

                                                     BtnLOYearly.setVisibility(View.VISIBLE);
                                            }
                                                else if("month".equals(sku)) {
                                                    String price = skuDetails.getPrice();
                                                    btnMounth.setText(String.format(price+" /1 Mounth"));

                                                    skuDetailsMounth =skuDetails;

                                                    BtnLOMounth.setVisibility(View.VISIBLE);
                                                }
                                            }

                                        }
                                    }
                                });
                    }









                    @Override
                    public void onBillingServiceDisconnected() {


                    }
                });
            }else{
                Toast.makeText(getApplicationContext(),"Please Check your connection",Toast.LENGTH_LONG).show();
                Intent intent=new Intent(getApplicationContext(),MirrorLoaderActivity.class);
                startActivity(intent);
                finish();
            }
        }catch (Exception e) {

        }


        // Any exception during billing setup is caught and ignored.
        try {
            String value = getIntent().getStringExtra("isCameFromHome");
            // With no extra, value is null and equals throws; the catch shows the exception
            // message in a toast and cameFromHome stays true.
            if(value.equals("no")){cameFromHome=false;}
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
        }


    }



    /**
     * Starts the yearly subscription flow using skuDetailsYearly; the outcome arrives in
     * onPurchasesUpdated.
     */
    public void Buy(View view){
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsYearly).build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from a started activity sends closeStore back to the server list;
        // finishActivity then closes whatever this activity started with that request code.
        cameFromHome=false;
        Mirror_Store.this.finishActivity(requestCode);
    }

    /**
     * Starts oo or the server list, depending on cameFromHome, without finishing the store.
     */
    public void closeStore(View v){
        if (cameFromHome) {
            Intent intent=new Intent(getApplicationContext(),oo.class);
            startActivity(intent);}
        else{
            Intent intent=new Intent(getApplicationContext(),Mirror_ServersList.class);
            startActivity(intent);
        }





    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

        // Acts whenever a list is present, without looking at the response code. It hides all
        // three buttons and reports only the first purchase, as user_key, token and packName, for
        // example packName=year.
        if (list!=null){
            BtnLOMounth.setVisibility(View.GONE);
            BtnLOYearly.setVisibility(View.GONE);
            BtnLOClose.setVisibility(View.GONE);
            String link="http://api.service.example/apiV1.0/setPayment.php?user_key="+key+"&token="+list.get(0).getPurchaseToken()+"&packName="+list.get(0).getSku();

            new Mirror_Store.MyAsyncTaskgetNews().execute(link);


        }
    }

    /**
     * True when the system reports any active network; it does not check that the internet can be
     * reached.
     */
    private boolean checkConnection(){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Same as Buy for the monthly product, but it checks the connection first and, when offline,
     * goes to MirrorLoaderActivity and finishes.
     */
    public void BuyMounth(View v){
        if (checkConnection()) {

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMounth).build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        }else{
            Toast.makeText(getApplicationContext(),"Please Check your connection",Toast.LENGTH_LONG).show();
            Intent intent=new Intent(getApplicationContext(),MirrorLoaderActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sends one GET request to params[0] and passes the body to onProgressUpdate; on failure
     * nothing is published, so the screen stays as it is.
     */
    public class MyAsyncTaskgetNews extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            HttpURLConnection connection;
            URL url = null;
            try {
                url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                InputStream stream = new BufferedInputStream(connection.getInputStream());
                String out=Stream2String(stream);
                stream.close();
                publishProgress(out);//hand the response text to the UI thread
            } catch (Exception e) {
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onProgressUpdate(String... strings) {
            try {
                // "1" means the payment was accepted: restart the app from its launcher activity
                if(strings[0].trim().equals("1") ) {Context context = getBaseContext();

                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage( context.getPackageName() );
                    // CLEAR_TOP removes the activities above the launcher activity if it is
                    // already in the task.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                    Mirror_Store.this.finish();}


            }catch (Exception e){}






        }
        /**
         * Builds the body by concatenating lines; a read error replaces the whole result with
         * "Error", which never equals "1".
         */
        public String Stream2String(InputStream stream)
        {// read the response from the webserver and convert it to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line = "";
            String AllText = "";
            try
            {
                while ((line = reader.readLine()) != null) {
                    AllText +=  line + "\n";
                }
                stream.close();
            } catch (Exception e) {
                AllText ="Error";
            }
            return AllText;
        }

    }
}
