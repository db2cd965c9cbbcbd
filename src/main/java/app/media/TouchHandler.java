package app.media;

import android.view.MotionEvent;

/**
 * Base for gesture handlers; TouchDispatcher sets blocked and calls onTouch after claiming.
 */
public abstract class TouchHandler {
   public boolean blocked;

   public abstract boolean onTouch(MotionEvent e);

   public boolean accepts() {
      return true;
   }
}
