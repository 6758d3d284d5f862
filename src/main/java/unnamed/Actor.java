/*
 * A person on the map: the local player, other players and bosses. Position x, y is the feet in
 * map units. A walk goes toward target (scaled pixels) at a fixed pace, one step a tick. paint and
 * paintName draw at the point given, without the camera. Actors are Hashtable keys by identity.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.GameCore;

public class Actor {
    /** Map units a walking actor covers each tick. */
    static final int SPEED = 3;

    int id = -1;
    int x, y;
    int offsetY;
    int dir = Direction.RIGHT;
    /** 0 idle, 1 walking toward target. */
    int moveState;
    int mount;
    int seed;
    boolean removed;
    /** [0] xu, [1] unused, [2] lượng. */
    int[] money = new int[3];
    String name = "";
    int height = 40, nameOffset, headOffset;
    int clanIcon = -1, vipIcon = -1, titleIcon = -1;
    int headSlot = -1, bodySlot = -1;
    int level;
    int radius;
    Bubble bubble;
    Rect target;
    final Vector tokens = new Vector();
    /** Clothes colour, rebuilt from the tokens by update(). */
    int color;
    /** Body units (Effect) the actor is drawn from, if the server sent them; skin may be null. */
    final Vector units = new Vector();
    Effect skin;
    /** Sitting sideways: the units are drawn as one composite (NgoiNgang). */
    boolean sit;
    HaloEffect halo;

    public Actor() {
        update();
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        moveState = 0;
    }

    /** Starts walking toward target. */
    void startMove() {
        if (target != null) moveState = 1;
    }

    /** One walking step toward target; true while still walking. */
    boolean step() {
        if (moveState == 0 || target == null) return false;
        int s = Display2.scale <= 0 ? 1 : Display2.scale;
        int tx = target.x / s, ty = target.y / s;
        int dx = tx - x, dy = ty - y;
        if (dx != 0) dir = dx > 0 ? Direction.RIGHT : Direction.LEFT;
        x += Math.max(-SPEED, Math.min(SPEED, dx));
        y += Math.max(-SPEED, Math.min(SPEED, dy));
        if (x == tx && y == ty) moveState = 0;
        return moveState != 0;
    }

    /** Draws the body with its feet at (x, y), on its mount when it rides, then its halo. */
    void paint(Graphics g, int x, int y, boolean shadow) {
        int s = Display2.scale <= 0 ? 1 : Display2.scale;
        int h = height * s, w = 14 * s;
        if (shadow) {
            g.setColor(0x303030);
            H2.fillArc(g, x - w / 2, y - 2 * s, w, 4 * s, 0, 360);
        }
        if (mount != 0) {
            ThuMuot.ve(g, (short) mount, x / s, y / s, 0, dir, s);
            y -= 14 * s;
        }
        if (!units.isEmpty()) {
            veUnits(g, x, y);
        } else {
            g.setColor(color);
            H2.fillRect(g, x - w / 2, y - h * 5 / 8, w, h * 5 / 8);
            g.setColor(0xF0C8A0);
            H2.fillArc(g, x - 6 * s, y - h, 12 * s, 12 * s, 0, 360);
            g.setColor(0x000000);
            H2.fillRect(g, dir == Direction.RIGHT ? x + 2 * s : x - 4 * s, y - h + 4 * s, 2 * s, 2 * s);
        }
        if (halo != null) veHalo(g, x, y - h);
    }

    /** The body units: one composite while sitting sideways, else each unit, lower body first. */
    private void veUnits(Graphics g, int x, int y) {
        if (sit && NgoiNgang.BAT) {
            NgoiNgang.dau();
            for (int i = 0; i < units.size(); i++) NgoiNgang.gom((Effect) units.elementAt(i), 0, x, y, dir);
            NgoiNgang.xa(g, skin);
            NgoiNgang.daVe();
            return;
        }
        int top = y;
        for (int i = 0; i < units.size(); i++) {
            Effect u = (Effect) units.elementAt(i);
            if (u.type < 20) top = Math.min(top, y - FrameRegistry.frame(u.frameId).height);
        }
        for (int i = 0; i < units.size(); i++) {
            Effect u = (Effect) units.elementAt(i);
            u.draw(g, 0, x, u.type < 20 ? y : top, dir);
        }
    }

    /** The halo frames around the head (origin: the head's top centre), with their sparks. */
    private void veHalo(Graphics g, int ox, int oy) {
        int s = Display2.scale <= 0 ? 1 : Display2.scale;
        halo.ticks = (int) Math.min(100000, System.currentTimeMillis() - halo.since);
        for (int i = 0; i < halo.frameIds.length; i++) {
            ImageFrame f = FrameRegistry.frame(halo.frameIds[i]);
            if (f.image != null) {
                int dx = halo.offsetX[i] * s;
                g.drawImage(f.image, dir == Direction.LEFT ? ox - dx - f.width : ox + dx, oy + halo.offsetY[i] * s,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (HaoQuang.la(halo)) HaoQuang.sao(halo, g, i, ox, oy, dir);
        }
    }

    /** Draws the name centred at x, with (y) the name line's base as the host passes it. */
    void paintName(Graphics g, int x, int y) {
        int s = Display2.scale <= 0 ? 1 : Display2.scale;
        int top = y - height * s + (nameOffset + headOffset) * s;
        GameFont f = GameCore.smallFont;
        int w = f.measure(name) + 4, h = f.getHeight();
        g.setColor(0x000000);
        H2.fillRect(g, x - w / 2, top, w, h);
        f.drawString(g, name, x, top, 2);
        // the title frame left of the name, and beside it the icon the server gave (TenIcon)
        TenIcon.ve(g, titleIcon, x - w / 2 - 8 * s, top + h / 2, Graphics.HCENTER | Graphics.VCENTER, this);
    }

    void setName(String name) {
        this.name = name == null ? "" : name;
    }

    void addToken(Token t) {
        tokens.addElement(t);
    }

    /** Rebuilds the look from the tokens worn (a colour per outfit) or the id. */
    void update() {
        int k = id;
        for (int i = 0; i < tokens.size(); i++) k = k * 31 + ((Token) tokens.elementAt(i)).id;
        color = 0x3050A0 + ((k * 0x2B5B) & 0x7F7F7F);
    }
}
