/*
 * Sends an analytics event each time the user chooses to rate the app now or later.
 */
package app.media;

import com.drasavik.videocutter.SelfApplication;

import app.download.AppRatingState;

public class RateCallback implements AppRatingState.Callback {

  public RateCallback(SelfApplication instance) {
  }

  @Override
  public void onRateLater() {
    Analytics.instance.tracker.track("app_rate_later", null);
  }

  @Override
  public void onRate() {
    Analytics.instance.tracker.track("app_rate", null);
  }
}
