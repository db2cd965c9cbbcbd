/*
 * Keeps the rate prompt's state in one private SharedPreferences file and mirrors it in static
 * fields. trackLaunch counts each launch and loads all four stored values. setOptedOut,
 * onRatingDismissed and onRatingFinished each write a value and update its static copy at once.
 * showRateDialog builds the dialog and records it in activeDialog. Until trackLaunch has run in a
 * process, the statics keep their defaults: epoch dates, a zero count and no opt-out.
 */
package app.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import com.drasavik.videocutter.R;

import java.lang.ref.WeakReference;
import java.util.Date;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Rate-prompt state kept in SharedPreferences (first launch, launch count, last "later", opt-out)
 * and the rate dialog. The statics mirror the stored values after trackLaunch.
 */
public class AppRatingState {
    /**
     * Stored values are found under this file name and these keys, so renaming any of them leaves
     * the values already saved unread.
     */
    private static final String PREFS = "app_rating_state";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_LAST_PROMPT = "last_prompt";
    private static final String KEY_OPTED_OUT = "opted_out";

    /** Set by the application at start. */
    public static Config rateConfig = new Config(7, 10);
    public static Callback callback;

    /**
     * Only this class's methods keep these in step with the file; assigning them directly changes
     * nothing on disk.
     */
    public static boolean optedOut;
    public static int launchCount;
    public static Date firstLaunch = new Date(0);
    public static Date lastPrompt = new Date(0);

    /** The rate dialog on screen, if any. */
    public static WeakReference<Dialog> activeDialog = new WeakReference<>(null);

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Counts this launch (the first one also stores the first-launch date) and loads the state. */
    public static void trackLaunch(Context context) {
        SharedPreferences pref = prefs(context);
        SharedPreferences.Editor editor = pref.edit();
        // A stored 0, which is also the default for a missing key, means no first-launch date yet.
        // After onRatingDismissed removes the key, the next launch stores a fresh date.
        if (pref.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        // Example: a stored count of 4 becomes 5. A missing key counts from 0, so the first launch
        // stores 1.
        editor.putInt(KEY_LAUNCH_COUNT, pref.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        editor.apply();

        // apply updates the in-memory preferences at once, so these reads see the values just
        // written even though the disk write is asynchronous.
        firstLaunch = new Date(pref.getLong(KEY_FIRST_LAUNCH, 0));
        launchCount = pref.getInt(KEY_LAUNCH_COUNT, 0);
        lastPrompt = new Date(pref.getLong(KEY_LAST_PROMPT, 0));
        optedOut = pref.getBoolean(KEY_OPTED_OUT, false);
    }

    /** Rate dialog: the stars' button goes to RatingClickListener, "later" and back cancel it. */
    public static void showRateDialog(CharSequence message, Activity activity, int theme,
                                      DialogInterface.OnDismissListener onDismiss) {
        final Dialog dialog = new Dialog(activity, theme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.user_rating);
        TextView rateText = dialog.findViewById(R.id.rate_msg);
        MaterialRatingBar ratingBar = dialog.findViewById(R.id.rate_stars);
        Button rateLater = dialog.findViewById(R.id.rate_later);
        Button rateUs = dialog.findViewById(R.id.rate_us);
        rateText.setText(message);
        // Disabled here; the rating change listener is handed this button.
        rateUs.setEnabled(false);
        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(rateUs, rateText));
        rateUs.setOnClickListener(new RatingClickListener(ratingBar, dialog, activity));
        rateLater.setOnClickListener(new CancelClickListener(dialog));
        dialog.setOnCancelListener(new CancelListener(activity));
        dialog.setOnDismissListener(new DismissListenerWrapper(onDismiss));
        // Being weak, the reference lets the dialog and its activity be collected while this
        // static still points at it.
        activeDialog = new WeakReference<>(dialog);
        dialog.show();
    }

    public static void setOptedOut(Context context, boolean optOut) {
        prefs(context).edit().putBoolean(KEY_OPTED_OUT, optOut).apply();
        optedOut = optOut;
    }

    /** "Later": the launch count and first-launch date start over. */
    public static void onRatingDismissed(Context context) {
        // Only the two counter keys are removed; the opt-out and last-prompt values stay. The
        // static firstLaunch becomes now while the key is missing, so the next trackLaunch stores
        // its own time.
        prefs(context).edit().remove(KEY_FIRST_LAUNCH).remove(KEY_LAUNCH_COUNT).apply();
        launchCount = 0;
        firstLaunch = new Date();
    }

    /** Records when the prompt was put off. */
    public static void onRatingFinished(Context context) {
        // One timestamp serves both the file and the static, so the two agree.
        long now = System.currentTimeMillis();
        prefs(context).edit().putLong(KEY_LAST_PROMPT, now).apply();
        lastPrompt = new Date(now);
    }

    public static class Config {
        public final int intervalDays;
        public final int minLaunches;

        public Config(int intervalDays, int minLaunches) {
            this.intervalDays = intervalDays;
            this.minLaunches = minLaunches;
        }
    }

    public interface Callback {
        void onRate();

        void onRateLater();
    }
}
