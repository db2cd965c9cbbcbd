// Stand-in for mobile-ffmpeg's LogCallback (not served): receives each stderr line of a run.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
