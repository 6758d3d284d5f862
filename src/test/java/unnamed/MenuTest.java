/*
 * These tests drive the map's root menu by its labels through MapState.moMenu and chonMenu, push
 * server console commands with Game.server.command, and poll with Game.until for the client state
 * each command should cause. All tests share one game started once in start(), so each test first
 * returns to a map with Game.map. Several tests send a last command or close what they opened, so
 * later tests find the speed, the fish game and the banners as before. Every lookup reopens the
 * menu, so row numbers reflect the menu as it stands after the latest server message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import main.GameCore;
import main.GameMidlet;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The root menu, the options panel, the TP list, the lobby and the server's 119 messages. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    /**
     * Reopens the root menu before searching so that it is rebuilt from the current state, then
     * matches the label exactly; returns null when no row has that label, which the tests use to
     * assert that a row is hidden.
     */
    private static MenuItem item(String label) {
        MapState m = MapState.current();
        m.moMenu();
        for (int i = 0; i < m.menu.size(); i++)
            if (((MenuItem) m.menu.elementAt(i)).label.equals(label)) return (MenuItem) m.menu.elementAt(i);
        return null;
    }

    /**
     * When item finds nothing, indexOf(null) gives -1 unless the menu holds a null element, so
     * choosing a missing label passes -1 to chonMenu.
     */
    private static int row(String label) {
        MenuItem it = item(label);
        return MapState.current().menu.indexOf(it);
    }

    private static void choose(String label) {
        MapState.current().chonMenu(row(label));
    }

    @Test
    public void quickCareAndAddNpcFromTheRootMenu() throws Exception {
        Game.map(0);
        // Before any NPC is offered, the quick-care row is the first one.
        assertEquals(0, row("Ch\u0103m s\u00f3c nhanh"));
        choose("Ch\u0103m s\u00f3c nhanh");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return "\u0110\u00e3 ch\u0103m s\u00f3c nhanh".equals(GameCore.popup); } }));
        // The add-NPC row stays out of the menu until the server's message sets TuDong.npcGan.
        assertEquals(null, item("Th\u00eam NPC"));
        Game.server.command("119 44 1 'B\u00e0 Ba");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return TuDong.npcGan; } }));
        // Once offered, the add-NPC row takes row 0 and pushes quick care down.
        assertEquals(0, row("Th\u00eam NPC"));
        choose("Th\u00eam NPC");
        // Passes only when an actor with the offered name is in Registry.list and npcGan has been
        // cleared, so both the spawn and the reset are checked.
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            for (int i = 0; i < Registry.list.size(); i++)
                if ("B\u00e0 Ba".equals(((Actor) Registry.list.elementAt(i)).name)) return !TuDong.npcGan;
            return false;
        } }));
    }

    @Test
    public void gameSpeedFromOptionsAndServer() throws Exception {
        Game.map(0);
        choose("T\u00f9y ch\u1ecdn");
        KeyboardPanel p = KeyboardPanel.getInstance();
        // The options row replaces the scene with the KeyboardPanel singleton, with row 4
        // preselected.
        assertTrue(GameCore.scene == p);
        assertEquals(4, p.selected);
        int x = TocDo.x;
        // Key -4 steps the speed cyclically as x % 10 + 1, e.g. 3 becomes 4 and 10 wraps to 1; the
        // label of row 4 and the avatarTocDo record must follow at once.
        p.keyPressed(-4);
        assertEquals(x % 10 + 1, TocDo.x);
        assertEquals("x" + TocDo.x, Labels.menus[4][0]);
        assertEquals(TocDo.x, RmsStore.load("avatarTocDo")[0]);
        p.keyPressed(-7);
        Game.server.command("119 59 7");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return TocDo.x == 7; } }));
        assertEquals(7, TocDo.khung());
        // After the speed has been set to 7, sub 0 must leave it at 7 and make the client report
        // that value back, which GameServer.heard checks.
        Game.server.command("119 59 0");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return GameServer.heard("C119 sub 60 x=7"); } }));
        // Sends sub 59 again with 1, the value this test ends on for the tests after it.
        Game.server.command("119 59 1");
    }

    @Test
    public void tpListShowsUnlockedPlacesAndGoes() throws Exception {
        Game.map(0);
        String[][] names = GameMidlet.tpNames[0];
        // Before the server unlocks anything there is a single group of three places.
        assertEquals(1, names.length);
        assertEquals(3, names[0].length);
        // The unlock message carries seven flags; the second group appears and the
        // avatarTocDo-like store avatarTpMo keeps all seven.
        Game.server.command("119 10 7 1 1 1 1 1 1 1");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return GameMidlet.tpNames[0].length == 2; } }));
        assertEquals(7, RmsStore.load("avatarTpMo").length);
        choose("D\u1ecbch chuy\u1ec3n");
        TpScene tp = (TpScene) GameCore.scene;
        tp.keyPressed(-2);
        tp.keyPressed(-5);
        // tp.item is 1-based, hence item - 1; the chosen code must be 2, and the wait below then
        // expects map 2 with the map scene back.
        assertEquals(2, GameMidlet.tpCodes[0][tp.group][tp.item - 1]);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Registry.mapId == 2 && GameCore.scene == MapState.current(); } }));
    }

    @Test
    public void lobbyExtrasFromTheServer() throws Exception {
        Game.map(0);
        Game.server.command("119 49 3");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return SanhGame.mo == 3; } }));
        choose("Khu vui ch\u01a1i");
        LobbyScene l = (LobbyScene) GameCore.scene;
        // SanhGame.soO is read only after a frame has been drawn, since the lobby cells are
        // counted while painting.
        Game.frame();
        assertEquals(6, SanhGame.soO());
        l.mo(4);
        // Opening cell 4 must send sub 47, return to the map scene and create FishGame.inst;
        // close(true) removes it so later tests do not see it.
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return GameServer.heard("C119 sub 47"); } }));
        assertTrue(GameCore.scene == MapState.current());
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return FishGame.inst != null; } }));
        FishGame.inst.close(true);
    }

    @Test
    public void noticeAndAutoSpinBanners() throws Exception {
        Game.map(0);
        Game.server.command("119 42 1 'Qu\u00e0 \u0111\u00e3 t\u1edbi");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return TuDong.ncChay; } }));
        Game.frame();
        // ncW is set only by painting, so a frame is drawn before the banner's bounds are used.
        assertTrue(TuDong.ncW > 0);
        // A tap 5 px inside the banner's right edge must stop it.
        MapState.current().pointerPressed(TuDong.ncX + TuDong.ncW - 5, TuDong.ncY + 5);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return !TuDong.ncChay; } }));

        Game.server.command("119 46 0 'V\u00f2ng quay");
        choose("T\u1ef1 quay");
        // Choosing the auto-spin row starts spinning; the wait below checks that the spin count
        // TuDong.qLuot goes up.
        assertTrue(HdDi.dangTuQuay());
        final int n = TuDong.qLuot;
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return TuDong.qLuot > n; } }));
        Game.frame();
        assertTrue(TuDong.qW > 0);
        // A tap just inside the spin banner's top-left corner stops auto-spin at once.
        MapState.current().pointerPressed(TuDong.qX + 4, TuDong.qY + 4);
        assertFalse(HdDi.dangTuQuay());
        choose("T\u1ef1 quay");
        // After restarting auto-spin, message 41 from the server must also stop it and leave a
        // name in TuDong.qTen.
        Game.server.command("119 41");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return !HdDi.dangTuQuay(); } }));
        assertNotNull(TuDong.qTen);
    }
}
