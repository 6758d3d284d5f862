/*
 * The bầu cua table's score line: each seat's points, and the size of the betting boxes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

class Hud {
    static int boxWidth = 56, boxHeight = 40;

    int[] values = new int[0];

    void update(int[] points) {
        values = points;
    }

    /** The points under each seat, seats spread along the top. */
    void paint(Graphics g) {
        int w = GameCore.width / Math.max(1, values.length);
        for (int i = 0; i < values.length; i++)
            GameCore.smallFont.drawString(g, String.valueOf(values[i]), w * i + w / 2, GameScreen.SEAT_Y + 4, 2);
    }
}
