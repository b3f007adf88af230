/*
 * Robolectric tests of MainActivity's startup and native hooks. They check which plugins and JS
 * interfaces it registers, that the app URL loads and local requests are answered, and the window
 * setup for cutouts and system bars. They also cover back handling through a page callback, cutout
 * insets converted to dp, and the keep-awake window flag. Each test boots a fresh activity through
 * AppHarness.
 */
package com.gardeza.app;

import static com.gardeza.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's start, as the README's start command runs it: prints what the app logs. */
    @Test
    public void startsTheBridgeWithPluginsBindingsAndUpdates() throws Exception {
        // Sends log output to stdout, so the app's logs appear in the run.
        ShadowLog.stream = System.out;
        MainActivity activity = start();
        assertNotNull(activity.getBridge().getPlugin("RoseTcp"));
        assertNotNull(activity.getBridge().getPlugin("RoseDataCache"));
        assertNotNull(roseNative(activity));
        assertEquals(activity.getBridge().getAppUrl(), shadowOf(webView(activity)).getLastLoadedUrl());
        // The root URL serves index.html, which the app.js script tag identifies.
        String page = new String(body(request(activity, activity.getBridge().getLocalUrl() + "/", null)), "UTF-8");
        assertTrue(page.contains("<script src=\"app.js\"></script>"));
        // An uncached file under _rosecache yields a 404 response rather than null.
        assertEquals(404, request(activity, activity.getBridge().getLocalUrl() + "/_rosecache/absent.png", null).getStatusCode());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView()).getSystemBarsBehavior());
        // The update check runs in the background; waiting for its logged failure shows that
        // launch ran.
        waitFor(() -> ShadowLog.getLogsForTag("RoseUpdater").stream()
                .anyMatch(log -> log.msg.startsWith("update check failed")));
    }

    @Test
    public void backAsksThePageAndMovesTheTaskBackUnlessItAnswersTrue() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(webView(activity));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__rbAndroidBack()"));
        // A "true" answer means the page handled back, so the task stays in front.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Any other answer, here the JS null result, sends the task to the back.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void cutoutInsetsReachThePageInDp() {
        MainActivity activity = start();
        // xhdpi is density 2, so pixel insets left 0, top 80, right 20, bottom 40 become 0, 40,
        // 10, 20 dp; the page receives them as top, right, bottom, left: 40, 10, 20, 0.
        ViewCompat.dispatchApplyWindowInsets(webView(activity), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 80, 20, 40)).build());
        waitFor(() -> WebViewHostShadows.RecordingWebView.SCRIPTS.contains(
                "window.__rbSetSafeInsets && window.__rbSetSafeInsets(40.0,10.0,20.0,0.0)"));
        // getSafeInsets returns the same values that were last sent to the page.
        assertEquals("40.0,10.0,20.0,0.0", roseNative(activity).getSafeInsets());
    }

    @Test
    public void keepAwakeSetsAndClearsTheWindowFlag() {
        MainActivity activity = start();
        roseNative(activity).setKeepAwake(true);
        // Masks the window flags to test the single keep-screen-on bit.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        roseNative(activity).setKeepAwake(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
