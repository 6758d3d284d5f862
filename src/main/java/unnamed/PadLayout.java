/*
 * The on-screen key pad: a grid of cells under the game area, each with the key code it sends
 * (row-major, 0 = none). Cell 2 never sends a key; it opens chat.
 */
package unnamed;

public class PadLayout {
    static final byte[] KEYS = {0, -1, 0, -3, -5, -4, 0, -2, 0};

    byte[] keys = KEYS;
    int x, y, width, height;
    int cellWidth, cellHeight, columns = 3;
    /** The cell held, -1 none. */
    int activeCell = -1;
    /** The native keyboard replaces the pad. */
    boolean keyboardMode;
    boolean hidden;
    /** The chat cell was tapped; chat opens on the next poll. */
    boolean chatReady;

    /** Lays the grid out in the box given. */
    public void layout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        cellWidth = width / columns;
        cellHeight = height / (keys.length / columns);
    }
}
