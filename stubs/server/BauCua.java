package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/*
 * Stand-in for the game server's bầu cua table (commands 19 BC_TABLE, 20 BC_BET, 21 BC_DICE,
 * 22 BC_END), part of GameServer: five seats (the players who opened it, two server players, the
 * rest empty with id -1), 100 points each. Every 8 s (or on the console line `bc end`) it rolls
 * three dice of six faces: a bet wins 10 points per die showing its face and loses 10 when none
 * does; it sends the dice, then the round end with one int per seat (the new points).
 */
class BauCua {
    static final int TABLE = 19, BET = 20, DICE = 21, END = 22, SEATS = 5;
    final GameServer server;
    private final Random rnd = new Random();
    /** Per seat: the client (null for a server player or an empty seat), id, name, points, bet face. */
    private final List<Object[]> seats = new ArrayList<Object[]>();
    private java.util.Timer timer;

    BauCua(GameServer server) { this.server = server; }

    synchronized void open(GameServer.Client c) {
        if (seats.isEmpty()) {
            seats.add(new Object[] {null, 701, "Ba", 100, -1});
            seats.add(new Object[] {null, 702, "Bon", 100, -1});
        }
        boolean in = false;
        for (Object[] s : seats) in |= s[0] == c;
        if (!in) seats.add(0, new Object[] {c, c.me.id, c.me.name, 100, -1});
        while (seats.size() > SEATS) seats.remove(seats.size() - 1);
        if (timer == null) {
            timer = new java.util.Timer("gs-baucua", true);
            timer.schedule(new java.util.TimerTask() { public void run() { end(); } }, 8000, 8000);
        }
        GameServer.Msg m = new GameServer.Msg(TABLE).b(SEATS);
        for (int i = 0; i < SEATS; i++) {
            Object[] s = i < seats.size() ? seats.get(i) : null;
            m.i(s == null ? -1 : (Integer) s[1]).u(s == null ? "" : (String) s[2]).i(s == null ? 0 : (Integer) s[3]);
        }
        c.send(m);
    }

    synchronized void bet(GameServer.Client c, DataInputStream in) throws IOException {
        int face = in.readByte();
        GameServer.log("BC " + c.me.id + " bet " + face);
        for (Object[] s : seats) if (s[0] == c) s[4] = face;
    }

    /** Rolls, pays and ends the round. */
    void end() {
        List<GameServer.Client> to = new ArrayList<GameServer.Client>();
        GameServer.Msg dice = new GameServer.Msg(DICE), done = new GameServer.Msg(END);
        synchronized (this) {
            int[] d = {rnd.nextInt(6), rnd.nextInt(6), rnd.nextInt(6)};
            for (int k : d) dice.b(k);
            for (Object[] s : seats) {
                if (s[0] == null) s[4] = rnd.nextInt(6);
                int face = (Integer) s[4], n = 0;
                for (int k : d) if (k == face) n++;
                if (face >= 0) s[3] = (Integer) s[3] + (n > 0 ? 10 * n : -10);
                s[4] = -1;
                if (s[0] != null) to.add((GameServer.Client) s[0]);
            }
            for (int i = 0; i < SEATS; i++) done.i(i < seats.size() ? (Integer) seats.get(i)[3] : 0);
        }
        for (GameServer.Client c : to) { c.send(dice); c.send(done); }
    }

    boolean command(String[] t, String line) {
        if (t.length != 2 || !t[1].equals("end")) return false;
        end();
        return true;
    }

    synchronized void leave(GameServer.Client c) {
        for (int i = seats.size() - 1; i >= 0; i--) if (seats.get(i)[0] == c) seats.remove(i);
    }
}
