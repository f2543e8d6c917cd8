/*
 * On each broadcast, posts one notification that reopens HomeActivity. On API 26 and up it first
 * registers the notification channel. Tapping the notification opens HomeActivity with CLEAR_TOP
 * and removes the notification.
 */
package com.almefen.change.voicechanger2.moduls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.almefen.change.voicechanger2.R;
import com.almefen.change.voicechanger2.activitys.HomeActivity;

/**
 * The daily 9:00 reminder that HomeActivity schedules: a notification that opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Channel id shared by the channel registration and the builder; both must match or the
     * notification is not shown on API 26 and up.
     */
    private static final String CHANNEL = "reminder";
    /**
     * Used as both the notify id and the PendingIntent request code, so each new reminder replaces
     * the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; registering the same id again on later alarms does not
        // create a duplicate.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent for this request code and refreshes it
        // with the new intent.
        PendingIntent content = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // setAutoCancel removes the notification when its content intent fires.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_normal)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.title_reminder))
                .setContentIntent(content)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
