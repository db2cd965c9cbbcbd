/*
 * Builds the ongoing notification used for download progress. On Android O and later it first
 * registers a low-importance channel. It then returns a builder that opens LinkActivity with
 * action "not_click" when tapped and, if asked, carries a cancel action aimed at DService. Callers
 * add text and progress and post it themselves.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.video.common.DService;
import com.drasavik.videocutter.LinkActivity;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import java.util.Random;

public class NotificationHelper {

    /**
     * One fixed id, so every launch updates the same channel and keeps the user's settings for it.
     */
    public static final String channelId = "downloads";

    public static NotificationCompat.Builder createNotification(final Service service,
                                                                boolean withCancelBtn) {
        // Channels exist only from API 26. Recreating one with the same id updates its name and
        // description, but the system keeps any importance the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            CharSequence name = service.getString(R.string.channel_name);
            String description = service.getString(R.string.channel_description);
            // Low importance shows the notification without sound, which suits its frequent
            // progress updates.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Intent notificationIntent = new Intent(service,
                LinkActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("not_click");
        // Request code 0 with no flags means repeated calls share one matching PendingIntent for
        // this activity intent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(service, 0,
                        notificationIntent, 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(service, channelId);

        builder.setSmallIcon(
                R.drawable.exo_icon_play);

        builder.setColor(ContextCompat.getColor(SelfApplication.instance, R.color.prim_color));
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancel keep the notification in place while a task runs;
        // DownloadNotifier clears the ongoing flag on success.
        builder.setOngoing(true);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);

        builder.setStyle(new NotificationCompat.BigTextStyle());

        // The cancel action is only added when requested and the device is not below Lollipop.
        if (withCancelBtn && !AppUtils.isBelowLollipop()) {
            Intent actionCancelIntent = new Intent(service, DService.class);

            // DService receives the extra cmd with value 0 when the cancel button is pressed.
            actionCancelIntent.putExtra("cmd", 0);
            // Extras do not count when PendingIntents are matched, so the request code is what
            // separates this one. A repeated random value would reuse an existing PendingIntent.
            PendingIntent actionCancelPIntent = PendingIntent.getService(service,
                    randomRequestCode(),
                    actionCancelIntent, 0
            );

            String cancelDownloadTitle = service.getString(R.string.action_cancel);
            NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_stop_black_24dp,
                    cancelDownloadTitle, actionCancelPIntent);


            builder.addAction(action);

        }
        return builder;
    }

    /**
     * Returns a value from 0 to 99999 from a fresh Random on each call, so repeats are possible.
     */
    public static int randomRequestCode() {
        Random random = new Random();
        return random.nextInt(100000);
    }

    public static String getDownloadingTitle() {
        return SelfApplication.instance.getString(R.string.exo_download_downloading);
    }
}
