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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static void assertShown(String title, String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (!title.equals(n.extras.getString(Notification.EXTRA_TITLE))) continue;
            assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("photo_scenes_default", n.getChannelId());
            assertEquals(AppUtils.getIDDrawable("ic_stat_notify", RuntimeEnvironment.getApplication()),
                    n.getSmallIcon().getResId());
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
            return;
        }
        throw new AssertionError("no notification titled " + title);
    }

    @Test
    public void aPushShowsANotificationThatOpensTheAppAndANewTokenIsKept() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1"); // marks a notification payload
        payload.putString("gcm.n.title", "New scenarios");
        payload.putString("gcm.n.body", "Ten new pictures to fill");
        service.onMessageReceived(new RemoteMessage(payload));
        assertShown("New scenarios", "Ten new pictures to fill");

        AppHarness.idle(1000); // notifications are numbered by the second
        service.onMessageReceived(new RemoteMessage.Builder("sender@gcm.googleapis.com")
                .addData("title", "Data title").addData("body", "Data body").build());
        assertShown("Data title", "Data body");

        service.onNewToken("token-42");
        assertEquals("token-42", AppSettings.FIRToken);
    }
}
