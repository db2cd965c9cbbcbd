// Stand-in for mobile-ffmpeg's LogMessage (not served): one line of the ffmpeg program's stderr
// with its log level.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final Level level;
    private final String text;

    LogMessage(Level level, String text) {
        this.level = level;
        this.text = text;
    }

    public Level getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }
}
