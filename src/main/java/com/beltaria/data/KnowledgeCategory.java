package com.beltaria.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A knowledge-center category as the monitor server sends it.
 */
public class KnowledgeCategory {

    public static KnowledgeCategory loadFromServer(JSONObject json) throws JSONException {
        return new KnowledgeCategory();
    }

    public void persistance(Context context) {
    }
}
