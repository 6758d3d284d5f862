/*
 * Tints tree images by level tier and animates creatures around trees. veCay tries an HD image
 * first, then a tinted copy cached in anhCay, then the plain TreeArt frame. sau and truoc both run
 * ve: each creature circles an ellipse and is drawn only in the pass that matches its depth. The
 * front pass also records and draws fading trails. At CAP_MAX creatures 0 and 3 leave their orbit,
 * and choi moves them through a 12000 ms show. Trail buffers, timing and facing flags are static
 * and shared by all trees.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vẽ cây theo bậc cấp (đổi màu lá và vỏ) và các con thú bay quanh cây; từ
 * cấp CAP_MAX có thêm màn diễn của hai con rồng.
 *
 * Mọi dao động dùng bảng tra SIN[] thay cho phép tính lượng giác.
 */
public final class CayRong {

    /**
     * SIN[k] = round(1024·sin(k·2π/64)), k∈[0,63]: bảng tra sin tỉ lệ ×1024.
     */
    private static final short[] SIN = {0, 100, 200, 297, 392,
            483, 569, 650, 724, 792, 851, 903, 946,
            980, 1004, 1019, 1024, 1019, 1004, 980,
            946, 903, 851, 792, 724, 650, 569, 483,
            392, 297, 200, 100, 0, -100, -200, -297,
            -392, -483, -569, -650, -724, -792, -851,
            -903, -946, -980, -1004, -1019, -1024,
            -1019, -1004, -980, -946, -903, -851,
            -792, -724, -650, -569, -483, -392, -297,
            -200, -100};
    /**
     * {ngưỡng cấp, id khung 1, id khung 2, chu kỳ ms, chiều ±1, bán kính ngang %,
     * bán kính dọc %, độ cao tâm %, lệch pha}
     */
    private static final int[][] THU = {{100, 10895,
            10896, 6400, 1, 64, 22, 58, 0}, {300, 7372,
            7373, 5200, -1, 52, 16, 82, 21}, {600, 2898,
            2900, 8800, 1, 82, 26, 40, 40}, {900, 9174,
            9175, 7400, -1, 74, 20, 66, 10}};
    /**
     * Each creature's trail is a ring of VET points. It is written at trailCount % VET, and
     * trailCount only increases.
     */
    private static final int VET = 12;
    private static final int[][] trailX = new int[(CayRong.THU.length)][(CayRong.VET)];
    private static final int[][] trailY = new int[(CayRong.THU.length)][(CayRong.VET)];
    private static final int[] trailCount = new int[(CayRong.THU.length)];
    /**
     * lastTrailTime limits trail sampling to once every 70 ms across all trees. A second tree
     * drawn within that window records no points.
     */
    private static long lastTrailTime = 0L;
    /**
     * anhCay maps vat*16+tier to the tinted Image. After a failed conversion it holds a plain
     * Object marker, so the work is not retried.
     */
    private static final Hashtable anhCay = new Hashtable();
    /**
     * Bảng màu lá (LA) và vỏ (VO) theo bậc, mỗi bảng 4 điểm từ tối tới sáng.
     */
    private static final int[][] LA = {{930832,
            2054688, 3834932, 6926926}, {797716,
            1788964, 3108916, 6068816}, {730642,
            1523487, 2776620, 5408326}, {663568,
            1390620, 2511913, 5013056}};
    private static final int[][] VO = {{2365708,
            4862490, 7097388, 9728074}, {2103570,
            4075556, 6048310, 8416340}, {1841170,
            3485220, 5260598, 7760466}, {1578256,
            3090720, 4800562, 7103052}};
    /** Tỉ lệ % pha màu rêu lên vỏ theo bậc. */
    private static final int[] REU = {0, 0, 35, 45};
    /** Màu rêu. */
    private static final int MAU_REU = 5923888;

    private CayRong() {
    }

    /** Cấp cao nhất. */
    public static final int CAP_MAX = 1000;
    /** Chu kỳ màn diễn của hai con rồng (ms). */
    private static final int CHU = 12000;

    /** 0..3 theo ngưỡng cấp; trả -1 khi dưới 250. */
    private static int bac(int level) {
        // Example: level 800 gives tier 2, and 249 gives -1, which means no tint.
        if (level >= 1000) {
            return 3;
        } else if (level >= 750) {
            return 2;
        } else if (level >= 500) {
            return 1;
        } else {
            return level >= 250 ? 0
                    : -1;
        }
    }

