/*
 * Runs a Tai Xiu dice betting table as a full-screen canvas. mo() builds the single instance,
 * records the previous screen, starts the render thread and sends the open command. The network
 * side then calls tin(), which decodes notices, chat, player lists and state snapshots into
 * fields. run() repaints about every 50 ms, and paint() re-runs layout() before drawing the table
 * from those fields. Touch and key handlers change the selected door, chip, currency and pending
 * amount, and placeBet() sends the bet. The player list is swapped under lock; the other fields
 * are written by tin() and read by paint() without locking.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameCore;
import main.GameMidlet;

/**
 * Only one instance exists at a time, held in inst. It is the Displayable being shown, and its
 * run() method is the render loop.
 */
public final class TaiXiuGame extends Canvas implements Runnable {
    // ===== lenh =====
    static final int C_MO       = 50;
    static final int C_DONG     = 51;
    /**
     * Bet command. Its payload, written by placeBet, is a door byte (0 or 1), a currency byte (0
     * for xu, 1 for luong) and an int amount.
     */
    static final int C_CUOC     = 52;
    /**
     * tin never compares against this code. Every command other than S_BAO, S_CHAT and S_NGUOI is
     * decoded as a full state snapshot.
     */
    static final int S_TRANG_THAI = 53;
    /**
     * Notice from the server, carried as one UTF string. tin may hold it in pendingNotice instead
     * of showing it at once.
     */
    static final int S_BAO      = 54;
    /** c->s: utf noi dung */
    static final int C_CHAT     = 55;
    /** s->c: int id, utf ten, utf noi dung */
    static final int S_CHAT     = 56;
    /** s->c: short tong, byte n, roi voi moi nguoi {int id, utf ten,
     *  byte cua, byte, int, byte n token, short token...} */
    static final int S_NGUOI    = 57;

    // ===== hang so giao dien =====
    static final int AV_W = 30;
    /**
     * Avatar height in pixels. Names, chat bubbles, bet markers and the "+n" badge are placed
     * relative to a player's baseline y minus this value.
     */
    static final int AV_H = 42;
    /**
     * Chip values by index 0..4, matching TEN_XU labels, MAU_CHIP colours and the rChip
     * rectangles. tien chooses between the xu and luong tables.
     */
    static final int[] CHIP_XU    = { 10000, 100000, 1000000, 5000000, 10000000 };
    static final int[] CHIP_LUONG = { 1, 10, 50, 100, 500 };
    static final String[] TEN_XU    = { "10K", "100K", "1M", "5M", "10M" };
    static final String[] TEN_LUONG = { "1", "10", "50", "100", "500" };
    /**
     * One fill colour per chip index, shared by both currencies.
     */
    static final int[] MAU_CHIP = {
        0x3F8FD6, 0x2FAE6A, 0xE0932B, 0xC8433C, 0x8A55C8
    };
    /** bit cac thanh a-g cho chu so 0..9 */
    static final int[] THANH = {
        0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F
    };
    // mau chuan
    static final int VANG   = 0xF2C230;
    static final int DO     = 0xA81F24;
    static final int XANH   = 0x1D4F9E;
    static final int KEM    = 0xFFF4D6;

    /** thoi gian hieu ung lac bat truoc khi hien ket qua */
    static final int LAC_MS = 1800;

    // ===== singleton =====
    static TaiXiuGame inst;

    /**
     * Screen shown before this one. dong() restores it, or GameCore.canvas when it is null.
     */
    Displayable prev;
    /**
     * Set by mo() before the thread starts. dong() clears it, which ends the run loop and makes
     * later dong() calls return at once.
     */
    boolean running;

    /**
     * Canvas size, read again by layout() on every paint, so rotation or resize takes effect on
     * the next frame.
     */
    int w;
    int h;
    /** don vi kich thuoc theo canh ngan cua man hinh, moc 240 */
    int unit;
    Font fontSmall;
    Font fontMedium;
    Font fontLarge;

    // ===== trang thai tu server =====
    boolean hasData;
    /**
     * Session number from the last state snapshot. When it changes, tin clears pendingBet.
     */
    int phien;
    /**
     * 0 while bets are open (the disc shows a countdown), 1 while the result is shaken and shown.
     */
    int giaiDoan;
    /**
     * Countdown value read as an unsigned byte, so 0..255.
     */
    int timeLeft;
    /** [xu tai, xu xiu, luong tai, luong xiu] */
    long[] tong = new long[4];
    /**
     * Bettor counts per door, shown in the door panels.
     */
    int nTai;
    int nXiu;
    /**
     * Door the server says this player bet on this session, or -1. Any value >= 0 blocks congChip
     * and placeBet.
     */
    int myDoor = -1;
    /**
     * Currency of the player's own bet: 0 means xu, anything else is shown as luong.
     */
    int tienToi;
    int myAmount;
    long xu;
    long luong;
    /**
     * Three die faces. Their sum decides the side: 11 or more is door 0, otherwise door 1.
     */
    int[] dice = new int[3];
    /**
     * Recent result sums, oldest first. Each is drawn as a door-0 dot when >= 11.
     */
    int[] cau = new int[0];
    /**
     * Per-bet caps, overwritten by every state snapshot. maxBet takes the smaller of the cap and
     * the balance.
     */
    int maxXu = 50000000;
    int maxLuong = 5000;

    // ===== lua chon hien tai =====
    int selDoor = -1;
    /**
     * Currency used for chips and bets: 0 for xu, 1 for luong. doiTien toggles it.
     */
    int tien;
    /**
     * Selected chip index 0..4. Key DOWN cycles it, and congChip sets it even when the add is
     * refused.
     */
    int chip = 1;
    /**
     * Amount gathered from chip taps but not yet sent. It is zeroed by a send, a currency switch,
     * a session change, the clear button and key '0'.
     */
    long pendingBet;

    /**
     * Current toast text. It shows while now < toastDen, and an empty string counts as no toast.
     */
    String toast = "";
    /**
     * Notice held back by tin while a result is pending. paint releases it later through
     * showToast.
     */
    String pendingNotice;
    long pendingNoticeTime;
    /**
     * Balances shown in the header. paint copies xu/luong into them only when no shake is running,
     * so a new balance appears together with the dice.
     */
    long xuHien;
    long luongHien;
    long toastDen;
    /**
     * Start of the shake animation for the current result. tin may set it 3000 ms in the past to
     * skip the shake.
     */
    long resultTime;
    /**
     * Frame time taken at the start of paint. Every blink, shake offset and expiry check in the
     * draw methods uses this value.
     */
    long now;
    long openTime;
    /**
     * Session whose result animation has already started, so repeated stage-1 snapshots for the
     * same session do not restart the shake.
     */
    int phienKq = -1;

    // ===== vung ve =====
    int[] rectBig = new int[4];
    /**
     * Every rectangle array here holds {x, y, width, height}. layout() rewrites them each frame,
     * and trong() hit-tests against them.
     */
    int[] rectSmall = new int[4];
    int[] rectHistory = new int[4];
    int[] rTien = new int[4];
    int[] rectClear = new int[4];
    int[] rectBet = new int[4];
    int[] rThoat = new int[4];
    int[][] rChip = new int[5][4];
    /**
     * Centre and radius of the dice disc, set by layout() for each screen shape.
     */
    int centerX;
    int centerY;
    int radius;
    /**
     * Height of the header bar. Every area below it starts under topH.
     */
    int topH;
    /**
     * Height of the fixed notice banner in tall portrait. It is 0 otherwise, and drawBanner then
     * floats toasts over the table.
     */
    int bangH;
    /**
     * Screen margins parsed in mo(). areaLeft, areaRight and areaBottom are the screen edges minus
     * these values.
     */
    int insetLeft;
    int insetRight;
    int insetBottom;
    int areaLeft;
    int areaRight;
    int areaBottom;
    /** vung nut mo chat */
    int[] rChat = new int[4];
    /** o go chat */
    final GoChu chatBox = new GoChu();
    /** khoa khi doi danh sach nguoi giua luong mang va luong ve */
    final Object lock = new Object();
    /**
     * Parallel arrays indexed by player. nhanNguoi replaces them all together under lock and never
     * changes their contents in place.
     */
    int[] playerIds = new int[0];
    int[] playerDoors = new int[0];
    String[] playerNames = new String[0];
    String[] playerKeys = new String[0];
    Object[] playerAvatars = new Object[0];
    /**
     * Player count reported by the server. It can exceed the list length, and drawPlayers shows
     * the surplus as a "+n" badge.
     */
    int tongNguoi;
    int[] rectPlayers = new int[4];
    boolean smallScreen;
    /**
     * Time avatars were last updated. drawPlayers refreshes them at most once a second.
     */
    long lastAvatarUpdate;
    /**
     * X and y of each drawn player this frame. slotX is -1 for players not shown, and bubbles are
     * only placed over players with slotX >= 0.
     */
    int[] slotX = new int[0];
    int[] slotY = new int[0];
    /**
     * Six chat bubble slots. A null text marks a free slot, and bubbleUntil holds each slot's
     * expiry time.
     */
    int[] bubbleIds = new int[6];
    String[] bubbleNames = new String[6];
    String[] bubbleTexts = new String[6];
    long[] bubbleUntil = new long[6];
    /**
     * Rectangles of the bubbles already placed this frame (soBong of them), used to lift later
     * bubbles that would overlap.
     */
    int[] bongX = new int[6];
    int[] bongY = new int[6];
    int[] bongW = new int[6];
    int[] bongH = new int[6];
    int soBong;
    /**
     * True when the canvas is wider than tall, which selects the landscape branch of layout().
     */
    boolean ngang;

    // ===== khoi tao =====
    private TaiXiuGame() {
    }

