/*
 * Maps touches on the on-screen key pad to game key presses, and shows or hides the native soft
 * keyboard. press, drag and release drive key channel 1 (held, held2) from the primary pointer,
 * and ngon2 drives channel 2 (extraKey1, extraKey2) from encoded second-finger words. Both
 * channels go through setKeys, so a key shared by the two channels is pressed once and released
 * only when neither holds it. tick, sync and paint run each frame. They keep shown, chat and
 * inputTarget in step with pad.keyboardMode and the focused field, and they call Disp.wantKeyboard
 * only when that state changes.
 */
package unnamed;

import j2n.Disp;
import j2n.Ui;
import main.GameCore;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class KbHook {
    /**
     * True while Disp.wantKeyboard has been asked to show a keyboard; tick and sync clear it when
     * they request the keyboard hidden.
     */
    static boolean shown;
    /**
     * Set when chat is seen open while the keyboard shows; tick uses a later closed chat as the
     * signal to leave keyboard mode.
     */
    static boolean chat;
    static int held, held2;
    /** Kênh phím riêng cho ngón thứ hai (ngon2), tách khỏi held/held2. */
    static int extraKey1, extraKey2;
    static final int NGON2 = 16777216;
    /**
     * Re-entry guard for the enable block in sync, so a nested call while relayout runs does not
     * repeat it.
     */
    private static boolean dangBat;
    /** Đã thấy ô đang gõ (không phải ô chat) và lúc thấy lần cuối. */
    private static boolean hadField;
    private static long hadFieldTime;
    /**
     * Last kind and field passed to Disp.wantKeyboard; a change in either makes tick request the
     * keyboard again.
     */
    static int inputKind;
    static Object inputTarget;

    /** Phím có đang được kênh nào giữ không. */
    private static boolean isHeld(int key) {
        // Zero means "no key", so it never counts as held, even when several slots are empty.
        return key != 0 && (key == held || key == held2 || key == extraKey1 || key == extraKey2);
    }

    /** Đổi tổ hợp phím của kênh 1 (held/held2) hoặc kênh 2 (extraKey1/2)
     *  thành (k1,k2): chỉ nhả phím cũ khi không kênh nào còn giữ nó, chỉ
     *  bấm phím mới khi trước đó chưa kênh nào giữ nó. */
    private static void setKeys(int slot, int k1, int k2) {
        int o1 = slot == 1 ? held : extraKey1;
        int o2 = slot == 1 ? held2 : extraKey2;
        if (o1 == k1 && o2 == k2) return;
        // These are read before the new keys are stored, so a key already held by either channel
        // is not pressed a second time.
        boolean k1WasHeld = isHeld(k1);
        boolean k2WasHeld = isHeld(k2);
        if (slot == 1) { held = k1; held2 = k2; } else { extraKey1 = k1; extraKey2 = k2; }
        // Nhả cũ chỉ khi phím đó không còn kênh nào giữ.
        if (o1 != 0 && !isHeld(o1)) GameCore.canvas.keyReleased(o1);
        // o2 == o1 is skipped so that a pair with the same key twice sends only one release, and
        // the same goes for one press below.
        if (o2 != 0 && o2 != o1 && !isHeld(o2)) GameCore.canvas.keyReleased(o2);
        if (k1 != 0 && !k1WasHeld) GameCore.canvas.keyPressed(k1);
        if (k2 != 0 && k2 != k1 && !k2WasHeld) GameCore.canvas.keyPressed(k2);
    }

    /** Sự kiện ngón thứ hai: word ≤ -16777216; 12 bit thấp của
     *  (-word - 16777216) = x, 12 bit kế = y. move=false là nhả. */
    public static boolean ngon2(int word, boolean move) {
        if (word > -NGON2) return false;
        try {
            if (!move) { // nhả: bỏ tổ hợp của kênh 2
                setKeys(2, 0, 0);
                return true;
            }
            // Example: x=100 and y=50 arrive as word = -(16777216 + 50*4096 + 100) = -16982116,
            // which gives code 204900, px 100 and py 50.
            int code = -word - NGON2;
            int px = code & 0xFFF;
            int py = (code >> 12) & 0xFFF;
            int k = Ui.scaleFor(GameCore.canvas);
            if (k > 1) {
                // Maps the point back to canvas pixels, centred in the scaled pixel. With k=2, px
                // 100 becomes 201.
                px = px * k + (k >> 1);
                py = py * k + (k >> 1);
            }
            PadLayout pad = GameCore.pad;
            if (pad == null || pad.keyboardMode || pad.keys == null
                    || pad.cellWidth <= 0 || pad.cellHeight <= 0 || pad.columns <= 0
                    || !inPad(pad, px, py))
                return true; // ngoài khu phím
            int v = DiCheo.vung(pad, px, py);
            // Cell 2 never produces keys, and a negative region means the point hit no cell.
            if (v < 0 || (v & 0xFF) == 2) return true;
            // While channel 1 holds a direction, a second finger on a direction is ignored, so the
            // two channels cannot hold conflicting directions.
            if (isDir(held) && DiCheo.laHuong(DiCheo.phim1(pad, v))) return true; // kênh 1 đang giữ hướng
            setKeys(2, DiCheo.phim1(pad, v), DiCheo.phim2(pad, v));
        } catch (Throwable t) {}
        return true;
    }

    /** Ô (trừ ô 2) có phím key; -1 nếu không có. */
    static int cellOf(PadLayout pad, int key) {
        if (pad == null || pad.keys == null) return -1;
        for (int i = 0; i < pad.keys.length; i++) {
            if (i != 2 && pad.keys[i] == key) return i;
        }
        return -1;
    }

    static boolean isDir(int key) {
        return key == -1 || key == -2 || key == -3 || key == -4;
    }

    static boolean inPad(PadLayout pad, int px, int py) {
        return px >= pad.x && py >= pad.y
                && px < pad.x + pad.width
                && py < pad.y + pad.height;
    }

    private static int laThuong = -1;
    private static int laNat = -1;

    /** Chạy dưới j2n (có j2n.app). */
    static boolean isNative() {
        // The property is read once and cached in laNat, where -1 means not yet checked. A failure
        // to read it counts as not native.
        if (laNat < 0) {
            try {
                laNat = System.getProperty("j2n.app") != null ? 1 : 0;
            } catch (Throwable e) {
                laNat = 0;
            }
        }
        return laNat == 1;
    }

    /** Bản thường: chạy dưới j2n và không có j2n.hdk. */
    static boolean thuong() {
        if (laThuong < 0) {
            try {
                laThuong = (System.getProperty("j2n.app") != null
                        && System.getProperty("j2n.hdk") == null) ? 1 : 0;
            } catch (Throwable e) {
                laThuong = 0;
            }
        }
        return laThuong == 1;
    }

    static int inputKindOf(InputField field) {
        // Only inputType 2 gives kind 2. Null and every other type give kind 1.
        return (field != null && field.inputType == 2) ? 2 : 1;
    }

    public static boolean tick(PadLayout pad) {
        if (!isNative()) return false;
        // Entering keyboard mode drops any second-finger keys, so none stay pressed under the
        // keyboard.
        if (extraKey1 != 0 && pad.keyboardMode) setKeys(2, 0, 0);
        if (HdUi.dongChat) {
            HdUi.dongChat = false;
            if (pad.keyboardMode) {
                try {
                    ChatManager.instance().close();
                    if (KeyboardPanel.enabled && GameCore.pad != null && GameCore.pad.keyboardMode) {
                        KeyboardPanel.enabled = false;
                        KeyboardPanel.getInstance().flags[4] = 0;
                        GameCore.canvas.relayout();
                    }
                } catch (Throwable t) {}
                return true;
            }
        }
        // Auto-close of the keyboard only applies when the keyboard was requested through phimMuon
        // and docPhim, or in the thuong build.
        if (pad.keyboardMode && ((HdUi.phimMuon == 1 && HdUi.docPhim())
                || thuong())) {
            InputField field = KeyTap.oDangGo();
            long now = System.currentTimeMillis();
            // Còn ô đang gõ thì ghi lại lúc thấy; mất ô quá 800ms (chat đóng) thì tắt bàn phím.
            if (field != null && (ChatManager.chatBox == null || field != ChatManager.chatBox.input)) {
                hadField = true;
                hadFieldTime = now;
            } else if (hadField && !ChatManager.open && now - hadFieldTime > 800) {
                hadField = false;
                pad.keyboardMode = false;
            }
        }
        if (pad.keyboardMode) {
            InputField field = KeyTap.oDangGo();
            int kind = inputKindOf(field);
            // The first frame in keyboard mode always requests the keyboard. Later frames request
            // it again only when the focused field or its kind changes.
            if (!shown) {
                shown = true;
                chat = ChatManager.open;
                InputField.softKeyboard = true;
                inputKind = kind;
                inputTarget = field;
                Disp.wantKeyboard(kind, HdUi.vungPhim(field));
            } else if (field != null && (field != inputTarget || kind != inputKind)) {
                inputKind = kind;
                inputTarget = field;
                Disp.wantKeyboard(kind, HdUi.vungPhim(field));
            } else if (chat && !ChatManager.open) {
                chat = false;
                // After chat closes, modes that opened the keyboard by themselves leave keyboard
                // mode completely and return false. Other modes only disable KeyboardPanel and
                // re-lay out.
                if ((HdUi.phimMuon == 1 && HdUi.docPhim())
                        || thuong()) {
                    pad.keyboardMode = false;
                    shown = false;
                    inputTarget = null;
                    Disp.wantKeyboard(0, 0);
                    return false;
                }
                KeyboardPanel.enabled = false;
                KeyboardPanel.getInstance().flags[4] = 0;
                GameCore.canvas.relayout();
                return true;
            }
            if (ChatManager.open) chat = true;
            return true;
        }
        // When not in keyboard mode, the field-tracking timer is reset, so a stale hadFieldTime
        // cannot close a later keyboard early.
        hadField = false;
        if (HdUi.phimMuon < 0 && HdUi.docPhim()) {
            HdUi.phimMuon = 1;
        }
        if (shown) {
            shown = false;
            inputTarget = null;
            Disp.wantKeyboard(0, 0);
        }
        return false;
    }

    /** Khi bàn phím hiện: tô đen vùng từ đáy màn game đến hết khu phím. */
    public static boolean paint(PadLayout pad, Graphics g) {
        if (pad.keyboardMode && isNative()) {
            int tx = g.getTranslateX();
            int ty = g.getTranslateY();
            // The translation is undone so the fill uses absolute canvas coordinates. The clip is
            // then widened to cover the pad plus an 8 pixel margin, and both are restored
            // afterwards.
            g.translate(-tx, -ty);
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.setClip(0, 0, pad.x + pad.width + 8, pad.y + pad.height + 8);
            g.setColor(0x000000);
            // Fills from the bottom of the game area down to the pad's bottom edge plus 8 pixels,
            // across the pad's full right extent.
            g.fillRect(0, GameCore.gameHeight, pad.x + pad.width + 8, pad.y + pad.height + 8 - GameCore.gameHeight);
            g.setClip(cx, cy, cw, ch);
            g.translate(tx, ty);
            return true;
        }
        return false;
    }

    public static void sync() {
        PadLayout pad = GameCore.pad;
        // Restores the highlighted cell for a key that is still held when the pad has lost its
        // active cell.
        if (held != 0 && pad != null && !pad.keyboardMode && pad.activeCell < 0)
            pad.activeCell = cellOf(pad, held);
        if (!isNative()) return;
        // Covers a keyboard-mode exit that bypassed tick, so the native keyboard is not left
        // showing.
        if (shown && (pad == null || !pad.keyboardMode)) {
            shown = false;
            chat = false;
            inputTarget = null;
            Disp.wantKeyboard(0, 0);
        }
        HdUi.xepM = GameCore.width;
        HdUi.xepN = GameCore.gameHeight;
        if (HdUi.phimMuon == 1 && !KeyboardPanel.enabled
                && !DauTruong.anPhim && !dangBat && HdUi.docPhim()) {
            dangBat = true;
            try {
                KeyboardPanel.enabled = true;
                KeyboardPanel.getInstance().flags[4] = 1;
                GameCore.canvas.relayout();
            } catch (Throwable t) {}
            dangBat = false;
        }
    }

    /** Bỏ mục idx khỏi Vector nếu idx hợp lệ. */
    public static void removeAt(Vector v, int idx) {
        // Out-of-range or null input is ignored instead of throwing.
        if (v == null || idx < 0 || idx >= v.size()) return;
        v.removeElementAt(idx);
    }

    /** Trượt tay sang ô hướng khác khi đang giữ hướng thì đổi hướng theo ô mới. */
    public static void drag() {
        PadLayout pad = GameCore.pad;
        if (held == 0 || !isDir(held) || pad == null || pad.keyboardMode
                || pad.keys == null || pad.cellWidth <= 0 || pad.cellHeight <= 0 || pad.columns <= 0)
            return;
        if (!inPad(pad, GameCore.pointerX, GameCore.pointerY)) return;
        int v = DiCheo.vung(pad, GameCore.pointerX, GameCore.pointerY);
        // The low 8 bits of a region value hold the cell index; the remaining bits are used only
        // through DiCheo.
        int idx = v < 0 ? -1 : (v & 0xFF);
        // Sliding onto a non-direction cell keeps the current direction unchanged.
        if (idx < 0 || idx >= pad.keys.length || !isDir(pad.keys[idx])) return;
        pad.activeCell = idx;
        setKeys(1, pad.keys[idx], DiCheo.phim2(pad, v));
    }

    /**
     * Primary touch down. A touch swallowed by nuotCham is dropped, and release clears that flag.
     */
    public static void press() {
        if (HdUi.nuotCham) {
            GameCore.pressPending = false;
            return;
        }
        PadLayout pad = GameCore.pad;
        if (pad == null || pad.keyboardMode || pad.keys == null
                || pad.cellWidth <= 0 || pad.cellHeight <= 0 || pad.columns <= 0)
            return;
        if (!inPad(pad, GameCore.pointerX, GameCore.pointerY)) return;
        // Row times columns plus column. For example, with pad at y=200, cells 60x50 and 3
        // columns, a touch at (130,260) gives row 1, column 2 and index 5.
        int idx = ((GameCore.pointerY - pad.y) / pad.cellHeight) * pad.columns
                + (GameCore.pointerX - pad.x) / pad.cellWidth;
        if (idx < 0 || idx >= pad.keys.length || idx == 2) return;
        pad.activeCell = idx;
        GameCore.pressPending = false;
        int v = isDir(pad.keys[idx])
                ? DiCheo.vung(pad, GameCore.pointerX, GameCore.pointerY) : -1;
        // Only direction cells get a second key, and only when the region lookup agrees with the
        // touched cell, which allows diagonals.
        setKeys(1, pad.keys[idx], v >= 0 && (v & 0xFF) == idx
                ? DiCheo.phim2(pad, v) : 0);
    }

    public static void release() {
        if (HdUi.nuotCham) {
            HdUi.nuotCham = false;
            GameCore.releasePending = false;
            return;
        }
        PadLayout pad = GameCore.pad;
        // Keys pressed through channel 1 are released through setKeys, so a key still held by
        // channel 2 stays down.
        if (held != 0) {
            if (pad != null) pad.activeCell = -1; // nhả ô đang giữ
            GameCore.releasePending = false;
            setKeys(1, 0, 0);
            return;
        }
        if (pad == null || pad.keyboardMode || pad.keys == null)
            return;
        if (!inPad(pad, GameCore.releaseX, GameCore.releaseY)) return;
        // If no channel holds a key, the active cell's key is released straight on the canvas.
        if (pad.activeCell >= 0 && pad.activeCell < pad.keys.length && pad.activeCell != 2) {
            byte key = pad.keys[pad.activeCell];
            pad.activeCell = -1;
            GameCore.releasePending = false;
            GameCore.canvas.keyReleased(key);
            return;
        }
        // Điểm chạm nằm ngoài khu phím: đặt lại về tâm ô đang chọn.
        if (pad.activeCell >= 0 && pad.cellWidth > 0 && pad.cellHeight > 0 && pad.columns > 0
                && !inPad(pad, GameCore.pointerX, GameCore.pointerY)) {
            GameCore.pointerX = pad.x + (pad.activeCell % pad.columns) * pad.cellWidth + pad.cellWidth / 2;
            GameCore.pointerY = pad.y + (pad.activeCell / pad.columns) * pad.cellHeight + pad.cellHeight / 2;
        }
    }
}