    public static void veCay(Graphics g, int vat, int x, int y, int anchor, Tree c) {
        // A null tree gives tier -1, so the HD lookup asks for index 0.
        int bac = (c == null ? -1 : CayRong
                .bac(c.level));
        if (HdUi.hd()) {
            Image hd = HdTrangTri.khe(bac + 1);
            if (hd != null) {
                g.drawImage(hd, x, y, anchor);
                return;
            }
        }
        // Only tiers 0..3 are tinted. Lower levels, a missing frame and a failed conversion all
        // fall through to the plain TreeArt draw.
        if (bac >= 0) {
            ImageFrame f = TreeArt.frame((short) vat);
            if (f != null && f.image != null) {
                Image mau = toMau((f.image), vat, bac);
                if (mau != null) {
                    g.drawImage(mau, x, y, anchor);
                    return;
                }
            }
        }
        TreeArt.draw(g, vat, x, y, anchor);
    }

    /**
     * Maps t onto the four-stop palette a by interpolating each channel between two neighbouring
     * stops. t is clamped to 0..1023, and doan picks the segment 0, 1 or 2. t is then rescaled to
     * 0..1023 inside that segment. Example: t=512 gives doan 1536/1024=1 and t=(512-341)*3=513, so
     * the result lies about halfway between a[1] and a[2].
     */
    private static int doc(int[] a, int t) {
        if (t < 0) {
            t = 0;
        } else {
            if (t > 1023) {
                t = 1023;
            }
        }
        int doan = t * 3
                / 1024;
        if (doan > 2) {
            doan = 2;
        }
        t = (t - doan * 1024
                / 3) * 3;
        if (t < 0) {
            t = 0;
        } else {
            if (t > 1023) {
                t = 1023;
            }
        }
        int A = a[doan];
        int B = a[(doan + 1)];
        return (A >> 16 & 255) + (((B >> 16 & 255) - (A >> 16 & 255)) * t >> 10) << 16
                | (A >> 8 & 255) + (((B >> 8 & 255) - (A >> 8 & 255)) * t >> 10) << 8
                | (A & 255) + (((B & 255) - (A & 255)) * t >> 10);
    }

    /**
     * Blends each channel as k percent of phom and 100-k percent of mau, with integer division
     * truncating. With k=35, 65% of mau is kept.
     */
    private static int pha(int mau, int phom, int k) {
        return ((mau >> 16 & 255) * (100 - k) + (phom >> 16 & 255) * k) / 100 << 16
                | ((mau >> 8 & 255) * (100 - k) + (phom >> 8 & 255) * k) / 100 << 8
                | ((mau & 255) * (100 - k) + (phom & 255) * k) / 100;
    }

    private static Image toMau(Image src, int vat, int bac) {
        // The key packs vat and tier. tier is at most 3, so it fits in the low four bits and keys
        // do not collide.
        Integer khoa = new Integer((vat * 16 + bac));
        Object dem = anhCay.get(khoa);
        if (dem instanceof Image) {
            return (Image) dem;
        } else if (dem != null) {
            return null;
        }
        try {
            int w = (src.getWidth()),
                    h = (src.getHeight());
            int[] p = new int[(w * h)];
            src.getRGB(p, 0, w, 0, 0, w, h);
            for (int z = 0; z < p.length; ++z) {
                // Fully transparent pixels are skipped. Other pixels keep their alpha when they
                // are written back below.
                int am = p[z] >>> 24;
                if (am != 0) {
                    int r = p[z] >> 16 & 255,
                            gr = p[z] >> 8 & 255,
                            b = p[z] & 255;
                    // yl is an integer luma using weights of 30, 59 and 11 percent.
                    int yl = (r * 30
                            + gr * 59
                            + b * 11)
                            / 100;
                    int mau;
                    // Pixels where green leads become leaf colours, with luma 25..130 spread over
                    // 0..1024 and clamped in doc. Pixels where red leads, including red equal to
                    // green, become bark, with luma 22..132. Pixels where neither holds, such as
                    // greys, keep their colour.
                    if (gr > r && gr >= b) {
                        mau = CayRong.doc(CayRong.LA[bac],
                                ((yl - 25) * 1024 / 105));
                    } else if (r > b && r >= gr) {
                        int t = ((yl - 22) * 1024 / 110);
                        mau = CayRong.doc(CayRong.VO[bac], t);
                        if (CayRong.REU[bac] > 0) {
                            // Moss is blended only into mid-tone bark, with t from 251 to 849, and
                            // only for tiers whose REU share is above 0.
                            if (t > 250 && t < 850) {
                                mau = CayRong.pha(mau, CayRong.MAU_REU,
                                        CayRong.REU[bac]);
                            }
                        }
                    } else {
                        continue;
                    }
                    p[z] = (am << 24 | mau);
                }
            }
            // processAlpha is true, so the copied alpha values are honoured in the new image.
            Image o = (Image.createRGBImage(p, w, h, true));
            anhCay.put(khoa, o);
            return o;
        } catch (Throwable t) {
            // On any failure a marker is cached, so every later call for this key returns null at
            // once and veCay draws the plain frame.
            anhCay.put(khoa, new Object());
            return null;
        }
    }

