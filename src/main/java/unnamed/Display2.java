/*
 * Display metrics (map unit to pixel scale, tile size, line height) and the base of the objects
 * drawn on the map (Registry.objects, kept in ascending posY).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Display2 {
    /** Map unit to screen pixels: 1, or 2 on large screens. */
    static int scale = 1;
    /** Pixels per tile: Registry.tileSize * scale. */
    static int tileSize = 24;
    static int lineHeight = 14;

    /** Sort key, map units. */
    int posY;

    /** Draws the object in world pixels (the camera is already applied). */
    public void draw(Graphics g) {
    }
}
