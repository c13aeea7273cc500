package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J31: the task list's guide (script 0) as the game starts it, its frames and waits, and its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class ScriptTest {
    @Test
    public void theTaskListsGuideRunsTheFirstTimeOnly() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.openScreen(game, 350, 113, 40);
        assertTrue(game.await(() -> CGame.currentCinematic != null && CCinematic.area != null));
        assertTrue(game.server.received().contains("1001:7040"));
        assertEquals(CGame.getText(3240), CCinematic.message.replace("\n", ""));
        int[] list = CCinematic.area.clone();
        game.step("tap 380 249"); // 交付, outside the frame: the guide waits, the button is not pressed
        assertArrayEquals(list, CCinematic.area);
        assertFalse(game.server.received().contains("1003:42"));
        game.step("tap 100 55"); // the framed row
        assertEquals(CGame.getText(3241), CCinematic.message.replace("\n", ""));
        Steps.followGuide(game);
        assertTrue(game.await(() -> game.server.received().contains("1003:40")));

        game.step("tap 440 305");
        Steps.openScreen(game, 350, 113, 40);
        game.await(() -> java.util.Collections.frequency(game.server.received(), "1001:7040") == 2);
        game.step("wait 500");
        assertNull(CGame.currentCinematic);
    }
}
