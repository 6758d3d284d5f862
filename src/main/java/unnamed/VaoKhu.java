/*
 * Plays a short appearance effect over actors that show up on the current map after it was
 * entered. truoc runs before an actor is drawn: it starts a 1100 ms timer the first time it sees
 * an eligible actor, draws a backdrop, and narrows the clip so the actor is revealed through a
 * widening strip. sau runs after the actor, restores that clip and draws sparks and a flash on
 * top. The two calls share static state, so sau must follow each truoc for the same actor and
 * Graphics. Progress is measured as p, per mille of the run.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class VaoKhu {

    /**
     * Mode switch read by hop and truoc: 0 or less turns the effect off, 1 limits it to actors for
     * which ThuMuot.thuCuoi is non-null, and 2 or more applies it to every new actor.
     */
    static int che = 1;

    static final int DAI = 1100;
    static final int MAU = 0x8F62FF;
    static final int MAU2 = 0x6FE3FF;

    /**
     * Actors already handled on this map, each mapped to MARK; an actor with no entry has not been
     * seen yet.
     */
    private static final Hashtable seenActors = new Hashtable();
    private static final Object MARK = new Object();
    /**
     * Start time per actor, held as a one-element long array; an entry exists only while an effect
     * is pending or running.
     */
    private static final Hashtable startTimes = new Hashtable();

    private static int lastMapX = -999;
    private static int lastMapY = -999;

    /**
     * Actor whose draw narrowed the clip, together with the clip it replaced; null when nothing
     * needs restoring.
     */
    private static Actor clipOwner;
    private static int savedClipX, savedClipY, savedClipW, savedClipH;

    private VaoKhu() {
    }

    /**
     * Forgets an actor, so its next truoc treats it as new and can start the effect again.
     */
    static void lai(Actor a) {
        seenActors.remove(a);
        startTimes.remove(a);
    }

    static boolean hop(Actor a) {
        if (che >= 2) return true;
        if (che == 1) return ThuMuot.thuCuoi(a) != null;
        return false;
    }

    public static void truoc(Actor a, Graphics g) {
        // Restores a clip that was left narrowed when sau did not run for the previous actor, so
        // the narrowing never carries over to the next actor.
        if (clipOwner != null && g != null) {
            try {
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            } catch (Throwable t) {
            }
        }
        clipOwner = null;
        if (che <= 0 || a == null || g == null) return;
        try {
            if (main.GameCore.scene != MapState.current()) return;

            long now = System.currentTimeMillis();

            // Actors already present when the map changes get no effect
            if (MapState.mapX != lastMapX || MapState.mapY != lastMapY) {
                lastMapX = MapState.mapX;
                lastMapY = MapState.mapY;
                seenActors.clear();
                startTimes.clear();
                // Every non-player actor already in Registry.list is marked seen, so only actors
                // added later get the effect.
                java.util.Vector list = Registry.list;
                if (list != null) {
                    for (int k = 0; k < list.size(); k++) {
                        Object o = list.elementAt(k);
                        if (o instanceof Actor && o != main.GameMidlet.player)
                            seenActors.put(o, MARK);
                    }
                }
            }

            if (a.removed) return;

            if (seenActors.get(a) == null) {
                // The table is emptied once it holds more than 400 entries, which keeps its size
                // bounded.
                if (seenActors.size() > 400) seenActors.clear();
                seenActors.put(a, MARK);
                // The actor is marked seen even when hop refuses it, so eligibility is decided
                // once per actor per map.
                if (hop(a)) startTimes.put(a, new long[]{now});
            }

            long[] t = (long[]) startTimes.get(a);
            if (t == null) return;
            // A negative dt, from the clock moving back, or a dt of DAI or more ends the effect
            // and drops the timer.
            int dt = (int) (now - t[0]);
            if (dt < 0 || dt >= DAI) {
                startTimes.remove(a);
                return;
            }

            int sc = Display2.scale > 0 ? Display2.scale : 1;
            boolean beast = ThuMuot.thuCuoi(a) != null;
            // The box is 120 by 132 units for a beast and 66 by 86 otherwise, times the display
            // scale; it is centred on a.x, and its bottom sits 10 units below a.y.
            int w = (beast ? 120 : 66) * sc;
            int h = (beast ? 132 : 86) * sc;
            int x = a.x * sc - w / 2;
            int bottomY = (a.y + 10) * sc;
            int y = bottomY - h;
            // Example: dt 550 gives p = 550 * 1000 / 1100 = 500.
            int p = dt * 1000 / DAI;

            if (HdUi.hd()) {
                HdUi.kieu(g, 12, x, y, w, h, p, MAU);
            } else {
                drawPlain(g, a, x, y, w, h, p);
            }

            // Clip the actor to a widening strip until it is fully revealed
            int splitEnd = 264 + 326;
            // Before p 264 the strip is 0 wide, so the actor is hidden. From 264 to 590 it widens
            // by a smoothstep s*s*(3-2s) in thousandths; for example, p 427 gives s 500, f 500 and
            // half the box width. From 590 on, no clip is applied.
            if (p < splitEnd) {
                int halfW = 0;
                if (p > 264) {
                    int s = (p - 264) * 1000 / 326;
                    int f = s * s / 1000 * (3000 - 2 * s) / 1000;
                    halfW = w * f / 1000;
                }
                // The current clip is saved before clipRect narrows it, so that sau or the next
                // truoc can put it back.
                savedClipX = g.getClipX();
                savedClipY = g.getClipY();
                savedClipW = g.getClipWidth();
                savedClipH = g.getClipHeight();
                clipOwner = a;
                g.clipRect(a.x * sc - halfW / 2, y - 60 * sc, halfW, h + 90 * sc);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Restores the clip if this actor owns it. From p 109 it then draws 24 sparks, and between p
     * 636 and 818 a cross-shaped flash, all centred 54% of the box height above the actor's base.
     */
    public static void sau(Actor a, Graphics g) {
        if (a == null || g == null) return;
        try {
            if (clipOwner == a) {
                clipOwner = null;
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            }
            long[] t = (long[]) startTimes.get(a);
            if (t == null) return;
            int dt = (int) (System.currentTimeMillis() - t[0]);
            if (dt < 0 || dt >= DAI) return;
            int p = dt * 1000 / DAI;
            if (p < 109) return;

            int sc = Display2.scale > 0 ? Display2.scale : 1;
            boolean beast = ThuMuot.thuCuoi(a) != null;
            int h = (beast ? 132 : 86) * sc;
            int x = a.x * sc;
            int y = (a.y + 10) * sc - h * 54 / 100;
            // A seed built from the actor's seed and the map row keeps each spark's delay, angle
            // and radius the same from frame to frame.
            int seed = a.seed * 131 ^ lastMapY;
            int oldColor = g.getColor();

            for (int i = 0; i < 24; i++) {
                // Each spark starts at p 109 plus a hashed delay under 473. Its own progress sp
                // runs 10% faster than p, and the spark is shown only while sp lies between 0 and
                // 560.
                int sp = (p - (109 + bam(seed, i) % 473)) * 1100 / 1000;
                if (sp < 0 || sp > 560) continue;
                int ang = bam(seed + 3, i) % 64;
                int rad = ((beast ? 70 : 46) + bam(seed + 5, i) % 40) * sp / 1000;
                // The +16 index gives the cosine. Height is squashed to three quarters, and
                // sp*sp/60000 lifts the spark as it ages: sp 300 rises 1 unit and sp 560 rises 5.
                int px = x + SIN[(ang + 16) % 64] * rad / 1024 * sc;
                int py = y + SIN[ang] * rad / 1024 * 3 / 4 * sc - (sp * sp / 60000) * sc;
                int sz = sp < 360 ? (i % 3 == 0 ? 2 : 1) : 1;
                g.setColor(i % 4 == 0 ? 0xFFFFFF : (i % 2 == 0 ? MAU2 : 0xD9C8FF));
                g.fillRect(px - sz * sc / 2, py - sz * sc / 2, sz * sc, sz * sc);
            }

            if (p > 636 && p < 818) {
                // life runs from 0 to 182 over the flash window, so each arm grows from 2 units to
                // 20 or 30 units plus 2.
                int life = 182 - (818 - p);
                int flash = (beast ? 30 : 20) * sc * life / 182 + 2 * sc;
                g.setColor(0xFFFFFF);
                g.fillRect(x - flash, y, flash * 2 + sc, sc);
                g.fillRect(x, y - flash, sc, flash * 2 + sc);
                g.setColor(MAU);
                g.fillRect(x - flash / 2, y - sc, flash + sc, sc);
                g.fillRect(x - flash / 2, y + sc, flash + sc, sc);
            }

            g.setColor(oldColor);
        } catch (Throwable t) {
        }
    }

    /**
     * Draws the backdrop used when HdUi.hd is false: a dark, outlined vertical band whose width
     * follows body and height follows cloudScale, both in thousandths. body overshoots to 1080 by
     * p 220, holds at 1000 until 680, then falls quadratically. cloudScale goes from 300 to 1000,
     * holds, then drops to 650.
     */
    private static void drawPlain(Graphics g, Actor a, int x, int y, int w, int h, int p) {
        int body;
        int cloudScale;
        if (p < 220) {
            int s = p * 1000 / 220;
            int f = s * s / 1000 * (3000 - 2 * s) / 1000;
            body = f * 108 / 100;
            cloudScale = 300 + 700 * (1000 - (1000 - s) * (1000 - s) / 1000) / 1000;
        } else if (p < 680) {
            body = 1000;
            cloudScale = 1000;
        } else {
            int s = (p - 680) * 1000 / 320;
            body = (1000 - s) * (1000 - s) / 1000;
            cloudScale = 1000 - 350 * s / 1000;
        }
        if (body <= 10) return;

        int cx = x + w / 2;
        int baseY = y + h * 46 / 100;
        int fH = h * 46 / 100 * cloudScale / 1000;
        int W = w * 205 / 1000 * body / 1000;
        final int rows = 12;
        int seed = a.seed * 131 ^ lastMapY;
        int[] leftX = new int[rows + 1];
        int[] rightX = new int[rows + 1];
        int[] yy = new int[rows + 1];

        for (int i = 0; i <= rows; i++) {
            // u runs from -1000 to 1000 over 13 rows, and the half-width is W times sqrt(1-u*u).
            // For u 0, can(1000000) = 1000 gives the full W; for u at ±1000 it is 0.
            int u = -1000 + 2000 * i / rows;
            int half = 1000 - u * u / 1000;
            int ellipse = W * can(half * 1000) / 1000;
            // Each row is scaled by a hashed 85% to 115% and shifted sideways by up to 8% of w,
            // with the shift fading toward the ends.
            int waver = ellipse * (850 + bam(seed + 7, i) % 300) / 1000;
            int skew = (bam(seed, i) % 1000 - 500) * w * 16 / 100 / 1000 * half / 1000;
            yy[i] = baseY + fH * u / 1000;
            leftX[i] = cx + skew - waver;
            rightX[i] = cx + skew + waver;
        }

        int oldColor = g.getColor();
        g.setColor(0x24124A);
        // Each band between two rows is filled as two triangles.
        for (int i = 0; i < rows; i++) {
            g.fillTriangle(leftX[i], yy[i], rightX[i], yy[i], leftX[i + 1], yy[i + 1]);
            g.fillTriangle(rightX[i], yy[i], rightX[i + 1], yy[i + 1], leftX[i + 1], yy[i + 1]);
        }
        // The outline is drawn twice: in MAU 2 pixels outside the edges, then in a light tint on
        // the edges.
        for (int pass = 0; pass < 2; pass++) {
            g.setColor(pass == 0 ? MAU : 0xF2ECFF);
            int inset = pass == 0 ? 2 : 0;
            for (int i = 0; i < rows; i++) {
                g.drawLine(leftX[i] - inset, yy[i], leftX[i + 1] - inset, yy[i + 1]);
                g.drawLine(rightX[i] + inset, yy[i], rightX[i + 1] + inset, yy[i + 1]);
            }
        }
        g.setColor(oldColor);
    }

    // Sine and cosine tables, 64 steps per turn, scaled to 1024
    static final int[] SIN = new int[64];
    static final int[] COS = new int[64];

    static {
        // Entries 0 to 32 mirror the quarter-wave q to form the positive half, and 32 to 63 negate
        // it; index 20, for example, uses q[12]. COS is SIN shifted a quarter turn.
        int[] q = {0, 100, 200, 297, 392, 483, 569, 650, 724, 792, 851, 903, 946, 980, 1004, 1019, 1024};
        for (int i = 0; i < 64; i++) {
            int idx = i % 32;
            int v = idx <= 16 ? q[idx] : q[32 - idx];
            SIN[i] = i < 32 ? v : -v;
        }
        for (int i = 0; i < 64; i++) COS[i] = SIN[(i + 16) % 64];
    }

    // Non-negative integer hash of two values
    static int bam(int a, int b) {
        // Clearing the sign bit keeps results non-negative, so callers can apply % directly.
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        return h & 0x7FFFFFFF;
    }

    // Integer square root (Newton's method)
    static int can(int v) {
        // Returns the floor of the square root, or 0 for v at or below 0. It stops once the guess
        // no longer decreases; for example, can(1000000) is 1000.
        if (v <= 0) return 0;
        int x = v, y = (v + 1) / 2;
        while (y < x) {
            x = y;
            y = (y + v / y) / 2;
        }
        return x;
    }
}
