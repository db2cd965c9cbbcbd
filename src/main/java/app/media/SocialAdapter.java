/*
 * Binds SiteData tiles into SitesFragment's social grid, treating the last position as a help
 * tile. Tapping a tile logs a "social_clicked" event with its name, then opens its link through
 * the fragment's callbacks, or, for the last tile with no link, shows SocialGuideFragment inside a
 * dialog. Binding loads the foreground image with Picasso, applies the background color and
 * padding, and shows the label only on the instagram tile when the flag is on.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SiteData;

import app.download.SocialGuideFragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class SocialAdapter extends RecyclerView.Adapter<SitesFragment.SocialHolder> {

   /**
    * Held as given; SitesCallback puts a new list into Analytics.sites instead of editing this
    * one, so this adapter keeps its list until a new adapter is set.
    */
   public final List<SiteData> sites;
   public final int padding;
   /**
    * Comes from the "insta_ad" remote config flag read in SitesFragment.
    */
   public final boolean showInstagram;
   public final SitesFragment fragment;

   public SocialAdapter(SitesFragment fragment, List<SiteData> sites, int padding, boolean showInstagram) {
      this.sites = sites;
      this.padding = padding;
      this.showInstagram = showInstagram;
      this.fragment = fragment;
   }

   @Override public SitesFragment.SocialHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final SitesFragment.SocialHolder holder = this.fragment.new SocialHolder(
          LayoutInflater.from(parent.getContext()).inflate(R.layout.social_item, parent, false));
      holder.itemView.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View view) {
            // The position is read when the tap happens, so the tile matches the current list.
            SiteData data = SocialAdapter.this.sites.get(holder.getAdapterPosition());

            Analytics.logEvent("social_clicked", data.name);
            // A non-empty link takes priority over the help check; e.g. with 8 sites, position 7
            // opens the guide only if its link is empty, and a middle tile without a link only
            // logs the event.
            if (!TextUtils.isEmpty(data.link)) {
               DownloadCallbacks callbacks = fragment.callbacks;
               if (callbacks != null) {
                  callbacks.openSite(data.link, data.name);
               }
            } else if (holder.getAdapterPosition() == sites.size() - 1) {
               // the last item opens the download guide in a dialog
               Activity activity = fragment.getActivity();
               // The guide fragment is attached without a container through the activity's
               // fragment manager, so it builds its view and its tabs reach the activity; the
               // dialog shows that view and detaches the fragment when dismissed.
               Dialog dialog = new Dialog(activity, R.style.AppTheme_Light_Dialog);
               // This local shadows the adapter's fragment field, so the dismiss listener below
               // removes the guide fragment, not SitesFragment.
               SocialGuideFragment fragment = new SocialGuideFragment();
               final FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
               // commitNow runs the transaction at once, so getView on the next line returns the
               // view the guide fragment just created.
               manager.beginTransaction().add(fragment, SocialGuideFragment.class.getName()).commitNow();
               View dialogView = fragment.getView();

               dialog.setContentView(dialogView);
               dialog.setOnDismissListener(d -> {
                  // No removal is attempted once the manager is destroyed;
                  // commitNowAllowingStateLoss lets a dismiss after the state is saved still
                  // remove the fragment.
                  if (!manager.isDestroyed()) {
                     manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                  }
               });
               dialog.show();
               Analytics.instance.tracker.logEvent("social_help", null);
            }
         }
      });
      return holder;
   }

   @Override public void onBindViewHolder(SitesFragment.SocialHolder holder, int position) {
      ImageView icon = holder.icon;
      final View label = holder.label;
      SiteData data = sites.get(position);
      // With no foreground url, no image request is made for this tile.
      if (!TextUtils.isEmpty(data.foreground)) {
         final RequestCreator imageRequest =
             Picasso.get().load(Uri.parse(data.foreground));
         imageRequest.into(icon, null);
      }
      if (!TextUtils.isEmpty(data.background)) {
         // Color.parseColor throws IllegalArgumentException on a string it does not recognise, so
         // background must be a color such as "#RRGGBB".
         icon.setBackgroundColor(Color.parseColor(data.background));
         icon.setPadding(padding, padding, padding, padding);
      } else {
         // Recycled views keep old padding, so it is reset when there is no background.
         icon.setPadding(0, 0, 0, 0);
      }
      // The help tile always gets the help image and padding, set after the steps above.
      if (position == sites.size() - 1) {
         icon.setImageResource(R.drawable.ic_help_outline_black_24dp);
         icon.setPadding(padding, padding, padding, padding);
      }

      if (showInstagram && "instagram".equals(data.name)) {
         label.setVisibility(View.VISIBLE);
      } else {
         label.setVisibility(View.GONE);
      }
   }

   @Override public int getItemCount() {
      return sites.size();
   }
}
