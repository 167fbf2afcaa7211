/*
 * Sends MyFirebaseMessagingService two pushes, one with a notification payload and one with data
 * fields only, and checks that each is posted as a notification. It then hands the service a new
 * token and checks where it is kept. assertShown finds a posted notification by title. It checks
 * its text, channel, small icon, and an immutable content intent that opens MainActivity with the
 * title as an extra.
 */
package com.belberex.fih.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belberex.utils.AppUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static Notification assertShown(String title, String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Notifications with another title are skipped, so either push can be checked while
            // both are posted. The first notification whose title matches is the one checked and
            // returned.
            if (!title.equals(n.extras.getString(Notification.EXTRA_TITLE))) continue;
            assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("photo_scenes_default", n.getChannelId());
            assertEquals(AppUtils.getIDDrawable("ic_stat_notify", RuntimeEnvironment.getApplication()),
                    n.getSmallIcon().getResId());
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(title, opens.getStringExtra("title"));
            // An immutable pending intent cannot have its extras filled in or changed by whoever
            // sends it.
            assertTrue(shadowOf(n.contentIntent).isImmutable());
            return n;
        }
        throw new AssertionError("no notification titled " + title);
    }

    @Test
    public void aPushShowsANotificationThatOpensTheAppAndANewTokenIsKept() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1"); // marks a notification payload
        payload.putString("gcm.n.title", "New scenarios");
        payload.putString("gcm.n.body", "Ten new pictures to fill");
        service.onMessageReceived(new RemoteMessage(payload));
        Notification first = assertShown("New scenarios", "Ten new pictures to fill");

        // notifications are numbered by the second
        for (long s = System.currentTimeMillis() / 1000; System.currentTimeMillis() / 1000 == s; ) Thread.sleep(20);
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com")
                .addData("title", "Data title").addData("body", "Data body").build());
        // Data-only messages use their title and body data fields for the notification text.
        Notification second = assertShown("Data title", "Data body");
        // opening one leaves the other's intent in force
        first.contentIntent.send();
        assertFalse(shadowOf(second.contentIntent).isCanceled());

        service.onNewToken("token-42");
        // The new token is kept in the static AppSettings.FIRToken, so it is read back from there.
        assertEquals("token-42", AppSettings.FIRToken);
    }
}
