/*
 * The auto-spin: while on, it counts turns and publishes them in TuDong.qLuot, one turn every
 * second divided by the server's speed TuDong.qsToc (1..3).
 */
package unnamed;

public final class HdDi {
    private static boolean on;
    private static long last;

    private HdDi() {
    }

    static boolean dangTuQuay() {
        return on;
    }

    static void batTuQuay() {
        on = true;
        TuDong.qLuot = 0;
        last = System.currentTimeMillis();
    }

    static void dungTuQuay() {
        on = false;
    }

    /** Runs each tick. */
    static void capNhat() {
        if (!on) return;
        long now = System.currentTimeMillis();
        if (now - last >= 1000 / Math.max(1, TuDong.qsToc)) {
            last = now;
            TuDong.qLuot++;
        }
    }
}
