/*
 * Click handler that sets the stored title as the "odno_title" extra on the intent, sends it as a
 * local broadcast and then dismisses the dialog that holds the view.
 */
package app.download;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drasavik.videocutter.SelfApplication;

public final class RelatedSearchClickListener implements View.OnClickListener {

    final String title;
    final Intent intent;
    final Dialog dialog;

    public RelatedSearchClickListener(Intent intent, String title, Dialog dialog) {
        this.intent = intent;
        this.title = title;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Mutates the shared intent, so each click overwrites the title extra before broadcasting.
        intent.putExtra("odno_title", title);
        // Takes the broadcast manager from the application instance rather than from the clicked
        // view.
        LocalBroadcastManager.getInstance(SelfApplication.instance).sendBroadcast(intent);
        dialog.dismiss();
    }

}
