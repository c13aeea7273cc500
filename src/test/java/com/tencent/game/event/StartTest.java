package com.tencent.game.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * J1: the app starts, loads and shows the login screen, drawn by the render loop and scaled; the
 * lock screen is off only while the game is in front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class StartTest {
    @Test
    public void startShowsLoginScreenScaledIntoView() throws Exception {
        GameStart game = new GameStart();
        game.start();
        assertTrue(game.await(() -> CGame.findFormById(CGame.FORM_LOGIN) != null));
        assertEquals(CGame.STATE_LOGIN, CGame.gameState);
        assertNotNull(CGame.findFormById(CGame.FORM_LOGIN));
        assertEquals(2.0f, GameView.scale, 0.001f);
        Bitmap screen = game.capture();
        // the login panel stands out from the background
        assertNotEquals(screen.getPixel(10, 10), screen.getPixel(480, 200));

        // the lock screen is off while the game is in front, and back on when it leaves
        ShadowKeyguardManager.ShadowKeyguardLock lock = shadowOf(game.activity.keyguardLock);
        assertFalse(lock.isEnabled());
        game.controller.pause();
        assertTrue(lock.isEnabled());
        game.controller.resume();
        assertFalse(lock.isEnabled());
    }
}
