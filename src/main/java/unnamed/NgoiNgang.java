/*
 * Batches up to four unit draws and renders them as a single pre-tinted image instead of drawing
 * each unit. `gom` fills the queue, and `xa` flushes it. During the flush, `sampleColors` draws
 * each unit alone into a scratch buffer and extracts its dominant colors. `renderSprite` then
 * shades the fixed frame mask with those colors, and `drawFrame` places the result at the first
 * queued position. All state is static and shared: the queue, two caches, the scratch buffer and
 * the stroke probe result. When sampling or rendering fails or throws, `xa` falls back to
 * `HdUi.veCat` for each queued unit.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a queued group of units as one composited 42x54 image, tinted with
 * colors sampled from the units' own rendering, falling back to drawing each
 * unit separately when compositing fails.
 */
public final class NgoiNgang {

    private NgoiNgang() { }

    public static boolean BAT = true;

    /** Divisor of the box-downscale used when stroke styles are unsupported. */
    static final int K = 3;
    /**
     * Frame size in source pixels; `FRAME_MASK` and `FRAME_ALPHA` must both hold exactly `W * H`
     * characters, because `renderSprite` reads one of each per pixel.
     */
    static final int W = 42;
    static final int H = 54;
    /** Anchor point inside the unscaled frame. */
    static final int HX = 12;
    /**
     * Together with `HX`, this is scaled by `drawFrame` to the actual image size, so it stays
     * correct for the downscaled image too.
     */
    static final int HY = 30;
    /** Vertical lift and horizontal shift of the drawn image, per scale step. */
    static int HONG = 8;
    /**
     * Both `HONG` and `LUI` are multiplied by the display scale in `drawFrame`, so they are given
     * in unscaled pixels.
     */
    static int LUI = 1;
    public static int HA = 0;

    /**
     * The frame's shape, row-major: ' ' is empty, any other character minus
     * '(' selects a palette slot (value / 15) and a shade level (value % 15).
     */
    private static final String FRAME_MASK = "                                                  +++++++++++++                          ++++++++++++++++++                       +++++,-++++++++,++++                     +++-01/,+,.00/-++--+++                   +++-///,+-111111/++.-+++                  ++-....+,11111111/+,.-++                  ++/...-+/111111111,+-.,++                ++,/...,+0110011111/+,.-++                ++-.../,+11/../11111,+--++                ++....0-+00..../1111/+,.++                ++....0.+.0.....01111,+.++I              +++/...10++0/..../1111/+,++II  IIIIII     ++,/../11.+,0/..../1111,+++IIIIIIIIIIII   ++,.../111,+.0.....0111/+++IIIIIIJLLKII   ++,...01110++0/..../0/.KIIIIIIIIIIJKMLII  ++,...01111.+,1/...KJIIIIIIJJJLNNMJIKMJI  ++-...011111,+.0/.JIKMMMNNOOOOOOOOOKJMKI  ++-...1111110++/0-ILOOOOOOOOOOOOOOOMIKJI  ++-../1111111/+,0JJOOOOOOOOOOOOOOOOOIJII  ++-../11111111.++JKOOOOOOOOOOOOOOOONIIII  ++-../111111111/+IKOOOOOOOOOOOOOOOOLIII   ++-../11111111110KINOOOOOOOOONNOOOMII     ++-../1111110.../0JJMOONMLKJJIJKKJIII     ++-../1111/;::::::;IIIIIIIIIIIIIIII       ++-../111<::<=>=;::::IIJ,++               ++,../11<:;?@@@@@?><::::::+               ++,...1/:;?@@@@@@@@@@><;::::::            ++,---/;:?@@@@@@@@@@@@@@?=;:::::          ++-:::::;@@@@@@@@@@@@@@@@@@?=;:::         ++/:::::=@@@@@@@@@@@@@@@@@@@@@<::         ++0:::::=@@@@@@@@@@@@@@@@@@@@@@;::        ++./...:<@@@>=>>???@@@@@@@@@@@@>::         ++,..0:;@@?=======>>>??@@@@@@@@::         ++++-+::=@>=============>>?@@@@::          ++++++::>?>===============?@@?::             +++:::<????>>>=========?@@=::                 ::::;;<=>?@???>>>>>@@@<::                   :::::::::;=@@@@@@@@@:::                     ::::::::<@@@@@@@@?::                           :::<@@@@@@@@>::                            ::=@@@@@@@@=::                           :::>^]]^^^^@<:::                          ::\\]\\[\\^^^^^]<:::                        ::<][[[\\^^^^^^^\\:::                       ::[\\[[[]^^^^^^^^\\::                       ::[\\[[\\^^^^^^^^^^;:                       ::=```````aaaaaaa<:                        ::bbbbbbbbbbbbba;:                        ::==\\\\^@?>=====<::                         ::::::::::::::::                            ::::::::::::                                                                                             ";

