// Stand-in for the game server's part of the character and the items, dispatched from
// GameServer; not a rebuilt game server. Each account keeps its money (Account.money), level, bag
// (Account.bag), storage, worn equipment, skills and shortcuts, buffs, mount and pet here; each
// request is applied to that state and the changed character sections go back, computed from it.
// A second player, an account of its own ("10086"), stands on map 0, and accepts and confirms a
// trade. The item table below is the server's: what an item is worth and does.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class Items {
    /** Items: id, worn slot (-1 none), attack, defense, level, price, sell price, hp restored, buff given, its seconds. */
    static final int[][] ITEMS = {
        {12289, 0, 10, 0, 1, 50, 20, 0, 0, 0},      // 铁剑
        {12290, 1, 0, 5, 1, 40, 20, 0, 0, 0},       // 布衣
        {12291, 2, 0, 3, 5, 80, 40, 0, 0, 0},       // 皮帽
        {12292, -1, 0, 0, 1, 10, 5, 50, 0, 0},      // 金创药
        {12293, -1, 0, 0, 1, 10, 5, 0, 32770, 30},  // 回气丹: 加速
        {12294, -1, 0, 0, 1, 4, 2, 0, 0, 0},        // 铁矿石
        {12295, -1, 0, 0, 1, 0, 0, 0, 0, 0},        // 村长的信
    };
    /** The merchant's goods (NPC 2 of map 0). */
    static final int[] GOODS = {12289, 12290, 12291, 12292, 12293};
    /** Skills (the skill list): id, hp restored, buff given, its seconds. */
    static final int[][] SKILLS = {
        {16385, 0, 0, 0},           // 攻击
        {16386, 0, 0, 0},           // 火球术
        {16387, 30, 32771, 10},     // 治疗: hp, and a shield
    };
    static final int MERCHANT = 2, KEEPER = 3, PARTNER_ID = 9, MOUNT = 36865;
    static final String PARTNER = "10086";
    static final int BAG = 20, STORAGE = 15;

    /** What the server keeps of an account for this part. */
    static class State {
        int level = 1;
        final HashMap<Integer, int[]> storage = new HashMap<Integer, int[]>();
        final int[] worn = new int[13];
        final int[] shortcuts = new int[10];
        final Map<Integer, Long> buffs = new LinkedHashMap<Integer, Long>();
        boolean riding, petOut;
        int trade;
        GameServer.Account partner;
        final List<Integer> offered = new ArrayList<Integer>();
        OutputStream out;

        State(GameServer.Account a) {
            a.bag.put(2, new int[] {12289, 1});
            a.bag.put(3, new int[] {12291, 1});
            a.bag.put(4, new int[] {12293, 2});
        }
    }

    static int[] item(int id) {
        for (int[] it : ITEMS)
            if (it[0] == id)
                return it;
        return new int[10];
    }

    static int attack(GameServer.Account a) {
        int n = 10;
        for (int id : a.items.worn)
            n += item(id)[2];
        return n;
    }

    static int defense(GameServer.Account a) {
        int n = 5;
        for (int id : a.items.worn)
            n += item(id)[3];
        return n;
    }

    /** Stat i of Character.readStats: 0 hp, 2 mp, 4 attack, 5 defense, 24 and 26 their maximums. */
    static int stat(GameServer.Account a, int i) {
        return i == 0 ? a.hp : i == 24 ? a.maxHp : i == 2 || i == 26 ? 50 : i == 4 ? attack(a) : i == 5 ? defense(a) : 0;
    }

    /** The worn items as Character.readWornItems reads them, then no abilities. */
    static byte[] worn(GameServer.Account a) throws IOException {
        GameServer.Packet p = new GameServer.Packet();
        int n = 0;
        for (int id : a.items.worn)
            n += id != 0 ? 1 : 0;
        p.byte_(n);
        for (int id : a.items.worn)
            if (id != 0)
                p.short_(id).byte_(0);
        return p.byte_(0).toByteArray();
    }

    /**
     * An item's state as GameItem.readState reads it: durability and its max (none), ready, count,
     * rank, tile x, seal, tile y, the attributes attack and defense (or none), no table.
     */
    static void state(GameServer.Packet p, int id, int count, boolean attributes) throws IOException {
        p.short_(0).short_(0).byte_(1).short_(count).byte_(0).byte_(0).byte_(0).byte_(0);
        if (attributes) {
            int[] it = item(id);
            p.byte_(2).byte_(7).short_(it[2]).byte_(8).short_(it[3]);
        } else
            p.byte_(0);
        p.byte_(0);
    }

    /** A pack as CGame.readItems reads it after its capacity. */
    static void pack(GameServer.Packet p, int section, int capacity, HashMap<Integer, int[]> pack, boolean attributes) throws IOException {
        p.byte_(section).byte_(capacity).byte_(pack.size());
        for (Map.Entry<Integer, int[]> e : pack.entrySet()) {
            p.byte_(e.getKey()).short_(e.getValue()[0]).short_(0);
            state(p, e.getValue()[0], e.getValue()[1], attributes);
        }
    }

    /** Sections 0 and 1 (money, stats, worn items), 2 (the worn items' states) and 11 (the bag). */
    static byte[] character(GameServer.Account a) throws IOException {
        GameServer.Packet p = new GameServer.Packet();
        p.write(GameServer.header(a));
        p.write(GameServer.stats(a));
        p.byte_(2).byte_(worn(a)[0]);
        for (int id : a.items.worn) {
            if (id != 0) {
                p.byte_(0).short_(id);
                state(p, id, 1, true);
            }
        }
        p.write(GameServer.bag(a));
        return p.toByteArray();
    }

    /** Section 5 (the skills, level 1), 13 (the shortcuts), 19 (the ridden mount), 24 (the buffs). */
    static byte[] skills(GameServer.Account a) throws IOException {
        GameServer.Packet p = new GameServer.Packet();
        p.byte_(5).byte_(SKILLS.length);
        for (int[] s : SKILLS)
            p.short_(s[0]).short_(1);
        p.byte_(13).byte_(10);
        for (int i = 0; i < 10; i++)
            p.byte_(i).short_(a.items.shortcuts[i]);
        p.write(mountSlot(a));
        p.write(buffs(a));
        return p.toByteArray();
    }

    static byte[] mountSlot(GameServer.Account a) throws IOException {
        GameServer.Packet p = new GameServer.Packet().byte_(19);
        return (a.items.riding ? p.byte_(1).short_(MOUNT).short_(0).byte_(0) : p.byte_(0)).toByteArray();
    }

    /** Section 24: the buffs still running, with their seconds left. */
    static byte[] buffs(GameServer.Account a) throws IOException {
        long now = System.currentTimeMillis();
        a.items.buffs.values().removeIf(end -> end <= now);
        GameServer.Packet p = new GameServer.Packet().byte_(24).byte_(a.items.buffs.size());
        for (Map.Entry<Integer, Long> e : a.items.buffs.entrySet())
            p.short_(e.getKey()).int_((int) ((e.getValue() - now + 999) / 1000));
        return p.toByteArray();
    }

    static byte[] storage(GameServer.Account a) throws IOException {
        GameServer.Packet p = new GameServer.Packet();
        pack(p, 12, STORAGE, a.items.storage, true);
        return p.toByteArray();
    }

    /** 1103, the mount: section 22 (readRide) and 17 (readMount). */
    static byte[] mount() throws IOException {
        GameServer.Packet p = new GameServer.Packet();
        p.byte_(22).short_(0).byte_(2).short_(MOUNT).name("赤兔马");
        p.byte_(17).short_(0).byte_(0).byte_(2).int_(0).byte_(3).byte_(30).byte_(0).short_(3600).int_(120).short_(0).short_(100).int_(50);
        for (int i = 0; i < 5; i++)
            p.short_(10);
        p.int_(88).int_(0);
        for (int i = 0; i < 5; i++)
            p.short_(0);
        return p.name("赤兔马").toByteArray();
    }

    /** 1102, the pet: section 0 (its name, level, hp), 20 (readPet) and 21 (readPetAttributes). */
    static byte[] pet() throws IOException {
        GameServer.Packet p = new GameServer.Packet();
        p.byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).short_(0).byte_(2).int_(80).int_(20).short_(8).short_(4).byte_(0)
                .int_(0).int_(0).byte_(0).byte_(0).byte_(0).name("小狼").byte_(0).byte_(0);
        p.byte_(20).short_(2);
        for (int v : new int[] {80, 20, 8, 4, 2, 2, 60, 5, 90, 3})
            p.int_(v);
        return p.byte_(21).byte_(6).byte_(5).byte_(3).toByteArray();
    }

    /** After the login's own messages: the rest of the character, the mount, the pet, the storage keeper and the second player. */
    static void login(GameServer server, OutputStream out, GameServer.Account a) throws IOException {
        a.items.out = out;
        server.send(out, 1100, GameServer.concat(character(a), skills(a), storage(a)));
        server.send(out, 1103, mount());
        server.send(out, 1102, pet());
    }

    /** This part's units of the map (World.enterMap): on map 0 the storage keeper and the trading partner; the pet out. */
    static void units(GameServer server, OutputStream out, GameServer.Account a) throws IOException {
        if (a.items.petOut)
            server.send(out, 3000, unit(20003, 50, a.x - 32, a.y, 3, 0, 10000, 1));
        if (a.map != 0)
            return;
        server.send(out, 3000, unit(20001, KEEPER, 456, 232, 3, 0, 0, 150));
        server.send(out, 3000, unit(10001, PARTNER_ID, 344, 264, 2, 0, 0));
        // their records (3003, Unit.readTypeData: readUnitState, readUnitRecord) give them life, so they can be tapped
        GameServer.Packet k = new GameServer.Packet().short_(20001).int_(KEEPER).short_(150).byte_(1).int_(100).int_(100);
        server.send(out, 3003, k.short_(456).short_(232).byte_(2).byte_(0).byte_(0).byte_(0).toByteArray());
        GameServer.Packet r = new GameServer.Packet().short_(10001).int_(PARTNER_ID).byte_(0).byte_(3).int_(100).int_(100);
        r.short_(50).short_(50).short_(344).short_(264).int_(0).byte_(0).name(PARTNER);
        server.send(out, 3003, r.byte_(0).byte_(0).byte_(1).int_(0).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).byte_(0).toByteArray());
    }

    static byte[] unit(int... v) throws IOException {
        GameServer.Packet p = new GameServer.Packet().byte_(v.length);
        for (int i : v)
            p.int_(i);
        return p.toByteArray();
    }

    static void message(GameServer server, OutputStream out, String text) throws IOException {
        server.send(out, 7000, GameServer.text(0, text));
    }

    static int freeSlot(HashMap<Integer, int[]> pack, int capacity) {
        for (int i = 0; i < capacity; i++)
            if (!pack.containsKey(i))
                return i;
        return -1;
    }

    /** Adds count of an item to a pack: onto its stack, else into a free slot; false when full. */
    static boolean add(HashMap<Integer, int[]> pack, int capacity, int id, int count) {
        for (int[] it : pack.values()) {
            if (it[0] == id && item(id)[1] < 0) {
                it[1] += count;
                return true;
            }
        }
        int slot = freeSlot(pack, capacity);
        if (slot >= 0)
            pack.put(slot, new int[] {id, count});
        return slot >= 0;
    }

    static void take(HashMap<Integer, int[]> pack, int slot, int count) {
        if ((pack.get(slot)[1] -= count) <= 0)
            pack.remove(slot);
    }

    /**
     * Requests 4001-4034 and the ones this part answers of 24 (talk to an NPC: the merchant's shop,
     * the storage keeper's storage) and 30 (use a skill of the skill list); false for the others.
     */
    static boolean request(GameServer server, OutputStream out, GameServer.Account a, int action, int slot, int b, int c)
            throws IOException {
        State s = a.items;
        int[] it = a.bag.get(slot);
        switch (action) {
            case 24:
                if (slot == MERCHANT) {
                    GameServer.Packet p = new GameServer.Packet().byte_(18).byte_(8).byte_(0).byte_(GOODS.length);
                    for (int id : GOODS)
                        p.short_(id).short_(99).int_(item(id)[5]).int_(0);
                    server.send(out, 1101, p.toByteArray());
                    server.send(out, 4001, new GameServer.Packet().short_(26).toByteArray());
                } else if (slot == KEEPER) {
                    server.send(out, 1100, storage(a));
                    server.send(out, 4001, new GameServer.Packet().short_(25).toByteArray());
                }
                return slot == MERCHANT || slot == KEEPER;
            case 30:  // a skill of the list
                for (int[] sk : SKILLS) {
                    if (sk[0] == slot) {
                        a.hp = Math.min(a.maxHp, a.hp + sk[1]);
                        if (sk[2] != 0)
                            buff(server, a, sk[2], sk[3]);
                        server.send(out, 1100, GameServer.concat(character(a), buffs(a)));
                        return true;
                    }
                }
                return false;
            case 4001:  // use: hp, a buff
                if (it == null)
                    break;
                a.hp = Math.min(a.maxHp, a.hp + item(it[0])[7]);
                if (item(it[0])[8] != 0)
                    buff(server, a, item(it[0])[8], item(it[0])[9]);
                take(a.bag, slot, 1);
                server.send(out, 1100, GameServer.concat(character(a), buffs(a)));
                break;
            case 4002:  // wear: what the slot held goes back into the bag
                if (it == null || item(it[0])[1] < 0 || s.level < item(it[0])[4])
                    break;
                int worn = s.worn[item(it[0])[1]];
                s.worn[item(it[0])[1]] = it[0];
                a.bag.remove(slot);
                if (worn != 0)
                    a.bag.put(slot, new int[] {worn, 1});
                server.send(out, 1100, character(a));
                break;
            case 4003:  // take off
                if (slot < 0 || slot >= 13 || s.worn[slot] == 0)
                    break;
                if (!add(a.bag, BAG, s.worn[slot], 1)) {
                    message(server, out, "背包已满");
                    break;
                }
                s.worn[slot] = 0;
                server.send(out, 1100, character(a));
                break;
            case 4004:  // drop
                if (it != null)
                    a.bag.remove(slot);
                server.send(out, 1100, GameServer.bag(a));
                break;
            case 4005:  // sell
                if (it == null)
                    break;
                if (item(it[0])[6] <= 0) {
                    message(server, out, "这件物品不能出售");
                    break;
                }
                int n = Math.max(1, Math.min(b, it[1]));
                a.money += n * item(it[0])[6];
                take(a.bag, slot, n);
                server.send(out, 1100, character(a));
                break;
            case 4006:  // buy
                if (slot < 0 || slot >= GOODS.length)
                    break;
                n = Math.max(1, b);
                int price = n * item(GOODS[slot])[5];
                if (price > a.money)
                    message(server, out, "金钱不足，需要" + price + "金");
                else if (!add(a.bag, BAG, GOODS[slot], n))
                    message(server, out, "背包已满");
                else {
                    a.money -= price;
                    server.send(out, 1100, character(a));
                }
                break;
            case 4007:  // store
                if (it != null && add(s.storage, STORAGE, it[0], it[1])) {
                    a.bag.remove(slot);
                    server.send(out, 1100, GameServer.concat(GameServer.bag(a), storage(a)));
                }
                break;
            case 4008:  // take out of storage
                it = s.storage.get(slot);
                if (it != null && add(a.bag, BAG, it[0], it[1])) {
                    s.storage.remove(slot);
                    server.send(out, 1100, GameServer.concat(GameServer.bag(a), storage(a)));
                }
                break;
            case 4009:  // a shortcut
                if (slot >= 0 && slot < 10)
                    s.shortcuts[slot] = b;
                break;
            case 4020:  // ride or get off
                s.riding = !s.riding;
                server.send(out, 1100, mountSlot(a));
                break;
            case 4021:  // call the pet, or send it back
                s.petOut = !s.petOut;
                server.send(out, s.petOut ? 3000 : 3002, s.petOut ? unit(20003, 50, a.x - 32, a.y, 3, 0, 10000, 1)
                        : new GameServer.Packet().short_(20003).int_(50).toByteArray());
                break;
            default:
                return action > 4020 && action <= 4034 && trade(server, out, a, action, slot);
        }
        return action > 4000;
    }

    /** Gives the account a buff for some seconds; when it ends, the buffs go out again. */
    static void buff(GameServer server, GameServer.Account a, int id, int seconds) {
        a.items.buffs.put(id, System.currentTimeMillis() + seconds * 1000L);
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                synchronized (server) {
                    try {
                        server.send(a.items.out, 1100, buffs(a));
                    } catch (IOException e) {
                        // the client went away
                    }
                }
            }
        }, seconds * 1000L + 50);
    }

    /**
     * The trade with the second player (4030 ask, 4031 offer a bag slot, 4032 confirm, 4034
     * finish, 4033 cancel). He accepts at once, offers his first item, and confirms when the
     * player has; any other unit asked refuses.
     */
    static boolean trade(GameServer server, OutputStream out, GameServer.Account a, int action, int slot) throws IOException {
        State s = a.items;
        GameServer.Account p = s.partner;
        if (action == 4030 && slot > 0 && s.trade == 0) {
            if (slot != PARTNER_ID) {  // only the second player trades
                server.send(out, 4002, new GameServer.Packet().byte_(0).toByteArray());
                server.send(out, 7000, GameServer.text(1, "对方不愿与你交易"));
                return true;
            }
            p = s.partner = server.account(PARTNER);
            p.items.partner = a;
            p.items.offered.clear();
            s.offered.clear();
            if (!p.bag.isEmpty())
                p.items.offered.add(p.bag.keySet().iterator().next());
            s.trade = p.items.trade = 2;
        } else if (action == 4031 && s.trade == 2 && a.bag.containsKey(slot) && !s.offered.contains(slot)) {
            s.offered.add(slot);
        } else if (action == 4032 && s.trade == 2) {
            s.trade = p.items.trade = 4;  // he confirms at once
        } else if (action == 4034 && s.trade == 4) {
            List<int[]> mine = new ArrayList<int[]>(), his = new ArrayList<int[]>();
            for (int i : s.offered)
                mine.add(a.bag.remove(i));
            for (int i : p.items.offered)
                his.add(p.bag.remove(i));
            for (int[] it : his)
                if (it != null)
                    add(a.bag, BAG, it[0], it[1]);
            for (int[] it : mine)
                if (it != null)
                    add(p.bag, BAG, it[0], it[1]);
            s.trade = p.items.trade = 0;
        } else if (action == 4033 && s.trade > 0) {
            s.trade = p.items.trade = 0;
        } else {
            return true;
        }
        server.send(out, 4002, new GameServer.Packet().byte_(s.trade).toByteArray());
        server.send(out, 1100, s.trade == 0 ? character(a) : GameServer.bag(a));
        if (s.trade > 0) {
            GameServer.Packet o = new GameServer.Packet().byte_(p.items.offered.size());
            for (int i = 0; i < p.items.offered.size(); i++) {
                int[] it = p.bag.get(p.items.offered.get(i));
                o.byte_(i).short_(it[0]).short_(0);
                state(o, it[0], it[1], true);
            }
            server.send(out, 4003, o.toByteArray());
            GameServer.Packet m = new GameServer.Packet().byte_(s.offered.size());
            for (int i : s.offered)
                m.byte_(i);
            server.send(out, 4004, m.toByteArray());
        }
        if (action == 4030)
            server.send(out, 4001, new GameServer.Packet().short_(27).toByteArray());
        return true;
    }
}
