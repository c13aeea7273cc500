package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J28: the mount's and the pet's screens; riding changes the player's look on the map; the pet is called. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class MountPetTest {
    @Test
    public void mountRideAndPet() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20007");

        // the mount (readRide, readMount) on its screen; riding it
        CForm mount = Steps.openScreen(game, 3);
        assertSame(CGame.mountInfo, mount.getEnterHandler());
        assertEquals("坐骑：赤兔马", CGame.formatText(((CStringItem) mount.getWidgetById(2)).getCaption(), CGame.mountInfo));
        String fields = CGame.formatText(((CStringItem) mount.getWidgetById(13)).getCaption(), CGame.mountInfo);
        assertTrue(fields, fields.startsWith("等级：3\n品质：") && fields.contains("精良") && fields.contains("速度：+30%"));
        assertFalse(Unit.player.sprite.getSprite() == CGame.getSpriteVariant(24, 0));
        Steps.press(game, "tap 240 243", () -> CGame.player.hasMountSlot());
        Steps.waitFor(game, () -> Unit.player.sprite.getSprite() == CGame.getSpriteVariant(24, 0));
        game.step("tap 445 305");
        game.step("tap 445 305");
        assertTrue(Steps.colorAt(game, 0xFF8A5A2A, Unit.player.screenX, Unit.player.screenY - 20));  // the horse

        // the pet (readPet, readPetAttributes) on its screen; called, it stands by the player
        CForm pet = Steps.openScreen(game, 4);
        assertEquals("小狼　2级", CGame.formatText(((CStringItem) pet.getWidgetById(2)).getCaption(), CGame.petInfo));
        CList attributes = (CList) pet.getWidgetById(32);
        assertEquals(14, attributes.getItemCount());
        assertEquals("生命", attributes.getColumn(1).getText(0));
        assertEquals("80", attributes.getColumn(1).getText(1));
        Steps.press(game, "tap 240 243", () -> CGame.findObject(20003, 50) != null);
        Unit follower = CGame.findObject(20003, 50);
        assertSame(CGame.petInfo, follower.state);
        assertSame(Unit.player, follower.linkedUnit);
    }
}
