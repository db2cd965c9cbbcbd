package app.download;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Equality compares url only.
 */
public class DownloadItem implements Parcelable {
    public String url;
    public long id;
    public String label = "None";
    public String extension;

    public static final Parcelable.Creator<DownloadItem> CREATOR = new ItemCreator();

    public DownloadItem(String url) {
        this.url = url;
        // A new item starts with id -1.
        this.id = -1;
        String.format(Locale.US, "%d : %s", id, url);
    }

    public String getExtension() {
        // Null or empty extension falls back to "mp4".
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
        return String.format(Locale.US, "%d : %s", id, url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeLong(id);
        dest.writeString(extension);
        dest.writeString(label);
    }

    public DownloadItem(Parcel in) {
        this.url = in.readString();
        this.id = in.readLong();
        this.extension = in.readString();
        this.label = in.readString();
    }
}
