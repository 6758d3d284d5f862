/*
 * Draws up to three twinkling cross-shaped sparks around one frame image of a halo effect. The
 * caller checks la() and then calls sao() per slot. Spark positions and timing are derived from
 * the wall clock, effect ticks and anchor, so nothing is stored between frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hao quang: ve cac tia sang lap lanh quanh khung anh.
 */
public final class HaoQuang {
    private HaoQuang() { }

    /** Bat/tat hao quang. */
    static boolean bat = true;

    /** 4 mau tia sang: trang, vang nhat, xanh nhat, hong. */
    private static final int[] MAU =
            {0xFFFFFF, 0xFFF1A6, 0xBDF3FF, 0xFFC9F2};

    static boolean la(Effect ef) {
        // The flag, a null check, type 3 and the class must all agree.
        return bat && ef != null && ef.type == 3 && ef instanceof HaloEffect;
    }

    /**
     * Ve 3 tia sang hinh chu thap tren elip quanh anh o vi tri slot.
     */
    static void sao(Effect ef, Graphics g, int slot, int ax, int ay, int dir) {
        try {
            HaloEffect he = (HaloEffect) ef;
            // Nothing is drawn before ticks reaches 2000 or when the slot has no offsets.
            if (he.ticks < 2000 || he.frameIds == null || slot < 0 || slot >= he.frameIds.length
                    || he.offsetX == null || he.offsetY == null) return;
            ImageFrame fr = FrameRegistry.frame(he.frameIds[slot]);
            if (fr == null || fr.index == -1 || fr.image == null) return;
            int anhW = fr.width, anhH = fr.height;
            if (anhW < 12 || anhH < 12) return;
            // huong Direction.LEFT: lat ngang vi tri anh
            int cx = ax + he.offsetX[slot] * Display2.scale - (dir == Direction.LEFT ? (he.offsetX[slot] * Display2.scale << 1) + anhW : 0);
            int cy = ay + he.offsetY[slot] * Display2.scale;
            int hx = cx + anhW / 2, hy = cy + anhH / 2;
            // ban kinh elip = 42% kich thuoc anh
            int bkx = anhW * 42 / 100, bky = anhH * 42 / 100;
            long now = System.currentTimeMillis();
            // Masking keeps the base angle in 0..63, the size of the sine and cosine tables.
            int off = (he.ticks * 7 + (ax >> 2)) & 63;
            // (ticks*3)&3 cycles the indexes 0,3,2,1 as ticks rises.
            int mauTia = MAU[(he.ticks * 3) & 3];
            int mauCu = g.getColor();
            int dot = Display2.scale > 0 ? Display2.scale : 1;
            for (int i = 0; i < 3; i++) {
                // moi tia co chu ky rieng; 30% cuoi chu ky thi an
                int sp = 1100 + i * 170;
                long t = now + i * 397L + (he.ticks & 255) * 13L + ax * 7L;
                int co = (int) (t % sp);
                int n = (int) (t / sp);
                // For i=0 the cycle is 1100 ms, and the spark is drawn only while co is at most
                // 770.
                if (co > sp * 7 / 10) continue;
                // goc (0..63) va ban kinh (82..101%) doi moi chu ky
                int ang = (off
                        + (VaoKhu.bam(n, i + he.ticks) % 64)) & 63;
                int rPct = 820 + VaoKhu.bam(n + 11, i) % 200;
                int px = hx + VaoKhu.COS[ang] * bkx / 1024 * rPct / 1000;
                int py = hy + VaoKhu.SIN[ang] * bky / 1024 * rPct / 1000;
                // do dai canh tia tang roi giam trong phan hien
                int trong = sp * 7 / 20;
                // Worked example: trong=385, so sz is 1 at co=0, 3 at co=385, and back to 1 at
                // 770. The white center shows only near the middle.
                int sz = 1 + 2 * (trong - Math.abs(co - trong)) / trong;
                g.setColor(mauTia);
                // Each arm is 2*sz+1 dots long and one dot thick.
                g.fillRect(px - sz * dot, py, (2 * sz + 1) * dot, dot);
                g.fillRect(px, py - sz * dot, dot, (2 * sz + 1) * dot);
                if (sz >= 2) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(px - dot / 2, py - dot / 2, dot + 1, dot + 1);
                }
            }
            // The caller's color is restored after the sparks.
            g.setColor(mauCu);
        } catch (Throwable ignored) {
        }
    }
}