    /**
     * Back pass: draws only the creatures whose orbit sine is negative. It records no trails and
     * runs no show.
     */
    public static void sau(Graphics g, Tree c) {
        CayRong.ve(g, c, false);
    }

    /**
     * Front pass: draws the creatures on the other half of the orbit, samples and draws trails,
     * and runs the max-level extras.
     */
    public static void truoc(Graphics g, Tree c) {
        CayRong.ve(g, c, true);
    }

    private static void ve(Graphics g, Tree c, boolean mat) {
        // Trees below the first threshold, 100, get no creatures at all.
        if (c == null || c.level < CayRong.THU[0][0]) {
            return;
        }
        long now = System.currentTimeMillis();
        int d = Display2.scale > 0 ? Display2.scale : 1;
        ImageFrame f = (TreeArt.frame(c.treeId));
        // A missing or empty frame falls back to a size of 70×66 times the scale.
        int w = f != null && f.width > 0 ? f.width
                : 70 * d;
        int h = f != null && f.height > 0 ? f.height
                : 66 * d;
        int px0 = (c.gridX
                * (Display2.tileSize)),
                py0 = (c.gridY
                        * (Display2.tileSize));
        // The timestamp is taken once per front pass, so every creature of this tree samples on
        // the same tick.
        boolean keVet = mat
                && (now - CayRong.lastTrailTime >= 70L);
        if (keVet) {
            CayRong.lastTrailTime = now;
        }
        boolean ruc = (c.level >= CayRong.CAP_MAX);
        // Falling leaves from haoQuang appear only in the front pass of a max-level tree, above
        // the middle of the tree.
        if (mat && ruc) {
            CayRong.haoQuang(g, now, px0,
                    (py0 - h * 58 / 100),
                    w * 55 / 100, h
                            * 30 / 100, d);
        }
        for (int con = 0; con < CayRong.THU.length; ++con) {
            int[] tc = CayRong.THU[con];
            // THU rows are in rising threshold order, so the loop stops at the first threshold the
            // tree has not reached.
            if (c.level < tc[0]) {
                break;
            }
            // At max level, creatures 0 and 3 are left to choi.
            if (ruc && (con == 0 || con == 3)) {
                continue;
            }
            // The phase is the elapsed share of the period on a 64-step scale, times the
            // direction, plus the offset. It is masked to 0..63, so negative values wrap around.
            // Example: period 6400 with 1600 ms elapsed gives 16, and direction -1 gives -16 & 63
            // = 48.
            int pha = ((int) (((now % tc[3])
                    * 64L / tc[3])
                    * tc[4] + tc[8]) & 63);
            int bn = CayRong.SIN[pha];
            // Adding a quarter turn of 16 steps turns the sine into a cosine, so bx and by trace
            // an ellipse.
            int lb = CayRong.SIN[pha + 16
                    & 63];
            int bongW = w * tc[5] / 100;
            int bongH = h * tc[6] / 100;
            int bx = px0 + bongW * lb
                    / 1024;
            // A second small sine with a 45 ms step adds a bob of up to ±3·scale, and each
            // creature is offset by 9 steps.
            int by = py0 - h * tc[7]
                    / 100 + bongH * bn
                    / 1024 + CayRong.SIN[(int) ((now / 45L + con
                            * 9) & 63L)] * 3 * d
                            / 1024;
            // When this holds the image is drawn as it is. Otherwise it is mirrored with transform
            // 2, which is TRANS_MIRROR.
            boolean dongHuong = -bn * tc[4] > 0;
            boolean sau = bn < 0;
            if (mat) {
                if (keVet) {
                    // Trails are sampled for every creature in the front pass, including creatures
                    // that are then skipped because they belong to the back layer.
                    CayRong.trailX[con][(CayRong.trailCount[con]
                            % CayRong.VET)] = bx;
                    CayRong.trailY[con][(CayRong.trailCount[con]
                            % CayRong.VET)] = by;
                    CayRong.trailCount[con]++;
                }
                CayRong.veVet(g, now, d, con);
            }
            // Skipping when mat equals sau puts each creature in exactly one of the two passes.
            if (mat == sau) {
                continue;
            }
            // The two frames of a creature alternate every 170 ms.
            int cid = (now / 170L % 2L
                    == 0L ? tc[1]
                            : tc[2]);
            ImageFrame ca = (FrameRegistry.frame((short) cid));
            if (ca == null || ca.image == null) {
                continue;
            }
            Image img = (ca.image);
            if (dongHuong) {
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on bx, by.
                g.drawImage(img, bx, by, 3);
            } else {
                g.drawRegion(img, 0, 0, (img.getWidth()),
                        (img.getHeight()), 2, bx, by, 3);
            }
        }
        if (mat) {
            if (ruc) {
                CayRong.choi(g, c, now, d, w, h, px0, py0, keVet);
            }
        }
    }
    /**
     * pointsA holds the current show positions as {x0, y0, x1, y1}. pointsB holds the positions 80
     * ms later, used to infer heading. The two flags keep each creature's last facing between
     * frames.
     */
    private static final int[] pointsA = new int[4];
    private static final int[] pointsB = new int[4];
    private static boolean xanhPhai = true,
            doPhai = false;

