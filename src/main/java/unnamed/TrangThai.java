/*
 * A farm action between two objects is waiting for the server: LOI_CHO is set with the two codes
 * SDA and SDB.
 */
package unnamed;

final class TrangThai {
    static boolean LOI_CHO;
    static int SDA, SDB;

    private TrangThai() {
    }
}
