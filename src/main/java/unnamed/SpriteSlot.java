/*
 * Holds one sprite: the image path and a non-looping Animation cut from that image's grid of
 * columns by rows frames. The defaults set first are replaced by the constructor arguments.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class SpriteSlot {
    public Animation sprite;
    public String path;
    public int rows;
    public int columns;
    public int frameDelay;

    /**
     * The image holds rows by columns frames, shown frameDelay+1 ticks each.
     */
    SpriteSlot(ScriptExecutor scriptExecutor,String spriteName, byte rows, byte columns, byte frameDelay) {
        sprite = null;
        path = null;
        this.rows = 1;
        this.columns = 1;
        this.frameDelay = 1;
        path = spriteName;
        Image image = Util.loadImage(spriteName, true);
        this.rows = rows;
        this.columns = columns;
        this.frameDelay = frameDelay;
        sprite = null;
        // The frame delay goes to the Animation, and loadGrid takes columns before rows.
        sprite = new Animation(frameDelay);
        sprite.loadGrid(image, columns, rows);
        sprite.looping = false;
    }


}
