/*
 * Draws a registered frame for the friends screen, pushed right by khe(), which is five units times
 * Display2.scale. sau moves the caller's x right by khe(). cham ignores the caller's x and
 * builds it from the actor's head and body slots and its level. If that throws, cham draws at the
 * caller's position with no shift.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vẽ khung cho màn bạn bè, lệch sang phải một khoảng khe().
 */
public final class BanBeVe {

    private BanBeVe() {
    }

    /** Khoảng cách 5 đơn vị theo tỉ lệ màn hình. */
    static int khe() {
        return 5 * Display2.scale;
    }

    public static void sau(Graphics g, int idx, int x, int y, int anchor) {
        int drawX = x;
        try {
            // khe() is inside the try, so a failure while reading the scale leaves drawX equal to
            // x and the frame is still drawn.
            drawX = x + khe();
        } catch (Throwable ignored) {
        }
        FrameRegistry.draw(g, idx, drawX, y, anchor);
    }

    /** Vẽ khung ngay dưới phần thông tin của nhân vật; lỗi thì vẽ ở vị trí gốc. */
    public static void cham(Graphics g, int idx, int x, int y, int anchor, Actor actor) {
        try {
            int gs = Display2.scale;
            // Example with scale 1 and both slots at -1: x is 60 + 6 + levelOffset + 5. A set head
            // slot adds 12, which is 6·scale doubled by the shift, and a set body slot adds
            // 14·scale. y is reduced by 15·scale and by half the difference between
            // viewWidth and viewHeight.
            FrameRegistry.draw(g, idx,
                    60 + 6 * gs + ((actor.headSlot != -1 ? 6 * gs : 0) << 1) + (gs - 1) * 30
                            + main.GameCore.metrics.levelOffset(actor.level)
                            + (actor.bodySlot != -1 ? 14 * gs : 0) + khe(),
                    y - 15 * gs - GameConstants.viewWidth / 2 + GameConstants.viewHeight / 2, anchor);
        } catch (Throwable t) {
            try {
                FrameRegistry.draw(g, idx, x, y, anchor);
            } catch (Throwable ignored) {
            }
        }
    }
}
