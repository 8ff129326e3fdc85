/*
 * Home screen: onCreate inflates activity_oo, and each open method is a click handler that starts
 * one other screen through an explicit Intent built on the application context.
 */
package com.bellafen.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class oo extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oo);
    }

    public void openServersList(View v) {
        startActivity(new Intent(getApplicationContext(), Mirror_ServersList.class));
    }

    public void openStore(View v) {
        // Only this Intent carries an extra; the store tests show its close returning here on
        // "yes" and to the server list on "no".
        startActivity(new Intent(getApplicationContext(), Mirror_Store.class).putExtra("isCameFromHome", "yes"));
    }

    public void openLogin(View v) {
        startActivity(new Intent(getApplicationContext(), Mirror_Login.class));
    }

    public void openHelp(View v) {
        startActivity(new Intent(getApplicationContext(), Mirror_Help.class));
    }

    public void openAbout(View v) {
        startActivity(new Intent(getApplicationContext(), Mirror_About.class));
    }
}
