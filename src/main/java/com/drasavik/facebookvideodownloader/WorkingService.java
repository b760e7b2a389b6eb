/*
 * Keeps the app running in the background. Creation takes a partial wake lock and builds a fixed
 * "Running..." notification, and each start command puts the service in the foreground with it. A
 * handler then re-posts that notification every ten seconds. Destruction releases the lock,
 * removes the notification, stops the repeat and leaves the foreground.
 */
package com.drasavik.facebookvideodownloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class WorkingService extends Service {

    private NotificationCompat.Builder notification;
    private NotificationManagerCompat notificationManagerCompat;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
        wakeLock.acquire();
        notification = new NotificationCompat.Builder(this, App.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_small_logo)
                .setContentTitle("FastVideo Downloader")
                .setContentText("Running...")
                .setOngoing(true);

        notificationManagerCompat = NotificationManagerCompat.from(this);
        handler = new Handler();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same id, 267754368, is used for startForeground, the periodic notify and the cancel,
        // so all three act on one entry.
        startForeground(267754368, notification.build());
        RunMyForeground();

        // With START_NOT_STICKY, a service killed by the system is not recreated until something
        // starts it again.
        return START_NOT_STICKY;

    }

    private void RunMyForeground() {
        // Each run schedules the next one 10000 ms later, forming a chain that onDestroy ends with
        // removeCallbacks.
        handler.postDelayed(runnable, 10000);
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            notificationManagerCompat.notify(267754368, notification.build());
            RunMyForeground();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        wakeLock.release();
        notificationManagerCompat.cancel(267754368);
        handler.removeCallbacks(runnable);
        stopForeground(true);
    }

}
