/*
 * Robolectric tests cover the launch screen. With a reachable ApiServer it gets or restores an
 * account in "userdetails" and starts home, or restarts itself when a saved login is refused. On
 * no network or a failed request it shows a tap-to-retry text in the warning TextView. When the
 * server's minimum version is higher it shows an update message whose tap opens the market. Each
 * test starts its own server because the minimum version differs.
 */
package com.bellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MirrorLoaderActivityTest {
    ApiServer api;

    @After
    public void stop() {
        api.stop();
    }

    private static SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", 0);
    }

    private static String warning(MirrorLoaderActivity loader) {
        return ((TextView) loader.findViewById(R.id.warning)).getText().toString();
    }

    @Test
    public void newDeviceGetsGuestAccountAndReachesHomeOnceTheInterstitialFails() throws Exception {
        api = Backend.start(0);
        // Gives the emulated device a fixed ANDROID_ID before the loader starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MirrorLoaderActivity loader = Robolectric.buildActivity(MirrorLoaderActivity.class).setup().get();
        assertEquals("Version : 2.3", ((TextView) loader.findViewById(R.id.txtVersion)).getText().toString());
        // The 180-second limit leaves room for the interstitial to fail, after which the loader
        // goes on to home.
        Backend.waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null, 180);
        assertEquals(oo.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", user().getString("account_type", null));
        // A guest account stores type "0" and a public_key and vpnUSER other than the "-1"
        // default.
        assertNotEquals("-1", user().getString("public_key", "-1"));
        assertNotEquals("-1", user().getString("vpnUSER", "-1"));
    }

    @Test
    public void savedLoginLogsInAgainAndRefusedOneIsClearedAndLoaderRestarts() throws Exception {
        api = Backend.start(0);
        String account = Backend.verifiedAccount(api, "saved@example.com", "secret1");
        user().edit().putString("isLoggedIn", "1").putString("email", "saved@example.com").putString("password", "secret1").apply();
        Robolectric.buildActivity(MirrorLoaderActivity.class).setup();
        // The loader replaces public_key once the saved login succeeds; the saved key must be the
        // one in the server's login answer.
        Backend.waitFor(() -> !user().getString("public_key", "-1").equals("-1"), 30);
        assertTrue(account.contains("<public_key>" + user().getString("public_key", "") + "</public_key>"));

        // A wrong saved password makes the loader reset isLoggedIn and password to "-1" and start
        // itself again.
        user().edit().putString("password", "changed").apply();
        MirrorLoaderActivity loader = Robolectric.buildActivity(MirrorLoaderActivity.class).setup().get();
        Backend.waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null, 30);
        assertEquals(MirrorLoaderActivity.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
        assertEquals("-1", user().getString("isLoggedIn", null));
        assertEquals("-1", user().getString("password", null));
    }

    @Test
    public void updateRequiredShowsMessageAndTapOpensMarket() throws Exception {
        // A minimum version of 24 makes the server ask for an update, and the loader's warning
        // starts with "New Update".
        api = Backend.start(24);
        MirrorLoaderActivity loader = Robolectric.buildActivity(MirrorLoaderActivity.class).setup().get();
        Backend.waitFor(() -> warning(loader).startsWith("New Update"), 30);
        loader.findViewById(R.id.warning).performClick();
        Intent market = shadowOf(loader).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.bellafen.android"), market.getData());
    }

    @Test
    public void noNetworkAsksToRetryAndTapWithNetworkBackGoesOn() throws Exception {
        api = Backend.start(0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored after the offline taps.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MirrorLoaderActivity loader = Robolectric.buildActivity(MirrorLoaderActivity.class).setup().get();
        assertEquals("Check Your Internet , Tab to retry", warning(loader));
        loader.findViewById(R.id.warning).performClick();
        // Each tap while still offline appends the retry count, so the first tap gives "(1)".
        assertEquals("Check Your Internet , Tab to retry (1)", warning(loader));

        shadowOf(cm).setActiveNetworkInfo(network);
        loader.findViewById(R.id.warning).performClick();
        assertEquals("Try Again ... Please Wait!", warning(loader));
        Backend.waitFor(() -> !user().getString("public_key", "-1").equals("-1"), 30);
    }

    @Test
    public void failedRequestOrUnreadableAnswerAsksToRetryAndEmptyAccountTypeStillGoesHome() throws Exception {
        // Installed before anything starts, so each loader AsyncTask waits in the list until
        // runNext runs exactly one of them.
        List<Runnable> tasks = Backend.holdTasks();
        api = Backend.start(0);
        api.stop();
        MirrorLoaderActivity loader = Robolectric.buildActivity(MirrorLoaderActivity.class).setup().get();
        Backend.runNext(tasks);
        // The first held request runs against a stopped server and yields the connection-failed
        // message.
        assertEquals("Connection failed , Tab to retry", warning(loader));

        api = Backend.start(0);
        loader.findViewById(R.id.warning).performClick();
        assertEquals("Try Again ... Please Wait!", warning(loader));
        // The retry makes two requests: the first succeeds, then the server is stopped so the
        // second fails and the failure message returns.
        Backend.runNext(tasks);
        api.stop();
        Backend.runNext(tasks);
        assertEquals("Connection failed , Tab to retry", warning(loader));

        loader.findViewById(R.id.warning).performClick();
        // parseXml is fed directly: text that is not the expected XML gives the same failure
        // message.
        loader.parseXml("Internal error");
        assertEquals("Connection failed , Tab to retry", warning(loader));
        // With isFailedToLoadAds set, a parsed answer goes straight home even when account_type is
        // empty.
        loader.isFailedToLoadAds = true;
        loader.parseXml("<account><public_key>k</public_key><account_type></account_type></account>");
        assertEquals(oo.class.getName(), shadowOf(loader).getNextStartedActivity().getComponent().getClassName());
    }
}
