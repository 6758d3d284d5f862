/*
 * The link to the game server: a socket whose "host:port" comes from the setting game.server
 * (system property or the MIDlet's Game-Server attribute). A frame is a command byte, an int
 * payload length and the payload, both ways. A reader thread queues received packets; the game
 * thread takes them in dispatch(), so all handling runs on the game thread: the arena and its
 * 119 messages first, the fish table's 0x88, then the host's own messages (MapState.tin). send is
 * synchronized, since several threads send.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class Connection implements Runnable {
    private static final Connection INSTANCE = new Connection();

    /** The host's own commands; 77, 119 and 0x88 belong to the features. */
    static final byte LOGIN = 1, MAP = 2, ACTOR = 3, MOVE = 4, REMOVE = 5, CHAT = 6, NOTICE = 7,
            INFO = 8, GOTO = 9, MOB = 10, TP = 11, LOOK = 12,
            TREE = 13, FRIENDS = 14, FARM = 15, FARM_ACT = 16,
            BOARD = 17, BOARD_MOVE = 18, BC_TABLE = 19, BC_BET = 20, BC_DICE = 21, BC_END = 22;
    static final byte FISH = (byte) 0x88;

    private SocketConnection socket;
    private DataOutputStream out;
    private DataInputStream in;
    private final Vector queue = new Vector();
    volatile boolean connected;

    public static Connection instance() {
        return INSTANCE;
    }

    public boolean isOpen() {
        return connected;
    }

    /** The player's name for the login. */
    private String ten;

    /** Connects; the login follows when the server has sent the TP tables. */
    public void dangNhap(String hostPort, String name) {
        try {
            SceneState.status = "\u0110ang k\u1ebft n\u1ed1i...";
            ten = name;
            open(hostPort);
        } catch (Throwable e) {
            SceneState.status = "Kh\u00f4ng k\u1ebft n\u1ed1i \u0111\u01b0\u1ee3c m\u00e1y ch\u1ee7";
            System.out.println("[net] " + hostPort + ": " + e);
        }
    }

    /** Logs in with the player's name and TpMo.dangNhap(). */
    void guiDangNhap() throws IOException {
        Packet p = new Packet(LOGIN);
        p.writer().writeUTF(ten);
        p.writer().writeUTF(TpMo.dangNhap());
        send(p);
    }

    /** Leaves the server: closes the mini-game tables, then the link. */
    public void dangXuat() {
        FishGame.closeQuiet();
        if (TaiXiuGame.inst != null) TaiXiuGame.inst.dong();
        DauTruong.ghiTuyChon();
        close();
    }

    /** Handles every packet received since the last tick, on the game thread. */
    public void dispatch() {
        for (Packet p = poll(); p != null; p = poll()) {
            if (DauTruong.tin(p)) continue;
            if (p.command == FISH) {
                FishGame.onMessage(p.payload());
                continue;
            }
            try {
                MapState.tin(p);
            } catch (Throwable e) {
                System.out.println("[net] lenh " + p.command + ": " + e);
            }
        }
    }

    /** Opens the socket to host:port and starts the reader thread. */
    synchronized void open(String hostPort) throws IOException {
        socket = (SocketConnection) Connector.open("socket://" + hostPort);
        out = socket.openDataOutputStream();
        in = socket.openDataInputStream();
        connected = true;
        new Thread(this).start();
    }

    synchronized void send(Packet p) throws IOException {
        if (!connected) throw new IOException("not connected");
        byte[] b = p.payload();
        out.writeByte(p.command);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    /** Sends a request without a payload; a failure is only logged. */
    void ask(byte command) {
        try {
            send(new Packet(command));
        } catch (Throwable e) {
            System.out.println("[net] lenh " + command + ": " + e);
        }
    }

    /** The next received packet, or null when none is waiting. */
    Packet poll() {
        synchronized (queue) {
            if (queue.isEmpty()) return null;
            Packet p = (Packet) queue.elementAt(0);
            queue.removeElementAt(0);
            return p;
        }
    }

    public void run() {
        try {
            while (connected) {
                byte cmd = in.readByte();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                synchronized (queue) {
                    queue.addElement(new Packet(cmd, b));
                }
            }
        } catch (IOException e) {
            if (connected) System.out.println("[net] mat ket noi: " + e);
        }
        close();
    }

    void close() {
        connected = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
