/*
 * Applies download broadcasts to the owning fragment's download list adapter, updating one row per
 * message. Messages are ignored while the adapter is missing or has no items.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.video.common.DBModel;

public class ProgressReceiver extends BroadcastReceiver {

	public final DownloadListFragment owner;

	public ProgressReceiver(DownloadListFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DownloadListFragment.getAdapter(owner) != null &&
				DownloadListFragment.getAdapter(owner).items.size() != 0) {
			int progress = intent.getIntExtra("_progress", -1);
			int downloadId = intent.getIntExtra("_id", -1);
			String name = intent.getStringExtra("_file_name");
			boolean failed = intent.getBooleanExtra("_failed", false);
			// Cases are checked in order: a positive progress first, then the failed flag, then a
			// file name. A missing progress or id reads as -1, so a message carrying none of these
			// changes nothing.
			if (progress > 0) {
				DownloadListFragment.ListAdapter adapter = DownloadListFragment.getAdapter(owner);
				int pos = adapter.reversePosition(adapter.items.indexOfKey(downloadId));
				adapter.notifyItemChanged(pos, progress);
			} else if (failed) {
				DownloadListFragment.getAdapter(owner).markFailed(downloadId);
			} else if (!TextUtils.isEmpty(name)) {
				DownloadListFragment.hasNewItems = true;
				DownloadListFragment.ListAdapter adapter = DownloadListFragment.getAdapter(owner);
				// The entry is found by its database id, switched to FINISHED with its file set,
				// and its row is refreshed with no payload.
				DBModel item = adapter.items.get(downloadId);
				if (item != null) {
					item.state = "FINISHED";

					item.file = name;
					int pos = adapter.reversePosition(adapter.items.indexOfKey(downloadId));
					adapter.notifyItemChanged(pos, null);
				}
			}
		}
	}
}
