package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import main.GameCore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The farm scene with its hooks: picking animals, the pen, the coop cells, waiting swaps. */
public class FarmTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    @Before
    public void open() throws Exception {
        assertTrue(Game.lobby(0, EndScene.class) instanceof EndScene);
    }

    static void tap(int x, int y) throws Exception {
        Game.pointer("pointerPressed", x, y);
        Game.pointer("pointerReleased", x, y);
    }

    @Test
    public void tapPicksAnAnimal() throws Exception {
        final Actor a = (Actor) EndScene.actors.elementAt(1);
        // Stopping the animal keeps it under the tap point, which lies 8 px above its position.
        a.moveState = 0;
        tap(a.x, a.y - 8);
        assertTrue(NongTrai.conChon == a);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return GameServer.heard("FARM " + Game.me().id + " act 1"); } }));
        NongTrai.mon = 0;                       // another tool in hand: taps pick no animal
        NongTrai.conChon = null;
        tap(a.x, a.y - 8);
        assertEquals(null, NongTrai.conChon);
        // Puts NongTrai.mon back to 24, the value under which the first tap picked the animal,
        // since the field is static and outlives this test.
        NongTrai.mon = 24;
    }

    @Test
    public void animalsStayInThePen() throws Exception {
        Actor a = (Actor) EndScene.actors.elementAt(0);
        // Places the animal far to the right of and above the pen; within 200 ms it must be pulled
        // back inside the pen's right and top edges.
        a.setPosition(500, -40);
        Thread.sleep(200);
        assertTrue(a.x <= EndScene.bounds.x + 8 + EndScene.cols * 24 && a.y >= EndScene.bounds.y + 12);
        Thread.sleep(3000);
        // After 3 s every animal must lie from bounds.x + 12 to bounds.x + 8 + cols * 24 across
        // and from bounds.y + 12 to bounds.y + 80 down.
        for (int i = 0; i < EndScene.actors.size(); i++) {
            Actor b = (Actor) EndScene.actors.elementAt(i);
            assertTrue(b.x >= EndScene.bounds.x + 12 && b.x <= EndScene.bounds.x + 8 + EndScene.cols * 24);
            assertTrue(b.y >= EndScene.bounds.y + 12 && b.y <= EndScene.bounds.y + 80);
        }
    }

    /** A walk that the fence cuts short ends there, so the animal wanders on. */
    @Test
    public void aWalkStoppedByTheFenceEnds() throws Exception {
        final Actor a = (Actor) EndScene.actors.elementAt(0);
        a.setPosition(EndScene.bounds.x + 12, EndScene.bounds.y + 40);
        a.target = new Rect();
        // Starting on the pen's left edge, the target lies 60 units further left, so the fence
        // must cut the walk short; the target is held in scaled units, hence the multiplication by
        // Display2.scale.
        a.target.x = (a.x - 60) * Display2.scale;
        a.target.y = a.y * Display2.scale;
        a.startMove();
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return a.moveState == 0; } }));
        final int x = a.x, y = a.y;
        // Any change of position after the walk ended shows that the animal has started moving
        // again.
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return a.x != x || a.y != y; } }));
    }

    @Test
    public void chickenAddsACoopCellThatTapsRoute() throws Exception {
        GameCore.scene.keyPressed('1');
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return ChuongGa.gaO >= 0; } }));
        int cell = ChuongGa.gaO;
        assertEquals(95, NongTrai.cho[cell]);
        assertEquals(2, NongTrai.chuong.size());
        // Coop cells lie in a grid of six 40 px columns, so this taps the centre of the cell; for
        // example cell 7 is tapped at (60, 60).
        tap(cell % 6 * 40 + 20, cell / 6 * 40 + 20);
        assertTrue(ChuongGa.hoiGa);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return "G\u00e0 \u0111\u1ebb 1 tr\u1ee9ng".equals(GameCore.popup); } }));
    }

    @Test
    public void objectGoneWhileASwapWaits() throws Exception {
        Game.server.command("farm wait");
        tap(60, 140);                           // plot 1
        tap(100, 140);                          // plot 2
        // After the second plot is tapped the client sends act 4, and TrangThai.LOI_CHO stays set
        // while the swap waits, as the farm wait command asked.
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return GameServer.heard("FARM " + Game.me().id + " act 4"); } }));
        assertTrue(TrangThai.LOI_CHO);
        Game.server.command("farm del 2");
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return !TrangThai.LOI_CHO; } }));
        // Deleting object 2 ends the wait, and object 1 is left with dang 4.
        assertEquals(4, ((DoiTuong) NongTrai.xem(1)).dang);
        Game.server.command("farm wait");
        Game.server.command("farm del -100");   // without the house no swap is asked
        Thread.sleep(200);
        // These taps hit two further spots on the same row; LOI_CHO must still be false after
        // them.
        tap(140, 140);
        tap(180, 140);
        assertFalse(TrangThai.LOI_CHO);
    }
}
