/*
 * Follows the activity page from the game into the platform's WebView and back. The page loads the
 * game's address while a dialog shows, and the dialog is hidden once loading ends. Back drops the
 * page and restarts the game loop on the same form, and a file address is not loaded.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J6: the activity screen opens the page in WebViewActivity while a dialog says it loads; Back returns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class WebPageTest {
    @Test
    public void activityPageLoadsInTheWebViewAndBackReturnsToTheGame() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.openScreen(game, 350, 201, 60);
        CForm activity = CGame.topForm();
        Steps.press(game, "tap 240 167", () -> game.page != null);
        assertEquals(CGame.pageUrl, shadowOf(game.webView()).getLastLoadedUrl());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        game.step("wait 100"); // the page has loaded
        assertFalse(dialog.isShowing());
        assertTrue(game.pageText.startsWith("本周活动"));


        game.step("back");
        assertNull(game.page);
        // A frame count that grows during the wait shows the loop running again once the page has
        // closed.
        int frame = GLLib.frameCount;
        game.step("wait 300");
        assertTrue(GLLib.frameCount > frame);
        assertSame(activity, CGame.topForm());

        CGame.pageUrl = "file:///sdcard/act.html"; // refused: nothing loads
        game.step("tap 240 167");
        assertNotNull(game.page);
        // A null last URL means this WebView was never asked to load anything.
        assertNull(shadowOf(game.webView()).getLastLoadedUrl());
    }
}
