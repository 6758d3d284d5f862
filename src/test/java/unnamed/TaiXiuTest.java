/*
 * These tests play the Tài Xỉu table, TaiXiuGame, against the server's rounds, which the console
 * command tx stage moves on one stage at a time. The static g always holds the table being tested:
 * waitTable assigns it inside its polling check, and the helpers and anonymous checks read it.
 * After each test close shuts any open table, so every test opens a fresh one with open or through
 * the lobby. Taps aim at the centre of the {x, y, w, h} rectangles that layout computes, so layout
 * must run after the first snapshot arrives and before any tap.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.GameCore;
import main.GameMidlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The Tài Xỉu table against the server's rounds. */
public class TaiXiuTest {
    static TaiXiuGame g;

    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    @After
    public void close() {
        // The null check is needed because a test may already have closed the table, as the exit
        // test does.
        if (TaiXiuGame.inst != null) TaiXiuGame.inst.dong();
    }

    /** Opens the table with TaiXiuGame.mo() and waits for the first snapshot and the players. */
    static TaiXiuGame open() throws Exception {
        Game.map(0);
        TaiXiuGame.mo();
        return waitTable();
    }

    static TaiXiuGame waitTable() throws Exception {
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            // g is assigned inside the check, so it points to the newest instance once the first
            // snapshot has arrived and three players are seated.
            return (g = TaiXiuGame.inst) != null && g.hasData && g.playerIds.length == 3; } }));
        // The tap rectangles are valid only after this call.
        g.layout();
        return g;
    }

    /** Ends stages with "tx stage" until a new round is open for bets. */
    static void newRound() throws Exception {
        // Each pass sends one stage command and waits until either the stage or the round number
        // moves; the loop ends when the round number has changed, and the new round must be at
        // stage 0.
        final int p = g.phien;
        while (g.phien == p) {
            final int s = g.giaiDoan;
            Game.server.command("tx stage");
            assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return g.phien != p || g.giaiDoan != s; } }));
        }
        assertEquals(0, g.giaiDoan);
    }

    static void tap(int[] r) {
        // Taps the rectangle's centre: for {10, 20, 40, 30} that is 30,35.
        g.pointerPressed(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    static void paint() {
        // Paints into an offscreen 240x320 image; the tests use this to advance the drawn state,
        // such as xuHien and soBong, without the real screen.
        g.paint(Image.createImage(240, 320).getGraphics());
    }

    /** The lobby's Tài Xỉu cell opens the table: the countdown runs and the players sit. */
    @Test
    public void lobbyOpensTheTableWithCountdownAndPlayers() throws Exception {
        Game.map(0);
        Game.server.command("119 49 3");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return SanhGame.mo == 3; } }));
        MapState m = MapState.current();
        m.moMenu();
        int i = 0;
        while (!((MenuItem) m.menu.elementAt(i)).label.equals("Khu vui ch\u01a1i")) i++;
        m.chonMenu(i);
        Game.frame();
        ((LobbyScene) GameCore.scene).mo(5);
        waitTable();
        assertTrue(GameServer.heard("TX open " + Game.me().id));
        // The opening player sits in seat 0 and the table counts three people.
        assertEquals(Game.me().id, g.playerIds[0]);
        assertEquals(3, g.tongNguoi);
        newRound();
        final int t = g.timeLeft;
        // A new round starts with 18 to 20 seconds left and must tick down one second at a time.
        assertTrue(t >= 18 && t <= 20);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return g.timeLeft == t - 1; } }));
    }

    /** Door, currency and chips chosen by taps; the bet shows in the next snapshot. */
    @Test
    public void betShowsInTheNextSnapshot() throws Exception {
        open();
        newRound();
        final long luong = g.luong;
        tap(g.rectSmall);
        tap(g.rTien);
        tap(g.rChip[0]);
        tap(g.rChip[0]);
        // Two taps on chip 0 make a pending bet of 2 after the small door and the currency were
        // chosen.
        assertEquals(2, g.pendingBet);
        tap(g.rectBet);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return g.myDoor == 1; } }));
        // The bet only counts once the next snapshot shows it: door 1, currency 1 and amount 2,
        // with 2 taken from luong.
        assertEquals(1, g.tienToi);
        assertEquals(2, g.myAmount);
        assertEquals(luong - 2, g.luong);
        assertTrue(g.tong[3] >= 2 && g.nXiu >= 1);
        assertEquals(1, g.playerDoors[0]);
    }

    /** Keys bet; the bowl shakes, the dice show, the winner is paid 1:1 and told; then a new round. */
    @Test
    public void resultShakesDiceAndPays() throws Exception {
        open();
        newRound();
        g.keyPressed('4');
        g.keyPressed('2');
        g.keyPressed('5');
        // The three key presses must place a bet on door 0.
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return g.myDoor == 0; } }));
        final long xu = g.xu, bet = g.myAmount;
        final int p = g.phien;
        paint();
        Game.server.command("tx stage");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return g.giaiDoan == 1; } }));
        int sum = g.dice[0] + g.dice[1] + g.dice[2];
        assertTrue(g.timeLeft >= 6);
        assertEquals(sum, g.cau[g.cau.length - 1]);
        // A sum of 11 or more pays door 0 twice the stake, since the stake was already taken when
        // betting: a bet of 5 with sum 12 adds 10; otherwise xu stays the same.
        assertEquals(xu + (sum >= 11 ? 2 * bet : 0), g.xu);
        paint();
        // While the bowl shakes, the shown balance xuHien keeps the old value; after LAC_MS it
        // must match xu.
        assertEquals("shaking: old balance", xu, g.xuHien);
        Thread.sleep(TaiXiuGame.LAC_MS);
        paint();
        assertEquals(g.xu, g.xuHien);
        // The toast names the finished round and the dice sum.
        assertTrue(g.toast.startsWith("Phi\u00ean #" + p + ": " + sum));
        newRound();
        // A new round clears the player's door to -1.
        assertEquals(-1, g.myDoor);
    }

    /** GoChu's TextBox sends the line; the server's echo shows as a bubble over the player. */
    @Test
    public void chatShowsAsBubble() throws Exception {
        open();
        tap(g.rChat);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            return Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof TextBox; } }));
        TextBox tb = (TextBox) Display.getDisplay(GameMidlet.midlet).getCurrent();
        tb.setString("xin ch\u00e0o");
        Field ok = GoChu.class.getDeclaredField("ok");
        ok.setAccessible(true);
        // GoChu keeps its send command in the private field ok, so reflection fires it as the
        // device would; the display must then return to the table.
        g.chatBox.commandAction((Command) ok.get(g.chatBox), tb);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Display.getDisplay(GameMidlet.midlet).getCurrent() == g; } }));
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            // Six bubble slots are scanned; the line must sit in a slot whose id is the player's
            // own.
            for (int i = 0; i < 6; i++) if ("xin ch\u00e0o".equals(g.bubbleTexts[i])) return g.bubbleIds[i] == Game.me().id;
            return false;
        } }));
        paint();
        // soBong is counted while painting, so the paint above is needed before it is checked.
        assertEquals("over the player, not a toast", 1, g.soBong);
    }

    /** The exit button closes the table back to the map; it opens again. */
    @Test
    public void closeReturnsToTheMapAndReopens() throws Exception {
        TaiXiuGame first = open();
        tap(g.rThoat);
        // inst is cleared at once on exit, before the display and the scene switch back.
        assertNull(TaiXiuGame.inst);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            return Display.getDisplay(GameMidlet.midlet).getCurrent() == GameCore.canvas; } }));
        assertTrue(GameCore.scene == MapState.current());
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return GameServer.heard("TX close " + Game.me().id); } }));
        // Reopening must build a new table instead of reusing the closed one.
        assertNotSame(first, open());
    }
}
