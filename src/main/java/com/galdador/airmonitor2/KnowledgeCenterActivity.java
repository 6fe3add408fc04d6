/*
 * Shows the knowledge categories stored on the device as an expandable list. Each category is a
 * group row, and each of its JSON items is a two-line child showing title and content. The list is
 * built from storage in onCreate and rebuilt whenever a knowledge-sync broadcast arrives. onResume
 * registers for the two sync broadcasts before it starts a server sync, and onPause unregisters,
 * so results reach the screen only while it is in front.
 */
package com.galdador.airmonitor2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.beltaria.data.KnowledgeCategory;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The knowledge center: the stored categories, each expanding to its items (title and content).
 * Syncs on resume; shows the stored set again when a sync stored new data and the network dialog
 * when a sync failed.
 */
public class KnowledgeCenterActivity extends R2Activity {
    private ExpandableListView listView;

    /**
     * Any action other than the sync-done one can only be the network-unavailable action, because
     * the filter in onResume admits just those two.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logHelper(Log.DEBUG, "KnowledgeCenterActivity:onReceive " + intent.getAction());
            if ("com.beltaria.server.syncknowledge".equals(intent.getAction())) {
                showCategories();
            } else {
                showAlertDialog(R.string.server_notwork_unavailable, null, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_center);
        setTitle(R.string.menu_knowledge_center);
        listView = (ExpandableListView) findViewById(R.id.knowledge_list);
        listView.setEmptyView(findViewById(R.id.knowledge_empty));
        showCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the sync starts, so a quick reply is not lost. It must
        // stay paired with unregisterReceiver in onPause, which throws for a receiver that is not
        // registered.
        IntentFilter filter = new IntentFilter("com.beltaria.server.syncknowledge");
        filter.addAction("com.beltaria.server.networkunavailable");
        registerReceiver(receiver, filter);
        BeltariaService.syncKnowledgeCenterFromServer(this);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Rebuilds the adapter from scratch each time. The single loop keeps group i and child list i
     * at the same index. With no stored categories both lists stay empty and the empty view set in
     * onCreate shows.
     */
    private void showCategories() {
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        for (KnowledgeCategory category : KnowledgeCategory.loadAll(this)) {
            Map<String, String> group = new HashMap<>();
            group.put("text", category.name);
            groups.add(group);
            List<Map<String, String>> items = new ArrayList<>();
            for (int i = 0; i < category.items.length(); i++) {
                JSONObject item = category.items.optJSONObject(i);
                Map<String, String> child = new HashMap<>();
                child.put("title", item.optString("title"));
                child.put("content", item.optString("content"));
                items.add(child);
            }
            children.add(items);
        }
        // The key and id arrays pair up by position: "text" goes to text1 in group rows, and
        // "title" and "content" go to text1 and text2 in child rows.
        listView.setAdapter(new SimpleExpandableListAdapter(this,
                groups, android.R.layout.simple_expandable_list_item_1, new String[]{"text"}, new int[]{android.R.id.text1},
                children, android.R.layout.simple_expandable_list_item_2, new String[]{"title", "content"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
