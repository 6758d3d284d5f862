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
     * index 1, and gA becomes null if nap fails.
     */
    static String[][] gA;
    static String[][] gB;
    static int[][] gC;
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
        // xong is set before the work, so a failed load is not retried and gA stays null.
        if (xong) return;
        xong = true;
        try {
            gA = GameMidlet.tpNames[0];
            gB = GameMidlet.tpTexts[0];
            gC = GameMidlet.tpCodes[0];
            soTp = 0;
            // Each row has one title plus its entries, hence length - 1.
            for (int i = 0; i < gA.length; i++) soTp += gA[i].length - 1;
            mo = new byte[soTp];
            byte[] luu = doc();
            if (luu != null && luu.length == soTp) {
                System.arraycopy(luu, 0, mo, 0, soTp);
            } else {
                for (int i2 = 0; i2 < MAC_DINH.length; i2++)
                    if (MAC_DINH[i2] < soTp) mo[MAC_DINH[i2]] = 1;
            }
            apDung();
        } catch (Throwable th) {
            gA = null;
        }
    }

    // Chỉ giữ các TP đã mở; nếu chưa mở cái nào thì giữ tất cả
    static void apDung() {
        // Reads the captured originals, not the GameMidlet tables it replaces, so it can run again
        // after flags change.
        if (gA == null) return;

        boolean co = false;
        // co is true if any entry is unlocked; when none is, every entry counts as visible.
        for (int i = 0; i < soTp; i++) co |= mo[i] != 0;
        // Example: groups [T, a, b] and [U, c] with flags {0, 0, 1} give soMo {0, 1}, so only
        // group U remains, holding c with flat index 2.
        int nc = 0, per = 0;
        int[] soMo = new int[gA.length];
        for (int i = 0; i < gA.length; i++) {
            for (int j = 1; j < gA[i].length; j++, per++)
                if (!co || mo[per] != 0) soMo[i]++;
            if (soMo[i] > 0) nc++;
        }

        String[][] n1 = new String[nc][];
        String[][] n2 = new String[nc][];
        int[][] n3 = new int[nc][];
        int[][] m2 = new int[nc][];
        int di = 0, flat = 0;
        for (int i = 0; i < gA.length; i++) {
            if (soMo[i] == 0) {
                // A hidden group still advances flat past its entries, keeping later indexes
                // aligned with mo.
                flat += gA[i].length - 1;
                continue;
            }
            n1[di] = new String[soMo[i] + 1];
            n2[di] = new String[soMo[i]];
            n3[di] = new int[soMo[i]];
            m2[di] = new int[soMo[i]];
            n1[di][0] = gA[i][0];
            int out = 0;
            for (int j = 1; j < gA[i].length; j++, flat++) {
                if (co && mo[flat] == 0) continue;
                n1[di][out + 1] = gA[i][j];

                // Text and code rows shorter than the entry list reuse their last element.
                n2[di][out] = gB[i][Math.min(j - 1, gB[i].length - 1)];

                n3[di][out] = gC[i][Math.min(j - 1, gC[i].length - 1)];
                m2[di][out] = flat;
                out++;
            }
            di++;
        }
        GameMidlet.tpNames[0] = n1;
        GameMidlet.tpTexts[0] = n2;
        GameMidlet.tpCodes[0] = n3;
        maTheo = m2;
        try {
            if (TpScene.instance != null) {
                int g = 0, slot = -1;
                for (int i2 = 0; i2 < m2.length; i2++)
                    for (int t = 0; t < m2[i2].length; t++)
                        if (m2[i2][t] == chon) {
                            g = i2;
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
                    if (scene.group >= m2.length) scene.group = 0;
                    if (scene.item - 1 >= m2[scene.group].length)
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
                int xi = scene.group, ik = scene.item - 1;
                if (ik < 0) ik = 0;
                if (xi >= 0 && xi < maTheo.length && ik < maTheo[xi].length)
                    ma = maTheo[xi][ik];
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
            int bd = is.readByte();
            byte[] moi = new byte[bd];
            // All flag bytes are read before any check, so the stream always moves past this
            // message.
            for (int i = 0; i < bd; i++) moi[i] = is.readByte();
            if (gA == null || bd != soTp) return;
            boolean doi = false, co = false;
            for (int i = 0; i < bd; i++) {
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
