package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import main.GameCore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The real MIDlet logs in to the server stand-in and stands on map 0; the map scene works. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    @Test
    public void logsInAndStandsOnMap0() throws Exception {
        assertTrue(GameCore.scene instanceof MapState);
        assertEquals(0, Registry.mapId);
        assertTrue(Registry.list.contains(Game.me()));
        assertNotNull("the other player", Registry.findActor(500));
        assertEquals(240, GameCore.width);
        assertEquals(10000, Game.me().money[0]);
        Game.frame();
        assertEquals("10000 xu  100 l\u01b0\u1ee3ng", StatusBar.text);
    }
}
