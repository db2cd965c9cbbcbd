/*
 * Handles a tap on a download list row. A finished entry is opened for watching, a pending one is
 * left alone, and any other entry is set to PENDING and downloaded again.
 */
package app.media;

import android.view.View;

import com.video.common.DBModel;

public class DownloadItemClickListener implements View.OnClickListener {

	public final DownloadListFragment.ListAdapter adapter;
	public final DownloadListFragment.ViewHolder holder;

	public DownloadItemClickListener(DownloadListFragment.ListAdapter adapter, DownloadListFragment.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		int pos = adapter.reversePosition(holder.getAdapterPosition());
		DBModel entry = adapter.items.valueAt(pos);
		if (entry == null) return;
		if (entry.isFinished()) {
			DownloadListFragment.watchFor(adapter.fragment, entry.file);
		} else if (!entry.isPending()) {
			entry.state = "PENDING";
			DownloadListFragment.downloadFor(adapter.fragment ,entry, adapter.items.keyAt(pos));
			// The row is refreshed only if the state is still PENDING after downloadFor returns.
			if (entry.isPending()) {
				adapter.notifyItemChanged(holder.getAdapterPosition(), null);
			}
		}
	}
}