    /** S-curve 0..1024→0..1024 (smoothstep). */
    private static int muot(int t) {
        if (t <= 0) {
            return 0;
        }
        if (t >= 1024) {
            return 1024;
        }
        return t * t / 1024 * (3072
                - 2 * t) / 1024;
    }

    /**
     * Trọng số 0..1024 theo thời điểm trong chu kỳ 12000 ms: 0 trước 5000, tăng
     * 5000→6500, giữ 1024 tới 9500, giảm 9500→12000.
     */
    private static int trongSo(int bd) {
        // Example: bd 5750 gives 750*1024/1500 = 512, and muot(512) = 512, so the creatures are
        // halfway to their perch.
        if (bd < 5000) {
            return 0;
        }
        if (bd < 6500) {
            return muot((bd - 5000)
                    * 1024 / 1500);
        }
        return (bd < 9500)
                ? 1024
                : 1024 - muot((bd - 9500)
                        * 1024 / 2500);
    }

    /**
     * Returns the image width or height, or fb when the frame or its image is missing.
     */
    private static int rong(ImageFrame f, boolean ngang, int fb) {
        return (f == null || (f.image) == null)
                ? fb
                : (ngang ? f.image.getWidth()
                        : f.image.getHeight());
    }

    /**
     * Tìm hai điểm neo trái/phải từ danh sách điểm của cây; không có thì lấy
     * quanh tâm tán.
     */
    private static void diemAn(Tree c, int d, int w, int h, int px0, int py0, int[] out) {
        // The leftmost and rightmost points by dx become the two perches. They are measured from
        // px0 and from a base y of py0 - (h/2 + 5). dy must be at least as long as dx.
        byte[] dx = (c.pointDx);
        byte[] dy = (c.pointDy);
        if ((c.pointCount > 0 && dx != null) && ((dy != null && dx.length > 0)
                && dy.length >= dx.length)) {
            int iT = 0,
                    iP = 0;
            for (int k = 1; k < dx.length; ++k) {
                if (dx[k] < dx[iT]) {
                    iT = k;
                }
                if (dx[k] > dx[iP]) {
                    iP = k;
                }
            }
            int by = py0 - (h / 2 + 5);
            out[0] = px0 + dx[iT];
            out[1] = by + dy[iT];
            out[2] = px0 + dx[iP];
            out[3] = by + dy[iP];
            // When every dx is equal, both perches are the same point, so they are spread 2·scale
            // apart on each side.
            if (iT == iP) {
                out[0] -= 2 * d;
                out[2] += 2 * d;
            }
        } else {
            // Without usable points, the perches sit at ±w/6 at 60% of the tree's height.
            out[0] = (px0 - w / 6);
            out[1] = (py0 - h * 60 / 100);
            out[2] = (px0 + w / 6);
            out[3] = (out[1]);
        }
    }
    /** Bộ đệm điểm neo cho viTri. */
    private static final int[] anchorPoints = new int[4];

