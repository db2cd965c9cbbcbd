/*
 * Scrolls the search results back to the top whenever items are inserted at position 0.
 */
package app.media;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.videocutter.LinkActivity;

public class ScrollToStartObserver extends RecyclerView.AdapterDataObserver {

  public final LinkActivity activity;

  public ScrollToStartObserver(LinkActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemRangeInserted(int positionStart, int itemCount) {
    // Insertions further down the list leave the scroll position unchanged.
    if (positionStart == 0) {
      LinkActivity.getSearchResults(activity).getLayoutManager().scrollToPosition(0);
    }
  }
}
