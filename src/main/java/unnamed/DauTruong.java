/*
 * Runs a boss-arena layer on top of the normal map client. It is active only while bat() holds,
 * meaning Registry.mapId equals MAP and a player exists. capNhat is called every tick: it handles
 * entering and leaving the arena, camera shake and framing, and auto-targeting, movement and
 * firing. tin consumes server packets tagged CMD and fills the shared static tables for weapons,
 * bosses, currency and events. Drawing is split into veNen below actors, the per-actor hooks
 * veThay, sauNguoi and veTen, veTren above actors, and veHud on top. All of these read fixed-size
 * pools of parallel arrays whose slots are claimed with trong and freed when their timers run out.
 * cham routes touches to the upgrade panel, HUD buttons or boss hit boxes, and ghiTuyChon persists
 * only the weapon, payment and auto-fire choices.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import main.GameCore;
import main.GameMidlet;

/**
 * Client ve hieu ung dau truong boss.
 */
public final class DauTruong
{
    /**
     * Compared with Registry.mapId in bat(), so every tick, draw and touch hook in this class does
     * nothing outside this map.
     */
    static final int MAP = 28; //map khu dau truong
    /**
     * Command byte for both directions: sendCommand writes packets with it, and tin rejects any
     * packet whose command differs so the caller can dispatch it elsewhere.
     */
    static final byte CMD = 119; //lenh chung cua dau truong

    static final int NEN = 8705740, VIEN = 2716523, VIEN2 = 6201499;
    static final int SANG = 15530985, CHU = 414046;
    /**
     * One RGB colour per weapon slot 0..3, indexed by the weapon in skill banners, weapon-switch
     * banners and the rotating arcs under high-level guns.
     */
    static final int[] MAU = {
        6281471, 16732120, 16770140, 16742948};
    static final int[] MAU2 = {
        15137791, 16769271, 16777215, 16773544};
    /**
     * Maps a weapon slot to the row of the glow sheet passed as tia to sang and as a particle
     * colour to hat. It is currently the identity, so slot 2 uses row 2.
     */
    static final int[] SANG_SUNG = new int[]
    {
        0, 1, 2, 3
    }; //kieu sang theo loai sung
    /**
     * Cell sizes of the glow sheet imSang, left to right. sang sums the smaller cells to find a
     * cell's x offset, so size index 2 is 16 px wide and starts at 8 + 12 = 20.
     */
    static final int[] CO = new int[]
    {
        8, 12, 16, 24, 32, 48
    };
    /**
     * Torch points drawn by veLua behind actors, only on the sanMoi layout; each entry is an x,y
     * pair in screen-scaled map pixels.
     */
    static final int[][] DUOC_SAU = {
        {36, -56}, {168, -56}, {300, -56}, {432, -56}, {564, -56}, {696, -56}, {828, -56}, {960, -56}};
    /**
     * Torch points in front of the foreground image, drawn from veTren0 so they overlap actors.
     */
    static final int[][] DUOC_TRUOC = {
        {12, 189}, {141, 189}, {270, 189}, {399, 189}, {528, 189}, {657, 189}, {786, 189}, {915, 189}, {1044, 189}};
    
    /**
     * Stays false until a sub-0 packet arrives. While false, capNhat asks the server again every
     * 2.5 s, skips targeting, and cham ignores touches.
     */
    static boolean coTT; //da co thong tin tu server
    /**
     * Defaults shown until sub 0 overwrites the first four names; also used in upgrade banners and
     * the upgrade panel.
     */
    static String[] tenSung = {
        "Bong b\u00f3ng", "Laser plasma", "S\u1ea5m s\u00e9t", "R\u1ed3ng l\u1eeda"
    };
    /**
     * Kill-banner titles, indexed by the dead boss's bLoai modulo the array length, so any type
     * value maps to an entry.
     */
    static final String[] TEN_HOA = {
        "X\u00c1C \u01af\u1edaP", "B\u1ed8 X\u01af\u01a0NG KH\u00d4", "FRANKENSTEIN", "MA B\u01af", "TR\u00d9M X\u00c1C \u01af\u1edaP", "X\u00caN B\u1ecc HUNG"};
    //thong tin sung tu server
    static int[] cdS = {
        340, 150, 600, 620
    };
    /**
     * Level of each weapon, expected in 1..10. Sprite columns are computed as (level - 1) * width,
     * so level 0 would address a negative source x. sub 0 and sub 7 overwrite it from the server.
     */
    static int[] capS = {
        1, 1, 1, 1
    };
    /**
     * Per-weapon shot price in the first currency, sent by sub 0. ban subtracts it locally and
     * blocks firing when xu is below it.
     */
    static int[] giaXu = new int[4];
    /**
     * Per-weapon shot price in the second currency. ban only refuses when luong is not positive
     * and this price is above zero.
     */
    static int[] giaL = new int[4];
    static int[] dameS = new int[4];
    /**
     * nangL, nangD and nangTL hold the upgrade cost in both currencies and the success percentage
     * shown on the cards and the upgrade panel. All three are zero until sub 0 arrives.
     */
    static int[] nangL = new int[4];
    static int[] nangD = new int[4];
    static int[] nangTL = new int[4];
    /**
     * Tier names indexed by level - 1; readers clamp the index into 0..9. sub 0 replaces only as
     * many entries as fit.
     */
    static String[] tenCap = {
        "\u0110\u1ed3ng", "B\u1ea1c", "V\u00e0ng", "Ng\u1ecdc b\u00edch", "Lam ng\u1ecdc",
        "T\u1eed tinh", "H\u1ed3ng ng\u1ecdc", "B\u0103ng tinh", "L\u00f4i th\u1ea7n", "H\u1ecfa th\u1ea7n"
    };
    /**
     * Engagement range in map pixels. capNhat approaches when the boss is farther than 55% of it
     * and steps 33% of it, so the default 300 gives 165 and 99.
     */
    static int tamBan = 300;
    /**
     * Skill cooldown in milliseconds. It drives auto casting in capNhat, the dungChieu guard, the
     * HUD sweep and the touch button.
     */
    static int chieuCd = 12000; //cooldown chieu toan man hinh
    static int chieuLan = 8;
    static String[] tenChieu = {
        "M\u01b0a bong b\u00f3ng", "Ph\u00e1o laser h\u1ee7y di\u1ec7t", "L\u00f4i th\u1ea7n gi\u00e1ng", "R\u1ed3ng l\u1eeda thi\u00eau \u0111\u1ed1t"};
    /**
     * Starts far in the past so now - chieuLuc already exceeds the default cooldown on the first
     * tick, letting a skill be used at once.
     */
    static long chieuLuc = -100000; //moc chieu gan nhat
    
    //chieu toan man hinh dang chay
    static final int NC = 8;
    /**
     * Parallel arrays for up to NC running skill animations. batChieu fills a slot, and veChieu
     * plays it and clears cOn 120 ms after its duration. cXong makes the final burst fire once,
     * and cBuoc counts bubbles or bolts already burst so each triggers its one-time effects only
     * once.
     */
    static boolean[] cOn = new boolean[NC];
    static boolean[] cCrit = new boolean[NC];
    static boolean[] cXong = new boolean[NC];
    static int[] cG = new int[NC];
    static int[] cLv = new int[NC];
    static int[] cAi = new int[NC]; //ai tung chieu
    static int[] cBoss = new int[NC];
    static int[] cDmg = new int[NC];
    static int[] cBuoc = new int[NC];
    static int[] cX0 = new int[NC];
    static int[] cY0 = new int[NC];
    static long[] cT = new long[NC];
    /**
     * Sums the player's non-critical hit damage: trungDich adds to tongToi and stores the last
     * position, and veTren0 shows one combined number 600 ms after the first hit of the batch.
     */
    static int tongToi; static int tongX, tongY; static long tongLuc; //cong don so sat thuong thuong
    
    //---bo nho anh da nap----
    static Hashtable hinh = new Hashtable();
    
    //---tien---
    static long xu, luong;
    /**
     * Currency snapshot from sub 0 or sub 6. dns is shown as the stone count on chips and in the
     * upgrade panel.
     */
    static int ngoc, dns;
    
    //----6 boss---
    static int nB;
    /**
     * Up to six boss slots held in parallel arrays; nB is the number in use, and viTri maps a
     * server id to its slot. A slot is dead when bChet is non-zero; bChet holds the time of death.
     */
    static int[] bId = new int[6];
    static int[] bLoai = new int[6];
    static int[] bHp = new int[6];
    static int[] bMax = new int[6];
    /**
     * Displayed health that lags behind bHp. capNhat lowers it toward bHp, and the white part of
     * both health bars shows the difference.
     */
    static int[] bHien = new int[6];
    static String[] bTen = new String[6];
    /**
     * Last hit time per slot. veThay jitters the boss for 140 ms and flashes it for 90 ms after
     * it; chop writes it.
     */
    static long[] bChop = new long[6];
    static long[] bChet = new long[6];
    static long[] bRung = new long[6];
    
    //----nguoi choi----
    static int sung = 1, tien = 0;
    /**
     * Auto mode. When on, capNhat moves and fires by itself. It is switched off and saved when
     * funds run short in ban or the server sends a sub-5 error.
     */
    static boolean tuDanh = true;
    /**
     * Slot index into the boss arrays, not a server id; -1 means no target. capNhat replaces it
     * whenever it points at a dead, missing or out-of-range slot.
     */
    static int muc = -1; //boss dang nham
    /**
     * trong is true while the player is in the arena. capNhat treats a gap of more than 1500 ms
     * since lanCuoi as a fresh entry, and vaoLuc records that entry time.
     */
    static boolean trong; static long vaoLuc;
    /**
     * Timestamps throttling actions: banLuc is the last own shot for weapon cooldowns, diLuc the
     * last auto-move order (900 ms apart), and hoiLuc the last info request (2500 ms apart).
     */
    static long banLuc, diLuc, hoiLuc;
    /**
     * Set on entry when the sanMoi layout is active. For its first 3 s capNhat pulls an idle
     * player standing outside the play band back into the middle.
     */
    static boolean vaoSan; //vua vao san
    /**
     * Upgrade panel open. veHud0 draws it, cham swallows every touch while it is set, and capNhat
     * stops auto actions.
     */
    static boolean bangNang;
    /**
     * Weapon and level of other players, keyed by actor id and packed as weapon * 16 + level. For
     * example, weapon 2 at level 5 is stored as 37, and sungCua unpacks it as 37 / 16 = 2 and 37 %
     * 16 = 5, which works because levels stay below 16.
     */
    static Hashtable sungNguoi = new Hashtable(); //sung + cap cua nguoi khac
    /**
     * Shared generator behind rnd; veSet creates its own seeded Random instead so its zig-zag
     * repeats.
     */
    static Random ngauNhien = new Random();
    
    //---anh---
    static Image imXa, imGan, imTruoc, imSung, imTay, imThan, imSang, imSo;
    /**
     * Effect sheets used with fallbacks: each drawer checks for null, so a missing file only
     * removes that effect.
     */
    static Image imLua, imVong, imBong;
    /**
     * The four animation frames of the large weapon picture in the upgrade panel, cached by lon
     * for a single weapon and level pair tracked in lonG and lonLv.
     */
    static Image[] imLon = new Image[4];
    static int lonG = -1, lonLv = -1;
    /**
     * napXong is set before any loading starts, so loadImages runs once per process even if some
     * images fail.
     */
    static boolean napXong, napLoi;
    //khung sungt.png, moi o W x H
    static int tCW = 26, tCH = 16;
    /**
     * Grip point inside one frame of the hand-held gun sheet. Defaults apply until loadImages
     * reads sungt.bin.
     */
    static int tAX = 8, tAY = 10; //diem cam sung
    /**
     * Muzzle point inside the same frame. Muzzle positions for shots are computed as 6 + tMX - tAX
     * ahead of the actor, so the defaults put the muzzle 23 px ahead.
     */
    static int tMX = 2 + 23, tMY = 7; //dau nong
    
    //---boss phong to---
    static Image bBuf; static Graphics bBufG;
    /**
     * bPx receives the raw BW x BH capture, and bOut holds the 2x result (four times as many
     * pixels). Both are allocated once in phongTo.
     */
    static int[] bPx, bOut;
    /**
     * Capture size for one boss frame. phongTo paints the actor at (30, BH - 5), so its feet sit 5
     * px above the bottom edge.
     */
    static final int BW = 60, BH = 76;
    static Image[] bAnh = new Image[6];   //anh boss da phong to
    static Image[] bVien = new Image[6];  //vien cua anh boss
    static int[] bVienPx;
    static long[] bAnhLuc = new long[6];
    /**
     * Stored from phongTop when a capture succeeds. Health bars and damage numbers are placed
     * relative to it, so they follow the visible top of each boss.
     */
    static int[] bTop = new int[6];       //dong pixel tren cung cua anh boss
    /**
     * Hands the first opaque row, doubled for the 2x scale, from phongTo to veThay, which copies
     * it into bTop only when the capture returned an image.
     */
    static int phongTop=0;                //dong pixel tren cung cua lan phong to gan nhat
    
    //---dan dang bay---
    static final int ND = 40;
    /**
     * Projectile pool. Each projectile flies from (dX0, dY0) to (dX1, dY1) over dDur ms starting
     * at dT, which can lie in the future to stagger a volley. When it arrives, veTren0 calls
     * trungDich and frees the slot. dSo is -1 until trungTin attaches the server damage.
     */
    static int[] dX0 = new int[ND], dY0 = new int[ND], dX1 = new int[ND], dY1 = new int[ND];
    static int[] dG = new int[ND], dLv = new int[ND], dDur = new int[ND], dSo = new int[ND], dTrung = new int[ND];
    static long[] dT = new long[ND];
    static boolean[] dOn = new boolean[ND];
    /**
     * dCuaToi marks the one projectile of the player's own volley that should carry the damage
     * number; dCrit comes with the damage.
     */
    static boolean[] dCrit = new boolean[ND], dCuaToi = new boolean[ND];
    /**
     * Server id of the targeted boss, used to match results in trungTin and to flash the right
     * slot on arrival.
     */
    static int[] dBoss = new int[ND];

    //---hat---
    static final int NH = 140;
    /**
     * Particle pool. Positions are fixed point scaled by 16, as set in hat. Velocities are applied
     * once per drawn frame in veTren0, not per elapsed time, so motion speed follows the frame
     * rate.
     */
    static int[] hX = new int[NH], hY = new int[NH], hVX = new int[NH], hVY = new int[NH];
    static int[] hSong = new int[NH], hMau = new int[NH], hCo = new int[NH], hZ = new int[NH], hVZ = new int[NH];
    static long[] hT = new long[NH];
    static boolean[] hOn = new boolean[NH];

    //---vong sang--
    static final int NV = 16;
    /**
     * Expanding elliptical rings. vMau is a palette index for mauO, vDur the lifetime in ms, and
     * veNen0 frees a slot when its time is up.
     */
    static int[] vX = new int[NV], vY = new int[NV], vR = new int[NV], vMau = new int[NV], vDur = new int[NV];
    static long[] vT = new long[NV];
    static boolean[] vOn = new boolean[NV];

    //---so sat thuong--
    static final int NS = 24;
    /**
     * Floating damage numbers. sY is the start height; drawing moves it up 30 px over the 900 ms
     * lifetime.
     */
    static int[] sX = new int[NS], sY = new int[NS], sV = new int[NS];
    static long[] sT = new long[NS];
    static boolean[] sOn = new boolean[NS], sCrit = new boolean[NS], sToi = new boolean[NS];
    
    //---loe nong sung khi ban---
    static final int NM = 10;
    /**
     * Muzzle flashes lasting 110 ms, shrinking one size step after 55 ms.
     */
    static int[] mX = new int[NM], mY = new int[NM], mG = new int[NM], mLv = new int[NM];
    static long[] mT = new long[NM];
    static boolean[] mOn = new boolean[NM];
    
    //----no----
    static final int NX = 24;
    /**
     * Explosions. xM picks the sheet row (0..3), and xC picks the 64 px sheet when 1 or the 40 px
     * sheet otherwise. Each plays 7 frames of 55 ms.
     */
    static int[] xX = new int[NX], xY = new int[NX], xM = new int[NX], xC = new int[NX];
    static long[] xT = new long[NX];
    static boolean[] xOn = new boolean[NX];
    
    //---banner---
    static String bang, bang2, bangAnh; static int bangMau; static long bangLuc;
    
    //---tin nho tren Hud---
    static Vector tinNho = new Vector(); static Vector tinLuc = new Vector(); //{luc, mau} cua tung tin

    //---rung man hinh---
    static long rungDen; static int rungBien;

    /**
     * Time of the last own shot; the gun drawers pull the weapon back 4 px for 90 ms after it.
     */
    static int giatG; static long giatLuc; //giat sung khi ban
    /**
     * dx0 and dy0 are the shake offset currently added to the camera. Each tick removes it before
     * applying a new one, so the camera never drifts. anPhim records that this class hid the
     * on-screen keyboard, so hienBanPhim restores only what it hid.
     */
    static int dx0; static int dy0; static boolean anPhim;

    /**
     * All state and behaviour are static; no instances are created.
     */
    private DauTruong() {}
    
