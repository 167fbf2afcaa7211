/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification that opens
 * MainActivity, with the message title as an intent extra. The title and body come from the
 * notification payload when there is one, or else from the "title" and "body" keys of the data
 * payload. onNewToken keeps the latest registration token in AppSettings.FIRToken.
 */
package com.belberex.fih.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

   public final void showNotification(RemoteMessage remoteMessage) {

      String title, msg;

      // For data-only messages a missing "title" or "body" key gives null, and the notification is
      // built with that null text.
      if(remoteMessage.getNotification() == null) {
         title = remoteMessage.getData().get("title");
         msg = remoteMessage.getData().get("body");
      } else {
         title = remoteMessage.getNotification().getTitle();
         msg = remoteMessage.getNotification().getBody();
      }

      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("title", title);
      // CLEAR_TOP brings an existing MainActivity to the top and clears the activities above it,
      // rather than stacking another copy over them.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The ID is the time in seconds, so notifications usually stack, but two within the same
      // second replace each other. It is also the request code, so each notification has its own
      // one-shot PendingIntent, whose title the replacing one updates (immutable, as newer
      // platforms require).
      int notificationId = (int) (System.currentTimeMillis() / 1000L);
      PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      // The same channel id is used for the builder and for the channel created below, so on Oreo
      // and later the notification is posted to that channel.
      String channelId = getString(AppUtils.getIDString("default_notification_channel_id", this));
      Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      NotificationCompat.Builder notificationBuilder =
              new NotificationCompat.Builder(this, channelId)
                      .setSmallIcon(AppUtils.getIDDrawable("ic_stat_notify", this))
                      .setContentText(msg)
                      .setContentTitle(title)
                      .setColor(Color.BLUE)
                      .setAutoCancel(true)
                      .setSound(defaultSoundUri)
                      .setContentIntent(pendingIntent);

      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // When the system gives no notification manager, nothing is posted.
      if (notificationManager != null) {
         // Since android Oreo notification channel is needed.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created again for each notification; creating a channel that already
            // exists doesn't change its importance or sound.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
         }

         notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
      }
   }

   /**
    * Every received message, whatever its payload type, ends in showNotification.
    */
   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {

      String fromText = "From: " + remoteMessage.getFrom();

      // Check if message contains a data payload.
      if (remoteMessage.getData().size() > 0) {
         String dataText = "Message data payload: " + remoteMessage.getData();
      }

      // Check if message contains a notification payload.
      if (remoteMessage.getNotification() != null) {
         String bodyText = "Message Notification Body: " + remoteMessage.getNotification().getBody();
      }

      showNotification(remoteMessage);

   }

   /**
    * Called whenever Firebase issues a new token; each call overwrites the stored value.
    */
   @Override
   public void onNewToken(String token) {
      super.onNewToken(token);
      AppSettings.FIRToken = token;
      // The token is logged only when MyLog.LEVEL equals Log.ERROR.
      if( MyLog.LEVEL == Log.ERROR ) {
         MyLog.d("MyFirebaseMsgService", "Refreshed token: " + token);
      }
   }
}
