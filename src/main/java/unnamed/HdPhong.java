/*
 * Draws filler tiles around a room so the view shows no empty space. Cells reached from the map
 * border without crossing blocked tiles, and every cell beyond the map edges, get a tile from a
 * repeating per-row pattern learned from the room itself. ensureComputed snapshots the Registry
 * map and reruns compute whenever the map array, tile set, size or id changes. compute classifies
 * tiles by their pixels, trims the map to a core of mostly blocked rows and columns, flood-fills
 * the outside region and derives the patterns and a common floor tile. camera and ve use that
 * state only after compute succeeds, and ta dumps it as text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameCore;

/**
 * Fills the area outside a room, and beyond the map edges, with the room's repeating row patterns.
 */
public final class HdPhong {
	/**
	 * Candidate pattern periods, tried shortest first by rowPattern, so a longer period must beat
	 * a shorter one by more than 20 points.
	 */
	private static final int[] CYCLES = {1, 2, 3, 4, 6};

	/**
	 * Snapshot of the Registry values used by the last compute; ensureComputed compares arrays and
	 * tile set by identity to decide whether to recompute.
	 */
	private static short[] mapCells;
	private static Object tileSet;
	private static int cols;
	private static int rows;
	private static int mapId = -1;
	/**
	 * True only after compute has filled a pattern for every row 0..rowMax; camera and ve do
	 * nothing while false.
	 */
	private static boolean ready;
	private static int colMin;
	private static int colMax;
	private static int rowMin;
	private static int rowMax;
	/**
	 * Columns up to and including middleCol read patternTop and commonTop, later columns read
	 * patternBottom and commonBottom.
	 */
	private static int middleCol;
	/**
	 * Per-row patterns indexed by absolute column modulo their length, so a pattern lines up with
	 * the same columns inside and outside the map.
	 */
	private static short[][] patternTop;
	private static short[][] patternBottom;
	/**
	 * Cells reached by the flood fill; ve draws filler only on these and on cells beyond the map.
	 */
	private static boolean[] outside;
	private static boolean[] commonTop;
	private static boolean[] commonBottom;
	/**
	 * 0 means no common floor, 1 means commonA alone, 2 means commonA and commonB alternating as a
	 * checkerboard whose phase is commonPhase.
	 */
	private static int commonKind;
	private static int commonA;
	private static int commonB;
	private static int commonPhase;
	/**
	 * Per-tile result of isBlockedTile; grown on demand and reset by each compute.
	 */
	private static byte[] blockedCache = new byte[0];
	/**
	 * Scratch buffer shared by readTilePixels, isBlockedTile and rowDepth; it is only enlarged, so
	 * it may hold more than one tile's pixels.
	 */
	private static int[] pixels;
	/**
	 * Pixel depth of the dark or transparent band at the top of row 0's pattern, already
	 * multiplied by the scale.
	 */
	private static int topDepth;

	private HdPhong() {
	}

	/**
	 * Each colour channel must be at most 0x12; alpha is ignored.
	 */
	private static boolean isDark(int rgb) {
		return (rgb & 0x00ff0000) <= 0x00120000
			&& (rgb & 0x0000ff00) <= 0x00001200
			&& (rgb & 0x000000ff) <= 0x00000012;
	}

	private static boolean readTilePixels(int tile) {
		Image img = Registry.tileSet.image;
		int tw = Registry.tileSet.tileW;
		int th = Registry.tileSet.tileH;
		int px = (tile / Registry.tileSet.perColumn) * tw;
		int py = (tile % Registry.tileSet.perColumn) * th;
		// The bounds are checked after px and py are computed, so an out-of-range tile returns
		// false before getRGB touches the image.
		if (tile < 0 || tw <= 0 || th <= 0 || px + tw > img.getWidth() || py + th > img.getHeight()) return false;
		if (pixels == null || pixels.length < tw * th) pixels = new int[tw * th];
		img.getRGB(pixels, 0, tw, px, py, tw, th);
		return true;
	}