    //-----------------------------------------------------------------------------------
    static long now() { return System.currentTimeMillis(); }
    /**
     * Returns a value in the half-open range from lo to hi, or lo when the range is empty. Masking
     * the sign bit keeps the modulo non-negative, so rnd(-5, 6) yields -5..5.
     */
    static int rnd(int lo, int hi) { if (hi <= lo) return lo; return lo + (ngauNhien.nextInt() & 0x7FFFFFFF) % (hi - lo); }
    static boolean bat() //tat ca logic + ve chi chay khi o dau truong
    { 
        return Registry.mapId == MAP && GameMidlet.player != null; 
    }
    /**
     * Hides the on-screen keyboard on entry only when chat exists and is closed, the keyboard is
     * not already off, the screen is shorter than 300 px and a canvas exists. In that case it
     * marks anPhim for later restoration.
     */
    static void anBanPhim()
    {
        if (GameCore.chatBox == null || GameCore.chatBox.open || GameCore.keyboardOff || GameCore.height >= 300 || GameCore.canvas == null) return;
        KeyboardPanel.enabled = false; GameCore.canvas.relayout(); anPhim = true;
    }
    /**
     * Runs every tick while outside the arena, but acts only once after anBanPhim hid the
     * keyboard, and does not re-show a keyboard that is already visible.
     */
    static void hienBanPhim()
    {
        if (anPhim == false) return; anPhim = false;
        if (KeyboardPanel.enabled || GameCore.canvas == null) return; KeyboardPanel.enabled = true; GameCore.canvas.relayout();
    }
    /**
     * Compact HUD mode: true only when HdUi reports HD and the screen is at least 400 px wide. It
     * switches the card panel to a slide-out drawer.
     */
    static boolean gon() //man hinh HD rong -> HUD thu gon
    { 
        return HdUi.hd() && GameCore.width >= 400; 
    }
    /**
     * Enables the wide arena layout: background images, camera framing, torches and player
     * centring all depend on a 44-tile map drawn at scale 1.
     */
    static boolean sanMoi()
    { 
        return Registry.cols == 44 && Display2.scale == 1; 
    }

    //----------------anh trong /dt/, nap mot lan----------------
    static Image getImage(String ten)
    {
        // Cache lookup by file stem. An Image is returned directly; any other stored object marks
        // an earlier failed load, so the result is null without touching resources again.
        Object d = hinh.get(ten);
        if (d instanceof Image) return (Image) d;
        if (d != null) return null; //da thu roi khong co
        Image im = loadImage("/dt/" + ten + ".png");
        // Stores a placeholder on failure so missing sprites are tried only once per process.
        hinh.put(ten, im != null ? im : new Object());
        return im;
    }
    /**
     * Returns whether the sprite exists, so callers can draw a fallback, as veHud0 does for the
     * bottom strip and chu does with a font.
     */
    static boolean drawSprite(Graphics g, String ten, int x, int y, int p) //co anh -> ve va tra true
    {
        Image im = getImage(ten); if (im != null) { g.drawImage(im, x, y, p); return true; }
        return false;
    }

    /**
     * coNet caches the stroke-style probe: -1 untested, 0 unsupported, 1 supported. lanCuoi is the
     * time of the previous tick, used to detect re-entry.
     */
    static int coNet = -1; static long lanCuoi;
    /**
     * Capacity and fill count of the per-frame list of name rectangles; tenMoi resets the count at
     * the start of each background pass.
     */
    static final int NT = 64; static int nTen; //so o ten da ve trong tick nay

    /**
     * Switches to or from a non-standard stroke style around a drawing pass. Once coNet is 0 it
     * returns false without trying. An exception, or a read-back style that differs from the
     * previous one, restores a standard style and pins coNet to 0 for good. Otherwise coNet
     * becomes 1, which also lets particles draw as small filled arcs.
     */
    static boolean net(Graphics g, boolean bat) //thu doi kieu net ve, tra ve true neu may ho tro
    {
        if (coNet == 0) return false; int cu = g.getStrokeStyle();
        try { g.setStrokeStyle(bat ? 18500 : 18501); }
        catch (Throwable e) { coNet = 0; return false; }
        if (g.getStrokeStyle() != cu) { g.setStrokeStyle(cu == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID); coNet = 0; return false; }
        coNet = 1; return true;
    }

    /**
     * Returns null instead of throwing for any missing or broken resource; every image field may
     * therefore be null.
     */
    static Image loadImage(String path)
    { 
        try { return Image.createImage(path); } catch (Throwable e) { return null; } 
    }
    /**
     * Loads every fixed effect sheet once. Each image is independent, so one missing file leaves
     * only that field null.
     */
    static void loadImages()
    {
        if (napXong) return; napXong = true;
        try
        {
            imSang = loadImage("/dt/sang.png");
            imSo = loadImage("/dt/so.png");
            imSung = loadImage("/dt/sung.png");
            imTay = loadImage("/dt/sungt.png");
            imThan = loadImage("/dt/sungb.png");
            //---kich thuoc khung sung cam tay---
            try { DataInputStream ds = new DataInputStream(Class.forName("unnamed.DauTruong").getResourceAsStream("/dt/sungt.bin"));
                // Reads six shorts in order: frame width, frame height, grip x and y, muzzle x and
                // y. A failure keeps the defaults for the fields not yet read, and fields already
                // read keep their new values.
                tCW = ds.readShort(); tCH = ds.readShort(); tAX = ds.readShort(); tAY = ds.readShort(); tMX = ds.readShort(); tMY = ds.readShort(); ds.close(); } catch (Throwable ig) { }
            imLua = loadImage("/dt/lua.png");
            imVong = loadImage("/dt/vong.png");
            imBong = loadImage("/dt/bong.png");
            // Background layers are loaded only for the wide layout, so veNen0 and veTren0 also
            // check sanMoi before drawing them.
            if (sanMoi()) //anh nen san
            {
                imXa = loadImage("/dt/xa.png");
                imGan = loadImage("/dt/gan.png");
                imTruoc = loadImage("/dt/truoc.png");
            }
        }
        catch (Throwable t) { napLoi = true; }
        // Loads saved options after the images; since napXong guards the whole method, options are
        // read once per process.
        docTuyChon();
    }
    /**
     * Returns one frame of the large weapon picture. Changing weapon or level reloads all four
     * files, whose names use level - 1. A missing frame falls back to frame 0, and the result is
     * null if that is missing too.
     */
    static Image lon(int g, int lv, int khung)
    {
        if (g != lonG || lv != lonLv)
        {
            for (int i = 0; i < 4; i++) imLon[i] = null; //bo anh cu truoc khi nap moi
            for (int i = 0; i < 4; i++) imLon[i] = loadImage("/dt/g" + g + "_" + (lv - 1) + "_" + i + ".png");
            lonG = g; lonLv = lv;
        }
        return imLon[khung & 3] != null ? imLon[khung & 3] : imLon[0];
    }
    /**
     * Animation frame 0..3 stepping every 120 ms, with lech shifting the phase. At 1000 ms the
     * base is 8, so lech 1 gives 9 & 3 = 1.
     */
    static int khungVay(int lech) { return (int) (((now() / 120) + lech) & 3); } //4 khung lech nhau
    /**
     * Draws a glow cell centred on x, y. size is clamped to 0..5 and picks a CO width; tia picks a
     * 48 px row. Nothing is drawn when the sheet is missing.
     */
    static void sang(Graphics g, int tia, int size, int x, int y) //ve vet sang tu imSang
    {
        if (imSang == null) return; if (size < 0) size = 0; else if (size > 5) size = 5;
        int s = CO[size]; int ox = 0; for (int i = 0; i < size; i++) ox += CO[i];
        g.drawRegion(imSang, ox, tia * 48, s, s, Sprite.TRANS_NONE, x - s / 2, y - s / 2, Graphics.LEFT | Graphics.TOP);
    }
    static int coSang(int s) { for (int i = 0; i < CO.length; i++) if (CO[i] >= s) return i; return CO.length - 1; } //co nho nhat khong be hon s

    //---tuy chon luu trong RMS---
    static void docTuyChon()
    {
        // The options record is record 1 of the store, holding three bytes: weapon slot, payment
        // mode and auto flag. The weapon is clamped to 0..3 and any payment byte other than 1
        // becomes 0. Records shorter than three bytes and any failure leave the defaults.
        try { RecordStore st = RecordStore.openRecordStore("avatarDauTruong", true);
            if (st.getNumRecords() > 0) { byte[] r = st.getRecord(1); if (r != null && r.length >= 3) { sung = Math.max(0, Math.min(3, r[0])); tien = r[1] == 1 ? 1 : 0; tuDanh = r[2] != 0; } }
            st.closeRecordStore(); } catch (Throwable ig) { }
    }
    /**
     * Overwrites record 1 when the store already has records, otherwise adds it. Failures are
     * ignored, so options may not persist.
     */
    static void ghiTuyChon()
    {
        try { byte[] r = { (byte) sung, (byte) tien, (byte) (tuDanh ? 1 : 0) };
            RecordStore st = RecordStore.openRecordStore("avatarDauTruong", true);
            if (st.getNumRecords() > 0) st.setRecord(1, r, 0, r.length); else st.addRecord(r, 0, r.length);
            st.closeRecordStore(); } catch (Throwable ig) { }
    }

    //---gui lenh dau truong---
    static void sendCommand(int cmd, int boss, int sung2, int tien2)
    {
        // Wire layout: the sub-command byte, then for 1 (shot) the boss id as int, the weapon byte
        // and the payment byte, and for 2 (upgrade) the weapon index written as a byte through the
        // boss argument. Sub-commands 0 (info request) and 3 (skill) send only the byte. Send
        // errors are swallowed.
        try { Packet p = new Packet(CMD); DataOutputStream d = p.writer(); d.writeByte(cmd);
            if (cmd == 1) { d.writeInt(boss); d.writeByte(sung2); d.writeByte(tien2); }
            else if (cmd == 2) d.writeByte(boss); //nang cap: gui loai sung
            Connection.instance().send(p); } catch (Throwable e) { }
    }

    /** Xu ly goi tin dau truong. */
    public static boolean tin(Packet p)
    {
        // Returns false for foreign packets so the caller keeps dispatching. Once the command
        // matches it always returns true, even when parsing throws partway.
        if (p == null || p.command != CMD) return false;
        
        try
        {
            DataInputStream d = p.reader(); byte sub = d.readByte();
            // Sub-commands 40 and above belong to TuDong, which reads the rest of the same stream.
            if (sub >= 40) { TuDong.tin(sub, d); return true; }
            if (sub == 0) //-----thong tin dau truong-----
            {
                // Weapon records in the full info packet: name, cooldown, level, two prices,
                // damage, two upgrade costs and an upgrade percentage. At most four are read.
                int nS = d.readByte();
                for (int i = 0; i < nS && i < 4; i++)
                {
                    tenSung[i] = d.readUTF(); cdS[i] = d.readShort(); capS[i] = d.readByte();
                    giaXu[i] = d.readInt(); giaL[i] = d.readInt(); dameS[i] = d.readInt();
                    nangL[i] = d.readInt(); nangD[i] = d.readInt(); nangTL[i] = d.readByte();
                }
                int nCap = d.readByte();
                // Every tier name is read to keep the stream aligned, but only those fitting in
                // tenCap are kept.
                for (int i = 0; i < nCap; i++) { String t = d.readUTF(); if (i < tenCap.length) tenCap[i] = t; }
                // The second short after the range is read and discarded.
                tamBan = d.readShort(); d.readShort();
                chieuCd = d.readInt(); chieuLan = d.readShort();
                // Exactly four skill names follow, one per weapon slot.
                for (int i = 0; i < 4; i++) tenChieu[i] = d.readUTF();
                xu = d.readLong(); luong = d.readLong(); ngoc = d.readInt(); dns = d.readInt();
                // All nb boss records are read, but only the first six are stored. Bosses that
                // arrive with zero health are marked dead at once. bAnh is cleared so veThay
                // captures a fresh image.
                int nb = d.readByte(); nB = Math.min(6, nb);
                for (int i = 0; i < nb; i++)
                {
                    int id = d.readInt(); byte loai = d.readByte(); int hp = d.readInt(); int maxHp = d.readInt(); String tn = d.readUTF();
                    if (i < 6) 
                    {
                        bId[i] = id; bLoai[i] = loai; bHp[i] = hp; bHien[i] = hp; bMax[i] = Math.max(1, maxHp);
                        bTen[i] = tn; bChet[i] = (hp <= 0 ? now() : 0); bAnh[i] = null;
                    }
                }
                // Stops the 2.5 s re-requests and enables targeting and touches.
                coTT = true;
            }
            else if (sub == 1) //----ket qua mot phat ban-----
            {
                // Shot result layout: attacker id, boss id, weapon, a flags-and-level byte,
                // damage, crit flag, new health and max health. Bit 0x40 of the flags byte means
                // only health changed; the low six bits carry the weapon level.
                int att = d.readInt(), boss = d.readInt(); byte sung2 = d.readByte(), oc = d.readByte();
                int dmg = d.readInt(); boolean crit = d.readByte() != 0; int hp = d.readInt(); int maxHp = d.readInt();
                if ((oc & 0x40) != 0) { int vp = viTri(boss); if (vp >= 0) { bHp[vp] = hp; bMax[vp] = Math.max(1, maxHp); } } //chi cap nhat mau
                else trungTin(att, boss, sung2, oc & 0x3F, dmg, crit, hp, maxHp);
            }
            else if (sub == 2) bossChet(d.readInt(), d.readInt(), d.readUTF()); //boss chet
            else if (sub == 3) //boss moi xuat hien
            {
                int id = d.readInt(); byte loai = d.readByte(); int hp = d.readInt(); int maxHp = d.readInt(); String ten = d.readUTF();
                // Reuses the slot of a known id, or appends while fewer than six are used. A
                // seventh boss is ignored entirely.
                int vp = viTri(id); if (vp < 0 && nB < 6) vp = nB++;
                if (vp >= 0)
                {
                    bId[vp] = id; bLoai[vp] = loai; bHp[vp] = hp; bHien[vp] = hp; bMax[vp] = Math.max(1, maxHp); bTen[vp] = ten; bChet[vp] = 0; bAnh[vp] = null;
                    // Plays the appearance effect only when the boss actor is already known
                    // locally; the banner is shown either way.
                    Actor b = Registry.findActor(id); if (b != null) hienBoss(b.x * Display2.scale, b.y * Display2.scale);
                    banner("BOSS XU\u1ea4T HI\u1ec6N", ten, 16765498);
                }
            }
            else if (sub == 4) //thuong
            {
                // Reward layout: two longs, two ints that are skipped, then a message. Celebration
                // particles appear only when at least one long is positive.
                long xu2 = d.readLong(), luong2 = d.readLong(); d.readInt(); d.readInt(); String tin = d.readUTF();
                tinNho(tin, 16770140);
                if (xu2 > 0 || luong2 > 0) { Actor me = GameMidlet.player; for (int i = 0; i < 10; i++) hat(me.x * Display2.scale, me.y * Display2.scale - 20, rnd(-40, 41), rnd(-70, -30), 900, 2, rnd(1, 3), 0); }
            }
            else if (sub == 5) { byte loi = d.readByte(); tinNho(d.readUTF(), loi == 1 ? 16739179 : 16777215); if (loi == 1) { tuDanh = false; ghiTuyChon(); } } //tin loi -> tat tu danh
            else if (sub == 6) { xu = d.readLong(); luong = d.readLong(); ngoc = d.readInt(); dns = d.readInt(); dongBoTien(); }
            else if (sub == 8) //co nguoi tung chieu
            {
                // A skill cast by any player. The animation starts here, also for the local
                // player, whose dungChieu only sent the request.
                int att = d.readInt(), boss = d.readInt(); byte g = d.readByte(), lv = d.readByte(); int dmg = d.readInt(); boolean crit = d.readByte() != 0;
                batChieu(att, boss, g, lv, dmg, crit);
            }
            else if (sub == 7) //ket qua nang cap
            {
                // Upgrade result: weapon, resulting level, success percentage, outcome byte and
                // message. The level is stored even when the upgrade failed, and an outcome other
                // than 1 or 0 shows only the message.
                byte sungId = d.readByte(), lv = d.readByte(), tile = d.readByte(), ok = d.readByte(); String tin = d.readUTF();
                if (sungId >= 0 && sungId < 4) capS[sungId] = lv;
                Actor me = GameMidlet.player;
                if (ok == 1)
                {
                    // The tier name index is clamped into 0..9, so any level the server sends
                    // still picks a valid name.
                    banner("N\u00c2NG C\u1ea4P TH\u00c0NH C\u00d4NG", tenSung[sungId] + " Lv" + lv + " - " + tenCap[Math.max(0, Math.min(9, lv - 1))], 16765498);
                    for (int i = 0; i < 40; i++) hat(me.x * Display2.scale, me.y * Display2.scale - 18, rnd(-90, 91), rnd(-120, -20), 1200, i % 2 == 0 ? 2 : SANG_SUNG[sungId], rnd(1, 4), 0);
                    song(me.x * Display2.scale, me.y * Display2.scale, 70, 2, 600); rung(5, 300);
                }
                else if (ok == 0) { banner("TH\u1ea4T B\u1ea0I", "T\u1ec9 l\u1ec7 " + tile + "% - gi\u1eef Lv" + lv, 16739179); for (int i = 0; i < 14; i++) hat(me.x * Display2.scale, me.y * Display2.scale - 18, rnd(-30, 31), rnd(-50, -10), 900, 4, rnd(1, 3), 0); }
                else tinNho(tin, 16777215);
            }
            else if (sub == 10) TpMo.nhan(d);
            else if (sub == 9) HdUi.chuDe = d.readByte();
            // Unknown sub-commands fall through here and still count as handled.
            return true;
        }
        catch (Throwable e) { return true; }
    }
    /**
     * Copies the long balances into the actor's int money slots 0 and 2, clamped to
     * 0..Integer.MAX_VALUE, and marks the status bar for redraw. Nothing happens when the array
     * has fewer than three entries.
     */
    static void dongBoTien()
    {
        Actor me = GameMidlet.player;
        if (me != null && me.money != null && me.money.length >= 3) { me.money[0] = (int) Math.max(0, Math.min(Integer.MAX_VALUE, xu)); me.money[2] = (int) Math.max(0, Math.min(Integer.MAX_VALUE, luong)); StatusBar.dirty = true; }
    }
    /**
     * Linear search over the used boss slots; returns -1 for an unknown id, which chop and dauBoss
     * accept.
     */
    static int viTri(int boss)
    { for (int i = 0; i < nB; i++) if (bId[i] == boss) return i; return -1; }

