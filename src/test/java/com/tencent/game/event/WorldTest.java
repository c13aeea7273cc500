package com.tencent.game.event;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ConfigServer;

/** J16: the map the server's messages name is drawn with the player on it, the camera on him. */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {
    final Bitmap screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(screen);

    /** One frame of the render loop (GameRenderThread.updateGame and drawGame). */
    void frame() {
        CGame.preUpdate();
        GameView.game.update();
        CGame.postUpdate();
        CGame.setCanvas(canvas);
        GameView.game.paint();
    }

    static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /** A 3000 record: u8 n, then n big-endian ints. */
    static byte[] unit(int... v) {
        byte[] out = new byte[1 + 4 * v.length];
        out[0] = (byte) v.length;
        for (int i = 0; i < v.length; i++) GLLib.writeIntBE(out, 1 + 4 * i, v[i]);
        return out;
    }

    static void dispatch(int code, byte[] b) {
        CGame.dispatch(code, b, 0, b.length);
    }

    /** Whether the screen pixel is near the colour (the map's ring buffer is RGB 565). */
    void assertColor(int argb, int x, int y) {
        int p = screen.getPixel(x, y);
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(String.format("pixel %d,%d is %08X, not %08X", x, y, p, argb),
                    Math.abs((p >> shift & 0xFF) - (argb >> shift & 0xFF)) <= 8);
    }

    /** Starts the app and runs its frames through the loading screen to the login screen. */
    void start() throws Exception {
        // statics outlive a test: a new app makes a new game, with no map or player yet
        GameView.game = null;
        CGame.setWorld(null);
        CGame.currentMapId = -1;
        Unit.player = null;
        CGame.fonts = null;
        ConfigFetcher.setUrl(new ConfigServer(0, 0).url());
        canvas.save();
        Robolectric.buildActivity(QQXL.class).setup();
        for (int i = 0; i < 30 && CGame.gameState != CGame.STATE_LOGIN; i++) frame();
        assertEquals(CGame.STATE_LOGIN, CGame.gameState);
    }

    @Test
    public void mapDrawnWithThePlayer() throws Exception {
        start();

        // the server's answers: login accepted, map 0 of scene 1 at spawn 0, the player's unit
        dispatch(CGame.MSG_LOGIN, bytes(0, 1, 0, 0, 0, 0));
        dispatch(CGame.MSG_MAP, bytes(0, 1, 0, 0, 0, 0));
        dispatch(CGame.MSG_UNIT_ADD, unit(10000, 1, 392, 264, 2, 0, 0));
        for (int i = 0; i < 5; i++) frame();

        assertEquals(CGame.STATE_IN_GAME, CGame.gameState);
        assertEquals(768, CGame.world.mapWidth);
        assertSame(Unit.player, CGame.world.findObject(10000, 1));
        // the camera keeps the player in the middle of the view
        assertEquals(392 - 240, CGame.cameraX);
        assertEquals(264 - 160, CGame.cameraY);
        assertColor(0xFF3050E0, 240, 150);  // the player's body (profession 0)
        assertColor(0xFFC8A870, 240 + 40, 160);  // the path he stands on
        assertColor(0xFF505060, 0, 0);  // the wall of the east house at map 152,104
        assertColor(0xFF20C060, 160, 70);  // the merchant, an NPC of the map, at 312,184
        // objects are drawn by depth: the village head, sent to stand just below the merchant,
        // covers him; set just above, he is covered
        dispatch(CGame.MSG_UNIT_ADD, unit(20001, 7, 316, 194, 3, 0, 0, 100));
        frame();
        assertColor(0xFFE0A020, 166, 70);
        CGame.world.findObject(20001, 7).posY = 178 << 8;
        frame();
        assertColor(0xFF20C060, 166, 70);

        // the player moves about: the camera follows, stops at the map's edges, and the scrolled
        // tiles (drawn again only where they came into view) are those of the map
        int[][] moves = {{420, 280}, {600, 300}, {760, 500}, {300, 120}, {10, 10}, {392, 264}};
        for (int[] m : moves) {
            Unit.player.posX = m[0] << 8;
            Unit.player.posY = m[1] << 8;
            frame();
            assertEquals(Math.max(0, Math.min(m[0] - 240, 768 - 480)), CGame.cameraX);
            assertEquals(Math.max(0, Math.min(m[1] - 160, 512 - 320)), CGame.cameraY);
            for (int y = 4; y < 280; y += 23)
                for (int x = 4; x < 480; x += 29) {
                    int mx = CGame.cameraX + x, my = CGame.cameraY + y;
                    if (Math.abs(mx - m[0]) < 30 || Math.abs(my - 184) < 50 && mx < 340 || my > 240 && my < 290 && mx > 680)
                        continue;  // a unit may stand there
                    int tile = CGame.world.layers[0].tileAt(mx / 16 + my / 16 * 48);
                    assertColor(CGame.sprites[4].moduleColors[tile], x, y);
                }
        }
        // on the next map the player, the same unit, stands where his record puts him
        dispatch(CGame.MSG_MAP, bytes(0, 2, 0, 1, 0, 0));
        dispatch(CGame.MSG_UNIT_ADD, unit(10000, 1, 80, 184, 2, 0, 0));
        frame();
        assertEquals(512, CGame.world.mapWidth);
        assertSame(Unit.player, CGame.world.findObject(10000, 1));
        assertEquals(0, CGame.cameraX);
        assertEquals(184 - 160, CGame.cameraY);
        assertColor(0xFF3050E0, 80, 154);
    }

    /** An uncached tile layer scrolled to the map's bottom right corner draws up to its last tile. */
    @Test
    public void uncachedLayerDrawsTheLastColumnAndRow() {
        GLLib.appContext = RuntimeEnvironment.getApplication();
        new GLLib();
        ASprite tiles = new ASprite();
        tiles.load(AssetsTest.block("sprite", 4), 0);
        byte[] water = new byte[40 * 25];
        Arrays.fill(water, (byte) 2);
        TiledSpriteLayer layer = new TiledSpriteLayer(480, 320, false, null, null);
        layer.setup(tiles, water, bytes(40, 0, 25, 0), water, new byte[water.length]);
        layer.setScroll(640, 400);
        layer.paint(new Graphics(canvas));
        assertColor(0xFF3068C8, 479, 319);
    }

    /** A map id missing from the map records gets the placeholder name. */
    @Test
    public void unknownMapIdGetsThePlaceholder() {
        GLLib.appContext = RuntimeEnvironment.getApplication();
        new GLLib();
        MapLayer.loadData(AssetsTest.block("table", 6));
        MapLayer map = new MapLayer(0, 999);
        assertEquals("未知", map.getLabel());
        assertEquals(-1, map.getType());
    }

    /** An arc's outline is the curve alone, with no lines to its centre. */
    @Test
    public void arcOutlineLeavesItsCentreEmpty() {
        Graphics g = new Graphics(canvas);
        g.setColor(0xFFFFFFFF);
        g.drawArcOutline(100, 100, 80, 80, 0, 90);
        assertEquals(0, screen.getPixel(140, 140));
        assertEquals(0, screen.getPixel(160, 140));
        assertNotEquals(0, screen.getPixel(179, 140) | screen.getPixel(180, 140) | screen.getPixel(178, 140));
    }
}
