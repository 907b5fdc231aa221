/*
 * Handles incoming Firebase messages and turns them into system notifications. Each message first
 * sets isRedirectToNotification in the same preferences file the rest of the app reads. Messages
 * with a notification part then go to showNotification, which builds a notification whose tap
 * opens the Notification activity. On Android O and later it first makes sure the notification
 * channel exists. New tokens are only logged.
 */
package com.seltenia.STJOSEPH;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class csFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager notifManager;
    public csFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SharedPreferences fprefs = getSharedPreferences("onmouseclick_UserInfo_app", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = fprefs.edit();
        prefEditor.putBoolean("isRedirectToNotification", true);
        // commit writes synchronously, so the flag is stored before any notification is shown.
        prefEditor.commit();
        // The body becomes the notification text and the title its content title. A data-only
        // message has no notification part, so nothing is shown for it.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), this);
        }
    }
    @Override
    public void onNewToken(String token) {

        Log.e("NEW_TOKEN", token);
    }
    public void showNotification(String message, String title, Context context){
        // The manager is fetched once and cached in notifManager for later calls.
        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Common.CHANNEL_ID);
         // Opens the Notification activity with from_notification set. CLEAR_TOP with SINGLE_TOP
         // reuses an instance already on top of the stack instead of stacking a new one.
         Intent intent = new Intent(null, Uri.parse("some data"), context, Notification.class);
         intent.putExtra("from_notification", true);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
         // FLAG_ONE_SHOT lets this pending intent be sent only once.
         PendingIntent pendIntent = PendingIntent.getActivity(context,1,intent, PendingIntent.FLAG_ONE_SHOT);
         // Channels exist only from Android O. The channel is created only when no channel with
         // CHANNEL_ID exists yet, so these settings apply at first creation.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             NotificationChannel notificationChannel = notifManager.getNotificationChannel(Common.CHANNEL_ID);
              if (notificationChannel == null) {
                  CharSequence name = "Student - Academy";
                  String Description = "For more details, please visit on schoolportal.example";
                  int importance = NotificationManager.IMPORTANCE_HIGH;
                  notificationChannel = new NotificationChannel(Common.CHANNEL_ID, name, importance);
                  notificationChannel.enableVibration(true);
                  notificationChannel.setDescription(Description);
                  notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                  notifManager.createNotificationChannel(notificationChannel);
              }
          }
         builder.setContentTitle(title).setSmallIcon(R.drawable.ic_stat_name).setContentText(message).setDefaults(android.app.Notification.DEFAULT_ALL).setAutoCancel(true).setContentIntent(pendIntent).setTicker(message).setPriority(android.app.Notification.PRIORITY_HIGH);
         android.app.Notification notification = builder.build();
         NotificationManager notificationManager = (NotificationManager) csFirebaseMessagingService.this.getSystemService(Context.NOTIFICATION_SERVICE);
         // The fixed id 0 means each new notification replaces the one shown before it.
         notificationManager.notify(0, notification);
}
}
