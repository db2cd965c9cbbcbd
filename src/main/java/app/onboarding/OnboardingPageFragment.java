/*
 * Base class for onboarding pages. newInstance stores the listener and position on the fragment
 * and the position in its arguments. onViewCreated then tags the page view with that position,
 * which SceneTransformer matches against its listener indices.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class OnboardingPageFragment extends Fragment implements SceneTransformer.SceneChangeListener {
    public OnPageActionListener listener;
    public int position;

    public static OnboardingPageFragment newInstance(OnboardingPageFragment fragment,
                                                     OnPageActionListener listener, int position) {
        fragment.position = position;
        fragment.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putInt("KEY_POSITION", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Needs the arguments set by newInstance; a page built without it has null arguments at
        // this point.
        view.setTag(arguments.getInt("KEY_POSITION")); // Bundle created from adapter!
    }
}
