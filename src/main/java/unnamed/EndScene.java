/*
 * The farm scene.
 */
package unnamed;

class EndScene extends Scene {
}
