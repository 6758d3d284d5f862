/*
 * A text style over a MIDP font and colour, in the host's coordinates (H2). drawString takes the
 * top of the text and an alignment: 0 left, 1 right, 2 centre.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameFont {
    final Font font;
    final int color;

    public GameFont(int style, int size, int color) {
        this.font = H2.getFont(Font.FACE_SYSTEM, style, size);
        this.color = color;
    }

    public void drawString(Graphics g, String s, int x, int y, int align) {
        if (s == null) return;
        g.setFont(font);
        g.setColor(color);
        int anchor = align == 1 ? Graphics.RIGHT : align == 2 ? Graphics.HCENTER : Graphics.LEFT;
        H2.drawString(g, s, x, y, anchor | Graphics.TOP);
    }

    public int measure(String s) {
        return s == null ? 0 : H2.stringWidth(font, s);
    }

    public int getHeight() {
        return H2.getHeight(font);
    }

    /** Draws s broken into lines of at most w pixels, from the top (x, y); returns the height. */
    public int drawWrapped(Graphics g, String s, int x, int y, int w) {
        int top = y;
        while (s.length() > 0) {
            int n = s.length();
            while (n > 1 && measure(s.substring(0, n)) > w) {
                int sp = s.lastIndexOf(' ', n - 1);
                n = sp > 0 ? sp : n - 1;
            }
            drawString(g, s.substring(0, n), x, y, 0);
            y += getHeight();
            s = s.substring(n).trim();
        }
        return y - top;
    }
}
