/*
 * The friends screen: the friends the server sends (FRIENDS), a row each with the friend's frame
 * (BanBeVe.sau), name and level, and the friend's badge frame under the info block
 * (BanBeVe.cham). Any key or tap goes back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

public class FriendScene extends Scene {
    static final int ROW = 44;

    /** The friends (Actors with id, name, level, slots) and their two frames. */
    final Vector friends = new Vector();
    short[] frames = new short[0], badges = new short[0];
    private final Scene back;

    FriendScene(Scene back) {
        this.back = back;
        Connection.instance().ask(Connection.FRIENDS);
    }

    /** The server's list: byte n, n x {int id, UTF name, short level, byte head, byte body, short frame, short badge}. */
    void tin(DataInputStream in) throws IOException {
        int n = in.readByte();
        short[] f = new short[n], b = new short[n];
        friends.removeAllElements();
        for (int i = 0; i < n; i++) {
            Actor a = new Actor();
            a.id = in.readInt();
            a.setName(in.readUTF());
            a.level = in.readShort();
            a.headSlot = in.readByte();
            a.bodySlot = in.readByte();
            f[i] = in.readShort();
            b[i] = in.readShort();
            friends.addElement(a);
        }
        frames = f;
        badges = b;
    }

    public void keyPressed(int key) {
        GameCore.scene = back;
    }

    public void pointerPressed(int x, int y) {
        GameCore.scene = back;
    }

    public void paint(Graphics g) {
        int w = GameCore.width;
        H2.setClip(g, 0, 0, w, GameCore.height);
        g.setColor(0x302040);
        H2.fillRect(g, 0, 0, w, GameCore.height);
        GameCore.fontTitle.drawString(g, "B\u1ea1n b\u00e8", w / 2, 6, 2);
        for (int i = 0; i < friends.size(); i++) {
            Actor a = (Actor) friends.elementAt(i);
            int y = 30 + i * ROW;
            g.setColor(0x403058);
            H2.fillRect(g, 4, y, w - 8, ROW - 4);
            BanBeVe.sau(g, frames[i], 6, y + 4, Graphics.TOP | Graphics.LEFT);
            GameCore.smallFont.drawString(g, a.name, 44, y + 4, 0);
            GameCore.smallFont.drawString(g, "Lv" + a.level, 44, y + 20, 0);
            BanBeVe.cham(g, badges[i], 44, y + 4, Graphics.TOP | Graphics.LEFT, a);
        }
    }
}
