/*
 * Wraps MIDP lcdui calls so game code can work in one coordinate space while the canvas may be
 * twice that size in device pixels. Every wrapper calls s() first, which fixes the factor once and
 * caches it. Drawing and image-creating calls multiply game values by the factor. Size, clip and
 * translate getters shift device values right, and font and clip sizes round up. Images are kept
 * at device size, so getWidth(Image) gives back game units. Outlines are rebuilt as 2px strokes
 * from fills or paired draws, because only their position would otherwise scale.
 */
package unnamed;

/**
 * Gom moi phep doi toa do cho che do man hinh x2. Khi co tai nguyen "/h2.cfg"
 * va canh ngan cua man hinh toan man tu 440 tro len thi he so la 2: toa do goi
 * vao duoc nhan doi khi ve va chia doi khi doc ra. Nguoc lai he so la 1 va moi
 * method goi thang ham goc.
 */
public final class H2 {

    /**
     * Zero means not yet decided. The first s() call stores 1 or 2 here, and later calls return it
     * without probing again.
     */
    private static int scale = 0;

    private H2() {
    }

    /**
     * Xac dinh he so 1 lan roi luu lai.
     */
    public static int s() {
        // Because the cached value is never reset, the probe canvas and resource lookup happen at
        // most once after a successful store.
        if (scale != 0) return scale;
        int s = 1;
        try {
            // A throwaway Canvas is needed because only a Canvas reports the full-screen drawing
            // area.
            H2C probe = new H2C();
            // The resource only has to exist, since its contents are never read; it is closed
            // once the size is measured.
            java.io.InputStream in = probe.getClass().getResourceAsStream("/h2.cfg");
            if (in != null) {
                try {
                    // If the switch to full-screen mode fails, the size is still measured in
                    // normal mode.
                    probe.setFullScreenMode(true);
                } catch (Throwable ig) {
                }
                int w = probe.getWidth();
                int h = probe.getHeight();
                // Worked example: 480x800 gives a short side of 480, so the factor is 2. 360x640
                // gives 360, so it stays 1.
                int shortSide = w < h ? w : h;
                if (shortSide >= 440) s = 2;
                in.close();
            }
        } catch (Throwable ig) {
        }
        // Any Throwable while measuring skips to here with s still 1, so a failure always means
        // unscaled drawing.
        scale = s;
        return s;
    }

    // ===== Kich thuoc man hinh ==============================
    /** @return chieu rong theo toa do game (chia doi neu la Canvas o he so 2). */
    public static int getWidth(javax.microedition.lcdui.Displayable d) {
        int w = d.getWidth();
        // Only a Canvas is halved, and other Displayables report device sizes. Example: a 480x800
        // canvas gives 240x400.
        return (s() == 2 && d instanceof javax.microedition.lcdui.Canvas) ? w >> 1 : w;
    }

    /** @return chieu cao theo toa do game (chia doi neu la Canvas o he so 2). */
    public static int getHeight(javax.microedition.lcdui.Displayable d) {
        int h = d.getHeight();
        return (s() == 2 && d instanceof javax.microedition.lcdui.Canvas) ? h >> 1 : h;
    }

    /** Doi toa do man hinh -> toa do game. */
    public static int d(int screenCoord) {
        // An arithmetic shift rounds toward negative infinity: 301 becomes 150, and -3 becomes -2.
        return s() == 2 ? screenCoord >> 1 : screenCoord;
    }

    // ===== Anh ======================================================
    // Nhan doi moi pixel thanh khoi 2x2, khong noi suy.
    private static int[] upscalePixels(int[] src, int w, int h) {
        // The source is read as a packed array with scan length w. Each pixel fills rows 2y and
        // 2y+1 at columns 2x and 2x+1. Example: a 2x1 input [A,B] becomes the 4x2 output
        // [A,A,B,B,A,A,B,B].
        int w2 = w << 1, h2 = h << 1;
        int[] buf = new int[w2 * h2];
        for (int y = 0; y < h; y++) {
            int soff = y * w, doff = (y << 1) * w2;
            for (int x = 0; x < w; x++) {
                int c = src[soff++];
                buf[doff] = c;
                buf[doff + 1] = c;
                buf[doff + w2] = c;
                buf[doff + w2 + 1] = c;
                doff += 2;
            }
        }
        return buf;
    }

