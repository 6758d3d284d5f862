/*
 * The map scene: the tiles of Registry's map, the objects, mobs, trees and actors on it, and the
 * camera that follows the player. The player walks with the direction keys (pad or phone keys) or
 * to a tapped point, and each step is reported to the server (moveTo). tin handles the server's
 * host messages: TP tables, login, map, actors added, moved and removed, looks, trees, mobs, chat,
 * notices, and hands on those of the farm, the board, the bầu cua table and the friends list.
 * paint draws the world pass with the camera applied (tiles, room filler, arena ground, everything
 * in depth order with its hooks, names, bubbles, notices, arena effects), then the screen pass
 * (money line, chat icons, mount button, auto-spin banner, arena HUD, key pad, then the root menu
 * on top). The root menu (left soft key or the Menu button) opens the host's screens and the items
 * the features add.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCore;
import main.GameMidlet;

/**
 * Holds the map as one shared instance, created on first use by current(); vao installs it as the
 * current scene once a map has been received, and update and paint work on Registry's state that
 * vao rebuilt.
 */
public class MapState extends GameConstants {
    private static MapState instance;

    /** Map key: the map id and a count of map entries, so re-entering a map changes it too. */
    static int mapX = -1, mapY;

    /** The root menu while open (GameCore.menu is it too), its chosen row and parallel marks. */
    Vector menu;
    /**
     * Index into menu of the highlighted row; reset to 0 on each opening and wrapped at both ends
     * by the up and down keys.
     */
    int menuRow;
    /**
     * One mark per menu row; veMenu draws rows marked 2 in a green tint.
     */
    short[] menuThu;

    /** Direction keys held: up, down, left, right. */
    private final boolean[] held = new boolean[4];
    /**
     * Time of the last position report; update sends at most one every 250 ms while the player
     * keeps walking.
     */
    private long lastSent;
    /**
     * Last position sent to the server; update compares against it, so an unmoved player sends
     * nothing, and vao resets it to the spawn point.
     */
    private int sentX, sentY;

    /** Chat lines from others not read yet (Scene.badge counts them). */
    static final Vector chuaDoc = new Vector();

    static {
        // Loaded once when the class initialises; each icon stays null if its image cannot be
        // read.
        iconChat = anh("/chat.png");
        iconCall = anh("/call.png");
        badgeIcon = anh("/badge.png");
    }

