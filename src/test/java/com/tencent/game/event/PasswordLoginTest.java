package com.tencent.game.event;

import static org.junit.Assert.*;

import com.tencent.feedback.eup.CrashReport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J12 and J10: a password login through a captcha into the game; the crash report's user id. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class PasswordLoginTest {
    @Test
    public void captchaThenGameServer() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_LOGIN);
        Steps.logIn(game, "12345", "abc");
        assertTrue(Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_CAPTCHA));
        assertNotNull(CGame.captchaImage);
        String first = Steps.captcha("12345");

        Steps.answer(game, ""); // an empty answer: a new captcha, state 2191 again
        assertTrue(Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_CAPTCHA && !first.equals(Steps.captcha("12345"))));
        Steps.answer(game, Steps.captcha("12345"));
        assertTrue(Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_IN_GAME));
        assertTrue(game.server.received().contains("1000"));
        assertEquals("12345", CrashReport.userId);
    }
}
