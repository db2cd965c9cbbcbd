/*
 * Describes one downloadable video (its URL, byte size, display label and file extension) and
 * travels between components as a Parcelable rebuilt by ItemCreator. Two items are equal when
 * their URLs are equal, whatever their size or label, so hashed collections keep one entry per
 * URL.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class DownloadItem implements Parcelable {
    public String url;
    public long size;
    public String label = "None";
    public String extension;

    public static final Parcelable.Creator<DownloadItem> CREATOR = new ItemCreator();

    public DownloadItem(String url) {
        this.url = url;
        // A new item starts with size -1 (not yet known).
        this.size = -1;
    }

    /**
     * Falls back to "mp4" when extension is null or empty.
     */
    public String getExtension() {
        return !TextUtils.isEmpty(extension) ? extension : "mp4";
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj ||
                obj instanceof DownloadItem &&
                        url.equals(((DownloadItem) obj).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        // E.g. an item of 1024 bytes prints as "1024 : " followed by its URL; Locale.US keeps the
        // digits Western.
        return String.format(Locale.US, "%d : %s", size, url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor below: url, size, extension, label.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeLong(size);
        dest.writeString(extension);
        dest.writeString(label);
    }

    public DownloadItem(Parcel in) {
        this.url = in.readString();
        this.size = in.readLong();
        this.extension = in.readString();
        this.label = in.readString();
    }
}
