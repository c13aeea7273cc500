package com.tencent.game.event;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J19: a tapped wolf is the target; the server resolves each attack, its hits rise as numbers and
 * take the HP until the wolf dies and goes; auto mode hunts the other wolf, which bites back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class CombatTest {
    /** The amounts of the floating numbers (10005 of kind 2) the units put on the map. */
    static List<Integer> numbers(List<int[]> spawned) {
        List<Integer> amounts = new ArrayList<>();
        synchronized (spawned) {
            for (int[] d : spawned)
                if (d[0] == 10005 && d[10] == 2) amounts.add(d[12]);
        }
        return amounts;
    }

    @Test
    public void theTargetIsFoughtUntilItGoesAndAutoModeHunts() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.walkTo(game, 392, 400);
        Unit wolf = CGame.findObject(20000, 101);
        Steps.walkTo(game, (wolf.posX >> 8) + 60, wolf.posY >> 8);

        // what the units put on the map (the numbers are gone again within frames)
        List<int[]> spawned = new ArrayList<>();
        MapLayer map = CGame.world;
        CGame.currentMap = new MapLayer(2, 0) {
            @Override
            public Unit addObject(int[] d) {
                synchronized (spawned) {
                    spawned.add(d);
                }
                return map.addObject(d);
            }

            @Override
            public int[] findPath(int x1, int y1, int x2, int y2, int dir) {
                return map.findPath(x1, y1, x2, y2, dir);
            }
        };

        // a tap selects it (the cursor of a foe), the star key goes on to the next target; key 5
        // attacks the wolf, again and again: each cast reaches the server (12023), its hit list
        // rises as the damage's number, the server's record takes the HP down
        Steps.tapUnit(game, wolf);
        assertSame(wolf, Unit.currentTarget);
        assertEquals(0, Unit.cursor.getAnimId());
        game.step("key 17");
        assertNotSame(wolf, Unit.currentTarget);
        Steps.tapUnit(game, wolf);
        assertSame(wolf, Unit.currentTarget);
        game.step("key 23");
        assertTrue(Steps.waitFor(game, () -> wolf.state.getHp() < 80));
        for (int i = 0; i < 12 && !wolf.isDead(); i++) {
            game.step("key 23");
            Steps.waitFor(game, () -> Unit.player.unitState == 0 || wolf.isDead());
        }
        List<Integer> seen = numbers(spawned);
        assertTrue(wolf.isDead());
        assertTrue(game.server.received().contains("12023"));
        assertTrue("numbers " + seen, seen.size() >= 2 && seen.stream().allMatch(n -> n < 0));
        // it dies (state 5) and goes
        assertEquals(5, wolf.unitState);
        assertTrue(Steps.waitFor(game, () -> CGame.findObject(20000, 101) == null));
        // the kill gave exp
        assertTrue(Steps.waitFor(game, () -> CGame.player.exp > 0));
        long exp = CGame.player.exp;
        int hp = CGame.player.getHp();

        // auto mode (the left soft key): the player hunts the other wolf by himself
        Unit other = CGame.findObject(20000, 102);
        game.step("tap 40 304");
        assertTrue(Unit.isAutoMode());
        assertTrue(Steps.waitFor(game, () -> other.isDead() || other.state.getHp() < 80));
        // the wolves bite back: the server takes the player's HP down (section 1), which keeps the exp
        assertTrue(Steps.waitFor(game, () -> CGame.player.getHp() < hp));
        assertTrue(CGame.player.exp >= exp);
        game.step("tap 40 304");
        assertFalse(Unit.isAutoMode());
    }
}
