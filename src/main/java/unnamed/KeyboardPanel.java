/*
 * The options panel: a row per entry of Labels.menus {value 0, value 1, title}, whether it is
 * shown (shown), its value (flags), and the highlighted row (selected). The features fill their
 * rows when it opens (TocDo.caiDat: row 4 game speed, and DoHoa row 3 graphics) and take
 * left/right on their rows (TocDo.doi); another row flips its value. enabled is whether the
 * on-screen key pad shows; flags[4] mirrors it while the pad is switched.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

public class KeyboardPanel extends Scene {
    private static final KeyboardPanel INSTANCE = new KeyboardPanel();

    /** The on-screen key pad is shown. */
    public static boolean enabled;

    int[] flags = new int[5];
    boolean[] shown = new boolean[5];
    int selected;
    private Scene back;

    static KeyboardPanel getInstance() {
        return INSTANCE;
    }

    /** Opens the panel over a scene; returns it to be shown. */
    Scene mo(Scene back) {
        this.back = back;
        TocDo.caiDat(this);
        selected = -1;
        buoc(1);
        return this;
    }

    private boolean hien(int r) {
        return shown[r] && Labels.menus[r] != null;
    }

    /** Moves the highlight to the next shown row in direction d. */
    private void buoc(int d) {
        for (int i = 0, r = selected; i < flags.length; i++) {
            r = (r + d + flags.length) % flags.length;
            if (hien(r)) {
                selected = r;
                return;
            }
        }
    }

    /** Left (-1) or right (+1) on the highlighted row. */
    void doi(int d) {
        if (selected < 0 || TocDo.doi(this, d)) return;
        flags[selected] ^= 1;
    }

    public void keyPressed(int key) {
        int d = huong(key);
        if (d == 0) buoc(-1);
        else if (d == 1) buoc(1);
        else if (d == 2) doi(-1);
        else if (d >= 3) doi(1);
        else if (key == -7 || key == -6) GameCore.scene = back;
    }

    public void pointerPressed(int x, int y) {
        int r = (y - 30) / rowHeight();
        int row = -1;
        for (int i = 0, k = 0; i < flags.length; i++)
            if (hien(i) && k++ == r) row = i;
        if (y < 30 || row < 0) {
            GameCore.scene = back;
            return;
        }
        selected = row;
        doi(x < GameCore.width / 2 ? -1 : 1);
    }

    private static int rowHeight() {
        return GameCore.smallFont.getHeight() + 12;
    }

    public void paint(Graphics g) {
        int w = GameCore.width, rh = rowHeight();
        H2.setClip(g, 0, 0, w, GameCore.height);
        g.setColor(0x183048);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        GameCore.fontTitle.drawString(g, "T\u00f9y ch\u1ecdn", w / 2, 6, 2);
        for (int i = 0, k = 0; i < flags.length; i++) {
            if (!hien(i)) continue;
            int y = 30 + k++ * rh;
            String[] m = Labels.menus[i];
            g.setColor(i == selected ? 0x4070A0 : 0x284058);
            H2.fillRect(g, 4, y, w - 8, rh - 2);
            GameCore.smallFont.drawString(g, m[2], 10, y + 5, 0);
            GameCore.smallFont.drawString(g, "< " + m[flags[i] == 0 ? 0 : 1] + " >", w - 10, y + 5, 1);
        }
    }
}
