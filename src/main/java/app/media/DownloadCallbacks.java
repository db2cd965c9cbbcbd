package app.media;

import app.download.VideoInfo;

import androidx.fragment.app.Fragment;

/**
 * Host-side hooks fragments use to open pages, sites and the editor, and to report their state.
 */
public interface DownloadCallbacks {
    void showUrl(String url);

    void onFragmentRemoved(Fragment fragment);

    void showPageUrl(String url);

    void reloadWebPage(String url);

    void setGlobeIconVisible(boolean visible);

	void onIntroClosed(boolean skipped);

	void openSite(String url, String title);

    void openEditor(VideoInfo info, boolean allUrls);
}
