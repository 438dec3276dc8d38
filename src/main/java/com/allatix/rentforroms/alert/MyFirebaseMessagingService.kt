/*
 * Receives Firebase Cloud Messaging pushes and turns those that carry a notification part into a
 * status bar notification. onMessageReceived copies href, body and image from the data map into a
 * PromoItem. It passes the item, with the notification part, to showNotification. That method
 * wraps the item in an intent for NotificationActivity under the "NOTIFY" extra. Messages without
 * a notification part are only logged, and new tokens are only logged.
 */
package com.allatix.rentforroms.alert

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.allatix.rentforroms.R
import com.allatix.rentforroms.features.NotificationActivity
import app.model.PromoItem
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
    }

    /**
     * Show notification on status bar
     */
    private fun showNotification(notification: RemoteMessage.Notification, item: PromoItem) {
        val intent = Intent(this, NotificationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("NOTIFY", item)
        // Request code 0 is the same for every push, and FLAG_UPDATE_CURRENT makes the existing
        // pending intent take the newest extras; FLAG_ONE_SHOT lets it fire only once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder =
            NotificationCompat.Builder(
                this,
                channelId
            )
                .setSmallIcon(R.drawable.ic_square)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels are required on Android O and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves the user's settings for it
            // unchanged, so this can run on every push.
            val channel = NotificationChannel(
                channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)

        }
        // Because the id is fixed at 0, each new push replaces the notification currently shown
        // instead of adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    private fun logSender(from: String) {
        Log.d("MyFirebaseMsgService", "From: $from")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d("MyFirebaseMsgService", "From: " + message.from)

        var item = PromoItem()

        // Check to see if there's a data payload.
        if (message.data != null) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + message.data.get("href"))
            item = PromoItem()
            // Missing keys become empty strings, so these three PromoItem fields are never set to
            // null here.
            item.href = message.data.get("href") ?: ""
            item.body = message.data.get("body") ?: ""
            item.image = message.data.get("image") ?: ""
        }

        // Check to see if there's a notification payload.
        message.notification?.let {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + it.body)
            showNotification(it, item)
        }

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("Token Firebase", "Refreshed token: $token")
        logSender(
            token
        )

    }

}
