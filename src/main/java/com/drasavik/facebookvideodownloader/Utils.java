/*
 * Static helpers run the high-quality download as a chain and post the notifications around it.
 * HDVideoDownload fetches the video track. Its completion starts HDAudioDownload for the audio
 * track, and that completion calls ProcessVideo, which empties the cache directory, posts the
 * first merge notification and hands both files to MPEGProcress. Each start or resume in the chain
 * sets the shared merge flag in the WorkingCon singleton, and each pause, cancel or error clears
 * it. All of these callbacks, and each completion, also stamp a new change id there, which can be
 * read back through isMergDownload and getChangedDownload. The gallery helpers register finished
 * files with MediaStore.
 */
package com.drasavik.facebookvideodownloader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.WorkingCon;
import com.downloader.request.DownloadRequest;

import java.io.File;
import java.util.Locale;

public class Utils {
    // The one merge notification that every progress step, the final state and a failed merge
    // replace or end.
    static final int MERGE_NOTIFICATION_ID = 3421675;

    /**
     * Private, so the class is used only through its static members.
     */
    private Utils() {

    }

    /**
     * Joins two megabyte figures with a slash, e.g. 5242880 and 10485760 bytes give
     * "5.00MB/10.00MB".
     */
    public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
        return getByteToMBString(currentBytes) + "/" + getByteToMBString(totalBytes);
    }

    private static String getByteToMBString(long bytes) {
        // Dividing by a double keeps fractions, so 1572864 bytes gives "1.50MB". Locale.ENGLISH
        // keeps the dot as the decimal separator on any device locale.
        return String.format(Locale.ENGLISH, "%.2fMB", bytes / (1024.00 * 1024.00));
    }

    /**
     * Method to check whether the network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, so the null check comes first
        // and the method returns false instead of throwing.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Registers the finished file with the media store so galleries can list it; the title is
     * filenames and the path comes from file.
     */
    public static void addVideoToGallery(File file, String filenames,Context context) {
        // 视频的信息
        ContentValues mVideoContentValues = new ContentValues(3);
        // The three values match the capacity of 3 given above. DATA points the media store at the
        // file's absolute path, and the MIME type is always video/mp4 whatever the file holds.
        mVideoContentValues.put(MediaStore.Video.Media.TITLE, filenames);
        mVideoContentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        mVideoContentValues.put(MediaStore.Video.Media.DATA,file.getAbsolutePath());
        // 获取ContentResolver
        ContentResolver resolver = context.getContentResolver();
        // 添加到媒体集合中
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mVideoContentValues);

    }
    /**
     * Method to create download notification
     */
    public static void CreateNotification(DownloadRequest request, Context context) {
        // The text freezes the downloaded and total bytes known at this moment. setProgress(0, 0,
        // false) shows no bar. The entry is ongoing, so it cannot be swiped away, and later
        // notifies with the same id stay silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, App.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(request.getFileName())
                .setContentText(getProgressDisplayLine(request.getDownloadedBytes(), request.getTotalBytes()))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, false);
        // The builder and the manager are stored on the request. Because the notification id is
        // the request's download id, the same entry can be replaced by notifying with that id
        // again.
        request.setmNotificationBuilder(builder);

        NotificationManagerCompat SystemManager = NotificationManagerCompat.from(context);
        SystemManager.notify(request.getDownloadId(), builder.build());
        request.setmNotificationManager(SystemManager);

    }

    /**
     * Method to check if a file exists
     */
    public static boolean isFileExist(String path){
        // exists() is also true for a directory at that path, not only for a file.
        File f = new File(path);
        return f.exists();
    }

    /**
     * Method to process video from audio and video
     */
    public static void ProcessVideo(String video, String audio, String out, String fileName,
                                    Context context, int downloadId){

         WorkingCon.getInstance().setCurrentId(downloadId);

        File cacheDir = context.getCacheDir();

        // Every direct entry of the app cache directory is removed before the merge starts; see
        // ClearFile for what survives.
        ClearFile(cacheDir);

        // The merge notification opens at 10, below 100, so ShowMerg shows an ongoing bar rather
        // than the completed state.
        ShowMerg(context,fileName,10);
        MPEGProcress mpegProcress = new MPEGProcress(video, audio, out, fileName,context,
               downloadId);
        mpegProcress.execute();
    }
    /**
     * Method to add image to gallery
     */
    static void addPhotoToGallery(File file, String filenames, Context context) {

        // Same steps as addVideoToGallery, but this one uses the Images table and a wildcard image
        // MIME type.
        ContentValues mPictureContentValues = new ContentValues();
        mPictureContentValues.put(MediaStore.Images.Media.TITLE, filenames);
        mPictureContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        mPictureContentValues.put(MediaStore.Images.Media.DATA,file.getAbsolutePath());
        // 获取ContentResolver
        ContentResolver resolver = context.getContentResolver();
        // 添加到媒体集合中
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mPictureContentValues);
    }


    /**
     * Method to Show download Finish Notification
     */
    public static void ShowFinish(Context context, String filename){

        // No progress bar, and not ongoing, so the user can dismiss this entry.
        NotificationCompat.Builder mergBuilder = new NotificationCompat.Builder(context, App.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_small_logo)
                .setContentTitle(filename)
                .setContentText("Completed")
                .setOngoing(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true);
        NotificationManagerCompat SystemManager = NotificationManagerCompat.from(context);
        // The id is the millisecond clock cast to int, so each finished download gets its own
        // entry instead of replacing an earlier one. Two calls in the same millisecond share an
        // id, and the later one replaces the earlier.
        int FinishWorking = (int) System.currentTimeMillis();
        SystemManager.notify(FinishWorking, mergBuilder.build());

    }

    /**
     * Method to set has Merg requesting
     */
    public static void hasMergDownload(){

        // Called from the download listeners on start or resume. The pause, cancel and error
        // listeners call noMergDownload instead.
        WorkingCon.getInstance().setMergCon(true);

    }

    /**
     * Method to set Merg requesting is done
     */
    public static void noMergDownload(){

        WorkingCon.getInstance().setMergCon(false);

    }

    /**
     * Method to check is Merg needed to request
     */
    public static boolean isMergDownload(){

        return WorkingCon.getInstance().isMergCon();

    }

    /**
     * Method to record a new change id, marking that the requesting state has changed
     */
    public static void ChangedDownload(){

        // The cast keeps only the low 32 bits of the clock, so the value can be negative. It is a
        // marker that differs between calls made in different milliseconds, not a usable time.
        int ChangeId = (int) System.currentTimeMillis();
        WorkingCon.getInstance().setChangeId(ChangeId);

    }

    /**
     * get Id of changed requesting
     */
    static int getChangedDownload(){

        return WorkingCon.getInstance().getChangeId();

    }

    /**
     * Method to clear Cache files
     */
    static void ClearFile(File cacheDir){

        // Nothing happens if cacheDir is not a directory. Only direct children are deleted, so a
        // subdirectory that still holds files fails to delete and stays, and the delete results
        // are not checked.
        if (cacheDir.isDirectory()) {
            String[] children = cacheDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(cacheDir, children[i]).delete();
            }
        }

    }

    /**
     * Method to requesting High Video
     */
    public static void HDVideoDownload(String url, String base, String filename,
                                       String outputFile, String audioUrl, Context context){

        // The video is saved in base as filename plus ".mp4", e.g. base /x and filename clip give
        // /x/clip.mp4. onDownloadComplete rebuilds this same path.
        final DownloadRequest request = PRDownloader.download(url, base, filename + ".mp4").build();
        // Tags the request with "merg" and stores the audio URL on it. HDAudioDownload mirrors
        // this but stores the video file path instead.
        request.setMerg("merg");
        request.setMergUrl(audioUrl);

        request
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        Utils.hasMergDownload();
                        Utils.ChangedDownload();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        Utils.noMergDownload();
                        Utils.ChangedDownload();

                    }
                })

                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                        Utils.noMergDownload();
                        Utils.ChangedDownload();

                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {

                        // Rebuilds the saved video path from base and filename, e.g. /x/clip.mp4,
                        // and passes it to the audio step as inputFile.
                        String videoFile = base + File.separator + filename + ".mp4";

                        // Completion leaves the merge flag as it is and chains straight into the
                        // audio download, whose start sets the flag again.
                        Utils.HDAudioDownload( audioUrl,base,
                                filename, videoFile, outputFile, context);
                        Utils.ChangedDownload();


                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Utils.noMergDownload();
                        Utils.ChangedDownload();


                    }
                });
         // Posted once the listeners are attached and start() has been called.
         CreateNotification(request, context);

        // Only the video step shows this toast. The audio step that follows posts just its own
        // notification.
        Toast.makeText(context, "Starting Download...", Toast.LENGTH_SHORT).show();

    }

    /**
     * Method to requesting audio of the High Video
     */
    public static void HDAudioDownload(String url, String base,
                                       String filename, String inputFile, String outputFile, Context context){
        // The audio goes to the same directory as filename plus ".m4a", e.g. /x/clip.m4a next to
        // /x/clip.mp4.
        final DownloadRequest request = PRDownloader.download(url, base, filename + ".m4a").build();

        request.setMerg("merg");
        // Here the stored value is the local video path, not a URL.
        request.setMergUrl(inputFile);

        request
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        Utils.hasMergDownload();
                        Utils.ChangedDownload();
                    }
                })
                .setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                Utils.noMergDownload();
                Utils.ChangedDownload();
            }
        })

                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {
                        Utils.noMergDownload();
                        Utils.ChangedDownload();
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {


                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {

                        // Built from the request's own directory rather than base, plus filename
                        // and ".m4a".
                        String audioFile = request.getDirPath() + File.separator + filename + ".m4a";

                        // Passes the video and audio paths, the display name filename.mp4 and the
                        // audio request's download id. ProcessVideo records that id as the current
                        // one.
                        Utils.ProcessVideo( inputFile,audioFile,
                                outputFile, filename + ".mp4", context,  request.getDownloadId());

                        Utils.ChangedDownload();


                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        Utils.noMergDownload();
                        Utils.ChangedDownload();

                    }
                });

        // This is a second download notification, under the audio request's own id, separate from
        // the video's.
        CreateNotification(request, context);

    }

    /**
     * Method to create merging notification
     */
    static void ShowMerg(Context context, String video, int progress){

        // Any value below 100 shows an ongoing bar out of 100, e.g. 10 gives "Building Video 10%
        // Completed". A value of 100 or more switches to a dismissible "Completed" entry. Both
        // branches use MERGE_NOTIFICATION_ID, so each call replaces the previous one.
        if (progress < 100) {

            NotificationCompat.Builder mergBuilder = new NotificationCompat.Builder(context, App.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_small_logo)
                    .setContentTitle(video)
                    .setContentText("Building Video " + progress +"% Completed")
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setProgress(100, progress, false)
                    .setOnlyAlertOnce(true);

            NotificationManagerCompat SystemManager = NotificationManagerCompat.from(context);
            SystemManager.notify(MERGE_NOTIFICATION_ID, mergBuilder.build());

        }else {

            NotificationCompat.Builder mergBuilder = new NotificationCompat.Builder(context, App.CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_small_logo)
                    .setContentTitle(video)
                    .setContentText("Completed")
                    .setOngoing(false)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOnlyAlertOnce(true);
            NotificationManagerCompat SystemManager = NotificationManagerCompat.from(context);
            SystemManager.notify(MERGE_NOTIFICATION_ID, mergBuilder.build());


        }


    }



}
