package app.media;

import com.video.common.IndicatorView;

/**
 * Takes the range picked on the trim indicator into the controls and reloads the thumbnail
 * preview for that clip.
 */
public class TrimRangeListener implements IndicatorView.OnRangeChangeListener {
    public final TrimControls controls;
    public final LinkFetchFragment owner;
    public final String url;

    public TrimRangeListener(TrimControls controls, LinkFetchFragment owner, String url) {
        this.controls = controls;
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void onRangeChanged(long start, long end) {
        controls.setRange(start, end);
        owner.playPreview(url, start, end);
    }
}
