/*
 * Holds a download record in an older form. from converts a list of them into DBModel rows,
 * returning null rather than an empty list when TimeFormatter.isNotEmpty rejects the input.
 */
package com.zalrelin;

import com.video.common.DBModel;

import app.download.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class LegacyEntry {

    public String title;
    public String url;
    public long duration;
    public String parentUrl;
    public String file;
    public String videoData;
    public String params;
    public String state;

    public static List<DBModel> from(List<LegacyEntry> entries) {
        if (TimeFormatter.isNotEmpty(entries)) {
            List<DBModel> list = new ArrayList<>();
            for (LegacyEntry entry : entries) {
                list.add(new DBModel(entry));
            }
            return list;
        }
        return null;
    }

}
