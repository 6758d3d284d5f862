/*
 * Draws a registered frame for the friends screen, pushed down by khe(), which is five units times
 * Display2.scale. sau moves the caller's y down by khe(). cham ignores the caller's y and
 * builds it from the actor's head and body slots and its level. If that throws, cham draws at the
 * caller's position with no shift.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vẽ khung cho màn bạn bè, lệch xuống một khoảng khe().
 */
public final class BanBeVe {

    private BanBeVe() {
    }

    /** Khoảng cách 5 đơn vị theo tỉ lệ màn hình. */
    static int khe() {
        return 5 * Display2.scale;
    }

    public static void sau(Graphics g, int x, int y, int w, int h) {
        int drawY = y;
        try {
            // khe() is inside the try, so a failure while reading the scale leaves drawY equal to
            // y and the frame is still drawn.
            drawY = y + khe();
        } catch (Throwable ignored) {
        }
        FrameRegistry.draw(g, x, drawY, w, h);
    }

    /** Vẽ khung ngay dưới phần thông tin của nhân vật; lỗi thì vẽ ở vị trí gốc. */
    public static void cham(Graphics g, int x, int y, int w, int h, Actor actor) {
        try {
            int gs = Display2.scale;
            // Example with scale 1 and both slots at -1: y is 60 + 6 + levelOffset + 5. A set head
            // slot adds 12, which is 6·scale doubled by the shift, and a set body slot adds
            // 14·scale. The width is reduced by 15·scale and by half the difference between
            // viewWidth and viewHeight.
            FrameRegistry.draw(g, x,
                    60 + 6 * gs + ((actor.headSlot != -1 ? 6 * gs : 0) << 1) + (gs - 1) * 30
                            + main.GameCore.metrics.levelOffset(actor.level)
                            + (actor.bodySlot != -1 ? 14 * gs : 0) + khe(),
                    w - 15 * gs - GameConstants.viewWidth / 2 + GameConstants.viewHeight / 2, h);
        } catch (Throwable t) {
            try {
                FrameRegistry.draw(g, x, y, w, h);
            } catch (Throwable ignored) {
            }
        }
    }
}
