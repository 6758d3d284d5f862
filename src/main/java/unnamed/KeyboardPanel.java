/*
 * The options panel's state: a value (flags) and a shown flag (chuongChuyen) per row of
 * Labels.menus, and the highlighted row (mode). enabled is whether the on-screen key pad shows;
 * flags[4] mirrors it while the pad option is used.
 */
package unnamed;

public class KeyboardPanel {
    private static final KeyboardPanel INSTANCE = new KeyboardPanel();

    /** The on-screen key pad is shown. */
    public static boolean enabled;

    int[] flags = new int[5];
    boolean[] chuongChuyen = new boolean[5];
    int mode;

    static KeyboardPanel getInstance() {
        return INSTANCE;
    }
}
