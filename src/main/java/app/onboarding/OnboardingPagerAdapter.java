/*
 * Builds the four onboarding pages by position and registers each new page with the shared
 * SceneTransformer, whose listener list is indexed by page position.
 */
package app.onboarding;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
    public SceneTransformer transformer;

    public OnboardingPagerAdapter(FragmentManager fragmentManager, SceneTransformer transformer) {
        super(fragmentManager);
        this.transformer = transformer;
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * Set by OnboardingFragment before the adapter is attached; pages created later receive it
     * through newInstance.
     */
    public OnPageActionListener listener;

    @Override
    public Fragment getItem(int position) {
        OnboardingPageFragment fragment = null;
        switch (position) {
            case 0: {
                fragment = new OnboardingOneFragment();
                break;
            }
            case 1: {
                fragment = new OnboardingTwoFragment();
                break;
            }
            case 2: {
                fragment = new OnboardingThreeFragment();
                break;
            }

            case 3: {
                fragment = new OnboardingFourFragment();
                break;
            }
        }
        fragment = OnboardingPageFragment.newInstance(fragment, listener, position);
        // The transformer looks a page up by list index, so the index matches the position only
        // when pages are created in order 0 to 3.
        transformer.listeners.add(fragment);
        return fragment;
    }
}
