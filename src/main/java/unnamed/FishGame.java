/*
 * Runs one multiplayer fish-shooting table as a full-screen MIDP canvas. onMessage takes raw
 * incoming messages: an S_OPEN snapshot builds a fresh instance through open(), which starts the
 * game thread, and every other message is queued in inbox for that thread. Each frame of run()
 * sends pending chat, drains the queue through handle(), advances fish, bullets and effects in
 * update(), then repaints. Key and pointer callbacks only set flags and targets that update() and
 * tryFire() act on. Paths and seats live in a 0..1000 table space mapped to pixels, mirrored when
 * the local seat is 2 or 3.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameCore;
import main.GameMidlet;

public class FishGame extends Canvas implements Runnable {

    /**
     * Command byte for every outgoing Packet built by send(); the first body byte after it is one
     * of the C_ sub-types.
     */
    static final byte CMD = (byte) 0x88;

    /**
     * Incoming message types, read as the first byte of the data passed to onMessage and switched
     * on in handle().
     */
    static final int S_OPEN = 0x00;
    static final int S_FISH = 0x01;
    static final int S_SHOT = 0x02;
    static final int S_DIE = 0x03;
    static final int S_SEAT = 0x04;
    static final int S_BAL = 0x05;
    static final int S_MSG = 0x06;
    static final int S_CLOSE = 0x07;
    static final int S_BETS = 0x08;
    static final int S_BANNER = 0x09;

    static final int S_RARE = 0x0A;
    static final int S_ITEMS = 0x0B;
    static final int S_BUFF = 0x0C;
    static final int S_DROP = 0x0D;
    static final int S_SHOT2 = 0x0E;

    /**
     * Outgoing sub-types written by send() after CMD. They share a numeric range with the S_
     * values, which only works because the two sets travel in opposite directions.
     */
    static final int C_USE = 0x10;
    static final int C_SHOOT2 = 0x11;

    static final int C_CHAT = 0x12;

    static final int S_CHAT = 0x0F;

    static final int S_DEM = 0x10;

    static final int S_CANH = 0x11;

    /**
     * Scene names indexed by canh (0..2); paint shows the current one for 3.2 s after canh
     * changes.
     */
    static final String[] TEN_CANH = { "R\u1ea1n san h\u00f4", "V\u1ecbnh ng\u1ecdc b\u00edch", "Bi\u1ec3n s\u00e2u t\u00edm" };
    /**
     * Minutes per scene from S_CANH; while it is 0, paint keeps canh at 0 and the background never
     * cycles.
     */
    int canhPhut;
    int canh;
    /**
     * Starts far in the past so the scene title check in paint (now - canhAt < 3200) fails until
     * canh really changes.
     */
    long canhAt = -100000;

    /**
     * Progress bar data from S_DEM: drawDem shows demCo out of demCan above fish demFid for 1.8 s
     * after demAt; demFid -1 or demCan 0 hides it.
     */
    int demFid = -1, demCo, demCan;
    long demAt;

    /**
     * Item kinds; the same index selects TEN_VP, TA_VP, MAU_VP, items, itemPulse, buffDur and the
     * second index of seatBuff.
     */
    static final int K_BANG = 0;
    static final int K_AIM = 1;
    static final int K_3NONG = 2;
    static final int K_TO = 3;

    /**
     * Item labels and descriptions used in toasts; TA_VP[K_TO] ends in "x" because the S_BUFF
     * toast appends bigPct as a decimal.
     */
    static final String[] TEN_VP = { "\u0110\u00f3ng b\u0103ng", "Ng\u1eafm chu\u1ea9n", "\u0110\u1ea1n 3 n\u00f2ng", "\u0110\u1ea1n to" };
    static final String[] TA_VP = { "c\u00e1 \u0111\u1ee9ng y\u00ean", "\u0111\u1ea1n t\u1ef1 bay v\u00e0o gi\u1eefa th\u00e2n c\u00e1",
            "m\u1ed7i l\u1ea7n b\u1eafn 3 vi\u00ean", "\u0111\u1ea1n to, c\u01b0\u1ee3c v\u00e0 th\u01b0\u1edfng x" };
    /**
     * Ring colour of each item button and of the item icon that flies in on S_DROP.
     */
    static final int[] MAU_VP = { 0x62d8ff, 0xff5c5c, 0xffb347, 0xc98bff };

    /**
     * Sprite transform codes for drawRegion, indexed by the quarter (band) of a 32-sector heading:
     * ROT holds none, rot90, rot180 and rot270, and MROT the mirrored forms used for sectors 5..7
     * of a quarter so five sheet columns cover all 32 headings.
     */
    static final int[] ROT = { 0, 5, 3, 6 };
    static final int[] MROT = { 4, 2, 7, 1 };
    /**
     * Glyph order in the number strips; the index of a character is its column, and characters
     * missing from it are skipped but still advance the pen.
     */
    static final String DIGITS = "0123456789.+-x";

    // 1 on small screens, 2 on large ones
    static int scale = 1;

    /**
     * Sprite cache keyed by base name. A value is either an Image or a non-Image marker left by a
     * failed load, so a missing file is tried once; cleared when scale changes, and fish entries
     * are dropped by evict().
     */
    static final Hashtable images = new Hashtable();

    /**
     * Per fish type 0..63, an 18-int row from meta.bin: frame count, two size values used for hit
     * ellipses and labels, then width, height and sheet y for five heading columns. Null until
     * loadMeta runs; halved at scale 1.
     */
    static int[][] meta;
    /**
     * Background already stretched to the screen plus an 8*scale margin so shaking never shows an
     * edge; nulled whenever size or scene changes.
     */
    Image seaBg;
    /**
     * Bits of tflags; code tests (flags & 3) != 0 to treat a fish as rare, meaning boss or flyer.
     */
    static final int F_BOSS = 1;
    static final int F_FLYER = 2;

    static final int C_SHOOT = 10;
    static final int C_HIT = 11;
    static final int C_BET = 12;
    static final int C_LEAVE = 13;
    static final int C_HELLO = 14;

    static final int C_CUR = 15;

    /**
     * Sent as one short in C_HELLO.
     */
    static final int VERSION = 7;

    static final boolean DEBUG = false;

    /**
     * Raw message arrays shared between the caller of onMessage and the game thread; both sides
     * lock inbox itself.
     */
    static final Vector inbox = new Vector();

    /**
     * The open table, or null; onMessage queues only while it is set and close() clears it.
     */
    static FishGame inst;

    // sine per degree, scaled by 4096
    static final int[] SIN = { 0, 71, 143, 214, 286, 357, 428, 499, 570, 641, 711, 782, 852, 921, 991, 1060, 1129, 1198,
            1266, 1334, 1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986, 2048, 2110, 2171, 2231, 2290, 2349,
            2408, 2465, 2522, 2578, 2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091, 3138, 3183, 3228, 3271,
            3314, 3355, 3396, 3435, 3474, 3511, 3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824, 3849, 3873,
            3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021, 4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095,
            4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991, 3974, 3956, 3937, 3917,
            3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547, 3511, 3474, 3435, 3396, 3355,
            3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687, 2633, 2578, 2522, 2465,
            2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860, 1796, 1731, 1666, 1600, 1534, 1468, 1401, 1334,
            1266, 1198, 1129, 1060, 991, 921, 852, 782, 711, 641, 570, 499, 428, 357, 286, 214, 143, 71, 0, -71, -143,
            -214, -286, -357, -428, -499, -570, -641, -711, -782, -852, -921, -991, -1060, -1129, -1198, -1266, -1334,
            -1401, -1468, -1534, -1600, -1666, -1731, -1796, -1860, -1923, -1986, -2048, -2110, -2171, -2231, -2290,
            -2349, -2408, -2465, -2522, -2578, -2633, -2687, -2741, -2793, -2845, -2896, -2946, -2996, -3044, -3091,
            -3138, -3183, -3228, -3271, -3314, -3355, -3396, -3435, -3474, -3511, -3547, -3582, -3617, -3650, -3681,
            -3712, -3742, -3770, -3798, -3824, -3849, -3873, -3896, -3917, -3937, -3956, -3974, -3991, -4006, -4021,
            -4034, -4046, -4056, -4065, -4074, -4080, -4086, -4090, -4094, -4095, -4096, -4095, -4094, -4090, -4086,
            -4080, -4074, -4065, -4056, -4046, -4034, -4021, -4006, -3991, -3974, -3956, -3937, -3917, -3896, -3873,
            -3849, -3824, -3798, -3770, -3742, -3712, -3681, -3650, -3617, -3582, -3547, -3511, -3474, -3435, -3396,
            -3355, -3314, -3271, -3228, -3183, -3138, -3091, -3044, -2996, -2946, -2896, -2845, -2793, -2741, -2687,
            -2633, -2578, -2522, -2465, -2408, -2349, -2290, -2231, -2171, -2110, -2048, -1986, -1923, -1860, -1796,
            -1731, -1666, -1600, -1534, -1468, -1401, -1334, -1266, -1198, -1129, -1060, -991, -921, -852, -782, -711,
            -641, -570, -499, -428, -357, -286, -214, -143, -71 };
    /**
     * Seat colours and x positions on the 0..1000 table: seats 0 and 3 at 250, seats 1 and 2 at
     * 750, mirrored on screen by vx when flip is set.
     */
    static final int[] SEAT_COLOR = { 0xff6b6b, 0x4dd2ff, 0x7cf5a0, 0xffd84a };
    static final int[] SEAT_TX = { 250, 750, 750, 250 };
    static final int[] WING_TOP = { 78, 86, 94, 103, 111, 118, 126 };
    static final int[] SEAT_TY = { 1000, 1000, 0, 0 };

    /**
     * Frames a message as CMD, the type byte and an optional body, and hands it to the connection.
     * Any exception is swallowed, so callers never see a send error; a null body sends the type
     * byte alone.
     */
    static void send(int type, byte[] body) {
        try {
            Packet p = new Packet(CMD);
            DataOutputStream w = p.writer();
            w.writeByte(type);
            if (body != null) w.write(body);
            Connection.instance().send(p);
        } catch (Exception e) { }
    }

    /**
     * Serialises all shorts and then all ints big-endian, the layout handle() and the far side
     * read. pack({VERSION}, null) gives two bytes, pack(null, {bid, fid}) eight. Returns null on
     * an exception, which send treats as no body.
     */
    static byte[] pack(int[] sh, int[] in) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(bo);
            if (sh != null) for (int i = 0; i < sh.length; i++) w.writeShort(sh[i]);
            if (in != null) for (int i = 0; i < in.length; i++) w.writeInt(in[i]);
            return bo.toByteArray();
        } catch (Exception e) { return null; }
    }

    static void sendHello() {
        send(C_HELLO, pack(new int[] { VERSION }, null));
    }

    /**
     * Runs on whatever thread delivers network data. An empty array is ignored; S_OPEN replaces
     * any open table at once, while other types are queued only when a table is open and otherwise
     * dropped.
     */
    static void onMessage(byte[] data) {
        if (data.length == 0) return;
        if (data[0] == FishGame.S_OPEN) {
            // The old table is closed without C_LEAVE, since the new snapshot already describes
            // the seat.
            closeQuiet();
            FishGame g = new FishGame();
            try {
                g.open(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (inst != null) {
            synchronized (inbox) {
                inbox.addElement(data);
            }
        }
    }

    /**
     * Closes the open table without notifying the other side; does nothing when none is open.
     */
    static void closeQuiet() {
        FishGame g = inst;
        if (g != null) g.close(false);
    }

    /**
     * Reads the S_OPEN snapshot in a fixed order that must match the sender: type, table id, seat,
     * currency, bets, multipliers, four seats, fish, title, then an optional flag and name block.
     * Display and thread start come last so the loop never sees a half-read table.
     */
    void open(byte[] data) throws Exception {
        setFullScreenMode(true);
        W = getWidth();
        H = getHeight();

        // Scale 2 once the short side reaches 400 px; a change empties the image and meta caches
        // because every cached sprite and size depends on it.
        int want = Math.min(W, H) >= 400 ? 2 : 1;
        if (want != scale) {
            scale = want;
            images.clear();
            meta = null;
        }
        DataInputStream r = new DataInputStream(new ByteArrayInputStream(data));
        r.readByte();
        tableId = r.readByte();
        mySeat = r.readByte();
        // Seats 2 and 3 sit on the far side of the table, so the view is rotated 180 degrees to
        // keep the local seat at the bottom.
        flip = mySeat >= 2;

        myCur = r.readByte();
        readBets(r);
        int typeCount = r.readByte();
        mult = new int[typeCount];
        for (int i = 0; i < typeCount; i++) mult[i] = r.readShort();

        for (int s = 0; s < 4; s++) readSeat(r, s);

        int fc = r.readShort();
        // now must be set before readFish, which backdates each fish's start by its age.
        now = System.currentTimeMillis();
        for (int i = 0; i < fc; i++) {
            Fish f = readFish(r);
            fishes.addElement(f);
            // Fish already present are loaded synchronously so they appear in the first frame
            // instead of waiting for the loader thread.
            if (f.type >= 0 && f.type < 64 && meta(f.type) != null) img("f" + f.type);
        }
        title = r.readUTF();
        tflags = new int[typeCount];
        tnames = new String[typeCount];
        for (int i = 0; i < typeCount; i++) {
            // Default flags until the optional block overrides them: types 15 and above fly, and a
            // multiplier of 80 or more marks a boss, so type 3 with multiplier 100 gets F_BOSS.
            tflags[i] = (i >= 15 ? F_FLYER : 0) | (mult[i] >= 80 ? F_BOSS : 0);
            tnames[i] = "";
        }

        // The block is optional; entries past the multiplier count are read and ignored, and a
        // truncated block is swallowed, keeping the defaults.
        try {
            if (r.available() > 0) {
                int n = r.readByte();
                for (int i = 0; i < n; i++) {
                    int fl = r.readByte();
                    String nm = r.readUTF();
                    if (i < typeCount) { tflags[i] = fl; tnames[i] = nm; }
                }
            }
        } catch (Exception e) { }

        // Other cannons start pointing into the table: 270 points up on screen (y grows downward),
        // 90 points down for the top seats.
        for (int s = 0; s < 4; s++) seatAngle[s] = isBottom(s) ? 270 : 90;
        myAngle = 270;

        // The screen shown before the table is kept so close() can return to it.
        Display d = Display.getDisplay(GameMidlet.midlet);
        prev = d.getCurrent();
        inst = this;
        running = true;
        d.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Byte count, that many int bets, the selected index byte and a long balance; shared by open
     * and S_BETS.
     */
    void readBets(DataInputStream r) throws Exception {
        int n = r.readByte();
        bets = new int[n];
        for (int i = 0; i < n; i++) bets[i] = r.readInt();
        betIndex = r.readByte();
        balance = r.readLong();
    }

    /**
     * A zero presence byte ends the record; older name and gun values stay in the arrays but
     * present[s] false hides them everywhere.
     */
    void readSeat(DataInputStream r, int s) throws Exception {
        present[s] = r.readByte() != 0;
        if (present[s]) {
            names[s] = r.readUTF();
            gun[s] = r.readByte();
            seatCur[s] = r.readByte();
            seatBet[s] = r.readInt();
        }
    }

    /**
     * Control points are a quadratic Bezier in table units (start, control, end); dur is forced to
     * at least 1 so path progress never divides by zero.
     */
    Fish readFish(DataInputStream r) throws Exception {
        Fish f = new Fish();
        f.id = r.readInt();
        f.type = r.readByte();
        f.x0 = r.readShort(); f.y0 = r.readShort();
        f.cx = r.readShort(); f.cy = r.readShort();
        f.x1 = r.readShort(); f.y1 = r.readShort();
        f.dur = Math.max(1, r.readInt());
        int age = r.readInt();
        // Backdating by the age the sender reports places a fish that has swum for a while
        // mid-path instead of at its start.
        f.start = now - age;
        return f;
    }

    /**
     * Safe to call twice: the running check makes later calls no-ops. Clearing running ends run()
     * and lets the loader thread exit once its queue is empty; notify sends C_LEAVE and is true
     * only for a user exit.
     */
    void close(boolean notify) {
        if (!running) return;
        running = false;
        chatPanel.tat();
        if (notify) send(C_LEAVE, null);
        if (inst == this) inst = null;
        synchronized (inbox) {
            inbox.removeAllElements();
        }
        try {
            Display d = Display.getDisplay(GameMidlet.midlet);
            // Falls back to GameCore.canvas when no earlier screen was captured.
            if (prev != null) d.setCurrent(prev);
            else d.setCurrent(GameCore.canvas);
        } catch (Exception e) { }
    }

    /**
     * Game loop of about 60 frames per second: all timers read now, set once per frame. Sleeps 16
     * ms minus the work time, never below 2 ms, so 5 ms of work sleeps 11 and 20 ms sleeps 2.
     * Throwables are caught so one bad frame does not stop the loop.
     */
    public void run() {
        while (running) {
            long t0 = System.currentTimeMillis();
            try {
                now = t0;
                // A non-null line from chatPanel.lay() is sent as a UTF string in C_CHAT.
                String line = chatPanel.lay();
                if (line != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    new DataOutputStream(bo).writeUTF(line);
                    send(C_CHAT, bo.toByteArray());
                }
                process();
                update();
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            long spent = System.currentTimeMillis() - t0;
            try { Thread.sleep(Math.max(2L, 16L - spent)); } catch (InterruptedException e) { }
        }
    }

    /**
     * Removes one message at a time under the lock and handles it outside, so onMessage is never
     * blocked by slow handling; a message that throws is logged and skipped while the rest still
     * run.
     */
    void process() {
        for (;;) {
            byte[] data;
            synchronized (inbox) {
                if (inbox.size() == 0) return;
                data = (byte[]) inbox.elementAt(0);
                inbox.removeElementAt(0);
            }
            try {
                handle(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each case reads its own fields in the order the sender wrote them; unknown types are
     * ignored.
     */
    void handle(byte[] data) throws Exception {
        DataInputStream r = new DataInputStream(new ByteArrayInputStream(data));
        int type = r.readByte();
        switch (type) {
            // Short count, then fish records; each image is requested through fishImg so large
            // batches load on the loader thread.
            case S_FISH: {
                int n = r.readShort();
                for (int i = 0; i < n; i++) {
                    Fish f = readFish(r);
                    fishes.addElement(f);
                    fishImg(f.type);
                    int fl = flags(f.type);
                    // announce a boss or flyer that has just entered
                    if ((fl & 3) != 0 && n < 8 && now - f.start < 3000) {
                        // Only small batches (under 8) of fish under 3 s old trigger the 3 s
                        // warning, so a big wave or a rejoin does not raise alerts for every boss.
                        warnUntil = now + 3000;
                        warnName = name(f.type);
                        warnType = f.type;
                        warnKind = (fl & F_FLYER) != 0 ? 0 : 1;
                        int tn = tone(f.type);
                        warnColor = f.type == 18 ? 0xb9a6ff : tn == 2 ? 0xff9cf5 : tn == 3 ? 0x9fe8ff : 0xffb347;
                        // max keeps a longer shake already running from being cut short.
                        shakeUntil = Math.max(shakeUntil, now + 420);
                    }
                }
                // A batch of 16 or more fish is treated as a wave and shows the wave banner for
                // 2.8 s in drawHud.
                if (n >= 16) waveAt = now;
                break;
            }
            // Shots by the local seat are skipped because tryFire already spawned them locally.
            // Mode bit 1 marks a big bullet and bit 2 a side barrel of a triple shot.
            case S_SHOT:
            case S_SHOT2: {
                int seat = r.readByte();
                int ang = toView(r.readShort());
                int bid = r.readInt();
                int mode = type == S_SHOT2 ? r.readByte() : 0;
                if (seat >= 0 && seat < 4 && seat != mySeat) {
                    if ((mode & 2) != 0) {
                        // Wraps the difference into -180..179: for ang 261 and seat angle 270, (-9
                        // + 540) % 360 - 180 = -9, a left-side barrel.
                        int off = ((ang - seatAngle[seat]) % 360 + 540) % 360 - 180;
                        Bullet b = spawnBullet(seat, ang, bid);
                        b.big = (mode & 1) != 0;
                        // Side-barrel shots start at that barrel's muzzle and leave the seat's
                        // cannon angle untouched, which tracks only centre shots.
                        if (off != 0 && Math.abs(off) <= 20) {
                            int[] pv = pivot(seat);
                            int[] o = triMuzzle(b.level, seatAngle[seat], off < 0 ? -1 : 1);
                            b.x = (pv[0] + o[0]) << 8;
                            b.y = (pv[1] + o[1]) << 8;
                        }
                        seatFire[seat] = now;
                        break;
                    }
                    seatAngle[seat] = ang;
                    seatFire[seat] = now;
                    spawnBullet(seat, ang, bid).big = (mode & 1) != 0;
                }
                break;
            }
            // Fields: fish id, seat, reward, currency, multiplier, message and the shooter's new
            // balance. A missing fish still gets effects, at the screen centre.
            case S_DIE: {
                int fid = r.readInt();
                int seat = r.readByte();
                long reward = r.readLong();
                int cur = r.readByte();
                int mul = r.readShort();
                String msg = r.readUTF();
                long bal = r.readLong();
                Fish f = findFish(fid);
                int x = W / 2, y = H / 2;
                if (f != null) {
                    // Dead fish stay in the list blinking until update removes them 750 ms later.
                    f.dead = true;
                    f.deadAt = now;
                    x = f.x;
                    y = f.y;
                }
                if (seat == mySeat) {
                    balance = bal;
                    // Kills less than 1.8 s apart extend the combo: kills at 0, 1000 and 3000 ms
                    // give combo 1, 2, then 1 again.
                    combo = now - lastKillAt < 1800 ? combo + 1 : 1;
                    lastKillAt = now;
                    if (combo >= 2) comboAt = now;
                }
                int[] pv = pivot(seat);
                int ft = f != null ? f.type : -1;
                boolean rare = ft >= 0 && (flags(ft) & 3) != 0;
                // Coin count grows with the multiplier and is capped: mul 2 gives 3, mul 30 gives
                // 13, mul 60 or more gives 18. Each coin starts jittered within 20*scale px and is
                // staggered 40 ms longer.
                int coins = Math.min(18, 3 + mul / 3);
                for (int i = 0; i < coins; i++) {
                    Fx c = addFx(2, x + (rand(40) - 20) * scale, y + (rand(40) - 20) * scale, 750 + i * 40);
                    c.x2 = pv[0];
                    c.y2 = pv[1];
                    c.color = cur;
                }
                // Rare kills skip this small number because the large kind 11 number below
                // replaces it; level 1 picks the big font for multipliers of 20 or more.
                if (!rare) {
                    Fx t = addFx(3, x, y - 10 * scale, 1300);
                    t.text = "+" + fmt(reward);
                    t.color = cur == 0 ? 0xffe066 : 0x7fd4ff;
                    t.level = mul >= 20 ? 1 : 0;
                }
                if (mul >= 20) addFx(4, x, y, 900).level = 9;
                if (rare) {
                    addFx(9, x, y, 520);
                    for (int i = 0; i < 3; i++) {
                        Fx ring = addFx(10, x, y, 760);
                        ring.start = now + i * 140;
                        ring.color = i == 1 ? 0xffffff : i == 0 ? 0xffd34d : 0xff8a2a;
                    }
                    // coins burst out, fall, then fly to the shooter's seat packed in level
                    for (int i = 0; i < 34; i++) {
                        Fx c = addFx(8, x, y, 1500 + rand(400));
                        // Angles 200..339 have negative sine, so every coin is thrown upward;
                        // speed is 110..259 px per second times scale before gravity in drawFx
                        // pulls it down.
                        int a = 200 + rand(140);
                        int sp = (110 + rand(150)) * scale;
                        c.x2 = cos(a) * sp / 4096;
                        c.y2 = sin(a) * sp / 4096;
                        c.color = cur;
                        // The shooter's pivot is packed into level because Fx has no other free
                        // pair; both coordinates must fit in 16 bits.
                        c.level = pv[0] << 16 | pv[1] & 0xffff;
                    }
                    Fx t = addFx(11, x, y, 2200);
                    t.text = "+" + fmt(reward);
                    t.start = now + 180;
                    // The win card for the local seat starts 900 ms later, after the burst.
                    if (seat == mySeat) {
                        winOn = true;
                        winAt = now + 900;
                        winReward = reward;
                        winType = ft;
                        winCur = cur;
                    }
                    addFx(6, x, y, 900);
                    addFx(6, x, y, 1300).start = now + 250;
                    // A -1 from sparkColor makes each spark pick a random sprite row.
                    int tn = sparkColor(ft);
                    for (int i = 0; i < 26; i++) {
                        int a = i * 360 / 26 + rand(10);
                        int sp = (60 + rand(90)) * scale;
                        Fx s = addFx(5, x, y, 700 + rand(500));
                        s.x2 = cos(a) * sp / 4096;
                        s.y2 = sin(a) * sp / 4096;
                        s.color = tn < 0 ? rand(4) : tn;
                    }
                    shakeUntil = now + 650;
                }
                if (msg.length() > 0 && seat == mySeat) showToast(msg);
                // Multipliers of 40 or more are announced to the whole table; present[seat] guards
                // against a seat that already left.
                if (mul >= 40 && present[seat])
                    showBanner(names[seat] + " h\u1ea1 c\u00e1 x" + mul + ": +" + fmt(reward));
                break;
            }
            case S_SEAT: {
                int seat = r.readByte();
                // An out-of-range seat leaves the record unread, which is harmless because each
                // message has its own stream.
                if (seat >= 0 && seat < 4) readSeat(r, seat);
                break;
            }
            case S_BAL:
                balance = r.readLong();
                break;
            case S_MSG:
                showToast(r.readUTF());
                break;
            case S_CLOSE:
                // The reason string is read and not shown; the close sends no C_LEAVE.
                r.readUTF();
                close(false);
                break;
            case S_BETS:
                myCur = r.readByte();
                readBets(r);
                break;
            case S_BANNER:
                showBanner(r.readUTF());
                break;
            // Shows a rare-item pickup: an icon (kind 7) rises from the fish and flies to the
            // winner's pivot, with ten sparks in sprite row 0.
            case S_RARE: {
                int seat = r.readByte();
                int fid = r.readInt();
                String item = r.readUTF();
                Fish f = findFish(fid);
                int x = f != null ? f.x : W / 2;
                int y = f != null ? f.y : H / 2;
                int[] pv = pivot(seat);
                Fx e = addFx(7, x, y, 1500);
                e.x2 = pv[0];
                e.y2 = pv[1];
                for (int i = 0; i < 10; i++) {
                    Fx s = addFx(5, x, y, 600 + rand(400));
                    int a = rand(360);
                    s.x2 = cos(a) * 70 * scale / 4096;
                    s.y2 = sin(a) * 70 * scale / 4096;
                    s.color = 0;
                }
                String who = seat >= 0 && seat < 4 && present[seat] ? names[seat] : "";
                showBanner(who + " nh\u1eadn \u0110\u1ed2 HI\u1ebeM: " + item + "!");
                if (seat == mySeat) showToast("\u0110\u1ed3 hi\u1ebfm: " + item + " (\u0111\u00e3 v\u00e0o r\u01b0\u01a1ng)");
                break;
            }
            case S_ITEMS: {
                int n = r.readByte();
                // n of 0 hides the item buttons. Only the first four counts are stored, and the
                // big-bullet percentage, when two bytes remain, is clamped to 100..300.
                itemsOn = n > 0;
                for (int i = 0; i < n && i < 4; i++) items[i] = r.readShort();
                if (n > 0 && r.available() >= 2) bigPct = Math.max(100, Math.min(300, r.readShort()));
                break;
            }
            case S_BUFF: {
                int seat = r.readByte();
                int kind = r.readByte();
                int ms = r.readInt();
                // Freeze (K_BANG) is table-wide through frozenUntil, so it is never stored in
                // seatBuff; other kinds expire per seat. buffDur keeps the last duration to scale
                // the countdown arc.
                if (kind >= 0 && kind <= 3) {
                    if (kind == K_BANG) {
                        frozenFrom = now;
                        frozenUntil = now + ms;
                        shakeUntil = Math.max(shakeUntil, now + 260);
                        for (int i = 0; i < 26 && fx.size() < 170; i++) {
                            int a = rand(360);
                            int sp = (40 + rand(120)) * scale;
                            Fx s = addFx(5, rand(W), rand(H), 500 + rand(600));
                            s.x2 = cos(a) * sp / 4096;
                            s.y2 = sin(a) * sp / 4096;
                            s.color = 2;
                        }
                        if (seat >= 0 && seat < 4 && seat != mySeat && names[seat] != null)
                            showToast(names[seat] + " d\u00f9ng \u0110\u00f3ng b\u0103ng");
                    } else if (seat >= 0 && seat < 4) {
                        seatBuff[seat][kind] = now + ms;
                    }
                    if (ms > 0) buffDur[kind] = ms;
                    if (seat == mySeat)
                        showToast(TEN_VP[kind] + ": " + TA_VP[kind]
                                + (kind == K_TO ? bigPct / 100 + "," + bigPct % 100 / 10 : "")
                                + " trong " + ms / 1000 + " gi\u00e2y");
                }
                break;
            }
            // An item icon (Fx kind 14) hops from the fish and flies to the local item button, or
            // to the other seat's pivot, over 900 ms.
            case S_DROP: {
                int seat = r.readByte();
                int fid = r.readInt();
                int kind = r.readByte();
                if (seat >= 0 && seat <= 3 && kind >= 0 && kind <= 3) {
                    Fish f = findFish(fid);
                    int[] to = seat == mySeat ? itemBtn(kind) : pivot(seat);
                    Fx e = addFx(14, f != null ? f.x : W / 2, f != null ? f.y : H / 2, 900);
                    e.x2 = to[0];
                    e.y2 = to[1];
                    e.level = kind;
                    if (seat == mySeat) {
                        itemPulse[kind] = now + 900;
                        showToast("Nh\u1eb7t \u0111\u01b0\u1ee3c " + TEN_VP[kind] + "!");
                    }
                }
                break;
            }
            case S_CHAT: {
                int seat = r.readByte();
                String s = r.readUTF();
                // Empty text is ignored; a bubble lasts 4.5 s and drawChat also drops it when the
                // seat empties.
                if (seat >= 0 && seat < 4 && s.length() > 0) {
                    chatTxt[seat] = s;
                    chatUntil[seat] = now + 4500;
                }
                break;
            }
            case S_DEM:
                demFid = r.readInt();
                demCo = r.readInt();
                demCan = r.readInt();
                demAt = now;
                break;
            case S_CANH:
                // Read unsigned, so 0..255 minutes per scene.
                canhPhut = r.readUnsignedByte();
                break;
            default:
                break;
        }
    }

    /**
     * Registers an effect starting now; callers may move start later to delay it, since drawFx
     * skips negative ages. update removes it once its age passes dur.
     */
    Fx addFx(int kind, int x, int y, int dur) {
        Fx e = new Fx();
        e.kind = kind;
        e.x = x;
        e.y = y;
        e.dur = dur;
        e.start = now;
        fx.addElement(e);
        return e;
    }

    void showToast(String s) {
        toast = s;
        toastUntil = now + 2600;
    }

    void showBanner(String s) {
        banner = s;
        bannerUntil = now + 3200;
    }

    /**
     * Linear search; null once update has removed the fish, which callers must handle.
     */
    Fish findFish(int id) {
        for (int i = 0; i < fishes.size(); i++) {
            Fish f = (Fish) fishes.elementAt(i);
            if (f.id == id) return f;
        }
        return null;
    }

    /**
     * Types past the table fall back to the same rule open() uses: 15 and above fly.
     */
    int flags(int type) {
        return type >= 0 && type < tflags.length ? tflags[type] : type >= 15 ? F_FLYER : 0;
    }

    /**
     * Falls back to "Boss" when the table sent no name for the type.
     */
    String name(int type) {
        return type >= 0 && type < tnames.length && tnames[type] != null && tnames[type].length() > 0 ? tnames[type] : "Boss";
    }

    /**
     * Names for which a title image "tn" + type exists; filled in the static block and checked by
     * nameImg.
     */
    static final String[] TN = new String[64];
    static final int[] GUNCOL;
    /**
     * Static queue and lazily started thread shared by all tables for background fish loading.
     */
    static final Vector loadQ;
    static Thread loader;

    // title image only when it was drawn for the name the table uses
    Image nameImg(int type) {
        if (type >= 0 && type < 64 && TN[type] != null && TN[type].equals(name(type))) return img("tn" + type);
        return null;
    }

    /**
     * Maps fish types to one of four palette slots (0..3), which select the glow sprite column,
     * spark row and label colour.
     */
    static int tone(int t) {
        if (t == 15 || t == 17 || t == 41 || t == 33) return 1;
        if (t == 16 || t == 18 || t == 29 || t == 22 || t == 43 || t == 38 || t == 34) return 2;
        if (t == 12 || t == 31 || t == 24 || t == 25 || t == 20 || t == 37 || t == 40 || t == 42 || t == 32) return 3;
        return 0;
    }

    /**
     * Type 18 returns -1, which callers turn into a random spark colour per spark.
     */
    int sparkColor(int type) {
        if (type == 18) return -1;
        return tone(type);
    }

    int rand(int n) {
        // The unsigned shift makes the value non-negative before the modulus, giving 0..n-1; n of
        // 0 or less returns 0 instead of throwing.
        return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
    }

    /**
     * Seats 0 and 1 are drawn at the bottom unless flip swaps the two sides.
     */
    boolean isBottom(int seat) {
        boolean low = seat < 2;
        return flip ? !low : low;
    }

    /**
     * Table units 0..1000 to pixels, mirrored when flipped: with W 240, x 250 gives 60, or 180
     * when flipped.
     */
    int vx(int x) {
        int v = x * W / 1000;
        return flip ? W - v : v;
    }

    int vy(int y) {
        int v = y * H / 1000;
        return flip ? H - v : v;
    }

    /**
     * Rotates by 180 degrees when flipped and normalises into 0..359 (270 becomes 90). toTable
     * uses the same formula because a half turn is its own inverse.
     */
    int toView(int a) {
        return ((flip ? a + 180 : a) % 360 + 360) % 360;
    }

    int toTable(int a) {
        return ((flip ? a + 180 : a) % 360 + 360) % 360;
    }

    /**
     * Cannon centre of a seat, 17*scale px in from its edge.
     */
    int[] pivot(int seat) {
        int x = vx(SEAT_TX[seat]);
        int y = isBottom(seat) ? H - 17 * scale : 17 * scale;
        return new int[] { x, y };
    }

    final GoChu chatPanel = new GoChu();
    String[] chatTxt = new String[4];
    long[] chatUntil = new long[4];
    /**
     * Screen shown before open(), restored by close().
     */
    Displayable prev;

    int W, H;
    boolean running, flip;
    int tableId, mySeat, myCur;
    /**
     * Index into bets; tryFire and the labels clamp it, so a stale index after S_BETS cannot go
     * out of range.
     */
    int betIndex;
    int[] bets = new int[0];
    long balance;
    int[] mult = new int[0];
    int[] tflags = new int[0];
    String[] tnames = new String[0];

    String title = "";

    /**
     * Screen shake end time; paint picks a random offset while now is before it.
     */
    long shakeUntil;

    long warnUntil;
    String warnName;
    int warnKind;
    int warnType;
    /**
     * Kill streak of the local seat and the times used by drawHud to show it.
     */
    int combo;
    long lastKillAt;
    long comboAt;
    long waveAt;
    int warnColor;

    boolean[] present = new boolean[4];
    String[] names = new String[4];
    int[] gun = new int[4];
    int[] seatCur = new int[4];
    int[] seatBet = new int[4];
    /**
     * Last cannon angles in the local view frame; the local seat draws myAngle instead.
     */
    int[] seatAngle = new int[4];
    /**
     * Last shot times, which drive recoil and muzzle flashes in drawSeat.
     */
    long[] seatFire = new long[4];

    Vector fishes = new Vector();
    Vector bullets = new Vector();
    Vector fx = new Vector();

    /**
     * Local cannon angle, always kept within 185..355 so it points into the table.
     */
    int myAngle = 270;
    boolean firing;
    boolean autoMode;
    boolean rotL, rotR;
    long lastFire;
    int bulletSeq = 1;
    /**
     * Local bullets still flying; tryFire stops at 12, or 18 with the triple gun.
     */
    int myBulletCount;

    /**
     * Target chosen by auto mode; lockTarget, when set, overrides it each frame.
     */
    Fish autoTarget;

    Fish lockTarget;

    String toast;
    long toastUntil;

    String banner;
    long bannerUntil;

    long now, lastUpd;
    /**
     * Leftover milliseconds toward the next 40 ms tick and the next degree of key rotation.
     */
    int tickAcc;
    int rotAcc;
    Random rnd = new Random();
    Font fSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font fBig = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Reused translucent pixel buffer for shadeRect, grown as needed.
     */
    int[] shade;

    /**
     * Bounds of the local balance panel, written during paint by drawPanel and used by
     * pointerPressed to toggle currency; all zero before the first paint.
     */
    int[] myBox = new int[4];

    boolean itemsOn;
    int[] items = new int[4];
    /**
     * Expiry time per seat and item kind; an entry in the past means the buff is off.
     */
    long[][] seatBuff = new long[4][4];
    /**
     * Default full durations for the countdown arcs until S_BUFF supplies real ones.
     */
    int[] buffDur = new int[] { 8000, 20000, 15000, 15000 };
    long frozenUntil;
    long frozenFrom;

    /**
     * Percent of the bet charged for a big bullet, 150 by default.
     */
    int bigPct = 150;

    int itemSel;
    long[] itemPulse = new long[4];

    /**
     * Fish the aim item homes on in manual mode, and the last touch point used to choose it.
     */
    Fish aimFish;
    int aimX, aimY;

    Image frostImg;
    int shadeW, shadeH;

    /**
     * State of the big win card: it starts at winAt and lasts WIN_MS.
     */
    boolean winOn;
    long winAt;
    long winReward;
    int winType;
    int winCur;
    /**
     * Cached dark tiles for the three dimming levels of the win card.
     */
    Image[] dims = new Image[3];

    /**
     * Minimum milliseconds between volleys, at most five per second.
     */
    static final int FIRE_GAP = 200;

    /**
     * Normalises any degree value, including negatives, into the table; results are scaled by
     * 4096.
     */
    static int sin(int d) { return SIN[((d % 360) + 360) % 360]; }

    static int cos(int d) { return sin(d + 90); }

    /**
     * Finds the heading in screen degrees (y down, so 90 points down) by maximising the dot
     * product with unit vectors: a 2-degree sweep, then a 1-degree refine around the best. (0,
     * -10) gives 270; a zero vector gives 0.
     */
    static int angleOf(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 360; a += 2) {
            long dot = dx * (long) cos(a) + dy * (long) sin(a);
            if (dot > bestDot) { bestDot = dot; best = a; }
        }
        int lo = best - 2, hi = best + 2;
        for (int a = lo; a <= hi; a += 1) {
            long dot = dx * (long) cos(a) + dy * (long) sin(a);
            if (dot > bestDot) { bestDot = dot; best = a; }
        }
        return ((best % 360) + 360) % 360;
    }

    void update() {
        // Frame time is clamped to 0..100 ms (16 on the first frame), so a long stall cannot throw
        // fish or bullets far ahead.
        int dt = lastUpd == 0 ? 16 : (int) Math.max(0, Math.min(100, now - lastUpd));
        lastUpd = now;
        tickAcc += dt;
        // Spark emission runs in 40 ms ticks, at most 3 per frame: with 10 ms left over and a 100
        // ms frame, 110 gives 2 ticks and 30 left.
        int ticks = Math.min(3, tickAcc / 40);
        tickAcc -= ticks * 40;
        if (tickAcc > 40) tickAcc = 0;

        // evict throttles itself, so calling it every frame is cheap.
        evict();
        boolean frozen = now < frozenUntil;
        for (int i = fishes.size() - 1; i >= 0; i--) {
            Fish f = (Fish) fishes.elementAt(i);
            // While frozen, each fish's start moves forward by the frame time, so its path
            // progress stays put and its lifetime is extended by the freeze.
            if (frozen && !f.dead) f.start += dt;
            if (f.dead) {
                if (now - f.deadAt > 750) fishes.removeElementAt(i);
                continue;
            }
            // Path progress in 1/65536 units; fish keep swimming about 7% past the curve's end
            // (70400) so they leave the screen before removal.
            long t = (now - f.start) * 65536L / f.dur;
            if (t > 70400L) {
                fishes.removeElementAt(i);
                if (f == autoTarget) autoTarget = null;
                continue;
            }
            place(f, t);

            for (int tk = 0; tk < ticks; tk++) {
                int fl = flags(f.type);
                // Flying fish emit trailing sparks with a 70% chance per tick while fewer than 140
                // effects exist.
                if ((fl & F_FLYER) != 0 && fx.size() < 140 && rand(100) < 70) {
                    int[] m = meta(f.type);
                    int w = m != null ? m[1] * 7 / 10 : 60 * scale;
                    int h = m != null ? m[1] * 7 / 10 : 40 * scale;
                    Fx s = addFx(5,
                            f.x + rand(w) - w / 2, f.y + rand(h) - h / 2, 500 + rand(500));
                    s.x2 = (-cos(f.ang) * 24 / 4096 + rand(16) - 8) * scale;
                    s.y2 = (-sin(f.ang) * 24 / 4096 + rand(16) - 8) * scale;
                    int tone = sparkColor(f.type);
                    s.color = tone < 0 ? rand(4) : tone;
                }
            }
        }
        if (rotL || rotR) {
            // Holding a key turns the cannon one degree per 10 ms: a 16 ms frame adds 64, giving
            // one step with 24 left over.
            rotAcc += dt * 4;
            int steps = rotAcc / 40;
            rotAcc -= steps * 40;
            if (rotL) myAngle = Math.max(185, myAngle - steps);
            if (rotR) myAngle = Math.min(355, myAngle + steps);
        } else rotAcc = 0;

        // A lock is dropped as soon as its fish dies, is removed or leaves the play area, and auto
        // mode then picks anew.
        if (lockTarget != null && (lockTarget.dead || !fishes.contains(lockTarget) || !onScreen(lockTarget))) {
            lockTarget = null;
            autoTarget = null;
        }

        if (autoMode) {
            if (lockTarget != null) {
                autoTarget = lockTarget;
            } else if (autoTarget == null || autoTarget.dead || !fishes.contains(autoTarget)
                    || !onScreen(autoTarget) || now / 500 % 4 == 0 && better(pickTarget(), autoTarget)) {
                autoTarget = pickTarget();
            }
            if (autoTarget != null) aimLead(autoTarget);
        }

        // The aim item in manual mode homes on the fish nearest the touch while the player holds
        // fire.
        if (now < seatBuff[mySeat][K_AIM] && !autoMode) {
            if (aimFish != null && (aimFish.dead || !fishes.contains(aimFish) || !onScreen(aimFish)))
                aimFish = null;
            if (firing) {
                if (aimFish == null) aimFish = nearestFish(aimX, aimY);
                if (aimFish != null) aimLead(aimFish);
            }
        } else if (!autoMode) aimFish = null;
        if (firing || (autoMode && autoTarget != null)) tryFire();

        for (int bi = bullets.size() - 1; bi >= 0; bi--) {
            Bullet b = (Bullet) bullets.elementAt(bi);
            Fish hit = null;
            // Bullet positions and velocities are in 1/256 px; px and py are whole pixels.
            int px = b.x >> 8, py = b.y >> 8;

            if (b.target != null && (b.target.dead || !fishes.contains(b.target)))
                b.target = null;
            if (b.target != null) {
                b.ang = angleOf(b.target.x - px, b.target.y - py);
            }

            int rem = dt;
            // Movement runs in sub-steps of at most 10 ms, so 33 ms becomes 10, 10, 10 and 3,
            // keeping fast bullets from stepping over small fish.
            while (rem > 0 && hit == null) {
                int step = Math.min(10, rem);
                if (b.target != null) {
                    int tdx = b.target.x - (b.x >> 8), tdy = b.target.y - (b.y >> 8);
                    // Homing bullets re-aim every sub-step: velocity points at the target with
                    // magnitude b.sp, in 1/256 px per 40 ms.
                    int d = Math.max(1, isqrt(tdx * tdx + tdy * tdy));
                    b.vx = (int) ((long) tdx * b.sp / d);
                    b.vy = (int) ((long) tdy * b.sp / d);
                }
                rem -= step;
                b.acc += step;
                // A trail point is stored every 40 ms of bullet time; index 0 is the newest.
                if (b.acc >= 40) {
                    b.acc -= 40;
                    for (int i = b.tx.length - 1; i > 0; i--) {
                        b.tx[i] = b.tx[i - 1];
                        b.ty[i] = b.ty[i - 1];
                    }
                    b.tx[0] = b.x >> 8;
                    b.ty[0] = b.y >> 8;
                }
                b.x += b.vx * step / 40;
                b.y += b.vy * step / 40;
                px = b.x >> 8;
                py = b.y >> 8;

                // Walls reflect: x velocity and angle become 180 - a at a side wall, y velocity
                // and 360 - a at the top or bottom; position is clamped back inside.
                if (px < 2 || px > W - 2) {
                    b.vx = -b.vx;
                    b.ang = (((180 - b.ang) % 360) + 360) % 360;
                    b.bounces++;
                    b.x = Math.max(2, Math.min(W - 2, px)) << 8;
                }
                if (py < 2 || py > H - 2) {
                    b.vy = -b.vy;
                    b.ang = (((360 - b.ang) % 360) + 360) % 360;
                    b.bounces++;
                    b.y = Math.max(2, Math.min(H - 2, py)) << 8;
                }

                // Big bullets get a wider hit margin.
                int pad = b.big ? 16 * scale : 6 * scale;
                if (b.target != null) {
                    if (hits(b.target, px, py, pad)) hit = b.target;
                } else for (int i = fishes.size() - 1; i >= 0; i--) {
                    Fish f = (Fish) fishes.elementAt(i);
                    if (f.dead) continue;
                    if (hits(f, px, py, pad)) { hit = f; break; }
                }
            }

            // A bullet lives until it hits, bounces a fourth time or reaches 4 s.
            if (hit == null && b.bounces <= 3 && now - b.born <= 4000) continue;

            bullets.removeElementAt(bi);
            if (b.seat == mySeat) myBulletCount--;
            if (hit != null) {
                // Hit effects are skipped once 170 effects exist, to bound per-frame drawing.
                addFx(1, px, py, 420).level = b.level;
                if (fx.size() < 170) {
                    addFx(13, px, py, 230).color = GUNCOL[b.level];
                    for (int s = 0; s < 3; s++) {
                        int a = rand(360);
                        int sp = (70 + rand(70)) * scale;
                        Fx spark = addFx(5, px, py, 220 + rand(160));
                        spark.x2 = cos(a) * sp / 4096;
                        spark.y2 = sin(a) * sp / 4096;
                        spark.color = b.level >= 6 ? 1 : b.level >= 4 ? 0 : 3;
                    }
                }

                hit.hits++;
                hit.hitAt = now;
                int fl = flags(hit.type);
                if ((fl & 3) != 0 && fx.size() < 170) {
                    int tn = sparkColor(hit.type);
                    for (int s = 0; s < 6; s++) {
                        int a = rand(360);
                        int sp = (60 + rand(90)) * scale;
                        Fx spark = addFx(5, px, py, 260 + rand(240));
                        spark.x2 = cos(a) * sp / 4096;
                        spark.y2 = sin(a) * sp / 4096;
                        spark.color = tn < 0 ? rand(4) : tn;
                    }
                }
                // Only the local seat reports hits, with bullet and fish ids; a kill comes back
                // later as S_DIE.
                if (b.seat == mySeat) send(C_HIT, pack(null, new int[] { b.id, hit.id }));
            }
        }

        // Effects whose start was pushed into the future have negative age and survive until they
        // finish.
        for (int i = fx.size() - 1; i >= 0; i--) {
            Fx e = (Fx) fx.elementAt(i);
            if (now - e.start > e.dur) fx.removeElementAt(i);
        }
    }

    /**
     * Treats a fish as an ellipse aligned with its heading, enlarged by pad.
     */
    boolean hits(Fish f, int px, int py, int pad) {
        int[] m = meta(f.type);
        // Semi-axes are 44% of the width value and 48% of the height value from meta, with 12 by 8
        // px (times scale) when meta is missing.
        int rx = (m != null ? m[1] * 44 / 100 : 12 * scale) + pad;
        int ry = (m != null ? m[2] * 48 / 100 : 8 * scale) + pad;
        int dx = px - f.x, dy = py - f.y;
        // Cheap reject: a point far off on both axes cannot be inside.
        if (Math.abs(dx) > rx && Math.abs(dy) > rx) return false;
        // point in the fish's rotated ellipse
        long c = cos(f.ang), sn = sin(f.ang);
        // Rotates the offset into the fish's frame (u along the heading, v across); the ellipse
        // test is multiplied out to avoid division.
        long u = (dx * c + dy * sn) >> 12;
        long v = (-dx * sn + dy * c) >> 12;
        return u * u * ry * ry + v * v * rx * rx <= (long) rx * rx * ry * ry;
    }

    int[] meta(int type) {
        loadMeta();
        return type >= 0 && type < meta.length ? meta[type] : null;
    }

    /**
     * Play area excludes 5% at each side, 10% at the top and about a sixth at the bottom, where
     * the cannons and buttons sit.
     */
    boolean onScreen(Fish f) {
        return f.x > W / 20 && f.x < W - W / 20 && f.y > H / 10 && f.y < H - H / 6;
    }

    /**
     * Returns the best living fish in the play area by better(), or null.
     */
    Fish pickTarget() {
        Fish best = null;
        for (int i = 0; i < fishes.size(); i++) {
            Fish f = (Fish) fishes.elementAt(i);
            if (f.dead || !onScreen(f)) continue;
            if (best == null || better(f, best)) best = f;
        }
        return best;
    }

    /**
     * Flyers outrank bosses and both outrank any ordinary fish; within a class the multiplier
     * decides, so a boss with multiplier 100 scores 1,000,100.
     */
    int rank(Fish f) {
        int fl = flags(f.type);
        return ((fl & F_FLYER) != 0 ? 2000000 : 0) + ((fl & F_BOSS) != 0 ? 1000000 : 0) + multiplierOf(f);
    }

    /**
     * On equal rank, prefers the fish nearer the local cannon by Manhattan distance, but only by
     * more than 20 px so targets do not flip between two similar fish.
     */
    boolean better(Fish a, Fish cur) {
        if (a == null) return false;
        if (cur == null) return true;
        int ra = rank(a), rc = rank(cur);
        if (ra != rc) return ra > rc;
        int[] mp = pivot(mySeat);

        return Math.abs(a.x - mp[0]) + Math.abs(a.y - mp[1])
                < Math.abs(cur.x - mp[0]) + Math.abs(cur.y - mp[1]) - 20;
    }

    /**
     * Touch picking: among fish whose ellipse grown by 10*scale contains the point, the one with
     * its centre nearest in Manhattan distance.
     */
    Fish fishAt(int px, int py) {
        Fish best = null;
        int bestD = 0;
        // Held against update's removals, since taps arrive on the UI thread.
        synchronized (fishes) {
            for (int i = fishes.size() - 1; i >= 0; i--) {
                Fish f = (Fish) fishes.elementAt(i);
                if (f.dead) continue;
                int dx = Math.abs(px - f.x), dy = Math.abs(py - f.y);
                if (hits(f, px, py, 10 * scale)) {
                    int d = dx + dy;
                    if (best == null || d < bestD) { best = f; bestD = d; }
                }
            }
        }
        return best;
    }

    /**
     * Orders visible fish by rank, highest first, with a simple exchange sort and locks the one
     * after the current lock, wrapping. With no lock, or a lock no longer listed, indexOf gives -1
     * and the top fish is chosen.
     */
    void cycleLock() {
        Vector list = new Vector();
        synchronized (fishes) {
            for (int i = 0; i < fishes.size(); i++) {
                Fish f = (Fish) fishes.elementAt(i);
                if (!f.dead && onScreen(f)) list.addElement(f);
            }
        }
        if (list.size() == 0) return;
        for (int i = 0; i < list.size(); i++)
            for (int j = i + 1; j < list.size(); j++)
                if (rank((Fish) list.elementAt(j)) > rank((Fish) list.elementAt(i))) {
                    Object t = list.elementAt(i);
                    list.setElementAt(list.elementAt(j), i);
                    list.setElementAt(t, j);
                }
        int idx = lockTarget == null ? -1 : list.indexOf(lockTarget);
        setLock((Fish) list.elementAt((idx + 1) % list.size()));
    }

    /**
     * Locking a fish also turns auto fire on.
     */
    void setLock(Fish f) {
        lockTarget = f;
        autoTarget = f;
        if (f != null) {
            if (!autoMode) autoMode = true;
            String name = (flags(f.type) & 3) != 0 ? name(f.type) : "c\u00e1 x" + multiplierOf(f);
            showToast("Kh\u00f3a m\u1ee5c ti\u00eau: " + name);
        }
    }

    void toggleAuto() {
        // Turning auto off clears the lock too, so the next auto start picks freely.
        autoMode = !autoMode;
        autoTarget = null;
        if (!autoMode) lockTarget = null;
        showToast(autoMode ? "B\u1eadt b\u1eafn t\u1ef1 \u0111\u1ed9ng (ch\u1ea1m c\u00e1 \u0111\u1ec3 kh\u00f3a m\u1ee5c ti\u00eau)" : "T\u1eaft b\u1eafn t\u1ef1 \u0111\u1ed9ng");
    }

    /**
     * Unknown types count as multiplier 1.
     */
    int multiplierOf(Fish f) {
        return f.type >= 0 && f.type < mult.length ? mult[f.type] : 1;
    }

    /**
     * Angles below 90 (right of and below the pivot) are moved past 360 so the clamp snaps to the
     * nearer side: 10 becomes 370 and clamps to 355, while 100 clamps to 185.
     */
    void aimAt(int x, int y) {
        int[] pv = pivot(mySeat);
        int ang = angleOf(x - pv[0], y - pv[1]);
        if (ang < 90) ang += 360;
        myAngle = Math.max(185, Math.min(355, ang));
    }

    /**
     * Bullet speed in px per 40 ms grows with screen size: 320 px gives (6 + 2) * 5 / 2 = 20,
     * about 500 px per second.
     */
    int bulletSpeed() { return (6 + Math.max(W, H) / 120) * 5 / 2; }

    /**
     * Floor square root by the bitwise digit method, so isqrt(10) is 3; zero or negative input
     * gives 0.
     */
    static int isqrt(int v) {
        if (v <= 0) return 0;
        int r = 0, b = 1 << 30;
        while (b > v) b >>= 2;
        while (b != 0) {
            if (v >= r + b) { v -= r + b; r = (r >> 1) + b; }
            else r >>= 1;
            b >>= 2;
        }
        return r;
    }

    /**
     * Screen position of a fish at time ts, with the same curve math as place; progress is clamped
     * to the path, and null is returned only for a non-positive dur.
     */
    int[] posAt(Fish f, long ts) {
        if (f.dur <= 0) return null;
        long t = (ts - f.start) * 65536L / f.dur;
        if (t < 0) t = 0; if (t > 70400L) t = 70400L;
        long u = 65536L - t;
        // With u + t = 65536, the >> 24 leaves table units times 256, hence the 256000 divisor: x0
        // of 500 at t 0 gives 128000, which maps to 120 px on a 240 px screen.
        long px = (u * u * f.x0 + 2 * u * t * f.cx + t * t * f.x1) >> 24;
        long py = (u * u * f.y0 + 2 * u * t * f.cy + t * t * f.y1) >> 24;
        int x = (int) (px * W / 256000L);
        int y = (int) (py * H / 256000L);
        return new int[] { flip ? W - x : x, flip ? H - y : y };
    }

    void aimLead(Fish f) {
        // Frozen fish do not move, so no lead is needed.
        if (now < frozenUntil) { aimAt(f.x, f.y); return; }
        final int[] pv = pivot(mySeat);
        int x = f.x, y = f.y;
        int speed = Math.max(1, bulletSpeed());
        // refine the intercept point a few times
        for (int k = 0; k < 3; k++) {
            int dx = x - pv[0], dy = y - pv[1];
            // Flight time is taken from the muzzle, about 38*scale px from the pivot: 200 px at
            // speed 20 means aiming 400 ms ahead.
            int dist = Math.max(0, isqrt(dx * dx + dy * dy) - 38 * scale);
            long arrive = now + dist * 40L / speed;
            int[] p = posAt(f, arrive);
            if (p == null) break;
            x = p[0]; y = p[1];
        }
        aimAt(x, y);
    }

    /**
     * Nearest living fish in the play area by squared distance; null when none.
     */
    Fish nearestFish(int sx, int sy) {
        Fish best = null;
        long bestD = 0;
        synchronized (fishes) {
            for (int i = fishes.size() - 1; i >= 0; i--) {
                Fish f = (Fish) fishes.elementAt(i);
                if (f.dead || !onScreen(f)) continue;
                long dx = sx - f.x, dy = sy - f.y, d = dx * dx + dy * dy;
                if (best == null || d < bestD) { best = f; bestD = d; }
            }
        }
        return best;
    }

    /**
     * Homing target for new shots, only while the local aim buff runs: the lock or auto target in
     * auto mode, otherwise aimFish.
     */
    Fish aimTarget() {
        if (now >= seatBuff[mySeat][K_AIM]) return null;
        Fish f = autoMode ? (lockTarget != null ? lockTarget : autoTarget) : aimFish;
        if (f != null && !f.dead && fishes.contains(f)) return f;
        return null;
    }

    /**
     * Fires one volley when the gap, bullet cap and bet list allow. Every bullet is charged
     * locally so balance stays current until the next S_BAL or S_DIE. A triple volley adds shots
     * at -9 and +9 degrees and stops early if money runs out.
     */
    void tryFire() {
        boolean tri = now < seatBuff[mySeat][K_3NONG];
        boolean big = now < seatBuff[mySeat][K_TO];
        if (now - lastFire < FIRE_GAP || myBulletCount >= (tri ? 18 : 12) || bets.length == 0) return;
        int bet = bets[Math.max(0, Math.min(bets.length - 1, betIndex))];
        // A big bullet costs bet * bigPct / 100, so bet 100 at 150% costs 150; the long math keeps
        // large bets from overflowing.
        int cost = big ? (int) Math.min(Integer.MAX_VALUE, (long) bet * bigPct / 100) : bet;
        if (balance < cost) {
            // Throttles repeats: a new warning replaces the old one only after it has been up for
            // more than 1.1 s of its 2.6 s.
            if (now - toastUntil > -1500) showToast(myCur == 0 ? "Kh\u00f4ng \u0111\u1ee7 xu \u0111\u1ec3 b\u1eafn" : "Kh\u00f4ng \u0111\u1ee7 l\u01b0\u1ee3ng \u0111\u1ec3 b\u1eafn");
            firing = false;
            // Running out of money also ends auto fire, so it does not keep trying every frame.
            if (autoMode) {
                autoMode = false;
                lockTarget = null;
                autoTarget = null;
                showToast(myCur == 0 ? "H\u1ebft xu, \u0111\u00e3 t\u1eaft b\u1eafn t\u1ef1 \u0111\u1ed9ng" : "H\u1ebft l\u01b0\u1ee3ng, \u0111\u00e3 t\u1eaft b\u1eafn t\u1ef1 \u0111\u1ed9ng");
            }
            return;
        }
        lastFire = now;
        seatAngle[mySeat] = myAngle;
        seatFire[mySeat] = now;
        Fish tgt = aimTarget();
        int shots = tri ? 3 : 1;
        for (int k = 0; k < shots && balance >= cost; k++) {
            balance -= cost;
            int bid = bulletSeq++;
            // Every barrel angle is kept within 183..357, so side shots near the limits still go
            // into the table.
            int ang = Math.max(183, Math.min(357, myAngle + (k == 0 ? 0 : k == 1 ? -9 : 9)));
            Bullet b = spawnBullet(mySeat, ang, bid);
            if (k > 0) {
                int[] pv = pivot(mySeat);
                int[] o = triMuzzle(b.level, myAngle, k == 1 ? -1 : 1);
                b.x = (pv[0] + o[0]) << 8;
                b.y = (pv[1] + o[1]) << 8;
            }
            b.big = big;
            if (tgt != null) b.target = tgt;
            myBulletCount++;

            // Plain shots use the short C_SHOOT form; big or side shots add the mode byte through
            // C_SHOOT2. Angles go back to table frame with toTable.
            int mode = (big ? 1 : 0) | (k > 0 ? 2 : 0);
            if (mode == 0) {
                send(C_SHOOT, pack(new int[] { toTable(ang) }, new int[] { bid }));
            } else try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream w = new DataOutputStream(bo);
                w.writeShort(toTable(ang));
                w.writeInt(bid);
                w.writeByte(mode);
                send(C_SHOOT2, bo.toByteArray());
            } catch (Exception e) {}
        }
    }

    /**
     * Returns centre x, centre y and radius. Landscape puts the four buttons in a row beside the
     * bottom centre, shifted away from the local pivot; portrait stacks them down the right edge.
     * (i * 2 - 3) spaces them at -3, -1, 1 and 3 gaps.
     */
    int[] itemBtn(int i) {
        int br = 14 * scale, gap = 17 * scale;
        if (W >= H) {
            int[] pv = pivot(mySeat);
            int side = pv[0] < W / 2 ? 26 * scale : -26 * scale;
            return new int[] { W / 2 + side + (i * 2 - 3) * gap, H - 20 * scale, br };
        }

        return new int[] { W - 19 * scale, H / 2 + (i * 2 - 3) * 19 * scale, br };
    }

    /**
     * Only sends the request; counts change when S_ITEMS arrives. Empty or already running items
     * show a toast instead.
     */
    void useItem(int i) {
        if (!itemsOn || i < 0 || i > 3) return;
        itemSel = i;
        if (items[i] <= 0) {
            showToast("Ch\u01b0a c\u00f3 " + TEN_VP[i] + ": b\u1eafn h\u1ea1 c\u00e1 s\u1ebd r\u01a1i ra");
            return;
        }
        boolean on = i == K_BANG ? now < frozenUntil : now < seatBuff[mySeat][i];
        if (on) { showToast(TEN_VP[i] + " \u0111ang ch\u1ea1y"); return; }
        send(C_USE, new byte[] { (byte) i });
    }

    void drawItems(Graphics g) {
        if (!itemsOn) return;
        Image icons = img("vp");
        Font f = scale == 2 ? fBig : fSmall;
        g.setFont(f);
        for (int i = 0; i < 4; i++) {
            int[] b = itemBtn(i);
            int cx = b[0], cy = b[1], r = b[2];
            long end = i == K_BANG ? frozenUntil : seatBuff[mySeat][i];
            boolean on = now < end;
            boolean has = items[i] > 0;
            // A newly picked item's button swells by up to 3*scale px, repeating every 300 ms
            // until the 900 ms pulse ends.
            int pulse = now < itemPulse[i] ? (int) ((itemPulse[i] - now) % 300) * 3 * scale / 300 : 0;
            r += pulse;
            g.setColor(0x0b1424);
            g.fillArc(cx - r - 2 * scale, cy - r - scale, (r + 2 * scale) * 2, (r + 2 * scale) * 2, 0, 360);
            g.setColor(on ? 0x24406b : has ? 0x1b2c4a : 0x1a1f2b);
            g.fillArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
            g.setColor(has || on ? FishGame.MAU_VP[i] : 0x4a5466);
            for (int k = 0; k < scale + (on ? scale : 0); k++)
                g.drawArc(cx - r + k, cy - r + k, (r - k) * 2 - 1, (r - k) * 2 - 1, 0, 360);
            if (icons != null) {
                int sw = icons.getHeight() / 2;
                // The icon sheet has one square per kind in its top row (active) and a grey copy
                // below it.
                g.drawRegion(icons, i * sw, has || on ? 0 : sw, sw, sw, 0, cx, cy, 3);
            }
            if (on) {
                // remaining time as an arc and in seconds
                int fr = (int) ((end - now) * 360L / Math.max(1, buffDur[i]));
                g.setColor(0xffffff);
                for (int k = 0; k < 2 * scale; k++)
                    g.drawArc(cx - r - scale + k, cy - r - scale + k, (r + scale - k) * 2 - 1, (r + scale - k) * 2 - 1, 90, Math.min(360, fr));
                FishGame.outline(g, ((end - now) / 1000 + 1) + "s", cx, cy + f.getHeight() / 2, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // A selection frame is drawn only on devices without touch, where keys 7 and 9 pick
            // and use items.
            if (itemSel == i && !hasPointerEvents())
                { g.setColor(0xffffff); g.drawRect(cx - r - 3 * scale, cy - r - 3 * scale, (r + 3 * scale) * 2, (r + 3 * scale) * 2); }

            String c = "x" + items[i];
            int cw = f.stringWidth(c) + 6 * scale;
            int ch = f.getHeight();
            int bx = cx - cw / 2;
            int by = cy - r - ch + 3 * scale;
            g.setColor(0x0b1424);
            g.fillRoundRect(bx - scale, by - scale, cw + 2 * scale, ch + 2 * scale, ch, ch);
            g.setColor(has ? 0xd2362e : 0x3a4252);
            g.fillRoundRect(bx, by, cw, ch, ch, ch);
            g.setColor(has ? 0xffffff : 0xaab4c4);
            g.drawString(c, cx, by, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the freeze overlay: a frost image stretched to the screen and cached until the size
     * changes, or a pale border when none exists, plus the countdown.
     */
    void drawFrost(Graphics g) {
        if (now >= frozenUntil) return;
        if (frostImg == null || frostImg.getWidth() != W || frostImg.getHeight() != H) {
            try {
                Image s = img("frost");
                frostImg = s != null ? stretch(s, W, H) : null;
            } catch (Throwable e) { frostImg = null; }
        }
        if (frostImg != null) g.drawImage(frostImg, 0, 0, 0);
        else {
            g.setColor(0xbfeaff);
            for (int i = 0; i < 6 * scale; i++) g.drawRect(i, i, W - 1 - 2 * i, H - 1 - 2 * i);
        }

        g.setColor(0xffffff);
        for (int i = 0; i < 18; i++) {
            // 18 twinkles at fixed positions, each shown during 4 of every 12 steps of 90 ms.
            int sx = (i * 131 + 37) * scale % Math.max(1, W);
            int sy = (i * 79 + 11) * scale % Math.max(1, H);
            int ph = (int) ((now / 90 + i * 5) % 12);
            if (ph < 4) {
                int s = (1 + ph % 3) * scale;
                g.drawLine(sx - s, sy, sx + s, sy);
                g.drawLine(sx, sy - s, sx, sy + s);
            }
        }
        g.setFont(fBig);
        FishGame.outline(g, "\u0110\u00d3NG B\u0102NG " + ((frozenUntil - now) / 1000 + 1) + "s",
                W / 2, 34 * scale + fBig.getHeight(), 0x9fe8ff, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Nearest-neighbour resize by num/den with alpha kept, reading each source row once: 2/1
     * doubles a sprite.
     */
    static Image scale(Image s, int num, int den) {
        int sw = s.getWidth(), sh = s.getHeight();
        int w = Math.max(1, sw * num / den), h = Math.max(1, sh * num / den);
        int[] row = new int[sw];
        int[] out = new int[w * h];
        int last = -1;
        for (int y = 0; y < h; y++) {
            int sy = Math.min(sh - 1, y * den / num);
            if (sy != last) { s.getRGB(row, 0, sw, 0, sy, sw, 1); last = sy; }
            for (int x = 0; x < w; x++) out[y * w + x] = row[Math.min(sw - 1, x * den / num)];
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * Stretches to exactly w by h, ignoring aspect ratio, and keeps alpha.
     */
    static Image stretch(Image s, int w, int h) {
        int sw = s.getWidth(), sh = s.getHeight();
        int[] row = new int[sw];
        int[] out = new int[w * h];
        int last = -1;
        for (int y = 0; y < h; y++) {
            int sy = Math.min(sh - 1, (int) ((long) y * sh / h));
            if (sy != last) { s.getRGB(row, 0, sw, 0, sy, sw, 1); last = sy; }
            for (int x = 0; x < w; x++) out[y * w + x] = row[Math.min(sw - 1, (int) ((long) x * sw / w))];
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * The key string itself is cached on failure, so a missing source is not rescaled each frame.
     */
    Image bigBullet(int level) {
        String k = "bx" + level;
        Object cached = images.get(k);
        if (cached instanceof Image) return (Image) cached;
        if (cached != null) return null;
        Image src = img("b" + level);
        Image r = null;
        try { if (src != null) r = scale(src, 2, 1); } catch (Throwable e) { }
        images.put(k, r != null ? r : k);
        return r;
    }

    int muzzleLen(int level) {
        Image gi = img("g" + level);
        // The gun pivots at 42/60 of its height (as drawGun uses) and the muzzle sits 88% of that
        // from the pivot: an 82 px gun gives 57, then 50.
        return gi != null ? gi.getHeight() * 42 / 60 * 88 / 100 : 38 * scale;
    }

    /**
     * Starts the bullet at the muzzle; velocity is cos * sp / 16, which is sp px per 40 ms in
     * 1/256 px.
     */
    Bullet spawnBullet(int seat, int ang, int id) {
        Bullet b = new Bullet();
        b.id = id;
        b.seat = seat;
        b.level = Math.max(0, Math.min(9, gun[seat]));
        int[] pv = pivot(seat);
        int off = muzzleLen(b.level);
        b.x = (pv[0] + cos(ang) * off / 4096) << 8;
        b.y = (pv[1] + sin(ang) * off / 4096) << 8;
        int sp = bulletSpeed();
        b.sp = sp * 256;
        b.vx = cos(ang) * sp / 16;
        b.vy = sin(ang) * sp / 16;
        b.ang = ((ang % 360) + 360) % 360;
        b.born = now;
        // The trail is filled with the start point so no streak is drawn from the origin.
        for (int i = 0; i < b.tx.length; i++) {
            b.tx[i] = b.x >> 8;
            b.ty[i] = b.y >> 8;
        }
        bullets.addElement(b);
        return b;
    }

    /**
     * Curve point for t in 0..1024; the >> 20 returns table units directly.
     */
    int[] bezierPoint(Fish f, int t) {
        long u = 1024 - t;
        long px = (u * u * f.x0 + 2L * u * t * f.cx + (long) t * t * f.x1) >> 20;
        long py = (u * u * f.y0 + 2L * u * t * f.cy + (long) t * t * f.y1) >> 20;
        return new int[] { (int) px, (int) py };
    }

    /**
     * Places a fish at progress t (in 1/65536) and derives its heading.
     */
    void place(Fish f, long t) {
        long u = 65536L - t;
        long px = (u * u * f.x0 + 2 * u * t * f.cx + t * t * f.x1) >> 24;
        long py = (u * u * f.y0 + 2 * u * t * f.cy + t * t * f.y1) >> 24;
        int sx = (int) (px * W / 256000L);
        int sy = (int) (py * H / 256000L);
        f.x = flip ? W - sx : sx;
        f.y = flip ? H - sy : sy;

        // heading from the curve's derivative
        long dx = u * (f.cx - f.x0) + t * (f.x1 - f.cx);
        long dy = u * (f.cy - f.y0) + t * (f.y1 - f.cy);
        dx = dx * W >> 12; dy = dy * H >> 12;
        if (flip) { dx = -dx; dy = -dy; }
        if (dx == 0 && dy == 0) return;
        // Halves large values by 4 bits until they fit an int for angleOf; the direction is
        // unchanged.
        while (dx > 1000000000 || dx < -1000000000
                || dy > 1000000000 || dy < -1000000000) {
            dx >>= 4; dy >>= 4;
        }
        f.ang = angleOf((int) dx, (int) dy);
        int d = dirIndex(f.ang);
        // The sprite sector changes only when the heading is more than 7 degrees from the current
        // sector's centre, which keeps the sprite from flickering between two sectors.
        if (f.dir < 0) {
            f.dir = d;
        } else if (d != f.dir) {
            int sectorAng = f.dir * 360 / 32;
            if (Math.abs((f.ang - sectorAng + 540) % 360 - 180) > 7) f.dir = d;
        }

        if (dx > 0 && f.left) f.left = false;
        else if (dx < 0 && !f.left) f.left = true;
    }

    /**
     * At scale 1 tries the pre-halved folder first, otherwise loads the large sprite and halves it
     * when needed. A failed load caches the marker "x", so img returns null without retrying.
     */
    static Image img(String base) {
        Object v = images.get(base);
        if (v == null) {
            if (FishGame.scale == 1)
                try {
                    v = Image.createImage("/fish1/" + base + ".png");
                } catch (Throwable e) { v = null; }
            if (v == null) try {
                Image hi = Image.createImage("/fish/" + base + ".png");
                v = scale == 1 ? half(hi) : hi;
            } catch (Throwable e) {
                v = "x";
            }
            images.put(base, v);
        }
        return v instanceof Image ? (Image) v : null;
    }

    /**
     * Averages 2x2 blocks: colour weighted by each pixel's alpha, alpha the plain mean. Two opaque
     * red pixels and two clear ones give red at alpha 127.
     */
    static Image half(Image s) {
        // 2x2 box filter weighted by alpha
        int sw = s.getWidth(), sh = s.getHeight();
        int w = Math.max(1, sw / 2), h = Math.max(1, sh / 2);
        int[] row = new int[sw * 2];
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            s.getRGB(row, 0, sw, 0, y * 2, sw, Math.min(2, sh - y * 2));
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = 0; k < 4; k++) {
                    int p = row[(k >> 1) * sw + x * 2 + (k & 1)];
                    int pa = p >>> 24;
                    a += pa;
                    r += ((p >> 16) & 0xff) * pa;
                    g += ((p >> 8) & 0xff) * pa;
                    b += (p & 0xff) * pa;
                }
                out[y * w + x] = a == 0 ? 0 : (a >> 2) << 24
                        | (r / a) << 16 | (g / a) << 8 | (b / a);
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /**
     * Shorthand for cover with no tint.
     */
    static Image cover(Image s, int w, int h) { return cover(s, w, h, 0); }

    /**
     * Scales to fill w by h while keeping aspect ratio, cropping the overflow evenly. Tint 1
     * mirrors horizontally and recolours, tint 2 flips vertically and recolours; paint passes the
     * scene index. The result is opaque.
     */
    static Image cover(Image s, int w, int h, int tint) {
        int sw = s.getWidth(), sh = s.getHeight();
        // The larger ratio wins, so both sides are covered: a 400x300 source for a 240x320 screen
        // takes the 320/300 ratio and crops width.
        long sc = Math.max(w * 65536L / sw, h * 65536L / sh);
        int cw = (int) (w * 65536L / sc), ch = (int) (h * 65536L / sc);
        int ox = (sw - cw) / 2, oy = (sh - ch) / 2;
        int[] row = new int[sw];
        int[] out = new int[w * h];
        int last = -1;
        for (int y = 0; y < h; y++) {
            int yy = tint == 2 ? h - 1 - y : y;
            int sy = oy + (int) ((long) yy * ch / h);
            if (sy != last) {
                s.getRGB(row, 0, sw, 0, Math.min(sh - 1, sy), sw, 1);
                last = sy;
            }
            for (int x = 0; x < w; x++) {
                int xx = tint == 1 ? w - 1 - x : x;
                int c = row[Math.min(sw - 1, ox + (int) ((long) xx * cw / w))];
                if (tint != 0) {
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    int tr, tg, tb;
                    if (tint == 1) {
                        tr = (r * 154 + b * 26) >> 8;
                        tg = (g * 160 + b * 118) >> 8;
                        tb = (b * 140 + g * 56) >> 8;
                    } else {
                        tr = (r * 180 + b * 92) >> 8;
                        tg = (g * 140) >> 8;
                        tb = (b * 232 + r * 28) >> 8;
                    }
                    c = (tr > 255 ? 255 : tr) << 16 | (tg > 255 ? 255 : tg) << 8
                            | (tb > 255 ? 255 : tb);
                }
                out[y * w + x] = c | 0xff000000;
            }
        }
        return Image.createRGBImage(out, w, h, false);
    }

    /**
     * Builds the 64-entry table once; any read failure leaves the rows loaded so far and the rest
     * null.
     */
    void loadMeta() {
        if (meta != null) return;
        int[][] m = new int[64][];
        try {
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/fish/meta.bin"));
            int n = in.readByte();
            for (int i = 0; i < n; i++) {
                int t = in.readByte();
                int[] e = new int[18];
                e[0] = in.readByte();
                for (int k = 1; k < 18; k++) e[k] = in.readShort();
                if (scale == 1)
                    for (int k = 1; k < 18; k++) e[k] /= 2;
                if (t >= 0 && t < 64) m[t] = e;
            }
            in.close();
        } catch (Throwable e) {
        }
        meta = m;
    }

    /**
     * Per type: last time a living fish used it, and when a background load was requested (0 means
     * never).
     */
    final long[] lastUse = new long[64];
    final long[] askAt = new long[64];
    long lastEvict;

    /**
     * First request queues a background load and returns null, so that fish is skipped for a few
     * frames; if the image is still missing after 2.5 s it is loaded synchronously. Types outside
     * 0..63 always load directly.
     */
    Image fishImg(int type) {
        Object v = images.get("f" + type);
        if (v != null) return v instanceof Image ? (Image) v : null;
        if (type < 0 || type >= 64) return img("f" + type);
        if (askAt[type] == 0) {
            askAt[type] = now;
            preload(type);
        } else if (now - askAt[type] > 2500) {
            return img("f" + type);
        }
        return null;
    }

    /**
     * Queues each type once and starts the loader (FishLoader) when none exists. The loader waits
     * up to 5 s at a time for work and exits when the queue is empty and running is false.
     */
    void preload(int type) {
        synchronized (FishGame.loadQ) {
            Integer k = new Integer(type);
            if (!FishGame.loadQ.contains(k)) FishGame.loadQ.addElement(k);
            if (FishGame.loader == null) {
                FishGame.loader = new FishLoader(this);
                FishGame.loader.start();
            }
            FishGame.loadQ.notifyAll();
        }
    }

    /**
     * Every 4 s, drops sprites of types unseen for 40 s, except the type on the win card; askAt is
     * reset so a returning type is queued again.
     */
    void evict() {
        if (now - lastEvict < 4000) return;
        lastEvict = now;
        boolean[] seen = new boolean[64];
        for (int i = 0; i < fishes.size(); i++) {
            int t = ((Fish) fishes.elementAt(i)).type;
            if (t >= 0 && t < 64) seen[t] = true;
        }
        for (int t = 0; t < 64; t++) {
            if (seen[t]) lastUse[t] = now;
            else if (lastUse[t] != 0 && now - lastUse[t] > 40000 && t != winType) {
                images.remove("f" + t);
                images.remove("au" + t);
                lastUse[t] = 0;
                askAt[t] = 0;
            }
        }
    }

    /**
     * Draws back to front: background, caustics, bubbles and plankton, swimming fish with shadows,
     * bullets, low effects, flyers, high effects, then cannons. Shake moves only the scene, not
     * the HUD.
     */
    protected void paint(Graphics g) {
        if (W != getWidth() || H != getHeight()) {
            W = getWidth();
            H = getHeight();
            seaBg = null;
        }
        g.setClip(0, 0, W, H);
        int sx = 0, sy = 0;
        if (now < shakeUntil) {
            // Shake shrinks as it ends: 650 ms left gives (5 + 1) * scale px of jitter.
            int amp = ((int) ((shakeUntil - now) / 110) + 1) * scale;
            sx = rand(amp * 2 + 1) - amp;
            sy = rand(amp * 2 + 1) - amp;
        }
        g.translate(sx, sy);

        // Scene index cycles 0, 1, 2 on the wall clock every canhPhut minutes, so all clients
        // change together.
        int k = canhPhut > 0 ? (int) (System.currentTimeMillis() / (canhPhut * 60000L) % 3) : 0;
        if (k != canh) { canh = k; seaBg = null; canhAt = now; }
        if (seaBg == null) {
            try {
                Image s = img("sea");
                if (s != null) seaBg = cover(s, W + 8 * scale, H + 8 * scale, canh);
            } catch (Throwable e) { }
        }
        if (seaBg != null) g.drawImage(seaBg, -4 * scale, -4 * scale, 0);
        else { g.setColor(0x0e6aa8); g.fillRect(0, 0, W, H); }

        Image ca = img("ca");
        if (ca != null) {
            int cw = ca.getWidth(), chh = ca.getHeight();
            // Tiles the caustic overlay, scrolling about 14 px per second across and 9 down.
            int ox = (int) ((now / 70) % cw);
            int oy = (int) ((now / 110) % chh);
            for (int y = -oy; y < H; y += chh)
                for (int x = -ox; x < W; x += cw)
                    g.drawImage(ca, x, y, 0);
        }

        g.setColor(0xd8f6ff);
        for (int i = 0; i < 14; i++) {
            int bx = (i * 53 + 17) * scale % Math.max(1, W);
            // Bubbles rise at different speeds and wrap through a height of H + 20.
            int by = H - (int) (((now / (16 + i * 3)) * scale + i * 71 * scale) % (H + 20));
            int rr = (1 + (i % 3)) * scale;
            bx += sin(((int) (now / 20)) + i * 40) * 4 * scale / 4096;
            g.drawArc(bx, by, rr * 2, rr * 2, 0, 360);
        }

        Image plankton = img("pl");
        if (plankton != null) {
            int ph = plankton.getHeight();
            // The plankton sheet holds square frames; each of the PL_X.length specks uses one.
            int pf = Math.max(1, plankton.getWidth() / ph);
            for (int i = 0; i < PL_X.length; i++) {
                int px = (i * 89 + 23) * scale * 2 % Math.max(1, W);
                px += sin(((int) (now / 25)) + i * 47) * 9 * scale / 4096;
                int py = H + 10 * scale - (int) (((now / (28 + i % 5 * 7)) * scale + i * 131 * scale) % (H + 30 * scale));
                g.drawRegion(plankton, (i % pf) * ph, 0, ph, ph, 0, px, py, 3);
            }
        }

        for (int i = 0; i < fishes.size(); i++) {
            Fish f = (Fish) fishes.elementAt(i);
            if ((flags(f.type) & F_FLYER) == 0) drawShadow(g, f);
        }
        for (int i = 0; i < fishes.size(); i++) {
            Fish f = (Fish) fishes.elementAt(i);
            if ((flags(f.type) & F_FLYER) == 0) drawFish(g, f);
        }

        for (int i = 0; i < bullets.size(); i++) {
            Bullet b = (Bullet) bullets.elementAt(i);

            Image trail = img("t" + b.level);
            if (trail != null) {
                int th = trail.getHeight();
                // Trail frames shrink with age; index 1 is the newest stored point.
                int n = Math.min(b.tx.length - 1, trail.getWidth() / th);
                for (int t = n; t >= 1; t--)
                    g.drawRegion(trail, (t - 1) * th, 0, th, th, 0, b.tx[t], b.ty[t], 3);
            }
            Image bi = b.big ? bigBullet(b.level) : null;
            if (bi == null) bi = img("b" + b.level);
            if (b.big) {
                int r = (9 + (int) ((now / 70) % 3)) * scale;
                g.setColor(0xfff3b0);
                g.drawArc((b.x >> 8) - r, (b.y >> 8) - r, r * 2, r * 2, 0, 360);
            }
            if (bi != null) {
                // frames cover 0..45 degrees; the rest comes from sprite transforms
                int ch = bi.getHeight() / 2;
                int fw = Math.max(1, bi.getWidth() / Math.max(1, ch));
                // Offsetting by the bullet id keeps bullets from flickering in unison.
                int fr = (int) (((now + b.id * 37) / 110) % 2);
                int a = b.ang, j, col;
                if (a < 45) { j = 0; col = a; }
                else if (a < 90) { j = 4; col = 90 - a; }
                else if (a < 135) { j = 5; col = a - 90; }
                else if (a < 180) { j = 2; col = 180 - a; }
                else if (a < 225) { j = 3; col = a - 180; }
                else if (a < 270) { j = 7; col = 270 - a; }
                else if (a < 315) { j = 6; col = a - 270; }
                else { j = 1; col = 360 - a; }
                // Rounds the angle within the octant to the nearest frame: with 4 frames, 30
                // degrees gives (90 + 22) / 45 = 2.
                int f = Math.max(0, Math.min(fw - 1, (col * (fw - 1) + 22) / 45));
                g.drawRegion(bi, f * ch, fr * ch, ch, ch, j, b.x >> 8, b.y >> 8, 3);
            } else {
                g.setColor(0xffffff);
                g.fillArc((b.x >> 8) - 3 * scale, (b.y >> 8) - 3 * scale, 6 * scale, 6 * scale, 0, 360);
            }
        }

        drawFx(g, 0);

        for (int i = 0; i < fishes.size(); i++) {
            Fish f = (Fish) fishes.elementAt(i);
            if ((flags(f.type) & F_FLYER) != 0) {
                drawShadow(g, f);
                drawFish(g, f);
            }
        }
        drawFx(g, 1);

        drawDem(g);

        if (now - canhAt < 3200) {
            g.setFont(fBig);
            FishGame.outline(g, TEN_CANH[canh], W / 2, 34 * scale + fBig.getHeight(), 0xfff3b0, Graphics.BOTTOM | Graphics.HCENTER);
        }

        drawAim(g);

        // Gold frame drawn as nested rounded rectangles, scale lines per colour.
        final int[] TONE = { 0x4a2a08, 0x8a5a12, 0xe2b04a, 0xffe08a, 0xc89030, 0x6b4510 };
        for (int i = 0; i < TONE.length * scale; i++) {
            g.setColor(TONE[i / scale]);
            g.drawRoundRect(i, i, W - 1 - 2 * i, H - 1 - 2 * i, 28 * scale - 2 * i, 28 * scale - 2 * i);
        }

        for (int s = 0; s < 4; s++) drawSeat(g, s);

        g.translate(-sx, -sy);

        drawFrost(g);
        drawItems(g);
        drawHud(g);
        if (winOn) drawWin(g);
    }

    /**
     * Marks the auto or aim target: dotted line from the cannon, a pulsing ring and four spinning
     * ticks; red with a tag while locked or homing.
     */
    void drawAim(Graphics g) {
        Fish f = autoMode ? autoTarget : null;
        if (f == null) f = aimTarget();
        if (f == null || f.dead) return;
        int[] pv = pivot(mySeat);
        boolean lock = f == lockTarget || now < seatBuff[mySeat][K_AIM];
        g.setColor(lock ? 0xff4d4d : FishGame.SEAT_COLOR[mySeat]);

        int dx = f.x - pv[0], dy = f.y - pv[1];
        int len = Math.max(1, Math.abs(dx) + Math.abs(dy));
        int gap = 9 * scale;
        int n = len / gap;
        // The dots move outward over time; the first two are skipped to leave the cannon clear.
        int off = (int) ((now / 60) % gap);
        for (int i = 2; i < n; i++) {
            int d = i * gap + off;
            int x = pv[0] + dx * d / len, y = pv[1] + dy * d / len;
            g.fillRect(x - scale, y - scale, 2 * scale, 2 * scale);
        }

        int r = (13 + (int) ((now / 80) % 3)) * scale;
        for (int k = 0; k < 2 * scale; k++)
            g.drawArc(f.x - r + k, f.y - r + k, (r - k) * 2, (r - k) * 2, 0, 360);

        int spin = (int) ((now / 8) % 360);
        for (int j = 0; j < 4; j++) {
            int a = spin + j * 90;
            int x1 = f.x + cos(a) * (r - 4 * scale) / 4096, y1 = f.y + sin(a) * (r - 4 * scale) / 4096;
            int x2 = f.x + cos(a) * (r + 5 * scale) / 4096, y2 = f.y + sin(a) * (r + 5 * scale) / 4096;
            for (int k = 0; k < 2 * scale; k++) g.drawLine(x1 + k, y1, x2 + k, y2);
        }
        g.fillRect(f.x - scale, f.y - scale, 3 * scale, 3 * scale);
        if (lock) {
            g.setFont(fSmall);
            String tag = now < seatBuff[mySeat][K_AIM] ? "NG\u1eaeM" : "KH\u00d3A";
            FishGame.outline(g, tag, f.x, f.y + r + 2 * scale + fSmall.getHeight(), 0xff6b6b, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Rounds to the nearest of 32 sectors of 11.25 degrees: 5 gives 0, 6 gives 1 and 355 wraps to
     * 0.
     */
    int dirIndex(int a) {
        // one of 32 headings
        return (a * 32 + 180) / 360 & 31;
    }

    /**
     * Shadow uses the same frame layout as the fish; flyers cast it further away, as if higher
     * above the water.
     */
    void drawShadow(Graphics g, Fish f) {
        if (f.dead) return;
        int[] m = meta(f.type);
        Image s = fishImg(f.type);
        if (m == null || s == null) return;

        int d = f.dir >= 0 ? f.dir : dirIndex(f.ang);
        // band selects the quarter turn and sub the sector within it; sub 5..7 reuse columns 3, 2
        // and 1 with a mirrored transform.
        int band = d >> 3, sub = d & 7;
        int col = sub <= 4 ? sub : 8 - sub;
        int tr = sub <= 4 ? FishGame.ROT[band] : FishGame.MROT[band];
        int fw = m[3 + col * 3], fh = m[4 + col * 3], fy = m[5 + col * 3];
        boolean sky = (flags(f.type) & F_FLYER) != 0;
        int dx = (sky ? 26 : 7) * scale, dy = (sky ? 40 : 11) * scale;
        g.drawRegion(s, m[0] * fw, fy, fw, fh, tr, f.x + dx, f.y + dy, 3);
    }

    void drawFish(Graphics g, Fish f) {
        if (f.dead && (now / 70) % 2 == 0) return;

        int[] m = meta(f.type);

        Image s = fishImg(f.type);
        int fl = flags(f.type);
        boolean sky = (fl & F_FLYER) != 0;

        // Meta without a loaded image means the loader is still working, so nothing is drawn; only
        // a fish without meta gets the orange ellipse.
        if (s == null && m != null) return;
        if (s == null || m == null) {
            g.setColor(0xffa040);
            g.fillArc(f.x - 6 * scale, f.y - 4 * scale, 12 * scale, 8 * scale, 0, 360);
            return;
        }
        int frames = m[0];

        // Frame time grows with fish size: width 120 at scale 2 with 6 frames gives (70 + 30) * 6
        // / 6 = 100 ms; dead fish flap every 40 ms.
        int period = f.dead ? 40
                : Math.max(16, sky
                ? (f.type == 15 || f.type == 16 ? 480 : 720) / frames
                : (70 + m[1] / scale / 2) * 6 / frames);
        int frame = (int) ((now / period + f.id) % frames);

        // a dead fish spins
        int a = f.dead
                ? dirIndex((f.ang + (int) Math.min(5000, now - f.deadAt) * 3 / 4) % 360)
                : f.dir >= 0 ? f.dir : dirIndex(f.ang);
        int band = a >> 3, sub = a & 7;
        int col = sub <= 4 ? sub : 8 - sub;

        int tr = sub <= 4 ? FishGame.ROT[band] : FishGame.MROT[band];
        int fw = m[3 + col * 3], fh = m[4 + col * 3], fy = m[5 + col * 3];
        int dx = f.x, dy = f.y;
        if (!f.dead) {
            int mu = multiplierOf(f);
            boolean rare = (fl & 3) != 0;
            // Rare fish and fish of multiplier 20 or more get a glow in their palette slot, drawn
            // twice every other 320 ms to pulse.
            if (rare || mu >= 20) {
                Image glow = img(rare ? "glowb" : "glow");
                if (glow != null) {
                    int rh = glow.getHeight();
                    int tn = tone(f.type);
                    g.drawRegion(glow, tn * rh, 0, rh, rh, 0, f.x, dy, 3);
                    if ((now / 320) % 2 == 0) g.drawRegion(glow, tn * rh, 0, rh, rh, 0, f.x, dy, 3);
                }
            }
        }
        if (sky) {
            Image au = img("au" + f.type);
            if (au != null) {
                int aw = au.getWidth() / 2;
                g.drawRegion(au, (int) ((now / 260) % 2) * aw, 0, aw, au.getHeight(), 0, f.x, dy, 3);
            }
        }

        g.drawRegion(s, frame * fw, fy, fw, fh, tr, dx, dy, 3);

        // A rare fish flashes for 90 ms after each hit.
        if ((fl & 3) != 0 && !f.dead && now - f.hitAt < 90) {
            Image glow = img("glowb");
            if (glow != null) {
                int rh = glow.getHeight();
                g.drawRegion(glow, tone(f.type) * rh, 0, rh, rh, 0, f.x, dy, 3);
            }
        }

        if ((fl & 3) != 0 && !f.dead) {
            int mu = multiplierOf(f);
            int half = Math.max(m[1], m[2]) / 2;
            int ny = dy - half * 7 / 10;
            // The label moves below the fish when it would run into the top edge.
            if (ny < 30 * scale) ny = dy + half * 7 / 10;
            Font nf = scale == 2 ? fBig : fSmall;
            g.setFont(nf);
            String tag = name(f.type) + " x" + mu;
            int tcol = now - f.hitAt < 120 ? 0xffffff
                    : f.type == 18 ? 0xd9ccff
                    : tone(f.type) == 2 ? 0xffb3f5
                    : tone(f.type) == 3 ? 0x9fe0ff : 0xffd27a;

            // A rare fish in its last 6.5 s on screen blinks red with a warning sprite.
            long left = f.start + f.dur - now;
            boolean fleeing = left > 0 && left < 6500
                    && f.x > 0 && f.x < W && f.y > 0 && f.y < H;
            boolean blink = (now / 180) % 2 == 0;
            if (fleeing && now - f.hitAt >= 120)
                tcol = blink ? 0xff4040 : 0xffffff;
            int hw = nf.stringWidth(tag) / 2 + 6 * scale;
            int cx = Math.max(hw, Math.min(this.W - hw, f.x));
            FishGame.outline(g, tag, cx, ny + 3 * scale, tcol, Graphics.BOTTOM | Graphics.HCENTER);
            if (fleeing && blink) {
                Image runt = img("runt");
                int ty = ny + 3 * scale + (ny < dy ? -nf.getHeight() - 2 * scale : nf.getHeight() + 2 * scale);
                if (runt != null) {
                    int tw = runt.getWidth() / 2;
                    g.drawImage(runt, Math.max(tw, Math.min(this.W - tw, f.x)), ty, Graphics.BOTTOM | Graphics.HCENTER);
                } else
                    FishGame.outline(g, "S\u1eaeP CH\u1ea0Y THO\u00c1T!", cx, ty, 0xff4040, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Shows the S_DEM progress bar above the fish, or below it near the top; it turns orange at
     * 75% or more.
     */
    void drawDem(Graphics g) {
        if (demFid < 0 || demCan <= 0 || now - demAt > 1800) return;
        Fish f = findFish(demFid);
        if (f == null || f.dead) return;
        int[] m = meta(f.type);
        int fh = m != null ? m[2] : 40;
        int bw = Math.max(34 * scale, Math.min(72 * scale, (m != null ? m[1] : 60) * 2 / 3));
        int bh = 5 * scale;
        int bx = f.x - bw / 2;
        int by = f.y - fh / 2 - 9 * scale;
        if (by < 16 * scale) by = f.y + fh / 2 + 4 * scale;
        if (bx < 2) bx = 2;
        if (bx + bw > W - 2) bx = W - 2 - bw;
        int have = Math.min(demCo, demCan);
        g.setColor(0x08121e);
        g.fillRect(bx - 1, by - 1, bw + 2, bh + 2);
        g.setColor(0x2a3d55);
        g.fillRect(bx, by, bw, bh);
        int fill = (int) ((long) bw * have / demCan);
        if (fill > 0) {
            g.setColor(have * 4 >= demCan * 3 ? 0xff7a2a : 0xffd23a);
            g.fillRect(bx, by, fill, bh);
            g.setColor(0xfff3b0);
            g.fillRect(bx, by, fill, Math.max(1, bh / 3));
        }
        g.setFont(fSmall);
        FishGame.outline(g, have + "/" + demCan, f.x < bx ? bx : f.x > bx + bw ? bx + bw : f.x, by - 1,
                0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Layer 0 (hit bursts and explosions, kinds 1, 4, 13 and 6) is drawn under flying fish; layer
     * 1 holds all other kinds.
     */
    void drawFx(Graphics g, int layer) {
        for (int i = 0; i < fx.size(); i++) {
            Fx e = (Fx) fx.elementAt(i);
            int age = (int) (now - e.start);
            if (age < 0) continue;
            if (layer == 0) {
                if (e.kind == 1 || e.kind == 4) {
                    Image n = img("n" + e.level);
                    if (n != null) {
                        int nh = n.getHeight();
                        int frames = Math.max(1, n.getWidth() / nh);
                        // Frames advance evenly over dur, the last one held.
                        g.drawRegion(n, Math.min(frames - 1, age * frames / Math.max(1, e.dur)) * nh, 0,
                                nh, nh, 0, e.x, e.y, 3);
                        if (e.kind == 4) {
                            int r = (10 + age / 12) * scale;
                            g.setColor(0xfff1a0);
                            g.drawArc(e.x - r, e.y - r, r * 2, r * 2, 0, 360);
                            g.drawArc(e.x - r - 3, e.y - r - 3, r * 2 + 6, r * 2 + 6, 0, 360);
                        }
                    }
                } else if (e.kind == 13) {
                    // Impact ring grows 40*scale px and thins from 4 lines to 1.
                    int r = (8 + age * 40 / Math.max(1, e.dur)) * scale;
                    int w = Math.max(1, (4 - age * 4 / Math.max(1, e.dur)) * scale);
                    g.setColor(e.color);
                    for (int k = 0; k < w; k++)
                        g.drawArc(e.x - r + k, e.y - r + k, (r - k) * 2, (r - k) * 2, 0, 360);
                    if (age < 60) {
                        g.setColor(0xffffff);
                        g.fillArc(e.x - 5 * scale, e.y - 5 * scale, 10 * scale, 10 * scale, 0, 360);
                    }
                } else if (e.kind == 6) {
                    Image bx = img("bx");
                    if (bx != null) {
                        int bh = bx.getHeight();
                        int frames = Math.max(1, bx.getWidth() / bh);
                        g.drawRegion(bx, Math.min(frames - 1, age * frames / Math.max(1, e.dur)) * bh,
                                0, bh, bh, 0, e.x, e.y, 3);
                    }
                }
            } else if (e.kind == 5) {
                Image sp = img("sp");
                if (sp != null) {
                    int sw = sp.getWidth() / 3;
                    int fr = Math.min(2, age * 3 / Math.max(1, e.dur));
                    // Spark velocities are px per second.
                    int x = e.x + e.x2 * age / 1000;
                    int y = e.y + e.y2 * age / 1000;
                    g.drawRegion(sp, fr * sw, (e.color & 3) * sw, sw, sw, 0, x, y, 3);
                }
            } else if (e.kind == 2) {
                // coin hops, then flies to the seat
                int p = Math.min(1024, age * 1024 / Math.max(1, e.dur - 200));
                // The first 200 ms rise by age * scale / 10 px; after that an ease-in (q squared)
                // carries the coin to the seat with a lift of at most 10*scale px at mid-flight.
                int q = age < 200 ? 0 : p;
                int ease = q * q / 1024;
                int x = e.x + (e.x2 - e.x) * ease / 1024;
                int y = e.y + (e.y2 - e.y) * ease / 1024 - ease * (1024 - ease) / 1024 * 40 * scale / 1024;
                if (age < 200) y -= age * scale / 10;
                Image c = img(e.color == 0 ? "coinb" : "gem");
                if (c == null) c = img(e.color == 0 ? "coin" : "gem");
                if (c != null) {
                    int ch = c.getHeight();
                    g.drawRegion(c, (int) ((now / 70 + i) % 6) * ch, 0, ch, ch, 0, x, y, 3);
                }
            } else if (e.kind == 14) {
                int q = age < 260 ? 0 : (age - 260) * 1024 / Math.max(1, e.dur - 260);
                int ease = q * q / 1024;
                int x = e.x + (e.x2 - e.x) * ease / 1024;
                // The icon hops in a 260 ms arc, up to about 21*scale px high, then eases in to
                // its destination.
                int y = e.y + (e.y2 - e.y) * ease / 1024 - (age < 260 ? (130 - Math.abs(130 - age)) * scale / 6 : 0);
                Image icons = img("vp");
                int r = 13 * scale;
                g.setColor(0x0b1424);
                g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
                g.setColor(MAU_VP[e.level & 3]);
                g.drawArc(x - r, y - r, r * 2 - 1, r * 2 - 1, 0, 360);
                g.drawArc(x - r + 1, y - r + 1, r * 2 - 3, r * 2 - 3, 0, 360);
                if (icons != null) {
                    int sw = icons.getHeight() / 2;
                    g.drawRegion(icons, (e.level & 3) * sw, 0, sw, sw, 0, x, y, 3);
                }
            } else if (e.kind == 3) {
                // Level 1 numbers rise from a bounce and drop to the smaller font after 110 ms;
                // others use the small number strip and drift up.
                if (e.level == 1) {
                    int y = e.y - age * scale / 22 - (age < 160 ? (160 - age) * scale / 12 : 0);
                    String big = bigFont(e.text, W - 16 * scale);
                    String use = age < 110 ? big : smaller(big);
                    drawBig(g, use, e.text, clampX(e.text, use, e.x), y, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    drawNum(g, e.text, e.x, e.y - age * scale / 25, Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else if (e.kind == 8) {
                // level carries the target point as x << 16 | y
                int hx = e.level >> 16;
                short hy = (short) (e.level & 0xffff);
                int t = Math.min(age, 900);
                int x = e.x + e.x2 * t / 1000;
                // Free flight for 900 ms under a gravity of 700*scale px per second squared.
                int y = e.y + e.y2 * t / 1000 + 700 * scale * t / 1000 * t / 2000;
                if (age > 900) {
                    int p = Math.min(1024, (age - 900) * 1024 / Math.max(1, e.dur - 900));
                    // Ease-out toward the seat for the rest of dur.
                    int ease = 1024 - (1024 - p) * (1024 - p) / 1024;
                    x += (hx - x) * ease / 1024;
                    y += (hy - y) * ease / 1024;
                }
                int cx = Math.max(4 * scale, Math.min(W - 4 * scale, x));
                Image c = img(e.color == 0 ? "coinb" : "gem");
                if (c != null) {
                    int ch = c.getHeight();
                    g.drawRegion(c, (int) ((now / 60 + i) % 6) * ch, 0, ch, ch, 0, cx, y, 3);
                }
            } else if (e.kind == 9) {
                Image fl = img(age < e.dur * 6 / 10 ? "flash" : "glowb");
                if (fl != null) {
                    int fh = fl.getHeight();
                    g.drawRegion(fl, 0, 0, fh, fh, 0, e.x, e.y, 3);
                    if (age < 180) g.drawRegion(fl, 0, 0, fh, fh, 0, e.x, e.y, 3);
                }
            } else if (e.kind == 10) {
                int r = (24 + age * 230 / Math.max(1, e.dur)) * scale;
                int w = Math.max(1, (7 - age * 6 / Math.max(1, e.dur)) * scale);
                g.setColor(e.color);
                for (int k = 0; k < w; k++)
                    g.drawArc(e.x - r + k, e.y - r + k, (r - k) * 2, (r - k) * 2, 0, 360);
            } else if (e.kind == 11) {
                // Blinks in 80 ms steps during its last 320 ms.
                if (age <= e.dur - 320 || age / 80 % 2 != 1) {
                    String big = bigFont(e.text, W - 16 * scale);
                    String small = smaller(big);
                    // Sizes pulse small, big, small, big over the first 330 ms to punch the number
                    // in.
                    String use = age < 90 ? small : age < 240 ? big : age < 330 ? small : big;
                    int y = e.y - (age < 240 ? age * scale / 6 : 40 * scale);
                    int drop = age > 900 ? (age - 900) * scale / 30 : 0;
                    drawBig(g, use, e.text, clampX(e.text, big, e.x), y - drop, 3);
                }
            } else if (e.kind == 7) {
                // Rises in an arc for 500 ms, then moves linearly to the seat with a slight lift.
                int p = age < 500 ? 0 : Math.min(1024, (age - 500) * 1024 / Math.max(1, e.dur - 500));
                int x = e.x + (e.x2 - e.x) * p / 1024;
                int y = e.y + (e.y2 - e.y) * p / 1024;
                if (age < 500) y -= age * (500 - age) * scale / 2500;
                else y -= p * (1024 - p) / 1024 * 50 * scale / 1024;
                Image rare = img("rare");
                if (rare != null) {
                    int rh = rare.getHeight();
                    g.drawRegion(rare, (int) (now / 90 % 4) * rh, 0, rh, rh, 0, x, y, 3);
                }
            }
        }
    }

    /**
     * Draws a seat's wings, panel, base, aura, gun with recoil and triple barrels, muzzle flash
     * and, for the local seat, bet controls.
     */
    void drawSeat(Graphics g, int s) {
        int[] pv = pivot(s);
        boolean bottom = isBottom(s);
        if (present[s]) {
            int lv = Math.max(0, Math.min(9, gun[s]));
            Image wing = lv >= 3 ? img("w" + lv) : null;
            if (wing != null) {
                int ww = wing.getWidth() / 4;
                int wh = wing.getHeight();
                // Wing pivot sits at 150/176 of its height; top seats draw it rotated 180 degrees.
                int py = wh * 150 / 176;
                int fr = (int) ((now + s * 230) / 190 % 4);
                if (bottom) g.drawRegion(wing, fr * ww, 0, ww, wh, 0, pv[0] - ww / 2, pv[1] - py, 0);
                else g.drawRegion(wing, fr * ww, 0, ww, wh, 3, pv[0] - (ww - ww / 2), pv[1] - (wh - py), 0);
            }
            drawPanel(g, s, pv, bottom);
        }
        Image base = img(present[s] ? "base" : "base0");
        if (base == null) base = img("base");
        if (base != null)
            g.drawRegion(base, 0, 0, base.getWidth(), base.getHeight(), bottom ? 0 : 3, pv[0], bottom ? H : 0,
                    Graphics.HCENTER | (bottom ? Graphics.BOTTOM : Graphics.TOP));
        boolean leftSide = pv[0] < W / 2;
        if (!present[s]) {
            Font f = fSmall;
            g.setFont(f);
            FishGame.outline(g, "Gh\u1ebf tr\u1ed1ng", pv[0], bottom ? H - 30 * scale : 30 * scale + f.getHeight(),
                    0x9fb6d0, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        int lv = Math.max(0, Math.min(9, gun[s]));
        int ang = s == mySeat ? myAngle : seatAngle[s];
        if (lv >= 2) {
            Image aura = img("ar" + lv);
            if (aura != null) {
                int ah = aura.getHeight();
                g.drawRegion(aura, (int) (now / 110 % 4) * ah, 0, ah, ah, 0, pv[0], pv[1], 3);
            }
        }
        long since = now - seatFire[s];
        int fireAge = since >= 0 && since <= 100000 ? (int) since : 100000;
        // Recoil falls off quadratically from 13*scale px to zero over 170 ms: 85 ms gives 7225 *
        // 13 / 28900 = 3 px.
        int recoil = fireAge < 170 ? (170 - fireAge) * (170 - fireAge) * 13 * scale / 28900 : 0;
        int rx = -cos(ang) * recoil / 4096;
        int ry = -sin(ang) * recoil / 4096;
        Image gunImg = img("g" + lv);
        boolean tri = now < seatBuff[s][K_3NONG];
        if (tri != triOn[s]) {
            triOn[s] = tri;
            triAt[s] = now;
        }
        long triAge = now - triAt[s];
        // how far the triple barrel is out, 0..1000 with overshoot
        int open;
        if (tri) {
            // Opening overshoots to 1120 at 280 ms and settles to 1000 at 460 ms; closing slides
            // back to 0 in 220 ms. At 140 ms it is 560.
            open = triAge >= 0 && triAge < 460
                    ? triAge < 280 ? (int) (triAge * 1120 / 280) : 1120 - (int) ((triAge - 280) * 120 / 180) : 1000;
        } else {
            open = triAge >= 0 && triAge < 220 ? 1000 - (int) (triAge * 1000 / 220) : 0;
        }
        Image triImg = open > 0 ? img("tri") : null;
        if (gunImg != null) {
            if (triImg != null) {
                // When closed, the triple barrel hides up to 34% of its height behind the main
                // gun.
                int back = (1000 - open) * triImg.getHeight() * 34 / 100000;
                int tx = pv[0] + rx - cos(ang) * back / 4096;
                int ty = pv[1] + ry - sin(ang) * back / 4096;
                if (tri && triAge >= 0 && triAge < 420) {
                    int r = (16 + (int) (triAge * 26 / 420)) * scale;
                    g.setColor(triAge < 210 ? 0xfff3b0 : 0xffd75a);
                    g.drawArc(pv[0] - r, pv[1] - r, r * 2, r * 2, 0, 360);
                    if (triAge < 280)
                        g.drawArc(pv[0] - r + scale, pv[1] - r + scale, r * 2 - 2 * scale, r * 2 - 2 * scale, 0, 360);
                }
                drawGun(g, triImg, bottom, ang, tx, ty);
            }
            drawGun(g, gunImg, bottom, ang, pv[0] + rx, pv[1] + ry);
        }
        // Side flashes and idle glows show only once the barrel is 80% out.
        boolean triReady = triImg != null && open >= 800;
        if (fireAge < 150) {
            Image mz = img("mz" + lv);
            int len = muzzleLen(lv);
            for (int k = triReady ? -1 : 0; k <= (triReady ? 1 : 0); k++) {
                int mx, my;
                if (k == 0) {
                    mx = pv[0] + rx + cos(ang) * len / 4096;
                    my = pv[1] + ry + sin(ang) * len / 4096;
                } else {
                    int[] o = triMuzzle(lv, ang, k);
                    mx = pv[0] + rx + o[0];
                    my = pv[1] + ry + o[1];
                }
                if (mz != null) {
                    int mh = mz.getHeight();
                    g.drawRegion(mz, Math.min(3, fireAge * 4 / 150) * mh, 0, mh, mh, 0, mx, my, 3);
                } else if (fireAge < 90) {
                    Image flash = img("m" + lv);
                    if (flash != null) g.drawImage(flash, mx, my, 3);
                }
            }
        } else if (triReady) {
            int r = scale + (int) (now / 110 % 3) * scale / 2 + 1;
            for (int k = -1; k <= 1; k += 2) {
                int[] o = triMuzzle(lv, ang, k);
                int mx = pv[0] + o[0];
                int my = pv[1] + o[1];
                g.setColor(0xfff3b0);
                g.fillArc(mx - r, my - r, r * 2, r * 2, 0, 360);
                g.setColor(0xffffff);
                g.fillArc(mx - r / 2, my - r / 2, r, r, 0, 360);
            }
        }
        if (s == mySeat) {
            int bet = bets.length > 0 ? bets[Math.max(0, Math.min(bets.length - 1, betIndex))] : 0;
            int[] minus = betBtn(false);
            int[] plus = betBtn(true);
            button(g, minus[0], minus[1], "-");
            button(g, plus[0], plus[1], "+");
            String label = fmtShort(bet) + (myCur == 0 ? " xu" : " l\u01b0\u1ee3ng");
            g.setFont(fSmall);
            FishGame.outline(g, label, pv[0], bottom ? H - 1 : fSmall.getHeight() + 1, 0xfff1a0, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // offset of a side barrel of the triple gun
    int[] triMuzzle(int level, int ang, int side) {
        Image gi = img("g" + level);
        int gh = gi != null ? gi.getHeight() : 82 * scale;
        // Side muzzles sit 45.6% of the gun height forward and 31.3% to the side, rotated by the
        // cannon angle; side is -1 or 1.
        int fwd = gh * 456 / 1000;
        int lat = gh * 313 / 1000 * side;
        return new int[] { (cos(ang) * fwd - sin(ang) * lat) / 4096, (sin(ang) * fwd + cos(ang) * lat) / 4096 };
    }

    /**
     * Last triple state per seat and when it changed, for the open and close animation.
     */
    boolean[] triOn = new boolean[4];
    long[] triAt = new long[4];

    static {
        // Title-image names used by nameImg, and per-level impact ring colours.
        TN[12] = "C\u00e1 Voi Xanh";
        TN[13] = "R\u1ed3ng Bi\u1ec3n V\u00e0ng";
        TN[14] = "C\u00e1 Ch\u00e9p Th\u1ea7n T\u00e0i";
        TN[15] = "Ph\u01b0\u1ee3ng Ho\u00e0ng L\u1eeda";
        TN[16] = "K\u00ec L\u00e2n Thi\u00ean M\u00e3";
        TN[17] = "H\u1ecfa Long";
        TN[18] = "Th\u1ea7n Long Ng\u0169 S\u1eafc";
        TN[27] = "Cua Ho\u00e0ng \u0110\u1ebf";
        TN[28] = "R\u00f9a Th\u1ea7n Kim Quy";
        TN[29] = "Th\u1ee7y Qu\u00e1i Kraken";
        TN[30] = "C\u00e1 M\u1eadp Ho\u00e0ng Kim";
        TN[31] = "B\u0103ng Long";
        TN[43] = "H\u1eafc Long";
        GUNCOL = new int[] { 5958655, 7913215, 7929740, 14483290, 16769360, 16755270, 16739920, 16740040, 13140735,
                16773290 };
        loadQ = new Vector();
    }

    // gun sheet: 37 frames, one per 5 degrees of a half circle
    void drawGun(Graphics g, Image gi, boolean bottom, int ang, int x, int y) {
        // 37 frames cover 180 degrees in 5-degree steps.
        int fw = gi.getWidth() / 37;
        int fh = gi.getHeight();
        int px = fw / 2;
        int py = fh * 42 / 60;
        int a = (ang % 360 + 360) % 360;
        if (bottom) {
            // Bottom seats clamp to 180..360 (angles below 90 wrap past 360); 270 selects frame
            // 18, straight up.
            g.drawRegion(gi, (Math.max(180, Math.min(360, a < 90 ? a + 360 : a)) - 180) / 5 * fw, 0, fw,
                    fh, 0, x - px, y - py, 0);
        } else {
            // Top seats use the same sheet rotated 180 degrees, so 90 (straight down) also selects
            // frame 18.
            g.drawRegion(gi, (Math.max(0, Math.min(180, a > 270 ? a - 360 : a)) + 180 - 180) / 5 * fw, 0,
                    fw, fh, 3, x - (fw - px), y - (fh - py), 0);
        }
    }

    /**
     * Name and bet for other seats, balance with an animated icon for the local one. The panel
     * sits beside the cannon, moving over it when the side lacks room, and records its bounds in
     * myBox.
     */
    void drawPanel(Graphics g, int s, int[] pv, boolean bottom) {
        boolean leftSide = pv[0] < W / 2;
        boolean me = s == mySeat;
        String nm = names[s] == null ? "" : names[s];
        if (nm.length() > 10) nm = nm.substring(0, 10);
        Font f = scale == 2 ? fBig : fSmall;
        g.setFont(f);
        int fh = f.getHeight();
        String text = me ? fmt(balance)
                : nm + "  " + fmtShort(seatBet[s]) + (seatCur[s] == 0 ? " xu" : " L");
        Image icon = me ? img(myCur == 0 ? "coin" : "gem") : null;
        int iconH = icon != null ? Math.min(icon.getHeight(), fh + 2 * scale) : 0;
        int bw = f.stringWidth(text) + 14 * scale + (icon != null ? icon.getHeight() + 3 * scale : 0);
        int bh = fh + 6 * scale;
        boolean outward = leftSide == bottom;
        int gap = 60 * scale;
        int bx = outward ? pv[0] - gap - bw : pv[0] + gap;
        int by = bottom ? H - 6 * scale - bh : 6 * scale;
        // When the room beside the cannon on the chosen side is narrower than the panel, it is
        // centred 70*scale px in from the edge.
        if ((outward ? pv[0] - gap - 5 * scale : W - 5 * scale - (pv[0] + gap)) < bw) {
            bx = pv[0] - bw / 2;
            by = bottom ? H - 70 * scale - bh : 70 * scale;
        }
        bx = Math.max(5 * scale, Math.min(W - 5 * scale - bw, bx));
        g.setColor(0x06101e);
        g.fillRoundRect(bx - scale, by - scale + scale, bw + 2 * scale, bh + 2 * scale, bh, bh);
        g.setColor(me ? 0x13233f : 0x101a2c);
        g.fillRoundRect(bx, by, bw, bh, bh, bh);
        g.setColor(me ? 0xe2b04a : SEAT_COLOR[s]);
        g.drawRoundRect(bx, by, bw - 1, bh - 1, bh, bh);
        if (me && scale == 2) g.drawRoundRect(bx + 1, by + 1, bw - 3, bh - 3, bh - 2, bh - 2);
        int tx = bx + 7 * scale;
        if (icon != null) {
            int ih = icon.getHeight();
            g.drawRegion(icon, (int) (now / 120 % 6) * ih, 0, ih, ih, 0, tx, by + bh / 2, Graphics.LEFT | Graphics.VCENTER);
            tx += ih + 3 * scale;
        }
        FishGame.outline(g, text, tx, by + bh / 2 + fh / 2 - scale, me ? 0xffe066 : 0xffffff, Graphics.BOTTOM | Graphics.LEFT);
        if (me) {
            myBox[0] = bx;
            myBox[1] = by;
            myBox[2] = bw;
            myBox[3] = bh;
        }
    }

    /**
     * Minus and plus sit 49 and 80 (times scale) px from the pivot, always on the side toward the
     * screen centre.
     */
    int[] betBtn(boolean plus) {
        int[] pv = pivot(mySeat);
        boolean leftSide = pv[0] < W / 2;
        int inner = 49 * scale;
        int outer = 49 * scale + 31 * scale;
        int x = leftSide ? pv[0] + (plus ? outer : inner) : pv[0] - (plus ? inner : outer);
        return new int[] { x, isBottom(mySeat) ? H - 15 * scale : 15 * scale };
    }

    /**
     * Height of the number strip, or of the large font when it is missing.
     */
    int numH() {
        Image n = img("num");
        return n != null ? n.getHeight() : fBig.getHeight();
    }

    /**
     * Draws text with the number strip, honouring HCENTER, RIGHT, VCENTER and BOTTOM anchors.
     * Glyphs overlap to 74% advance, a '.' to 60% of that; without the strip it falls back to
     * outlined text.
     */
    void drawNum(Graphics g, String s, int x, int y, int anchor) {
        Image n = img("num");
        if (n == null) {
            g.setFont(fBig);
            FishGame.outline(g, s, x, y, 0xffe066, anchor);
            return;
        }
        int cw = n.getWidth() / DIGITS.length();
        int ch = n.getHeight();
        int adv = cw * 74 / 100;
        int tw = adv * s.length() + (cw - adv);
        int px = (anchor & Graphics.HCENTER) != 0 ? x - tw / 2 : (anchor & Graphics.RIGHT) != 0 ? x - tw : x;
        int py = (anchor & Graphics.VCENTER) != 0 ? y - ch / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - ch : y;
        for (int i = 0; i < s.length(); i++) {
            int d = DIGITS.indexOf(s.charAt(i));
            if (d >= 0) g.drawRegion(n, d * cw, 0, cw, ch, 0, px, py, Graphics.TOP | Graphics.LEFT);
            px += d == 10 ? adv * 6 / 10 : adv;
        }
    }

    /**
     * Like drawNum with strip font, 80% advance and a 55% dot centred in its slot. font may be
     * wider than s, so a growing count keeps its width.
     */
    void drawBig(Graphics g, String font, String s, int x, int y, int anchor) {
        Image im = img(font);
        if (im == null) {
            drawNum(g, s, x, y, anchor);
            return;
        }
        int cw = im.getWidth() / DIGITS.length();
        int ch = im.getHeight();
        int adv = cw * 80 / 100;
        int tw = bigW(im, s);
        int px = (anchor & Graphics.HCENTER) != 0 ? x - tw / 2 : (anchor & Graphics.RIGHT) != 0 ? x - tw : x;
        int py = (anchor & Graphics.VCENTER) != 0 ? y - ch / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - ch : y;
        int dot = adv * 55 / 100;
        for (int i = 0; i < s.length(); i++) {
            int d = DIGITS.indexOf(s.charAt(i));
            if (d >= 0)
                g.drawRegion(im, d * cw, 0, cw, ch, 0, d == 10 ? px + (dot - adv) / 2 : px, py, Graphics.TOP | Graphics.LEFT);
            px += d == 10 ? dot : adv;
        }
    }

    /**
     * Width of s in font im, with the same advances as drawBig plus the last glyph's overhang.
     */
    int bigW(Image im, String s) {
        int cw = im.getWidth() / DIGITS.length();
        int adv = cw * 80 / 100;
        int w = cw - adv;
        for (int i = 0; i < s.length(); i++) w += s.charAt(i) == '.' ? adv * 55 / 100 : adv;
        return w;
    }

    /**
     * Keeps a big number whole on screen with 6*scale px to spare.
     */
    int clampX(String s, String font, int x) {
        Image im = img(font);
        if (im == null) return x;
        int hw = bigW(im, s) / 2 + 6 * scale;
        return Math.max(hw, Math.min(W - hw, x));
    }

    // 64x64 dark tile at one of three opacities
    Image dim(int level) {
        if (dims[level] == null) {
            // Alpha 56, 112 or 156 over a dark blue.
            int a = level == 0 ? 56 : level == 1 ? 112 : 156;
            int[] px = new int[4096];
            for (int i = 0; i < px.length; i++) px[i] = a << 24 | 0x020818;
            dims[level] = Image.createRGBImage(px, 64, 64, true);
        }
        return dims[level];
    }

    /**
     * Largest of gd, gdm and gds whose width fits maxW; gds is the last resort even if too wide.
     */
    String bigFont(String s, int maxW) {
        Image gd = img("gd");
        if (gd != null && bigW(gd, s) <= maxW) return "gd";
        Image gdm = img("gdm");
        if (gdm != null && bigW(gdm, s) <= maxW) return "gdm";
        return img("gds") != null ? "gds" : "gdm";
    }

    /**
     * Next smaller strip, falling back to gdm when gds is missing.
     */
    String smaller(String font) {
        return font.equals("gd") ? "gdm" : img("gds") != null ? "gds" : "gdm";
    }

    static final int WIN_MS = 3600;

    /**
     * Win card for a rare kill: dims the screen, spins rays, shows the fish, its name and an
     * easing count-up. Enter, bounce and exit motions mirror each other through ph.
     */
    void drawWin(Graphics g) {
        int age = (int) (now - winAt);
        if (age < 0) return;
        if (age > WIN_MS) { winOn = false; return; }
        int out = WIN_MS - age;
        int ph = Math.min(age, out);
        g.setClip(0, 0, W, H);

        Image w = img("win");
        int ww = w != null ? w.getWidth() : 210 * scale;
        int wh = w != null ? w.getHeight() : 150 * scale;
        int cx = W / 2;

        int cy = H * 45 / 100;
        // Drops in from below for 260 ms, overshoots up 8*scale px until 380 ms, and sinks out in
        // the last 300 ms.
        if (age < 260) cy += (260 - age) * H / 700;
        else if (age < 380) cy -= (380 - age) * 8 * scale / 120;
        if (out < 300) cy += (300 - out) * H / 420;

        Image dm = dim(ph >= 260 ? 2 : ph >= 130 ? 1 : 0);
        for (int y = 0; y < H; y += 64)
            for (int x = 0; x < W; x += 64) g.drawImage(dm, x, y, 0);

        // Rays grow to 78% of the card over 320 ms and shrink the same way at the end.
        int rad = Math.max(ww, wh) * 78 / 100 * Math.min(320, Math.min(age, out)) / 320;
        int rot = age / 22;
        for (int j = 0; j < 16; j++) {
            int a = rot + j * 22;
            g.setColor((j & 1) == 0 ? 0xffd65a : 0xff9a30);
            g.fillTriangle(cx, cy,
                    cx + cos(a) * rad / 4096, cy + sin(a) * rad / 4096,
                    cx + cos(a + 9) * rad / 4096, cy + sin(a + 9) * rad / 4096);
        }
        Image glow = img("glowb");
        if (glow != null && out > 200) {
            int rh = glow.getHeight();
            g.drawRegion(glow, 0, 0, rh, rh, 0, cx, cy - wh / 6, 3);
            g.drawRegion(glow, 0, 0, rh, rh, 0, cx, cy - wh / 6, 3);
        }

        final int TOP = 22, BOT = 4;
        int x0 = cx - ww / 2, y0 = cy - wh / 2;
        if (w != null) g.drawImage(w, cx, cy, 3);

        Image s = fishImg(winType);
        int[] m = meta(winType);
        if (s != null && m != null) {
            int fw = m[3], fh = m[4], fy = m[5];
            int fr = (int) ((now / 90) % Math.max(1, m[0]));

            // Clips the fish to the card's window so large fish do not spill over it.
            g.setClip(x0 + 14 * scale, y0 + TOP * scale, ww - 28 * scale,
                    wh * 56 / 100 - TOP * scale);
            g.drawRegion(s, fr * fw, fy, fw, fh, 0, cx, y0 + wh * 35 / 100, 3);
            g.setClip(0, 0, W, H);
        }

        Image hd = img("wint");
        if (hd != null) g.drawImage(hd, cx, y0 + 2 * scale, 3);

        g.setFont(scale == 2 ? fBig : fSmall);
        Image fn = nameImg(winType);
        if (fn != null) g.drawImage(fn, cx, y0 + wh * 65 / 100, 3);
        else FishGame.outline(g, name(winType), cx, y0 + wh * 72 / 100,
                0xffe9a8, Graphics.BOTTOM | Graphics.HCENTER);

        // the counted amount eases out over 1.5 s
        int pt = Math.min(1024, age * 1024 / 1500);
        // Cubic ease-out: at 750 ms pt is 512 and count 1024 - 128 = 896, 87.5% of the reward.
        int count = 1024 - (int) ((long) (1024 - pt) * (1024 - pt) * (1024 - pt) / 1048576);
        long cur = winReward * count / 1024;
        drawBig(g, bigFont("+" + FishGame.fmt(winReward), ww - 30 * scale),
                "+" + FishGame.fmt(cur), cx, y0 + wh * 86 / 100, Graphics.HCENTER | Graphics.VCENTER);
        if (winCur != 0) FishGame.outline(g, "l\u01b0\u1ee3ng", cx, y0 + wh - BOT * scale,
                0x9fe0ff, Graphics.BOTTOM | Graphics.HCENTER);

        Image coin = img("coinb");
        if (coin != null && out > 150) {
            int ch = coin.getHeight();
            for (int i = 0; i < 20; i++) {
                int px = (i * 67 + i * i * 13) * scale % Math.max(1, W);
                int py = (int) (((long) age * (4 + i % 4) / 9 + i * 97 * scale) % (H + 60 * scale)) - 30 * scale;
                g.drawRegion(coin, (int) ((now / 55 + i) % 6) * ch, 0, ch, ch, 0, px, py, 3);
            }
        }
    }

    /**
     * Draws fixed overlays: buttons, toast, combo, wave banner, boss warning, scrolling banner and
     * chat.
     */
    void drawHud(Graphics g) {
        Font f = scale == 2 ? fBig : fSmall;
        g.setFont(f);
        int fh = f.getHeight();
        int[] ex = exitBtn();
        int[] au = autoBtn();

        pill(g, ex, "THO\u00c1T", 0xc63a32, 0xe8574c, 0xffd27a, 1);
        boolean blink = (now / 400) % 2 == 0;
        if (!autoMode)
            pill(g, au, "AUTO", 0x22324d, 0x31476b, 0xa9bdd6, 0);
        else if (lockTarget != null)
            pill(g, au, "KH\u00d3A", 0xb8323a, 0xd94a52, blink ? 0xffffff : 0xffb0b0, 2);
        else
            pill(g, au, "AUTO", 0x169a5c, 0x1fc27a, blink ? 0xffffff : 0xb8ffd8, 2);
        pill(g, chatBtn(), "CHAT", 0x2a5fb8, 0x3c7be0, chatPanel.mo ? 0xffffff : 0xcfe2ff, 0);

        if (toast != null && now < toastUntil) {
            int tw = f.stringWidth(toast) + 16 * scale;
            shadeRect(g, W / 2 - tw / 2, H / 2 - fh - 4 * scale, tw, fh + 8 * scale);
            FishGame.outline(g, toast, W / 2, H / 2, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The combo shows for 2 s after the last kill, with its number growing and shrinking over
        // 170 ms.
        if (combo >= 2 && now - lastKillAt < 2000) {
            int age = (int) (now - comboAt);
            int y0 = 64 * scale;
            g.setFont(fBig);
            int tcol = combo >= 10 ? 0xff6ad8 : combo >= 5 ? 0xffd24a : 0xffffff;
            Image ct = img("comt");
            if (ct != null) g.drawImage(ct, W / 2, y0 + 4 * scale, Graphics.BOTTOM | Graphics.HCENTER);
            else FishGame.outline(g, "COMBO", W / 2, y0, tcol, Graphics.BOTTOM | Graphics.HCENTER);

            drawBig(g, age < 80 ? "gd" : age < 170 ? "gds" : "gdm",
                    "x" + combo, W / 2, y0 + 2 * scale, Graphics.TOP | Graphics.HCENTER);
            if (combo >= 5) {
                int gh = img("gdm") != null ? img("gdm").getHeight() : 30 * scale;
                Image cb = img(combo >= 10 ? "cb10" : "cb5");
                if (cb != null && (now / 200) % 4 != 0)
                    g.drawImage(cb, W / 2, y0 + gh, Graphics.TOP | Graphics.HCENTER);
                else if (cb == null)
                    FishGame.outline(g, combo >= 10 ? "SI\u00caU \u0110\u1ec8NH!" : "TUY\u1ec6T V\u1edcI!",
                            W / 2, y0 + gh + fBig.getHeight() + 4 * scale, tcol,
                            Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        if (waveAt > 0 && now - waveAt < 2800) {
            int age = (int) (now - waveAt);
            Image wt = img("wavet");

            int yy = H * 30 / 100 + sin(age / 4) * 6 * scale / 4096;

            // Slides in from the left for 260 ms and out to the right after 2.4 s.
            int x = age < 260 ? -(260 - age) * W / 260
                    : age > 2400 ? (age - 2400) * W / 400 : 0;
            g.setColor(0x7fe0ff);

            // khung loang
            if (age < 160) for (int k = 0; k < 4 * scale; k++) g.drawRect(k, k, W - 1 - 2 * k, H - 1 - 2 * k);
            if (wt != null) g.drawImage(wt, W / 2 + x, yy, 3);
            else { g.setFont(fBig); FishGame.outline(g, "\u0110\u00c0N C\u00c1 K\u00c9O \u0110\u1ebeN!", W / 2 + x, yy, 0x7fe0ff, Graphics.HCENTER | Graphics.VCENTER); }
        }

        if (warnName != null && now < warnUntil) {
            // Age of the warning within its 3 s.
            int age = (int) (3000L - (warnUntil - now));
            boolean blink2 = (now / 160) % 2 == 0;
            if (blink2) {
                g.setColor(0xff2a2a);
                for (int i = 0; i < 5 * scale; i++) g.drawRect(i, i, W - 1 - 2 * i, H - 1 - 2 * i);
            }

            g.setFont(fBig);
            int th = fBig.getHeight();
            Image ww = img(warnKind == 1 ? "bosst" : "flyt");
            Image wn = nameImg(warnType);
            int wi = ww != null ? ww.getHeight() : th;
            int wtt = wn != null ? wn.getHeight() : th + 4 * scale;
            int dy = H / 2 - (wi + wtt) / 2 - 6 * scale;
            int dh = H / 2 + (wi + wtt) / 2 + 6 * scale - dy;

            // Title slides in from the right and name from the left over 240 ms.
            int dx = age < 240 ? (240 - age) * W / 240 : 0;
            shadeRect(g, 0, dy, W, dh);
            tape(g, dy - 7 * scale, 7 * scale);
            tape(g, dy + dh, 7 * scale);
            int y = dy + 6 * scale + wi / 2;
            if (ww != null) g.drawImage(ww, W / 2 + dx, y, 3);
            else FishGame.outline(g, "C\u1ea2NH B\u00c1O!", W / 2 + dx, y + th / 2,
                    blink2 ? 0xff5a5a : 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
            y += wi / 2 + wtt / 2;
            if (wn != null) g.drawImage(wn, W / 2 - dx, y, 3);
            else FishGame.outline(g, warnName + (warnKind == 1 ? "" : " bay t\u1edbi"), W / 2 - dx, dy + dh - 4 * scale,
                    warnColor, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (banner != null && now < bannerUntil) {
            g.setFont(f);
            shadeRect(g, 0, H / 3 - fh - 6 * scale, W, fh + 12 * scale);
            // s falls from W/2 to -W/2 over 3.2 s; the text slides in while s exceeds W/3, the
            // first 533 ms, then stays centred.
            int s = (int) ((bannerUntil - now) * W / 3200) - W / 2;
            FishGame.outline(g, banner, W / 2 + Math.max(0, s - W / 3), H / 3, 0xffe066, Graphics.BOTTOM | Graphics.HCENTER);
        }

        drawChat(g);
    }

    int[] chatBtn() {
        return new int[] { W - 72 * scale, 38 * scale, 66 * scale, 26 * scale };
    }

    /**
     * Values handed to the GoChu helpers as line multiplier and font, chosen by GoChu.laApp() and
     * scale.
     */
    int chatPhong() { return GoChu.laApp() && scale == 2 ? 2 : 1; }

    Font chatFont() { return !GoChu.laApp() && scale == 2 ? fBig : fSmall; }

    void openChat() {
        int inH = chatFont().getHeight() * chatPhong() + 10 * scale;
        // The height is passed in units of scale.
        chatPanel.bat(this, (6 * scale + inH + 4 * scale) / scale);
    }

    // at most two lines; the second is shortened with "..."
    String[] chatLines(Font f, String s, int maxW, int phong) {
        if (GoChu.rongChu(f, s, phong) <= maxW) return new String[]{ s };
        int cut = -1;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == ' ') {
                if (GoChu.rongChu(f, s.substring(0, i), phong) > maxW) break;
                cut = i;
            }
        // With no space that fits, splits at the middle character.
        if (cut <= 0) {
            int c = s.length() / 2;
            return new String[]{ s.substring(0, c), s.substring(c) };
        }
        String line2 = s.substring(cut + 1);
        // Each pass drops four characters and appends "...", one shorter overall, until the line
        // fits or is 4 characters or less.
        while (line2.length() > 4 && GoChu.rongChu(f, line2, phong) > maxW)
            line2 = line2.substring(0, line2.length() - 4) + "...";
        return new String[]{ s.substring(0, cut), line2 };
    }

    /**
     * Chat bubbles above or below each seat's cannon with a tail, expiring after 4.5 s or when the
     * seat empties; the input panel is drawn while it is open.
     */
    void drawChat(Graphics g) {
        Font f = chatFont();
        int phong = chatPhong();
        int lh = f.getHeight() * phong;
        for (int s = 0; s < 4; s++) {
            if (chatTxt[s] == null) continue;
            if (now > chatUntil[s] || !present[s]) { chatTxt[s] = null; continue; }
            int[] pv = pivot(s);
            boolean bottom = isBottom(s);
            String nm = names[s] == null ? "" : names[s];
            if (nm.length() > 10) nm = nm.substring(0, 10);
            String[] lines = chatLines(f, chatTxt[s], 190 * scale, phong);
            int tw = GoChu.rongChu(f, nm, phong);
            for (int i = 0; i < lines.length; i++)
                tw = Math.max(tw, GoChu.rongChu(f, lines[i], phong));
            int bw = tw + 16 * scale;
            int bh = (lines.length + 1) * lh + 8 * scale;
            int bx = Math.max(4 * scale, Math.min(W - 4 * scale - bw, pv[0] - bw / 2));
            int by = bottom ? pv[1] - 92 * scale - bh : pv[1] + 92 * scale;
            g.setColor(0x10203a);
            g.fillRoundRect(bx - scale, by - scale, bw + 2 * scale, bh + 2 * scale, 14 * scale, 14 * scale);
            if (bottom) g.fillTriangle(pv[0] - 7 * scale, by + bh, pv[0] + 7 * scale, by + bh, pv[0], by + bh + 10 * scale);
            else g.fillTriangle(pv[0] - 7 * scale, by, pv[0] + 7 * scale, by, pv[0], by - 10 * scale);
            g.setColor(0xffffff);
            g.fillRoundRect(bx, by, bw, bh, 12 * scale, 12 * scale);
            if (bottom) g.fillTriangle(pv[0] - 5 * scale, by + bh - scale, pv[0] + 5 * scale, by + bh - scale, pv[0], by + bh + 7 * scale);
            else g.fillTriangle(pv[0] - 5 * scale, by + scale, pv[0] + 5 * scale, by + scale, pv[0], by - 7 * scale);
            boolean gold = FishGame.SEAT_COLOR[s] == 0xffd84a;
            GoChu.veChu(g, f, nm, bx + bw / 2, by + 4 * scale, Graphics.TOP | Graphics.HCENTER, gold ? 0xb8860b : 0x2a5fb8, phong);
            for (int i = 0; i < lines.length; i++)
                GoChu.veChu(g, f, lines[i], bx + bw / 2, by + 4 * scale + (i + 1) * lh, Graphics.TOP | Graphics.HCENTER, 0x10203a, phong);
        }
        if (chatPanel.mo) {
            chatPanel.ve(g, f, 80 * scale, 6 * scale, W - 160 * scale, lh + 10 * scale, now, phong);
        }
    }

    /**
     * Hazard stripes that scroll about 70 px per second across a band of height h.
     */
    void tape(Graphics g, int y, int h) {
        g.setColor(0x16120a);
        g.fillRect(0, y, W, h);
        g.setColor(0xffc61a);
        int pat = h * 2;
        for (int x = (int) ((now / 14) % pat) - pat * 2; x < W + pat; x += pat) {
            g.fillTriangle(x, y + h, x + h, y + h, x + 2 * h, y);
            g.fillTriangle(x, y + h, x + 2 * h, y, x + h, y);
        }
    }

    /**
     * A trailing "*" selects the pill frame and is stripped; "X" selects frame 2.
     */
    void button(Graphics g, int cx, int cy, String label) {
        Image btn = img("btn");
        boolean pill = label.endsWith("*");
        if (pill) label = label.substring(0, label.length() - 1);
        if (btn != null) {
            int bh = btn.getHeight();
            int idx = pill ? 1 : label.equals("X") ? 2 : 0;
            g.drawRegion(btn, idx * bh, 0, bh, bh, 0, cx, cy, 3);
        } else {
            int br = 11 * scale;
            g.setColor(pill ? 0x1fae6a : 0x2b3a5a);
            g.fillArc(cx - br, cy - br, br * 2, br * 2, 0, 360);
        }
        Font f = scale == 2 ? fBig : fSmall;
        g.setFont(f);
        FishGame.outline(g, label, cx, cy + f.getHeight() / 2 - 1, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Grows the buffer only when needed and draws part of it using shadeW as stride; the rectangle
     * is clipped to the screen first, as drawRGB need not clip.
     */
    void shadeRect(Graphics g, int x, int y, int w, int h) {
        w = Math.min(x + w, W) - Math.max(x, 0);
        h = Math.min(y + h, H) - Math.max(y, 0);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (w <= 0 || h <= 0) return;
        if (shade == null || shadeW < w || shadeH < h) {
            shadeW = Math.max(w, shadeW);
            shadeH = Math.max(h, shadeH);
            shade = new int[shadeW * shadeH];
            for (int i = 0; i < shade.length; i++) shade[i] = 0x88000814;
        }
        g.drawRGB(shade, 0, shadeW, x, y, w, h, true);
    }

    /**
     * Draws dark copies one pixel away on four sides, then the text in colour.
     */
    static void outline(Graphics g, String s, int x, int y, int color, int anchor) {
        g.setColor(0x101020);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Groups digits with dots: 1234567 gives "1.234.567".
     */
    static String fmt(long v) {
        boolean neg = v < 0;
        String s = Long.toString(neg ? -v : v);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append('.');
            b.append(s.charAt(i));
        }
        return (neg ? "-" : "") + b.toString();
    }

    /**
     * Uses M or K only when one decimal is exact: 2500000 gives "2.5M", 2000 "2K", while 1550
     * falls back to "1.550".
     */
    static String fmtShort(long v) {
        if (v >= 1000000 && v % 100000 == 0)
            return (v / 1000000) + (v % 1000000 != 0 ? "." + (v % 1000000 / 100000) : "") + "M";
        if (v >= 1000 && v % 100 == 0)
            return (v / 1000) + (v % 1000 != 0 ? "." + (v % 1000 / 100) : "") + "K";
        return fmt(v);
    }

    /**
     * Moves the bet index locally and sends the new index; a step past either end does nothing.
     */
    void changeBet(int dir) {
        if (bets.length == 0) return;
        int idx = Math.max(0, Math.min(bets.length - 1, betIndex + dir));
        if (idx == betIndex) return;
        betIndex = idx;
        send(C_BET, new byte[] { (byte) idx });
    }

    /**
     * Buttons as x, y, width and height; exit top left, auto top right, chat below auto.
     */
    int[] exitBtn() { return new int[] { 6 * scale, 6 * scale, 66 * scale, 26 * scale }; }

    int[] autoBtn() { return new int[] { W - 72 * scale, 6 * scale, 66 * scale, 26 * scale }; }

    /**
     * Each button accepts touches 6*scale px outside its box.
     */
    boolean inBtn(int[] b, int x, int y) {
        int p = 6 * scale;
        return x >= b[0] - p && x < b[0] + b[2] + p && y >= b[1] - p && y < b[1] + b[3] + p;
    }

    /**
     * dot 1 draws an arrow and dot 2 a dot before the label; at scale 2 label images replace text.
     */
    void pill(Graphics g, int[] b, String text, int top, int bot, int edge, int dot) {
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int al = h;                   // capsule: radius = half height
        g.setColor(0x10131c);         // shadow
        g.fillRoundRect(x - scale, y - scale + 2 * scale, w + 2 * scale, h + 2 * scale, al, al);
        g.setColor(top);              // solid fill
        g.fillRoundRect(x, y, w, h, al, al);
        g.setColor(bot);              // shine top-half
        g.fillRoundRect(x + 2 * scale, y + 2 * scale, w - 4 * scale, h / 2 - scale, al / 2, al / 2);
        g.setColor(edge);             // 2 concentric outline rings, the thick 2x look
        g.drawRoundRect(x, y, w - 1, h - 1, al, al);
        g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, al - 2, al - 2);
        Font f = scale == 2 ? fBig : fSmall;
        g.setFont(f);
        if (text.equals("CHAT")) {
            int ph = chatPhong();
            Font pf = chatFont();
            int ty = y + (h - pf.getHeight() * ph) / 2;
            GoChu.veChu(g, pf, text, x + w / 2 + scale, ty + scale, Graphics.TOP | Graphics.HCENTER, 0x0c1a33, ph);
            GoChu.veChu(g, pf, text, x + w / 2, ty, Graphics.TOP | Graphics.HCENTER, 0xffffff, ph);
            return;
        }

        Image lb = scale == 2 ? img("lb_" + (text.equals("THO\u00c1T") ? "thoat" : text.equals("KH\u00d3A") ? "khoa" : "auto")) : null;
        int tw = lb != null ? lb.getWidth() - 4 * scale : f.stringWidth(text);
        int off = dot != 0 ? 10 * scale : 0;
        int tx = x + (w - tw - off) / 2 + off, ty = y + h / 2;
        if (dot == 1) {             // arrow before the label
            g.setColor(0xffffff);
            g.fillTriangle(tx - 9 * scale, ty, tx - 3 * scale, ty - 5 * scale, tx - 3 * scale, ty + 5 * scale);
        } else if (dot == 2) {      // dot before the label
            g.setColor(edge);
            g.fillArc(tx - 9 * scale, ty - 3 * scale, 6 * scale, 6 * scale, 0, 360);
        }
        if (lb != null) g.drawImage(lb, tx - 2 * scale, ty + scale / 2, Graphics.LEFT | Graphics.VCENTER);
        else FishGame.outline(g, text, tx, ty + f.getHeight() / 2 - scale, 0xffffff, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Requests the other currency; myCur changes only when S_BETS comes back.
     */
    void toggleCurrency() { send(C_CUR, new byte[] { (byte) (myCur == 0 ? 1 : 0) }); }

    protected void keyPressed(int k) {
        // The chat panel gets keys first when it consumes them.
        if (chatPanel.phim(k)) return;
        int ga = 0;
        try { ga = getGameAction(k); } catch (Exception e) {}
        // These keys leave the table and notify the other side.
        if (k == -7 || k == -22 || k == Canvas.KEY_POUND) {
            close(true);
            return;
        }
        if (k == -6 || k == -21 || k == Canvas.KEY_STAR) {
            toggleAuto();
            return;
        }
        if (k == Canvas.KEY_NUM1) { cycleLock(); return; }
        if (k == Canvas.KEY_NUM3) {
            if (lockTarget != null) {
                lockTarget = null;
                autoTarget = null;
                showToast("B\u1ecf kh\u00f3a m\u1ee5c ti\u00eau");
            }
            return;
        }
        if (k == Canvas.KEY_NUM0) { toggleCurrency(); return; }
        if (k == Canvas.KEY_NUM7) {
            itemSel = (itemSel + 1) % 4;
            if (itemsOn) showToast(TEN_VP[itemSel] + " (" + items[itemSel] + "): b\u1ea5m 9 \u0111\u1ec3 d\u00f9ng");
            return;
        }
        if (k == Canvas.KEY_NUM9) { useItem(itemSel); return; }
        // Turning by hand ends auto fire and the lock.
        if (k == Canvas.KEY_NUM4 || ga == Canvas.LEFT) { rotL = true; lockTarget = null; autoMode = false; }
        else if (k == Canvas.KEY_NUM6 || ga == Canvas.RIGHT) { rotR = true; lockTarget = null; autoMode = false; }
        else if (k == Canvas.KEY_NUM2 || ga == Canvas.UP) changeBet(1);
        else if (k == Canvas.KEY_NUM8 || ga == Canvas.DOWN) changeBet(-1);
        else if (k == Canvas.KEY_NUM5 || ga == Canvas.FIRE) firing = true;
    }

    /**
     * Releases the held rotation and fire.
     */
    protected void keyReleased(int k) {
        int ga = 0;
        try { ga = getGameAction(k); } catch (Exception e) {}
        if (k == Canvas.KEY_NUM4 || ga == Canvas.LEFT) rotL = false;
        if (k == Canvas.KEY_NUM6 || ga == Canvas.RIGHT) rotR = false;
        if (k == Canvas.KEY_NUM5 || ga == Canvas.FIRE) firing = false;
    }

    boolean near(int x, int y, int cx, int cy, int r) {
        return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
    }

    /**
     * Hit testing order matters: chat panel, buttons, items, bet controls and balance panel come
     * first, so a tap on them never fires. In auto mode a tap locks a fish or clears the lock.
     */
    protected void pointerPressed(int px, int py) {
        if (chatPanel.cham(px, py)) return;

        if (inBtn(chatBtn(), px, py)) { openChat(); return; }
        pivot(mySeat);
        if (inBtn(exitBtn(), px, py)) { close(true); return; }
        if (inBtn(autoBtn(), px, py)) { toggleAuto(); return; }
        if (itemsOn)
            for (int i = 0; i < 4; i++) {
                int[] b = itemBtn(i);
                if (near(px, py, b[0], b[1], b[2] + 4 * scale)) { useItem(i); return; }
            }

        int[] pm = betBtn(false), pp = betBtn(true);
        if (near(px, py, pm[0], pm[1], 16 * scale)) { changeBet(-1); return; }
        if (near(px, py, pp[0], pp[1], 16 * scale)) { changeBet(1); return; }
        if (px >= myBox[0] && px < myBox[0] + myBox[2] && py >= myBox[1] && py < myBox[1] + myBox[3]) { toggleCurrency(); return; }
        if (autoMode) {
            Fish f = fishAt(px, py);
            if (f != null) setLock(f);
            else if (lockTarget != null) {
                lockTarget = null;
                autoTarget = null;
                showToast("B\u1ecf kh\u00f3a m\u1ee5c ti\u00eau");
            }
            return;
        }
        aimAt(px, py);
        aimX = px;
        aimY = py;

        // With the aim buff, the fish nearest the touch becomes the homing target.
        aimFish = now < seatBuff[mySeat][K_AIM] ? nearestFish(px, py) : null;
        firing = true;
    }

    /**
     * Dragging steers only while firing.
     */
    protected void pointerDragged(int px, int py) {
        if (firing) {
            aimAt(px, py);
            aimX = px;
            aimY = py;
            if (now < seatBuff[mySeat][K_AIM]) aimFish = nearestFish(px, py);
        }
    }

    protected void pointerReleased(int px, int py) { firing = false; }

    protected void sizeChanged(int w, int h) { W = w; H = h; seaBg = null; }

    /**
     * Only its length is used, as the plankton count.
     */
    static final int[] PL_X = new int[28];

    /**
     * Fish: id and type from the table, control points in table units, dur and start in ms, x, y
     * and ang on screen. dir is the 32-sector heading, -1 until first placement.
     */
    static class Fish {
        int id, type;
        int x0, y0, cx, cy, x1, y1;
        int dur;
        int hits;
        int ang;
        int dir = -1;
        long start;
        long deadAt;
        long hitAt;
        boolean dead, left;
        int x, y;
    }

    /**
     * x, y in 1/256 px; vx, vy per 40 ms; sp the homing speed; acc the trail timer; tx, ty six
     * trail points; target non-null for homing.
     */
    static class Bullet {
        int id, seat, level;
        int x, y;
        int vx, vy;
        int bounces;
        int ang;
        int acc;
        int sp;
        Fish target;
        long born;
        int[] tx = new int[6], ty = new int[6];
        boolean big;
    }

    /**
     * One effect: kind selects the drawing in drawFx; x2, y2, level, color and text hold per-kind
     * data such as target points or velocities in px per second.
     */
    static class Fx {
        int kind, x, y;
        int x2, y2;
        int level;
        int color;
        int dur;
        long start;
        String text;
    }
}
