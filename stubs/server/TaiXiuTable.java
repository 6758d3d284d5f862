package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.*;

/*
 * Stand-in for the game server's Tài Xỉu table (command 119, subs 50-57), part of GameServer.
 * One table plays rounds on a daemon timer, once a second: betting (stage 0, 20 s down to 0), then
 * the result (stage 1, 10 s down to 0) with three dice, then a new round. Seated clients get a
 * snapshot (53) each second, the players (57) when they change, notices (54) and chat (56).
 * Purses are kept per player id, starting at the login's xu and lượng; two server-side players sit
 * at the table and bet too. All state is guarded by this object.
 */
class TaiXiuTable {
    static final int BET_S = 20, RESULT_S = 10, HISTORY = 20, MAX_XU = 50000000, MAX_LUONG = 5000;
    static final int[] BOT_IDS = {9001, 9002};
    static final String[] BOT_NAMES = {"H\u00f9ng", "Mai"};

    final GameServer server;
    private final List<GameServer.Client> seated = new ArrayList<GameServer.Client>();
    /** Player id → {xu, lượng}. */
    private final Map<Integer, long[]> purses = new HashMap<Integer, long[]>();
    /** Player id → {door, currency, amount} for this round. */
    private final Map<Integer, int[]> bets = new LinkedHashMap<Integer, int[]>();
    private final List<Integer> history = new ArrayList<Integer>();
    private final int[] dice = new int[3];
    private final Random rnd = new Random();
    private int round = 1, stage, timeLeft = BET_S;
    private Timer timer;

    TaiXiuTable(GameServer server) { this.server = server; }

    /** 119/50..55 from a client (50 open, 51 close, 52 bet, 55 chat). */
    synchronized void on119(GameServer.Client c, int sub, DataInputStream in) throws IOException {
        int id = c.me.id;
        if (sub == 50) {
            GameServer.log("TX open " + id);
            if (!seated.contains(c)) seated.add(c);
            if (timer == null) {
                timer = new Timer("gs-taixiu", true);
                timer.scheduleAtFixedRate(new TimerTask() { public void run() { tick(); } }, 1000, 1000);
            }
            players();
            c.send(snapshot(c));
        } else if (sub == 51) {
            GameServer.log("TX close " + id);
            leave(c);
        } else if (sub == 52) {
            int door = in.readByte(), cur = in.readByte(), amount = in.readInt();
            GameServer.log("TX bet " + id + " door " + door + " cur " + cur + " amount " + amount);
            String no = bet(id, door, cur, amount);
            if (no != null) { c.send(new GameServer.Msg(GameServer.EXTRA).b(54).u(no)); return; }
            players();
            for (GameServer.Client o : seated) o.send(snapshot(o));
        } else if (sub == 55) {
            String text = in.readUTF();
            GameServer.log("TX chat " + id + ": " + text);
            if (!seated.contains(c)) return;
            GameServer.Msg m = new GameServer.Msg(GameServer.EXTRA).b(56).i(id).u(c.me.name).u(text);
            for (GameServer.Client o : seated) o.send(m);
        } else {
            GameServer.log("TX sub " + sub + " ignored");
        }
    }

    /** Places a bet and takes it from the purse; the reason when refused. */
    private String bet(int id, int door, int cur, int amount) {
        if (stage != 0) return "\u0110\u00e3 h\u1ebft gi\u1edd \u0111\u1eb7t c\u01b0\u1ee3c";
        if (bets.containsKey(id)) return "B\u1ea1n \u0111\u00e3 \u0111\u1eb7t phi\u00ean n\u00e0y r\u1ed3i";
        if (door < 0 || door > 1 || cur < 0 || cur > 1 || amount <= 0 || amount > (cur == 0 ? MAX_XU : MAX_LUONG))
            return "C\u01b0\u1ee3c kh\u00f4ng h\u1ee3p l\u1ec7";
        long[] p = purse(id);
        if (amount > p[cur]) return "Kh\u00f4ng \u0111\u1ee7 " + (cur == 0 ? "xu" : "l\u01b0\u1ee3ng");
        p[cur] -= amount;
        bets.put(id, new int[] {door, cur, amount});
        return null;
    }

    private long[] purse(int id) {
        long[] p = purses.get(id);
        if (p == null) purses.put(id, p = new long[] {GameServer.XU, GameServer.LUONG});
        return p;
    }

    /** One second: count down, the server-side players bet, at 0 the next stage; then snapshots. */
    synchronized void tick() {
        if (timeLeft > 0) {
            timeLeft--;
            if (stage == 0 && timeLeft > 2) botsBet();
            for (GameServer.Client o : seated) o.send(snapshot(o));
        } else next();
    }

