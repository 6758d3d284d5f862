/*
 * A halo: frames placed around the actor, one per slot with its offset (map units) from the top
 * of the head. ticks counts the milliseconds it has been worn; the sparks show from 2000.
 */
package unnamed;

public class HaloEffect extends Effect {
    int ticks;
    short[] frameIds;
    byte[] offsetX, offsetY;

    /** When it was put on. */
    final long since = System.currentTimeMillis();

    HaloEffect(short[] frameIds, byte[] offsetX, byte[] offsetY) {
        super(3, (short) -1);
        this.frameIds = frameIds;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
