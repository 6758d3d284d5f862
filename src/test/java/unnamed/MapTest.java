package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import main.GameCore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map scene as the host of the map hooks. */
public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    /** HdPhong: around the room map the view shows filler, and the camera stays below the dark band. */
    @Test
    public void roomMapShowsNoEmptySpace() throws Exception {
        Game.map(2);
        Thread.sleep(300);
        int[] px = Game.frame();
        int w = GameCore.width;
        // columns 0..1 of the room map are void: on screen they must show filler tiles
        for (int y = 0; y < GameCore.gameHeight; y += 7)
            for (int x = 0; x < 20; x += 3)
                assertTrue("empty at " + x + "," + y, px[y * w + x] != 0);
        assertEquals("camera below the dark band", 12, Cam.y());
        assertEquals("no dark band on screen", 0, Game.count(px, 0x080808));
    }

    /** HdTrangTri + HdVat: fixed decorations are drawn; each theme puts its own objects on grass, 0 removes them. */
    @Test
    public void themeObjectsComeAndGo() throws Exception {
        Game.map(0);
        assertTrue("hop_qua drawn", Game.count(Game.frame(), 0xD03030) > 100);
        final int fixed = Registry.objects.size();
        int[] themes = {1, 5, 12};
        for (int t = 0; t < themes.length; t++) {
            final Vector own = new Vector();
            String[][] bo = HdTrangTri.boVat(themes[t]);
            for (int k = 1; k < bo.length; k++)
                for (int j = 0; j < bo[k].length; j++) own.addElement(HdTrangTri.lay(HdTrangTri.soAnh(bo[k][j])));
            Game.server.command("119 9 " + themes[t]);
            assertTrue("theme " + themes[t], Game.until(new Game.Check() { public boolean ok() throws Exception {
                int mine = 0;
                for (int i = 0; i < Registry.objects.size(); i++)
                    if (own.contains(((HdVat) Registry.objects.elementAt(i)).im)) mine++;
                return mine > 2 && Registry.objects.size() - mine <= fixed;
            } }));
            for (int i = 0; i < Registry.objects.size(); i++) {
                HdVat v = (HdVat) Registry.objects.elementAt(i);
                int cell = (v.posY / 24) * Registry.cols + v.posX / 24;
                assertEquals("on free ground", 80, Registry.tiles[cell]);
            }
        }
        Game.server.command("119 9 0");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Registry.objects.size() == fixed; } }));
    }

    /** VitBoi: ducks move while they are drawn. */
    @Test
    public void ducksMove() throws Exception {
        Game.map(0);
        Mob sway = null;
        for (int i = 0; i < Registry.mobs.size(); i++)
            if (((Mob) Registry.mobs.elementAt(i)).kind == 107) sway = (Mob) Registry.mobs.elementAt(i);
        final Mob m = sway;
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { Game.frame(); return m.x != 200; } }));
    }

    /** VaoKhu: a player added after the map was entered appears with the effect; those there before do not. */
    @Test
    public void newcomerGetsAppearanceEffect() throws Exception {
        Game.map(0);
        Game.server.command("119 40 2 2");
        Thread.sleep(100);
        assertEquals(0, Game.count(Game.frame(), 0x24124A));
        Game.server.command("add 501 Minh 180 220");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Registry.findActor(501) != null; } }));
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Game.count(Game.frame(), 0x24124A) > 50; } }));
        Game.server.command("del 501");
        Game.server.command("119 40 2 1");
    }
}
