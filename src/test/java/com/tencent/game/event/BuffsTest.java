package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J27: buffs with their time on the character screen and above a targeted monster; they tick and end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class BuffsTest {
    @Test
    public void buffsTickAndEnd() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20006");

        // a pill gives 加速 for 10 s; the character screen's list shows its time going down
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
        String left = list.getColumn(0).getText(1);
        game.step("wait 1500");
        assertNotEquals(left, list.getColumn(0).getText(1));
        assertTrue(Steps.waitFor(game, () -> list.getItemCount() == 0));
        assertNull(CGame.player.findBuff(32770));

        // a hostile monster the world shows (a kind other than the player's, its hp) is the target of 火球术 on the bar
        game.step("tap 445 305");
        CForm skills = Steps.openScreen(game, 2);
        Steps.tap(game, ((CList) skills.getWidgetById(30)).getBoundsArray(1));
        assertTrue(Steps.choose(game, 0));
        game.step("tap 445 305");
        game.step("tap 445 305");
        CGame.dispatch(CGame.MSG_UNIT_ADD, WorldTest.unit(20000, 5, 440, 290, 3, 0, 0, 200), 0, 33);
        Unit wolf = CGame.findObject(20000, 5);
        wolf.state.kind = 1;
        wolf.state.setMaxHp(100);
        wolf.state.setHp(100);
        Unit.currentTarget = wolf;
        Steps.tap(game, ((CGrid) CGame.findFormById(CGame.FORM_MAIN).getWidgetById(29)).getBoundsArray(0));
        Steps.waitFor(game, () -> wolf.state.findBuff(32769) != null);
        assertTrue(CGame.msgText.endsWith("中毒"));
        game.step("tap 100 160");
        boolean shown = false;
        for (int x = wolf.screenX - 10; x < wolf.screenX + 40 && !shown; x++)
            for (int y = wolf.screenY - 70; y < wolf.screenY && !shown; y++)
                shown = Steps.colorAt(game, 0xFF30C030, x, y);
        assertTrue(shown);
        assertTrue(Steps.waitFor(game, () -> wolf.state.findBuff(32769) == null));
    }
}
