/*
 * Clamps a live actor's x and y into a box built from EndScene.bounds and EndScene.cols.
 * Null or dead actors, missing bounds and non-positive cols leave the actor unchanged.
 */
package unnamed;

public final class ChuongBo {

    private ChuongBo() {}

    public static void kep(Actor a) {
        try {
            if (a == null || EndScene.bounds == null || EndScene.cols <= 0) {
                return;
            }
            if (a.removed) {
                return;
            }
            int x0 = EndScene.bounds.x + 12;
            // For example, bounds.x 0 and cols 10 give x from 12 to 248, while y always spans
            // bounds.y+12 to bounds.y+80 whatever the grid size.
            int x1 = EndScene.bounds.x + 8 + EndScene.cols * 24;
            int y0 = EndScene.bounds.y + 12;
            int y1 = EndScene.bounds.y + 80;
            if (a.x < x0) {
                a.x = x0;
            } else if (a.x > x1) {
                a.x = x1;
            }
            if (a.y < y0) {
                a.y = y0;
            } else if (a.y > y1) {
                a.y = y1;
            }
        } catch (Throwable t) {
            // diem bao ve: phep chan giu vat khong duoc bao gio lam rot game
        }
    }
}
