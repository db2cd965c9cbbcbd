/*
 * Rebuilds DownloadItem objects from a Parcel through DownloadItem's Parcel constructor, and
 * creates typed arrays for them.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;

public final class ItemCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return new DownloadItem(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new DownloadItem[size];
    }
}
