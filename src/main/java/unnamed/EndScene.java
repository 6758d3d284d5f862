/*
 * The farm scene: the grid of cells (NongTrai.cho) with the coop sprites, the plots and the house
 * (DoiTuong), and the owner's animals wandering in the pen (bounds, cols; ChuongBo keeps them in).
 * A tap first picks an animal (ChamVat, then choose(2, 0) pets it), else goes through the input
 * steps (ChuongGa.goi → InputHandler). The server sends the farm (FARM) and answers the actions
 * (FARM_ACT): pet, put an item (25, a chicken: ChuongGa.dat adds a coop cell), the coop, a swap.
 * Keys: 1 puts a chicken, fire acts, the right soft key goes back to the map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCore;

class EndScene extends Scene {
    static final int PET = 1, PUT = 2, COOP = 3, SWAP = 4, GONE = 5;

    static boolean paused;
    /** The farm owner's id. */
    static int owner;
    /** Pen width in 24-unit steps, and its origin (map units). */
    static int cols;
    static Rect bounds;
    static Vector actors = new Vector();
    /** The coop sprite. */
    static Image thuoc = MapState.anh("/thuoc.png");
    static final InputHandler input = new InputHandler();

    private final Scene back;
    private final Random rnd = new Random();

    EndScene(Scene back) {
        this.back = back;
    }

    /** Asks for the farm; it shows when the server sends it. */
    static void mo() {
        Connection.instance().ask(Connection.FARM);
    }

    /** A farm action: kind, then for PET the animal, PUT the item, SWAP the two codes. */
    static void gui(int kind, int a, int b) {
        try {
            Packet p = new Packet(Connection.FARM_ACT);
            p.writer().writeByte(kind);
            if (kind == PUT) p.writer().writeShort(a);
            if (kind == PET || kind == SWAP) p.writer().writeInt(a);
            if (kind == SWAP) p.writer().writeInt(b);
            Connection.instance().send(p);
        } catch (Throwable e) {
            System.out.println("[trai] " + e);
        }
    }

    static void tin(byte cmd, DataInputStream in) throws IOException {
        if (cmd == Connection.FARM) {
            owner = in.readInt();
            NongTrai.soCot = in.readByte();
            NongTrai.cho = new int[NongTrai.soCot * in.readByte()];
            for (int i = 0; i < NongTrai.cho.length; i++) NongTrai.cho[i] = in.readByte() & 0xFF;
            NongTrai.coO = in.readShort();
            NongTrai.chuong = new Vector();
            for (int i = 0; i < NongTrai.cho.length; i++)
                if (NongTrai.cho[i] == 95) NongTrai.chuong.addElement(new Projectile(-10, i % NongTrai.soCot * NongTrai.coO
                        + NongTrai.coO / 2, i / NongTrai.soCot * NongTrai.coO + NongTrai.coO / 2, thuoc.getWidth()));
            bounds = new Rect();
            bounds.x = in.readShort();
            bounds.y = in.readShort();
            cols = in.readByte();
            actors = new Vector();
            NongTrai.dsVe = new Vector();
            for (int n = in.readByte(), i = 0; i < n; i++) {
                Actor a = new Actor();
                a.id = in.readInt();
                a.setName(in.readUTF());
                a.setPosition(in.readShort(), in.readShort());
                a.height = 20;
                a.update();
                actors.addElement(a);
                NongTrai.dsVe.addElement(a);
            }
            for (int n = in.readByte(), i = 0; i < n; i++)
                NongTrai.dsVe.addElement(new DoiTuong(in.readInt(), in.readShort(), in.readShort(), in.readByte()));
            if (!(GameCore.scene instanceof EndScene)) GameCore.scene = new EndScene(GameCore.scene);
            return;
        }
        int kind = in.readByte();
        if (kind == PUT) {
            ChuongGa.dat(in.readShort());
        } else if (kind == SWAP) {
            // the server swapped the two objects
            DoiTuong a = (DoiTuong) NongTrai.xem(in.readInt()), b = (DoiTuong) NongTrai.xem(in.readInt());
            TrangThai.LOI_CHO = false;
            if (a != null && b != null) {
                int x = a.x, y = a.y;
                a.x = b.x;
                a.y = b.y;
                b.x = x;
                b.y = y;
            }
        } else if (kind == GONE) {
            NongTrai.dsVe.removeElement(NongTrai.xem(in.readInt()));
        }
    }

    /** (2, 0): pets the animal picked (NongTrai.conChon). */
    void choose(int cmd, int arg) {
        Actor a = NongTrai.conChon;
        if (cmd != 2 || a == null) return;
        a.bubble = new Bubble("\u2665");
        gui(PET, a.id, 0);
    }

    public void update() {
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            if (a.moveState == 0 && rnd.nextInt(40) == 0) {
                // wanders to a random point, sometimes past the fence: ChuongBo keeps it in, and
                // the walk ends where the fence stops it
                a.target = new Rect();
                a.target.x = (a.x + rnd.nextInt(121) - 60) * Display2.scale;
                a.target.y = (a.y + rnd.nextInt(61) - 30) * Display2.scale;
                a.startMove();
            }
            a.step();
            int x = a.x, y = a.y;
            ChuongBo.kep(a);
            if (a.x != x || a.y != y) a.moveState = 0;
        }
        CuoiAn.kiem();
    }

    public void pointerPressed(int x, int y) {
        NongTrai.box.x = x;
        NongTrai.box.y = y;
        ChuongGa.cham(x, y);
        if (ChamVat.cham()) return;
        ChuongGa.goi(input, 0, 0);
    }

    public void keyPressed(int key) {
        if (key == '1') gui(PUT, 25, 0);
        else if (huong(key) == 4) ChuongGa.goi(input, 1, 0);
        else if (key == -7) GameCore.scene = back;
    }

    public void paint(Graphics g) {
        int s = Display2.scale, o = NongTrai.coO * s, w = GameCore.width;
        H2.setClip(g, 0, 0, w, GameCore.height);
        g.setColor(0x5DA130);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        for (int i = 0; i < NongTrai.cho.length; i++) {
            int x = i % NongTrai.soCot * o, y = i / NongTrai.soCot * o;
            g.setColor(NongTrai.cho[i] == 80 ? 0x6DB140 : 0x7A5A2A);
            H2.fillRect(g, x + 1, y + 1, o - 2, o - 2);
        }
        for (int i = 0; i < NongTrai.chuong.size(); i++) {   // the coop cells
            Projectile p = (Projectile) NongTrai.chuong.elementAt(i);
            H2.drawImage(g, thuoc, p.posX * s, p.posY * s, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0x8A6A3A);
        H2.drawRect(g, bounds.x * s, bounds.y * s, (cols * 24 + 20) * s, 92 * s);
        Vector l = NongTrai.dsVe;
        for (int i = 0; i < l.size(); i++) {
            Object d = l.elementAt(i);
            if (d instanceof DoiTuong) ((DoiTuong) d).paint(g);
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            a.paint(g, a.x * s, a.y * s, true);
            if (a.bubble != null && !a.bubble.expired()) {
                a.bubble.setPosition(a.x * s, (a.y - a.height) * s);
                a.bubble.paint(g);
            }
        }
        if (input.chon != null) {
            g.setColor(0xFFFF00);
            H2.drawRect(g, (input.chon.x - 17) * s, (input.chon.y - 25) * s, 34 * s, 26 * s);
        }
        HdUi.veNuoc(g);
        GameCore.smallFont.drawString(g, "1: th\u1ea3 g\u00e0", 4, GameCore.gameHeight - 16, 0);
    }
}
