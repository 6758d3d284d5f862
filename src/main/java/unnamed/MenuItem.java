/*
 * One row of a menu: the label shown and the task run when it is chosen.
 */
package unnamed;

public class MenuItem {
    String label;
    Task action;

    public MenuItem(String label, Task action) {
        this.label = label;
        this.action = action;
    }
}