    private static void viTri(long now, Tree c, int d, int w, int h, int px0, int py0, int[] out) {
        // Free flight: a shared centre circles an ellipse 48% of w wide and 14% of h high every
        // 9000 ms. The two creatures sit at opposite ends of a 24·scale by 11·scale ellipse around
        // that centre, which turns every 2400 ms.
        int bd = (int) (now % CayRong.CHU),
                pc = ((int) ((now % 9000L)
                        * 64L / 9000L));
        int lc = SIN[(pc + 16 & 63)];
        int bs = SIN[pc];
        int cx = px0 + w * 48 / 100
                * lc / 1024;
        int cy = py0 - h * 66 / 100
                + h * 14 / 100 * bs
                / 1024;
        int pb = ((int) ((now % 2400L)
                * 64L / 2400L));
        int dx = 24 * d * SIN[(pb + 16 & 63)] / 1024;
        int dy = 11 * d * SIN[pb] / 1024;
        out[0] = (cx + dx);
        out[1] = (cy + dy);
        out[2] = (cx - dx);
        out[3] = (cy - dy);
        int k = trongSo(bd);
        // Before 5000 ms in the cycle the weight is 0, so only free flight is used and no perch is
        // computed.
        if (k == 0) {
            return;
        }
        diemAn(c, d, w, h, px0, py0, CayRong.anchorPoints);
        ImageFrame f = (TreeArt.frame(c.tipId));
        // bu is a third of the tip frame's width. It pushes both perches outward, away from the
        // tree.
        int bu = ((f != null && f.width > 0 ? f.width
                : 10 * d) / 3);
        ImageFrame r10 = (FrameRegistry.frame((short) 10895));
        ImageFrame r9 = (FrameRegistry.frame((short) 9174));
        // Each perch is offset outward by 45% of that creature's frame width and raised slightly.
        // Fallback sizes are used when frames are missing.
        int tx = CayRong.anchorPoints[0] - bu
                - rong(r10, true, 47 * d) * 45
                / 100;
        int ty = CayRong.anchorPoints[1] - rong(r10, false, 38 * d)
                * 3 / 100;
        int px = CayRong.anchorPoints[2] + bu
                + rong(r9, true, 39 * d)
                * 45 / 100;
        int py = CayRong.anchorPoints[3] - rong(r9, false, 31 * d)
                * 8 / 100;
        // While fully perched, lo = |sin| with a 520 ms period moves the two up to 3·scale toward
        // each other and up to 1·scale down.
        if (bd >= 6500 && bd < 9500) {
            int lo = CayRong.SIN[(bd - 6500)
                    * 64 / 520 & 63];
            if (lo < 0) {
                lo = -lo;
            }
            tx += 3 * d * lo / 1024;
            px -= 3 * d * lo / 1024;
            ty += d * lo / 1024;
            py += d * lo / 1024;
        }
        // Linear blend toward the perch. k=1024 puts each creature exactly on its target, and
        // k=512 puts it halfway.
        out[0] += (tx - out[0])
                * k / 1024;
        out[1] += (ty - out[1])
                * k / 1024;
        out[2] += (px - out[2])
                * k / 1024;
        out[3] += (py - out[3])
                * k / 1024;
    }

