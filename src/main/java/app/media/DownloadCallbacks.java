package app.media;

import app.download.VideoInfo;

import androidx.fragment.app.Fragment;

/**
 * Host-side hooks fragments use to show URLs, fragments, messages and results.
 */
public interface DownloadCallbacks {
    void showUrl(String url);

    void showFragment(Fragment fragment);

    void showMessage(String message);

    void showPath(String path);

    void setFlag(boolean maximize);

	void setEnabled(boolean enabled);

	void showTitledMessage(String title, String message);

    void showArchiveResult(VideoInfo result, boolean empty);
}
