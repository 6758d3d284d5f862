/*
 * Adds a "Chăm sóc nhanh" item to the top of a menu. Running it sends a packet with command byte
 * 77 and the UTF string "cs" through the Connection singleton. Failures are printed, not thrown.
 */
package unnamed;

import java.util.Vector;

/**
 * Mục menu chăm sóc nhanh: gửi lệnh "cs" lên máy chủ.
 */
public final class ChamSoc implements Task {

    public static void them(Vector menu) {
        try {
            // Index 0 puts the item first. The new ChamSoc is the item's Task, and its run calls
            // mo.
            menu.insertElementAt((new MenuItem("Chăm sóc nhanh",
                    new ChamSoc())), 0);
        } catch (Throwable t) {
            System.out.println("[ChamSoc] them loi: " + t);
        }
    }

    public void run() {
        ChamSoc.mo();
    }

    public static void mo() {
        try {
            Packet msg = (new Packet((byte) 77));
            msg.writer().writeUTF("cs");
            Connection.instance().send(msg);
        } catch (Throwable t) {
            System.out.println("[ChamSoc] gui loi: " + t);
        }
    }
}
