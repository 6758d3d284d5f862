/*
 * An action a menu item runs when it is chosen.
 */
package unnamed;

public interface Task {
    void run();
}
