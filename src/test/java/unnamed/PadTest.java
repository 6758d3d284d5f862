/*
 * These tests exercise the touch pad drawn below the game area and chat from the map. The pad
 * helper enters map 1, forces the pad on with MapState.banPhim(true) and puts the player at
 * 200,200; the tests that use it turn the pad off again at the end because the game is shared by
 * every test in the class. Touch points are computed from the PadLayout cell size, with the grid
 * starting at p.y, and movement is judged by sampling the player's position before and after a
 * sleep in walk. The command helper fires the open chat box's commands by reflection, as a
 * device's command button would.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import main.GameCore;
import main.GameMidlet;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The on-screen key pad and the chat from the map. */
public class PadTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    /** Puts the player mid-map with the pad shown, and returns it. */
    static PadLayout pad() throws Exception {
        Game.map(1);
        MapState.banPhim(true);
        Game.me().setPosition(200, 200);
        return GameCore.pad;
    }

    /**
     * Returns {dx, dy} over ms milliseconds of real time; since the distance depends on timing,
     * the tests check only signs and zeros.
     */
    static int[] walk(int ms) throws Exception {
        int x = Game.me().x, y = Game.me().y;
        Thread.sleep(ms);
        return new int[] {Game.me().x - x, Game.me().y - y};
    }

    /** Press a direction cell: walk; slide onto another: turn; lift: stop. */
    @Test
    public void padWalksTurnsAndStops() throws Exception {
        PadLayout p = pad();
        // The pad fills the screen from the bottom of the game area to the bottom of the screen.
        assertEquals(GameCore.gameHeight, p.y);
        assertEquals(GameCore.height, p.y + p.height);
        int cw = p.cellWidth, ch = p.cellHeight;
        // Column 2 of row 1 gives activeCell 5, which matches numbering of three cells per row: 1
        // * 3 + 2.
        Game.pointer("pointerPressed", 2 * cw + cw / 2, p.y + ch + ch / 2);    // right
        assertEquals(5, p.activeCell);
        assertTrue(walk(300)[0] > 0);
        // Dragging to column 1 of row 0 replaces the held key rather than adding one: dy turns
        // negative and dx must be exactly 0.
        Game.pointer("pointerDragged", cw + cw / 2, p.y + ch / 2);               // up
        int[] d = walk(300);
        assertTrue(d[1] < 0);
        assertEquals(0, d[0]);
        Game.pointer("pointerReleased", cw + cw / 2, p.y + ch / 2);
        // The pause lets the release take effect before the zero-movement sample is taken.
        Thread.sleep(100);
        d = walk(300);
        assertEquals(0, d[0]);
        assertEquals(0, d[1]);
        MapState.banPhim(false);
    }

    /** DiCheo: a touch in the corner of a cell next to a perpendicular one holds both keys. */
    @Test
    public void cornerTouchWalksDiagonally() throws Exception {
        PadLayout p = pad();
        int cw = p.cellWidth, ch = p.cellHeight;
        // A point 2 px inside the top-left corner of the right cell borders the cell above; vung
        // keeps the cell in its low byte and phim2 yields -1 as the second key to hold.
        int v = DiCheo.vung(p, 2 * cw + 2, p.y + ch + 2);                        // right cell, top-left corner
        assertEquals(5, v & 0xFF);
        assertEquals(-1, DiCheo.phim2(p, v));
        // At the middle of the cell vung returns the bare cell number 5, with no bits above the
        // low byte, so only one key is held.
        assertEquals(5, DiCheo.vung(p, 2 * cw + cw / 2, p.y + ch + ch / 2));    // middle: one key
        Game.pointer("pointerPressed", 2 * cw + 2, p.y + ch + 2);
        int[] d = walk(300);
        // With both keys held the player moves right and up at once.
        assertTrue(d[0] > 0 && d[1] < 0);
        Game.pointer("pointerReleased", 2 * cw + 2, p.y + ch + 2);
        MapState.banPhim(false);
    }

    /** NutPhong + NhapChat: the chat button opens the TextBox; "Gửi" sends, the server echoes it. */
    @Test
    public void chatFromTheMapShowsAsBubble() throws Exception {
        Game.map(0);
        GameCore.popup = null;
        int[] px = Game.frame();
        // Frame pixels are row-major over the 240 px width, so the pixel at 25,25 is px[25 * 240 +
        // 25].
        assertEquals("chat icon", 0x40A0F0, px[25 * 240 + 25]);
        Game.pointer("pointerPressed", 25, 25);
        Game.pointer("pointerReleased", 25, 25);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            return Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof TextBox; } }));
        TextBox tb = (TextBox) Display.getDisplay(GameMidlet.midlet).getCurrent();
        assertEquals("Chat", tb.getTitle());
        tb.setString("ch\u00e0o c\u1ea3 nh\u00e0");
        // Sending must produce the server's echo as the player's bubble and leave ChatManager.open
        // false.
        command("ok", tb);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            return Game.me().bubble != null && "ch\u00e0o c\u1ea3 nh\u00e0".equals(Game.me().bubble.text); } }));
        assertFalse(ChatManager.open);

        NutPhong.chat();
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            return Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof TextBox; } }));
        tb = (TextBox) Display.getDisplay(GameMidlet.midlet).getCurrent();
        tb.setString("th\u00f4i");
        // Cancelling must close the box and clear pad.chatReady; the sleep gives a sent line time
        // to arrive, and the server must not have heard it.
        command("huy", tb);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return !ChatManager.open && !GameCore.pad.chatReady; } }));
        Thread.sleep(200);
        assertFalse(GameServer.heard("CHAT " + Game.me().id + ": th\u00f4i"));
        MapState.banPhim(false);
    }

    /** A tap on the unread badge shows the lines others said. */
    @Test
    public void badgeOpensUnreadLines() throws Exception {
        Game.map(0);
        Game.server.command("chat 500 ch\u00e0o b\u1ea1n");
        // A line from actor 500 raises the unread badge to 1; a frame is drawn before tapping so
        // that the badge has been painted.
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Scene.badge == 1; } }));
        Game.frame();
        Game.pointer("pointerPressed", 220, 20);
        assertEquals("Lan: ch\u00e0o b\u1ea1n", GameCore.popup);
        // The tap shows the unread line as a popup and resets the badge to 0.
        assertEquals(0, Scene.badge);
    }

    /** Runs one of the open chat box's commands the way the device does. */
    static void command(String name, TextBox tb) throws Exception {
        // NhapChat keeps the open box in the private static field mo and its commands in instance
        // fields named as the commands; a wrong name fails with NoSuchFieldException.
        Field f = NhapChat.class.getDeclaredField("mo");
        f.setAccessible(true);
        NhapChat box = (NhapChat) f.get(null);
        Field c = NhapChat.class.getDeclaredField(name);
        c.setAccessible(true);
        box.commandAction((Command) c.get(box), tb);
    }
}
