package app.media;

import com.video.common.DBModel;

/**
 * Keeps the fragment, model and list position for a quality pick.
 */
public class VideoSizeListener implements QualityPicker.onVideoSizeSelectedListener {

	public final DownloadListFragment owner;
	public final DBModel model;
	public final int position;

	public VideoSizeListener(DownloadListFragment fragment, DBModel model, int position) {
		owner = fragment;

		this.model = model;
		this.position = position;
	}

}
