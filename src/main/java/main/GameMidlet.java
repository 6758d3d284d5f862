/*
 * The MIDlet MicroEmulator starts: it hands the display to the game core. It holds the player and
 * the TP tables (groups of {title, places...}, their texts and map ids) that the server sends
 * before the login; TpMo narrows them to the places unlocked.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.Actor;

public class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    /** The local player, null before login. */
    public static Actor player;

    /** The TP tables the server sends: [0][group] = {title, places...}, texts and map ids. */
    public static String[][][] tpNames = new String[1][][];
    public static String[][][] tpTexts = new String[1][][];
    public static int[][][] tpCodes = new int[1][][];

    protected void startApp() {
        if (midlet != null) return;
        midlet = this;
        GameCore.start(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.stop();
    }
}
