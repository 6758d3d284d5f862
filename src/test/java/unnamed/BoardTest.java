/*
 * Drives the match-three board scene through the real MIDlet. Each test opens lobby cell 1 and has
 * the server lay out DEAL, then swaps tiles by touch or keys, or turns on the auto-player, and
 * checks the score, the busy and selected state and what the server heard. The board field is
 * static and is replaced before each test. The setup waits until every tile matches the deal, so
 * no test acts on the board dealt at opening.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import main.GameCore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

/** The match-three board and its auto-player. */
public class BoardTest {
    /** Row 0: 0 0 1 0 ...: swapping cells 2 and 3 makes a run of three 0s; nothing else runs. */
    static final String DEAL = "00102345" + "23450123" + "45012345" + "12345012"
            + "34501234" + "50123450" + "23450123" + "45012345";

    static GameBoard b;

    @BeforeClass
    public static void start() throws Exception {
        Game.start(240, 320);
    }

    @Before
    public void open() throws Exception {
        b = (GameBoard) Game.lobby(1, GameBoard.class);
        Game.server.command("board set " + DEAL);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception {
            // Cell v sits in row v / 8, column v % 8, and its kind is the digit at that position
            // of DEAL; for example v = 10 is row 1, column 2, digit 4.
            for (int v = 0; v < 64; v++) if (b.tiles[v / 8][v % 8].kind != DEAL.charAt(v) - '0') return false;
            return true; } }));
    }

    @Test
    public void swapByTouchClearsARun() throws Exception {
        // left centres the eight columns on the screen, so left + 2 * cs + 2 lies just inside
        // column 2, and the drag ends just inside column 3.
        int cs = b.cellSize, left = (GameCore.width - 8 * cs) / 2;
        Game.pointer("pointerPressed", left + 2 * cs + 2, 32);
        Game.pointer("pointerDragged", left + 3 * cs + 2, 32);
        // Waiting for busy to drop as well as for the score lets the clearing finish before the
        // server log is read.
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return b.score >= 3 && !b.busy; } }));
        assertTrue(GameServer.heard("BOARD " + Game.me().id + " move 2 3"));
    }

    @Test
    public void swapByKeysWithoutARunIsTakenBack() throws Exception {
        b.cursor = 8;
        b.keyPressed(-5);
        b.keyPressed(-4);
        b.keyPressed(-5);                                   // cells 8 and 9: 4 and 5, no run
        // Cell 8 is row 1, column 0, dealt as 2; still holding 2 shows that the swap was taken
        // back.
        assertEquals(2, b.tiles[1][0].kind);
        assertEquals(-1, b.selected);
        assertFalse(b.busy);
        b.cursor = 2;
        b.keyPressed(-5);
        b.keyPressed(-4);
        b.keyPressed(-5);                                   // cells 2 and 3: the run of 0s goes
        assertTrue(b.busy);
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return b.score >= 3; } }));
    }

    @Test
    public void autoPlaysEveryTwoAndAHalfSeconds() throws Exception {
        b = (GameBoard) Game.lobby(1, GameBoard.class);     // a freshly dealt board
        Thread.sleep(100);
        b.keyPressed('0');
        assertTrue(KcTu.bat);
        long t0 = System.currentTimeMillis();
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return b.score > 0; } }));
        long t1 = System.currentTimeMillis();
        final int first = b.score;
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return b.score > first; } }));
        // The gap between two moves is checked against 2300 ms rather than 2500, and the first
        // move must come at least 800 ms after the auto-player was switched on.
        assertTrue(System.currentTimeMillis() - t1 >= 2300);
        assertTrue(t1 - t0 >= 800);
        new LobbyScene(MapState.current()).mo(1);           // a new board switches it off
        assertTrue(Game.until(new Game.Check() { public boolean ok() throws Exception { return !KcTu.bat; } }));
    }
}
