/*
 * Mounts (beasts an actor rides). An actor rides while its mount id is non-zero; ve draws a beast
 * as a plain four-legged shape with its feet at (x * scale, y * scale).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ThuMuot {
    private ThuMuot() {
    }

    /** The mount the actor rides (its id), or null when it rides none. */
    static Object thuCuoi(Actor a) {
        return a == null || a.mount == 0 ? null : new Integer(a.mount);
    }

    static void ve(Graphics g, short mobId, int x, int y, int kind, int dir, int scale) {
        int s = scale <= 0 ? 1 : scale;
        int px = x * s, py = y * s, w = 30 * s, h = 14 * s;
        g.setColor(0x804020 + ((mobId * 0x1F3D + kind * 0x3301) & 0x3F3F3F));
        g.fillRoundRect(px - w / 2, py - h - 6 * s, w, h, 6 * s, 6 * s);
        for (int i = 0; i < 4; i++) g.fillRect(px - w / 2 + 2 * s + i * (w - 6 * s) / 3, py - 6 * s, 2 * s, 6 * s);
        int hx = dir == Direction.RIGHT ? px + w / 2 - 2 * s : px - w / 2 - 8 * s;
        g.fillRect(hx, py - h - 12 * s, 10 * s, 10 * s);
    }
}
