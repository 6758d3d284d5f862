/*
 * Which field has the typing focus.
 */
package unnamed;

public final class KeyTap {
    /** The field being typed into, null when none. */
    static InputField focus;

    private KeyTap() {
    }

    static InputField oDangGo() {
        return focus;
    }
}
