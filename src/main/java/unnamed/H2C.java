/*
 * Gives H2.s() a concrete Canvas whose full-screen size it reads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas rong, chi dung de do kich thuoc man hinh toan man.
 */
public final class H2C extends Canvas {
    protected void paint(Graphics g) { }
}
