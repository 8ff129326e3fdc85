/*
 * Robolectric tests run the store against BillingClient's offerForTest, purchaseNextFlowForTest
 * and resetForTest and an ApiServer. Offered SKUs fill the price buttons. A purchase whose token
 * the server accepts sets the account type to "1" and starts the loader, while an unknown token
 * changes nothing. With no network the store toasts and goes to the loader.
 */
package com.bellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class Mirror_StoreTest {
    ApiServer api;

    @After
    public void stop() {
        // Clears offers and queued purchases between tests; api stays null in the no-network test.
        BillingClient.resetForTest();
        if (api != null) api.stop();
    }

    private static Mirror_Store open(String isCameFromHome) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mirror_Store.class).putExtra("isCameFromHome", isCameFromHome);
        return Robolectric.buildActivity(Mirror_Store.class, intent).setup().get();
    }

    private static String startedClass(Mirror_Store store) {
        Intent next = shadowOf(store).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private String guestKey() throws Exception {
        String xml = Backend.get("http://api.tunnelapp.example/apiV1.0/createUser.php?mac=store-device");
        // 12 is the length of "<public_key>", so the substring is the text between the two tags;
        // the key is saved so the store's purchase is posted for this account.
        String key = xml.substring(xml.indexOf("<public_key>") + 12, xml.indexOf("</public_key>"));
        RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", 0).edit().putString("public_key", key).apply();
        return key;
    }

    @Test
    public void paidSubscriptionIsPostedAndRestartsTheApp() throws Exception {
        api = Backend.start(0);
        String key = guestKey();
        BillingClient.offerForTest(new SkuDetails("year", "$10.00", "USD"));
        BillingClient.offerForTest(new SkuDetails("month", "$1.50", "USD"));
        Mirror_Store store = open("yes");
        // Each offered SKU's price fills its button, and linearLayout3 becomes visible.
        assertEquals("$10.00 /12 Mounths", ((TextView) store.findViewById(R.id.btnBUY)).getText().toString());
        assertEquals("$1.50 /1 Mounth", ((TextView) store.findViewById(R.id.BtnMounth)).getText().toString());
        assertEquals(View.VISIBLE, store.findViewById(R.id.linearLayout3).getVisibility());

        // The server accepts token-1 as paid, and the next purchase flow returns that token.
        api.registerPaidToken("token-1");
        BillingClient.purchaseNextFlowForTest("token-1");
        store.findViewById(R.id.BtnMounth).performClick();
        Backend.waitFor(() -> shadowOf(store).peekNextStartedActivity() != null, 30);
        assertEquals(MirrorLoaderActivity.class.getName(), startedClass(store));
        assertEquals("1", api.accountType(key));
    }

    @Test
    public void storeGrantsNothingUnpaidAndCloses() throws Exception {
        api = Backend.start(0);
        String key = guestKey();
        Mirror_Store store = open("yes");
        // With nothing offered, both purchase layouts stay gone.
        assertEquals(View.GONE, store.findViewById(R.id.linearLayout3).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.linearLayout).getVisibility());

        BillingClient.offerForTest(new SkuDetails("year", "$10.00", "USD"));
        store = open("yes");
        BillingClient.purchaseNextFlowForTest("never-paid");
        store.Buy(null);
        // An unpaid purchase gives no event to wait on, so the main looper is idled for two
        // seconds (inside the 5-second limit) before checking that nothing started and the type is
        // still "0".
        long answered = System.currentTimeMillis() + 2000;
        Backend.waitFor(() -> System.currentTimeMillis() > answered, 5);
        assertNull(startedClass(store));
        assertEquals("0", api.accountType(key));

        // closeStore follows the extra: "yes" returns home, "no" returns to the server list.
        store.closeStore(null);
        assertEquals(oo.class.getName(), startedClass(store));
        store = open("no");
        store.closeStore(null);
        assertEquals(Mirror_ServersList.class.getName(), startedClass(store));
    }

    @Test
    public void noNetworkGoesToTheLoader() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Mirror_Store store = open("yes");
        assertEquals("Please Check your connection", ShadowToast.getTextOfLatestToast());
        assertEquals(MirrorLoaderActivity.class.getName(), startedClass(store));
    }
}
