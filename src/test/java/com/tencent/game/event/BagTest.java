package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J23: the bag's item menu equips, uses and drops; GameItem.computeStatus refuses; the worn slot takes the item off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class BagTest {
    @Test
    public void itemMenuEquipsUsesDropsAndRefuses() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20002");
        CForm bag = Steps.openScreen(game, 1);

        // the sword: equip (use is not offered), the worn slot and the attack change
        CMenu menu = Steps.openItemMenu(game, bag, 7, 2);
        assertNull(menu.getBoundsArray(0));
        assertTrue(Steps.choose(game, 1));
        Steps.waitFor(game, () -> CGame.player.equipment[0] != null);
        assertEquals("铁剑", CGame.player.equipment[0].getName());
        assertEquals(20, CGame.player.getAttack());
        assertNull(Character.bagItems[2]);

        // the cap needs level 5: refused in the client, nothing is sent
        Steps.openItemMenu(game, bag, 7, 3);
        assertTrue(Steps.choose(game, 1));
        assertEquals(CGame.getText(2575), CGame.msgText);
        game.step("tap 100 160");
        assertEquals(1, game.server.received().stream().filter("1003:4002"::equals).count());

        // a potion is used, the ore dropped
        Steps.openItemMenu(game, bag, 7, 0);
        assertTrue(Steps.choose(game, 0));
        Steps.waitFor(game, () -> ((GameItem) Character.bagItems[0]).count == 4);
        Steps.openItemMenu(game, bag, 7, 1);
        assertTrue(Steps.choose(game, 5));
        Steps.waitFor(game, () -> Character.bagItems[1] == null);

        // the worn sword is taken off on the character screen
        game.step("tap 445 305");
        CForm character = Steps.openScreen(game, 0);
        game.step("tap 240 49");
        Steps.openItemMenu(game, character, 21, 0);
        assertTrue(Steps.choose(game, 0));
        Steps.waitFor(game, () -> CGame.player.equipment[0] == null);
        assertEquals(10, CGame.player.getAttack());
        assertEquals("铁剑", Character.bagItems[1].getName());
    }
}