	private static boolean isBlockedTile(int tile) {
		if (tile < 0) return false;
		if (tile >= blockedCache.length) {
			// Grows with 64 spare slots, so a run of slightly larger tile ids does not reallocate
			// each time.
			byte[] grown = new byte[tile + 64];
			System.arraycopy(blockedCache, 0, grown, 0, blockedCache.length);
			blockedCache = grown;
		}
		// 0 = not checked yet, 1 = mostly opaque and not mostly dark, 2 = anything else
		if (blockedCache[tile] == 0) {
			int result = 2;
			// Any exception while reading pixels leaves the result at 2, so such a tile is cached
			// as not blocked and never read again.
			try {
				if (readTilePixels(tile)) {
					int total = Registry.tileSet.tileW * Registry.tileSet.tileH;
					int transparent = 0;
					int dark = 0;
					for (int k = total - 1; k >= 0; k--) {
						int argb = pixels[k];
						if ((argb >>> 24) < 128) transparent++;
						else if (isDark(argb)) dark++;
					}
					// At most one in 50 pixels may be transparent and fewer than one in five dark:
					// for a 16x16 tile, 256 pixels allow 5 transparent and 51 dark.
					if (transparent * 50 <= total && dark * 5 < total) result = 1;
				}
			} catch (Throwable ignored) {
			}
			blockedCache[tile] = (byte) result;
		}
		return blockedCache[tile] == 1;
	}

	private static boolean isFloorTile(int idx) {
		short v = Registry.map[idx];
		if (v < 0 || v >= 114 && v <= 123) return false;
		// A kinds array the same length as the map decides by itself; the id ranges below apply
		// only without one.
		if (Registry.kinds != null && Registry.kinds.length == Registry.map.length) {
			return Registry.kinds[idx] == 'P';
		}
		return v < 7 || v >= 44 && v <= 55;
	}

