package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J26: skills from the list onto the shortcut bar's groups; using one checks its cooldown and target. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class SkillsTest {
    @Test
    public void shortcutsUseCooldownAndGroups() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20005");
        CForm form = Steps.openScreen(game, 2);
        CList list = (CList) form.getWidgetById(30);
        assertEquals(3, list.getItemCount());

        // 治疗 and 攻击 onto group 1: 放入快捷栏 opens its side menu (menu 13) at the right of its
        // row, 一组 there, then a tap off the menus; the menu then offers to take 治疗 off (condition 49)
        for (int row : new int[] {2, 0}) {
            Steps.tap(game, list.getBoundsArray(row));
            int[] item = ((CMenu) CGame.topForm().getMenu()).getBoundsArray(0);
            assertTrue(Steps.choose(game, 0));
            assertTrue(Steps.waitFor(game, () -> CGame.topForm().getFormId() == 13));
            int[] side = ((CMenu) CGame.topForm().getMenu()).getBoundsArray(0);
            assertArrayEquals(new int[] {item[0] + item[2], item[1]}, new int[] {side[0], side[1]});
            assertTrue(Steps.choose(game, 0));
            game.step("tap 20 20");
        }
        assertEquals(16387, Character.shortcutIds[0]);
        assertEquals("攻击", Character.slotItem(1).getName());
        Steps.tap(game, list.getBoundsArray(2));
        assertNotNull(((CMenu) CGame.topForm().getMenu()).getBoundsArray(1));
        game.step("tap 20 20");
        Steps.waitFor(game, () -> game.server.received().contains("1003:4009"));

        // back on the main screen: 治疗 is used, its cooldown refuses it until it ends
        game.step("tap 445 305");
        game.step("tap 445 305");
        CForm main = CGame.findFormById(CGame.FORM_MAIN);
        CGrid bar = (CGrid) main.getWidgetById(29);
        EntityTable heal = (EntityTable) Character.slotItem(0);
        int x = Unit.player.posX, y = Unit.player.posY;
        Steps.tap(game, bar.getBoundsArray(0));
        Steps.waitFor(game, () -> game.server.received().contains("1003:30"));
        assertFalse(heal.isDead());
        Steps.tap(game, bar.getBoundsArray(0));
        assertEquals(CGame.getText(3101), CGame.hintText);
        assertEquals(1, game.server.received().stream().filter("1003:30"::equals).count());
        assertTrue(Steps.waitFor(game, heal::isDead));
        assertTrue(x == Unit.player.posX && y == Unit.player.posY); // the bar's taps are no taps on the map

        // 攻击 needs a foe: on the target the game chose nearby (the other player) it says 目标不对
        assertEquals(10001, Unit.currentTarget.type);
        Steps.tap(game, bar.getBoundsArray(1));
        Steps.tap(game, bar.getBoundsArray(1));
        assertEquals(CGame.getText(3102), CGame.hintText);
        assertFalse(game.server.received().contains("12023"));

        // the other group is empty
        Steps.press(game, "tap 327 296", () -> Character.activeGroup == 1);
        assertNull(bar.getCursorItem());
        assertEquals(5, bar.getTopIndex());
    }
}
