/*
 * Draws parts of images: create pairs an image with a source rectangle in a Stats, and draw shows
 * only that rectangle at a given screen point through drawClipped. drawClipped narrows the clip to
 * the target area, shifts the image so the rectangle lands there, then restores the caller's clip.
 * drawTransformed uses Nokia DirectGraphics only when a transform is asked for. drawZigzag draws a
 * stepped triangle of horizontal lines.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer {

    Image image;
    Stats params;
    int frameIndex;
    int srcX;
    int srcY;
    int srcWidth;
    int srcHeight;
    int anchor;

    /**
     * 创建一个新的 ImageDrawer 实例，保存图像及其矩形区域。
     *
     * @param image 完整图像。
     * @param x 图像中矩形区域的左上角 X 坐标。
     * @param y 图像中矩形区域的左上角 Y 坐标。
     * @param width 图像中矩形区域的宽度。
     * @param height 图像中矩形区域的高度。
     * @return 新建的 ImageDrawer。
     */
    public static ImageDrawer create(Image image, int x, int y, int width, int height) {
        ImageDrawer imageDrawer = new ImageDrawer();
        imageDrawer.image = image;
        imageDrawer.params = new Stats();
        Stats params = imageDrawer.params;
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        return imageDrawer;
    }

    /**
     * Draws this frame's rectangle of the image at x, y.
     */
    public void draw(Graphics g, int x, int y) {
        // For a 16×16 rectangle at (32,16) drawn at (100,50), the clip becomes (100,50,16,16) and
        // the image is drawn at (68,34), so pixel (32,16) lands at (100,50).
        drawClipped(g, image, x, y, params.x, params.y, params.width, params.height);
    }

    public static void drawTransformed(Graphics g, Image image, int x, int y, int transform) {
        if (transform == 0) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The transform value is passed unchanged to DirectGraphics.drawImage.
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            directGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    public static void drawClipped(Graphics graphics, Image image, int x, int y, int xDelta, int yDelta, int width, int height) {

        int cx;
        int cy;
        int cw;
        int ch;

        // A null image draws nothing and leaves the clip alone.
        if (image != null) {
            cx = graphics.getClipX();
            cy = graphics.getClipY();
            cw = graphics.getClipWidth();
            ch = graphics.getClipHeight();
            // setClip replaces the clip rather than intersecting it, so the drawn area can go
            // beyond the caller's clip until it is restored.
            graphics.setClip(x, y, width, height);
            drawTransformed(graphics, image, x - xDelta, y - yDelta, 0);
            graphics.setClip(cx, cy, cw, ch);
        }

    }

    public static void drawZigzag(Graphics graphics, int x, int y, int line, int lineWidth, int dir) {

        // dir 2 steps upward; any other value steps downward.
        if (dir == 2) {
            dir = -1;
        } else {
            dir = 1;
        }

        int offset = 0;
        // Each row starts one pixel further left and is 2 pixels longer; for line=4 the rows are
        // 1, 3 and 5 pixels, stopping after lineWidth+1 rows if that comes first.
        for (int i = 0; offset <= line && i <= lineWidth; offset += 2) {
            graphics.drawLine(x, y, x + offset, y);
            x--;
            i++;
            y += dir;
        }
    }
}
