/*
 * Second onboarding page, where a collapsed mock player expands as the page scrolls out. The first
 * scroll callback runs captureLayoutSizes, which records the laid-out collapsed and expanded
 * sizes. onSceneScrollOut then edits the shared layout params, growing the player's width in the
 * first half of the scroll and its height and bottom margin in the second half. onSceneShown puts
 * those params back to the collapsed values, and scrolling in slides the mock input and fades the
 * previews and player.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.drasavik.videocutter.R;

import app.download.core.DisplayUtils;

public class OnboardingTwoFragment extends OnboardingPageFragment {
    public View mockInput;
    public View mockPlayer;
    public View bigPreview;
    public View smallPreview;

    /**
     * Zero means the size has not been captured yet; captureLayoutSizes uses that as its guard.
     */
    public int collapsedWidth;
    public int expandedWidth;

    public int collapsedHeight;
    public int expandedHeight;
    public ViewGroup collapsePlayer;
    public LinearLayout.LayoutParams collapsedParams;
    public ViewGroup.MarginLayoutParams playerParams;
    public int expandedBottomMargin;
    public int playerBottomMargin;

    /**
     * Runs from the scene callbacks, because view sizes are known only after layout; if both
     * collapsed sizes read 0, the next call tries again.
     */
    public final void captureLayoutSizes() {
        if (collapsedWidth != 0 || collapsedHeight != 0) {
            // sizes were already captured
            return;
        }
        collapsedWidth = collapsePlayer.getWidth();
        collapsedHeight = mockPlayer.getHeight();

        // Weight 0 with a fixed width stops the LinearLayout from stretching the player, so later
        // width changes take effect.
        collapsedParams.width = collapsedWidth;
        collapsedParams.weight = 0f;

        expandedWidth = mockPlayer.getWidth();
        expandedHeight = DisplayUtils.dpToPx(getContext(), 200f);
        expandedBottomMargin = getView().getHeight() - (bigPreview.getBottom() - DisplayUtils.dpToPx(getContext(), 10f));
    }

    @Override
    public void onSceneScrollIn(View sharedElement, float offset) {
        captureLayoutSizes();
        mockInput.setAlpha(1f);
        // Offset falls from 1 to 0 as the page arrives, so the input slides in from a full page
        // width to the right while the previews and player fade in and grow from zero scale.
        mockInput.setTranslationX(offset * getView().getWidth());
        bigPreview.setAlpha(1f - offset);
        smallPreview.setAlpha(1f - offset);
        mockPlayer.setAlpha(1f - offset);
        mockPlayer.setScaleX(1f - offset);
        mockPlayer.setScaleY(1f - offset);
    }

    @Override
    public void onSceneHidden() {
        bigPreview.setAlpha(0f);
        smallPreview.setAlpha(0f);

        captureLayoutSizes();

        // Fades the player only while it is still at or below its collapsed height.
        if (mockPlayer.getHeight() <= collapsedHeight) {
            // make sure the player is hidden
            mockPlayer.setAlpha(0f);
        }
    }

    @Override
    public void onSceneScrollOut(View sharedElement, float offset) {
        bigPreview.setAlpha(1f + offset);
        smallPreview.setAlpha(1f + offset);
        // time to animate expand player
        if (Math.abs(offset) <= 0.5) {
            // First half, offset 0 to -0.5: the width grows linearly, e.g. collapsed 100, expanded
            // 300 and offset -0.25 give 100 + 0.5 * 200 = 200, while height and margin stay
            // collapsed.
            collapsedParams.width = (int) (collapsedWidth + (-offset * 2f)
                    * (expandedWidth - collapsedWidth));
            playerParams.height = collapsedHeight;
            playerParams.bottomMargin = playerBottomMargin;
        } else {
            collapsedParams.width = expandedWidth;
            // Second half: offset -0.5 maps to 0 and -1 maps to 1, so offset -0.75 moves the
            // height and bottom margin halfway to their expanded values.
            float animFraction = -(offset + 0.5f) * 2f;
            playerParams.height = (int) (collapsedHeight
                    + (expandedHeight - collapsedHeight) * animFraction);
            playerParams.bottomMargin = playerBottomMargin
                    + (int) ((expandedBottomMargin - playerBottomMargin) * animFraction);
        }
        // Both param objects are edited in place; requestLayout on the container applies them.
        collapsePlayer.requestLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_two, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        mockInput = view.findViewById(R.id.mock_input);
        bigPreview = view.findViewById(R.id.big_preview);
        smallPreview = view.findViewById(R.id.small_preview);
        mockPlayer = view.findViewById(R.id.mock_player);

        collapsePlayer = (ViewGroup) view.findViewById(R.id.collapse_player);
        collapsedParams = (LinearLayout.LayoutParams) collapsePlayer.getLayoutParams();
        playerParams = (ViewGroup.MarginLayoutParams) mockPlayer.getLayoutParams();
        playerBottomMargin = playerParams.bottomMargin;

        AppCompatImageView ivIcon = new AppCompatImageView(context, null, 0);
        ivIcon.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary_color));
        ivIcon.setImageResource(R.drawable.exo_edit_mode_logo);
        collapsePlayer.addView(ivIcon);

        mockInput.setAlpha(0f);

        ((TextView) view.findViewById(R.id.player_title)).setText("Game of Thrones.mp4");

        mockPlayer.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPageAction(position);
            }
        });
    }

    @Override
    public void onSceneShown(View sharedElement) {
        // Set the layout params back :)
        collapsedParams.width = collapsedWidth;
        playerParams.height = collapsedHeight;
        playerParams.bottomMargin = playerBottomMargin;
        mockPlayer.requestLayout();
    }
}
