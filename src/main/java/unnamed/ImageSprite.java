/*
 * Loads an image from a path and draws only a source rectangle of it: draw clips to width by
 * height at the target point, shifts the image back by the offset, and restores the caller's clip
 * afterwards. For example, offset (16, 0) with width 16 places the image at x - 16, so source
 * columns 16 to 31 land at x to x + 15.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageSprite {

    public Image image;
    public String path;
    int offsetX;
    int offsetY;
    int width;
    int height;
    public int flags;
    public int colorKey;

    ImageSprite(ScriptExecutor scriptExecutor, String imagePath, int srcX, int srcY, int srcWidth, int srcHeight, int flags, int colorKey) {
        offsetX = 0;
        offsetY = 0;
        width = 0;
        height = 0;
        this.colorKey = 0;
        image = null;
        path = null;
        this.flags = flags;
        this.colorKey = colorKey;
        path = imagePath;
        image = Util.loadImage(imagePath, true, flags, colorKey);
        // A zero width or height selects the whole image
        if(srcWidth == 0 || srcHeight == 0)
        {
            height = 0;
            width = 0;
            offsetY = 0;
            offsetX = 0;
            // If the image failed to load, width and height stay 0, and draw does nothing because
            // image is null.
            if(image != null)
            {
                width = image.getWidth();
                height = image.getHeight();
            }
            return;
        } else
        {
            offsetX = srcX;
            offsetY = srcY;
            width = srcWidth;
            height = srcHeight;
            return;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if(image != null)
        {
            int storedClipState[] = ScriptExecutor.copyClip(g);
            
            g.setClip(x, y, width, height);

            g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            ScriptExecutor.applyClip(g, storedClipState);
        }
    }
}