    /** Per-pixel coverage for {@link #FRAME_MASK}, each digit being alpha in ninths. */
    private static final String FRAME_ALPHA = "000000000000000000000000000000000000000000000000001356788887641000000000000000000000000001489999999999999610000000000000000000000038999999999999999993000000000000000000000399999999999999999999400000000000000000001899999999999999999999920000000000000000005999999999999999999999970000000000000000008999999999999999999999992000000000000000029999999999999999999999994000000000000000059999999999999999999999995000000000000000079999999999999999999999997000000000000000089999999999999999999999999100000000000000199999999999999999999999999710012343100000299999999999999999999999999998999999961000399999999999999999999999999999999999997000499999999999999999999999999999999999999400599999999999999999999999999999999999999700599999999999999999999999999999999999999800699999999999999999999999999999999999999800799999999999999999999999999999999999999500799999999999999999999999999999999999998100799999999999999999999999999999999999982000799999999999999999999999999999999999700000699999999999999999999999999999999998100000699999999999999999999999999988999740000000599999999999999999999999996000000000000000599999999999999999999999996000000000000000599999999999999999999999999852000000000000599999999999999999999999999999610000000000699999999999999999999999999999971000000000699999999999999999999999999999996000000000599999999999999999999999999999999200000000399999999999999999999999999999999500000000089999999999999999999999999999999700000000018999999999999999999999999999999700000000001589999999999999999999999999999600000000000001335999999999999999999999999500000000000000000289999999999999999999999300000000000000000004799999999999999999999100000000000000000000012456999999999999998000000000000000000000000000189999999999997000000000000000000000000000089999999999998000000000000000000000000000399999999999999400000000000000000000000000799999999999999930000000000000000000000001999999999999999991000000000000000000000003999999999999999996000000000000000000000003999999999999999998000000000000000000000002999999999999999999000000000000000000000000899999999999999997000000000000000000000000499999999999999993000000000000000000000000048999999999999830000000000000000000000000000346676543221000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

    /** Base color used when the viewer gives none. */
    private static final int DEFAULT_COLOR = 0xFFDAB8;

    /** Draws queued until the next flush, as parallel arrays. */
    private static final int MAX_QUEUE = 4;
    /**
     * Entries 0 to `queueCount - 1` are valid. `xa` nulls the units after every flush so the queue
     * holds no references between frames.
     */
    private static final Effect[] pendingUnits = new Effect[MAX_QUEUE];
    private static final int[] queuedArg = new int[MAX_QUEUE];
    private static final int[] queuedX = new int[MAX_QUEUE];
    private static final int[] queuedY = new int[MAX_QUEUE];
    private static final int[] queuedDir = new int[MAX_QUEUE];
    private static int queueCount;

    /** Whether a composited image was drawn since the last check. */
    private static boolean drawn;

    /**
     * Sampled colors per unit; a {@code Long} entry marks a failed attempt and
     * the time it was made.
     */
    private static final Hashtable colorCache = new Hashtable();

    /** Composited images keyed by their four colors packed into a long. */
    private static final Hashtable imageCache = new Hashtable();

