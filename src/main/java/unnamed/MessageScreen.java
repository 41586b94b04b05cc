/*
 * Plays a scripted intro animation from /flash/flash.txt and then switches to the title screen.
 * load() resets the lists and counters and calls loadScript(), which uses readNumber() to read
 * four header values and then each group's events. Each event is an int array: slot 0 is the kind
 * (-1 colour block, -2 no-op, any other value an image id) and the last slot is a visibility flag.
 * Events with a repeat count also keep a snapshot in repeatEvents. tick() advances the shared
 * timeline, sets visibility and moves or resizes events, and paint() draws the visible ones. All
 * three methods reuse currentEvent and visibleFlagIndex as scratch.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends GameScreen {
    /**
     * The header's delay and hold tick counts add up to the timeline length, and after that tick()
     * leaves for the title screen.
     */
    private int delayTicks;
    /**
     * This is the number of tick() calls skipped between timeline steps.
     */
    private int tickInterval;
    private int holdTicks;
    private int groupCount;
    private int currentTick = -1;
    private Vector repeatEvents = new Vector();
    private int numRepeatEvents;
    private Vector allEvents = new Vector();
    private int numAllEvents;
    /**
     * There are only eight slots, so a script with more groups throws at the ninth, and parsing
     * stops with the events read so far.
     */
    private int[] numGroupEvents = new int[8];
    /**
     * Entries alternate between an Integer image id and the Image loaded for it, so pairs start at
     * even positions.
     */
    private Vector usedImages = new Vector();
    private int[] currentEvent;
    private int currentEventLength;
    /**
     * The visibility flag is at slot 22 for colour blocks and slot 30 for images; a no-op event
     * uses its last slot.
     */
    private short visibleFlagIndex;
    private String resourcePath;
    private boolean imageLoaded;
    private int tempX, tempY;

    // 每 30 度的餘弦/正弦值,4096 代表 1.0
    private int[] cosTable = {4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048, 0, 2048, 3547};
    /**
     * The table index is the angle divided by 30, so index 3 is 90 degrees, with cos 0 and sin
     * 4096.
     */
    private int[] sinTable = {0, 2048, 3547, 4096, 3547, 2048, 0, -2048, -3547, -4096, -3547, -2048};
    private int angleIndex;

    /**
     * A snapshot holds the event's position in allEvents at slot 0 and the original fields shifted
     * up by one, so field k is kept at k+1.
     */
    private int[] repeatEvent;

    public MessageScreen() {
        currentEvent = null;
        currentEventLength = 0;
        visibleFlagIndex = 0;
        resourcePath = "/flash";
    }


    /**
     * Reads one signed token of ASCII decimal digits. Space, tab, CR, LF and the end of the stream
     * end it, and leading ones are skipped. For "-12\n" it returns -12. It gives up after maxLength
     * bytes and returns what it has.
     */
    private static int readNumber(DataInputStream stream, int maxLength) {
        int num = 0;
        byte b = 0;
        boolean ok = false;
        boolean negative = false;

        for (int i = 0; i < maxLength; i++) {
            try {
                b = stream.readByte();
            } catch (Exception ignored) {
                // A failed read counts as a separator, so the end of the stream ends a token, and
                // with no digit yet the loop runs out its maxLength tries and returns 0.
                b = '\n';
            }
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
                if (ok) {
                    if (negative) {
                        num = -num;
                    }
                    return num;
                }
            } else if (b == '-') {
                // A '-' anywhere in the token makes it negative, so "1-2" reads as -12.
                negative = true;
            } else {
                ok = true;
                // Any other byte is taken as a digit without checking.
                num = num * 10 + (b - '0');
            }
        }
        return num;
    }

    private void loadScript() {
        // 載入腳本
        DataInputStream reader = null;
        int[] args = null;
        try {
            InputStream in = getClass().getResourceAsStream(resourcePath + "/flash.txt");
            reader = new DataInputStream(in);
            reader.mark(0);

            args = new int[4];
            for (int i = 0; i < args.length; i++) {
                args[i] = readNumber(reader, 100);
            }

            // 動畫事件群組資料
            delayTicks = args[0];
            tickInterval = args[1];
            holdTicks = args[2];
            groupCount = args[3];

            // After the header, each group gives its event count followed by that many events,
            // each starting with its kind.
            for (int i = 0; i < groupCount; i++) {
                numGroupEvents[i] = readNumber(reader, 100);
                for (int j = 0; j < numGroupEvents[i]; j++) {
                    int imageId = readNumber(reader, 100);
                    switch (imageId) {
                        case -2:
                            // A no-op event takes the previous event's field count, or a colour
                            // block's when it comes first.
                            if (currentEventLength == 0) {
                                // A colour block has 22 fields, counting slot 0.
                                currentEventLength = 22;
                            }
                            break;
                        case -1:
                            currentEventLength = 22;
                            break;
                        default:
                            // do image
                            currentEventLength = 30;
                            imageLoaded = false;
                            // 只比對第一張已載入的圖片
                            if (0 < usedImages.size() && ((Integer) usedImages.elementAt(0)).intValue() == imageId) {
                                imageLoaded = true;
                            }
                            // Because only the first stored id is compared, an id that recurs
                            // after a different image has been loaded is loaded and appended
                            // again. paint() uses the first matching pair.
                            if (!imageLoaded) {
                                usedImages.addElement(new Integer(imageId));
                                // The image comes from /flash/<id>.png and is kept until release().
                                usedImages.addElement(GameCanvas.loadImage(resourcePath + "/" + imageId + ".png"));
                            }
                            break;
                    }
                    // The array has one more slot than the field count. Slots 1 to length-1 come
                    // from the script and the last slot, the visibility flag, starts at 0: an
                    // image event is 31 ints with fields 1 to 29 read and the flag at 30.
                    currentEvent = new int[currentEventLength + 1];
                    currentEvent[0] = imageId;
                    for (int k = 1; k < currentEventLength; k++) {
                        currentEvent[k] = readNumber(reader, 100);
                    }
                    allEvents.addElement(currentEvent);
                    numAllEvents++;
                    // Slot 3 is the repeat count, and any nonzero value, including -1, keeps a
                    // snapshot so tick() can restore the starting fields.
                    if (currentEvent[3] != 0) {
                        int[] repeatEvent = new int[currentEventLength + 1];
                        // Slot 0 of the snapshot records this event's index in allEvents, which
                        // tick() matches against its loop index.
                        repeatEvent[0] = numAllEvents - 1;
                        for (int j1 = 1; j1 < currentEventLength + 1; j1++) {
                            repeatEvent[j1] = currentEvent[j1 - 1];
                        }
                        repeatEvents.addElement(repeatEvent);
                        numRepeatEvents++;
                    }
                }
            }
        } catch (Exception exception) {

        } finally {
            try {
                // Errors here are ignored like parse errors above, so events read before a failure
                // stay loaded.
                reader.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void paint(Graphics g) {
        int i;
        for (i = 0; i < numAllEvents; i++) {
            //取得動畫事件
            currentEvent = (int[]) allEvents.elementAt(i);
            //取得可視旗標的位置
            switch (currentEvent[0]) {
                case -2:
                    visibleFlagIndex = (short) (currentEvent.length - 1);
                    break;
                case -1:
                    visibleFlagIndex = 22;
                    break;
                default: // ">0:do picture event"
                    visibleFlagIndex = 30;
                    break;
            }
            // Only events that tick() has flagged visible are drawn, in script order, so later
            // events cover earlier ones.
            if (currentEvent[visibleFlagIndex] != 1)
                continue;
            //開始畫圖
            switch (currentEvent[0]) {
                case -2:
                    break;
                case -1:
                    //色塊事件
                    g.setClip(0, 0, 176, 208);
                    // A colour block uses fields 16 to 18 as RGB, 5 and 6 as the top-left corner,
                    // and 12 and 13 as width and height.
                    g.setColor(currentEvent[16], currentEvent[17], currentEvent[18]);
                    g.fillRect(currentEvent[5], currentEvent[6], currentEvent[12], currentEvent[13]);
                    break;
                default: // ">0:do picture event"
                    //圖片事件
                    Image img = null;
                    // The search steps over id and image pairs, and if no pair matches, img stays
                    // null.
                    for (int j = 0; j < usedImages.size(); j += 2) {
                        if (((Integer) usedImages.elementAt(j)).intValue() == currentEvent[0]) {
                            //獲得圖片
                            img = (Image) usedImages.elementAt(j + 1);
                            break;
                        }
                    }
                    // Field 28 holds the alpha plus one, and 0 leaves the image as loaded. A value
                    // of 129 gives alpha 128 to every pixel whose RGB is not 0, while pure black
                    // pixels keep the alpha getRGB returned. The copy is rebuilt on every paint.
                    if (currentEvent[28] != 0) {
                        int transparent = currentEvent[28] - 1;
                        int[] pixels = new int[img.getWidth() * img.getHeight()];
                        int w = img.getWidth();
                        int h = img.getHeight();
                        img.getRGB(pixels, 0, w, 0, 0, w, h);
                        for (int j = 0; j < w * h; j++) {
                            if ((pixels[j] & 0x00ffffff) != 0) {
                                pixels[j] = transparent << 24 | pixels[j] & 0x00ffffff;
                            }
                        }
                        img = Image.createRGBImage(pixels, w, h, true);
                    }
                    // Fields 16 to 19 are a clip rectangle as x, y, width and height, and all zero
                    // means the full 176x208 screen.
                    if (currentEvent[16] != 0 || currentEvent[17] != 0 || currentEvent[18] != 0 || currentEvent[19] != 0) {
                        //是否設定剪貼區域,有的話就調整
                        g.setClip(currentEvent[16], currentEvent[17], currentEvent[18], currentEvent[19]);
                    } else {
                        //否則就剪全螢幕
                        g.setClip(0, 0, 176, 208);
                    }
                    // Fields 12 and 13 are the source offset inside the image, and 14 and 15 are
                    // the width and height of a display box centred on the draw point.
                    if (currentEvent[12] > 0 || currentEvent[13] > 0 || currentEvent[14] > 0 || currentEvent[15] > 0) {
                        //是否設定顯示框
                        int boxLength = 0;
                        int boxHeight = 0;
                        int x = 0;
                        int y = 0;
                        // Fields 24 and 25 add extra rows and columns, spaced by fields 27 and 26:
                        // 1 and 2 give 2 rows of 3 copies.
                        for (int j = 0; j < currentEvent[24] + 1; j++) {
                            for (int k = 0; k < currentEvent[25] + 1; k++) {
                                boxLength = currentEvent[14];
                                boxHeight = currentEvent[15];
                                x = currentEvent[5] + k * currentEvent[26];
                                y = currentEvent[6] + j * currentEvent[27];
                                //是否設定剪貼區域
                                if (currentEvent[16] != 0 || currentEvent[17] != 0 || currentEvent[18] != 0 || currentEvent[19] != 0) {
                                    //有設定剪貼區域,剪貼圖片
                                    int clipX, clipY, clipLength, clipHeight;
                                    clipX = currentEvent[16];
                                    clipY = currentEvent[17];
                                    clipLength = currentEvent[18];
                                    clipHeight = currentEvent[19];
                                    //判斷多邊形的邊是否有邊框在剪貼區域內(左上和左下定點)
                                    int[] clipRect = new int[4];
                                    // A box lying wholly outside the clip gets size 0, so nothing
                                    // is drawn for that copy.
                                    if (clipX > x + boxLength / 2 || clipX + clipLength < x - boxLength / 2 || clipY > y + boxHeight / 2 || clipY + clipHeight < y - boxHeight / 2) {
                                        //這裡要重新設定剪貼區域
                                        clipRect[0] = x;
                                        clipRect[1] = y;
                                        clipRect[2] = 0;
                                        clipRect[3] = 0;
                                    } else {
                                        // Each side of the box past the clip edge is trimmed and
                                        // the centre moved. With clip x 50, centre 40 and width 40
                                        // (span 20 to 60), the width becomes 10 and the centre 55,
                                        // so the span is 50 to 60.
                                        if (clipX > x - boxLength / 2) {
                                            boxLength = x + boxLength / 2 - clipX;
                                            x = clipX + boxLength / 2;
                                        }
                                        if (clipX + clipLength < x + boxLength / 2) {
                                            boxLength = clipX + clipLength - (x - boxLength / 2);
                                            x = clipX + clipLength - boxLength + boxLength / 2;
                                        }
                                        if (clipY > y - boxHeight / 2) {
                                            boxHeight = y + boxHeight / 2 - clipY;
                                            y = clipY + boxHeight / 2;
                                        }
                                        if (clipY + clipHeight < y + boxHeight / 2) {
                                            boxHeight = clipY + clipHeight - (y - boxHeight / 2);
                                            y = clipY + clipHeight - boxHeight + boxHeight / 2;
                                        }
                                        clipRect[0] = x;
                                        clipRect[1] = y;
                                        clipRect[2] = boxLength;
                                        clipRect[3] = boxHeight;
                                    }
                                    x = clipRect[0];
                                    y = clipRect[1];
                                    boxLength = clipRect[2];
                                    boxHeight = clipRect[3];
                                }
                                int srcX = currentEvent[12];
                                int srcY = currentEvent[13];
                                //只畫出顯示框內的部分
                                g.setClip(x - boxLength / 2, y - boxHeight / 2, boxLength, boxHeight);
                                // The image is offset so that its source point given by fields 12
                                // and 13 falls on the box's top-left corner, and the clip shows
                                // only the box.
                                g.drawImage(img, x - srcX - boxLength / 2, y - srcY - boxHeight / 2, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        //沒有設定顯示框
                        for (int j = 0; j < currentEvent[24] + 1; j++) {
                            for (int k = 0; k < currentEvent[25] + 1; k++) {
                                // Without a box, each grid copy of the image is centred on its
                                // point.
                                g.drawImage(img, currentEvent[5] + k * currentEvent[26], currentEvent[6] + j * currentEvent[27], Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Resets all state and reloads the script. It must run before paint() or tick(), and again
     * after release() has dropped the data. currentTick starts at -1 so the first advance reaches
     * tick 0.
     */
    public final void load() {
        // 初始化

        currentTick = -1;
        // New containers are needed because release() sets them to null.
        repeatEvents = new Vector();
        numRepeatEvents = 0;
        allEvents = new Vector();
        numAllEvents = 0;
        numGroupEvents = new int[8];
        usedImages = new Vector();

        currentEvent = null;
        currentEventLength = 0;

        visibleFlagIndex = 0;

        delayTicks = 0;
        tickInterval = 0;
        holdTicks = 0;
        groupCount = 0;


        loadScript();
    }

    public final void release() {
        // 釋放記憶體

        repeatEvents.removeAllElements();
        repeatEvents = null;

        allEvents.removeAllElements();
        allEvents = null;

        numGroupEvents = null;

        usedImages.removeAllElements();
        usedImages = null;

        currentEvent = null;
    }

    /**
     * This counts tick() calls since the last timeline step. load() does not reset it.
     */
    private int intervalCounter = 0;

    public final void tick() {
        // The switch happens once the tick passes delay plus hold, and showPanel does not return,
        // so this call still runs on.
        if (currentTick > (delayTicks + holdTicks)) {
            game.showPanel(game.titleScreen);
        }
        // The timeline steps once per tickInterval+1 calls: with 2, two calls return and the third
        // advances.
        if (++intervalCounter <= tickInterval) {
            return;
        }

        currentTick++;
        intervalCounter = 0;

        for (int i = 0; i < numAllEvents; i++) {
            //取得動畫事件
            currentEvent = (int[]) allEvents.elementAt(i);
            //取得可視旗標的位置
            switch (currentEvent[0]) {
                case -2:
                    visibleFlagIndex = (short) (currentEvent.length - 1);
                    break;
                case -1:
                    visibleFlagIndex = 22;
                    break;
                default: // ">0:do picture event"
                    visibleFlagIndex = 30;
                    break;
            }
            //是否需要觸發事件
            if (currentEvent[1] == currentTick) {
                //需要觸發事件
                currentEvent[visibleFlagIndex] = 1;
            } else if (currentTick > currentEvent[1] + currentEvent[2]) { //是否已經超過存活時間
                //已經超過存活時間
                if (currentEvent[3] != 0) {
                    //重複啟動
                    for (int j = 0; j < numRepeatEvents; j++) {
                        //取得重複事件
                        repeatEvent = (int[]) repeatEvents.elementAt(j);
                        if (repeatEvent[0] == i) {
                            //得到重複事件的資料
                            switch (currentEvent[0]) {
                                case -2:
                                    break;
                                case -1:
                                    currentEventLength = 22;
                                    break;
                                default: // ">0:do picture event"
                                    currentEventLength = 30;
                                    break;
                            }
                            // Every field is restored except the start tick, the repeat count and
                            // the flag, so position, speed and size go back to their scripted
                            // values. A no-op event keeps the length last set here or by
                            // loadScript.
                            for (int k = 0; k < currentEventLength; k++) {
                                if (k != 3 && k != 1 && k != visibleFlagIndex) {
                                    //非開始時間和非重複時間和非"是否可視"的值才需要重新複製
                                    currentEvent[k] = repeatEvent[k + 1];
                                }
                            }
                            break;
                        }
                    }
                    // Field 4 is the gap before the next run: at tick 16 with gap 4 the event
                    // hides and restarts at 20. With gap 0 it stays visible and carries on at once
                    // from the restored fields.
                    if (currentEvent[4] > 0) {
                        //是否需要暫時隱藏
                        currentEvent[visibleFlagIndex] = 0;
                    }
                    //將開始時間變為目前時間加上間隔時間
                    currentEvent[1] = currentTick + currentEvent[4];
                    //看是否是無限重複
                    if (currentEvent[3] != -1) {
                        //不是無限重複,將重複次數減一
                        currentEvent[3] -= 1;
                    }
                } else {
                    //不是重複事件
                    currentEvent[visibleFlagIndex] = 0;
                }
            } else if (currentEvent[visibleFlagIndex] == 1) {
                //目前已經開始,看需要怎麼樣調整
                //更改位置
                currentEvent[5] = currentEvent[5] + currentEvent[7];
                currentEvent[6] = currentEvent[6] + currentEvent[8];
                //繞中心點旋轉
                angleIndex = (currentEvent[11] % 360 + 360) % 360 / 30;
                tempX = (currentEvent[5] - currentEvent[9]) * cosTable[angleIndex] >> 12;
                tempX = tempX - ((currentEvent[6] - currentEvent[10]) * sinTable[angleIndex] >> 12);
                tempX = tempX + currentEvent[9];
                tempY = (currentEvent[5] - currentEvent[9]) * sinTable[angleIndex] >> 12;
                tempY = tempY + ((currentEvent[6] - currentEvent[10]) * cosTable[angleIndex] >> 12) + currentEvent[10];
                //調整位置
                currentEvent[5] = tempX;
                currentEvent[6] = tempY;
                switch (currentEvent[0]) {
                    case -2:
                        break;
                    case -1:
                        //色塊事件
                        if (currentEvent[14] != 0) {
                            //需調整長度
                            currentEvent[12] = clamp(currentEvent[12], currentEvent[14], 176);
                        }
                        if (currentEvent[15] != 0) {
                            //需調整高度
                            currentEvent[13] = clamp(currentEvent[13], currentEvent[15], 208);
                        }
                        if (currentEvent[19] != 0) {
                            //需調整顏色R
                            currentEvent[16] = clamp(currentEvent[16], currentEvent[19], 255);
                        }
                        if (currentEvent[20] != 0) {
                            //需調整顏色G
                            currentEvent[17] = clamp(currentEvent[17], currentEvent[20], 255);
                        }
                        if (currentEvent[21] != 0) {
                            //需調整顏色B
                            currentEvent[18] = clamp(currentEvent[18], currentEvent[21], 255);
                        }
                        break;
                    default: // ">0:do picture event"
                        //圖片事件
                        //是否需要調整剪貼和透明度
                        currentEvent[16] = currentEvent[16] + currentEvent[20];
                        if (currentEvent[20] != 0) {
                            //調整剪貼
                            currentEvent[16] = clamp(currentEvent[16], 0, 176);
                        }
                        currentEvent[17] = currentEvent[17] + currentEvent[21];
                        if (currentEvent[21] != 0) {
                            //調整剪貼
                            currentEvent[17] = clamp(currentEvent[17], 0, 208);
                        }
                        currentEvent[18] = currentEvent[18] + currentEvent[22];
                        if (currentEvent[22] != 0) {
                            //調整剪貼
                            currentEvent[18] = clamp(currentEvent[18], 0, 176);
                        }
                        currentEvent[19] = currentEvent[19] + currentEvent[23];
                        if (currentEvent[23] != 0) {
                            //調整剪貼
                            currentEvent[19] = clamp(currentEvent[19], 0, 208);
                        }
                        if (currentEvent[29] != 0) {
                            //需調整透明度
                            currentEvent[28] = currentEvent[28] + currentEvent[29];
                            // The alpha field wraps modulo 257: 250 plus 10 gives 3, which paint
                            // draws at alpha 2.
                            currentEvent[28] = currentEvent[28] % 257;
                        }
                        break;
                }
            }
        }
    }

    /**
     * The result is value plus delta bounded to 0 to max: clamp(250, 10, 255) gives 255, and
     * clamp(5, -10, 255) gives 0.
     */
    private static int clamp(int value, int delta, int max) {
        int newValue = value + delta;
        if (newValue < 0) {
            newValue = 0;
        } else if (newValue > max) {
            newValue = max;
        }
        return newValue;
    }

    /**
     * Keys are ignored, so this screen ends only when the timeline runs out.
     */
    public final void keyPressed(int keyCode) {

    }

    public final void keyReleased(int keyCode) {

    }


}
