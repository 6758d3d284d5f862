/*
 * Small settings kept in the phone's record stores: one record (record 1) per store.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RmsStore {
    private RmsStore() {
    }

    static void save(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
            else rs.addRecord(data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Record 1 of the store, or null when the store does not exist or is empty. */
    static byte[] load(String store) throws Exception {
        String[] all = RecordStore.listRecordStores();
        boolean found = false;
        for (int i = 0; all != null && i < all.length; i++) found |= store.equals(all[i]);
        if (!found) return null;
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }
}
