/*
 * The money line at the top of the map; dirty asks for it to be rebuilt from the player's money.
 */
package unnamed;

public final class StatusBar {
    static boolean dirty = true;

    private StatusBar() {
    }
}
