/*
 * Picasso request handler that turns video URIs into thumbnail bitmaps. Requests with scheme
 * video, http or https are accepted; http and https sources have a frame read by
 * MediaMetadataRetriever, while video URIs go to ThumbnailUtils with the URI's path. A failed
 * remote read becomes an IOException for Picasso to report.
 */
package app.download;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;
import java.util.HashMap;

public class VideoThumbnailHandler extends RequestHandler {
    public static String schemeVideo = "video";
    public static String schemeHttp = "http";
    public static String schemeHttps = "https";

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return schemeVideo.equals(scheme) ||
                schemeHttp.equals(scheme) ||
                schemeHttps.equals(scheme);
    }

    @Override
    public Result load(Request data, int arg1) throws IOException {
        Bitmap bitmap = null;
        // contains("http") covers both http and https; canHandleRequest lets through only the
        // three schemes, so anything else here is video.
        boolean isRemote = data.uri.getScheme().contains("http");
        if (isRemote) {
            String videoPath = data.uri.toString();
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try
            {
                mediaMetadataRetriever = new MediaMetadataRetriever();

                bitmap = null;

                // The overload taking a header map is the one for network sources; the map is
                // empty.
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());

                bitmap = mediaMetadataRetriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST);
            }
            catch (Exception e)
            {
                // Any failure is reported with its cause, rather than as a null bitmap.
                String message = "Exception in retriveVideoFrameFromVideo(String videoPath)" + e.getMessage();
                throw new IOException(message, e);
            }
            finally
            {
                // Released on every path, including after a failure, so the native retriever is
                // freed.
                if (mediaMetadataRetriever != null)
                {
                    mediaMetadataRetriever.release();
                }
            }
        } else {
            // MINI_KIND gives a small thumbnail; a file that cannot be decoded yields null.
            bitmap = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        }
        // DISK is reported for remote frames too.
        // A null bitmap is rejected with "bitmap == null".
        Picasso.LoadedFrom from = Picasso.LoadedFrom.DISK;
        return new Result(bitmap, from);
    }

}
