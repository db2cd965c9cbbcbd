/*
 * Handles the outcome of one item probe started by ResourceCache.validateVideos, on the UI thread.
 * A non-null result passes the item to the callback, and a cancelled probe changes nothing. A
 * failed probe that was not cancelled removes the item from its VideoInfo and from the entry
 * cached under that info's sourceUrl. When either list becomes empty, its cache entry is dropped
 * and the URL is added to pendingUrls, so loadVideoInfo refuses it afterwards.
 */
package app.download;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import app.media.ResultCallback;

public final class ValidateCallback implements Continuation {

    final CancellationTokenSource token;
    final ResultCallback<DownloadItem> callback;
    final DownloadItem video;
    final VideoInfo info;
    final String url;

    public ValidateCallback(CancellationTokenSource token, ResultCallback<DownloadItem> callback,
                            DownloadItem video, VideoInfo info, String url) {

        this.token = token;
        this.callback = callback;
        this.video = video;
        this.info = info;
        this.url = url;
    }


    @Override
    public Object then(Task task) throws Exception {

        // The probe's token is unregistered whatever the outcome.
        ResourceCache.getRequestManager().remove(token);
        // Whether this is the last listed item is read before a failed item is removed.
        final boolean last = info.videos.indexOf(video) == info.videos.size() - 1;

        if (null != task.getResult()) {
            callback.onResult(video);
        } else {

            if (!task.isCancelled()) {

                info.removeVideo(video);

                if (info.videos.isEmpty()) {
                    ResourceCache.videoInfoCache.remove(url);
                    ResourceCache.pendingUrls.add(url);
                }

                VideoInfo sourceInfo = ResourceCache.videoInfoCache.get(info.sourceUrl);

                if (null != sourceInfo) {
                    sourceInfo.removeVideo(video);

                    if (sourceInfo.videos.isEmpty()) {
                        ResourceCache.videoInfoCache.remove(info.sourceUrl);
                        ResourceCache.pendingUrls.add(info.sourceUrl);
                    }
                }
            }
        }

        // Null signals the end once this is the last listed item, valid or removed.
        if (last) {
            callback.onResult(null);
        }
        return null;
    }
}