    private static void choi(Graphics g, Tree c, long now, int d,
            int w, int h, int px0, int py0, boolean keVet) {
        int bd = (int) (now % CayRong.CHU);
        int k = trongSo(bd);
        CayRong.viTri(now, c, d, w, h, px0, py0,
                CayRong.pointsA);
        CayRong.viTri(now + 80L, c, d, w, h, px0, py0,
                CayRong.pointsB);
        // Mostly perched (k≥700), the facing is fixed. Otherwise each creature faces the sign of
        // its x motion over the next 80 ms, and keeps its old facing if it does not move.
        if (k >= 700) {
            CayRong.xanhPhai = true;
            CayRong.doPhai = false;
        } else {
            if (CayRong.pointsB[0]
                    != CayRong.pointsA[0]) {
                CayRong.xanhPhai = CayRong.pointsB[0] > CayRong.pointsA[0];
            }
            if (CayRong.pointsB[2]
                    != CayRong.pointsA[2]) {
                CayRong.doPhai = CayRong.pointsB[2] > CayRong.pointsA[2];
            }
        }
        // Trails 0 and 3 are fed from the show positions, because ve skipped these creatures.
        if (keVet) {
            CayRong.trailX[0][(CayRong.trailCount[0]
                    % CayRong.VET)] = CayRong.pointsA[0];
            CayRong.trailY[0][(CayRong.trailCount[0]
                    % CayRong.VET)] = CayRong.pointsA[1];
            CayRong.trailCount[0]++;
            CayRong.trailX[3][(CayRong.trailCount[3]
                    % CayRong.VET)] = CayRong.pointsA[2];
            CayRong.trailY[3][(CayRong.trailCount[3]
                    % CayRong.VET)] = CayRong.pointsA[3];
            CayRong.trailCount[3]++;
        }
        CayRong.veVet(g, now, d, 0);
        CayRong.veVet(g, now, d, 3);
        boolean nhay = (bd >= 6500 && bd < 9500);
        // While perched, the frame alternation slows from 170 ms to 320 ms.
        int ck = nhay ? 320 : 170;
        // id2 is one step ahead, so the two creatures flap out of step with each other.
        int id1 = (now / ck
                % 2 == 0L ? 10895
                        : 10896),
                id2 = (((now / ck) + 1L)
                        % 2 == 0L ? 9174 : 9175);
        {
            ImageFrame r1 = FrameRegistry.frame((short) id1);
            ImageFrame r2 = FrameRegistry.frame((short) id2);
            // The higher creature, with the smaller y, is drawn first, so the lower one overlaps
            // it.
            if (CayRong.pointsA[1] <= CayRong.pointsA[3]) {
                CayRong.veRong(g, r1, CayRong.pointsA[0], CayRong.pointsA[1], CayRong.xanhPhai);
                CayRong.veRong(g, r2, CayRong.pointsA[2], CayRong.pointsA[3], CayRong.doPhai);
            } else {
                CayRong.veRong(g, r2, CayRong.pointsA[2], CayRong.pointsA[3], CayRong.doPhai);
                CayRong.veRong(g, r1, CayRong.pointsA[0], CayRong.pointsA[1], CayRong.xanhPhai);
            }
            if (nhay) {
                // Particles start from the inner side of each creature, 45% of its frame width
                // toward the other.
                CayRong.vun(g, (bd - 6500), d, (CayRong.pointsA[0]
                        + rong(r1, true, 47 * d) * 45
                                / 100),
                        CayRong.pointsA[1], (CayRong.pointsA[2]
                                - rong(r2, true, 39 * d)
                                        * 45 / 100),
                        CayRong.pointsA[3]);
            }
        }
        // From 9100 to 10500 ms a heart rises 22·scale over 1400 ms, starting 14·scale above the
        // higher creature and swaying ±2·scale.
        if (bd >= 9100 && bd < 10500) {
            int ht = bd - 9100;
            int cxh = (CayRong.pointsA[0] + CayRong.pointsA[2]) / 2,
                    cy0 = (Math.min(CayRong.pointsA[1], CayRong.pointsA[3]) - 14 * d
                            - ht * 22 * d / 1400);
            CayRong.tim(g, (cxh + CayRong.SIN[(ht
                    / 40 & 63)] * 2 * d
                    / 1024), cy0, d);
        }
    }

    private static void veRong(Graphics g, ImageFrame f, int x, int y, boolean xoay) {
        if (f == null || (f.image) == null) {
            return;
        }
        Image img = (f.image);
        if (xoay) {
            g.drawImage(img, x, y, 3);
        } else {
            g.drawRegion(img, 0, 0, (img.getWidth()),
                    (img.getHeight()), 2, x,
                    y, 3);
        }
    }

