/*
 * Turns each incoming push message into a system notification. A counter in the "HomeCenterDB"
 * preferences goes up by one per message and serves as both the PendingIntent request code and the
 * notification ID. Each message therefore gets its own notification and tap intent instead of
 * replacing the last one. A tap opens MainActivity when logged in, otherwise SplashActivity, with
 * title and body in the "notification" extra.
 */
package com.cylevel.ihomecontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
    
    @Override public void onReceive(Context context, Intent intent)
    {
        
        SharedPreferences sharedPref = context.getSharedPreferences("HomeCenterDB", Context.MODE_PRIVATE);
        // The counter starts from 0, so the first message uses ID 1; apply saves it
        // asynchronously.
        int notificationNumber       = sharedPref.getInt("notificationNumber", 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        notificationNumber ++;
        editor.putInt("notificationNumber", notificationNumber);
        editor.apply();
        
        Bundle extras = intent.getExtras();
        // Title and body come from the gcm.notification.title and gcm.notification.body extras. If
        // either is missing, "null" ends up in the tap text.
        String title  = extras.getString("gcm.notification.title");
        String body   = extras.getString("gcm.notification.body");
        
        Intent     notificationIntent = new Intent(context, iHomeAPI.isLoggedIn() ? MainActivity.class : SplashActivity.class);
        notificationIntent.putExtra("notification", String.format("%s\n\n%s", title, body));
        // A distinct request code per message stops FLAG_UPDATE_CURRENT from overwriting the
        // extras of an earlier pending tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationNumber, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(context, "iHome Control")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(pendingIntent)
            .setSound(soundUri)
            .setChannelId("iHome Control")
            .setAutoCancel(true)
            .build();
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, a notification needs its channel to exist, so the channel is
        // created before notify. Creating it again on each message with the same ID does not make
        // a duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("iHome Control",
                                                                  "iHome Control",
                                                                  NotificationManager.IMPORTANCE_DEFAULT);
            
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notificationNumber, notification);
        
    }
}
