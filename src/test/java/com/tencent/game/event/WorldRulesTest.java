package com.tencent.game.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules J18-J21 rest on, frame by frame with the server's messages handed in: the units'
 * own state machines on their commands, the hit list kept for the cast it answers, the map change
 * through Unit state 8, a follower kept while it moves, the loop sound, a table NPC's record.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldRulesTest {
    final WorldTest world = new WorldTest();

    /** A message of the world: its header, then the fields written big-endian. */
    static class Msg extends DataOutputStream {
        final int code;

        Msg(int code) throws IOException {
            super(new ByteArrayOutputStream());
            this.code = code;
            write(new byte[6]);
        }

        Msg b(int v) throws IOException { writeByte(v); return this; }
        Msg s(int v) throws IOException { writeShort(v); return this; }
        Msg i(int v) throws IOException { writeInt(v); return this; }

        void send() {
            byte[] m = ((ByteArrayOutputStream) out).toByteArray();
            CGame.dispatch(code, m, 6, m.length);
        }
    }

    /** Frames of 62 ms. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            SystemClock.sleep(62);
            world.frame();
        }
    }

    /** In game on map 0, the player at 392,264, alive. */
    void enter() throws Exception {
        world.start();
        WorldTest.dispatch(CGame.MSG_LOGIN, WorldTest.bytes(0, 1, 0, 0, 0, 0));
        CGame.player.setHp(100);
        WorldTest.dispatch(CGame.MSG_MAP, WorldTest.bytes(0, 1, 0, 0, 0, 0));
        WorldTest.dispatch(CGame.MSG_UNIT_ADD, WorldTest.unit(10000, 1, 392, 264, 2, 0, 0));
        frames(3);
    }

    /** A monster's or NPC's record (3003): template, level 1, HP, place, facing, no buffs. */
    static void record(int type, int id, int template, int hp, int x, int y) throws IOException {
        new Msg(CGame.MSG_UNIT_RECORD).s(type).i(id).s(template).b(1).i(hp).i(80).s(x).s(y).b(0).b(0).b(0).b(0).send();
    }

    static int floatingNumber() {
        for (Unit u : CGame.world.objects[3])
            if (u != null && u.type == 10005 && u.counters[0] == 2) return u.counters[2];
        return 0;
    }

    @Test
    public void aMonsterWalksBitesAndDiesByItsCommands() throws Exception {
        enter();
        WorldTest.dispatch(CGame.MSG_UNIT_ADD, WorldTest.unit(20000, 9, 300, 264, 3, 0, 0, 200));
        record(20000, 9, 200, 80, 300, 264);
        frames(2);
        Unit wolf = CGame.findObject(20000, 9);
        assertEquals(0, wolf.unitState);

        // two steps of 10 px: it walks (state 1, facing right) and stands at their end
        new Msg(CGame.MSG_UNIT_MOVE).b(3).i(9).s(300).s(264).b(2).b(10).b(0).b(10).b(0).send();
        frames(1);
        assertEquals(1, wolf.unitState);
        assertEquals(1, wolf.facing);
        frames(15);
        assertEquals(0, wolf.unitState);
        assertEquals(320, wolf.posX >> 8);

        // a bite with a skill of the table: it prepares (state 2) for the skill's cast time,
        // strikes (state 3) and its hit rises over the player as the server's number
        new Msg(CGame.MSG_UNIT_HITS).b(3).i(9).s(0).s(16388).b(1).b(2).i(1).b(1).s(7).s(7).b(0).send();
        frames(1);
        assertEquals(2, wolf.unitState);
        assertEquals(EntityTable.findIndex(16388), wolf.actionId);
        int number = 0;
        for (int i = 0; i < 20 && number == 0; i++) {
            frames(1);
            number = floatingNumber();
        }
        assertEquals(-7, number);

        // its record without HP: it dies (state 5), is hidden after its 2 s, and goes
        record(20000, 9, 200, 0, 320, 264);
        frames(1);
        assertEquals(5, wolf.unitState);
        frames(40);
        assertTrue(wolf.hasFlag(64));
        new Msg(CGame.MSG_UNIT_REMOVE).s(20000).i(9).send();
        assertNull(CGame.findObject(20000, 9));
    }

    @Test
    public void theHitListOfTheCastIsKeptForTheStrike() throws Exception {
        enter();
        WorldTest.dispatch(CGame.MSG_UNIT_ADD, WorldTest.unit(20000, 9, 420, 264, 3, 0, 0, 200));
        record(20000, 9, 200, 80, 420, 264);
        new Msg(1100).b(5).b(1).s(16385).s(1).send();
        frames(2);
        Unit p = Unit.player, wolf = CGame.findObject(20000, 9);

        // the attack walks into range and casts: the server's answer to another cast is not kept,
        // the answer to this one is, and its amount is what the strike shows
        CGame.attack(wolf, null);
        for (int i = 0; i < 20 && p.unitState != 4; i++) frames(1);
        assertEquals(4, p.unitState);
        assertEquals(16385, p.ownerId);
        new Msg(CGame.MSG_UNIT_HITS).b(2).i(1).s(999).s(16385).b(1).b(3).i(9).b(1).s(5).s(5).b(0).send();
        assertTrue(p.isHitListEmpty());
        new Msg(CGame.MSG_UNIT_HITS).b(2).i(1).s(16385).s(16385).b(1).b(3).i(9).b(1).s(23).s(23).b(0).send();
        assertFalse(p.isHitListEmpty());
        int number = 0;
        for (int i = 0; i < 20 && number == 0; i++) {
            frames(1);
            number = floatingNumber();
        }
        assertEquals(-23, number);
    }

    @Test
    public void theServerMovesThePlayerThroughTheLoadingAndTheFade() throws Exception {
        enter();
        Unit.currentTarget = CGame.findObject(20001, 2);
        // section 10 of 1100: map 1, spawn 0, at 80,184
        new Msg(1100).b(10).b(1).b(0).i(80).i(184).send();
        Unit p = Unit.player;
        assertEquals(1, CGame.currentMapId);
        assertEquals(8, p.unitState);
        assertSame(p, CGame.world.findObject(10000, 1));
        assertNull(Unit.currentTarget);
        // placed where the server said: the fade begins, and once it is over he is free
        frames(1);
        assertEquals(80, p.posX >> 8);
        assertEquals(184, p.posY >> 8);
        assertEquals(1, CGame.transitionX);
        assertEquals(8, p.unitState);
        frames(8);
        assertEquals(0, p.unitState);
        assertEquals(0, CGame.transitionX);
    }

    @Test
    public void aFollowerKeepsToItsMovingOwner() throws Exception {
        enter();
        WorldTest.dispatch(CGame.MSG_UNIT_ADD, WorldTest.unit(10001, 51, 450, 264, 2, 0, 0));
        // another player's record (Unit.readUnitRecord) whose flag 0x80 carries his pet 61
        Msg m = new Msg(CGame.MSG_UNIT_RECORD).s(10001).i(51).b(0).b(5).i(80).i(100).s(20).s(30).s(450).s(264).i(0).b(0);
        m.b(2).b('A').b(0).b(0).b(0).b(1).i(0).b(0).b(0).b(0).b(0x80).b(0).b(0).b(0).b(0).b(0);
        m.i(61).i(51).b(0).b(2).b(0).b(0).s(0).b(3).i(50).i(0).s(0).s(0).b(0).i(0).i(0).b(0).b(0).b(0).b(2).b('B').b(0).b(0).b(0);
        m.send();
        Unit pet = CGame.findObject(20003, 61);
        assertNotNull(pet);
        // the owner walks 60 px left; the pet goes after him and stays
        new Msg(CGame.MSG_UNIT_MOVE).b(2).i(51).s(450).s(264).b(3).b(-20).b(0).b(-20).b(0).b(-20).b(0).send();
        int x = pet.posX;
        frames(30);
        assertSame(pet, CGame.findObject(20003, 61));
        assertTrue(pet.posX < x);
    }

    @Test
    public void theLoopSoundPlaysWhileAnNpcAsksForIt() throws Exception {
        enter();
        // the merchant of map 0 (template 101, sound 0) near the player asks for it
        frames(2);
        assertEquals(0, CGame.loopSound);
        assertTrue(shadowOf(CGame.soundPool).wasResourcePlayed(R.raw.loop));
        // gone, nobody asks: the loop stops
        new Msg(CGame.MSG_UNIT_REMOVE).s(20001).i(2).send();
        frames(2);
        assertEquals(-1, CGame.loopSound);
        assertEquals(0, CGame.loopStream);
    }

    @Test
    public void aTableNpcShowsOnceItsRecordSetsItsLook() throws Exception {
        enter();
        WorldTest.dispatch(CGame.MSG_UNIT_ADD, WorldTest.unit(20002, 21, 440, 200, 2, 0, 0));
        frames(1);
        Unit guard = CGame.findObject(20002, 21);
        assertEquals(-1, guard.cooldown);
        // its record: template 102 (species 0) facing 3, the side animation of its species
        new Msg(CGame.MSG_UNIT_RECORD).s(20002).i(21).s(102).s(440).s(200).b(3).i(21).send();
        assertEquals(1, guard.cooldown);
        assertFalse(guard.isDead());
    }
}
