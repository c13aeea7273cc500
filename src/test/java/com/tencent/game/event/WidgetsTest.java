package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J34: the settings screen (the game menu's 系统) by keys and taps: its check boxes show and save
 * an option, which a restart keeps; its button opens the exit menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class WidgetsTest {
    @Test
    public void anOptionIsShownChangedSavedAndKept() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.openScreen(game, 240, 245, 6);
        CForm settings = CGame.findFormById(6);
        CCheckBox options = (CCheckBox) settings.getWidgetById(3);
        CCheckBox value = (CCheckBox) settings.getWidgetById(4);
        for (int i = 0; i < 3; i++)
            game.step("key 20"); // down to 头顶信息, the words over the units
        assertEquals(3, options.getFocus());
        game.step("key 22"); // right, to its value
        assertSame(value, settings.getFocus());
        game.step("key 22");
        assertTrue(game.await(() -> CGame.isHudHidden()));
        assertEquals("关", CGame.getText(3456 + value.getFocus()));
        Steps.press(game, "tap 150 100", () -> options.getFocus() == 1); // 特效: on
        assertTrue(game.await(() -> value.getFocus() == 0));

        game.restart();
        assertTrue(game.await(() -> CGame.gameState == CGame.STATE_LOGIN && CGame.findFormById(CGame.FORM_LOGIN) != null && game.edit() != null));
        Steps.press(game, "tap 60 303", () -> CGame.gameState != CGame.STATE_LOGIN); // login without password
        assertTrue(Steps.waitFor(game, () -> CGame.gameState == CGame.STATE_IN_GAME));
        assertTrue(CGame.isHudHidden());
        Steps.openScreen(game, 240, 245, 6);
        CForm again = CGame.findFormById(6);
        Steps.press(game, "tap 150 160", () -> ((CCheckBox) again.getWidgetById(3)).getFocus() == 3);
        assertTrue(game.await(() -> ((CCheckBox) again.getWidgetById(4)).getFocus() == 1));
        Steps.press(game, "tap 335 237", () -> CGame.findFormById(CGame.FORM_EXIT) != null);
    }
}
