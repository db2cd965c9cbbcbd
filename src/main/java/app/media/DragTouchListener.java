package app.media;

import android.graphics.PointF;
import android.view.MotionEvent;

public class DragTouchListener extends TouchHandler {

  public final LinkFetchFragment owner;
  public PointF startPoint = new PointF();

  public DragTouchListener(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public boolean onTouch(MotionEvent event) {
    // Offset is measured from startPoint; a positive value means the finger moved down.
    float offset = (event.getY() - startPoint.y);
    // trimmerLowered makes each direction act only once. A downward drag slides the trimmer down by
    // its height minus 20, so a height of 300 moves it 280, and an upward drag moves it back by
    // the same amount.
    if (offset > 0 && !LinkFetchFragment.isTrimmerLowered(owner)) {
      LinkFetchFragment.setTrimmerLowered(owner, true);
      if (LinkFetchFragment.getBottomTrimmer(owner) != null) {
        LinkFetchFragment.getBottomTrimmer(owner).animate().translationYBy(LinkFetchFragment.getBottomTrimmer(owner).getHeight() - 20).start();
      }
      return true;
    } else if (offset < 0 && LinkFetchFragment.isTrimmerLowered(owner)) {
      if (LinkFetchFragment.getBottomTrimmer(owner) != null) {
        LinkFetchFragment.getBottomTrimmer(owner).animate().translationYBy(-(LinkFetchFragment.getBottomTrimmer(owner).getHeight() - 20)).start();
      }
      LinkFetchFragment.setTrimmerLowered(owner, false);
      return true;
    }
    // Moves that change no state return false and are not consumed.
    return false;
  }
}
