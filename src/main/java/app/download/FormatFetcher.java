package app.download;

import android.content.Context;

import d.a.a.e_2;

/**
 * Fetches the stream formats of a video url, keyed by format id.
 */
public final class FormatFetcher extends e_2 {

    /**
     * Passes the context to the superclass constructor and adds no behavior of its own.
     */
    public FormatFetcher(Context context) {
        super(context);
    }

}
