// Stand-in for mobile-ffmpeg's Statistics (not served): the progress of a run as read from one
// progress line of the ffmpeg program ("time=" as milliseconds, "size=" as bytes).
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int time;
    private final long size;

    Statistics(int time, long size) {
        this.time = time;
        this.size = size;
    }

    /** Position reached in the output, in milliseconds. */
    public int getTime() {
        return time;
    }

    /** Output written so far, in bytes. */
    public long getSize() {
        return size;
    }
}
