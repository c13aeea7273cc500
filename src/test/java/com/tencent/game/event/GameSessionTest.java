package com.tencent.game.event;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J11 and J14: the config's address becomes the socket URL; the session enters the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class GameSessionTest {
    @Test
    public void loginReachesTheGameServerAndItsRecordsAreRead() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.waitFor(game, () -> CGame.serverUrl != null);
        assertEquals("socket://127.0.0.1:" + game.server.port(), CGame.serverUrl);

        Steps.enterGame(game, "12345");
        assertEquals(CGame.STATE_IN_GAME, CGame.gameState);
        assertTrue(CGame.inGame);
        assertTrue(CGame.isGameServerOn());
        assertEquals(Arrays.asList("1000"), game.server.received());
        assertEquals("12345", CGame.player.name);
        assertEquals(1000, CGame.player.points);
        assertEquals(392, CGame.player.sceneX);
        assertEquals(20, CGame.bagSize);
        assertTrue(CGame.testFlag(7));
    }
}
