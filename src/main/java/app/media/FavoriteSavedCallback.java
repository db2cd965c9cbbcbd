package app.media;

import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that hands the page URL and the finished screenshot task to
 * WebViewFragment.finishAddFavorite, and always returns null.
 */
public final class FavoriteSavedCallback implements Continuation<Void, Object> {
  private final String url;

  public FavoriteSavedCallback(String url) {
    this.url = url;
  }

  @Override
  public final Object then(Task<Void> task) {
    WebViewFragment.finishAddFavorite(url, task);
    return null;
  }
}
