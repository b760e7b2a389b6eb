package com.drasavik.facebookvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does (App from the manifest, then the launcher activity), lets the
 * splash run to its end and shows the screen that follows. It prints each screen and its texts, so
 * it is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLeadsToGrantWithoutPermission() {
        Activity next = startFromLauncher();
        assertEquals(GrantActivity.class, next.getClass());
        assertTrue(texts(next).contains("Grant Permission"));
    }

    @Test
    public void splashLeadsToMainWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so the splash already sees it when it picks the next screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity next = startFromLauncher();
        assertEquals(MainActivity.class, next.getClass());
        View link = next.findViewById(R.id.inputLink);
        assertNotNull(link);
        assertTrue(link.isShown());
    }

    // Launcher activity of the manifest to the screen that follows the splash.
    private static Activity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The Application must be App, the class the manifest names, or the start is not the one
        // Android makes.
        assertEquals(App.class, app.getClass());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher intent must lead to the splash.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The main looper runs delayed tasks only when idled. 2000 ms in, the splash is still the
        // screen that gets printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        print(splash);
        // Another 10 s runs past the splash's wait, so it finishes and starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(splash.isFinishing());
        // Robolectric only records the started intent; open builds the activity it names.
        Intent started = shadowOf(splash).getNextStartedActivity();
        Activity next = open(started);
        // Runs what the new screen posted during setup before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        print(next);
        return next;
    }

    // Makes a call as the page's script does, on the WebView's bridge thread, then runs the main
    // thread.
    static void onBridge(Runnable call) throws InterruptedException {
        // A joined thread of its own runs the call off the main thread, as a JavaScript interface
        // call is. Idle then runs what the call posted to the main looper.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Starts the activity the intent names.
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) {
        try {
            // The named class must be an Activity. A name that is not found fails the test as an
            // assertion.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + texts(activity));
    }

    // The texts and hints of the screen's shown text views, in layout order.
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    // The shown text view (or button) under the root with exactly this text, or null.
    static TextView find(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Only text views match this flag, and the match is case-insensitive on containment, hence
        // the exact comparison below.
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view.isShown() && text.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false if the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (text instanceof EditText && text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
