package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rectangle cut from an image. Drawing clips to it, so only that area shows.
 */
final class ImageSprite {

    public Image image;
    public String path;
    int offsetX;
    int offsetY;
    int width;
    int height;
    public int cellWidth;
    public int cellHeight;

    ImageSprite(ScriptExecutor scriptExecutor, String s, int i, int j, int k, int l, int i1, int j1) {
        offsetX = 0;
        offsetY = 0;
        width = 0;
        height = 0;
        cellHeight = 0;
        image = null;
        path = null;
        cellWidth = 0;
        cellWidth = i1;
        cellHeight = j1;
        path = s;
        image = Util.loadImage(s, true, i1, j1);
        // A zero width or height selects the whole image
        if(k == 0 || l == 0)
        {
            height = 0;
            width = 0;
            offsetY = 0;
            offsetX = 0;
            if(image != null)
            {
                width = image.getWidth();
                height = image.getHeight();
            }
            return;
        } else
        {
            offsetX = i;
            offsetY = j;
            width = k;
            height = l;
            return;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if(image != null)
        {
            int storedClipState[] = null;
            storedClipState = ScriptExecutor.copyClip(g);
            
            g.setClip(x, y, width, height);

            // Moving the image back by the offset and clipping to the rectangle shows only the
            // chosen region at x, y.
            g.drawImage(image, x - offsetX, y - offsetY, 20);
            ScriptExecutor.applyClip(g, storedClipState);
        }
    }
}
