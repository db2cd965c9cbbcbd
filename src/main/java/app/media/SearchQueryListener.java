package app.media;

import androidx.appcompat.widget.SearchView;

import com.drasavik.videocutter.LinkActivity;

public class SearchQueryListener implements SearchView.OnQueryTextListener {
   public final LinkActivity activity;

   public SearchQueryListener(LinkActivity activity) {
      this.activity = activity;
   }

   /**
    * Returning true marks submit as handled, so SearchView takes no default action. Text changes
    * return false.
    */
   @Override public boolean onQueryTextSubmit(String query) {
      return true;
   }

   @Override public boolean onQueryTextChange(String newText) {
      return false;
   }
}
