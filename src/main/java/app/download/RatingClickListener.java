/*
 * Handles the submit button of a star-rating dialog. With no stars selected it does nothing;
 * otherwise it closes the dialog. Below five stars it opens a feedback dialog, and five stars opts
 * the user out of further prompts and opens the store.
 */
package app.download;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import app.media.AppPrefs;

import com.drasavik.videocutter.R;

import util.StringUtils;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public final class RatingClickListener implements View.OnClickListener {
    public final MaterialRatingBar ratingBar;
    public final Dialog dialog;
    public final Activity activity;

    public RatingClickListener(MaterialRatingBar ratingBar, Dialog dialog, Activity activity) {
        this.ratingBar = ratingBar;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The rating is truncated to an int, so 4.5 counts as 4, and anything below 1 leaves the
        // dialog open.
        int rating = (int) this.ratingBar.getRating();
        if (rating < 1) {
            return;
        }
        dialog.dismiss();
        if (rating < 5) {
            // The local rating and opt-out are saved only when DialogUtils runs the given lambda,
            // not when this dialog closes.
            DialogUtils.showRatingFeedbackDialog(R.style.RateDialogStyle, StringUtils.concat("_", rating), this.activity, null,
                    () -> {
                        AppPrefs.setLocalRate(rating);
                        AppRatingState.setOptedOut(activity, true);
                    });
        } else {
            AppRatingState.setOptedOut(activity, true);
            AppUtils.openStore(activity);
        }
        // onRate fires in both branches right after the dismiss.
        AppRatingState.Callback callback = AppRatingState.callback;
        if (callback != null) callback.onRate();
    }
}
