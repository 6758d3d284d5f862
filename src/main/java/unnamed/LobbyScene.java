/*
 * The lobby: a grid of game cells over Labels.items, drawn with the lobby's icon sheet. SanhGame
 * adds the server's extra games (fish table, Tài Xỉu) after the host's own, draws their cells and
 * runs them when chosen. Arrows move, fire (or a tap) chooses, the right soft key goes back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCore;

public class LobbyScene extends Scene {
    static final int COLS = 3, CELL = 64, ICON = 40;
    private static TileSet icons;

    private final Scene back;
    int chon;

    LobbyScene(Scene back) {
        this.back = back;
        if (icons == null) {
            Image im = null;
            try {
                im = H2.createImage("/sanh.png");
            } catch (Throwable e) {
            }
            icons = new TileSet(im, ICON, ICON);
        }
    }

    /** Runs cell i from the map: the server's extra games through SanhGame, else the host's own. */
    void mo(int i) {
        GameCore.scene = back;
        if (SanhGame.chon(0, i)) return;
        if (i == 0) EndScene.mo();
        if (i == 1) GameBoard.mo();
        if (i == 2) GameScreen.mo();
        if (i == 3) GameCore.scene = new FriendScene(back);
    }

    public void keyPressed(int key) {
        int n = SanhGame.soO();
        int d = huong(key);
        if (d == 2) chon = (chon + n - 1) % n;
        else if (d == 3) chon = (chon + 1) % n;
        else if (d == 0) chon = Math.max(0, chon - COLS);
        else if (d == 1) chon = Math.min(n - 1, chon + COLS);
        else if (d == 4 || key == -6) mo(chon);
        else if (key == -7) GameCore.scene = back;
    }

    public void pointerPressed(int x, int y) {
        int i = (y - 30) / CELL * COLS + (x - left()) / CELL;
        if (y >= 30 && x >= left() && x < left() + COLS * CELL && i < SanhGame.soO()) {
            chon = i;
            mo(i);
        } else {
            GameCore.scene = back;
        }
    }

    private static int left() {
        return (GameCore.width - COLS * CELL) / 2;
    }

    public void paint(Graphics g) {
        SanhGame.chuanBi();
        int w = GameCore.width;
        H2.setClip(g, 0, 0, w, GameCore.height);
        g.setColor(0x203820);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        GameCore.fontTitle.drawString(g, "Khu vui ch\u01a1i", w / 2, 6, 2);
        int n = SanhGame.soO();
        if (chon >= n) chon = 0;
        for (int i = 0; i < n; i++) {
            int cx = left() + (i % COLS) * CELL + CELL / 2, cy = 30 + (i / COLS) * CELL + ICON / 2 + 4;
            SanhGame.veO(icons, i, cx, cy, 0, Graphics.HCENTER | Graphics.VCENTER, g);
            if (i == chon) SanhGame.veChon(g, null, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            String t = Labels.items[i];
            if (t != null) GameCore.smallFont.drawString(g, t, cx, cy + ICON / 2 + 2, 2);
        }
    }
}
