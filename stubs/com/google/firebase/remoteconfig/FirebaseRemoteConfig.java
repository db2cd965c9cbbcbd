// Stand-in for Firebase Remote Config (not served): fetchAndActivate() reads key -> value pairs
// from a local JSON file, a flat object such as {"show_similar": true, "migrate_url": "https://...",
// "rate_wait": 3}, whose path is the System property "videocutter.remote_config", and activates
// them. With no setting or no file nothing is activated and every key keeps Firebase's default
// (false, "", 0L). No value is invented. Values are kept as strings and converted by the getters
// the way Firebase converts them.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public final class FirebaseRemoteConfig {
    /** Setting naming the JSON file that fetchAndActivate() reads. */
    public static final String CONFIG_FILE_PROPERTY = "videocutter.remote_config";

    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_VALUE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> activated = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads the file named by the setting and activates its values. The task's result is true when
     * values were activated, false when there is no file; it fails when the file cannot be read or
     * is not a JSON object (the active values then stay as they were).
     */
    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            Log.i(TAG, "no remote config file (" + CONFIG_FILE_PROPERTY + "=" + path + "); defaults stay");
            return Tasks.forResult(false);
        }
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    values.put(key, String.valueOf(json.get(key)));
                }
            }
            activated = Collections.unmodifiableMap(values);
            Log.i(TAG, "activated " + values.size() + " values from " + path);
            return Tasks.forResult(true);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read remote config file " + path, e);
            return Tasks.forException(e);
        }
    }

    /** "1", "true", "t", "yes", "y", "on" (any case) are true; anything else, or no value, is false. */
    public boolean getBoolean(String key) {
        String value = activated.get(key);
        if (value == null) {
            return false;
        }
        if (TRUE_VALUE.matcher(value).matches()) {
            return true;
        }
        if (!FALSE_VALUE.matcher(value).matches()) {
            Log.w(TAG, "value \"" + value + "\" of " + key + " is not a boolean; using false");
        }
        return false;
    }

    public String getString(String key) {
        String value = activated.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        String value = activated.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "value \"" + value + "\" of " + key + " is not a long; using 0");
            return 0L;
        }
    }
}
