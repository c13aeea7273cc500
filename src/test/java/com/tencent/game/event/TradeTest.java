package com.tencent.game.event;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J29: a trade with the second player: the request, both offers marked, the states the menus test, the bags swapped; another player refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TradeTest {
    @Test
    public void offerConfirmFinish() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20008");

        // a tap makes the other player the target and walks to him (his panel opens, and closes);
        // the trade key asks him
        Steps.waitFor(game, () -> CGame.findObject(10001, 9) != null);
        Unit other = CGame.findObject(10001, 9);
        Steps.tapUnit(game, other);
        assertSame(other, Unit.currentTarget);
        assertTrue(Steps.waitFor(game, () -> CGame.findFormById(10) != null));
        Steps.press(game, "tap 440 304", () -> CGame.findFormById(10) == null);
        Steps.press(game, "tap 371 296", () -> CGame.topForm().getMenu() != null);
        assertTrue(Steps.choose(game, 0));
        Steps.waitFor(game, () -> CGame.findFormById(27) != null);
        CForm trade = CGame.findFormById(27);
        assertEquals(2, CGame.player.tradeState);
        assertFalse(CGame.canTrade());
        GameItem his = (GameItem) ((CGrid) trade.getWidgetById(10)).getItems()[0];
        assertEquals("金创药", his.getName());
        assertTrue(his.isCooldown());

        // my ore offered: marked in my bag
        Steps.openItemMenu(game, trade, 7, 1);
        assertTrue(Steps.choose(game, 4));
        Steps.waitFor(game, () -> ((GameItem) Character.bagItems[1]).isCooldown());

        // finish needs both confirmed (condition 68); confirm, then finish
        game.step("tap 445 305");
        assertNull(((CMenu) CGame.topForm().getMenu()).getBoundsArray(1));
        assertTrue(Steps.choose(game, 0));
        Steps.waitFor(game, () -> CGame.player.tradeState == 4);
        game.step("tap 445 305");
        assertTrue(Steps.choose(game, 1));
        Steps.waitFor(game, () -> CGame.player.tradeState == 0);
        Steps.waitFor(game, () -> CGame.findFormById(27) == null);

        // my bag has his potions, his (an account of the server's) my ore
        assertEquals(10, ((GameItem) Character.bagItems[0]).count);
        assertNull(Character.bagItems[1]);
        Method account = game.server.getClass().getDeclaredMethod("account", String.class);
        account.setAccessible(true);
        Object partner = account.invoke(game.server, "10086");
        java.lang.reflect.Field bag = partner.getClass().getDeclaredField("bag");
        bag.setAccessible(true);
        HashMap<Integer, int[]> hisBag = (HashMap<Integer, int[]>) bag.get(partner);
        assertFalse(hisBag.containsKey(0));
        assertTrue(hisBag.values().stream().anyMatch(it -> it[0] == 12294 && it[1] == 6));

        // 路人甲, the world's other player, trades with no one: asked, he refuses and no trade opens
        Unit stranger = CGame.findObject(10001, 51);
        Steps.tapUnit(game, stranger);
        assertTrue(Steps.waitFor(game, () -> CGame.findFormById(10) != null));
        Steps.press(game, "tap 440 304", () -> CGame.findFormById(10) == null);
        Steps.press(game, "tap 371 296", () -> CGame.topForm().getMenu() != null);
        assertTrue(Steps.choose(game, 0));
        assertTrue(Steps.waitFor(game, () -> "对方不愿与你交易".equals(CGame.hintText)));
        assertNull(CGame.findFormById(27));
        assertEquals(0, CGame.player.tradeState);
    }
}
