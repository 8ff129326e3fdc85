/*
 * Robolectric tests check that MyFirebaseMessagingService posts a notification for a message
 * carrying notification keys and posts none for a data-only one. The bundles use FCM's wire keys:
 * "gcm.n.e" set to "1" marks a notification message, and the other "gcm.n." keys give its title,
 * body and channel.
 */
package com.bellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void notificationMessageIsShownOnItsChannelAndOpensHome() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle fcm = new Bundle();
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "Servers added");
        fcm.putString("gcm.n.body", "Two new countries");
        fcm.putString("gcm.n.android_channel_id", "news");
        service.onMessageReceived(new RemoteMessage(fcm));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The message's channel id, title and body are used as given, and tapping the notification
        // opens home.
        assertEquals("news", notification.getChannelId());
        assertEquals("Servers added", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two new countries", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(oo.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessageIsIgnoredAndNotificationWithoutChannelGetsOne() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("server", "added");
        // A bundle without "gcm.n." keys is a data-only message, and nothing is posted.
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        Bundle fcm = new Bundle();
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "Servers added");
        // With no channel id in the message, the notification still gets a channel that exists in
        // the NotificationManager.
        service.onMessageReceived(new RemoteMessage(fcm));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }
}
