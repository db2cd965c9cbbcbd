/*
 * Keeps the app's user settings in the default shared preferences of the application instance. A
 * few values (rating flags and counters, the migration flag and the save folder) are copied into
 * static fields by loadSettings, which must run before those fields are read; until then they hold
 * Java defaults. The show-once flags, the gallery sync flag and the local rating skip the cache
 * and go to the preferences on every call. Writes use apply, so they are queued and may not be on
 * disk when the method returns.
 */
package app.media;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.drasavik.videocutter.SelfApplication;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;


public class AppPrefs {

    /**
     * Cached by loadSettings; false when the key has never been written.
     */
    public static boolean forceRate;
	public static boolean forceRateOptout;
    public static String saveFolder;

    public static int rateX;
    public static int rateSequenceNum;
	public static boolean migrated;

    /**
     * Returns true until setTrimLimitDialogShown stores true under the same key, so the dialog
     * keeps showing until that call.
     */
    public static boolean shouldShowTrimLimitDialog() {
        return !PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
                .getBoolean("trim_limit_dialog_show", false);
    }

	/**
	 * Compares against the cached field, so a value equal to the cache writes nothing; before
	 * loadSettings the cache is false, so a false argument is dropped.
	 */
	public static void setForceRateOptout(boolean value) {
		if (value != forceRateOptout) {
			forceRateOptout = value;
			PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
					.edit().putBoolean("force_rate_optout", value).apply();
		}
	}


    public static boolean isGallerySyncEnabled() {
        return PreferenceManager
                .getDefaultSharedPreferences(SelfApplication.instance)
                .getBoolean("gallery_sync", true);
    }

    public static void setOnBottomViewGuideShown() {
        PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
                .edit().putBoolean("on_bottom_view_guide", true).apply();
    }

    public static void setOnBoardingShown() {
        PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
                .edit().putBoolean("on_boarding_shown", true).apply();
    }

    public static void setTrimLimitDialogShown() {
        PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
                .edit().putBoolean("trim_limit_dialog_show", true).apply();
    }

    public static boolean shouldShowOnBottomViewGuide() {
        return !PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
                .getBoolean("on_bottom_view_guide", false);
    }

    public static boolean shouldShowOnBoarding() {
        return !PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
                .getBoolean("on_boarding_shown", false);
    }

    public static boolean shouldShowIntro() { return shouldShowOnBoarding(); }

    public static void setIntroShown() { setOnBoardingShown(); }

    /**
     * Both conditions must hold: first the remote config flag, then the system downloads provider
     * package not being in any of the three disabled states; the default and enabled states pass.
     */
    public static boolean isDownloadManagerEnabled() {
        boolean enabled = FirebaseRemoteConfig.getInstance().getBoolean("download_manager");
        if (!enabled) {
            return false;
        }
        int httpCdmState = SelfApplication.instance.getPackageManager()
                .getApplicationEnabledSetting("com.android.providers.downloads");
        return httpCdmState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                httpCdmState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                httpCdmState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

	public static void setLocalRate(int stars) {
		PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
				.edit().putInt("local_rate", stars).apply();
	}


    public static void setGallerySync(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance)
                .edit()
                .putBoolean("gallery_sync", enabled)
                .apply();
    }

    /**
     * Defaults when a key is absent: rateX 6, rateSequenceNum 1, flags false, and the save folder
     * a Getto directory under external storage.
     */
    public static void loadSettings() {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(SelfApplication.instance);
        forceRate = preferences.getBoolean("force_rate", false);
		forceRateOptout = preferences.getBoolean("force_rate_optout", false);

        rateX = preferences.getInt("rate_x", 6);
        rateSequenceNum = preferences.getInt("rate_sequence_num", 1);

		migrated = preferences.getBoolean("migrated", false);

        saveFolder = preferences.getString("save_folder", Environment.getExternalStorageDirectory() + "/Getto");
    }

    public static void setSaveFolder(String folder) {
        // Empty or null folders and the already cached folder are ignored, so the preference is
        // written only on a real change; for example, passing the loaded default path again writes
        // nothing.
        if (!TextUtils.isEmpty(folder) && !folder.equals(AppPrefs.saveFolder)) {
            AppPrefs.saveFolder = folder;
            PreferenceManager.getDefaultSharedPreferences(SelfApplication.instance).edit().putString("save_folder", folder).apply();
        }
    }

}
