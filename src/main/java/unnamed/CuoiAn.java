/*
 * Tests codes through NongTrai.xem, treating an exception as absent. kiem acts only while
 * TrangThai.LOI_CHO is set. Once SDA, SDB or code -100 is missing, it clears the flag and walks
 * NongTrai.dsVe. Null entries are removed and every DoiTuong entry gets dang set to 4.
 */
package unnamed;

import java.util.Vector;

public final class CuoiAn {

    private CuoiAn() {
    }

    static boolean co(int a) {
        try {
            return NongTrai.xem(a) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    // true khi hai ma khac nhau, ca hai va ma -100 deu co
    public static boolean cho(int nguon, int dich) {
        if (nguon == dich) {
            return false;
        }
        if (!co(nguon) || !co(dich)) {
            return false;
        }
        return co(-100);
    }

    public static void kiem() {
        if (!TrangThai.LOI_CHO) {
            return;
        }
        if (co(TrangThai.SDA) && co(TrangThai.SDB)
                && co(-100)) {
            return;
        }
        TrangThai.LOI_CHO = false;
        Vector v = NongTrai.dsVe;
        if (v == null) {
            return;
        }
        // Iterating from the end keeps removeElementAt from shifting entries that have not been
        // visited yet.
        for (int i = v.size() - 1; i >= 0; i--) {
            Object o = v.elementAt(i);
            if (o == null) {
                v.removeElementAt(i);
            } else if (o instanceof DoiTuong) {
                ((DoiTuong) o).dang = 4;
            }
        }
    }
}