    /** Offscreen buffer a unit is drawn into for color sampling. */
    private static Image scratchImage;
    private static Graphics scratchGraphics;
    private static int[] scratchPixels;
    /** The scale the scratch buffer was sized for. */
    private static int scratchScale;
    /**
     * Scratch size in unscaled pixels; `sampleColorsUncached` multiplies both sides by the scale.
     */
    private static final int BUFFER_W = 72;
    private static final int BUFFER_H = 84;

    /**
     * One counter per colour bin, using the top 4 bits of each channel: 16 * 16 * 16 = 4096 bins.
     */
    private static final int[] histogram = new int[16 * 16 * 16];

    /** Forget any queued draws. */
    static void dau() { queueCount = 0; drawn = false; }

    /** Queue one unit draw for the next flush; ignored once the queue is full. */
    static void gom(Effect unit, int arg, int x, int y, int dir) {
        // Calls past the fourth are dropped silently, so a fifth unit is neither composited nor
        // drawn by the fallback loop.
        if (queueCount < MAX_QUEUE) {
            pendingUnits[queueCount] = unit;
            queuedArg[queueCount] = arg;
            queuedX[queueCount] = x;
            queuedY[queueCount] = y;
            queuedDir[queueCount] = dir;
            queueCount++;
        }
    }

    /**
     * Draw everything queued by {@link #gom} as one composited image, or each
     * unit on its own if that fails.
     */
    static void xa(Graphics g, Effect viewer) {
        if (queueCount == 0) {
            return;
        }

        // The count is copied and the queue emptied before drawing. This way the queue is already
        // clear even if `drawFrame` throws, and the loops below still see every entry.
        int count = queueCount;
        queueCount = 0;
        boolean composited;
        // Any `Throwable` from compositing, including errors during image creation, routes to the
        // per-unit fallback rather than propagating.
        try {
            composited = drawFrame(g, count, viewer);
        } catch (Throwable t) {
            composited = false;
        }

        if (composited) {
            drawn = true;
        } else {
            // Fallback draws every queued unit at its own position and direction, in queue order.
            for (int k = 0; k < count; k++) {
                HdUi.veCat(pendingUnits[k], g, queuedArg[k], queuedX[k], queuedY[k], queuedDir[k]);
            }
        }
        // Runs on both paths so the static array never keeps units alive after the flush.
        for (int k = 0; k < count; k++) {
            pendingUnits[k] = null;
        }
    }

    /** Reset the drawn flag and return its previous value. */
    static boolean daVe() {
        // Read-and-clear, so each composited flush is reported to exactly one caller.
        boolean d = drawn;
        drawn = false;
        return d;
    }

