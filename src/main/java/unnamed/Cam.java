/*
 * Static shortcuts over the CameraState singleton: read x and y, shift both, set the vertical
 * ground, and set the horizontal target.
 */
package unnamed;

/**
 * Truy cập nhanh trạng thái camera.
 */
public final class Cam {

    public static int x() {
        return CameraState.getInstance().x;
    }

    public static int y() {
        return CameraState.getInstance().y;
    }

    public static void dich(int dx, int dy) {
        CameraState.getInstance().x += dx;
        CameraState.getInstance().y += dy;
    }

    public static void datDoc(int y) {
        CameraState state = CameraState.getInstance();
        // maxGroundY only ever grows here. y snaps to the new ground at once, while datNgang only
        // sets targetX and leaves x alone.
        state.groundY = y;
        if (state.maxGroundY < y) {
            state.maxGroundY = y;
        }
        state.y = y;
    }

    public static void datNgang(int x) {
        CameraState.getInstance().targetX = x;
    }
}
