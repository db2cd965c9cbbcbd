/*
 * Keeps SitesFragment's favorites list, its row and the saved file in step with local broadcasts
 * carrying a "fav_host_url" extra. The remove action drops the first favorite with that url,
 * deletes its thumbnail file, refreshes the row, hides it when empty and saves. The add action
 * takes the page from SitesFragment.CACHE, puts it first, shows the row, refreshes and saves.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import app.download.FavoritePage;

import java.io.File;

public class FavoriteReceiver extends BroadcastReceiver {

   public final SitesFragment fragment;
   public FavoriteReceiver(SitesFragment fragment) {
      this.fragment = fragment;
   }

   @Override public void onReceive(Context context, Intent intent) {
     String url = intent.getStringExtra("fav_host_url");
     // Without a url, both actions are ignored.
     if (TextUtils.isEmpty(url)) {
        return;
     }
     if ("favorite_action_re".equals(intent.getAction())) {
        // Linear search for the first matching url; with no match i ends equal to the size, e.g. 3
        // favorites and no match leaves i at 3 and nothing is removed.
        int i = 0;
        for (; i < fragment.favorites.size(); i++) {
           if (fragment.favorites.get(i).url.equals(url)) {
              break;
           }
        }
        if (i < fragment.favorites.size()) {
           //try to remove favorite
           FavoritePage favorite = fragment.favorites.remove(i);
           if (favorite != null) {
              if (!TextUtils.isEmpty(favorite.path)) {
                 new File(favorite.path).delete();
              }
              // The adapter reads the list directly, so a full data-set refresh is needed after
              // the removal.
              fragment.refreshAdapter(fragment.favoritesView);
              if (fragment.favorites.isEmpty()) {
                 fragment.favoritesView.setVisibility(View.GONE);
              }
              // The whole list is written back after each change, so the saved file mirrors
              // memory.
              fragment.saveFavorites();
           }
        }
     } else if ("favorite_action_add".equals(intent.getAction())) {
        // Only urls already present in CACHE can be added; an unknown url ends the broadcast here.
        FavoritePage fav = SitesFragment.CACHE.get(url);
        if (fav == null) {
           return;
        }
        // Index 0 shows the newest favorite first; nothing checks for an existing entry, so a
        // repeated add inserts the url again.
        fragment.favorites.add(0, fav);
        fragment.favoritesView.setVisibility(View.VISIBLE);
        fragment.refreshAdapter(fragment.favoritesView);
        fragment.saveFavorites();
     }
   }
}
