/*
 * Routes one touch gesture at a time to a single TouchHandler through static state shared by all
 * callers. While no handler is active, each unblocked handler stores the start point on non-move
 * events, and on a move it claims the gesture if the drag is mostly vertical, longer than 5 px and
 * began no higher than 60 px above its owner's bottom trimmer; otherwise it is blocked for the
 * rest of the gesture. Once a handler has claimed the gesture, every later event goes to it until
 * UP or CANCEL, which clears the active handler and all blocked flags.
 */
package app.media;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class TouchDispatcher {

   public static boolean dispatchTouch(MotionEvent e) {
      boolean handled;
      // UP and CANCEL end the gesture, whichever path handles it.
      boolean shouldRemoveActive =
          e.getActionMasked() == MotionEvent.ACTION_UP
              || e.getActionMasked() == MotionEvent.ACTION_CANCEL;

      if (activeHandler == null) {
         for (TouchHandler t : handlers) {
            // Without an active handler, the end of a gesture only unblocks handlers.
            if (shouldRemoveActive) {
               t.blocked = false;
               continue;
            }
            if (t.blocked) {
               continue;
            }
            // Every registered handler must be a DragTouchListener, or this cast throws
            // ClassCastException.
            DragTouchListener listener = (DragTouchListener) t;
            boolean canDrag;
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
               // only a mostly vertical drag starting at most 60px above the trimmer is taken
               float startY = listener.startPoint.y;
               float top = listener.owner.bottomTrimmer.getTop();
               // The start must lie below translationY + top - 60; e.g. a top of 800 with no
               // translation needs a start y above 740.
               if (startY > listener.owner.bottomTrimmer.getTranslationY() + top - 60.0F) {
                  float deltaY = Math.abs(e.getY() - listener.startPoint.y);
                  // E.g. start (100, 900) and move to (103, 910): dx 3 < dy 10 and dy > 5, so the
                  // drag is taken; a move to (120, 904) gives dx 20 > dy 4 and blocks the handler.
                  canDrag = Math.abs(e.getX() - listener.startPoint.x) < deltaY && deltaY > 5.0F;
               } else {
                  canDrag = false;
               }
            } else {
               // DOWN and other non-move events reset the start point that later moves are
               // measured from.
               listener.startPoint.set(e.getX(), e.getY());
               canDrag = false;
            }
            if (canDrag) {
               activeHandler = t;
               // The claiming move returns true but is not passed to onTouch; the handler sees
               // events only from the next one on.
               return true;
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
               t.blocked = true;
            }
         }
         // returns false because it needs more touch events
         return false;
      } else {
         activeHandler.accepts();
         handled = activeHandler.onTouch(e);
         if (shouldRemoveActive) {
            activeHandler = null;
            // The gesture's end also clears every blocked flag.
            for (TouchHandler t : handlers) t.blocked = false;
         }
      }
      return handled;
   }

   /**
    * The handler that owns the current gesture, or null between gestures.
    */
   public static TouchHandler activeHandler;
   public static List<TouchHandler> handlers = new ArrayList<TouchHandler>(1);
}
