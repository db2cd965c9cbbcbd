/*
 * Holds one media item's downloadable video list along with its page URL, source URL and file
 * name, and tells registered observers when the list changes. addVideos puts new items at the
 * front and removeVideo takes them out, and both notify every observer. Parceling carries only the
 * videos, file name and source URL, and writing a parcel also drops all observers. DEFAULT_INFO is
 * a preset entry whose name setFileName cannot change.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.StringUtils;

public class VideoInfo implements Parcelable {
    public static final Parcelable.Creator<VideoInfo> CREATOR;
    public static final VideoInfo DEFAULT_INFO;
    public String pageUrl;
    public boolean flagged;
    /**
     * Set by callers that want the editor to start playing the first video.
     */
    public boolean autoPlay;
    public boolean nameLocked;
    public String fileName;
    public String sourceUrl;
    // Copied on write: an observer may drop itself while it is told of a change.
    public List<InternalDataObserver> observers = new CopyOnWriteArrayList<InternalDataObserver>();
    public ArrayList<DownloadItem> videos = new UniqueArrayList<DownloadItem>();

    static {
        DEFAULT_INFO = new VideoInfo(new ArrayList<DownloadItem>(), "youtube.com");
        // The lock is set before fileName, and the direct assignment skips setFileName's character
        // replacement.
        VideoInfo.DEFAULT_INFO.nameLocked = true;
        VideoInfo.DEFAULT_INFO.fileName = "youtube.com";
        CREATOR = new VideoInfoCreator();
    }

    public VideoInfo(List<DownloadItem> videos, String sourceUrl) {
        this.addVideos(videos);
        this.sourceUrl = sourceUrl;
        // Extensions are filled in after the items are added, taken from each item's URL; for
        // example, a URL ending in clip.mp4 gives mp4.
        for (final DownloadItem item : videos) {
            item.extension = MimeTypeMap.getFileExtensionFromUrl(item.url);
        }
    }

    public static String setPageUrl(final VideoInfo videoInfo, final String pageUrl) {
        return videoInfo.pageUrl = pageUrl;
    }

    public void setFileName(final String s) {
        if (!this.nameLocked) {
            String fileName = s;
            if (!TextUtils.isEmpty(s)) {
                // Each run of characters not allowed in file names becomes a single dash, so a:b?c
                // becomes a-b-c; null or empty input is stored unchanged.
                fileName = s.replaceAll("[\\\\/:\"*?<>|]+", "-");
            }
            this.fileName = fileName;
        }
    }



    /**
     * Tells every registered observer that the video list changed; arg is not used.
     */
    public static void notifyObservers(final VideoInfo videoInfo, final Object arg) {
        final Iterator<InternalDataObserver> iterator = videoInfo.observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDataChanged();
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int n) {
        // Observers cannot be parceled and are cleared here, so a live object loses its listeners
        // once it is written.
        this.observers.clear();
        parcel.writeTypedList(this.videos);
        parcel.writeString(this.fileName);
        parcel.writeString(this.sourceUrl);
    }

    public void removeVideo(final DownloadItem downloadItem) {
        this.videos.remove(downloadItem);
        final Iterator<InternalDataObserver> iterator = this.observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDataChanged();
        }
    }

    public void addVideos(final List<DownloadItem> list) {
        this.videos.addAll(0, list);
        final Iterator<InternalDataObserver> iterator = this.observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onDataChanged();
        }
    }

    public String buildFileName(final String s) {
        if (!TextUtils.isEmpty(this.fileName)) {
            final String concat = this.fileName + "." + s;
            // The 255-byte limit is checked on the default-charset encoding; when it is exceeded,
            // the name is cut to its first 80 chars before the extension is added.
            if (concat.getBytes().length > 255) {
                return this.fileName.substring(0, 80) + "." + s;
            }
            return concat;
        } else {
            // Without a file name, the base name Slash Download is used.
            return StringUtils.concat("Slash Download.", s);
        }
    }

    /**
     * Restores only the three written fields, in write order; pageUrl and the flags take their
     * defaults, and observers start empty.
     */
    public VideoInfo(final Parcel parcel) {
        this.videos = parcel.createTypedArrayList(DownloadItem.CREATOR);
        this.fileName = parcel.readString();
        this.sourceUrl = parcel.readString();
    }

    public DownloadItem getFirstVideo() {
        return this.videos.isEmpty() ? null : this.videos.get(0);
    }

    /**
     * A view showing this item (the editor, the mini player); it refreshes when the video list changes.
     */
    public interface InternalDataObserver {
        void onDataChanged();
    }
}
