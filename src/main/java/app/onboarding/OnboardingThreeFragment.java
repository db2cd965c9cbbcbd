/*
 * Third onboarding page, with a disabled mock trim view and a mock button that reports a page
 * action. The trim view is visible when the page is fully shown and fades as the page leaves.
 * While the page arrives, it appears only in the final fifth of the scroll.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.video.common.IndicatorView;
import com.drasavik.videocutter.R;

public class OnboardingThreeFragment extends OnboardingPageFragment {
    public View mockTrimView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_three, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mockTrimView = view.findViewById(R.id.mock_trim_view);
        final IndicatorView trimView = (IndicatorView) view.findViewById(R.id.trim_view_id);
        trimView.setEnabled(false);
        trimView.postDelayed(trimView::refreshIndicator, 100);
        view.findViewById(R.id.mock_get_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onPageAction(position);
            }
        });
        mockTrimView.setAlpha(0f);
    }

    @Override
    public void onSceneShown(View sharedElement) {
        mockTrimView.setAlpha(1f);
    }

    @Override
    public void onSceneHidden() {
        mockTrimView.setAlpha(0f);
    }

    @Override
    public void onSceneScrollOut(View sharedElement, float offset) {
        // Offset -0.4 gives alpha 0.6 as the page leaves.
        mockTrimView.setAlpha(1f + offset);
        mockTrimView.setTranslationX(0f);
    }

    @Override
    public void onSceneScrollIn(View sharedElement, float offset) {
        mockTrimView.setTranslationX(0f);
        if (Math.abs(offset) <= 0.2) {
            // Offset 0.2 gives alpha 0, offset 0.1 gives 0.5, and an offset near 0 gives nearly 1,
            // so the view appears only in the final fifth of the scroll.
            mockTrimView.setAlpha((0.2f - offset) * 5f);
        } else {
            mockTrimView.setAlpha(0f);
        }
    }
}
