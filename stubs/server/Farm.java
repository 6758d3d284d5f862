package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the game server's farms (commands 15 FARM and 16 FARM_ACT), part of GameServer:
 * each player has a farm (a 6 x 5 grid with a coop cell, four plots and the house, three animals
 * in the pen). It answers petting, putting an item (25: a chicken), the coop (eggs from the
 * chickens put) and swaps of two objects. Console: `farm del <code>` takes an object away;
 * `farm wait` holds the swap answers until `farm wait` again (so an object can go while a swap
 * waits).
 */
class Farm {
    static final int FARM = 15, ACT = 16, PET = 1, PUT = 2, COOP = 3, SWAP = 4, GONE = 5;
    final GameServer server;
    /** Per player: the objects {code, x, y, state} and the chickens put. */
    private final Map<GameServer.Client, List<int[]>> objects = new HashMap<GameServer.Client, List<int[]>>();
    private final Map<GameServer.Client, Integer> chickens = new HashMap<GameServer.Client, Integer>();
    private final List<int[]> held = new ArrayList<int[]>();
    private boolean wait;

    Farm(GameServer server) { this.server = server; }

    synchronized void open(GameServer.Client c) {
        List<int[]> objs = objects.get(c);
        if (objs == null) {
            objs = new ArrayList<int[]>();
            for (int i = 1; i <= 4; i++) objs.add(new int[] {i, 20 + i * 40, 150, i % 4});
            objs.add(new int[] {-100, 220, 70, 0});
            objects.put(c, objs);
            chickens.put(c, 0);
        }
        GameServer.Msg m = new GameServer.Msg(FARM).i(c.me.id).b(6).b(5);
        for (int i = 0; i < 30; i++) m.b(i == 6 ? 95 : i >= 18 ? 10 : 80);
        m.s(40).s(10).s(205).b(8);
        String[] names = {"B\u00f2", "Heo", "C\u1eebu"};
        m.b(names.length);
        for (int i = 0; i < names.length; i++) m.i(9001 + i).u(names[i]).s(40 + i * 60).s(240 + i * 12);
        m.b(objs.size());
        for (int[] o : objs) m.i(o[0]).s(o[1]).s(o[2]).b(o[3]);
        c.send(m);
    }

    void act(GameServer.Client c, DataInputStream in) throws IOException {
        int kind = in.readByte();
        GameServer.log("FARM " + c.me.id + " act " + kind);
        if (kind == PET) {
            in.readInt();
            c.send(GameServer.noticeMsg("Con v\u1eadt vui qu\u00e1!"));
        } else if (kind == PUT) {
            int item = in.readShort();
            if (item == 25) synchronized (this) { chickens.put(c, chickens.get(c) + 1); }
            c.send(new GameServer.Msg(ACT).b(PUT).s(item));
        } else if (kind == COOP) {
            int n;
            synchronized (this) { n = chickens.containsKey(c) ? chickens.get(c) : 0; }
            c.send(GameServer.noticeMsg("G\u00e0 \u0111\u1ebb " + n + " tr\u1ee9ng"));
        } else if (kind == SWAP) {
            int[] s = {in.readInt(), in.readInt()};
            synchronized (this) {
                if (wait) { held.add(s); return; }
            }
            swap(c, s);
        }
    }

    private void swap(GameServer.Client c, int[] s) {
        synchronized (this) {
            int[] a = find(c, s[0]), b = find(c, s[1]);
            if (a == null || b == null) return;
            int x = a[1], y = a[2];
            a[1] = b[1]; a[2] = b[2]; b[1] = x; b[2] = y;
        }
        c.send(new GameServer.Msg(ACT).b(SWAP).i(s[0]).i(s[1]));
    }

    private int[] find(GameServer.Client c, int code) {
        List<int[]> objs = objects.get(c);
        if (objs != null) for (int[] o : objs) if (o[0] == code) return o;
        return null;
    }

    boolean command(String[] t, String line) {
        if (t.length == 2 && t[1].equals("wait")) {
            List<int[]> go;
            synchronized (this) { wait = !wait; go = wait ? new ArrayList<int[]>() : new ArrayList<int[]>(held); held.clear(); }
            for (GameServer.Client c : server.on(-1, null)) for (int[] s : go) swap(c, s);
            return true;
        }
        if (t.length != 3 || !t[1].equals("del")) return false;
        int code = Integer.parseInt(t[2]);
        for (GameServer.Client c : server.on(-1, null)) {
            synchronized (this) {
                int[] o = find(c, code);
                if (o == null) continue;
                objects.get(c).remove(o);
            }
            c.send(new GameServer.Msg(ACT).b(GONE).i(code));
        }
        return true;
    }

    synchronized void leave(GameServer.Client c) {
        objects.remove(c);
        chickens.remove(c);
    }
}