    /**
     * Opening while an instance exists does nothing. Any failure during setup leaves inst null, so
     * mo() can be tried again.
     */
    public static void mo() {
        try {
            if (inst != null) return;
            TaiXiuGame g = new TaiXiuGame();
            g.setFullScreenMode(true);
            Display d = Display.getDisplay(GameMidlet.midlet);
            g.prev = d.getCurrent();
            g.fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.openTime = System.currentTimeMillis();
            // le an toan cua man hinh "trai,phai,duoi" lay tu thuoc tinh he thong
            try {
                // Expects "left,right,bottom". For "0,0,24": i=1, j=3, k=-1, so bottom comes from
                // substring(4) and is 24. With fewer than two commas, substring gets a negative
                // index, throws, and the catch resets all three margins.
                String le = System.getProperty("j2n.le");
                if (le != null && le.length() > 0) {
                    int i = le.indexOf(',');
                    int j = le.indexOf(',', i + 1);
                    int k = le.indexOf(',', j + 1);
                    g.insetLeft = Integer.parseInt(le.substring(0, i));
                    g.insetRight = Integer.parseInt(le.substring(i + 1, j));
                    g.insetBottom = Integer.parseInt(
                            k < 0 ? le.substring(j + 1)
                                  : le.substring(j + 1, k));
                }
            } catch (Throwable ignored) {
                // A parse that fails on a later field would leave earlier margins set, so all
                // three are cleared together.
                g.insetLeft = g.insetRight = g.insetBottom = 0;
            }
            g.showToast(g.hintText());
            // Keeps the opening hint on screen for 6 s instead of the 2.8 s that showToast sets.
            g.toastDen = g.openTime + 6000L;
            // inst is published before the thread starts and C_MO is sent. tin returns immediately
            // while inst is null, so a fast reply would otherwise be dropped.
            inst = g;
            g.running = true;
            d.setCurrent(g);
            new Thread(g).start();
            send(C_MO, null);
        } catch (Throwable e) {
            inst = null;
            e.printStackTrace();
        }
    }

    /**
     * Wraps the command byte and optional payload into a Packet and hands it to the connection.
     * Exceptions are swallowed, so a failed send gives the user no feedback.
     */
    static void send(int lenh, byte[] du) {
        try {
            Packet pk = new Packet((byte) 119);
            DataOutputStream dos = pk.writer();
            dos.writeByte(lenh);
            if (du != null) dos.write(du);
            Connection.instance().send(pk);
        } catch (Throwable e) {
        }
    }

    /** Nhan goi tin cua game tu server. */
    public static void tin(int lenh, DataInputStream dis) {
        // Reads inst once into a local, so a concurrent dong() that clears inst cannot switch the
        // target halfway through a packet.
        TaiXiuGame g = inst;
        if (g == null) return;
        try {
            if (lenh == S_BAO) {
                String tb = dis.readUTF();
                long now = System.currentTimeMillis();
                // When the player has a bet, the notice is held back while the shake runs in stage
                // 1, or while 2 or fewer ticks remain in stage 0. paint releases it after the
                // shake ends, or 5 s later.
                if (g.myDoor >= 0
                        && (g.giaiDoan == 1
                            ? now - g.resultTime < LAC_MS
                            : g.timeLeft <= 2)) {
                    g.pendingNotice = tb;
                    g.pendingNoticeTime = now;
                    return;
                }
                g.showToast(tb);
                return;
            }
            if (lenh == S_CHAT) {
                g.nhanChat(dis.readInt(), dis.readUTF(), dis.readUTF());
                return;
            }
            if (lenh == S_NGUOI) {
                g.nhanNguoi(dis);
                return;
            }
            // State snapshot layout: int session, byte stage, unsigned byte time, four longs of
            // door totals, two shorts of counts, byte own door, byte own currency, int own amount,
            // two long balances, three die bytes, a count byte with that many history bytes, and
            // two int caps.
            int p = dis.readInt();
            byte stage = dis.readByte();
            // Masking keeps a time of 128..255 positive instead of reading it as a negative byte.
            int timeLeft = dis.readByte() & 0xFF;
            long[] tong = new long[4];
            for (int i = 0; i < 4; i++) tong[i] = dis.readLong();
            short nTai = dis.readShort();
            short nXiu = dis.readShort();
            byte myDoor = dis.readByte();
            byte tienToi = dis.readByte();
            int myAmount = dis.readInt();
            long xu = dis.readLong();
            long luong = dis.readLong();
            int[] dice = new int[3];
            for (int i = 0; i < 3; i++) dice[i] = dis.readByte();
            int n = dis.readByte();
            // A negative count is treated as an empty history instead of causing a negative array
            // size.
            int[] cau = new int[n < 0 ? 0 : n];
            for (int i = 0; i < cau.length; i++) cau[i] = dis.readByte();
            // The caps are the last fields, so they are written only once everything before them
            // has been read. The other fields are committed after the whole packet parses; a short
            // packet changes nothing.
            g.maxXu = dis.readInt();
            g.maxLuong = dis.readInt();

            long now = System.currentTimeMillis();
            // The first stage-1 snapshot of a session starts the result. With timeLeft >= 6 the
            // full 1800 ms shake plays. Otherwise resultTime is set 3000 ms back: with timeLeft 3,
            // now - resultTime is already 3000 >= LAC_MS, so the dice show at once.
            if (stage == 1 && p != g.phienKq) {
                g.phienKq = p;
                // con du thoi gian thi lac day du, khong thi bo qua hieu ung lac
                g.resultTime = timeLeft >= 6 ? now : now - 3000L;
            }
            // doi phien thi bo so tien dang chon
            if (p != g.phien) g.pendingBet = 0;
            g.phien = p;
            g.giaiDoan = stage;
            g.timeLeft = timeLeft;
            g.tong = tong;
            g.nTai = nTai;
            g.nXiu = nXiu;
            g.myDoor = myDoor;
            g.tienToi = tienToi;
            g.myAmount = myAmount;
            g.xu = xu;
            g.luong = luong;
            g.dice = dice;
            g.cau = cau;
            g.hasData = true;
        } catch (Throwable e) {
            // packet sai dang -> bo qua
        }
    }

    /** Nhan danh sach nguoi dang o ban. */
    void nhanNguoi(DataInputStream dis) throws Exception {
        // Player entry: int id, UTF name, byte door, an unused byte and int, a token count, then
        // that many shorts. New arrays are filled outside the lock, reusing an existing avatar
        // when both id and token key match. A negative count byte throws, and tin then drops the
        // whole packet.
        int total = dis.readShort();
        int n = dis.readByte();
        int[] ids = new int[n];
        int[] doors = new int[n];
        String[] names = new String[n];
        String[] keys = new String[n];
        Object[] avatars = new Object[n];
        int[] oldIds = playerIds;
        String[] oldKeys = playerKeys;
        Object[] oldAvatars = playerAvatars;
        for (int i = 0; i < n; i++) {
            ids[i] = dis.readInt();
            names[i] = dis.readUTF();
            doors[i] = dis.readByte();
            // The byte and int fields are read only to keep the stream aligned; they are not used
            // here.
            dis.readByte();
            dis.readInt();
            int nT = dis.readByte();
            short[] tokens = new short[nT < 0 ? 0 : nT];
            // The key is the tokens joined with trailing commas, for example tokens 5 and 12 give
            // "5,12,". A player whose id and key are unchanged keeps the cached Actor instead of
            // building a new one.
            StringBuffer key = new StringBuffer();
            for (int k = 0; k < tokens.length; k++) {
                tokens[k] = dis.readShort();
                key.append(tokens[k]).append(',');
            }
            keys[i] = key.toString();
            for (int k = 0; k < oldIds.length; k++) {
                if (oldIds[k] == ids[i]
                        && oldKeys[k].equals(keys[i])) {
                    avatars[i] = oldAvatars[k];
                    break;
                }
            }
            // If building an Actor throws, the avatar stays null and drawPlayer draws the simple
            // placeholder figure.
            if (avatars[i] != null) continue;
            try {
                Actor a = new Actor();
                a.id = ids[i];
                a.setName(names[i]);
                for (int k = 0; k < tokens.length; k++) {
                    a.addToken(new Token(tokens[k]));
                }
                a.update();
                avatars[i] = a;
            } catch (Throwable ignored) {
            }
        }
        // All arrays and the total are published together, so drawPlayers' snapshot always sees
        // arrays of the same length.
        synchronized (lock) {
            playerIds = ids;
            playerNames = names;
            playerDoors = doors;
            playerKeys = keys;
            playerAvatars = avatars;
            tongNguoi = total;
        }
    }

    /** Dua cau chat vao bong: dung lai bong cua cung nguoi, khong thi bong trong hoac cu nhat. */
    void nhanChat(int id, String ten, String noiDung) {
        // Empty text is ignored. The loop stops at a live bubble from the same id and reuses it.
        // Otherwise it keeps the last free slot seen, or, with none free, the slot with the
        // earliest expiry. For example, with six other speakers expiring at 100..600, the bubble
        // expiring at 100 is replaced. The lock keeps drawPlayers from freeing a slot being
        // filled here.
        if (noiDung == null || noiDung.length() == 0) return;
        synchronized (lock) {
            int slot = 0;
            long now = System.currentTimeMillis();
            for (int i = 0; i < bubbleIds.length; i++) {
                if (bubbleTexts[i] != null && bubbleIds[i] == id) {
                    slot = i;
                    break;
                }
                if (bubbleTexts[i] == null
                        || bubbleTexts[slot] != null && bubbleUntil[i] < bubbleUntil[slot]) {
                    slot = i;
                }
            }
            bubbleIds[slot] = id;
            bubbleNames[slot] = ten;
            bubbleTexts[slot] = noiDung;
            // Each bubble lasts 4.5 s. drawPlayers frees it after that, or turns it into a toast
            // if the speaker is not shown.
            bubbleUntil[slot] = now + 4500L;
        }
    }

    /**
     * Null becomes "", which drawBanner treats as no toast. Each call restarts the 2.8 s display
     * window.
     */
    void showToast(String s) {
        toast = s == null ? "" : s;
        toastDen = System.currentTimeMillis() + 2800L;
    }

    /**
     * The running guard makes only the first call send C_DONG and change screens. inst is cleared
     * only if it still points here, so a newer instance opened meanwhile is left alone.
     */
    void dong() {
        if (!running) return;
        running = false;
        chatBox.tat();
        send(C_DONG, null);
        if (inst == this) inst = null;
        try {
            Display d = Display.getDisplay(GameMidlet.midlet);
            if (prev != null) d.setCurrent(prev);
            else d.setCurrent(GameCore.canvas);
        } catch (Throwable e) {
        }
    }

    // ===== vong chay =====
    public void run() {
        // Each pass sends any finished chat line as a UTF string, then repaints and waits for the
        // paint to complete.
        while (running) {
            long start = System.currentTimeMillis();
            try {
                String xong = chatBox.lay();
                if (xong != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    new DataOutputStream(os).writeUTF(xong);
                    send(C_CHAT, os.toByteArray());
                }
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
            }
            // Sleeps for the rest of a 50 ms frame, but never less than 5 ms. If a frame took 60
            // ms, du is -10 and the sleep is 5 ms.
            long du = 50L - (System.currentTimeMillis() - start);
            try { Thread.sleep(du < 5 ? 5 : du); } catch (InterruptedException e) {}
        }
    }

    // ===== cong cu ve =====
    int scale(int basePx) { return basePx * unit / 16; }

    static void setRect(int[] r, int x, int y, int rw, int rh) {
        r[0] = x; r[1] = y; r[2] = rw; r[3] = rh;
    }

