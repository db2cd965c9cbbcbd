/*
 * Turns a finished list of files into one VideoInfo named after the current web page and announces
 * it to VideoInfo observers. When host callbacks are attached, it also opens the result in the
 * editor and shows its source URL.
 */
package app.media;

import android.text.TextUtils;

import app.download.VideoInfo;

import java.util.ArrayList;
import java.util.List;

public class ArchiveUploadCallback implements ResultCallback {

	public final WebViewFragment owner;

	public ArchiveUploadCallback(WebViewFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onResult(Object obj) {
		List files = (List) obj;
		String title;
		if (!TextUtils.isEmpty(WebViewFragment.getWebView(owner).getTitle())) {
			// Drops a trailing suffix and the non-word characters before it, e.g. "Cat video -
			// YouTube" becomes "Cat video"; an empty title falls back to archivedFile.
			title = WebViewFragment.getWebView(owner).getTitle().replaceFirst("[^\\w]*YouTube$", "");
		} else {
			title = "archivedFile";
		}
		ArrayList tempVideos = new ArrayList<>();
		tempVideos.addAll(files);
		VideoInfo result = new VideoInfo(tempVideos, "http://archive.org");
		result.setFileName(title);
		VideoInfo.notifyObservers(result, null);
		if (owner.callbacks != null) {
			owner.callbacks.openEditor(result, false);
			owner.callbacks.showPageUrl(result.sourceUrl);
		}
	}
}
