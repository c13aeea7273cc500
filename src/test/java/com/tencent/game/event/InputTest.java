/*
 * Starts the app through GameStart, waits for the login form, then checks that a down key moves
 * its focus from widget 3 to 4 and a tap moves it to 5.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J2: keys move the focus of the open form and a tap selects the widget under it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class InputTest {
    @Test
    public void keysAndTapsMoveFocus() throws Exception {
        GameStart game = new GameStart();
        game.start();
        assertTrue(game.await(() -> CGame.findFormById(CGame.FORM_LOGIN) != null));
        CForm login = CGame.findFormById(CGame.FORM_LOGIN);
        assertEquals(3, login.getFocus().getId());
        // step sends the key down and up with frames between, then idles, so the form has handled
        // both before the check.
        game.step("key " + KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, login.getFocus().getId());
        game.step("tap 240 187");
        assertEquals(5, login.getFocus().getId());
    }
}
