/*
 * The HD layer of the j2n build: whether HD graphics are on (only under j2n.app, when the player
 * has not chosen "Thường" graphics, the store avthuong), the screen's safe margins, the on-screen
 * keyboard state, the decoration theme and a few HD drawing helpers. Under MicroEmulator hd()
 * and docPhim() are false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

public final class HdUi {
    /** -1 not read yet; then 1 when HD graphics are on: j2n.app and no avthuong store. */
    private static int hd = -1;
    /** Decoration theme 0..16 from the server (119/9). */
    static int chuDe;
    /** Ground shadows off. */
    static boolean bongTat;
    /** Safe margins left, right and bottom (px), from j2n.le "left,right,bottom". */
    static int leT, leP, leD;
    /** Asks the key hook to close the chat keyboard. */
    static boolean dongChat;
    /** -1 not known yet, 1 the player wants the on-screen keyboard. */
    static int phimMuon = -1;
    /** Swallow the current touch (press and its release). */
    static boolean nuotCham;
    /** Layout size last seen by the key hook. */
    static int xepM, xepN;
    /** Typed text waits to be handed on after the logic tick; nothing queues it here. */
    static boolean GO;
    /** Test switch that makes the logic throw on purpose; off. */
    static final boolean THU_LOI = false;
    /** Settings from the server (119/40). */
    static boolean canhNoi;
    static int canhCuoiKieu, canhCuoiLui;
    /** Frames drawn since start. */
    static int khung;

    private HdUi() {
    }

    /** HD graphics, read once: a change of the graphics option applies after a restart. */
    static boolean hd() {
        if (hd < 0) hd = KbHook.isNative() && !DoHoa.tonTai() ? 1 : 0;
        return hd == 1;
    }

    /** Portrait touch layout under j2n: the key pad sits under the game. */
    static boolean docPhim() {
        return KbHook.isNative() && GameCore.height > GameCore.width;
    }

    /** The screen row above which a field being typed must stay visible. */
    static int vungPhim(InputField f) {
        return GameCore.gameHeight;
    }

    static void docLe() {
        try {
            String le = System.getProperty("j2n.le");
            if (le == null) return;
            int i = le.indexOf(','), j = le.indexOf(',', i + 1);
            leT = Integer.parseInt(le.substring(0, i).trim());
            leP = Integer.parseInt(le.substring(i + 1, j).trim());
            leD = Integer.parseInt(le.substring(j + 1).trim());
        } catch (Throwable e) {
            leT = leP = leD = 0;
        }
    }

    /** Screen width in map units. */
    static int soCot() {
        return GameCore.width / Math.max(1, Display2.scale);
    }

    static void moiKhung() {
        khung++;
    }

    static void goSauLogic() {
        GO = false;
    }

    /** Where and when the farm was last tapped (world px); veNuoc shows a ripple there. */
    static int nuocX, nuocY;
    static long nuocLuc;

    static void chamNuoc() {
        nuocX = NongTrai.box.x;
        nuocY = NongTrai.box.y;
        nuocLuc = System.currentTimeMillis();
    }

    /** The ripple of the last tap, growing for 300 ms. */
    static void veNuoc(Graphics g) {
        int t = (int) (System.currentTimeMillis() - nuocLuc);
        if (t < 0 || t >= 300) return;
        int r = 4 + t / 20;
        g.setColor(0xC0E8FF);
        g.drawArc(nuocX - r, nuocY - r, 2 * r, 2 * r, 0, 360);
    }

    /** Draws one unit on its own. */
    static void veCat(Effect e, Graphics g, int arg, int x, int y, int dir) {
        e.draw(g, arg, x, y, dir);
    }

    /** HD effect box of a kind at progress p (0..1000): a glowing frame closing in. */
    static void kieu(Graphics g, int kind, int x, int y, int w, int h, int p, int color) {
        int old = g.getColor();
        int in = (w / 2) * p / 1000 / 2;
        for (int i = 0; i < 3; i++) {
            g.setColor(i == 1 ? 0xFFFFFF : color);
            g.drawRoundRect(x + in + i, y + in + i, w - 2 * (in + i), h - 2 * (in + i), 12, 12);
        }
        g.setColor(old);
    }

    /** The light of a decoration with its bottom centre at (x, y): 1 lamp, 2 candle, 3 lantern. */
    static void den(Graphics g, int kind, int x, int y) {
        int r = (kind == 2 ? 6 : kind == 3 ? 10 : 14) * Math.max(1, Display2.scale);
        int cy = y - r * 3;
        int old = g.getColor();
        g.setColor(kind == 2 ? 0xFFB040 : 0xFFE890);
        g.drawArc(x - r, cy - r, 2 * r, 2 * r, 0, 360);
        g.fillArc(x - r / 3, cy - r / 3, 2 * r / 3, 2 * r / 3, 0, 360);
        g.setColor(old);
    }

    /** HD button with its text centred; returns its height. */
    static int nutThu(Graphics g, int x, int y, int w, String text, int color) {
        int h = GameCore.smallFont.getHeight() + 8;
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(x, y, w, h, 10, 10);
        GameCore.smallFont.drawString(g, text, x + w / 2, y + 4, 2);
        return h;
    }
}
