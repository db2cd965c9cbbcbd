package app.media;

import android.content.DialogInterface;

public class ConfirmClickListener implements DialogInterface.OnClickListener {

  public final LinkFetchFragment owner;

  public ConfirmClickListener(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every button starts the download; the which argument is ignored.
    LinkFetchFragment.downloadVideoFromTask(owner);
  }
}
