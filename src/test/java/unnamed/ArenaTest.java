/*
 * Drives the boss arena of map 28 end to end against the test server: taps, key-pad layout,
 * auto-fight, weapon cards, upgrades, skills, hp bars, kills and leaving. Every test starts from
 * arena(), which resets the saved options, re-enters map 28, waits until all bosses are up and one
 * is aimed at, places the player beside it and clears the server's heard log. Each test then acts
 * through taps or DauTruong calls and polls with Game.until for the server's "arena C1/C2/C3"
 * lines or the changed DauTruong fields. Tests that change server-wide values such as xu put them
 * back before they end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import main.GameCore;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The boss arena on map 28 (DauTruong) against the server stand-in. */
public class ArenaTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    /**
     * A fresh visit of map 28, auto-fight off and paying xu, once the arena's info is in, all bosses
     * are up and one is aimed at; the player then stands 100 units beside it.
     */
    static void arena() throws Exception {
        // Auto-fight off and payment 0 are saved first so that no earlier test's stored choice
        // carries into the arena.
        DauTruong.tuDanh = false;
        DauTruong.tien = 0;
        DauTruong.ghiTuyChon();
        // Going through map 0 makes entering 28 a fresh visit, so the arena's info is loaded
        // again.
        Game.map(0);
        Game.map(28);
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            for (int i = 0; i < DauTruong.nB; i++) if (DauTruong.bChet[i] != 0) return false;
            return DauTruong.coTT && DauTruong.muc >= 0;
        } }));
        Actor b = aimed();
        // Stands 100 units to the right when the boss is near the left edge (x < 100), else 100 to
        // the left, so x stays non-negative.
        Game.me().setPosition(b.x < 100 ? b.x + 100 : b.x - 100, b.y);
        Game.frame();
        // Only messages sent after setup count, so each heard() check sees the test's own actions.
        synchronized (GameServer.heard) { GameServer.heard.clear(); }
    }

    static Actor aimed() {
        return Registry.findActor(DauTruong.bId[DauTruong.muc]);
    }

    static int dist(Actor a, Actor b) {
        // Hands the squared distance to DauTruong.can; the result is compared against the firing
        // range in the auto-fight test.
        return DauTruong.can((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    static boolean heard(final String prefix) throws Exception {
        return Game.until(new Game.Check() { public boolean ok() { return GameServer.heard(prefix); } });
    }

    static void tap(int x, int y) throws Exception {
        Game.pointer("pointerPressed", x, y);
        Game.pointer("pointerReleased", x, y);
    }

    @Test
    public void autoFightWalksToTheNearestBossAndFires() throws Exception {
        arena();
        final Actor me = Game.me();
        Actor a = aimed();
        // Moves 240 units away from the aimed boss toward the map's other side, so auto-fight has
        // to walk before it fires.
        me.setPosition(a.x + (a.x < 528 ? 240 : -240), a.y);
        final Actor b = Registry.findActor(DauTruong.bId[DauTruong.ganNhat(me)]);
        // With no aim left, auto-fight has to choose its own target, expected to be the nearest
        // boss found from the new position.
        DauTruong.muc = -1;
        DauTruong.tuDanh = true;
        assertTrue(heard("arena C1 " + me.id + " pay " + DauTruong.tien + " boss " + b.id));
        // Auto-fight must have closed in to 55% of the firing range before shooting.
        assertTrue(dist(me, b) <= DauTruong.tamBan * 55 / 100);
    }

    @Test
    public void tappingABossFiresAtIt() throws Exception {
        arena();
        final Actor b = aimed();
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            // Waits for the camera to settle within 3 px of its target with the boss on the 240 px
            // screen, so screen coordinates match the boss.
            return Math.abs(CameraState.getInstance().targetX - Cam.x()) < 3 && b.x - Cam.x() > 0 && b.x - Cam.x() < 240; } }));
        int x = b.x - Cam.x(), y = Math.max(1, b.y - Cam.y() - 10);
        if (y < 52 && x < 54) x += 28;   // off the chat button (x 0-50) where the boss's ±30 allows
        Game.frame();
        tap(x, y);
        assertTrue(heard("arena C1 " + Game.me().id + " pay " + DauTruong.tien + " boss " + b.id));
    }

    @Test
    public void weaponCardsSelect() throws Exception {
        arena();
        // The next card, wrapping over the four weapons; card k starts at theX + k * 58 and 27 is
        // its middle.
        int k = (DauTruong.sung + 1) % 4;
        tap(DauTruong.theX + k * 58 + 27, DauTruong.panelY + 20);
        assertEquals(k, DauTruong.sung);
        assertEquals(DauTruong.tenSung[k] + " Lv" + DauTruong.capS[k], DauTruong.bang2);
        int[] chosen = {0x3A86FF, 0xFF4A6A, 0xFFD23A, 0xFF8A1E};   // h_the_chon0..3
        assertEquals("selected card", chosen[k], Game.frame()[(DauTruong.panelY + 3) * 240 + DauTruong.theX + k * 58 - 2]);
        // The chosen weapon is saved as the first byte of the arena's record store.
        assertEquals(k, RmsStore.load("avatarDauTruong")[0]);
    }

    @Test
    public void autoAndPaymentToggles() throws Exception {
        arena();
        final long luong = DauTruong.luong;
        int y = DauTruong.buttonY + 13;
        // The button row: theX + 100 toggles paying (tien 1), theX + 40 toggles auto-fight.
        tap(DauTruong.theX + 100, y);
        assertEquals(1, DauTruong.tien);
        tap(DauTruong.theX + 40, y);
        assertTrue(DauTruong.tuDanh);
        assertTrue(heard("arena C1 " + Game.me().id + " pay 1"));
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return DauTruong.luong < luong; } }));
        // Toggled back in reverse order so auto-fight stops before payment returns to 0.
        tap(DauTruong.theX + 40, y);
        tap(DauTruong.theX + 100, y);
        assertFalse(DauTruong.tuDanh);
        assertEquals(0, DauTruong.tien);
    }

    @Test
    public void upgradePanelSendsAndShowsTheResult() throws Exception {
        arena();
        // Selects card 0 first, so the upgrade at theX + 190 applies to weapon 0.
        tap(DauTruong.theX + 27, DauTruong.panelY + 20);
        tap(DauTruong.theX + 190, DauTruong.buttonY + 13);
        assertTrue(DauTruong.bangNang);
        assertEquals("panel", 0x24385A, Game.frame()[(DauTruong.powerBoxY + 40) * 240 + DauTruong.powerBoxX + 4]);
        final int lv = DauTruong.capS[0];
        assertEquals(100, DauTruong.nangTL[0]);
        // The confirm button near the bottom of the power box; the server reports the level step
        // and the outcome.
        tap(DauTruong.powerBoxX + 50, DauTruong.powerBoxY + DauTruong.powerBoxH - 20);
        assertTrue(heard("arena C2 " + Game.me().id + " w 0 lv " + lv + " -> " + (lv + 1) + " ok 1"));
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return DauTruong.capS[0] == lv + 1 && DauTruong.nangTL[0] < 100; } }));
        assertEquals("N\u00c2NG C\u1ea4P TH\u00c0NH C\u00d4NG", DauTruong.bang);
        tap(2, 60);      // outside the panel, below the chat icon
        assertFalse(DauTruong.bangNang);
    }

    @Test
    public void skillButtonCasts() throws Exception {
        arena();
        final int me = Game.me().id;
        // Reset before the tap on the skill button at the right edge just above the panel.
        DauTruong.chieuLuc = 0;
        tap(GameCore.width - 24, DauTruong.panelY - 26);
        assertTrue(heard("arena C3 " + me));
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            for (int k = 0; k < DauTruong.NC; k++) {
                int i = DauTruong.viTri(DauTruong.cBoss[k]);
                if (DauTruong.cOn[k] && DauTruong.cAi[k] == me && i >= 0 && DauTruong.bHp[i] < DauTruong.bMax[i]) return true;
            }
            return false;
        } }));
    }

    @Test
    public void bossHpBarAndChipsFollowTheShots() throws Exception {
        arena();
        final int i = DauTruong.muc, hp = 20000;
        // A known hp lets the bar's edge be placed exactly once the shown value (bHien) catches
        // up.
        Game.server.command("arena hp " + DauTruong.bId[i] + " " + hp);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return DauTruong.bHien[i] == hp; } }));
        final long xu = DauTruong.xu;
        DauTruong.ban(i);
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            return DauTruong.bHp[i] < hp && DauTruong.bHien[i] == DauTruong.bHp[i] && DauTruong.xu < xu
                && GameServer.heard("arena C1 " + Game.me().id + " pay 0 boss " + DauTruong.bId[i] + " w " + DauTruong.sung
                    + " hp " + DauTruong.bHp[i] + " xu " + DauTruong.xu); } }));
        assertEquals(DauTruong.xu, Game.me().money[0]);
        // The bar's row is y 59 and it fills 222 px from x 9 by bHp / bMax; e.g. half hp puts its
        // edge at 9 + 111 = 120, checked 3 px left (filled) and 1 px right (lost).
        int row = (40 + 13 + 6) * 240 + 9 + DauTruong.bHp[i] * 222 / DauTruong.bMax[i];
        int[] px = Game.frame();
        assertEquals("hp bar", 12720187, px[row - 3]);
        assertEquals("hp lost", 787986, px[row + 1]);
    }

    @Test
    public void killedBossShowsTheBannerAndComesBack() throws Exception {
        arena();
        final int i = DauTruong.muc, id = DauTruong.bId[i];
        // The boss must vanish from the map, show the defeat banner and later return with full hp.
        Game.server.command("arena kill " + id);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return DauTruong.bChet[i] != 0 && Registry.findActor(id) == null; } }));
        assertTrue(DauTruong.bang.startsWith("H\u1ea0 G\u1ee4C "));
        assertTrue(Game.until(new Game.Check() { public boolean ok() {
            return DauTruong.bChet[i] == 0 && DauTruong.bHp[i] == DauTruong.bMax[i] && Registry.findActor(id) != null; } }));
        assertEquals("BOSS XU\u1ea4T HI\u1ec6N", DauTruong.bang);
    }

    @Test
    public void leavingMap28ClearsTheArena() throws Exception {
        arena();
        DauTruong.tuDanh = true;
        // 0x1A2438 is the arena HUD colour; it must be gone after leaving.
        assertTrue(Game.count(Game.frame(), 0x1A2438) > 0);
        Game.map(0);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return !DauTruong.trong; } }));
        assertEquals(0, DauTruong.nB);
        assertEquals(-1, DauTruong.muc);
        assertEquals(null, DauTruong.bang);
        assertEquals("no arena HUD", 0, Game.count(Game.frame(), 0x1A2438));
    }

    /** My shot that takes the boss's last hp: the kill is mine, with the reward. */
    @Test
    public void myKillingShotBringsTheReward() throws Exception {
        arena();
        final int i = DauTruong.muc;
        // With 1 hp left, the test's own shot is the killing one.
        Game.server.command("arena hp " + DauTruong.bId[i] + " 1");
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return DauTruong.bHp[i] == 1; } }));
        final long xu = DauTruong.xu;
        DauTruong.ban(i);
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return DauTruong.bChet[i] != 0 && DauTruong.xu > xu; } }));
        assertEquals("B\u1ea1n k\u1ebft li\u1ec5u! Nh\u1eadn th\u01b0\u1edfng l\u1edbn", DauTruong.bang2);
    }

    /** Auto-fight stops by itself when the xu no longer pay a shot. */
    @Test
    public void autoFightStopsWhenXuRunOut() throws Exception {
        arena();
        Game.server.command("arena xu 0");
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return DauTruong.xu == 0; } }));
        DauTruong.tien = 0;
        DauTruong.tuDanh = true;
        assertTrue(Game.until(new Game.Check() { public boolean ok() { return !DauTruong.tuDanh; } }));
        assertEquals("Kh\u00f4ng \u0111\u1ee7 xu \u0111\u1ec3 b\u1eafn!", DauTruong.tinNho.lastElement());
        // Restores xu so later tests can still pay for shots.
        Game.server.command("arena xu 10000");
    }

    /** With the key pad on, the arena still takes the whole screen and its cards take the taps. */
    @Test
    public void arenaLaysOutWithoutTheKeyPad() throws Exception {
        // Turns the key pad on; the arena still uses the full height, and map 0 shrinks the game
        // area again until the pad is turned off.
        MapState.banPhim(true);
        arena();
        assertEquals(GameCore.height, GameCore.gameHeight);
        int k = (DauTruong.sung + 1) % 4;
        tap(DauTruong.theX + k * 58 + 27, DauTruong.panelY + 20);
        assertEquals(k, DauTruong.sung);
        Game.map(0);
        assertTrue(GameCore.gameHeight < GameCore.height);
        MapState.banPhim(false);
    }
}
