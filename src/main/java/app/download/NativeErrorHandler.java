package app.download;

import android.text.TextUtils;

import app.media.Analytics;
import d.b.a.d_2;
import d.b.a.e_2;

public class NativeErrorHandler implements d_2 {

    public NativeErrorHandler(Downloader downloader) {
    }

    public void a(e_2 logMessage) {
        String message = logMessage.b;
        switch(logMessage.a.ordinal()) {
            case 0:
                break;
            case 1:
                break;
            // Only levels at ordinals 2 and 3 are reported: every URL is collapsed to "https" and
            // the message is cut to at most 99 characters.
            case 2:
            case 3:
                if(!TextUtils.isEmpty(message)){
                    message = message.replaceAll("http(s?)://\\S*","https");
                    Analytics.logEvent("native_error",message.substring(0,Math.min(message.length(),99)));
                }
                break;
            case 4:
                break;
        }
    }
}
