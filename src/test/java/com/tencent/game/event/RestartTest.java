package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J9 and J13: after a restart the saved account fills the login box, and logs in without password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class RestartTest {
    @Test
    public void savedAccountAndSignatureAfterRestart() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        assertTrue(CGame.inGame);

        Thread loop = game.view.getGameLoop();
        game.restart();
        loop.join(2000);
        assertFalse(loop.isAlive()); // the closed app's render loop has ended
        assertTrue(Steps.waitFor(game, () -> game.edit() != null)); // the login screen is up
        assertEquals("12345", ((CTextBox) CGame.findFormById(CGame.FORM_LOGIN).getWidgetById(3)).getText());
        game.idle(300);
        assertEquals("12345", game.edit().getText().toString());

        Steps.press(game, "tap 60 303", () -> CGame.gameState != CGame.STATE_LOGIN); // left soft key
        assertTrue(Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_IN_GAME));
        assertEquals(2, game.server.received().stream().filter("1000"::equals).count());
    }
}
