/*
 * The money line at the bottom right of the map: the player's xu and lượng. dirty asks for it to
 * be rebuilt from the player's money.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;
import main.GameMidlet;

public final class StatusBar {
    static boolean dirty = true;
    static String text = "";

    private StatusBar() {
    }

    static void ve(Graphics g) {
        Actor me = GameMidlet.player;
        if (me == null) return;
        if (dirty) {
            text = me.money[0] + " xu  " + me.money[2] + " l\u01b0\u1ee3ng";
            dirty = false;
        }
        GameCore.smallFont.drawString(g, text, GameCore.width - 4, GameCore.gameHeight - 16, 1);
    }
}
