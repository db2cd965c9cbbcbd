package app.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drasavik.videocutter.SiteData;
import com.drasavik.videocutter.SelfApplication;
import com.drasavik.videocutter.VideoData;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.download.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Process-wide event log over Firebase Analytics, plus the social site list shown on the home
 * screen and the listeners that render it. Listeners always run on the main thread.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static Analytics instance;

    public final FirebaseAnalytics firebaseAnalytics;
    public final Tracker tracker;

    /** Site list for the home grid: the bundled list first, then the network list. */
    public List<SiteData> sites;
    /** Home videos and content; nothing fills them in this app (VideoData.fromREST has no source). */
    public List<VideoData> videos;
    public List<VideoData> homeContent;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Analytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
        this.tracker = new Tracker(firebaseAnalytics);
    }

    public static void init() {
        if (instance == null) {
            instance = new Analytics(FirebaseAnalytics.getInstance(SelfApplication.instance));
        }
    }

    /** Logs {@code name} with one "value" parameter (omitted when null). */
    public static void logEvent(String name, String value) {
        Bundle params = null;
        if (value != null) {
            params = new Bundle();
            params.putString("value", value);
        }
        instance.firebaseAnalytics.logEvent(name, params);
    }

    public static void logEvent(String name, int value) {
        Bundle params = new Bundle();
        params.putInt("value", value);
        instance.firebaseAnalytics.logEvent(name, params);
    }

    public static void log(String name, String value) {
        logEvent(name, value);
    }

    public static void log(String name, int value) {
        logEvent(name, value);
    }

    /** Reports an unusual input: an event plus a log line. */
    public static void report(String name, String value) {
        Log.w(TAG, name + ": " + value);
        logEvent(name, value);
    }

    public static void logError(Exception e) {
        Crashlytics.logException(e);
    }

    /** Runs the listener on the main thread once the site list is there. */
    public void addSuccessListener(SuccessListener listener) {
        if (sites != null) {
            notifySuccess(listener);
        }
    }

    public void notifySuccess(final SuccessListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(listener::onSuccess);
    }

    public void notifyFailure(final FailureListener listener, final Exception error) {
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> listener.onFailure(error));
    }

    /** Reads the response body as a JSON array of {@code type}; an unreadable body gives an empty list. */
    public <T> Collection<T> parseSites(Response response, Class<T> type) {
        List<T> result = new ArrayList<>();
        try (ResponseBody body = response.body()) {
            List<T> parsed = FileUtils.readJsonList(type, body.source());
            if (parsed != null) {
                for (T item : parsed) {
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "site list not parsed", e);
        }
        return result;
    }

    /** Event sink the callers reach as {@code Analytics.instance.tracker}. */
    public static class Tracker {
        private final FirebaseAnalytics analytics;

        Tracker(FirebaseAnalytics analytics) {
            this.analytics = analytics;
        }

        public void logEvent(String name, Bundle params) {
            analytics.logEvent(name, params);
        }

        public void track(String name, Bundle params) {
            analytics.logEvent(name, params);
        }
    }

    public interface SuccessListener {
        void onSuccess();
    }

    public interface FailureListener {
        void onFailure(Exception e);
    }
}
