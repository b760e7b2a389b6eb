/*
 * Drives the app's download screens under Robolectric against the test's MediaServer. It presses
 * the same buttons and types into the same name dialog a user would, then polls for results that
 * PRDownloader produces on its own threads. A test checks the saved bytes, the media-store insert
 * recorded by the shadow content resolver, the latest toast and the notifications titled with the
 * file name. Before each test storage permission is granted. After each test every PRDownloader
 * download is cancelled and then the server is closed, so a transfer still running cannot leak
 * into the next test.
 */
package com.drasavik.facebookvideodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.downloader.PRDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's downloads, started from its screens, against media served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These 40000 bytes are both what the server sends and what saved and the photo check compare
     * against. The audio check calls MediaServer.bytes(30000) twice, so it relies on bytes
     * returning equal content for equal sizes.
     */
    private final byte[] media = MediaServer.bytes(40000);
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        // Granted for every test. The photo and video test revokes the permission itself to check
        // the refusal path first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Downloads are cancelled before the server closes, so no live request is left talking to
        // a closed server.
        PRDownloader.cancelAll();
        server.close();
    }

    // DownloadView: the page's download link asks for a name and saves the SD video.
    @Test
    public void pageDownloadLinkSavesVideo() throws Exception {
        DownloadView view = startDownloadView();
        // Calls the WebView's registered DownloadListener directly, as a tap on the page's link
        // would. The arguments are the link, a user agent, an empty content disposition, the mime
        // type and the content length.
        shadowOf((WebView) view.findViewById(R.id.webView)).getDownloadListener()
                .onDownloadStart(server.put("/sd.mp4", media), "agent", "", "video/mp4", media.length);
        pressDownload("clip");
        assertEquals("Starting SD Download...", ShadowToast.getTextOfLatestToast());
        List<Notification> posted = notifications(view, "clip.mp4");
        assertEquals(1, posted.size());
        // This is checked right after pressDownload, which runs only the click task. At that point
        // the download is still in progress, and its notification must carry the ongoing flag.
        assertTrue((posted.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        File file = saved(view, "FB Downloaded Videos/clip.mp4");
        ContentValues values = lastInsert(view, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.Video.Media.DATA));
        // The download's own notification has ended; only "Completed" is left.
        assertEquals(1, notifications(view, "clip.mp4").size());
    }

    // DownloadView, Instagram: without permission only asks; then saves a video and a photo.
    @Test
    public void instagramSavesVideoAndPhoto() throws Exception {
        // With permission denied, the first InGetData call may only ask for it. The asserts below
        // check that no name dialog appears and that neither folder is created.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadView view = startDownloadView();
        String reel = server.put("/reel.mp4", media);
        // onBridge runs the call on a separate thread, as the page's script would, then idles the
        // main looper. Anything InGetData posted to the main thread has therefore run before the
        // asserts.
        AppStartTest.onBridge(() -> view.InGetData(reel));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(view).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(storage(), "FastVideo Instagram Photos").exists());
        assertFalse(new File(storage(), "FastVideo Instagram Videos").exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppStartTest.onBridge(() -> view.InGetData(reel));
        pressDownload("reel");
        assertEquals("Starting insta Download...", ShadowToast.getTextOfLatestToast());
        saved(view, "FastVideo Instagram Videos/reel.mp4");

        // A .jpg link takes the photo path, which shows no name dialog. The "Saving Photo..."
        // toast follows the call directly.
        String photoLink = server.put("/photo.jpg", media);
        // The photo's file name must be the millisecond time of the save, so the values taken
        // before and after the call bound it. For example, with before=1000 and after=1050, a file
        // "1023.jpg" passes and "1060.jpg" fails.
        long before = System.currentTimeMillis();
        AppStartTest.onBridge(() -> view.InGetData(photoLink));
        long after = System.currentTimeMillis();
        assertEquals("Saving Photo...", ShadowToast.getTextOfLatestToast());
        // The photo is written off the main thread, so the test polls for its image insert instead
        // of asserting at once.
        MediaServer.waitFor(() -> insertsOf(view, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) > 0);
        ContentValues values = lastInsert(view, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        File photo = new File(values.getAsString(MediaStore.Images.Media.DATA));
        assertEquals(new File(storage(), "FastVideo Instagram Photos"), photo.getParentFile());
        long time = Long.parseLong(photo.getName().replace(".jpg", ""));
        assertTrue(time >= before && time <= after);
        assertArrayEquals(media, Files.readAllBytes(photo.toPath()));
    }

    // MoreDownloadActivity: the SD button saves the video, the audio button the audio.
    @Test
    public void moreDownloadSavesVideoAndAudio() throws Exception {
        // The audio is served with 30000 bytes, not 40000, so its file cannot pass for the video.
        MoreDownloadActivity more = startMoreDownload(server.put("/sd.mp4", media),
                server.put("/audio.mp4", MediaServer.bytes(30000)));
        more.findViewById(R.id.sdDown).performClick();
        pressDownload("sd");
        assertEquals("Starting SD Download...", ShadowToast.getTextOfLatestToast());
        saved(more, "FB Downloaded Videos/sd.mp4");

        View audio = more.findViewById(R.id.ADown);
        // The audio button is expected to be visible here because strA carries a link.
        assertEquals(View.VISIBLE, audio.getVisibility());
        audio.performClick();
        pressDownload("song");
        assertEquals("Starting Audio Download...", ShadowToast.getTextOfLatestToast());
        // The audio is not checked through saved, which counts video-store inserts. Only the
        // "Completed" notification and the file's bytes are checked.
        MediaServer.waitFor(() -> completed(more, "song.mp3"));
        assertArrayEquals(MediaServer.bytes(30000),
                Files.readAllBytes(new File(storage(), "FB Downloaded Audios/song.mp3").toPath()));
    }

    // A link that answers 404 ends in onError: no file, no "Completed", and the screen stays.
    @Test
    public void missingLinkEndsInError() throws Exception {
        // This link is built with url but never registered with put, so the server answers it with
        // 404. The audio link is empty.
        MoreDownloadActivity more = startMoreDownload(server.url("/gone.mp4"), "");
        more.findViewById(R.id.sdDown).performClick();
        pressDownload("gone");
        // While the request runs there is exactly one notification for the name. The next line
        // waits until it is gone instead of turning into "Completed".
        assertEquals(1, notifications(more, "gone.mp4").size());
        MediaServer.waitFor(() -> notifications(more, "gone.mp4").isEmpty());

        assertFalse(new File(storage(), "FB Downloaded Videos/gone.mp4").exists());
        assertEquals(0, insertsOf(more, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertFalse(more.isFinishing());
    }

    private DownloadView startDownloadView() {
        // The "UrlLink" extra points the screen at /page on the local server.
        Intent intent = new Intent(app, DownloadView.class).putExtra("UrlLink", server.url("/page"));
        return Robolectric.buildActivity(DownloadView.class, intent).setup().get();
    }

    private MoreDownloadActivity startMoreDownload(String sd, String audio) {
        Intent intent = new Intent(app, MoreDownloadActivity.class).putExtra("strW", sd).putExtra("strA", audio);
        // Every quality extra is an empty string, so only strW and strA carry links.
        for (String key : new String[]{"str14", "str24", "str27", "str36", "str48", "str54", "str64", "str72", "str108"}) {
            intent.putExtra(key, "");
        }
        return Robolectric.buildActivity(MoreDownloadActivity.class, intent).setup().get();
    }

    // Types the name into the "Enter File Name" dialog and presses Download. The dialog hands the
    // click to the main looper; only that task is run, so the download's own callbacks wait.
    private static void pressDownload(String name) {
        // Runs pending main-thread work so that the dialog the click led to is showing before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enter File Name", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    // Waits for the video's "Completed" notification, then checks its bytes and media-store insert.
    private File saved(Activity activity, String path) throws Exception {
        File file = new File(storage(), path);
        // Waits for "Completed" and then expects exactly one video insert. A second video saved
        // through the same resolver within a test would therefore fail this check.
        MediaServer.waitFor(() -> completed(activity, file.getName()));
        assertArrayEquals(media, Files.readAllBytes(file.toPath()));
        assertEquals(1, insertsOf(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        return file;
    }

    private static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Keeps every posted notification whose title extra equals the given file name, in the order
     * the shadow manager returns them.
     */
    private static List<Notification> notifications(Context context, String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> found = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                found.add(notification);
            }
        }
        return found;
    }

    private static boolean completed(Context context, String title) {
        for (Notification notification : notifications(context, title)) {
            // String.valueOf turns a missing text into "null". A notification without text then
            // simply fails to match instead of throwing.
            if ("Completed".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only inserts to exactly this URI, so image inserts never count toward the video total
     * and the reverse.
     */
    private static int insertsOf(Context context, Uri uri) {
        int count = 0;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(context.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(uri)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The loop overwrites values at each match, so the last matching insert wins. The result is
     * null when nothing was inserted there.
     */
    private static ContentValues lastInsert(Context context, Uri uri) {
        ContentValues values = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(context.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(uri)) {
                values = insert.getContentValues();
            }
        }
        return values;
    }
}
