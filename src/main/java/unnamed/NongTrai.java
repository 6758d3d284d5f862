/*
 * The farm's state: the grid of cell codes (cho: 80 free, 95 coop) with its columns (soCot) and
 * cell size (coO, map units), the drawn list (dsVe: the animals and the objects), the coop sprites
 * (chuong), the tool in hand (mon: 24 the hand, which picks animals), the last tap (box, world px)
 * and the animal picked (conChon).
 */
package unnamed;

import java.util.Vector;

final class NongTrai {
    static int mon = 24;
    static Rect box = new Rect();
    static Vector dsVe = new Vector();
    static Actor conChon;
    static int[] cho;
    static int soCot;
    static int coO = 40;
    static Vector chuong = new Vector();

    private NongTrai() {
    }

    /** Sorts the sprites by posY (their drawing order). */
    static void xep(Vector v) {
        for (int i = 1; i < v.size(); i++)
            for (int j = i; j > 0 && ((Display2) v.elementAt(j - 1)).posY > ((Display2) v.elementAt(j)).posY; j--) {
                Object t = v.elementAt(j);
                v.setElementAt(v.elementAt(j - 1), j);
                v.setElementAt(t, j - 1);
            }
    }

    /** The cell under a point (world px), -1 outside the grid. */
    static int oTai(int x, int y) {
        int c = x / (coO * Display2.scale), r = y / (coO * Display2.scale);
        return x < 0 || y < 0 || c >= soCot || r * soCot + c >= cho.length ? -1 : r * soCot + c;
    }

    /** The object with this code, or null when it is gone. */
    static Object xem(int code) {
        for (int i = 0; i < dsVe.size(); i++) {
            Object d = dsVe.elementAt(i);
            if (d instanceof DoiTuong && ((DoiTuong) d).code == code) return d;
        }
        return null;
    }

    /** The object whose plot holds a point (world px), or null. */
    static DoiTuong tai(int x, int y) {
        int s = Display2.scale;
        for (int i = 0; i < dsVe.size(); i++) {
            Object o = dsVe.elementAt(i);
            if (!(o instanceof DoiTuong)) continue;
            DoiTuong d = (DoiTuong) o;
            if (x >= (d.x - 16) * s && x < (d.x + 16) * s && y >= (d.y - 24) * s && y < d.y * s) return d;
        }
        return null;
    }
}
