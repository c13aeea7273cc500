package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J17: taps, drags and the arrow keys walk the player; the server keeps where he stands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class WalkingTest {
    @Test
    public void tapDragAndKeysWalkThePlayerAroundTheRiver() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Unit p = Unit.player;
        assertEquals(392, p.posX >> 8);

        // a tap east of the river (map 552,204): the path crosses it on the bridge (rows 16-17),
        // with the walking animation, the camera on the player
        int[] seen = new int[3];
        Steps.walk(game, 400, 100, () -> {
            int x = p.posX >> 8, y = p.posY >> 8;
            assertFalse(x + "," + y, CGame.world.isBlocked(x, y));
            if (p.cooldown == 1) seen[0]++;
            if (x >= 480 && x < 512) seen[1] = Math.max(seen[1], y);
            if (CGame.cameraX == x - 240) seen[2]++;
        });
        assertEquals(552 >> 4, p.posX >> 12);
        assertEquals(204 >> 4, p.posY >> 12);
        assertTrue(seen[0] > 0);
        assertTrue("crossed at y " + seen[1], seen[1] >= 256);
        assertTrue(seen[2] > 0);

        // a drag to the left walks that way, the left arrow key too
        int x0 = p.posX;
        game.step("drag 240 160 200 160");
        Steps.waitFor(game, () -> p.unitState == 0);
        assertTrue(p.posX < x0);
        x0 = p.posX;
        game.step("key 21");
        assertTrue(p.posX < x0);
        assertEquals(3, p.facing);

        // the movement packets bring the server to where the player stands
        assertTrue(game.server.received().contains("12010"));
        assertTrue(Steps.waitFor(game, () -> Steps.account(game, "12345", "x") == p.posX >> 8
                && Steps.account(game, "12345", "y") == p.posY >> 8));
    }
}
