/*
 * A point or box: walk targets, pen origins and tap boxes.
 */
package unnamed;

public class Rect {
    int x, y, w, h;
}
