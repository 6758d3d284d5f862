/*
 * A bầu cua betting box: which face it stands for and its top-left corner (px).
 */
package unnamed;

class Sprite {
    final int face;
    int x, y;

    Sprite(int face, int x, int y) {
        this.face = face;
        this.x = x;
        this.y = y;
    }
}
