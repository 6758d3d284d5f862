/*
 * Text measures of the screens: the room a level number takes beside an actor's info.
 */
package unnamed;

import main.GameCore;

public class Metrics {
    /** Width of the level text ("Lv" and the digits). */
    public int levelOffset(int level) {
        return GameCore.smallFont.measure("Lv" + level);
    }
}
