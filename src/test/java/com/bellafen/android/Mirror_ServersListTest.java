/*
 * Robolectric tests of the server list. open() stores account_type and builds the activity, which
 * fetches the free or VIP list from ApiServer into a ListView and caches the free list in the
 * serversListFree file. A tap saves the server to "serverSelected" and returns home, but a VIP
 * server tapped by a free account sends it to the store. waitForList idles the main looper until
 * row 0 shows an expected country, which is how each test tells which list is on screen.
 */
package com.bellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class Mirror_ServersListTest {
    ApiServer api;

    @Before
    public void start() throws Exception {
        api = Backend.start(0);
    }

    @After
    public void stop() {
        api.stop();
    }

    private static Mirror_ServersList open(String accountType) {
        // Applied before the activity is built, so its onCreate sees this account type.
        RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", 0).edit().putString("account_type", accountType).apply();
        return Robolectric.buildActivity(Mirror_ServersList.class).setup().get();
    }

    private static ListView waitForList(Mirror_ServersList list, String firstCountry) throws InterruptedException {
        ListView listView = list.findViewById(R.id.ListView);
        Backend.waitFor(() -> listView.getAdapter() != null && firstCountry.equals(row(listView, 0).getText().toString()), 30);
        return listView;
    }

    private static TextView row(ListView listView, int i) {
        // Builds a fresh row view from the adapter to read the country name, not a child already
        // on screen.
        return listView.getAdapter().getView(i, null, listView).findViewById(R.id.name);
    }

    private static void tap(Mirror_ServersList list, int position) {
        ((ListView) list.findViewById(R.id.ListView)).performItemClick(null, position, 0);
    }

    private static SharedPreferences selected() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("serverSelected", 0);
    }

    private static void cacheOneServer(Mirror_ServersList list) throws Exception {
        // Overwrites the cache with a single "Cached" server, so the next open shows whether the
        // list came from the file or from the server.
        try (FileOutputStream cache = list.openFileOutput("serversListFree", 0)) {
            cache.write("[{\"id\": 7, \"img\": \"flag_fr\", \"country\": \"Cached\"}]".getBytes());
        }
    }

    @Test
    public void freeAccountListsFreeServersWithFlagsCachesThemAndPicksOne() throws Exception {
        Mirror_ServersList list = open("0");
        ListView listView = waitForList(list, "Germany");
        // The free tab's text takes this orange colour while the free list is shown.
        assertEquals(Color.parseColor("#db7e0b"), ((TextView) list.findViewById(R.id.FreeText)).getCurrentTextColor());
        ListAdapter adapter = listView.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("France", row(listView, 1).getText().toString());
        assertNotNull(((ImageView) adapter.getView(0, null, listView).findViewById(R.id.country)).getDrawable());

        assertTrue(new String(Files.readAllBytes(list.getFileStreamPath("serversListFree").toPath())).contains("Germany"));
        cacheOneServer(list);
        Mirror_ServersList again = open("0");
        // A new activity shows only the cached entry; the refresh button then fetches from the
        // server and replaces it.
        assertEquals(1, waitForList(again, "Cached").getAdapter().getCount());
        again.findViewById(R.id.rfrshbtn).performClick();
        waitForList(again, "Germany");
        cacheOneServer(list);
        again = open("0");
        waitForList(again, "Cached");
        // SwipeRefreshLayout keeps its listener in the private mListener field; reading it by
        // reflection and calling onRefresh acts like a pull.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(again.findViewById(R.id.pullToRefresh))).onRefresh();
        waitForList(again, "Germany");

        // Row 1 is France: its server id 2 and image name flag_fr are saved, and home starts.
        tap(again, 1);
        assertEquals(2, selected().getInt("serverID", 0));
        assertEquals("flag_fr", selected().getString("serverIMG", null));
        assertEquals(oo.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipServerOpensStoreForFreeAccountAndIsPickedByVipAccount() throws Exception {
        Mirror_ServersList list = open("0");
        waitForList(list, "Germany");
        // VIPText6 switches to the VIP list, whose first row is United States.
        list.findViewById(R.id.VIPText6).performClick();
        waitForList(list, "United States");
        tap(list, 0);
        Intent store = shadowOf(list).getNextStartedActivity();
        assertEquals(Mirror_Store.class.getName(), store.getComponent().getClassName());
        // A free account tapping a VIP server reaches the store with isCameFromHome "no", and
        // serverID stays at the default 0.
        assertEquals("no", store.getStringExtra("isCameFromHome"));
        assertEquals(0, selected().getInt("serverID", 0));

        Mirror_ServersList vip = open("1");
        waitForList(vip, "United States");
        tap(vip, 1);
        assertEquals(12, selected().getInt("serverID", 0));
        assertEquals(oo.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());

        // findBestServer stores -1 and "-1" instead of a listed server, then goes home.
        vip.findBestServer(null);
        assertEquals(-1, selected().getInt("serverID", 0));
        assertEquals("-1", selected().getString("serverIMG", null));
        assertEquals(oo.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vipAnswerArrivingAfterSwitchingToFreeLeavesTheFreeList() throws Exception {
        // With tasks held, the free request runs first. The VIP request is queued, Free is tapped
        // before it runs, and its late answer must not replace the free list: row 0 stays Germany
        // and a tap saves id 1.
        List<Runnable> tasks = Backend.holdTasks();
        Mirror_ServersList list = open("0");
        Backend.runNext(tasks);
        list.findViewById(R.id.VIPText6).performClick();
        list.findViewById(R.id.FreeText).performClick();
        Backend.runNext(tasks);
        assertEquals("Germany", row(list.findViewById(R.id.ListView), 0).getText().toString());
        tap(list, 0);
        assertEquals(1, selected().getInt("serverID", 0));
    }
}
