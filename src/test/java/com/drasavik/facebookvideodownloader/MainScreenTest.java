package com.drasavik.facebookvideodownloader;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The main screen and what it opens: saved files and their actions, the viewers, the help screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set in setUp; the player stays null in tests that never call play, and then leavePlayer does
     * nothing.
     */
    private MainActivity main;
    private VideoPlayer player;

    @Before
    public void setUp() {
        // Frames come as the clock moves (by default each frame moves it, and then the music
        // sign's endless turn never lets idleFor return).
        ShadowChoreographer.setPaused(true);
        // Granted before setup(), so the permission is held from the moment MainActivity is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each test has its own external storage, so FileProvider reads its roots afresh.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void leavePlayer() {
        // Back, as a user leaves; it turns off repeat (a static flag) also after a failed check.
        if (player != null) {
            player.onBackPressed();
        }
    }

    // The dashboard shows; the menu opens the download queue and the two pages of Constant.
    @Test
    public void menuOpensQueueAndPages() {
        assertTrue(main.findViewById(R.id.inputLink).isShown());
        assertEquals(InQueue.class.getName(), menu(R.id.queue).getComponent().getClassName());
        // filterEquals compares action, data, type, class and categories but not extras, so only
        // the link is checked.
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.P_L)).filterEquals(menu(R.id.privacy)));
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.M_set)).filterEquals(menu(R.id.more)));
    }

    // HowUse1 (from the menu) and HowUse2 (from the dashboard) show the help text.
    @Test
    public void helpScreensShowTheirText() throws Exception {
        String step = main.getString(R.string.how_step1);
        assertTrue(AppStartTest.texts(AppStartTest.open(menu(R.id.howUse))).contains(step));
        main.findViewById(R.id.howtouse2).performClick();
        Intent help2 = shadowOf(main).getNextStartedActivity();
        assertEquals(HowUse2.class.getName(), help2.getComponent().getClassName());
        assertTrue(AppStartTest.texts(AppStartTest.open(help2)).contains(step));
    }

    // Saved videos of both folders are listed by name; share sends video/mp4; delete asks first.
    @Test
    public void savedVideosAreListedSharedAndDeleted() throws IOException {
        // The two files lie in different folders, yet both must show in the one saved-videos list.
        File a = put("FB Downloaded Videos", "a.mp4");
        put("FastVideo Instagram Videos", "b.mp4");
        shadowOf(main).clickMenuItem(R.id.savedVideos);
        assertNotNull(row("b.mp4"));

        Intent send = share("a.mp4");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertShared(a, send);

        // The first delete is cancelled, so the file and its row must both remain.
        row("a.mp4").findViewById(R.id.deleteID).performClick();
        assertNotNull(AppStartTest.find(dialog(), "DELETE VIDEO?"));
        AppStartTest.find(dialog(), "Cancel").performClick();
        assertTrue(a.exists());
        assertNotNull(row("a.mp4"));

        // The second delete is confirmed; only a's file and row go, and b stays.
        row("a.mp4").findViewById(R.id.deleteID).performClick();
        AppStartTest.find(dialog(), "Delete").performClick();
        assertFalse(a.exists());
        assertNull(row("a.mp4"));
        assertNotNull(row("b.mp4"));
    }

    // Saved audios are listed by name; the .mp3 that the app saves is shared, as audio/*; delete asks first.
    @Test
    public void savedAudiosAreListedSharedAndDeleted() throws IOException {
        // The .m4a is left in place to show that deleting voice.mp3 removes nothing else.
        put("FB Downloaded Audios", "song.m4a");
        File voice = put("FB Downloaded Audios", "voice.mp3");
        shadowOf(main).clickMenuItem(R.id.savedAudios);

        Intent send = share("voice.mp3");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertShared(voice, send);

        row("voice.mp3").findViewById(R.id.deleteID).performClick();
        assertNotNull(AppStartTest.find(dialog(), "DELETE FILE?"));
        AppStartTest.find(dialog(), "Delete").performClick();
        assertFalse(voice.exists());
        assertNull(row("voice.mp3"));
        assertNotNull(row("song.m4a"));
    }

    // A tap on a saved photo opens GalleryView, which shows the picture and its file name.
    @Test
    public void savedPhotoOpensInGallery() throws Exception {
        File photo = put("FastVideo Instagram Photos", "pic.jpg");
        // put copies media bytes, so the file is overwritten with a real 8x8 JPEG that the gallery
        // can decode.
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).clickMenuItem(R.id.savedPhotos);
        ListView list = main.findViewById(R.id.photoList);
        View row = row("pic.jpg");
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(photo.getAbsolutePath(), intent.getStringExtra("path"));
        Activity gallery = AppStartTest.open(intent);
        assertEquals(GalleryView.class, gallery.getClass());
        assertEquals("pic.jpg", ((TextView) gallery.findViewById(R.id.photoname)).getText().toString());
        // The picture may arrive after later looper turns, so this waits instead of asserting at
        // once.
        until(() -> ((ImageView) gallery.findViewById(R.id.galleryView)).getDrawable() != null);
    }

    // A tap on a saved .mp4 plays it: loading, then rotate; rotate turns the screen; repeat
    // switches its icon and, when on, the end starts the video again; back leaves.
    @Test
    public void savedVideoPlaysRotatesRepeatsAndLeaves() throws Exception {
        play(put("FB Downloaded Videos", "clip.mp4"), R.id.savedVideos);
        Player exo = ((PlayerView) player.findViewById(R.id.videoView)).getPlayer();
        View load = player.findViewById(R.id.load);
        View rotate = player.findViewById(R.id.rotate);
        until(() -> !load.isShown());
        assertTrue(rotate.isShown());
        assertFalse(player.findViewById(R.id.musicSign).isShown());

        rotate.performClick();
        // The starting orientation is not fixed, so either landscape-then-portrait or
        // portrait-then-landscape is accepted.
        int first = player.getRequestedOrientation();
        rotate.performClick();
        int second = player.getRequestedOrientation();
        assertTrue(first == SCREEN_ORIENTATION_LANDSCAPE && second == SCREEN_ORIENTATION_PORTRAIT
                || first == SCREEN_ORIENTATION_PORTRAIT && second == SCREEN_ORIENTATION_LANDSCAPE);
        // A third tap must return to the first value, so the button toggles rather than cycles.
        rotate.performClick();
        assertEquals(first, player.getRequestedOrientation());

        ImageView repeat = player.findViewById(R.id.repeat);
        repeat.performClick();
        // getCreatedFromResId tells which drawable the icon was set from.
        assertEquals(R.drawable.ic_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Restarts at the end, and buffering shown with the progress bar and without rotate, as
        // the app's own listener (added first) has left them.
        final int[] restarts = new int[2];
        exo.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                // An end at position 0 with play still requested counts as one restart by repeat.
                if (state == Player.STATE_ENDED && exo.getCurrentPosition() == 0 && exo.getPlayWhenReady()) {
                    restarts[0]++;
                } else if (state == Player.STATE_BUFFERING && load.isShown() && !rotate.isShown()) {
                    restarts[1]++;
                }
            }
        });
        // Waiting for two restarts shows repeat keeps looping after the first one; load must then
        // be hidden again.
        until(() -> restarts[0] >= 2 && !load.isShown());
        assertTrue(restarts[1] >= 2);
        assertTrue(rotate.isShown());
        repeat.performClick();
        assertEquals(R.drawable.ic_repeat, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    // A tap on a saved .m4a plays it with the music sign, which turns; without repeat it ends.
    @Test
    public void savedAudioPlaysWithTurningMusicSign() throws Exception {
        play(put("FB Downloaded Audios", "song.m4a"), R.id.savedAudios);
        Player exo = ((PlayerView) player.findViewById(R.id.videoView)).getPlayer();
        View music = player.findViewById(R.id.musicSign);
        until(() -> music.isShown());
        assertFalse(player.findViewById(R.id.load).isShown());
        // The file lasts one second, the first turn starts a second after ready: pause to see it.
        player.findViewById(R.id.exo_pause).performClick();
        float before = music.getRotation();
        // 1500 ms is past the first turn, which comes one second after ready, with 500 ms to
        // spare.
        long turned = SystemClock.uptimeMillis() + 1500;
        until(() -> SystemClock.uptimeMillis() >= turned);
        // Any change over 0.1 degree counts as a turn.
        assertNotEquals(before, music.getRotation(), 0.1f);

        player.findViewById(R.id.exo_play).performClick();
        until(() -> exo.getPlaybackState() == Player.STATE_ENDED);
        // Another second passes to show that, with repeat off, playback stays ended rather than
        // restarting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Player.STATE_ENDED, exo.getPlaybackState());
        assertFalse(music.isShown());
    }

    /**
     * Returns the activity the menu item started, or null when it started none.
     */
    private Intent menu(int id) {
        shadowOf(main).clickMenuItem(id);
        return shadowOf(main).getNextStartedActivity();
    }

    // Lists the file's folder from the menu, taps its row's play target (shown without a frame)
    // and starts the player it asks for.
    private void play(File file, int menuId) throws Exception {
        shadowOf(main).clickMenuItem(menuId);
        View target = row(file.getName()).findViewById(R.id.mainImageView);
        assertNotNull(target.getBackground());
        target.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The player receives the absolute file path under the "videofilename" extra.
        assertEquals(file.getAbsolutePath(), intent.getStringExtra("videofilename"));
        player = (VideoPlayer) AppStartTest.open(intent);
    }

    // Taps share on the named row and returns the intent that the chooser offers.
    private Intent share(String name) {
        row(name).findViewById(R.id.shareID).performClick();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        return shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // The receiving app may read the file's bytes through the shared content Uri.
    private void assertShared(File file, Intent send) throws IOException {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Files.copy without options throws when the target exists, so this runs at most once per
        // test.
        File copy = new File(main.getCacheDir(), "received");
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath());
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
    }

    // A copy of a small media file (video then audio) in one of the app's folders.
    private static File put(String folder, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // Every name gets the same bytes whatever its extension.
        try (InputStream in = MainScreenTest.class.getResourceAsStream("/sd_video_audio.mp4")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    // The shown row of saved files or photos with this name, once the list is laid out.
    private View row(String name) {
        // 500 ms of clock lets the list adapter lay out its rows before the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = AppStartTest.find(main.getWindow().getDecorView(), name);
        // Returns null when the name is not shown, or the text itself when it is not a list row's
        // name.
        if (text == null || text.getId() != R.id.profileUserName) {
            return text;
        }
        return (View) text.getParent();
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog has already closed, such as after a choice in it.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    // Runs the main looper and the clock (the player's too) until the condition holds.
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Real time, not the looper clock, bounds the wait at 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // 10 ms of clock per step for frames and delayed work; the sleep gives the player's
            // own threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
