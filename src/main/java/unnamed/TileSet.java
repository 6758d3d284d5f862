/*
 * A sheet of square tiles. Tile t sits at column t / perRow, row t % perRow of the sheet. Without
 * a sheet image each tile is drawn as a plain colour block.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet {
    private static final int[] COLORS = {0x5DA130, 0x7FA0C8, 0x8A6A3A, 0xC8B080, 0x406020, 0x303030};

    Image image;
    int tileW, tileH;
    int perRow;

    TileSet(Image image, int tileW, int tileH) {
        this.image = image;
        this.tileW = tileW;
        this.tileH = tileH;
        this.perRow = image == null ? 1 : Math.max(1, image.getHeight() / tileH);
    }

    /** Draws tile `tile` with a drawRegion transform, placed by anchor. */
    void drawTile(int tile, int x, int y, int transform, int anchor, Graphics g) {
        if (image == null || tile < 0) {
            if ((anchor & Graphics.HCENTER) != 0) x -= tileW / 2;
            if ((anchor & Graphics.RIGHT) != 0) x -= tileW;
            if ((anchor & Graphics.VCENTER) != 0) y -= tileH / 2;
            if ((anchor & Graphics.BOTTOM) != 0) y -= tileH;
            g.setColor(COLORS[(tile < 0 ? 0 : tile) % COLORS.length]);
            g.fillRect(x, y, tileW, tileH);
            return;
        }
        int col = tile / perRow, row = tile % perRow;
        if ((col + 1) * tileW > image.getWidth()) return;
        g.drawRegion(image, col * tileW, row * tileH, tileW, tileH, transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws the cell at (col, row) of the sheet with its top-left at (x, y). */
    void drawTile(int col, int row, int x, int y, Graphics g) {
        drawTile(col * perRow + row, x, y, 0, Graphics.TOP | Graphics.LEFT, g);
    }
}
