/*
 * One message to or from the server: a command byte and its payload. An outgoing packet is
 * written through writer(); a received one is read through reader(), a stream over exactly its
 * payload, so available() counts what is left of it. Each returns the same stream on every call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Packet {
    final byte command;
    private byte[] data;
    private ByteArrayOutputStream buf;
    private DataOutputStream out;
    private DataInputStream in;

    public Packet(byte command) {
        this.command = command;
    }

    public Packet(byte command, byte[] payload) {
        this.command = command;
        this.data = payload;
    }

    DataOutputStream writer() {
        if (out == null) {
            buf = new ByteArrayOutputStream();
            out = new DataOutputStream(buf);
        }
        return out;
    }

    DataInputStream reader() {
        if (in == null) in = new DataInputStream(new ByteArrayInputStream(payload()));
        return in;
    }

    /** The payload: what was received, or what has been written so far. */
    byte[] payload() {
        if (buf != null) return buf.toByteArray();
        return data == null ? new byte[0] : data;
    }
}
