/*
 * Opens the page a downloaded entry came from when its website label is tapped, through the
 * fragment's host callbacks.
 */
package app.media;

import android.view.View;

import com.video.common.DBModel;

public class ParentUrlClickListener implements View.OnClickListener {

    public final DownloadListFragment.ListAdapter adapter;
    public final DownloadListFragment.ViewHolder holder;

    public ParentUrlClickListener(DownloadListFragment.ListAdapter adapter, DownloadListFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        DBModel entry = adapter.getItem(holder.getAdapterPosition());
        if (adapter.fragment.callbacks != null && !"www".equals((holder.websiteView.getText().toString()))) {
            adapter.fragment.callbacks.showUrl(entry.parentUrl);
        }
    }
}
