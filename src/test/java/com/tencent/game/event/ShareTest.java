/*
 * Without WeChat, the tap at 240,141 shows text 2524 as a message and no request reaches
 * WXAPIFactory. Once the message is closed and WeChat is installed, the tap at 240,189 sends a
 * timeline request whose web page carries the invite title, text 1623 and an http link, and no
 * message appears.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J7: the share screen sends the web-page message through the WeChat API, or says WeChat is missing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class ShareTest {
    @Test
    public void shareSendsTheWebPageWhenWeChatIsInstalled() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.openScreen(game, 130, 245, 61);
        Steps.press(game, "tap 240 141", () -> CGame.msgText != null);
        assertEquals(CGame.getText(2524), CGame.msgText);
        assertNull(WXAPIFactory.lastReq);
        // With the message closed, later taps reach the share screen beneath it.
        game.step("tap 100 200"); // the message's left key

        GameStart.installWeChat();
        Steps.press(game, "tap 240 189", () -> WXAPIFactory.lastReq != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("邀请你一起来玩", req.message.title);
        assertEquals(CGame.getText(1623), req.message.description);
        assertTrue(req.message.mediaObject.webpageUrl.startsWith("http://"));
        // A sent request leaves no message up.
        assertNull(CGame.msgText);
    }
}
