package app.media;

import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that reports its tag and the task to WebViewFragment.beginFavTask, and always returns null.
 */
public final class TagLogger implements Continuation<Void, Object> {
  private final String tag;

  public TagLogger(String tag) {
    this.tag = tag;
  }

  @Override
  public final Object then(Task<Void> task) {
    WebViewFragment.beginFavTask(tag, task);
    return null;
  }
}
