/*
 * Robolectric tests that drive the app's startup, link entry and page screens: App's startup
 * service and its notification, GrantActivity's permission gate, MainActivity's paste and OK
 * checks, DownloadView's WebView scripts, its getData offers, and its back and rate flow, then
 * MoreDownloadActivity's quality buttons and the no-network toast. Each test builds screens with
 * start or open. It reads what they launched through opened or assertStorePage, which take intents
 * from the shadow's started-activity queue in order. It moves the main looper's clock with idle to
 * reach delayed work. ShadowToast and ShadowDialog keep their latest values for the rest of a
 * test, so later asserts also check that nothing new appeared.
 */
package com.drasavik.facebookvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.downloader.internal.ComponentHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start, the link entry and the page screens: App to MoreDownloadActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    /**
     * FB and INSTA pass the dashboard's paste check, and each makes DownloadView run a different
     * page script.
     */
    private static final String FB = "https://m.facebook.com/watch/?v=1";
    private static final String INSTA = "https://www.instagram.com/p/abc/";
    /**
     * Links built on VIDEO are only passed along as extras and compared as strings; no test in
     * this class fetches them.
     */
    private static final String VIDEO = "http://127.0.0.1:9/";
    // MoreDownloadActivity's extras in the order of getData's arguments.
    private static final String[] KEYS = {"strW", "strA", "str72", "str64", "str54", "str48",
            "str36", "str27", "str24", "str14", "str108"};
    /**
     * appStartsWorkingService reads what App's startup already did on this application; it starts
     * nothing itself.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // App sets up the downloader, the channel and WorkingService; its notification lasts until destroy.
    @Test
    public void appStartsWorkingService() {
        // The downloader's database starts with no saved downloads.
        assertTrue(ComponentHolder.getInstance().getDbHelper().getAllModels().isEmpty());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel is looked up by a literal id and compared with App.CHANNEL_ID, so the two
        // must match.
        assertEquals(App.CHANNEL_ID, manager.getNotificationChannel("FastVideo").getId());
        assertEquals(WorkingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // startCommand(0, 1) delivers a start with flags 0 and start id 1.
        ServiceController<WorkingService> service =
                Robolectric.buildService(WorkingService.class).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Running...", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        int id = shadowOf(service.get()).getLastForegroundNotificationId();
        assertSame(shown, shadowOf(manager).getNotification(id));
        // This moves the clock ten seconds. Afterwards a different Notification object sits under
        // the same id, which shows the service posted it again in that time.
        idle(10000);
        assertNotSame(shown, shadowOf(manager).getNotification(id));
        // The wake lock stays held while the service runs and is released only by destroy.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        service.destroy();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // GrantActivity asks for storage permission on a tap, and opens MainActivity once it is granted.
    @Test
    public void grantAsksThenOpensMain() {
        GrantActivity grant = start(GrantActivity.class, null);
        grant.findViewById(R.id.permission).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(grant).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request is itself recorded as a started activity. Taking it off the queue
        // here lets opened read MainActivity's intent rather than the request.
        shadowOf(grant).getNextStartedActivity(); // the permission request

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission now granted, the same tap opens MainActivity instead of asking
        // again.
        grant.findViewById(R.id.permission).performClick();
        opened(grant, MainActivity.class);
    }

    // The dashboard pastes only facebook, fb and instagram links; OK opens DownloadView; help opens HowUse2.
    @Test
    public void dashboardTakesLink() {
        MainActivity main = start(MainActivity.class, null);
        EditText field = main.findViewById(R.id.inputLink);
        View paste = main.findViewById(R.id.pasteBtn);
        View ok = main.findViewById(R.id.OkBtn);
        // With an empty field, OK shows a toast and starts nothing.
        ok.performClick();
        assertEquals("Please add video link!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Each accepted link replaces the field's text.
        for (String link : new String[]{FB, "https://fb.watch/xyz/", INSTA}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
            paste.performClick();
            assertEquals(link, field.getText().toString());
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/v.mp4"));
        paste.performClick();
        assertEquals("Your link is invalid!", ShadowToast.getTextOfLatestToast());
        // The rejected link leaves the last accepted one, INSTA, in place.
        assertEquals(INSTA, field.getText().toString());

        ok.performClick();
        assertEquals(INSTA, opened(main, DownloadView.class).getStringExtra("UrlLink"));
        main.findViewById(R.id.howtouse2).performClick();
        opened(main, HowUse2.class);
    }

    // DownloadView loads the link, then runs the Facebook script 500 ms after, the Instagram one at
    // once; links to other sites open outside it.
    @Test
    public void pageRunsScripts() {
        DownloadView view = open(FB);
        WebView web = view.findViewById(R.id.webView);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(FB, shadowOf(web).getLastLoadedUrl());
        // The shadow WebView only records loads, so the test fires onPageFinished itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, FB);
        // Nothing has run at 499 ms, and the script appears after one more millisecond, which pins
        // the delay to exactly 500 ms.
        idle(499);
        assertEquals(FB, shadowOf(web).getLastLoadedUrl());
        idle(1);
        assertTrue(ranScript(web, "prepareVideo"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Facebook hosts stay in the WebView (false). Other sites return true and are handed to an
        // activity whose data is the URL.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://web.facebook.com/watch/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(view).getNextStartedActivity().getDataString());

        WebView insta = open(INSTA).findViewById(R.id.webView);
        shadowOf(insta).getWebViewClient().onPageFinished(insta, INSTA);
        // No idle is needed here: the Instagram script is already the last load right after
        // onPageFinished.
        assertTrue(ranScript(insta, "InGetData"));
    }

    // getData offers Watch and the qualities screen with all links; live video is refused; menu opens InQueue.
    @Test
    public void getDataOffersDownload() throws InterruptedException {
        DownloadView view = open(FB);
        String[] links = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // Each link ends with its key, and the assert message is the key, so a mismatch shows
            // which extra went wrong.
            links[i] = VIDEO + KEYS[i];
        }
        getData(view, links);
        ShadowDialog.getLatestDialog().findViewById(R.id.watch).performClick();
        assertEquals(links[0], opened(view, VideoPlayer.class).getStringExtra("videofilename"));

        // A second getData call shows a fresh dialog; its moreQ button carries all eleven links to
        // MoreDownloadActivity.
        getData(view, links);
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.moreQ).performClick();
        Intent more = opened(view, MoreDownloadActivity.class);
        for (int i = 0; i < KEYS.length; i++) {
            assertEquals(KEYS[i], links[i], more.getStringExtra(KEYS[i]));
        }

        links[0] = VIDEO + "live-dash/v.mpd";
        getData(view, links);
        assertEquals("Sorry. Live video can not download!", ShadowToast.getTextOfLatestToast());
        // The refused call opens no dialog, so the latest one is still the second.
        assertSame(second, ShadowDialog.getLatestDialog());

        shadowOf(view).clickMenuItem(R.id.inVPro);
        opened(view, InQueue.class);
    }

    // Back goes back in the page; from the second visit it asks for a rating until the user rates
    // or declines.
    @Test
    public void backAndRateDialog() {
        DownloadView first = open(FB);
        WebView web = first.findViewById(R.id.webView);
        // While the page can go back, back steps the WebView back and leaves the screen open.
        shadowOf(web).setCanGoBack(true);
        first.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(first.isFinishing());
        shadowOf(web).setCanGoBack(false);
        first.onBackPressed();
        // The first visit finishes without a rate dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(first.isFinishing());

        // The second DownloadView in this test counts as a second visit, so back now shows the
        // rate dialog; "later" just closes the screen.
        DownloadView second = open(FB);
        second.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rateLater).performClick();
        assertTrue(second.isFinishing());

        for (int button : new int[]{R.id.ratenow, R.id.rateNever}) {
            // This clears the answer saved in the previous pass, so the dialog appears again for
            // the other button.
            app.getSharedPreferences("rate", 0).edit().clear().commit();
            DownloadView third = open(FB);
            third.onBackPressed();
            Dialog rate = ShadowDialog.getLatestDialog();
            rate.findViewById(button).performClick();
            if (button == R.id.ratenow) {
                assertStorePage(third, app.getPackageName());
            }
            assertFalse(rate.isShowing());
            // Both "now" and "never" store rate=true, which keeps later back presses from asking
            // again.
            assertTrue(app.getSharedPreferences("rate", 0).getBoolean("rate", false));
            third.onBackPressed();
            assertSame(rate, ShadowDialog.getLatestDialog());
            assertTrue(third.isFinishing());
        }
    }

    // MoreDownloadActivity shows SD, audio and given qualities, or else the WebView notice; its
    // loading dialog closes after four seconds or when the screen ends.
    @Test
    public void moreDownloadButtons() {
        Intent intent = new Intent(app, MoreDownloadActivity.class);
        for (String key : KEYS) {
            intent.putExtra(key, "");
        }
        intent.putExtra("strW", VIDEO + "sd.mp4").putExtra("strA", VIDEO + "a.mp4")
                .putExtra("str14", VIDEO + "144.mp4").putExtra("str54", VIDEO + "540.mp4")
                .putExtra("str108", VIDEO + "1080.mp4");
        MoreDownloadActivity more = start(MoreDownloadActivity.class, intent);
        // The loading dialog shows as soon as the screen starts.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertShown(more, true, R.id.mainVideo, R.id.sdDown, R.id.ADown, R.id.Down14, R.id.Down54,
                R.id.Down108);
        assertShown(more, false, R.id.noticeShow, R.id.Down24, R.id.Down27, R.id.Down36, R.id.Down48,
                R.id.Down64, R.id.Down72);
        // At 3900 ms it still shows, and it closes at 4000 ms.
        idle(3900);
        assertTrue(loading.isShowing());
        idle(100);
        assertFalse(loading.isShowing());
        // A second screen is destroyed before its four seconds are up; its dialog, now the latest,
        // must close with it.
        ActivityController<MoreDownloadActivity> left = Robolectric.buildActivity(MoreDownloadActivity.class, intent).setup();
        left.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without an audio link, the given qualities are hidden too, and only SD and the WebView
        // notice remain.
        intent.putExtra("strA", "");
        MoreDownloadActivity noAudio = start(MoreDownloadActivity.class, intent);
        assertShown(noAudio, true, R.id.sdDown, R.id.noticeShow);
        assertShown(noAudio, false, R.id.ADown, R.id.Down14, R.id.Down54, R.id.Down108);
        // The notice's button opens the Play Store page of the system WebView package.
        noAudio.findViewById(R.id.WebUpdate).performClick();
        assertStorePage(noAudio, "com.google.android.webview");
    }

    // DownloadView tells the user when there is no network at its start.
    @Test
    public void noNetworkToast() {
        // A null active network is read as no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open(FB);
        assertEquals("Please Connect to Internet", ShadowToast.getTextOfLatestToast());
    }

    private DownloadView open(String link) {
        return start(DownloadView.class, new Intent(app, DownloadView.class).putExtra("UrlLink", link));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start and resume until it is visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // As the page's script calls it: the video link, the audio link, then 720p down to 144p, then 1080p.
    private static void getData(DownloadView view, String[] l) throws InterruptedException {
        AppStartTest.onBridge(() -> view.getData(l[0], l[1], l[2], l[3], l[4], l[5], l[6], l[7], l[8], l[9], l[10]));
    }

    private static void assertShown(Activity activity, boolean shown, int... ids) {
        for (int id : ids) {
            // The view's resource name is the assert message, so a failure names the view.
            assertEquals(activity.getResources().getResourceEntryName(id), shown,
                    activity.findViewById(id).isShown());
        }
    }

    private static Intent opened(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent it returns, so repeated calls read launches in
        // order; if nothing was started, getComponent fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertStorePage(Activity from, String id) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + id, intent.getDataString());
    }

    private static boolean ranScript(WebView web, String name) {
        // Only scripts run through loadUrl with a javascript: link count; the name picks out which
        // script it was.
        String url = shadowOf(web).getLastLoadedUrl();
        return url.startsWith("javascript:") && url.contains(name);
    }

    private static void idle(long millis) {
        // idleFor moves the looper's clock by the given time and runs every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
