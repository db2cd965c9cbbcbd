/*
 * Opens the viewer for one video of a VideoInfo entry: on click it fires an intent with a custom
 * action carrying the entry's file name, the URL of the video at the captured position, and the
 * source URL.
 */
package app.download;

import android.content.Intent;
import android.view.View;

import com.drasavik.videocutter.SelfApplication;

public final class SlashItemClickListener implements View.OnClickListener {
    public final VideoInfo holder;
    public final int position;

    public SlashItemClickListener(VideoInfo holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("com.videolink.cutter.view");
        intent.putExtra("slash_title", holder.fileName);
        // position is fixed at construction and must be a valid index into holder.videos.
        intent.putExtra("slash_url", holder.videos.get(position).url);
        intent.putExtra("slash_host", holder.sourceUrl);
        // Started from the application context, so it needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SelfApplication.instance.startActivity(intent);
    }
}
