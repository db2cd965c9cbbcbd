/*
 * Moves the links list to the next item on click and wraps around at the end. With three items,
 * index 2 scrolls to 0 and index 1 scrolls to 2.
 */
package app.media;

import android.view.View;

public class NextClickListener implements View.OnClickListener {

  public final LinkFetchFragment owner;

  public NextClickListener(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    // A null list means the fragment has no view, so the click does nothing.
    if (LinkFetchFragment.getLinksList(owner) != null) {
      if (LinkFetchFragment.getSelectedIndex(owner) == LinkFetchFragment.getAdapter(owner).items.size() - 1) {
        LinkFetchFragment.getLinksList(owner).smoothScrollToPosition(0);
      } else {
        LinkFetchFragment.getLinksList(owner).smoothScrollToPosition(LinkFetchFragment.getSelectedIndex(owner) + 1);
      }
    }
  }
}