    //-----------------------------------------------------------------------------------
    //--cap nhat moi tick------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    public static void capNhat()
    {
        // Runs before the arena check, so it executes on every map.
        NhapChat.kiem();
        long nao = now();
        // Leaving the arena clears effects and closes the drawer once, then keeps trying to
        // restore the keyboard and updates lanCuoi so a later return is measured from now.
        if (bat() == false)
        {
            if (trong) { trong = false; mo = false; xoaHieuUng(); } //roi khoi dau truong
            hienBanPhim(); lanCuoi = nao; return;
        }
        // A pause over 1.5 s, such as a map change, resets the session so the entry steps below
        // run again.
        if (trong && nao - lanCuoi > 1500) trong = false; //lau khong cap nhat -> coi nhu vao lai
        lanCuoi = nao;
        if (trong == false)
        {
            // Entry sequence: hide the keyboard, load images once, clear all effects (which also
            // empties the boss list and target), then reset coTT and hoiLuc so the info request
            // below goes out in this same tick.
            trong = true; vaoLuc = nao; anBanPhim(); loadImages(); xoaHieuUng();
            coTT = false; hoiLuc = 0; vaoSan = sanMoi();
        }
        if (vaoSan) //dua nguoi choi vao giua san luc moi vao
        { 
            Actor me = GameMidlet.player; 
            // Only an idle player outside the band x ≥ 40 and 30 ≤ y ≤ 205 is moved, to a random
            // point in x 96..135 and y 112..141, and the move is also reported to MapState.
            if (me.moveState == 0 && (me.x < 40 || me.y < 30 || me.y > 205)) 
            { 
                int x = 96 + rnd(0, 40), y = 112 + rnd(0, 30); 
                me.setPosition(x, y); MapState.moveTo(x, y, me.dir, 0); 
            }
            if (nao - vaoLuc > 3000) vaoSan = false; 
        }
        // Asks again every 2.5 s until a sub-0 packet sets coTT.
        if (coTT == false && nao - hoiLuc > 2500) { hoiLuc = nao;
            sendCommand(0, 0, 0, 0); }
        //bo phan rung cu truoc khi rung moi
        Cam.dich(-dx0, -dy0);dy0 = 0; dx0 = 0;
        // On the wide layout the camera is pinned vertically every tick and framed horizontally by
        // khungNgang, before the new shake offset is added.
        if (sanMoi()) 
        { 
            // Compact mode uses 238 minus the screen height. Otherwise the soft-key strip and
            // panel are also subtracted, so a 320 px screen gets 232 - (320 - 26 - 86) = 24.
            Cam.datDoc(gon() ? DAY_GON - GameCore.height :DAY_SAN - (GameCore.height - SOFT - PANEL)); khungNgang(); 
        }
        // While shake is active, a fresh random offset within ±rungBien is added each tick; the
        // next tick subtracts it again.
        if (nao < rungDen) { dx0 = rnd(-rungBien, rungBien + 1); dy0 = rnd(-rungBien, rungBien + 1); Cam.dich(dx0, dy0); }
        for (int i = 0; i < nB; i++) //thanh mau chay muot: bHien giam dan ve bHp
        { 
            // Display health closes one sixth of the gap per tick, at least 1. From 1000 toward
            // 400 the first step is 100, giving 900, so the white trail shrinks smoothly.
            if (bHien[i] > bHp[i]) bHien[i] -= Math.max(1, (bHien[i] - bHp[i]) / 6); else bHien[i] = bHp[i]; 
        }
        // Health bars keep animating above, but targeting and auto actions stop without info, with
        // the upgrade panel open, or while a menu, dialog or popup is shown.
        if (coTT == false || bangNang || dangMoMenu()) return; //menu mo -> khong tu danh

        // The target is also refreshed in manual mode, because the HUD bar, camera framing and
        // ring highlight all use muc.
        Actor me = GameMidlet.player;
        //chon boss con song gan nhat
        if (muc < 0 || muc >= nB || bHp[muc] <= 0 || bChet[muc] != 0 || Registry.findActor(bId[muc]) == null) muc = ganNhat(me);

        // In manual mode the target is chosen but the player neither moves nor fires; cham handles
        // shots instead.
        if (tuDanh == false || muc < 0) return;

        Actor boss = Registry.findActor(bId[muc]); if (boss == null) return;

        // Distance uses squared map pixels and the integer square root can; large map separations
        // could overflow int before the root.
        int dx = boss.x - me.x, dy = boss.y - me.y;
        int d2b = can(dx * dx + dy * dy);

        //xa qua thi chay lai gan, gan qua thi lui ra
        if (d2b > tamBan * 55 / 100)
        { 
            // Move orders are issued at most every 900 ms so the pathing is not restarted every
            // tick.
            if (nao - diLuc > 900) 
            { 
                // The destination lies buoc pixels from the boss along the line toward the player.
                // With range 300, buoc is 99; a boss at x 200 with the player at x 0 gives 200 -
                // 200 * 99 / 200 = 101. The point is clamped into the play band and the map edges,
                // then scaled.
                diLuc = nao; int buoc = tamBan * 33 / 100; 
                int tx = boss.x - dx * buoc / Math.max(1, d2b); 
                int ty = Math.max(30, Math.min(205, boss.y - dy * buoc / Math.max(1, d2b))); 
                tx = Math.max(30, Math.min(Registry.cols * 24 - 30, tx)); 
                Registry.moveTarget.x = tx * Display2.scale; Registry.moveTarget.y = ty * Display2.scale;
                me.target = Registry.moveTarget; me.startMove(); 
            } 
        }
        else
        {
            // Closer than 46 px, the player steps 60 px horizontally away from the boss, sharing
            // the 900 ms move throttle.
            if (d2b < 46 && nao - diLuc > 900) { diLuc = nao;int lui = me.x - (dx >= 0 ? 60 : -60); Registry.moveTarget.x = Math.max(30, Math.min(Registry.cols * 24 - 30, lui)) * Display2.scale; Registry.moveTarget.y = me.y * Display2.scale;me.target = Registry.moveTarget; me.startMove(); }
            // The skill takes priority once its cooldown has passed and at least 200 ms have gone
            // since the last shot; otherwise a shot fires when the current weapon's cooldown has
            // passed.
            if (nao - chieuLuc >= chieuCd && nao - banLuc > 200) dungChieu(muc);
            else if (nao - banLuc >= cdS[sung]) ban(muc);
        }
    }
    static boolean dangMoMenu()
    { 
        return GameCore.menu != null || GameCore.dialog != null || GameCore.popup != null; 
    }
    /**
     * Picks the live, locally known boss with the smallest squared distance. Ties keep the lower
     * slot, and the result is -1 when none qualifies.
     */
    static int ganNhat(Actor me)
    {
        int best = -1, bd = Integer.MAX_VALUE;
        for (int i = 0; i < nB; i++)
        {
            if (bHp[i] <= 0 || bChet[i] != 0) continue;
            Actor b = Registry.findActor(bId[i]); if (b == null) continue;
            int dx = b.x - me.x, dy = b.y - me.y, d2 = dx * dx + dy * dy;
            if (d2 < bd) { bd = d2; best = i; }
        }
        return best; 
    }
    /**
     * Bitwise integer square root rounded down. For 10, b shrinks to 4, then the steps give c = 4
     * and c = 3, returning 3.
     */
    static int can(int s) //can bac hai nguyen
    { 
        if (s <= 0) return 0; int x = s, c = 0, b = 1 << 30; 
        while (b > s) b >>= 2; while (b != 0) { 
            if (x >= c + b) { x -= c + b; c = (c >> 1) + b; } 
            else c >>= 1; b >>= 2; } 
        return c; 
    }

