/*
 * The chat: open while the player writes a message to the target scene. send(1, 0) sends the
 * message to the server, which echoes it to everyone on the map; send(0, 0) closes like close().
 */
package unnamed;

public class ChatManager {
    private static ChatManager instance;

    static boolean open;
    /** The chat being written, null when none. */
    static ChatManager current;
    static ChatBox chatBox;

    Scene target;
    InputField message = new InputField();

    public static ChatManager instance() {
        if (instance == null) {
            instance = new ChatManager();
            chatBox = new ChatBox();
            chatBox.input = instance.message;
        }
        return instance;
    }

    /** Opens the chat toward a scene. */
    void show(Scene to) {
        target = to;
        message.setText("");
        open = true;
        current = this;
        KeyTap.focus = message;
    }

    void send(int action, int arg) {
        if (action == 1) {
            String s = message.text().trim();
            if (s.length() > 0) {
                try {
                    Packet p = new Packet(Connection.CHAT);
                    p.writer().writeUTF(s);
                    Connection.instance().send(p);
                } catch (Throwable e) {
                    System.out.println("[chat] gui loi: " + e);
                }
            }
            message.setText("");
        } else if (action == 0) {
            close();
        }
    }

    void close() {
        open = false;
        current = null;
        if (KeyTap.focus == message) KeyTap.focus = null;
    }
}