    /**
     * Composite the queued units into one image placed at the first queued
     * position. Returns false if colors could not be sampled.
     */
    private static boolean drawFrame(Graphics g, int count, Effect viewer) {

        // A non-positive display scale is treated as 1.
        int scale = Display2.scale > 0 ? Display2.scale : 1;

        Effect highUnit = null;   // unit with type >= 20
        Effect lowUnit = null;    // unit with type < 20

        // Only the first entry's position and direction place the image; positions of later
        // entries are ignored.
        int refX = queuedX[0];
        int refY = queuedY[0];
        int refDir = queuedDir[0];
        // Units are split by the type threshold 20. If several fall on the same side, the last
        // queued one wins.
        for (int i = 0; i < count; i++) {
            Effect u = pendingUnits[i];
            if (u.type >= 20) {
                highUnit = u;
            } else {
                lowUnit = u;
            }
        }

        // A viewer of type 30 supplies the base colour from its own top colour, sampled with cap
        // -1 so no colour is excluded. Any other viewer leaves `DEFAULT_COLOR`.
        int baseColor = DEFAULT_COLOR;
        if (viewer != null && viewer.type == 30) {
            int[] viewerColors = sampleColors(viewer, scale, -1);
            if (viewerColors != null) {
                baseColor = viewerColors[0];
            }
        }
        // Both units are sampled with the base colour as cap, so `dominantColor` first skips
        // pixels within distance 70 of it.
        int[] lowColors = lowUnit == null ? null : sampleColors(lowUnit, scale, baseColor);
        int[] highColors = highUnit == null ? null : sampleColors(highUnit, scale, baseColor);
        // A unit that is present but cannot be sampled aborts compositing, and `xa` then draws
        // every unit separately.
        if (lowUnit != null && lowColors == null
                || highUnit != null && highColors == null) {
            return false;
        }

        // Slots fall back in order. With only a low unit, arm = base, body = `lowColors[0]` and
        // lower = `lowColors[1]`. With only a high unit, arm = `highColors[0]`, body =
        // `highColors[1]` and lower = body.
        int armColor = highColors != null ? highColors[0] : baseColor;
        int bodyColor = lowColors != null ? lowColors[0] : highColors != null ? highColors[1] : baseColor;
        int lowerColor = lowColors != null ? lowColors[1] : bodyColor;

        Image sprite = renderSprite(g, armColor, bodyColor, baseColor, lowerColor, scale);
        if (sprite == null) {
            return false;
        }

        boolean mirrored = refDir == Direction.MIRRORED;
        int imgW = sprite.getWidth();
        int imgH = sprite.getHeight();
        // The anchor is rescaled to the image actually built. For a 14x18 downscaled image, x =
        // 12*14/42 = 4 and y = 30*18/54 = 10. At full size it stays 12 and 30.
        int anchorX = HX * imgW / W;
        int anchorY = HY * imgH / H;

        int shiftedX = refX + (mirrored ? LUI : -LUI) * scale;
        int liftedY = refY - HONG * scale;
        // When mirrored, the anchor is measured from the right edge. For example, with full size,
        // scale 1 and `refX` 100: unmirrored gives x 99 - 12 = 87, mirrored gives 101 - 30 = 71.
        // With `refY` 200 the top is 200 - 8 - 30 = 162.
        int left = mirrored ? shiftedX - (imgW - anchorX) : shiftedX - anchorX;
        g.drawRegion(sprite, 0, 0, imgW, imgH, mirrored ? Direction.MIRRORED : 0, left, liftedY - anchorY, 0);
        return true;
    }

    /** Pack a 24-bit color into 15 bits, 5 per channel. */
    private static int packRgb15(int rgb) {
        // Keeps the top 5 bits of each channel. For example, 0xFFDAB8 gives 31<<10 | 27<<5 | 23 =
        // 32631, so colours that differ only in their low 3 bits share a cache key.
        return ((rgb >> 19) & 0x1f) << 10 | ((rgb >> 11) & 0x1f) << 5 | ((rgb >> 3) & 0x1f);
    }

    /** -1 untested, 0 unsupported, 1 supported. */
    private static int strokeSupport = -1;

    /**
     * Probe with a non-standard stroke style; if the device reports a changed
     * style or throws, the full-size image is not used.
     */
    private static boolean checkStrokeSupport(Graphics g) {
        // Only a stored 0 short-circuits; while the style is supported, the probe runs on every
        // call.
        if (strokeSupport == 0) {
            return false;
        }
        try {
            int prev = g.getStrokeStyle();
            // If setting the style changes what `getStrokeStyle` reports, the style is reset to 0
            // and the result is recorded as unsupported. A thrown exception is treated the same
            // way.
            g.setStrokeStyle(18502);
            if (g.getStrokeStyle() != prev) {
                g.setStrokeStyle(0);
                strokeSupport = 0;
                return false;
            }
            strokeSupport = 1;
            return true;
        } catch (Throwable t) {
            strokeSupport = 0;
            return false;
        }
    }

