/*
 * Lists servers in two tiers, free and VIP, and records the user's pick. Each tier's list is read
 * from a cached file in app-private storage when present; otherwise it is fetched over HTTP by
 * MyAsyncTaskgetNews and then cached. Both parsers replace the shared parallel arrays IMAGES,
 * names and id together, and CuatomAdapter and the row click listener read them by position.
 * isCurrentVIP records which tier is on screen; it picks the refresh URL and causes responses for
 * the other tier to be dropped. Accounts whose stored type is not "1" may be shown an
 * interstitial, at start and after a pick, before oo is started.
 */
package com.bellafen.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mirror_ServersList extends AppCompatActivity  {
    TextView textView,freeText,vipText;
    ArrayAdapter adapter;
    /**
     * IMAGES, names and id are parallel: index i in each describes row i of the list, so they must
     * always be replaced together and have equal lengths.
     */
    String[] IMAGES,names;ImageView refreshImage;
    int[] id;
    ListView listView;
    String accountType;
    CuatomAdapter customAdapter;
    ArrayList menu;SwipeRefreshLayout pullToRefresh;
    private InterstitialAd mInterstitialAd;
    /**
     * isCurrentVIP is set only by getVIP and getFree; onCreate calls one of them before any click
     * or refresh can read it.
     */
    boolean isShowedAd=false,isCurrentVIP=true;
    // 2 means: return to the main screen once the interstitial is closed
    int LatestAction=0;
    public static final int OPEN_NEW_ACTIVITY = 12345;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror__servers_list);
        // The initialization callback is empty, so nothing here waits for it before the
        // interstitial is requested.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        freeText=findViewById(R.id.FreeText);
        vipText=findViewById(R.id.VIPText6);
        refreshImage=findViewById(R.id.rfrshbtn);
        listView= findViewById(R.id.ListView);
        SharedPreferences userdetails = Mirror_ServersList.this.getSharedPreferences("userdetails", MODE_PRIVATE);
        // An account type of "1" skips ads and may pick VIP rows; "-1" is returned when nothing
        // has been stored yet.
        accountType=userdetails.getString("account_type","-1");
         mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // onAdLoaded only sets a flag and never shows the ad; ads are shown from onCreate and from
        // the row click.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                if(!accountType.equals("1"))
                    if(!isShowedAd) {
                        isShowedAd = true;
                    }

            }

            @Override
            public void onAdClosed() {
                // A shown interstitial can't be shown again, so a new one is requested right away
                // for the next show.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // Only a close that follows a row pick navigates; the ad shown at startup sets
                // LatestAction to 1, so closing it leaves the user on this list.
                if(LatestAction==2){
                    goBack();
                }
            }
        });



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,final int pos, long id) {
                // A pick is allowed on the free tier, or on the VIP tier when the account type is
                // "1". For example, type "-1" on the VIP tier opens the store instead.
                if((isCurrentVIP && accountType.equals("1")) || !isCurrentVIP){
                    SharedPreferences serverSelected =  Mirror_ServersList.this.getSharedPreferences("serverSelected",MODE_PRIVATE);
                    SharedPreferences.Editor editor = serverSelected.edit();
                    // pos indexes the arrays that the current adapter is drawing, which holds
                    // because each parser sets new arrays and then attaches a new adapter.
                    editor.putInt("serverID",Mirror_ServersList.this.id[pos]);
                    editor.putString("serverIMG",Mirror_ServersList.this.IMAGES[pos]);
                    editor.apply();
                    if(!accountType.equals("1")) {

                        // When no ad is ready yet, the activity navigates at once so the pick is
                        // not lost while waiting for an ad.
                        if (mInterstitialAd.isLoaded()) {LatestAction=2;
                            mInterstitialAd.show();
                        } else {
                            goBack();
                        }
                    }else{
                        goBack();
                    }
                }else{openStore();}
            }
        });
        // The starting tier follows the account type, and the call also sets isCurrentVIP for the
        // listeners registered above.
        if(accountType.equals("1")) {
            getVIP(null);
        }else{
            getFree(null);
        }
        pullToRefresh = findViewById(R.id.pullToRefresh);
        this.adapter = new ArrayAdapter<String>(this, R.layout.customlayout,menu);
        // The spinner is stopped at once; the new list appears later, when the background request
        // finishes and parseJson attaches a fresh adapter.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList(null);
                adapter.notifyDataSetChanged();
                pullToRefresh.setRefreshing(false);
            }
        });
        // A startup ad is shown only if one has already loaded; otherwise another request is made,
        // and onAdClosed will not navigate because LatestAction is 1.
        if(!accountType.equals("1")){
            if (mInterstitialAd.isLoaded()) {LatestAction=1;
                mInterstitialAd.show();
            } else {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }

    }
    /**
     * Starts oo without finishing this activity, so it stays on the back stack.
     */
    public void goBack(){
        Intent intent = new Intent(this,oo.class);
        startActivity(intent);
    }
    /**
     * The "no" extra makes the store's close button come back to this list; the request code is
     * OPEN_NEW_ACTIVITY.
     */
    public void openStore(){
        Intent intent = new Intent(Mirror_ServersList.this,Mirror_Store.class);
        intent.putExtra("isCameFromHome","no");
        startActivityForResult(intent, OPEN_NEW_ACTIVITY);
    }
    @Override
    public void finish() {
        // Any finish of this activity returns RESULT_OK with two fixed string extras to a caller
        // that started it for a result.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("returnKey1", "Swinging on a star. ");
        returnIntent.putExtra("returnKey2", "You could be better then you are. ");
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }
    /**
     * The cached file is used whenever it exists and is never aged out here; only refreshList goes
     * back to the network. The View parameter lets a layout click handler call this; code passes
     * null.
     */
    public void getVIP(View view){
        freeText.setTextColor(Color.parseColor("#FFFFFF"));
        vipText.setTextColor(Color.parseColor("#db7e0b"));
        isCurrentVIP=true;
        if(fileExists("serversListVip")){
            parseJsonFromFile("vip");
        }else{
        new MyAsyncTaskgetNews().execute("http://api.service.example/apiV1.0/getVipServers.php","vip");}
    }public void refreshList(View view){
        refreshImage.clearAnimation();
        // The pivot is the image's centre in pixels; before layout, width and height are 0 and the
        // rotation turns about the top-left corner.
        RotateAnimation rotate = new RotateAnimation(0, 360, refreshImage.getWidth()/2,refreshImage.getHeight()/2);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(0);
        rotate.setDuration(1000);
        refreshImage.startAnimation(rotate);
        if(isCurrentVIP) {
            new MyAsyncTaskgetNews().execute("http://api.service.example/apiV1.0/getVipServers.php","vip");
        }
        else {
            new MyAsyncTaskgetNews().execute("http://api.service.example/apiV1.0/getFreeServers.php","free");
        }

    }
    /**
     * Same steps as getVIP, for the free tier: highlights the free label, clears isCurrentVIP and
     * prefers the cached file.
     */
    public void getFree(View view){
        freeText.setTextColor(Color.parseColor("#db7e0b"));
        vipText.setTextColor(Color.parseColor("#FFFFFF"));isCurrentVIP=false;
        if(fileExists("serversListFree")){
            parseJsonFromFile("free");
        }else {
            new MyAsyncTaskgetNews().execute("http://api.service.example/apiV1.0/getFreeServers.php", "free");
        }
    }
    /**
     * Reads the whole cached file and fills the arrays from a JSON array of objects with "img",
     * "country" and "id". Every exception is caught and ignored, and in that case no new adapter
     * is attached.
     */
    public void parseJsonFromFile(String freeOrVip){
        try {
            FileInputStream fis;
            if(freeOrVip.equals("free"))
                fis= openFileInput("serversListFree");
            else {
                fis = openFileInput("serversListVip");
            }String json;

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String out = "";
            while ((out = bufferedReader.readLine()) != null) {
                // Each line gets its newline back; the JSON parser treats it as whitespace.
                sb.append(out + "\n");
            }json = sb.toString();
            isr.close();

            try {   JSONArray jsonArray = new JSONArray(json);

                // The arrays are sized from the JSON array, so a file holding three objects gives
                // three-element arrays and three rows.
                IMAGES = new String[jsonArray.length()];
                names=new String[jsonArray.length()];id=new int[jsonArray.length()];
                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    IMAGES[i]=jsonObject.getString("img");names[i]=jsonObject.getString("country");
                    id[i]=jsonObject.getInt("id");
                }
                // A new adapter is attached on each load; it reads the array fields when drawing,
                // so it always shows the arrays set last.
                customAdapter = new CuatomAdapter();
                listView.setAdapter(customAdapter);
                customAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
            }
        } catch (Exception e) {
        }
    }
    /**
     * getFileStreamPath resolves a name in the app's private files directory, the same place
     * openFileInput reads and openFileOutput writes.
     */
    public boolean fileExists(String filename) {
        File file = Mirror_ServersList.this.getFileStreamPath(filename);
        return file != null && file.exists();
    }
    /**
     * getCount follows IMAGES.length. getItem returns null and getItemId returns 0, so clicks rely
     * on the position alone. getView inflates a new row on every call instead of reusing the given
     * view.
     */
    class CuatomAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return IMAGES.length;
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view=getLayoutInflater().inflate(R.layout.customlayout,null);
            ImageView imageView = view.findViewById(R.id.country);
            TextView textView=view.findViewById(R.id.name);
            // The "img" string is looked up as a drawable name in this package; getIdentifier
            // returns 0 when no drawable has that name.
            imageView.setImageResource(getResourceId(IMAGES[i],"drawable",getPackageName()));
            textView.setText(names[i]);
            return view;
        }
    }
    /**
     * params[0] is the URL and params[1] the tier tag "vip" or "free". The result travels through
     * publishProgress rather than the return value, so onPostExecute does nothing.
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
                publishProgress(out,params[1]);//hand the response text to the UI thread for parsing
            } catch (Exception e) {
                // On any network failure the text "Error" is sent on; parseJson can't parse it as
                // JSON, so the user sees a toast reading "Error : Error".
                publishProgress("Error",params[1]);
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
        }
        @Override
        protected void onProgressUpdate(String... strings) {
            try {
                // Drops a response whose tag isn't the tier on screen; for example, a VIP fetch
                // that finishes after the user switched to free is ignored and not cached.
                if (strings[1].equals(isCurrentVIP ? "vip" : "free")) parseJson(strings[0],strings[1]);
            }catch (Exception e){}


        }
        /**
         * Builds the text by string concatenation; a read failure replaces everything already read
         * with "Error".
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
        /**
         * Parses the response into the arrays, caches the raw text, attaches a new adapter and
         * stops the spinner. The file is written only after every element has parsed, so the cache
         * holds text that parsed once.
         */
        private void parseJson(String string,String freeOrVip){

            try {
                JSONArray jsonArray = new JSONArray(string);

                IMAGES = new String[jsonArray.length()];
                names=new String[jsonArray.length()];id=new int[jsonArray.length()];
                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    IMAGES[i]=jsonObject.getString("img");names[i]=jsonObject.getString("country");id[i]=jsonObject.getInt("id");
                }
                String fileName;
                // Any tag other than the one compared to "free" is cached under the VIP file name.
                if(freeOrVip=="free") fileName="serversListFree";
                else fileName="serversListVip";
                FileOutputStream fos = null;
                try {
                    fos = openFileOutput(fileName, MODE_PRIVATE);fos.write(string.getBytes());
                    fos.close();
                    } catch (Exception e) {  }
                customAdapter = new CuatomAdapter();
                listView.setAdapter(customAdapter);
                customAdapter.notifyDataSetChanged();
                refreshImage.clearAnimation();
            } catch (JSONException e) {
                // On unparseable text the trimmed response is shown in a toast, and the arrays,
                // adapter and spinner stay as they were.
                Toast.makeText(getApplicationContext(), "Error : " + string.trim(), Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Stores -1 for both the server id and image in the same prefs a row pick writes, then starts
     * oo without showing an ad.
     */
    public void findBestServer(View view){
        SharedPreferences serverSelected = Mirror_ServersList.this.getSharedPreferences("serverSelected",MODE_PRIVATE);
        SharedPreferences.Editor editor = serverSelected.edit();
        editor.putInt("serverID",-1);
        editor.putString("serverIMG","-1");
        editor.apply();
        goBack();
    }
    /**
     * getIdentifier reports a missing resource by returning 0, so -1 comes back only when the
     * lookup itself throws.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName){
        try {
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
