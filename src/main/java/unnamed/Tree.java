/*
 * A tree on the map: its level, its tile (bottom centre), the art of the tree and of its tip, and
 * the perch points (offsets from the tree's centre, map units).
 */
package unnamed;

public class Tree {
    int level;
    int gridX, gridY;
    short treeId, tipId;
    byte[] pointDx, pointDy;
    int pointCount;
}
