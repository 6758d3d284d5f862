/*
 * The camera in world pixels. x eases toward targetX each tick (MapState); y is set directly
 * through Cam.datDoc, or follows the player, kept between groundY and maxGroundY.
 */
package unnamed;

public final class CameraState {
    private static final CameraState INSTANCE = new CameraState();

    int x, y;
    int targetX;
    int groundY, maxGroundY;

    static CameraState getInstance() {
        return INSTANCE;
    }
}
