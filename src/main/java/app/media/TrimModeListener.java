/*
 * Links TrimControls mode events to the owning fragment. Clip requests replay the preview over
 * start to end, and resetIcon restores the download icon. Entering trim mode shows a helper dialog
 * whose callback clears helpShowing.
 */
package app.media;

import com.drasavik.videocutter.R;

import app.download.DialogUtils;

public class TrimModeListener implements TrimControls.ModeListener {

  public final LinkFetchFragment owner;

  public TrimModeListener(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void loadClip(String url, long start, long end) {
    owner.playPreview(url, start, end);
  }

  @Override
  public void resetIcon() {
    LinkFetchFragment.getActionButton(owner).setImageResource(R.drawable.ic_file_download_black_24dp);
  }

  @Override
  public void onModeEnter() {
    DialogUtils.showTrimHelperDialog(owner.getActivity(), (d) -> {
      // The callback runs after the dialog closes, so the controls are checked for null at that
      // point.
      if (LinkFetchFragment.getControls(TrimModeListener.this.owner) != null) {
        LinkFetchFragment.getControls(TrimModeListener.this.owner).helpShowing = false;
      }
    });
  }

  @Override
  public void onModeExit() {
  }
}
