package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J27: a buff with its time on the character screen; it ticks and ends when the server says. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class BuffsTest {
    @Test
    public void buffsTickAndEnd() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20006");

        // a pill gives 加速 for 30 s; the character screen's list shows its time going down
        CForm bag = Steps.openScreen(game, 1);
        Steps.openItemMenu(game, bag, 7, 4);
        assertTrue(Steps.choose(game, 0));
        Steps.waitFor(game, () -> CGame.player.findBuff(32770) != null);
        game.step("tap 445 305");
        CForm character = Steps.openScreen(game, 0);
        game.step("tap 367 49");
        CList list = (CList) character.getWidgetById(31);
        assertEquals(1, list.getItemCount());
        assertTrue(list.getColumn(0).getText(0).endsWith("加速"));
        // its time as the device's clock runs: under its 30 s right after the use, lower after a wait
        String left = list.getColumn(0).getText(1);
        assertTrue(left, left.compareTo("0:00:15") > 0 && left.compareTo("0:00:30") <= 0);
        game.step("wait 1500");
        assertTrue(list.getColumn(0).getText(1).compareTo(left) < 0);
        assertTrue(game.await(() -> list.getItemCount() == 0) || game.await(() -> list.getItemCount() == 0));
        assertNull(CGame.player.findBuff(32770));
    }
}
