package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import main.GameCore;
import main.GameMidlet;

import org.junit.Test;

import server.GameServer;

/** The real MIDlet, started in MicroEmulator's headless mode, logs in and stands on map 0. */
public class StartTest {
    @Test
    public void logsInAndStandsOnMap0() throws Exception {
        GameServer server = GameServer.start(0);
        System.setProperty("game.server", "127.0.0.1:" + server.port());
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "main.GameMidlet"});
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !(GameCore.scene instanceof MapState)) Thread.sleep(50);
        assertTrue("map scene shown", GameCore.scene instanceof MapState);
        assertNotNull(GameMidlet.player);
        assertEquals(0, Registry.mapId);
        assertTrue(Registry.list.contains(GameMidlet.player));
        assertNotNull("the other player", Registry.findActor(500));
    }
}
