package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import main.GameCore;
import main.GameMidlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The fish table: the lobby's fish cell, shooting, kills, bets, auto fire, items, chat and exit. */
public class FishTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    @AfterClass
    public static void leave() {
        if (FishGame.inst != null) FishGame.inst.close(true);
    }

    /** The open table, opened from the lobby's fish cell when none is. */
    static FishGame table() throws Exception {
        if (FishGame.inst == null) {
            Game.map(0);
            // After entering map 0, the server is told to send this message, which must set
            // SanhGame.mo to 3; SanhGame.chuanBi and SanhGame.chon(0, 4) then lead to the table,
            // which exists once FishGame.inst is set.
            Game.server.command("119 49 3");
            assertTrue(Game.until(new Game.Check() { public boolean ok() { return SanhGame.mo == 3; } }));
            SanhGame.chuanBi();
            SanhGame.chon(0, 4);
            assertTrue(Game.until(new Game.Check() { public boolean ok() { return FishGame.inst != null; } }));
        }
        FishGame g = FishGame.inst;
        // An earlier test may leave auto fire on, and the table would then fire by itself;
        // toggling it off gives each test a table that fires only by hand.
        if (g.autoMode) g.toggleAuto();
        return g;
    }

    /** The least valuable living fish clear of the buttons and panels; waits for one. */
    static FishGame.Fish fish(final FishGame g) throws Exception {
        final FishGame.Fish[] r = new FishGame.Fish[1];
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            for (int i = g.fishes.size() - 1; i >= 0; i--) {
                FishGame.Fish f = (FishGame.Fish) g.fishes.elementAt(i);
                // The list is walked from its end to its start, and a fish replaces the current
                // pick only when its multiplier is strictly lower, so among equal multipliers the
                // one nearest the end wins.
                if (!f.dead && f.x > 30 && f.x < 190 && f.y > 80 && f.y < 220
                        && (r[0] == null || g.multiplierOf(f) < g.multiplierOf(r[0]))) r[0] = f;
            }
            return r[0] != null;
        } }));
        return r[0];
    }

    @Test
    public void fishCellOpensTheTableAndFishSwimIn() throws Exception {
        final FishGame g = table();
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return Display.getDisplay(GameMidlet.midlet).getCurrent() == g; } }));
        assertTrue(g.present[g.mySeat]);
        // The seat after mine, counted modulo four, must be taken too; for example, with mySeat 3
        // that is seat 0.
        assertTrue(g.present[(g.mySeat + 1) % 4]);
        // The bet at betIndex must not exceed the balance.
        assertTrue(g.bets[g.betIndex] <= g.balance);
        final FishGame.Fish f = fish(g);
        // f.type indexes mult, so it must be below mult's length.
        assertTrue(f.type < g.mult.length);
        final int x = f.x, y = f.y;
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return f.x != x || f.y != y; } }));
    }

    @Test
    public void touchAndKeysAimAndFire() throws Exception {
        final FishGame g = table();
        g.pointerPressed(20, 120);
        assertTrue(g.myAngle < 270);
        // The angle is converted with toTable before matching, and the trailing space stops a
        // shorter angle from matching a longer number, so 12 does not match 123.
        final String shot = "fish shot " + g.mySeat + " " + g.toTable(g.myAngle) + " ";
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return GameServer.heard(shot); } }));
        g.pointerReleased(20, 120);
        final int a = g.myAngle;
        g.keyPressed(Canvas.KEY_NUM6);
        // Holding KEY_NUM6 keeps turning the cannon; the angle must rise by more than 20 before
        // the key is released.
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return g.myAngle > a + 20; } }));
        g.keyReleased(Canvas.KEY_NUM6);
        g.keyPressed(Canvas.KEY_NUM5);
        // KEY_NUM5 fires at the new angle, so the expected shot text is built from the angle after
        // the turn.
        final String shot2 = "fish shot " + g.mySeat + " " + g.toTable(g.myAngle) + " ";
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return GameServer.heard(shot2); } }));
        g.keyReleased(Canvas.KEY_NUM5);
        // Releasing KEY_NUM5 must end firing.
        assertFalse(g.firing);
    }

    @Test
    public void hitsKillFishAndPay() throws Exception {
        final FishGame g = table();
        final long before = g.lastKillAt;
        // Each poll aims at the cheapest fish and holds the press for 150 ms; the loop ends once
        // lastKillAt moves, within the 10 s of Game.until, and a fish() that throws counts as a
        // failed poll.
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            try {
                FishGame.Fish f = fish(g);
                g.pointerPressed(f.x, f.y);
                Thread.sleep(150);
            } catch (Exception e) { return false; }
            return g.lastKillAt != before;
        } }));
        g.pointerReleased(0, 0);
        assertTrue(GameServer.heard("fish die "));
        boolean paid = false;
        // A kill's payout shows as an fx whose text begins with +.
        for (int i = 0; i < g.fx.size(); i++) {
            String t = ((FishGame.Fx) g.fx.elementAt(i)).text;
            if (t != null && t.startsWith("+")) paid = true;
        }
        assertTrue(paid);
    }

    /** A toast wider than the screen leaves the rest of the HUD drawn; my cannon follows my aim. */
    @Test
    public void wideToastKeepsTheHudAndTheCannonFollowsTheAim() throws Exception {
        final FishGame g = table();
        g.toast = "B\u1eadt b\u1eafn t\u1ef1 \u0111\u1ed9ng (ch\u1ea1m c\u00e1 \u0111\u1ec3 kh\u00f3a m\u1ee5c ti\u00eau)";
        g.toastUntil = g.now + 5000;
        int[] pv = g.pivot(g.mySeat);
        Thread.sleep(200);                      // the recoil of an earlier shot is over
        int[] angles = {270, 200};
        for (int i = 0; i < angles.length; i++) {
            g.myAngle = angles[i];
            // Setting shakeUntil to 0 stops any shake, so the cannon is drawn at its plain pivot.
            g.shakeUntil = 0;
            // cos and sin return values scaled by 4096, so multiplying by 18 / 4096 gives a point
            // 18 px along the barrel; a result of 4096 moves the full 18 px.
            int x = pv[0] + FishGame.cos(angles[i]) * 18 / 4096, y = pv[1] + FishGame.sin(angles[i]) * 18 / 4096;
            // The pixel at y * W + x must have the colour GUNCOL gives for my gun, which holds
            // only if the barrel is drawn along myAngle.
            assertEquals("gun at " + angles[i], FishGame.GUNCOL[g.gun[g.mySeat]], paint(g)[y * g.W + x]);
        }
    }

    /** Paints the table off screen in turn with the device's paints; returns its pixels. */
    static int[] paint(final FishGame g) throws Exception {
        final Image im = Image.createImage(g.W, g.H);
        // Running the paint through Game.serially keeps it from overlapping the device's own
        // paint.
        Game.serially(new Runnable() { public void run() { g.paint(im.getGraphics()); } });
        return Game.pixels(im);
    }

    @Test
    public void betAndCurrencyChange() throws Exception {
        final FishGame g = table();
        int[] plus = g.betBtn(true);
        g.pointerPressed(plus[0], plus[1]);
        // Pressing + raises betIndex from 0 to 1, which holds only if the table starts on bet 0.
        assertEquals(1, g.betIndex);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return GameServer.heard("fish bet 1: "); } }));
        // KEY_NUM0 switches the currency to 1 and resets betIndex to 0 with bets[0] at 1; pressing
        // it again returns to currency 0, where bets[0] is 10.
        g.keyPressed(Canvas.KEY_NUM0);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return g.myCur == 1; } }));
        assertEquals(0, g.betIndex);
        assertEquals(1, g.bets[0]);
        g.keyPressed(Canvas.KEY_NUM0);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return g.myCur == 0 && g.bets[0] == 10; } }));
    }

    @Test
    public void autoFireAndTapLock() throws Exception {
        final FishGame g = table();
        g.keyPressed(Canvas.KEY_STAR);
        assertTrue(g.autoMode);
        final int seq = g.bulletSeq;
        // Auto fire must fire more than two bullets by itself, counted by bulletSeq.
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return g.bulletSeq > seq + 2; } }));
        FishGame.Fish f = fish(g);
        // In auto mode a tap on a fish locks it as the target, and turning auto off clears the
        // lock.
        g.pointerPressed(f.x, f.y);
        assertSame(f, g.lockTarget);
        g.keyPressed(Canvas.KEY_STAR);
        assertFalse(g.autoMode);
        assertEquals(null, g.lockTarget);
    }

    @Test
    public void freezeItemStopsTheFish() throws Exception {
        final FishGame g = table();
        // Item buttons are pressed only after itemsOn is set.
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return g.itemsOn; } }));
        final int n = g.items[FishGame.K_BANG];
        int[] b = g.itemBtn(FishGame.K_BANG);
        g.pointerPressed(b[0], b[1]);
        // One freeze item must be used up, and frozenUntil must move past now.
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            return g.items[FishGame.K_BANG] == n - 1 && g.now < g.frozenUntil; } }));
        FishGame.Fish f = fish(g);
        int x = f.x, y = f.y;
        Thread.sleep(600);
        assertTrue(Math.abs(f.x - x) + Math.abs(f.y - y) <= 2);     // a slow frame may add a step
    }

    @Test
    public void chatShowsAsBubble() throws Exception {
        final FishGame g = table();
        int[] c = g.chatBtn();
        g.pointerPressed(c[0] + 5, c[1] + 5);
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            return Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof TextBox; } }));
        TextBox tb = (TextBox) Display.getDisplay(GameMidlet.midlet).getCurrent();
        tb.setString("c\u00e1 to qu\u00e1");
        // GoChu's ok command is private, so reflection reads it from the chat panel; passing it to
        // commandAction acts as if the user confirmed the text box.
        Field ok = GoChu.class.getDeclaredField("ok");
        ok.setAccessible(true);
        g.chatPanel.commandAction((Command) ok.get(g.chatPanel), tb);
        // Confirming hands the display back to the table, and the text then shows as my seat's
        // chat.
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return Display.getDisplay(GameMidlet.midlet).getCurrent() == g; } }));
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return "c\u00e1 to qu\u00e1".equals(g.chatTxt[g.mySeat]); } }));
    }

    @Test
    public void exitReturnsToTheMap() throws Exception {
        FishGame g = table();
        int[] e = g.exitBtn();
        g.pointerPressed(e[0] + 5, e[1] + 5);
        // The press clears FishGame.inst at once, before the display switches back to the canvas.
        assertEquals(null, FishGame.inst);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return Display.getDisplay(GameMidlet.midlet).getCurrent() == GameCore.canvas; } }));
        // The scene must be the same map state that is current.
        assertSame(MapState.current(), GameCore.scene);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return GameServer.heard("fish leave " + Game.me().id); } }));
    }

    /** 119/47 while seated gets no second S_OPEN; after the server closes the table it opens again. */
    @Test
    public void oneTablePerStayUntilTheServerClosesIt() throws Exception {
        FishGame g = table();
        // TuDong.gui(47) asks to open a table while one is open; the server logs a refusal and the
        // open table stays.
        TuDong.gui(47);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return GameServer.heard("fish open refused: " + Game.me().id); } }));
        assertSame(g, FishGame.inst);
        // After the server's fish close command clears inst, table() must be able to open a fresh
        // one.
        Game.server.command("fish close h\u1ebft gi\u1edd");
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return FishGame.inst == null; } }));
        assertNotNull(table());
    }
}
