/*
 * Limits the TP list that GameMidlet exposes to the entries the player has unlocked. nap runs
 * once: it captures the original name, text and code tables, counts entries across groups into one
 * flat index and loads unlock flags from record store "avatarTpMo", falling back to entries 5 and
 * 6. apDung rebuilds the tables from those originals and records in maTheo the flat index of each
 * visible slot, which ma uses to report the selected entry and apDung uses to restore the
 * selection. nhan applies new flags from the server and saves them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import main.GameCore;
import main.GameMidlet;

public final class TpMo {

    private TpMo() {
    }


    public static final int BAN = 55;


    /**
     * Flat indexes unlocked by default when no saved flags of the right length exist; indexes not
     * below soTp are skipped.
     */
    static final int[] MAC_DINH = {5, 6};

    /**
     * Original tables captured by nap; row i holds the group title at index 0 and entries from
     * index 1, and tenGoc becomes null if nap fails.
     */
    static String[][] tenGoc;
    static String[][] chuGoc;
    static int[][] maGoc;
    /**
     * Total entries across all groups, titles excluded; the length of mo.
     */
    static int soTp;

    /**
     * One flag per flat entry index; nonzero means unlocked.
     */
    static byte[] mo;

    /**
     * For each visible group and slot, the flat index of the entry shown there.
     */
    static int[][] maTheo;
    static boolean xong;

    /**
     * Flat index last reported by ma, or -1.
     */
    static int chon = -1;

    public static synchronized void nap() {
        // xong is set before the work, so a failed load is not retried and tenGoc stays null.
        if (xong) return;
        xong = true;
        try {
            tenGoc = GameMidlet.tpNames[0];
            chuGoc = GameMidlet.tpTexts[0];
            maGoc = GameMidlet.tpCodes[0];
            soTp = 0;
            // Each row has one title plus its entries, hence length - 1.
            for (int i = 0; i < tenGoc.length; i++) soTp += tenGoc[i].length - 1;
            mo = new byte[soTp];
            byte[] luu = doc();
            if (luu != null && luu.length == soTp) {
                System.arraycopy(luu, 0, mo, 0, soTp);
            } else {
                for (int i = 0; i < MAC_DINH.length; i++)
                    if (MAC_DINH[i] < soTp) mo[MAC_DINH[i]] = 1;
            }
            apDung();
        } catch (Throwable th) {
            tenGoc = null;
        }
    }

    // Chỉ giữ các TP đã mở; nếu chưa mở cái nào thì giữ tất cả
    static void apDung() {
        // Reads the captured originals, not the GameMidlet tables it replaces, so it can run again
        // after flags change.
        if (tenGoc == null) return;

        boolean co = false;
        // co is true if any entry is unlocked; when none is, every entry counts as visible.
        for (int i = 0; i < soTp; i++) co |= mo[i] != 0;
        // Example: groups [T, a, b] and [U, c] with flags {0, 0, 1} give soMo {0, 1}, so only
        // group U remains, holding c with flat index 2.
        int nc = 0, per = 0;
        int[] soMo = new int[tenGoc.length];
        for (int i = 0; i < tenGoc.length; i++) {
            for (int j = 1; j < tenGoc[i].length; j++, per++)
                if (!co || mo[per] != 0) soMo[i]++;
            if (soMo[i] > 0) nc++;
        }

        String[][] tenMoi = new String[nc][];
        String[][] chuMoi = new String[nc][];
        int[][] maMoi = new int[nc][];
        int[][] maTheoMoi = new int[nc][];
        int di = 0, flat = 0;
        for (int i = 0; i < tenGoc.length; i++) {
            if (soMo[i] == 0) {
                // A hidden group still advances flat past its entries, keeping later indexes
                // aligned with mo.
                flat += tenGoc[i].length - 1;
                continue;
            }
            tenMoi[di] = new String[soMo[i] + 1];
            chuMoi[di] = new String[soMo[i]];
            maMoi[di] = new int[soMo[i]];
            maTheoMoi[di] = new int[soMo[i]];
            tenMoi[di][0] = tenGoc[i][0];
            int out = 0;
            for (int j = 1; j < tenGoc[i].length; j++, flat++) {
                if (co && mo[flat] == 0) continue;
                tenMoi[di][out + 1] = tenGoc[i][j];

                // Text and code rows shorter than the entry list reuse their last element.
                chuMoi[di][out] = chuGoc[i][Math.min(j - 1, chuGoc[i].length - 1)];

                maMoi[di][out] = maGoc[i][Math.min(j - 1, maGoc[i].length - 1)];
                maTheoMoi[di][out] = flat;
                out++;
            }
            di++;
        }
        GameMidlet.tpNames[0] = tenMoi;
        GameMidlet.tpTexts[0] = chuMoi;
        GameMidlet.tpCodes[0] = maMoi;
        maTheo = maTheoMoi;
        try {
            if (TpScene.instance != null) {
                int g = 0, slot = -1;
                for (int i = 0; i < maTheoMoi.length; i++)
                    for (int t = 0; t < maTheoMoi[i].length; t++)
                        if (maTheoMoi[i][t] == chon) {
                            g = i;
                            slot = t;
                        }
                TpScene scene = TpScene.instance;
                // If the last reported entry is still visible it is reselected; otherwise group
                // and item are pulled back into range, with item 0 kept and any other out-of-range
                // item reset to 1.
                if (slot >= 0) {
                    scene.group = g;
                    scene.item = slot + 1;
                } else {
                    if (scene.group >= maTheoMoi.length) scene.group = 0;
                    if (scene.item - 1 >= maTheoMoi[scene.group].length)
                        scene.item = scene.item > 0 ? 1 : 0;
                }
                // Only refreshes when the TP scene is the current screen.
                if (GameCore.scene == scene) scene.refresh();
            }
        } catch (Throwable ignored) {
        }
    }

    public static int maLenh(int knop) {
        // Values of 1 and above are shifted by 100, e.g. 3 becomes 103; 0 and negatives pass
        // through.
        return knop >= 1 ? 100 + knop : knop;
    }

    public static int[] chipDua(int[] menh) {
        // Returns the same chip list whatever the argument; the trailing -1 is the entry shown as
        // "Khac".
        return new int[]{1000, 5000, 10000, 50000, 100000, 500000, 1000000, 5000000, -1};
    }

    public static String nhanChip(int chip) {
        if (chip == -1) return "Khac";
        // Exact millions get "tr" and exact thousands "k": 5000000 gives "5tr", 50000 gives "50k",
        // 1500 stays "1500".
        if (chip >= 1000000 && chip % 1000000 == 0) return (chip / 1000000) + "tr";
        if (chip >= 1000 && chip % 1000 == 0) return (chip / 1000) + "k";
        return String.valueOf(chip);
    }

    public static String tin() {
        // Key=value pairs joined by semicolons, with hd as 1 or 0.
        return "tp=" + ma() + ";ban=" + BAN + ";hd=" + (HdUi.hd() ? 1 : 0);
    }

    public static String dangNhap() {
        return "2.5.8;tp=" + ma();
    }

    static int ma() {
        int ma = -1;
        try {
            nap();
            // A TP is reported only when option slot 4 is 0 and the tables exist; the scene's
            // 1-based item becomes a slot, with item 0 read as slot 0.
            if (KeyboardPanel.getInstance().flags[4] == 0 && maTheo != null) {
                TpScene scene = TpScene.instance;
                int group = scene.group, slot = scene.item - 1;
                if (slot < 0) slot = 0;
                if (group >= 0 && group < maTheo.length && slot < maTheo[group].length)
                    ma = maTheo[group][slot];
            }
        } catch (Throwable ignored) {
        }
        // Remembered so apDung keeps the same entry selected after refiltering.
        chon = ma;
        return ma;
    }

    public static void nhan(DataInputStream is) {
        try {
            nap();
            int n = is.readByte();
            byte[] moi = new byte[n];
            // All flag bytes are read before any check, so the stream always moves past this
            // message.
            for (int i = 0; i < n; i++) moi[i] = is.readByte();
            if (tenGoc == null || n != soTp) return;
            boolean doi = false, co = false;
            for (int i = 0; i < n; i++) {
                doi |= (moi[i] != 0) != (mo[i] != 0);
                co |= moi[i] != 0;
            }
            // Ignored when the count doesn't match, nothing changed, or every flag is zero.
            if (!doi || !co) return;
            mo = moi;
            ghi(moi);
            apDung();
        } catch (Throwable ignored) {
        }
    }

    static byte[] doc() {
        try {
            RecordStore rs = RecordStore.openRecordStore("avatarTpMo", true);
            // Flags live in record 1; an empty store gives null.
            byte[] luu = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return luu;
        } catch (Throwable th) {
            return null;
        }
    }

    static void ghi(byte[] b) {
        try {
            RecordStore rs = RecordStore.openRecordStore("avatarTpMo", true);
            // Overwrites record 1 if present, otherwise creates it.
            if (rs.getNumRecords() > 0) rs.setRecord(1, b, 0, b.length);
            else rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (Throwable ignored) {
        }
    }
}