    /** One channel of a color at a 0-14 shade level: darkened below, brightened above. */
    private static int scaleChannel(int c, int level) {
        // `t` maps level 0..14 onto 0..255. Up to level 8 (t ≤ 145) the channel is multiplied by
        // (t+24)/184, which reaches 1 at t = 160. Above that it moves toward 255. For c = 200:
        // level 0 gives 26 and level 14 gives 200 + 55*95*6/950 = 233.
        int t = level * 255 / 14;
        return t <= 160 ? c * (t + 24) / 184 : c + (255 - c) * (t - 160) * 6 / 950;
    }

    /** Build (or fetch from cache) the frame image tinted with the four colors. */
    private static Image renderSprite(Graphics g, int armColor, int bodyColor, int baseColor, int lowerColor, int scale) {
        // Four 15-bit colours fill the low 60 bits of the key, in arm, body, base, lower order.
        long ck = ((long) packRgb15(armColor) << 45) | ((long) packRgb15(bodyColor) << 30) | ((long) packRgb15(baseColor) << 15) | ((long) packRgb15(lowerColor));

        Long ckL = new Long(ck);
        Object cached = imageCache.get(ckL);
        if (cached instanceof Image) {
            return (Image) cached;
        }
        // The whole cache is dropped once it exceeds 48 entries, before the new image is added, so
        // it holds at most 49.
        if (imageCache.size() > 48) {
            imageCache.clear();
        }
        // Slot order matches `idx / 15`: 0 arm, 1 body, 2 base, 3 lower. For example, a character
        // 20 past '(' selects slot 1 (body) at level 5. The mask therefore only uses characters
        // from '(' to 59 past it.
        int[] tab = {armColor, bodyColor, baseColor, lowerColor};
        int[] px = new int[W * H];
        for (int i = 0; i < px.length; i++) {

            char ch = FRAME_MASK.charAt(i);

            if (ch == ' ') {
                continue;
            }

            int idx = ch - '(';
            int col = tab[idx / 15];
            int lv = idx % 15;
            // A digit 0..9 maps to alpha 0..255; for example, 9 gives 255 and 5 gives 141.
            int alpha = (FRAME_ALPHA.charAt(i) - '0') * 255 / 9;

            px[i] = alpha << 24 | scaleChannel((col >> 16) & 0xff, lv) << 16 | scaleChannel((col >> 8) & 0xff, lv) << 8 | scaleChannel(col & 0xff, lv);
        }
        Image image;
        if (checkStrokeSupport(g)) {
            image = Image.createRGBImage(px, W, H, true);
        } else {
            // Alpha-weighted box downscale to 1/3 or 2/3 of the frame size.
            int factor = scale >= 2 ? 2 : 1;
            int outW = W * factor / K;
            int outH = H * factor / K;
            int[] out = new int[outW * outH];
            for (int y = 0; y < outH; y++) {
                for (int x = 0; x < outW; x++) {
                    int sa = 0;
                    int sr = 0;
                    int sg = 0;
                    int sb = 0;
                    int n = 0;
                    for (int sy = 0; sy < K; sy++) {
                        // Each output pixel samples a 3x3 grid of source points. With factor 1
                        // this is exactly the 3x3 block starting at (3x, 3y). With factor 2 the
                        // points span about 1.5 source pixels, for example rows 0, 0, 1 for y = 0.
                        // The clamp keeps indices inside the frame.
                        int py2 = (y * K * K + sy * K + 1) / (factor * K);
                        if (py2 >= H) {
                            py2 = H - 1;
                        }
                        for (int sx = 0; sx < K; sx++) {
                            int px2 = (x * K * K + sx * K + 1) / (factor * K);
                            if (px2 >= W) {
                                px2 = W - 1;
                            }
                            int argb = px[py2 * W + px2];
                            int aa = argb >>> 24;
                            sa += aa;
                            sr += ((argb >> 16) & 0xff) * aa;
                            sg += ((argb >> 8) & 0xff) * aa;
                            sb += (argb & 0xff) * aa;
                            n++;
                        }
                    }
                    // Colour is alpha-weighted, and alpha is forced to fully opaque or fully
                    // transparent at an average of 128. For example, 5 of 9 samples at 255 average
                    // 141 and become opaque. Cells with no coverage stay 0.
                    if (sa > 0) {
                        out[y * outW + x] = (sa / n >= 128 ? 0xff : 0) << 24 | (sr / sa) << 16 | (sg / sa) << 8 | (sb / sa);
                    }
                }
            }
            image = Image.createRGBImage(out, outW, outH, true);
        }
        imageCache.put(ckL, image);
        return image;
    }

