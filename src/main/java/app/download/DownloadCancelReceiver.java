/*
 * Cancels the download whose id is in the db_id extra, through AppServices.downloader, only when
 * the broadcast action is cancel.download.action. Any other action is ignored.
 */
package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.video.common.DownloadService;

public class DownloadCancelReceiver extends BroadcastReceiver {

    public DownloadCancelReceiver(DownloadService downloadService) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("cancel.download.action".equals(intent.getAction())) {
            // A missing db_id yields -1, which is still passed to cancel.
            int id = intent.getIntExtra("db_id", -1);
            AppServices.downloader.cancel(id);
        }
    }
}
