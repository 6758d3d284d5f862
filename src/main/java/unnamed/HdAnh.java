/*
 * Picks an image-kind code for loading. Any exception falls back to the caller's own code.
 */
package unnamed;

/**
 * Chon loai anh can nap.
 */
public final class HdAnh {
    private HdAnh() {
    }

    /** Tra ve 1 neu dat thuoc tinh "j2n.hd" = "1" hoac man hinh x2; nguoc lai tra ve gia tri truyen vao. */
    public static int loai(int macDinh) {
        try {
            if ("1".equals(System.getProperty("j2n.hd"))) return 1;
            if (H2.s() != 2) return macDinh;
			return 1;
        } catch (Throwable ig) {
            return macDinh;
        }
    }
}