    //---ban thuong---
    static void ban(int vt)
    {
        long nao = now(); Actor me = GameMidlet.player; Actor boss = Registry.findActor(bId[vt]); if (boss == null) return;
        // Price in the chosen payment mode; tien 0 means the first currency.
        int gia = (tien == 0 ? giaXu[sung] : giaL[sung]);
        // Coin mode requires xu to cover the price. The other mode blocks only when luong is not
        // positive and the price is positive. Blocking shows a message, turns auto mode off and
        // saves it.
        if (tien == 0 ? xu < gia : luong <= 0 && giaL[sung] > 0) { tinNho(tien == 0 ? "Kh\u00f4ng \u0111\u1ee7 xu \u0111\u1ec3 b\u1eafn!" : "Kh\u00f4ng \u0111\u1ee7 l\u01b0\u1ee3ng \u0111\u1ec3 b\u1eafn!", 16739179); tuDanh = false; ghiTuyChon(); return; }
        // banLuc is set when the request is sent, so the weapon cooldown counts from the request,
        // not from the server reply.
        banLuc = nao; sendCommand(1, bId[vt], sung, tien);
        // Only coin mode is debited locally; a later sub-6 packet replaces the balance with the
        // server's value.
        if (tien == 0) xu -= gia; //tru tam, server dong bo sau
        me.dir = (boss.x >= me.x) ? Direction.RIGHT : Direction.LEFT;
        // The visual volley starts immediately with the damage unknown; trungTin attaches the
        // number when the sub-1 result arrives.
        phongDan(me, boss, sung, capS[sung], true); //dan bay ngay, so sat thuong den sau
        giatG = sung; giatLuc = nao;
    }
    static void dungChieu(int vt)
    {
        // Re-checks the cooldown so auto and touch paths cannot send twice. chieuLuc is set
        // locally before any reply, and the skill animation itself waits for the server's sub-8
        // packet in batChieu.
        long nao = now(); if (nao - chieuLuc < chieuCd) return; chieuLuc = nao;
        Actor me = GameMidlet.player; Actor boss = Registry.findActor(bId[vt]);
        if (boss != null) me.dir = (boss.x >= me.x) ? Direction.RIGHT : Direction.LEFT;
        sendCommand(3, bId[vt], sung, tien);
        //hieu ung tu luc tung chieu
        for (int i = 0; i < 12; i++) hat(me.x * Display2.scale + rnd(-16, 17), me.y * Display2.scale - rnd(10, 30), rnd(-20, 21), rnd(-60, -20), 500, SANG_SUNG[sung], rnd(2, 4), 0);
        song(me.x * Display2.scale, me.y * Display2.scale, 34, SANG_SUNG[sung], 400);
    }
    static void batChieu(int att, int boss, int g, int lv, int dmg, boolean crit)
    {
        // Takes a free skill slot, or overwrites slot 0 when all NC are busy.
        int o = trong(cOn); if (o < 0) o = 0;
        Actor nguoi = Registry.findActor(att), me = GameMidlet.player;
        // Falls back to the player when the registry lookup does not return the caster and the
        // caster id equals the player's id.
        if (nguoi == null && me != null && att == me.id) nguoi = me;
        if (nguoi == null) return; Actor b = Registry.findActor(boss);
        if (b != null) nguoi.dir = (b.x >= nguoi.x) ? Direction.RIGHT : Direction.LEFT;
        cOn[o] = true; cXong[o] = false; cG[o] = g; cLv[o] = lv; cAi[o] = att; cBoss[o] = boss; cDmg[o] = dmg; cCrit[o] = crit; cBuoc[o] = 0; cT[o] = now();
        int huong = (nguoi.dir == Direction.RIGHT ? 1 : -1);
        // Start point uses the same muzzle formula as phongDan, so laser and dragon skills leave
        // from the gun tip.
        cX0[o] = nguoi.x * Display2.scale + huong * (6 + tMX - tAX); cY0[o] = (nguoi.y + nguoi.offsetY) * Display2.scale - 11 + (tMY - tAY);
        // A null title makes banner show only the subtitle. Shake grows with level, so level 9
        // gives amplitude 5.
        if (me != null && att == me.id) { banner(null, tenChieu[g], MAU[g]); bangAnh = "h_b_chieu" + g; rung(2 + lv / 3, 300); }
    }
    static void phongDan(Actor nguoi, Actor boss, int g, int lv, boolean ta)
    {
        int huong = (nguoi.dir == Direction.RIGHT ? 1 : -1);
        // Muzzle point: 6 + tMX - tAX px ahead in the facing direction, and 11 px above the scaled
        // feet shifted by tMY - tAY.
        int x1 = nguoi.x * Display2.scale + huong * (6 + tMX - tAX), y1 = (nguoi.y + nguoi.offsetY) * Display2.scale - 11 + (tMY - tAY); //dau nong
        // The aim point sits on the boss's near side, 16 px off centre with ±5 px jitter, and
        // 26..51 px above its feet, so shots land on the body.
        int x2 = boss.x * Display2.scale + (nguoi.x < boss.x ? -16 : 16) + rnd(-5, 6), y2 = boss.y * Display2.scale - 26 - rnd(0, 26);
        // Volley size by level: 1 below 4, 2 at 4..7, 3 from 8. Extra projectiles are offset by
        // (-14, +8) and (+14, -8) from the aim point.
        int n = lv >= 8 ? 3 : (lv >= 4 ? 2 : 1);
        if (g == 1 || g == 2) n = 1; //laser/set ban don
        loe(x1, y1, g, lv);
        for (int i = 0; i < n; i++)
        {
            // With the pool full the rest of the volley is dropped; the flash above was already
            // added.
            int o = trong(dOn); if (o < 0) return;
            dOn[o] = true; dX0[o] = x1; dY0[o] = y1; dX1[o] = x2 + (i == 0 ? 0 : (i == 1 ? -14 : 14)); dY1[o] = y2 + (i == 0 ? 0 : (i == 1 ? 8 : -8));
            // Each extra projectile starts 60 ms later; veTren0 skips drawing until dT is reached.
            dG[o] = g; dLv[o] = lv; dT[o] = now() + i * 60; //cac vien lech nhau
            int d2 = can((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            // Speeds in pixels per second. Duration is distance * 1000 / speed with a floor, so a
            // 210 px bubble shot takes 1000 ms while lightning takes 105 ms, raised to its 140 ms
            // minimum.
            int toc = (g == 0 ? 210 : (g == 1 ? 900 : (g == 2 ? 2000 : 260))); //toc do dan
            dDur[o] = Math.max(g == 2 ? 140 : 80, d2 * 1000 / toc);
            // Only the first projectile of the player's own volley can carry the damage number, so
            // a three-shot volley shows one value.
            dCuaToi[o] = ta && i == 0;
            dSo[o] = -1; dTrung[o] = 0; dBoss[o] = boss.id;
        }
    }
    /**
     * Returns the first free index of a pool or -1; callers either drop the effect or evict an old
     * slot.
     */
    static int trong(boolean[] a) { for (int i = 0; i < a.length; i++) if (!a[i]) return i; return -1; }

    static void trungTin(int nguoi, int boss, int g, int lv, int dmg, boolean crit, int hp, int maxHp)
    {
        int t = viTri(boss);
        // Health updates apply even when no projectile matches, so the bars stay current.
        if (t >= 0) { bHp[t] = hp; bMax[t] = Math.max(1, maxHp); }

        Actor me = GameMidlet.player;
        if (me != null && nguoi == me.id)
        {
            //gan so vao vien dan cu nhat cua minh chua co so
            int b = -1; long nhat = Long.MAX_VALUE;
            // Chooses the earliest-launched own projectile at this boss still waiting for a
            // number, so results pair with shots in firing order.
            for (int i = 0; i < ND; i++)
            {
                if (dOn[i] == false || dCuaToi[i] == false || dSo[i] >= 0 || dBoss[i] != boss || dT[i] >= nhat) continue;
                nhat = dT[i]; b = i;
            }
            // When no matching projectile is in flight, the number is shown at once above the boss
            // image top, or 50 px above its feet when the top is unknown.
            if (b >= 0) { dSo[b] = dmg; dCrit[b] = crit; }
            else { Actor bt = Registry.findActor(boss); if (bt != null) { int d = dauBoss(t);so(bt.x * Display2.scale + rnd(-14, 15), d > 0 ? d - 22 : bt.y * Display2.scale - 50, dmg, crit, true); } }
            return;
        }
        // Another player's shot: their weapon is remembered for drawing their gun, their volley is
        // replayed locally, and the damage goes to the first waiting non-own projectile at this
        // boss that starts from their muzzle x.
        Actor attk = Registry.findActor(nguoi), bossA = Registry.findActor(boss);
        sungNguoi.put(new Integer(nguoi), new Integer(g * 16 + lv));
        if (attk != null && bossA != null)
        {
            attk.dir = bossA.x >= attk.x ? Direction.RIGHT : Direction.LEFT;
            phongDan(attk, bossA, g, lv, false);
            for (int i = 0; i < ND; i++)
            {
                if (dOn[i] == false || dCuaToi[i] || dSo[i] >= 0 || dBoss[i] != boss) continue;
                if (dX0[i] != attk.x * Display2.scale + (attk.dir == Direction.RIGHT ? 1 : -1) * (6 + tMX - tAX)) continue;
                dSo[i] = dmg; dCrit[i] = crit; break;
            }
        }
        else
        {
            Actor b = bossA;
            // When the attacker or boss is not known locally, only critical hits from others show
            // a number, and only if the boss actor is found, which also triggers the hit flash.
            if (b != null) { if (crit) { int d = dauBoss(t);so(b.x * Display2.scale + rnd(-14, 15), d > 0 ? d - 28 : b.y * Display2.scale - 50, dmg, crit, false); } chop(t); }
        }
    }

    static void bossChet(int boss, int nguoiHa, String ten)
    {
        // Unknown ids are ignored; otherwise the slot is kept and only marked dead, so veThay
        // hides it and ganNhat skips it.
        int t = viTri(boss); if (t < 0) return;
        bHp[t] = 0; bChet[t] = now();
        Actor b = Registry.findActor(boss);
        if (b != null)
        {
            int x = b.x * Display2.scale, y = b.y * Display2.scale;
            // Death burst of 70 particles cycling through palette indices 2, 3 and 6, with a
            // random height argument passed to hat.
            for (int i = 0; i < 70; i++) hat(x + rnd(-20, 21), y - rnd(10, 60), rnd(-130, 131), rnd(-170, -20), rnd(700, 1500), i % 3 == 0 ? 2 : (i % 3 == 1 ? 3 : 6), rnd(1, 5), rnd(0, 20));
            no(x, y - 40, 3, 1); no(x - 22, y - 24, 2, 1); no(x + 24, y - 30, 3, 0); no(x + 6, y - 60, 2, 0);
            song(x, y, 110, 3, 700); song(x, y, 70, 2, 500); rung(7, 500);
        }
        Actor me = GameMidlet.player;
        // The subtitle differs when the local player landed the kill; an empty killer name gives
        // an empty subtitle.
        banner("H\u1ea0 G\u1ee4C " + TEN_HOA[bLoai[t] % TEN_HOA.length], me != null && nguoiHa == me.id ? "B\u1ea1n k\u1ebft li\u1ec5u! Nh\u1eadn th\u01b0\u1edfng l\u1edbn" : (ten.length() > 0 ? ten + " k\u1ebft li\u1ec5u" : ""), 16742948);
        // Clearing the target makes capNhat pick the nearest live boss on the next tick.
        if (muc == t) muc = -1;
    }
    static void hienBoss(int x, int y)
    {
        song(x, y, 90, 5, 800);
        for (int i = 0; i < 40; i++) hat(x + rnd(-30, 31), y - rnd(0, 10), rnd(-20, 21), rnd(-160, -60), rnd(600, 1200), 5, rnd(1, 4), 0);
        rung(4, 300);
    }
    /**
     * Spawns one particle. Position and height are stored ×16; vx and vy are applied per frame
     * after scaling by 16/20. The particle is silently dropped when all NH slots are in use.
     */
    static void hat(int x, int y, int vx, int vy, int song, int mau, int co, int z)
    {
        int i = trong(hOn); if (i < 0) return;
        hOn[i] = true; hX[i] = x << 4; hY[i] = y << 4; hVX[i] = vx; hVY[i] = vy; hSong[i] = song; hMau[i] = mau; hCo[i] = co; hZ[i] = z << 4; hVZ[i] = 0; hT[i] = now(); //toa do fixed-point x16
    }
    /**
     * Explosions are never dropped: when the pool is full, the one with the oldest start time is
     * reused.
     */
    static void no(int x, int y, int m, int c)
    { 
        int i = trong(xOn); 
        if (i < 0) //het cho -> de len vu no cu nhat
        { 
            long s = Long.MAX_VALUE; 
            for (int j = 0; j < NX; j++) 
            if (xT[j] < s) { s = xT[j]; i = j; } 
        } 
        
        xOn[i] = true; xX[i] = x; xY[i] = y; 
        xM[i] = Math.max(0, Math.min(3, m)); 
        xC[i] = c; xT[i] = now(); 
    }
    /**
     * Starts a ring with radius r, palette index mau and lifetime in ms; it is dropped when all NV
     * slots are busy.
     */
    static void song(int x, int y, int r, int mau, int song) //vong sang
    {
        int i = trong(vOn); if (i < 0) return; vOn[i] = true;
        vX[i] = x; vY[i] = y; vR[i] = r; vMau[i] = mau; vDur[i] = song; vT[i] = now();
    }
    /**
     * Adds a floating number. If it would overlap numbers started within 700 ms and within 34 px
     * horizontally, it is pushed upward, repeating up to six times because each push can create a
     * new overlap. Band heights are 21 px for crits and 10 px otherwise.
     */
    static void so(int x, int y, int tri, boolean crit, boolean toi)
    {
        long now=now();
        //day so len de khong chong len so cu dang bay gan do
        for(int it=0;it<6;it++)
        {
            int h=crit?21:10;
            int my0=y-h, my1=y+2, day=0;
            for(int j=0;j<NS;j++)
            {
                if(sOn[j]==false||now-sT[j]>700||Math.abs(sX[j]-x)>34) continue;
                // Current height of an existing number, using the same 30 px per 900 ms rise as
                // the drawing code.
                int vy=sY[j]-(int)(now-sT[j])*30/900;
                int hs=sCrit[j]?21:10;
                if(my0<vy+2&&vy-hs<my1) day=Math.max(day,my1-(vy-hs)+1);
            }
            if(day==0) break; y-=day;
        }
        // When all NS slots are taken, the oldest number is replaced.
        int i=trong(sOn); if(i<0) {long o=Long.MAX_VALUE; for(int j=0;j<NS;j++) if(sT[j]<o){o=sT[j];i=j;}}
        sOn[i]=true; sX[i]=x; sY[i]=y; sV[i]=tri; sCrit[i]=crit; sToi[i]=toi; sT[i]=now();
    }
    static void loe(int x, int y, int g, int lv)
    {
        // Muzzle flashes overwrite slot 0 when all NM slots are busy.
        int i = trong(mOn); if (i < 0) i = 0; mOn[i] = true; mX[i] = x; mY[i] = y; mG[i] = g; mLv[i] = lv; mT[i] = now();
    }
    /**
     * Overlapping shakes merge: an active shake keeps the larger amplitude and the later end,
     * while an expired one no longer counts toward the amplitude.
     */
    static void rung(int bien, int song)
    {
        rungBien = Math.max((now() < rungDen ? rungBien : 0), bien);rungDen = Math.max(rungDen, now() + song); 
    }
    /**
     * Ignores -1, so viTri results can be passed directly.
     */
    static void chop(int vt){ if(vt>=0) bChop[vt] = now();}
    /**
     * Shows the big banner for 2400 ms, choosing the banner image from the title's prefix. Callers
     * that set bangAnh afterwards override the choice. A null title is replaced with an empty
     * string so veHud0, which tests bang for null, still draws the subtitle.
     */
    static void banner(String ten, String tk, int mau)
    {
        bang = ten; bang2 = tk; bangMau = mau; bangLuc = now();
        bangAnh = (ten == null ? null : (ten.startsWith("BOSS XU") ? "h_b_xuat" : (ten.startsWith("H\u1ea0 G\u1ee4C") ? "h_b_ha" : (ten.startsWith("N\u00c2NG C\u1ea4P TH") ? "h_b_nangok" : (ten.startsWith("TH\u1ea4T") ? "h_b_nangxit" : null)))));
        if (ten == null) bang = ""; //van hien banner, chi co dong duoi
    }
    /**
     * Queues a short message with its time and colour as a long pair, keeping the newest four;
     * veHud0 trims further to two and expires each after 2200 ms.
     */
    static void tinNho(String s, int mau) { tinNho.addElement(s); tinLuc.addElement(new long[] { now(), mau }); while (tinNho.size() > 4) { tinNho.removeElementAt(0); tinLuc.removeElementAt(0); } }

    static void xoaHieuUng()
    {
        // Disables every pooled effect except muzzle flashes, which expire by themselves after 110
        // ms.
        for (int i = 0; i < ND; i++) dOn[i] = false; for (int i = 0; i < NH; i++) hOn[i] = false; for (int i = 0; i < NV; i++) vOn[i] = false;
        for (int i = 0; i < NS; i++) sOn[i] = false; for (int i = 0; i < NX; i++) xOn[i] = false; for (int i = 0; i < NC; i++) cOn[i] = false;
        // Also forgets all bosses and the target, so the boss list is rebuilt only by the next
        // sub-0 or sub-3 packet.
        bang = null; bangNang = false; nB = 0; muc = -1;
        Cam.dich(-dx0, -dy0); dy0 = 0; dx0 = 0; rungDen = 0; //tru phan rung dang cong vao camera
    }

    //-----------------------------------------------------------------------------------
    //--ve---------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    public static void veNen(Graphics g)
    {
        // The stroke style is switched only for this pass and restored in finally, even if drawing
        // throws.
        if (bat() == false) return; boolean ok = net(g, true);
        try { veNen0(g); } finally { if (ok) net(g, false); }
    }
    static void veNen0(Graphics g)
    {
        // tenMoi resets the name rectangles here, before actors draw their names in the same
        // frame.
        if (bat() == false) return; loadImages(); tenMoi(); long nao = now();
        int camX = Cam.x(), camY = Cam.y();
        
        // Background drawing needs the near layer; the far layer is optional.
        if (imGan != null && sanMoi()) //nen san moi, lop xa cuon cham hon camera
        {
            int w = GameCore.width, h = GameCore.height;
            if(imXa!=null)
            {
            	// The far layer's world x is camX - camX / 4, so on screen it moves at one quarter
            	// of the camera's speed: at camX 400 it sits at 300, which is 100 px left of the
            	// screen edge. Plain fills cover any area above it or to its right.
            	int ox=camX-camX/4;
            	int y0=-352;
            	if(y0>camY){ g.setColor(3021406); g.fillRect(camX,camY,w,y0-camY); }
            	g.drawImage(imXa,ox,y0,Graphics.LEFT|Graphics.TOP);
            	if(ox+imXa.getWidth()<camX+w){ g.setColor(7223928); g.fillRect(ox+imXa.getWidth(),y0,camX+w-ox-imXa.getWidth(),360); }
            }
            g.drawImage(imGan, 0, -216, Graphics.LEFT | Graphics.TOP);
            veLua(g, DUOC_SAU, nao);
        }
        //vong sang
        for (int i = 0; i < NV; i++)
        {
            // Rings expire by elapsed time and their slot is freed here, since veNen0 is their
            // only drawer.
            if (vOn[i] == false) continue; int t = (int) (nao - vT[i]); if (t >= vDur[i]) { vOn[i] = false; continue; }
            // The radius grows from 40% to 100% of vR over the lifetime; a 90 px ring halfway
            // through is 90 * 70 / 100 = 63. The ellipse is 2r wide and 0.8r tall.
            int r = vR[i] * (40 + t * 60 / vDur[i]) / 100;
            int mau = mauO(vMau[i]);
            g.setColor(mau); g.drawArc(vX[i] - r, vY[i] - r * 2 / 5, r * 2, r * 4 / 5, 0, 360);
            // For the first two thirds of the lifetime two inner outlines are added, one blended
            // halfway toward white with tron.
            if (t < vDur[i] * 2 / 3) { g.setColor(tron(mau, 16777215, 50)); g.drawArc(vX[i] - r + 2, vY[i] - r * 2 / 5 + 1, r * 2 - 4, r * 4 / 5 - 2, 0, 360); g.setColor(mau); g.drawArc(vX[i] - r + 4, vY[i] - r * 2 / 5 + 2, r * 2 - 8, r * 4 / 5 - 4, 0, 360); }
        }
        // Selection rings are drawn in the background pass so bosses paint over them; dead or
        // unknown bosses get none.
        for (int i = 0; i < nB; i++)
        {
            if (bChet[i] != 0) continue; Actor b = Registry.findActor(bId[i]); if (b == null) continue;
            veVong(g, b.x * Display2.scale, b.y * Display2.scale, nao, i == muc, bLoai[i]); //vong duoi chan boss
        }
    }
    static void veVong(Graphics g, int x, int y, long nao, boolean chon, int loai)
    {
        // Ring colour per boss type, taken modulo the table length.
        int[] bang = { 16765498, 12577023, 9240430, 16743129, 16757306, 10509567 };
        int m = bang[loai % bang.length];
        // The three 40-degree arcs start at a rotating angle, (time / 90) mod 360 degrees, and are
        // 120 degrees apart.
        int guay = (int) ((nao / 90) % 360), ban = 34, cao = 12;
        // imVong holds four 96 x 36 frames stacked vertically, advancing every 110 ms; without it
        // a plain ellipse is drawn.
        if (imVong != null) { int k = (int) ((nao / 110) % 4); g.drawRegion(imVong, 0, k * 36, 96, 36, Sprite.TRANS_NONE, x - 48, y - 18, Graphics.LEFT | Graphics.TOP); }
        else { g.setColor(m); g.drawArc(x - ban, y - cao, ban * 2, cao * 2, 0, 360); }
        g.setColor(m); for (int k = 0; k < 3; k++) g.drawArc(x - ban - 4, y - cao - 2, ban * 2 + 8, cao * 2 + 4, guay + k * 120, 40);
        // The target ring alternates its size by one pixel every 120 ms to pulse.
        if (chon) { g.setColor(16728128); int d = (int) ((nao / 120) % 2); g.drawArc(x - ban - 8 - d, y - cao - 4, ban * 2 + 16 + d * 2, cao * 2 + 8, 0, 360); }
    }
    static void veLua(Graphics g, int[][] cho, long nao)
    {
        for (int k = 0; k < cho.length; k++)
        {
            int x = cho[k][0], y = cho[k][1];
            
            // Six 12 x 18 flame frames at 80 ms each. Each torch is offset by three frames so
            // neighbours flicker out of step.
            if (imLua != null) { int kh = (int) (((nao / 80) + k * 3) % 6); g.drawRegion(imLua, kh * 12, 0, 12, 18, Sprite.TRANS_NONE, x - 6, y - 14, Graphics.LEFT | Graphics.TOP); }
            sang(g, 3, 2, x, y - 4);
            // Each torch has a one-in-six chance per drawn frame to emit a spark.
            if (rnd(0, 6) == 0) hat(x + rnd(-2, 3), y - 8, rnd(-6, 7), rnd(-40, -20), 500, 3, 1, 0);
        }
    }
    /**
     * Sets the horizontal camera so both the player and the targeted boss stay visible, with 30 px
     * and 44 px margins. Without a live target or player it leaves the camera alone.
     */
    static void khungNgang() //camera ngang giu ca minh va boss dang nham trong man hinh
    {
        Actor me = GameMidlet.player, boss = (muc >= 0 && muc < nB && bChet[muc] == 0 ? Registry.findActor(bId[muc]) : null);
        if (me == null || boss == null) return;
        int mang = GameCore.width;
        int mx = me.x * Display2.scale, bx = boss.x * Display2.scale;
        int moTrai = 30, moPhai = 44;
        int co;
        // When the gap fits, the camera centres on the midpoint and is then clamped so both stay
        // inside the margins. With width 240, player at 100 and boss at 200: 150 - 120 = 30,
        // inside the range 4..70, so 30.
        if (Math.abs(mx - bx) <= mang - moTrai - moPhai)
        {
            co = (mx + bx) / 2 - mang / 2; //canh giua, roi kep de ca hai con trong man
            int b = (bx > mx ? bx + moPhai : mx + moTrai) - mang; int tr = bx > mx ? mx - moTrai : bx - moPhai;
            if (co < b) co = b; if (co > tr) co = tr;
        }
        else co = bx > mx ? mx - moTrai : mx + moTrai - mang;
        // Final clamp to the map's pixel width minus the screen width, and to 0; a map narrower
        // than the screen ends at 0.
        int toiD = Registry.cols * Registry.tileSize * Display2.scale - mang; if (co > toiD) co = toiD; if (co < 0) co = 0;
        Cam.datNgang(co);
    }

    //----o ten da ve, tranh ve ten chong nhau----

    static final int[] tX0=new int[NT], tY0=new int[NT], tX1=new int[NT], tY1=new int[NT];
    /**
     * Output of computeNameBox as x0, y0, x1, y1, reused by every call to avoid allocation.
     */
    static final int[] oT = new int[4]; //o ten vua tinh
    /**
     * Boxes beyond NT are dropped silently, so later names are never checked against them.
     */
    static void addNameBox(int a,int b,int c,int d){if(nTen<NT){tX0[nTen]=a;tY0[nTen]=b;tX1[nTen]=c;tY1[nTen]=d;nTen++;}}
    /**
     * Strict overlap test; boxes that only touch do not collide.
     */
    static boolean overlapsNameBox(int a,int b,int c,int d){for(int i=0;i<nTen;i++) if(a<tX1[i]&&tX0[i]<c&&b<tY1[i]&&tY0[i]<d) return true; return false;}
    /**
     * Estimates the name plate of an actor: font width plus padding (24 if measuring fails), 9 px
     * per icon shown, and the height of one name line above the head.
     */
    static void computeNameBox(Actor nv,int x,int y)
    {
    	int w;
    	try{w=GameCore.smallFont.measure(nv.name)+4;}catch(Throwable e){w=24;} 
    	int ht=y-nv.height*Display2.scale+(nv.nameOffset+nv.headOffset)*Display2.scale;
    	int du=(nv.clanIcon!=-1?9:0)+(nv.vipIcon!=-1?9:0)+(nv.titleIcon!=-1?9:0); //cho cho cac bieu tuong
    	oT[0]=x-w/2-2; oT[1]=ht-1; oT[2]=x+w/2+du+2; oT[3]=ht+GameConstants.nameHeight+1;
    }
    /**
     * Reserves the player's name plate first, then each live boss's name and health-bar area
     * (using the same height formula as veThay), so other names drawn later avoid them.
     */
    static void tenMoi()
    {
    	nTen=0;
    	Actor me=GameMidlet.player;
    	if(me!=null){ computeNameBox(me,me.x*Display2.scale,(me.y+me.offsetY)*Display2.scale-GameConstants.nameHeight); addNameBox(oT[0],oT[1],oT[2],oT[3]); }
    	int L=10;
    	try{L=GameCore.smallFont.getHeight();}catch(Throwable e){}
    	for(int i=0;i<nB;i++)
    	{
    		Actor b=Registry.findActor(bId[i]); if(b==null||bChet[i]!=0) continue;
    		int x=b.x*Display2.scale, y=b.y*Display2.scale+6-152+bTop[i]-8; //ten + thanh mau boss
    		addNameBox(x-36,y-L-3,x+36,y+7); addNameBox(x-26,y+7,x+26,b.y*Display2.scale-4);
    	}
    }
    /**
     * Other actors' names are skipped when they overlap a reserved box; the player and the focused
     * actor always draw their names.
     */
    public static void veTen(Actor nv,Graphics g,int x,int y)
    {
    	if(bat()&&nv!=GameMidlet.player&&nv!=Registry.focusActor){ computeNameBox(nv,x,y); if(overlapsNameBox(oT[0],oT[1],oT[2],oT[3])) return; addNameBox(oT[0],oT[1],oT[2],oT[3]); nv.paintName(g,x,y); }
    	else nv.paintName(g,x,y);
    }
    /**
     * Replaces the normal painting of boss actors. It returns true when it drew or hid a boss. For
     * non-bosses it draws the hand-held gun and returns false so normal painting continues.
     */
    public static boolean veThay(Actor nv, Graphics g)
    {
        if (bat() == false || nv == null) return false;
        int v = viTri(nv.id); if (v < 0) { veSungTay(nv, g); return false; } //khong phai boss -> ve sung cam tay
        long nao = now(); int x = nv.x * Display2.scale, y = nv.y * Display2.scale;
        // Returning true without drawing hides dead bosses.
        if (bChet[v] != 0) return true; //boss chet thi an
        //lam moi anh phong to sau moi 110ms
        Image im = bAnh[v]; if (im == null || nao - bAnhLuc[v] > 110) 
        { 
            // A new capture is made at most every 110 ms. A failed capture keeps the previous
            // image and time, so the next frame tries again.
            Image moi = phongTo(nv); 
            if (moi != null) 
            { 
                bAnh[v] = moi; im = moi; 
                bAnhLuc[v] = nao; 
                bTop[v] = phongTop;
                // The outline must be rebuilt right after phongTo, because vien reads whichever
                // buffer that capture filled. It is red when the boss is the target.
                bVien[v] = vien(v == muc ? 16734780 : 16765498); //vien do neu dang nham
            } 
        }
        int ve=0;
        // A random horizontal offset of ±2 px for 140 ms after a hit.
        int lechX=0; if(nao-bChop[v]<140) lechX=rnd(-2,3); //rung khi trung dan
        if(Registry.shadow!=null){ g.drawImage(Registry.shadow,x-6,y,3); g.drawImage(Registry.shadow,x+6,y,3); }
        if (im != null)
        {
        	Image vr=bVien[v]; int sy=y+6-ve;
        	// Drawing the solid outline image at four one-pixel offsets behind the boss produces a
        	// one-pixel border. Anchor 33 is HCENTER plus BOTTOM.
        	if(vr!=null){ g.drawImage(vr,x+lechX-1,sy,33); g.drawImage(vr,x+lechX+1,sy,33); g.drawImage(vr,x+lechX,sy-1,33); g.drawImage(vr,x+lechX,sy+1,33); }
        	g.drawImage(im, x + lechX, sy, 33);
            if (nao - bChop[v] < 90) sang(g, 4, 5, x, y - 40);
            //---thanh mau---
            int thanh = y + 6 - 152 + bTop[v] - 8, ngang = 64;
            g.setColor(1708064); g.fillRect(x - ngang / 2 - 1, thanh - 1, ngang + 2, 6);
            // Both widths scale to 64 px: 250 of 1000 health gives 16 px. The white part shows
            // health just lost, until bHien catches up.
            int hien = bHien[v] * ngang / Math.max(1, bMax[v]), that = bHp[v] * ngang / Math.max(1, bMax[v]);
            g.setColor(16777215); g.fillRect(x - ngang / 2, thanh, hien, 4); //phan mau vua mat
            // The fill colour changes when remaining health drops to a third or less.
            g.setColor(that * 3 > ngang ? 15217212 : 16747038); g.fillRect(x - ngang / 2, thanh, that, 4);
            g.setColor(16751264); g.drawLine(x - ngang / 2, thanh, x - ngang / 2 + that - 1, thanh);
            GameCore.smallFont.drawString(g, bTen[v], x, thanh - GameCore.smallFont.getHeight() - 1, 2);
            if (nv.bubble != null)
            {
              // The chat bubble is positioned in map units by dividing the screen y by the zoom.
              nv.bubble.setPosition(nv.x, (thanh - GameCore.smallFont.getHeight() - 3) / Math.max(1, Display2.scale));
              nv.bubble.paint(g); }
            return true;
        }
        return false;
    }

    //-------------------------------------------------------------------------------
    //----- vien + phong to anh boss---------
    //-------------------------------------------------------------------------------
    static Image vien(int mau)
    {
        try
        {
            // Builds the outline mask from the latest capture: any pixel with non-zero alpha
            // becomes the solid colour and the rest stays transparent. The scratch array is
            // reallocated only when the buffer size changes.
            int[] out=hdMode?scaled3Buf:bOut; int n=out.length;
            if (bVienPx == null || bVienPx.length!=n) bVienPx = new int[n];
            int rgb = 0xFF000000 | mau;
            for (int i = 0; i < n; i++) bVienPx[i] = ((out[i] >>> 24) != 0 ? rgb : 0x00000000);
            if (hdMode) { Image im = anhHd(bVienPx, BW * 2 * 3, BH * 2 * 3); if (im != null) return im; }
            // In HD mode a failed HD image returns null instead of a 2x outline, since the mask
            // has HD dimensions.
            if(out!=bOut) return null;
            return Image.createRGBImage(bVienPx, BW * 2, BH * 2, true);
        } catch (Throwable e) { return null; }
    }

    /**
     * Probe result for HD boss images. Once it is 0, phongTo stops trying scale2x plus scale3x and
     * uses plain doubling.
     */
    static int hdSupport=-1; //-1 chua thu, 0 khong ho tro, 1 ho tro anh HD
    static boolean hdMode;   //anh boss hien tai la ban HD
    static int[] bSrc;    //anh goc 60x76 da loc nen
    static int[] scaled2Buf, scaled3Buf;
    /**
     * noToi limits the player's own hit explosions to one per 240 ms; noKhac limits
     * others' to one per 450 ms.
     */
    static long noToi,noKhac; //luc no gan nhat
    /**
     * HUD positions recorded while drawing; cham hit-tests against them, so touches match the last
     * drawn frame.
     */
    static int panelY, theX, buttonY; //toa do khung the sung
    static int chipX, chipY;
    static int powerBoxX, powerBoxY,powerBoxW,powerBoxH;
    /**
     * Heights of the soft-key strip and the card panel, used by both the HUD layout and the
     * camera's vertical position.
     */
    static final int SOFT = 26, PANEL = 86;
    static final int THE_W = 54, THE_H = 44;
    static final int CC_W = 58, CC_H = 46;
    static final int DAI_W = 252 - 4, DAI_H = PANEL + 8;
    static final int DAY_GON = 238;
    /**
     * Drawer state in compact mode. cham toggles it, and veGon closes it on its own once tuDongLuc
     * passes.
     */
    static boolean mo; //dai the sung dang mo (HUD thu gon)
    /**
     * Decides whether the 6x image may be used. It needs the capture Graphics from phongTo and
     * probes it with a special stroke-style value. The image is kept only when its reported width
     * times three equals scaleW; any other outcome sets hdSupport to 0 permanently.
     */
    static Image anhHd(int[] px, int scaleW, int scaleH)
    {
        if (hdSupport == 0 || bBufG == null) return null;
        try
        {
            int cu = bBufG.getStrokeStyle();
            bBufG.setStrokeStyle(18502);
            if (bBufG.getStrokeStyle() != cu) { bBufG.setStrokeStyle(Graphics.SOLID); hdSupport = 0; return null; }
        }
        catch (Throwable e) { hdSupport = 0; return null; }
        
        Image im = Image.createRGBImage(px, scaleW, scaleH, true);
        
        if (im.getWidth() * 3 != scaleW) { hdSupport = 0; return null; }
        
        hdSupport = 1; return im;
    }
    /**
     * EPX 2x scaling. Each pixel becomes four, and a corner takes a neighbour's colour when the
     * two neighbours touching that corner match while the opposite pair differ. Edge neighbours
     * fall back to the pixel itself, so borders do not wrap.
     */
    static void scale2x(int[] IN,int cw,int ch,int[] out) //EPX 2x
    {
        int ow=cw<<1;
        for(int y=0;y<ch;y++)
        {
            for(int x=0;x<cw;x++)
            {
                int p=IN[y*cw+x];
                int A=y>0?IN[(y-1)*cw+x]:p;        //tren
                int B=x<cw-1?IN[y*cw+x+1]:p;        //phai
                int C=x>0?IN[y*cw+x-1]:p;           //trai
                int D=y<ch-1?IN[(y+1)*cw+x]:p;      //duoi
                int o=(y<<1)*ow+(x<<1);
                out[o]     =(C==A&&C!=D&&A!=B)?A:p;
                out[o+1]   =(A==B&&A!=C&&B!=D)?B:p;
                out[o+ow]  =(D==C&&D!=B&&C!=A)?C:p;
                out[o+ow+1]=(B==D&&B!=A&&D!=C)?D:p;
            }
        }
    }
    
    /**
     * Scale3x. Each pixel becomes a 3 x 3 block from its eight clamped neighbours. When the
     * vertical pair or the horizontal pair match, the block is filled with the centre colour,
     * which keeps flat areas and straight edges unchanged.
     */
    static void scale3x(int[] IN,int cw,int ch,int[] out) //Scale3x
    {
        int ow=cw*3;
        for(int y=0;y<ch;y++)
        {
            int ym=y>0?y-1:y, yp=y<ch-1?y+1:y;
            for(int x=0;x<cw;x++)
            {
                int xm=x>0?x-1:x, xp=x<cw-1?x+1:x;
                //lan can 3x3 quanh P
                int A=IN[ym*cw+xm],B=IN[ym*cw+x],C=IN[ym*cw+xp];
                int D=IN[y*cw+xm], P=IN[y*cw+x], E=IN[y*cw+xp];
                int F=IN[yp*cw+xm],G=IN[yp*cw+x],H=IN[yp*cw+xp];
                int o=y*3*ow+x*3;
                if(B!=G&&D!=E)
                {
                    out[o]=(D==B?D:P);             out[o+1]=(D==B&&P!=C||B==E&&P!=A?B:P); out[o+2]=(B==E?E:P);   //hang tren
                    out[o+ow]=(D==B&&P!=F||D==G&&P!=A?D:P); out[o+ow+1]=P;               out[o+ow+2]=(B==E&&P!=H||G==E&&P!=C?E:P);//hang giua
                    out[o+2*ow]=(D==G?D:P);        out[o+2*ow+1]=(D==G&&P!=H||G==E&&P!=F?G:P); out[o+2*ow+2]=(G==E?E:P);//hang duoi
                }
                else { out[o]=P; out[o+1]=P; out[o+2]=P; out[o+ow]=P; out[o+ow+1]=P; out[o+ow+2]=P; out[o+2*ow]=P; out[o+2*ow+1]=P; out[o+2*ow+2]=P; }
            }
        }
    }

    //---chup 1 khung nhan vat vao buffer, loc nen, roi phong to---

    static Image phongTo(Actor nv)
    {
        try
        {
            // Buffers are allocated lazily on first capture and kept for the whole process.
            if (bBuf == null) { bBuf = Image.createImage(BW, BH); bBufG = bBuf.getGraphics(); bPx = new int[BW * BH]; bOut = new int[BW * BH * 4]; bSrc = new int[BW * BH]; }
            // The buffer is filled with a key colour that is treated as transparent below.
            bBufG.setClip(0, 0, BW, BH); bBufG.setColor(0xFF00FF); bBufG.fillRect(0, 0, BW, BH);
            // The bubble is detached so it is not baked into the image, then put back; it is drawn
            // separately above the health bar.
            Bubble h = nv.bubble; nv.bubble = null; //khong ve bong chat vao anh
            nv.paint(bBufG, 30, BH - 5, false);
            nv.bubble = h;
            bBuf.getRGB(bPx, 0, BW, 0, 0, BW, BH);
            int rong = BW * 2;
            int top=-1;
            for (int y = 0; y < BH; y++)
                for (int x = 0; x < BW; x++)
                {
                    // Alpha from getRGB is ignored. The exact key colour is transparent, and
                    // pixels very close to it (red and blue above 200 with green below 60) are
                    // also dropped to remove blended edges.
                    int rgb = bPx[y * BW + x] & 0xFFFFFF;
                    int m;
                    if (rgb == 0xFF00FF) m = 0;
                    else
                    {
                        int r = (rgb >> 16) & 0xFF, g =( rgb >> 8) & 0xFF, b = rgb & 0xFF;
                        boolean giu = (r <= 200 || b <= 200 || g >= 60); //bo diem gan mau nen
                        if (giu == false) m = 0;
                        else m = 0xFF000000 | rgb;
                    }
                    // Remembers the first row containing any kept pixel.
                    if(m!=0&&top<0) top=y; bSrc[y*BW+x]=m;
                }
            // Doubled to match the 2x output; an empty capture gives 0.
            phongTop=top<0?0:top*2;
            // Tries the 2x-then-3x HD path until it has failed once; its buffers are allocated
            // together on first use.
            if(hdSupport!=0) //thu ban HD: 2x roi 3x
            {
            	if(scaled2Buf==null){ scaled2Buf=new int[BW*2*BH*2]; scaled3Buf=new int[BW*2*3*BH*2*3]; }
            	scale2x(bSrc,BW,BH,scaled2Buf); scale3x(scaled2Buf,rong,BH*2,scaled3Buf);
            	Image im=anhHd(scaled3Buf,BW*2*3,BH*2*3);
            	if(im!=null){ hdMode=true; return im; }
            }
            hdMode=false;
            //---phong 2x thuong---
            for (int y = 0; y < BH; y++)
                for (int x = 0; x < BW; x++)
                {
                    int m = bSrc[y * BW + x];
                    int o = y * 2 * rong + x * 2;
                    // Plain nearest-neighbour doubling into bOut, which vien also reads when HD is
                    // off.
                    bOut[o] = m; bOut[o + 1] = m; bOut[o + rong] = m; bOut[o + rong + 1] = m;
                }
            return Image.createRGBImage(bOut, rong, BH * 2, true);
        }
        catch (Throwable t) { return null; }
    }

    /**
     * Screen y of the top of a boss image, or -1 when the slot is invalid or the actor unknown;
     * callers test for a positive value before using it.
     */
    static int dauBoss(int t) //y dinh anh boss
    { Actor b = (t < 0 || t >= nB ? null : Registry.findActor(bId[t])); if (b == null) return -1; return b.y * Display2.scale + 6 - 152 + bTop[t]; }

    /**
     * Draws the gun body behind an actor before its sprite. It skips very large ids, mounted
     * actors and bosses, and mirrors the frame when the actor faces left.
     */
    public static void sauNguoi(Actor nv,Graphics g)
    {
        if(bat()==false||nv==null||imThan==null||nv.id>2000000000||nv.mount!=0||viTri(nv.id)>=0) return;
        // The weapon picks the sheet row and the level picks the column; pairs outside 0..3 and
        // 1..10 draw nothing.
        int[] st=sungCua(nv); int hang=st[0],cot=st[1];
        if(hang>3||hang<0||cot<1||cot>10) return;
        int x=nv.x*Display2.scale, y=(nv.y+nv.offsetY)*Display2.scale;
        int huong=(nv.dir==Direction.RIGHT?1:0);
        int lui=(nv==GameMidlet.player&&now()-giatLuc<90?4:0); //lui khi vua ban
        int px=x+(huong!=0?6:-6), py=y-11;
        // Facing right, the frame is placed so its grip point lands at px. Facing left, the
        // mirrored grip sits at tCW - tAX, and the recoil shift is reversed.
        int dx=(huong!=0?px-tAX-lui:px-(tCW-tAX)+lui);
        g.drawRegion(imThan,(cot-1)*tCW,hang*tCH,tCW,tCH,huong!=0?Sprite.TRANS_NONE:Sprite.TRANS_MIRROR,dx,py-tAY,Graphics.LEFT|Graphics.TOP);
    }

    //---sung cua mot nguoi: {loai, cap}---
    static int[] sungCua(Actor nv)
    {
        // The player's gun comes from the saved choice. Others come from the last shot seen in
        // sungNguoi, or are derived from the id: id 37 gives weapon 37 % 4 = 1 and level 1 + 9 %
        // 10 = 10.
        if(nv==GameMidlet.player) return new int[]{sung,capS[sung]};
        Object daBiet=sungNguoi.get(new Integer(nv.id));
        if(daBiet!=null){ int v=(Integer)daBiet; return new int[]{v/16,v%16}; }
        int id=(nv.id<0?-nv.id:nv.id); return new int[]{id%4, 1+(id/4)%10}; //chua biet -> suy tu id
    }
    static void veSungTay(Actor nv,Graphics g)
    {
        // Actors more than 50 map px beyond either horizontal screen edge are skipped before any
        // drawing.
        if(bat()==false||nv==null||imTay==null||nv.id>2000000000||nv.mount!=0||(nv.x+50)*Display2.scale<Cam.x()||(nv.x-50)*Display2.scale>Cam.x()+GameCore.width) return; //ngoai man hinh thi bo
        int[] st=sungCua(nv); int hang=st[0],cot=st[1];
        if(hang>3||hang<0||cot<1||cot>10) return;
        int x=nv.x*Display2.scale, y=(nv.y+nv.offsetY)*Display2.scale;
        int huong=(nv.dir==Direction.RIGHT?1:0);
        int lui=0; //lui khi vua ban
        if(nv==GameMidlet.player&&now()-giatLuc<90) lui=4;
        int px=x+(huong!=0?6:-6), py=y-11;
        // The hand sheet is laid out as four animation bands, each holding four weapon rows of
        // tCH; the column is level - 1. The phase comes from the actor id so players animate out
        // of step.
        int sx=(cot-1)*tCW, sy=khungVay(nv.id&3)*tCH*4+hang*tCH;
        int dx=(huong!=0?px-tAX-lui:px-(tCW-tAX)+lui);
        g.drawRegion(imTay,sx,sy,tCW,tCH,huong!=0?Sprite.TRANS_NONE:Sprite.TRANS_MIRROR,dx,py-tAY,Graphics.LEFT|Graphics.TOP);
        // Level-10 guns emit sparks on about one third of frames.
        if(cot>=10&&rnd(0,3)==0) //Lv 10: toe lua
        hat(dx+rnd(tCW/6,tCW*5/6),py-tAY+rnd(tCH/5,tCH*4/5),rnd(-12,13),rnd(-70,-25),rnd(350,650),rnd(0,3)==0?2:(rnd(0,2)==0?3:6),rnd(1,4),0);
        if(cot>=10&&((now()/90+(nv.id&7))&1)==0) sang(g,6,2,dx+tCW/2,py-tAY+tCH/2);
        // From level 4 the muzzle glows during every third 140 ms step, with the phase taken from
        // the id.
        if(cot>=4&&(now()/140+(nv.id&7))%3==0){ int nong=(huong!=0?dx+tAX+6:dx+tCW-tAX-6); sang(g,SANG_SUNG[hang],0,nong,py-tAY+tCH/2); } //sang dau nong
        // From level 7 two rotating 90-degree arcs in the weapon's colour circle the actor's feet.
        if(cot>=7){ int mau=MAU[hang]; int guay=(int)((now()/60)%360); g.setColor(mau); g.drawArc(x-14,y-4,28,9,guay,90); g.drawArc(x-14,y-4,28,9,guay+180,90); } //vong xoay duoi chan
    }

    //-----------------------------------------------------------------------------------
    //--ve lop tren---------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    public static void veTren(Graphics g)
    {
        if (bat() == false) return; boolean ok = net(g, true);
        try { veTren0(g); } finally { if (ok) net(g, false); }
    }
    static void veTren0(Graphics g)
    {
        if (bat() == false) return;
        long nao = now();
        // The foreground layer and its torches are drawn over actors only on the wide layout.
        if (imTruoc != null && sanMoi()) { g.drawImage(imTruoc, 0, 150, Graphics.LEFT | Graphics.TOP);
            veLua(g, DUOC_TRUOC, nao); }
        for (int i = 0; i < NM; i++)
        {
            if (mOn[i] == false) continue; int t = (int) (nao - mT[i]); if (t > 110) { mOn[i] = false; continue; }
            // Flash size grows by one step per four levels and shrinks one step after 55 ms; the
            // coloured glow is one size larger than the white core.
            int size = 2 + mLv[i] / 4 - (t > 55 ? 1 : 0);
            sang(g, SANG_SUNG[mG[i]], size + 1, mX[i], mY[i]);
            sang(g, 4, size, mX[i], mY[i]);
        }
        //dan dang bay
        for (int i = 0; i < ND; i++)
        {
            // Projectiles with a future start are not drawn yet. On arrival, trungDich runs before
            // the slot is freed so it can still read the slot.
            if (dOn[i] == false) continue; int t = (int) (nao - dT[i]); if (t < 0) continue;
            if (t >= dDur[i]) { trungDich(i); dOn[i] = false; continue; }
            veDan(g, i, t, nao);
        }
        // Shows the accumulated hit total 600 ms after the first hit of the batch, then resets it
        // so the next hit starts a new batch.
        if (tongToi > 0 && nao - tongLuc > 600) //hien tong sat thuong thuong da cong don
        { 
            so(tongX + rnd(-14, 15), tongY - rnd(0, 6), tongToi, false, true); tongToi = 0;     
        }
        //chieu toan man hinh
        for (int i = 0; i < NC; i++) if (cOn[i]) veChieu(g, i, nao);
        for (int i = 0; i < NX; i++)
        {
            // Explosion frames advance every 55 ms, and the slot is freed after seven frames.
            if (xOn[i] == false) continue; int f = (int) ((nao - xT[i]) / 55); if (f >= 7) { xOn[i] = false; continue; }
            int co = xC[i] == 1 ? 64 : 40;
            Image im = getImage(xC[i] == 1 ? "no64" : "no40");
            if (im != null) g.drawRegion(im, f * co, xM[i] * co, co, co, Sprite.TRANS_NONE, xX[i] - co / 2, xY[i] - co / 2, Graphics.LEFT | Graphics.TOP);
        }
        //---hat---
        for (int i = 0; i < NH; i++)
        {
            if (hOn[i] == false) continue; int t = (int) (nao - hT[i]); if (t >= hSong[i]) { hOn[i] = false; continue; }
            // Per-frame integration: position moves by v * 16 / 20 in 1/16 px units, that is v /
            // 20 px per frame. Vertical velocity gains 9 as gravity, and horizontal velocity loses
            // 4% to drag.
            hX[i] += hVX[i] * 16 / 20; hY[i] += hVY[i] * 16 / 20; hVY[i] += 9; hVX[i] = hVX[i] * 96 / 100;
            int x = hX[i] >> 4, y = hY[i] >> 4, size = hCo[i];
            // Particles shrink one size step during the last third of their life.
            if (t > hSong[i] * 2 / 3 && size > 0) size--;
            // Sizes 0 and 1 draw as a coloured dot with a white centre; round dots are used only
            // after the stroke probe succeeded. Larger sizes use glow cells two steps smaller.
            if (size <= 1) { g.setColor(mauO(hMau[i])); if (coNet == 1) { g.fillArc(x - 1, y - 1, 3, 3, 0, 360); g.setColor(16777215); g.fillArc(x, y, 1, 1, 0, 360); } else { g.fillRect(x, y, 2, 2); g.setColor(16777215); g.fillRect(x, y, 1, 1); } }
            else sang(g, hMau[i], size - 2, x, y);
        }
        for (int i = 0; i < NS; i++)
        {
            // Numbers live 900 ms and rise 30 px over that time.
            if (sOn[i] == false) continue; int t = (int) (nao - sT[i]); if (t > 900) { sOn[i] = false; continue; }
            int y = sY[i] - t * 30 / 900;
            // A new number starts 10 px higher and settles over 120 ms: (120 - 0) / 12 = 10.
            int sc= t<120?(120-t)/12:0; //nay len luc moi hien
            veSo(g, sX[i], y-sc, sV[i], sCrit[i], sToi[i], t);
        }
    }
    static void veDan(Graphics g, int i, int t, long nao)
    {
        int g2 = dG[i], lv = dLv[i], x0 = dX0[i], y0 = dY0[i], x1 = dX1[i], y1 = dY1[i];
        // Progress runs from 0 to 1024; at 500 ms of a 1000 ms flight it is 512, the straight-line
        // midpoint.
        int p = t * 1024 / dDur[i]; //tien do 0..1024
        int x = x0 + ((x1 - x0) * p / 1024), y = y0 + ((y1 - y0) * p / 1024);
        int pt = lv / 3;
        if (g2 == 0) //bong bong bay vong cung
        {
            // The parabolic lift p * (1024 - p) >> 14 peaks at 16 px mid-flight; the fireball
            // branch shifts by 13 instead, peaking at 32 px.
            int y2 = y - ((p * (1024 - p)) >> 14);
            // Side-to-side sway of ±3 px from the triangle wave, phase-shifted per slot.
            int ngo = (tamGiac((int) ((nao / 20) + i * 7)) * 3 >> 10); //lac ngang
            int sz = Math.min(2, lv / 4);
            if (imBong != null)
            {
                int[] sw = { 14, 20, 28 }, sx = { 0, 14, 34 };
                g.drawRegion(imBong, sx[sz], 0, sw[sz], sw[sz], Sprite.TRANS_NONE, x + ngo - sw[sz] / 2, y2 - sw[sz] / 2, Graphics.LEFT | Graphics.TOP);
            }
            sang(g, 0, 2 + pt, x + ngo, y2);
            if ((t / 40) % 2 == 0) hat(x + ngo + rnd(-3, 4), y2 + rnd(-3, 4), rnd(-10, 11), rnd(-10, 11), 300, 0, 1, 0);
        }
        else if (g2 == 1) //laser
        { 
            // The beam tail trails 280 units of progress behind the head, so the laser appears as
            // a segment about a quarter of the path long.
            int gx = x0 + (x1 - x0) * Math.max(0, p - 280) / 1024, gy = y0 + (y1 - y0) * Math.max(0, p - 280) / 1024;
            int day = 1 + lv / 4;
            // Beam bands from the outer edge inward, with thickness growing by one pixel per four
            // levels.
            for (int j = -day - 1; j <= day + 1; j++)
            { 
                int a = Math.abs(j); g.setColor(a > day ? 9050734 : (a > day / 2 ? 16732120 : 16769271)); g.drawLine(gx, gy + j, x, y + j); 
            }
            sang(g, 1, 2 + pt, x, y); Image im = getImage("pl"); if (im != null) g.drawRegion(im, (int) ((nao / 60) & 3) * 16, 0, 16, 16, Sprite.TRANS_NONE, x - 8, y - 8, Graphics.LEFT | Graphics.TOP); else sang(g, 4, 1, x, y);
        }
        else if (g2 == 2) //sam set
        {
            // Lightning is drawn along the whole path every frame, from muzzle to target, with the
            // glow at the target.
            veSet(g, x0, y0, x1, y1, lv, nao + i); sang(g, 2, 3 + pt, x1, y1);
            Image im = getImage("pl"); if (im != null) g.drawRegion(im, (int) ((nao / 50) & 3) * 16, 16, 16, 16, Sprite.TRANS_NONE, x1 - 8, y1 - 8, Graphics.LEFT | Graphics.TOP);
        }
        else //cau lua
        {
            int y2 = y - ((p * (1024 - p)) >> 13); sang(g, 3, 3 + pt, x, y2);
            Image im = getImage("cau");
            if (im != null) g.drawRegion(im, (int) ((nao / 70) + i & 3) * 22, 0, 22, 22, Sprite.TRANS_NONE, x - 11, y2 - 11, Graphics.LEFT | Graphics.TOP);
            else sang(g, 2, 1 + pt, x, y2);
            // Two trail particles per frame, their horizontal velocity biased opposite to the
            // direction of travel.
            for (int j = 0; j < 2; j++) hat(x + rnd(-3, 4), y2 + rnd(-3, 4), rnd(-25, 26) - (x1 - x0) / 20, rnd(-30, 5), rnd(250, 450), j == 0 ? 3 : 6, rnd(2, 4), 0); //vet lua
        }
    }
    /**
     * Triangle wave with period 64 and amplitude 1024: input 8 gives 512, 16 gives 1024, 24 gives
     * 512, and 40 gives -512.
     */
    static int tamGiac(int pha) { int n=pha&63; int x = (n&15) * 1024 / 16; if ((n&16) != 0) x = 1024 - x;return (n&32) != 0 ? -x : x; } //song tam giac chu ky 64, bien do 1024
    static void veChieu(Graphics g, int i, long nao)
    {
        int t = (int) (nao - cT[i]);
        // Skills aim at the boss when it is known locally, otherwise at a fixed offset from the
        // caster's muzzle; by is 34 px above the aim point.
        Actor b = Registry.findActor(cBoss[i]); int cx = (b != null ? b.x * Display2.scale : cX0[i] + 80), cy = (b != null ? b.y * Display2.scale : cY0[i] + 17), by = cy - 34;
        int g2 = cG[i], lv = cLv[i], pt = lv / 3, m = SANG_SUNG[g2];
        // Duration per skill type. The final burst fires when it is reached, and the slot is freed
        // 120 ms later.
        int song = (g2 == 0 ? 1300 : (g2 == 1 ? 1250 : (g2 == 2 ? 1000 : 1100)));
        if (g2 == 0) //mua bong bong
        {
            // 8 + 2 * level bubbles start evenly over 900 ms. Each falls from 150 px above in 420
            // ms, with positions spread by fixed modular formulas so the pattern repeats.
            int n = 8 + lv * 2;
            for (int k = 0; k < n; k++)
            {
                int lt = t - k * 900 / n; if (lt < 0 || lt > 420) continue;
                int a = k * 37 % 61 - 30, b2 = k * 23 % 21 - 10;
                int x = cx + a, y = by - 150 + (150 + b2) * lt / 420;
                int sz = Math.min(2, ((k + lv) % 3));
                int[] sw = { 14, 20, 28 }, sx = { 0, 14, 34 };
                if (imBong != null) g.drawRegion(imBong, sx[sz], 0, sw[sz], sw[sz], Sprite.TRANS_NONE, x - sw[sz] / 2, y - sw[sz] / 2, Graphics.LEFT | Graphics.TOP);
                sang(g, 0, 2 + pt, x, y);
                // cBuoc makes each bubble burst only once. Bubbles are visited in index order, so
                // the counter only moves forward.
                if (lt > 380 && cBuoc[i] <= k) { cBuoc[i] = k + 1; for (int j = 0; j < 6; j++) hat(x, y, rnd(-70, 71), rnd(-80, 21), 380, j % 2 == 0 ? 0 : 4, rnd(1, 3), 0); song(x, cy, 20 + lv * 2, 0, 260); } //bong vo
            }
            // After 900 ms an expanding double ring marks the impact point.
            if (t > 900) { int r = 20 + (t - 900) * (30 + lv * 4) / 400; g.setColor(12580095); g.drawArc(cx - r, by - r, r * 2, r * 2, 0, 360); g.setColor(6281471); g.drawArc(cx - r + 2, by - r + 2, r * 2 - 4, r * 2 - 4, 0, 360); }
        }
        else if (g2 == 1) //phao laser
        {
            int ax = cX0[i], ay = cY0[i];
            // Charge phase for the first 380 ms: the glow grows and particles are drawn toward the
            // muzzle.
            if (t < 380) { sang(g, 1, 2 + t * (3 + pt) / 380, ax, ay); sang(g, 4, 1 + t * 2 / 380, ax, ay); if (rnd(0, 2) == 0) { int h = rnd(0, 64); hat(ax + (tamGiac(h) * 26 >> 10), ay + (tamGiac(h + 16) * 26 >> 10), -(tamGiac(h) * 60 >> 10), -(tamGiac(h + 16) * 60 >> 10), 250, 1, 2, 0); } } //tu nang luong
            else if (t < 1150) //ban tia
            {
                // Firing phase from 380 to 1150 ms. The beam width flickers by one pixel every 40
                // ms and grows with level.
                int rong = 4 + lv / 2 + (t / 40) % 2;
                for (int j = -rong - 2; j <= rong + 2; j++) { int a = Math.abs(j); g.setColor(a > rong ? 7999584 : (a > rong * 2 / 3 ? 16732120 : (a > rong / 3 ? 16754412 : 16777215))); g.drawLine(ax, ay + j, cx, by + j * 3 / 2); }
                for (int j = 0; j < 4; j++) { int h = rnd(0, 1024); sang(g, j % 2 == 0 ? 1 : 4, 1 + pt, ax + (cx - ax) * h / 1024, ay + (by - ay) * h / 1024 + rnd(-rong, rong + 1)); }
                sang(g, 1, 5, cx, by); sang(g, 4, 3, cx, by); sang(g, 1, 3 + pt, ax, ay);
                // Every other 60 ms step during the beam flashes the boss and sprays particles.
                if ((t / 60) % 2 == 0) { hat(cx, by, rnd(-120, 121), rnd(-140, 21), 400, rnd(0, 2) == 0 ? 1 : 4, rnd(2, 4), 0); chop(viTri(cBoss[i])); }
                if (cAi[i] == GameMidlet.player.id) rung(2 + pt, 80);
            }
        }
        else if (g2 == 2) //set giang tu tren troi
        {
            // 4 + level / 2 bolts start evenly over 700 ms, each visible for 160 ms, falling from
            // just above the top of the screen.
            int n = 4 + lv / 2;
            int ytd = Cam.y() - 10; //mep tren man hinh
            for (int k = 0; k < n; k++)
            {
                int lt = t - k * 700 / n; if (lt < 0 || lt > 160) continue;
                int a = (k * 29 % 51) - 25, b2 = by + 10;
                veSet(g, cx + a + (k * 13 % 31) - 15, ytd, cx + a, b2, lv + 4, nao / 30 + k);
                sang(g, 2, 5, cx + a, b2); sang(g, 4, 3, cx + a, b2);
                // The first frame of each bolt triggers its ring, particles, hit flash and shake
                // once, using cBuoc as the counter.
                if (cBuoc[i] <= k) { cBuoc[i] = k + 1; song(cx + a, cy, 34 + lv * 4, 2, 360); for (int j = 0; j < 10; j++) hat(cx + a, b2, rnd(-110, 111), rnd(-150, 11), 420, j % 3 == 0 ? 4 : 2, rnd(2, 4), 0); chop(viTri(cBoss[i])); rung(3 + pt, 120); }
            }
        }
        else //rong lua bay toi boss
        {
            int ax = cX0[i], ay = cY0[i];
            // The dragon's head reaches the target at 900 ms. Each of the 12 + level body segments
            // trails 26 progress units behind the previous one and follows a raised arc with a
            // wave.
            int p = Math.min(1024, t * 1024 / 900);
            for (int j = 12 + lv; j >= 0; j--) //j = 0 la dau rong
            {
                int pj = p - j * 26; if (pj < 0 || pj > 1024) continue;
                int x = ax + (cx - ax) * pj / 1024, y = ay + (by - ay) * pj / 1024 - ((pj * (1024 - pj)) >> 12) + (tamGiac(pj / 16 + j * 3) * (14 + pt * 3) >> 10);
                sang(g, j < 3 ? 2 : 3, (j == 0 ? 3 + pt : Math.max(0, 3 + pt - j / 3)), x, y);
                if (j == 0) sang(g, 4, 1 + pt, x, y);
                if (j % 4 == 0 && rnd(0, 3) == 0) hat(x, y, rnd(-30, 31), rnd(-40, 11), 450, j % 8 == 0 ? 6 : 3, rnd(2, 4), 0);
            }
        }
        // The final burst fires once per skill. The caster's own skills get more particles, three
        // explosions, an extra ring and the damage number.
        if (t >= song && cXong[i] == false) //no chinh khi chieu ket thuc
        {
            cXong[i] = true;
            boolean tui = (GameMidlet.player != null && cAi[i] == GameMidlet.player.id);
            int n = (tui ? 30 + lv * 6 : 12 + lv * 2);
            for (int j = 0; j < n; j++) hat(cx + rnd(-12, 13), by + rnd(-12, 13), rnd(-170, 171), rnd(-200, 41), rnd(500, 1000), j % 3 == 0 ? 4 : m, rnd(2, 5), 0);
            int hangNo = (g2 == 0 ? 0 : (g2 == 1 ? 1 : (g2 == 2 ? 2 : 3)));
            if (tui) { no(cx, by, hangNo, 1); no(cx - 18, by + 8, hangNo, 0); no(cx + 18, by - 6, hangNo, 0); }
            else no(cx, by, hangNo, (lv >= 7 ? 1 : 0));
            song(cx, cy, 70 + lv * 7, m, 650);
            if (tui) song(cx, cy, 40 + lv * 4, 4, 420);
            if (lv >= 10) song(cx, cy, 110, 2, 800);
            sang(g, m, (tui ? 5 : 3), cx, by);
            sang(g, 4, (tui ? 4 : 2), cx, by);
            // The skill's damage is shown only to the caster, always in the critical style.
            if (tui) so(cx, by - 26, cDmg[i], true, tui);
            if (tui) rung(5 + pt, 350);
            chop(viTri(cBoss[i]));
        }
        if (t > song + 120) cOn[i] = false;
    }
    static void veSet(Graphics g, int x0, int y0, int x1, int y1, int lv, long nao)
    {
        // Seeding with the argument / 40 keeps the same zig-zag for 40 units of that argument, so
        // bolts hold their shape briefly instead of changing every frame.
        Random r = new Random(nao / 40);
        int duot = 7, px = x0, py = y0, day = 1 + lv / 4;
        for (int i = 1; i <= duot; i++)
        {
            int x = x0 + (x1 - x0) * i / duot, y = y0 + (y1 - y0) * i / duot;
            // Inner joints are displaced by up to ±8 px horizontally and ±10 px vertically, since
            // the remainder keeps the sign of nextInt.
            if (i < duot) { x += r.nextInt() % 9; y += r.nextInt() % 11; } //gay khuc
            for (int j = -day; j <= day; j++) { g.setColor(j == 0 ? 16777215 : (Math.abs(j) == day ? 12098064 : 16770140)); g.drawLine(px, py + j, x, y + j); }
            if ((i & 1) == 0) sang(g, 2, 1, x, y);
            px = x; py = y;
        }
    }
    /**
     * Arrival of a projectile: spawns the impact particles, rings and occasional explosions,
     * flashes the boss, then shows or accumulates its attached damage.
     */
    static void trungDich(int i)
    {
        int g2 = dG[i], lv = dLv[i], x = dX1[i], y = dY1[i], m = SANG_SUNG[g2];
        boolean toi = dCuaToi[i];
        long nao = now();
        // Particle count: own shots 8 + 3 * level, others 3 + level, and lasers half of that plus
        // one. An own level-6 laser gives 26 / 2 + 1 = 14.
        int n = (toi ? 8 + lv * 3 : 3 + lv);
        if (g2 == 1) n = n / 2 + 1;
        for (int j = 0; j < n; j++)
            hat(x, y, rnd(-90, 91) * (10 + lv) / 12, rnd(-110, 31) * (10 + lv) / 12, rnd(250, 600), j % 3 == 0 ? 4 : m, rnd(1, 3 + lv / 3), 0);
        int y2 = y + 34, hangNo = (g2 == 0 ? 0 : (g2 == 1 ? 1 : (g2 == 2 ? 2 : 3)));
        if (toi)
        {
            // An own-shot explosion needs 240 ms since the last one, plus a fireball, level 4 or
            // more, a crit, or a one-in-three roll.
            if (nao - noToi >= 240 && (g2 == 3 || lv >= 4 || dCrit[i] || rnd(0, 3) == 0)) { noToi = nao;
                no(x + rnd(-4, 5), y + rnd(-4, 5), hangNo, (dCrit[i] || (lv >= 8 && rnd(0, 2) == 0) || (g2 == 3 && lv >= 5 && rnd(0, 3) == 0) ? 1 : 0)); }
        }
        else if (lv >= 6 && nao - noKhac >= 450 && rnd(0, 3) == 0) { noKhac = nao;
            no(x + rnd(-4, 5), y + rnd(-4, 5), hangNo, 0); }
        // Impact rings sit 34 px below the hit point, near the boss's feet; only a third of
        // others' hits get one.
        if (toi || rnd(0, 3) == 0) song(x, y2, 26 + lv * 5, m, 320 + lv * 20);
        if (toi && (g2 == 3 || lv >= 7)) song(x, y2, 16 + lv * 4, 4, 240);
        if (g2 == 3 && dCuaToi[i]) rung(2 + lv / 3, 120);
        int vt = viTri(dBoss[i]); chop(vt); int b2 = dauBoss(vt);
        // The number is anchored 31 px above the boss image top when known, otherwise 16 px above
        // the hit point.
        int xs = x, ys = y - 16;  if (b2 > 0) { Actor bt = Registry.findActor(dBoss[i]); xs = (bt != null ? bt.x * Display2.scale : x); ys = b2 - 31; }
        // Own non-critical damage joins the running total; own crits appear immediately with shake
        // and extra sparks, and others' damage appears immediately. Shots whose result has not
        // arrived (dSo still -1) show nothing.
        if (dSo[i] >= 0 && dCuaToi[i] && !dCrit[i]) { if (tongToi == 0) tongLuc = now(); tongToi += dSo[i]; tongX = xs; tongY = ys; }
        else if (dSo[i] >= 0) { so(xs + rnd(-16, 17), ys - (dCrit[i] ? 6 : 0), dSo[i], dCrit[i], dCuaToi[i]); if (dCrit[i] && dCuaToi[i]) { rung(4 + lv / 3, 200); for (int j = 0; j < 12; j++) hat(x, y, rnd(-150, 151), rnd(-150, 51), 450, 2, rnd(2, 4), 0); } } //chi mang hien ngay
    }
    /**
     * Draws a number with digit sprites, picking the sheet by crit or ownership. Glyphs are ss px
     * wide and spaced bu px apart, so the own three-digit value 123 uses 7 px glyphs 6 px apart
     * starting 9 px left of x. Crits add the mark at index 10. The font is used when the sheet is
     * missing.
     */
    static void veSo(Graphics g, int x, int y, int tri, boolean crit, boolean toi, int t)
    {
        String s = String.valueOf(tri); Image im = getImage(crit ? "h_crit" : (toi ? "h_dmg" : "h_dmgk"));
        if (im == null) { GameCore.smallFont.drawString(g, s, x, y, 2); return; }
        int ss = crit ? 10 : (toi ? 7 : 6), cao = im.getHeight();
        int bu = ss - (crit ? 2 : 1); //khoang cach chu so
        // Crit numbers start 4 px higher and drop back over 160 ms.
        int nhay = (crit && t < 160 ? (160 - t) / 40 : 0);
        int x0 = x - s.length() * bu / 2;
        for (int i = 0; i < s.length(); i++) { int ch = s.charAt(i) - '0'; if (ch >= 0 && ch <= 9) g.drawRegion(im, ch * ss, 0, ss, cao, Sprite.TRANS_NONE, x0 + i * bu, y - nhay, Graphics.LEFT | Graphics.TOP); }
        if (crit) { g.drawRegion(im, 10 * ss, 0, ss, cao, Sprite.TRANS_NONE, x0 + s.length() * bu, y - nhay, Graphics.LEFT | Graphics.TOP); if (t < 700) drawSprite(g, "h_chimang", x, y - 9 - nhay, Graphics.HCENTER | Graphics.TOP); }
    }
    /**
     * Palette shared by particles, rings and dots. Indices 0..3 match the weapon colours in MAU, 4
     * is white, and anything above 6 falls to the default.
     */
    static int mauO(int m)
    {
        switch (m)
        {
            case 0: return 6281471; case 1: return 16732120; case 2: return 16770140; case 3: return 16742948;
            case 4: return 16777215; case 5: return 11566335; case 6: return 16726843; default: return 7143322;
        }
    }
    /**
     * Blends each colour channel linearly by p percent: p 0 returns a and p 100 returns b.
     */
    static int tron(int a, int b, int p) { return (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * p / 100) << 16 | (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * p / 100) << 8 | ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * p / 100); }

    //-----------------------------------------------------------------------------------
    //---ve HUD---------------------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    static long moLuc = -100000; static long tuDongLuc; //luc mo/dong dai, luc tu dong dong
    /**
     * Button positions saved during drawing and read by cham.
     */
    static int ccX, ccY, daiX, daiY, chieuX, chieuY; //toa do nut tren HUD
    static final int DAY_SAN = 232;
    /**
     * Glyph order of the h_so sheet. chu draws each character at its index * 6, and characters not
     * in the list take space but draw nothing.
     */
    static final String KY = "0123456789./,+-kKtr\u1ef7%";
    public static void veHud(Graphics g)
    {
        if(bat()==false) return; boolean ok=net(g,true);
        try{veHud0(g);}finally{if(ok) net(g,false);}
    }
    static void veHud0(Graphics g)
    {
        if (bat() == false) return;
        long nao = now();
        int w = GameCore.width, h = GameCore.height;
        // The clip is reset to the full HUD area because earlier passes may have narrowed it.
        g.setClip(0, 0, w, GameCore.gameHeight);
        int cx = w / 2;
        boolean gon = gon();
        // Compact screens start the HUD at the top, and normal screens leave 40 px above it.
        int topY = (gon ? 5 : 40);
        int hx = cx - 116;
        //---thanh mau boss dang nham---
        if (muc >= 0 && muc < nB)
        {
            int i = muc;
            drawSprite(g, "h_boss", hx, topY, 20);
            drawSprite(g, "h_bten" + (bLoai[i] % 6), hx + 5, topY + 2, 20);
            int rong = 222, cao = 8, x0 = hx + 5, y0 = topY + 13;
            g.setColor(787986); g.fillRoundRect(x0, y0, rong, cao, 6, 6);
            // The white layer shows the lagging display health, and the red layers on top show
            // real health.
            g.setColor(16777215); g.fillRoundRect(x0, y0, Math.max(0, bHien[i] * rong / Math.max(1, bMax[i])), cao, 6, 6);
            int mau = Math.max(0, bHp[i] * rong / Math.max(1, bMax[i]));
            g.setColor(12720187); g.fillRoundRect(x0, y0, mau, cao, 6, 6);
            g.setColor(16739179); g.fillRoundRect(x0, y0, mau, cao / 2, 6, 6);
            // Both numbers use dot-separated thousands, for example 1.234.567 / 2.000.000.
            chu(g, so(bHp[i]) + " / " + so(bMax[i]), cx, y0 + 1, true);
        }
        else if (coTT)
        {
            drawSprite(g, "h_boss", hx, topY, 20);
            GameCore.smallFont.drawString(g, "Boss ti\u1ebfp theo s\u1eafp xu\u1ea5t hi\u1ec7n...", cx, topY + 7, 2);
        }
        //---chip tien + da----
        chipY = topY + 28;
        chipX = cx - 116;
        // Three currency chips 79 px apart, with large values shortened by gon(long).
        chip(g, chipX, chipY, "h_ixu", gon(xu));
        chip(g, chipX + 79, chipY, "h_iluong", gon(luong));
        chip(g, chipX + 79 * 2, chipY, "h_ida", String.valueOf(dns));
        //---khung the sung: man thu gon dung dai keo, man thuong dung panel day---
        if (gon) veGon(g, w, h, nao); else
        {
            panelY = h - (SOFT + PANEL);
            drawSprite(g, "h_nen", cx - 120, panelY, 20);
            if (w > 240) { g.setColor(996408); g.fillRect(0, panelY + 2, cx - 120, PANEL); g.fillRect(cx + 120, panelY + 2, w - cx - 120, PANEL); } //to hai ben panel
            // Flat fills replace the bottom strip when its sprite is missing, and also span the
            // full width on screens wider than 240 px.
            if (drawSprite(g, "h_day", cx - 120, panelY + PANEL, 20) == false || w > 240) { g.setColor(730665); g.fillRect(0, panelY + PANEL, w, 28); g.setColor(2846574); g.fillRect(0, panelY + PANEL, w, 1); }
            theX = cx - 114;
            veThe(g);
        }
        //---nut chieu---
        int cdX = w - 24, cdY = panelY - 26;
        // In compact mode the skill button sits inside HdUi's edge margins; the position is saved
        // for cham.
        if (gon) { HdUi.docLe(); cdX = w - HdUi.leP - 20; cdY = h - HdUi.leD - 64; }
        chieuX = cdX; chieuY = cdY;
        drawSprite(g, "h_chieu" + sung, cdX, cdY, Graphics.HCENTER | Graphics.VCENTER);
        
        // Remaining cooldown is clamped into 0..chieuCd. With 12000 ms and 4500 ms elapsed, 7500
        // remain: the dark sweep covers 225 degrees and the label shows (7500 + 999) / 1000 = 8
        // seconds.
        long conLai = chieuCd - (nao - chieuLuc);
        int cd = (conLai <= 0 ? 0 : (conLai > chieuCd ? chieuCd : (int) conLai));
        if (cd > 0)
        {
            g.setColor(1313312); g.fillArc(cdX - 15, cdY - 15, 30, 30, 90, cd * 360 / Math.max(1, chieuCd));
            chu(g, String.valueOf((cd + 999) / 1000), cdX, cdY - 4, true);
        }
        else if (nao / 250 % 2 == 0) { g.setColor(16773242); g.drawArc(cdX - 18, cdY - 18, 36, 36, 0, 360); }

        //banner
        if (bang!=null)
        {
            // Banners last 2400 ms and drop into place from 20 px higher during the first 200 ms.
            int t = (int) (nao - bangLuc);if (t > 2400) { bang = null; } else 
            {
            	int nhay = (t < 200 ? (200 - t) / 10 : 0);
            	int yb = (gon ? h / 2 - 4 : 150) - nhay;
            	drawSprite(g, "h_bang", cx - 120, yb - 14, 20);
            	if (bangAnh != null && getImage(bangAnh) != null) drawSprite(g, bangAnh, cx - 120, yb - 12, 20);
            	else if (bang.length() > 0) GameCore.fontTitle.drawString(g, bang, cx, yb - 10, 2);
            	if (bang2 != null && bang2.length() > 0) GameCore.smallFont.drawString(g, bang2, cx, yb + 6, 2);
            }
        }
        //tin nho
        int ty = chipY + 16 + 15;
        // Only the two newest messages are kept, regardless of the four that tinNho allows.
        while (tinNho.size() > 2) { tinNho.removeElementAt(0); tinLuc.removeElementAt(0); } //chi giu 2 tin moi nhat
        for (int i = tinNho.size() - 1; i >= 0; i--)
        {
            // Messages expire after 2200 ms; iterating backwards keeps the indices valid while
            // removing.
            if ((int) (nao - ((long[]) tinLuc.elementAt(i))[0]) > 2200) { tinNho.removeElementAt(i); tinLuc.removeElementAt(i); continue; }
            String s = (String) tinNho.elementAt(i);
            int rong = GameCore.smallFont.measure(s) + 12;
            g.setColor(1575976); g.fillRoundRect(cx - rong / 2, ty - 2, rong, 14, 8, 8);
            GameCore.smallFont.drawString(g, s, cx, ty, 2);
            // The newest message is drawn lowest and older ones stack upward 15 px each.
            ty -= 15;
        }
        if (bangNang) veBangNang(g, w, h);
    }
    /**
     * Draws the four weapon cards 58 px apart and the three-button row below them. Sheet column is
     * level - 1 (52 px), row is animation frame * 124 + weapon * 31.
     */
    static void veThe(Graphics g)
    {
        int theY = panelY + 5;
        for (int i = 0; i < 4; i++)
        {
            int x = theX + i * 58;
            boolean chon = (i == sung);
            if (chon) drawSprite(g, "h_the_chon" + i, x - 3, theY - 3, 20); else drawSprite(g, "h_the", x, theY, 20);
            int cap = capS[i];
            if (imSung != null) g.drawRegion(imSung, (cap - 1) * 52, khungVay(i) * 124 + i * 31, 52, 31, Sprite.TRANS_NONE, x + 1, theY, Graphics.LEFT | Graphics.TOP);
            drawSprite(g, "h_lv" + cap, x + THE_W - 2, theY + 1, 24);
            drawSprite(g, "h_ten" + i + (chon ? 1 : 0), x, theY + 28, 20);
            // Each star is worth two levels: level 5 gives full, full, half, then empty stars.
            for (int s = 0; s < 5; s++) //5 sao, moi sao 2 cap
            {
                int lv = cap - s * 2;
                drawSprite(g, (lv >= 2 ? "h_sao1" : (lv == 1 ? "h_saonua" : (chon ? "h_sao0b" : "h_sao0a"))), x + 9 + s * 7, theY + 36, 20);
            }
        }
        // Button row: auto at theX, payment at +96 and upgrade at +150; cham splits it at +92 and
        // +146.
        buttonY = panelY + 54;
        drawSprite(g, (tuDanh ? "h_tudanh1" : "h_tudanh0"), theX, buttonY, 20);
        drawSprite(g, (tien == 0 ? "h_tien0" : "h_tien1"), theX + 96, buttonY, 20);
        int cap = capS[sung];
        if (cap >= 10) drawSprite(g, "h_nangtoi", theX + 150, buttonY, 20); else
        {
            drawSprite(g, "h_nang", theX + 150, buttonY, 20);
            drawSprite(g, "h_nanglv" + (cap + 1), theX + 150, buttonY + 2, 20);
            //gia nang cap: luong + da
            String luongNang = String.valueOf(nangL[sung]), da = String.valueOf(nangD[sung]);
            // Centres the cost line by estimating 5 px per digit plus two 15 px icons.
            int rong = (luongNang.length() + da.length()) * 5 + 15 + 15;
            int x0 = theX + 191 - rong / 2;
            chu(g, luongNang, x0, buttonY + 15, false);
            int cx = x0 + (luongNang.length() * 5 + 1);
            drawSprite(g, "h_iluong", cx, buttonY + 14, 20);
            cx += 13;
            chu(g, da, cx, buttonY + 15, false);
            drawSprite(g, "h_ida", cx + (da.length() * 5 + 1), buttonY + 14, 20);
        }
    }
    /**
     * Compact HUD: a small card showing the current weapon toggles a drawer that slides out to its
     * right and holds the full card row.
     */
    static void veGon(Graphics g, int w, int h, long nao)
    {
        HdUi.docLe();
        ccX = HdUi.leT - 6; if (ccX < 6) ccX = 6;
        ccY = h - HdUi.leD - 34 - CC_H;
        // The drawer is centred on the small card, then kept above the bottom margin and no higher
        // than y 50.
        daiX = ccX + CC_W + 5; daiY = ccY + CC_H/2 - DAI_H/2; if (daiY + DAI_H > h - HdUi.leD - 3) daiY = h - HdUi.leD - 3 - DAI_H; if (daiY < 50) daiY = 50;
        // Closes the drawer once the delay set after choosing a weapon in cham has passed.
        if (mo && tuDongLuc > 0 && nao >= tuDongLuc) //tu dong dong dai sau khi chon sung
        {
            mo = false; moLuc = nao; tuDongLuc = 0;
        }
        drawSprite(g, (mo ? "h_cc1" : "h_cc0"), ccX, ccY, 20);
        int capCC = capS[sung];
        if (imSung != null) g.drawRegion(imSung, (capCC - 1) * 52, khungVay(sung) * 124 + sung * 31, 52, 31, Sprite.TRANS_NONE, ccX + 2, ccY + 3, Graphics.LEFT | Graphics.TOP);
        drawSprite(g, "h_lv" + capCC, ccX + CC_W - 5, ccY + 4, 24);
        // Small dot showing whether auto mode is on.
        g.setColor(tuDanh ? 3924096 : 8031379); g.fillArc(ccX + 6, ccY + 35, 6, 6, 0, 360); //den bao tu danh
        
        //hieu ung keo dai ra/vao trong 140ms
        int o = (int) (nao - moLuc);
        // Slide fraction 0..256 over 140 ms, reversed when closing; 70 ms into a slide gives 128
        // either way. The clip width and an 18 px shift follow it.
        int keo = (o < 140 && o >= 0 ? o * 256 / 140 : 256);
        if (mo == false) keo = 256 - keo;
        if (keo <= 0) return;
        int tr = (256 - keo) * 18 / 256;
        g.setClip(daiX, daiY - 2, DAI_W * keo / 256, DAI_H + 4);
        drawSprite(g, "h_dai", daiX - tr, daiY, 20);
        // Updates panelY and theX to where the cards actually appear, so cham's tests match the
        // drawer.
        panelY = daiY + 2; theX = daiX - tr + 10 - 1;
        veThe(g);
        g.setClip(0, 0, w, GameCore.gameHeight);
    }
    //ve chu so bang anh h_so, khong co anh thi dung font
    static void chu(Graphics g, String s, int x, int y, boolean center)
    {
        // Draws text with 6 x 8 glyphs advancing 5 px and spaces advancing 3 px; the font is used
        // when the sheet is missing.
        Image im=getImage("h_so");
        if(im==null) { GameCore.smallFont.drawString(g,s,x,y,center?2:0); return; }
        int ow=5;
        int total=0; int len=s.length();
        for(int i=0;i<len;i++) total+=(s.charAt(i)==' '?3:ow);
        int cx=center?x-total/2:x;
        for(int i=0;i<len;i++)
        {
            char c=s.charAt(i);
            if(c==' '){cx+=3;continue;}
            int idx=KY.indexOf(c);
            if(idx>=0) g.drawRegion(im,idx*6,0,6,8,Sprite.TRANS_NONE,cx,y,Graphics.LEFT|Graphics.TOP);
            cx+=ow;
        }
    }
    /**
     * A currency chip: background, icon at (4, 2) and text at (16, 3).
     */
    static void chip(Graphics g, int x, int y, String hinhBieu, String text)
    {
        drawSprite(g,"h_chip",x,y,20);
        drawSprite(g,hinhBieu,x+4,y+2,20);
        chu(g,text,x+16,y+3,false);
    }
    /**
     * Upgrade panel, 228 x 206, centred horizontally. Its box is saved for cham's button and
     * outside-touch tests.
     */
    static void veBangNang(Graphics g, int w, int h)
    {
        powerBoxW=228; powerBoxH=206;
        powerBoxX=(w-powerBoxW)/2; powerBoxY=gon()?Math.max(2,(h-powerBoxH)/2):Math.max(50,(h-SOFT-PANEL-powerBoxH)/2+30);
        drawSprite(g,"h_khung",powerBoxX,powerBoxY,20);
        int cap=capS[sung];
        GameCore.smallFont.drawString(g,tenSung[sung]+"  Lv"+cap,w/2,powerBoxY+7,2);
        GameCore.smallFont.drawString(g,tenCap[Math.max(0,Math.min(9,cap-1))]+" - "+tenChieu[sung],w/2,powerBoxY+20,2);
        // The large weapon picture cycles its four frames through lon.
        Image anhLon=lon(sung,cap,khungVay(0));
        if(anhLon!=null) g.drawImage(anhLon,w/2,powerBoxY+84,Graphics.HCENTER|Graphics.VCENTER);
        int yInfo=powerBoxY+140;
        if(cap>=10) GameCore.smallFont.drawString(g,"S\u00fang \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a!",w/2,yInfo+6,2);
        else
        {
            GameCore.smallFont.drawString(g,"L\u00ean Lv"+(cap+1)+" "+tenCap[cap]+": "+nangL[sung]+" l\u01b0\u1ee3ng + "+nangD[sung]+" \u0111\u00e1",w/2,yInfo,2);
            GameCore.smallFont.drawString(g,"T\u1ec9 l\u1ec7 th\u00e0nh c\u00f4ng "+nangTL[sung]+"% - c\u00f3 "+dns+" \u0111\u00e1",w/2,yInfo+14,2);
        }
        // At maximum level the left button becomes a close button, matching cham, which closes the
        // panel there instead of sending.
        drawSprite(g,cap>=10?"h_dong":"h_nangbtn",powerBoxX+10,powerBoxY+powerBoxH-32,20);
        drawSprite(g,"h_dong",powerBoxX+powerBoxW-110,powerBoxY+powerBoxH-32,20);
    }
    /**
     * Formats with a dot every three digits from the right: 1234567 becomes 1.234.567, and
     * negatives are prefixed with a minus.
     */
    static String so(long n) //so co dau cham ngan cach hang nghin
    {
    	if(n<0) return "-"+so(-n);
    	String s=String.valueOf(n);
    	StringBuffer sb=new StringBuffer();
    	int len=s.length();
    	for(int i=0;i<len;i++){sb.append(s.charAt(i));if((len-i-1)%3==0&&i<len-1)sb.append('.');}
    	return sb.toString();
    }
    /**
     * Shortens large amounts with one truncated decimal: 1,560,000 becomes 1,5 with the million
     * suffix, 25,300 becomes 25k, and values below 10,000 use dot grouping. Note that the boolean
     * gon() with no arguments is a separate overload.
     */
    static String gon(long n) //so rut gon: ty, tr, k
    {
        if (n >= 1000000000) return (n / 1000000000) + "," + (n / 100000000 % 10) + " t\u1ef7";
        if (n >= 1000000) return (n / 1000000) + "," + (n / 100000 % 10) + "tr";
        if (n >= 10000) return (n / 1000) + "k";
         return so(n);
    }
    static String soGon(int n)
    {
        if (n >= 1000000) return (n / 1000000) + "," + (n / 100000 % 10) + "tr";
        if (n >= 10000) return (n / 1000) + "k";
        return so(n);
        
    }
    static String phanLuong(int luong)
    {
        if (luong >= 1000) return (luong / 1000) + "," + (luong / 100 % 10) + "L";
        return "0," + (luong / 100) + ((luong % 100 / 10 > 0 ? String.valueOf(luong % 100 / 10) : "")) + "L";
        
    }
    //-----------------------------------------------------------------------------------
    //----------cham man hinh-------------------------------------------------------------
    //-----------------------------------------------------------------------------------
    public static boolean cham(int x, int y)
    {
        // Returns true when the touch was consumed by the arena UI, and false to let the map
        // handle it; nothing is consumed before info arrives or while a menu is open.
        if (bat() == false || coTT == false || dangMoMenu()) return false;
        int w = GameCore.width;
        if (bangNang) //bang nang cap dang mo: nuot moi cham
        {
        	// Both panel buttons lie in the strip 32..8 px above the panel bottom. The left 100 px
        	// sends an upgrade request, or closes at maximum level; the right 110 px closes. Any
        	// touch outside the box closes the panel, and every touch is consumed.
        	if (y >= powerBoxY + powerBoxH - 32 && y<powerBoxY + powerBoxH - 8)
        	{
        		if(x >= powerBoxX + 10 && x < powerBoxX + 110)
        		{
        			// The panel stays open after sending; the result arrives as sub 7.
        			if(capS[sung] <  10){ sendCommand(2, sung, 0, 0); }
        			else bangNang = false;
        		}
        		else if(x >= powerBoxX + powerBoxW - 110)
        			bangNang = false;
        	}
        	else if (x < powerBoxX || x > powerBoxX + powerBoxW
        		|| y < powerBoxY || y> powerBoxY + powerBoxH) bangNang = false;
        	return true;
        }
        boolean gon = gon();
        // The skill button is a circle of radius 20 (400 is 20 squared) at the position drawn in
        // the last frame.
        int chamX = (gon ? chieuX : w - 24), chamY = (gon ? chieuY : panelY - 26);
        if ((x - chamX) * (x - chamX) + (y - chamY) * (y - chamY) <= 400) //nut chieu ban kinh 20
        {
            // A touch on the button casts only when a target exists and the cooldown has passed,
            // but it is consumed either way.
            if (muc >= 0 && now() - chieuLuc >= chieuCd) dungChieu(muc);
            return true;
        }
        if (gon)
        {
        	// The small card has 4 px of slack on every side, and touching it cancels any pending
        	// auto-close.
        	if (x >= ccX - 4 && x < ccX + CC_W + 4 && y >= ccY - 4 && y < ccY + CC_H + 4)
        	{ mo = !mo; moLuc = now(); tuDongLuc = 0; return true; }
        	if (mo && (x < daiX || x >= daiX + DAI_W || y < daiY || y >= daiY + DAI_H)) { mo = false; moLuc = now(); tuDongLuc = 0; return true; } //cham ngoai dai -> dong
        }
        // Cards and buttons are touchable when the normal panel is shown or the compact drawer is
        // open.
        boolean man = (gon == false || mo); //the sung dang hien
        if (man && y >= panelY + 4 && y < panelY + 4 + THE_H)
        {
            // The card index is the 58 px column under the touch, so theX + 130 selects card 2.
            int i = (x < theX ? -1 : (x - theX) / 58);
            if (i >= 0 && i < 4)
            {
                // In compact mode, choosing a card closes the drawer 380 ms later.
                if (gon) tuDongLuc = now() + 380;
                if (i != sung)
                {
                    sung = i; banner(null, tenSung[i] + " Lv" + capS[i], MAU[i]); bangAnh = "h_b_doi"; bang = "";
                }
                // Saved even when the same card is touched again.
                ghiTuyChon();
            }
            return true;
        }
        // The button row is three fixed regions; in compact mode touches must also fall within the
        // drawer's 232 px width.
        if (man && y >= buttonY && y < buttonY + 26 && (gon == false || x >= theX && x < theX + 232)) 
        {
            if (gon) tuDongLuc = 0;
            if (x < theX + 92) //nut tu danh
            {
                tuDanh = !tuDanh; banner(null, (tuDanh ? "T\u1ef1 ch\u1ea1y t\u1edbi boss, t\u1ef1 b\u1eafn, t\u1ef1 d\u00f9ng chi\u00eau" : "Ch\u1ea1m boss \u0111\u1ec3 b\u1eafn, ch\u1ea1m n\u00fat tr\u00f2n \u0111\u1ec3 tung chi\u00eau"), 16777215); bangAnh = (tuDanh ? "h_b_tdbat" : "h_b_tdtat"); bang = "";
            }
            else if (x < theX + 146) //nut doi tien ban
            {
                tien = 1 - tien; banner(null, (tien == 0 ? "M\u1ed7i ph\u00e1t tr\u1eeb xu" : "M\u1ed7i ph\u00e1t tr\u1eeb l\u01b0\u1ee3ng, s\u00e1t th\u01b0\u01a1ng cao h\u01a1n"), 16777215); bangAnh = (tien == 0 ? "h_b_banxu" : "h_b_banluong"); bang = "";
            }
            else //nut nang cap
            {
                // Opening the panel also closes the compact drawer.
                bangNang = true;
                if (gon) { mo = false; moLuc = now(); }
            }
            ghiTuyChon();
            return true;
        }
        // Touches on the panel area, or anywhere while the drawer is open, are consumed without
        // reaching the map.
        if (gon ? mo : y >= panelY) return true; //cham vao HUD
        // Converts the touch from screen pixels to map units using the camera and display scale.
        int chamMapX = (x + Cam.x()) / Math.max(1, Display2.scale), chamMapY = (y + Cam.y()) / Math.max(1, Display2.scale);
        for (int i = 0; i < nB; i++) //cham vao boss -> nham va ban
        {
            if (bChet[i] != 0) continue;
            Actor b = Registry.findActor(bId[i]);
            if (b == null) continue;
            // A boss hit box spans 30 map px on each side, from 132 px above the feet to 8 px
            // below.
            if (chamMapX > b.x - 30 && chamMapX < b.x + 30 && chamMapY > b.y - 152 + 20 && chamMapY < b.y + 8)
            {
                // Touching a boss always selects it, but fires only once the current weapon's
                // cooldown has passed.
                muc = i; if (now() - banLuc >= cdS[sung]) ban(i); return true;
            }
        }
        return false;
    }
}
