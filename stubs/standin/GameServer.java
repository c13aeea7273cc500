// Stand-in for the game server, which is not to be had here. It is not a rebuilt game server: it
// listens on loopback TCP, speaks CGame's framing (u16 length including itself, u16 code, u16
// sequence, big-endian) and answers with the records CGame's readers parse:
// - 1000 login (u16 n, account): 1000 (result 0, 1 channel, server seconds), then the player's
//   character sections in 1100 (0 header, 1 stats, 10 map info, 27 note and flags with flag 7
//   set, 11 bag), the map 2000 (scene 1, map 0, spawn 0) and the player unit 3000 (type 10000),
//   as tools/assets has them: map 0's spawn 0 is at 392,264, items 12292 and 12294 exist;
// - 1001 events (u16 id: 36 is the alarm) and 1003 requests (u16 action, 3 ints) are logged;
//   request 20 (bonus) adds 100 to the account's money, 30 (use the item in a bag slot) takes one
//   of it away, and each answers with the changed section;
// - 12010 movement moves the account's position by its steps; the next login starts there.
// The character and the items (Items, J22-J29): after the login, the worn equipment (sections 0
// and 2 of 1100), the skills (5), shortcuts (13), the ridden mount (19), buffs (24) and storage
// (12); the mount (1103: sections 22 and 17), the pet (1102: 0, 20 and 21); the storage keeper
// (NPC 3) and the second player "10086" (10001, id 9) on map 0. It answers requests 4001-4009
// (use, equip, take off, drop, sell, buy, store, take out, a shortcut), 4020 (ride or get off),
// 4021 (call the pet, a follower unit, or send it back), 4030-4034 (the trade with the second
// player: ask, offer, confirm, cancel, finish; 4002 its state, 4003 his offer, 4004 the marks,
// 4001 opens form 27), 24 (talking to the merchant, NPC 2: his shop in section 18 of 1101 and
// form 26; to the keeper: storage and form 25) and 30 (a skill of the list: hp, a buff), each
// with the changed sections; a buff's end sends section 24 again; refusals are 7000 messages
// (too little money, the bag full, not for sale).
// It keeps each account's position, money and bag while it runs, and logs every message it
// receives as "code" or "code:id" (events and requests) for tests to read.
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
        // the character and the items (Items)
        final Items.State items = new Items.State(this);
    }

    private final ServerSocket socket;
    private final HashMap<String, Account> accounts = new HashMap<String, Account>();

    /** The account of that name, made when it is new. */
    Account account(String name) {
        Account a = accounts.get(name);
        if (a == null) {
            a = new Account();
            a.name = name;
            accounts.put(name, a);
        }
        return a;
    }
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
        send(out, 2000, new Packet().short_(1).short_(0).short_(0).toByteArray());
        int[] unit = {10000, 1, a.x, a.y, 2, 0, 0};
        p = new Packet();
        p.byte_(unit.length);
        for (int v : unit)
            p.int_(v);
        send(out, 3000, p.toByteArray());
        Items.login(this, out, a);
        return a;
    }

    private void apply(OutputStream out, Account a, int code, DataInputStream b) throws IOException {
        if (code == 12010) {
            a.x = b.readShort();
            a.y = b.readShort();
            b.skipBytes(6);
            for (int i = 0, n = b.readUnsignedByte(); i < n; i++) {
                a.x += b.readByte();
                a.y += b.readByte();
            }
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
        p.byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).short_(1).byte_(1).int_(a.items.hp).int_(50).short_(Items.attack(a))
                .short_(Items.defense(a)).byte_(0).int_(a.money).int_(0).byte_(0).byte_(0).byte_(0).name(a.name).write(Items.worn(a));
        return p.toByteArray();
    }

    /** Section 1, Character.readStats: position, level 1, rank 1 (the skills' rank needs), no table rows, stats 0-26. */
    static byte[] stats(Account a) throws IOException {
        Packet p = new Packet();
        p.byte_(1).byte_(0).byte_(0).byte_(0).short_(1).short_(a.x).short_(a.y).byte_(1);
        for (int i = 0; i < 5; i++)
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

    /** Section 10, Character.readMapInfo: map 0, argument 0, the position. */
    private static byte[] mapInfo(Account a) throws IOException {
        return new Packet().byte_(10).byte_(0).byte_(0).int_(a.x).int_(a.y).toByteArray();
    }

    /** Section 11, Character.readBag: capacity 20, then the items as CGame.readItems reads them. */
    static byte[] bag(Account a) throws IOException {
        Packet p = new Packet();
        p.byte_(11).byte_(20).byte_(a.bag.size());
        for (Integer slot : a.bag.keySet()) {
            int[] it = a.bag.get(slot);
            p.byte_(slot).short_(it[0]).short_(0);
            // GameItem.readState: value, max, ready, count, rank, tile x, seal, tile y, no attributes, no table
            p.short_(1).short_(1).byte_(1).short_(it[1]).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0);
        }
        return p.toByteArray();
    }

    /** Section 27, Character.readNoteAndFlags: no note, game flag 7 (the alarm's) set. */
    private static byte[] flags() throws IOException {
        return new Packet().byte_(27).byte_(0).byte_(0).byte_(1).byte_(7).toByteArray();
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
