package app.media;

import androidx.recyclerview.widget.RecyclerView;

public class DelayedScrollRunnable implements Runnable {
  public final LinkFetchFragment owner;

  public DelayedScrollRunnable(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Replays an idle scroll state so the centred item is selected. This runs only while owner.isAdded()
    // holds and owner.getView() is set.
    if (owner.isAdded() && owner.getView() != null) {
      LinkFetchFragment.getScrollListener(owner).onScrollStateChanged(LinkFetchFragment.getLinksList(owner), RecyclerView.SCROLL_STATE_IDLE);
    }
  }
}
