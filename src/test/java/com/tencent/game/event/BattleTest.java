package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J21: map 1's arena point places the player for a battle on the arena; its score boards show
 * the sides, the time and the progress as the bandits fall; the battle ends back on map 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class BattleTest {
    @Test
    public void theArenasBattleIsScoredAndEndsOnTheMap() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.walkTo(game, 728, 264);
        assertTrue(Steps.waitFor(game, () -> CGame.currentMapId == 1 && Unit.player.posX >> 8 == 80 && Unit.player.unitState == 0));

        // the arena's point: the server places the player (placeAt) for battle 1 on map 2
        Steps.walkTo(game, 488, 184);
        assertTrue(Steps.waitFor(game, () -> CGame.currentMapId == 2 && Unit.player.posX >> 8 == 240 && Unit.player.unitState == 0));
        assertTrue(CGame.inBattle);
        assertEquals(1, Character.dataA);
        assertTrue(game.server.received().contains("1003:32"));

        // the score boards: left the player and his score, right the bandits left, the time
        // (its range) and the progress
        Unit left = CGame.findObject(20001, 31), right = CGame.findObject(20001, 32);
        Unit time = CGame.findObject(20001, 33), progress = CGame.findObject(20001, 34);
        assertTrue(Steps.waitFor(game, () -> CGame.leftCount == 1 && CGame.rightCount == 1));
        assertEquals("12345 0", left.state.getInfoText(0x401));
        assertEquals("3 山贼", right.state.getInfoText(0x401));
        assertTrue(time.state.getInfoText(0x401).startsWith("0:00:"));
        assertEquals("0%\n进度", progress.state.getInfoText(0x401));
        int start = CGame.rangeStart;
        assertTrue(Steps.waitFor(game, () -> CGame.rangeStart > start));

        // the bandits fall (auto mode hunts them): the scores and the progress follow
        game.step("tap 40 304");
        assertTrue(game.await(() -> CGame.leftScores[0] >= 1));
        assertTrue(CGame.progress >= 33);
        assertEquals(3 - CGame.leftScores[0], CGame.rightScores[0]);

        // all down (or its 60 s over): the battle ends back on map 1
        assertTrue(game.await(() -> CGame.currentMapId == 1) || game.await(() -> CGame.currentMapId == 1));
        assertEquals(1, Character.mapId);
        assertFalse(CGame.inBattle);
    }
}
