// Stand-in for android-youtubeExtractor's YouTubeExtractor (not served): an AsyncTask that fetches
// the page at the URL given to execute(url) and reads the streams from it. A stream is a flat JSON
// object (no braces inside it) anywhere in the page, e.g. in a script, with a numeric "itag" and a
// string "url" field: {"itag":22,"url":"https://host/video.mp4"} (other fields are allowed and
// ignored; JSON escapes such as \u0026 in the url are decoded). The result is a SparseArray of
// YtFile keyed by itag, empty when the page holds no streams or cannot be fetched; onPostExecute
// hands it to onExtractionComplete.
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    private static final String TAG = "YouTubeExtractor";
    private static final Pattern FLAT_OBJECT = Pattern.compile("\\{[^{}]*\\}");

    private VideoMeta videoMeta;

    public YouTubeExtractor(Context context) {
    }

    @Override
    protected SparseArray<YtFile> doInBackground(String... params) {
        SparseArray<YtFile> ytFiles = new SparseArray<>();
        videoMeta = new VideoMeta();
        if (params == null || params.length == 0 || params[0] == null) {
            return ytFiles;
        }
        String page;
        try {
            page = fetch(params[0]);
        } catch (IOException e) {
            Log.w(TAG, "cannot fetch " + params[0], e);
            return ytFiles;
        }
        Matcher object = FLAT_OBJECT.matcher(page);
        while (object.find()) {
            String text = object.group();
            if (!text.contains("\"itag\"") || !text.contains("\"url\"")) {
                continue;
            }
            try {
                JSONObject stream = new JSONObject(text);
                int itag = stream.optInt("itag", -1);
                String url = stream.optString("url", "");
                if (itag >= 0 && !url.isEmpty()) {
                    ytFiles.put(itag, new YtFile(url));
                }
            } catch (JSONException e) {
                // Not a JSON object: not a stream.
            }
        }
        return ytFiles;
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, videoMeta);
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
