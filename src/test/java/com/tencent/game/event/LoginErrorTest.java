/*
 * Logs in three times with failing input through the Steps helpers and checks each message the
 * game shows; after each, a tap must clear the message before the next try.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J12's error paths: a wrong captcha answer, -1000 and another code, each with its message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class LoginErrorTest {
    /**
     * Waits for a message, compares it, then expects a tap at 100,300 to clear it, so the next
     * login starts with none.
     */
    static void expectMessage(GameStart game, String text) {
        assertTrue(Steps.waitFor(game, () -> CGame.msgText != null));
        assertEquals(text, CGame.msgText);
        game.step("tap 100 300");
        assertNull(CGame.msgText);
    }

    @Test
    public void wrongCaptchaMinus1000AndAnotherCode() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_LOGIN);
        Steps.logIn(game, "12345", "abc");
        assertTrue(Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_CAPTCHA));
        // Whatever captcha Steps computes for the account, the other of the two answers is given,
        // so the answer is always wrong.
        Steps.answer(game, Steps.captcha("12345").equals("1111") ? "2222" : "1111");
        expectMessage(game, "验证码错误");
        assertEquals(CGame.STATE_LOGIN, CGame.gameState);

        Steps.logIn(game, "678901", "abc"); // 11 digits: -1000
        expectMessage(game, CGame.getText(1729));
        Steps.logIn(game, "x", "abc"); // not an account number: code 1
        expectMessage(game, "帐号或密码错误");
        assertFalse(CGame.inGame);
    }
}
