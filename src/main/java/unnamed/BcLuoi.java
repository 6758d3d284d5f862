/*
 * Recomputes a center line of the box grid from screen size and Hud box size. When the center
 * moves, every Sprite in the Vector is shifted by the difference. The new center is returned, so
 * the caller keeps it and passes it back as oldCenter next time. Any exception returns oldCenter
 * unchanged.
 */
package unnamed;

import java.util.Vector;

/**
 * Tính lại tâm lưới ô theo kích thước màn hình.
 */
public final class BcLuoi {

    private BcLuoi() {
    }

    /** Dịch toàn bộ ô theo tâm ngang mới. */
    public static int tamNgang(Vector boxes, int oldCenter) {
        try {
            // Example: width 240 and boxWidth 20 give 120 - 20 - 10 - 10 = 80. An old
            // center of 70 moves every box 10 to the right.
            int newCenter = main.GameCore.width
                    / 2 - Hud.boxWidth - Hud.boxWidth
                    / 2 - 10;
            if (newCenter != oldCenter
                    && boxes != null) {
                for (int i = 0; i < boxes.size(); i++) {
                    ((Sprite) boxes.elementAt(i)).x += newCenter - oldCenter;
                }
            }
            return newCenter;
        } catch (Throwable t) {
            return oldCenter;
        }
    }

    /** Dịch toàn bộ ô theo tâm dọc mới. */
    public static int tamDoc(Vector boxes, int oldCenter) {
        try {
            // Example: height 320 and boxHeight 30 give 160 - 30 - 12 = 118.
            int newCenter = main.GameCore.height / 2
                    - Hud.boxHeight - 12;
            if (newCenter != oldCenter
                    && boxes != null) {
                for (int i = 0; i < boxes.size(); i++) {
                    ((Sprite) boxes.elementAt(i)).y += newCenter - oldCenter;
                }
            }
            return newCenter;
        } catch (Throwable t) {
            return oldCenter;
        }
    }
}
