/*
 * Shows an on-screen button that dismounts the player from a beast or summons one, sends the
 * choice to the server, and plays a mount-leaving animation. ve draws the button and records its
 * rectangle, cham hit-tests taps and sends the request with a 1.5 s cooldown, and tin stores the
 * server's mounted flag. For any actor, nho queues a mob id, beast kind and facing. khongCuoi and
 * sau bracket the actor's draw: khongCuoi starts a 720 ms animation and shifts the origin, and sau
 * undoes the shift and draws a beam with the beast moving into it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class XuongThu {
	static final int S_THU = 72;
	static final int C_THU = 73;
	static final int DI = 720;
	static final int HA = 280;
	static final int XA = 44;
	private static boolean mounted;
	private static Actor watched;
	private static long cooldownUntil;
	private static int buttonX;
	private static int buttonY;
	private static int buttonW;
	private static int buttonH;
	private static long drawnAt;

	/**
	 * Packet 119 carries the C_THU sub-code and a type byte: 0 when the player object changes, 1
	 * to dismount, 2 to summon. Send failures are ignored.
	 */
	static void gui(int type) {
		try {
			Packet p = new Packet((byte) 119);
			p.writer().writeByte(C_THU);
			p.writer().writeByte(type);
			Connection.instance().send(p);
		} catch (Throwable t) {
		}
	}

	public static void tin(DataInputStream in) throws IOException {
		mounted = in.readByte() != 0;
		// Clearing the cooldown lets the button respond again at once.
		cooldownUntil = 0;
	}

	public static void ve(Object c, Graphics g) {
		try {
			// A width of 0 marks the button as absent, so cham rejects every tap until the button
			// is drawn again.
			buttonW = 0;
			if (main.GameCore.mode != 0 || main.GameCore.scene == SceneState.current())
				return;
			// tgLuc is set outside this code, and the button is drawn only within 300 ms of it.
			if (System.currentTimeMillis() - tgLuc > 300)
				return;
			Actor me = main.GameMidlet.player;
			if (me == null)
				return;
			// A new player object resets the flag and sends type 0.
			if (me != watched) {
				watched = me;
				mounted = false;
				gui(0);
			}
			boolean riding = !me.removed && ThuMuot.thuCuoi(me) != null;
			if (!riding && !mounted)
				return;

			String text = riding ? "Xu\u1ed1ng th\u00fa" : "G\u1ecdi th\u00fa";
			int screenW = main.GameCore.width;
			// The button is grey-blue during cooldown, blue while riding, and violet when only the
			// mounted flag is set.
			int color = System.currentTimeMillis() < cooldownUntil ? 0x6E8FB3
					: riding ? 0x2E86E0 : 0x8F62FF;
			int w;
			int h;
			int x;
			int y;
			if (HdUi.hd()) {
				w = main.GameCore.smallFont.measure(text) + 20;
				x = (screenW - w) / 2;
				// The button is centred on wide screens but moved to the right edge when docPhim
				// is true or the width is under 400.
				if (HdUi.docPhim() || main.GameCore.width < 400)
					x = screenW - w - 6;
				y = !HdUi.docPhim() && main.GameCore.width >= 400 ? 22 : 38;
				h = HdUi.nutThu(g, x, y, w, text, color);
			} else {
				String plain = riding ? "Xuong thu" : "Goi thu";
				int pw = main.GameCore.smallFont.measure(plain);
				w = pw + 12;
				h = 14;
				x = (screenW - w) / 2;
				y = 2;
				int oldColor = g.getColor();
				g.setColor(color);
				g.fillRoundRect(x, y, w, h, 6, 6);
				g.setColor(oldColor);
				main.GameCore.smallFont.drawString(g, plain, x + w / 2, y + 2, 2);
			}
			buttonX = x;
			buttonY = y;
			buttonW = w;
			buttonH = h;
			drawnAt = System.currentTimeMillis();
		} catch (Throwable t) {
			buttonW = 0;
		}
	}

	public static boolean cham(int x, int y) {
		try {
			long now = System.currentTimeMillis();
			// Taps count only within 600 ms of the last draw. The rectangle is widened by 4 px on
			// each side and at the top, and by 6 at the bottom.
			if (buttonW <= 0 || now - drawnAt > 600)
				return false;
			if (x < buttonX - 4 || x >= buttonX + buttonW + 4)
				return false;
			if (y < buttonY - 4 || y >= buttonY + buttonH + 6)
				return false;
			// A tap during cooldown is consumed without sending anything.
			if (now < cooldownUntil)
				return true;
			Actor me = main.GameMidlet.player;
			boolean ride = me != null && ThuMuot.thuCuoi(me) != null;
			cooldownUntil = now + 1500;
			gui(ride ? 1 : 2);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * NONE in pending means the actor was already drawn through khongCuoi and nothing new is
	 * queued.
	 */
	private static final Object NONE = new Object();
	private static final Hashtable pending = new Hashtable();
	private static final Hashtable walking = new Hashtable();
	private static int shift;
	private static Actor drawing;
	private static long[] drawData;
	private static int drawT;

	static long tgLuc;

	/**
	 * Stores or overwrites the queued values. A previous NONE makes VaoKhu.lai let the appearance
	 * effect run again, and any running animation is dropped.
	 */
	static void nho(Actor a, short mobId, int beastKind, int faceDir) {
		try {
			Object prev = pending.get(a);
			if (prev == NONE)
				VaoKhu.lai(a);
			if (prev instanceof int[]) {
				int[] s = (int[]) prev;
				s[0] = mobId;
				s[1] = beastKind;
				s[2] = faceDir;
			} else {
				if (pending.size() > 400)
					pending.clear();
				pending.put(a, new int[] { mobId, beastKind, faceDir });
			}
			walking.remove(a);
		} catch (Throwable t) {
		}
	}

	/**
	 * Turns a queued entry into a 720 ms record {start, mobId, beastKind, faceDir} and marks the
	 * actor NONE, so each nho starts at most one animation. shift and drawing are cleared first so
	 * that sau does nothing if this method returns early.
	 */
	static void khongCuoi(Actor a, Graphics g) {
		shift = 0;
		drawing = null;
		try {
			Object p = pending.get(a);
			long now = System.currentTimeMillis();
			if (p instanceof int[]) {
				int[] s = (int[]) p;
				if (walking.size() > 60)
					walking.clear();
				walking.put(a, new long[] { now, s[0], s[1], s[2] });
			}
			if (p != NONE) {
				if (pending.size() > 400)
					pending.clear();
				pending.put(a, NONE);
			}
			long[] st = (long[]) walking.get(a);
			if (st == null || a.removed)
				return;
			int t = (int) (now - st[0]);
			if (t < 0 || t >= DI) {
				walking.remove(a);
				return;
			}
			int sc = Display2.scale > 0 ? Display2.scale : 1;
			drawing = a;
			drawData = st;
			drawT = t;
			// Actor drops in from above during the first part of the animation
			if (t < HA) {
				int r = HA - t;
				// The drop eases quadratically from -32 scaled units to 0; for example, t 140
				// gives r 140, 32*140/280*140/280 = 8, and a shift of -8 at scale 1.
				shift = -(32 * sc) * r / HA * r / HA;
				g.translate(0, shift);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Must follow khongCuoi with the same Graphics, undoing its translation before drawing;
	 * drawing is cleared at the end, so each record draws once.
	 */
	static void sau(Graphics g) {
		if (shift != 0) {
			g.translate(0, -shift);
			shift = 0;
		}
		if (drawing == null)
			return;
		try {
			Actor a = drawing;
			long[] st = drawData;
			int t = drawT;
			int sc = Display2.scale > 0 ? Display2.scale : 1;
			int sign = (int) st[3] == Direction.RIGHT ? 1 : -1;
			// The beast slides quadratically from 0 to 44 units; for example, t 360 gives 11.
			int offset = XA * t / DI * t / DI;
			int ax = (a.x + sign * 38) * sc;

			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			int aw = 46 * sc;
			int baseY = a.y * sc;
			// life ramps from 0 to 1000 over the first 180 ms, holds, then falls over the last
			// 180; for example, t 90 gives 500.
			int life = t < 180 ? t * 4 * 1000 / DI : t > 540 ? (DI - t) * 4 * 1000 / DI : 1000;
			int oldColor = g.getColor();
			int beam = aw * life / 2000;
			int top = baseY - 20 * sc;
			g.setColor(0x8F62FF);
			g.fillRect(ax - 2 * sc, top - beam, 5 * sc, 2 * beam);
			g.setColor(0xFFFFFF);
			g.fillRect(ax - sc / 2, top - beam * 8 / 10, 2 * sc, 2 * (beam * 8 / 10));
			// The beast is only drawn on the far side of the beam
			try {
				if (sign > 0) {
					// Facing right keeps the region left of the beam, and facing left keeps the
					// region right of it, so the beast vanishes as it moves into the beam. The
					// finally block restores the clip even if drawing throws.
					g.clipRect(cx, cy, ax - cx, ch);
				} else {
					g.clipRect(ax + sc, cy, cx + cw - ax - sc, ch);
				}
				ThuMuot.ve(g, (short) st[1], a.x + sign * offset, a.y, (int) st[2], (int) st[3], sc);
			} finally {
				g.setClip(cx, cy, cw, ch);
			}
			g.setColor(0x6FE3FF);
			// Five pixels circle the beam top, advancing one table step every 30 ms. Their radius
			// cycles from 6 to 17 units, and the vertical radius is doubled.
			for (int i = 0; i < 5; i++) {
				int ang = ((t / 30 + i * 13) & 63);
				int rr = (6 + (i * 5 + t / 40) % 12) * sc;
				g.fillRect(ax + VaoKhu.COS[ang] * rr / 1024, top + VaoKhu.SIN[ang] * rr * 2 / 1024, sc, sc);
			}
			g.setColor(oldColor);
		} catch (Throwable t) {
		}
		drawing = null;
	}

}
