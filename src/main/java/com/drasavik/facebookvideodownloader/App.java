/*
 * Sets up app-wide services each time the process starts: the ad SDK, the PRDownloader library
 * with its download database on, a notification channel, and the foreground WorkingService. The
 * channel is created before the service starts, so on Android O and later a notification on
 * CHANNEL_ID can be posted as soon as the service runs.
 */
package com.drasavik.facebookvideodownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.facebook.ads.AudienceNetworkAds;

public class App extends MultiDexApplication {
    public static final String CHANNEL_ID = "FastVideo";

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        // The database setting stores downloads as rows, which screens such as InQueue read back
        // through the downloader's database helper.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder().setDatabaseEnabled(true).build();
        PRDownloader.initialize(this, config);
        PRDownloader.cleanUp(5);
        createNotificationChannel();
        ContextCompat.startForegroundService(this, new Intent(this, WorkingService.class));
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "FastVideo Downloader", NotificationManager.IMPORTANCE_DEFAULT);

            manager.createNotificationChannel(channel);
        }
    }
}
