/*
 * Builds the home screen's grid of social sites and its horizontal row of saved favorites. Sites
 * come from Analytics.instance.sites when already loaded; otherwise a bundled asset is shown first
 * and a network request through SitesCallback may replace it, and one success listener builds the
 * SocialAdapter and the grid in both cases. Favorites are read from favs.txt in the private
 * "Favorites" directory off the UI thread, seeded into CACHE and bound to a FavoriteAdapter, then
 * rewritten after each change. FavoriteReceiver is registered when the view is created and
 * unregistered when it is destroyed, and it edits favorites and favoritesView directly.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SiteData;
import com.drasavik.videocutter.SelfApplication;
import com.drasavik.videocutter.SettingsActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.download.AppServices;
import app.download.AppUtils;
import app.download.FavoritePage;
import app.download.FileUtils;
import app.download.TaskRegistry;
import app.download.TimeFormatter;
import app.download.core.DisplayUtils;

import bolts.Task;

import okhttp3.Call;
import okhttp3.Request;

import okio.Okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SitesFragment extends BaseFragment {

   /**
    * Shared with FavoriteAdapter and FavoriteReceiver, which read it through this field;
    * loadFavorites replaces the list object, so nothing should keep its own reference.
    */
   public List<FavoritePage> favorites = new ArrayList<>();
   /**
    * Null until the UI step of loadFavorites runs.
    */
   public RecyclerView favoritesView;
   /**
    * One receiver per fragment, registered in onViewCreated and unregistered in onDestroyView.
    */
   public BroadcastReceiver favoriteReceiver = new FavoriteReceiver(this);
   /**
    * Static url-to-FavoritePage map shared by all instances. It is seeded from saved favorites only
    * while empty, and add broadcasts look urls up here.
    */
   public static HashMap<String, FavoritePage> CACHE = new HashMap<>();

   /**
    * Reloads only the social sites, not the favorites.
    */
   public void refresh() { loadSocialSites(); }

   public void loadSocialSites() {
      final View rootView = getView();
      // Without a view there is no grid to fill, so nothing is loaded.
      if (rootView == null) {
         return;
      }
      List<SiteData> socialSites = null;
      final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.social_videos);
      // 10 dp converted to pixels, used by SocialAdapter as icon padding.
      final int padding = DisplayUtils.dpToPx(SelfApplication.instance, 10f);
      // Remote config flag that decides whether SocialAdapter shows the label on the instagram
      // tile.
      final boolean showInstagram = FirebaseRemoteConfig.getInstance().getBoolean("insta_ad");
      final SitesFragment fragment = this;
      final Analytics.SuccessListener listener = new Analytics.SuccessListener() {
         @Override public void onSuccess() {
            final Analytics analytics = Analytics.instance;
            // The listener can run after a network reply, so it checks that sites exist and the
            // activity is not finishing before touching the grid.
            if (analytics.sites != null && fragment.getActivity() != null
                && !fragment.getActivity().isFinishing()) {
               List<SiteData> socialSites = analytics.sites;

               // A new adapter is built over the list current at that moment, so a later network
               // list replaces the bundled one on screen.
               recyclerView.setAdapter(new SocialAdapter(fragment, socialSites, padding, showInstagram));

               final int orientation = fragment.getResources().getConfiguration().orientation;
               boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

               // Span count is 4 on small and normal screens; otherwise 5 in portrait
               // and 7 in landscape.
               final int spanCount = AppUtils.isScreenSizeAtMost(fragment.getResources(),
                   Configuration.SCREENLAYOUT_SIZE_NORMAL)
                   ? 4 : (isPortrait ? 5 : 7);
               final StaggeredGridLayoutManager layoutManager =
                   new StaggeredGridLayoutManager(spanCount, RecyclerView.VERTICAL);
               recyclerView.setLayoutManager(layoutManager);
            }
         }
      };
      // Loading is skipped when sites are already in memory, unless SettingsActivity.forceFirebase
      // is set; then the listener below runs at once with the existing list.
      boolean readFirebase = true;
      if (Analytics.instance.sites != null
          && !SettingsActivity.forceFirebase) {
         readFirebase = false;
      }
      if (readFirebase) {
         try {
            // Read errors are only printed; socialSites then stays null and the asset step is
            // skipped.
            InputStream asset =
                SelfApplication.instance.getAssets().open("socials.json");
            socialSites =
                FileUtils.readJsonList(SiteData.class, Okio.source(asset));
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
         // The asset list is copied into Analytics.instance.sites, which the listener reads, but
         // only when it parsed to a non-empty list. The help tile goes last, as for the network
         // list.
         if (TimeFormatter.isNotEmpty(socialSites)) {
            Analytics.instance.sites = new ArrayList<>();
            Analytics.instance.sites.addAll(socialSites);
            Analytics.instance.sites.add(SiteData.helpItem());
            // The listener is registered with Analytics only when the asset gave a non-empty list.
            Analytics.instance.addSuccessListener(listener);
         }
         // The list URL is a placeholder host; the system property "videocutter.sites.url" points
         // it elsewhere.
         final Request.Builder builder = new Request.Builder();
         builder.url(System.getProperty("videocutter.sites.url",
             "https://sites-config.example/socials.json"));
         builder.header("X-Firebase-ETag", "True");
         final Request request = builder.build();
         final Call call = AppServices.networkClient.newCall(request);
         // On a 2xx response, the callback replaces sites with the network list and runs the same
         // listener again; on a failure the bundled list stays.
         call.enqueue(new SitesCallback(Analytics.instance, null, listener));
      } else {
         if (listener != null) {
            listener.onSuccess();
         }
      }
   }

   public final void saveFavorites() {
      // Falls back to the files directory when getDir returns null, the same fallback
      // loadFavorites uses, so both read and write the same favs.txt.
      final File dir = SelfApplication.instance.getDir("Favorites", Context.MODE_PRIVATE);
      final File file = new File(
          dir == null ? SelfApplication.instance.getFilesDir() : dir,
          "favs.txt"
      );
      FileUtils.writeJsonList(FavoritePage.class, favorites, file);
   }

   public final void loadFavorites() {
      final View view = getView();
      if (view == null) {
         return;
      }
      final SitesFragment fragment = this;
      // The file is read on fixedExecutor. The view setup step is given the separate
      // UI_THREAD_EXECUTOR.
      Task.call(() -> {
         File dir = SelfApplication.instance.getDir("Favorites", Context.MODE_PRIVATE);
         if (dir == null) {
            dir = SelfApplication.instance.getFilesDir();
            // A null directory is reported to Crashlytics and the fallback directory is used.
            Crashlytics.logException(
                new IllegalStateException("getDir was null"));
         }
         final File favFile = new File(dir, "favs.txt");
         final List<FavoritePage> saved = FileUtils.readJsonListFile(FavoritePage.class, favFile);
         return saved;
      }, TaskRegistry.fixedExecutor, null).continueWith(task -> {
         // CACHE is seeded only while empty, so entries already cached by an earlier load are kept
         // and the file's entries are not merged in.
         if (fragment.CACHE.isEmpty() && TimeFormatter.isNotEmpty(task.getResult())) {
            for (FavoritePage favorite : task.getResult()) {
               fragment.CACHE.put(favorite.url, favorite);
            }
         }
         return task.getResult();
      }).continueWith(task -> {
         // A null read result becomes an empty list, so the adapter and receiver never see a null
         // favorites.
         fragment.favorites =
             task.getResult() != null ? task.getResult() : new ArrayList<FavoritePage>();
         fragment.favoritesView =
             (RecyclerView) view.findViewById(R.id.favorite_sites);
         fragment.favoritesView.setVisibility(fragment.favorites.isEmpty() ?
             View.GONE : View.VISIBLE);
         // Item width is 0.9 times fav_height in pixels, truncated; e.g. a 100 px dimension gives
         // 90.
         final double fav_row =
             SelfApplication.instance.getResources().getDimension(R.dimen.fav_height) * 0.9;
         final int itemWidth = (int) fav_row;
         fragment.favoritesView.setAdapter(
             new FavoriteAdapter(fragment, itemWidth));
         final LinearLayoutManager layoutManager =
             new LinearLayoutManager(fragment.getActivity(), LinearLayoutManager.HORIZONTAL,
                 false);
         fragment.favoritesView.setLayoutManager(layoutManager);
         return null;
      }, Task.UI_THREAD_EXECUTOR, null);
   }

   /**
    * Called with the adapter position of a tapped star; NO_POSITION is ignored.
    */
   public final void removeFavorite(int pos) {
      if (pos == RecyclerView.NO_POSITION) {
         return;
      }
      FavoritePage favorite = favorites.remove(pos);

      if (favorite != null) {
         if (!TextUtils.isEmpty(favorite.path)) {
            new File(favorite.path).delete();
         }
         // Dropping the CACHE entry means a later add broadcast for this url finds nothing until
         // the url is cached again.
         SitesFragment.CACHE.remove(favorite.url);
         saveFavorites();
         if (favorites.isEmpty()) {
            // The row is hidden when the last favorite goes.
            favoritesView.setVisibility(View.GONE);
         }
         // Notifies a single removed item so the row animates the removal instead of rebinding
         // everything.
         favoritesView.getAdapter().notifyItemRangeRemoved(pos, 1);
      }
   }

   /**
    * Views of one fav_item row, filled by FavoriteAdapter.
    */
   class Holder extends RecyclerView.ViewHolder {
      public ImageView thumbnail;
      public ImageView favIcon;
      public TextView title;
      public View favStar;

      public Holder(View itemView) {
         super(itemView);
         this.thumbnail = (ImageView) itemView.findViewById(R.id.image);
         this.title = (TextView) itemView.findViewById(R.id.title);
         this.favIcon = (ImageView) itemView.findViewById(R.id.fav_icon);
         this.favStar = itemView.findViewById(R.id.fav_star);
      }
   }

   /**
    * Views of one social_item tile; label is shown only for the instagram tile.
    */
   class SocialHolder extends RecyclerView.ViewHolder {
      public TextView label;
      public ImageView icon;

      public SocialHolder(View itemView) {
         super(itemView);
         this.label = (TextView) itemView.findViewById(R.id.ad_icon);
         this.icon = (ImageView) itemView.findViewById(R.id.icon_view);
      }
   }

   @Override public void onDestroyView() {
      destroyed = true;
      super.onDestroyView();
      // Unregistering here stops broadcasts from reaching favoritesView after the view is gone.
      LocalBroadcastManager.getInstance(SelfApplication.instance)
          .unregisterReceiver(favoriteReceiver);
   }

   public final void refreshAdapter(RecyclerView recyclerView) {
      // Safe to call before loadFavorites has set up the row; it then does nothing.
      if (recyclerView != null && recyclerView.getAdapter() != null) {
         recyclerView.getAdapter().notifyDataSetChanged();
      }
   }
   @Override public View onCreateView(
       LayoutInflater inflater, ViewGroup container,
       Bundle savedInstanceState) {
      return inflater.inflate(R.layout.empty_f, container, false);
   }

   @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      // Both loads need getView, which is available only from this point.
      this.loadSocialSites();
      this.loadFavorites();
      final IntentFilter intentFilter = new IntentFilter("favorite_action_re");
      intentFilter.addAction("favorite_action_add");
      LocalBroadcastManager.getInstance(SelfApplication.instance)
          .registerReceiver(favoriteReceiver, intentFilter);
   }
}
