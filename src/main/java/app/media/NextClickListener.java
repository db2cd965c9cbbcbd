package app.media;

import android.view.View;

public class NextClickListener implements View.OnClickListener {

  public final LinkFetchFragment owner;

  public NextClickListener(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    if (LinkFetchFragment.getLinksList(owner) != null) {
      // Going past the last item wraps to the first. Nothing happens before the list exists.
      if (LinkFetchFragment.getSelectedIndex(owner) == LinkFetchFragment.getAdapter(owner).items.size() - 1) {
        owner.linksList.smoothScrollToPosition(0);
      } else {
        owner.linksList.smoothScrollToPosition(owner.selectedIndex + 1);
      }
    }
  }
}
