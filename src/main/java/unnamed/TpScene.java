/*
 * The TP list: the places of GameMidlet's TP tables (as TpMo leaves them, unlocked ones only),
 * group by group. Up/down choose, left/right change group, fire goes there (GOTO to the place's
 * map), a tap on a row goes there too.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameCore;
import main.GameMidlet;

/**
 * Each instance registers itself as instance when built, and every exit (a soft key, a tap below
 * the rows, or a finished trip) hands the screen back to the scene it was given.
 */
public class TpScene extends Scene {
    static TpScene instance;

    int group;
    /** 1-based entry of the group. */
    int item = 1;
    private Scene back;

    TpScene(Scene back) {
        this.back = back;
        instance = this;
    }

    /**
     * Clamps the choice to the current table: entry 0 of each group is its title, so items run
     * 1..length-1; e.g. a group of 4 names allows items 1..3, and a stale item 5 falls back to 1.
     */
    void refresh() {
        String[][] names = GameMidlet.tpNames[0];
        if (group >= names.length) group = 0;
        if (item < 1 || item >= names[group].length) item = 1;
    }

    public void keyPressed(int key) {
        String[][] names = GameMidlet.tpNames[0];
        // The last selectable entry; up from item 1 wraps here and down from n wraps to 1.
        int n = names[group].length - 1;
        int d = huong(key);
        if (d == 0) item = item <= 1 ? n : item - 1;
        else if (d == 1) item = item >= n ? 1 : item + 1;
        else if (d == 2) { group = (group + names.length - 1) % names.length; item = 1; }
        else if (d == 3) { group = (group + 1) % names.length; item = 1; }
        else if (d == 4) di();
        else if (key == -7 || key == -6) GameCore.scene = back;
    }

    public void pointerPressed(int x, int y) {
        // Rows start at y 30 and are rowHeight tall; with a 12 px font rows are 30 px, so y 75
        // gives (75 - 30) / 30 + 1 = row 2.
        int row = (y - 30) / rowHeight() + 1;
        if (y < 30) {
            // The title strip acts as the left/right keys: the left half goes to the previous
            // group, the right half to the next.
            keyPressed(x < GameCore.width / 2 ? -3 : -4);
        } else if (row < GameMidlet.tpNames[0][group].length) {
            item = row;
            di();
        } else {
            GameCore.scene = back;
        }
    }

    /** Goes to the chosen place. */
    void di() {
        try {
            Packet p = new Packet(Connection.GOTO);
            // Codes lack the title entry, so item i maps to code i - 1; a failed send is only
            // printed and the scene still closes.
            p.writer().writeShort(GameMidlet.tpCodes[0][group][item - 1]);
            Connection.instance().send(p);
        } catch (Throwable e) {
            System.out.println("[tp] " + e);
        }
        GameCore.scene = back;
    }

    private static int rowHeight() {
        return GameCore.smallFont.getHeight() * 2 + 6;
    }

    public void paint(Graphics g) {
        refresh();
        int w = GameCore.width;
        H2.setClip(g, 0, 0, w, GameCore.height);
        g.setColor(0x183048);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        String[][] names = GameMidlet.tpNames[0];
        GameCore.fontTitle.drawString(g, "< " + names[group][0] + " >", w / 2, 6, 2);
        int rh = rowHeight();
        // Starts at 1 to skip the title; the second line of each row comes from tpTexts at i - 1.
        for (int i = 1; i < names[group].length; i++) {
            int y = 30 + (i - 1) * rh;
            g.setColor(i == item ? 0x4070A0 : 0x284058);
            H2.fillRect(g, 4, y, w - 8, rh - 2);
            GameCore.smallFont.drawString(g, names[group][i], 10, y + 2, 0);
            GameCore.smallFont.drawString(g, GameMidlet.tpTexts[0][group][i - 1], 10, y + 2 + rh / 2 - 2, 0);
        }
    }
}
