/*
 * A sheet of square tiles (host coordinates, H2). Tile t sits at column t / perColumn, row
 * t % perColumn of the sheet. Without a sheet image each tile is drawn as a plain colour block.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet {
    private static final int[] COLORS = {0x5DA130, 0x7FA0C8, 0x8A6A3A, 0xC8B080, 0x406020, 0x303030};

    Image image;
    int tileW, tileH;
    int perColumn;

    /** The map tile sheet: the HD sheet when HdAnh asks for kind 1 and it ships, else the plain one. */
    static TileSet load(int size) {
        Image im = null;
        try {
            if (HdAnh.loai(0) == 1) im = H2.createImage("/hd/tiles.png");
        } catch (Throwable e) {
        }
        try {
            if (im == null) im = H2.createImage("/tiles.png");
        } catch (Throwable e) {
        }
        return new TileSet(im, size, size);
    }

    TileSet(Image image, int tileW, int tileH) {
        this.image = image;
        this.tileW = tileW;
        this.tileH = tileH;
        this.perColumn = image == null ? 1 : Math.max(1, H2.getHeight(image) / tileH);
    }

    /** Draws tile `tile` with a drawRegion transform, placed by anchor. */
    void drawTile(int tile, int x, int y, int transform, int anchor, Graphics g) {
        if (image == null || tile < 0) {
            if ((anchor & Graphics.HCENTER) != 0) x -= tileW / 2;
            if ((anchor & Graphics.RIGHT) != 0) x -= tileW;
            if ((anchor & Graphics.VCENTER) != 0) y -= tileH / 2;
            if ((anchor & Graphics.BOTTOM) != 0) y -= tileH;
            g.setColor(COLORS[(tile < 0 ? 0 : tile) % COLORS.length]);
            H2.fillRect(g, x, y, tileW, tileH);
            return;
        }
        int col = tile / perColumn, row = tile % perColumn;
        if ((col + 1) * tileW > H2.getWidth(image)) return;
        H2.drawRegion(g, image, col * tileW, row * tileH, tileW, tileH, transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws the cell at (col, row) of the sheet with its top-left at (x, y). */
    void drawTile(int col, int row, int x, int y, Graphics g) {
        drawTile(col * perColumn + row, x, y, 0, Graphics.TOP | Graphics.LEFT, g);
    }
}
