/*
 * Starts the app against its local test server and checks the session that login builds. The
 * socket URL is made from the configured address, and exactly one message (1000) goes out. The
 * player, bag and flag fields then hold the server's records. A second part serves a config over
 * HTTP in two delayed pieces, to show that ConfigFetcher joins them before storing the address.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J11 and J14: the config's address becomes the socket URL, whole when it arrives in pieces; the
 * session enters the game.
 */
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
        // Entering the game sends just the 1000 message; any other code here would mean extra
        // traffic before play.
        assertEquals(Arrays.asList("1000"), game.server.received());
        assertEquals("12345", CGame.player.name);
        assertEquals(1000, CGame.player.points);
        assertEquals(392, CGame.player.sceneX);
        assertEquals(20, CGame.bagSize);
        assertTrue(CGame.testFlag(7));

        // a config that arrives in two pieces still gives the whole address
        String address = "127.0.0.1:" + game.server.port();
        // Port 0 lets the system pick a free loopback port, read back through getAddress.
        HttpServer config = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        config.createContext("/", exchange -> {
            byte[] body = ("1#" + address).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // Only the first 4 bytes go out, then a 300 ms pause. A reader that stopped at the
            // first chunk would store a cut address.
            out.write(body, 0, 4);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body, 4, body.length - 4);
            out.close();
        });
        config.start();
        ConfigFetcher.setUrl("http://127.0.0.1:" + config.getAddress().getPort() + "/?cmd=102");
        // run is called directly, so the fetch ends on this thread before the server stops.
        new ConfigFetcher().run();
        config.stop(0);
        // The body's "1#" prefix puts the address in slot 1 of serverAddresses.
        assertEquals(address, CGame.serverAddresses[1]);
    }
}
