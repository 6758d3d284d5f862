/*
 * Handles server subcommands carried in packet type 119 and draws and hit-tests two on-screen
 * banners. tin dispatches each subcommand, either updating the static state here or handing the
 * stream to another class. veNang draws a scrolling notice with a cancel button for up to 15
 * seconds after S_NANG, and veQuay draws a bottom banner while auto-spin is active; both save
 * their last screen rectangle and draw time. cham uses those rectangles to turn a tap into a stop
 * or cancel request, and menuGoc adds an "add NPC" item when the server reported an NPC nearby.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

public final class TuDong implements Task {


    static final int S_CAI_DAT = 40;
    static final int S_DUNG_QUAY = 41;
    static final int S_NANG = 42;
    static final int S_NPC_GAN = 44;
    static final int S_TEN_QUAY = 46;
    static final int C_HUY_NANG = 43;
    static final int C_THEM_NPC = 45;

    /**
     * Set by S_CAI_DAT, clamped to 1 to 3.
     */
    public static int qsToc = 3;


    /**
     * Notice state: shown or not, its text, arrival time, last drawn screen rectangle and draw
     * time.
     */
    static boolean ncChay;
    static String ncChu = "";
    static long ncLuc;
    static int ncX, ncY, ncW, ncH;
    static long ncVe;

    /**
     * Set by S_NPC_GAN; decides whether menuGoc adds its item.
     */
    static boolean npcGan;
    static String npcTen = "";


    /**
     * Last drawn screen rectangle and draw time of the spin banner; qW of 0 means not drawn.
     */
    static int qX, qY, qW, qH;
    static long qVe;

    public static int qLuot;
    static String qTen = "";


    /**
     * Action of the menu item this task backs; 1 sends C_THEM_NPC.
     */
    private final int viec;

    private TuDong(int viec) {
        this.viec = viec;
    }

    public void run() {
        if (viec == 1) gui(C_THEM_NPC);
    }

    /**
     * Sends a type 119 packet whose body is just the subcommand byte; failures are only logged.
     */
    static void gui(int lenh) {
        try {
            Packet pk = new Packet((byte) 119);
            pk.writer().writeByte(lenh);
            Connection.instance().send(pk);
        } catch (Throwable th) {
            System.out.println("[TuDong] gui loi: " + th);
        }
    }


    public static void tin(int lenh, DataInputStream is) {
        try {
            if (lenh == S_CAI_DAT) {
                int t = is.readByte();
                // Clamped, e.g. 5 becomes 3 and 0 becomes 1. Each later field is read only if
                // bytes remain, so shorter messages keep older values, and the last two are read
                // only as a pair.
                qsToc = t < 1 ? 1 : t > 3 ? 3 : t;
                if (is.available() > 0) VaoKhu.che = is.readByte();
                if (is.available() > 0) HaoQuang.bat = is.readByte() != 0;
                if (is.available() > 0) HdUi.canhNoi = is.readByte() != 0;
                if (is.available() > 1) {
                    HdUi.canhCuoiKieu = is.readByte();
                    HdUi.canhCuoiLui = is.readByte();
                }
            } else if (lenh == S_DUNG_QUAY) {
                HdDi.dungTuQuay();
            } else if (lenh == S_NANG) {
                ncChay = is.readByte() != 0;
                ncChu = is.readUTF();
                // Restarts the 15-second display window checked by veNang.
                ncLuc = System.currentTimeMillis();
            } else if (lenh == S_TEN_QUAY) {
                // The leading byte is read and discarded.
                is.readByte();
                String ten = is.readUTF();

                // Names over 18 characters are cut to the first 17, trimmed, with "..." appended.
                qTen = ten.length() > 18 ? ten.substring(0, 17).trim() + "..." : ten;
            } else if (lenh == TaiXiuGame.S_TRANG_THAI || lenh == TaiXiuGame.S_BAO
                    || lenh == TaiXiuGame.S_CHAT || lenh == TaiXiuGame.S_NGUOI) {

                TaiXiuGame.tin(lenh, is);
            } else if (lenh == SanhGame.S_SANH) {

                // Only the low two bits are kept.
                SanhGame.mo = is.readByte() & 3;
            } else if (lenh == TenIcon.S_ICON2) {

                TenIcon.tin(is);
            } else if (lenh == S_NPC_GAN) {
                npcGan = is.readByte() != 0;
                npcTen = is.readUTF();
            } else if (lenh == XuongThu.S_THU) {
                XuongThu.tin(is);
            } else if (lenh == TocDo.S_TOC_DO) {

                TocDo.tuMayChu(is.readByte());
            }
        } catch (Throwable th) {
            // A read error is logged and the rest of the message is dropped.
            System.out.println("[TuDong] tin loi: " + th);
        }
    }


    public static short[] menuGoc(java.util.Vector v, short[] thu) {
        try {
            // Returns thu unchanged when no NPC is nearby or there is no vector.
            if (!npcGan || v == null) return thu;
            v.insertElementAt(new MenuItem("Th\u00eam NPC", new TuDong(1)), 0);
            // The item is already inserted when thu is null, and null is returned.
            if (thu == null) return null;
            short[] m = new short[thu.length + 1];
            // The parallel array gets 2 at the front to match the inserted item, shifting the rest
            // by one.
            m[0] = 2;
            System.arraycopy(thu, 0, m, 1, thu.length);
            return m;
        } catch (Throwable th) {
            System.out.println("[TuDong] menu loi: " + th);
            return thu;
        }
    }

    /**
     * Fills with the second color, then an inner rectangle inset one pixel with the first, leaving
     * a one-pixel border.
     */
    private static void khung(Graphics g, int x, int y, int w, int h, int ngoai, int trong) {
        g.setColor(trong);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(ngoai);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 7, 7);
    }

    private static void chuChay(Graphics g, String chu, int x, int y, int w, int h, int anhY) {

        // Clips to the text area; callers restore their own clip afterwards.
        g.setClip(x - 1, anhY, w + 2, h);
        int rong = GameCore.smallFont.measure(chu);
        if (rong <= w) {
            GameCore.smallFont.drawString(g, chu, x, y, 0);
        } else {
            // Text wider than the box scrolls left one pixel every 35 ms over a cycle of its width
            // plus 30; a second copy one cycle to the right fills the gap so the loop has no jump.
            int chuKy = rong + 30;
            int di = (int) ((System.currentTimeMillis() / 35) % chuKy);
            GameCore.smallFont.drawString(g, chu, x - di, y, 0);
            GameCore.smallFont.drawString(g, chu, x - di + chuKy, y, 0);
        }
    }


    public static void veNang(Graphics g, int mx, int my, int tyle) {
        try {
            if (!ncChay) {
                ncW = 0;
                return;
            }
            // Hides the notice 15 seconds after arrival and clears ncW so cham stops matching it.
            if (System.currentTimeMillis() - ncLuc > 15000) {
                ncChay = false;
                ncW = 0;
                return;
            }
            int cx = g.getClipX(), cy = g.getClipY();
            int cw = g.getClipWidth(), ch = g.getClipHeight();
            int h = GameCore.fontTitle.getHeight() + 6;
            int w = HdUi.soCot() * Display2.scale;
            // Width is HdUi.soCot() times Display2.scale, but anything under 120 * tyle jumps to
            // 150 * tyle.
            if (w < 120 * tyle) w = 150 * tyle;
            // Placed above and left of mx, my, which are in the caller's translated coordinates.
            int x = mx - 29 * tyle;
            int y = my - 45 * tyle - h;
            int rN = GameCore.fontTitle.measure("H\u1ee7y") + 14;
            g.setClip(x, y, w, h);
            boolean hd2 = HdUi.hd();
            khung(g, x, y, w, h, hd2 ? 0xFFF3C4 : 0xF4F0B8, hd2 ? 0xD9902A : 0x8A7A2A);
            // Cancel button at the right end, sized to its label plus 14.
            khung(g, x + w - rN - 2, y + 2, rN, h - 4, 0xD8402F, 0x7A1E14);
            GameCore.fontTitle.drawString(g, "H\u1ee7y", x + w - rN / 2 - 2, y + 3, 2);
            chuChay(g, ncChu, x + 5, y + 3, w - rN - 10, h, y);
            g.setClip(cx, cy, cw, ch);
            // Saved with the translation added so cham compares screen coordinates.
            ncX = x + g.getTranslateX();
            ncY = y + g.getTranslateY();
            ncW = w;
            ncH = h;
            ncVe = System.currentTimeMillis();
        } catch (Throwable th) {
            ncW = 0;
        }
    }


    public static void veQuay(Graphics g) {
        try {
            if (!HdDi.dangTuQuay()) {
                qW = 0;
                return;
            }
            int tx = g.getTranslateX(), ty = g.getTranslateY();
            // Removes any translation so the banner is placed in screen coordinates; it is
            // restored at the end.
            g.translate(-tx, -ty);
            int cx = g.getClipX(), cy = g.getClipY();
            int cw = g.getClipWidth(), ch = g.getClipHeight();
            int W = GameCore.width, H = GameCore.height;
            String hanh = (qTen.length() > 0 ? "\u0110ang quay " + qTen : "\u0110ang t\u1ef1 quay")
                    + ": l\u01b0\u1ee3t " + qLuot;
            int h = GameCore.fontTitle.getHeight() + 8;
            int rN = GameCore.fontTitle.measure("H\u1ee7y") + 16;
            int w = GameCore.fontTitle.measure(hanh) + rN + 22;
            // Width fits label and button but stays 8 pixels under screen width; longer text
            // scrolls.
            if (w > W - 8) w = W - 8;
            int x = (W - w) / 2;
            // Centered horizontally, its top 34 pixels plus its height above the bottom edge.
            int y = H - 30 - h - 4;
            g.setClip(0, 0, W, H);
            boolean hd2 = HdUi.hd();
            khung(g, x, y, w, h, hd2 ? 0xFFF3C4 : 0xF4F0B8, hd2 ? 0xD9902A : 0x8A7A2A);
            khung(g, x + w - rN - 3, y + 3, rN, h - 6, 0xD8402F, 0x7A1E14);
            GameCore.fontTitle.drawString(g, "H\u1ee7y", x + w - rN / 2 - 3, y + 4, 2);
            chuChay(g, hanh, x + 7, y + 4, w - rN - 14, h, y);
            g.setClip(cx, cy, cw, ch);
            g.translate(tx, ty);
            qX = x;
            qY = y;
            qW = w;
            qH = h;
            qVe = System.currentTimeMillis();
        } catch (Throwable th) {
            qW = 0;
        }
    }


    public static boolean cham(int x, int y) {
        long tg = System.currentTimeMillis();
        // A tap counts only if the banner was drawn in the last 600 ms, with 4 pixels of slack
        // horizontally and 6 vertically; the spin banner is checked first.
        if (qW > 0 && tg - qVe < 600 && HdDi.dangTuQuay()
                && x >= qX - 4 && x < qX + qW + 4 && y >= qY - 6 && y < qY + qH + 6) {
            HdDi.dungTuQuay();
            return true;
        }
        if (ncW > 0 && ncChay && tg - ncVe < 600
                && x >= ncX - 4 && x < ncX + ncW + 4 && y >= ncY - 6 && y < ncY + ncH + 6) {

            gui(C_HUY_NANG);
            // Replaces the notice text while the cancel request is pending; the notice stays until
            // it expires or a new S_NANG arrives.
            ncChu = "\u0110ang h\u1ee7y...";
            return true;
        }
        return false;
    }
}
