/*
 * Facing values. RIGHT draws as is; LEFT and MIRRORED both mean "facing mirrored", the
 * drawRegion transform Sprite.TRANS_MIRROR.
 */
package unnamed;

public final class Direction {
    static final int RIGHT = 0;
    static final int MIRRORED = 2;
    static final int LEFT = MIRRORED;

    private Direction() {
    }
}