    /**
     * Cached colors of a unit; after a failed attempt, returns null for the
     * next 400 ms instead of retrying.
     */
    private static int[] sampleColors(Effect unit, int scale, int cap) {
        // The cache is keyed by unit only; `scale` and `cap` do not affect a cached hit.
        Object cached = colorCache.get(unit);
        long now = System.currentTimeMillis();
        if (cached instanceof int[]) {
            return (int[]) cached;
        }
        // Failures are retried after 400 ms, or sooner if the clock moved backwards. For example,
        // a failure stamped at 1000 returns null at 1300 and is retried at 1400.
        if (cached instanceof Long && now - ((Long) cached) < 400 && now >= ((Long) cached)) {
            return null;
        }
        // Over 400 entries the whole cache is dropped, successes included.
        if (colorCache.size() > 400) {
            colorCache.clear();
        }
        int[] col = null;
        try {
            col = sampleColorsUncached(unit, scale, cap);
        } catch (Throwable t) {
            col = null;
        }
        // A failure is recorded as a `Long` timestamp, which the check above uses to throttle
        // retries.
        if (col == null) {
            colorCache.put(unit, new Long(now));
        } else {
            colorCache.put(unit, col);
        }
        return col;
    }

    /**
     * Draw {@code unit} alone onto a magenta-keyed buffer and return its
     * dominant color and the dominant color of its lowest band.
     */
    private static int[] sampleColorsUncached(Effect unit, int scale, int cap) {
        int bufW = BUFFER_W * scale;
        int bufH = BUFFER_H * scale;
        final int key = 0xff00ff;
        // The buffer is reallocated only when the scale changes; otherwise the fill below
        // overwrites the previous contents.
        if (scratchImage == null || NgoiNgang.scratchScale != scale) {
            scratchImage = Image.createImage(bufW, bufH);
            scratchGraphics = scratchImage.getGraphics();
            scratchPixels = new int[bufW * bufH];
            NgoiNgang.scratchScale = scale;
        }
        // The clip is reset to the whole buffer so the key fill covers it completely before the
        // unit is drawn.
        scratchGraphics.setClip(0, 0, bufW, bufH);
        scratchGraphics.setColor(key);
        scratchGraphics.fillRect(0, 0, bufW, bufH);
        unit.draw(scratchGraphics, 0, 36 * scale, 76 * scale, 0);
        scratchImage.getRGB(scratchPixels, 0, bufW, 0, 0, bufW, bufH);

        // Rows the unit actually covers.
        int minRow = -1;
        int maxRow = -1;
        // Row indices come from a linear pixel index divided by the buffer width; `minRow` is the
        // first non-key row and `maxRow` the last.
        for (int i = 0; i < scratchPixels.length; i++) {
            if (isBackdrop(scratchPixels[i])) {
                continue;
            }
            if (minRow < 0) {
                minRow = i / bufW;
            }
            maxRow = i / bufW;
        }
        // Nothing visible was drawn; `sampleColors` records this as a failure.
        if (minRow < 0) {
            return null;
        }

        // Units with type < 20 are sampled in their upper 62% only.
        int headBottom = minRow + (maxRow - minRow + 1) * 62 / 100;

        int sampleEnd = unit.type < 20 ? headBottom + 1 : maxRow + 1;
        int topColor = dominantColor(bufW, minRow, sampleEnd, cap);
        // If the band yields nothing, the unit's full height is retried with no cap.
        if (topColor < 0) {
            topColor = dominantColor(bufW, minRow, maxRow + 1, -1);
        }
        if (topColor < 0) {
            return null;
        }

        // The bottom 22% of the unit, at least 2 rows, clamped to `minRow`. For rows 10..59 this
        // is 11 rows, 49..59. An empty band reuses the top colour.
        int bandH = (maxRow - minRow + 1) * 22 / 100;
        if (bandH < 2) {
            bandH = 2;
        }
        int bottomColor = dominantColor(bufW, maxRow + 1 - bandH < minRow ? minRow : maxRow + 1 - bandH, maxRow + 1, cap);
        if (bottomColor < 0) {
            bottomColor = topColor;
        }
        return new int[]{topColor, bottomColor};
    }

