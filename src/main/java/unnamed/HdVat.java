/*
 * A decoration object that draws a single image anchored at its bottom centre at (posX, veY),
 * scaled by Display2.scale. Drawing is skipped when the image lies horizontally outside the camera
 * view. It can alternate with im2, draw a light through HdUi.den while Registry.mapId is 1, and
 * scatter lac sparkle images over its upper area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCore;

/** Vat trang tri ve bang mot anh. */
final class HdVat extends Projectile {

    Image im;

    /** Anh thu hai de nhap nhay; null = khong nhap nhay. */
    Image im2;

    /** So dom lap lanh quanh vat; 0 = khong lap lanh. */
    int lac;

    /** true = khong ve bong. */
    boolean khongBong;

    /** Loai den ve kem vat; 0 = khong co den. */
    int den;

    /** Vat nam phang sat dat: posY duoc nang len theo chieu cao anh, khong ve bong. */
    boolean phang;

    /** Hang ve (day cua anh). */
    int veY;
    static boolean netLoi;

    HdVat(int x, int veY, Image im, int lac, boolean phang) {
        // For a flat object posY is raised by the scaled image height while veY keeps the given
        // bottom. Example: veY 200, a 40-pixel image and scale 2 give posY 180, which then
        // controls list order and tile blocking.
        this(x, phang && im != null ? veY - im.getHeight() / (Display2.scale <= 0 ? 1 : Display2.scale) : veY, im, lac);
        this.phang = phang;
        this.veY = veY;
        if (phang) {
            khongBong = true;
        }
    }

    HdVat(int x, int y, Image im, int lac) {
        super(30000, x, y, im == null ? 0 : im.getWidth());
        this.veY = y;
        this.im = im;
        this.lac = lac;
        // The height is taken from the image after the super call, and a null image gives zero
        // size.
        this.height = (short) (im == null ? 0 : im.getHeight());
    }

    public void draw(Graphics g) {
        try {
            if (im == null) {
                return;
            }
            int sc = Display2.scale <= 0 ? 1 : Display2.scale;
            int dx = posX * sc;
            int dy = veY * sc;                              // ve tai hang veY
            int iw = im.getWidth();
            int cx = Cam.x();
            // The test compares against Cam.x() and the screen width using half the image width on
            // each side of the scaled x.
            if (dx + iw / 2 < cx || dx - iw / 2 > cx + GameCore.width) {
                return;
            }
            if (!netLoi) try { g.setStrokeStyle(18512);
            if (khongBong || HdUi.bongTat) {
                g.setStrokeStyle(18516);
            } else {
                g.setStrokeStyle(0x4A000000 | (dy & 0xFFFF));   // bong dat tai day vat
            } } catch (Throwable e) { netLoi = true; }
            long now = System.currentTimeMillis();
            Image draw = im;
            if (im2 != null) {                              // doi anh moi 260ms
                // The frame switches every 260 ms, and adding posX shifts the phase so that
                // objects at different positions do not blink together.
                int pha = (int) (now / 260L + posX) & 1;
                if (pha == 1) {
                    draw = im2;
                }
            }
            g.drawImage(draw, dx, dy, Graphics.BOTTOM | Graphics.HCENTER);
            if (den != 0 && Registry.mapId == 1) {
                HdUi.den(g, den, dx, dy);
            }
            if (lac > 0) {
                Image sao = HdTrangTri.sao();
                if (sao != null) {
                    int ih = im.getHeight();
                    for (int j = 0; j < lac; j++) {
                        // vi tri gia ngau nhien theo thoi gian, so thu tu dom va vat
                        int h = (int) ((now + j * 173) / 520L) * 7919 + j * 104729 + posX * 31;
                        h &= 0x7FFFFFFF;
                        if ((h & 3) == 0) {
                            continue;                       // mot phan tu so lan khong ve
                        }
                        // Example: iw=40, ih=60 and y=10 give a half-width of 20*(10+10)/(60+10) =
                        // 5. x then falls within dx-5 to dx+4.
                        int y = 4 + (h >> 4) % (ih > 12 ? ih - 10 : 2);
                        int hp = iw / 2 * (y + ih / 6) / (ih + ih / 6);   // be ngang hep dan ve phia dinh
                        if (hp < 3) {
                            hp = 3;
                        }
                        int x = dx + ((h >> 12) % (2 * hp) - hp);
                        g.drawImage(sao, x, dy - ih + y, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        } catch (Throwable t) {
            // bo qua loi khi ve
        }
    }

}
