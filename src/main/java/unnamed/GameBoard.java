/*
 * The match-three board.
 */
package unnamed;

class GameBoard extends GameConstants {
}
