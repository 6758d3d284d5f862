/*
 * The game's full-screen canvas, sized and touched in the host's coordinates (H2: half the device
 * pixels on a large screen with /h2.cfg). It paints the core's scene and hands keys and taps on: a tap
 * goes to the key pad first, then to the scene.
 * relayout splits the screen into the game area and the key pad under it when the pad is on (not
 * on the arena map, whose HUD takes the bottom).
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.H2;
import unnamed.KbHook;
import unnamed.KeyboardPanel;
import unnamed.MapState;
import unnamed.NutPhong;
import unnamed.Scene;

public class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    /** Recomputes the game area and the pad from KeyboardPanel.enabled and the arena map. */
    public void relayout() {
        GameCore.width = H2.getWidth(this);
        GameCore.height = H2.getHeight(this);
        int padH = KeyboardPanel.enabled && !MapState.arena() ? Math.min(GameCore.height / 3, 150) : 0;
        GameCore.gameHeight = GameCore.height - padH;
        GameCore.pad.layout(0, GameCore.gameHeight, GameCore.width, padH);
        NutPhong.xepLai();
    }

    protected void sizeChanged(int w, int h) {
        relayout();
    }

    protected void paint(Graphics g) {
        if (GameCore.width != H2.getWidth(this) || GameCore.height != H2.getHeight(this)) relayout();
        GameCore.paint(g);
    }

    public void keyPressed(int key) {
        GameCore.popup = null;
        Scene s = GameCore.scene;
        if (s != null) s.keyPressed(key);
    }

    public void keyReleased(int key) {
        Scene s = GameCore.scene;
        if (s != null) s.keyReleased(key);
    }

    protected void pointerPressed(int x, int y) {
        if (KbHook.ngon2(x, true)) return;
        x = H2.d(x);
        y = H2.d(y);
        GameCore.pointerX = x;
        GameCore.pointerY = y;
        GameCore.pressPending = GameCore.pointerDown = true;
        KbHook.press();
        if (!GameCore.pressPending) return;
        if (GameCore.popup != null) {
            GameCore.popup = null;
            return;
        }
        Scene s = GameCore.scene;
        if (s != null) s.pointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        if (KbHook.ngon2(x, true)) return;
        GameCore.pointerX = H2.d(x);
        GameCore.pointerY = H2.d(y);
        KbHook.drag();
        Scene s = GameCore.scene;
        if (s != null) s.pointerDragged(GameCore.pointerX, GameCore.pointerY);
    }

    protected void pointerReleased(int x, int y) {
        if (KbHook.ngon2(x, false)) return;
        GameCore.releaseX = H2.d(x);
        GameCore.releaseY = H2.d(y);
        GameCore.releasePending = true;
        KbHook.release();
    }
}
