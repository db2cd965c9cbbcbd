/*
 * Hosts the four-page onboarding pager and its controls. One SceneTransformer is shared by the
 * adapter, which registers each page it creates, and by the pager, which drives it on every
 * scroll. A page action advances the pager, or closes the intro on the last page. The next, skip
 * and finish buttons act through onClick, and a page-change listener swaps next for finish on the
 * last page.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.drasavik.videocutter.PageIndicator;
import com.drasavik.videocutter.R;

import app.media.BaseFragment;

import java.util.List;

public class OnboardingFragment extends BaseFragment implements View.OnClickListener {
    public ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.viewpager, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.on_board);
        PageIndicator circleIndicator =
                (PageIndicator) rootView.findViewById(R.id.circle_indicator);

        SceneTransformer sceneTransformer = new SceneTransformer();
        OnboardingPagerAdapter pagerAdapter = new OnboardingPagerAdapter(getChildFragmentManager(), sceneTransformer);
        // Position 3 is the last of the adapter's four pages, so its action closes the intro
        // instead of advancing.
        pagerAdapter.listener = position -> {
            pagerAdapter.notifyDataSetChanged();
            if (position == 3) {
                callbacks.onIntroClosed(false);
            } else {
                pager.setCurrentItem(position + 1, true);
            }
        };
        pager.setAdapter(pagerAdapter);
        // Keeps all four pages alive at once, so each registered transformer listener keeps a live
        // view.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setPageTransformer(false, sceneTransformer);
        circleIndicator.setViewPager(pager);
        View next = rootView.findViewById(R.id.onboarding_next);
        next.setOnClickListener(this);
        View finish = rootView.findViewById(R.id.onboarding_finish);
        finish.setOnClickListener(this);
        rootView.findViewById(R.id.onboarding_skip).setOnClickListener(this);
        pager.addOnPageChangeListener(new OnboardingPageChangeListener(this, pagerAdapter, next, finish));
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.onboarding_next) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else if (v.getId() == R.id.onboarding_skip) {
            // Skip passes true to onIntroClosed, while finish and the last page's action pass
            // false.
            callbacks.onIntroClosed(true);
        } else if (v.getId() == R.id.onboarding_finish) {
            callbacks.onIntroClosed(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Make sure we clean up all page fragments
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Only OnboardingPageFragment instances found in the activity's fragment manager are
        // removed.
        List<Fragment> fragmentList = fm.getFragments();
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            if (fragment instanceof OnboardingPageFragment) {
                transaction.remove(fragmentList.get(i));
            }
        }
        // Allows state loss because onDestroy can run after the activity state has been saved,
        // when a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }
}
