// Stand-in for mobile-ffmpeg's log level (not served): FFmpeg's log levels, lowest ordinal first.
// AV_LOG_STDERR marks a line that the ffmpeg program wrote to stderr without a level.
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_STDERR,
    AV_LOG_QUIET,
    AV_LOG_PANIC,
    AV_LOG_FATAL,
    AV_LOG_ERROR,
    AV_LOG_WARNING,
    AV_LOG_INFO,
    AV_LOG_VERBOSE,
    AV_LOG_DEBUG,
    AV_LOG_TRACE
}
