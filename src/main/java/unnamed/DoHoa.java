/*
 * Adds a graphics-mode choice to slot 3 of a KeyboardPanel, only when the j2n.app property is set
 * and the screen is taller than wide. The stored choice is simply whether the record store KHO
 * exists. doi flips it, creates or deletes the store, updates flags[3] and shows a popup saying a
 * restart is needed. co is set only by caiDat, so doi does nothing until caiDat has succeeded.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import main.GameCore;

public final class DoHoa {

    private DoHoa() {
    }

    static final String KHO = "avthuong"; // ten record
    static boolean co;
    static boolean thuong;

    /**
     * Any RMS error while listing stores counts as the store being absent.
     */
    static boolean tonTai() {
        try {
            String[] ds = RecordStore.listRecordStores();
            for (int i = 0; ds != null && i < ds.length; i++) {
                if (KHO.equals(ds[i])) {
                    return true;
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    // them muc "Do hoa" (chi trong app j2n.app, man hinh doc)
    public static void caiDat(KeyboardPanel pn) {
        co = false;
        try {
            if (System.getProperty("j2n.app") == null) {
                return;
            }
            if (GameCore.canvas.getWidth() >= GameCore.canvas.getHeight()) {
                return; // may ngang khong dung do hoa
            }
        } catch (Throwable t) {
            return;
        }
        // Both arrays must have a slot at index 3, or the option is not installed and co stays
        // false.
        if (pn.shown == null || pn.shown.length <= 3
                || pn.flags == null || pn.flags.length <= 3) {
            return;
        }
        co = true;
        thuong = tonTai();
        pn.shown[3] = true;
        // Slot value 1 stands for the store existing, 0 for its absence.
        pn.flags[3] = thuong ? 1 : 0;
        Labels.menus[3] = new String[] {"HD", "Th\u01b0\u1eddng", "\u0110\u1ed3 h\u1ecda"};
    }

    // bat/tat khi chon muc thu 4
    public static boolean doi(KeyboardPanel pn, int chieu) {
        if (!co || pn.selected != 3) {
            return false;
        }
        // The in-memory choice flips before saving, so if saving fails the new value is still kept
        // and shown.
        thuong = !thuong;
        try {
            if (thuong) {
                RecordStore rs = RecordStore.openRecordStore(KHO, true);
                // A one-byte record is added only to an empty store, so repeated enabling never
                // adds more records. The store is closed even when that fails.
                try {
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(new byte[] {1}, 0, 1);
                    }
                } finally {
                    rs.closeRecordStore();
                }
            } else {
                RecordStore.deleteRecordStore(KHO);
            }
        } catch (Throwable t) {
            System.out.println("[DoHoa] luu loi: " + t);
        }
        pn.flags[3] = thuong ? 1 : 0;
        try {
            GameCore.popUp("Đã chọn đồ họa " + (thuong ? "Thường (như cũ)" : "HD")
                    + ". Thoát hẳn game rồi mở lại để áp dụng.");
        } catch (Throwable t) {
        }
        return true;
    }
}
