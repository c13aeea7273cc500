package com.tencent.game.event;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J20: the switch point of map 0 takes the player to map 1 and the one of map 1 back; the map
 * view shows the world map by its camera and the player picks a place on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class MapChangeTest {
    @Test
    public void switchPointsChangeTheMapAndTheMapViewShowsThePlaces() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");

        // onto map 0's switch point: the server moves the player, who stands on map 1 where it
        // put him, with map 1's units
        Steps.walkTo(game, 728, 264);
        assertTrue(Steps.waitFor(game, () -> CGame.currentMapId == 1 && Unit.player.posX >> 8 == 80 && Unit.player.unitState == 0));
        assertTrue(game.server.received().contains("2020"));
        assertEquals(184, Unit.player.posY >> 8);
        assertSame(Unit.player, CGame.world.findObject(10000, 1));
        assertTrue(Steps.waitFor(game, () -> CGame.findObject(20000, 202) != null));

        // the map view: the world map, the place of the player's map chosen, its cursor where the
        // camera shows the place
        game.step("tap 440 304");
        Steps.press(game, "tap 190 184", () -> CGame.findFormById(CGame.FORM_MAP) != null);
        CObjectBox box = (CObjectBox) CGame.findFormById(CGame.FORM_MAP).findWidgetByType(11);
        assertEquals(1, box.getSelectedId());
        game.frames(3);
        Bitmap screen = game.capture();
        int scale = screen.getWidth() / 480;
        assertTrue(CGame.altCameraX > 0);
        int p = screen.getPixel(scale * (440 - CGame.altCameraX - 8), scale * (248 - CGame.altCameraY - 14));
        assertEquals(String.format("%08X", p), 0xFF, p >> 16 & 0xFF);
        assertTrue(String.format("%08X", p), (p & 0xFF) < 0x60);
        // a tap on another place chooses it
        game.step("tap " + (560 - CGame.altCameraX) + " " + (120 - CGame.altCameraY - 6));
        assertEquals(2, box.getSelectedId());
        game.step("tap 440 304");
        assertNull(CGame.findFormById(CGame.FORM_MAP));
        game.step("tap 440 304");  // and the game menu

        // and back west onto map 1's switch point
        Steps.walkTo(game, 40, 184);
        assertTrue(Steps.waitFor(game, () -> CGame.currentMapId == 0 && Unit.player.posX >> 8 == 700 && Unit.player.unitState == 0));
        assertTrue(Steps.waitFor(game, () -> CGame.findObject(20000, 101) != null));
    }
}
