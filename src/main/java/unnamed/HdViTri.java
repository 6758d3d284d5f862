/*
 * Decoration data: TEN names the decoration images (/hdx/p_<name>.png) and VT places some of them,
 * five ints a record: map id, type (-2 any theme, -1 themes 1..5, -3 themes 2..5, k > 0 theme k
 * only), index in TEN, x centre and y bottom in map units.
 */
package unnamed;

final class HdViTri {
    static final String[] TEN = {
        "cay_bang", "nguoi_tuyet2", "canh_cut", "hop_qua", "gau_noel", "thong_tuyet", "nguoi_tuyet",
        "xe_tuyet", "keo_gay", "pha_le", "keo_mut", "qua_nho", "tat_noel", "keo_mut2",
    };

    static final int[] VT = {
        0, -2, 0, 36, 95,
        0, -2, 3, 228, 119,
        0, -2, 5, 420, 239,
        0, 1, 6, 300, 95,
    };

    private HdViTri() {
    }
}
