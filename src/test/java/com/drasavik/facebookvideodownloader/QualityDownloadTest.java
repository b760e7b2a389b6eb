package com.drasavik.facebookvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.downloader.PRDownloader;
import com.downloader.WorkingCon;
import com.downloader.database.DownloadModel;
import com.downloader.internal.ComponentHolder;
import com.geniusforapp.fancydialog.FancyAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Quality downloads: a quality's video stream and the SD file's audio merged into one MP4, from
 * MoreDownloadActivity and, after a restart, from the queue screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QualityDownloadTest {
    /**
     * Intent extras are named "str" plus each of these; QUALITY_BUTTONS lists the same qualities
     * in the same order.
     */
    private static final String[] QUALITIES = {"14", "24", "27", "36", "48", "54", "64", "72", "108"};
    private static final int[] QUALITY_BUTTONS = {R.id.Down14, R.id.Down24, R.id.Down27, R.id.Down36,
            R.id.Down48, R.id.Down54, R.id.Down64, R.id.Down72, R.id.Down108};

    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Parts of a quality download are kept here; a finished merge leaves this folder empty but
     * present.
     */
    private final File parts = new File(root, ".fastvideo");
    private MediaServer server;

    @Before
    public void setUp() throws IOException {
        // Downloads and the merged MP4 are written under external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh process: no quality download running or being merged.
        Utils.noMergDownload();
        // WorkingCon is a process-wide singleton, so its id is reset lest a value from an earlier
        // test remain.
        WorkingCon.getInstance().setCurrentId(0);
        server = new MediaServer();
    }

    @After
    public void tearDown() {
        // Downloads run on shared daemon threads, so they are cancelled before the server closes
        // and the next test starts.
        PRDownloader.cancelAll();
        server.close();
    }

    // A quality button asks for a name and ends in one MP4 of its video and the SD file's audio;
    // a second quality tap while it runs shows "Please Wait" and starts nothing.
    @Test
    public void qualityDownloadMergesVideoWithSdAudio() throws Exception {
        String sd = server.put("/sd.mp4", resource("sd_video_audio.mp4"));
        String quality = server.put("/540.mp4", resource("quality_video.mp4"));
        MoreDownloadActivity activity = moreDownload(sd, server.url("/audio.m4a"), quality);

        // Slows the server so the first download is still running at the second tap.
        server.delayPerKb = 200;
        activity.findViewById(R.id.Down54).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("clip540");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work before the merge flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utils.isMergDownload());

        activity.findViewById(R.id.Down108).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof FancyAlertDialog && wait.isShowing());
        assertNotNull(AppStartTest.find(wait.getWindow().getDecorView(), "Please Wait"));
        // The second tap opened no new name dialog.
        assertSame(nameDialog, ShadowAlertDialog.getLatestAlertDialog());

        // Lets the held-back download finish.
        server.delayPerKb = 0;
        File out = new File(root, "FB Downloaded Videos/clip540.mp4");
        // Both are awaited, as the MP4 appearing and the row going need not happen together.
        MediaServer.waitFor(() -> out.exists() && rows().isEmpty());
        assertMerged(out);
    }

    // Without an audio link the quality buttons stay hidden and the notice shows; with one,
    // every given quality shows.
    @Test
    public void qualityButtonsNeedAnAudioLink() {
        String link = server.url("/video.mp4");
        // An empty audio link counts as none.
        MoreDownloadActivity without = moreDownload(link, "", link);
        for (int id : QUALITY_BUTTONS) {
            assertEquals(View.GONE, without.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, without.findViewById(R.id.noticeShow).getVisibility());

        MoreDownloadActivity with = moreDownload(link, server.url("/audio.m4a"), link);
        for (int id : QUALITY_BUTTONS) {
            assertEquals(View.VISIBLE, with.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, with.findViewById(R.id.noticeShow).getVisibility());
    }

    // After a restart, tapping the queue row of a complete audio-only .m4a part goes straight to
    // the merge.
    @Test
    public void queuedCompleteAudioPartGoesStraightToMerge() throws Exception {
        // The merge writes its MP4 here; failedMergeKeepsPartsAndRow leaves this folder out so
        // that its write fails.
        new File(root, "FB Downloaded Videos").mkdirs();
        queuedParts();
        View row = queuedRow();
        row.findViewById(R.id.progressImg).performClick();
        assertEquals("Building Video", ((TextView) row.findViewById(R.id.displayline)).getText().toString());

        File out = new File(root, "FB Downloaded Videos/clip.mp4");
        MediaServer.waitFor(() -> out.exists() && rows().isEmpty());
        assertMerged(out);
    }

    // A merge that cannot read its video part, or cannot write its MP4 (no folder for it), keeps
    // both parts and the row, which shows "paused" again for another tap.
    @Test
    public void failedMergeKeepsPartsAndRow() throws Exception {
        File video = queuedParts();
        // With the video part moved away, the first merge fails when it reads it.
        Files.move(video.toPath(), new File(parts, "moved").toPath());
        queuedRow().findViewById(R.id.progressImg).performClick();
        // The merge slot is freed after a failure too, which this wait relies on.
        MediaServer.waitFor(() -> !Utils.isMergDownload());
        // The video is back, but the output folder is still missing, so this merge fails when it
        // writes.
        Files.move(new File(parts, "moved").toPath(), video.toPath());
        queuedRow().findViewById(R.id.progressImg).performClick();
        MediaServer.waitFor(() -> !Utils.isMergDownload());
        assertTrue(video.exists() && new File(parts, "clip.m4a").exists());
        assertEquals(1, rows().size());
        // Checks that the row shows "paused" again.
        queuedRow();
    }

    // The parts of a quality download left by an earlier run, with their queue row: the video and
    // the audio alone, as the audio link gives it.
    private File queuedParts() throws IOException {
        parts.mkdirs();
        File video = new File(parts, "clip.mp4");
        File audio = new File(parts, "clip.m4a");
        Files.write(video.toPath(), resource("quality_video.mp4"));
        Movie sound = new Movie();
        // Track 1 of the SD file is its audio, as samples(..., 1) in assertMerged also takes it;
        // the result is an audio-only .m4a.
        sound.addTrack(MovieCreator.build(path("sd_video_audio.mp4")).getTracks().get(1));
        try (FileChannel out = new FileOutputStream(audio).getChannel()) {
            new DefaultMp4Builder().build(sound).writeContainer(out);
        }
        // Downloaded bytes equal the total, so the row reads as a complete part; "merg" marks a
        // quality download and the last field points at its video part.
        ComponentHolder.getInstance().getDbHelper().save(new DownloadModel(7, server.url("/sd.mp4"),
                parts.getPath(), "clip.m4a", audio.length(), audio.length(),
                System.currentTimeMillis(), "merg", video.getPath()));
        return video;
    }

    // Opens the queue, where the part's row shows "paused", and returns the row.
    private static View queuedRow() {
        InQueue inQueue = Robolectric.buildActivity(InQueue.class).setup().get();
        // Lets the list lay out its rows before the first is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored part is the only row.
        View row = ((RecyclerView) inQueue.findViewById(R.id.inQueuerecyLayout)).getChildAt(0);
        assertEquals("paused", ((TextView) row.findViewById(R.id.displayline)).getText().toString());
        return row;
    }

    // The MP4 holds the quality's video and the SD file's audio; the parts, the row and the merge
    // slot are gone, "Completed" is shown and the video is in the media store.
    private void assertMerged(File out) throws IOException {
        List<Track> tracks = MovieCreator.build(out.getPath()).getTracks();
        assertEquals(2, tracks.size());
        assertEquals("vide", tracks.get(0).getHandler());
        assertEquals("soun", tracks.get(1).getHandler());
        // Equal sample counts show each stream was copied whole.
        assertEquals(samples("quality_video.mp4", 0), tracks.get(0).getSamples().size());
        assertEquals(samples("sd_video_audio.mp4", 1), tracks.get(1).getSamples().size());
        // parts.list() gives null for a missing folder, which would fail this, so the folder must
        // remain.
        assertArrayEquals(new String[0], parts.list());
        assertTrue(rows().isEmpty());
        assertFalse(Utils.isMergDownload());

        boolean completed = false;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing title or text into "null" instead of throwing.
            completed |= out.getName().equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && "Completed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(completed);
        boolean registered = false;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            registered |= MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())
                    && out.getPath().equals(insert.getContentValues().getAsString(MediaStore.Video.Media.DATA));
        }
        assertTrue(registered);
    }

    // MoreDownloadActivity as the page opens it: every quality gets the same link.
    private MoreDownloadActivity moreDownload(String strW, String strA, String qualityLink) {
        // strW carries the SD link and strA the audio link.
        Intent intent = new Intent(app, MoreDownloadActivity.class).putExtra("strW", strW).putExtra("strA", strA);
        for (String quality : QUALITIES) {
            intent.putExtra("str" + quality, qualityLink);
        }
        return Robolectric.buildActivity(MoreDownloadActivity.class, intent).setup().get();
    }

    private static List<DownloadModel> rows() {
        return ComponentHolder.getInstance().getDbHelper().getAllModels();
    }

    private static int samples(String name, int track) throws IOException {
        return MovieCreator.build(path(name)).getTracks().get(track).getSamples().size();
    }

    private static byte[] resource(String name) throws IOException {
        return Files.readAllBytes(Paths.get(path(name)));
    }

    private static String path(String name) {
        return QualityDownloadTest.class.getResource("/" + name).getPath();
    }
}
