package app.media;

import androidx.appcompat.widget.SearchView;

import com.drasavik.videocutter.LinkActivity;

public class SearchQueryListener implements SearchView.OnQueryTextListener {
   public final LinkActivity activity;

   public SearchQueryListener(LinkActivity activity) {
      this.activity = activity;
   }

   /**
    * Submit hands the query to LinkActivity.processInput; returning true marks it as handled, so
    * SearchView takes no default action. Text changes ask for suggestions and return false.
    */
   @Override public boolean onQueryTextSubmit(String query) {
      activity.processInput(query);
      return true;
   }

   @Override public boolean onQueryTextChange(String newText) {
      activity.searchAdapter.loading = true;
      activity.searchHelper.requestSuggestions(newText);
      return false;
   }
}
