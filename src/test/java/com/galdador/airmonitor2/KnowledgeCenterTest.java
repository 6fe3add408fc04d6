/*
 * Tests the knowledge-center sync against MonitorServer: categories are fetched through one query
 * path, stored per language, announced by a "syncknowledge" broadcast, and listed on
 * KnowledgeCenterActivity. Sync work runs on the service's thread pool and AsyncTask threads,
 * while replies reach the app on the paused main looper, so each test waits with Waits.until on
 * broadcasts or pool state. Each test gets a freshly started server in setUp, and tearDown closes
 * it. sync clears earlier broadcasts before it waits, and settle covers replies that send no
 * broadcast at all.
 */
package com.galdador.airmonitor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beltaria.data.KnowledgeCategory;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.NavigationView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.MonitorServer;

/** The knowledge center. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeCenterTest {
    /**
     * The request path that server.count and server.lastForm are keyed by.
     */
    private static final String PATH = "/knowledgeCenter/queryKnowledgeCenter.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private MonitorServer server;

    @Before
    public void setUp() throws Exception {
        server = MonitorServer.start();
        // commit writes synchronously, so the first-run flag is off before any activity in the
        // test reads it.
        app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).edit().putBoolean("OOBE", false).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private boolean broadcast(String action) {
        // Checks every broadcast recorded since the last clear; one match is enough.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static boolean done(Executor pool) {
        // The cast throws ClassCastException if the pool is not a ThreadPoolExecutor.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool;
        // Both counts are approximate by ThreadPoolExecutor's contract, so this only shows the
        // pool idle at the moment it is read; settle polls it repeatedly.
        return executor.getTaskCount() == executor.getCompletedTaskCount();
    }

    private void sync() {
        // Without this clear, a broadcast left over from an earlier sync would end the wait at
        // once.
        shadowOf(app).clearBroadcastIntents();
        BeltariaService.syncKnowledgeCenterFromServer(app);
        Waits.until(() -> broadcast("com.beltaria.server.syncknowledge"));
    }

    private static String names(List<KnowledgeCategory> list) {
        StringBuilder s = new StringBuilder();
        for (KnowledgeCategory c : list) {
            // Builds "id:name" pairs separated by spaces; trim drops the trailing space, and an
            // empty list gives "".
            s.append(c.id).append(':').append(c.name).append(' ');
        }
        return s.toString().trim();
    }

    /** Waits until the server had that many knowledge requests and the app handled every reply. */
    private void settle(int requests) {
        // Waits until the server has seen exactly this many knowledge requests and the service's
        // pool has finished its tasks.
        Waits.until(() -> server.count(PATH) == requests && done(BeltariaService.getServer(app).getThreadPool()));
        // Also waits for the AsyncTask pool, so that no task still running there can change stored
        // data after the assertions begin.
        Waits.until(() -> done(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    private ActivityController<KnowledgeCenterActivity> openFromDrawer(HomeActivity home) {
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_knowledge_center, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(KnowledgeCenterActivity.class.getName(), next.getComponent().getClassName());
        // Building from the intent the drawer started runs the screen exactly as the app would
        // launch it.
        return Robolectric.buildActivity(KnowledgeCenterActivity.class, next).setup();
    }

    @Test
    public void homeSyncStoresCategoriesAndTheDrawerItemListsThem() {
        // The strings after the datetime come in title and content pairs, so two pairs give two
        // children; child 1 of group 0 has content "Dry cloth".
        server.addCategory(1, "en-us", "Filters", 1000, "Change", "Every month", "Clean", "Dry cloth");
        server.addCategory(2, "en-us", "CO2", 2000, "Ventilate", "Open windows");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // No explicit sync is called here: starting the home screen alone sets off the sync that
        // this broadcast reports.
        Waits.until(() -> broadcast("com.beltaria.server.syncknowledge"));

        KnowledgeCenterActivity screen = openFromDrawer(home).get();
        ExpandableListAdapter list = ((ExpandableListView) screen.findViewById(R.id.knowledge_list)).getExpandableListAdapter();
        assertEquals(2, list.getGroupCount());
        assertEquals("Filters", ((Map) list.getGroup(0)).get("text"));
        assertEquals("CO2", ((Map) list.getGroup(1)).get("text"));
        assertEquals(2, list.getChildrenCount(0));
        assertEquals("Dry cloth", ((Map) list.getChild(0, 1)).get("content"));
    }

    @Test
    public void oneOrSeveralCategoriesAndUpdatedDatetimeOnlyForTheSameLanguage() {
        server.addCategory(1, "en-us", "Filters", 1000, "Change", "Every month");
        sync();
        // Nothing is stored yet, so the first request sends no updatedDatetime.
        assertFalse(server.lastForm(PATH).containsKey("updatedDatetime"));
        assertEquals("1:Filters", names(KnowledgeCategory.loadAll(app)));

        server.addCategory(2, "en-us", "CO2", 2000, "Ventilate", "Open windows");
        server.addCategory(3, "en-us", "Dust", 3000, "Vacuum", "Weekly");
        server.addCategory(1, "fr-fr", "Filtres", 4000, "Changer", "Chaque mois");
        sync(); // id -1 with a "category" array
        // 1000 seconds after the epoch is 00:16:40, the datetime of the only category stored by
        // the first sync.
        assertEquals("1970-01-01T00:16:40Z", server.lastForm(PATH).get("updatedDatetime"));
        // The fr-fr category is left out while the app runs in English, so only the three en-us
        // names are listed.
        assertEquals("1:Filters 2:CO2 3:Dust", names(KnowledgeCategory.loadAll(app)));

        RuntimeEnvironment.setQualifiers("fr-rFR");
        sync();
        // The language code sent is the lowercased locale, "fr-fr" for the fr-rFR qualifiers.
        assertEquals("fr-fr", server.lastForm(PATH).get("language_code"));
        // The stored data is in another language, so no updatedDatetime is sent and the full
        // French set is requested.
        assertFalse(server.lastForm(PATH).containsKey("updatedDatetime"));
        // After the French sync, id 1 reads "Filtres" while ids 2 and 3 keep their English names.
        assertEquals("1:Filtres 2:CO2 3:Dust", names(KnowledgeCategory.loadAll(app)));
    }

    @Test
    public void replyWithoutDatetimeStoresNothing() {
        server.addCategory(1, "en-us", "Filters", 1000, "Change", "Every month");
        // The server now replies without a datetime field.
        server.knowledgeDatetime = false;
        BeltariaService.syncKnowledgeCenterFromServer(app);
        // No broadcast follows a reply like this, so settle waits on the request count and idle
        // pools instead.
        settle(1);

        assertTrue(KnowledgeCategory.loadAll(app).isEmpty());
        assertFalse(broadcast("com.beltaria.server.syncknowledge"));
        // Even the "knowledgeCenter" key in GLOBAL stays unwritten.
        assertFalse(app.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS).contains("knowledgeCenter"));
    }

    @Test
    public void screenRefreshesOnSyncAndShowsTheNetworkDialogOnFailure() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        settle(1); // the start sync finds nothing on an empty server

        // Added after the start sync, so only the sync the screen starts itself can bring this
        // category in.
        server.addCategory(5, "en-us", "Humidity", 1000, "Dry air", "Use a humidifier");
        ActivityController<KnowledgeCenterActivity> screen = openFromDrawer(home);
        ExpandableListView list = (ExpandableListView) screen.get().findViewById(R.id.knowledge_list);
        Waits.until(() -> broadcast("com.beltaria.server.syncknowledge"));
        // The list already holds the new group once the broadcast arrives, showing that the open
        // screen refreshed itself.
        assertEquals("Humidity", ((Map) list.getExpandableListAdapter().getGroup(0)).get("text"));
        // The first screen is destroyed so that only the next one reacts to the network failure.
        screen.pause().stop().destroy();

        server.online = false;
        openFromDrawer(home);
        // An offline server produces a "networkunavailable" broadcast instead of "syncknowledge".
        Waits.until(() -> broadcast("com.beltaria.server.networkunavailable"));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        // The dialog's message is the server_notwork_unavailable string resource.
        assertEquals(app.getString(R.string.server_notwork_unavailable), message.getText().toString());
    }
}
