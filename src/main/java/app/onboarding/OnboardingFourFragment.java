/*
 * Last onboarding page. It fades in while scrolling into view, makes its mock list clickable only
 * while fully shown, and passes its get-started press to the listener with the page position.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drasavik.videocutter.R;

public class OnboardingFourFragment extends OnboardingPageFragment {
    public View getStartedButton;
    public View mockDownList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_four, container, false);
    }

    @Override
    public void onSceneShown(View sharedElement) {
        getView().setAlpha(1f);
        mockDownList.setClickable(true);
    }

    @Override
    public void onSceneHidden() {
        getView().setAlpha(0f);
        mockDownList.setClickable(false);
        // Hiding the button again means it reappears only once the page starts scrolling in.
        getStartedButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSceneScrollOut(View sharedElement, float offset) {

    }

    @Override
    public void onSceneScrollIn(View sharedElement, float offset) {
        getStartedButton.setVisibility(View.VISIBLE);
        // Offset falls from 1 to 0 as the page arrives, so offset 0.25 gives alpha 0.75.
        getView().setAlpha(1f - offset);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getStartedButton = view.findViewById(R.id.get_started);
        mockDownList = view.findViewById(R.id.mock_down_list);
        // The page starts invisible; the SceneTransformer callbacks bring it up.
        view.setAlpha(0f);
        getStartedButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPageAction(position);
            }
        });
    }
}
