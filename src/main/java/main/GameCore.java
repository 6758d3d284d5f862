/*
 * The game core: the canvas, the current scene, the key pad and the shared screen state, and the
 * loop that runs the game. start() shows the canvas and starts the loop thread, which connects to
 * the server, logs in and then runs one logic tick at a time: received packets, the scene, the
 * hooks, then a paced repaint (TocDo). A logic error goes to TocDo.loiVong and the loop goes on.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ChatManager;
import unnamed.H2;
import unnamed.Connection;
import unnamed.DauTruong;
import unnamed.GameFont;
import unnamed.HdTrangTri;
import unnamed.KbHook;
import unnamed.Metrics;
import unnamed.PadLayout;
import unnamed.Scene;
import unnamed.SceneState;
import unnamed.TocDo;

public class GameCore implements Runnable {
    public static GameCanvas canvas;
    public static Scene scene;
    public static PadLayout pad = new PadLayout();
    /** The chat, null when there is none. */
    public static ChatManager chatBox;
    public static int width, height, gameHeight;
    public static int frame;
    public static int cooldown;
    public static int mode;
    public static int pointerX, pointerY, releaseX, releaseY;
    public static boolean pressPending, releasePending, pointerDown, pointerConsumed;
    public static boolean running, ready;
    public static boolean keyboardOff;
    public static Object menu, dialog, popup;
    public static Object shop, inventory, quest;
    /** A modal overlay over the scene, null when none. */
    public static Object overlay;
    /** The popup the scene shows, null when none. */
    public static Object activePopup;
    public static GameFont smallFont, fontTitle;
    public static Metrics metrics = new Metrics();

    private static volatile boolean alive;
    private static long popupUntil;

    /** Shows the canvas and starts the loop thread. */
    public static void start(GameMidlet m) {
        smallFont = new GameFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
        fontTitle = new GameFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
        chatBox = ChatManager.instance();
        scene = SceneState.current();
        canvas = new GameCanvas();
        Display.getDisplay(m).setCurrent(canvas);
        canvas.relayout();
        alive = true;
        new Thread(new GameCore()).start();
    }

    public static void stop() {
        alive = false;
        Connection.instance().dangXuat();
    }

    /** A setting: the system property, else the MIDlet's attribute, else the default. */
    public static String setting(String property, String attribute, String dflt) {
        String v = System.getProperty(property);
        if (v == null && GameMidlet.midlet != null) v = GameMidlet.midlet.getAppProperty(attribute);
        return v == null || v.length() == 0 ? dflt : v;
    }

    public void run() {
        running = ready = true;
        long retry = 0;
        while (alive) {
            long t0 = System.currentTimeMillis();
            try {
                // After a logic error the scene is resynced and the loop is healthy again.
                if (!running) running = ready = true;
                Connection net = Connection.instance();
                if (!net.isOpen() && t0 >= retry) {
                    retry = t0 + 3000;
                    net.dangNhap(setting("game.server", "Game-Server", "localhost:5555"),
                            setting("game.name", "Game-Name", "Khach"));
                }
                frame++;
                if (cooldown > 0) cooldown--;
                if (popup != null && t0 > popupUntil) popup = null;
                net.dispatch();
                if (scene != null) scene.update();
                KbHook.tick(pad);
                KbHook.sync();
                DauTruong.capNhat();
                HdTrangTri.capNhat();
                TocDo.ve(canvas);
            } catch (Throwable e) {
                TocDo.loiVong(e);
            }
            long left = TocDo.khung() - (System.currentTimeMillis() - t0);
            try {
                TocDo.ngu(left > 0 ? left : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The chat icon shows once the player is logged in. */
    public static boolean hasIcon() {
        return GameMidlet.player != null;
    }

    /** The last pointer position lies in the box. */
    public static boolean hit(int x, int y, int w, int h) {
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /** Redraws the current scene's world. */
    public static void drawWorld(Graphics g) {
        Scene s = scene;
        if (s != null) s.drawWorld(g);
    }

    /** Shows a message box for a few seconds; a tap closes it. */
    public static void popUp(String text) {
        popup = text;
        popupUntil = System.currentTimeMillis() + 4000;
    }

    static void paint(Graphics g) {
        Scene s = scene;
        if (s != null) s.paint(g);
        if (popup instanceof String) {
            H2.translate(g, -H2.getTranslateX(g), -H2.getTranslateY(g));
            H2.setClip(g, 0, 0, width, height);
            String t = (String) popup;
            int w = width - 20, h = smallFont.getHeight() * 3 + 8;
            int y = (gameHeight - h) / 2;
            g.setColor(0x202840);
            H2.fillRoundRect(g, 10, y, w, h, 10, 10);
            g.setColor(0xFFE080);
            H2.drawRoundRect(g, 10, y, w, h, 10, 10);
            smallFont.drawWrapped(g, t, 16, y + 4, w - 12);
        }
    }
}
