/*
 * Turns incoming Firebase messages that carry a notification payload into a local notification
 * that opens oo when tapped; data-only messages are ignored.
 */
package com.bellafen.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null)
            showNotify(remoteMessage.getNotification().getChannelId(),remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());

    }
    public void showNotify(String notifyID,String title,String message){
        // The message's channel id is used when present, otherwise "default".
        String channelId = notifyID != null ? notifyID : "default";
        Intent intent=new Intent(this,oo.class);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // FLAG_ONE_SHOT lets the pending intent be used only once; request code 0 is used for
        // every notification.
        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_vpn)  // notification icon
                .setContentTitle(title)
                .setContentText(message) // message for notification
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true) // clear notification after click
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification is posted only to an existing channel; creating one with
        // an id that already exists adds no duplicate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the one before it.
        mNotificationManager.notify(0, builder.build());
    }
}
