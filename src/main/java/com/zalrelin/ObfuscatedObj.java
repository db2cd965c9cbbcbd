package com.zalrelin;

import com.video.common.DBModel;

import app.download.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class ObfuscatedObj {

    public String title;
    public String url;
    public long duration;
    public String parentUrl;
    public String file;
    public String videoData;
    public String params;
    public String state;

    /**
     * Returns null rather than an empty list when there are no entries; converted models keep id
     * 0.
     */
    public static List<DBModel> from(List<ObfuscatedObj> objs) {
        if (TimeFormatter.isNotEmpty(objs)) {
            List<DBModel> list = new ArrayList<>();
            for (ObfuscatedObj obj : objs) {
                list.add(new DBModel(obj));
            }
            return list;
        }
        return null;
    }

}
