/*
 * One unit an actor is drawn from (a body part) or wears (an effect). type 3 is a halo, 30 the
 * skin; below 20 lower body, from 20 upper body. Drawn from its frame with the frame's bottom
 * centre at (x, y), mirrored when dir says so.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Effect {
    int type;
    short frameId = -1;

    Effect(int type, short frameId) {
        this.type = type;
        this.frameId = frameId;
    }

    void draw(Graphics g, int arg, int x, int y, int dir) {
        ImageFrame f = FrameRegistry.frame(frameId);
        if (f.image == null) return;
        g.drawRegion(f.image, 0, 0, f.width, f.height, dir == Direction.MIRRORED ? Direction.MIRRORED : 0,
                x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
