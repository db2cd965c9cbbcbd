/*
 * Stores download tasks in one "entry" table of "TaskManager.db" at schema version 1, created on
 * first open. toValues maps a DBModel onto every column except _id, which SQLite assigns on
 * insert. updateState writes any state string, while updateResult settles an entry as FINISHED
 * with its path, or as FAILED when the result is null.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.video.common.DBModel;

import java.io.File;

import util.StringUtils;

public class TaskDatabase extends SQLiteOpenHelper {
    public TaskDatabase(Context context) {
        super(context, "TaskManager.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY,title TEXT,hostUrl TEXT,filePath TEXT,url TEXT,params TEXT,state TEXT,duration INTEGER,videoData TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final ContentValues toValues(DBModel task) {
        ContentValues values = new ContentValues();
        values.put("title", task.title);
        values.put("url", task.url);
        values.put("hostUrl", task.parentUrl);
        values.put("filePath", task.file);
        values.put("params", task.params);
        values.put("state", task.state);
        values.put("duration", Long.valueOf(task.duration));
        values.put("videoData", task.videoData);
        return values;
    }

    public long insert(DBModel task) {
        SQLiteDatabase db = getWritableDatabase();
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert("entry", null, toValues(task));
    }

    public boolean deleteById(int id) {
        SQLiteDatabase db = getWritableDatabase();
        // True only when exactly one row was deleted; an unknown id returns false.
        return db.delete("entry", "_id=" + id, null) == 1;
    }

    public boolean updateState(long id, String state) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", state);
        return db.update("entry", values, StringUtils.concat("_id=", id), null) > 0;
    }

    public boolean updateResult(long id, String result) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        if (result == null) {
            values.put("state", "FAILED");
        } else {
            values.put("state", "FINISHED");
            values.put("filePath", result);
            // On success the title becomes the file's name, e.g. "/x/clip.mp4" gives "clip.mp4".
            values.put("title", new File(result).getName());
        }
        // True when at least one row changed; an unknown id returns false.
        return db.update("entry", values, StringUtils.concat("_id=", id), null) > 0;
    }

    public boolean hasEntries() {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "entry") > 0;
    }

    public DBModel getById(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("entry", null, StringUtils.concat("_id=", id), null, null, null, null);
        try {
            // The cursor is positioned before the count check; an id with no row yields null, and
            // the cursor is closed either way.
            cursor.moveToFirst();
            if (cursor.getCount() <= 0) {
                return null;
            }
            return new DBModel(cursor);
        } finally {
            cursor.close();
        }
    }
}
