/*
 * One loaded frame image; index -1 means the frame was not found.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageFrame {
    Image image;
    int width, height;
    short index = -1;
}
