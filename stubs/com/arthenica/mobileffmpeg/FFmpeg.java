// Stand-in for mobile-ffmpeg's FFmpeg (not served): execute(String[]) runs Debian's ffmpeg program
// (/usr/bin/ffmpeg) with the given arguments and waits for it. The only option added is a leading
// "-loglevel +level", which keeps the log level and only tags each stderr line with its level
// ("[error] ..."); the tag is read into the LogMessage's Level and removed from its text (a line
// without a tag is AV_LOG_STDERR). Every stderr line (lines end at '\n' or '\r') goes to the log
// callback; each progress line ("... size=  42kB time=00:00:03.01 ...") goes to the statistics
// callback as time in ms. stdin is empty, so ffmpeg asks nothing. Returns the
// program's exit code: 0 on success, 255 when cancelled, 1 when the program cannot be started.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final int RETURN_CODE_CANCEL = 255;
    private static final String TAG = "mobile-ffmpeg";
    private static final String PROGRAM = "/usr/bin/ffmpeg";
    /** Optional "[name @ 0x...] " context prefixes, then the level tag. */
    private static final Pattern LEVEL_TAG = Pattern.compile(
            "^((?:\\[[^\\]]* @ 0x[0-9a-fA-F]+\\] )*)\\[(quiet|panic|fatal|error|warning|info|verbose|debug|trace)\\] ");
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    private static volatile Process running;
    private static volatile boolean cancelled;

    private FFmpeg() {
    }

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(PROGRAM);
        command.add("-loglevel");
        command.add("+level");
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process;
        synchronized (FFmpeg.class) {
            cancelled = false;
            try {
                process = builder.start();
            } catch (IOException e) {
                Log.e(TAG, "cannot start " + PROGRAM, e);
                return 1;
            }
            running = process;
        }
        try {
            readStderr(process);
            int code = process.waitFor();
            return cancelled ? RETURN_CODE_CANCEL : code;
        } catch (IOException e) {
            // The stream breaks when the process is destroyed.
            process.destroy();
            try {
                int code = process.waitFor();
                return cancelled ? RETURN_CODE_CANCEL : code;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return RETURN_CODE_CANCEL;
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return RETURN_CODE_CANCEL;
        } finally {
            synchronized (FFmpeg.class) {
                if (running == process) {
                    running = null;
                }
            }
        }
    }

    /** Ends the running execution, whose execute then returns 255. */
    public static void cancel() {
        synchronized (FFmpeg.class) {
            Process process = running;
            if (process != null) {
                cancelled = true;
                process.destroy();
            }
        }
    }

    private static void readStderr(Process process) throws IOException {
        try (Reader reader = new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0) {
                        handleLine(line.toString());
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                handleLine(line.toString());
            }
        }
    }

    private static void handleLine(String line) {
        Level level = Level.AV_LOG_STDERR;
        String text = line;
        Matcher tag = LEVEL_TAG.matcher(line);
        if (tag.find()) {
            level = Level.valueOf("AV_LOG_" + tag.group(2).toUpperCase(Locale.ROOT));
            text = tag.group(1) + line.substring(tag.end());
        }
        LogCallback logCallback = Config.getLogCallback();
        if (logCallback != null) {
            try {
                logCallback.apply(new LogMessage(level, text));
            } catch (RuntimeException e) {
                Log.e(TAG, "log callback failed", e);
            }
        }
        StatisticsCallback statisticsCallback = Config.getStatisticsCallback();
        Matcher time = TIME.matcher(text);
        if (statisticsCallback != null && time.find()) {
            long ms = Long.parseLong(time.group(2)) * 3600000L + Long.parseLong(time.group(3)) * 60000L
                    + Math.round(Double.parseDouble(time.group(4)) * 1000d);
            if (!time.group(1).isEmpty()) {
                ms = -ms;
            }
            try {
                statisticsCallback.apply(new Statistics((int) ms));
            } catch (RuntimeException e) {
                Log.e(TAG, "statistics callback failed", e);
            }
        }
    }
}
