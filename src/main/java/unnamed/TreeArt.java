/*
 * Tree images by id, loaded once from /tree/<id>.png; a missing one gives a frame without image.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TreeArt {
    private static final Hashtable FRAMES = new Hashtable();

    private TreeArt() {
    }

    static ImageFrame frame(short id) {
        return FrameRegistry.frame(FRAMES, "/tree/", id);
    }

    static void draw(Graphics g, int id, int x, int y, int anchor) {
        ImageFrame f = frame((short) id);
        if (f.image != null) g.drawImage(f.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
