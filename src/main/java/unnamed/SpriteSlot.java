package unnamed;

import javax.microedition.lcdui.Image;

final class SpriteSlot {
    public Animation sprite;
    public String path;
    public int posX;
    public int posY;
    public int depth;

    /**
     * posX and posY hold the frame width and height, not a position. loadGrid is passed height
     * before width.
     */
    SpriteSlot(ScriptExecutor scriptExecutor,String spriteName, byte width, byte height, byte zIndex) {
        sprite = null;
        path = null;
        posX = 1;
        posY = 1;
        depth = 1;
        path = spriteName;
        Image image = Util.loadImage(spriteName, true);
        posX = width;//寬
        posY = height;//高
        depth = zIndex;
        sprite = null;
        sprite = new Animation(zIndex);
        sprite.loadGrid(image, height, width);
        sprite.looping = false;
    }


}
