/*
 * Holds the game speed multiplier x (1 to 10), saved as one byte in record store "avatarTocDo" and
 * loaded lazily on first use. khung gives the logic frame period and ngu the pause between frames,
 * while ve decides each frame whether to repaint; all three share the microsecond schedule lich.
 * The speed changes through the options panel (doi) or a server command (tuMayChu), and each
 * change resets lich, rewrites the menu label and saves the byte. loiVong is the logic loop's
 * error path: it logs with rate limiting and clears GameCore.running and ready.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import main.GameCore;

public final class TocDo {

    public static int x = 1;

    private static boolean daDoc;

    /**
     * Next scheduled paint time in microseconds; 0 or below means ve must resync it to the current
     * time.
     */
    private static long lich;
    /**
     * Millisecond time of the last repaint ve issued at speeds above 1.
     */
    private static long veLuc;

    private static final long VE_NHANH = 15;
    private static final long VE_CHAM  = 100;

    /**
     * Logic errors counted since start, and the time of the last one printed, used to limit
     * logging.
     */
    private static int  loiDem;
    private static long loiLuc;

    static final int S_TOC_DO = 59;

    static final int C_TOC_DO = 60;

    private TocDo() {
    }


    /**
     * Frame period in milliseconds: 50 at speed 1, otherwise 50 / x with integer division, e.g. x
     * = 3 gives 16 and x = 10 gives 5.
     */
    public static long khung() {
        doc();
        return x <= 1 ? 50 : 50 / x;
    }

    public static void ve(Canvas c) {
        HdUi.moiKhung();
        if (HdUi.GO) HdUi.goSauLogic();
        // When HdUi.THU_LOI is set, throws on frames 5, 45, 85 and so on, so the loop's error
        // handling runs.
        if (HdUi.THU_LOI && GameCore.frame % 40 == 5) {
            throw new RuntimeException("thu loi logic (J2N_THULOI)");
        }
        // At speed 1 every frame is painted; the schedule below only matters at faster speeds.
        if (x <= 1) {
            c.repaint();
            return;
        }
        long t = System.currentTimeMillis();
        long us = t * 1000;
        // Resyncs when unset or more than 250 ms off in either direction, so a long stall or clock
        // jump doesn't leave the schedule far from real time.
        if (lich <= 0 || us - lich > 250000 || lich - us > 250000) lich = us;
        // Advances one frame slot of 50000 / x microseconds, e.g. 10000 at x = 5.
        lich += 50000 / x;
        long dt = t - veLuc;
        // A clock that went backwards counts as 100 ms elapsed, which forces a repaint.
        if (dt < 0) dt = VE_CHAM;


        // Skips the paint when the schedule is already behind real time or the last paint was
        // under 15 ms ago, but not once 100 ms or more have passed, so the screen still refreshes
        // about ten times a second.
        if ((lich < us || dt < VE_NHANH) && dt < VE_CHAM) return;
        veLuc = t;
        c.repaint();
    }


    public static void loiVong(Throwable e) {
        try {
            loiDem++;
            long tm = System.currentTimeMillis();
            // Prints the first 20 errors, then at most one every 5 seconds; only the first 3 get a
            // stack trace.
            if (loiDem <= 20 || tm - loiLuc >= 5000) {
                loiLuc = tm;
                Scene s = GameCore.scene;
                System.out.println("[vong] LOI LOGIC #" + loiDem
                        + " man " + (s == null ? "null" : s.getClass().getName())
                        + " ban do " + Registry.mapId + ": " + e);
                if (loiDem <= 3 && e != null) {
                    e.printStackTrace();
                }
            }
            // Stops the loop and marks the core not ready, then repaints and pauses 40 ms; any
            // failure here is swallowed so this path cannot throw itself.
            GameCore.running = false;
            GameCore.ready = false;
            Canvas cv = GameCore.canvas;
            if (cv != null) cv.repaint();
            Thread.sleep(40);
        } catch (Throwable ignored) {
        }
    }


    public static void ngu(long ms) throws InterruptedException {
        if (x <= 1) {
            Thread.sleep(ms);
            return;
        }
        // Milliseconds until the next slot; sleeps at most 50 ms, or only yields when the slot is
        // already due.
        long nho = (lich - System.currentTimeMillis() * 1000) / 1000;
        if (nho >= 1) Thread.sleep(nho > 50 ? 50 : nho);
        else Thread.yield();
    }

    // =======================================================================
    // Tuỳ chọn (người chơi đổi ở đây)
    // =======================================================================

    public static void caiDat(KeyboardPanel pn) {
        // Forces option slot 4 on with value 0, sets its label, then lets DoHoa fill its own
        // options.
        doc();
        if (pn.shown != null && pn.shown.length > 4) pn.shown[4] = true;
        if (pn.flags != null && pn.flags.length > 4) pn.flags[4] = 0;
        nhan();
        DoHoa.caiDat(pn);
    }

    public static boolean doi(KeyboardPanel pn, int chieu) {
        // DoHoa gets first chance at the change; speed only changes when the panel is on row 4.
        if (DoHoa.doi(pn, chieu)) return true;
        if (pn.selected != 4) return false;
        x += chieu > 0 ? 1 : -1;
        // Wraps around: stepping below 1 gives 10 and above 10 gives 1.
        if (x < 1) x = 10;
        if (x > 10) x = 1;
        // Resets the schedule so ve resyncs to the new slot size.
        lich = 0;
        if (pn.flags != null && pn.flags.length > 4) pn.flags[4] = 0;
        nhan();
        try {
            RmsStore.save("avatarTocDo", new byte[]{(byte) x});
        } catch (Throwable ignored) {
        }
        return true;
    }

    private static void nhan() {
        String st = "x" + x;
        // The label shows the speed as e.g. "x3" in its first two fields.
        Labels.menus[4] = new String[]{st, st, "T\u1ed1c \u0111\u1ed9 game"};
    }

    // =======================================================================
    // Nhận tốc độ do MÁY CHỦ ep (S_TOC_DO = 59)
    // =======================================================================

    static void tuMayChu(int tocDo) {
        doc();
        // Zero means the server asks for the current speed; it is answered with a type 119 packet
        // carrying C_TOC_DO and x, and nothing changes locally.
        if (tocDo == 0) {
            try {

                Packet pk = new Packet((byte) 119);
                DataOutputStream os = pk.writer();
                os.writeByte(C_TOC_DO);
                os.writeByte(x);
                Connection.instance().send(pk);
            } catch (Throwable ignored) {
            }
            return;
        }
        // Values outside 1 to 10 are ignored.
        if (tocDo < 1 || tocDo > 10) return;
        x = tocDo;
        lich = 0;
        nhan();
        try {
            RmsStore.save("avatarTocDo", new byte[]{(byte) x});
        } catch (Throwable ignored) {
        }
    }

    private static void doc() {
        if (daDoc) return;
        // Set before loading, so a missing or failed record is not retried and x keeps its value.
        daDoc = true;
        try {
            byte[] b = RmsStore.load("avatarTocDo");
            // Only a first byte from 1 to 10 is accepted.
            if (b != null && b.length > 0 && b[0] >= 1 && b[0] <= 10) x = b[0];
        } catch (Throwable ignored) {
        }
    }
}