	private static void compute() {
		ready = false;
		mapCells = Registry.map;
		tileSet = Registry.tileSet;
		cols = Registry.cols;
		rows = Registry.rows;
		mapId = Registry.mapId;
		// The snapshot is taken before the size checks, so a map that fails them is not retried
		// until the Registry changes.
		blockedCache = new byte[0];
		topDepth = 0;
		if (mapCells == null || Registry.tileSet == null || cols < 6 || rows < 5
			|| mapCells.length < cols * rows) return;

		boolean[] blocked = new boolean[cols * rows];
		boolean[] solid = new boolean[cols * rows];
		boolean[] floor = new boolean[cols * rows];
		for (int k = cols * rows - 1; k >= 0; k--) {
			blocked[k] = isBlockedTile(mapCells[k]);
			solid[k] = mapCells[k] >= 0;
			// Only blocked tiles can count as floor.
			floor[k] = blocked[k] && isFloorTile(k);
		}

		rowMin = 0;
		rowMax = rows - 1;
		while (rowMin < rows && countCells(blocked, rowMin, 0, cols - 1, true) * 2 < cols) rowMin++;
		while (rowMax > rowMin && countCells(blocked, rowMax, 0, cols - 1, true) * 2 < cols) rowMax--;
		// At least four core rows and, below, five core columns are needed, otherwise ready stays
		// false.
		if (rowMax - rowMin < 3) return;

		int span = rowMax - rowMin + 1;
		colMin = 0;
		colMax = cols - 1;
		while (colMin < cols && countCells(blocked, colMin, rowMin, rowMax, false) * 2 < span) colMin++;
		while (colMax > colMin && countCells(blocked, colMax, rowMin, rowMax, false) * 2 < span) colMax--;
		if (colMax - colMin < 4) return;
		middleCol = (colMin + colMax) / 2;

		// flood fill from the map border through cells that are not blocked
		outside = new boolean[cols * rows];
		// Used as a stack. A cell is marked before it is pushed, so each cell enters once and cols
		// * rows slots are enough.
		int[] queue = new int[cols * rows];
		int qn = 0;
		for (int k = 0; k < cols * rows; k++) {
			int c = k % cols;
			int r = k / cols;
			if ((c == 0 || r == 0 || c == cols - 1 || r == rows - 1) && !blocked[k]) {
				outside[k] = true;
				queue[qn++] = k;
			}
		}
		while (qn > 0) {
			qn--;
			int cur = queue[qn];
			int cc = cur % cols;
			for (int d = 0; d < 4; d++) {
				int nb = d == 0 ? cur - cols : d == 1 ? cur + cols : d == 2 ? cur - 1 : cur + 1;
				// The column checks stop left and right steps from wrapping onto the neighbouring
				// row.
				if (nb < 0 || nb >= cols * rows || d == 2 && cc == 0 || d == 3 && cc == cols - 1 || outside[nb] || blocked[nb]) continue;
				outside[nb] = true;
				queue[qn++] = nb;
			}
		}

		patternTop = new short[rows][];
		patternBottom = new short[rows][];
		commonTop = new boolean[rows];
		commonBottom = new boolean[rows];
		commonFloor(mapCells, floor);
		int firstCommon = -1;
		for (int r = 0; r <= rowMax; r++) {
			if (r < rowMin) {
				// Rows above the core are patterned from every non-empty cell, with all periods
				// allowed and a minimum score of 700 for periods above 1.
				short[] pat = rowPattern(mapCells, solid, r, colMin, colMax, CYCLES.length, 700);
				patternTop[r] = patternBottom[r] = pat != null ? pat : new short[] {-1};
			} else if (countCells(floor, r, colMin, colMax, true) >= 2) {
				if (firstCommon < 0) firstCommon = r;
				patternTop[r] = sidePattern(mapCells, floor, r, colMin, middleCol);
				patternBottom[r] = sidePattern(mapCells, floor, r, middleCol + 1, colMax);
				commonTop[r] = belongsToCommon(patternTop[r]);
				commonBottom[r] = belongsToCommon(patternBottom[r]);
			} else if (firstCommon < 0) {
				patternTop[r] = patternBottom[r] = rowPattern(mapCells, blocked, r, colMin, colMax, CYCLES.length, 700);
				if (patternTop[r] == null) return;
			}
		}

		for (int r = rowMin; r <= rowMax; r++) {
			if (patternTop[r] == null || patternBottom[r] == null) {
				int src = -1;
				// Looks for the nearest row with at least two floor cells, checking below before
				// above at each distance, and only rows from firstCommon on.
				for (int off = 1; off <= rowMax - rowMin && src < 0; off++) {
					if (r + off <= rowMax && r + off >= firstCommon && firstCommon >= 0
						&& patternTop[r + off] != null && countCells(floor, r + off, colMin, colMax, true) >= 2) src = r + off;
					else if (r - off >= firstCommon && firstCommon >= 0
						&& patternTop[r - off] != null && countCells(floor, r - off, colMin, colMax, true) >= 2) src = r - off;
				}
				if (commonKind != 0 && firstCommon >= 0 && r > firstCommon) {
					patternTop[r] = patternBottom[r] = new short[] {(short) commonA};
					commonTop[r] = commonBottom[r] = true;
				} else if (src < 0) {
					short[] pat = rowPattern(mapCells, blocked, r, colMin, colMax, CYCLES.length, 700);
					if (pat == null) return;
					patternTop[r] = patternBottom[r] = pat;
				} else {
					// Shifting by src - r makes row r at column c show src's tile at column c +
					// (src - r), so the pattern runs on diagonally.
					patternTop[r] = rotate(patternTop[src], src - r);
					patternBottom[r] = rotate(patternBottom[src], src - r);
				}
			}
		}
		if (rowMin > 0) topDepth = rowDepth(patternTop[0]);
		ready = true;
	}

