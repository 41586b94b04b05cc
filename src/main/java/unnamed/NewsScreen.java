/*
 * Runs a seven-item menu, a sound-level panel and a news page chosen at random from the "/news"
 * resource, all selected by screenState. keyPressed moves between states, tick does the loading
 * for the pending news state and then switches to the page, and paint draws whatever the current
 * state shows. While game.overlay is set, paint, keys and tick all go to it instead, and tick
 * drops it once it asks to exit. load must run before the menu is painted, since the menu reads
 * iconImages.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class NewsScreen extends GameScreen {
    // Each news entry takes three strings: text, link and image name
    private static Vector newsList;
    /**
     * Link of the chosen entry. When it is empty, the left button is not drawn and FIRE on the
     * news page does nothing.
     */
    private String linkUrl;
    private Image newsImage;
    private ScrollText textView;
    private int textWidth;
    private int textHeight;
    private int textX;
    private int textY;
    private String buttonLabel;
    private int screenState;
    /**
     * Level in effect when the sound panel opened, so cancelling can put it back. It is static, so
     * it outlives this instance until release sets it to 0.
     */
    private static int savedSoundLevel;
    /**
     * Menu item 0 to 6; the arrow keys wrap it round.
     */
    private int selectedIndex;
    private Image backgroundImage;
    private int textColor;
    /**
     * Four images filled by load: index 3 is a strip of seven menu items, 2 is drawn behind the
     * selected item, 0 is the sound panel and 1 is its level bar.
     */
    private Image[] iconImages;

    /**
     * Passing true keeps and saves the current sound level; passing false restores the level held
     * in savedSoundLevel and brings mute and music back in line with it. Both return to the menu.
     */
    private void closeSoundPanel(boolean keep) {
        if(keep) {
            Util.saveSound();
            screenState = 0;
            return;
        } else {
            // Volume is the level times ten, so level 9 gives 90.
            game.engine.setVolume(savedSoundLevel * 10);
            // Mute changes only when restoring crosses zero: restoring 0 mutes, and restoring any
            // other level from 0 unmutes and calls play(0, -1) as load does.
            if (Util.soundLevel != savedSoundLevel) {
                if (savedSoundLevel == 0) {
                    game.engine.setMuted(true);
                } else if (Util.soundLevel == 0) {
                    game.engine.setMuted(false);
                    game.engine.play(0, -1);
                }
            }
            Util.soundLevel = savedSoundLevel;
            screenState = 0;
            return;
        }
    }

    public final void paint(Graphics g) {
        // An open overlay replaces all of this screen's drawing.
        if(game.overlay != null) {
            game.overlay.paint(g);
            return;
        }
        try {
            Util.clearScreen(g);
            g.setFont(GameCanvas.defaultFont);
            switch(screenState)
            {
            default:
                break;

            case 253: 
            case 252: 
                g.setClip(0, 0, 176, 208);
                if(newsImage != null)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    // belowText is the height from the text box top to the bottom of the screen;
                    // the image is centred in the space above it. With textY 97, belowText is 111
                    // and the image is centred in the top 97 pixels.
                    int belowText = 208 - textY;
                    int imageX = (176 - newsImage.getWidth()) / 2;
                    int imageY = (208 - belowText - newsImage.getHeight()) / 2;
                    g.drawImage(newsImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    drawBackground(g);
                    g.setColor(0xe3eeff);
                    // Without an image, a filled panel framed in white sits behind the text,
                    // starting 2 pixels above textY.
                    g.fillRect(0, textY - 2, 175, textHeight + 2);
                    g.setColor(0xffffff);
                    g.drawRect(0, textY - 2, 175, textHeight + 2);
                }
                try
                {
                    textView.paint(g);
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xe3eeff);
                    // The left button at x 0 appears only when the entry has a link; the right one
                    // at x 140 is always drawn. Both are 36 by 22 and reach the bottom edge at y
                    // 208.
                    if(linkUrl != null && linkUrl.length() > 0)
                    {
                        g.fillRoundRect(0, 186, 36, 22, 5, 5);
                    }
                    g.fillRoundRect(140, 186, 36, 22, 5, 5);
                    g.setColor(0xffffff);
                    if(linkUrl != null && linkUrl.length() > 0)
                    {
                        g.drawRoundRect(0, 186, 36, 22, 5, 5);
                    }
                    g.drawRoundRect(140, 186, 36, 22, 5, 5);
                    g.setColor(0x404040);
                    if(linkUrl != null && linkUrl.length() > 0)
                    {
                        g.drawString(buttonLabel, 2, 188, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString("\u9000\u51FA", 142, 188, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                catch(Exception exception1) {
                    exception1.printStackTrace();
                    return;
                }

            case 0:
            case 1:
                drawBackground(g);
                // The menu strip holds seven items stacked vertically
                int width = iconImages[3].getWidth();
                int itemHeight = iconImages[3].getHeight() / 7;
                int x = (176 - width) / 2;
                // iconImages[2] is centred horizontally on x 88 and vertically on the item row at
                // y 183, its top raised by half of how much taller it is than one item.
                g.drawImage(iconImages[2], 88, 183 - (iconImages[2].getHeight() - itemHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                // Only row selectedIndex of the strip is shown; with a strip 140 high each item is
                // 20 high, so item 3 is taken from source y 60.
                ImageDrawer.drawClipped(g, iconImages[3], x, 183, 0, selectedIndex * itemHeight, width, itemHeight);
                if(screenState == 1)
                {
                    int panelX = (176 - iconImages[0].getWidth()) / 2;
                    // The panel is centred horizontally and vertically around y 166.
                    int panelY = 166 - iconImages[0].getHeight() / 2;
                    g.drawImage(iconImages[0], panelX, panelY, Graphics.TOP | Graphics.LEFT);
                    // The bar is cut to soundLevel * 5 pixels wide, so level 9 shows 45 pixels and
                    // level 0 none.
                    ImageDrawer.drawClipped(g, iconImages[1], (176 - iconImages[1].getWidth()) / 2, panelY + 23, 0, 0, Util.soundLevel * 5, iconImages[1].getHeight());
                }
                break;
            }
        }
        catch(Exception exception2) {
            exception2.printStackTrace();
        }
        g.setColor(0);
    }

    public final void keyPressed(int keyCode) {
        // Every comparison below is made on the game action returned here, including -6 and -7.
        int action = gameAction(keyCode);
        if(game.overlay != null) {
            game.overlay.onKey(action);
            return;
        }
        // Key handling depends on screenState: 0 is the menu, 1 is sound level, 252 is the news
        // page. State 253 takes no keys until tick() sets up the page.
        if(screenState == 0) {
            switch(action) {
            default:
                break;

            case -6:
            case Canvas.FIRE:
                switch(selectedIndex) {
                case 0:
                    // Item 0 starts the scene with skipRequested off. Item 1 turns it on only when
                    // the "judge" record store, which StateLoader reads saved state from, can be
                    // opened.
                    game.gameScene.skipRequested = false;
                    game.showPanel(game.gameScene);
                    game.engine.reset();
                    break;

                case 1:
                    game.gameScene.skipRequested = true;
                    try {
                        RecordStore recordstore = RecordStore.openRecordStore("judge", false);
                        recordstore.closeRecordStore();
                    }
                    catch(RecordStoreNotFoundException recordstorenotfoundexception) {
                        // A missing store, or any other failure to open it, leaves skipRequested
                        // off, so the scene starts as it does for item 0.
                        game.gameScene.skipRequested = false;
                    }
                    catch(Exception exception) {
                        game.gameScene.skipRequested = false;
                    }
                    game.showPanel(game.gameScene);
                    game.engine.reset();
                    break;

                case 2:
                    game.overlay = null;
                    // Items 2 and 3 open the same Overlay class with true and with false; tick
                    // clears it once exitRequested is set.
                    game.overlay = new Overlay(game, true);
                    break;

                case 3:
                    game.overlay = null;
                    game.overlay = new Overlay(game, false);
                    break;

                case 4:
                    // The level is saved before entering the panel so that -7 can undo every
                    // change made there.
                    savedSoundLevel = Util.soundLevel;
                    screenState = 1;
                    break;

                case 5:
                    try
                    {
                        // Opens the URL from the WAPURL application property; if that throws, the
                        // key is simply ignored.
                        String s = GameCanvas.midlet.getAppProperty("WAPURL");
                        GameCanvas.midlet.platformRequest(s);
                        System.out.println((new StringBuffer()).append("QQURL=").append(s).toString());
                    }
                    catch(Exception exception1)
                    {
                        return;
                    }
                    break;

                case 6:
                    // Setting 253 lets tick() load and lay out the news page on its next call.
                    screenState = 253;
                    break;
                }
                break;

            case Canvas.UP:
            case Canvas.LEFT:
                // Adding 6 modulo 7 steps back one with wrap-around, so 0 becomes 6.
                selectedIndex = (selectedIndex + 6) % 7;
                break;

            case Canvas.RIGHT:
            case Canvas.DOWN:
                selectedIndex = (selectedIndex + 1) % 7;
                break;
            }
            return;
        }
        if(screenState == 1) {
            switch(action) {
            default:
                break;

            case -6:
            case Canvas.FIRE:
                closeSoundPanel(true);
                return;

            case Canvas.LEFT:
                // Each press lowers the level by one and never below 0; reaching 0 mutes the
                // engine.
                if(Util.soundLevel > 0) {
                    Util.soundLevel--;
                    game.engine.setVolume(Util.soundLevel * 10);
                    if(Util.soundLevel == 0) {
                        game.engine.setMuted(true);
                    }
                }
                return;

            case Canvas.RIGHT:
                if(Util.soundLevel < 9) {
                    // Raising from 0 unmutes and restarts play before the new volume is set; the
                    // level stops at 9.
                    if(Util.soundLevel == 0) {
                        game.engine.setMuted(false);
                        game.engine.play(0, -1);
                    }
                    Util.soundLevel++;
                    game.engine.setVolume(Util.soundLevel * 10);
                }
                return;

            case -7:
                closeSoundPanel(false);
                return;
            }
            return;
        }
        if(screenState == 252) {
            switch(action) {
            default:
                break;

            case -6:
            case Canvas.FIRE:
                // A non-empty link is opened and the MIDlet then quits even if the request threw;
                // an empty link leaves the page as it is.
                if(linkUrl.length() > 0) {
                    try {
                        Midlet.instance.platformRequest(linkUrl);
                    }
                    catch(Exception exception2) {
                    }
                    Midlet.quit();
                }
                break;

            case -7:
                Midlet.quit();
                break;

            case Canvas.UP:
            case Canvas.DOWN:
                // Only UP and DOWN reach the text view, each scrolling one line.
                textView.handleKey(action);
                break;
            }
            return;
        }
    }

    public final void load() {
        try{
            // An exception from any load skips the rest, leaving later slots null and the sound
            // not started; paint then catches and prints the resulting error.
            backgroundImage = Util.loadImage("_back.png", false);
            iconImages[0] = Util.loadImage("_music0.png", false);
            iconImages[1] = Util.loadImage("_music1.png", false);
            iconImages[2] = Util.loadImage("_fun0.png", false);
            iconImages[3] = Util.loadImage("_fun1.png", false);
            selectedIndex = 0;
            Util.loadSound(game);
            // Sound is loaded first, then play is called with id 0 for the menu.
            game.engine.play(0, -1);
            return;
        }
        catch(Exception exception){
            return;
        }
    }

    /**
     * Drops the images and the cache and releases the sound engine. savedSoundLevel goes back to 0.
     */
    public final void release() {
        backgroundImage = null;
        for(int i = 0; i < iconImages.length; i++) {
            iconImages[i] = null;
        }
        ImageCache.clearCache();
        game.engine.reset();
        savedSoundLevel = 0;
    }

    private void drawBackground(Graphics g) {
        try{
            // The whole 176 by 208 screen is filled black first, so a missing background leaves a
            // black screen.
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            if(backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        catch(Exception exception){
            return;
        }
    }

    public final void show() {
    }

    public final void hide() {
    }
    
    public final void tick() {
        if(game.overlay != null )
        {
            // The overlay keeps control until it raises exitRequested; dropping it returns keys
            // and drawing to the current state.
            if(game.overlay.exitRequested)
            {
                game.overlay = null;
            }
            return;
        }
        if(screenState == 253) {
            DataInputStream datainputstream = null;
            try {
                // "/news" starts with a byte count followed by that many triples of UTF strings.
                // Any failure is swallowed, leaving the entries read so far. A count above 127
                // reads as negative and yields no entries.
                datainputstream = new DataInputStream(getClass().getResourceAsStream("/news"));
                byte count = datainputstream.readByte();
                newsList = new Vector();
                for(int k = 0; k < count; k++) {
                    newsList.addElement(datainputstream.readUTF());
                    newsList.addElement(datainputstream.readUTF());
                    newsList.addElement(datainputstream.readUTF());
                }

            }
            catch(Exception exception) {
            }
            finally {
                try {
                    // Closing a stream that never opened throws here and is ignored.
                    datainputstream.close();
                }
                catch(Exception exception) {
                }
            }
            // Without a whole news entry, from a missing or cut "/news", the exit goes straight to
            // quitting.
            if(newsList == null || newsList.size() < 3) {
                screenState = 252;
                keyPressed(-7);
                return;
            }
            // The text view is made once and reused for later news loads.
            if(textView == null) {
                textView = new ScrollText();
            }
            textWidth = 174;
            textHeight = 72;
            textX = 2;
            // This works out to 208 - 72 - 2 - 17 - 10 = 107, so the 72-pixel text area covers
            // rows 107 to 178, clear of the buttons from y 186.
            textY = (208 - textHeight - 2 - 17) - 10;
            // Strings past the last whole triple are ignored, so 7 strings give 2 entries; the
            // size check above ensures at least 1.
            int entryCount = newsList.size() / 3;
            Random random = new Random();
            // Picks an entry index from 0 to entryCount - 1; with 2 entries, a random value of 5
            // picks entry 1.
            int entry = entryCount == 0 ? 0 : Math.abs(random.nextInt()) % entryCount;
            try{
                String name = (String)newsList.elementAt(entry * 3 + 2);
                // A named image is loaded from the resource root and the text turns white over it.
                // An empty name means no image and text colour 0x404040 on the panel. If loading
                // fails, the previous image and colour stay.
                if(name.length() > 0)
                {
                    newsImage = Image.createImage((new StringBuffer()).append("/").append(name).toString());
                    textColor = 0xffffff;
                } else
                {
                    newsImage = null;
                    textColor = 0x404040;
                }
            }
            catch(Exception exception1) {
            }
            linkUrl = (String)newsList.elementAt(entry * 3 + 1);
            buttonLabel = "\u4E0B\u8F7D";
            textView.text = "";
            String s = (String)newsList.elementAt(entry * 3);
            // Align 20 has bit 4 set, so lines start at textX, and bit 1 clear, so they are not
            // centred.
            textView.setText(s, textX, textY, textWidth, textHeight, textColor, 20);
            System.out.println("666");
            // From here on, keys are handled as the news page.
            screenState = 252;
        }
    }

    public NewsScreen() {
        backgroundImage = null;
        textColor = 0x404040;
        iconImages = new Image[4];
        
    }
}
