package server;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * Stand-in for the game server's fish-shooting tables (command 0x88), part of GameServer.
 */
class FishTable {
    final GameServer server;

    FishTable(GameServer server) { this.server = server; }

    /** 119/47 from a client: open a table for him. */
    void open(GameServer.Client c) { }

    /** A command 0x88 message from a client: type byte, then its body. */
    void onMessage(GameServer.Client c, DataInputStream in) throws IOException { }

    /** A console line starting with "fish"; false when it is not understood. */
    boolean command(String[] t, String line) { return false; }

    /** The client left the server. */
    void leave(GameServer.Client c) { }
}
