package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import main.GameCore;
import main.GameMidlet;

import org.microemu.app.Headless;

import server.GameServer;

/** Test helper: the server stand-in and the real MIDlet in MicroEmulator's headless mode. */
final class Game {
    static GameServer server;

    /** Starts both once per test JVM, on a device of w x h, and waits for the map scene. */
    static void start(int w, int h) throws Exception {
        if (server != null) return;
        server = GameServer.start(0);
        System.setProperty("game.server", "127.0.0.1:" + server.port());
        Headless.main(new String[] {"--resizableDevice", "" + w, "" + h, "--appclassloader", "system",
                "main.GameMidlet"});
        until(new Check() { public boolean ok() throws Exception { return GameCore.scene instanceof MapState && Registry.mapId == 0; } });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to 10 s for the check to pass; false when it never did. */
    static boolean until(Check c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) return true;
            Thread.sleep(20);
        }
        return c.ok();
    }

    /** Waits for the map with this id to be entered. */
    static void map(final int id) throws Exception {
        final int entries = MapState.mapY;
        server.command("map " + id);
        until(new Check() { public boolean ok() throws Exception { return Registry.mapId == id && MapState.mapY != entries; } });
        Thread.sleep(200);
    }

    /** From map 0, opens a host game of the lobby (cell) and waits for its scene. */
    static Scene lobby(int cell, final Class scene) throws Exception {
        map(0);
        GameCore.popup = null;
        new LobbyScene(MapState.current()).mo(cell);
        until(new Check() { public boolean ok() { return scene.isInstance(GameCore.scene); } });
        return GameCore.scene;
    }

    /** Runs r in turn with the device's paints and waits for it; fails with what r throws. */
    static void serially(final Runnable r) throws Exception {
        final boolean[] done = new boolean[1];
        final Throwable[] err = new Throwable[1];
        Display.getDisplay(GameMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    err[0] = e;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notify();
                    }
                }
            }
        });
        synchronized (done) {
            while (!done[0]) done.wait(5000);
        }
        if (err[0] != null) throw new AssertionError(err[0]);
    }

    /** Paints the current scene off screen, in turn with the device's paints; returns its pixels. */
    static int[] frame() throws Exception {
        final int w = GameCore.canvas.getWidth(), h = GameCore.canvas.getHeight();
        final Image im = Image.createImage(w, h);
        serially(new Runnable() { public void run() { GameCore.scene.paint(im.getGraphics()); } });
        return pixels(im);
    }

    /** The image's pixels, without alpha. */
    static int[] pixels(Image im) {
        int w = im.getWidth(), h = im.getHeight();
        int[] px = new int[w * h];
        im.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    static int count(int[] px, int rgb) {
        int n = 0;
        for (int i = 0; i < px.length; i++) if (px[i] == rgb) n++;
        return n;
    }

    /** Calls the canvas's pointerPressed, pointerDragged or pointerReleased, as the device does. */
    static void pointer(String event, int x, int y) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(event, int.class, int.class);
        m.setAccessible(true);
        m.invoke(GameCore.canvas, x, y);
    }

    static Actor me() {
        return GameMidlet.player;
    }

    private Game() {
    }
}
