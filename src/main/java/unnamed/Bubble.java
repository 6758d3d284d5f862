/*
 * A chat bubble over an actor: the text, shown for a few seconds at the point set each frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Bubble {
    static final long SHOW_MS = 5000;
    private static GameFont font;

    final String text;
    final long start = System.currentTimeMillis();
    int x, y;

    Bubble(String text) {
        this.text = text;
    }

    boolean expired() {
        return System.currentTimeMillis() - start > SHOW_MS;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the bubble with its bottom centre at (x, y). */
    void paint(Graphics g) {
        if (font == null) font = new GameFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0x202020);
        GameFont f = font;
        int w = f.measure(text) + 8, h = f.getHeight() + 4;
        int bx = x - w / 2, by = y - h - 4;
        g.setColor(0xFFFFFF);
        H2.fillRoundRect(g, bx, by, w, h, 6, 6);
        g.setColor(0x404040);
        H2.drawRoundRect(g, bx, by, w, h, 6, 6);
        f.drawString(g, text, x, by + 2, 2);
    }
}