    /** Rắc hạt rơi từ hai con rồng trong đoạn 6500→9500 ms. */
    private static void vun(Graphics g, int off, int d, int x1, int y1, int x2, int y2) {
        // Eight particles start 360 ms apart and each lives 650 ms. Even particles come from the
        // first point and odd ones from the second. Each drifts 4·scale outward and falls on a
        // curve from 2·scale to 18·scale below. Its size is 2·scale for the first 400 ms and
        // 1·scale after.
        for (int k = 0; k < 8; ++k) {
            int a = off
                    - k * 360;
            if (a >= 0 && (a < 650)) {
                boolean trai = ((k & 1)
                        == 0);
                int bxc = (trai ? x1 : x2),
                        byc = (trai ? y1 : y2);
                // k*37 % 7 - 3 gives each particle a fixed sideways jitter between -3 and 3 units.
                int rx = (k * 37 % 7 - 3)
                        * d + (trai ? -1
                                : 1) * a * 4
                                * d / 650;
                int ry = 2 * d + a
                        * a / 650 * 16
                        * d / 650;
                g.setColor(((k
                        % 3 == 0) ? 11852860
                                : 16114010));
                int s = (a < 400 ? 2 : 1)
                        * d;
                g.fillRect((bxc + rx), (byc
                        + ry), s, s);
            }
        }
    }
    private static final String[] TIM = {".XX.XX.",
            "XXXXXXX", "XXXXXXX", ".XXXXX.",
            "..XXX..", "...X..."};

    /** Trái tim điểm ảnh 7×6, có một chấm sáng trắng. */
    private static void tim(Graphics g, int cx, int y0, int d) {
        // x0 centres the seven columns on cx. Only 'X', char code 88, is drawn, one scale-sized
        // square per cell.
        int x0 = (cx - 7 * d / 2);
        for (int r = 0; r < CayRong.TIM.length; ++r) {
            String row = (CayRong.TIM[r]);
            for (int c = 0; c < (row.length()); ++c) {
                if (row.charAt(c) != 88) {
                    continue;
                }
                // Only row 1, column 1 gets the highlight colour.
                g.setColor(((r == 1
                        && c == 1) ? 16777215
                                : 16732038));
                g.fillRect((x0 + c * d),
                        (y0 + r * d), d, d);
            }
        }
    }
    /** Màu vết bay của từng con thú. */
    private static final int[] MAU_VET = {11072767, 16762980,
            16051455, 16747610};

    private static void veVet(Graphics g, long now, int d, int con) {
        // Up to 11 older points are drawn, newest first, leaving out the latest one. Their size
        // shrinks from 4·scale: k=1 gives 4, k=3 gives 3, and k=11 gives 1.
        int n = CayRong.trailCount[con] < CayRong.VET
                ? CayRong.trailCount[con] : CayRong.VET;
        g.setColor(CayRong.MAU_VET[con]);
        for (int k = 1; k < n; ++k) {
            int i = ((CayRong.trailCount[con] - 1
                    - k) % CayRong.VET);
            if (i < 0) {
                i += CayRong.VET;
            }
            int s = (4 - k * 4 / 12)
                    * d;
            if (s > 0) {
                g.fillRect((CayRong.trailX[con][i]
                        - s / 2),
                        (CayRong.trailY[con][i]
                                - s / 2), s, s);
            }
        }
    }

    /** Hạt rơi quanh tán cây. */
    private static void haoQuang(Graphics g, long now, int bx, int bt, int bh, int bn, int d) {
        // Five particles, each with its own period of 4200+470k ms and phase offset of 917k ms.
        // Each keeps a fixed x within ±bh of bx and sways ±3·scale. Over its period it falls from
        // bt-bn to bt+2·bn and then restarts.
        for (int k = 0; k < 5; ++k) {
            int chu = 4200 + k * 470;
            int ph = (int) ((now + k * 917)
                    % chu);
            int ox = bx + (k * 7919
                    % (2 * bh + 1)
                    - bh)
                    + CayRong.SIN[(ph * 64 / chu * 2
                            & 63)] * 3 * d / 1024,
                    oy = bt - bn
                            + ph * (bn * 3)
                            / chu;
            // Each particle is a 2·scale by 1·scale bar with a scale-sized square of a second
            // shade one step down and to the right.
            g.setColor(((k
                    & 1) == 0 ? 5013056
                            : 9210428));
            g.fillRect((ox), (oy), 2
                    * d, d);
            g.setColor(((k
                    & 1) == 0 ? 3037738
                            : 6973996));
            g.fillRect((ox + d), (oy
                    + d), d, d);
        }
    }
}
