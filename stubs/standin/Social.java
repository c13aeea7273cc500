// Stand-in for the game server's social side (not a rebuilt server): tasks, team, friends,
// blacklist, master/partner/pupils, guild and chat, kept per account while the server runs.
// GameServer hands it the login and the codes below; each request changes that state and the
// changed records go back, to every online account they concern. Any account number (5-9
// digits, as accounts are) names a player: one that never logged in is an offline player.
// The tasks come from tools/assets/tasks.txt.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.GameServer.Packet;

class Social {
    /** A task of tasks.txt: slots {id, required, unit}, rewards {item, count}, its target and find. */
    static class Def {
        int id, type, category, level, tracked, next = -1, map = -1, x, y, target, unit, find = -1, findX, findY;
        String text;
        List<int[]> slots = new ArrayList<>(), rewards = new ArrayList<>();
    }

    /** An account's task: its state (1 new, 2 going on, 5 done) and what its slots counted. */
    static class Task {
        Def def;
        int state = 1;
        boolean tracked;
        int[] counts;
    }

    static class Guild {
        int id;
        String name;
        List<String> members = new ArrayList<>();
    }

    /** What the social side keeps of an account. */
    static class State {
        String name;
        OutputStream out;
        boolean tutorialDone;
        List<Task> tasks = new ArrayList<>();
        List<String> team, friends = new ArrayList<>(), blacklist = new ArrayList<>(), pupils = new ArrayList<>();
        String master = "", partner = "";
        Guild guild;
        int guildRole;
    }

    /** The player's spawn point on maps 0 and 1, as tools/assets/maps.txt has them. */
    static final int[][] SPAWNS = {{392, 264}, {80, 184}};
    final GameServer server;
    final Map<Integer, Def> defs = new LinkedHashMap<>();
    final List<Integer> start = new ArrayList<>();
    final Map<String, State> states = new HashMap<>();
    int guilds;

