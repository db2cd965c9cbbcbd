package app.download;

import com.google.android.material.tabs.TabLayout;

/**
 * Launches the app whose package sits at the selected tab's index. A tap on the selected tab (the
 * first one starts selected) launches it too; unselect does nothing.
 */
public class GuideTabListener implements TabLayout.OnTabSelectedListener {

    public final SocialGuideFragment guide;

    public GuideTabListener(SocialGuideFragment guide) {
        this.guide = guide;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Ignored once the fragment has no activity or the activity is finishing.
        if (guide.getActivity() == null || guide.getActivity().isFinishing()) return;

        int position = tab.getPosition();
        if (position >= 0) {
            String[] packageNames = SocialGuideFragment.getPackageNames(guide);
            SocialGuideFragment.startAppFor(guide, packageNames[position]);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        onTabSelected(tab);
    }
}
