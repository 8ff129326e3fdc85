/*
 * Robolectric tests check that each home control starts its screen, and that the about screen
 * shows the version, goes home and opens the site.
 */
package com.bellafen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void eachControlOfHomeOpensItsScreen() {
        oo home = Robolectric.buildActivity(oo.class).setup().get();
        // controls and screens are parallel arrays: the click on controls[i] must start
        // screens[i]. Because getNextStartedActivity consumes each start, every pass sees only its
        // own.
        int[] controls = {R.id.serversBTN, R.id.storeBTN, R.id.loginBTN, R.id.helpBTN, R.id.aboutBTN};
        Class<?>[] screens = {Mirror_ServersList.class, Mirror_Store.class, Mirror_Login.class, Mirror_Help.class, Mirror_About.class};
        for (int i = 0; i < controls.length; i++) {
            home.findViewById(controls[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsVersionClosesHomeAndOpensSite() {
        Mirror_About about = Robolectric.buildActivity(Mirror_About.class).setup().get();
        assertEquals("Version : 2.3", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        about.close(null);
        assertEquals(oo.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.openSite(null);
        // openSite hands the site URI to an ACTION_VIEW intent instead of starting an in-app
        // screen.
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://www.tunnelapp.example"), site.getData());
    }
}
