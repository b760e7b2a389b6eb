package com.drasavik.facebookvideodownloader;

import android.content.Context;
import android.os.AsyncTask;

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

    /**
     * downloadId is the database row removed once the merge finishes.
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
        // Stays null if parsing fails, and later use would then throw.
        Movie video = null;
        try {
            MovieCreator movieCreator = new MovieCreator();
            video = movieCreator.build(videoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Progress steps 20, 40, 60, 80 and 100 mark the stages of the merge shown to the user.
        Utils.ShowMerg(context, fileName, 20);

        Movie audio = null;
        try {
            MovieCreator movieCreator = new MovieCreator();
            audio = movieCreator.build(audioPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Utils.ShowMerg(context, fileName, 40);
        // Takes the track at index 1 of the audio file; a file with one track throws
        // IndexOutOfBoundsException.
        Track audioTrack = audio.getTracks().get(1);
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
        try {
            FileOutputStream fos = new FileOutputStream(outputPath);
            FileChannel fc = fos.getChannel();
            out.writeContainer(fc);
            // Closing the channel also closes its stream; a write error skips the close.
            fc.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    protected void onPostExecute(Void aVoid) {

        // The source files are deleted whether or not the write succeeded.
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
        Utils.checkHDVideo(new File(outputPath), fileName, context);
        // Empties the cache directory after the merged file has been checked.
        Utils.ClearFile(context.getCacheDir());
        super.onPostExecute(aVoid);
    }
}
