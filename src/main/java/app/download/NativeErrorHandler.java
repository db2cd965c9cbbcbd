package app.download;

import android.text.TextUtils;

import app.media.Analytics;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;

public class NativeErrorHandler implements LogCallback {

    public NativeErrorHandler(Downloader downloader) {
    }

    @Override
    public void apply(LogMessage logMessage) {
        String message = logMessage.getText();
        Level level = logMessage.getLevel();
        switch(level) {
            case AV_LOG_QUIET:
                break;
            case AV_LOG_PANIC:
                break;
            // Only FATAL and ERROR lines are reported: every URL is collapsed to "https" and
            // the message is cut to at most 99 characters.
            case AV_LOG_FATAL:
            case AV_LOG_ERROR:
                if(!TextUtils.isEmpty(message)){
                    message = message.replaceAll("http(s?)://\\S*","https");
                    Analytics.logEvent("native_error",message.substring(0,Math.min(message.length(),99)));
                }
                break;
            case AV_LOG_WARNING:
                break;
        }
    }
}
