/*
 * dat scans NongTrai.cho for the first cell equal to 95. It turns the first 80 cell among five
 * fixed offsets from it into 95, adds a Projectile for that cell to chuong and remembers the index
 * in gaO. cham records the last tap point. goi later rewrites the stage and channel passed to
 * input.tru: at stage 0 it tests whether that tap falls on gaO while mon is 24. The result, kept in
 * hoiGa, also changes later stage 1 calls, so dat and cham must run before goi for the check to
 * mean anything.
 */
package unnamed;

public final class ChuongGa {

    private ChuongGa() {}

    /**
     * -1 means no cell was converted; every dat call resets it first, so a failed or skipped dat
     * clears the previous cell.
     */
    static int gaO = -1;
    static int chamX = -1;
    static int chamY = -1;
    static boolean hoiGa;

    // vat 25: tim o 95, doi o 80 ke ben thanh 95 va nho lai o do
    public static void dat(int vat) {
        try {
            gaO = -1;
            if (vat != 25 || NongTrai.cho == null || NongTrai.soCot <= 0
                    || NongTrai.chuong == null || EndScene.thuoc == null) {
                return;
            }
            int qua = -1;
            for (int q = 0; q < NongTrai.cho.length; q++) {
                if (NongTrai.cho[q] == 95) {
                    qua = q;
                    break;
                }
            }
            if (qua < 0) {
                return;
            }
            // Cells are row-major with NongTrai.soCot columns: with soCot 10, index 23 gives column
            // 3, row 2.
            int qx = qua % NongTrai.soCot;
            int qy = qua / NongTrai.soCot;
            int[] dx = {4, 5, 3, 4, 5};
            int[] dy = {1, 1, 1, 0, 0};
            // Offsets are tried in order and the first 80 cell wins; from (3,2) the first
            // candidate is (7,3), index 37.
            for (int i = 0; i < dx.length; i++) {
                int tx = qx + dx[i];
                int ty = qy + dy[i];
                int idx = ty * NongTrai.soCot + tx;
                // Offsets past the right edge are skipped rather than wrapped into the next row,
                // and indices past the array end are skipped too.
                if (tx >= NongTrai.soCot || idx >= NongTrai.cho.length) {
                    continue;
                }
                if (NongTrai.cho[idx] != 80) {
                    continue;
                }
                NongTrai.cho[idx] = 95;
                NongTrai.chuong.addElement(new Projectile(-10,
                        tx * NongTrai.coO + 20,
                        ty * NongTrai.coO + 20,
                        EndScene.thuoc.getWidth()));
                NongTrai.xep(NongTrai.chuong);
                gaO = idx;
                return;
            }
        } catch (Throwable t) {
            gaO = -1;
        }
    }

    public static void cham(int x, int y) {
        ChuongGa.chamX = x;
        ChuongGa.chamY = y;
    }

    public static void goi(InputHandler input, int buoc, int kenh) {
        int s = buoc;
        int k = kenh;
        try {
            if (buoc == 0) {
                // Stage 0 becomes stage 2 with channel 0 on a hit, or stage 3 otherwise; while
                // hoiGa stays true, stage 1 calls get their channel raised by 2.
                hoiGa = gaO >= 0 && NongTrai.mon == 24
                        && NongTrai.oTai(chamX, chamY) == gaO;
                s = hoiGa ? 2 : 3;
                k = 0;
            } else if (buoc == 1 && hoiGa) {
                k = kenh + 2;
            }
        } catch (Throwable t) {
            // On any exception the original stage and channel pass through, so input.tru is always
            // called once.
            s = buoc;
            k = kenh;
        }
        input.tru(s, k);
    }
}
