/*
 * An object placed on the map at (posX, posY) in map units, with its footprint width and height.
 * kind says what it is; decorations (30000) and farm cells (-10) stay where they are placed.
 */
package unnamed;

public class Projectile extends Display2 {
    final int kind;
    int posX;
    int width;
    short height;

    Projectile(int kind, int x, int y, int width) {
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.width = width;
    }
}
