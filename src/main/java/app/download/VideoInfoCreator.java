/*
 * Parcelable creator for VideoInfo that rebuilds instances through the Parcel constructor and
 * allocates empty arrays of the requested size.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;

public final class VideoInfoCreator implements Parcelable.Creator<VideoInfo> {

    @Override
    public VideoInfo createFromParcel(Parcel parcel) {
        return new VideoInfo(parcel);
    }

    @Override
    public VideoInfo[] newArray(int i) {
        return new VideoInfo[i];
    }
}
