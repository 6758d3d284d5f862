/*
 * The match-three board: 8 x 8 tiles owned by the player, dealt by the server (BOARD). A swap of
 * two neighbours that makes a run of three or more is played: commitSwap swaps, clears the runs,
 * lets the tiles fall and sends the move; the server answers with the refilled board. A swap that
 * makes no run is taken back. Keys move the cursor and fire picks, touch picks or drags; 0 (or
 * the "Tự chơi" button) turns the auto-player KcTu on and off; the right soft key goes back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

class GameBoard extends GameConstants {
    static final int[] MAU = {0xE04040, 0x40C040, 0x4060E0, 0xE0E040, 0xC040C0, 0x40D0D0};

    Tile[][] tiles = new Tile[8][8];
    int cellSize;
    int ownerId, turn = NO_TURN, seat, score;
    boolean busy, locked, dragging;
    /** Picked cell and the one to swap it with, row * 8 + col; -1 none. */
    int selected = -1, target = -1;
    int cursor;
    private final Scene back;
    /** KcTu has looked at this board: the auto toggle may be used. */
    boolean daNhip;

    GameBoard(Scene back) {
        this.back = back;
    }

    static void mo() {
        Connection.instance().ask(Connection.BOARD);
    }

    /** The server's board: int owner, byte seat, byte turn, int score, 64 kinds (-1 empty). */
    static void tin(DataInputStream in) throws IOException {
        GameBoard b = GameCore.scene instanceof GameBoard ? (GameBoard) GameCore.scene : new GameBoard(GameCore.scene);
        b.ownerId = in.readInt();
        b.seat = in.readByte();
        b.turn = in.readByte();
        b.score = in.readInt();
        for (int v = 0; v < 64; v++) {
            int k = in.readByte();
            b.tiles[v / 8][v % 8] = k < 0 ? null : new Tile((byte) k);
        }
        b.busy = false;
        if (GameCore.scene != b) {
            current = b;
            b.relayout();
            GameCore.scene = b;
        }
    }

    void relayout() {
        super.relayout();
        cellSize = Math.min(GameCore.width, GameCore.gameHeight - 40) / 8;
        KcTu.xep(this);
    }

    private int kind(int v) {
        Tile t = tiles[v / 8][v % 8];
        return t == null ? -1 : t.kind;
    }

    /** Cells in runs of three or more, row and column. */
    private boolean[] runs() {
        boolean[] on = new boolean[64];
        for (int v = 0; v < 64; v++) {
            int k = kind(v), r = v / 8, c = v % 8;
            if (k < 0) continue;
            if (c <= 5 && kind(v + 1) == k && kind(v + 2) == k) on[v] = on[v + 1] = on[v + 2] = true;
            if (r <= 5 && kind(v + 8) == k && kind(v + 16) == k) on[v] = on[v + 8] = on[v + 16] = true;
        }
        return on;
    }

    private void swap(int a, int b) {
        Tile t = tiles[a / 8][a % 8];
        tiles[a / 8][a % 8] = tiles[b / 8][b % 8];
        tiles[b / 8][b % 8] = t;
    }

    /** Plays selected with target when they are neighbours and make a run, else takes it back. */
    void commitSwap() {
        int a = selected, b = target;
        selected = target = -1;
        if (a < 0 || b < 0 || !(Math.abs(a - b) == 8 || Math.abs(a - b) == 1 && a / 8 == b / 8)) return;
        swap(a, b);
        boolean[] on = runs();
        boolean hit = false;
        for (int v = 0; v < 64; v++) hit |= on[v];
        if (!hit) {
            swap(a, b);
            return;
        }
        for (int v = 0; v < 64; v++) if (on[v]) tiles[v / 8][v % 8] = null;
        for (int c = 0; c < 8; c++)                 // the tiles above fall into the gaps
            for (int r = 7, w = 7; r >= 0; r--) {
                Tile t = tiles[r][c];
                if (t == null) continue;
                tiles[r][c] = null;
                tiles[w--][c] = t;
            }
        busy = true;
        try {
            Packet p = new Packet(Connection.BOARD_MOVE);
            p.writer().writeByte(a);
            p.writer().writeByte(b);
            Connection.instance().send(p);
        } catch (Throwable e) {
            busy = false;
        }
    }

    public void update() {
        KcTu.nhip(this);
        daNhip = true;
    }

    /** Picks a cell: the first pick selects, a second one swaps with it. */
    void chon(int v) {
        if (busy || locked || turn != seat) return;
        if (selected < 0 || selected == v) {
            selected = selected == v ? -1 : v;
            return;
        }
        target = v;
        commitSwap();
    }

    void tuChoi() {
        if (daNhip) KcTu.bat = !KcTu.bat;
    }

    public void keyPressed(int key) {
        int d = huong(key);
        if (d == 0) cursor = (cursor + 56) % 64;
        else if (d == 1) cursor = (cursor + 8) % 64;
        else if (d == 2) cursor = cursor / 8 * 8 + (cursor + 7) % 8;
        else if (d == 3) cursor = cursor / 8 * 8 + (cursor + 1) % 8;
        else if (d == 4) chon(cursor);
        else if (key == '0') tuChoi();
        else if (key == -7) GameCore.scene = back;
    }

    private int cell(int x, int y) {
        int left = (GameCore.width - 8 * cellSize) / 2;
        int c = (x - left) / cellSize, r = (y - 30) / cellSize;
        return x < left || y < 30 || c > 7 || r > 7 ? -1 : r * 8 + c;
    }

    public void pointerPressed(int x, int y) {
        int v = cell(x, y);
        if (v >= 0) {
            dragging = true;
            chon(v);
        } else if (y >= 30 + 8 * cellSize) {
            if (x < GameCore.width / 2) tuChoi();
            else GameCore.scene = back;
        }
    }

    /** A drag from the picked cell onto a neighbour swaps them. */
    public void pointerDragged(int x, int y) {
        int v = cell(x, y);
        if (dragging && selected >= 0 && v >= 0 && v != selected) {
            dragging = false;
            chon(v);
        }
    }

    public void paint(Graphics g) {
        int w = GameCore.width, cs = cellSize, left = (w - 8 * cs) / 2;
        H2.setClip(g, 0, 0, w, GameCore.height);
        g.setColor(0x202030);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        GameCore.smallFont.drawString(g, "Kim c\u01b0\u01a1ng: " + score, 4, 8, 0);
        for (int v = 0; v < 64; v++) {
            int x = left + v % 8 * cs, y = 30 + v / 8 * cs, k = kind(v);
            if (k >= 0) {
                g.setColor(MAU[k % MAU.length]);
                H2.fillRoundRect(g, x + 2, y + 2, cs - 4, cs - 4, 8, 8);
            }
            if (v == selected || v == cursor) {
                g.setColor(v == selected ? 0xFFFFFF : 0x808080);
                H2.drawRect(g, x, y, cs - 1, cs - 1);
            }
        }
        int y = 34 + 8 * cs;
        GameCore.smallFont.drawString(g, "T\u1ef1 ch\u01a1i: " + (KcTu.bat ? "B\u1eadt" : "T\u1eaft"), 4, y, 0);
        GameCore.smallFont.drawString(g, "Tho\u00e1t", w - 4, y, 1);
    }
}
