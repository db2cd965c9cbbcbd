/*
 * Builds and shows the app's modal dialogs: the restricted-link dialog with an optional related
 * search or archive fetch, the rating and feedback dialogs, and the trim tutorial. Firebase Remote
 * Config flags and AppPrefs, read when each dialog is built, decide which variant appears. The
 * restricted-link flow hands off to SearchClickListener, whose result path calls showRatingDialog
 * on the same Dialog and may follow it with showRatingFeedbackDialog, so these methods run in
 * sequence on one window. Clicks and analytics events go through small listener classes in this
 * package.
 */
package app.download;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.video.common.IndicatorView;
import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;

import app.media.Analytics;
import app.media.AppPrefs;
import app.media.ResultCallback;

import app.logging.ErrorLogger;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import util.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

public class DialogUtils {

    /**
     * Views are looked up after setContentView, and the dialog is shown before any listener is
     * attached, so every branch below only configures buttons on a dialog that is already visible.
     * msg becomes the search query, and callBack receives the items fetched in archive mode.
     */
    public static void showRestrictDialog(final LinkActivity activity, final String url,
                                          final String msg, final ResultCallback<List<DownloadItem>> callBack) {

        Analytics.instance.tracker.logEvent("show_restrict", null);

        final Dialog dialog = new Dialog(activity, R.style.AppTheme_Light_Dialog);
        // Touches outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.restrict_layout);

        final View searchLayout = dialog.findViewById(R.id.archive_search_p);
        final Button searchBtn = searchLayout.findViewById(R.id.archive_search);

        final View progressView = dialog.findViewById(R.id.archive_loading);
        final Button gotItBtn = dialog.findViewById(R.id.got_it);
        dialog.show();

        final boolean disable = FirebaseRemoteConfig.getInstance().getBoolean("disable_for_all");

        // Archive processing needs the user to have opted out of forced rating and disable_for_all
        // to be false. showSuggestion is also true when show_sug alone is set, and the
        // non-short-circuit | always performs the remote lookup.
        final boolean processArchive = AppPrefs.forceRateOptout && !disable;
        final boolean showSuggestion =
                processArchive | FirebaseRemoteConfig.getInstance().getBoolean("show_sug") ;

        final Intent searchIntent = new Intent("odno_native_search");

        if (showSuggestion) {

            final String searchPattern = "^(https://)?(.*\\.)?youtu(\\.be|be)\\.com/watch\\?";

            if (Pattern.compile(searchPattern).matcher(url).find()) {

                final boolean archiveMode = processArchive | FirebaseRemoteConfig.getInstance().getBoolean("process_archive");
                // A null msg gives an empty query. Otherwise the trailing site name in the pattern
                // is removed together with the non-word characters before it, so "Funny cats - "
                // plus that name becomes "Funny cats".
                final String query = null != msg ? msg.replaceFirst("[^\\w]*YouTube$", "") : "";

                // Non-archive mode: got-it is shown and closes the dialog, and the search button
                // loses its icons and sends the related-video search through SearchClickListener.
                if (!archiveMode) {

                    gotItBtn.setVisibility(View.VISIBLE);
                    searchBtn.setText(activity.getString(R.string.search_related_videos));
                    searchBtn.setCompoundDrawables(null, null, null, null);
                    gotItBtn.setOnClickListener(v -> {
                        dialog.cancel();
                        Analytics.instance.tracker.logEvent("y_got_it", null);
                    });
                } else {
                    // Archive mode: got-it itself becomes the related-search button, while the
                    // search button starts the archive fetch.
                    gotItBtn.setText(activity.getString(R.string.search_related_videos));
                    gotItBtn.setOnClickListener(new RelatedSearchClickListener(searchIntent, query, dialog));
                }

                // The search row is made visible only on this watch-URL path.
                searchLayout.setVisibility(View.VISIBLE);

                searchBtn.setOnClickListener(
                        new SearchClickListener(archiveMode, searchIntent, query, dialog,
                                progressView, activity, url, callBack));
            } else {
                // Not a watch URL: got-it only closes the dialog, as when suggestions are off.
                gotItBtn.setOnClickListener((v) -> {
                    dialog.cancel();
                    Analytics.instance.tracker.logEvent("y_got_it", null);
                });
            }
        } else {

            // Suggestions off: got-it only cancels the dialog and logs the event.
            gotItBtn.setOnClickListener((v) -> {
                dialog.cancel();
                Analytics.instance.tracker.logEvent("y_got_it", null);
            });

        }
    }


