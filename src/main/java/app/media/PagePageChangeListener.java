package app.media;

import androidx.viewpager.widget.ViewPager;

import com.drasavik.videocutter.PageIndicator;

public class PagePageChangeListener implements ViewPager.OnPageChangeListener {
    public final PageIndicator indicator;

    public PagePageChangeListener(PageIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Ignored while the pager has no adapter or getCount() reports zero items, so an empty pager
        // never moves the selection.
        if (indicator.getViewPager().getAdapter() == null ||
                indicator.getViewPager().getAdapter().getCount() <= 0) return;
        indicator.updateSelection(position);
        indicator.setCurrentPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
