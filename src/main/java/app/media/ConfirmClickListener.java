package app.media;

import android.content.DialogInterface;

public class ConfirmClickListener implements DialogInterface.OnClickListener {

  public final LinkFetchFragment owner;

  public ConfirmClickListener(LinkFetchFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Set only on the "download" button, so the which argument is not needed.
    LinkFetchFragment.downloadVideoFromTask(owner);
  }
}
