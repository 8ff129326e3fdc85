/*
 * Shows the installed version name and offers two actions: returning to oo and opening the
 * project's site in a browser.
 */
package com.bellafen.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Mirror_About extends AppCompatActivity {
    TextView versionText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror__about);
        versionText = findViewById(R.id.versionText);

        try {
            PackageInfo packageInfo = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            versionText.setText("Version : "+version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label is left blank instead of showing a null
            // version.
            versionText.setText("");
        }
    }

    public void close(View view) {
        Intent i = new Intent(
                getApplicationContext(),
                oo.class);

        // The About screen is not finished, so it stays on the back stack beneath oo.
        startActivity(i);
    }

    public void openSite(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tunnelapp.example"));
        startActivity(browserIntent);
    }
}
