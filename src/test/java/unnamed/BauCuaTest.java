package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import main.GameCore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bầu cua table with BauCuaFx and BcLuoi. */
public class BauCuaTest {
    static GameScreen t;

    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    @Before
    public void open() throws Exception {
        t = (GameScreen) Game.lobby(2, GameScreen.class);
    }

    /** ketThuc: the Hud gets the points read and the changed ones float over the players. */
    @Test
    public void roundEndUpdatesHudAndFloatsPoints() throws Exception {
        final int before = GameScreen.hud.values[0];
        Sprite box = (Sprite) t.boxes.elementAt(0);
        Game.pointer("pointerPressed", box.x + 5, box.y + 5);
        Thread.sleep(200);
        Game.server.command("bc end");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return GameScreen.hud.values[0] != before; } }));
        assertTrue(GameScreen.texts.size() > 0);
        int[] px = Game.frame();
        assertTrue("the dice overlay is drawn", GameScreen.showOverlay
                && px[(GameCore.gameHeight - 60) * 240 + GameCore.width / 2 - 50] != 0x184828);
    }

    /** A round-end message too short to read leaves the Hud on the last values and floats nothing. */
    @Test
    public void unreadablePointsKeepLastValues() throws Exception {
        GameScreen.texts.removeAllElements();
        int[] last = {1, 2, 3, 4, 5};
        BauCuaFx.ketThuc(GameScreen.hud, last, new Packet(Connection.BC_END, new byte[] {0, 0}));
        assertArrayEquals(last, GameScreen.hud.values);
        assertEquals(0, GameScreen.texts.size());
    }

    /** kep: a popup opened at the screen's edge is kept inside it. */
    @Test
    public void popupStaysInsideTheScreen() throws Exception {
        int sw = GameCore.width / GameScreen.actors.size();
        Game.pointer("pointerPressed", sw * 2 + sw - 1, 20);   // a seated server player near the right
        Game.pointer("pointerPressed", 1, 20);                 // the first seat, at the left edge
        Game.frame();
        Popup p = GameScreen.openPopup;
        int half = (GameCore.smallFont.measure(p.lines[0]) + 20) / 2 + 3;
        assertEquals(half, p.x);
    }

    /** BcLuoi: after a size change the boxes are centred again. */
    @Test
    public void boxesRecentredAfterResize() throws Exception {
        final Sprite b = (Sprite) t.boxes.elementAt(0);
        final int[] at = new int[4];
        Game.serially(new Runnable() { public void run() {         // a larger screen, then back
            int w = GameCore.width, h = GameCore.height;
            at[0] = b.x;
            at[1] = b.y;
            GameCore.width = w + 80;
            GameCore.height = h + 40;
            NutPhong.xepLai();
            at[2] = b.x;
            at[3] = b.y;
            GameCore.canvas.relayout();
        } });
        assertEquals(at[0] + 40, at[2]);
        assertEquals(at[1] + 20, at[3]);
        assertEquals(at[0], b.x);
    }
}