	/**
	 * Finds the most frequent floor tile in the core, then the most frequent other one, and
	 * chooses commonKind from their counts and layout.
	 */
	private static void commonFloor(short[] map, boolean[] floor) {
		commonKind = 0;
		commonB = -1;
		commonA = -1;
		int bestA = 0, bestB = 0, total = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int r = rowMin; r <= rowMax; r++) {
				for (int c = colMin; c <= colMax; c++) {
					if (!floor[r * cols + c]) continue;
					short v = map[r * cols + c];
					if (pass == 0) total++;
					if (pass == 1 && v == commonA) continue;
					int n = 0;
					// Counts matching floor cells from this one to the end of the core, so a
					// value's first cell gets its full count.
					for (int k = r * cols + c; k <= rowMax * cols + colMax; k++) {
						int kc = k % cols;
						if (kc >= colMin && kc <= colMax && floor[k] && map[k] == v) n++;
					}
					if (pass == 0 && n > bestA) {
						bestA = n;
						commonA = v;
					} else if (pass == 1 && n > bestB) {
						bestB = n;
						commonB = v;
					}
				}
			}
		}
		if (commonA < 0) return;
		// two alternating floor tiles laid as a checkerboard
		if (commonB >= 0 && bestB * 4 >= bestA) {
			int[] parity = new int[2];
			for (int r = rowMin; r <= rowMax; r++) {
				for (int c = colMin; c <= colMax; c++) {
					if (!floor[r * cols + c]) continue;
					short v = map[r * cols + c];
					// commonA counts toward parity (c + r) & 1 and commonB toward the opposite
					// one, so agreement on one index means a consistent checkerboard.
					if (v == commonA) parity[(c + r) & 1]++;
					else if (v == commonB) parity[(c + r + 1) & 1]++;
				}
			}
			commonPhase = parity[0] >= parity[1] ? 0 : 1;
			if (parity[commonPhase] * 100 >= (bestA + bestB) * 65) {
				commonKind = 2;
				return;
			}
		}
		// commonKind 1 requires commonA on at least half of all core floor cells; otherwise
		// commonKind stays 0.
		if (bestA * 2 >= total) {
			commonKind = 1;
			commonB = -1;
		}
	}

	/**
	 * True when every entry of the pattern is a common floor tile, which lets ve paint that row
	 * half with the checkerboard instead.
	 */
	private static boolean belongsToCommon(short[] pat) {
		if (commonKind == 0 || pat == null) return false;
		for (int k = 0; k < pat.length; k++) {
			if (pat[k] != commonA && !(commonKind == 2 && pat[k] == commonB)) return false;
		}
		return true;
	}

	/**
	 * Half-row pattern over floor cells, with periods 1 and 2 only. If the half has fewer than two
	 * floor cells, the whole core row's pattern is used, unless the half's single tile is absent
	 * from it, which yields a one-tile pattern.
	 */
	private static short[] sidePattern(short[] map, boolean[] floor, int r, int c1, int c2) {
		int n = countCells(floor, r, c1, c2, true);
		if (n >= 2) return rowPattern(map, floor, r, c1, c2, 2, 0);
		short[] full = rowPattern(map, floor, r, colMin, colMax, 2, 0);
		if (n == 1) {
			short top = mostCommon(map, floor, r, 1, 0, c1, c2);
			for (int k = 0; k < full.length; k++) {
				if (full[k] == top) return full;
			}
			return new short[] {top};
		}
		return full;
	}

	private static short[] rotate(short[] pat, int shift) {
		int length = pat.length;
		short[] out = new short[length];
		for (int k = 0; k < length; k++) {
			// Adds length once more so a negative shift still gives an index in range: length 3,
			// shift -1 makes out[0] = pat[2].
			out[k] = pat[((k + shift) % length + length) % length];
		}
		return out;
	}

	private static int countCells(boolean[] cells, int fixed, int from, int to, boolean byRow) {
		int n = 0;
		for (int k = from; k <= to; k++) {
			if (cells[byRow ? fixed * cols + k : k * cols + fixed]) n++;
		}
		return n;
	}

	/**
	 * Returns null when the row range has no selected cell. Each candidate takes, per phase, the
	 * most frequent tile at columns with c % period == phase, falling back to the row's overall
	 * most frequent tile.
	 */
	private static short[] rowPattern(short[] map, boolean[] cells, int r, int c1, int c2, int cycles, int minScore) {
		short top = mostCommon(map, cells, r, 1, 0, c1, c2);
		if (top < 0) return null;
		short[] best = null;
		int bestScore = -1;
		for (int ci = 0; ci < cycles; ci++) {
			int period = CYCLES[ci];
			// Periods longer than half the range are not tried, since fewer than two repeats would
			// fit.
			if (ci > 0 && period * 2 > c2 - c1 + 1) break;
			short[] cand = new short[period];
			for (int p = 0; p < period; p++) {
				short m = mostCommon(map, cells, r, period, p, c1, c2);
				cand[p] = m >= 0 ? m : top;
			}
			int score = patternScore(map, cells, r, cand, c1, c2);
			// The period-1 candidate must still score above 19 to be kept, so a row where its top
			// tile is too rare yields null.
			if (score > bestScore + 20 && (ci == 0 || score >= minScore)) {
				bestScore = score;
				best = cand;
			}
		}
		return best;
	}

	/**
	 * Scores 1000 * hits^3 / (seen * misses^2). misses counts hits plus cells whose tile belongs
	 * to the pattern but at another phase. With 10 cells, 8 hits, 1 wrong-phase and 1 foreign
	 * tile, the score is 512000 / 810 = 632; a perfect match gives 1000.
	 */
	private static int patternScore(short[] map, boolean[] cells, int r, short[] pat, int c1, int c2) {
		int length = pat.length;
		int seen = 0, hits = 0, misses = 0;
		for (int c = c1; c <= c2; c++) {
			if (!cells[r * cols + c]) continue;
			seen++;
			short v = map[r * cols + c];
			if (v == pat[c % length]) {
				hits++;
				misses++;
			} else {
				for (int k = 0; k < length; k++) {
					if (pat[k] == v) {
						misses++;
						break;
					}
				}
			}
		}
		if (seen == 0 || misses == 0) return 0;
		return (int) ((long) hits * 1000L * hits * hits / ((long) seen * misses * misses));
	}

	private static short mostCommon(short[] map, boolean[] cells, int r, int period, int phase, int c1, int c2) {
		short best = -1;
		int bestCount = 0;
		for (int c = c1; c <= c2; c++) {
			if (c % period != phase || !cells[r * cols + c]) continue;
			short v = map[r * cols + c];
			int n = 0;
			for (int k = c; k <= c2; k++) {
				if (k % period == phase && cells[r * cols + k] && map[r * cols + k] == v) n++;
			}
			// On equal counts within the phase, the value that is more frequent across the whole
			// range wins.
			if (n > bestCount || n == bestCount && best >= 0 && v != best
				&& countValue(map, cells, r, v, c1, c2) > countValue(map, cells, r, best, c1, c2)) {
				bestCount = n;
				best = v;
			}
		}
		return best;
	}

	private static int countValue(short[] map, boolean[] cells, int r, short v, int c1, int c2) {
		int n = 0;
		for (int c = c1; c <= c2; c++) {
			if (cells[r * cols + c] && map[r * cols + c] == v) n++;
		}
		return n;
	}

	/**
	 * For each pattern tile, counts leading pixel rows in which at least 90% of pixels are
	 * transparent or dark: 15 of 16 for 16-pixel tiles. The smallest count over the tiles wins.
	 */
	private static int rowDepth(short[] pat) {
		int best = 99;
		try {
			int tw = Registry.tileSet.tileW;
			int th = Registry.tileSet.tileH;
			for (int k = 0; k < pat.length; k++) {
				if (!readTilePixels(pat[k])) return 0;
				int y = 0;
				while (y < th) {
					int n = 0;
					for (int x = 0; x < tw; x++) {
						int argb = pixels[y * tw + x];
						if ((argb >>> 24) < 128 || isDark(argb)) n++;
					}
					if (n * 10 < tw * 9) break;
					y++;
				}
				if (y < best) best = y;
			}
		} catch (Throwable ignored) {
			return 0;
		}
		// Unreadable tiles, or tiles that are dark all the way down, give depth 0.
		return best >= Registry.tileSet.tileH ? 0 : best * (Display2.scale <= 0 ? 1 : Display2.scale);
	}

	private static boolean ensureComputed() {
		if (Registry.overlay != null || Registry.map == null || Registry.tileSet == null) return false;
		if (mapCells != Registry.map || tileSet != Registry.tileSet || cols != Registry.cols
			|| rows != Registry.rows || mapId != Registry.mapId) {
			try {
				compute();
			} catch (Throwable ignored) {
				ready = false;
			}
		}
		return ready;
	}

	public static void camera() {
		if (!ensureComputed()) return;
		int ts = Registry.tileSize * (Display2.scale <= 0 ? 1 : Display2.scale);
		// Hands topDepth to Cam.datDoc when the camera is above it, or when the map height without
		// topDepth is shorter than the view and the camera is not already at topDepth.
		if (Cam.y() < topDepth || rows * ts - topDepth < GameCore.gameHeight && Cam.y() != topDepth) {
			Cam.datDoc(topDepth);
		}
	}

	public static void ve(Graphics graphics) {
		if (!ensureComputed()) return;
		int ts = Registry.tileSize * (Display2.scale <= 0 ? 1 : Display2.scale);
		if (ts <= 0) return;
		int camX = Cam.x();
		int camY = Cam.y();
		// Floor division, so the visible range may start at a negative row or column beyond the
		// map edge.
		int colFrom = tileIndex(camX, ts);
		int colTo = tileIndex(camX + GameCore.width - 1, ts);
		int rowFrom = tileIndex(camY, ts);
		int rowTo = tileIndex(camY + GameCore.gameHeight - 1, ts);
		short[] map = Registry.map;
		TileSet tsSet = Registry.tileSet;
		for (int r = rowFrom; r <= rowTo; r++) {
			boolean rowIn = r >= 0 && r < rows;
			// Rows above the map reuse row 0. Rows past the core alternate between rowMax and
			// rowMax - 1: rowMax + 1 uses rowMax - 1, and rowMax + 2 uses rowMax.
			int pr = r < 0 ? 0 : r > rowMax ? rowMax - (rowMax > rowMin ? (r - rowMax) & 1 : 0) : r;
			for (int c = colFrom; c <= colTo; c++) {
				boolean colIn = rowIn && c >= 0 && c < cols;
				if (colIn && !outside[r * cols + c]) continue;
				int tile;
				if (c <= middleCol ? commonTop[pr] : commonBottom[pr]) {
					tile = commonKind == 2 && ((c + r + commonPhase) & 1) != 0 ? commonB : commonA;
				} else {
					short[] pat = c <= middleCol ? patternTop[pr] : patternBottom[pr];
					int length = pat.length;
					int pi = c % length;
					// Negative columns beyond the left edge still map into the pattern, keeping it
					// continuous across the edge.
					if (pi < 0) pi += length;
					tile = pat[pi];
				}
				// Empty pattern entries are skipped, as are outside cells that already hold the
				// same tile.
				if (tile < 0 || colIn && map[r * cols + c] == tile) continue;
				tsSet.drawTile(tile / tsSet.perColumn, tile % tsSet.perColumn, c * ts, r * ts, graphics);
			}
		}
	}

	private static int tileIndex(int pos, int size) {
		// Rounds toward minus infinity: -1 and -16 with size 16 give -1, and -17 gives -2.
		return pos >= 0 ? pos / size : -((-pos + size - 1) / size);
	}

	static String ta() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[hd] phong ").append(Registry.mapId)
			.append(" E").append(cols).append(" F").append(rows)
			.append(" loi c").append(colMin).append("..").append(colMax)
			.append(" r").append(rowMin).append("..").append(rowMax)
			.append(" dung ").append(ready).append(" trenDen ").append(topDepth)
			.append(" san chung ").append(commonKind).append(":").append(commonA).append(",")
			.append(commonB).append(" pha ").append(commonPhase).append("\n");
		short[] map = Registry.map;
		for (int r = 0; r < rows && map != null && map.length >= cols * rows; r++) {
			for (int c = 0; c < cols; c++) {
				short s = map[r * cols + c];
				// Each cell prints its tile id, padded to three characters, then a mark: '*'
				// unblocked and outside, '#' unblocked and enclosed, a quote for floor, and a
				// space for other blocked or empty cells.
				buffer.append(s < 0 ? "  ." : (s < 10 ? "  " : s < 100 ? " " : "") + s)
					.append(s < 0 ? ' ' : (!isBlockedTile(s) ? (outside != null && outside[r * cols + c] ? '*' : '#')
					: (isFloorTile(r * cols + c) ? '\'' : ' ')));
			}
			// Core and upper rows also list their common flags and their two patterns.
			if (ready && r <= rowMax) {
				buffer.append(commonTop[r] ? "  C" : "   ").append(commonBottom[r] ? "C |" : "  |");
				for (int c = 0; c < patternTop[r].length; c++) buffer.append(' ').append(patternTop[r][c]);
				buffer.append(" |");
				for (int c = 0; c < patternBottom[r].length; c++) buffer.append(' ').append(patternBottom[r][c]);
			}
			buffer.append('\n');
		}
		return buffer.toString();
	}
}
