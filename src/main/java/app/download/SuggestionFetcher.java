/*
 * Fetches search suggestions for typed text on a background HandlerThread and delivers them to a
 * callback on the main thread. requestSuggestions drops any queued request and queues the new
 * query 100 ms later, so quick typing leads to one fetch for the latest text. handleMessage runs
 * on the worker, calls fetchSuggestions and posts results that pass TimeFormatter.isNotEmpty.
 * Otherwise, and after an IOException, no callback happens.
 */
package app.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.crashlytics.android.Crashlytics;
import com.squareup.moshi.JsonReader;

import okio.BufferedSource;
import okio.Okio;

import org.jsoup.Connection;
import org.jsoup.helper.HttpConnection;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SuggestionFetcher implements Handler.Callback {
    public final SuggestionCallback callback;

    public Handler mainHandler;
    public Handler workerHandler;

    public final HandlerThread thread;

    public SuggestionFetcher(SuggestionCallback callback) {
        this.callback = callback;

        this.mainHandler = new Handler(Looper.getMainLooper());
        this.thread = new HandlerThread("suggestion-getter");
        this.thread.start();

        // Passing this as the callback routes the worker looper's messages to handleMessage.
        this.workerHandler = new Handler(thread.getLooper(), this);
    }

    public void requestSuggestions(final String query) {
        // Returns before clearing the queue, so typing a URL does not cancel a query queued just
        // before it.
        if(TextUtils.isEmpty(query) || URLUtil.isNetworkUrl(query)){
            return;
        }

        // A null token removes every pending message and callback.
        workerHandler.removeCallbacksAndMessages(null);
        workerHandler.sendMessageDelayed(workerHandler.obtainMessage(1, query),100);
    }

    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                final String query = (String) message.obj;
                final List<Suggestion> finalResults = new ArrayList<>();
                try {
                    List<Suggestion> results = fetchSuggestions(query);
                    if (TimeFormatter.isNotEmpty(results)) {
                        finalResults.addAll(results);
                        // Runs on the main thread and carries the query that produced the list.
                        mainHandler.post(() -> callback.onSuggestionsReady(finalResults, query));
                    }
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    Log.e("error", String.valueOf(e.getMessage()));
                }
        }
        return false;
    }

    public final List<Suggestion> fetchSuggestions(String query) throws IOException {
        int i = 0;
        // Appends "&q=" and the URL-encoded query to the base URL, so "cat videos" becomes
        // q=cat+videos.
        String url = String.format(Locale.US,
                "%s&q=%s",
                new Object[]{
                        // videocutter.suggest.url points the service at another server (tests).
                        System.getProperty("videocutter.suggest.url", "https://suggestqueries.google.com/complete/search?output=toolbar&oe=latin1&client=firefox"),
                        URLEncoder.encode(query, "utf-8")
                });
        Connection con = HttpConnection.connect(url);
        // Under Jsoup defaults, an error status makes execute throw HttpStatusException, which is
        // an IOException.
        Connection.Response res = con.execute();
        int statusCode = res.statusCode();
        if (statusCode >= 200 && statusCode < 300) {
            // bodyStream() checks that the response was executed and not read before.
            BufferedSource bufferedSource = Okio.buffer(Okio.source(res.bodyStream()));
            // readJsonValue turns arrays into Lists and strings into Strings. For a body like
            // ["cat",["cat videos","cat food"]] the second element is taken.
            Object data = JsonReader.of(bufferedSource).readJsonValue();
            bufferedSource.close();
            List<?> parent = null;
            // the first nested list in the response holds the suggestions
            if (data instanceof List) {
                Iterator it = ((List) data).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object obj = it.next();
                    if (obj instanceof List) {
                        parent = (List) obj;
                        break;
                    }
                }
            }
            if (parent != null) {
                List resultsList = parent;
                // Keeps at most 4 suggestions, so a list of 10 yields its first 4.
                if (resultsList.size() > 4) {
                    resultsList = resultsList.subList(0, 4);
                }
                List<Suggestion> results = new ArrayList(resultsList.size());
                while (i < resultsList.size()) {
                    // Each element is cast to String; a non-string element throws
                    // ClassCastException.
                    String item = (String) resultsList.get(i);
                    Suggestion googleResult = new Suggestion();
                    googleResult.query = item;
                    googleResult.type = "google";
                    // The search URL is a web search for the suggestion itself, encoded the same
                    // way.
                    googleResult.searchUrl = "https://www.google.com/search?client=lightning&ie=UTF-8&oe=UTF-8&q=" + URLEncoder.encode(item, "utf-8");
                    results.add(googleResult);
                    i++;
                }
                return results;
            }
            // Returns null when no nested list is found, and below for a non-2xx status.
            return null;
        }
        return null;
    }

    public interface SuggestionCallback {
        void onSuggestionsReady(List<Suggestion> suggestions, String query);
    }
}
