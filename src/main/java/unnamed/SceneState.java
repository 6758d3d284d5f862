/*
 * The loading screen shown while connecting and logging in: a title and a status line.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

public class SceneState extends Scene {
    private static final SceneState LOADING = new SceneState();

    /** Status line, e.g. "Đang kết nối...". */
    public static String status = "\u0110ang k\u1ebft n\u1ed1i...";

    /** The loading scene (never the map scene). */
    public static Scene current() {
        return LOADING;
    }

    public void paint(Graphics g) {
        g.setColor(0x103050);
        H2.fillRect(g, 0, 0, GameCore.width, GameCore.height);
        GameCore.fontTitle.drawString(g, status, GameCore.width / 2, GameCore.height / 2 - 8, 2);
    }
}
