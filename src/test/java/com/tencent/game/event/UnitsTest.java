package com.tencent.game.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J18: the server's units of each type stand on map 0, drawn, each living by its own rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class UnitsTest {
    static int count(int type) {
        int n = 0;
        for (Unit[] pool : CGame.world.objects)
            for (Unit u : pool)
                if (u != null && u.type == type) n++;
        return n;
    }

    /** The HP bar's fill, 40E040, within the screen's rounding. */
    static boolean green(int p) {
        return Math.abs((p >> 16 & 0xFF) - 0x40) < 8 && Math.abs((p >> 8 & 0xFF) - 0xE0) < 8 && Math.abs((p & 0xFF) - 0x40) < 8;
    }

    @Test
    public void theMapsUnitsAreDrawnAndLive() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        assertTrue(Steps.waitFor(game, () -> CGame.findObject(20003, 62) != null));
        game.frames(3);
        Unit other = CGame.findObject(10001, 51), pet = CGame.findObject(20003, 62), wolf = CGame.findObject(20000, 102);
        Unit merchant = CGame.findObject(20001, 2), guard = CGame.findObject(20002, 21);

        // another player and the pet his record carries, drawn in its palette beside him
        assertEquals("路人甲", other.state.getName());
        assertEquals(80, other.state.getHp());
        assertSame(other, pet.linkedUnit);
        assertEquals(2, pet.sprite.getSprite().paletteIndex);
        assertTrue(Math.abs(pet.posX - other.posX) <= 48 << 8);
        // a monster of its template, a foe; the NPCs alive by their records; the table NPC shown
        // once its record set its animation; the markers, the switch point's lamps lit
        assertEquals("野狼", wolf.state.getName());
        assertEquals(80, wolf.state.getMaxHp());
        assertTrue(wolf.isHostile());
        assertFalse(merchant.isDead());
        assertNotEquals(-1, guard.cooldown);
        for (int type : new int[] {10003, 10005, 10006, 10007, 10009, 10010, 30000})
            assertTrue("type " + type, count(type) > 0);
        assertEquals(0, CGame.findObject(10003, 11).cooldown);
        // the merchant's loop sound plays through the platform's sound player
        assertTrue(shadowOf(CGame.soundPool).wasResourcePlayed(R.raw.loop));

        // a tap on the other player selects him: his name and HP bar (80% green) above him; the
        // player walks to him and his panel opens
        Steps.tapUnit(game, other);
        assertSame(other, Unit.currentTarget);
        assertTrue(Steps.waitFor(game, () -> CGame.findFormById(CGame.FORM_PLAYER) != null));
        game.frames(3);
        Bitmap screen = game.capture();
        int sx = (other.posX >> 8) - CGame.cameraX, sy = (other.posY >> 8) - CGame.cameraY;
        int scale = screen.getWidth() / 480;
        assertTrue(green(screen.getPixel(scale * (sx - 10), scale * (sy - 54))));
        assertFalse(green(screen.getPixel(scale * (sx + 12), scale * (sy - 54))));
        game.step("tap 440 304");

        // the wolves wander; the guard turns to the player: left of him, then above him
        int x = wolf.posX, y = wolf.posY;
        assertTrue(Steps.waitFor(game, () -> wolf.posX != x || wolf.posY != y));
        Steps.walkTo(game, 392, 216);
        assertTrue(Steps.waitFor(game, () -> guard.cooldown == 1));
        Steps.walkTo(game, 440, 150);
        assertTrue(Steps.waitFor(game, () -> guard.cooldown == 2));

        // the village head's trigger raises a map event; the server's hint shows
        Steps.walkTo(game, 104, 216);
        assertTrue(Steps.waitFor(game, () -> game.server.received().contains("1003:23")));
        assertTrue(Steps.waitFor(game, () -> CGame.hintTimer > 0 && CGame.hintText.startsWith("村口告示")));
    }
}
