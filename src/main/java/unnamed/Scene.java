/*
 * Base of every screen the game canvas shows: the map, the loading screen, the TP list and the
 * mini-game tables. The core calls update each tick, paint each frame and hands on keys and taps.
 * The chat/call icons and the unread badge are shared by all scenes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene {
    static Image iconChat, iconCall, badgeIcon;
    static int badge;

    /**
     * The direction or action of a key: up 0, down 1, left 2, right 3, fire 4, else -1 (the pad's
     * codes -1..-5 and the number keys 2, 8, 4, 6, 5).
     */
    static int huong(int key) {
        switch (key) {
        case -1: case '2': return 0;
        case -2: case '8': return 1;
        case -3: case '4': return 2;
        case -4: case '6': return 3;
        case -5: case '5': return 4;
        default: return -1;
        }
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    /** Draws the scene's world without what lies over it (HUD, popups, overlays). */
    public void drawWorld(Graphics g) {
        paint(g);
    }

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    /** A tap the key pad, banners and buttons did not take. */
    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    /** Runs a scene command; (4, -1) opens the unread messages. */
    void press(int cmd, int arg) {
    }
}
