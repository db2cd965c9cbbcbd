package app.media;

public class DelayedScrollRunnable implements Runnable {
  public final LinkFetchFragment owner;

  public DelayedScrollRunnable(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Replays an idle scroll state so the centred item is selected. This runs only while owner.u()
    // holds and owner.K is set.
    if (owner.u() && owner.K != null) {
      LinkFetchFragment.getScrollListener(owner).onScrollStateChanged(LinkFetchFragment.getLinksList(owner), 0);
    }
  }
}
