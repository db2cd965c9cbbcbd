/*
 * Opens LinkActivity with the action "not_click" whenever this broadcast arrives.
 */
package com.video.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.SelfApplication;

public class DownloadNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent openIntent = new Intent(SelfApplication.instance, LinkActivity.class);
        // NEW_TASK is required to start an activity from the application context; SINGLE_TOP
        // reuses an instance already on top.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.setAction("not_click");
        SelfApplication.instance.startActivity(openIntent);
    }
}
