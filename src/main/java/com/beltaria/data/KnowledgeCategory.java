package com.beltaria.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A knowledge-center category as the monitor server sends it: {id, name, items: [{title,
 * content}]}. Stored in R2DatabaseHelper's tblKnowledgeCategory, one row per id, the items kept
 * as the server's JSON array.
 */
public class KnowledgeCategory {
    public int id;
    public String name;
    /** The items in the server's order, each {title, content}. */
    public JSONArray items;

    public static KnowledgeCategory loadFromServer(JSONObject json) throws JSONException {
        KnowledgeCategory category = new KnowledgeCategory();
        category.id = json.getInt("id");
        category.name = json.getString("name");
        category.items = json.getJSONArray("items");
        return category;
    }

    /** Inserts the category, or replaces the stored one with the same id. */
    public void persistance(Context context) {
        SQLiteDatabase db = R2DatabaseHelper.getInstance(context).getWritableDatabase();
        db.execSQL("INSERT OR REPLACE INTO tblKnowledgeCategory (_id, name, items) VALUES (?, ?, ?)",
                new Object[]{id, name, items.toString()});
    }

    /** The stored categories, ordered by id. */
    public static List<KnowledgeCategory> loadAll(Context context) {
        List<KnowledgeCategory> list = new ArrayList<>();
        SQLiteDatabase db = R2DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT _id, name, items FROM tblKnowledgeCategory ORDER BY _id", null);
        try {
            while (cursor.moveToNext()) {
                KnowledgeCategory category = new KnowledgeCategory();
                category.id = cursor.getInt(0);
                category.name = cursor.getString(1);
                try {
                    category.items = new JSONArray(cursor.getString(2));
                } catch (JSONException e) {
                    category.items = new JSONArray();
                }
                list.add(category);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
