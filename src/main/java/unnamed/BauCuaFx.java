/*
 * Ends a bầu cua round and provides two drawing helpers. ketThuc reads one int per entry of last
 * from the packet and passes the values read to the Hud. It then floats the new value over each of
 * the first five actors whose value changed. bongTren redraws the world and the overlay while either screen
 * flag is on. kep moves the open popup's x so that its half-width stays between 0 and
 * GameCore.width.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Màn kết thúc lượt bầu cua và điều chỉnh vẽ chung.
 */
public final class BauCuaFx {
    private BauCuaFx() {
    }

    /**
     * Đọc điểm mới từ gói tin, cập nhật Hud, rồi hiện điểm mới trên từng nhân
     * vật có điểm thay đổi (tối đa 5).
     */
    public static void ketThuc(Hud h, int[] last, Packet msg) {
        // points stays null if any readInt fails. The Hud is then updated with last, and no text
        // is shown.
        int[] points = null;
        try {
            DataInputStream ds = msg.reader();
            int[] parsed = new int[last.length];
            for (int i = 0; i < last.length; i++) {
                parsed[i] = ds.readInt();
            }
            points = parsed;
        } catch (Throwable ignored) {
            points = null;
        }
        h.update(points != null ? points : last);
        if (points == null) {
            return;
        }
        try {
            int n = GameScreen.actors.size();
            // count is capped by both the actor count and 5, so points[i], last[i] and
            // elementAt(i) stay in range.
            int count = last.length;
            if (count > n) {
                count = n;
            }
            if (count > 5) {
                count = 5;
            }
            for (int i = 0; i < count; i++) {
                Actor a = (Actor) GameScreen.actors.elementAt(i);
                // Null actors and actors with id -1 get no floating text.
                if (a != null && a.id != -1) {
                    if (points[i] != last[i]) {
                        String amount = String.valueOf(points[i]);
                        GameScreen.showText(a.id, amount);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Vẽ lớp phủ khi đang bật. */
    public static void bongTren(Graphics g) {
        try {
            if (GameScreen.showHud || GameScreen.showOverlay) {
                main.GameCore.drawWorld(g);
                GameScreen.drawOverlay(g);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Giữ thông báo đang mở nằm trọn trong bề ngang màn hình. */
    public static void kep(Popup n) {
        try {
            if (GameScreen.openPopup == null
                    || main.GameCore.activePopup != GameScreen.openPopup) {
                return;
            }
            // kep only acts when the popup it is given is both GameScreen's open popup and the
            // core's active popup. It uses GameCore.width as the horizontal limit.
            int max = main.GameCore.width;
            int half = 0;
            // A single-line popup is measured as its text width plus 20. Any other popup is
            // assumed to be 80·scale wide, and every popup is at least 30·scale wide.
            if (n.lines != null && n.lines.length == 1) {
                half = main.GameCore.smallFont.measure(n.lines[0]) + 20;
            } else {
                half = 80 * Display2.scale;
            }
            if (half < 30 * Display2.scale) {
                half = 30 * Display2.scale;
            }
            // Example: a text width of 100 gives 120, so half is 63. If 126 reaches max, the popup
            // cannot fit, and its x is left as it is.
            half = half / 2 + 3;
            if (half * 2 >= max) {
                return;
            }
            // The left edge is clamped first, and the right edge clamp then wins when both apply.
            if (n.x - half < 0) {
                n.x = half;
            }
            if (n.x + half > max) {
                n.x = max - half;
            }
        } catch (Throwable ignored) {
        }
    }
}
