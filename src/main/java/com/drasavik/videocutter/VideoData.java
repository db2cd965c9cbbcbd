/*
 * Video entry read from a JSON object whose fields are nested as {"stringValue": ...}.
 */
package com.drasavik.videocutter;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoData {
    public String title;
    public String source;
    public String parent;
    public String thumb;

    public static VideoData fromREST(JSONObject object) throws JSONException {
        VideoData videoData = new VideoData();
        String source = "";
        // A missing field becomes an empty string, and parent copies source.
        if (object.has("url")) {
            // A present "url" that is not an object with a string stringValue makes this throw
            // JSONException.
            source = object.getJSONObject("url").getString("stringValue");
        }
        videoData.source = source;
        videoData.parent = source;
        videoData.title = object.has("title") ? object.getJSONObject("title").getString("stringValue")
                : "";
        videoData.thumb = object.has("thumb") ? object.getJSONObject("thumb").getString("stringValue")
                : "";
        return videoData;
    }
}
