/*
 * One look part an actor wears (clothes, hat...), by its item id.
 */
package unnamed;

public class Token {
    final short id;

    public Token(short id) {
        this.id = id;
    }
}
