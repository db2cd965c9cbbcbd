/*
 * Handles a video fetch started by ResourceCache.loadVideoInfo, on the UI thread. On success it
 * caches the VideoInfo and passes it to the callback; on cancellation it frees the URL for another
 * attempt; otherwise it reports the error. The info is returned unchanged so that
 * FetchSuccessCallback receives it next.
 */
package app.download;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import app.media.ErrorCallback;
import app.media.ResultCallback;

public final class FetchResultCallback implements Continuation<VideoInfo, VideoInfo> {

    final CancellationTokenSource token;
    final String url;
    final String originUrl;
    final ResultCallback<VideoInfo> callback;
    final ErrorCallback errorCallback;

    public FetchResultCallback(CancellationTokenSource token, String finalUrl, String originUrl,
                               ResultCallback<VideoInfo> callback, ErrorCallback errorCallback) {
        this.token = token;
        this.url = finalUrl;
        this.originUrl = originUrl;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public VideoInfo then(Task<VideoInfo> task) throws Exception {

        // The token is unregistered before any branch, so success, cancellation and error all
        // release it.
        ResourceCache.getRequestManager().remove(token);
        VideoInfo info = task.getResult();

        if (null != info && TimeFormatter.isGenuinePackage()) {

            ResourceCache.pendingUrls.remove(this.url);
            ResourceCache.videoInfoCache.put(this.url, info);

            // An existing entry for the origin URL is kept; only a missing one is filled with this
            // result.
            if (!ResourceCache.videoInfoCache.containsKey(originUrl)) {
                ResourceCache.videoInfoCache.put(originUrl, info);
            }
            info.sourceUrl = originUrl;
            callback.onResult(info);
        } else {
            if (task.isCancelled()) {
                ResourceCache.pendingUrls.remove(this.url);
            } else {
                // After an error the URL stays in pendingUrls, so loadVideoInfo refuses it later.
                errorCallback.onError(task.getError());
            }
        }
        return info;
    }
}