    /**
     * Returns null instead of throwing when the image is missing or unreadable, so callers must
     * allow for a null icon.
     */
    static Image anh(String name) {
        try {
            return Image.createImage(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /** On the arena map (28) the game area takes the whole screen, without the pad. */
    public static boolean arena() {
        // Reads Registry.mapId, which vao sets to -1 while rebuilding a map, so this is false
        // during that rebuild.
        return Registry.mapId == DauTruong.MAP;
    }

    static MapState current() {
        // Created lazily; the MAP message reaches vao through this same instance.
        if (instance == null) instance = new MapState();
        return instance;
    }

    /** Reports the player's position to the server. */
    static void moveTo(int x, int y, int dir, int k) {
        // Writes x, y as shorts and dir as a byte; any failure in building or sending is
        // swallowed, so a lost report is only corrected by the next one.
        try {
            Packet p = new Packet(Connection.MOVE);
            p.writer().writeShort(x);
            p.writer().writeShort(y);
            p.writer().writeByte(dir);
            // Connection.instance() is asked each time rather than held, so the current connection
            // is used.
            Connection.instance().send(p);
        } catch (Throwable e) {
        }
    }

    // ---------------------------------------------------------------- server messages

    static void tin(Packet p) throws IOException {
        DataInputStream in = p.reader();
        switch (p.command) {
        case Connection.LOGIN: {
            // A fresh Actor replaces GameMidlet.player on each login; money slots 0 and 2 are read
            // in that order, matching the server's field order.
            Actor me = new Actor();
            me.id = in.readInt();
            me.setName(in.readUTF());
            me.money[0] = GiaLuong.doc(in);
            me.money[2] = GiaLuong.doc(in);
            me.update();
            GameMidlet.player = me;
            StatusBar.dirty = true;
            // The reply carries TpMo.tin() as one UTF string.
            Packet info = new Packet(Connection.INFO);
            info.writer().writeUTF(TpMo.tin());
            Connection.instance().send(info);
            break;
        }
        case Connection.TP: {
            // the TP tables: groups of {title, places...} with each place's text and map
            int ng = in.readByte();
            // names[g] gets one extra slot for the group title, so place i's name is at names[g][i
            // + 1] while its text and code are at index i; e.g. a group of 3 places gives names of
            // length 4 and texts, codes of length 3.
            String[][] names = new String[ng][], texts = new String[ng][];
            int[][] codes = new int[ng][];
            for (int g = 0; g < ng; g++) {
                String title = in.readUTF();
                int n = in.readByte();
                names[g] = new String[n + 1];
                names[g][0] = title;
                texts[g] = new String[n];
                codes[g] = new int[n];
                for (int i = 0; i < n; i++) {
                    names[g][i + 1] = in.readUTF();
                    texts[g][i] = in.readUTF();
                    codes[g][i] = in.readShort();
                }
            }
            // Only slot 0 of each table is replaced; TpMo.nap() runs after all three are stored.
            GameMidlet.tpNames[0] = names;
            GameMidlet.tpTexts[0] = texts;
            GameMidlet.tpCodes[0] = codes;
            TpMo.nap();
            // Called only after the tables are stored.
            Connection.instance().guiDangNhap();
            break;
        }
        case Connection.MAP:
            current().vao(in);
            break;
        case Connection.ACTOR: {
            int id = in.readInt();
            // An unknown id creates a new Actor and adds it to the map's list; a known one is
            // updated in place.
            Actor a = Registry.findActor(id);
            if (a == null) {
                a = new Actor();
                a.id = id;
                Registry.list.addElement(a);
            }
            a.setName(in.readUTF());
            a.setPosition(in.readShort(), in.readShort());
            a.dir = in.readByte();
            // The previous mount is saved before it is overwritten so a mount going from non-zero
            // to 0 can be detected.
            int mount = a.mount;
            a.mount = in.readShort();
            // a mount taken away leaves with its animation
            if (mount != 0 && a.mount == 0) XuongThu.nho(a, (short) mount, 0, a.dir);
            a.update();
            break;
        }
        case Connection.LOOK: {
            Actor a = Registry.findActor(in.readInt());
            if (a == null) break;
            // Any non-zero byte means sitting. Units and skin are cleared before reading, so the
            // message fully replaces the look.
            a.sit = in.readByte() != 0;
            a.units.removeAllElements();
            a.skin = null;
            for (int n = in.readByte(), i = 0; i < n; i++) {
                Effect u = new Effect(in.readByte(), in.readShort());
                // An effect of type 30 becomes the skin; any other type goes to units. With
                // several of type 30, the last one read wins.
                if (u.type == 30) a.skin = u;
                else a.units.addElement(u);
            }
            int n = in.readByte();
            short[] f = new short[n];
            byte[] dx = new byte[n], dy = new byte[n];
            for (int i = 0; i < n; i++) {
                f[i] = in.readShort();
                dx[i] = in.readByte();
                dy[i] = in.readByte();
            }
            // Three parallel arrays of n entries, each a short frame plus byte offsets; n of 0
            // removes the halo.
            a.halo = n == 0 ? null : new HaloEffect(f, dx, dy);
            break;
        }
        case Connection.TREE: {
            // The whole tree list is replaced, not merged.
            Registry.trees.removeAllElements();
            for (int n = in.readByte(), i = 0; i < n; i++) {
                Tree t = new Tree();
                t.treeId = in.readShort();
                t.tipId = in.readShort();
                t.level = in.readShort();
                t.gridX = in.readByte();
                t.gridY = in.readByte();
                t.pointCount = in.readByte();
                // The offset arrays are sized from the byte count just read, so pointCount,
                // pointDx and pointDy always match.
                t.pointDx = new byte[t.pointCount];
                t.pointDy = new byte[t.pointCount];
                for (int k = 0; k < t.pointCount; k++) {
                    t.pointDx[k] = in.readByte();
                    t.pointDy[k] = in.readByte();
                }
                Registry.trees.addElement(t);
            }
            break;
        }
        case Connection.MOVE: {
            Actor a = Registry.findActor(in.readInt());
            if (a == null) break;
            // A new Rect is made per move, so the actor's target is never the shared
            // Registry.moveTarget used for taps.
            a.target = new Rect();
            // Server coordinates are multiplied by Display2.scale before being stored.
            a.target.x = in.readShort() * Display2.scale;
            a.target.y = in.readShort() * Display2.scale;
            a.dir = in.readByte();
            a.startMove();
            break;
        }
        case Connection.REMOVE: {
            Actor a = Registry.findActor(in.readInt());
            // The player's own actor is never removed this way, even if the server sends its id.
            if (a != null && a != GameMidlet.player) {
                a.removed = true;
                Registry.list.removeElement(a);
            }
            break;
        }
        case Connection.CHAT: {
            Actor a = Registry.findActor(in.readInt());
            String text = in.readUTF();
            // A bubble is shown over any known speaker, the player included. Only lines from
            // others count as unread, and badge is set to their count.
            if (a != null) a.bubble = new Bubble(text);
            if (a != null && a != GameMidlet.player) {
                chuaDoc.addElement(a.name + ": " + text);
                badge = chuaDoc.size();
            }
            break;
        }
        case Connection.MOB: {
            Registry.mobs.removeAllElements();
            for (int n = in.readByte(), i = 0; i < n; i++) {
                short kind = in.readShort();
                // The kind is read once and used both as the template key and for the Mob; the int
                // after it is the template code, and a later kind with the same key replaces the
                // earlier template.
                Registry.templates.put(new Integer(kind), new ItemTemplate(in.readInt()));
                Registry.mobs.addElement(new Mob(kind, in.readShort(), in.readShort()));
            }
            break;
        }
        case Connection.FARM:
        case Connection.FARM_ACT:
            EndScene.tin(p.command, in);
            break;
        case Connection.BC_TABLE:
        case Connection.BC_DICE:
        case Connection.BC_END:
            GameScreen.tin(p);
            break;
        case Connection.BOARD:
            GameBoard.tin(in);
            break;
        case Connection.FRIENDS:
            // Friend lists arriving while another scene is shown are dropped.
            if (GameCore.scene instanceof FriendScene) ((FriendScene) GameCore.scene).tin(in);
            break;
        case Connection.NOTICE:
            GameCore.popUp(in.readUTF());
            break;
        default:
            // Unknown commands are logged and skipped; the rest of the packet is not read.
            System.out.println("[map] lenh la " + p.command);
        }
    }

    /** Enters the map the server sent: tiles, ground data, the player's spot; mapId last. */
    private void vao(DataInputStream in) throws IOException {
        // Read order is id, cols, rows, tile size, then three full grids, then the spawn point;
        // e.g. 20×15 tiles means three runs of 300 shorts each.
        int id = in.readShort();
        short cols = in.readShort(), rows = in.readShort();
        int ts = in.readShort();
        int n = cols * rows;
        short[] map = new short[n], tiles = new short[n], decor = new short[n];
        for (int i = 0; i < n; i++) map[i] = in.readShort();
        for (int i = 0; i < n; i++) tiles[i] = in.readShort();
        for (int i = 0; i < n; i++) decor[i] = in.readShort();
        Actor me = GameMidlet.player;
        // The spawn point is read after the grids, and removed is cleared so a player removed
        // earlier shows again.
        me.setPosition(in.readShort(), in.readShort());
        me.removed = false;
        // Kept at -1 while Registry is rebuilt; the real id is written only near the end.
        Registry.mapId = -1;
        Registry.cols = cols;
        Registry.rows = rows;
        Registry.tileSize = ts;
        Registry.map = map;
        Registry.tiles = tiles;
        Registry.decor = decor;
        Registry.objects = new Vector();
        // The list starts with the player alone; other actors arrive through ACTOR messages.
        Registry.list = new Vector();
        Registry.list.addElement(me);
        Registry.focusActor = null;
        // Display2.tileSize is the scaled size, while Registry.tileSize stays in map units; update
        // clamps in map units and veTheGioi culls in scaled units.
        Display2.tileSize = ts * Display2.scale;
        Registry.mobs = new Vector();
        Registry.trees = new Vector();
        // The tile set is reloaded only when the scaled size changes, so maps with the same tile
        // size share it.
        if (Registry.tileSet == null || Registry.tileSet.tileW != Display2.tileSize)
            Registry.tileSet = TileSet.load(Display2.tileSize);
        sentX = me.x;
        sentY = me.y;
        // mapY grows on every entry, so the key (mapX, mapY) differs even when the same map is
        // entered again.
        mapX = id;
        mapY++;
        Registry.mapId = id;
        // Runs after mapId holds the new id, so layout code that calls arena() sees the new map.
        GameCore.canvas.relayout();
        CameraState c = CameraState.getInstance();
        // Ground limits are reset before the camera jumps, so the previous map's groundY cannot
        // hold the camera down.
        c.groundY = c.maxGroundY = 0;
        // true puts the camera straight on the player with no easing.
        camera(true);
        current = this;
        relayout();
        GameCore.scene = this;
    }

    // ---------------------------------------------------------------- logic

    public void update() {
        // Runs before the player check, so HdDi is updated even when no map is loaded.
        HdDi.capNhat();
        Actor me = GameMidlet.player;
        if (me == null || Registry.map == null) return;
        // Opposite keys cancel: holding left and right gives dx 0.
        int dx = (held[3] ? 1 : 0) - (held[2] ? 1 : 0), dy = (held[1] ? 1 : 0) - (held[0] ? 1 : 0);
        if (dx != 0 || dy != 0) {
            // Direction keys set moveState to 0. Only left and right change the facing, so walking
            // straight up keeps the last side.
            me.moveState = 0;
            if (dx != 0) me.dir = dx > 0 ? Direction.RIGHT : Direction.LEFT;
            me.x += dx * Actor.SPEED;
            me.y += dy * Actor.SPEED;
        }
        // Every actor steps, the player included, after the key movement has been applied.
        for (int i = 0; i < Registry.list.size(); i++) ((Actor) Registry.list.elementAt(i)).step();
        int ts = Registry.tileSize;
        // Keeps the player inside the map: with ts 16 and 20 columns, x stays within 8..312 and y
        // within 16..rows*16-1.
        me.x = Math.max(ts / 2, Math.min(Registry.cols * ts - ts / 2, me.x));
        me.y = Math.max(ts, Math.min(Registry.rows * ts - 1, me.y));
        long now = System.currentTimeMillis();
        // Sends when the position changed and either 250 ms have passed or the player has stopped
        // (moveState 0, no direction held), so the final resting spot is reported at once.
        if ((me.x != sentX || me.y != sentY) && (now - lastSent > 250 || me.moveState == 0 && dx == 0 && dy == 0)) {
            lastSent = now;
            sentX = me.x;
            sentY = me.y;
            moveTo(me.x, me.y, me.dir, 0);
        }
        camera(false);
        HdPhong.camera();
    }

    /** Eases the camera toward its target, then aims the target at the player for the next tick. */
    private static void camera(boolean jump) {
        // Uses GameMidlet.player without a null check, so it may only be called once a player
        // exists.
        Actor me = GameMidlet.player;
        CameraState c = CameraState.getInstance();
        int s = Display2.scale;
        int mapW = Registry.cols * Registry.tileSize * s, mapH = Registry.rows * Registry.tileSize * s;
        // The ease uses the target from the previous tick before it is recomputed: with x 0 and
        // targetX 90, x becomes 30, then 50, then 63.
        c.x += jump ? c.targetX - c.x : (c.targetX - c.x) / 3;
        int tx = me.x * s - GameCore.width / 2;
        // A map narrower than the screen gets a negative target that centres it; e.g. map 200 wide
        // on a 240 screen gives -20.
        c.targetX = mapW <= GameCore.width ? (mapW - GameCore.width) / 2 : Math.max(0, Math.min(mapW - GameCore.width, tx));
        if (jump) c.x = c.targetX;
        int ty = me.y * s - GameCore.gameHeight / 2;
        // The vertical axis is not eased: y is set straight to the clamped or centred value for
        // the game area's height.
        c.y = mapH <= GameCore.gameHeight ? (mapH - GameCore.gameHeight) / 2 : Math.max(0, Math.min(mapH - GameCore.gameHeight, ty));
        // groundY is a lower bound on the camera's y, applied after clamping.
        if (c.y < c.groundY) c.y = c.groundY;
    }

    /**
     * While the root menu is open, it takes every key, so the player cannot walk.
     */
    public void keyPressed(int key) {
        if (menu != null) {
            int d = huong(key);
            // Up and down wrap: up on row 0 goes to the last row.
            if (d == 0) menuRow = (menuRow + menu.size() - 1) % menu.size();
            else if (d == 1) menuRow = (menuRow + 1) % menu.size();
            else if (d == 4 || key == -6) chonMenu(menuRow);
            else if (key == -7) dongMenu();
            return;
        }
        // The left soft key opens the menu instead of moving.
        if (key == -6) {
            moMenu();
            return;
        }
        int d = huong(key);
        if (d >= 0 && d < 4) {
            // huong's 0..3 match held's up, down, left, right order; fire (4) and other keys are
            // ignored here.
            held[d] = true;
            GameMidlet.player.moveState = 0;
        }
    }

    public void keyReleased(int key) {
        int d = huong(key);
        // Only releasing clears a held direction, so a missed release keeps the player walking.
        if (d >= 0 && d < 4) held[d] = false;
    }

    /** A tap: the root menu, then the banners and buttons over the map, then a walk. */
    public void pointerPressed(int x, int y) {
        if (menu != null) {
            // Rows count down from menuY; a tap above the menu, below its last row, or right of
            // its width closes it.
            int r = (y - menuY()) / menuRowHeight();
            if (y >= menuY() && r < menu.size() && x < menuWidth()) chonMenu(r);
            else dongMenu();
            return;
        }
        // The "Menu" button's box, the same one veMenu draws above the bottom of the game area.
        if (x < MENU_W && y >= GameCore.gameHeight - MENU_H && y < GameCore.gameHeight) {
            moMenu();
            return;
        }
        // Each feature's handler gets the tap in turn, and the first that returns true consumes
        // it.
        if (TuDong.cham(x, y) || NutPhong.cham() || XuongThu.cham(x, y) || DauTruong.cham(x, y)) return;
        PadLayout pad = GameCore.pad;
        // Any tap inside the pad's band is consumed here, even one on a cell that does nothing.
        if (KeyboardPanel.enabled && y >= pad.y && y < pad.y + pad.height) {
            // the pad's cell 2 sends no key: it opens chat (the native keyboard under j2n)
            if ((y - pad.y) / pad.cellHeight * pad.columns + x / pad.cellWidth == 2) {
                NutPhong.chat();
                if (KbHook.isNative()) pad.keyboardMode = true;
            }
            return;
        }
        Actor me = GameMidlet.player;
        // Taps below the game area, which is where the pad sits when shown, never start a walk.
        if (me == null || y >= GameCore.gameHeight) return;
        // The screen point is moved into map space by adding Cam.x() and Cam.y().
        Registry.moveTarget.x = x + Cam.x();
        Registry.moveTarget.y = y + Cam.y();
        // All tap walks share Registry.moveTarget, so a new tap moves the target of a walk already
        // under way.
        me.target = Registry.moveTarget;
        me.startMove();
    }

    // ---------------------------------------------------------------- root menu

    /** The "Menu" button at the bottom left of the game area. */
    static final int MENU_W = 44, MENU_H = 20;

    /** Opens the root menu: the host's screens, then the items the features add. */
    void moMenu() {
        // Held in a final local so the anonymous tasks can give it to the scenes they open as the
        // scene to return to.
        final Scene map = this;
        menu = new Vector();
        menu.addElement(new MenuItem("D\u1ecbch chuy\u1ec3n", new Task() {
            public void run() { GameCore.scene = new TpScene(map); }
        }));
        menu.addElement(new MenuItem("Khu vui ch\u01a1i", new Task() {
            public void run() { GameCore.scene = new LobbyScene(map); }
        }));
        menu.addElement(new MenuItem("T\u00f9y ch\u1ecdn", new Task() {
            public void run() { GameCore.scene = KeyboardPanel.getInstance().mo(map); }
        }));
        menu.addElement(new MenuItem("T\u1ef1 quay", new Task() {
            public void run() { HdDi.batTuQuay(); }
        }));
        menu.addElement(new MenuItem("B\u00e0n ph\u00edm", new Task() {
            public void run() { banPhim(!KeyboardPanel.enabled); }
        }));
        // Marks are sized for the five host rows before the features add theirs.
        menuThu = new short[menu.size()];
        ChamSoc.them(menu);
        // If ChamSoc.them added rows, a longer mark array is made and the old marks are copied
        // into it from index 1.
        if (menu.size() > menuThu.length) {
            short[] t = new short[menu.size()];
            System.arraycopy(menuThu, 0, t, 1, menuThu.length);
            menuThu = t;
        }
        // TuDong.menuGoc may append rows too and returns the mark array that veMenu uses.
        menuThu = TuDong.menuGoc(menu, menuThu);
        menuRow = 0;
        // GameCore.menu is the same Vector, so other code can tell the menu is open.
        GameCore.menu = menu;
    }

    /** Shows or hides the on-screen key pad; flags[4] mirrors it. */
    static void banPhim(boolean on) {
        // The flag, the options row and the layout change together; relayout recomputes the pad
        // and game area.
        KeyboardPanel.enabled = on;
        KeyboardPanel.getInstance().flags[4] = on ? 1 : 0;
        GameCore.canvas.relayout();
    }

    /** (4, -1): shows the unread chat lines. */
    void press(int cmd, int arg) {
        // Only command 4 with unread lines does anything; other commands and an empty list are
        // ignored.
        if (cmd != 4 || chuaDoc.isEmpty()) return;
        StringBuffer b = new StringBuffer();
        // Lines are joined with " | ", oldest first, into one pop-up; the list and badge are then
        // cleared.
        for (int i = 0; i < chuaDoc.size(); i++) b.append(i > 0 ? " | " : "").append(chuaDoc.elementAt(i));
        chuaDoc.removeAllElements();
        badge = 0;
        GameCore.popUp(b.toString());
    }

    void dongMenu() {
        // Clears both references so that input and painting drop the menu together.
        menu = null;
        GameCore.menu = null;
    }

    void chonMenu(int row) {
        MenuItem it = (MenuItem) menu.elementAt(row);
        // The menu is closed before the action runs, so an action that opens a scene or reopens
        // the menu is not undone afterwards.
        dongMenu();
        it.action.run();
    }

    private static int menuRowHeight() {
        return GameCore.smallFont.getHeight() + 8;
    }

    private int menuY() {
        // The menu stacks upward from the Menu button: with gameHeight 280, MENU_H 20 and 5 rows
        // of 20, it starts at y 160.
        return GameCore.gameHeight - MENU_H - menu.size() * menuRowHeight();
    }

    private static int menuWidth() {
        return GameCore.width * 2 / 3;
    }

    private void veMenu(Graphics g) {
        // When closed, only the "Menu" button is drawn.
        if (menu == null) {
            g.setColor(0x203048);
            H2.fillRoundRect(g, 2, GameCore.gameHeight - MENU_H, MENU_W, MENU_H - 2, 6, 6);
            GameCore.smallFont.drawString(g, "Menu", 2 + MENU_W / 2, GameCore.gameHeight - MENU_H + 2, 2);
            return;
        }
        int rh = menuRowHeight(), y0 = menuY(), w = menuWidth();
        g.setColor(0x203048);
        H2.fillRect(g, 0, y0, w, menu.size() * rh + MENU_H);
        for (int i = 0; i < menu.size(); i++) {
            // The highlighted row takes precedence over the green mark; menuThu is checked for
            // null before it is read.
            g.setColor(i == menuRow ? 0x4070A0 : menuThu != null && menuThu[i] == 2 ? 0x506030 : 0x283850);
            H2.fillRect(g, 2, y0 + i * rh + 1, w - 4, rh - 2);
            GameCore.smallFont.drawString(g, ((MenuItem) menu.elementAt(i)).label, 8, y0 + i * rh + 4, 0);
        }
    }

    // ---------------------------------------------------------------- paint

    public void paint(Graphics g) {
        int w = GameCore.width, h = GameCore.gameHeight;
        // The world is clipped to the game area, but the black fill covers the whole screen so the
        // area below is cleared too.
        H2.setClip(g, 0, 0, w, h);
        g.setColor(0x000000);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        Actor me = GameMidlet.player;
        if (me != null && Registry.map != null) veTheGioi(g, me);
        // Undoes the camera translation left by veTheGioi so the screen pass draws in screen
        // coordinates.
        H2.translate(g, -H2.getTranslateX(g), -H2.getTranslateY(g));
        H2.setClip(g, 0, 0, w, GameCore.height);
        StatusBar.ve(g);
        NutPhong.ve(g);
        // XuongThu.tgLuc is set to the current time just before XuongThu.ve draws.
        XuongThu.tgLuc = System.currentTimeMillis();
        XuongThu.ve(GameCore.canvas, g);
        TuDong.veQuay(g);
        DauTruong.veHud(g);
        H2.setClip(g, 0, 0, w, GameCore.height);
        // The built-in pad is drawn only when enabled, when KbHook.paint did not draw it, and when
        // the pad has height.
        if (KeyboardPanel.enabled && !KbHook.paint(GameCore.pad, g) && GameCore.pad.height > 0) vePhim(g, GameCore.pad);
        // Drawn last, so the menu sits above the pad and the HUD.
        veMenu(g);
    }

    private void veTheGioi(Graphics g, Actor me) {
        int s = Display2.scale;
        int cx = Cam.x(), cy = Cam.y();
        // The camera offset is applied as a translation, so everything after this point is drawn
        // in scaled map coordinates.
        H2.translate(g, -cx, -cy);
        int ts = Display2.tileSize;
        // Only visible tiles are drawn: with cx 100, ts 32 and a 240 screen, columns 3 to 10.
        int c0 = Math.max(0, cx / ts), c1 = Math.min(Registry.cols - 1, (cx + GameCore.width) / ts);
        int r0 = Math.max(0, cy / ts), r1 = Math.min(Registry.rows - 1, (cy + GameCore.gameHeight) / ts);
        for (int r = r0; r <= r1; r++)
            for (int c = c0; c <= c1; c++)
                Registry.tileSet.drawTile(Registry.map[r * Registry.cols + c], c * ts, r * ts, 0, 0, g);
        HdPhong.ve(g);
        DauTruong.veNen(g);
        // Objects, mobs, trees and actors in ascending y; the sort is stable, so objects keep
        // list order.
        Vector objs = Registry.objects, mobs = Registry.mobs, list = Registry.list, trees = Registry.trees;
        // All four kinds go into one array with a y key each, so they can be sorted together.
        int n = objs.size() + mobs.size() + trees.size() + list.size();
        Object[] thu = new Object[n];
        int[] ky = new int[n];
        int k = 0;
        for (int i = 0; i < objs.size(); i++, k++) ky[k] = ((Display2) (thu[k] = objs.elementAt(i))).posY;
        for (int i = 0; i < mobs.size(); i++, k++) ky[k] = ((Mob) (thu[k] = mobs.elementAt(i))).y;
        // A tree's key is the top of its grid row in map units; e.g. gridY 2 with tileSize 16
        // gives 32, so an actor at y 40 draws over it.
        for (int i = 0; i < trees.size(); i++, k++) ky[k] = ((Tree) (thu[k] = trees.elementAt(i))).gridY * Registry.tileSize;
        for (int i = 0; i < list.size(); i++, k++) ky[k] = ((Actor) (thu[k] = list.elementAt(i))).y;
        // Insertion sort that swaps only on a strictly greater key; equal keys keep the fill order
        // of objects, mobs, trees, then actors.
        for (int i = 1; i < n; i++)
            for (int j = i; j > 0 && ky[j - 1] > ky[j]; j--) {
                Object t = thu[j];
                thu[j] = thu[j - 1];
                thu[j - 1] = t;
                int y = ky[j];
                ky[j] = ky[j - 1];
                ky[j - 1] = y;
            }
        // Actors are collected during the pass so names and bubbles can be drawn afterwards, above
        // every body.
        Vector actors = new Vector();
        for (int i = 0; i < n; i++) {
            Object o = thu[i];
            if (o instanceof Display2) {
                ((Display2) o).draw(g);
            } else if (o instanceof Mob) {
                VitBoi.buoc((Mob) o, g);
                ((Mob) o).paint(g);
            } else if (o instanceof Tree) {
                Tree t = (Tree) o;
                CayRong.sau(g, t);
                CayRong.veCay(g, t.treeId, t.gridX * Display2.tileSize, t.gridY * Display2.tileSize,
                        Graphics.BOTTOM | Graphics.HCENTER, t);
                CayRong.truoc(g, t);
            } else {
                Actor a = (Actor) o;
                actors.addElement(a);
                VaoKhu.truoc(a, g);
                XuongThu.khongCuoi(a, g);
                DauTruong.sauNguoi(a, g);
                // DauTruong.veThay may draw the actor itself; when it returns false, the normal
                // paint runs at the scaled position.
                if (!DauTruong.veThay(a, g)) a.paint(g, a.x * s, (a.y + a.offsetY) * s, true);
                XuongThu.sau(g);
                VaoKhu.sau(a, g);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            // Names are drawn nameHeight above the actor's scaled foot point.
            DauTruong.veTen(a, g, a.x * s, (a.y + a.offsetY) * s - nameHeight);
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.bubble == null) continue;
            // An expired bubble is dropped here, so bubbles are cleaned up only while they are
            // painted.
            if (a.bubble.expired()) a.bubble = null;
            else {
                // The bubble sits above the actor's height and its name.
                a.bubble.setPosition(a.x * s, (a.y + a.offsetY - a.height) * s - nameHeight);
                a.bubble.paint(g);
            }
        }
        // Drawn after everything else in the world pass, at the player's scaled position.
        TuDong.veNang(g, me.x * s, (me.y + me.offsetY) * s, s);
        DauTruong.veTren(g);
    }

    /** The key pad: its cells, the held one lit, and the diagonal hints. */
    static void vePhim(Graphics g, PadLayout pad) {
        g.setColor(0x202020);
        H2.fillRect(g, pad.x, pad.y, pad.width, pad.height);
        for (int i = 0; i < pad.keys.length; i++) {
            int x = pad.x + (i % pad.columns) * pad.cellWidth, y = pad.y + (i / pad.columns) * pad.cellHeight;
            // The cell equal to pad.activeCell is lit.
            g.setColor(i == pad.activeCell ? 0x808040 : 0x404040);
            H2.fillRoundRect(g, x + 2, y + 2, pad.cellWidth - 4, pad.cellHeight - 4, 8, 8);
            // Cell 2 always reads "Chat", whatever key it holds, matching the tap handling in
            // pointerPressed.
            String t = i == 2 ? "Chat" : nhanPhim(pad.keys[i]);
            GameCore.smallFont.drawString(g, t, x + pad.cellWidth / 2, y + pad.cellHeight / 2 - 6, 2);
        }
        DiCheo.ve(pad, g);
    }

    private static String nhanPhim(int key) {
        // Only keys -1 to -5 get a label: arrows for -1 to -4 and "OK" for -5; any other key gets
        // an empty string.
        switch (key) {
        case -1: return "\u25b2";
        case -2: return "\u25bc";
        case -3: return "\u25c0";
        case -4: return "\u25b6";
        case -5: return "OK";
        default: return "";
        }
    }
}
