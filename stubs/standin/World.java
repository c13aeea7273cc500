// The world part of the game-server stand-in, which is not a rebuilt game server: one
// per account (GameServer.Account.world), told of the client's world messages by GameServer and
// ticking on its own thread while the account's connection lasts. It keeps the account's map and
// HP, and the units of the maps as tools/assets/maps.txt has them (their ids, templates and
// places); every answer follows from what the client sent and that state:
// - on login and on each map, the map's units: its NPCs' records (3003), a table NPC (20002), the
//   monsters alive (3000 and 3003, a bandit with a shield buff), another player with a pet (10001
//   whose record carries the pet, 20003) and a looping spark (10005); the hunting targets (2010);
// - 12023 (the player casts skill s of level l on unit kind k, id i): the hit from the two sides'
//   stats (attack - defence, more for the fire sword), answered with the hit list (2002), the
//   monster's record with its HP (3003); a kill gives exp (2006), the monster goes (3002) after
//   3 s and comes back after 10 s; the fire sword poisons it for 5 s (a buff in its record);
// - a hit monster chases the player (2001) and bites him (2002, his HP in section 1 of 1100);
//   monsters left alone wander near their places; a dead player comes back to life after 3 s;
// - 2020 (the player stands on switch point t): map change (section 10 of 1100, then the new
//   map's units), or into a battle on the arena (2003: Unit.readPlacing's placeAt);
// - 1003 request 32 (battle start): the score boards' display types, the two sides, the time and
//   the progress (1200 sections 4, 1, 2, 3, 5), three bandits; each kill scores, the time runs;
//   all three down or 60 s gone end it back on map 1 (section 10);
// - 1003 request 24 (the player talks to NPC n): the NPC turns to him (its record), a greeting
//   (7000); 1003 request 23 (map event, the village head's trigger): a hint (7000).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class World {
    /** The switch points: trigger, map, x, y, the map it leads to (-1 the battle), x, y there. */
    static final int[][] SWITCHES = {{1, 0, 728, 264, 1, 80, 184}, {2, 1, 40, 184, 0, 700, 264}, {3, 1, 488, 184, -1, 240, 256}};
    /** The NPCs of the maps (20001): map, id, template, x, y. */
    static final int[][] NPCS = {{0, 1, 100, 104, 184}, {0, 2, 101, 312, 184}, {2, 31, 28965, 72, 150},
            {2, 32, 28966, 408, 150}, {2, 33, 28967, 176, 110}, {2, 34, 28968, 304, 110}};
    /** Monsters placed on the maps: map, id, template, x, y (templates 200 wolf, 201 bandit). */
    static final int[][] MONSTERS = {{0, 101, 200, 200, 440}, {0, 102, 200, 560, 420}, {1, 201, 200, 200, 100},
            {1, 202, 201, 300, 300}, {1, 203, 200, 400, 120}};
    static final int PLAYER_ID = 1, ATTACK = 16385, FIRE = 16386, POISON = 32769, SHIELD = 32771;

    /** A monster, or another player: its state on the server. */
    static class Mob {
        int type = 20000, id, template, map, x, y, homeX, homeY, hp, maxHp, attack, defence, level;
        boolean chasing, poisoned;
        long next, gone, back, poisonEnds;
    }

    final GameServer server;
    final GameServer.Account account;
    OutputStream out;
    final List<Mob> mobs = new ArrayList<Mob>();
    final Random random = new Random(1);
    long revive;
    int guardFacing;
    // the battle: its bandits left, the player's score, when it began
    int battleLeft, battleScore;
    long battleStart;

    World(GameServer server, GameServer.Account account) {
        this.server = server;
        this.account = account;
        for (int[] m : MONSTERS) mobs.add(monster(m[0], m[1], m[2], m[3], m[4]));
    }

    static Mob monster(int map, int id, int template, int x, int y) {
        Mob m = new Mob();
        m.map = map;
        m.id = id;
        m.template = template;
        m.x = m.homeX = x;
        m.y = m.homeY = y;
        m.level = template == 200 ? 1 : 3;
        m.hp = m.maxHp = template == 200 ? 80 : 30;
        m.attack = template == 200 ? 6 : 8;
        m.defence = template == 200 ? 2 : 4;
        return m;
    }

    /** After the login's records: the player's skills, the map's units; the world starts ticking. */
    void login(OutputStream out) throws IOException {
        this.out = out;
        enterMap();
        Thread t = new Thread(() -> {
            try {
                while (this.out == out) {
                    Thread.sleep(250);
                    synchronized (server) {
                        if (this.out == out) tick(System.currentTimeMillis());
                    }
                }
            } catch (Exception e) {
                // the connection went away
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The units of the account's map, after the client has the map. */
    void enterMap() throws IOException {
        int map = account.map;
        for (int[] n : NPCS)
            if (n[0] == map) send(3003, record(new GameServer.Packet().short_(20001).int_(n[1]), n[2], 1, 100, 100, n[3], n[4], 0, 0));
        Items.units(server, out, account);
        if (map == 0 || map == 1) {
            int gx = map == 0 ? 440 : 150, gy = map == 0 ? 200 : 232;
            send(3000, unit(20002, 21 + map, gx, gy, 0, 0));
            send(3003, new GameServer.Packet().short_(20002).int_(21 + map).short_(102).short_(gx).short_(gy).byte_(guardFacing = 0).int_(21 + map).toByteArray());
            send(3000, unit(10001, 51 + map, map == 0 ? 520 : 260, map == 0 ? 330 : 220, 0, 0));
            send(3003, otherPlayer(51 + map, map == 0 ? "路人甲" : "樵夫", map == 0 ? 520 : 260, map == 0 ? 330 : 220));
            send(3000, unit(10005, 71 + map, map == 0 ? 600 : 420, map == 0 ? 150 : 330, 0, 0, 6, 0, 0, 1, -1, 0, -1, -1));
        }
        int n = 0;
        GameServer.Packet targets = new GameServer.Packet();
        for (Mob m : mobs)
            if (m.map == map && m.gone == 0) {
                show(m);
                targets.short_(m.template).short_(20000).short_(m.homeX).short_(m.homeY);
                n++;
            }
        byte[] t = targets.toByteArray();
        byte[] msg = new byte[1 + t.length];
        msg[0] = (byte) n;
        System.arraycopy(t, 0, msg, 1, t.length);
        send(2010, msg);
    }

    /** A monster comes into view: its unit (3000) and its record (3003). */
    void show(Mob m) throws IOException {
        send(3000, unit(20000, m.id, m.x, m.y, 0, 0, m.template));
        send(3003, monsterRecord(m));
    }

    /** The client's world messages (GameServer hands on 12023, 2020, requests 23, 24 and 32). */
    void apply(int code, java.io.DataInputStream b) throws IOException {
        if (code == 12023) {
            int skill = b.readUnsignedShort(), level = b.readUnsignedByte(), id = b.readInt();
            b.readUnsignedByte();
            hit(skill, level, find(id));
        } else if (code == 2020) {
            int trigger = b.readUnsignedShort();
            for (int[] s : SWITCHES)
                if (s[0] == trigger && s[1] == account.map && Math.abs(account.x - s[2]) <= 32 && Math.abs(account.y - s[3]) <= 32) {
                    if (s[4] < 0) startArena(s);
                    else changeMap(s[4], s[5], s[6]);
                }
        } else if (code == 1003) {
            int action = b.readUnsignedShort(), a = b.readInt();
            if (action == 32 && account.map == 2 && battleStart == 0) startBattle();
            else if (action == 24) talk(a);
            else if (action == 23) send(7000, GameServer.text(1, "村口告示：村外树林里常有野狼出没，多加小心。"));
        }
    }

    /** The player's skill on a monster: the hit from the two sides' stats. */
    void hit(int skill, int level, Mob m) throws IOException {
        if (m == null || m.hp <= 0 || account.hp <= 0) return;
        int damage = Math.max(1, Items.attack(account) * (skill == FIRE ? 3 : 2) / 2 - m.defence + random.nextInt(5));
        m.hp = Math.max(0, m.hp - damage);
        m.chasing = m.hp > 0;
        m.next = 0;
        // the hit list (Unit.readHitList of the player): u16 cast, u16 skill, u8 n, n x (u8 kind,
        // int id, u8 flags (1 a loss), u16 amount), u16 total, u8 0 (keep it for the strike)
        send(2002, new GameServer.Packet().byte_(2).int_(PLAYER_ID).short_(skill).short_(skill).byte_(1).byte_(3).int_(m.id)
                .byte_(1).short_(damage).short_(damage).byte_(0).toByteArray());
        if (skill == FIRE) {
            m.poisoned = true;
            m.poisonEnds = System.currentTimeMillis() + 5000;
        }
        send(3003, monsterRecord(m));
        if (m.hp == 0) {
            m.gone = System.currentTimeMillis() + 3000;
            account.exp += 10 * m.level;
            server.social.killed(account, m.template);
            send(2006, new GameServer.Packet().byte_(2).int_(PLAYER_ID).int_(10 * m.level).int_(account.exp).byte_(0).toByteArray());
            if (m.map == 2 && --battleLeft >= 0) {
                battleScore++;
                sendScores();
            }
        }
    }

    /** One step of the world: monsters chase, bite and wander, the dead go and come back. */
    void tick(long now) throws IOException {
        if (account.hp <= 0 && now > revive) {
            account.hp = account.maxHp;
            send(1100, GameServer.stats(account));
        }
        for (Mob m : mobs) {
            if (m.gone != 0) {
                if (m.gone > 0 && now > m.gone) {
                    m.gone = -1;
                    m.back = now + 10000;
                    if (m.map == account.map) send(3002, new GameServer.Packet().short_(20000).int_(m.id).toByteArray());
                } else if (m.gone < 0 && m.map != 2 && now > m.back) {
                    Mob fresh = monster(m.map, m.id, m.template, m.homeX, m.homeY);
                    mobs.set(mobs.indexOf(m), fresh);
                    if (fresh.map == account.map) show(fresh);
                    return;
                }
                continue;
            }
            if (m.map != account.map || now < m.next) continue;
            if (m.poisoned && now > m.poisonEnds) {
                m.poisoned = false;
                send(3003, monsterRecord(m));
            }
            int dx = account.x - m.x, dy = account.y - m.y;
            if (m.chasing && account.hp > 0 && dx * dx + dy * dy > 48 * 48) {
                move(m, clamp(dx - Integer.signum(dx) * 24), clamp(dy - Integer.signum(dy) * 12));
                m.next = now + 800;
            } else if (m.chasing && account.hp > 0) {
                int damage = Math.max(1, m.attack - Items.defense(account) + random.nextInt(3));
                account.hp = Math.max(0, account.hp - damage);
                if (account.hp == 0) revive = now + 3000;
                send(2002, new GameServer.Packet().byte_(3).int_(m.id).short_(0).short_(m.template == 200 ? 16388 : 16389).byte_(1)
                        .byte_(2).int_(PLAYER_ID).byte_(1).short_(damage).short_(damage).byte_(0).toByteArray());
                send(1100, GameServer.stats(account));
                m.next = now + 2000;
            } else if (m.map != 2) {
                // left alone, a monster wanders near its place
                move(m, clamp(m.homeX + random.nextInt(65) - 32 - m.x), clamp(m.homeY + random.nextInt(49) - 24 - m.y));
                m.next = now + 3000 + random.nextInt(3000);
            }
        }
        // the guard (a table NPC) turns to the player near him: 3 left, 2 up, 0 down
        int gx = account.map == 0 ? 440 : 150, gy = account.map == 0 ? 200 : 232;
        int face = account.x < gx - 16 ? 3 : account.y < gy ? 2 : 0;
        if (account.map < 2 && Math.abs(account.x - gx) + Math.abs(account.y - gy) < 120 && face != guardFacing) {
            guardFacing = face;
            send(3003, new GameServer.Packet().short_(20002).int_(21 + account.map).short_(102).short_(gx).short_(gy).byte_(face).int_(21 + account.map).toByteArray());
        }
        if (battleStart > 0) {
            int time = (int) ((now - battleStart) / 1000);
            if (battleLeft <= 0 || time >= 60) {
                battleStart = 0;
                send(7000, GameServer.text(1, battleLeft <= 0 ? "挑战成功！" : "时间到，挑战结束"));
                changeMap(1, 440, 184);
            } else if ((now - battleStart) % 1000 < 250) sendScores();
        }
    }

    static int clamp(int d) {
        return Math.max(-40, Math.min(40, d));
    }

    /** A monster's steps (2001: Unit.readMoves): from where it is, n steps of at most 20 px. */
    void move(Mob m, int dx, int dy) throws IOException {
        if (dx == 0 && dy == 0) return;
        int n = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / 20 + 1);
        GameServer.Packet p = new GameServer.Packet().byte_(3).int_(m.id).short_(m.x).short_(m.y).byte_(n);
        for (int i = 0; i < n; i++) {
            int sx = dx * (i + 1) / n - dx * i / n, sy = dy * (i + 1) / n - dy * i / n;
            p.byte_(sx).byte_(sy);
        }
        m.x += dx;
        m.y += dy;
        send(2001, p.toByteArray());
    }

    /** The player goes to another map: sections 1 (his scene) and 10 (map, spawn, x, y) of 1100, then its units. */
    void changeMap(int map, int x, int y) throws IOException {
        account.map = map;
        account.x = x;
        account.y = y;
        send(1100, GameServer.concat(GameServer.stats(account), new GameServer.Packet().byte_(10).byte_(map).byte_(0).int_(x).int_(y).toByteArray()));
        if (map != 2) enterMap();
    }

    /** Into the arena: the player is placed for battle 1 on map 2 (2003: Unit.readPlacing). */
    void startArena(int[] s) throws IOException {
        account.map = 2;
        account.x = s[5];
        account.y = s[6];
        send(2003, new GameServer.Packet().byte_(2).int_(PLAYER_ID).int_(1).short_(s[5]).short_(s[6]).short_(0).short_(2).toByteArray());
    }

    /** The battle begins: the score boards, the sides, three bandits. */
    void startBattle() throws IOException {
        battleStart = System.currentTimeMillis();
        battleScore = 0;
        battleLeft = 3;
        mobs.removeIf(m -> m.map == 2);
        // section 4: display types of the score boards (u16 npc, s8 type): 5 left list, 6 right
        // list, 4 the time, 7 the progress
        send(1200, new GameServer.Packet().byte_(4).byte_(4).short_(28965).byte_(5).short_(28966).byte_(6).short_(28967).byte_(4)
                .short_(28968).byte_(7).toByteArray());
        for (int i = 0; i < 3; i++) {
            Mob m = monster(2, 211 + i, 201, 160 + 80 * i, 160);
            m.chasing = true;
            m.next = battleStart + 1500;
            mobs.add(m);
        }
        enterMap();
        sendScores();
    }

    /** Sections 1, 2 and 3 of 1200: the sides' names and scores, the time and the progress. */
    void sendScores() throws IOException {
        // a list entry's name is u8 length and the UTF-8 bytes (CGame.readSection)
        byte[] me = account.name.getBytes("UTF-8"), them = "山贼".getBytes("UTF-8");
        GameServer.Packet p = new GameServer.Packet().byte_(1).byte_(1).byte_(me.length);
        p.write(me);
        send(1200, p.int_(battleScore).toByteArray());
        p = new GameServer.Packet().byte_(2).byte_(1).byte_(them.length);
        p.write(them);
        send(1200, p.int_(battleLeft).toByteArray());
        int time = battleStart == 0 ? 60 : (int) ((System.currentTimeMillis() - battleStart) / 1000);
        send(1200, new GameServer.Packet().byte_(3).int_(time).int_(60).int_(battleScore * 100 / 3).toByteArray());
    }

    /** The player talks to NPC n: it turns to him, and greets him. */
    void talk(int id) throws IOException {
        for (int[] n : NPCS)
            if (n[1] == id && n[0] == account.map) {
                int dir = account.x < n[3] - 8 ? 3 : account.x > n[3] + 8 ? 1 : 2;
                send(3003, record(new GameServer.Packet().short_(20001).int_(n[1]), n[2], 1, 100, 100, n[3], n[4], dir, 0));
                send(7000, GameServer.text(1, n[2] == 101 ? "商人：看看我的货吧。" : "村长：年轻人，欢迎来到新手村！"));
            }
    }

    Mob find(int id) {
        for (Mob m : mobs)
            if (m.id == id && m.map == account.map && m.gone == 0) return m;
        return null;
    }

    /** A 3000 record: type, id, x, y, then the type's values. */
    static byte[] unit(int type, int id, int x, int y, int... values) throws IOException {
        GameServer.Packet p = new GameServer.Packet().byte_(5 + values.length).int_(type).int_(id).int_(x).int_(y).int_(values.length);
        for (int v : values)
            p.int_(v);
        return p.toByteArray();
    }

    /** A monster's or NPC's record (Unit.readPosition), after the prefix: template, level, HP, place, facing, buffs. */
    static byte[] record(GameServer.Packet p, int template, int level, int hp, int maxHp, int x, int y, int dir, int buff) throws IOException {
        p.short_(template).byte_(level).int_(hp).int_(maxHp).short_(x).short_(y).byte_(dir).byte_(0);
        if (buff == 0) p.byte_(0);
        else p.byte_(1).short_(buff);
        return p.byte_(0).toByteArray();
    }

    static byte[] monsterRecord(Mob m) throws IOException {
        return record(new GameServer.Packet().short_(20000).int_(m.id), m.template, m.level, m.hp, m.maxHp, m.x, m.y, 0,
                m.template == 201 ? SHIELD : m.poisoned ? POISON : 0);
    }

    /** Another player's record (Unit.readUnitRecord) with his pet (flag 0x80: Unit.readBuddy). */
    static byte[] otherPlayer(int id, String name, int x, int y) throws IOException {
        GameServer.Packet p = new GameServer.Packet().short_(10001).int_(id);
        p.byte_(0x01).byte_(5).int_(80).int_(100).short_(20).short_(30).short_(x).short_(y).int_(0).byte_(0).name(name);
        p.byte_(0).byte_(0).byte_(1).int_(0).byte_(0).byte_(0).byte_(0).byte_(0x80).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0);
        // the pet: its id, its owner, its header (Character.loadHeader: palette 2 in the subkind)
        p.int_(61 + id % 10).int_(id);
        p.byte_(0).byte_(2).byte_(0).byte_(0).short_(0).byte_(3).int_(50).int_(0).short_(0).short_(0).byte_(0).int_(0);
        p.int_(0).byte_(0).byte_(0).byte_(0).name("小白").byte_(0).byte_(0);
        return p.toByteArray();
    }

    void send(int code, byte[] body) throws IOException {
        server.send(out, code, body);
    }
}
