package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/*
 * Stand-in for the game server's match-three boards (commands 17 BOARD and 18 BOARD_MOVE), part
 * of GameServer: it deals each player an 8 x 8 board of six kinds with no run, and plays each move
 * by the same rules as the client (swap two neighbours that make a run of three or more, clear the
 * runs, let the tiles fall, fill the top with new ones, again while runs form), counting the score.
 * A move that makes no run leaves the board as it was. It answers with the whole board.
 * Console: `board set <64 digits 0-5>` deals that board to every player who has one open.
 */
class Board {
    static final int BOARD = 17, MOVE = 18, KINDS = 6;
    final GameServer server;
    private final Map<GameServer.Client, int[]> boards = new HashMap<GameServer.Client, int[]>();
    private final Map<GameServer.Client, Integer> scores = new HashMap<GameServer.Client, Integer>();
    private final Random rnd = new Random();

    Board(GameServer server) { this.server = server; }

    synchronized void open(GameServer.Client c) {
        int[] b = new int[64];
        do {
            for (int v = 0; v < 64; v++) b[v] = rnd.nextInt(KINDS);
        } while (clear(b) > 0);
        boards.put(c, b);
        scores.put(c, 0);
        send(c, b);
    }

    /** Marks and empties (-1) the runs; returns how many cells went. */
    private static int clear(int[] b) {
        boolean[] on = new boolean[64];
        for (int v = 0; v < 64; v++) {
            int k = b[v], r = v / 8, c = v % 8;
            if (k < 0) continue;
            if (c <= 5 && b[v + 1] == k && b[v + 2] == k) on[v] = on[v + 1] = on[v + 2] = true;
            if (r <= 5 && b[v + 8] == k && b[v + 16] == k) on[v] = on[v + 8] = on[v + 16] = true;
        }
        int n = 0;
        for (int v = 0; v < 64; v++) if (on[v]) { b[v] = -1; n++; }
        return n;
    }

    void move(GameServer.Client c, DataInputStream in) throws IOException {
        int a = in.readByte(), d = in.readByte();
        GameServer.log("BOARD " + c.me.id + " move " + a + " " + d);
        synchronized (this) {
            int[] b = boards.get(c);
            if (b == null) return;
            boolean near = a >= 0 && d >= 0 && a < 64 && d < 64
                    && (Math.abs(a - d) == 8 || Math.abs(a - d) == 1 && a / 8 == d / 8);
            if (near) {
                int[] t = b.clone();
                t[a] = b[d];
                t[d] = b[a];
                int n, total = 0;
                while ((n = clear(t)) > 0) {
                    total += n;
                    for (int col = 0; col < 8; col++) {          // fall, then fill the top
                        for (int r = 7, w = 7; r >= 0; r--)
                            if (t[r * 8 + col] >= 0) { int k = t[r * 8 + col]; t[r * 8 + col] = -1; t[w-- * 8 + col] = k; }
                        for (int r = 0; r < 8 && t[r * 8 + col] < 0; r++) t[r * 8 + col] = rnd.nextInt(KINDS);
                    }
                }
                if (total > 0) {
                    System.arraycopy(t, 0, b, 0, 64);
                    scores.put(c, scores.get(c) + total);
                }
            }
            send(c, b);
        }
    }

    private void send(GameServer.Client c, int[] b) {
        GameServer.Msg m = new GameServer.Msg(BOARD).i(c.me.id).b(0).b(0).i(scores.get(c));
        for (int v = 0; v < 64; v++) m.b(b[v]);
        c.send(m);
    }

    boolean command(String[] t, String line) {
        if (t.length != 3 || !t[1].equals("set") || t[2].length() != 64) return false;
        synchronized (this) {
            for (Map.Entry<GameServer.Client, int[]> e : boards.entrySet()) {
                for (int v = 0; v < 64; v++) e.getValue()[v] = t[2].charAt(v) - '0';
                send(e.getKey(), e.getValue());
            }
        }
        return true;
    }

    synchronized void leave(GameServer.Client c) {
        boards.remove(c);
        scores.remove(c);
    }
}
