/*
 * Frames by id, loaded once from /f/<id>.png. A missing file gives a frame with index -1, so
 * callers skip it.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameRegistry {
    private static final Hashtable FRAMES = new Hashtable();

    private FrameRegistry() {
    }

    static ImageFrame frame(short id) {
        return frame(FRAMES, "/f/", id);
    }

    /**
     * A frame of a cache, loaded once from dir + id + ".png"; without the file its image is null
     * and its index -1.
     */
    static ImageFrame frame(Hashtable cache, String dir, short id) {
        Short key = new Short(id);
        ImageFrame f = (ImageFrame) cache.get(key);
        if (f == null) {
            f = new ImageFrame();
            try {
                f.image = Image.createImage(dir + id + ".png");
                f.width = f.image.getWidth();
                f.height = f.image.getHeight();
                f.index = id;
            } catch (Throwable e) {
                f.image = null;
            }
            cache.put(key, f);
        }
        return f;
    }

    /** Draws frame idx placed by anchor; nothing when it is missing. */
    static void draw(Graphics g, int idx, int x, int y, int anchor) {
        ImageFrame f = frame((short) idx);
        if (f.image != null) g.drawImage(f.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
