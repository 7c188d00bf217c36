/*
 * A started service whose only work is to post an ongoing low-importance notification and go
 * foreground with it. Callers use the companion's start and stop around their work. Binding is
 * refused because onBind returns null.
 */
package com.aldaro.psp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the app in the foreground, with its notification, while the Dart side downloads.
 */
class DownloadForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before the notification is posted on Android 8 and later.
        // Creating it again on each start is harmless, because an existing channel id is only
        // updated.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.download_channel_name))
                .build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(getString(R.string.download_notification_title))
            .setOngoing(true)
            .build()
        // startForegroundService requires this call soon after the start, or the system stops the
        // app. The data-sync type passed here must also be one the service declares.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // If the process is killed, the service is not recreated. Only a new start brings it back.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 1

        /**
         * On Android 8 and later this start obliges onStartCommand to reach startForeground within
         * the system's time limit.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DownloadForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DownloadForegroundService::class.java))
        }
    }
}
