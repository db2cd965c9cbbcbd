/*
 * Updates the rating dialog as the stars change. Below one star, the rate button is disabled and
 * the message cleared. From one star up, the button is enabled and the message shows a verdict in
 * large, centered text with a new random opaque color on every change.
 */
package app.download;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drasavik.videocutter.R;

import java.util.Random;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

    final Button rateButton;
    final TextView rateText;

    public RatingChangeListener(Button rateButton, TextView rateText) {
        this.rateButton = rateButton;
        this.rateText = rateText;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

        if (rating < 1.0F) {
            this.rateButton.setEnabled(false);
            this.rateText.setText("");
        } else {

            this.rateButton.setEnabled(true);
            this.rateText.setGravity(Gravity.CENTER);
            this.rateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0F);

            Random rnd = new Random();
            int newColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
            this.rateText.setTextColor(newColor);

            // Each band covers ratings up to its bound. For example, 2.5 falls in the it_is_ok
            // band and 1.0 in the hate_it band; a value above 5 leaves the text unchanged.
            if (rating <= 1.0F) {
                this.rateText.setText(R.string.lib_rate_hate_it);
            } else if (rating <= 2.0F) {
                this.rateText.setText(R.string.lib_rate_dislike);
            } else if (rating <= 3.0F) {
                this.rateText.setText(R.string.lib_rate_it_is_ok);
            } else if (rating <= 4.0F) {
                this.rateText.setText(R.string.lib_rate_like_it);
            } else if (rating <= 5.0F) {
                this.rateText.setText(R.string.lib_rate_love_it);
            }
        }
    }

}
