package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J22: the character screen's tabs show the character's fields, his look and his worn slots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class CharacterScreenTest {
    @Test
    public void fieldsLookAndWornSlotsOnTabs() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20001");
        CForm form = Steps.openScreen(game, 0);
        game.frames(3);

        // tab 属性: the fields the server sent, through Character.getFieldText
        CStringItem fields = (CStringItem) form.getWidgetById(13);
        assertEquals("等级：1\n生命：100/100\n法力：50/50\n攻击：10\n防御：5\n金钱：1000", CGame.formatText(fields.getCaption(), form.getEnterHandler()));
        assertEquals("20001（剑客）", CGame.formatText(((CStringItem) form.getWidgetById(2)).getCaption(), CGame.player));
        CObjectBox look = null;
        for (int i = 0; i < form.getWidgetCount(); i++)
            if (form.getWidgetAt(i) instanceof CObjectBox)
                look = (CObjectBox) form.getWidgetAt(i);
        assertTrue(look.hasFlag(4096));  // on the hidden tab 装备

        // tab 装备: the look (the player's own character), his empty worn slots
        game.step("tap 240 49");
        assertEquals(1, ((CTopBar) form.getWidgetById(3)).getSelected());
        assertFalse(look.hasFlag(4096));
        assertTrue(fields.hasFlag(4096));
        assertSame(CGame.player, look.getCharacter());
        CGrid weapon = (CGrid) form.getWidgetById(21);
        assertSame(CGame.player.equipment, weapon.getItems());
        assertNull(weapon.getCursorItem());
        assertTrue(Steps.colorAt(game, 0xFF3050E0, look.getX() + look.getWidth() / 2, look.getY() + look.getHeight() - 22));
    }
}