    /** Ends the stage: betting → result, result → new round. */
    private void next() {
        if (stage == 0) {
            int sum = 0;
            for (int i = 0; i < 3; i++) sum += dice[i] = 1 + rnd.nextInt(6);
            int won = sum >= 11 ? 0 : 1;
            history.add(sum);
            if (history.size() > HISTORY) history.remove(0);
            stage = 1;
            timeLeft = RESULT_S;
            for (Map.Entry<Integer, int[]> e : bets.entrySet()) {
                int[] b = e.getValue();
                if (b[0] == won) purse(e.getKey())[b[1]] += 2L * b[2];
            }
            for (GameServer.Client o : seated) o.send(snapshot(o));
            String side = sum + " - " + (won == 0 ? "T\u00c0I" : "X\u1ec8U");
            GameServer.log("TX result " + round + " " + dice[0] + " " + dice[1] + " " + dice[2] + " = " + side);
            for (GameServer.Client o : seated) {
                int[] b = bets.get(o.me.id);
                if (b == null) continue;
                String money = String.format(Locale.ROOT, "%,d", b[2]).replace(',', '.') + (b[1] == 0 ? " xu" : " l\u01b0\u1ee3ng");
                o.send(new GameServer.Msg(GameServer.EXTRA).b(54).u("Phi\u00ean #" + round + ": " + side
                        + (b[0] == won ? ". B\u1ea1n th\u1eafng " : ". B\u1ea1n thua ") + money));
            }
        } else {
            round++;
            stage = 0;
            timeLeft = BET_S;
            bets.clear();
            players();
            for (GameServer.Client o : seated) o.send(snapshot(o));
        }
    }

    /** Each server-side player without a bet bets now and then: 10K xu, or 1 or 10 lượng. */
    private void botsBet() {
        boolean any = false;
        for (int id : BOT_IDS) {
            if (bets.containsKey(id) || rnd.nextInt(4) != 0) continue;
            int cur = rnd.nextInt(2);
            any |= bet(id, rnd.nextInt(2), cur, cur == 0 ? 10000 : rnd.nextBoolean() ? 1 : 10) == null;
        }
        if (any) players();
    }

    /** 53 for one client: the round, totals and counts by door, his bet and purse, dice, history, caps. */
    private GameServer.Msg snapshot(GameServer.Client c) {
        long[] total = new long[4];
        int nTai = 0, nXiu = 0;
        for (int[] b : bets.values()) {
            total[b[1] * 2 + b[0]] += b[2];
            if (b[0] == 0) nTai++; else nXiu++;
        }
        int[] mine = bets.get(c.me.id);
        long[] p = purse(c.me.id);
        GameServer.Msg m = new GameServer.Msg(GameServer.EXTRA).b(53).i(round).b(stage).b(timeLeft);
        try {
            for (long v : total) m.writeLong(v);
            m.s(nTai).s(nXiu).b(mine == null ? -1 : mine[0]).b(mine == null ? 0 : mine[1]).i(mine == null ? 0 : mine[2]);
            m.writeLong(p[0]);
            m.writeLong(p[1]);
        } catch (IOException e) { throw new IllegalStateException(e); }
        m.b(dice[0]).b(dice[1]).b(dice[2]).b(history.size());
        for (int s : history) m.b(s);
        return m.i(MAX_XU).i(MAX_LUONG);
    }

    /** 57 to the seated clients: the clients, then the server-side players, with their bets. */
    private void players() {
        GameServer.Msg m = new GameServer.Msg(GameServer.EXTRA).b(57).s(seated.size() + BOT_IDS.length)
                .b(seated.size() + BOT_IDS.length);
        for (GameServer.Client o : seated) player(m, o.me.id, o.me.name);
        for (int i = 0; i < BOT_IDS.length; i++) player(m, BOT_IDS[i], BOT_NAMES[i]);
        for (GameServer.Client o : seated) o.send(m);
    }

    private void player(GameServer.Msg m, int id, String name) {
        int[] b = bets.get(id);
        m.i(id).u(name).b(b == null ? -1 : b[0]).b(b == null ? 0 : b[1]).i(b == null ? 0 : b[2]).b(0);
    }

    /** A console line starting with "tx": "tx stage" ends the current stage now. */
    synchronized boolean command(String[] t, String line) {
        if (t.length == 2 && t[1].equals("stage")) {
            next();
            return true;
        }
        return false;
    }

    /** The client left the table or the server. */
    synchronized void leave(GameServer.Client c) {
        if (seated.remove(c)) players();
    }
}
