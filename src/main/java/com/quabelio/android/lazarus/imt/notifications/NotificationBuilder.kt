/*
 * Builds the persistent high-priority notification that opens MainActivity when tapped, and on
 * Android 8.0 and later registers its "ongoing_alert" channel first.
 * createOngoingAlertNotification resolves the title and body, creates the tap intent and a
 * sound-and-vibrate defaults mask, then hands the channel id from alertChannel to
 * NotificationCompat.Builder.
 */
package com.quabelio.android.lazarus.imt.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.quabelio.android.lazarus.imt.R
import com.quabelio.android.lazarus.imt.ui.MainActivity

object NotificationBuilder {

    fun createOngoingAlertNotification(
        context: Context,
        title: String? = context.getString(R.string.Ongoing_notification_title),
        body: String? = context.getString(R.string.Ongoing_notification_description)
    ): Notification {
        // The default arguments apply only when an argument is omitted, so an explicit null falls
        // through to the app name here, for title and body alike.
        val title = title ?: context.getString(R.string.app_name)
        val body = body ?: context.getString(R.string.app_name)
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_MUTABLE
        )
        // A fresh Notification serves only as a holder for OR-ing the flags together, leaving
        // DEFAULT_SOUND | DEFAULT_VIBRATE in its defaults field.
        val defaults = Notification().apply {
            this.defaults = this.defaults.or(Notification.DEFAULT_SOUND)
            this.defaults = this.defaults.or(Notification.DEFAULT_VIBRATE)
        }

        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification =
            NotificationCompat.Builder(
                context,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) alertChannel(context).id else "ongoing_alert"
            )
                .setSmallIcon(R.drawable.noti)
                .setColor(context.resources.getColor(R.color.white))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setOngoing(true)
                .setSound(uri)
                .setDefaults(defaults.defaults)
                .setContentIntent(pendingIntent)
        Log.d("NotificationBuilder", "creting ongoing notification for TunnelCheckService")
        return notification.build()
    }

    /**
     * Registering a channel whose id already exists does not reset its importance, so repeat calls
     * only refresh the name and description.
     */
    private fun alertChannel(context: Context): NotificationChannel {
        val name = context.getString(R.string.VPN_check_title)
        val description = context.getString(R.string.VPN_check_description)
        val mChannel =
            NotificationChannel("ongoing_alert", name, NotificationManager.IMPORTANCE_HIGH)
        mChannel.description = description
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(mChannel)
        return mChannel
    }
}
