package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: the shipped packs (tools/MakeAssets.java) load from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    static byte[] block(String pack, int i) {
        GLLib.loadResource(pack);
        return GLLib.readBlock(i);
    }

    @Test
    public void packsLoad() {
        GLLib.appContext = RuntimeEnvironment.getApplication();
        new GLLib();
        GLLib.loadStringTable("text", 0);
        assertEquals("确定", GLLib.getString(2508));
        assertEquals("帐号", GLLib.getString(2801));
        assertNull(GLLib.getString(1));

        // forms 0-3: records of N shorts, types known to CForm, ids above 0
        for (int f = 0; f < 4; f++) {
            byte[] d = block("form", f);
            int i = 0, records = 0;
            while (i < d.length) {
                int n = d[i] & 0xFF, type = GLLib.readShortAt(d, i + 1);
                assertTrue(type >= 1 && type <= 13 && type != 7 || type == 100 || type == 101);
                assertTrue(GLLib.readShortAt(d, i + 3) > 0);
                i += 1 + 2 * n;
                records++;
            }
            assertEquals(d.length, i);
            assertTrue(records > 1);
        }

        ASprite ui = new ASprite();
        ui.load(block("sprite", 0), 0);
        assertEquals(24, ui.getModuleHeight(0));
        assertEquals(0, ui.getModuleWidth(7));
        assertEquals(3, ui.getPieceFrameId(0, 0));
        assertEquals(5, ui.getPieceFrameId(1, 0));

        // the soft keyboard: one segment per key of SoftKeyBoard.keyLabels, the label box, the board
        ASprite keys = new ASprite();
        keys.load(block("sprite", 8), 0);
        int[] counts = {12, 37, 37, 38};
        for (int mode = 0; mode < 4; mode++) assertEquals(counts[mode], keys.getSegmentLength(mode));
        int[] r = new int[4];
        keys.getSegmentBounds(8, 0, r, 0);
        assertArrayEquals(new int[] {12, 4, 452, 24}, r);
        keys.getBoxBounds(r, 0, 0, 0, 0);
        assertArrayEquals(new int[] {0, 120, 480, 320}, r);
        assertNotNull(keys.image);
    }

    /** The loading screen's steps, as the app runs them, load the string table, fonts, sprites and tables. */
    @Test
    public void resourcesLoadAtStart() throws Exception {
        new WorldTest().start();
        assertEquals("确定", CGame.getText(2508));
        assertTrue(CGame.fonts[0].getLineHeight() > 0);
        assertNotNull(CGame.sprites[0]);
        assertEquals(16, CGame.sprites[4].getModuleWidth(0));  // the map tiles
        assertNotNull(CGame.sprites[8]);
        // variant v of bank b: block v of pack "sprite" + b; a missing one falls back to the bank
        ASprite blue = CGame.getSpriteVariant(16, 0), red = CGame.getSpriteVariant(16, 1);
        assertTrue(blue != null && red != null && blue != red);
        assertSame(CGame.sprites[4], CGame.getSpriteVariant(4, 9));
        assertEquals("铁剑", GameItem.getNameById(0x3001));
        assertEquals("烈火剑", Skill.readName(Skill.findIndex(0x2002)));
        assertEquals("坐骑", SkillEntry.getNameAt(SkillEntry.findIndex(0x9001)));
        assertEquals("欢迎来到新手村", TextEntry.getName(0));
        assertEquals("火球术", EntityTable.readName(EntityTable.findIndex(0x4002)));
        assertEquals("护盾", Codes.readTitle(Codes.findIndex(0x8003)));
        assertEquals("村外树林", MapLayer.getName(MapLayer.findIndex(1)));
        // the trigonometry tables: a step along atan2Full's angle points the way of dx, dy
        int angle = GLLib.atan2Full(-30, 40);
        assertEquals(-30 * 256 / 50, CGame.cosScale(angle, 256), 4);
        assertEquals(40 * 256 / 50, CGame.sinScale(angle, 256), 4);
    }

    /** The sine and cosine keep each quadrant's sign, and atan2 finds the angle of a vector. */
    @Test
    public void trigonometryKeepsEachQuadrantsSign() {
        GLLib.appContext = RuntimeEnvironment.getApplication();
        new GLLib();
        GLLib.loadTables("table", 7, 8);
        assertEquals(256, GLLib.sinLookup(64));
        assertEquals(181, GLLib.sinLookup(96));
        assertEquals(-181, GLLib.sinLookup(224));
        assertEquals(-256, GLLib.cosLookup(128));
        assertEquals(32, GLLib.atan2Fixed(100, 100));
        assertEquals(160, GLLib.atan2Fixed(-100, -100));
    }

    /** A colour escape in sprite-font text lasts only for that text: the sheet's palette comes back. */
    @Test
    public void spriteFontColourEscapeEndsWithItsText() {
        ASprite sheet = new ASprite();
        sheet.moduleCount = 1;
        sheet.tileStart = new short[] {0};
        sheet.offsetXBytes = sheet.offsetYBytes = new byte[] {0, 12, 14};
        CFont font = new CFont(sheet, new byte[2][], new short[] {1, ' ', 0});
        font.drawString(null, "\\\u0001", 0, 0, 0);
        assertEquals(0, sheet.paletteIndex);
    }
}
