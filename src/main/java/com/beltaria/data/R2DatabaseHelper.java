package com.beltaria.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

/**
 * The app's SQLite database: tblAQXHistory holds the sensors' history rows (one per sensor and
 * measure time, the keys of BeltariaService.toRecordJSON); tblKnowledgeCategory holds the
 * knowledge-center categories (KnowledgeCategory), one row per category id.
 */
public class R2DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "r2.db";
    private static final int DATABASE_VERSION = 1;

    private static R2DatabaseHelper sInstance = null;

    public interface AsyncCommendCallback {
        void failure();

        boolean success();
    }

    private final Context mContext;

    /** One helper per application (a new application, as in a new test, gets its own). */
    public static synchronized R2DatabaseHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new R2DatabaseHelper(application);
        }
        return sInstance;
    }

    private R2DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tblAQXHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, macAddress TEXT NOT NULL, "
                + "meatureDatetime INTEGER NOT NULL, pm25 REAL, pm100 REAL, co2 REAL, voc REAL, temperature REAL, "
                + "humidity REAL, battery REAL, UNIQUE (macAddress, meatureDatetime) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE tblKnowledgeCategory (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, items TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs the statement off the main thread, then calls success() or, when it failed, failure()
     * on the main thread.
     */
    public static void asyncSQLCommand(final Context context, final String sql, final AsyncCommendCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    getInstance(context).getWritableDatabase().execSQL(sql);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                if (callback == null) {
                    return;
                }
                if (done) {
                    callback.success();
                } else {
                    callback.failure();
                }
            }
        }.execute();
    }
}
