/*
 * Feeds the horizontal favorites row of SitesFragment, reading the fragment's favorites list
 * directly on every call, so the fragment must notify this adapter whenever that list changes or
 * is replaced. Tapping an item passes its url to the fragment's DownloadCallbacks, and tapping the
 * star asks the fragment to remove that position. Binding loads a thumbnail and a small icon from
 * local files with Picasso, or shows a flat color when a path is empty.
 */
package app.media;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.videocutter.R;

import app.download.AppUtils;
import app.download.FavoritePage;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class FavoriteAdapter extends RecyclerView.Adapter<SitesFragment.Holder> {

   /**
    * Pixel width forced onto each new item view; SitesFragment passes 0.9 times the fav_height
    * dimension, truncated to an int.
    */
   public final int itemWidth;
   public final SitesFragment fragment;

   public FavoriteAdapter(SitesFragment fragment, int itemWidth) {
      this.itemWidth = itemWidth;
      this.fragment = fragment;
   }

   @Override public SitesFragment.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Holder is an inner class of SitesFragment, so it is built through the fragment instance.
      final SitesFragment.Holder holder = this.fragment.new Holder(
          LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_item, parent, false));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // Callbacks are read at click time and may be null, in which case the tap does
            // nothing.
            DownloadCallbacks callbacks = fragment.callbacks;
            // NO_POSITION while a layout is pending is ignored, as removeFavorite does.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (callbacks != null) {
               // The position is read when the tap happens, so the url matches the list as it is
               // now, even after earlier inserts or removals.
               callbacks.showUrl(fragment.favorites.get(holder.getAdapterPosition()).url);
            }
         }
      });
      holder.favStar.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            // NO_POSITION is passed through unchanged; removeFavorite returns early on it.
            fragment.removeFavorite(holder.getAdapterPosition());
         }
      });
      // Set once per created view, so every item shares the same width.
      holder.itemView.getLayoutParams().width = itemWidth;
      return holder;
   }

   @Override public int getItemCount() {
      return this.fragment.favorites.size();
   }

   @Override public void onBindViewHolder(SitesFragment.Holder holder, int position) {
      FavoritePage fav = fragment.favorites.get(position);
      if (!TextUtils.isEmpty(fav.path)) {
         final RequestCreator imageRequest =
             Picasso.get().load(Uri.fromFile(new File(fav.path)));
         // AppUtils.applyImageOptions applies its options to the request before into is called.
         AppUtils.applyImageOptions(imageRequest);
         imageRequest.into(holder.thumbnail, null);
      } else {
         // An empty or null path shows the highlight background color instead of an image.
         holder.thumbnail.setImageResource(R.color.background_highlight);
      }
      // cutRange is loaded as a local file path for the small icon, the same way path is used for
      // the thumbnail.
      if (!TextUtils.isEmpty(fav.cutRange)) {
         final RequestCreator imageRequest =
             Picasso.get().load(Uri.fromFile(new File(fav.cutRange)));
         imageRequest.into(holder.favIcon, null);
      } else {
         holder.favIcon.setImageResource(R.color.indicator);
      }
      holder.title.setText(fav.title);
   }
}
