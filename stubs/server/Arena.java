package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Stand-in for the game server's boss arena on map 28 (command 119, subs 0-8), part of GameServer.
 * Three bosses (ids 900-902, hp 100000) stand on map 28 as server-side actors, placed at random in
 * x 30..1026, y 30..205. Each player keeps his balances and weapon levels while connected.
 * A visit starts with the client's C0: until then he gets no arena message and his C1-C3 are ignored;
 * leaving map 28 ends it.
 * C0 -> S0 (weapons, tiers, range, skill, balances, bosses).
 * C1 shot -> the price is debited (xu, or lượng for pay 1: 1.5x damage), the boss loses the
 *   weapon's damage (crits 2x) -> S1 to all visitors, S6 to him; short of money -> S5 error, S6.
 * C2 upgrade -> costs lượng and stones, succeeds when a roll falls under the percentage -> S7, S6, S0
 *   (short of them or at Lv10: S7 with ok 2, S6).
 * C3 skill (the client keeps the 12 s cooldown) -> the boss of his last shot (else the nearest live
 *   one) takes 8 shots of his last weapon -> S8 + S1 (0x40, hp only) to all visitors.
 * A boss at hp 0 -> S2 to all visitors, S4 reward + S6 to the killer, REMOVE; RESPAWN ms later it
 *   comes back at a new spot with full hp: ACTOR, then S3.
 * Console: arena kill <bossId> (kills it now), arena hp <bossId> <hp> (sets its hp, S1 0x40),
 *   arena err <text> (S5 error: turns auto-fight off), arena xu <n> (sets every visitor's xu, S6).
 */
class Arena {
    static final int MAP = 28, RESPAWN = 4000, BOSS_HP = 100000, RANGE = 300, SKILL_CD = 12000, SKILL_HITS = 8;
    static final String[] WEAPONS = {"Bong b\u00f3ng", "Laser plasma", "S\u1ea5m s\u00e9t", "R\u1ed3ng l\u1eeda"};
    static final String[] SKILLS = {"M\u01b0a bong b\u00f3ng", "Ph\u00e1o laser h\u1ee7y di\u1ec7t",
        "L\u00f4i th\u1ea7n gi\u00e1ng", "R\u1ed3ng l\u1eeda thi\u00eau \u0111\u1ed1t"};
    static final String[] TIERS = {"\u0110\u1ed3ng", "B\u1ea1c", "V\u00e0ng", "Ng\u1ecdc b\u00edch", "Lam ng\u1ecdc",
        "T\u1eed tinh", "H\u1ed3ng ng\u1ecdc", "B\u0103ng tinh", "L\u00f4i th\u1ea7n", "H\u1ecfa th\u1ea7n"};
    static final String[] BOSSES = {"X\u00e1c \u01b0\u1edbp", "B\u1ed9 x\u01b0\u01a1ng kh\u00f4", "Frankenstein"};
    static final int[] CD = {340, 250, 600, 620}, PRICE_XU = {10, 15, 25, 30}, PRICE_LUONG = {1, 1, 2, 2},
        DMG = {120, 150, 260, 300}, START_LEVEL = {1, 4, 7, 10};

    static class Boss {
        final GameServer.Actor a;
        final int type;
        int hp;
        Boss(int id, int type) { a = new GameServer.Actor(id, BOSSES[type], 0, 0, 2); this.type = type; }
    }

    static class Player {
        long xu = GameServer.XU, luong = GameServer.LUONG;
        int ngoc, stones = 30;
        final int[] level = START_LEVEL.clone();
        boolean visiting;
        int lastBoss = -1, lastWeapon;
    }

    final GameServer server;
    private final Random rnd = new Random();
    private final Timer timer = new Timer("gs-arena", true);
    private final Map<GameServer.Client, Player> players = new HashMap<GameServer.Client, Player>();
    private Boss[] bosses;

    Arena(GameServer server) { this.server = server; }

    static int dmg(int w, int lv) { return DMG[w] * lv; }
    static int upLuong(int lv) { return lv >= 10 ? 0 : 5 * lv; }
    static int upStones(int lv) { return lv >= 10 ? 0 : lv; }
    static int upPct(int lv) { return lv >= 10 ? 0 : 100 - 10 * (lv - 1); }

    static GameServer.Msg msg(int sub) { return new GameServer.Msg(GameServer.EXTRA).b(sub); }

    static GameServer.Msg l(GameServer.Msg m, long v) {
        try { m.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); }
        return m;
    }

    private Player player(GameServer.Client c) {
        Player p = players.get(c);
        if (p == null) players.put(c, p = new Player());
        return p;
    }

    /** The bosses, placed on map 28 (and shown to whoever is there) the first time. */
    private Boss[] bosses() {
        if (bosses == null) {
            bosses = new Boss[BOSSES.length];
            for (int i = 0; i < bosses.length; i++) place(bosses[i] = new Boss(900 + i, i));
        }
        return bosses;
    }

    /** Full hp at a new spot, back among the map's actors: ACTOR to the map, S3 to the visitors. */
    private void place(Boss b) {
        b.hp = BOSS_HP;
        b.a.x = 30 + rnd.nextInt(997);
        b.a.y = 30 + rnd.nextInt(176);
        synchronized (server) { server.maps.get(MAP).npcs.put(b.a.id, b.a); }
        GameServer.log("arena boss " + b.a.id + " at " + b.a.x + "," + b.a.y);
        server.toMap(MAP, null, GameServer.actorMsg(b.a));
        toVisitors(msg(3).i(b.a.id).b(b.type).i(b.hp).i(BOSS_HP).u(b.a.name));
    }

    private Boss boss(int id) {
        for (Boss b : bosses()) if (b.a.id == id && b.hp > 0) return b;
        return null;
    }

    private void toVisitors(GameServer.Msg m) {
        for (GameServer.Client c : server.on(MAP, null)) if (player(c).visiting) c.send(m);
    }

    private GameServer.Msg balances(Player p) {
        return l(l(msg(6), p.xu), p.luong).i(p.ngoc).i(p.stones);
    }

    private GameServer.Msg info(Player p) {
        GameServer.Msg m = msg(0).b(WEAPONS.length);
        for (int w = 0; w < WEAPONS.length; w++) {
            int lv = p.level[w];
            m.u(WEAPONS[w]).s(CD[w]).b(lv).i(PRICE_XU[w]).i(PRICE_LUONG[w]).i(dmg(w, lv))
                .i(upLuong(lv)).i(upStones(lv)).b(upPct(lv));
        }
        m.b(TIERS.length);
        for (String t : TIERS) m.u(t);
        m.s(RANGE).s(0).i(SKILL_CD).s(SKILL_HITS);
        for (String s : SKILLS) m.u(s);
        l(l(m, p.xu), p.luong).i(p.ngoc).i(p.stones).b(bosses().length);
        for (Boss b : bosses()) m.i(b.a.id).b(b.type).i(b.hp).i(BOSS_HP).u(b.a.name);
        return m;
    }

    /** 119/0..8 from a client on map 28. */
    synchronized void on119(GameServer.Client c, int sub, DataInputStream in) throws IOException {
        Player p = player(c);
        if (c.mapId != MAP) { GameServer.log("arena C" + sub + " off map 28 ignored"); return; }
        if (sub == 0) {
            GameServer.log("arena C0 " + c.me.id);
            p.visiting = true;
            c.send(info(p));
            return;
        }
        if (!p.visiting) { GameServer.log("arena C" + sub + " before C0 ignored"); return; }
        if (sub == 1) shot(c, p, in.readInt(), in.readByte(), in.readByte());
        else if (sub == 2) upgrade(c, p, in.readByte());
        else if (sub == 3) skill(c, p);
        else GameServer.log("arena C" + sub + " ignored");
    }

    private void shot(GameServer.Client c, Player p, int id, int w, int pay) {
        String heard = "arena C1 " + c.me.id + " pay " + pay + " boss " + id + " w " + w;
        Boss b = boss(id);
        if (b == null || w < 0 || w > 3) { GameServer.log(heard + " missed"); c.send(balances(p)); return; }
        int price = pay == 1 ? PRICE_LUONG[w] : PRICE_XU[w];
        if ((pay == 1 ? p.luong : p.xu) < price) {
            GameServer.log(heard + " short");
            c.send(msg(5).b(1).u(pay == 1 ? "Kh\u00f4ng \u0111\u1ee7 l\u01b0\u1ee3ng" : "Kh\u00f4ng \u0111\u1ee7 xu"));
            c.send(balances(p));
            return;
        }
        if (pay == 1) p.luong -= price; else p.xu -= price;
        int lv = p.level[w], d = dmg(w, lv) * (pay == 1 ? 3 : 2) / 2;
        boolean crit = rnd.nextInt(100) < 10 + lv;
        if (crit) d *= 2;
        p.lastBoss = id;
        p.lastWeapon = w;
        b.hp = Math.max(0, b.hp - d);
        GameServer.log(heard + " hp " + b.hp + " xu " + p.xu);
        toVisitors(msg(1).i(c.me.id).i(id).b(w).b(lv).i(d).b(crit ? 1 : 0).i(b.hp).i(BOSS_HP));
        c.send(balances(p));
        if (b.hp == 0) kill(b, c);
    }

    private void upgrade(GameServer.Client c, Player p, int w) {
        if (w < 0 || w > 3) return;
        int lv = p.level[w], pct = upPct(lv), ok;
        String text;
        if (lv >= 10) { ok = 2; text = "S\u00fang \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a"; }
        else if (p.luong < upLuong(lv) || p.stones < upStones(lv)) { ok = 2; text = "Kh\u00f4ng \u0111\u1ee7 l\u01b0\u1ee3ng ho\u1eb7c \u0111\u00e1"; }
        else {
            p.luong -= upLuong(lv);
            p.stones -= upStones(lv);
            ok = rnd.nextInt(100) < pct ? 1 : 0;
            if (ok == 1) p.level[w]++;
            text = ok == 1 ? "Th\u00e0nh c\u00f4ng" : "Th\u1ea5t b\u1ea1i";
        }
        GameServer.log("arena C2 " + c.me.id + " w " + w + " lv " + lv + " -> " + p.level[w] + " ok " + ok);
        c.send(msg(7).b(w).b(p.level[w]).b(pct).b(ok).u(text));
        c.send(balances(p));
        if (ok < 2) c.send(info(p));
    }

    private void skill(GameServer.Client c, Player p) {
        Boss b = boss(p.lastBoss);
        if (b == null)
            for (Boss o : bosses())
                if (o.hp > 0 && (b == null || dist(o, c.me) < dist(b, c.me))) b = o;
        GameServer.log("arena C3 " + c.me.id + " boss " + (b == null ? -1 : b.a.id));
        if (b == null) { c.send(msg(5).b(0).u("Kh\u00f4ng c\u00f3 boss")); return; }
        int w = p.lastWeapon, lv = p.level[w], d = dmg(w, lv) * SKILL_HITS;
        boolean crit = rnd.nextInt(100) < 20;
        if (crit) d *= 2;
        b.hp = Math.max(0, b.hp - d);
        toVisitors(msg(8).i(c.me.id).i(b.a.id).b(w).b(lv).i(d).b(crit ? 1 : 0));
        toVisitors(msg(1).i(c.me.id).i(b.a.id).b(w).b(0x40 | lv).i(d).b(crit ? 1 : 0).i(b.hp).i(BOSS_HP));
        if (b.hp == 0) kill(b, c);
    }

    private static int dist(Boss b, GameServer.Actor me) {
        return Math.abs(b.a.x - me.x) + Math.abs(b.a.y - me.y);
    }

    /** The boss dies (killer null: from the console); it comes back RESPAWN ms later. */
    private void kill(final Boss b, GameServer.Client killer) {
        b.hp = 0;
        GameServer.log("arena boss " + b.a.id + " killed by " + (killer == null ? 0 : killer.me.id));
        toVisitors(msg(2).i(b.a.id).i(killer == null ? 0 : killer.me.id).u(killer == null ? "" : killer.me.name));
        if (killer != null) {
            Player p = player(killer);
            int xu = 500 + 100 * b.type, luong = 5;
            killer.send(l(l(msg(4), xu), luong).i(0).i(0).u("H\u1ea1 " + b.a.name + ": +" + xu + " xu, +" + luong + " l\u01b0\u1ee3ng"));
            p.xu += xu;
            p.luong += luong;
            killer.send(balances(p));
        }
        synchronized (server) { server.maps.get(MAP).npcs.remove(b.a.id); }
        server.toMap(MAP, null, GameServer.removeMsg(b.a.id));
        timer.schedule(new TimerTask() {
            public void run() { synchronized (Arena.this) { place(b); } }
        }, RESPAWN);
    }

    /** A console line starting with "arena"; false when it is not understood. */
    synchronized boolean command(String[] t, String line) {
        if (t.length == 3 && t[1].equals("kill")) {
            Boss b = boss(Integer.parseInt(t[2]));
            if (b == null) return false;
            kill(b, null);
            return true;
        }
        if (t.length == 4 && t[1].equals("hp")) {
            Boss b = boss(Integer.parseInt(t[2]));
            if (b == null) return false;
            b.hp = Math.max(1, Math.min(BOSS_HP, Integer.parseInt(t[3])));
            toVisitors(msg(1).i(0).i(b.a.id).b(0).b(0x40 | 1).i(0).b(0).i(b.hp).i(BOSS_HP));
            return true;
        }
        if (t.length > 2 && t[1].equals("err")) {
            toVisitors(msg(5).b(1).u(line.substring(line.indexOf(t[2], line.indexOf("err") + 3))));
            return true;
        }
        if (t.length == 3 && t[1].equals("xu")) {
            long xu = Long.parseLong(t[2]);
            for (GameServer.Client c : server.on(MAP, null))
                if (player(c).visiting) { player(c).xu = xu; c.send(balances(player(c))); }
            return true;
        }
        return false;
    }

    /** The client entered map 28 (after MAP and the actors were sent). */
    synchronized void enter(GameServer.Client c) {
        GameServer.log("arena enter " + c.me.id);
        bosses();
    }

    /** The client left map 28 or the server. */
    synchronized void leave(GameServer.Client c) {
        player(c).visiting = false;
        if (!server.on(-1, null).contains(c)) players.remove(c);
    }
}
