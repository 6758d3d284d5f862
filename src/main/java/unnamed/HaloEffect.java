/*
 * A halo: frames placed around the actor, one per slot with its offset (map units). ticks counts
 * up while it is worn; the sparks show from 2000.
 */
package unnamed;

public class HaloEffect extends Effect {
    int ticks;
    short[] frameIds;
    byte[] offsetX, offsetY;

    HaloEffect() {
        type = 3;
    }
}
