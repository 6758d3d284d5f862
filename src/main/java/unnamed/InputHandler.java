/*
 * The farm's input steps. Stage 0 is a tap on the farm (ChuongGa turns it into 2 on the coop, 3
 * elsewhere), stage 1 the fire key; the channel says which slot acts (2 and up: the coop).
 * A tap elsewhere picks an object, and a second object asks the server to swap the two.
 */
package unnamed;

class InputHandler {
    /** The object picked by the last tap, or null. */
    DoiTuong chon;

    void tru(int stage, int channel) {
        if (stage == 2 || stage == 1 && channel >= 2) {
            EndScene.gui(EndScene.COOP, 0, 0);
        } else if (stage == 3) {
            DoiTuong d = NongTrai.tai(NongTrai.box.x, NongTrai.box.y);
            if (d == null || chon == null || d == chon) {
                chon = d;
                return;
            }
            // an action between two objects: refused unless both and the house are there
            if (CuoiAn.cho(chon.code, d.code)) {
                TrangThai.SDA = chon.code;
                TrangThai.SDB = d.code;
                TrangThai.LOI_CHO = true;
                EndScene.gui(EndScene.SWAP, chon.code, d.code);
            }
            chon = null;
        }
    }
}