    /**
     * star and the typed text, joined by a space, form the logged event value. The cancel button
     * is handled by FeedbackCancelListener with onCancel.
     */
    public static void showRatingFeedbackDialog(int theme, final String star,
                                         Context context, final Runnable onCancel, final Runnable onSubmit) {

        final Dialog dialog = new Dialog(context, theme);
        dialog.setContentView(R.layout.feedback);

        View cancelButton = dialog.findViewById(R.id.cancel);
        View submitButton = dialog.findViewById(R.id.submit);

        cancelButton.setOnClickListener(new FeedbackCancelListener(dialog, onCancel));

        submitButton.setOnClickListener(v -> {

            EditText editText = dialog.findViewById(R.id.feedback);
            CharSequence feedback = editText.getText();

            // Empty feedback keeps the dialog open and brings up the keyboard on the field instead
            // of submitting. onSubmit runs only after dismissal and may be null.
            if (TextUtils.isEmpty(feedback)) {
                AppUtils.showKeyboard(editText);
            } else {

                Analytics.logEvent("user_rate_feedback",
                        StringUtils.builder(star, " ").append(feedback.toString()).toString());
                dialog.dismiss();
                if (null != onSubmit) {
                    onSubmit.run();
                }
            }
        });

        dialog.show();
    }

    /**
     * Reuses the caller's dialog by replacing its content view. Rate-us starts disabled until
     * RatingChangeListener sees at least one star, and that listener later replaces the message
     * set here.
     */
    @SuppressLint("SetTextI18n")
    public static void showRatingDialog(Activity activity, Dialog dialog,
                                 View.OnClickListener onRatingClick, Runnable onRateLater) {

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.user_rating);
        final TextView rateText = dialog.findViewById(R.id.rate_msg);
        RatingBar ratingBar = dialog.findViewById(R.id.rate_stars);
        Button rateLater = dialog.findViewById(R.id.rate_later);
        Button rateUs = dialog.findViewById(R.id.rate_us);
        rateUs.setEnabled(false);

        ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(rateUs, rateText));

        // force_message_b chooses which of two message strings follows the premium text.
        final String rateMsgForcePlay = activity.getResources()
                .getString(FirebaseRemoteConfig.getInstance().getBoolean("force_message_b")
                        ? R.string.rate_dialog_force_B : R.string.rate_dialog_force);

        final String premiumSuggest = activity.getResources()
                .getString(R.string.premium_feature);

        final SpannableString sp = new SpannableString(StringUtils.join(premiumSuggest, "\n\n" ,rateMsgForcePlay));

        // Bold starts past the premium text and the two separator characters and runs to the end,
        // so only the rating message is bold.
        sp.setSpan(new StyleSpan(Typeface.BOLD), premiumSuggest.length() + 2,
                sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        rateText.setText(sp);

        rateUs.setOnClickListener(onRatingClick);
        rateLater.setOnClickListener(new RunnableClickListener(onRateLater));
    }

    /**
     * Shows the trim tutorial on a transparent window; dismissListener is passed to
     * DialogDismissClickListener on the got-it button.
     */
    public static void showTrimHelperDialog(Context context,
                                            DialogInterface.OnDismissListener dismissListener) {

        Dialog dialog = new Dialog(context, R.style.AppTheme_Light_Dialog);

        // getWindow() can return null, so the background is cleared only when a window exists.
        if (null != dialog.getWindow()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.trim_helper);
        dialog.show();

        try {
            View view = dialog.findViewById(R.id.rocket);
            // Rocks the rocket view between -4 and 4 degrees. Each pass takes 200 ms, and REVERSE
            // with 100 repeats gives 101 passes, about 20.2 seconds in all.
            ValueAnimator animator = ValueAnimator.ofFloat(-4, 4);
            animator.addUpdateListener((animation) -> {
                float rotation = (Float) animation.getAnimatedValue();
                view.setRotation(rotation);
            });

            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(100);
            animator.setDuration(200);
            animator.start();

            IndicatorView tutorial = dialog.findViewById(R.id.tutorial_trim);
            tutorial.setCircleSizeDp(8);
            // The indicator animation starts one second after the dialog is shown.
            tutorial.postDelayed(tutorial::startAnimation, 1000);

            View btn = dialog.findViewById(R.id.got_it);
            btn.setOnClickListener(new DialogDismissClickListener(dialog, dismissListener));
        } catch (Exception e) {
            ErrorLogger.log(e);
            Analytics.logEvent("exception_report",
                    !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "trim_helper");
            dialog.cancel();
        }
    }
}
