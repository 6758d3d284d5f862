/*
 * Moves a few decorative mob kinds on every draw call. Kind 107 sways up to 5 pixels. Kinds 106
 * and 108 walk 13 pixels out, pause, turn and walk back on a 12-second cycle, with mob.kind
 * swapped between them to set the facing. Each mob's first call records its start x and original
 * kind. Each walker writes its latest position to one of eight slots, so a right-facing walker can
 * find a left-facing partner on the same row and draw rising glyphs between them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class VitBoi {

    static final int LOAI_VIT = 106;
    static final int LOAI_CON = 107;
    static final int LOAI_VIT_TRAI = 108;

    static final int T_VIT = 12000;
    static final int T_CON = 7000;
    static final int XA = 13;
    static final int RONG = 22;

    private VitBoi() {
    }

    // Per mob: start x, original kind, slot index
    private static final Hashtable states = new Hashtable();
    /**
     * A mob's slot is the table size at its creation masked to 0..7, so mobs created later reuse
     * earlier slots.
     */
    private static final int SLOTS = 8;
    private static final int[] xs = new int[SLOTS];
    private static final int[] ys = new int[SLOTS];
    private static final int[] dirs = new int[SLOTS];
    private static final long[] times = new long[SLOTS];

    /**
     * Maps a cycle fraction 0..999 to an offset in thousandths: it eases out to 1000 by 320, holds
     * until 520, eases back by 840, then rests at 0. hop[0] is set during the return.
     */
    private static int arcCurve(int frac, boolean[] hop) {
        hop[0] = frac >= 520 && frac < 840;
        if (frac < 320) return easeInOut(frac * 1000L / 320);
        else if (frac < 520) return 1000;
        else if (frac < 840) return 1000 - easeInOut((frac - 520) * 1000L / 320);
        return 0;
    }

    /**
     * Quadratic ease in and out over 0..1000; for example, 250 gives 125 and 750 gives 875.
     */
    private static int easeInOut(long w) {
        if (w < 500) return (int) (2 * w * w / 1000);
        long r = 1000 - w;
        return (int) (1000 - 2 * r * r / 1000);
    }

    public static void buoc(Mob mob, Graphics g) {
        try {
            short kind = mob.kind;
            if (!mob.active || (kind != LOAI_VIT && kind != LOAI_CON && kind != LOAI_VIT_TRAI))
                return;
            ItemTemplate tpl = Registry.find(kind);
            if (tpl == null) return;
            int code = tpl.code;
            if (code != 1300 && code != 1301 && code != 1306) return;

            // The original kind is saved here because mob.kind is overwritten below; the table is
            // emptied once it passes 48 entries, after putting each mob back at its start x and
            // original kind, so that live ones record those again.
            int[] st = (int[]) states.get(mob);
            if (st == null) {
                if (states.size() > 48) {
                    for (Enumeration e = states.keys(); e.hasMoreElements();) {
                        Mob m = (Mob) e.nextElement();
                        int[] o = (int[]) states.get(m);
                        m.x = o[0];
                        m.kind = (short) o[1];
                    }
                    states.clear();
                }
                st = new int[]{mob.x, kind, states.size() & (SLOTS - 1)};
                states.put(mob, st);
            }
            long now = System.currentTimeMillis();

            if (st[1] == LOAI_CON) {
                // The x-based term staggers mobs, and osc goes from 0 to 1000 and back every 7
                // seconds.
                int p = (int) ((now + st[0] * 37L) % T_CON) * 1000 / T_CON;
                int osc = p < 500 ? easeInOut(p * 2L) : (1000 - easeInOut((p - 500) * 2L));
                mob.x = st[0] + 5 * osc / 1000;
                return;
            }

            boolean right = st[1] != LOAI_VIT_TRAI;
            // The start x, counted in blocks of 216, picks a half-period shift, so alternate
            // blocks move out of step.
            long phase = (st[0] / 216 & 1) * (T_VIT / 2);
            int period = T_VIT;
            int frac = (int) ((now + phase) % period) * 1000 / period;
            boolean[] hop = new boolean[1];
            int w = arcCurve(frac, hop);
            int x = st[0] + (right ? 1 : -1) * (w * XA / 1000);
            mob.x = x;
            // right XOR hop flips the facing while the mob walks back.
            mob.kind = (short) ((right ^ hop[0]) ? LOAI_VIT : LOAI_VIT_TRAI);

            int slot = st[2];
            xs[slot] = x;
            ys[slot] = mob.y;
            dirs[slot] = right ? 1 : -1;
            times[slot] = now;

            // A right-facing mob meeting a recently seen left-facing one on the same row shows hearts
            if (!right || frac < 300 || frac >= 540) return;
            for (int j = 0; j < SLOTS; j++) {
                if (j == slot || dirs[j] != -1) continue;
                if (now - times[j] > 400L) continue;
                if (ys[j] != mob.y) continue;
                int gap = xs[j] - x;
                if (gap < RONG - 4 || gap > RONG + 6) continue;
                // The time passed counts ms since fraction 300, which is 3600 ms into the cycle,
                // so the glyphs start at 0.
                drawGlyph(g, x + (RONG + gap) / 2, mob.y, (int) ((now + phase) % period) - 3600);
                return;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Each entry is one row of the glyph; bit 0x40 is column 0, and lower bits lie further right.
     */
    private static final int[] GLYPH = {0x36, 0x7F, 0x7F, 0x3E, 0x1C, 0x08};

    private static void drawGlyph(Graphics g, int cx, int baseY, int time) {
        int s = Display2.scale < 1 ? 1 : Display2.scale;
        // Draws two copies, the second starting 700 ms later. Each rises 13 units over 1400 ms,
        // repeats, and changes colour in the last 350 ms of each rise.
        for (int b = 0; b < 2; b++) {
            int m = time - b * 700;
            if (m < 0) continue;
            int y = (baseY - 4 - 13 * (m % 1400) / 1400) * s;
            int x0 = (cx - 3 + (b == 0 ? -2 : 3)) * s;
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 7; col++) {
                    if ((GLYPH[row] & (0x40 >> col)) == 0) continue;
                    boolean highlight = (row == 1 && col == 1) || (row == 0 && col == 1);
                    g.setColor(highlight ? 0xFFD0E0 : (m % 1400 > 1050 ? 0xFF8FB0 : 0xFF3B6B));
                    g.fillRect(x0 + col * s, y + row * s, s, s);
                }
            }
        }
    }
}
