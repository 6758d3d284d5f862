package unnamed;

import static org.junit.Assert.assertEquals;

import main.GameCore;

import org.junit.BeforeClass;
import org.junit.Test;

/** With /h2.cfg on the class path and a 480x800 device the host draws at 2x and taps land there. */
public class H2Test {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(480, 800);
    }

    @Test
    public void hostDrawsAtTwiceAndTapsLandWhereDrawn() throws Exception {
        assertEquals(240, GameCore.width);
        assertEquals(400, GameCore.height);
        // map 0 from the top: sky rows 0-1 (units 0..47), fence row 2; at 2x sky reaches pixel 95
        int[] px = Game.frame();
        assertEquals(0, Cam.y());
        assertEquals(0x7FA0C8, px[90 * 480 + 100]);
        assertEquals(0x8A6A3A, px[100 * 480 + 100]);
        Game.pointer("pointerPressed", 300, 300);
        assertEquals(150 + Cam.x(), Registry.moveTarget.x);
        assertEquals(150 + Cam.y(), Registry.moveTarget.y);
    }
}
