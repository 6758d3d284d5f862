/*
 * Resolves a tap at NongTrai.box into a chosen actor. It only proceeds when the current
 * GameCore.scene is an EndScene, NongTrai.mon is 24 or 53, the scene is not paused and its owner
 * matches GameMidlet.player.id. It then picks, among EndScene.actors that are also in
 * NongTrai.dsVe, the one whose aim point is nearest the tap within its hit radius. The pick is
 * stored in NongTrai.conChon before choose(2, 0) is called, and any exception yields false.
 */
package unnamed;

import java.util.Vector;

import main.GameCore;
import main.GameMidlet;

public final class ChamVat {

    private ChamVat() {}

    public static boolean cham() {
        // Runs before every check and outside the try, so it happens even when the tap is
        // rejected.
        HdUi.chamNuoc();
        try {
            if (!(GameCore.scene instanceof EndScene)) {
                return false;
            }
            if (NongTrai.mon != 24 && NongTrai.mon != 53) {
                return false;
            }
            if (EndScene.paused || EndScene.owner != GameMidlet.player.id
                    || EndScene.actors == null || NongTrai.dsVe == null) {
                return false;
            }
            int cx = NongTrai.box.x;
            int cy = NongTrai.box.y;
            // The scale sc multiplies actor positions and the fallback radius; a zero or negative
            // Display2.scale is treated as 1.
            int sc = Display2.scale <= 0 ? 1 : Display2.scale;
            Actor best = null;
            long bestD = Long.MAX_VALUE;
            for (int i = 0; i < EndScene.actors.size(); i++) {
                Object o = EndScene.actors.elementAt(i);
                if (!(o instanceof Actor)) {
                    continue;
                }
                Actor a = (Actor) o;
                if (!dangVe(a)) {
                    continue;
                }
                boolean boss = a instanceof BossActor;
                // Worked case: radius 0 and sc 2 give r = 32, so a normal actor aims at y*2 -
                // 16 with rad = 24 + 16 = 40; a boss aims at y*2 - 5 with rad = 52.
                int r = a.radius > 0 ? a.radius : 16 * sc;
                int tx = a.x * sc;
                int ty = a.y * sc - (boss ? r / 6 : r / 2);
                int rad = boss ? r + 10 * sc : (r * 3 / 4 + 8 * sc);
                long dx = cx - tx;
                long dy = cy - ty;
                // Squared distances are compared in long, so no square root is needed and large
                // offsets cannot overflow int; the strict < keeps the earlier actor on a tie.
                long d = dx * dx + dy * dy;
                if (d <= (long) rad * rad && d < bestD) {
                    bestD = d;
                    best = a;
                }
            }
            if (best == null) {
                return false;
            }
            NongTrai.conChon = best;
            ((EndScene) GameCore.scene).choose(2, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Matches by identity (==), not equals, scanning from the end; callers must have checked that
     * NongTrai.dsVe is non-null.
     */
    private static boolean dangVe(Object o) {
        Vector v = NongTrai.dsVe;
        for (int i = v.size() - 1; i >= 0; i--) {
            if (v.elementAt(i) == o) {
                return true;
            }
        }
        return false;
    }
}