    /**
     * Right and bottom edges are exclusive, so a rect at x=10 with width 20 contains px 10..29.
     */
    static boolean trong(int[] r, int px, int py) {
        return px >= r[0] && py >= r[1]
                && px < r[0] + r[2] && py < r[1] + r[3];
    }

    /** Cua thap: duoi nhan chi con mot dong chu nho. */
    boolean cuaThap(int[] vung) {
        // A door shorter than scale(104) has room for only one small text line under its letters,
        // which changes both letterHeight and drawDoor.
        return vung[3] < scale(104);
    }

    /** Chieu cao nhan T/X lon sao cho vua voi cua. */
    int letterHeight(int[] vung) {
        // Reserves text space under the letters, then sizes the letter so that it plus the marks
        // above take 150%. The result is limited by width (the word is about 2.3 letter-heights
        // wide), by scale(40), and is at least 8. With unit 16 and fonts 12/14, a 100x150 door
        // reserves 29, giving h=75. Then 75*23/10=172 > 84, so h=84*10/23=36.
        int lh = fontSmall.getHeight();
        int duSan = cuaThap(vung)
                ? lh + scale(2)
                : fontMedium.getHeight() + lh + scale(3);
        int h = ((vung[3] - duSan - scale(8)) * 100) / 150;
        if (h * 23 / 10 > vung[2] - scale(16)) {
            h = (vung[2] - scale(16)) * 10 / 23;
        }
        if (h > scale(40)) h = scale(40);
        return h < 8 ? 8 : h;
    }

    /**
     * unit is the shorter screen side times 16/240, but at least 12, so scale(x) returns x on a
     * 240-pixel side. At 320x240, unit is 16. At 176x208, 176*16/240=11 is raised to 12.
     */
    void layout() {
        w = getWidth();
        h = getHeight();
        unit = (w < h ? w : h) * 16 / 240;
        if (unit < 12) unit = 12;
        ngang = w > h;
        areaLeft = insetLeft;
        areaRight = w - insetRight;
        areaBottom = h - insetBottom;
        int aw = areaRight - areaLeft;
        int gap = scale(4);
        topH = scale(24);
        // Exit sits at the top right inside the right margin, and the chat button sits one gap to
        // its left. Both are vertically centred in the header.
        int thoat = scale(30);
        setRect(rThoat, areaRight - gap - thoat,
                (topH - scale(20)) / 2 + scale(1),
                thoat, scale(20));
        setRect(rChat, rThoat[0] - gap - thoat, rThoat[1], thoat, scale(20));
        // Height of the player row: AV_H (42) for the figure, plus one small text line for the
        // name and a margin.
        int nguoiH = AV_H + fontSmall.getHeight() + scale(5);
        bangH = 0;

        // Landscape puts the doors at both edges with the disc between them. The player row,
        // history strip and chip row are stacked below.
        if (ngang) {
            // man hinh ngang: cua Tai/Xiu hai ben, dia o giua, hang nguoi
            // va cau ben duoi, phinh va nut o day
            smallScreen = false;
            int rowH = scale(46);
            int cauH = scale(20);
            int mainTop = topH;
            // The main area is what remains after the header, player row, history strip and chip
            // row.
            int mainH = areaBottom - topH - cauH - rowH - nguoiH;
            // Each door takes 30% of the usable width.
            int bigW = aw * 30 / 100;
            setRect(rectBig, areaLeft + gap, mainTop + gap,
                    bigW, mainH - gap * 2);
            setRect(rectSmall, areaRight - gap - bigW, mainTop + gap,
                    bigW, mainH - gap * 2);
            radius = mainH / 2 - scale(2);
            // The disc radius is limited to half the gap left between the two doors, so it never
            // overlaps them.
            int trong = (aw - bigW * 2 - gap * 4) / 2;
            if (radius > trong) radius = trong;
            centerX = areaLeft + aw / 2;
            centerY = mainTop + mainH / 2;
            setRect(rectPlayers, areaLeft + gap, mainTop + mainH,
                    aw - gap * 2, nguoiH);
            setRect(rectHistory, areaLeft + gap,
                    mainTop + mainH + nguoiH, aw - gap * 2, cauH);
            int chipTop = areaBottom - rowH + gap;
            int chipW = rowH - gap * 2;
            for (int i = 0; i < 5; i++) {
                setRect(rChip[i], areaLeft + gap + i * (chipW + gap),
                        chipTop, chipW, chipW);
            }
            // Buttons share the width left of the five chips: 26% for currency, 22% for clear, and
            // the rest for the bet button.
            int nutX = areaLeft + gap + 5 * (chipW + gap);
            int nutW = areaRight - nutX - gap;
            int tienW = nutW * 26 / 100;
            int xoaW = nutW * 22 / 100;
            int betW = nutW - tienW - xoaW - gap * 2;
            setRect(rTien, nutX, chipTop, tienW, chipW);
            setRect(rectClear, nutX + tienW + gap, chipTop, xoaW, chipW);
            setRect(rectBet, nutX + tienW + xoaW + gap * 2,
                    chipTop, betW, chipW);
        } else {
            // man hinh dung: dia va hai cua o tren, roi hang nguoi, cau,
            // phinh va hang nut
            smallScreen = areaBottom < scale(420);
            // Portrait with usable height below scale(420) counts as compact. It uses smaller
            // chips and buttons, a short one-row history and no fixed banner (bangH 0).
            int chipW = smallScreen ? scale(40) : scale(48);
            int nutH = smallScreen ? scale(30) : scale(36);
            int cauH = smallScreen ? scale(16) : scale(34);
            bangH = smallScreen ? 0
                    : fontSmall.getHeight() * 2 + scale(6);
            int availH = areaBottom - topH - bangH
                    - chipW - nutH - cauH - nguoiH - gap * 6;
            centerX = areaLeft + aw / 2;
            int boxTop;
            int boxH;
            if (smallScreen) {
                // Box height is the available height plus one gap, capped at scale(120).
                boxH = availH + gap > scale(120)
                        ? scale(120) : availH + gap;
                boxTop = topH + gap;
                // Compact portrait keeps doors at both sides, each 29% of the width, with the
                // radius limited to the space between them.
                int doors = aw * 29 / 100;
                radius = boxH / 2 - scale(1);
                if (radius > (aw - doors * 2 - gap * 4) / 2) {
                    radius = (aw - doors * 2 - gap * 4) / 2;
                }
                centerY = boxTop + boxH / 2;
                setRect(rectBig, areaLeft + gap, boxTop, doors, boxH);
                setRect(rectSmall, areaRight - gap - doors,
                        boxTop, doors, boxH);
            } else {
                // man cao: dia o tren, hai cua nam canh nhau ben duoi dia
                radius = aw * 23 / 100;
                // Tall portrait starts with a radius of 23% of the width. If the diameter exceeds
                // half availH, the radius drops to a quarter of it. With aw=240 and availH=300,
                // the radius is 55 and 110 <= 150 keeps it.
                if (radius * 2 > availH * 50 / 100) {
                    radius = availH * 25 / 100;
                }
                // The disc sits under the banner, and the two doors go below it with the height
                // that is left.
                centerY = topH + bangH + gap + radius;
                boxTop = centerY + radius + gap;
                boxH = areaBottom - boxTop - nguoiH - cauH - chipW - nutH - gap * 5;
                int doorW = (aw - gap * 3) / 2;
                setRect(rectBig, areaLeft + gap, boxTop, doorW, boxH);
                setRect(rectSmall, areaLeft + gap * 2 + doorW, boxTop,
                        doorW, boxH);
            }
            setRect(rectPlayers, areaLeft + gap, boxTop + boxH + gap,
                    aw - gap * 2, nguoiH);
            setRect(rectHistory, areaLeft + gap,
                    boxTop + boxH + nguoiH + gap * 2, aw - gap * 2, cauH);
            int yChip = boxTop + boxH + nguoiH + cauH + gap * 3;
            // Chips shrink so that five fit across with gaps, never exceed chipW, and are centred
            // within the chipW-high row.
            int chipSize = (aw - gap * 6) / 5;
            if (chipSize > chipW) chipSize = chipW;
            int chipX = areaLeft + (aw - (chipSize * 5 + gap * 4)) / 2;
            for (int i = 0; i < 5; i++) {
                setRect(rChip[i], chipX + i * (chipSize + gap),
                        yChip + (chipW - chipSize) / 2,
                        chipSize, chipSize);
            }
            int yNut = yChip + chipW + gap;
            int tienW = (aw - gap * 4) * 30 / 100;
            int xoaW = (aw - gap * 4) * 24 / 100;
            int betW = aw - gap * 4 - tienW - xoaW;
            setRect(rTien, areaLeft + gap, yNut, tienW, nutH);
            setRect(rectClear, areaLeft + gap * 2 + tienW, yNut,
                    xoaW, nutH);
            setRect(rectBet, areaLeft + gap * 3 + tienW + xoaW,
                    yNut, betW, nutH);
        }
    }

    /**
     * Returns the largest font whose height fits. If none fits, it still returns the small font.
     */
    Font pickFont(int need) {
        if (fontLarge.getHeight() <= need) return fontLarge;
        if (fontMedium.getHeight() <= need) return fontMedium;
        return fontSmall;
    }

