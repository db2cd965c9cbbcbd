/*
 * Saves a favourite page's icon and a preview image into the external cache directory as
 * background work, storing their file paths on the FavoritePage it was given. Both files share one
 * random UUID in their names. The preview comes either from a pixel copy of the web view's area in
 * the window or from a bitmap passed in.
 */
package app.media;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import com.drasavik.videocutter.SelfApplication;

import app.download.FavoritePage;
import app.download.FileUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScreenshotTask implements Callable<Void> {

	public final WebViewFragment owner;
	public final Bitmap favicon;
	public final FavoritePage info;
	public final boolean useWindowScreenshot;
	public final Bitmap screenshot;

	public ScreenshotTask(WebViewFragment fragment, Bitmap favicon, FavoritePage info, boolean useWindowScreenshot, Bitmap screenshot) {
		owner = fragment;

		this.favicon = favicon;
		this.info = info;
		this.useWindowScreenshot = useWindowScreenshot;
		this.screenshot = screenshot;
	}

	@Override
	@SuppressLint("NewApi")
	public Void call() {
		return takeScreenshot();
	}

	@SuppressLint("NewApi")
	public Void takeScreenshot() {
		String uuid = UUID.randomUUID().toString();
		File cacheDir = SelfApplication.instance.getExternalCacheDir();
		if (favicon != null) {
			// Without a favicon, info.cutRange stays as it was.
			String iconPath = cacheDir + "/ico_" + uuid + ".ico";
			FileUtils.compressBitmap(favicon, iconPath, 90);
			info.cutRange = iconPath;
		}
		final String screenshotPath = cacheDir  + "/Screenshot_" + uuid + ".jpg";
		if (useWindowScreenshot) {
			int[] xy = new int[2];
			WebViewFragment.getWebView(owner).getLocationInWindow(xy);
			int w = WebViewFragment.getWebView(owner).getWidth();
			int h = WebViewFragment.getWebView(owner).getHeight();
			// Only the top half of the view is copied, and PixelCopy scales it into a bitmap of
			// half the width and a quarter of the view height; e.g. a 1080x1920 view gives a
			// 1080x960 source rectangle and a 540x480 bitmap.
			h = h/2;
			final Bitmap bitmap = Bitmap.createBitmap( w/2, h/2, Bitmap.Config.ARGB_8888);
			final CountDownLatch copied = new CountDownLatch(1);
			// The callback runs on the main looper, so this task must run off the main thread;
			// otherwise the await below blocks the thread that delivers the copy until it times
			// out.
			PixelCopy.request(owner.getActivity().getWindow(),
					new Rect(xy[0], xy[1], xy[0] + w, xy[1] + h), bitmap, (copyResult -> {
						if(copyResult == PixelCopy.SUCCESS) {
							FileUtils.compressBitmap(bitmap, screenshotPath, 90);
							info.path = screenshotPath;
						}
						copied.countDown();
					}), new Handler(Looper.getMainLooper()));
			// The copy is written on the main thread; waiting for it (at most 2 s) lets the
			// favourite broadcast that follows this task find the file.
			try {
				copied.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
		} else {
			if (screenshot != null) {
				FileUtils.compressBitmap(screenshot, screenshotPath, 90);
				info.path = screenshotPath;
			}
		}
		// info.path is set only once the screenshot file is written; a failed copy or a missing
		// screenshot leaves it unset.
		return null;
	}
}