    private static javax.microedition.lcdui.Image doubleImage(javax.microedition.lcdui.Image src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] buf = new int[w * h];
        // The whole image is copied with scan length w, and alpha is kept so transparent pixels
        // stay transparent after doubling.
        src.getRGB(buf, 0, w, 0, 0, w, h);
        return javax.microedition.lcdui.Image.createRGBImage(upscalePixels(buf, w, h), w << 1, h << 1, true);
    }

    // Thu nho 1/2 bang cach lay 1 pixel trong moi khoi 2x2; anh qua nho thi giu nguyen.
    private static javax.microedition.lcdui.Image halveImage(javax.microedition.lcdui.Image src) {
        // Integer halving drops an odd last row or column: a 5x3 image becomes 2x1 and samples
        // only (0,0) and (2,0).
        int dw = src.getWidth() >> 1, dh = src.getHeight() >> 1;
        if (dw < 1 || dh < 1) return src;
        int[] buf = new int[dw * dh];
        int[] rowBuf = new int[dw << 1];
        for (int y = 0; y < dh; y++) {
            // Only the even source row 2y is fetched, one row per pass into a reused buffer, so
            // odd rows are never read.
            src.getRGB(rowBuf, 0, dw << 1, 0, y << 1, dw << 1, 1);
            int doff = y * dw;
            for (int x = 0; x < dw; x++) {
                buf[doff + x] = rowBuf[x << 1];
            }
        }
        return javax.microedition.lcdui.Image.createRGBImage(buf, dw, dh, true);
    }

    /**
     * Anh HD (ve san o kich thuoc x2) duoc danh dau bang chunk PNG "apHd" nam
     * ngay sau IHDR.
     */
    private static boolean isHdImage(byte[] d, int off, int len) {
        // Requiring len > 45 keeps every index read (1 and 37..40) inside the given range. The
        // caller also catches any exception.
        return len > 45 && d[off + 1] == 'P' && d[off + 37] == 'a' && d[off + 38] == 'p' && d[off + 39] == 'H'
                && d[off + 40] == 'd';
    }

    public static javax.microedition.lcdui.Image createImage(String name) throws java.io.IOException {
        // Images loaded by name have no HD check and are always doubled at factor 2.
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(name);
        return s() == 2 ? doubleImage(im) : im;
    }

    // He so 2: anh HD giu nguyen, anh thuong nhan doi. He so 1: anh HD thu nho, anh thuong giu nguyen.
    public static javax.microedition.lcdui.Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(imageData, imageOffset,
                imageLength);
        boolean hd = false;
        // A failed marker check counts as a normal image.
        try { hd = isHdImage(imageData, imageOffset, imageLength); } catch (Throwable ig) { }
        if (s() == 2) {
            return hd ? im : doubleImage(im);
        }
        return hd ? halveImage(im) : im;
    }

    public static javax.microedition.lcdui.Image createImage(int w, int h) {
        int s = s();
        // Mutable images are sized in device pixels, so getWidth(Image) returns w again.
        return javax.microedition.lcdui.Image.createImage(w * s, h * s);
    }

    public static javax.microedition.lcdui.Image createImage(javax.microedition.lcdui.Image im, int x, int y, int w,
            int h, int transform) {
        int s = s();
        // The region is given in game units and scaled into im's device pixels, so im must already
        // be device-sized, such as one made by these wrappers.
        return javax.microedition.lcdui.Image.createImage(im, x * s, y * s, w * s, h * s, transform);
    }

    public static javax.microedition.lcdui.Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        // The array is read from index 0 with scan length width, and the doubled copy is handed to
        // the platform.
        if (s() != 2) return javax.microedition.lcdui.Image.createRGBImage(rgb, width, height, processAlpha);
        int[] buf = upscalePixels(rgb, width, height);
        return javax.microedition.lcdui.Image.createRGBImage(buf, width << 1, height << 1, processAlpha);
    }

    public static int getWidth(javax.microedition.lcdui.Image img) {
        // This is the inverse of doubling. An odd device width, such as a 41px HD image, reports
        // 20.
        return s() == 2 ? img.getWidth() >> 1 : img.getWidth();
    }

    public static int getHeight(javax.microedition.lcdui.Image img) {
        return s() == 2 ? img.getHeight() >> 1 : img.getHeight();
    }

    // He so 2: doc vung x2 tuong ung va lay 1 pixel trong moi khoi 2x2.
    public static void getRGB(javax.microedition.lcdui.Image im, int[] rgbData, int offset, int scanLength, int x,
            int y, int width, int height) {
        if (s() != 2) {
            im.getRGB(rgbData, offset, scanLength, x, y, width, height);
            return;
        }
        // Only x, y, width and height are game units, while offset and scanLength index rgbData as
        // the caller laid it out.
        int w2 = width << 1;
        int[] rowBuf = new int[w2];
        for (int yy = 0; yy < height; yy++) {
            // Addition binds tighter than the shift, so the row is (y + yy) << 1. For y=3 and yy=1
            // that is device row 8.
            im.getRGB(rowBuf, 0, w2, x << 1, y + yy << 1, w2, 1);
            int doff = offset + yy * scanLength;
            for (int xx = 0; xx < width; xx++) {
                rgbData[doff + xx] = rowBuf[xx << 1];
            }
        }
    }

    // ===== Font =====================================================
    // He so 2: luon dung co chu 16.
    public static javax.microedition.lcdui.Font getFont(int face, int style, int size) {
        // The caller's size is ignored at factor 2.
        if (s() == 2) size = javax.microedition.lcdui.Font.SIZE_LARGE;
        return javax.microedition.lcdui.Font.getFont(face, style, size);
    }

    public static int getHeight(javax.microedition.lcdui.Font font) {
        // Rounding up makes a 27px device font count as 14 game units, not 13.
        return s() == 2 ? (font.getHeight() + 1) >> 1 : font.getHeight();
    }

    public static int stringWidth(javax.microedition.lcdui.Font font, String s) {
        // Width rounds up the same way: 25 device pixels become 13.
        return s() == 2 ? (font.stringWidth(s) + 1) >> 1 : font.stringWidth(s);
    }

    // ===== Graphics primitives ==============================
    public static void drawImage(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image img, int x, int y,
            int anchor) {
        int s = s();
        // Only the position scales. The image is drawn at its stored size, so it must come from
        // these wrappers to line up.
        g.drawImage(img, x * s, y * s, anchor);
    }

    public static void drawRegion(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image img,
            int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        int s = s();
        // The anchor and transform pass through unchanged, while source and destination are scaled
        // alike.
        g.drawRegion(img, x_src * s, y_src * s, width * s, height * s, transform, x_dest * s, y_dest * s, anchor);
    }

    public static void drawString(javax.microedition.lcdui.Graphics g, String str, int x, int y, int anchor) {
        int s = s();
        // The glyph size comes from the font, not from scaling, which is why getFont enlarges it.
        g.drawString(str, x * s, y * s, anchor);
    }

    public static void fillRect(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height) {
        int s = s();
        // Width and height double along with the origin, so adjacent fills still meet with no gap.
        g.fillRect(x * s, y * s, width * s, height * s);
    }

    /**
     * He so 2: ve khung day 2px bang 4 lan fillRect.
     */
    public static void drawRect(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height) {
        if (s() != 2) {
            g.drawRect(x, y, width, height);
            return;
        }
        // Negative sizes draw nothing, instead of producing inverted fill rectangles.
        if (width < 0 || height < 0) return;
        // A 1px drawRect spans width+1 pixels, which is 2*width+2 when doubled. Example: x=1 and
        // width=3 give px=2 and pw=8, covering 2..9, which is game pixels 1..4 doubled.
        int px = x << 1, py = y << 1, pw = (width << 1) + 2, ph = (height << 1) + 2;
        // The top, bottom, left and right bands are each 2px and overlap at the corners.
        g.fillRect(px, py, pw, 2);
        g.fillRect(px, py + ph - 2, pw, 2);
        g.fillRect(px, py, 2, ph);
        g.fillRect(px + pw - 2, py, 2, ph);
    }

    /**
     * He so 2: duong ngang/doc ve bang fillRect day 2px; duong cheo ve 4 lan
     * lech 1px.
     */
    public static void drawLine(javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2) {
        if (s() != 2) {
            g.drawLine(x1, y1, x2, y2);
            return;
        }
        if (y1 == y2) {
            int xs = x1 < x2 ? x1 : x2;
            // The doubled span plus 2 covers both end pixels. Example: x1=5 and x2=2 give a start
            // of 4 and a width of 8, covering 4..11.
            g.fillRect(xs << 1, y1 << 1, ((x1 < x2 ? x2 : x1) - xs << 1) + 2, 2);
        } else if (x1 == x2) {
            int ys = y1 < y2 ? y1 : y2;
            g.fillRect(x1 << 1, ys << 1, 2, ((y1 < y2 ? y2 : y1) - ys << 1) + 2);
        } else {
            // Four copies offset by one pixel in x, in y and in both give a 2px-thick diagonal.
            int ax = x1 << 1, ay = y1 << 1, bx = x2 << 1, by = y2 << 1;
            g.drawLine(ax, ay, bx, by);
            g.drawLine(ax + 1, ay, bx + 1, by);
            g.drawLine(ax, ay + 1, bx, by + 1);
            g.drawLine(ax + 1, ay + 1, bx + 1, by + 1);
        }
    }

    public static void fillRoundRect(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        int s = s();
        // Corner arcs scale with the box so rounded corners keep their proportions.
        g.fillRoundRect(x * s, y * s, width * s, height * s, arcWidth * s, arcHeight * s);
    }

    /**
     * He so 2: ve 2 vien long nhau de duoc net day 2px.
     */
    public static void drawRoundRect(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        if (s() != 2) {
            g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
            return;
        }
        // With the +1, a 3-wide box spans px..px+7, which is 8 pixels or 2*(3+1). The inner ring,
        // inset by one pixel, fills the second pixel of the stroke.
        int px = x << 1, py = y << 1, pw = (width << 1) + 1, ph = (height << 1) + 1;
        g.drawRoundRect(px, py, pw, ph, arcWidth << 1, arcHeight << 1);
        if (pw > 2 && ph > 2) {
            // The inner arcs shrink by 2 so the two curves stay one pixel apart. Arcs of 1 or less
            // give square inner corners.
            int iaw = arcWidth > 1 ? (arcWidth << 1) - 2 : 0, iah = arcHeight > 1 ? (arcHeight << 1) - 2 : 0;
            g.drawRoundRect(px + 1, py + 1, pw - 2, ph - 2, iaw, iah);
        }
    }

    /** fillArc(x,y,w,h,startAngle,arcAngle): chi doi khung bao, goc giu nguyen. */
    public static void fillArc(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int startAngle,
            int arcAngle) {
        int s = s();
        // The angles are in degrees, so only the bounding box is scaled.
        g.fillArc(x * s, y * s, width * s, height * s, startAngle, arcAngle);
    }

    /**
     * He so 2: ve 2 cung long nhau de duoc net day 2px.
     */
    public static void drawArc(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int startAngle,
            int arcAngle) {
        if (s() != 2) {
            g.drawArc(x, y, width, height, startAngle, arcAngle);
            return;
        }
        int px = x << 1, py = y << 1, pw = (width << 1) + 1, ph = (height << 1) + 1;
        g.drawArc(px, py, pw, ph, startAngle, arcAngle);
        // The inner arc is skipped when the doubled box is too small to inset.
        if (pw > 2 && ph > 2) g.drawArc(px + 1, py + 1, pw - 2, ph - 2, startAngle, arcAngle);
    }

    /** fillTriangle(x1,y1,x2,y2,x3,y3). */
    public static void fillTriangle(javax.microedition.lcdui.Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        int s = s();
        // All three vertices scale about the origin, so the shape stays similar.
        g.fillTriangle(x1 * s, y1 * s, x2 * s, y2 * s, x3 * s, y3 * s);
    }

    // ===== Direct pixel =============================================
    /**
     * He so 2: nhan doi tung pixel thanh khoi 2x2 vao bo dem moi roi ve tai
     * toa do x2.
     */
    public static void drawRGB(javax.microedition.lcdui.Graphics g, int[] rgbData, int offset, int scanLength, int x,
            int y, int width, int height, boolean processAlpha) {
        if (s() != 2) {
            g.drawRGB(rgbData, offset, scanLength, x, y, width, height, processAlpha);
            return;
        }
        int w2 = width << 1;
        // A fresh buffer of 4*width*height ints is allocated on every call.
        int[] buf = new int[w2 * (height << 1)];
        for (int yy = 0; yy < height; yy++) {
            // The source uses the caller's offset and scan length, and the destination is packed
            // with scan length w2.
            int soff = offset + yy * scanLength, doff = (yy << 1) * w2;
            for (int xx = 0; xx < width; xx++) {
                int c = rgbData[soff++];
                buf[doff] = c;
                buf[doff + 1] = c;
                buf[doff + w2] = c;
                buf[doff + w2 + 1] = c;
                doff += 2;
            }
        }
        // The destination is given in game units, so it is doubled here.
        g.drawRGB(buf, 0, w2, x << 1, y << 1, w2, height << 1, processAlpha);
    }

    // ===== Clip / translate =========================================
    public static void setClip(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height) {
        int s = s();
        // Clip values are multiplied, so getClipX and the other getters below can shift them back.
        g.setClip(x * s, y * s, width * s, height * s);
    }

    public static void clipRect(javax.microedition.lcdui.Graphics g, int x, int y, int width, int height) {
        int s = s();
        // This intersects with the current clip in device pixels, after scaling.
        g.clipRect(x * s, y * s, width * s, height * s);
    }

    public static void translate(javax.microedition.lcdui.Graphics g, int x, int y) {
        int s = s();
        // The translation accumulates in device pixels, and getTranslateX and getTranslateY halve
        // it back.
        g.translate(x * s, y * s);
    }

    public static int getClipX(javax.microedition.lcdui.Graphics g) {
        // Halving rounds down: a device clip starting at 3 reports 1.
        return s() == 2 ? g.getClipX() >> 1 : g.getClipX();
    }

    public static int getClipY(javax.microedition.lcdui.Graphics g) {
        return s() == 2 ? g.getClipY() >> 1 : g.getClipY();
    }

    // Kich thuoc clip le duoc lam tron len khi chia doi.
    public static int getClipWidth(javax.microedition.lcdui.Graphics g) {
        return s() == 2 ? (g.getClipWidth() + 1) >> 1 : g.getClipWidth();
    }

    public static int getClipHeight(javax.microedition.lcdui.Graphics g) {
        // Example: a device clip 481 high reports 241, so the reported area always includes the
        // partly covered row.
        return s() == 2 ? (g.getClipHeight() + 1) >> 1 : g.getClipHeight();
    }


    public static int getTranslateX(javax.microedition.lcdui.Graphics g) {
        // An even device offset, as produced by translate, returns exactly the game value passed
        // in.
        return s() == 2 ? g.getTranslateX() >> 1 : g.getTranslateX();
    }

    public static int getTranslateY(javax.microedition.lcdui.Graphics g) {
        return s() == 2 ? g.getTranslateY() >> 1 : g.getTranslateY();
    }
}
