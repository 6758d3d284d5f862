package server;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * Stand-in for the game server's boss arena on map 28 (command 119, subs 0-8), part of GameServer.
 */
class Arena {
    static final int MAP = 28;
    final GameServer server;

    Arena(GameServer server) { this.server = server; }

    /** 119/0..8 from a client on map 28. */
    void on119(GameServer.Client c, int sub, DataInputStream in) throws IOException { }

    /** A console line starting with "arena"; false when it is not understood. */
    boolean command(String[] t, String line) { return false; }

    /** The client entered map 28 (after MAP and the actors were sent). */
    void enter(GameServer.Client c) { }

    /** The client left map 28 or the server. */
    void leave(GameServer.Client c) { }
}
