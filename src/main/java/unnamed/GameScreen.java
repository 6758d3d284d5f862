/*
 * The bầu cua table: the seated players along the top (actors; an empty seat's actor has id -1),
 * six betting boxes around the screen centre, and over them the overlay: the points (Hud), the
 * points won or lost floating over the seats, the dice of the last round, and a popup with a
 * player's name on a tap on his seat. A tap on a box
 * bets on its face. The server deals the seats (BC_TABLE), rolls (BC_DICE) and ends each round
 * with one int per seat (BC_END, BauCuaFx.ketThuc).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

class GameScreen extends GameConstants {
    static final String[] FACES = {"B\u1ea7u", "Cua", "T\u00f4m", "C\u00e1", "G\u00e0", "Nai"};
    static final int[] MAU = {0x60A040, 0xD04030, 0xE08060, 0x4080D0, 0xE0C040, 0xA07040};
    static final int SEAT_Y = 40;

    static Vector actors = new Vector();
    static boolean showHud, showOverlay;
    static Popup openPopup;
    /** Floating texts: the seat's actor id, the text, when it started. */
    static final Vector texts = new Vector();
    private static int[] dice = new int[0];
    private static long diceAt;

    static final Hud hud = new Hud();
    /** The values the Hud showed before the last round ended. */
    static int[] last = new int[0];
    final Vector boxes = new Vector();
    int cx, cy;
    private final Scene back;

    GameScreen(Scene back) {
        this.back = back;
        for (int i = 0; i < 6; i++)
            boxes.addElement(new Sprite(i, (i % 3) * (Hud.boxWidth + 4), (i / 3) * (Hud.boxHeight + 4)));
        relayout();
    }

    /** Re-centres the boxes after a size change (NutPhong.xepLai calls it for the current table). */
    void relayout() {
        super.relayout();
        cx = BcLuoi.tamNgang(boxes, cx);
        cy = BcLuoi.tamDoc(boxes, cy);
    }

    static void mo() {
        Connection.instance().ask(Connection.BC_TABLE);
    }

    /** Bets on a box's face. */
    static void dat(int face) {
        try {
            Packet p = new Packet(Connection.BC_BET);
            p.writer().writeByte(face);
            Connection.instance().send(p);
        } catch (Throwable e) {
            System.out.println("[bau cua] " + e);
        }
    }

    static void tin(Packet p) throws IOException {
        DataInputStream in = p.reader();
        if (p.command == Connection.BC_TABLE) {
            actors = new Vector();
            int n = in.readByte();
            last = new int[n];
            for (int i = 0; i < n; i++) {
                Actor a = new Actor();
                a.id = in.readInt();
                a.setName(in.readUTF());
                last[i] = in.readInt();
                a.update();
                actors.addElement(a);
            }
            hud.update(last);
            showHud = true;
            if (!(GameCore.scene instanceof GameScreen)) GameCore.scene = current = new GameScreen(GameCore.scene);
        } else if (p.command == Connection.BC_DICE) {
            dice = new int[] {in.readByte(), in.readByte(), in.readByte()};
            diceAt = System.currentTimeMillis();
            showOverlay = true;
        } else if (p.command == Connection.BC_END) {
            BauCuaFx.ketThuc(hud, last, p);
            last = hud.values;
        }
    }

    static void showText(int actorId, String text) {
        texts.addElement(new Object[] {new Integer(actorId), text, new Long(System.currentTimeMillis())});
    }

    /** What lies over the table: the points (while showHud), floating texts, the dice, the popup. */
    static void drawOverlay(Graphics g) {
        int w = GameCore.width, sw = w / Math.max(1, actors.size());
        if (showHud) hud.paint(g);
        long now = System.currentTimeMillis();
        for (int i = texts.size() - 1; i >= 0; i--) {
            Object[] t = (Object[]) texts.elementAt(i);
            int dt = (int) (now - ((Long) t[2]).longValue()), seat = -1;
            for (int k = 0; k < actors.size(); k++) if (((Actor) actors.elementAt(k)).id == ((Integer) t[0]).intValue()) seat = k;
            if (dt > 1500 || seat < 0) texts.removeElementAt(i);
            else GameCore.fontTitle.drawString(g, (String) t[1], sw * seat + sw / 2, SEAT_Y + 20 - dt / 40, 2);
        }
        if (showOverlay && now - diceAt > 2500) showOverlay = false;
        for (int i = 0; showOverlay && i < dice.length; i++) {
            int x = w / 2 - 54 + i * 38, y = GameCore.gameHeight - 70;
            g.setColor(MAU[dice[i]]);
            H2.fillRoundRect(g, x, y, 32, 32, 8, 8);
            GameCore.smallFont.drawString(g, FACES[dice[i]], x + 16, y + 10, 2);
        }
        if (openPopup != null) {
            BauCuaFx.kep(openPopup);
            openPopup.paint(g);
        }
    }

    /** The table, the seats with their names and the boxes. */
    public void drawWorld(Graphics g) {
        int w = GameCore.width, sw = w / Math.max(1, actors.size());
        H2.setClip(g, 0, 0, w, GameCore.height);
        g.setColor(0x184828);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        for (int i = 0; i < actors.size(); i++) {
            Actor a = (Actor) actors.elementAt(i);
            a.paint(g, sw * i + sw / 2, SEAT_Y, false);
            GameCore.smallFont.drawString(g, a.name, sw * i + sw / 2, SEAT_Y + 18, 2);
        }
        for (int i = 0; i < boxes.size(); i++) {
            Sprite b = (Sprite) boxes.elementAt(i);
            g.setColor(MAU[b.face]);
            H2.fillRoundRect(g, b.x, b.y, Hud.boxWidth, Hud.boxHeight, 8, 8);
            GameCore.smallFont.drawString(g, FACES[b.face], b.x + Hud.boxWidth / 2, b.y + Hud.boxHeight / 2 - 6, 2);
        }
    }

    /** The world, and on top of it the overlay while shown (BauCuaFx.bongTren draws both). */
    public void paint(Graphics g) {
        if (!showHud && !showOverlay) drawWorld(g);
        BauCuaFx.bongTren(g);
    }

    public void pointerPressed(int x, int y) {
        openPopup = null;
        GameCore.activePopup = null;
        for (int i = 0; i < boxes.size(); i++) {
            Sprite b = (Sprite) boxes.elementAt(i);
            if (x >= b.x && x < b.x + Hud.boxWidth && y >= b.y && y < b.y + Hud.boxHeight) {
                dat(b.face);
                return;
            }
        }
        int sw = GameCore.width / Math.max(1, actors.size()), seat = x / sw;
        if (y < SEAT_Y + 30 && seat < actors.size()) {
            Actor a = (Actor) actors.elementAt(seat);
            if (a.id != -1) GameCore.activePopup = openPopup = new Popup(new String[] {a.name}, x, SEAT_Y + 56);
        } else if (y >= GameCore.gameHeight - 20) {
            GameCore.scene = back;
        }
    }

    public void keyPressed(int key) {
        if (key == -7) GameCore.scene = back;
    }
}
