/*
 * Texts of the menus: the lobby captions and the option rows {value 0, value 1, title}.
 */
package unnamed;

public final class Labels {
    static String[] items = {"B\u1ea1n b\u00e8", "Shop", "Nhi\u1ec7m v\u1ee5", "T\u00fai \u0111\u1ed3"};
    static String[][] menus = {
        {"T\u1eaft", "B\u1eadt", "\u00c2m thanh"},
        {"T\u1eaft", "B\u1eadt", "Rung"},
        {"T\u1eaft", "B\u1eadt", "Hi\u1ec7n t\u00ean"},
        {"HD", "Th\u01b0\u1eddng", "\u0110\u1ed3 h\u1ecda"},
        {"T\u1eaft", "B\u1eadt", "B\u00e0n ph\u00edm"},
    };

    private Labels() {
    }
}
