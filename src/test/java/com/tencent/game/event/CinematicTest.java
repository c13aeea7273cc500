package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules guide scripts rest on (CCinematic as CGame runs it): a step's wait, the jump, the end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class CinematicTest {
    @Test
    public void aStepWaitsForItsTapAJumpRestartsAnEndLetsGo() throws Exception {
        GameStart game = new GameStart();
        game.start();
        assertTrue(game.await(() -> CGame.gameState == CGame.STATE_LOGIN));
        // step 0 opens form 3 and frames its button 4, step 1 waits for a tap in the frame, 2 ends
        byte[] script = {0, 0, 0, 0, 2, 102, 3, 0, 110, 4, 0, 0, 0, 1, 0, 1, 117, 0, 2, 0, 1, 127, 2, 0};
        CGame.currentScriptId = 7;
        CCinematic c = run(game, script);
        assertTrue(game.await(() -> CGame.findFormById(3) != null && CCinematic.area[2] > 0));
        game.step("tap 20 20");
        assertSame(c, CGame.currentCinematic);
        game.step("tap 240 153");
        assertTrue(game.await(() -> CGame.currentCinematic == null));
        assertEquals(-1, CGame.currentScriptId);
        int frame = GLLib.frameCount;
        game.step("wait 300");
        assertTrue(GLLib.frameCount > frame); // the game goes on

        // a jump (115) starts the current script (the pack's script 0) again from its first step
        CGame.currentScriptId = 0;
        c = run(game, new byte[] {0, 0, 0, 0, 1, 115, 1, 0, 1, 107, 2, 0});
        CCinematic first = c;
        assertTrue(game.await(() -> CGame.currentCinematic != first && CGame.currentCinematic != null));
        assertTrue(game.await(() -> CGame.currentCinematic.position > 1)); // and runs
        CGame.currentCinematic = null;
    }

    static CCinematic run(GameStart game, byte[] script) {
        CCinematic c = new CCinematic();
        c.load(new byte[][] {script});
        c.rewind();
        CGame.currentCinematic = c;
        return c;
    }
}
