/*
 * Page transformer that holds each page in place and turns its scroll position into scene
 * callbacks. Each page's view tag is its index, and the listener at that index in listeners
 * receives shown, scroll-in, scroll-out or hidden calls. A view tagged "shared_element" on page 1
 * is looked up and cached, then handed to every callback.
 */
package app.onboarding;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class SceneTransformer implements ViewPager.PageTransformer {
    public interface SceneChangeListener {
        void onSceneShown(View sharedElement);

        void onSceneScrollOut(View sharedElement, float offset);

        void onSceneScrollIn(View sharedElement, float offset);

        void onSceneHidden();
    }

    public List<SceneChangeListener> listeners = new ArrayList<>();

    public SceneTransformer() {
    }

    public View sharedElement;

    public void transformPage(View page, float position) {
        // Cancels the pager's own horizontal slide, so pages stack and the callbacks animate the
        // change instead.
        page.setTranslationX(-position * page.getWidth());
        for (int i = 0; i < listeners.size(); i++) {
            // The lookup is cached on first success and repeats while page 1 has no such view.
            if (page.getTag().equals(1) && (sharedElement == null)) {
                sharedElement = page.findViewWithTag("shared_element");
            }
            if (page.getTag().equals(i)) {
                SceneChangeListener listener = listeners.get(i);
                // Midway through a swipe from page 0 to page 1, page 0 gets -0.5 (scroll out) and
                // page 1 gets 0.5 (scroll in).
                boolean sceneShown = position == 0f;
                boolean sceneScrollIn = position < 1f && position > 0f;
                boolean sceneScrollOut = position > -1f && position < 0f;
                boolean sceneHidden = position <= -1f || position >= 1f;

                if (sceneShown) {
                    listener.onSceneShown(sharedElement);
                } else if (sceneScrollIn) {
                    listener.onSceneScrollIn(sharedElement, position);
                } else if (sceneScrollOut) {
                    listener.onSceneScrollOut(sharedElement, position);
                } else if (sceneHidden) {
                    listener.onSceneHidden();
                }
            }
        }
    }
}
