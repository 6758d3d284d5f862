package server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/*
 * Stand-in for the game server: a small loopback server that answers and
 * pushes the messages the client needs; not the real server.
 *
 * Framing (both directions): byte command, int length (payload bytes), payload.
 * Run: java server.GameServer <port>   (0 = any free port; prints "LISTENING <port>").
 * Console lines (stdin, or command(String) from a test): say, add (id name x y [mount]), del, chat,
 * 119 (sub and bytes, then 'text for a UTF string), raw, map.
 */
public class GameServer {
    static final int LOGIN = 1, MAP = 2, ACTOR = 3, MOVE = 4, REMOVE = 5, CHAT = 6, NOTICE = 7,
            INFO = 8, GOTO = 9, MOB = 10, TP = 11, LOOK = 12, TREE = 13,
            FRIENDS = 14, CARE = 77, EXTRA = 119, FISH = 0x88;
    static final int TILE = 24, XU = 10000, LUONG = 100;
    static final int LAN_ID = 500, LAN_MIN_X = 8 * TILE + 12, LAN_MAX_X = 12 * TILE + 12;

    /** A player or a server-side actor. */
    static class Actor {
        int id, x, y, dir, mount;
        String name;
        /** Looks: sitting sideways, body units {type, frame}..., halo {frame, dx, dy}...; null = plain. */
        boolean sit;
        int[] units, halo;
        Actor(int id, String name, int x, int y, int dir) { this.id = id; this.name = name; this.x = x; this.y = y; this.dir = dir; }
    }

    /** The TP list: groups of {title, {place, text, map}...}; places 5 and 6 are open at first. */
    static final Object[][] TP_LIST = {
        {"Khu \u0111\u1eb7c bi\u1ec7t", new Object[][] {
            {"\u0110\u1ea5u tr\u01b0\u1eddng", "\u0110\u00e1nh boss", Arena.MAP},
            {"Ph\u00f2ng ri\u00eang", "C\u0103n ph\u00f2ng c\u1ee7a b\u1ea1n", 2},
            {"B\u00e3i c\u1ecf l\u1edbn", "R\u1ed9ng r\u00e3i", 1}}},
        {"Th\u00e0nh ph\u1ed1", new Object[][] {
            {"Ch\u1ee3", "Mua b\u00e1n", 3},
            {"B\u1ebfn xe", "\u0110i xa", 4},
            {"Qu\u1ea3ng tr\u01b0\u1eddng", "N\u01a1i g\u1eb7p g\u1ee1", 0},
            {"C\u00f4ng vi\u00ean", "D\u1ea1o ch\u01a1i", 1}}},
    };

    static Msg tpMsg() {
        Msg m = new Msg(TP).b(TP_LIST.length);
        for (Object[] g : TP_LIST) {
            Object[][] places = (Object[][]) g[1];
            m.u((String) g[0]).b(places.length);
            for (Object[] p : places) m.u((String) p[0]).u((String) p[1]).s((Integer) p[2]);
        }
        return m;
    }

    /** A mob: kind, the code of its template, position. */
    static class Mob {
        final int kind, code, x, y;
        Mob(int kind, int code, int x, int y) { this.kind = kind; this.code = code; this.x = x; this.y = y; }
    }

    /** A generated map plus the server-side actors and mobs on it. */
    static class GameMap {
        final int id, cols, rows;
        int startX, startY;
        final short[] map, tiles, decor;
        final Map<Integer, Actor> npcs = new LinkedHashMap<Integer, Actor>();
        final List<Mob> mobs = new ArrayList<Mob>();
        /** Trees: {art, tip art, level, col, row, perch dx, dy, ...}. */
        final List<int[]> trees = new ArrayList<int[]>();

        /**
         * A room: void (-1) around, a wall-top band (8) on row 0, walls (7) around a floor of 4/5
         * laid as a checkerboard.
         */
        static GameMap room(int id, int cols, int rows) {
            GameMap g = new GameMap(id, cols, rows);
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    boolean in = c >= 2 && c < cols - 2;
                    short t = -1;
                    if (in && r == 0) t = 8;
                    else if (in && (r == 1 || r == rows - 2 || c == 2 || c == cols - 3)) t = 7;
                    else if (in && r > 1 && r < rows - 2) t = (short) (4 + ((r + c) & 1));
                    g.map[i] = t;
                    g.tiles[i] = g.decor[i] = 0;
                }
            g.startX = 5 * TILE + 12; g.startY = 5 * TILE + 23;
            return g;
        }

