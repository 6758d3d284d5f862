/*
 * The template of a kind of mob or item: its code says what it is.
 */
package unnamed;

public class ItemTemplate {
    final int code;

    ItemTemplate(int code) {
        this.code = code;
    }
}
