/*
 * Page-change listener that refreshes the adapter on each selection, and shows the finish button
 * instead of the next button on page 3, the last of four.
 */
package app.onboarding;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class OnboardingPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final OnboardingPagerAdapter adapter;
    public final View nextButton;
    public final View finishButton;

    public OnboardingPageChangeListener(OnboardingFragment fragment, OnboardingPagerAdapter adapter, View nextButton, View finishButton) {
        this.adapter = adapter;
        this.nextButton = nextButton;
        this.finishButton = finishButton;
    }

    @Override
    public void onPageSelected(int position) {
        adapter.notifyDataSetChanged();
        // Any other position restores next and hides finish, so swiping back from the last page
        // undoes the swap.
        if (position == 3) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }
}
