package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules J22-J29 rest on: fields in texts, an item's status, the shop's goods, whole packs, a skill's checks, shortcut groups, the mount look, a grid's free picks. */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {
    /** The app at the login screen (tables loaded), then in game with the player on map 0. */
    @Before
    public void inGame() throws Exception {
        new WorldTest().start();
        WorldTest.dispatch(CGame.MSG_LOGIN, WorldTest.bytes(0, 1, 0, 0, 0, 0));
        WorldTest.dispatch(CGame.MSG_MAP, WorldTest.bytes(0, 1, 0, 0, 0, 0));
        WorldTest.dispatch(CGame.MSG_UNIT_ADD, WorldTest.unit(10000, 1, 392, 264, 2, 0, 0));
        CGame.player.setHp(100);
        CGame.player.rankValue = 1;  // as section 1 gives it: a skill needs a rank above its own
    }

    @Test
    public void fieldTextsAndItemStatus() {
        Character c = new Character();
        c.level = 3;
        c.setStat(4, 12);
        c.setHp(50);
        assertEquals("攻击12 等级3  100%", CGame.formatText("攻击%04 等级%41 %99 100%", c));
        GameItem cap = new GameItem(0x3003, 0);
        assertEquals(5, cap.computeStatus(true, c));
        c.setHp(0);
        assertEquals(2, cap.computeStatus(false, c));  // dead comes before the level
        c.level = 5;
        c.setHp(1);
        assertEquals(0, cap.computeStatus(false, c));
    }

    @Test
    public void shopKeepsEveryGoodAndPacksAreWhole() {
        ModelDataTest.Bytes shop = new ModelDataTest.Bytes().u8(8, 0, 3);
        for (int[] g : new int[][] {{0x3002, 40}, {0x4003, 100}, {0x2001, 7}})
            shop.be16(g[0]).be16(9).be32(g[1]).be32(0);
        Character npc = new Character();
        npc.readShop(shop.toByteArray(), 0);
        assertTrue(npc.shopItems[0] instanceof GameItem && npc.shopItems[1] instanceof EntityTable && npc.shopItems[2] instanceof Skill);
        assertEquals(9, npc.shopItems[1].amount);
        assertEquals(100, npc.getShopPrice(1));

        Page[] pack = new Page[4];
        pack[3] = new GameItem(0x3001, 0);
        byte[] one = new ModelDataTest.Bytes().u8(1, 1).be16(0x3005).be16(0).be16(1).be16(1).u8(1).be16(2).u8(0, 0, 0, 0, 0, 0).toByteArray();
        CGame.readItems(pack, one, 0, 0, 0);
        assertNull(pack[3]);
        assertEquals(2, ((GameItem) pack[1]).count);
    }

    @Test
    public void skillChecksTargetThenCooldowns() {
        EntityTable heal = new EntityTable(0x4003), attack = new EntityTable(0x4001);
        assertEquals(18, attack.computeAction(null));  // it needs a target
        assertEquals(2, attack.computeAction(Unit.player));  // on the other side
        assertEquals(0, heal.computeAction(null));
        heal.spawn();
        assertEquals(1, heal.computeAction(null));  // its own cooldown
        heal.health = 0;
        assertEquals(1, heal.computeAction(null));  // the shared one
        EntityTable.clearCooldowns();
        assertEquals(0, heal.computeAction(null));
    }

    @Test
    public void shortcutsInTwoGroups() {
        EntityTable fire = new EntityTable(0x4002);
        Character.skillList[0] = fire;
        Character.setSlot(6, fire);
        assertFalse(Character.hasSlot(1));
        Character.toggleGroup();
        assertSame(fire, Character.slotItem(1));
        assertTrue(Character.isOnSecondPad(0x4002) && !Character.isOnFirstPad(0x4002));
        Character.shortcuts[6] = null;
        Character.refreshSlots();  // the remembered id finds it again
        assertSame(fire, Character.slotItem(1));
        Character.toggleGroup();
        assertEquals(0, Character.activeGroup);
    }

    @Test
    public void onlyTheRidingPlayerLooksMounted() {
        assertEquals(-1, CGame.player.getMountId());
        CGame.player.readMountSlot(new ModelDataTest.Bytes().u8(1).be16(0x9001).be16(0).u8(0).toByteArray(), 0);
        CGame.refreshItemForms();
        assertEquals(0, CGame.player.getMountId());
        assertSame(CGame.getSpriteVariant(24, 0), CGame.spriteForCharacter(CGame.player, true));
        assertSame(CGame.getSpriteVariant(16, 0), CGame.spriteForCharacter(new Character(), true));
        CGame.player.readMountSlot(new ModelDataTest.Bytes().u8(0).toByteArray(), 0);
        CGame.refreshItemForms();
        assertSame(CGame.getSpriteVariant(16, 0), CGame.spriteForCharacter(CGame.player, true));
    }

    @Test
    public void aMultiSelectGridPicksSoldItemsUpToItsSlotsAndLetsGoOfGoneOnes() {
        CGrid grid = new CGrid();
        grid.setForm(new CForm());
        grid.init(new short[] {5, 7, 0, 0, 1, 20, 0, 0, 0, 0, 176, 44, 1, 0, 4, 0, -1, -1, -1, -1, 1, 0, 0});
        Page[] bag = {new GameItem(12294, 0), new GameItem(12295, 0), new GameItem(12289, 0), new GameItem(12292, 0)};
        grid.setItemsRange(bag, 0, 4, 2, 4);
        assertArrayEquals(new int[] {-1, -1}, grid.getSelectionIds());
        grid.select(1); // the letter is not sold (no flag 512)
        assertEquals(CGame.getText(1421), CGame.msgText);
        grid.select(0);
        grid.select(2);
        grid.select(3); // both slots taken: no pick
        assertArrayEquals(new int[] {12294, 12289}, grid.getSelectionIds());
        grid.select(0); // a second pick lets go
        assertArrayEquals(new int[] {-1, 12289}, grid.getSelectionIds());
        bag[2] = null; // sold: no longer picked, its slot free
        assertFalse(grid.isSelected(2));
        assertArrayEquals(new int[] {-1, -1}, grid.getSelectionIds());
    }
}
