/*
 * Texts of the menus: the lobby captions and the option rows {value 0, value 1, title}.
 */
package unnamed;

public final class Labels {
    /** Lobby captions: the host's four games; SanhGame adds the server's extra ones. */
    static String[] items = {"N\u00f4ng tr\u1ea1i", "Kim c\u01b0\u01a1ng", "B\u1ea7u cua", "B\u1ea1n b\u00e8"};
    /** Option rows, filled by the features that own them (3 graphics, 4 game speed). */
    static String[][] menus = new String[5][];

    private Labels() {
    }
}
