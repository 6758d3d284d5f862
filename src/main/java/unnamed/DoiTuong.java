/*
 * A farm object (a plot, the house...) by its code, at (x, y) in map units; dang is its state
 * (0 empty, 1 sown, 2 growing, 3 ripe, 4 to be refreshed).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

class DoiTuong {
    static final int[] MAU = {0x8A6A3A, 0x6A8A3A, 0x4AA040, 0xE0C040, 0x808080};

    final int code;
    int x, y;
    int dang;

    DoiTuong(int code, int x, int y, int dang) {
        this.code = code;
        this.x = x;
        this.y = y;
        this.dang = dang;
    }

    /** A plot of 32 x 24 units with its bottom centre at (x, y); the house (code -100) is taller. */
    void paint(Graphics g) {
        int s = Display2.scale, h = code == -100 ? 40 : 24;
        g.setColor(code == -100 ? 0xB04030 : MAU[dang < 0 || dang > 4 ? 0 : dang]);
        H2.fillRect(g, (x - 16) * s, (y - h) * s, 32 * s, h * s);
    }
}
