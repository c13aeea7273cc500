// Stand-in for the game server, which is not to be had here. It is not a rebuilt game server: it
// listens on loopback TCP, speaks CGame's framing (u16 length including itself, u16 code, u16
// sequence, big-endian) and answers with the records CGame's readers parse:
// - 1000 login (u16 n, account): 1000 (result 0, 1 channel, server seconds), then the player's
//   character sections in 1100 (0 header, 1 stats, 10 map info, 27 note and flags with flag 7
//   set, 11 bag), the map 2000 (scene 1, the account's map, spawn 0) and the player unit 3000 (type 10000),
//   as tools/assets has them: map 0's spawn 0 is at 392,264, items 12292 and 12294 exist;
// - 1001 events (u16 id: 36 is the alarm) and 1003 requests (u16 action, 3 ints) are logged;
//   request 20 (bonus) adds 100 to the account's money, 30 (use the item in a bag slot) takes one
//   of it away, and each answers with the changed section;
// - 12010 movement moves the account's position by its steps; the next login starts there.
// The character and the items (Items): after the login, the worn equipment (sections 0
// and 2 of 1100), the skills (5), shortcuts (13), the ridden mount (19), buffs (24) and storage
// (12); the mount (1103: sections 22 and 17), the pet (1102: 0, 20 and 21); the storage keeper
// (NPC 3) and the second player "10086" (10001, id 9) on map 0. It answers requests 4001-4009
// (use, equip, take off, drop, sell, buy, store, take out, a shortcut), 4020 (ride or get off),
// 4021 (call the pet, a follower unit, or send it back), 4030-4034 (the trade with the second
// player: ask, offer, confirm, cancel, finish; 4002 its state, 4003 his offer, 4004 the marks,
// 4001 opens form 27; any other unit asked refuses: state 0 and a hint), 24 (talking to the
// merchant, NPC 2: his shop in section 18 of 1101 and form 26; to the keeper: storage and form
// 25) and 30 (a skill of the list: hp, a buff), each with the changed sections; a buff's end
// sends section 24 again; refusals are 7000 messages (too little money, the bag full, not for
// sale).
// It keeps each account's position, money and bag while it runs, and logs every message it
// receives as "code" or "code:id" (events and requests) for tests to read.
//
// Social (tasks, scripts, team, friends, guild, chat; Social.java keeps their state per account):
// - at the login, after the unit: 1100 with the tasks (14, from tools/assets/tasks.txt), the
//   relations (23) and the guild (6); then the team (1300) and the friends and blacklist (1301);
// - event 7040 (the task list opened): the first time, 1100 section 29 with id 0, which starts
//   guide script 0;
// - 1002 chat (u8 channel, u16 n, text): the line, after its sender's name, goes back in 1002 on
//   its channel: 0 to every online account, 1 to the team's, others to the sender; channel 2
//   carries the server's own lines (who joined or left the team);
// - requests: 24 (a unit selected) counts talking to an NPC for the tasks: the task's record
//   (8000) and its state (section 30) follow; 40 the guide script ended; 41 the client counted
//   a task to a state; 42 hand in a complete task: 8000 takes it away, the bag (11) and the
//   rewards (28) follow, then its next task (8000); 7001 track a task or not; 7003 go to a
//   task's target: its map (World.changeMap) if the player is elsewhere, then the pending move
//   (8001); 7010 invite an account into the team; 7012 leave the team (the player's own number)
//   or befriend a member; 7020 befriend, 7022 blacklist, 7021 remove (group, index) from friends
//   (0), blacklist (1) or the relations (2: master, partner, pupils), 7024 take as master, 7025
//   as partner: 1301 or section 23 to each account concerned; 7030 found a guild, 7031 join an
//   account's, 7032 leave it: section 6 to its members; the player's own number (or none)
//   for another account gets a message box (7000, kind 0), handing in a task not yet complete a
//   hint (7000, kind 1);
// - 12010: standing on a task's find spot gives its item (the bag, 11);
// - a monster beaten (World tells Social.killed) counts for the tasks.
// The world (World.java, one per account): the login also sends the player's skill list
// (section 5) and the map's units; World answers 12023 (a cast: the hit list 2002, the monster's
// HP 3003, exp 2006, the monster gone 3002), 2020 (a switch point: the new map, section 10, or a
// battle, 2003) and requests 23 (map event), 24 (talk to an NPC) and 32 (battle start: the score
// sections of 1200); on its own it moves the monsters (2001), lets them bite (2002 and section 1)
// and runs the battle's time. The account's map and HP are kept with its position.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GameServer {
    /** What the server keeps of an account. */
    static class Account {
        String name;
        int x = 392, y = 264, money = 1000;
        /** Bag slots: item id and count. */
        HashMap<Integer, int[]> bag = new HashMap<Integer, int[]>();
        {
            bag.put(0, new int[] {12292, 5});
            bag.put(1, new int[] {12294, 3});
        }
        // the world: the map, HP and exp; its units and their state
        int map, hp = 100, maxHp = 100, exp;
        World world;
        // the character and the items (Items)
        final Items.State items = new Items.State(this);
    }

    private final ServerSocket socket;
    private final HashMap<String, Account> accounts = new HashMap<String, Account>();
    final Social social = new Social(this);
    private final List<String> log = new ArrayList<String>();

    public GameServer() throws IOException {
        socket = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread t = new Thread(() -> serve(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The messages received so far: "code", or "code:id" for events and requests. */
    public synchronized List<String> received() {
        return new ArrayList<String>(log);
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Account a = null;
            while (true) {
                int len = in.readUnsignedShort();
                byte[] m = new byte[len];
                in.readFully(m, 2, len - 2);
                DataInputStream b = new DataInputStream(new java.io.ByteArrayInputStream(m, 2, len - 2));
                int code = b.readUnsignedShort();
                b.readUnsignedShort();
                synchronized (this) {
                    if (code == 1001 || code == 1003) {
                        b.mark(2);
                        log.add(code + ":" + b.readUnsignedShort());
                        b.reset();
                    } else {
                        log.add("" + code);
                    }
                    if (code == 1000) {
                        byte[] name = new byte[b.readUnsignedShort()];
                        b.readFully(name);
                        a = login(out, new String(name, "UTF-8"));
                    } else if (a != null) {
                        apply(out, a, code, b);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private Account login(OutputStream out, String name) throws IOException {
        if (name.isEmpty()) {
            send(out, 1000, new byte[] {1, 0, 0, 0, 0, 0});
            return null;
        }
        Account a = account(name);
        Packet p = new Packet();
        p.byte_(0).byte_(1).int_((int) (System.currentTimeMillis() / 1000));
        send(out, 1000, p.toByteArray());
        send(out, 1100, concat(header(a), stats(a), mapInfo(a), flags(), bag(a)));
        place(out, a);
        Items.login(this, out, a);
        if (a.world == null) a.world = new World(this, a);
        a.world.login(out);
        social.login(out, a);
        return a;
    }

    /** The account of a name, made at its first use. */
    Account account(String name) {
        Account a = accounts.get(name);
        if (a == null) {
            a = new Account();
            a.name = name;
            accounts.put(name, a);
        }
        return a;
    }

    /** The account's map (2000: scene 1, the map, spawn 0) and the player's unit on it (3000: type 10000). */
    void place(OutputStream out, Account a) throws IOException {
        send(out, 2000, new Packet().short_(1).short_(a.map).short_(0).toByteArray());
        int[] unit = {10000, 1, a.x, a.y, 2, 0, 0};
        Packet p = new Packet();
        p.byte_(unit.length);
        for (int v : unit)
            p.int_(v);
        send(out, 3000, p.toByteArray());
    }

    private void apply(OutputStream out, Account a, int code, DataInputStream b) throws IOException {
        b.mark(4096);
        a.world.apply(code, b);
        b.reset();
        if (social.apply(out, a, code, b))
            return;
        if (code == 12010) {
            a.x = b.readShort();
            a.y = b.readShort();
            b.skipBytes(6);
            for (int i = 0, n = b.readUnsignedByte(); i < n; i++) {
                a.x += b.readByte();
                a.y += b.readByte();
            }
            social.moved(out, a);
        } else if (code == 1003) {
            int action = b.readUnsignedShort(), slot = b.readInt();
            if (Items.request(this, out, a, action, slot, b.readInt(), b.readInt()))
                return;
            if (action == 20) {
                a.money += 100;
                send(out, 1100, header(a));
            } else if (action == 30 && a.bag.containsKey(slot)) {
                if (--a.bag.get(slot)[1] <= 0)
                    a.bag.remove(slot);
                send(out, 1100, bag(a));
            }
        }
    }

    /** Section 0, Character.loadHeader: flags block, no equipment, no abilities. */
    static byte[] header(Account a) throws IOException {
        Packet p = new Packet();
        p.byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).short_(1).byte_(a.items.level).int_(a.hp).int_(50).short_(Items.attack(a))
                .short_(Items.defense(a)).byte_(0).int_(a.money).int_(0).byte_(0).byte_(0).byte_(0).name(a.name).write(Items.worn(a));
        return p.toByteArray();
    }

    /** Section 1, Character.readStats: kind 1 (monsters are foes), scene (the map) and position, the account's level and exp, rank 1 (the skills' rank needs), no table rows, stats 0-26 (Items.stat). */
    static byte[] stats(Account a) throws IOException {
        Packet p = new Packet();
        p.byte_(1).byte_(0).byte_(1).byte_(0).short_(a.map).short_(a.x).short_(a.y).byte_(a.items.level).int_(a.exp);
        for (int i = 0; i < 4; i++)
            p.int_(0);
        p.byte_(0);
        for (int i = 0; i < 6; i++)
            p.int_(0);
        p.byte_(0).int_(0).int_(0).int_(0).int_(a.money).short_(1).byte_(0).byte_(0);
        p.byte_(27);
        for (int i = 0; i < 27; i++)
            p.int_(Items.stat(a, i));
        p.name(a.name);
        return p.toByteArray();
    }

    /** Section 10, Character.readMapInfo: the account's map, argument 0, the position. */
    private static byte[] mapInfo(Account a) throws IOException {
        return new Packet().byte_(10).byte_(a.map).byte_(0).int_(a.x).int_(a.y).toByteArray();
    }

    /** Section 11, Character.readBag: capacity 20, then the items as CGame.readItems reads them, without attributes. */
    static byte[] bag(Account a) throws IOException {
        Packet p = new Packet();
        Items.pack(p, 11, Items.BAG, a.bag, false);
        return p.toByteArray();
    }

    /** Section 27, Character.readNoteAndFlags: no note, game flag 7 (the alarm's) set. */
    private static byte[] flags() throws IOException {
        return new Packet().byte_(27).byte_(0).byte_(0).byte_(1).byte_(7).toByteArray();
    }

    /** A text as the client's 7000 and 1002 readers read it: u8 kind (or channel), u16 n, the UTF-8 bytes. */
    static byte[] text(int kind, String s) throws IOException {
        byte[] t = s.getBytes("UTF-8");
        Packet p = new Packet().byte_(kind).short_(t.length);
        p.write(t);
        return p.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts)
            all.write(part, 0, part.length);
        return all.toByteArray();
    }

    private int seq;

    void send(OutputStream out, int code, byte[] body) throws IOException {
        Packet p = new Packet();
        p.short_(6 + body.length).short_(code).short_(seq++);
        p.write(body);
        out.write(p.toByteArray());
        out.flush();
    }

    /** Big-endian writer. */
    static class Packet extends DataOutputStream {
        Packet() {
            super(new ByteArrayOutputStream());
        }

        Packet byte_(int v) throws IOException { writeByte(v); return this; }
        Packet short_(int v) throws IOException { writeShort(v); return this; }
        Packet int_(int v) throws IOException { writeInt(v); return this; }

        /** A name as Character reads it: u8 length + 1, the UTF-8 bytes, one more byte. */
        Packet name(String s) throws IOException {
            byte[] b = s.getBytes("UTF-8");
            writeByte(b.length + 1);
            write(b);
            writeByte(0);
            return this;
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
