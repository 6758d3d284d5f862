/*
 * A point: walk targets, pen origins and taps.
 */
package unnamed;

public class Rect {
    int x, y;
}