    Social(GameServer server) {
        this.server = server;
        Def d = null;
        try {
            for (String line : Files.readAllLines(Path.of("tools/assets/tasks.txt"))) {
                String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
                int[] v = new int[t.length];
                for (int i = 1; i < t.length && !t[0].equals("task"); i++)
                    v[i] = Integer.parseInt(t[i]);
                switch (t[0]) {
                case "start":
                    for (int i = 1; i < t.length; i++)
                        start.add(v[i]);
                    break;
                case "task":
                    d = new Def();
                    d.id = Integer.parseInt(t[1]);
                    d.type = Integer.parseInt(t[2]);
                    d.category = Integer.parseInt(t[3]);
                    d.level = Integer.parseInt(t[4]);
                    d.tracked = Integer.parseInt(t[5]);
                    d.text = t[6];
                    defs.put(d.id, d);
                    break;
                case "slot":
                    d.slots.add(new int[] {v[1], v[2], t.length > 3 ? v[3] : -1});
                    break;
                case "reward":
                    d.rewards.add(new int[] {v[1], v[2]});
                    break;
                case "target":
                    d.map = v[1];
                    d.x = v[2];
                    d.y = v[3];
                    d.target = v[4];
                    d.unit = v[5];
                    break;
                case "find":
                    d.find = v[1];
                    d.findX = v[2];
                    d.findY = v[3];
                    break;
                case "next":
                    d.next = v[1];
                    break;
                default:
                    break;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    State state(String name) {
        return states.computeIfAbsent(name, n -> {
            State s = new State();
            s.name = n;
            for (int id : start)
                s.tasks.add(task(defs.get(id)));
            return s;
        });
    }

    static Task task(Def d) {
        Task t = new Task();
        t.def = d;
        t.tracked = d.tracked != 0;
        t.counts = new int[d.slots.size()];
        return t;
    }

    /** After the login's records: tasks, relations, guild, team, friends. */
    void login(OutputStream out, GameServer.Account a) throws IOException {
        State s = state(a.name);
        s.out = out;
        Packet p = new Packet();
        p.byte_(14).byte_(s.tasks.size());
        for (Task t : s.tasks)
            p.write(record(t));
        p.write(relations(s));
        p.write(guild(s));
        send(s, 1100, p.toByteArray());
        send(s, 1300, team(s.team));
        sendFriends(s);
    }

    /** Handles chat (1002), events (1001: 7040 the task list opened) and the social requests (1003); false for what is not its own. */
    boolean apply(OutputStream out, GameServer.Account a, int code, DataInputStream b) throws IOException {
        State s = state(a.name);
        if (code == 1002) {
            int channel = b.readUnsignedByte();
            byte[] text = new byte[b.readUnsignedShort()];
            b.readFully(text);
            String line = a.name + "：" + new String(text, "UTF-8");
            List<State> to = channel == 0 ? new ArrayList<>(states.values()) : channel == 1 && s.team != null ? states(s.team) : List.of(s);
            for (State t : to)
                chat(t, channel, line);
            return true;
        }
        if (code == 1001) { // event 7040: the task list opened, its guide follows the first time
            b.mark(2);
            boolean guide = b.readUnsignedShort() == 7040;
            b.reset();
            if (guide && !s.tutorialDone)
                send(s, 1100, new Packet().byte_(29).int_(0).toByteArray());
            return guide;
        }
        if (code != 1003)
            return false;
        b.mark(20);
        int action = b.readUnsignedShort(), x = b.readInt(), y = b.readInt();
        boolean named = action == 7010 || action == 7012 || action == 7020 || action == 7022 || action >= 7024 && action <= 7031 && action != 7030;
        State o = named && x > 0 && !a.name.equals("" + x) ? state(server.account("" + x).name) : null;
        if (named && o == null && action != 7012)
            message(s, 0, "请输入其他玩家的帐号");
        Task t = null;
        for (Task k : s.tasks)
            t = k.def.id == x ? k : t;
        switch (action) {
        case 24: // the player selected a unit: talking to an NPC
            count(a, s, 7, x);
            b.reset();
            return false;
        case 40: // the guide script ended
            s.tutorialDone = true;
            break;
        case 41: // the client counted a task to this state (CGame.setTaskState: the task's code is its id)
            if (t != null)
                t.state = y;
            break;
        case 42: // hand a task in
            if (t != null && complete(a, t))
                handIn(a, s, t);
            else if (t != null)
                message(s, 1, "任务还没有完成");
            break;
        case 7001: // track a task, or not
            if (t != null) {
                t.tracked = !t.tracked;
                send(s, 8000, GameServer.concat(new byte[] {0}, record(t)));
            }
            break;
        case 7003: // go to a task's target: to its map, then the client walks
            if (t != null && t.def.map >= 0) {
                if (a.map != t.def.map)
                    a.world.changeMap(t.def.map, SPAWNS[t.def.map][0], SPAWNS[t.def.map][1]);
                send(s, 8001, new Packet().byte_(t.def.map).short_(t.def.x).short_(t.def.y).short_(t.def.target).short_(t.def.unit).toByteArray());
            }
            break;
        case 7010: // invite into the team
            if (o != null) {
                if (o.team != null)
                    leaveTeam(o);
                if (s.team == null)
                    s.team = new ArrayList<>(List.of(s.name));
                s.team.add(o.name);
                o.team = s.team;
                for (State m : states(s.team)) {
                    send(m, 1300, team(s.team));
                    chat(m, 2, o.name + "加入了队伍");
                }
            }
            break;
        case 7012: // the team list's button: leave on the player's own row, befriend another member
            if (o == null && s.team != null)
                leaveTeam(s);
            else if (o != null)
                befriend(s, o.name, true);
            break;
        case 7020:
        case 7022: // befriend, blacklist
            if (o != null)
                befriend(s, o.name, action == 7020);
            break;
        case 7021: // remove the name of a group: friends, blacklist, relations (master, partner, pupils)
            List<String> group = x == 0 ? s.friends : s.blacklist;
            if (x < 2 && y >= 0 && y < group.size()) {
                group.remove(y);
                sendFriends(s);
            } else if (x == 2 && y == 0 && !s.master.isEmpty()) {
                State m = state(s.master);
                m.pupils.remove(s.name);
                s.master = "";
                sendRelations(s, m);
            } else if (x == 2 && y == 1 && !s.partner.isEmpty()) {
                State m = state(s.partner);
                s.partner = m.partner = "";
                sendRelations(s, m);
            } else if (x == 2 && y >= 2 && y - 2 < s.pupils.size()) {
                State m = state(s.pupils.remove(y - 2));
                m.master = "";
                sendRelations(s, m);
            }
            break;
        case 7024: // take as master
            if (o != null && o.pupils.size() < 4 && !o.pupils.contains(s.name)) {
                if (!s.master.isEmpty())
                    state(s.master).pupils.remove(s.name);
                s.master = o.name;
                o.pupils.add(s.name);
                sendRelations(s, o);
            }
            break;
        case 7025: // take as partner
            if (o != null && s.partner.isEmpty() && o.partner.isEmpty()) {
                s.partner = o.name;
                o.partner = s.name;
                sendRelations(s, o);
            }
            break;
        case 7030: // found a guild
            if (s.guild == null) {
                s.guild = new Guild();
                s.guild.id = ++guilds;
                s.guild.name = s.name + "的帮会";
                s.guild.members.add(s.name);
                s.guildRole = 1;
                send(s, 1100, guild(s));
            }
            break;
        case 7031: // join the guild of an account
            if (o != null && o.guild != null && s.guild != o.guild) {
                if (s.guild != null)
                    leaveGuild(s);
                s.guild = o.guild;
                s.guildRole = 2;
                s.guild.members.add(s.name);
                for (State m : states(s.guild.members))
                    send(m, 1100, guild(m));
            }
            break;
        case 7032: // leave the guild
            if (s.guild != null)
                leaveGuild(s);
            break;
        default:
            b.reset();
            return false;
        }
        return true;
    }

    /** The player moved: standing on a task's find spot (on its map) he finds its item. */
    void moved(OutputStream out, GameServer.Account a) throws IOException {
        State s = state(a.name);
        for (Task t : s.tasks) {
            Def d = t.def;
            if (d.find > 0 && a.map == d.map && Math.abs(a.x - d.findX) <= 16 && Math.abs(a.y - d.findY) <= 16 && count(a, d.find) == 0) {
                add(a, d.find, 1);
                send(s, 1100, GameServer.bag(a));
            }
        }
    }

    /** A monster of this template was beaten by the account's player (the world's side tells it). */
    void killed(GameServer.Account a, int template) throws IOException {
        count(a, state(a.name), 6, template);
    }

    /** Counts an NPC talked to (category 7, by its unit) or a monster beaten (6, by its template). */
    void count(GameServer.Account a, State s, int category, int key) throws IOException {
        for (Task t : s.tasks) {
            boolean counted = false;
            for (int i = 0; i < t.counts.length; i++) {
                int[] slot = t.def.slots.get(i);
                if (slot[0] >> 12 == category && (category == 7 ? slot[2] : slot[0] & 0xFFF) == key && t.counts[i] < slot[1]) {
                    t.counts[i]++;
                    counted = true;
                }
            }
            if (counted) {
                t.state = complete(a, t) ? 5 : 2;
                send(s, 8000, GameServer.concat(new byte[] {0}, record(t)));
                send(s, 1100, new Packet().byte_(30).int_(t.def.id).byte_(t.state).toByteArray());
            }
        }
    }

    boolean complete(GameServer.Account a, Task t) {
        for (int i = 0; i < t.counts.length; i++) {
            int[] slot = t.def.slots.get(i);
            if ((slot[0] >> 12 == 3 ? count(a, slot[0]) : t.counts[i]) < slot[1])
                return false;
        }
        return true;
    }

    /** The rewards go into the bag, the task's items out of it; the next task follows. */
    void handIn(GameServer.Account a, State s, Task t) throws IOException {
        s.tasks.remove(t);
        send(s, 8000, new Packet().byte_(1).int_(t.def.id).toByteArray());
        for (int[] slot : t.def.slots)
            if (slot[0] >> 12 == 3)
                add(a, slot[0], -slot[1]);
        Packet rewards = new Packet();
        rewards.byte_(28).byte_(1).byte_(21).byte_(t.def.rewards.size());
        for (int[] r : t.def.rewards) {
            add(a, r[0], r[1]);
            rewards.byte_(r[0] & 0xFF).short_(r[1]);
        }
        send(s, 1100, GameServer.concat(GameServer.bag(a), rewards.toByteArray()));
        if (t.def.next > 0) {
            Task next = task(defs.get(t.def.next));
            s.tasks.add(next);
            send(s, 8000, GameServer.concat(new byte[] {0}, record(next)));
        }
    }

    static int count(GameServer.Account a, int item) {
        int n = 0;
        for (int[] it : a.bag.values())
            n += it[0] == item ? it[1] : 0;
        return n;
    }

    /** Adds n of an item to the bag (its stack, else the first free slot of 20); a negative n takes them. */
    static void add(GameServer.Account a, int item, int n) {
        for (int slot = 0; slot < 20; slot++) {
            int[] it = a.bag.get(slot);
            if (it != null && it[0] == item) {
                if ((it[1] += n) <= 0)
                    a.bag.remove(slot);
                return;
            }
        }
        for (int slot = 0; slot < 20 && n > 0; slot++) {
            if (!a.bag.containsKey(slot)) {
                a.bag.put(slot, new int[] {item, n});
                return;
            }
        }
    }

    /** A task as Task.readState and readDataSection read it; the bag's items are the client's to count. */
    static byte[] record(Task t) throws IOException {
        Def d = t.def;
        byte[] text = d.text.getBytes("UTF-16LE");
        Packet p = new Packet();
        p.int_(d.id).byte_(d.type).byte_(d.category).byte_(d.level).byte_(t.tracked ? 1 : 0).byte_(t.state).short_(d.id);
        p.byte_(text.length + 1).write(text);
        p.byte_(0).byte_(d.slots.size());
        for (int[] slot : d.slots)
            p.short_(slot[0]).short_(slot[1]);
        p.byte_(d.slots.size());
        for (int i = 0; i < t.counts.length; i++)
            p.short_(d.slots.get(i)[0]).short_(d.slots.get(i)[0] >> 12 == 3 ? 0 : t.counts[i]);
        return p.toByteArray();
    }

    void leaveTeam(State s) throws IOException {
        List<String> team = s.team;
        team.remove(s.name);
        s.team = null;
        send(s, 1300, team(null));
        if (team.size() == 1)
            state(team.get(0)).team = null;
        for (State m : states(team)) {
            send(m, 1300, team(m.team));
            chat(m, 2, s.name + "离开了队伍");
        }
    }

    /** 1300: the members (int id, u8 length, name), the leader first. */
    static byte[] team(List<String> team) throws IOException {
        Packet p = new Packet();
        p.byte_(team == null ? 0 : team.size());
        for (int i = 0; team != null && i < team.size(); i++) {
            byte[] name = team.get(i).getBytes("UTF-8");
            p.int_(Integer.parseInt(team.get(i))).byte_(name.length).write(name);
        }
        return p.toByteArray();
    }

    void befriend(State s, String name, boolean friend) throws IOException {
        s.friends.remove(name);
        s.blacklist.remove(name);
        (friend ? s.friends : s.blacklist).add(name);
        sendFriends(s);
    }

    /** 1301: friends (0) and blacklist (1), u8 n, n x (u8 length, name). */
    void sendFriends(State s) throws IOException {
        for (int list = 0; list < 2; list++) {
            List<String> names = list == 0 ? s.friends : s.blacklist;
            Packet p = new Packet();
            p.byte_(list).byte_(names.size());
            for (String n : names)
                p.byte_(n.getBytes("UTF-8").length).write(n.getBytes("UTF-8"));
            send(s, 1301, p.toByteArray());
        }
    }

    void sendRelations(State... states) throws IOException {
        for (State s : states)
            send(s, 1100, relations(s));
    }

    /** Section 23, Character.readRelations: master, partner, pupils (an empty name clears one). */
    static byte[] relations(State s) throws IOException {
        Packet p = new Packet();
        p.byte_(23).name(s.master).name(s.partner).byte_(s.pupils.size());
        for (String n : s.pupils)
            p.name(n);
        return p.toByteArray();
    }

    void leaveGuild(State s) throws IOException {
        Guild g = s.guild;
        g.members.remove(s.name);
        s.guild = null;
        s.guildRole = 0;
        send(s, 1100, guild(s));
        if (!g.members.isEmpty())
            state(g.members.get(0)).guildRole = 1;
        for (State m : states(g.members))
            send(m, 1100, guild(m));
    }

    /** Section 6, Character.readGuild: id (0 none), role (1 leader, 2 member), rank, score, members, no allies, name. */
    static byte[] guild(State s) throws IOException {
        Guild g = s.guild;
        int members = g == null ? 0 : g.members.size();
        return new Packet().byte_(6).int_(g == null ? 0 : g.id).byte_(s.guildRole).byte_(1 + members / 5).int_(100 * members)
                .int_(members).byte_(0).name(g == null ? "" : g.name).toByteArray();
    }

    /** 7000: a message box (kind 0) or a hint (1). */
    void message(State s, int kind, String text) throws IOException {
        send(s, 7000, GameServer.text(kind, text));
    }

    /** 1002 back to the client: u8 channel, u16 n, the line. */
    void chat(State s, int channel, String line) throws IOException {
        send(s, 1002, GameServer.text(channel, line));
    }

    List<State> states(List<String> names) {
        List<State> list = new ArrayList<>();
        for (String n : names)
            list.add(state(n));
        return list;
    }

    /** To an online account; an offline one gets its records at its next login. */
    void send(State s, int code, byte[] body) {
        try {
            if (s.out != null)
                server.send(s.out, code, body);
        } catch (IOException e) {
            s.out = null;
        }
    }
}
