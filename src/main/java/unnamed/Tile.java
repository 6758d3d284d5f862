/*
 * One gem of the match-three board, by its kind (0..5).
 */
package unnamed;

class Tile {
    final byte kind;

    Tile(byte kind) {
        this.kind = kind;
    }
}
