package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SanhGame {
    public static int mo;
    static final int S_SANH = 49;
    static final int C_BAN_CA = 47;
    static final int C_TAI_XIU = 48;

    private static String[] names;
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
            if (key == lastKey && Labels.items != null
                    && Labels.items.length == (baseCount + kinds.length)) {
                return;
            }
            int extras = ((mo & 1) != 0 ? 1 : 0) + ((mo & 2) != 0 ? 1 : 0);
            int base = partners ? 5 : 4;
            String[] names2 = new String[base + extras];
            System.arraycopy(names, 0, names2, 0, base);
            int[] kinds2 = new int[extras];
            int at = 0;
            for (int k = 0; k < 2; k++) {
                if ((mo & (1 << k)) != 0) {
                    kinds2[at] = k;
                    names2[base + at] = kindNames[k];
                    at++;
                }
            }
            kinds = kinds2;
            baseCount = base;
            Labels.items = names2;
            lastKey = key;
        } catch (Throwable ex) {
        }
    }

    public static int soO() {
        return Labels.items == null ? 4 : Labels.items.length;
    }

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

    public static void veO(TileSet scharset, int light, int x, int y, int w, int h,
                           Graphics g) {
        try {
            if (light < baseCount) {
                scharset.drawTile(light, x, y, w, h, g);
                return;
            }
            int k = light - baseCount;
            if (k >= kinds.length) return;
            Image img = loadImage(kinds[k]);
            if (img != null) {
                g.drawImage(img, x, y, h);
            }
        } catch (Throwable ex) {
        }
    }

    public static void veChon(Graphics g, Image emS, int cmx, int cmy, int c) {
        try {
            if (emS != null) {
                g.drawImage(emS, cmx, cmy, c);
            }
            int r = 23;
            g.setColor(0x402000);
            g.drawRect(cmx - r - 1, cmy - r - 1, 2 * r + 2, 2 * r + 2);
            g.setColor(0xFFE040);
            g.drawRect(cmx - r, cmy - r, 2 * r, 2 * r);
            g.drawRect(cmx - r + 1, cmy - r + 1, 2 * r - 2, 2 * r - 2);
            g.setColor(0x402000);
            g.drawRect(cmx - r + 2, cmy - r + 2, 2 * r - 4, 2 * r - 4);
        } catch (Throwable ex) {
        }
    }

    public static boolean chon(int maxWselect, int cselect) {
        try {
            if (maxWselect != 0 || cselect < baseCount) return false;
            int k = cselect - baseCount;
            if (k < kinds.length) {
                if (kinds[k] == 0) {
                    TuDong.gui(C_BAN_CA);
                } else {
                    TaiXiuGame.mo();
                }
            }
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