    /** Whether a pixel is the magenta background key. */
    private static boolean isBackdrop(int rgb) {
        // Tolerant thresholds so magenta-like pixels produced by the device's rendering still
        // count as background.
        return ((rgb >> 16) & 0xff) > 225 && ((rgb >> 8) & 0xff) < 30 && (rgb & 0xff) > 225;
    }

    /**
     * Average color of the most common 4-bit-per-channel bin in rows
     * {@code from} to {@code end - 1} of the scratch buffer, or -1.
     * The first pass skips dark pixels and pixels close to {@code cap}; if too
     * few remain, a second pass counts every non-background pixel.
     */
    private static int dominantColor(int bufW, int from, int end, int cap) {
        // Pass 0 skips dark pixels and those near `cap`. If fewer than one eighth of the
        // non-background pixels remain, pass 1 counts them all. For example, 9 of 80 kept: 72 <
        // 80, so pass 1 runs.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < histogram.length; i++) {
                histogram[i] = 0;
            }
            int visible = 0;
            int passed = 0;
            for (int i = from * bufW; i < end * bufW; i++) {
                int rgb = scratchPixels[i];
                if (isBackdrop(rgb)) {
                    continue;
                }
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                visible++;
                if (pass == 0) {
                    // Pixels whose brightest channel is under 72 are skipped, as are pixels whose
                    // summed channel distance from `cap` is under 70.
                    int mx = r > g ? (r > b ? r : b) : (g > b ? g : b);
                    if (mx < 72) {
                        continue;
                    }
                    if (cap >= 0) {
                        int dr = r - ((cap >> 16) & 0xff);
                        int dg = g - ((cap >> 8) & 0xff);
                        int db = b - (cap & 0xff);
                        if ((dr < 0 ? -dr : dr) + (dg < 0 ? -dg : dg) + (db < 0 ? -db : db) < 70) {
                            continue;
                        }
                    }
                }
                passed++;
                histogram[(r >> 4) << 8 | (g >> 4) << 4 | (b >> 4)]++;
            }
            // No non-background pixels in the rows means there is no colour to report.
            if (visible == 0) {
                return -1;
            }
            if (passed * 8 >= visible) {
                break;
            }
        }
        // Ties go to the lowest bin index, since only a strictly larger count replaces the best
        // bin.
        int bestBin = 0;
        for (int i = 1; i < histogram.length; i++) {
            if (histogram[i] > histogram[bestBin]) {
                bestBin = i;
            }
        }
        if (histogram[bestBin] == 0) {
            return -1;
        }
        long sr = 0;
        long sg = 0;
        long sb = 0;
        int n = 0;
        // A second scan averages the real pixels in the winning bin, giving a finer colour than
        // the bin itself. For example, (200,100,50) falls in bin 12<<8 | 6<<4 | 3.
        for (int i = from * bufW; i < end * bufW; i++) {
            int rgb = scratchPixels[i];
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            if ((r >> 4 << 8 | g >> 4 << 4 | b >> 4) == bestBin && !isBackdrop(rgb)) {
                sr += r;
                sg += g;
                sb += b;
                n++;
            }
        }
        if (n == 0) {
            return -1;
        }
        // The result is a 24-bit RGB value from 0 to 0xFFFFFF, so black is valid and -1 stays a
        // distinct failure sentinel.
        return (int) ((sr / n) << 16 | ((sg / n) << 8) | (sb / n));
    }
}
