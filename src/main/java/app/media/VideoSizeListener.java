package app.media;

import com.video.common.DBModel;

/**
 * Keeps the fragment, model and entry id for a quality pick.
 */
public class VideoSizeListener implements QualityPicker.onVideoSizeSelectedListener {

	public final DownloadListFragment owner;
	public final DBModel model;
	public final int entryId;

	public VideoSizeListener(DownloadListFragment fragment, DBModel model, int entryId) {
		owner = fragment;

		this.model = model;
		this.entryId = entryId;
	}

}
