package app.media;

import c.i_2;
import c.s;

/**
 * Continuation that reports its tag and the task to FavoriteReporter, and always returns null.
 */
public final class TagLogger implements i_2 {
  private final String tag;

  public TagLogger(String tag) {
    this.tag = tag;
  }

  @Override
  public final Object a(s task) {
    FavoriteReporter.reportFavorite(tag, task);
    return null;
  }
}
