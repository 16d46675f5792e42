/*
 * Builds and posts one silent, ongoing notification on a fixed channel, which is created when the
 * handler is constructed on Android 8.0 or later. Callers build a Notification with
 * createNotification and pass it to showNotification. Every post uses the same id, so each one
 * replaces the previous notification.
 */
package com.draratia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

class NotificationHandler(private val context: Context) {
  val notificationId = 1
  private val channelId = "StepCounterChannel"

  init {
    createNotificationChannel()
  }

  fun createNotification(contentTitle: String, contentText: String): Notification {
    // If the package has no launch intent, pendingIntent stays null and the notification gets no
    // tap action.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val pendingIntent = intent?.let {
      PendingIntent.getActivity(
        context, 0, it, PendingIntent.FLAG_IMMUTABLE
      )
    }
    // The drawable is looked up by name at runtime, and getIdentifier returns 0 when no such
    // resource exists.
    val smallIconId = context.resources.getIdentifier(
      "ic_step_counter", "drawable", context.packageName
    )

    return NotificationCompat.Builder(context, channelId).setContentTitle(contentTitle)
      .setContentText(contentText).setSmallIcon(smallIconId).setContentIntent(pendingIntent)
      .setSilent(true).setOngoing(true).setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT).build()
  }

  fun showNotification(notification: Notification) {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.notify(notificationId, notification)  }

  private fun createNotificationChannel() {
    // Notification channels exist only from API 26; on older versions NotificationCompat ignores
    // channelId.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        channelId, "Step Counter", NotificationManager.IMPORTANCE_LOW
      )

      context.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(channel)
    }
  }
}
