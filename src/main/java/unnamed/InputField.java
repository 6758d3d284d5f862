/*
 * A text field the player types into. inputType 2 asks for a number keyboard.
 */
package unnamed;

public class InputField {
    /** A soft keyboard has been asked for. */
    static boolean softKeyboard;

    int inputType;
    private String text = "";

    String text() {
        return text;
    }

    void setText(String s) {
        text = s == null ? "" : s;
    }
}
