/*
 * Extends a menu whose labels live in Labels.items with up to two game entries chosen by the low
 * bits of mo, then draws those cells and handles their selection. chuanBi saves the first entries
 * once and appends one label per set bit. It records in kinds which bit each appended cell stands
 * for. veO and chon map a cell past baseCount into kinds, so they follow the latest chuanBi call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SanhGame {
    /**
     * Bit 0 enables kind 0 and bit 1 enables kind 1; chuanBi ignores higher bits.
     */
    public static int mo;
    static final int S_SANH = 49;
    static final int C_BAN_CA = 47;
    static final int C_TAI_XIU = 48;

    private static String[] names;
    /**
     * Starts at -1, which no computed key (0 to 7) matches, so the first chuanBi call always
     * rebuilds.
     */
    private static int lastKey = -1;
    private static int baseCount = 4;
    private static int[] kinds = new int[0];
    private static final Image[] images = new Image[2];
    private static final String[] kindNames = {
            "", ""
    };
    private static final String banCaName = "";
    private static final String taiXiuName = "";

    private SanhGame() {
    }

    /** Rebuilds the menu item list: the original entries followed by one entry per enabled game in mo. */
    public static void chuanBi() {
        try {
            if (names == null) {
                if (Labels.items == null || Labels.items.length < 4) return;
                int n = Labels.items.length > 5 ? 5 : Labels.items.length;
                names = new String[n];
                System.arraycopy(Labels.items, 0, names, 0, n);
            }
            boolean partners = false;
            int key = (mo & 0x3) | (partners ? 4 : 0);
            // Skips the rebuild only when the key matches and Labels.items still has the expected
            // length, so a replaced list is rebuilt.
            if (key == lastKey && Labels.items != null
                    && Labels.items.length == (baseCount + kinds.length)) {
                return;
            }
            // Counts the set low bits; mo = 2 gives extras 1 and newKinds {1}, so cell 4 shows
            // kindNames[1].
            int extras = ((mo & 1) != 0 ? 1 : 0) + ((mo & 2) != 0 ? 1 : 0);
            int base = partners ? 5 : 4;
            String[] newNames = new String[base + extras];
            // Copies from the saved names rather than from Labels.items, so repeated rebuilds
            // never stack entries.
            System.arraycopy(names, 0, newNames, 0, base);
            int[] newKinds = new int[extras];
            int at = 0;
            for (int k = 0; k < 2; k++) {
                if ((mo & (1 << k)) != 0) {
                    newKinds[at] = k;
                    newNames[base + at] = kindNames[k];
                    at++;
                }
            }
            kinds = newKinds;
            baseCount = base;
            Labels.items = newNames;
            lastKey = key;
        } catch (Throwable ex) {
        }
    }

    /**
     * Falls back to 4 cells when no list exists.
     */
    public static int soO() {
        return Labels.items == null ? 4 : Labels.items.length;
    }

    /**
     * A failed decode leaves the slot null, so the next call tries again.
     */
    private static Image loadImage(int k) {
        if (images[k] == null) {
            try {
                String s = k == 0 ? "" : "";
                byte[] b = new byte[s.length()];
                for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
                images[k] = Image.createImage(b, 0, b.length);
            } catch (Throwable ex) {
            }
        }
        return images[k];
    }

    public static void veO(TileSet icons, int cell, int x, int y, int transform, int anchor,
                           Graphics g) {
        try {
            // Cells below baseCount are the original entries from the tile set; later cells index
            // kinds.
            if (cell < baseCount) {
                icons.drawTile(cell, x, y, transform, anchor, g);
                return;
            }
            int k = cell - baseCount;
            if (k >= kinds.length) return;
            Image img = loadImage(kinds[k]);
            if (img != null) {
                g.drawImage(img, x, y, anchor);
            }
        } catch (Throwable ex) {
        }
    }

    public static void veChon(Graphics g, Image img, int cx, int cy, int anchor) {
        try {
            if (img != null) {
                g.drawImage(img, cx, cy, anchor);
            }
            // Half-width 23 gives a 46-pixel square centred on (cx, cy), drawn as nested dark,
            // light, light and dark rectangles.
            int r = 23;
            g.setColor(0x402000);
            g.drawRect(cx - r - 1, cy - r - 1, 2 * r + 2, 2 * r + 2);
            g.setColor(0xFFE040);
            g.drawRect(cx - r, cy - r, 2 * r, 2 * r);
            g.drawRect(cx - r + 1, cy - r + 1, 2 * r - 2, 2 * r - 2);
            g.setColor(0x402000);
            g.drawRect(cx - r + 2, cy - r + 2, 2 * r - 4, 2 * r - 4);
        } catch (Throwable ex) {
        }
    }

    public static boolean chon(int maxWselect, int cell) {
        try {
            // Returning false leaves the cell to the caller.
            if (maxWselect != 0 || cell < baseCount) return false;
            int k = cell - baseCount;
            if (k < kinds.length) {
                if (kinds[k] == 0) {
                    TuDong.gui(C_BAN_CA);
                } else {
                    TaiXiuGame.mo();
                }
            }
            // Any cell in the appended range counts as handled, even past the end of kinds.
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
