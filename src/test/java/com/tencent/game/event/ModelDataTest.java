package com.tencent.game.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** Small tables of each kind read back through their classes, and one record of each kind. */
public class ModelDataTest {

    /** Bytes written one after another; u16/s32 take the order given, text is UTF-16LE. */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Bytes le16(int v) {
            return u8(v & 0xFF, v >> 8 & 0xFF);
        }

        Bytes le32(int v) {
            return le16(v).le16(v >> 16);
        }

        Bytes be16(int v) {
            return u8(v >> 8 & 0xFF, v & 0xFF);
        }

        Bytes be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Bytes text(String s) throws Exception {
            byte[] b = s.getBytes("UTF-16LE");
            le16(b.length);
            write(b);
            return this;
        }
    }

    /** The common table block: s16 version, s16 count, one offset per record (u16, or s32 for Skill). */
    static byte[] table(boolean wideOffsets, byte[]... records) {
        Bytes out = new Bytes().le16(1).le16(records.length);
        int offset = 0;
        for (byte[] r : records) {
            if (wideOffsets) {
                out.le32(offset);
            } else {
                out.le16(offset);
            }
            offset += r.length;
        }
        for (byte[] r : records) {
            out.write(r, 0, r.length);
        }
        return out.toByteArray();
    }

    static void loadItemTable() throws Exception {
        // id, group, icon, kind, size, equip slot 2, level 5, job 9 (any), gender 2 (any), cost 3,
        // 12 unread bytes, category word, name
        Bytes item = new Bytes().le16(0x3001).le16(0).u8(1, 0, 0, 2, 5, 9, 2, 3)
                .u8(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).le16(0x0200).text("Sword");
        GameItem.load(table(false, new Bytes().le16(0x3000).le16(0).u8(0, 0, 0, 0, 0, 0, 0, 0)
                .u8(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).le16(0).text("x").toByteArray(), item.toByteArray()));
    }

    @Test
    public void tablesReadBack() throws Exception {
        loadItemTable();
        assertEquals(1, GameItem.findIndex(0x3001));
        assertEquals("Sword", GameItem.getNameById(0x3001));
        assertEquals(2, GameItem.getSlotAt(1));
        assertEquals(5, GameItem.getLevelAt(1));
        assertEquals(3, GameItem.getCostAt(1));

        // id, unread byte, group, icon, min and max level, cooldown, global cooldown, kind,
        // category, name, description, 4 unread bytes, extra
        Skill.load(table(true, new Bytes().le16(0x2001).u8(0).le16(7).u8(4, 1, 99, 2, 1, 5).le16(0x40)
                .text("Potion").text("Heals").u8(0, 0, 0, 0).le16(30).toByteArray()));
        assertEquals(0, Skill.findIndex(0x2001));
        assertEquals("Potion", Skill.getName(0x2001));
        assertEquals("Heals", Skill.getDescription(0x2001));
        assertEquals(30, Skill.getExtra(0));
        assertEquals(2000, Skill.getCooldownMs(0));

        // id, group, kind, priority, icon, power, range, slot + 21, 3 unread bytes, name
        SkillEntry.load(table(false, new Bytes().le16(0x9001).le16(0).u8(0).le16(0).u8(0, 4, 1, 21 + 4)
                .u8(0, 0, 0).text("Form").toByteArray()));
        assertEquals(0, SkillEntry.findIndex(0x9001));
        assertEquals(4, SkillEntry.getSlotAt(0));
        assertEquals("Form", SkillEntry.getNameAt(0));

        TextEntry.load(table(false, new Bytes().u8(5).text("Hello").toByteArray()));
        assertEquals(5, TextEntry.getTypeId(0));
        assertEquals("Hello", TextEntry.getName(0));

        Bytes row = new Bytes().le16(0x4001);
        for (int i = 2; i < 37; i++) {
            row.u8(0);
        }
        EntityTable.load(table(false, row.text("Strike").text("Hits once").toByteArray()));
        assertEquals(0, EntityTable.findIndex(0x4001));
        assertEquals("Strike", EntityTable.readName(0));
        assertEquals("Hits once", EntityTable.readDescription(0));

        Codes.load(table(false, new Bytes().le16(0x814A).u8(3, 0).text("Haste").toByteArray()));
        assertEquals(0, Codes.findIndex(0x814A));
        assertEquals(3, Codes.readIconIndex(0));
        assertEquals("Haste", Codes.readTitle(0));

        MapLayer.loadData(table(false, new Bytes().le16(7).u8(1, 2, 3).le16(-5).le16(40).u8(1)
                .text("Gate").toByteArray()));
        assertEquals(0, MapLayer.findIndex(7));
        assertEquals(-5, MapLayer.getX(0));
        assertEquals(40, MapLayer.getY(0));
        assertEquals("Gate", MapLayer.getName(0));
    }

    @Test
    public void recordsReadBack() throws Exception {
        loadItemTable();

        // A character: flags, one worn item (slot byte 1 becomes its tile x), no abilities.
        byte[] name = "Bob".getBytes("UTF-8");
        Bytes c = new Bytes().u8(0, 1, 0, 2).be16(12).u8(30).be32(100).be32(50).be16(10).be16(5).u8(0)
                .be32(77).be32(0x00030002).u8(0, 0, 0).u8(name.length + 1);
        c.write(name);
        c.u8(0).u8(1).be16(0x3001).u8(1).u8(0);
        byte[] cb = c.toByteArray();
        Character ch = new Character();
        assertEquals(cb.length, ch.loadHeader(cb, 0));
        assertEquals("Bob", ch.getName());
        assertEquals(30, ch.level);
        assertEquals(2, ch.profession);
        assertEquals(12, ch.sceneId);
        assertEquals(77, ch.points);
        assertEquals(10, ch.stats[4]);
        assertEquals(3, ch.markers[4]);
        assertEquals(0x3001, ch.equipment[2].getKey());
        assertEquals(1, ch.equipment[2].getTileX());

        // An item: value, max, ready, count, rank, tile x, seal 1, tile y, no attributes, no skills.
        byte[] ib = new Bytes().be16(40).be16(100).u8(1).be16(2).u8(4).u8(9).u8(1).u8(2).u8(0).u8(0).toByteArray();
        GameItem item = new GameItem(0x3001, 1);
        assertEquals(ib.length, item.readState(ib, 0));
        assertEquals(40, item.value);
        assertEquals(100, item.maxValue);
        assertTrue(item.isReady());
        assertEquals(2, item.count);
        assertEquals(4, item.getRank());
        assertEquals(3, item.getTileX());
        assertTrue(item.isFlag20000000());

        // A tracked type-1 task "A" collecting 2 of item 0x3001, then its progress of 1.
        byte[] tb = new Bytes().be32(1).u8(1, 0, 1, 1, 2).be16(9).u8(3, 'A', 0, 0).u8(1).be16(0x3001).be16(2)
                .u8(1).be16(0x3001).be16(1).toByteArray();
        Task task = new Task();
        int p = task.readState(tb, 0);
        assertEquals(tb.length, task.readDataSection(tb, p));
        assertEquals(1, task.id);
        assertTrue(task.isTracked());
        assertEquals(2, task.state);
        assertEquals("A", task.text);
        assertEquals(0x3001, task.slots[0][0]);
        assertEquals(2, task.slots[0][1]);
        assertEquals(1, task.slots[0][5]);
    }

    @Test
    public void unknownIdsAreReadPast() throws Exception {
        loadItemTable();
        SkillEntry.load(table(false, new Bytes().le16(0x9001).le16(0).u8(0).le16(0).u8(0, 4, 1, 21 + 4)
                .u8(0, 0, 0).text("Form").toByteArray()));
        // worn items: one the table lacks, then the sword in its slot 2; each with its state
        // (value, max, ready, count, rank, tile x, seal, tile y, no attributes, no skills)
        byte[] state = new Bytes().be16(40).be16(100).u8(1).be16(1).u8(0, 0, 1, 0, 0, 0).toByteArray();
        Bytes e = new Bytes().u8(2, 0).be16(0x3FFF);
        e.write(state);
        e.u8(0).be16(0x3001).write(state);
        byte[] eb = e.toByteArray();
        Character ch = new Character();
        assertEquals(eb.length, ch.readEquipment(eb, 0));
        assertEquals(0x3001, ch.equipment[2].getKey());

        // abilities: one the table lacks (bonus 5, two attributes), then Form (slot 4)
        byte[] ab = new Bytes().u8(2).be16(0x9FFF).be16(5).u8(2, 1).be16(3).u8(2).be16(4)
                .be16(0x9001).be16(6).u8(0).toByteArray();
        assertEquals(ab.length, ch.readAbilities(ab, 0));
        assertEquals(0x9001, ch.abilities[4].key);

        // a task's state (section 30) for a task not held
        Character.resetTasks();
        byte[] sb = new Bytes().be32(99).u8(2).toByteArray();
        assertEquals(sb.length, Character.readTaskUpdate(sb, 0));
    }
}
