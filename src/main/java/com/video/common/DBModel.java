/*
 * Holds one download task row and builds it from a new DownloadRequest (no id yet, state PENDING),
 * from a database Cursor, or from a LegacyEntry. The isFinished, isPending and isFailed checks
 * compare state with fixed strings, so a null state counts as none of them.
 */
package com.video.common;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.zalrelin.LegacyEntry;

import app.media.DownloadRequest;

public class DBModel {

    public int id;
    public String url;
    public final String parentUrl;
    public final String title;
    public String file;
    public long duration;
    public String videoData;
    public String params;
    public String state;

    public DBModel(DownloadRequest info) {
        url = info.url;
        parentUrl = info.parentUrl;
        title = info.title;
        duration = info.duration;
        // The trim range is stored only when both bounds exist, e.g. 5 and 20 become "5--20";
        // otherwise params is the empty string.
        if (info.trimStart != null && info.trimEnd != null) {
            params = String.format("%s--%s", info.trimStart, info.trimEnd);
        } else {
            params = "";
        }
        state = "PENDING";
        videoData = info.videoData;
    }

    public DBModel(Cursor cursor) {
        // id, duration and videoData use getColumnIndex, which gives -1 for a missing column,
        // while the helper below throws IllegalArgumentException instead.
        id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        url = getString(cursor, "url");
        // The database column "hostUrl" fills parentUrl.
        parentUrl = getString(cursor, "hostUrl");
        title = getString(cursor, "title");
        file = getString(cursor, "filePath");
        state = getString(cursor, "state");
        params = getString(cursor, "params");
        // duration is read as an int and widened, so stored values beyond int range are not kept.
        duration = cursor.getInt(cursor.getColumnIndex("duration"));
        videoData = cursor.getString(cursor.getColumnIndex("videoData"));

    }

    private String getString(Cursor c, String key) {
        return c.getString(c.getColumnIndexOrThrow(key));
    }


    public boolean isFinished() {
        return "FINISHED".equals(state);
    }
    public boolean isPending() { return "PENDING".equals(state); }
    public boolean isFailed() {
        return "FAILED".equals(state);
    }

    /**
     * id stays 0 here, as no row id comes with the entry.
     */
    public DBModel(LegacyEntry entry) {
        url = entry.url;
        title = entry.title;
        file = entry.file;
        parentUrl = entry.parentUrl;
        duration = entry.duration;
        videoData = entry.videoData;
        params = entry.params;
        state = entry.state;
    }
}
