package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J25: the merchant's shop: goods with prices, buying a count, selling, too little money refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class ShopTest {
    @Test
    public void buySellAndRefuse() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20004");
        // a tap on the merchant (NPC 2): the player walks up and talks to him (Unit.pickItem)
        Steps.tapUnit(game, CGame.findObject(20001, 2));
        assertTrue(game.await(() -> CGame.findFormById(26) != null));
        CForm form = CGame.findFormById(26);
        CStringItem price = (CStringItem) form.getWidgetById(15);

        // the goods' price from the grid's cursor (the CEvent rule); a count of 2 on the digit keyboard
        Steps.tap(game, ((CGrid) form.getWidgetById(6)).getBoundsArray(3));
        assertEquals("金创药  10金", price.getCaption());
        game.step("tap 130 127");
        game.step("tap 240 174");
        game.step("tap 83 297");
        Steps.press(game, "tap 345 127", () -> CGame.player.points < 1000);
        Steps.waitFor(game, () -> ((GameItem) Character.bagItems[0]).count == 7);
        assertEquals(980, CGame.player.points);

        // the bag picks what to sell (a tap on its cursor), the rule shows the total; 出售 sells the
        // count of each: 2 ore at 2
        CGrid bag = (CGrid) form.getWidgetById(7);
        for (int k = 0; k < 3 && !bag.isSelected(1); k++)
            Steps.tap(game, bag.getBoundsArray(1));
        assertEquals("【总价】  合计：2金", price.getCaption());
        Steps.press(game, "tap 405 160", () -> CGame.player.points > 980);
        Steps.waitFor(game, () -> CGame.player.points == 984);
        assertEquals(1, ((GameItem) Character.bagItems[1]).count);

        // 29 caps cost 2320: refused, nothing changes
        Steps.tap(game, ((CGrid) form.getWidgetById(6)).getBoundsArray(2));
        game.step("tap 130 127");
        game.step("tap 395 256");
        game.step("tap 83 297");
        Steps.press(game, "tap 345 127", () -> CGame.msgText != null);
        Steps.waitFor(game, () -> CGame.msgText != null);
        assertEquals("金钱不足，需要2320金", CGame.msgText);
        assertEquals(984, CGame.player.points);
    }
}
