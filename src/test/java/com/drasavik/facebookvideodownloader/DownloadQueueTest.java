/*
 * Tests the queue screen, InQueue with its QueueAdapter. Downloads are either started through
 * MoreDownloadActivity or left as stored rows with partial .temp files, as an earlier run would
 * leave them. The tests then tap row buttons, menu items and Yes in the dialogs. They read results
 * from the RecyclerView's bound holders, PRDownloader's status, the files on storage and the Range
 * headers the server recorded. Utils' quality-download flag and all downloads are reset around
 * each test, because that state is reached through static calls and outlives a single test.
 * Progress and completion come from PRDownloader's threads, so most checks poll with
 * MediaServer.waitFor.
 */
package com.drasavik.facebookvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.downloader.PRDownloader;
import com.downloader.Status;
import com.downloader.WorkingCon;
import com.downloader.database.AppDbHelper;
import com.downloader.database.DownloadModel;
import com.downloader.internal.ComponentHolder;
import com.drasavik.facebookvideodownloader.Adpt.QueueAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The download queue screen (InQueue and QueueAdapter) with downloads served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
    /**
     * 256 * 1024 = 262144 bytes, which the row shows as "/0.25MB" (262144 / 1048576 = 0.25).
     */
    private static final byte[] DATA = MediaServer.bytes(256 * 1024);

    private MediaServer server;
    private InQueue queue;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Clears the flag that refusedTaps sets through hasMergDownload, so each test starts
        // without a quality download marked as running.
        Utils.noMergDownload();
        server = new MediaServer();
    }

    @After
    public void tearDown() {
        PRDownloader.cancelAll();
        Utils.noMergDownload();
        server.close();
    }

    // No downloads: an empty list with its text; delete-all only toasts.
    @Test
    public void emptyQueue() throws Exception {
        openQueue();
        assertEquals(0, count());
        assertEquals(View.VISIBLE, queue.findViewById(R.id.emptytext).getVisibility());
        shadowOf(queue).clickMenuItem(R.id.proMenu);
        assertEquals("No Downloading Files", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // A running download shows progress, pauses and resumes from its row (not without a network)
    // and completes from its partial file.
    @Test
    public void runningDownloadPausesResumesAndCompletes() throws Exception {
        // A slower server keeps the download running long enough to be paused from its row.
        server.delayPerKb = 50;
        startSd(server.put("/sd.mp4", DATA));
        // Index 0, since this download is the only stored row.
        DownloadModel model = db().getAllModels().get(0);
        openQueue();
        MediaServer.waitFor(() -> progress(0) > 0);
        assertTrue(rowText(0).endsWith("/0.25MB"));
        tap(0);
        MediaServer.waitFor(() -> "Paused".equals(rowText(0)));
        // The bytes already in the partial file at the pause are the start the resume request must
        // ask for.
        long paused = temp(model).length();
        assertTrue(paused > 0);
        ConnectivityManager cm = (ConnectivityManager) queue.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, a tap must be refused with a toast and the status must stay
        // PAUSED.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(0);
        assertEquals("Please Connect To Internet !", ShadowToast.getTextOfLatestToast());
        assertEquals(Status.PAUSED, PRDownloader.getStatus(model.getId()));
        shadowOf(cm).setActiveNetworkInfo(network);
        // The delay is removed before resuming, so the rest of the file arrives quickly.
        server.delayPerKb = 0;
        tap(0);
        MediaServer.waitFor(() -> count() == 0);
        assertArrayEquals(DATA, Files.readAllBytes(new File(model.getDirPath(), model.getFileName()).toPath()));
        // The first request carried no Range header, recorded as "". The resume asked for the rest
        // of the file. For example, with 40960 bytes on disk it asks for "bytes=40960-", which
        // shows the file was continued, not restarted.
        assertEquals(Arrays.asList("", "bytes=" + paused + "-"), server.ranges);
        assertEquals(View.VISIBLE, queue.findViewById(R.id.emptytext).getVisibility());
    }

    // A row left from an earlier run shows "paused", restarts when tapped and continues its file.
    @Test
    public void rowFromEarlierRunRestartsAndContinues() throws Exception {
        DownloadModel model = earlierRun("old.mp4", "no");
        openQueue();
        // A stored row from an earlier run reads "paused" in lower case, which sets it apart from
        // the "Paused" shown after pausing a live download.
        assertEquals("paused", rowText(0));
        tap(0);
        MediaServer.waitFor(() -> count() == 0);
        assertArrayEquals(DATA, Files.readAllBytes(new File(model.getDirPath(), "old.mp4").toPath()));
        // One request, starting at byte 1000, the size of the partial file earlierRun writes.
        assertEquals(Collections.singletonList("bytes=1000-"), server.ranges);
    }

    // Cancel asks "DELETE FILE?"; Yes cancels the download and deletes its .temp and its row, also
    // for a row with no live request.
    @Test
    public void cancelDeletesDownloadTempAndRow() throws Exception {
        DownloadModel old = earlierRun("old.mp4", "no");
        server.delayPerKb = 50;
        startSd(server.put("/sd.mp4", DATA));
        // The old row was saved first, so the live download is at index 1 in the database and at
        // position 1 in the list.
        DownloadModel live = db().getAllModels().get(1);
        openQueue();
        MediaServer.waitFor(() -> progress(1) > 0);
        // The live row is cancelled first. Then the library no longer knows its id, reported as
        // UNKNOWN, and one row remains.
        press(1, R.id.cancel, "DELETE FILE?");
        assertEquals(1, count());
        assertEquals(Status.UNKNOWN, PRDownloader.getStatus(live.getId()));
        // The remaining row has no request in the library, so this covers a cancel with nothing to
        // stop.
        press(0, R.id.cancel, "DELETE FILE?");
        // The row leaves at once; the empty text comes with the queue's next reload.
        MediaServer.waitFor(() -> count() == 0 && queue.findViewById(R.id.emptytext).isShown());
        assertFalse(temp(live).exists());
        assertFalse(temp(old).exists());
        assertTrue(db().getAllModels().isEmpty());
        assertEquals(View.VISIBLE, queue.findViewById(R.id.emptytext).getVisibility());
    }

    // Delete-all asks "DELETE ALL?"; Yes empties the list: rows of an earlier run, then a running
    // download, which it cancels.
    @Test
    public void deleteAllCancelsEveryDownload() throws Exception {
        earlierRun("old.mp4", "no");
        openQueue();
        // The first delete-all meets only stored rows. The second, after a new download is
        // mid-transfer, must also cancel that download.
        shadowOf(queue).clickMenuItem(R.id.proMenu);
        pressYes("DELETE ALL?");
        MediaServer.waitFor(() -> count() == 0);
        server.delayPerKb = 50;
        startSd(server.put("/sd.mp4", DATA));
        DownloadModel live = db().getAllModels().get(0);
        MediaServer.waitFor(() -> progress(0) > 0);
        shadowOf(queue).clickMenuItem(R.id.proMenu);
        pressYes("DELETE ALL?");
        MediaServer.waitFor(() -> count() == 0);
        assertEquals(Status.UNKNOWN, PRDownloader.getStatus(live.getId()));
        assertFalse(temp(live).exists());
        assertTrue(db().getAllModels().isEmpty());
        assertEquals(View.VISIBLE, queue.findViewById(R.id.emptytext).getVisibility());
    }

    // Refused taps: a quality row while another quality download runs, any row without a network.
    @Test
    public void refusedTaps() throws Exception {
        // A "merg" row is a quality row. hasMergDownload then marks another quality download as
        // running, so the first tap must be refused.
        earlierRun("q.mp4", "merg");
        openQueue();
        Utils.hasMergDownload();
        tap(0);
        assertEquals("Please wait ! One other quality download is running.", ShadowToast.getTextOfLatestToast());
        ConnectivityManager cm = (ConnectivityManager) queue.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(0);
        assertEquals("Please Connect To Internet !", ShadowToast.getTextOfLatestToast());
        MediaServer.waitFor(() -> true);
        // An empty list of ranges shows that neither refused tap sent a request. The row still
        // reads "paused".
        assertTrue(server.ranges.isEmpty());
        assertEquals("paused", rowText(0));
    }

    // However the screen ends, its poll stops: a later change no longer reloads the list.
    @Test
    public void endedQueueStopsPolling() {
        // The controller is kept so the same screen can be taken through pause, stop and destroy.
        ActivityController<InQueue> screen = Robolectric.buildActivity(InQueue.class).setup();
        queue = screen.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        screen.pause().stop().destroy();
        RecyclerView.Adapter<?> shown = list().getAdapter();
        // A change after the screen has ended must not reload the list. An unchanged adapter
        // instance, after the same 400 ms that earlier let the screen's posted work run, shows
        // that no reload happened.
        Utils.ChangedDownload();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertSame(shown, list().getAdapter());
    }

    // A holder that showed the row being built can be tapped again once bound to another row.
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void recycledBuildingRowCanBeTapped() throws Exception {
        DownloadModel building = earlierRun("q.m4a", "merg");
        earlierRun("old.mp4", "no");
        openQueue();
        // Marking the stored "merg" row as the one being built disables its button when the holder
        // is bound to position 0. The same holder, rebound to the other row, must be enabled again
        // once the mark is cleared.
        WorkingCon.getInstance().setCurrentId(building.getId());
        // The adapter is a fresh one and is never set on the list, so the holder is created and
        // bound directly without the screen's own binding.
        RecyclerView.Adapter adapter = new QueueAdapter(queue, new ArrayList<>(db().getAllModels()));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), 0);
        View button = holder.itemView.findViewById(R.id.progressImg);
        adapter.bindViewHolder(holder, 0);
        assertFalse(button.isEnabled());
        adapter.bindViewHolder(holder, 1);
        WorkingCon.getInstance().setCurrentId(0);
        assertTrue(button.isEnabled());
    }

    // Starts an SD download as a user does: MoreDownloadActivity's SD button and its name dialog.
    private void startSd(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreDownloadActivity.class);
        // Every extra except strW is empty, so the SD link is the only one the screen gets.
        for (String key : new String[]{"strA", "str14", "str24", "str27", "str36", "str48", "str54", "str64", "str72", "str108"}) {
            intent.putExtra(key, "");
        }
        intent.putExtra("strW", link);
        MoreDownloadActivity more = Robolectric.buildActivity(MoreDownloadActivity.class, intent).setup().get();
        more.findViewById(R.id.sdDown).performClick();
        // Yes is pressed without typing a name. idle() then runs all pending main-thread work,
        // including the download's first callbacks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A stored row and its 1000-byte partial file, as an earlier run of the app leaves them.
    private DownloadModel earlierRun(String name, String type) throws Exception {
        String link = server.put("/" + name, DATA);
        // The partial file goes into the same folder as SD downloads.
        String dir = Environment.getExternalStorageDirectory() + "/FB Downloaded Videos";
        new File(dir).mkdirs();
        // The request is built but never started, so it sends nothing to the server. Only its id
        // is taken for the stored row.
        int id = PRDownloader.download(link, dir, name).build().getDownloadId();
        // The row records 1000 bytes done out of DATA.length; the type and last field are passed
        // as given.
        DownloadModel model = new DownloadModel(id, link, dir, name, 1000, DATA.length,
                System.currentTimeMillis(), type, "no");
        // The first 1000 bytes of DATA become the .temp file, so a continued download must supply
        // bytes from offset 1000 onward.
        Files.write(temp(model).toPath(), Arrays.copyOf(DATA, 1000));
        db().save(model);
        return model;
    }

    private void openQueue() throws Exception {
        queue = Robolectric.buildActivity(InQueue.class).setup().get();
        // Rows are bound only after the list loads, so this waits until the list is empty or row 0
        // has a holder.
        MediaServer.waitFor(() -> count() == 0 || row(0) != null);
    }

    private void tap(int position) {
        row(position).findViewById(R.id.progressImg).performClick();
    }

    private void press(int position, int button, String title) throws Exception {
        // A user's taps are apart in time: the queue's change counter is taken from the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The row may be rebuilt by a reload, so the test waits until a holder is bound at this
        // position again.
        MediaServer.waitFor(() -> row(position) != null);
        row(position).findViewById(button).performClick();
        pressYes(title);
    }

    private void pressYes(String title) {
        // Takes the latest dialog of any kind. A missing title fails the assertNotNull, and a
        // missing Yes fails with a NullPointerException on the click.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(AppStartTest.find(dialog, title));
        AppStartTest.find(dialog, "Yes").performClick();
    }

    private RecyclerView list() {
        return queue.findViewById(R.id.inQueuerecyLayout);
    }

    private int count() {
        return list().getAdapter().getItemCount();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position not laid out yet, and row
        // passes that null on to its callers.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private String rowText(int position) {
        View row = row(position);
        return row == null ? null : ((TextView) row.findViewById(R.id.displayline)).getText().toString();
    }

    private int progress(int position) {
        View row = row(position);
        // An absent row counts as progress 0, so a waitFor on progress > 0 keeps polling instead
        // of failing.
        return row == null ? 0 : ((ProgressBar) row.findViewById(R.id.Qprogress)).getProgress();
    }

    private static File temp(DownloadModel model) {
        // The partial file is expected next to the target file, with ".temp" appended to its name.
        return new File(model.getDirPath(), model.getFileName() + ".temp");
    }

    private static AppDbHelper db() {
        return ComponentHolder.getInstance().getDbHelper();
    }
}