        /**
         * Rows 0-1 sky/wall (1), fence (2) around the field, path (3) on the middle row, grass (0)
         * elsewhere. Grass and path are free ground (80); grass decor is 4 or 5, path decor 6.
         */
        GameMap(int id, int cols, int rows) {
            this.id = id; this.cols = cols; this.rows = rows;
            map = new short[cols * rows]; tiles = new short[cols * rows]; decor = new short[cols * rows];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int i = r * cols + c;
                    short t = 0;
                    if (r < 2) t = 1;
                    else if (r == 2 || r == rows - 1 || c == 0 || c == cols - 1) t = 2;
                    else if (r == rows / 2) t = 3;
                    map[i] = t;
                    if (t == 0 || t == 3) tiles[i] = 80;
                    if (t == 0) decor[i] = (short) (4 + ((r * 3 + c) % 7 == 0 ? 1 : 0));
                    if (t == 3) decor[i] = 6;
                }
            }
            startX = 5 * TILE + 12; startY = (rows / 2) * TILE + 23;   // feet of col 5 on the path row
        }
    }

    /** Payload builder; writes to memory, so IOException cannot really happen. */
    static final class Msg extends DataOutputStream {
        final int cmd;
        Msg(int cmd) { super(new ByteArrayOutputStream()); this.cmd = cmd; }
        Msg b(int v) { try { writeByte(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Msg s(int v) { try { writeShort(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Msg i(int v) { try { writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        /** A parameter that may exceed a short: the short, or -32768 and then the int. */
        Msg p(int v) { return v == (short) v && v != -32768 ? s(v) : s(-32768).i(v); }
        Msg u(String v) { try { writeUTF(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Msg l(long v) { try { writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    /** One connected client; writes to its socket are synchronized on it. */
    class Client implements Runnable {
        final Socket sock;
        final DataOutputStream out;
        Actor me;          // null until LOGIN
        int mapId = -1;

        Client(Socket s) throws IOException { sock = s; out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream())); }

        synchronized void send(Msg m) {
            try {
                byte[] p = m.bytes();
                out.writeByte(m.cmd); out.writeInt(p.length); out.write(p); out.flush();
            } catch (IOException e) { close(); }
        }

        void close() { try { sock.close(); } catch (IOException e) { /* already closed */ } }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                while (true) {
                    int cmd = in.readUnsignedByte();
                    int len = in.readInt();
                    if (len < 0 || len > (1 << 20)) { log("bad length " + len + ", dropping client"); break; }
                    byte[] p = new byte[len];
                    in.readFully(p);
                    try { handle(this, cmd, new DataInputStream(new ByteArrayInputStream(p))); }
                    catch (IOException e) { log("short payload for C" + cmd + ": " + e); }
                }
            } catch (IOException e) { /* disconnected */ }
            finally { leave(this); }
        }
    }

    final Map<Integer, GameMap> maps = new HashMap<Integer, GameMap>();
    final FishTable fish = new FishTable(this);
    final TaiXiuTable taiXiu = new TaiXiuTable(this);
    final Arena arena = new Arena(this);
    final Farm farm = new Farm(this);
    final Board board = new Board(this);
    final BauCua bauCua = new BauCua(this);
    private final List<Client> clients = new ArrayList<Client>();
    private final java.util.Timer timer = new java.util.Timer("gs-npc", true);
    private ServerSocket ss;
    private Thread acceptor;
    private int nextId = 1000, nextNpc = 600;
    /** The NPC the last 119/44 named. */
    private String npcName = "NPC";

    GameServer() {
        GameMap m0 = new GameMap(0, 20, 12);
        m0.npcs.put(LAN_ID, new Actor(LAN_ID, "Lan", 10 * TILE + 12, 7 * TILE + 23, 0));
        // ducks: a pair that meets (106 walks right, 108 left, same row) and one that sways (107)
        m0.mobs.add(new Mob(106, 1300, 60, 215));
        m0.mobs.add(new Mob(108, 1306, 108, 215));
        m0.mobs.add(new Mob(107, 1301, 200, 120));
        maps.put(0, m0);
        // Mai sits sideways, drawn from body units, with a halo
        Actor mai = new Actor(510, "Mai", 14 * TILE + 12, 4 * TILE + 23, 2);
        mai.sit = true;
        mai.units = new int[] {10, 4101, 20, 4201, 30, 4301};
        mai.halo = new int[] {5001, -14, -10, 5002, 2, -12};
        m0.npcs.put(mai.id, mai);
        GameMap m1 = new GameMap(1, 24, 14);
        // trees of several levels: plain, tinted with creatures, and the top level's show
        m1.trees.add(new int[] {7001, 7002, 50, 3, 5});
        m1.trees.add(new int[] {7001, 7002, 600, 9, 5, -20, -30, 18, -34});
        m1.trees.add(new int[] {7001, 7002, 1000, 16, 11, -22, -32, 20, -36});
        maps.put(1, m1);
        maps.put(2, GameMap.room(2, 14, 11));
        maps.put(3, new GameMap(3, 20, 12));
        maps.put(Arena.MAP, new GameMap(Arena.MAP, 44, 10));
        maps.put(4, new GameMap(4, 22, 12));
    }

    // ---- lifecycle ----

    public static GameServer start(int port) throws IOException {
        final GameServer g = new GameServer();
        g.ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        g.acceptor = new Thread(new Runnable() { public void run() { g.acceptLoop(); } }, "gs-accept");
        g.acceptor.setDaemon(true);
        g.acceptor.start();
        g.timer.schedule(new TimerTask() { public void run() { g.walkLan(); } }, 2000, 2000);
        return g;
    }

    public int port() { return ss.getLocalPort(); }

    public void stop() {
        timer.cancel();
        try { ss.close(); } catch (IOException e) { /* ignore */ }
        List<Client> all;
        synchronized (this) { all = new ArrayList<Client>(clients); }
        for (Client c : all) c.close();
    }

    private void acceptLoop() {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                synchronized (this) { clients.add(c); }
                c.send(tpMsg());
                Thread t = new Thread(c, "gs-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!ss.isClosed()) log("accept: " + e);
            }
        }
    }

    /** The last lines logged, newest last, so a test can see what the server was told. */
    public static final LinkedList<String> heard = new LinkedList<String>();

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
        synchronized (heard) { heard.add(s); if (heard.size() > 200) heard.removeFirst(); }
    }

    /** Whether a logged line starts with the prefix. */
    public static boolean heard(String prefix) {
        synchronized (heard) { for (String s : heard) if (s.startsWith(prefix)) return true; }
        return false;
    }

    // ---- message builders ----

    static Msg actorMsg(Actor a) { return new Msg(ACTOR).i(a.id).u(a.name).s(a.x).s(a.y).b(a.dir).s(a.mount); }
    static Msg moveMsg(Actor a) { return new Msg(MOVE).i(a.id).s(a.x).s(a.y).b(a.dir); }
    static Msg lookMsg(Actor a) {
        Msg m = new Msg(LOOK).i(a.id).b(a.sit ? 1 : 0).b(a.units.length / 2);
        for (int i = 0; i < a.units.length; i += 2) m.b(a.units[i]).s(a.units[i + 1]);
        m.b(a.halo.length / 3);
        for (int i = 0; i < a.halo.length; i += 3) m.s(a.halo[i]).b(a.halo[i + 1]).b(a.halo[i + 2]);
        return m;
    }

    static Msg removeMsg(int id) { return new Msg(REMOVE).i(id); }
    static Msg noticeMsg(String text) { return new Msg(NOTICE).u(text); }

    static Msg mapMsg(GameMap g, Actor player) {
        Msg m = new Msg(MAP).s(g.id).s(g.cols).s(g.rows).s(TILE);
        for (short v : g.map) m.s(v);
        for (short v : g.tiles) m.s(v);
        for (short v : g.decor) m.s(v);
        return m.s(player.x).s(player.y);
    }

    // ---- sending ----

    /** Logged-in clients on a map (mapId < 0 = any map), except one. */
    synchronized List<Client> on(int mapId, Client except) {
        List<Client> r = new ArrayList<Client>();
        for (Client c : clients)
            if (c != except && c.me != null && (mapId < 0 || c.mapId == mapId)) r.add(c);
        return r;
    }

    void toMap(int mapId, Client except, Msg m) { for (Client c : on(mapId, except)) c.send(m); }
    void toAll(Msg m) { toMap(-1, null, m); }

    // ---- world logic ----

    /** Puts a client on a map: MAP + ACTORs to him, REMOVE on the old map, ACTOR on the new one. */
    boolean enter(Client c, int mapId) {
        int old; Msg mine;
        synchronized (c) {                 // keeps pushes from other threads behind MAP/ACTORs
            List<Msg> out = new ArrayList<Msg>();
            synchronized (this) {
                GameMap g = maps.get(mapId);
                if (g == null || c.me == null) return false;
                old = c.mapId;
                c.mapId = mapId;
                c.me.x = g.startX; c.me.y = g.startY; c.me.dir = 0;
                out.add(mapMsg(g, c.me));
                for (Actor a : g.npcs.values()) {
                    out.add(actorMsg(a));
                    if (a.units != null) out.add(lookMsg(a));
                }
                Msg trees = new Msg(TREE).b(g.trees.size());
                for (int[] t : g.trees) {
                    trees.s(t[0]).s(t[1]).s(t[2]).b(t[3]).b(t[4]).b((t.length - 5) / 2);
                    for (int i = 5; i < t.length; i++) trees.b(t[i]);
                }
                out.add(trees);
                Msg mobs = new Msg(MOB).b(g.mobs.size());
                for (Mob b : g.mobs) mobs.s(b.kind).i(b.code).s(b.x).s(b.y);
                out.add(mobs);
                for (Client o : clients)
                    if (o != c && o.me != null && o.mapId == mapId) out.add(actorMsg(o.me));
                mine = actorMsg(c.me);
            }
            for (Msg m : out) c.send(m);
        }
        if (old >= 0) toMap(old, c, removeMsg(c.me.id));
        toMap(mapId, c, mine);
        if (old == Arena.MAP && mapId != Arena.MAP) arena.leave(c);
        if (mapId == Arena.MAP) arena.enter(c);
        return true;
    }

    private void leave(Client c) {
        int map;
        synchronized (this) { clients.remove(c); map = c.mapId; }
        c.close();
        fish.leave(c);
        taiXiu.leave(c);
        farm.leave(c);
        board.leave(c);
        bauCua.leave(c);
        if (map == Arena.MAP) arena.leave(c);
        if (c.me != null) {
            log("left " + c.me.id + " " + c.me.name);
            if (map >= 0) toMap(map, c, removeMsg(c.me.id));
        }
    }

    /** Lan walks 12 units left/right between col 8 and col 12, turning at the ends. */
    private void walkLan() {
        Msg m;
        synchronized (this) {
            Actor a = maps.get(0).npcs.get(LAN_ID);
            if (a == null) return;
            if (a.dir == 0) { a.x += 12; if (a.x >= LAN_MAX_X) { a.x = LAN_MAX_X; a.dir = 2; } }
            else { a.x -= 12; if (a.x <= LAN_MIN_X) { a.x = LAN_MIN_X; a.dir = 0; } }
            m = moveMsg(a);
        }
        toMap(0, null, m);
    }

    private void handle(Client c, int cmd, DataInputStream in) throws IOException {
        if (cmd == LOGIN) {
            String name = in.readUTF();
            String ver = in.available() > 0 ? in.readUTF() : "";
            synchronized (this) {
                if (c.me != null) { log("second LOGIN ignored"); return; }
                c.me = new Actor(nextId++, name, 0, 0, 0);
            }
            log("LOGIN " + c.me.id + " " + name + " version " + ver);
            c.send(new Msg(LOGIN).i(c.me.id).u(name).p(XU).p(LUONG));
            enter(c, 0);
            return;
        }
        if (cmd == INFO) { log("INFO " + in.readUTF()); return; }
        if (c.me == null) { log("C" + cmd + " before LOGIN ignored"); return; }
        switch (cmd) {
            case MOVE: {
                int x = in.readShort(), y = in.readShort(), dir = in.readByte();
                Msg m; int map;
                synchronized (this) { c.me.x = x; c.me.y = y; c.me.dir = dir; m = moveMsg(c.me); map = c.mapId; }
                toMap(map, c, m);
                break;
            }
            case CHAT: {
                String text = in.readUTF();
                log("CHAT " + c.me.id + ": " + text);
                toMap(c.mapId, null, new Msg(CHAT).i(c.me.id).u(text));
                break;
            }
            case GOTO: {
                int id = in.readShort();
                if (!enter(c, id)) log("GOTO unknown map " + id);
                break;
            }
            case FRIENDS: {
                Msg m = new Msg(FRIENDS);
                synchronized (this) {
                    List<Actor> f = new ArrayList<Actor>(maps.get(0).npcs.values());
                    for (Client o : clients) if (o != c && o.me != null) f.add(o.me);
                    m.b(f.size());
                    for (Actor a : f)
                        m.i(a.id).u(a.name).s(10 + a.id % 90).b(a.units != null ? 1 : -1).b(a.mount != 0 ? 1 : -1)
                                .s(6001).s(6002);
                }
                c.send(m);
                break;
            }
            case BauCua.TABLE:
                bauCua.open(c);
                break;
            case BauCua.BET:
                bauCua.bet(c, in);
                break;
            case Board.BOARD:
                board.open(c);
                break;
            case Board.MOVE:
                board.move(c, in);
                break;
            case Farm.FARM:
                farm.open(c);
                break;
            case Farm.ACT:
                farm.act(c, in);
                break;
            case CARE:
                log("CARE " + in.readUTF());
                c.send(noticeMsg("\u0110\u00e3 ch\u0103m s\u00f3c nhanh"));
                break;
            case EXTRA:
                on119(c, in.readUnsignedByte(), in);
                break;
            case FISH:
                fish.onMessage(c, in);
                break;
            default: log("unknown C" + cmd + " (" + in.available() + " bytes) ignored");
        }
    }

    /** Command 119 (game extras) from a client, by sub. */
    void on119(Client c, int sub, DataInputStream in) throws IOException {
        switch (sub) {
            case 60:
                log("C119 sub 60 x=" + in.readByte());
                break;
            case 43:                        // cancel the notice: hide it
                c.send(new Msg(EXTRA).b(42).b(0).u(""));
                break;
            case 45: {                      // "Thêm NPC": an NPC joins the player's map beside him
                Actor npc; int map;
                synchronized (this) {
                    map = c.mapId;
                    npc = new Actor(nextNpc++, npcName, c.me.x + 30, c.me.y, 2);
                    maps.get(map).npcs.put(npc.id, npc);
                }
                c.send(new Msg(EXTRA).b(44).b(0).u(npcName));
                c.send(noticeMsg("\u0110\u00e3 th\u00eam " + npcName));
                toMap(map, null, actorMsg(npc));
                break;
            }
            case 73: {                      // mount button: 0 player changed, 1 dismount, 2 summon
                int t = in.readByte();
                log("C119 sub 73 " + t);
                if (t != 0) {
                    Msg m;
                    synchronized (this) { c.me.mount = t == 2 ? 1 : 0; m = actorMsg(c.me); }
                    toMap(c.mapId, null, m);
                }
                c.send(new Msg(EXTRA).b(72).b(1));       // the player owns a beast to call
                break;
            }
            case 47:
                log("C119 sub 47");
                fish.open(c);
                break;
            case 50: case 51: case 52: case 53: case 54: case 55:
                taiXiu.on119(c, sub, in);
                break;
            default:
                if (sub <= 8) arena.on119(c, sub, in);
                else log("C119 sub " + sub + " " + in.available());
        }
    }

    // ---- console ----

    /** Executes one console line and prints OK or ?. */
    public void command(String line) {
        boolean ok;
        try { ok = exec(line.trim()); } catch (RuntimeException e) { ok = false; }
        System.out.println(ok ? "OK" : "?");
        System.out.flush();
    }

    private boolean exec(String line) {
        String[] t = line.split("\\s+");
        String k = t[0];
        if (k.equals("say") && t.length > 1) {
            toAll(noticeMsg(line.substring(3).trim()));
            return true;
        }
        if (k.equals("add") && (t.length == 5 || t.length == 6)) {
            int id = Integer.parseInt(t[1]), x = Integer.parseInt(t[3]), y = Integer.parseInt(t[4]);
            Msg m;
            synchronized (this) {
                Map<Integer, Actor> npcs = maps.get(0).npcs;
                Actor a = npcs.get(id);
                if (a == null) npcs.put(id, a = new Actor(id, t[2], x, y, 0));
                else { a.name = t[2]; a.x = x; a.y = y; }
                a.mount = t.length == 6 ? Integer.parseInt(t[5]) : 0;
                m = actorMsg(a);
            }
            toMap(0, null, m);
            return true;
        }
        if (k.equals("chat") && t.length > 2) {      // a line said by a server-side actor
            int id = Integer.parseInt(t[1]), map = -1;
            synchronized (this) {
                for (GameMap g : maps.values())
                    if (g.npcs.containsKey(id)) map = g.id;
            }
            if (map < 0) return false;
            toMap(map, null, new Msg(CHAT).i(id).u(line.substring(line.indexOf(t[2], 5))));
            return true;
        }
        if (k.equals("del") && t.length == 2) {
            int id = Integer.parseInt(t[1]), map = -1;
            synchronized (this) {
                for (GameMap g : maps.values())
                    if (g.npcs.remove(id) != null) map = g.id;
            }
            if (map < 0) return false;
            toMap(map, null, removeMsg(id));
            return true;
        }
        if (k.equals("119") && t.length >= 2) {
            // numbers are bytes; the rest of the line after ' is one UTF string
            int q = line.indexOf('\'');
            String[] b = (q < 0 ? line : line.substring(0, q)).trim().split("\\s+");
            Msg m = new Msg(EXTRA);
            for (int i = 1; i < b.length; i++) {
                int v = Integer.parseInt(b[i]);
                if (v < -128 || v > 255) return false;
                m.b(v);
            }
            if (q >= 0) m.u(line.substring(q + 1));
            if (b[1].equals("44") && q >= 0) synchronized (this) { npcName = line.substring(q + 1); }
            toAll(m);
            return true;
        }
        if (k.equals("raw") && (t.length == 2 || t.length == 3)) {
            int cmd = Integer.parseInt(t[1]);
            String hex = t.length == 3 ? t[2] : "";
            if (cmd < 0 || cmd > 255 || hex.length() % 2 != 0) return false;
            Msg m = new Msg(cmd);
            for (int i = 0; i < hex.length(); i += 2) m.b(Integer.parseInt(hex.substring(i, i + 2), 16));
            toAll(m);
            return true;
        }
        if (k.equals("fish")) return fish.command(t, line);
        if (k.equals("farm")) return farm.command(t, line);
        if (k.equals("board")) return board.command(t, line);
        if (k.equals("bc")) return bauCua.command(t, line);
        if (k.equals("tx")) return taiXiu.command(t, line);
        if (k.equals("arena")) return arena.command(t, line);
        if (k.equals("map") && t.length == 2) {
            int id = Integer.parseInt(t[1]);
            synchronized (this) { if (!maps.containsKey(id)) return false; }
            for (Client c : on(-1, null)) enter(c, id);
            return true;
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        final GameServer g = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LISTENING " + g.port());
        System.out.flush();
        Thread console = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    for (String line; (line = r.readLine()) != null; )
                        if (line.trim().length() > 0) g.command(line);
                } catch (IOException e) { log("console: " + e); }
            }
        }, "gs-console");
        console.setDaemon(true);
        console.start();
        g.acceptor.join();
    }
}
