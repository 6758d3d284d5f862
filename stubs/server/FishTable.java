package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.*;

/*
 * Stand-in for the game server's fish-shooting tables (command 0x88), part of GameServer.
 *
 * One table (id 1) with four seats: seat 1 holds Lan, who only sits there; players take the other
 * seats on 119/47 or C hello (one S_OPEN per stay). While a player sits there, 1-3 fish swim in
 * every 1-2 s on a Bézier path from one side to the other, both ends off-screen.
 * Rules: a shot costs the bet (bet × BIG_PCT / 100 for a big bullet) and is refused without the
 * money; a hit kills with chance 1 / multiplier and pays the shot's cost × multiplier in the shot's
 * currency (S_DIE still carries the balance of the current one). The bet index
 * is the gun level. Each player starts with 3 of each item; freezing stops the fish for everyone.
 * Console: fish toast <text>, fish banner <text>, fish rare [item] (the most valuable fish gives
 * the first player an item), fish progress (hits on the most valuable fish out of its multiplier),
 * fish scene <minutes>, fish close <text>.
 */
class FishTable {
    static final int S_OPEN = 0x00, S_FISH = 0x01, S_SHOT = 0x02, S_DIE = 0x03, S_SEAT = 0x04, S_BAL = 0x05,
            S_MSG = 0x06, S_CLOSE = 0x07, S_BETS = 0x08, S_BANNER = 0x09, S_RARE = 0x0A, S_ITEMS = 0x0B,
            S_BUFF = 0x0C, S_SHOT2 = 0x0E, S_CHAT = 0x0F, S_DEM = 0x10, S_CANH = 0x11;
    static final int C_SHOOT = 0x0A, C_HIT = 0x0B, C_BET = 0x0C, C_LEAVE = 0x0D, C_HELLO = 0x0E, C_CUR = 0x0F,
            C_USE = 0x10, C_SHOOT2 = 0x11, C_CHAT = 0x12;
    static final int TABLE = 1, LAN_SEAT = 1, BIG_PCT = 150, ITEMS = 3;
    /** Bets per currency (0 xu, 1 lượng). */
    static final int[][] BETS = {{10, 20, 50, 100, 200, 500}, {1, 2, 5, 10}};
    /** Buff length per item kind (freeze, aim, three barrels, big bullet). */
    static final int[] BUFF_MS = {8000, 20000, 15000, 15000};
    /** Per fish type: multiplier, flags (1 boss, 2 flyer) and name; 12-18 are the rare ones. */
    static final int[] MULT = {2, 2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 30, 80, 100, 120, 60, 70, 90, 150};
    static final int[] FLAGS = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2};
    static final String[] NAMES = {"C\u00e1 con", "C\u00e1 h\u1ec1", "C\u00e1 b\u01b0\u1edbm", "C\u00e1 n\u00f3c",
            "C\u00e1 ng\u1ef1a", "R\u00f9a con", "C\u00e1 \u0111u\u1ed1i", "M\u1ef1c", "C\u00e1 ki\u1ebfm",
            "C\u00e1 m\u1eadp", "C\u00e1 heo", "B\u1ea1ch tu\u1ed9c", "C\u00e1 Voi Xanh", "R\u1ed3ng Bi\u1ec3n V\u00e0ng",
            "C\u00e1 Ch\u00e9p Th\u1ea7n T\u00e0i", "Ph\u01b0\u1ee3ng Ho\u00e0ng L\u1eeda", "K\u00ec L\u00e2n Thi\u00ean M\u00e3",
            "H\u1ecfa Long", "Th\u1ea7n Long Ng\u0169 S\u1eafc"};

    /** Who holds a seat: a player, or Lan (c == null). */
    static class Player {
        final GameServer.Client c;
        final int seat;
        final String name;
        final long[] money;
        final int[] items = {ITEMS, ITEMS, ITEMS, ITEMS};
        int cur, bet;
        /** Cost and currency of each shot still flying, by bullet id (the oldest are dropped). */
        final Map<Integer, long[]> shots = new LinkedHashMap<Integer, long[]>() {
            protected boolean removeEldestEntry(Map.Entry<Integer, long[]> e) { return size() > 100; }
        };
        Player(GameServer.Client c, int seat, String name, long[] money) { this.c = c; this.seat = seat; this.name = name; this.money = money; }
        int gun() { return Math.min(9, bet); }
    }

    /** A fish on the table; start is when its path began (ms). */
    static class Fish {
        int id, type, x0, y0, cx, cy, x1, y1, dur, hits;
        long start;
    }

    final GameServer server;
    private final Player[] seats = new Player[4];
    private final List<Fish> fishes = new ArrayList<Fish>();
    /** Money per player id, kept between visits. */
    private final Map<Integer, long[]> wallets = new HashMap<Integer, long[]>();
    private final Random rnd = new Random();
    private final Timer timer = new Timer("gs-fish", true);
    private boolean spawning;
    private int nextFish = 1, sceneMinutes;
    private long frozenUntil;

    FishTable(GameServer server) {
        this.server = server;
        seats[LAN_SEAT] = new Player(null, LAN_SEAT, "Lan", new long[] {GameServer.XU, GameServer.LUONG});
        seats[LAN_SEAT].bet = 2;
    }

    /** 119/47 from a client: open a table for him. */
    synchronized void open(GameServer.Client c) {
        if (find(c) != null) { GameServer.log("fish open refused: " + c.me.id + " is at the table"); return; }
        int s = 0;
        while (s < 4 && seats[s] != null) s++;
        if (s == 4) { GameServer.log("fish table full"); return; }
        long[] money = wallets.get(c.me.id);
        if (money == null) wallets.put(c.me.id, money = new long[] {GameServer.XU, GameServer.LUONG});
        Player p = seats[s] = new Player(c, s, c.me.name, money);
        GameServer.Msg m = bets(new GameServer.Msg(GameServer.FISH).b(S_OPEN).b(TABLE).b(s).b(p.cur), p).b(MULT.length);
        for (int v : MULT) m.s(v);
        for (Player o : seats) seat(m, o);
        long now = System.currentTimeMillis();
        expire(now);
        m.s(fishes.size());
        for (Fish f : fishes) fish(m, f, Math.max(0, now - f.start));
        m.u("B\u00e0n " + TABLE).b(MULT.length);
        for (int i = 0; i < MULT.length; i++) m.b(FLAGS[i]).u(NAMES[i]);
        c.send(m);
        c.send(items(p));
        if (sceneMinutes > 0) c.send(new GameServer.Msg(GameServer.FISH).b(S_CANH).b(sceneMinutes));
        toOthers(p, seatMsg(s));
        GameServer.log("fish open " + c.me.id + " seat " + s);
        if (!spawning) { spawning = true; spawnLater(); }
    }

    /** A command 0x88 message from a client: type byte, then its body. */
    void onMessage(GameServer.Client c, DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        if (type == C_HELLO) {
            GameServer.log("fish hello " + in.readShort());
            open(c);
            return;
        }
        synchronized (this) {
            Player p = find(c);
            if (p == null) { GameServer.log("fish C" + type + " from " + c.me.id + ", not at the table"); return; }
            switch (type) {
                case C_SHOOT: case C_SHOOT2: {
                    int ang = in.readShort(), bid = in.readInt(), mode = type == C_SHOOT2 ? in.readByte() : 0;
                    long bet = BETS[p.cur][p.bet], cost = (mode & 1) != 0 ? bet * BIG_PCT / 100 : bet;
                    if (p.money[p.cur] < cost) {
                        GameServer.log("fish shot " + bid + " refused, balance " + p.money[p.cur]);
                        c.send(new GameServer.Msg(GameServer.FISH).b(S_BAL).l(p.money[p.cur]));
                        break;
                    }
                    p.money[p.cur] -= cost;
                    p.shots.put(bid, new long[] {cost, p.cur});
                    GameServer.Msg m = new GameServer.Msg(GameServer.FISH).b(type == C_SHOOT ? S_SHOT : S_SHOT2).b(p.seat).s(ang).i(bid);
                    toOthers(p, type == C_SHOOT ? m : m.b(mode));
                    GameServer.log("fish shot " + p.seat + " " + ang + " " + bid + " mode " + mode);
                    break;
                }
                case C_HIT: {
                    int bid = in.readInt(), fid = in.readInt();
                    long[] shot = p.shots.remove(bid);
                    Fish f = null;
                    for (Fish o : fishes) if (o.id == fid) f = o;
                    if (shot == null || f == null) { GameServer.log("fish hit " + bid + " " + fid + " ignored"); break; }
                    f.hits++;
                    int mult = MULT[f.type];
                    if (rnd.nextInt(mult) != 0) { GameServer.log("fish hit " + bid + " " + fid + " miss"); break; }
                    fishes.remove(f);
                    long reward = shot[0] * mult;
                    int cur = (int) shot[1];
                    p.money[cur] += reward;
                    toTable(new GameServer.Msg(GameServer.FISH).b(S_DIE).i(fid).b(p.seat).l(reward)
                            .b(cur).s(mult).u("").l(p.money[p.cur]));
                    GameServer.log("fish die " + fid + " x" + mult + " seat " + p.seat + " reward " + reward
                            + (cur == 0 ? " xu" : " luong") + " balance " + p.money[p.cur]);
                    break;
                }
                case C_BET: case C_CUR: {
                    int v = in.readByte();
                    if (type == C_BET && v >= 0 && v < BETS[p.cur].length) p.bet = v;
                    if (type == C_CUR && (v == 0 || v == 1) && v != p.cur) { p.cur = v; p.bet = 0; }
                    c.send(bets(new GameServer.Msg(GameServer.FISH).b(S_BETS).b(p.cur), p));
                    toTable(seatMsg(p.seat));
                    GameServer.log("fish " + (type == C_BET ? "bet " : "cur ") + v + ": cur " + p.cur + " bet " + BETS[p.cur][p.bet]);
                    break;
                }
                case C_USE: {
                    int k = in.readByte();
                    if (k < 0 || k > 3) break;
                    if (p.items[k] > 0) {
                        p.items[k]--;
                        long now = System.currentTimeMillis();
                        if (k == 0) {            // freeze: every path waits as long
                            for (Fish f : fishes) f.start += BUFF_MS[0] - Math.max(0, frozenUntil - now);
                            frozenUntil = now + BUFF_MS[0];
                        }
                        toTable(new GameServer.Msg(GameServer.FISH).b(S_BUFF).b(p.seat).b(k).i(BUFF_MS[k]));
                    }
                    c.send(items(p));
                    GameServer.log("fish use " + k + " seat " + p.seat + " left " + p.items[k]);
                    break;
                }
                case C_CHAT: {
                    String text = in.readUTF();
                    toTable(new GameServer.Msg(GameServer.FISH).b(S_CHAT).b(p.seat).u(text));
                    GameServer.log("fish chat " + p.seat + ": " + text);
                    break;
                }
                case C_LEAVE:
                    GameServer.log("fish leave " + c.me.id);
                    leave(c);
                    break;
                default:
                    GameServer.log("fish C" + type + " (" + in.available() + " bytes) ignored");
            }
        }
    }

    /** A console line starting with "fish"; false when it is not understood. */
    synchronized boolean command(String[] t, String line) {
        if (t.length < 2) return false;
        String k = t[1], text = line.trim().substring(4).trim().substring(k.length()).trim();
        GameServer.Msg m = new GameServer.Msg(GameServer.FISH);
        if (k.equals("toast") && text.length() > 0) toTable(m.b(S_MSG).u(text));
        else if (k.equals("banner") && text.length() > 0) toTable(m.b(S_BANNER).u(text));
        else if (k.equals("scene") && t.length == 3) {
            int v = Integer.parseInt(t[2]);
            if (v < 0 || v > 255) return false;
            sceneMinutes = v;
            toTable(m.b(S_CANH).b(v));
        } else if (k.equals("close")) {
            toTable(m.b(S_CLOSE).u(text));
            for (int s = 0; s < 4; s++) if (seats[s] != null && seats[s].c != null) seats[s] = null;
        } else if (k.equals("rare") || k.equals("progress")) {
            Fish best = null;
            for (Fish f : fishes) if (best == null || MULT[f.type] > MULT[best.type]) best = f;
            Player p = null;
            for (Player o : seats) if (p == null && o != null && o.c != null) p = o;
            if (best == null || p == null) return false;
            if (k.equals("rare")) toTable(m.b(S_RARE).b(p.seat).i(best.id).u(text.length() > 0 ? text : "Ng\u1ecdc trai"));
            else toTable(m.b(S_DEM).i(best.id).i(best.hits).i(MULT[best.type]));
        } else return false;
        return true;
    }

    /** The client left the server, or the table. */
    synchronized void leave(GameServer.Client c) {
        Player p = find(c);
        if (p == null) return;
        seats[p.seat] = null;
        toTable(seatMsg(p.seat));
    }

    // ---- helpers (callers hold the lock) ----

    private Player find(GameServer.Client c) {
        for (Player p : seats) if (p != null && p.c == c) return p;
        return null;
    }

    private boolean anyPlayer() {
        for (Player p : seats) if (p != null && p.c != null) return true;
        return false;
    }

    private void toTable(GameServer.Msg m) { toOthers(null, m); }

    private void toOthers(Player except, GameServer.Msg m) {
        for (Player p : seats) if (p != null && p.c != null && p != except) p.c.send(m);
    }

    /** BETS: n, n × bet, index, balance. */
    private static GameServer.Msg bets(GameServer.Msg m, Player p) {
        int[] b = BETS[p.cur];
        m.b(b.length);
        for (int v : b) m.i(v);
        return m.b(p.bet).l(p.money[p.cur]);
    }

    /** SEAT: present [, name, gun, currency, bet]. */
    private static void seat(GameServer.Msg m, Player p) {
        if (p == null) m.b(0);
        else m.b(1).u(p.name).b(p.gun()).b(p.cur).i(BETS[p.cur][p.bet]);
    }

    private GameServer.Msg seatMsg(int s) {
        GameServer.Msg m = new GameServer.Msg(GameServer.FISH).b(S_SEAT).b(s);
        seat(m, seats[s]);
        return m;
    }

    private static GameServer.Msg items(Player p) {
        GameServer.Msg m = new GameServer.Msg(GameServer.FISH).b(S_ITEMS).b(4);
        for (int v : p.items) m.s(v);
        return m.s(BIG_PCT);
    }

    private static void fish(GameServer.Msg m, Fish f, long age) {
        m.i(f.id).b(f.type).s(f.x0).s(f.y0).s(f.cx).s(f.cy).s(f.x1).s(f.y1).i(f.dur).i((int) age);
    }

    /** Drops the fish whose path (plus the 7% the client swims past its end) is over. */
    private void expire(long now) {
        for (Iterator<Fish> i = fishes.iterator(); i.hasNext(); ) {
            Fish f = i.next();
            if (now - f.start > f.dur * 70400L / 65536) i.remove();
        }
    }

    private void spawnLater() {
        timer.schedule(new TimerTask() { public void run() { spawn(); } }, 1000 + rnd.nextInt(1001));
    }

    /** 1-3 new fish, mostly small ones, from one side to the other; stops when nobody sits. */
    private synchronized void spawn() {
        if (!anyPlayer()) { spawning = false; return; }
        long now = System.currentTimeMillis();
        expire(now);
        int n = 1 + rnd.nextInt(3);
        GameServer.Msg m = new GameServer.Msg(GameServer.FISH).b(S_FISH).s(n);
        for (int i = 0; i < n; i++) {
            Fish f = new Fish();
            f.id = nextFish++;
            f.type = rnd.nextInt(25) == 0 ? 12 + rnd.nextInt(7) : Math.min(rnd.nextInt(12), rnd.nextInt(12));
            boolean right = rnd.nextBoolean();
            f.x0 = right ? 1120 : -120;
            f.x1 = 1000 - f.x0;
            f.y0 = 100 + rnd.nextInt(700);
            f.y1 = 100 + rnd.nextInt(700);
            f.cx = 200 + rnd.nextInt(601);
            f.cy = rnd.nextInt(1001);
            f.dur = 8000 + rnd.nextInt(12001);
            f.start = Math.max(now, frozenUntil);     // a fish coming in during a freeze waits too
            fishes.add(f);
            fish(m, f, 0);
        }
        toTable(m);
        spawnLater();
    }
}
