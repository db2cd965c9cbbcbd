/*
 * Handles clicks on the activity's close button, which does one of two jobs. While the search
 * field is focused or starred is false, it hides itself, empties the search text and shows the
 * keyboard. Otherwise, when the web fragment is shown and has a view, it toggles the current page
 * URL as a favorite: a URL already in SitesFragment.CACHE is removed, with an analytics event and
 * a local broadcast, and any other URL is passed to fragment.addFavorite(). The button's selected
 * state then shows whether the page was just added.
 */
package app.media;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import app.download.AppUtils;

public class LinkClickListener implements View.OnClickListener {

  public final LinkActivity activity;

  public LinkClickListener(LinkActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    // The early return means the favorite toggle runs only when search is not focused and starred
    // is true.
    if (LinkActivity.isSearchFocused(activity) || !activity.starred) {
      LinkActivity.getCloseButton(activity).setVisibility(View.GONE);
      LinkActivity.getSearchText(activity).setText("");
      AppUtils.showKeyboard(LinkActivity.getSearchText(activity));
      return;
    }
    if (LinkActivity.isWebShown(activity) && activity.webFragment.getView() != null) {
      WebViewFragment fragment = activity.webFragment;
      boolean added = false;
      String url = fragment.webView.getUrl();
      // A null or empty URL skips both branches, so added stays false and the button is
      // deselected.
      if (!TextUtils.isEmpty(url)) {
        if (SitesFragment.CACHE.containsKey(url)) {
          SitesFragment.CACHE.remove(url);
          Analytics.instance.tracker.logEvent("favorite_remove", null);
          // Receivers registered for this action with LocalBroadcastManager get the removed URL
          // under the "fav_host_url" extra.
          Intent intent = new Intent("favorite_action_re");
          intent.putExtra("fav_host_url", url);
          LocalBroadcastManager.getInstance(SelfApplication.instance).sendBroadcast(intent);
        } else {
          fragment.addFavorite();
          added = true;
        }
      }
      // Only the addFavorite path sets added, so both a removal and an empty URL leave the button
      // unselected.
      if (added) {
        LinkActivity.getCloseButton(activity).setSelected(true);
        Toast.makeText(activity, R.string.fav_added, Toast.LENGTH_SHORT).show();
      } else {
        LinkActivity.getCloseButton(activity).setSelected(false);
      }
    }
  }
}
