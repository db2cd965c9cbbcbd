/*
 * Handles the action button on a download list row, choosing by entry state. Finished entries are
 * shared, pending ones are cancelled and marked failed, and any other entry is deleted from the
 * task database and from the list.
 */
package app.media;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.video.common.DBModel;
import com.drasavik.videocutter.SelfApplication;

import app.download.AppServices;
import app.download.AppUtils;
import app.download.DownloadTracker;

import java.io.File;

public class DownloadActionClickListener implements View.OnClickListener {

	public final DownloadListFragment.ListAdapter adapter;
	public final DownloadListFragment.ViewHolder holder;

	public DownloadActionClickListener(DownloadListFragment.ListAdapter adapter, DownloadListFragment.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		int pos = holder.getAdapterPosition();
		DBModel entry = adapter.getItem(pos);
		if (entry == null)
			return;
		if (entry.isFinished()) {
			AppUtils.shareFile(new File(entry.file), adapter.fragment.getActivity());
		} else if (entry.isPending()) {
			Integer key = adapter.getKey(pos);
			DownloadTracker manager = DownloadTracker.instance;
			boolean result = false;
			if (manager != null) {
				for (Long dmId : manager.downloadIdMap.keySet()) {
					Integer id = DownloadTracker.instance.downloadIdMap.get(dmId);
					if (key.equals(id)) {
						DownloadTracker.instance.removeDownload(dmId, id);
						result = true;
						break;
					}
				}
			}
			if (!result) {
				LocalBroadcastManager.getInstance(SelfApplication.instance)
						.sendBroadcast(new Intent("cancel.download.action").putExtra("db_id", (int) key));
			}

			// Runs whichever way the cancel went, so the row shows as failed right away.
			adapter.markFailed(key);
		} else {
			int key = adapter.getKey(pos);
			if (AppServices.taskDatabase.deleteById(key)) {
				// Removes by key, not by position, and the row is dropped only if the database
				// delete succeeded.
				adapter.items.remove(key);
				adapter.notifyItemRemoved(pos);
			}
		}
	}
}
