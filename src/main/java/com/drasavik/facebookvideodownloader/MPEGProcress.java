package com.drasavik.facebookvideodownloader;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.app.NotificationManagerCompat;

import com.downloader.WorkingCon;
import com.downloader.internal.ComponentHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

// Merges a downloaded video file and audio file into one MP4 output
public class MPEGProcress extends AsyncTask<Void, Void, Void> {
    private final String videoPath;
    private final String audioPath;
    private final String outputPath;
    private final String fileName;
    private final Context context;
    private final int downloadId;
    // Set once the merged file is written; until then both parts and the row are kept.
    private boolean merged;

    /**
     * downloadId is the database row removed once the merged file is written.
     */
    MPEGProcress(String videoPath, String audioPath, String outputPath, String fileName, Context context, int downloadId) {
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.outputPath = outputPath;
        this.fileName = fileName;
        this.downloadId = downloadId;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected Void doInBackground(Void... voids) {
        // Stays null if parsing fails; the merge then stops before using it.
        Movie video = null;
        try {
            video = MovieCreator.build(videoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Progress steps 20, 40, 60, 80 and 100 mark the stages of the merge shown to the user.
        Utils.ShowMerg(context, fileName, 20);

        Movie audio = null;
        try {
            audio = MovieCreator.build(audioPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Utils.ShowMerg(context, fileName, 40);
        // Takes the audio file's sound track, the only track of an audio-only download.
        Track audioTrack = null;
        if (audio != null) {
            for (Track track : audio.getTracks()) {
                if (audioTrack == null && "soun".equals(track.getHandler())) {
                    audioTrack = track;
                }
            }
        }
        // A part that could not be read, or audio with no sound track, ends the merge here.
        if (video == null || audioTrack == null) {
            return null;
        }
        try {
            // Appends the audio track to the video movie so both go out in one container.
            video.addTrack(new AppendTrack(audioTrack));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Utils.ShowMerg(context, fileName, 60);
        // Building the container is separate from writing it; the bytes go to the file below.
        Container out = new DefaultMp4Builder().build(video);

        Utils.ShowMerg(context, fileName, 80);
        // The stream and its channel are closed whether or not the write succeeds.
        try (FileOutputStream fos = new FileOutputStream(outputPath);
             FileChannel fc = fos.getChannel()) {
            out.writeContainer(fc);
            merged = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void aVoid) {

        if (!merged) {
            // A failed merge keeps both parts and the row, so the queue can start it again.
            new File(outputPath).delete();
            NotificationManagerCompat.from(context).cancel(Utils.MERGE_NOTIFICATION_ID);
            WorkingCon.getInstance().setCurrentId(0);
            Utils.noMergDownload();
            Utils.ChangedDownload();
            super.onPostExecute(aVoid);
            return;
        }
        // The source files are deleted once the merged file is written.
        File deleteVideo = new File(videoPath);
        deleteVideo.delete();
        File deleteAudio = new File(audioPath);
        deleteAudio.delete();
        Utils.ShowMerg(context, fileName, 100);
        // Bumps the shared counter after removing the row, so screens that poll it reload without
        // this download.
        Utils.noMergDownload();
        ComponentHolder.getInstance().getDbHelper().remove(downloadId);
        Utils.ChangedDownload();
        Utils.addVideoToGallery(new File(outputPath), fileName, context);
        // Empties the cache directory after the merged file has been added to the gallery.
        Utils.ClearFile(context.getCacheDir());
        super.onPostExecute(aVoid);
    }
}
