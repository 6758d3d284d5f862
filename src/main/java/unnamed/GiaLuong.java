/*
 * Reads one parameter: a short, or, when that short is -32768, the int that follows it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GiaLuong {

    private GiaLuong() {
    }

    // doc tham so short;int (-32768 -> doc int dai). Doc dung 1 tham so do.
    public static int doc(DataInputStream in) throws IOException {
        short s = in.readShort();         // doc 1 tham so
        return s == -32768 ? in.readInt() : s;
    }
}
