/*
 * Places decorative image objects (HdVat) into the shared list Registry.objects for the current
 * map and theme HdUi.chuDe. capNhat runs every frame but rebuilds only when the map id, theme or
 * scene changes, or when its first placed object has left the list. A rebuild removes the objects
 * it placed earlier, which are tracked in dang. It then adds the fixed placements from HdViTri.VT
 * that the theme allows, and for themes 1 and up it fills free tiles with theme objects through
 * tuDat. Images load lazily, once per index, and every insert keeps the list ordered by posY.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import main.GameCore;

public final class HdTrangTri {

    private HdTrangTri() {
    }

    /**
     * This shares HdViTri.TEN, so an image index in HdViTri.VT, lay and soAnh all refer to the
     * same name.
     */
    static final String[] TEN = HdViTri.TEN;

    /** So dom lap lanh quanh vat; 0 = khong lap lanh. */
    static int lapLanh(String ten) {
        // The count becomes HdVat.lac, the number of sparkles drawn around the object; for example
        // "cay_den" gives 8 and any unlisted name gives 0. ten must be non-null because equals is
        // called on it.
        if (ten.equals("cay_den")) {
            return 8;
        }
        if (ten.equals("cay_thong_to") || ten.equals("cay_bang") || ten.equals("mai_to") || ten.equals("bang_2027")) {
            return 9;
        }
        if (ten.equals("pha_le") || ten.equals("den_sao") || ten.equals("gian_phao") || ten.equals("keo_mut_cao")
                || ten.equals("hoa_pha_le") || ten.equals("nam_sang") || ten.equals("den_tien")
                || ten.equals("nen_tim") || ten.equals("lo_hoa_vang")) {
            return 2;
        }
        if (ten.equals("cay_thong") || ten.equals("cong_tim") || ten.equals("den_ong_sao_to") || ten.equals("nha_nam")
                || ten.equals("lau_dai_bien") || ten.equals("cay_tinh_yeu") || ten.equals("banh_kem_to")
                || ten.equals("thap_hoa")) {
            return 5;
        }
        if (ten.equals("nha_keo") || ten.equals("vong_quay_ngua") || ten.equals("dai_phun") || ten.equals("bi_to")
                || ten.equals("chu_love") || ten.equals("khung_anh") || ten.equals("qua_cau")) {
            return 3;
        }
        return 0;
    }

    /** Loai den cua vat khi ve; 0 = khong co den. */
    static int denCua(String ten) {
        // The value is stored in HdVat.den and passed to HdUi.den while drawing; "cay_den" is the
        // only name that gives 1, and unlisted names give 0.
        if (ten.equals("cay_den")) {
            return 1;
        }
        if (ten.equals("den_long") || ten.equals("cay_thong") || ten.equals("cay_thong_to") || ten.equals("cay_bang")
                || ten.equals("cong_tim") || ten.equals("chu_love") || ten.equals("cong_bong")
                || ten.equals("mai_to") || ten.equals("den_long_tet") || ten.equals("den_long_nho")
                || ten.equals("bang_tet") || ten.equals("bang_2027") || ten.equals("den_sao")
                || ten.equals("nha_keo") || ten.equals("den_da") || ten.equals("den_giay")
                || ten.equals("den_ong_sao_to") || ten.equals("den_ca_chep") || ten.equals("den_sao_nho")
                || ten.equals("mam_banh") || ten.equals("nha_nam") || ten.equals("nam_sang")
                || ten.equals("den_tien") || ten.equals("dom_dom_lo") || ten.equals("lau_dai_bien")
                || ten.equals("cong_hoa") || ten.equals("khung_anh") || ten.equals("cay_tinh_yeu")
                || ten.equals("banh_kem_to") || ten.equals("nen_tim") || ten.equals("den_long_trang")
                || ten.equals("xe_bong_ngo")) {
            return 3;
        }
        if (ten.equals("nen") || ten.equals("bi_ngo") || ten.equals("bi_to") || ten.equals("bi_khong_lo")
                || ten.equals("dau_lau_to") || ten.equals("bi_chong") || ten.equals("bu_nhin_bi")
                || ten.equals("vac_thuoc") || ten.equals("qua_cau") || ten.equals("lo_hoa_vang")
                || ten.equals("mam_cung") || ten.equals("bat_huong")) {
            return 2;
        }
        return 0;
    }

    /** Anh khe theo loai (0..4), nap mot lan. */
    private static Image[] kheAnh = new Image[5];
    private static boolean[] kheThu = new boolean[5];

    static Image khe(int loai) {
        // An out-of-range type falls back to 0, so khe(7) returns the image for type 0.
        if (loai < 0 || loai > 4) {
            loai = 0;
        }
        if (!kheThu[loai]) {
            // The flag is set before loading, so a failed load is never retried and every later
            // call returns null.
            kheThu[loai] = true;
            try {
                kheAnh[loai] = Image.createImage("/hdx/p_khe_" + loai + ".png");
            } catch (Throwable t) {
            }
        }
        return kheAnh[loai];
    }

    /** Anh lap lanh, nap mot lan. */
    static Image sao;

    private static boolean saoThu;

    static Image sao() {
        // Uses the same load-once rule as khe; HdVat.draw calls this for every sparkling object.
        if (!saoThu) {
            saoThu = true;
            try {
                sao = Image.createImage("/hdx/p_lap_lanh.png");
            } catch (Throwable t) {
            }
        }
        return sao;
    }

    /**
     * These arrays run parallel to TEN, and the loaded flag is kept separate from the image so
     * that a failed load is remembered as null.
     */
    private static Image[] anh = new Image[TEN.length];
    private static boolean[] thu = new boolean[TEN.length];
    /**
     * Holds exactly the objects this class inserted into Registry.objects, so xoaDang can remove
     * them without touching others.
     */
    private static Vector dang = new Vector();
    /**
     * The keys of the last build start at -999, and manDang starts null, so the first capNhat call
     * does not match them and always builds.
     */
    private static int mapDang = -999;
    private static int cdDang = -999;
    private static Object manDang;

    static final boolean DUMP_O = false;

    static final String LOAI_O = "PWDDIIGPWDDIIGPOOIIIGPOOIIIDGOOIIIDGOOOIODGOIIIPDPOGOIGDPOIIIPDGOIIIODGOIIIWIGOIIIWIGODIIIDWGDIIIDWGDIIIDWODIIIDWDDIIIIWDDIIGI";

    static Image lay(int i) {
        // Also catches the -1 that soAnh returns for an unknown name, so callers only have to test
        // for null.
        if (i < 0 || i >= TEN.length) {
            return null;
        }
        if (!thu[i]) {
            thu[i] = true;
            try {
                anh[i] = Image.createImage("/hdx/p_" + TEN[i] + ".png");
            } catch (Throwable t) {
                anh[i] = null;
            }
        }
        return anh[i];
    }

    /**
     * Removes only the elements of dang from the shared list. dang is then emptied even if the
     * removal throws part-way, so stale entries are not carried into the next build.
     */
    private static void xoaDang() {
        try {
            Vector tv = Registry.objects;
            if (tv != null) {
                for (int i = 0; i < dang.size(); i++) {
                    tv.removeElement(dang.elementAt(i));
                }
            }
        } catch (Throwable t) {
        }
        dang.removeAllElements();
    }

    /** In luoi o cua map hien tai de chan doan. */
    private static void dumpO() {
        try {
            short[] o = Registry.tiles;
            short[] d = Registry.decor;
            short ww = Registry.cols;
            short hh = Registry.rows;
            System.out.println("[o] map " + Registry.mapId + " E " + ww + " F " + hh + " i " + Registry.tileSize
                    + " g " + (o == null ? -1 : o.length) + " d " + (d == null ? -1 : d.length));
            for (int r = 0; r < hh; r++) {
                StringBuffer s1 = new StringBuffer("[o] L ");
                StringBuffer s2 = new StringBuffer("[o] M ");
                for (int c = 0; c < ww; c++) {
                    s1.append(o != null && r * ww + c < o.length ? o[r * ww + c] : -1).append(' ');
                    s2.append(d != null && r * ww + c < d.length ? d[r * ww + c] : -1).append(' ');
                }
                System.out.println(s1.toString());
                System.out.println(s2.toString());
            }
        } catch (Throwable t) {
            System.out.println("[o] loi " + t);
        }
    }

    /** Doi so o (0..125) sang vi tri trong LOAI_O; -1 neu ngoai khoang. */
    static int viTriAnh(int i) {
        // The number is read as row-major in an 18-wide grid and transposed to column-major with 7
        // per column. Example: 20 gives column 2 and row 1, so 2*7+1 = 15.
        if (i < 0 || i >= 126) {
            return -1;
        }
        return (i % 18) * 7 + i / 18;
    }

    /** O co (vi tri 28/35/20). */
    static boolean oCo(int i) {
        // Example: decor value 4 maps to 4*7+0 = 28, so the tile counts; value 5 maps to 35.
        int a = viTriAnh(i);
        return a == 28 || a == 35 || a == 20;
    }

    /** O duong: vi tri 42/51 hoac loai P/D/W. */
    static boolean oDuong(int i) {
        int a = viTriAnh(i);
        if (a < 0) {
            return false;
        }
        // Positions 42 and 51 count even though their LOAI_O character is not P, D or W.
        if (a == 42 || a == 51) {
            return true;
        }
        char ch = LOAI_O.charAt(a);
        return ch == 'P' || ch == 'D' || ch == 'W';
    }

    /** Map 0..24, tru 18..20, duoc tu dat vat. */
    static boolean banDoTuDat(int mapId) {
        // Examples: 17 gives true, while 19 and 25 give false.
        return mapId >= 0 && mapId <= 24 && !(mapId >= 18 && mapId <= 20);
    }

    /** Ba nhom ten vat theo chu de. */
    static String[][] boVat(int chuDe) {
        // The outer index is the group number, and tuDat picks names from group 1 or group 2.
        // Repeated names inside a group are picked more often by the rotating index in tuDat. An
        // unknown theme returns null, and tuDat then places nothing.
        switch (chuDe) {
            case 1:
                return new String[][]{
                    {"cay_bang"},
                    {"nguoi_tuyet2", "canh_cut", "hop_qua", "gau_noel", "thong_tuyet", "nguoi_tuyet", "canh_cut", "xe_tuyet"},
                    {"keo_gay", "pha_le", "keo_mut", "qua_nho", "tat_noel", "keo_mut2", "pha_le"},};
            case 2:
                return new String[][]{
                    {"cay_tinh_yeu"},
                    {"gau_tim", "bong_tim", "hom_thu_tinh", "ghe_tim", "bo_hoa", "bong_tim"},
                    {"hop_socola", "nen_tim", "bo_hoa", "hop_socola", "nen_tim"},};
            case 3:
                return new String[][]{
                    {"banh_kem_to"},
                    {"sao_vui", "hop_lo_xo", "xe_bong_ngo", "chum_bong", "banh_kem", "sao_vui"},
                    {"keo_bong_gon", "mu_tiec", "keo_no", "keo_bong_gon", "bong_tim"},};
            case 4:
                return new String[][]{
                    {"bi_khong_lo"},
                    {"bu_nhin_bi", "vac_thuoc", "bia_mo", "cay_ma", "bu_nhin_bi", "vac_thuoc"},
                    {"bi_chong", "nen", "bi_chong", "nen"},};
            case 5:
                return new String[][]{
                    {"thap_hoa"},
                    {"chau_hoa", "huong_duong", "xe_hoa", "chau_tulip", "dai_phun", "huong_duong"},
                    {"chau_tulip", "binh_tuoi", "chau_hoa", "chau_tulip"},};
            case 6:
                return new String[][]{
                    {"dau_lau_to"},
                    {"cay_ma", "mam_cung", "bia_mo", "den_long_trang", "cay_ma", "lo_hoa_vang"},
                    {"nen", "bat_huong", "nen", "bia_mo"},};
            case 7:
                return new String[][]{
                    {"mai_to"},
                    {"chau_quat", "dao_chau", "den_long_tet", "banh_chung", "dao_chau", "chau_quat"},
                    {"cuc_vang", "den_long_nho", "hop_mut", "cuc_vang", "den_long_nho"},};
            case 8:
                return new String[][]{
                    {"bang_2027"},
                    {"chum_bong", "den_sao", "gian_phao", "hop_qua_vang", "chum_bong", "den_sao"},
                    {"mu_tiec", "keo_no", "hop_qua_vang", "mu_tiec", "keo_no"},};
            case 9:
                return new String[][]{
                    {"nha_keo"},
                    {"keo_mut_cao", "cupcake_to", "cay_keo_bong", "kem_que", "keo_mut_cao", "cupcake_to"},
                    {"keo_gay2", "keo_deo", "banh_quy", "keo_gay2", "keo_deo"},};
            case 10:
                return new String[][]{
                    {"anh_dao_to"},
                    {"chau_anh_dao", "den_da", "o_giay", "chau_anh_dao", "den_da"},
                    {"den_giay", "chau_anh_dao", "den_giay"},};
            case 11:
                return new String[][]{
                    {"den_ong_sao_to"},
                    {"den_ca_chep", "tho_ngoc", "mam_banh", "den_ca_chep", "tho_ngoc"},
                    {"den_sao_nho", "banh_tt", "den_sao_nho"},};
            case 12:
                return new String[][]{
                    {"dua_bien_to"},
                    {"du_bien", "lau_cat", "phao_boi", "van_luot", "du_bien", "lau_cat"},
                    {"bong_bien", "xo_cat", "dua_nuoc", "bong_bien"},};
            case 13:
                return new String[][]{
                    {"cay_phong_to"},
                    {"dong_la", "xe_bi_ngo", "gio_tao", "bu_nhin", "dong_la", "xe_bi_ngo"},
                    {"nam_thu", "qua_thong", "nam_thu", "gio_tao"},};
            case 14:
                return new String[][]{
                    {"vong_quay_ngua"},
                    {"chong_chong", "ngua_bap_benh", "gau_bong", "chong_chong", "ngua_bap_benh"},
                    {"khoi_go", "bong_da", "khoi_go", "bong_da"},};
            case 15:
                return new String[][]{
                    {"lau_dai_bien"},
                    {"san_ho", "rong_bien", "ruong_bau", "san_ho", "rong_bien", "sao_bien_da"},
                    {"vo_so", "ngoc_trai", "vo_so", "sao_bien_da"},};
            case 16:
                return new String[][]{
                    {"nha_nam"},
                    {"nam_sang", "den_tien", "hoa_pha_le", "nam_sang", "den_tien"},
                    {"dom_dom_lo", "hoa_pha_le", "dom_dom_lo"},};
            default:
                return null;
        }
    }

    static int soAnh(String ten) {
        // This is a linear search that returns the first match.
        for (int i = 0; i < TEN.length; i++) {
            if (TEN[i].equals(ten)) {
                return i;
            }
        }
        return -1;
    }

    /** Tu dat vat chu de len cac o co con trong cua map; map doi xung thi dat them ban doi guong. */
    static void tuDat(int mapId, int chuDe, Vector tv, Vector dang) {
        String[][] bo = boVat(chuDe);
        // Returns without changes for a theme with no group set or for a map that banDoTuDat
        // excludes.
        if (bo == null || !banDoTuDat(mapId)) {
            return;
        }
        short[] d = Registry.decor;
        short[] o = Registry.tiles;
        short ww = Registry.cols;
        short hh = Registry.rows;
        // A tile size of zero or less falls back to 24 pixels.
        int ts = Registry.tileSize > 0 ? Registry.tileSize : 24;
        // The grid must be at least 3x3 and both arrays must cover ww*hh cells. Later loops read
        // neighbours at i±1 and i±ww without further bounds checks.
        if (d == null || o == null || ww <= 2 || hh <= 2
                || d.length < ww * hh || o.length < ww * hh) {
            return;
        }
        int n = ww * hh;
        boolean[] cam = new boolean[n];                    // o khong duoc dat vat
        for (int r = 0; r < hh; r++) {
            for (int c = 0; c < ww; c++) {
                short g = o[r * ww + c];
                // Each such tile blocks the 5x5 block around it. Example: a tile at (5,5) blocks
                // columns 3..7 and rows 3..7.
                if (g != 80 && g != 79 && g != 88) {
                    chanVung(cam, ww, hh, c, r, 2);        // chan quanh o khong phai loai 80/79/88
                }
            }
        }
        // chan cac o ma vat dang co chiem
        for (int i = 0; i < tv.size(); i++) {
            Object ob = tv.elementAt(i);
            // This blocks the footprint of every Projectile already in the list, including the
            // fixed placements capNhat added just before. Example: posX 100, width 24, ts 24 gives
            // columns 88/24=3 to 112/24=4. posY 120 gives r0 = 119/24 = 4, and with a height of 30
            // the rows run 3..5.
            if (ob instanceof Projectile) {
                Projectile pr = (Projectile) ob;
                int wv = pr.width > 0 ? pr.width : 24;
                int hv = pr.height;
                int cTrai = (pr.posX - wv / 2) / ts;
                int cPhai = (pr.posX + wv / 2) / ts;
                int r0 = (pr.posY - 1) / ts;
                int r1 = hv > 48 ? 2 : 1;
                // HdVat objects block one extra column on each side.
                boolean hitbox = ob instanceof HdVat;
                for (int rr = r0 - r1; rr <= r0 + 1; rr++) {
                    for (int cc = cTrai - (hitbox ? 1 : 0); cc <= cPhai + (hitbox ? 1 : 0); cc++) {
                        if (cc >= 0 && cc < ww && rr >= 0 && rr < hh) {
                            cam[rr * ww + cc] = true;
                        }
                    }
                }
            }
        }
        boolean[] doc = new boolean[n];                    // o co dat duoc vat
        boolean[] gan = new boolean[n];                    // o co nam ke o duong
        // Only interior tiles are tested, which keeps the four-neighbour reads in range. A tile is
        // usable when its decor passes oCo and its tile value is 80. gan marks a usable tile that
        // has an oDuong neighbour.
        for (int r = 1; r < hh - 1; r++) {
            for (int c = 1; c < ww - 1; c++) {
                int i = r * ww + c;
                if (oCo(d[i]) && o[i] == 80) {
                    doc[i] = true;
                    gan[i] = oDuong(d[i - 1]) || oDuong(d[i + 1])
                            || oDuong(d[i - ww]) || oDuong(d[i + ww]);
                }
            }
        }
        // kiem tra map co doi xung trai phai khong
        int ghep = 0, tong = 0;
        // Compares each left-half cell with its mirror cell by LOAI_O character. A mirror cell
        // with no position reads character 0 through Math.max, and a left cell with no position
        // never counts as a match.
        for (int r = 0; r < hh; r++) {
            for (int c = 0; c < ww / 2; c++) {
                tong++;
                if (viTriAnh(d[r * ww + c]) >= 0
                        && LOAI_O.charAt(Math.max(0, viTriAnh(d[r * ww + c])))
                        == LOAI_O.charAt(Math.max(0, viTriAnh(d[r * ww + ww - 1 - c])))) {
                    ghep++;
                }
            }
        }
        // The map counts as symmetric when at least 86% of the left-half cells match. Example: a
        // 20x10 map has tong=100, so 86 matches pass and 85 do not.
        boolean doiXung = tong > 0 && ghep * 100 >= tong * 86;
        // On a symmetric map only the left half and the middle column are scanned, because mirror
        // copies are added later. Example: ww=21 gives maxC=11, so columns 1..10 are scanned and
        // column 10 is the middle.
        int maxC = doiXung ? (ww + 1) / 2 : ww;
        Vector viTri = new Vector();
        int[] dem = new int[3];
        // Example: ww=30 allows 6 group-1 and 10 group-2 spots, or 3 and 5 when symmetric.
        // Mirroring can then double the number placed.
        int gioiH0 = Math.max(1, ww / (doiXung ? 9 : 5));       // so vat nhom 1 toi da
        int gioiH1 = Math.max(1, ww / (doiXung ? 6 : 3));       // so vat nhom 2 toi da
        // Group 1 is scanned row by row. A tile needs doc, must not be blocked, and needs either
        // at least four usable neighbours out of eight or a tile above that is neither usable nor
        // a path.
        for (int r = 1; r < hh - 1 && dem[1] < gioiH0; r++) {
            for (int c = 1; c < maxC && dem[1] < gioiH0; c++) {
                int i = r * ww + c;
                if (!doc[i] || cam[i]) {
                    continue;
                }
                int lang = 0;                               // so o co xung quanh
                for (int dr = -1; dr <= 1; dr++) {
                    for (int dc = -1; dc <= 1; dc++) {
                        if ((dc != 0 || dr != 0) && doc[(r + dr) * ww + c + dc]) {
                            lang++;
                        }
                    }
                }
                boolean hoc = !doc[i - ww] && !oDuong(d[i - ww]);   // o tren khong phai co hay duong
                if (lang < 4 && !hoc) {
                    continue;
                }
                // Such a tile is also rejected when it borders a path or lies within 4 tiles of an
                // earlier pick on both axes.
                if (gan[i] || !xa(viTri, c, r, 4)) {
                    continue;                               // khong ke duong, cach vat khac it nhat 4 o
                }
                // Each pick is stored as {column, row, group, index within the group}.
                viTri.addElement(new int[]{c, r, 1, dem[1]});
                dem[1]++;
            }
        }
        // Group 2 is scanned column by column and takes only usable tiles next to a path. These
        // must be at least 3 tiles from every earlier pick, including the group-1 picks.
        for (int c = 1; c < maxC && dem[2] < gioiH1; c++) {
            for (int r = 1; r < hh - 1 && dem[2] < gioiH1; r++) {
                int i = r * ww + c;
                if (!doc[i] || !gan[i] || cam[i] || !xa(viTri, c, r, 3)) {
                    continue;
                }
                viTri.addElement(new int[]{c, r, 2, dem[2]});
                dem[2]++;
            }
        }
        for (int i = 0; i < viTri.size(); i++) {
            int[] t = (int[]) viTri.elementAt(i);
            String[] list = bo[t[2]];
            // The index is offset by mapId*3 so that different maps start at different names.
            // Example: a list of 6, index 2 and mapId 5 give (2+15)%6 = 5.
            String ten = list[(t[3] + mapId * 3) % list.length];
            // x is the tile centre and y is 3 pixels above the tile bottom. Example: column 4, row
            // 3 and ts 24 give (108, 93).
            themVat(tv, dang, ten, t[0] * ts + ts / 2, t[1] * ts + ts - 3);
            // The mirror copy goes in column ww-1-c on the same row with the same name. It is
            // skipped only for the middle column of an odd width, where the mirror is the tile
            // itself.
            if (doiXung && t[0] != ww - 1 - t[0]) {         // dat them ban doi guong
                themVat(tv, dang, ten, (ww - 1 - t[0]) * ts + ts / 2, t[1] * ts + ts - 3);
            }
        }
    }

    /** Danh dau o cam trong ban kinh r quanh (cx,cy). */
    private static void chanVung(boolean[] cam, int ww, int hh, int cx, int cy, int r) {
        // The area is clipped to the grid, so a centre near an edge blocks fewer tiles.
        for (int rr = cy - r; rr <= cy + r; rr++) {
            for (int cc = cx - r; cc <= cx + r; cc++) {
                if (cc >= 0 && cc < ww && rr >= 0 && rr < hh) {
                    cam[rr * ww + cc] = true;
                }
            }
        }
    }

    /** true neu (c,r) cach moi vi tri da chon it nhat k o theo ca hai truc. */
    private static boolean xa(Vector vt, int c, int r, int k) {
        for (int i = 0; i < vt.size(); i++) {
            int[] t = (int[]) vt.elementAt(i);
            // A pick is too close only when it is within k-1 on both axes. Example with k=4 and an
            // earlier pick at (5,5): (8,5) is rejected, while (9,5) and (5,9) pass.
            if (Math.abs(t[0] - c) < k && Math.abs(t[1] - r) < k) {
                return false;
            }
        }
        return true;
    }

    /** Them vat vao danh sach theo thu tu posY va ghi vao dang. */
    private static void themVat(Vector tv, Vector dang, String ten, int x, int y) {
        // An unknown name, or one whose image fails to load, is skipped silently.
        Image im = lay(soAnh(ten));
        if (im == null) {
            return;
        }
        // The false flag means the object is not flat, so y is both the drawing bottom and posY.
        HdVat v = new HdVat(x, y, im, lapLanh(ten), false);
        v.den = denCua(ten);
        int cv = 0, n = tv.size();
        // The new object is inserted after every element with an equal or smaller posY, which
        // keeps an ascending list ascending. Every element is cast to Display2, so an element of
        // any other type throws, and capNhat swallows the exception.
        while (cv < n && ((Display2) tv.elementAt(cv)).posY <= v.posY) {
            cv++;
        }
        tv.insertElementAt(v, cv);
        dang.addElement(v);
    }

    /** Cap nhat vat trang tri cho man hien tai; goi moi khung, bo qua loi. */
    public static void capNhat() {
        try {
            Vector tv = Registry.objects;
            Scene mn = GameCore.scene;
            // Objects are placed only while the scene is a MapState or an EndScene; otherwise the
            // keys stay unchanged.
            if (tv == null || (!(mn instanceof MapState) && !(mn instanceof EndScene))) {
                return;                                     // chi dat vat o MapState va EndScene
            }
            int mapId = Registry.mapId;
            int cd = HdUi.chuDe;
            // The first placed object is checked as a sample. If other code has removed it from
            // the list, the build runs again even when the map, theme and scene keys still match.
            boolean songCon = dang.size() == 0 || tv.contains(dang.elementAt(0));
            if (mapId == mapDang && cd == cdDang && mn == manDang && songCon) {
                return;
            }
            // The old objects are removed before the new keys are stored. From then on an
            // exception caught below is not retried until a key changes or songCon becomes false.
            xoaDang();
            mapDang = mapId;
            cdDang = cd;
            manDang = mn;
            int[] vt = HdViTri.VT;
            // VT holds records of five ints: map id, type, image index, x and y. A trailing
            // partial record is ignored.
            for (int i = 0; i + 4 < vt.length; i += 5) {
                int loai = vt[i + 1];
                // Example: with theme 3, records of type -2, 3, -1 and -3 are shown. With theme 0
                // only type -2 is shown.
                boolean hien = loai == -2 || (cd >= 1 && loai == cd)
                        || (loai == -1 && cd >= 1 && cd <= 5)
                        || (loai == -3 && cd >= 2 && cd <= 5);
                if (vt[i] != mapId || !hien) {
                    continue;
                }
                Image im = lay(vt[i + 2]);
                if (im == null) {
                    continue;
                }
                // The index is known to be in range here because lay returned an image for it.
                String ten = TEN[vt[i + 2]];
                boolean phang = ten.equals("la_thu") || ten.equals("mang_tuyet")
                        || ten.equals("canh_hoa_dong");     // vat nam phang sat dat
                HdVat v = new HdVat(vt[i + 3], vt[i + 4], im, lapLanh(ten), phang);
                // vat phang va cac vat nay khong ve bong
                v.khongBong = phang || ten.equals("mang_nhen") || ten.equals("den_long")
                        || ten.equals("co_day");
                v.den = denCua(ten);
                // Only "nen" gets a second image, which HdVat alternates with the first. If the
                // load fails, im2 stays null and the object does not blink.
                if (ten.equals("nen")) {
                    try {
                        v.im2 = Image.createImage("/hdx/p_nen_2.png");
                    } catch (Throwable t) {
                    }
                }
                int cv = 0, n = tv.size();
                while (cv < n && ((Display2) tv.elementAt(cv)).posY <= v.posY) {
                    cv++;
                }
                tv.insertElementAt(v, cv);
                dang.addElement(v);
            }
            // Automatic placement runs after the fixed objects are in the list, so their
            // footprints are already blocked.
            if (cd >= 1) {
                tuDat(mapId, cd, tv, dang);                 // tu dat them vat chu de
            }
        } catch (Throwable t) {
        }
    }
}
