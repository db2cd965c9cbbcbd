/*
 * Forwards page load progress and page titles from the WebView to the owning fragment's progress
 * bar and result panel.
 */
package app.media;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BrowserChromeClient extends WebChromeClient {

	public final WebViewFragment owner;

	public BrowserChromeClient(WebViewFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		// Progress is shown only for the fragment's current URL, so a callback from another page
		// load leaves the bar alone; a progress of zero is ignored.
		if (progress > 0 && view.getUrl() != null && view.getUrl().equals(WebViewFragment.getCurrentUrl(owner))) {
			WebViewFragment.getProgressBar(owner).setProgress(progress);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		if (WebViewFragment.getResultPanel(owner) != null) {
			owner.resultPanel.pageTitle = title;
		}
	}
}
