/*
 * Works on a PadLayout whose keys bytes are row-major, with -1 to -4 marking direction cells.
 * vung maps a screen point to a cell index. phim1 and phim2 read cells through indices packed into
 * an int. ve draws a small triangle on the border between each pair of neighbouring direction
 * cells where exactly one cell is vertical. Every public path except phim1 and phim2 first checks
 * the layout with hop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DiCheo {

    private DiCheo() {
    }

    // huong: -1 tren, -2 duoi, -3 trai, -4 phai
    public static boolean laHuong(int q) {
        return q == -1 || q == -2 || q == -3 || q == -4;
    }

    // true khi dung mot trong hai ma la huong doc (-1/-2)
    static boolean vuong(int q, int u) {
        // Examples: -1 with -3 gives true; -1 with -2 or -3 with -4 gives false.
        boolean dung1 = (q == -1 || q == -2);
        boolean dung2 = (u == -1 || u == -2);
        return dung1 != dung2;
    }

    /**
     * Rejecting zero cell sizes and columns keeps the divisions in vung and ve from dividing by
     * zero.
     */
    private static boolean hop(PadLayout map) {
        return map != null && !map.hidden && map.keys != null
                && map.cellWidth > 0 && map.cellHeight > 0 && map.columns > 0;
    }

    /**
     * Positions outside the grid and non-direction cells both read as 0, which ve treats as
     * nothing to draw.
     */
    private static int huongO(PadLayout map, int col, int row) {
        if (col < 0 || row < 0 || col >= map.columns) {
            return 0;
        }
        int idx = row * map.columns + col;
        if (idx >= map.keys.length) {
            return 0;
        }
        byte q = map.keys[idx];
        return laHuong(q) ? q : 0;
    }

    // chi so o chua diem (x,y), -1 neu ngoai luoi
    public static int vung(PadLayout map, int x, int y) {
        if (!hop(map) || x < map.x || y < map.y) {
            return -1;
        }
        // Integer division picks the cell: map.x 10 and map.cellWidth 20 put x = 55 in column 2;
        // rows are only bounded through the index check below.
        int col = (x - map.x) / map.cellWidth;
        int row = (y - map.y) / map.cellHeight;
        if (col >= map.columns) {
            return -1;
        }
        int idx = row * map.columns + col;
        if (idx < 0 || idx >= map.keys.length) {
            return -1;
        }
        if (laHuong(map.keys[idx])) { // goc/canh ke o huong vuong goc -> o cheo, luu (o+1)<<8
            int fx = (x - map.x) % map.cellWidth, fy = (y - map.y) % map.cellHeight;
            int hx = fx < map.cellWidth / 4 ? -1 : fx >= map.cellWidth * 3 / 4 ? 1 : 0;
            int hy = fy < map.cellHeight / 4 ? -1 : fy >= map.cellHeight * 3 / 4 ? 1 : 0;
            int[] d = {hx, hy, hx, 0, 0, hy}; // goc truoc, roi hai canh
            for (int k = 0; k < 6; k += 2) {
                int q = (d[k] | d[k + 1]) == 0 ? 0 : huongO(map, col + d[k], row + d[k + 1]);
                if (q != 0 && vuong(map.keys[idx], q))
                    return idx | (((row + d[k + 1]) * map.columns + col + d[k] + 1) << 8);
            }
        }
        return idx;
    }

    // byte thap cua ma: chi so o
    public static int phim1(PadLayout map, int ma) {
        if (ma < 0) {
            return 0;
        }
        // The low byte is used directly as a cell index; a negative code reads as 0.
        return map.keys[ma & 0xFF];
    }

    // byte thu hai cua ma, tru 1: chi so o (0 = khong co)
    public static int phim2(PadLayout map, int ma) {
        // The second byte is stored plus one so 0 can mean none: code 0x0305 reads keys[2].
        int b = ma < 0 ? 0 : ((ma >> 8) & 0xFF);
        return b == 0 ? 0 : map.keys[b - 1];
    }

    /**
     * Unit step of a direction: -3 is x-1, -4 is x+1.
     */
    private static int dxCua(int q) {
        return q == -3 ? -1 : (q == -4 ? 1 : 0);
    }

    /**
     * -1 is y-1 and -2 is y+1, matching screen coordinates where y grows downward.
     */
    private static int dyCua(int q) {
        return q == -1 ? -1 : (q == -2 ? 1 : 0);
    }

    // ve tam giac nho quanh (cx,cy) theo huong (dx,dy)*len
    private static void tam(Graphics g, int cx, int cy, int dx, int dy, int len) {
        int side = len;
        g.fillTriangle(cx + dx * len, cy + dy * len,
                cx - dx * side, cy + dy * side,
                cx + dx * side, cy - dy * side);
    }

    // ve mui ten noi hai o ke nhau co huong vuong goc
    public static void ve(PadLayout map, Graphics g) {
        if (!hop(map)) {
            return;
        }
        // Triangle size is a ninth of the smaller cell side with a floor of 2; 24x30 cells give 2.
        int sz = map.cellWidth < map.cellHeight ? map.cellWidth : map.cellHeight;
        int len = sz / 9;
        if (len < 2) {
            len = 2;
        }
        g.setColor(0x3f8f86);
        // Ceiling division counts a partly filled last row: 10 cells in 4 columns give 3 rows.
        int rows = (map.keys.length + map.columns - 1) / map.columns;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < map.columns; c++) {
                int q = huongO(map, c, r);
                if (q == 0) {
                    continue;
                }
                int px = map.x + c * map.cellWidth;
                int py = map.y + r * map.cellHeight;
                // Only the right, lower, lower-right and lower-left neighbours are checked, so
                // each pair is drawn once from its upper or left cell. The summed steps give a
                // diagonal, e.g. -4 with -1 points (1,-1).
                int u = huongO(map, c + 1, r);
                if (u != 0 && vuong(q, u)) {
                    tam(g, px + map.cellWidth, py + map.cellHeight / 2,
                            dxCua(q) + dxCua(u), dyCua(q) + dyCua(u), len);
                }
                u = huongO(map, c, r + 1);
                if (u != 0 && vuong(q, u)) {
                    tam(g, px + map.cellWidth / 2, py + map.cellHeight,
                            dxCua(q) + dxCua(u), dyCua(q) + dyCua(u), len);
                }
                u = huongO(map, c + 1, r + 1);
                if (u != 0 && vuong(q, u)) {
                    tam(g, px + map.cellWidth, py + map.cellHeight,
                            dxCua(q) + dxCua(u), dyCua(q) + dyCua(u), len);
                }
                u = huongO(map, c - 1, r + 1);
                if (u != 0 && vuong(q, u)) {
                    tam(g, px, py + map.cellHeight,
                            dxCua(q) + dxCua(u), dyCua(q) + dyCua(u), len);
                }
            }
        }
    }
}
