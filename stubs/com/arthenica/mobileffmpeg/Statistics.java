// Stand-in for mobile-ffmpeg's Statistics (not served): the progress of a run as read from one
// progress line of the ffmpeg program ("time=" as milliseconds).
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** Position reached in the output, in milliseconds. */
    public int getTime() {
        return time;
    }
}
