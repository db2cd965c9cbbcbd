/*
 * RecyclerView adapter that shows each DownloadItem URL either as an image loaded with Picasso or
 * as a playable video. Each row gets a VideoListener, which writes quality labels and the aspect
 * ratio back into this adapter, a retry handler on its error view, and a frame-capture button. The
 * list is replaced whole through setDataList.
 */
package app.media;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.video.common.VideoView;
import com.drasavik.videocutter.R;

import com.squareup.picasso.Picasso;

import app.download.AppUtils;
import app.download.DownloadItem;
import app.download.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {
  public List<DownloadItem> items = new ArrayList<>();
  public final LinkFetchFragment fragment;
  /**
   * Set by VideoListener from the last reported video size and applied to rows bound after that; 0
   * leaves the frame's own ratio.
   */
  public float aspectRatio;
  public boolean autoPlayFirst;

  public VideoListAdapter(LinkFetchFragment linkFetchFragment) {
    this.fragment = linkFetchFragment;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ViewHolder viewHolder = (ViewHolder) holder;
    String url = items.get(position).url;
    if (aspectRatio > 0) {
      viewHolder.frameLayout.setAspectRatio(aspectRatio);
    }
    if (!url.contains(".jpg") && !url.contains(".png") && !url.contains("ico")) {
      viewHolder.videoView.setCustomErrorMessage(null);
      setImageMode(viewHolder, false);
      // Auto-play applies only to row 0, and only while autoPlayFirst is set.
      viewHolder.videoView.play(url, autoPlayFirst && position == 0);
    } else {
      Picasso.get().load(url).into(viewHolder.imageView, null);
      setImageMode(viewHolder, true);
    }
  }

  public final void setImageMode(ViewHolder holder, boolean imageVisible) {
    holder.imageView.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
    holder.videoView.setVisibility(imageVisible? View.GONE: View.VISIBLE);
  }

  /**
   * Replaces the rows and redraws the list.
   */
  public void setDataList(ArrayList<DownloadItem> dataList) {
    // Keeps the caller's list instead of a copy, so later changes to that list show up after the
    // next notify.
    items = dataList;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_image_layout, parent, false);
    ViewHolder holder = new ViewHolder(view);
    holder.videoView.setPlayerListener(new VideoListener(this, holder));
    holder.errorView.setOnClickListener(new RetryClickListener(this, holder));
    holder.cutButton.setOnClickListener(v -> {
      View captureView = holder.videoView.getVideoSurfaceView();
      // A frame is saved only when the video draws to a TextureView and the storage permission
      // check returns true.
      if (captureView instanceof TextureView &&
              AppUtils.requestFragmentPermission(fragment, "android.permission.WRITE_EXTERNAL_STORAGE", 0)) {
        Bitmap bitmap = ((TextureView) captureView).getBitmap();
        Analytics.instance.tracker.track("frame_save", null);
        FileUtils.saveBitmapAsync(bitmap);
      }
    });
    return holder;
  }

  /*package*/ class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public TextView textView;
    public VideoView videoView;
    public View errorView;
    public AspectRatioFrameLayout frameLayout;
    public View cutButton;

    /**
     * Looks up its views by id in text_image_layout, which must contain all six.
     */
    public ViewHolder(View itemView) {
      super(itemView);
      imageView = (ImageView) itemView.findViewById(R.id.image);
      textView = (TextView) itemView.findViewById(R.id.text);
      videoView = (VideoView) itemView.findViewById(R.id.video);
      errorView = itemView.findViewById(R.id.exo_error_message);
      frameLayout = (AspectRatioFrameLayout) itemView.findViewById(R.id.exo_content_frame);
      cutButton = itemView.findViewById(R.id.frame_cut);
    }
  }
}
