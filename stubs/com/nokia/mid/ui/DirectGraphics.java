/*
 * Stand-in for the Nokia UI API interface of the same name, which no package registry serves:
 * only the image drawing with a flip or rotation that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage; the Nokia interface also draws pixels, polygons and triangles.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** manipulation: FLIP_HORIZONTAL, FLIP_VERTICAL and a rotation of 90, 180 or 270 degrees. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
