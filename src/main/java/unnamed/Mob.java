/*
 * A creature on the map (ducks, pets...): its kind, position in map units and whether it is alive.
 * Drawn as a plain body facing left for the kind VitBoi.LOAI_VIT_TRAI, right otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Mob {
    short kind;
    boolean active = true;
    int x, y;

    Mob(short kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    /** Draws the mob with its feet at (x, y) map units; kind 108 faces left. */
    void paint(Graphics g) {
        int s = Display2.scale, px = x * s, py = y * s;
        boolean right = kind != VitBoi.LOAI_VIT_TRAI;
        g.setColor(kind == VitBoi.LOAI_CON ? 0xF0E060 : 0xF8F8F0);
        H2.fillArc(g, px - 8 * s, py - 10 * s, 16 * s, 10 * s, 0, 360);
        int hx = right ? px + 3 * s : px - 9 * s;
        H2.fillArc(g, hx, py - 16 * s, 6 * s, 7 * s, 0, 360);
        g.setColor(0xF0A020);
        H2.fillRect(g, right ? hx + 6 * s : hx - 3 * s, py - 13 * s, 3 * s, 2 * s);
    }
}
