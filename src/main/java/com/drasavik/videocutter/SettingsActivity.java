/*
 * Mirrors three boolean preferences from the default SharedPreferences into static flags, so other
 * code can read them directly. loadPreferences fills the flags at app startup. This activity also
 * shows the preference screen, applies stored values again when created, and applies each change
 * while it sits between onResume and onPause.
 */
package com.drasavik.videocutter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Map;

public class SettingsActivity extends PreferenceActivity {
    public static boolean showYoutube;
    public static boolean forceFirebase;
    public static boolean helpButton;
    public SharedPreferences preferences;
    // Held in a field so the same listener is unregistered and stays strongly referenced
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::onPreferenceChanged;

    /**
     * SelfApplication.instance must already be set. Only keys present in the store are applied, so
     * a flag whose key was never written keeps its default of false.
     */
    public static void loadPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance);
        Map<String, ?> keys = sharedPreferences.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            applyPreference(sharedPreferences, entry.getKey());
        }
    }

    /**
     * Keys other than these three are ignored. A stored value that is not a boolean makes
     * getBoolean throw ClassCastException.
     */
    public static void applyPreference(SharedPreferences sharedPreferences, String key) {
        if ("show_youtube".equals(key)) {
            showYoutube = sharedPreferences.getBoolean(key, false);
        } else if ("force_firebase".equals(key)) {
            forceFirebase = sharedPreferences.getBoolean(key, false);
        } else if ("help_button".equals(key)) {
            helpButton = sharedPreferences.getBoolean(key, false);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
        // Assigned here because onResume and onPause use this same object to register and
        // unregister the listener.
        preferences = PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance);
        Map<String, ?> keys = preferences.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            applyPreference(preferences, entry.getKey());
        }
    }

    public void onPause() {
        super.onPause();
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    public void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    public final void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        applyPreference(sharedPreferences, key);
    }

    public static class MyPreferenceFragment extends PreferenceFragment {
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.fragment_preference);
            // The "username" entry in fragment_preference must be an EditTextPreference for this
            // cast. Its summary is set once, to the stored text, when the fragment is created.
            EditTextPreference editTextPreference = (EditTextPreference) findPreference("username");
            editTextPreference.setSummary(editTextPreference.getText());
        }
    }
}
