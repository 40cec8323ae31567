/*
 * Robolectric tests for two web screens. The sale screen loads a fixed page with JavaScript on and
 * closes on Back. In the wakescreen flow, FbnWakescreenActivity.tryToShow either opens the screen
 * on a saved archive, or loads the page into the static cachingWebView so that its WebViewClient
 * can save the archive when the page finishes. The tests share that static view and the archive
 * file under the public writable path, so each test starts with the view cleared. The caching
 * tests call the client's callbacks by hand, then check the archive directory and the view.
 */
package com.galreto.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galreto.TestApp;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.trickydoors.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String WAKESCREEN_PAGE = "https://gamestudio.example/game/the-legacy-the-tree-of-might";

    @Before
    public void noCachingRunning() {
        // The static field outlives a single test, so clearing it keeps one test's pending caching
        // from being seen by another.
        FbnWakescreenActivity.cachingWebView = null;
    }

    @Test
    public void webScreenShowsTheSalePageAndBackClosesIt() {
        FbnGUIActivity screen = Robolectric.buildActivity(FbnGUIActivity.class).setup().get();

        // The content frame holds one layout, and the page view is that layout's first child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) layout.getChildAt(0);
        assertEquals("https://app.gamecore.example/sale/test.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // Back is sent straight to onKeyDown rather than through dispatch, so only the activity's
        // own handling is checked.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }

    /**
     * Path where the cached wakescreen page is kept; the tests check its parent directory rather
     * than the file itself.
     */
    private static File archive() {
        return new File(FbnHelper.getPublicWritablePath() + "/wakescreen_android/ws.mht");
    }

    /** The wakescreen page has loaded into the caching view; its client is told how it went. */
    private static WebViewClient cachingLoaded() throws InterruptedException {
        // The caching view may not be ready right after tryToShow, so this waits until it exists
        // and has loaded the page before its client is fetched.
        TestApp.await(() -> FbnWakescreenActivity.cachingWebView != null
                && WAKESCREEN_PAGE.equals(shadowOf(FbnWakescreenActivity.cachingWebView).getLastLoadedUrl()));
        assertEquals(WAKESCREEN_PAGE, shadowOf(FbnWakescreenActivity.cachingWebView).getLastLoadedUrl());
        return shadowOf(FbnWakescreenActivity.cachingWebView).getWebViewClient();
    }

    @Test
    public void wakescreenWithoutArchiveCachesThePage() throws Exception {
        MainActivity game = TestApp.start().get();
        FbnWakescreenActivity.tryToShow();

        WebView caching = FbnWakescreenActivity.cachingWebView;
        // A load that finishes with no error stores the archive. The directory now exists, the
        // caching view is dropped, and no screen is started because there was nothing saved to
        // show yet.
        cachingLoaded().onPageFinished(caching, WAKESCREEN_PAGE);
        assertTrue(archive().getParentFile().isDirectory());
        assertNull(FbnWakescreenActivity.cachingWebView);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void wakescreenWithArchiveOpensTheScreenOnIt() throws Exception {
        MainActivity game = TestApp.start().get();
        // An empty file at the archive path is enough for tryToShow to open the screen.
        archive().getParentFile().mkdirs();
        archive().createNewFile();

        FbnWakescreenActivity.tryToShow();
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(FbnWakescreenActivity.class.getName(), open.getComponent().getClassName());

        FbnWakescreenActivity screen = Robolectric.buildActivity(FbnWakescreenActivity.class, open).setup().get();
        WebView shown = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The screen shows the archive from disk, not the network page.
        assertEquals("file://" + archive(), shadowOf(shown).getLastLoadedUrl());
        // The cache is refreshed behind it.
        assertNotNull(cachingLoaded());
    }

    @Test
    public void wakescreenLoadErrorSavesNothing() throws Exception {
        TestApp.start();
        FbnWakescreenActivity.tryToShow();

        WebView caching = FbnWakescreenActivity.cachingWebView;
        WebViewClient client = cachingLoaded();
        // An error reported before the finish marks this load as failed, so the onPageFinished
        // that follows writes nothing.
        client.onReceivedError(caching, -2, "host lookup", WAKESCREEN_PAGE);
        client.onPageFinished(caching, WAKESCREEN_PAGE);
        assertFalse(archive().getParentFile().exists());

        // A later try starts a new caching with a new client, which saves.
        FbnWakescreenActivity.tryToShow();
        // A new view comes with a new client, so the earlier error does not carry over.
        assertNotSame(caching, FbnWakescreenActivity.cachingWebView);
        cachingLoaded().onPageFinished(FbnWakescreenActivity.cachingWebView, WAKESCREEN_PAGE);
        assertTrue(archive().getParentFile().isDirectory());
    }

    @Test
    public void wakescreenWithoutApplicationActivityDoesNothing() {
        // With no application activity set, tryToShow logs and returns before any caching starts.
        ReflectionHelpers.setStaticField(FbnNativeActivity.class, "mActivity", null);

        FbnWakescreenActivity.tryToShow();
        assertTrue(TestApp.log("FbnWakescreenActivity").contains("tryToShow - application activity is null"));
        assertNull(FbnWakescreenActivity.cachingWebView);
    }
}