    /**
     * Groups digits with dots from the right. For 1234567, dots go before indices 1 and 4, giving
     * "1.234.567".
     */
    static String cham(long v) {
        boolean neg = v < 0;
        if (neg) v = -v;
        String s = Long.toString(v);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append('.');
            b.append(s.charAt(i));
        }
        return (neg ? "-" : "") + b.toString();
    }

    /** So ngan gon cho cac cho hep: 1,5M, 120K... */
    static String formatShort(long v) {
        // Keeps one decimal digit, truncated. 1,550,000 gives "1,5M", 2,000,000 gives "2M",
        // 120,000 gives "120K", and 9,999 falls through to cham. The billion branch always prints
        // its digit, even 0. Negative values go to cham.
        if (v >= 1000000000L) {
            long ban = v % 1000000000L / 100000000L;
            return (v / 1000000000L) + "," + ban + " t\u1ef7";
        }
        if (v >= 1000000L) {
            long le = v % 1000000L / 100000L;
            return (v / 1000000L) + (le != 0 ? "," + le : "") + "M";
        }
        if (v >= 10000L) return (v / 1000L) + "K";
        return cham(v);
    }

    /**
     * Integer Newton iteration that returns the floor of the square root. For v=10, x goes 10 → 5
     * → 3 and stops when y is no longer smaller, giving 3.
     */
    static int isqrt(int v) {
        if (v <= 0) return 0;
        int x = v;
        int y = (x + 1) / 2;
        while (y < x) {
            x = y;
            y = (x + v / x) / 2;
        }
        return x;
    }

    /** Noi hai diem bang mot net day ve tu cac cham tron. */
    static void net(Graphics g, int x1, int y1,
            int x2, int y2, int day) {
        // Stamps filled circles of diameter day every day/4 pixels along the segment, giving a
        // thick stroke with round ends. With day 8 and length 40, the step is 2, so 21 circles are
        // drawn.
        if (day < 2) day = 2;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int len = isqrt(dx * dx + dy * dy);
        int moc = day / 2;
        int buoc = day / 4;
        if (buoc < 1) buoc = 1;
        int n = len / buoc;
        if (n < 1) n = 1;
        for (int i = 0; i <= n; i++) {
            g.fillArc(x1 + dx * i / n - moc, y1 + dy * i / n - moc,
                    day, day, 0, 360);
        }
    }

    /** Ve chu TAI (0) hoac XIU (1) lon bang net hinh hoc, can giua tai tam. */
    static void chuLon(Graphics g, int chu, int tam,
            int yTren, int caoChu) {
        // caoChu is the letter height. The stroke is a fifth of it, the glyph width 62%, and the
        // spacing 22%. Glyphs are drawn left to right from x, with extra marks above yTren, which
        // is why drawDoor leaves space above the letters.
        int day = caoChu / 5;
        if (day < 2) day = 2;
        int rong = caoChu * 62 / 100;
        int cach = caoChu * 22 / 100;
        // Both words have the same total width: two glyph widths, two spacings and one stroke
        // width. For caoChu 50: 31+11+31+11+10=94, so x starts 47 left of tam.
        int tong = rong + cach
                + (chu == 0 ? rong + cach + day : day + cach + rong);
        int x = tam - tong / 2;
        int yDuoi = yTren + caoChu;
        // Word 0: a top bar with a vertical stem, then an inverted V with a crossbar at 64% height
        // and a short slanted mark above, then one upright.
        if (chu == 0) {
            net(g, x, yTren, x + rong, yTren, day);
            net(g, x + rong / 2, yTren, x + rong / 2, yDuoi, day);

            x += rong + cach;
            net(g, x, yDuoi, x + rong / 2, yTren, day);
            net(g, x + rong, yDuoi, x + rong / 2, yTren, day);
            net(g, x + rong * 24 / 100, yTren + caoChu * 64 / 100,
                    x + rong * 76 / 100, yTren + caoChu * 64 / 100,
                    day * 3 / 4);
            net(g, x + rong * 28 / 100, yTren - caoChu * 34 / 100,
                    x + rong * 52 / 100, yTren - caoChu * 14 / 100,
                    day * 3 / 4);

            x += rong + cach;
            net(g, x + day / 2, yTren, x + day / 2, yDuoi, day);
            return;
        }

        net(g, x, yTren, x + rong, yDuoi, day);
        net(g, x + rong, yTren, x, yDuoi, day);

        x += rong + cach;
        int giua = x + day / 2;
        net(g, giua, yTren, giua, yDuoi, day);
        int mao = caoChu * 11 / 100;
        int yMao = yTren - caoChu * 20 / 100;
        int nhoMao = day * 2 / 3;
        net(g, giua - mao, yMao - mao, giua, yMao - mao * 2, nhoMao);
        net(g, giua, yMao - mao * 2, giua + mao, yMao - mao, nhoMao);
        net(g, giua + mao, yMao - mao, giua, yMao + mao / 2, nhoMao);

        x += day + cach;
        int nua = rong / 2;
        net(g, x, yTren, x, yDuoi - nua, day);
        net(g, x + rong, yTren, x + rong, yDuoi - nua, day);
        int gocX = x;
        int gocY = yDuoi - nua;
        // The bowl is chained through the seven COS/SIN points, starting at the left upright's
        // foot and ending at the right one.
        for (int i = 1; i <= 6; i++) {
            int cx = x + nua + COS[i] * nua / 1000;
            int cy = (yDuoi - nua) + SIN[i] * nua / 1000;
            net(g, gocX, gocY, cx, cy, day);
            gocX = cx;
            gocY = cy;
        }
    }

    // cos/sin (nhan 1000) cac diem tren nua vong duoi cua chu U
    static final int[] COS = { -1000, -866, -500, 0, 500, 866, 1000 };
    /**
     * Sine values are positive and screen y grows downward, so these points trace the lower half
     * of the circle.
     */
    static final int[] SIN = { 0, 500, 866, 1000, 866, 500, 0 };

    /** Ve mot chu so kieu 7 thanh. */
    static void drawSevenSegment(Graphics g, int val,
            int x, int y, int rw, int rh) {
        // Segment bits: 0x01 top, 0x02 upper right, 0x04 lower right, 0x08 bottom, 0x10 lower
        // left, 0x20 upper left, 0x40 middle. val must be 0..9, since it indexes THANH directly.
        int day = rw / 5;
        if (day < 2) day = 2;
        int bit = THANH[val];
        // Each vertical segment is as long as half of what remains after the three horizontal
        // bars.
        int chong = (rh - day * 3) / 2;
        int bo = day;
        if ((bit & 0x01) != 0) g.fillRoundRect(x + day, y, rw - day * 2, day, bo, bo);
        if ((bit & 0x02) != 0) g.fillRoundRect(x + rw - day, y + day, day, chong, bo, bo);
        if ((bit & 0x04) != 0) g.fillRoundRect(x + rw - day, y + day * 2 + chong, day, chong, bo, bo);
        if ((bit & 0x08) != 0) g.fillRoundRect(x + day, y + rh - day, rw - day * 2, day, bo, bo);
        if ((bit & 0x10) != 0) g.fillRoundRect(x, y + day * 2 + chong, day, chong, bo, bo);
        if ((bit & 0x20) != 0) g.fillRoundRect(x, y + day, day, chong, bo, bo);
        if ((bit & 0x40) != 0) g.fillRoundRect(x + day, y + day + chong, rw - day * 2, day, bo, bo);
    }

    /** Ve so lon bang cac chu so 7 thanh, can giua tai tam. */
    static void soLon(Graphics g, int so, int tam, int y, int cao) {
        // Negative values are drawn as 0. Each digit is 52% of the height wide, with a 16% gap.
        // For cao 50 and "15": 26+8+26=60, so drawing starts 30 left of tam.
        String s = Integer.toString(so < 0 ? 0 : so);
        int rw = cao * 52 / 100;
        int cach = cao * 16 / 100;
        int tong = s.length() * rw + (s.length() - 1) * cach;
        int x = tam - tong / 2;
        for (int i = 0; i < s.length(); i++) {
            drawSevenSegment(g, s.charAt(i) - '0',
                    x, y - cao / 2, rw, cao);
            x += rw + cach;
        }
    }

    /** Ve mot vien xuc xac mat so, tam (tX, tY), canh canh. */
    static void vien(Graphics g, int so, int tX, int tY, int canh) {
        // Draws an offset shadow, then the white face and a light border. Pips are canh/9 in
        // radius, placed 27% of the size from the centre.
        int x = tX - canh / 2;
        int y = tY - canh / 2;
        int bo = canh / 3;
        g.setColor(0x7A6A50);
        g.fillRoundRect(x + canh / 14, y + canh / 10, canh, canh, bo, bo);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, canh, canh, bo, bo);
        g.setColor(0xD9D2C3);
        g.drawRoundRect(x, y, canh - 1, canh - 1, bo, bo);
        int diem = canh / 9;
        if (diem < 1) diem = 1;
        int lech = canh * 27 / 100;
        // Faces 1 and 4 use a different pip colour from the others.
        g.setColor(so != 1 && so != 4 ? 0x20242C : 0xD3262B);
        if (so == 1) {
            int to = canh / 6;
            g.fillArc(tX - to, tY - to, to * 2, to * 2, 0, 360);
            return;
        }
        // Odd faces get the centre pip. 2 and up get one diagonal pair, 4 and up the other
        // diagonal, and 6 adds the middle-row pair. Face 1 returned above with a single larger
        // pip.
        if (so % 2 == 1) {
            g.fillArc(tX - diem, tY - diem, diem * 2, diem * 2, 0, 360);
        }
        if (so >= 2) {
            g.fillArc(tX - lech - diem, tY - lech - diem, diem * 2, diem * 2, 0, 360);
            g.fillArc(tX + lech - diem, tY + lech - diem, diem * 2, diem * 2, 0, 360);
        }
        if (so >= 4) {
            g.fillArc(tX + lech - diem, tY - lech - diem, diem * 2, diem * 2, 0, 360);
            g.fillArc(tX - lech - diem, tY + lech - diem, diem * 2, diem * 2, 0, 360);
        }
        if (so == 6) {
            g.fillArc(tX - lech - diem, tY - diem, diem * 2, diem * 2, 0, 360);
            g.fillArc(tX + lech - diem, tY - diem, diem * 2, diem * 2, 0, 360);
        }
    }

    /**
     * Fills a circle centred on (tX, tY). Almost every round shape on the table is drawn with
     * this.
     */
    void tron(Graphics g, int tX, int tY, int banKinh, int mau) {
        g.setColor(mau);
        g.fillArc(tX - banKinh, tY - banKinh,
                banKinh * 2, banKinh * 2, 0, 360);
    }

    /**
     * Draws a 1-pixel dark shadow down and to the right, then the text itself, so labels stay
     * readable on any background.
     */
    void drawText(Graphics g, Font f, String s, int x, int y,
            int mau, int cc) {
        g.setFont(f);
        g.setColor(0x08101C);
        g.drawString(s, x + 1, y + 1, cc);
        g.setColor(mau);
        g.drawString(s, x, y, cc);
    }

    /**
     * Draws a shadow, the fill, and an outline that is white when sang is true. The label font
     * starts at the largest that fits the height and steps down while too wide; the small font is
     * used even if the label still overflows.
     */
    void drawButton(Graphics g, int[] r, String nhan, int chinh,
            int dongKe, boolean sang) {
        int banKinh = scale(8);
        g.setColor(0x060A12);
        g.fillRoundRect(r[0], r[1] + scale(2), r[2], r[3], banKinh, banKinh);
        g.setColor(chinh);
        g.fillRoundRect(r[0], r[1], r[2], r[3], banKinh, banKinh);
        g.setColor(sang ? 0xFFFFFF : 0x0C1524);
        g.drawRoundRect(r[0], r[1], r[2] - 1, r[3] - 1, banKinh, banKinh);
        // The font is first chosen by the button height, leaving scale(6) for padding.
        Font f = pickFont(r[3] - scale(6));
        while (f != fontSmall && f.stringWidth(nhan) > r[2] - scale(6)) {
            f = f == fontLarge ? fontMedium : fontSmall;
        }
        drawText(g, f, nhan, r[0] + r[2] / 2,
                r[1] + (r[3] - f.getHeight()) / 2, dongKe,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Ve mot cua Tai (0) hoac Xiu (1): nhan lon, tong tien va so nguoi dat,
     * vien sang khi duoc chon hoac thang.
     */
    void drawDoor(Graphics g, int[] r, int cua) {
        // A door counts as won only after the shake ends and when the dice sum side matches it.
        // Dice 4, 5, 3 sum to 12, so door 0 wins.
        boolean phat = giaiDoan == 1
                && now - resultTime >= LAC_MS
                && (dice[0] + dice[1] + dice[2] >= 11) == (cua == 0);
        boolean chon = selDoor == cua || myDoor == cua;
        int banKinh = scale(12);
        g.setColor(0x060A12);
        g.fillRoundRect(r[0], r[1] + scale(3), r[2], r[3],
                banKinh, banKinh);

        int mauNen = cua == 0 ? DO : XANH;
        g.setColor(mauNen);
        g.fillRoundRect(r[0], r[1], r[2], r[3], banKinh, banKinh);
        g.setColor(cua == 0 ? 0xC8343A : 0x2D6FD0);
        g.fillRoundRect(r[0] + scale(3), r[1] + scale(3),
                r[2] - scale(6), r[3] * 46 / 100, banKinh, banKinh);

        // The winning border alternates between white and yellow every 260 ms, based on the frame
        // time.
        boolean nhap = phat && (now / 260L & 1L) == 0L;
        int mauVien = nhap ? 0xFFFFFF
                : !chon && !phat ? (cua == 0 ? 0x6A1216 : 0x123466) : VANG;
        // The border is 3 units thick when the door is selected, bet on or won, and 1 unit
        // otherwise. The loop draws day+1 nested outlines.
        int day = !chon && !phat ? scale(1) : scale(3);
        for (int i = 0; i < day + 1; i++) {
            g.setColor(mauVien);
            g.drawRoundRect(r[0] + i, r[1] + i, r[2] - 1 - i * 2,
                    r[3] - 1 - i * 2, banKinh, banKinh);
        }

        int tam = r[0] + r[2] / 2;
        int lh = fontSmall.getHeight();
        boolean coDuSan = !cuaThap(r);
        int chu = letterHeight(r);
        int duSan = coDuSan
                ? fontMedium.getHeight() + lh + scale(3)
                : lh + scale(2);
        // Centres the letter block (letters plus marks above, 150% of chu) together with the text
        // space, then moves down 40% of chu so the marks above yTren stay inside the door.
        int yChu = r[1] + (r[3] - (chu * 150 / 100 + duSan)) / 2
                + chu * 40 / 100;
        g.setColor(0x08101C);
        chuLon(g, cua, tam + scale(1), yChu + scale(2), chu);
        g.setColor(cua == 0 ? VANG : 0xEAF4FF);
        chuLon(g, cua, tam, yChu, chu);

        // Totals start just below the letters, with a tenth of the letter height plus scale(3) as
        // space.
        int yTong = yChu + chu + chu / 10 + scale(3);
        long xuCua = tong[cua];
        long luongCua = tong[2 + cua];
        int soNguoi = cua == 0 ? nTai : nXiu;
        // Luong totals are appended only when this door has any, so pure xu tables show a shorter
        // line.
        String tienTong = formatShort(xuCua) + " xu" + (luongCua > 0
                ? " + " + formatShort(luongCua) + " L" : "");
        // Short doors get a single small line and drop the bettor count if the combined text is
        // too wide.
        if (!coDuSan) {
            String tongNho = tienTong + " \u00b7 " + soNguoi + " ng\u01b0\u1eddi";
            drawText(g, fontSmall, fontSmall.stringWidth(tongNho)
                    <= r[2] - scale(6) ? tongNho : tienTong,
                    tam, yTong, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        Font fontSum = fontMedium.stringWidth(tienTong) > r[2] - scale(6)
                ? fontSmall : fontMedium;
        drawText(g, fontSum, tienTong, tam, yTong,
                0xFFFFFF, Graphics.HCENTER | Graphics.TOP);

        int yGhi = yTong + fontSum.getHeight() + scale(1);
        int rongChu = r[2] - scale(8);
        // When this door holds the player's own bet, the line is drawn on a dark pill. It shortens
        // step by step: count dropped first, then a compact form if still too wide.
        if (myDoor == cua && myAmount > 0) {
            String ghi = "B\u1ea1n: " + formatShort(myAmount)
                    + (tienToi == 0 ? " xu" : " l\u01b0\u1ee3ng");
            String ghiDu = ghi + (soNguoi > 1 ? " \u00b7 " + soNguoi + " ng\u01b0\u1eddi" : "");
            if (fontSmall.stringWidth(ghiDu) + scale(10) > rongChu) {
                ghiDu = fontSmall.stringWidth(ghi) + scale(10) > rongChu
                        ? "B\u1ea1n " + formatShort(myAmount) : ghi;
            }
            int rongBox = fontSmall.stringWidth(ghiDu) + scale(10);
            g.setColor(0x0B1422);
            g.fillRoundRect(tam - rongBox / 2, yGhi - scale(1),
                    rongBox, lh + scale(2), scale(8), scale(8));
            drawText(g, fontSmall, ghiDu, tam, yGhi,
                    VANG, Graphics.HCENTER | Graphics.TOP);
        } else {
            // Otherwise it shows the sum range for the door and the bettor count, dropping words
            // until it fits the width.
            String ghi = (cua == 0 ? "11 - 18" : "3 - 10")
                    + " \u00b7 " + soNguoi + " ng\u01b0\u1eddi \u0111\u1eb7t";
            if (fontSmall.stringWidth(ghi) > rongChu) {
                ghi = soNguoi + " ng\u01b0\u1eddi \u0111\u1eb7t";
            }
            if (fontSmall.stringWidth(ghi) > rongChu) {
                ghi = soNguoi + " ng\u01b0\u1eddi";
            }
            drawText(g, fontSmall, ghi, tam, yGhi,
                    0xFFE9B0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Null becomes "". Characters are removed from the end until the name plus ".." fits, but at
     * least one is kept, so very narrow widths can still overflow.
     */
    String truncName(String ten, int rong) {
        if (ten == null) return "";
        if (fontSmall.stringWidth(ten) <= rong) return ten;
        // bo bot tung ky tu den khi vua kem ".."
        while (ten.length() > 1
                && fontSmall.stringWidth(ten + "..") > rong) {
            ten = ten.substring(0, ten.length() - 1);
        }
        return ten + "..";
    }

    void drawPlayer(Graphics g, Object avatar, String ten,
            boolean toi, int x, int y, int ben, int rong,
            int doorDat) {
        // Draws the Actor facing away from the centre. If the avatar is missing or drawing throws,
        // a placeholder head and body are drawn instead.
        boolean ve = false;
        try {
            if (avatar != null) {
                Actor a = (Actor) avatar;
                a.dir = ben == 0 ? Direction.LEFT : Direction.RIGHT;
                a.paint(g, x, y, false);
                ve = true;
            }
        } catch (Throwable ignored) {
        }
        // Restores a full-screen clip before the name and marker are drawn.
        g.setClip(0, 0, w, h);
        if (!ve) {
            tron(g, x, y - AV_H + 12, 9, 0xF3D3AE);
            g.setColor(0x4A78C8);
            g.fillRoundRect(x - 8, y - AV_H + 22, 16, 20, 6, 6);
        }
        String hienTen = truncName(ten, rong);
        drawText(g, fontSmall, hienTen, x, y + 1,
                toi ? VANG : 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        // A coloured dot beside the head, on the outer side, shows which door the player bet on. A
        // negative doorDat draws nothing.
        if (doorDat >= 0) {
            int bx = x + (ben == 0 ? -13 : 13);
            int by = y - AV_H + 6;
            tron(g, bx, by, 6, 0xFFFFFF);
            tron(g, bx, by, 5, doorDat == 0 ? 0xD3262B : 0x2D6FD0);
        }
    }

    /** Ve hang nguoi choi duoi dia va cac bong chat cua ho. */
    void drawPlayers(Graphics g) {
        // Copies the player array references under lock and then draws without holding it, so
        // nhanNguoi can swap in a new list while this frame is drawn.
        int[] snapshotIds;
        int[] snapshotDoors;
        String[] snapshotNames;
        Object[] snapshotAvatars;
        int snapshotTotal;
        synchronized (lock) {
            snapshotIds = playerIds;
            snapshotDoors = playerDoors;
            snapshotNames = playerNames;
            snapshotAvatars = playerAvatars;
            snapshotTotal = tongNguoi;
        }
        int n = snapshotIds.length;
        // Slot arrays are reallocated only when the player count changes. They are refilled every
        // frame below.
        if (slotX.length != n) {
            slotX = new int[n];
            slotY = new int[n];
        }
        // cap nhat lai avatar moi giay
        if (now - lastAvatarUpdate > 1000L) {
            lastAvatarUpdate = now;
            for (int i = 0; i < n; i++) {
                try {
                    if (snapshotAvatars[i] != null) {
                        ((Actor) snapshotAvatars[i]).update();
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        int me = -1;
        try { me = GameMidlet.player.id; } catch (Throwable ignored) {}
        // Allows 32 pixels per figure. If the list does not fit, or the server total is larger,
        // one slot is kept for the "+n" badge. For width 200, perSlot is 6, so 8 players give 5
        // shown, 3 hidden and 6 slots with a step of 33.
        int perSlot = rectPlayers[2] / 32;
        int shown = n;
        if (shown > perSlot || snapshotTotal > n) {
            if (shown > perSlot - 1) shown = perSlot - 1;
        }
        int hidden = snapshotTotal - shown;
        int visualSlots = shown + (hidden > 0 ? 1 : 0);
        // Slots are spaced evenly and centred, at most 70 apart. With 3 slots and step 70, the x
        // offsets are -70, 0 and 70.
        int step = visualSlots > 0 ? rectPlayers[2] / visualSlots : 0;
        if (step > 70) step = 70;
        int tam = rectPlayers[0] + rectPlayers[2] / 2;
        int yDuoi = rectPlayers[1] + scale(2) + AV_H;

        for (int i = 0; i < n; i++) {
            slotX[i] = -1;
            if (i >= shown) continue;
            int x = tam + (i * 2 - (visualSlots - 1)) * step / 2;
            slotX[i] = x;
            slotY[i] = yDuoi;
            // The own player's name is highlighted. Figures at or left of the centre face left and
            // the rest face right.
            drawPlayer(g, snapshotAvatars[i], snapshotNames[i], snapshotIds[i] == me,
                    x, yDuoi, x <= tam ? 0 : 1, step - 2, snapshotDoors[i]);
        }

        if (hidden > 0) {
            String more = "+" + hidden;
            int x = tam + (shown * 2 - (visualSlots - 1)) * step / 2;
            int rb = fontSmall.stringWidth(more) + scale(8);
            g.setColor(0x0B1422);
            g.fillRoundRect(x - rb / 2, yDuoi - AV_H / 2
                    - fontSmall.getHeight() / 2 - scale(1),
                    rb, fontSmall.getHeight() + scale(2), scale(8), scale(8));
            drawText(g, fontSmall, more, x, yDuoi - AV_H / 2
                    - fontSmall.getHeight() / 2, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        }

        // Bubbles are laid out again each frame. Expired ones are freed, and ones whose speaker
        // has no visible slot become a toast and are freed.
        soBong = 0;
        for (int i = 0; i < bubbleIds.length; i++) {
            String text = bubbleTexts[i];
            if (text == null) continue;
            if (now > bubbleUntil[i]) { synchronized (lock) { if (bubbleTexts[i] == text) bubbleTexts[i] = null; } continue; }
            int owner = -1;
            for (int j = 0; j < n; j++) {
                if (snapshotIds[j] == bubbleIds[i] && slotX[j] >= 0) {
                    owner = j;
                    break;
                }
            }
            if (owner < 0) {
                // nguoi noi khong hien tren ban: dua cau chat len thong bao
                synchronized (lock) { if (bubbleTexts[i] == text) bubbleTexts[i] = null; }
                showToast(bubbleNames[i] + ": " + text);
                continue;
            }
            // Text wraps to at most two lines within scale(104) and is centred over the speaker's
            // head.
            String[] lines = haiDong(fontSmall, text, scale(104));
            int lh = fontSmall.getHeight();
            int rong = 0;
            for (int j = 0; j < lines.length; j++) {
                int lw = fontSmall.stringWidth(lines[j]);
                if (lw > rong) rong = lw;
            }
            int bw = rong + scale(10);
            int bh = lines.length * lh + scale(4);
            int bx = slotX[owner] - bw / 2;
            int by = slotY[owner] - AV_H + scale(4) - bh;
            // Keeps the bubble inside the usable width, two pixels from each side.
            if (bx < areaLeft + 2) bx = areaLeft + 2;
            if (bx + bw > areaRight - 2) bx = areaRight - 2 - bw;
            // A bubble that overlaps one placed earlier this frame is moved above it. Bubbles are
            // checked in slot order.
            for (int j = 0; j < soBong; j++) {
                if (bx < bongX[j] + bongW[j] + 2 && bongX[j] < bx + bw + 2
                        && by < bongY[j] + bongH[j]
                        && bongY[j] < by + bh) {
                    by = bongY[j] - bh - scale(3);
                }
            }
            // The bubble is never pushed into the header, even if this makes it overlap again.
            if (by < topH + 2) by = topH + 2;
            // Only six rectangles are kept, which equals the number of bubble slots.
            if (soBong < bongX.length) {
                bongX[soBong] = bx;
                bongY[soBong] = by;
                bongW[soBong] = bw;
                bongH[soBong] = bh;
                soBong++;
            }
            int muiY = slotY[owner] - AV_H + scale(4);
            g.setColor(0x10203A);
            g.fillRoundRect(bx - 1, by - 1, bw + 2, bh + 2, scale(8), scale(8));
            // The tail is drawn only when the bubble still reaches the head. A bubble lifted above
            // another gets no tail.
            if (by + bh >= muiY) {
                g.fillTriangle(slotX[owner] - scale(4) - 1, by + bh,
                        slotX[owner] + scale(4) + 1, by + bh,
                        slotX[owner], by + bh + scale(5) + 1);
            }
            g.setColor(0xFFFFFF);
            g.fillRoundRect(bx, by, bw, bh, scale(8), scale(8));
            if (by + bh >= muiY) {
                g.fillTriangle(slotX[owner] - scale(4), by + bh - 1,
                        slotX[owner] + scale(4), by + bh - 1,
                        slotX[owner], by + bh + scale(4));
            }
            g.setFont(fontSmall);
            g.setColor(0x10203A);
            for (int j = 0; j < lines.length; j++) {
                g.drawString(lines[j], bx + bw / 2, by + scale(2) + j * lh,
                        Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the disc rings. Before the first snapshot it shows a waiting label, in stage 0 a
     * countdown, and in stage 1 the shaking bowl followed by the dice.
     */
    void drawDisc(Graphics g) {
        int r = radius;
        tron(g, centerX, centerY + scale(4), r, 0x060A12);
        tron(g, centerX, centerY, r, 0x8A5A14);
        tron(g, centerX, centerY, r - scale(2), VANG);
        tron(g, centerX, centerY, r - scale(6), 0x5B3A0C);
        tron(g, centerX, centerY, r - scale(8), KEM);
        tron(g, centerX, centerY, r * 62 / 100, 0xF3E3B8);

        if (!hasData) {
            drawText(g, fontSmall, "\u0110ang v\u00e0o b\u00e0n...",
                    centerX, centerY - fontSmall.getHeight() / 2,
                    0x5B3A0C, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (giaiDoan == 0) {
            // In the last 5 ticks the countdown turns red and blinks every 300 ms. The text label
            // appears only when the radius is at least scale(44).
            boolean gap = timeLeft <= 5;
            boolean coChu = r >= scale(44);
            int caoSo = coChu ? r * 62 / 100 : r * 80 / 100;
            if (!gap || (now / 300L & 1L) == 0L) {
                g.setColor(gap ? 0xD3262B : 0x2A2018);
                soLon(g, timeLeft, centerX,
                        coChu ? centerY - scale(3) : centerY, caoSo);
            }
            if (coChu) {
                drawText(g, fontSmall, gap ? "S\u1eafp kh\u00f3a c\u01b0\u1ee3c" : "\u0110\u1eb7t c\u01b0\u1ee3c",
                        centerX, centerY + caoSo / 2 + scale(1),
                        0x7A5A20, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        // trong LAC_MS dau la hieu ung lac bat, sau do hien ba vien xuc xac
        long lac = now - resultTime;
        // Die size is 40% of the disc radius. The three dice sit in a triangle offset by 62% and
        // 46% of that size.
        int canh = r * 40 / 100;
        if (lac < LAC_MS) {
            int rung = scale(3);
            // The shake offsets the bowl by -2..2 steps on each axis, taken from the frame time
            // with different periods so the motion does not repeat in a simple pattern.
            int lx = (int) ((now / 37) % 5) - 2;
            int ly = (int) ((now / 53) % 5) - 2;
            int tX = centerX + lx * rung / 2;
            int tY = centerY + ly * rung / 2;
            int r2 = r * 78 / 100;
            tron(g, tX, tY + scale(3), r2, 0x3A2408);
            tron(g, tX, tY, r2, 0x8E1B1F);
            tron(g, tX, tY, r2 - scale(3), 0xC02A30);
            tron(g, tX - r2 / 4, tY - r2 / 4, r2 * 45 / 100, 0xD8474C);
            tron(g, tX, tY, r2 * 22 / 100, 0x8A5A14);
            tron(g, tX, tY, r2 * 16 / 100, VANG);
            return;
        }
        // After the shake, the dice and a pill with the sum and side are shown. Its colour follows
        // the same >= 11 rule as drawDoor.
        int tong = dice[0] + dice[1] + dice[2];
        vien(g, dice[0], centerX, centerY - canh * 62 / 100, canh);
        vien(g, dice[1], centerX - canh * 62 / 100,
                centerY + canh * 46 / 100, canh);
        vien(g, dice[2], centerX + canh * 62 / 100,
                centerY + canh * 46 / 100, canh);

        String kq = tong + (tong >= 11 ? " - T\u00c0I" : " - X\u1ec8U");
        Font f = pickFont(r * 30 / 100);
        int rb = f.stringWidth(kq) + scale(12);
        int cb = f.getHeight() + scale(2);
        int y = centerY + r - cb - scale(1);
        g.setColor(tong >= 11 ? DO : XANH);
        g.fillRoundRect(centerX - rb / 2, y, rb, cb,
                scale(8), scale(8));
        g.setColor(VANG);
        g.drawRoundRect(centerX - rb / 2, y, rb - 1, cb - 1,
                scale(8), scale(8));
        drawText(g, f, kq, centerX, y + scale(1),
                0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
    }

    void drawHistory(Graphics g) {
        // dang lac thi giau cau moi nhat de khong lo ket qua truoc
        int n = cau.length;
        if (n > 0 && giaiDoan == 1 && now - resultTime < LAC_MS) n--;
        // Landscape and compact portrait use one row of 20 dots; tall portrait uses two rows of
        // 10.
        boolean motDong = ngang || smallScreen;
        int dong = motDong ? 1 : 2;
        int moi = motDong ? 20 : 10;
        int rLabel = 0;
        if (ngang) {
            String label = "20 c\u1ea7u g\u1ea7n nh\u1ea5t";
            rLabel = fontSmall.stringWidth(label) + scale(8);
            drawText(g, fontSmall, label, rectHistory[0] + scale(2),
                    rectHistory[1] + (rectHistory[3] - fontSmall.getHeight()) / 2,
                    0xB9C8E0, Graphics.LEFT | Graphics.TOP);
        }
        // Cell size fits the width left after the label and the row height, whichever is smaller.
        int vung = rectHistory[2] - rLabel;
        int o = vung / moi;
        int dongH = rectHistory[3] / dong;
        if (o > dongH) o = dongH;
        int day = o * 42 / 100;
        if (day < 2) day = 2;
        // Leading dim dots fill the cells so the newest result is always last. With n=15, cells
        // 0..4 are empty. With n=25, bu is -5 and only the last 20 entries are shown.
        int bu = 20 - n;
        int x0 = rectHistory[0] + rLabel + (vung - o * moi) / 2;
        for (int i = 0; i < 20; i++) {
            int vt = i - bu;
            int tX = x0 + (i % moi) * o + o / 2;
            int tY = rectHistory[1] + (i / moi) * dongH + dongH / 2;
            if (vt < 0) {
                tron(g, tX, tY, day, 0x1B2A44);
                continue;
            }
            boolean tai = cau[vt] >= 11;
            // The newest shown result gets a white ring.
            if (vt == n - 1) tron(g, tX, tY, day + scale(2), 0xFFFFFF);
            tron(g, tX, tY, day, 0x08101C);
            tron(g, tX, tY, day - 1, tai ? 0xD3262B : 0x2D6FD0);
            // A letter is drawn inside the dot only if the cell is taller than the small font.
            if (o >= fontSmall.getHeight() + 2) {
                drawText(g, fontSmall, tai ? "T" : "X",
                        tX, tY - fontSmall.getHeight() / 2,
                        0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws a shadow, a rim (white when selected), eight white notches of 14° every 45°, an inner
     * ring and the label. A selected chip also gets a double yellow outline.
     */
    void veChip(Graphics g, int so) {
        int[] r = rChip[so];
        int v = (r[2] < r[3] ? r[2] : r[3]) / 2 - scale(1);
        int tam = r[0] + r[2] / 2;
        int giua = r[1] + r[3] / 2;
        boolean dang = chip == so;
        tron(g, tam, giua + scale(2), v, 0x060A12);
        tron(g, tam, giua, v,
                dang ? 0xFFFFFF : 0xE8E0CC);
        tron(g, tam, giua, v - scale(2), MAU_CHIP[so]);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 8; i++) {
            g.fillArc(tam - v + scale(2), giua - v + scale(2),
                    (v - scale(2)) * 2, (v - scale(2)) * 2,
                    i * 45 + 8, 14);
        }
        tron(g, tam, giua, v * 76 / 100, 0xFFFFFF);
        tron(g, tam, giua, v * 76 / 100 - 1, MAU_CHIP[so]);
        // The label follows the current currency, so switching currency relabels the chips without
        // moving them.
        String nhan = tien == 0 ? TEN_XU[so] : TEN_LUONG[so];
        Font f = pickFont(v);
        // If the label is wider than 145% of the radius, it drops straight to the small font.
        if (f.stringWidth(nhan) > v * 145 / 100) f = fontSmall;
        drawText(g, f, nhan, tam, giua - f.getHeight() / 2,
                0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        if (dang) {
            g.setColor(VANG);
            g.drawArc(tam - v - 1, giua - v - 1,
                    v * 2 + 2, v * 2 + 2, 0, 360);
            g.drawArc(tam - v - 2, giua - v - 2,
                    v * 2 + 4, v * 2 + 4, 0, 360);
        }
    }

    // ===== ve chinh =====
    protected void paint(Graphics g) {
        // now and layout() are set first because every draw method below uses them. The draw order
        // puts chips and buttons under the banner, the player bubbles above them, and the chat box
        // last on top.
        try {
            now = System.currentTimeMillis();
            layout();
            // During the shake the header keeps the old balances, so the win or loss is not shown
            // before the dice appear.
            boolean dangLac = giaiDoan == 1
                    && now - resultTime < LAC_MS;
            if (!dangLac) {
                xuHien = xu;
                luongHien = luong;
            }
            // A held notice is released in stage 1 once the shake ends. In stage 0 it is released
            // 5 s after it was held.
            if (pendingNotice != null
                    && (giaiDoan == 1 ? !dangLac
                        : now - pendingNoticeTime > 5000L)) {
                showToast(pendingNotice);
                pendingNotice = null;
            }
            g.setColor(0x0B1424);
            g.fillRect(0, 0, w, h);
            g.setColor(0x10203A);
            g.fillRect(0, 0, w, topH);
            int banX = areaLeft + scale(2);
            int banW = areaRight - areaLeft - scale(4);
            // The felt ends just above the player row. The rail, history background and header are
            // painted next, before any content.
            int banH = rectPlayers[1] - topH - scale(1);
            g.setColor(0x0E5A3C);
            g.fillRoundRect(banX, topH, banW, banH, scale(16), scale(16));
            g.setColor(0x127048);
            g.fillRoundRect(banX + scale(3), topH + scale(3),
                    banW - scale(6), banH - scale(6), scale(14), scale(14));
            g.setColor(0x0A4A30);
            g.drawRoundRect(banX + scale(3), topH + scale(3),
                    banW - scale(6) - 1, banH - scale(6) - 1, scale(14), scale(14));
            int keX = rectPlayers[0];
            int keY = rectPlayers[1] + scale(1);
            int keW = rectPlayers[2];
            int keH = rectPlayers[3] - scale(2);
            g.setColor(0x4A321F);
            g.fillRoundRect(keX, keY, keW, keH, scale(10), scale(10));
            g.setColor(0x6B4A2E);
            g.fillRoundRect(keX + scale(2), keY + scale(2),
                    keW - scale(4), keH - scale(4), scale(8), scale(8));
            g.setColor(0x5A3D26);
            // Plank lines every scale(26) across the rail, stopping scale(6) before its right end.
            for (int vach = keX + scale(26);
                    vach < keX + keW - scale(6); vach += scale(26)) {
                g.fillRect(vach, keY + scale(3), 1, keH - scale(6));
            }
            g.setColor(0x7D5937);
            g.fillRect(keX + scale(8), keY + scale(3), keW - scale(16), 1);
            g.setColor(0x10203A);
            g.fillRoundRect(rectHistory[0], rectHistory[1] + 1,
                    rectHistory[2], rectHistory[3] - 1, scale(10), scale(10));

            // --- tieu de
            Font fHead = pickFont(topH - scale(6));
            String tieuDe = "T\u00c0I X\u1ec8U"
                    + (hasData ? "  #" + phien : "");
            String suDu = cham(xuHien) + " xu  |  "
                    + cham(luongHien) + " L";
            Font fsTien = fHead;
            // The header must fit left of the chat button. The steps are applied in order until it
            // fits: small font for the balance, short number forms, title without the session
            // number, then no title.
            int rongHead = rChat[0] - scale(16) - areaLeft - scale(6);
            if (fHead.stringWidth(tieuDe) + fsTien.stringWidth(suDu) > rongHead) {
                fsTien = fontSmall;
            }
            if (fHead.stringWidth(tieuDe) + fsTien.stringWidth(suDu) > rongHead) {
                suDu = formatShort(xuHien) + " xu | " + formatShort(luongHien) + " L";
            }
            if (fHead.stringWidth(tieuDe) + fsTien.stringWidth(suDu) > rongHead) {
                tieuDe = "T\u00c0I X\u1ec8U";
            }
            if (fHead.stringWidth(tieuDe) + fsTien.stringWidth(suDu) > rongHead) {
                tieuDe = "";
            }
            drawText(g, fHead, tieuDe, areaLeft + scale(6),
                    (topH - fHead.getHeight()) / 2, VANG,
                    Graphics.LEFT | Graphics.TOP);
            // Balances are hidden until the first snapshot arrives.
            if (hasData) {
                drawText(g, fsTien, suDu, rChat[0] - scale(6),
                        (topH - fsTien.getHeight()) / 2,
                        0xFFFFFF, Graphics.RIGHT | Graphics.TOP);
            }
            drawButton(g, rThoat, "X", 0xB5262C, 0xFFFFFF, false);
            // The chat button has an empty label; a white bubble icon with three dots is drawn
            // over it next.
            drawButton(g, rChat, "", 0x2D6FD0, 0xFFFFFF, chatBox.mo);
            int chatX = rChat[0] + rChat[2] / 2;
            int chatY = rChat[1] + rChat[3] / 2 - scale(1);
            int chatW = scale(16);
            int chatH = scale(11);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(chatX - chatW / 2, chatY - chatH / 2,
                    chatW, chatH, scale(6), scale(6));
            g.fillTriangle(chatX - scale(4), chatY + chatH / 2 - 1,
                    chatX, chatY + chatH / 2 - 1,
                    chatX - scale(5), chatY + chatH / 2 + scale(3));
            for (int i = -1; i <= 1; i++) {
                tron(g, chatX + i * scale(4), chatY,
                        scale(1) > 0 ? scale(1) : 1, 0x2D6FD0);
            }

            // --- hai cua, dia va cau
            drawDoor(g, rectBig, 0);
            drawDoor(g, rectSmall, 1);
            drawDisc(g);
            drawHistory(g);

            // --- phinh
            for (int i = 0; i < 5; i++) veChip(g, i);

            // --- [Xu] + [Xoa] [Dat cuoc]
            drawButton(g, rTien, tien == 0 ? "Xu" : "L\u01b0\u1ee3ng",
                    tien == 0 ? 0xB9861A : 0x7A4FC0, 0xFFFFFF, false);
            drawButton(g, rectClear, "X\u00f3a", 0x3A4A66, 0xFFFFFF, false);
            String nutDat;
            // The bet button is highlighted only when every check in placeBet would pass.
            boolean coBet = giaiDoan == 0 && myDoor < 0
                    && selDoor >= 0 && pendingBet > 0;
            // The label shows the confirmed own bet first, then the pending amount with the chosen
            // door, and otherwise a default label.
            if (myDoor >= 0) {
                nutDat = "\u0110\u00e3 \u0111\u1eb7t " + formatShort(myAmount)
                        + (tienToi == 0 ? " xu " : " L ")
                        + (myDoor == 0 ? "T\u00e0i" : "X\u1ec9u");
            } else if (pendingBet > 0) {
                nutDat = "\u0110\u1eb7t " + formatShort(pendingBet)
                        + (selDoor == 0 ? " T\u00e0i" : selDoor == 1 ? " X\u1ec9u" : "");
            } else nutDat = "\u0110\u1eb7t c\u01b0\u1ee3c";
            drawButton(g, rectBet, nutDat,
                    coBet ? 0x1F9D55 : 0x2C5A44, coBet ? 0xFFFFFF : 0xA9C4B6,
                    coBet);

            drawBanner(g);
            drawPlayers(g);
            if (chatBox.mo) {
                // The chat box is drawn last, just below the header, so it covers the whole table.
                int rowH = fontSmall.getHeight() + scale(8);
                chatBox.ve(g, fontSmall, areaLeft + scale(4),
                        topH + scale(1), areaRight - areaLeft - scale(8),
                        rowH, now, 1);
            }
        } catch (Throwable ignored) {
        }
    }

    String hintText() {
        // Touch devices get the tap instructions; others get the key instructions handled in
        // keyPressed.
        return hasPointerEvents()
                ? "Ch\u1ea1m c\u1eeda T\u00c0I ho\u1eb7c X\u1ec8U, ch\u1ea1m ph\u1ec9nh \u0111\u1ec3 c\u1ed9ng ti\u1ec1n r\u1ed3i b\u1ea5m \u0110\u1eb7t"
                : "Tr\u00e1i/ph\u1ea3i: c\u1eeda. L\u00ean: c\u1ed9ng ti\u1ec1n. Xu\u1ed1ng: \u0111\u1ed5i ph\u1ec9nh. 5: \u0111\u1eb7t";
    }

    String trangThai() {
        // Text for the fixed banner when no toast is active. It is empty before the first
        // snapshot, then a result line, the own-bet line, or the hint.
        if (!hasData) return "";
        if (giaiDoan == 1) {
            int tong = dice[0] + dice[1] + dice[2];
            if (now - resultTime < LAC_MS) return "\u0110ang l\u1eafc...";
            return "K\u1ebft qu\u1ea3 phi\u00ean #" + phien + ": "
                    + tong + (tong >= 11 ? " - T\u00e0i" : " - X\u1ec9u");
        }
        if (myDoor >= 0) {
            return "B\u1ea1n \u0111\u00e3 \u0111\u1eb7t " + formatShort(myAmount)
                + (tienToi == 0 ? " xu" : " l\u01b0\u1ee3ng")
                    + " v\u00e0o " + (myDoor == 0 ? "T\u00e0i" : "X\u1ec9u")
                    + ", ch\u1edd m\u1edf b\u00e1t";
        }
        return hintText();
    }

    /** Tach 1 cau thong bao lam toi da 2 dong, uu tien ngat o dau cach. */
    static String[] haiDong(Font f, String s, int rongMax) {
        // Text that fits stays on one line. Otherwise it breaks at the last space whose prefix
        // fits.
        if (f.stringWidth(s) <= rongMax) return new String[] { s };
        int cat = -1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                if (f.stringWidth(s.substring(0, i)) > rongMax) break;
                cat = i;
            }
        }
        // If there is no usable space, including one only at index 0, the text is returned as a
        // single unwrapped line that may overflow.
        if (cat <= 0) return new String[] { s };
        String dong2 = s.substring(cat + 1);
        // An overlong second line keeps losing its last four characters, with "..." appended,
        // until it fits or is 4 characters long. "abcdefgh" becomes "abcd..." and then "abc...".
        while (dong2.length() > 4
                && f.stringWidth(dong2) > rongMax) {
            dong2 = dong2.substring(
                    0, dong2.length() - 4) + "...";
        }
        return new String[] { s.substring(0, cat), dong2 };
    }

    void drawBanner(Graphics g) {
        boolean coToast = now < toastDen && toast.length() > 0;
        // With a fixed banner, it always shows either the toast or the status text. Without one,
        // only an active toast is drawn, floating under the header.
        if (bangH > 0) {
            // bang thong bao co dinh: hien toast neu co, khong thi trang thai phien
            int cx = areaLeft + scale(4);
            int cy = topH + scale(2);
            int cr = areaRight - areaLeft - scale(8);
            int ch = bangH - scale(2);
            g.setColor(coToast ? 0x16263F : 0x0D1A2E);
            g.fillRoundRect(cx, cy, cr, ch, scale(8), scale(8));
            g.setColor(coToast ? VANG : 0x22385C);
            g.drawRoundRect(cx, cy, cr - 1, ch - 1, scale(8), scale(8));
            String chuBang = coToast ? toast : trangThai();
            String[] ds = haiDong(fontSmall, chuBang, cr - scale(10));
            int lh = fontSmall.getHeight();
            int y0 = cy + (ch - ds.length * lh) / 2;
            for (int i = 0; i < ds.length; i++) {
                drawText(g, fontSmall, ds[i], (areaLeft + areaRight) / 2, y0 + i * lh,
                        coToast ? 0xFFFFFF : 0xB9C8E0, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        if (!coToast) return;
        String[] ds = haiDong(fontSmall, toast, areaRight - areaLeft - scale(28));
        int lh = fontSmall.getHeight();
        int rong = 0;
        for (int i = 0; i < ds.length; i++) {
            int lw = fontSmall.stringWidth(ds[i]);
            if (lw > rong) rong = lw;
        }
        int cr = rong + scale(18);
        int ch = ds.length * lh + scale(8);
        int cx = (areaLeft + areaRight - cr) / 2;
        int cy = topH + scale(1);
        g.setColor(0x060A12);
        g.fillRoundRect(cx, cy + scale(2), cr, ch,
                scale(10), scale(10));
        g.setColor(0x16263F);
        g.fillRoundRect(cx, cy, cr, ch, scale(10), scale(10));
        g.setColor(VANG);
        g.drawRoundRect(cx, cy, cr - 1, ch - 1,
                scale(10), scale(10));
        for (int i = 0; i < ds.length; i++) {
            drawText(g, fontSmall, ds[i], (areaLeft + areaRight) / 2, cy + scale(4) + i * lh, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ===== dieu khien =====
    long maxBet() {
        // Result is the smaller of the balance and the cap for the chosen currency. With 3,000,000
        // xu and a 50,000,000 cap, it is 3,000,000.
        long coc = tien == 0 ? xu : luong;
        long gioiHan = tien == 0 ? (long) maxXu : maxLuong;
        return coc < gioiHan ? coc : gioiHan;
    }

    void congChip(int i) {
        // The chip stays selected even when the add below is refused, so key UP keeps adding the
        // same chip.
        chip = i;
        // Nothing is added after betting this session or outside stage 0; a toast explains which
        // case applies.
        if (giaiDoan != 0 || myDoor >= 0) {
            showToast(myDoor >= 0
                    ? "B\u1ea1n \u0111\u00e3 \u0111\u1eb7t phi\u00ean n\u00e0y r\u1ed3i"
                    : "\u0110ang m\u1edf k\u1ebft qu\u1ea3, ch\u1edd phi\u00ean m\u1edbi");
            return;
        }
        long gia = tien == 0 ? CHIP_XU[i] : CHIP_LUONG[i];
        long toi = maxBet();
        // An add that would pass the maximum fills up to the maximum once, then refuses. With a
        // 250,000 maximum, 200,000 pending and a 100K chip, pending becomes 250,000, and the next
        // tap shows a toast.
        if (pendingBet + gia > toi) {
            if (pendingBet >= toi) {
                showToast(toi <= 0
                        ? "B\u1ea1n kh\u00f4ng \u0111\u1ee7 " + (tien == 0 ? "xu" : "l\u01b0\u1ee3ng")
                        : "\u0110\u00e3 t\u1edbi m\u1ee9c t\u1ed1i \u0111a " + formatShort(toi));
                return;
            }
            pendingBet = toi;
        } else {
            pendingBet += gia;
        }
    }

    void doiTien() {
        // Switches currency between 0 and 1.
        tien = 1 - tien;
        // so tien dang chon tinh theo loai tien cu nen bo di
        pendingBet = 0;
    }

    void placeBet() {
        // Checks run in order: already bet, wrong stage, no door, no amount. Each failure shows
        // its own toast and sends nothing.
        if (myDoor >= 0) {
            showToast("B\u1ea1n \u0111\u00e3 \u0111\u1eb7t phi\u00ean n\u00e0y r\u1ed3i");
            return;
        }
        if (giaiDoan != 0) {
            showToast("\u0110ang m\u1edf k\u1ebft qu\u1ea3, ch\u1edd phi\u00ean m\u1edbi");
            return;
        }
        if (selDoor < 0) {
            showToast("Ch\u1ecdn c\u1eeda T\u00c0I ho\u1eb7c X\u1ec8U tr\u01b0\u1edbc");
            return;
        }
        if (pendingBet <= 0) {
            showToast("Ch\u1ea1m ph\u1ec9nh \u0111\u1ec3 ch\u1ecdn s\u1ed1 ti\u1ec1n");
            return;
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // The int cast keeps the amount, since congChip never lets pendingBet exceed maxBet
            // and the caps are ints.
            dos.writeByte(selDoor);
            dos.writeByte(tien);
            dos.writeInt((int) pendingBet);
            send(C_CUOC, os.toByteArray());
            // pendingBet clears right after sending. myDoor changes only when the server's next
            // snapshot arrives, so the button shows the default label until then.
            pendingBet = 0;
        } catch (Throwable e) {
        }
    }

    void moChat() {
        // The chat box is placed just below the header, one small line plus margin down.
        chatBox.bat(this, topH + scale(1) + fontSmall.getHeight()
                + scale(12));
    }

    protected void pointerPressed(int x, int y) {
        try {
            // An open chat box consumes touches first. The chat button is checked before exit
            // because it sits next to the exit zone.
            if (chatBox.cham(x, y)) return;
            if (trong(rChat, x, y)) { moChat(); return; }
            // Besides the exit button itself, any tap in the header at or right of the button's
            // left edge (less two units) also closes the screen.
            if (trong(rThoat, x, y) || y <= topH + scale(4)
                    && x >= rThoat[0] - scale(2)) {
                dong();
                return;
            }
            // Door taps only change the selection; the amount is added with chips and sent with
            // the bet button.
            if (trong(rectBig, x, y)) { selDoor = 0; return; }
            if (trong(rectSmall, x, y)) { selDoor = 1; return; }
            for (int i = 0; i < 5; i++) {
                if (trong(rChip[i], x, y)) { congChip(i); return; }
            }
            if (trong(rTien, x, y)) { doiTien(); return; }
            if (trong(rectClear, x, y)) { pendingBet = 0; return; }
            if (trong(rectBet, x, y)) { placeBet(); return; }
        } catch (Throwable e) {
        }
    }

    protected void keyPressed(int phim) {
        try {
            // The chat box gets first chance at each key. '1' and '7' open it, and only then are
            // the table keys handled.
            if (chatBox.phim(phim)) return;
            if (phim == '1' || phim == '7') { moChat(); return; }
            // action stays 0 if getGameAction throws, so only raw digit and key codes work in that
            // case.
            int action = 0;
            try {
                action = getGameAction(phim);
            } catch (Throwable ignored) {
            }
            // Close keys are checked before game actions, so they close the screen even if they
            // also map to a direction.
            if (phim == -7 || phim == -22 || phim == Canvas.KEY_POUND) {
                dong();
            } else if (phim == -6 || phim == -21 || phim == '*') {
                // softkey hoac '*': doi xu/luong
                doiTien();
            } else if (phim == '0') {
                pendingBet = 0;
            } else if (action == Canvas.LEFT || phim == '4') {
                // Left and right, or '4' and '6', choose door 0 and door 1 respectively.
                selDoor = 0;
            } else if (action == Canvas.RIGHT || phim == '6') {
                selDoor = 1;
            } else if (action == Canvas.UP || phim == '2') {
                // cong them menh gia phinh dang chon
                congChip(chip);
            } else if (action == Canvas.DOWN || phim == '8') {
                // doi sang menh gia phinh ke tiep
                chip = (chip + 1) % 5;
            } else if (action == Canvas.FIRE || phim == '5' || phim == -5) {
                placeBet();
            }
        } catch (Throwable e) {
        }
    }
}
