/*
 * Chat text entry with two paths. When the j2n.app property is set, bat marks the bar open and
 * signals it through a property lookup; keys go to phim and taps to cham, editing chu, and ve
 * draws the bar. ve also records the rectangles that cham tests, so it must have drawn once before
 * taps mean anything. Otherwise a MIDP TextBox is shown, and commandAction keeps its trimmed text
 * and returns to the saved canvas. Both paths leave the text in gui, which lay hands out once, and
 * veChu draws text enlarged by an integer factor k using cached tinted images.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.GameMidlet;

public final class GoChu implements CommandListener {

    static final int TOI_DA = 60;  // muc dai toi da chuoi chat

    /**
     * -1 means not yet checked; the property is read once and the answer kept as 1 or 0.
     */
    private static int app = -1;       // cache ket qua kiem tra app
    public static boolean laApp() {    // chay trong app (co j2n.app)
        if (app < 0) {
            try {
                app = System.getProperty("j2n.app") != null ? 1 : 0;
            } catch (Throwable t) {
                app = 0;
            }
        }
        return app == 1;
    }

    /**
     * Signals by looking up a property whose name carries mo and phim; the value is ignored and
     * errors are swallowed. bat sends 1 with the key, tat sends 0 and 0.
     */
    private static void banPhim(int mo, int phim) {
        try {
            System.getProperty("j2n.phim:" + mo + ":" + phim);
        } catch (Throwable t) {
        }
    }

    public boolean mo;               // dang hien bang nhap

    /**
     * Edit buffer for the j2n.app path only, capped at TOI_DA characters by phim.
     */
    private final StringBuffer chu = new StringBuffer();
    /**
     * Pending text, null when nothing waits; lay clears it after reading.
     */
    private String gui;
    private Canvas man;             // canvas de tra ve khi dong bang

    private TextBox tb;           // bang MIDP
    private Command ok;
    private Command huy;

    /**
     * Filled by ve; until the first draw they are all zero, so every tap counts as outside the bar
     * and closes it.
     */
    private final int[] rThanh = new int[4]; // x,y,w,h thanh nhap
    private final int[] rGui = new int[4];

    public void bat(Canvas man, int phim) {
        // A second bat is ignored while either path is active; a non-null tb means the TextBox is
        // showing.
        if (mo || tb != null) {
            return;
        }
        chu.setLength(0);
        if (laApp()) {
            mo = true;
            banPhim(1, phim);
            return;
        }
        try {
            this.man = man;
            tb = new TextBox("Chat", "", TOI_DA, TextField.ANY);
            ok = new Command("G\u1eedi", Command.OK, 1);
            huy = new Command("H\u1ee7y", Command.BACK, 2);
            tb.addCommand(ok);
            tb.addCommand(huy);
            tb.setCommandListener(this);
            Display.getDisplay(GameMidlet.midlet).setCurrent(tb);
        } catch (Throwable t) {
            tb = null;
        }
    }

    public void tat() {                    // huy, bo noi dung
        if (!mo) {
            return;
        }
        mo = false;
        chu.setLength(0);
        banPhim(0, 0);
    }

    public void commandAction(Command c, Displayable d) {
        TextBox tb = this.tb;
        if (tb == null) {
            return;
        }
        // Clearing tb before anything else makes repeated command callbacks do nothing and lets
        // bat run again.
        this.tb = null;
        try {
            String txt = tb.getString();
            // Cancel or blank text leaves gui as it was; sent text is trimmed.
            if (c == ok && txt != null && txt.trim().length() > 0) {
                gui = txt.trim();
            }
        } catch (Throwable t) {
        }
        try {
            // The saved canvas comes back for both commands.
            Display.getDisplay(GameMidlet.midlet).setCurrent(man);
        } catch (Throwable t) {
        }
    }

    /**
     * Blank text is not kept as gui, but the bar is closed in either case.
     */
    private void guiDi() {                  // gui
        String s = chu.toString().trim();
        if (s.length() > 0) {
            gui = s;
        }
        tat();
    }

    public String lay() {             // lay chuoi vua gui
        String s = gui;
        gui = null;
        return s;
    }

    // nhap phim: kt = phim nhan, tra ve true neu bang da bat phim
    public boolean phim(int kt) {
        if (!mo) {
            return false;
        }
        // Keys -8, 8 and 127 delete the last character, -5, 10 and 13 send, and -6, -7, -21, -22
        // and 27 cancel. Any other code of 32 or more is appended while under TOI_DA. Every key
        // returns true while the bar is open, even one that changed nothing.
        if (kt == -8 || kt == 8 || kt == 127) {   // xoa
            if (chu.length() > 0) {
                chu.setLength(chu.length() - 1);
            }
        } else if (kt == -5 || kt == 10 || kt == 13) {       // gui
            guiDi();
        } else if (kt == -6 || kt == -7 || kt == -21 || kt == -22 || kt == 27) { // huy
            tat();
        } else if (kt >= 32 && kt < 65535 && chu.length() < TOI_DA) {
            chu.append((char) kt);
        }
        return true;
    }

    // cham: x,y toa do; nut "Gui" cham -> gui; cham ngoai -> huy
    public boolean cham(int x, int y) {
        if (!mo) {
            return false;
        }
        // The send button lies inside the bar, so it is tested first; other taps inside the bar
        // are consumed with no effect.
        if (x >= rGui[0] && y >= rGui[1]
                && x < rGui[0] + rGui[2] && y < rGui[1] + rGui[3]) {
            guiDi();
        } else if (x < rThanh[0] || y < rThanh[1]
                || x >= rThanh[0] + rThanh[2] || y >= rThanh[1] + rThanh[3]) {
            tat();
        }
        return true;
    }

    // ve thanh nhap chat, nut Gui va con tro nhap nhay.
    // k = he so phong chu (chu ve mot lan roi phong nguyen).
    public void ve(Graphics g, Font f, int x, int y, int w, int h,
            long t, int k) {
        if (!mo) {
            return;
        }
        if (k < 1) {
            k = 1;
        }
        // A corner radius of half the height makes the bar pill-shaped; hC is the text height
        // after scaling.
        int r = h / 2;
        int hC = f.getHeight() * k;
        rThanh[0] = x;
        rThanh[1] = y;
        rThanh[2] = w;
        rThanh[3] = h;

        // nut Gui ben phai
        String nut = "G\u1eedi";
        // Button width is the scaled label width plus h of padding, placed flush with the bar's
        // right end.
        int wGui = rongChu(f, nut, k) + h;
        rGui[0] = x + w - wGui;
        rGui[1] = y;
        rGui[2] = wGui;
        rGui[3] = h;

        // bong + nen + vien
        g.setColor(0x060a12);
        // Shadow offset by 2k is drawn first, then the background and border over it.
        g.fillRoundRect(x, y + 2 * k, w, h, r, r);
        g.setColor(0xf4f7fb);
        g.fillRoundRect(x, y, w, h, r, r);
        g.setColor(0xf2c230);
        g.drawRoundRect(x, y, w - 1, h - 1, r, r);

        g.setColor(0x1f9d55);
        g.fillRoundRect(rGui[0] + 2 * k, y + 2 * k,
                wGui - 4 * k, h - 4 * k, r, r);
        veChu(g, f, nut, rGui[0] + wGui / 2, y + (h - hC) / 2,
                Graphics.HCENTER | Graphics.TOP, 0xffffff, k);

        // noi dung: neu dai qua thi bo bot ky tu dau cho vua cho trong
        String s = chu.toString();
        // Text space excludes the button and h of padding. Leading characters are dropped one by
        // one until the rest fits, so the end of the text stays visible.
        int vung = w - wGui - h;
        int a = 0;
        while (a < s.length()
                && rongChu(f, s.substring(a), k) > vung) {
            a++;
        }
        String hien = s.substring(a);

        // Text starts h/2 from the left edge and is centred vertically.
        int tx = x + h / 2;
        int ty = y + (h - hC) / 2;
        if (chu.length() == 0) {
            veChu(g, f, "Nh\u1eadp chat...", tx, ty,
                    Graphics.LEFT | Graphics.TOP, 0x8a94a6, k);
        } else {
            veChu(g, f, hien, tx, ty,
                    Graphics.LEFT | Graphics.TOP, 0x10203a, k);
        }
        // con tro nhap nhay
        if ((t / 450L & 1) == 0) {
            // The cursor sits k past the end of the visible text and is 2k wide.
            int cx = tx + rongChu(f, hien, k) + k;
            g.setColor(0x10203a);
            g.fillRect(cx, ty + k, 2 * k, hC - 2 * k);
        }
    }

    /**
     * A factor below 1 counts as 1.
     */
    public static int rongChu(Font f, String s, int k) {
        return f.stringWidth(s) * (k < 1 ? 1 : k);
    }

    /**
     * Cache of scaled text images keyed by factor, colour and text; it is emptied whole once it
     * holds more than 48 entries.
     */
    private static final Hashtable khoChu = new Hashtable();

    public static void veChu(Graphics g, Font f, String s, int tx, int ty, int anchor, int color, int k) {
        if (s == null || s.length() == 0) {
            return;
        }
        // At factor 1 or less the string is drawn directly, bypassing the cache.
        if (k <= 1) {
            g.setFont(f);
            g.setColor(color);
            g.drawString(s, tx, ty, anchor);
            return;
        }
        try {
            String key = k + "|" + color + "|" + s;
            Image img = (Image) khoChu.get(key);
            if (img == null) {
                // Text is drawn white on black offscreen, with 2 extra pixels of width for a
                // 1-pixel left margin.
                int w = f.stringWidth(s) + 2;
                int h = f.getHeight();
                Image off = Image.createImage(w, h);
                Graphics og = off.getGraphics();
                og.setColor(0x000000);
                og.fillRect(0, 0, w, h);
                og.setFont(f);
                og.setColor(0xffffff);
                og.drawString(s, 1, 0, Graphics.LEFT | Graphics.TOP);
                
                int[] pixels = new int[w * h];
                off.getRGB(pixels, 0, w, 0, 0, w, h);
                
                int sw = w * k;
                int sh = h * k;
                int[] spixels = new int[sw * sh];
                
                // Nearest-neighbour enlargement turns each source pixel into a k-by-k block; k 2
                // on 30x12 gives 60x24.
                for (int yy = 0; yy < sh; yy++) {
                    int sy = yy / k;
                    int srcRow = sy * w;
                    int dstRow = yy * sw;
                    for (int xx = 0; xx < sw; xx++) {
                        int sx = xx / k;
                        int srcIdx = srcRow + sx;
                        // The green channel of the white-on-black render becomes the alpha, so
                        // grey edge pixels turn partly transparent in the requested colour.
                        int alpha = (pixels[srcIdx] >> 8) & 0xff;
                        spixels[dstRow + xx] = (alpha << 24) | (color & 0xffffff);
                    }
                }
                
                img = Image.createRGBImage(spixels, sw, sh, true);
                if (khoChu.size() > 48) {
                    khoChu.clear();
                }
                khoChu.put(key, img);
            }
            
            int startX = tx;
            // Only horizontal anchor bits are applied; ty is always used as the top.
            if ((anchor & Graphics.HCENTER) != 0) {
                startX -= img.getWidth() / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                startX -= img.getWidth();
            }
            
            g.drawImage(img, startX - k, ty, Graphics.TOP | Graphics.LEFT);
        } catch (Throwable th) {
            // Any failure, including image creation, falls back to drawing the string unscaled.
            g.setFont(f);
            g.setColor(color);
            g.drawString(s, tx, ty, anchor);
        }
    }
}
