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
        "cay_tinh_yeu", "gau_tim", "bong_tim", "hom_thu_tinh", "ghe_tim", "bo_hoa", "hop_socola", "nen_tim",
        "banh_kem_to", "sao_vui", "hop_lo_xo", "xe_bong_ngo", "chum_bong", "banh_kem", "keo_bong_gon",
        "mu_tiec", "keo_no", "bi_khong_lo", "bu_nhin_bi", "vac_thuoc", "bia_mo", "cay_ma", "bi_chong", "nen",
        "thap_hoa", "chau_hoa", "huong_duong", "xe_hoa", "chau_tulip", "dai_phun", "binh_tuoi", "dau_lau_to",
        "mam_cung", "den_long_trang", "lo_hoa_vang", "bat_huong", "mai_to", "chau_quat", "dao_chau",
        "den_long_tet", "banh_chung", "cuc_vang", "den_long_nho", "hop_mut", "bang_2027", "den_sao",
        "gian_phao", "hop_qua_vang", "nha_keo", "keo_mut_cao", "cupcake_to", "cay_keo_bong", "kem_que",
        "keo_gay2", "keo_deo", "banh_quy", "anh_dao_to", "chau_anh_dao", "den_da", "o_giay", "den_giay",
        "den_ong_sao_to", "den_ca_chep", "tho_ngoc", "mam_banh", "den_sao_nho", "banh_tt", "dua_bien_to",
        "du_bien", "lau_cat", "phao_boi", "van_luot", "bong_bien", "xo_cat", "dua_nuoc", "cay_phong_to",
        "dong_la", "xe_bi_ngo", "gio_tao", "bu_nhin", "nam_thu", "qua_thong", "vong_quay_ngua", "chong_chong",
        "ngua_bap_benh", "gau_bong", "khoi_go", "bong_da", "lau_dai_bien", "san_ho", "rong_bien", "ruong_bau",
        "sao_bien_da", "vo_so", "ngoc_trai", "nha_nam", "nam_sang", "den_tien", "hoa_pha_le", "dom_dom_lo",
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
