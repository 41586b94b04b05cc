/*
 * Stand-in for the Nokia UI API class of the same name, which no package registry serves: hands
 * out a DirectGraphics that draws through a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Offers only getDirectGraphics; Nokia's DirectUtils also creates images.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Flips are applied first, then the counter-clockwise rotation. A vertical flip is
                // a horizontal one turned by 180 degrees.
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                int rotation = (manipulation & 0x1ff) % 360;
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirror = !mirror;
                    rotation = (rotation + 180) % 360;
                }
                int[] plain = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
                int[] mirrored = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
                        Sprite.TRANS_MIRROR_ROT270};
                // MIDP turns clockwise, so a counter-clockwise turn of r is a clockwise one of 360-r.
                int step = (360 - rotation) % 360 / 90;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mirror ? mirrored[step] : plain[step],
                        x, y, anchor);
            }
        };
    }
}
