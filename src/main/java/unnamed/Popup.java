/*
 * A small message box centred at x, above y: one line of text per entry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

class Popup {
    String[] lines;
    int x, y;

    Popup(String[] lines, int x, int y) {
        this.lines = lines;
        this.x = x;
        this.y = y;
    }

    void paint(Graphics g) {
        GameFont f = GameCore.smallFont;
        int w = lines.length == 1 ? f.measure(lines[0]) + 20 : 80 * Display2.scale, h = lines.length * f.getHeight() + 6;
        g.setColor(0x202840);
        H2.fillRoundRect(g, x - w / 2, y - h, w, h, 8, 8);
        for (int i = 0; i < lines.length; i++) f.drawString(g, lines[i], x, y - h + 3 + i * f.getHeight(), 2);
    }
}
