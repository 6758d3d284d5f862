/*
 * Base of the scenes that lay out on the game area: the map and the tables. current is the one
 * shown; relayout recomputes its view after a size or pad change.
 */
package unnamed;

import main.GameCore;

public class GameConstants extends Scene {
    static final int NO_TURN = -1;
    static GameConstants current;
    static int nameHeight = 14;
    static int viewWidth, viewHeight;

    void relayout() {
        viewWidth = GameCore.width;
        viewHeight = GameCore.gameHeight;
        nameHeight = GameCore.smallFont.getHeight() + 2;
    }
}
