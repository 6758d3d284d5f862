/*
 * The MIDlet MicroEmulator starts: it hands the display to the game core. The TP tables (groups of
 * {title, places...}, their texts and map codes) are the client's own data; TpMo narrows them to
 * the places unlocked.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.Actor;

public class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    /** The local player, null before login. */
    public static Actor player;

    public static String[][][] tpNames = {{
        {"Khu vui ch\u01a1i", "B\u1eafn c\u00e1", "T\u00e0i X\u1ec9u", "\u0110\u1ea5u tr\u01b0\u1eddng"},
        {"Th\u00e0nh ph\u1ed1", "Nh\u00e0 ri\u00eang", "Ch\u1ee3", "Qu\u1ea3ng tr\u01b0\u1eddng", "C\u00f4ng vi\u00ean"},
    }};
    public static String[][][] tpTexts = {{
        {"B\u00e0n b\u1eafn c\u00e1", "B\u00e0n T\u00e0i X\u1ec9u", "\u0110\u1ea5u boss"},
        {"Ph\u00f2ng c\u1ee7a b\u1ea1n", "Mua b\u00e1n", "N\u01a1i g\u1eb7p g\u1ee1", "D\u1ea1o ch\u01a1i"},
    }};
    /** Map id of each place. */
    public static int[][][] tpCodes = {{
        {29, 30, 28},
        {2, 3, 0, 1},
    }};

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
