/*
 * First onboarding page, showing a mock link input with a row of icons. When the page is fully
 * shown, the icons after the first fade in one by one through ViewPropertyAnimators kept in a
 * list. Scrolling the page out shrinks the link icon and fades the headers; if the show animation
 * is pending, it also cancels that animation and hides the icons so it can replay. The
 * animationPending flag and the animators list together decide whether onSceneShown starts a new
 * set, and an "empty_state" argument switches to a highlighted background without the top view.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import app.download.core.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class OnboardingOneFragment extends OnboardingPageFragment {
    public ViewGroup iconsContainer;
    public ImageView linkIcon;
    public View editText;

    public View header;
    public View subHeader;

    // Animate the view entry once
    public boolean animationPending;
    public List<ViewPropertyAnimator> animators = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.onboarding_one, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        linkIcon = (ImageView) view.findViewById(R.id.ic_mock_link);
        editText = view.findViewById(R.id.mock_edit_text);
        iconsContainer = (ViewGroup) view.findViewById(R.id.mock_icons);
        // Child 0 stays visible; only the later icons start hidden and are faded in.
        for (int i = 1; i < iconsContainer.getChildCount(); i++) {
            iconsContainer.getChildAt(i).setAlpha(0f);
        }
        header = view.findViewById(R.id.guide_header);
        subHeader = view.findViewById(R.id.guide_subHeader);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.getBoolean("empty_state", false)) {
            view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.background_highlight));
            view.findViewById(R.id.top_view).setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
            // The header's top margin becomes 40dp, converted to pixels for the display density.
            params.topMargin = DisplayUtils.dpToPx(SelfApplication.instance, 40f);
            animationPending = true;
            if (animators.isEmpty()) {
                animators.clear();
                header.setAlpha(1f);
                subHeader.setAlpha(1f);
                editText.setVisibility(View.VISIBLE);
                for (int i = 1; i < iconsContainer.getChildCount(); i++) {
                    View child = iconsContainer.getChildAt(i);
                    ViewPropertyAnimator animator = child.animate();
                    animator.alpha(1f).setDuration(300)
                            .setStartDelay(((i - 1 ) * 250) + 200)
                            .start();
                    animators.add(animator);
                }
            }
            // The animators just started keep running, but clearing the list and the flag leaves
            // nothing for a later scroll-out to cancel, and lets the next onSceneShown start a
            // fresh set.
            editText.setVisibility(View.GONE);
            animators.clear();
            // Nothing is left to cancel, so no show animation counts as pending.
            animationPending = false;
        }
    }

    @Override
    public void onSceneShown(View sharedElement) {
        // Set before the early return, so a repeat call while animators exist still marks them as
        // cancellable.
        animationPending = true;
        if (!animators.isEmpty()) {
            return;
        }
        animators.clear();
        header.setAlpha(1f);
        subHeader.setAlpha(1f);
        editText.setVisibility(View.VISIBLE);
        for (int i = 1; i < iconsContainer.getChildCount(); i++) {
            View child = iconsContainer.getChildAt(i);
            ViewPropertyAnimator animator = child.animate();
            // Child i starts after (i - 1) * 250 + 200 ms, so children 1, 2 and 3 start at 200,
            // 450 and 700 ms, each fading over 300 ms.
            animator.alpha(1f).setDuration(300)
                    .setStartDelay(((i - 1 ) * 250) + 200)
                    .start();
            animators.add(animator);
        }
    }

    @Override
    public void onSceneHidden() {
        // Hides every icon, including child 0, unlike the setup in onViewCreated.
        for (int i = 0; i < iconsContainer.getChildCount(); i++) {
            iconsContainer.getChildAt(i).setAlpha(0f);
        }
        header.setAlpha(0f);
        subHeader.setAlpha(0f);
        editText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSceneScrollOut(View sharedElement, float offset) {
        linkIcon.setAlpha(1f); // restore
        // Offset runs from 0 to -1 while scrolling out, so offset -0.3 scales the icon to 0.7 and
        // fades the headers to 0.7.
        linkIcon.setScaleX(1f + offset);
        linkIcon.setScaleY(1f + offset);
        header.setAlpha(1f + offset);
        subHeader.setAlpha(1f + offset);

        if (animationPending) {
            // show animation no longer pending
            for (int i = 1; i < iconsContainer.getChildCount(); i++) {
                View child = iconsContainer.getChildAt(i);
                // While animationPending is true, the list holds one animator per icon from index
                // 1, so get(i - 1) lines up with child i.
                ViewPropertyAnimator animator = animators.get(i - 1);
                if (animator != null) {
                    animator.cancel();
                }
                child.setAlpha(0f);
            }
            // Clearing the list lets the next onSceneShown start the animation again.
            animators.clear();
            animationPending = false;
        }
    }

    @Override
    public void onSceneScrollIn(View sharedElement, float offset) {}
}
