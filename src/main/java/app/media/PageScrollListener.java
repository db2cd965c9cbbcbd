/*
 * Updates a PageIndicator when a RecyclerView stops scrolling, selecting the page of the list's
 * first attached child.
 */
package app.media;

import androidx.recyclerview.widget.RecyclerView;

import com.drasavik.videocutter.PageIndicator;

public class PageScrollListener extends RecyclerView.OnScrollListener {
    public final PageIndicator indicator;

    public PageScrollListener(PageIndicator indicator) {
        this.indicator = indicator;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Dragging and settling states are ignored, so the indicator changes once per settled
        // scroll.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            int position = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
            indicator.selectPage(position);
        }
    }
}
