/*
 * A big actor (a boss): taps aim at its body rather than its middle.
 */
package unnamed;

class BossActor extends Actor {
}
