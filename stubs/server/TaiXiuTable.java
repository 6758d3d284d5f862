package server;

import java.io.DataInputStream;
import java.io.IOException;

/*
 * Stand-in for the game server's Tài Xỉu table (command 119, subs 50-57), part of GameServer.
 */
class TaiXiuTable {
    final GameServer server;

    TaiXiuTable(GameServer server) { this.server = server; }

    /** 119/50..55 from a client (50 open, 51 close, 52 bet, 55 chat). */
    void on119(GameServer.Client c, int sub, DataInputStream in) throws IOException { }

    /** A console line starting with "tx"; false when it is not understood. */
    boolean command(String[] t, String line) { return false; }

    /** The client left the server. */
    void leave(GameServer.Client c) { }
}
