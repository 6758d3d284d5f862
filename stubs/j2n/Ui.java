/*
 * Stand-in for the j2n runtime's UI bridge, not the real runtime: the canvas is never scaled by
 * the host, so its scale is 1.
 */
package j2n;

import javax.microedition.lcdui.Canvas;

public class Ui {
    public static int scaleFor(Canvas c) {
        return 1;
    }
}
