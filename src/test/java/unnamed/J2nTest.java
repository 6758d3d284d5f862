package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import main.GameCore;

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
        assertTrue(p.chuongChuyen[3]);
        assertEquals("\u0110\u1ed3 h\u1ecda", Labels.menus[3][2]);
        p.mode = 3;
        p.doi(1);
        assertEquals(1, p.flags[3]);
        assertTrue(DoHoa.tonTai());
        assertTrue(((String) GameCore.popup).startsWith("\u0110\u00e3 ch\u1ecdn \u0111\u1ed3 h\u1ecda Th\u01b0\u1eddng"));
        assertTrue("applies after a restart", HdUi.hd());
        p.doi(1);
        assertFalse(DoHoa.tonTai());
    }
}
