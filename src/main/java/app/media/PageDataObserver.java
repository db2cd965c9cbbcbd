/*
 * Keeps a PageIndicator in step with a RecyclerView adapter: a full data change moves it back to
 * the first page and redraws it, while insertions only redraw.
 */
package app.media;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.videocutter.PageIndicator;

public class PageDataObserver extends RecyclerView.AdapterDataObserver {
    public final PageIndicator indicator;

    public PageDataObserver(PageIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onChanged() {
        indicator.setCurrentPosition(0);
        // the indicator cannot lay out its dots before it has a width
        if (indicator.getWidth() == 0) {
            indicator.post(indicator::refresh);
        } else {
            indicator.refresh();
        }
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        indicator.refresh();
    }
}
