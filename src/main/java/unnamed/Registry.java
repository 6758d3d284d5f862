/*
 * The current map: its tiles, kinds, ground data, the drawn objects and the actors on it.
 * Filled by MapState when the server sends a map; mapId is set last.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Registry {
    /** -1 before the first map; 28 is the boss arena. */
    static int mapId = -1;
    static short cols, rows;
    /** Map units per tile. */
    static int tileSize = 24;
    /** Tile ids, row-major. */
    static short[] map;
    static TileSet tileSet;
    /** Tile kinds ('P' = floor); optional. */
    static char[] kinds;
    /** Non-null while a full-map overlay hides the map. */
    static Object overlay;
    /** Ground kind per cell, 80 = free grass. */
    static short[] tiles;
    /** Decoration per cell, 0 none. */
    static short[] decor;
    /** Display2 objects in ascending posY. */
    static Vector objects = new Vector();
    /** Actors on the map, the player included. */
    static Vector list = new Vector();
    /** The actor whose name is always shown (the one selected). */
    static Actor focusActor;
    static Image shadow;
    static Rect moveTarget = new Rect();
    /** Trees on the map. */
    static Vector trees = new Vector();
    /** Mobs on the map. */
    static Vector mobs = new Vector();
    /** Templates by kind, as the server sends them. */
    static Hashtable templates = new Hashtable();

    private Registry() {
    }

    static ItemTemplate find(short kind) {
        return (ItemTemplate) templates.get(new Integer(kind));
    }

    static Actor findActor(int id) {
        for (int i = 0; i < list.size(); i++) {
            Actor a = (Actor) list.elementAt(i);
            if (a.id == id) return a;
        }
        return null;
    }
}
