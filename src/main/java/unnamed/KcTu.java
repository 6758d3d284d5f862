/*
 * Plays the match-three board automatically when bat is on, and enlarges cells on narrow HD
 * screens. nhip runs every tick. It waits on wall-clock deadlines rather than tick counts, picks a
 * swap through chon, and commits it by setting selected and target before calling commitSwap. chon
 * scores each candidate swap on a copy of the 8x8 board using hang. A different board object
 * resets the player and switches it off.
 */
package unnamed;

import main.GameCore;
import main.GameMidlet;

/**
 * Tự chơi: mỗi lượt tìm một cặp ô kề nhau để đổi chỗ.
 * Đồng hồ dùng thời gian thực thay vì đếm tick.
 */
public final class KcTu {
    /** Bật tự chơi. */
    public static boolean bat;

    /**
     * Zero means no deadline is set; the first tick that is allowed to move then starts a 900 ms
     * wait.
     */
    private static long nextMoveTime;     // thời điểm được đi nước kế
    private static GameBoard lastBoard;    // đổi bàn → đặt lại trạng thái

    private KcTu() {}

    /** Màn HD hẹp và cao: ô ít nhất 40px. */
    public static void xep(GameBoard board) {
        try {
            // Raises cellSize to 40 only on HD screens narrower than 400 and taller than 300.
            // Larger cells are left as they are.
            if (HdUi.hd() && GameCore.width < 400
                    && GameCore.height > 300 && board.cellSize < 40)
                board.cellSize = 40;
        } catch (Throwable e) {}
    }

    /** Gọi mỗi nhịp: tới lượt mình và bàn rảnh thì chờ rồi đi một nước. */
    public static void nhip(GameBoard board) {
        try {
            if (board != lastBoard) {
                lastBoard = board;
                bat = false;
                nextMoveTime = 0;
            }
            if (!bat) return;
            boolean canMove = board.ownerId == GameMidlet.player.id
                    && board.turn == board.seat
                    && board.turn != GameConstants.NO_TURN
                    && !board.busy && !board.locked
                    && board.selected == -1 && GameCore.overlay == null;
            // Any tick where a move is not allowed clears the deadline, so each new turn waits the
            // full 900 ms again.
            if (!canMove) { nextMoveTime = 0; return; }

            long now = System.currentTimeMillis();
            if (nextMoveTime == 0) {
                nextMoveTime = now + 900;     // vừa tới lượt → chờ
                return;
            }
            if (now < nextMoveTime) return;

            int[] best = chon(board);
            if (best == null) {
                nextMoveTime = now + 1500;  // chưa có nước → thử lại sau
                return;
            }
            // The 2500 ms wait after committing leaves time for the swap's effects before the next
            // search.
            nextMoveTime = now + 2500;      // đi xong → chờ hiệu ứng
            board.dragging = false;
            board.selected = best[0];
            board.target = best[1];
            board.commitSwap();
        } catch (Throwable t) {
            nextMoveTime = 0;                    // lỗi → thử lại sau
        }
    }

    /** Tìm cặp ô kề nhau mà đổi chỗ tạo hàng ≥3 nhiều ô nhất; bằng điểm thì
     *  chọn ngẫu nhiên theo giờ. Trả {ôA, ôB} hoặc null. */
    private static int[] chon(GameBoard board) {
        // Flattens the board so index v = row*8 + column. Empty cells become -2, which never
        // matches a kind during scoring.
        int[] gems = new int[64];
        for (int v = 0; v < 64; v++) {
            Tile c = board.tiles[v / 8][v % 8];
            gems[v] = (c == null) ? -2 : (int) c.kind;
        }
        int bestScore = 0, bestV = -1, bestOther = -1;
        for (int v = 0; v < 64; v++) {
            for (int dir = 0; dir < 2; dir++) {
                int other = dir == 0 ? v + 1 : v + 8;
                if (other >= 64) continue;
                // A right neighbour from column 7 would wrap to the next row, so that pair is
                // skipped.
                if (dir == 0 && v % 8 == 7) continue;
                if (gems[v] == -2 || gems[other] == -2) continue;
                if (gems[v] == gems[other]) continue;
                // Swaps in place, scores both cells, then swaps back, so gems is unchanged for
                // the next candidate.
                int t = gems[v]; gems[v] = gems[other]; gems[other] = t;
                int score = hang(gems, v) + hang(gems, other);
                t = gems[v]; gems[v] = gems[other]; gems[other] = t;
                // Only a strictly higher score always wins. An equal positive score replaces the
                // current best about one time in four, depending on v and the clock.
                if (score > bestScore
                        || (score == bestScore && score > 0
                        && ((v * 31 + System.currentTimeMillis()) & 3) == 0)) {
                    bestScore = score;
                    bestV = v;
                    bestOther = other;
                }
            }
        }
        return bestScore > 0 ? new int[]{bestV, bestOther} : null;
    }

    /** Tổng số ô trong các hàng ngang/dọc ≥3 đi qua ô center. */
    private static int hang(int[] gems, int center) {
        int k = gems[center];
        int hang = center / 8, cCol = center % 8, tong = 0;
        int left = cCol;
        int right = cCol;
        while (left > 0 && gems[hang * 8 + left - 1] == k) left--;
        while (right < 7 && gems[hang * 8 + right + 1] == k) right++;
        // Example: row kinds A A B A, with B swapped into column 3, give center column 2 a run
        // from 0 to 2, so 3 is added. A run counts only at length 3 or more, and horizontal and
        // vertical runs are added together.
        if (right - left + 1 >= 3) tong += right - left + 1;
        int top = hang, bottom = hang;
        while (top > 0 && gems[(top - 1) * 8 + cCol] == k) top--;
        while (bottom < 7 && gems[(bottom + 1) * 8 + cCol] == k) bottom++;
        if (bottom - top + 1 >= 3) tong += bottom - top + 1;
        return tong;
    }
}
