package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import j2n.Disp;
import main.GameCore;
import main.GameMidlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The j2n paths, under the j2n stand-in (-Dj2n.app=1) on a portrait screen. */
public class J2nTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    /** DoHoa: the graphics row toggles the avthuong store; the HD choice read at start stays. */
    @Test
    public void graphicsOptionTogglesAvthuong() throws Exception {
        assertTrue("HD graphics: no avthuong store at start", HdUi.hd());
        KeyboardPanel p = KeyboardPanel.getInstance();
        p.mo(MapState.current());
        assertTrue(p.shown[3]);
        assertEquals("\u0110\u1ed3 h\u1ecda", Labels.menus[3][2]);
        p.selected = 3;
        p.doi(1);
        assertEquals(1, p.flags[3]);
        assertTrue(DoHoa.tonTai());
        assertTrue(((String) GameCore.popup).startsWith("\u0110\u00e3 ch\u1ecdn \u0111\u1ed3 h\u1ecda Th\u01b0\u1eddng"));
        assertTrue("applies after a restart", HdUi.hd());
        p.doi(1);
        assertFalse(DoHoa.tonTai());
    }

    /** Keyboard mode asks for the native keyboard and hides the pad; a second finger holds a key. */
    @Test
    public void keyboardModeAndSecondFinger() throws Exception {
        Game.map(1);
        assertTrue("the pad shows by itself on a portrait j2n screen", Game.until(new Game.Check() {
            public boolean ok() throws Exception { return KeyboardPanel.enabled; } }));
        final PadLayout p = GameCore.pad;
        int cw = p.cellWidth, ch = p.cellHeight;
        Game.pointer("pointerPressed", 2 * cw + cw / 2, p.y + ch / 2);          // cell 2: chat
        Game.pointer("pointerReleased", 2 * cw + cw / 2, p.y + ch / 2);
        assertTrue(p.keyboardMode);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Disp.lastKind == 1; } }));
        int[] px = Game.frame();
        assertEquals("pad blacked out", 0, px[(p.y + ch + 5) * 240 + 2 * cw + 5]);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return chatBoxOpen(); } }));
        PadTest.command("huy", (TextBox) Display.getDisplay(GameMidlet.midlet).getCurrent());
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return Disp.lastKind == 0 && !p.keyboardMode; } }));

        Game.me().setPosition(200, 200);
        int word = -(KbHook.NGON2 + (p.y + ch + ch / 2) * 4096 + 2 * cw + cw / 2);  // second finger on "right"
        Game.pointer("pointerPressed", word, 0);
        assertEquals(-4, KbHook.extraKey1);
        int x = Game.me().x;
        Thread.sleep(300);
        assertTrue(Game.me().x > x);
        Game.pointer("pointerReleased", word, 0);
        assertEquals(0, KbHook.extraKey1);
    }

    private static boolean chatBoxOpen() {
        return Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof TextBox;
    }

    /** KcTu.xep: on a narrow, tall HD screen the board's cells are enlarged to 40 px. */
    @Test
    public void boardCellsEnlargedOnNarrowHdScreen() throws Exception {
        assertEquals(40, ((GameBoard) Game.lobby(1, GameBoard.class)).cellSize);
        GameCore.scene = MapState.current();
    }
}
