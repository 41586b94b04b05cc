/*
 * Runs a line-based game script. loadScript reads a length-prefixed resource into lines, and
 * parseScript turns the leading '#' header lines into tables: colours, choice groups, regions,
 * variables, switches, strings, captions, call blocks, cursor sprites, number images and scenes.
 * The remaining lines are kept as the main script. On each call processKeyQueue runs one step of
 * the current line through runScript, which fetches a new line and looks up its opcode when the
 * previous one has finished; it then applies queued key events to whatever the line or screenState
 * is waiting for. paint draws from the same shared state, and results flow back to the script
 * through registers, which conditions read as S0 to S8.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance state is read and written by processKeyQueue, paint and the static accessors at the end
 * of the class. The static fields backPictureMode, backPicturePath, scriptPath, maxLabelWidth and
 * maxVisibleMenu are shared by every instance; reset() does not touch backPictureMode,
 * backPicturePath or maxLabelWidth.
 */
public final class ScriptExecutor {
    // script command names; the index of a name is its opcode
    private static final String[] tokenNames = {
        "START", "END", "PS", "PE", "CS", "LP", "B", "P", "HP", "RP",
        "LA", "A", "HA", "RA", "R1", "R2", "R", "T", "M", "O",
        "S", "L", "AS", "MO", "ADD", "MIN", "ASS", "INV", "G", "IF",
        "FI", "W", "CA", "RE", "PU", "PO", "AK", "CK", "K", "SK",
        "UK", "PL", "ST", "E", "Q", "N", "HN", "CG", "D", "SM",
        "RT", "SG", "WP", "GM", "GI", "BP", "HB", "PA", "SS", "NS",
        "RND", "TXT", "SBP", "TS", "ASM"
    };

    /**
     * Each constant equals the index of its name in tokenNames, because runScript stores the
     * matched index in currentOp and switches on it. A new command therefore needs its name
     * appended to the array and a constant with the same index.
     */
    private static final int TOKEN_START = 0;
    private static final int TOKEN_END = 1;
    private static final int TOKEN_PS = 2;
    private static final int TOKEN_PE = 3;
    private static final int TOKEN_CS = 4;
    private static final int TOKEN_LP = 5;
    private static final int TOKEN_B = 6;
    private static final int TOKEN_P = 7;
    private static final int TOKEN_HP = 8;
    private static final int TOKEN_RP = 9;
    private static final int TOKEN_LA = 10;
    private static final int TOKEN_A = 11;
    private static final int TOKEN_HA = 12;
    private static final int TOKEN_RA = 13;
    private static final int TOKEN_R1 = 14;
    private static final int TOKEN_R2 = 15;
    private static final int TOKEN_R = 16;
    private static final int TOKEN_T = 17;
    private static final int TOKEN_M = 18;
    private static final int TOKEN_O = 19;
    private static final int TOKEN_S = 20;
    private static final int TOKEN_L = 21;
    private static final int TOKEN_AS = 22;
    private static final int TOKEN_MO = 23;
    private static final int TOKEN_ADD = 24;
    private static final int TOKEN_MIN = 25;
    private static final int TOKEN_ASS = 26;
    private static final int TOKEN_INV = 27;
    private static final int TOKEN_G = 28;
    private static final int TOKEN_IF = 29;
    private static final int TOKEN_FI = 30;
    private static final int TOKEN_W = 31;
    private static final int TOKEN_CA = 32;
    private static final int TOKEN_RE = 33;
    private static final int TOKEN_PU = 34;
    private static final int TOKEN_PO = 35;
    private static final int TOKEN_AK = 36;
    private static final int TOKEN_CK = 37;
    private static final int TOKEN_K = 38;
    private static final int TOKEN_SK = 39;
    private static final int TOKEN_UK = 40;
    private static final int TOKEN_PL = 41;
    private static final int TOKEN_ST = 42;
    private static final int TOKEN_E = 43;
    private static final int TOKEN_Q = 44;
    private static final int TOKEN_N = 45;
    private static final int TOKEN_HN = 46;
    private static final int TOKEN_CG = 47;
    private static final int TOKEN_D = 48;
    private static final int TOKEN_SM = 49;
    private static final int TOKEN_RT = 50;
    private static final int TOKEN_SG = 51;
    private static final int TOKEN_GM = 53;
    private static final int TOKEN_GI = 54;
    private static final int TOKEN_BP = 55;
    private static final int TOKEN_HB = 56;
    private static final int TOKEN_PA = 57;
    private static final int TOKEN_SS = 58;
    private static final int TOKEN_NS = 59;
    private static final int TOKEN_RND = 60;
    private static final int TOKEN_TXT = 61;
    private static final int TOKEN_SBP = 62;
    private static final int TOKEN_TS = 63;
    private static final int TOKEN_ASM = 64;

    /**
     * Static, so the value outlives reset() and script reloads. SBP stores 2 when its argument is
     * 0 and 1 for any other value.
     */
    public static int backPictureMode = 2;
    /**
     * Read by SBP only when it stores mode 1; mode 2 leaves the old path in place.
     */
    public static String backPicturePath;
    /**
     * Set by loadScript before reading and written first by saveGame, so a saved game names the
     * script it belongs to. reset() sets it back to null for every instance, since it is static.
     */
    public static String scriptPath = null;
    /**
     * After parseScript this holds only the main script. Every line still ends in '\r', which
     * nextToken needs in order to stop, and G and IF targets are indexes into this vector while
     * currentBlock is -1.
     */
    private Vector lines = new Vector(500);
    /**
     * One vector per '#P' header section. Element 0 is the PS line and the last element is the PE
     * line, both stored without their '#', so CA can start a block at index 0.
     */
    private Vector[] blocks = null;
    /**
     * Holds int[2] frames of {block, line}, pushed by CA and popped by PE or RE. The saved line is
     * lineIndex, which already points past the CA line, so the caller resumes with the line after
     * it.
     */
    private Vector callStack = new Vector();
    /**
     * Result slots that a script reads as S0 to S8: 0 the M choice, 1 the S choice, 2 the L option
     * or ASM answer, 3 the AS item, 4 the MO region, 5 the key code and 6 the game action from K,
     * 7 the value given to resumeWithValue, and 8 the billing state from SM or GM. saveGame writes
     * all nine.
     */
    private int[] registers = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Twenty counters that a script reads and writes as %0 to %19. The constructor zeroes them,
     * and reset() leaves them as they are.
     */
    private int[] counters = new int[20];
    /**
     * Picture slots filled by LP and emptied by RP, R1 or R. The array is sized by the picture
     * count in the header and stays null when that count is 0.
     */
    private ImageSprite[] pictures = null;
    /**
     * Animation slots filled by LA and emptied by RA, R2 or R. Each SpriteSlot keeps the path and
     * byte values that saveGame writes.
     */
    private SpriteSlot[] animations = null;
    private ImageSprite currentPicture = null;
    /**
     * Slot of currentPicture within pictures, or -1 while the solid colour from CS is shown. RP
     * compares against it before dropping the background.
     */
    private int backgroundIndex = -1;
    private int[] overlay = {-1, -1, -1};         // [picture index, x, y]
    private Vector pictureSprites = new Vector();  // triples of picture index, x, y
    private Vector pictureList = new Vector();     // back pictures: triples of picture index, x, y
    private Vector animationList = new Vector();   // 7 ints per shown animation
    private Vector numberList = new Vector();      // 4 ints per shown number
    /**
     * Palette from the #C header line, each entry being red << 16 plus green << 8 plus blue. CS
     * and the $c text code index into it.
     */
    private int[] colors = null;
    /**
     * Per choice group, from '#M ' lines. Type 0 draws an icon strip loaded from its single stored
     * path; other types draw one text cell per entry. choiceCounts gives the number of entries.
     */
    private int[] choiceTypes = null;
    private int[] choiceCounts = null;
    private String[][] choiceTexts = null;
    /**
     * Four ints per region, read from the #R line and passed whole to Util.contains for MO hit
     * tests. MO lines list region indexes, not coordinates.
     */
    private int[][] regions = null;
    private int[] variables = null;
    /**
     * Flags B0 upward, first set from the #B line; ASS and INV change them.
     */
    private boolean[] switches = null;
    /**
     * Strings from #S lines, in file order. readString returns an entry whenever a script gives a
     * number where text is expected. ASS and GI overwrite entries.
     */
    private String[] strings = null;
    /**
     * Three strings per caption, from #O lines: the top title, the body text and an image path.
     * loadCaption reads them by index.
     */
    private String[][] captions = null;
    /**
     * Lists of caption indexes, one per tab. PU grows them and PO shrinks them; S and the key 0
     * browser page through them.
     */
    private Vector[] choiceLists = null;
    /**
     * Cursor animations from '#M' lines that are not choice groups. MO draws the entry at
     * spriteIndex at the cursor position.
     */
    private Animation[] sprites = null;
    private Image[] numberImages = null;
    /**
     * Scene ids and their text lists from #G header lines, in file order.
     */
    public int[] sceneIds = null;
    public String[][] sceneTexts = null;
    /**
     * Confirmation text box for ASM, created on first use and reused after that.
     */
    private ScrollText dialog;
    /**
     * Index of the next line to fetch in the current list. runScript increments it right after
     * each fetch, so while a line runs it is one past that line.
     */
    private int lineIndex = 0;
    private String currentLine = null;
    /**
     * Opcode of the running line. When a fetched command matches no name, it keeps its previous
     * value.
     */
    private byte currentOp = -1;
    private int currentBlock = -1;     // -1 = main script, otherwise block index
    /**
     * Set when the running line is finished. The next runScript pass then fetches the following
     * line and resets stepCount; key handlers set it to accept an answer.
     */
    private boolean needsRedraw = true;
    /**
     * Read position shared by nextToken and readString. The fetch in runScript leaves it just
     * after the command word, which is why PA, SS, NS, TXT, SBP and TS read their argument without
     * resetting it.
     */
    private int parsePos = 0;
    /**
     * Number of runScript passes spent on the running line. Pass 0 is the setup pass, and key
     * handling in state 1 begins only from 1.
     */
    private int stepCount = 0;
    /**
     * CK clears it and AK sets it. While it is false, key 0 and -6 cannot open the caption browser
     * or the menu.
     */
    private boolean inputEnabled = true;
    /**
     * True while the running line waits for the player; both the menu and the browser open only in
     * that case.
     */
    private boolean yielded = false;
    private int choiceIndex = 0;
    private int menuIndex = 0;
    private int menuScroll = 0;
    private int menuCount = 0;
    private int smsIndex;
    /**
     * State values: 0 loading, 1 running script, 2 idle after construction or reset, 3 caption
     * browser, 4 menu, 5 after END, 6 after E, 7 sound settings, 8 waiting for a sub-game, 9 ASM
     * dialog. runScript does work only in state 1.
     */
    public byte screenState = 2;
    private static final Font font = GameCanvas.defaultFont;
    /**
     * Values a script reads as K0 to K18. K0 to K9 are the KEY_NUM0 to KEY_NUM9 codes, K10 and K11
     * are KEY_STAR and KEY_POUND, K12 and K13 are -6 and -7, and K14 to K18 equal Canvas.UP, DOWN,
     * LEFT, RIGHT and FIRE, so a script can test S5 or S6 after K.
     */
    private static final int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -6, -7, 1, 6, 2, 5, 8};
    private int backColor = 0;
    private int[] gradientColors = {0, 16769741, 9850933, 12288358};
    /**
     * Text shadow colour, read from the #F line as a hexadecimal number.
     */
    private int shadowColor = 0;
    /**
     * Set by #TS. T reveals one character every textSpeed steps, so it must be at least 1, because
     * T takes stepCount modulo this value.
     */
    private int textSpeed = 1;
    /**
     * textColor is the base colour set by #TC and used for names and prompts. currentTextColor is
     * the colour the dialog body starts in. defaultTextColor keeps the colour in force where a
     * page overflowed, so the next page continues in it after a $c change.
     */
    private int textColor = 16777215;
    private int currentTextColor = 16777215;
    private int defaultTextColor = 16777215;
    /**
     * Name and body of the running T line. bodyText is cut down at each page overflow.
     */
    private String nameText = null;
    private String bodyText = null;
    /**
     * Characters drawn so far in the current draw pass. drawWrappedText stops once this reaches
     * totalChars, which is how typing advances on screen.
     */
    private int visibleChars = 0;
    private int totalChars = 0;
    /**
     * String index in bodyText where the next page starts after an overflow.
     */
    private int savedVisible = 0;
    /**
     * scrollOffset is the string index where the caption body starts drawing. scrollBase is where
     * the last drawn page ended, and scrollLimit is the body's character count; drawObjectPanel
     * sets both for the DOWN key.
     */
    private int scrollOffset = 0;
    private int scrollLimit = 0;
    private int scrollBase = 0;
    /**
     * Typing counters kept by saveScroll while a caption panel or the browser is open.
     */
    private int savedVisibleChars = 0;
    private int savedTotalChars = 0;
    /**
     * textOverflow marks a page that did not fit in three rows. autoAdvance is set by a trailing G
     * on T. textDone marks that all characters have been typed.
     */
    private boolean textOverflow = false;
    private boolean autoAdvance = false;
    private boolean textDone = false;
    private boolean shadowEnabled = true;
    /**
     * Number of steps W waits for.
     */
    private int waitCounter = 0;
    /**
     * Set after drawObjectPanel has drawn once; O ignores keys until then.
     */
    private boolean viewReady = false;
    /**
     * choiceGroup is the group M shows, choiceScroll is the first visible entry, and choiceVisible
     * is the number of cells that fit. choiceVisible is worked out on the first draw and is 0
     * until then, which makes M ignore keys.
     */
    private int choiceGroup = 0;
    private int choiceScroll = 0;
    private int choiceVisible = 0;
    private Image choiceImage = null;
    private String captionTop = null;
    private String captionBottom = null;
    private Image captionImage = null;
    /**
     * choiceTab is the list shown by S or the browser. choiceSelection is the caption index
     * currently chosen in S.
     */
    private int choiceTab = 0;
    private int choiceSelection = 0;
    private String formatText = null;
    /**
     * AS state. listWindowEnd is the index of the last item that fits on screen; it stays -1 until
     * drawItemList measures it.
     */
    private String[] listItems = null;
    private boolean listCancelable = false;
    private int listScroll = 0;
    private int listWindowEnd = -1;
    /**
     * L state. optionIndices maps each shown option back to its position in the full list, and
     * optionWidth is the widest text, clamped to 80 at least and the screen width at most.
     */
    private String[] optionTexts = null;
    private boolean[] optionEnabled = null;
    private int[] optionIndices = null;
    private int optionWidth = 0;
    private int optionScroll = 0;
    private int optionVisible = 0;
    private int spriteIndex = 0;
    /**
     * Indexes into regions that the running MO line tests.
     */
    private int[] hitRegions = null;
    private int cursorX = 0;
    private int cursorY = 0;
    private int savedCursorX = 0;
    private int savedCursorY = 0;
    /**
     * When true, runScript does one step per call and paint draws. PA 0 clears it, so runScript
     * keeps stepping lines within one call, with paint skipped, until one of T, M, O, S, L, AS,
     * MO, TXT, SBP or a non-zero PA sets it again.
     */
    private boolean stepReady = true;
    /**
     * Set by SS. When true, a successful SM send marks the item as purchased.
     */
    private boolean autoPurchase = true;
    /**
     * Set by NS. It hides menu entry 2, the one that calls saveGame, and the menu key handling
     * skips over that entry.
     */
    private boolean hideLastOption = false;
    /**
     * Game action held during MO, set on press and cleared on release. moveCursor moves the cursor
     * 5 pixels per step in this direction.
     */
    private int cursorDirection = 0;
    private boolean shaking = false;
    private int shakeStep = 0;
    /**
     * One translation is applied per paint while shaking; after the ninth, the shake ends by
     * itself.
     */
    private final int[][] shakeOffsets = {
        {-3, 3}, {3, 3}, {0, 0}, {-3, -3}, {3, -3}, {0, 0}, {-3, 3}, {-3, -3}, {0, 0}
    };
    /**
     * Track and loop count to replay when a game is loaded; musicId is -1 after ST.
     */
    private int musicId = -1;
    private int musicLoops = 0;
    /**
     * Sound level recorded when the settings screen opened, restored by applySound(false).
     */
    private int volumeLevel = 0;
    GameCanvas host;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set while runScript calls itself after IF, FI, PU or PO. processKeyQueue returns at once
     * while it is true.
     */
    private boolean reentrant = false;
    /**
     * paint draws nothing while a picture or animation is loading.
     */
    private boolean loadingPicture = false;
    /**
     * Set when an M choice is confirmed, so drawChoice stops drawing before the next line runs.
     */
    private boolean choiceHidden = false;
    public int subScriptIndex = -1;
    /**
     * The order matches the cases in processKeyQueue's menu handler: 0 resumes, 1 opens an
     * Overlay, 2 saves, 3 loads, 4 opens sound settings, and 5 returns to the title screen.
     */
    private static final String[] mainMenuItems = {"继续游戏", "游戏帮助", "保存游戏", "载入游戏", "声音设置", "返回主菜单"};
    /**
     * Pixel width of the label with the most characters, measured in the constructor and used for
     * the menu panel width.
     */
    private static int maxLabelWidth = 0;
    /**
     * The menu shows at most this many rows and scrolls through the rest.
     */
    private static int maxVisibleMenu = 5;
    /**
     * Matched digit by digit against pressed key codes; the code of a number key equals its digit
     * character, so KEY_NUM5 is '5'.
     */
    private String secretCode;
    private int codeIndex;
    private boolean codeReady;
    /**
     * Ring buffer written by pressKey and releaseKey and drained by processKeyQueue; head equal to
     * tail means empty.
     */
    private int[] keyQueue;
    private boolean[] keyQueuePressed;
    private int queueHead;
    private int queueTail;
    /**
     * Indexes 1 to 6 are the operators and the end marker used by precedenceTable. 7 and 8 name
     * the values a comparison leaves behind.
     */
    private final String[] conditionTokens;
    // operator precedence for condition parsing; rows and columns are indices into conditionTokens
    private static final byte[][] precedenceTable = {{3, 3, 0, 0, 3, 0, 0}, {1, 1, 0, 0, 1, 0, 0}, {1, 1, 0, 0, 1, 0, 0},
            {1, 1, 1, 0, 1, 0, 0}, {1, 1, 1, 1, 1, 2, 3}, {3, 3, 0, 0, 3, 0, 0}, {1, 1, 1, 1, 1, 3, 2}};
    /**
     * Parse stack for evaluateCondition, holding operator indexes and 7 or 8 results. In
     * precedenceTable, an entry of 0 reduces the top, 1 or 2 shifts the next token, and 3 fails.
     * For example, && on top with || next gives 0, while || on top with && next gives 1, so &&
     * binds tighter than ||.
     */
    private Vector conditionStack;
    private Image[] arrowImages;
    private Image talkBox;
    private Image[] boxImages;         // menubox/itembox/music0/music1
    private Image selectImage;
    /**
     * Default value until the talk box image loads; it is then set to that image's height.
     */
    private static int talkBoxHeight = 58;
    /**
     * Top of the talk box; most text rows are positioned relative to it.
     */
    private int bottomY;
    /**
     * Top of the 25-pixel name panel, which overlaps the talk box by one pixel.
     */
    private int textTop;
    private int arrowFrame;
    /**
     * Percentage drawn in state 0 while loadScript splits lines.
     */
    private int loadPercent;
    private Image objectImage;

    public ScriptExecutor(GameCanvas host, int width, int height) {
        int widest = 0;
        // Picks the label with the most characters (the first one on a tie) and measures only that
        // label. Every character in these labels is above U+0100 and so 16 pixels wide, so the
        // five-character label gives 80.
        maxLabelWidth = mainMenuItems[0].length();
        for (int i = 1; i < mainMenuItems.length; i++) {
            if (maxLabelWidth < mainMenuItems[i].length()) {
                widest = i;
                maxLabelWidth = mainMenuItems[i].length();
            }
        }
        maxLabelWidth = stringWidth(mainMenuItems[widest]);
        secretCode = "5418";
        codeIndex = 0;
        codeReady = true;
        keyQueue = new int[20];
        keyQueuePressed = new boolean[20];
        queueHead = 0;
        queueTail = 0;
        conditionTokens = new String[]{"condition", "!", "&&", "||", "(", ")", "#", "true", "false"};
        conditionStack = new Vector(30);
        arrowImages = new Image[2];
        talkBox = null;
        boxImages = new Image[4];
        selectImage = null;
        arrowFrame = 0;
        loadPercent = 0;
        this.host = host;
        // The layout uses a fixed 176 by 208 screen.
        screenWidth = 176;
        screenHeight = 208;
        for (int i = 0; i < 20; i++) {
            counters[i] = 0;
        }
        screenState = 2;
        try {
            talkBox = Util.loadImage("_talkbox.png", false);
            boxImages[0] = Util.loadImage("_menubox.png", false);
            boxImages[1] = Util.loadImage("_itembox.png", false);
            boxImages[2] = Util.loadImage("_music0.png", false);
            boxImages[3] = Util.loadImage("_music1.png", false);
            selectImage = Util.loadImage("_sel.png", false);
            objectImage = Util.loadImage("_object.png", false);
            arrowImages[0] = Util.loadImage("arrow0.png", false);
            arrowImages[1] = Util.loadImage("arrow1.png", false);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load error ").append(e).toString());
            return;
        }
        // Example: a 58-pixel talk box gives bottomY 150 and textTop 126.
        talkBoxHeight = talkBox.getHeight();
        bottomY = screenHeight - talkBoxHeight;
        textTop = bottomY - 25 + 1;
    }

    /**
     * Returns to the empty state before loading another script. Static backPictureMode and
     * backPicturePath are kept.
     */
    public final void reset() {
        scriptPath = null;
        lines.removeAllElements();
        // Blocks are emptied before being dropped, because parseScript allocates new ones for the
        // next script.
        if (blocks != null) {
            for (int i = 0; i < blocks.length; i++) {
                blocks[i].removeAllElements();
            }
            blocks = null;
        }
        callStack.removeAllElements();
        // Registers are zeroed, but counters and music state carry over into the next script.
        for (int i = 0; i < registers.length; i++) {
            registers[i] = 0;
        }
        currentPicture = null;
        backgroundIndex = -1;
        overlay[0] = -1;
        overlay[1] = -1;
        overlay[2] = -1;
        pictureSprites.removeAllElements();
        pictureList.removeAllElements();
        animationList.removeAllElements();
        numberList.removeAllElements();
        // clearPictures also drops currentPicture and empties the image cache.
        clearPictures();
        pictures = null;
        clearAnimations();
        animations = null;
        colors = null;
        choiceTypes = null;
        choiceCounts = null;
        choiceTexts = null;
        regions = null;
        variables = null;
        switches = null;
        strings = null;
        captions = null;
        if (choiceLists != null) {
            for (int i = 0; i < choiceLists.length; i++) {
                choiceLists[i].removeAllElements();
                choiceLists[i] = null;
            }
            choiceLists = null;
        }
        // Each cursor sprite is disposed before its slot is cleared.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].dispose();
                sprites[i] = null;
            }
            sprites = null;
        }
        if (numberImages != null) {
            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = null;
            }
            numberImages = null;
        }
        lineIndex = 0;
        currentLine = null;
        currentOp = -1;
        currentBlock = -1;
        needsRedraw = true;
        inputEnabled = true;
        yielded = false;
        // State 2 means idle: runScript does nothing until the state returns to 1.
        screenState = 2;
        cursorDirection = 0;
        shaking = false;
        ImageCache.clearCache();
        System.gc();
        // Key events still pending are discarded.
        queueTail = 0;
        queueHead = 0;
    }

    public final void loadScriptAsync(String path) {
        new ResourceLoader(this, path).start();
    }

    private void parseScript() {
        // The first line holds 14 counts in this order: colours, choice groups, regions, pictures,
        // animations, variables, switches, strings, captions, choice lists, blocks, MO cursor
        // sprites, number images and scenes. Each call takes the next count from parsePos.
        parsePos = 0;
        int colorCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int choiceCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int regionCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int pictureCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int animationCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int variableCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int switchCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int stringCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int captionCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int choiceListCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int blockCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int spriteCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int numberImageCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        int sceneCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
        // The count line is removed, so every later section is read from element 0.
        lines.removeElementAt(0);
        // Tables with a count of 0 stay null, so any script line that uses them fails. sprites,
        // numberImages and the scene arrays are allocated even when their count is 0.
        if (colorCount > 0) {
            colors = new int[colorCount];
        }
        if (choiceCount > 0) {
            choiceTypes = new int[choiceCount];
            choiceCounts = new int[choiceCount];
            choiceTexts = new String[choiceCount][];
        }
        if (regionCount > 0) {
            regions = new int[regionCount][4];
        }
        if (pictureCount > 0) {
            pictures = new ImageSprite[pictureCount];
        }
        for (int i = 0; i < pictureCount; i++) {
            pictures[i] = null;
        }
        if (animationCount > 0) {
            animations = new SpriteSlot[animationCount];
        }
        for (int i = 0; i < animationCount; i++) {
            animations[i] = null;
        }
        if (variableCount > 0) {
            variables = new int[variableCount];
        }
        if (switchCount > 0) {
            switches = new boolean[switchCount];
        }
        if (stringCount > 0) {
            strings = new String[stringCount];
        }
        if (captionCount > 0) {
            captions = new String[captionCount][3];
        }
        if (choiceListCount > 0) {
            choiceLists = new Vector[choiceListCount];
        }
        for (int i = 0; i < choiceListCount; i++) {
            choiceLists[i] = new Vector();
        }
        sprites = new Animation[spriteCount];
        numberImages = new Image[numberImageCount];
        sceneIds = new int[sceneCount];
        sceneTexts = new String[sceneCount][];
        if (blockCount > 0) {
            blocks = new Vector[blockCount];
        }
        for (int i = 0; i < blockCount; i++) {
            blocks[i] = new Vector();
        }
        // Running slot numbers for sections that fill one entry per line, so the nth such line
        // fills slot n.
        int captionIndex = 0;
        int stringIndex = 0;
        int blockIndex = 0;
        int sceneIndex = 0;
        int numberImageIndex = 0;
        int spriteSlot = 0;
        int choiceSlot = 0;
        while (lines.size() > 0) {
            String line;
            if ((line = (String) lines.elementAt(0)).charAt(0) != '#') {
                System.gc();
                return;
            }
            // The second character selects the section; lines with other letters are dropped
            // unread.
            switch (line.charAt(1)) {
                case 'B': {
                    // Every section resets parsePos and skips its tag word before reading fields.
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    for (int i = 0; i < switchCount; i++) {
                        // Only the first character of each flag is checked, so both '1' and '10'
                        // mean true.
                        if (nextToken((String) lines.elementAt(0)).charAt(0) == '1') {
                            switches[i] = true;
                        } else {
                            switches[i] = false;
                        }
                    }
                    break;
                }
                case 'C': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    for (int i = 0; i < colorCount; i++) {
                        // Example: '#C 255 128 0' stores (255 << 16) + (128 << 8) + 0 = 16744448.
                        int red = Integer.parseInt(nextToken((String) lines.elementAt(0))) << 16;
                        int color = red + (Integer.parseInt(nextToken((String) lines.elementAt(0))) << 8)
                                + Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        colors[i] = color;
                    }
                    break;
                }
                case 'D': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    // Four panel colours for Util.drawPanel, given in hexadecimal.
                    gradientColors[0] = Integer.parseInt(nextToken((String) lines.elementAt(0)), 16);
                    gradientColors[1] = Integer.parseInt(nextToken((String) lines.elementAt(0)), 16);
                    gradientColors[2] = Integer.parseInt(nextToken((String) lines.elementAt(0)), 16);
                    gradientColors[3] = Integer.parseInt(nextToken((String) lines.elementAt(0)), 16);
                    break;
                }
                case 'F': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    shadowColor = Integer.parseInt(nextToken((String) lines.elementAt(0)), 16);
                    break;
                }
                case 'G': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    // A #G line gives the scene id, a text count, then that many texts, each
                    // quoted or a strings index.
                    sceneIds[sceneIndex] = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                    int textCount = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                    sceneTexts[sceneIndex] = new String[textCount];
                    for (int i = 0; i < textCount; i++) {
                        sceneTexts[sceneIndex][i] = readString((String) lines.elementAt(0));
                    }
                    sceneIndex++;
                    break;
                }
                case 'I': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    for (int i = 0; i < variableCount; i++) {
                        variables[i] = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                    }
                    break;
                }
                case 'M': {
                    // '#M ' with a space defines a choice group; any other '#M' line loads a
                    // cursor sprite strip.
                    if (line.charAt(2) == ' ') {
                        parsePos = 0;
                        nextToken((String) lines.elementAt(0));
                        int type = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        choiceTypes[choiceSlot] = type;
                        int count = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        choiceCounts[choiceSlot] = count;
                        // Type 0 keeps one image path for the whole icon strip; other types keep
                        // one text per entry.
                        if (type == 0) {
                            choiceTexts[choiceSlot] = new String[1];
                            choiceTexts[choiceSlot][0] = readString((String) lines.elementAt(0));
                        } else {
                            choiceTexts[choiceSlot] = new String[count];
                            for (int i = 0; i < count; i++) {
                                choiceTexts[choiceSlot][i] = readString((String) lines.elementAt(0));
                            }
                        }
                        choiceSlot++;
                        break;
                    }
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    // This number is read and discarded.
                    Integer.parseInt(nextToken((String) lines.elementAt(0)));
                    String path = readString((String) lines.elementAt(0));
                    // The strip image is cut into the given number of frames by
                    // Animation.loadStrip.
                    sprites[spriteSlot] = new Animation(1);
                    int frames = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                    sprites[spriteSlot].loadStrip(Util.loadImage(path, false), frames);
                    spriteSlot++;
                    break;
                }
                case 'N': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    String path = readString((String) lines.elementAt(0));
                    numberImages[numberImageIndex] = Util.loadImage(path, false);
                    numberImageIndex++;
                    break;
                }
                case 'O': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    captions[captionIndex][0] = readString((String) lines.elementAt(0));
                    captions[captionIndex][1] = readString((String) lines.elementAt(0));
                    captions[captionIndex][2] = readString((String) lines.elementAt(0));
                    captionIndex++;
                    break;
                }
                case 'P': {
                    // a block runs from its "#PS" line up to the next line starting with '#'
                    blocks[blockIndex].addElement(line.substring(1));
                    lines.removeElementAt(0);
                    String next;
                    // Lines without '#' are copied unchanged. A '#' line must follow the block, or
                    // elementAt fails on the emptied vector.
                    for (next = (String) lines.elementAt(0); next.charAt(0) != '#'; next = (String) lines.elementAt(0)) {
                        blocks[blockIndex].addElement(next);
                        lines.removeElementAt(0);
                    }
                    // Only a closing '#PE' is stored and moves on to the next block slot. The
                    // removeElementAt after the switch then drops that closing line.
                    if (next.charAt(1) == 'P' && next.charAt(2) == 'E') {
                        blocks[blockIndex].addElement(next.substring(1));
                        blockIndex++;
                    }
                    break;
                }
                case 'R': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    // All regions share one #R line, four numbers each.
                    for (int i = 0; i < regionCount; i++) {
                        regions[i][0] = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        regions[i][1] = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        regions[i][2] = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        regions[i][3] = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                    }
                    break;
                }
                case 'S': {
                    parsePos = 0;
                    nextToken((String) lines.elementAt(0));
                    strings[stringIndex] = readString((String) lines.elementAt(0));
                    stringIndex++;
                    break;
                }
                case 'T':
                    parsePos = 0;
                    // '#TC' sets the text colour from three decimal parts, '#TS' sets the typing
                    // speed, and '#TL' is read and ignored.
                    if (line.charAt(2) == 'C') {
                        nextToken((String) lines.elementAt(0));
                        textColor = Integer.parseInt(nextToken((String) lines.elementAt(0))) << 16;
                        textColor += Integer.parseInt(nextToken((String) lines.elementAt(0))) << 8;
                        textColor += Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        currentTextColor = textColor;
                        break;
                    }
                    if (line.charAt(2) == 'S') {
                        nextToken((String) lines.elementAt(0));
                        textSpeed = Integer.parseInt(nextToken((String) lines.elementAt(0)));
                        break;
                    }
                    if (line.charAt(2) == 'L') {
                        nextToken((String) lines.elementAt(0));
                        Integer.parseInt(nextToken((String) lines.elementAt(0)));
                    }
                    break;
                default:
                    break;
            }
            // The handled line is removed in every case, so each header line is used once.
            lines.removeElementAt(0);
        }
    }

    /**
     * Reads one token from line at parsePos and leaves parsePos after it. Punctuation forms a
     * token of its own, with '&&', '||', '<=', '<>' and '>=' joined; other runs end at a space,
     * tab, punctuation mark or '\r'. Returns null at '\r', so every line must end with it, or the
     * index runs past the end and throws.
     */
    private String nextToken(String line) {
        StringBuffer buffer = new StringBuffer();
        while (line.charAt(parsePos) == ' ' || line.charAt(parsePos) == '\t') {
            parsePos++;
        }
        // Example: 'I3>=5' yields 'I3', then '>=', then '5'. A lone '&' or '|' is returned as a
        // single character.
        switch (line.charAt(parsePos)) {
            case '\r':
                return null;
            case '!':
                parsePos++;
                buffer.append('!');
                break;
            case '"':
                parsePos++;
                buffer.append('"');
                break;
            case '&':
                parsePos++;
                if (line.charAt(parsePos) == '&') {
                    parsePos++;
                    buffer.append("&&");
                    break;
                }
                buffer.append('&');
                break;
            case '(':
                parsePos++;
                buffer.append('(');
                break;
            case ')':
                parsePos++;
                buffer.append(')');
                break;
            case '<':
                parsePos++;
                if (line.charAt(parsePos) == '=') {
                    parsePos++;
                    buffer.append("<=");
                    break;
                }
                if (line.charAt(parsePos) == '>') {
                    parsePos++;
                    buffer.append("<>");
                    break;
                }
                buffer.append('<');
                break;
            case '=':
                parsePos++;
                buffer.append('=');
                break;
            case '>':
                parsePos++;
                if (line.charAt(parsePos) == '=') {
                    parsePos++;
                    buffer.append(">=");
                    break;
                }
                buffer.append('>');
                break;
            case '[':
                parsePos++;
                buffer.append('[');
                break;
            case ']':
                parsePos++;
                buffer.append(']');
                break;
            case '|':
                parsePos++;
                if (line.charAt(parsePos) == '|') {
                    parsePos++;
                    buffer.append("||");
                    break;
                }
                buffer.append('|');
                break;
            default:
                break;
        }
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        buffer.delete(0, buffer.length());
        // A word may hold '-', digits and letters, so '-12' and 'I3' are each a single token.
        while (line.charAt(parsePos) != ' ' && line.charAt(parsePos) != '\t' && line.charAt(parsePos) != '>'
                && line.charAt(parsePos) != '<' && line.charAt(parsePos) != '=' && line.charAt(parsePos) != '"'
                && line.charAt(parsePos) != '[' && line.charAt(parsePos) != ']' && line.charAt(parsePos) != '('
                && line.charAt(parsePos) != ')' && line.charAt(parsePos) != '!' && line.charAt(parsePos) != '&'
                && line.charAt(parsePos) != '|' && line.charAt(parsePos) != '\r') {
            buffer.append(line.charAt(parsePos));
            parsePos++;
        }
        return buffer.toString();
    }

    // a number token refers to a string variable; otherwise a quoted literal where '$' escapes the next char
    private String readString(String line) {
        // Example: the quoted text a$"b" returns a$"b with the '$' kept; the quote after '$' does
        // not end the text, and the next quote does.
        StringBuffer buffer = new StringBuffer();
        int length = line.length();
        boolean escaped = false;
        int start = parsePos;
        String token = nextToken(line);
        // A number is taken as a strings index. An index out of range gives null and puts parsePos
        // back.
        if (isNumber(token)) {
            int index;
            if ((index = Integer.parseInt(token)) >= 0 && index < strings.length) {
                return strings[index];
            }
            parsePos = start;
            return null;
        }
        // Not a number, so the position is rewound and a quoted literal is looked for.
        parsePos = start;
        while (line.charAt(parsePos) == ' ' || line.charAt(parsePos) == '\t') {
            parsePos++;
        }
        if (line.charAt(parsePos) == '"') {
            for (int i = parsePos + 1; i < length; i++) {
                if (escaped) {
                    buffer.append(line.charAt(i));
                    escaped = false;
                } else {
                    if (line.charAt(i) == '"') {
                        parsePos = i + 1;
                        return buffer.toString();
                    }
                    if (line.charAt(i) == '$') {
                        escaped = true;
                        buffer.append(line.charAt(i));
                    } else {
                        buffer.append(line.charAt(i));
                    }
                }
            }
            // A missing closing quote, or no opening quote at all, gives null and leaves parsePos
            // where it started, so callers can tell that the text is absent.
            parsePos = start;
            return null;
        }
        parsePos = start;
        return null;
    }

    /**
     * Accepts an optional leading '-' followed only by digits: '-12' and '7' pass, while '-', the
     * empty string and null fail.
     */
    private static boolean isNumber(String text) {
        if (text == null) {
            return false;
        }
        int length = text.length();
        int start = 0;
        if (length <= 0) {
            return false;
        }
        if (length > 1 && text.charAt(0) == '-') {
            start = 1;
        }
        for (; start < length; start++) {
            if (text.charAt(start) < '0' || text.charAt(start) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a number, or for a token of two or more characters starting with I, S, K or %; 'I'
     * on its own is false.
     */
    private boolean isOperand(String token) {
        if (isNumber(token)) {
            return true;
        }
        int length = token.length();
        if (length > 1) {
            char prefix;
            if ((prefix = token.charAt(0)) != 'I' && prefix != 'S' && prefix != 'K' && prefix != '%') {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Example: 'I3' reads variables[3], 'S0' reads registers[0], 'K14' reads keyCodes[14] = 1, and
     * '%2' reads counters[2]. Any other word gives 0, and an index out of range throws.
     */
    private int resolveValue(String token) {
        if (isNumber(token)) {
            return Integer.parseInt(token);
        }
        int length = token.length();
        if (length > 1) {
            char prefix;
            if ((prefix = token.charAt(0)) == 'I') {
                String index = token.substring(1);
                return variables[Integer.parseInt(index)];
            }
            if (prefix == 'S') {
                String index = token.substring(1);
                return registers[Integer.parseInt(index)];
            }
            if (prefix == 'K') {
                String index = token.substring(1);
                return keyCodes[Integer.parseInt(index)];
            }
            if (prefix == '%') {
                String index = token.substring(1);
                return counters[Integer.parseInt(index)];
            }
            return 0;
        }
        return 0;
    }

    /**
     * True for '1', '0' or a token of two or more characters starting with B.
     */
    private static boolean isBoolToken(String token) {
        if (token.compareTo("1") != 0 && token.compareTo("0") != 0) {
            if (token.length() > 1) {
                if (token.charAt(0) == 'B') {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Example: 'B4' reads switches[4]. Any other token except '1' is false.
     */
    private boolean resolveBool(String token) {
        if (token.compareTo("1") == 0) {
            return true;
        }
        if (token.compareTo("0") == 0) {
            return false;
        }
        if (token.length() > 1) {
            if (token.charAt(0) == 'B') {
                String index = token.substring(1);
                return switches[Integer.parseInt(index)];
            }
            return false;
        }
        return false;
    }

    // number of visible characters, skipping '$' control codes
    private static int textLength(String text) {
        // Example: "$c[2]Hi$$" counts 3, because the colour code counts nothing, H and i count one
        // each, and $$ counts one.
        if (text == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '$') {
                i++;
                // The character after '$' is always consumed, so a '$' at the very end of a text
                // throws.
                switch (text.charAt(i)) {
                    case '"':
                    case '$':
                        count++;
                        break;
                    case 'c':
                    case 'p':
                        i += 2;
                        for (char digit = text.charAt(i); digit >= '0' && digit <= '9'; digit = text.charAt(i)) {
                            i++;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * loadingPicture keeps paint from drawing while the slot is replaced. The old entry is dropped
     * before the new one is built, so the two images are not both referenced by the slot array.
     */
    private void loadPicture(int index, String path, int srcX, int srcY, int srcWidth, int srcHeight, int flags, int colorKey) {
        loadingPicture = true;
        if (pictures[index] != null) {
            pictures[index] = null;
        }
        System.gc();
        pictures[index] = new ImageSprite(this, path, srcX, srcY, srcWidth, srcHeight, flags, colorKey);
        loadingPicture = false;
    }

    /**
     * Also used by R1, R and the loaders; the background is dropped together with the slots.
     */
    private void clearPictures() {
        currentPicture = null;
        backgroundIndex = -1;
        if (pictures != null) {
            for (int i = 0; i < pictures.length; i++) {
                if (pictures[i] != null) {
                    pictures[i].image = null;
                    pictures[i] = null;
                }
            }
            ImageCache.clearCache();
            System.gc();
        }
    }

    /**
     * Disposes each loaded sprite before clearing its slot; the shown-animation list is left to
     * the caller.
     */
    private void clearAnimations() {
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                if (animations[i] != null) {
                    animations[i].sprite.dispose();
                    animations[i] = null;
                }
            }
            System.gc();
        }
    }

    /**
     * Runs one script step, then applies every queued key event in order. Presses drive the
     * handler for screenState and, in state 1, for currentOp; releases only stop cursor movement
     * in MO. An exception in one event is printed and the loop goes on to the next event.
     */
    public final void processKeyQueue() {
        if (reentrant) {
            return;
        }
        // The step runs before the keys, so a key pressed now acts on the line as this step left
        // it.
        runScript();
        while (queueHead != queueTail) {
            // Breaking out of this block skips the rest of the event but still advances queueHead.
            handled:
            {
                if (keyQueuePressed[queueHead]) {
                    int keyCode = keyQueue[queueHead];
                    try {
                        // typing the secret code enables skipping the text animation
                        if (codeIndex < secretCode.length()) {
                            // A wrong digit restarts matching from the first digit.
                            if (keyCode == secretCode.charAt(codeIndex)) {
                                codeIndex++;
                                if (codeIndex == secretCode.length()) {
                                    codeIndex = 0;
                                    codeReady = true;
                                }
                            } else {
                                codeIndex = 0;
                            }
                        }
                        int action = host.getGameAction(keyCode);
                        // In the ASM dialog, -6 answers 1 and -7 answers 0 in registers[2],
                        // returning to state 1, where the needsRedraw set by ASM lets the next
                        // line run. Other actions go to the dialog.
                        if (screenState == 9) {
                            if (action == -6) {
                                registers[2] = 1;
                                screenState = 1;
                            } else if (action == -7) {
                                registers[2] = 0;
                                screenState = 1;
                            } else {
                                dialog.handleKey(action);
                            }
                        } else if (screenState == 1) {
                            // The browser and the menu open only while input is enabled and the
                            // running line is waiting for the player.
                            if (inputEnabled && yielded) {
                                if (choiceLists != null && choiceLists.length > 0 && keyCode == Canvas.KEY_NUM0 && screenState != 3) {
                                    screenState = 3;
                                    resetScroll();
                                    saveScroll();
                                    choiceTab = 0;
                                    choiceIndex = 0;
                                    if (choiceLists != null && choiceLists[choiceTab].size() > 0) {
                                        loadCaption(((Integer) choiceLists[choiceTab].elementAt(choiceIndex)).intValue());
                                    }
                                    break handled;
                                }
                                if (action == -6) {
                                    screenState = 4;
                                    menuIndex = 0;
                                    menuCount = 0;
                                    menuScroll = 0;
                                    break handled;
                                }
                            }
                            // No key reaches the current line before its setup pass has run.
                            if (stepCount >= 1) {
                                switch (currentOp) {
                                    case TOKEN_T:
                                        if (action != Canvas.FIRE && action != -7) {
                                            break;
                                        }
                                        // On an overflowed page, the shown part is dropped and
                                        // typing restarts on the rest, in the colour the page
                                        // ended with.
                                        if (textOverflow) {
                                            totalChars = 0;
                                            bodyText = bodyText.substring(savedVisible);
                                            currentTextColor = defaultTextColor;
                                            textOverflow = false;
                                            yielded = false;
                                            break;
                                        }
                                        // With all text shown, FIRE or -7 moves to the next line.
                                        if (textDone) {
                                            needsRedraw = true;
                                            break;
                                        }
                                        // While still typing, the key shows the whole text at
                                        // once.
                                        if (codeReady) {
                                            totalChars = textLength(bodyText);
                                        }
                                        break;
                                    case TOKEN_M:
                                        // choiceVisible is set by the first drawChoice, so keys
                                        // before the first paint do nothing.
                                        if (choiceVisible > 0) {
                                            int count = choiceCounts[choiceGroup];
                                            switch (action) {
                                                // Example: 5 entries, 4 visible, at entry 0. LEFT
                                                // wraps to entry 4 and scrolls to 1, so entry 4
                                                // becomes the last visible cell.
                                                case Canvas.LEFT:
                                                    if (registers[0] > 0) {
                                                        registers[0]--;
                                                        if (choiceScroll > 0 && registers[0] < choiceScroll) {
                                                            choiceScroll--;
                                                        }
                                                        break;
                                                    }
                                                    registers[0] = count - 1;
                                                    choiceScroll = count - choiceVisible;
                                                    if (choiceScroll < 0) {
                                                        choiceScroll = 0;
                                                    }
                                                    break;
                                                case Canvas.RIGHT:
                                                    if (registers[0] < count - 1) {
                                                        registers[0]++;
                                                        if (choiceScroll + choiceVisible < count
                                                                && registers[0] > choiceScroll + choiceVisible - 1) {
                                                            choiceScroll++;
                                                        }
                                                        break;
                                                    }
                                                    registers[0] = 0;
                                                    choiceScroll = 0;
                                                    break;
                                                // FIRE keeps registers[0] as the answer, hides the
                                                // bar and moves on.
                                                case Canvas.FIRE:
                                                    choiceHidden = true;
                                                    choiceImage = null;
                                                    System.gc();
                                                    needsRedraw = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case TOKEN_O:
                                        // Any key, once the panel has been drawn, closes it and
                                        // moves on; DOWN also moves the text window.
                                        if (viewReady) {
                                            captionTop = null;
                                            captionBottom = null;
                                            captionImage = null;
                                            needsRedraw = true;
                                            switch (action) {
                                                case Canvas.DOWN:
                                                    // DOWN jumps to where the last drawn page ended;
                                                    // from the last page it wraps back to the start.
                                                    scrollOffset = scrollBase;
                                                    if (scrollLimit - scrollOffset <= 0) {
                                                        resetScroll();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case TOKEN_S: {
                                        // All other keys are ignored.
                                        if (action != Canvas.LEFT && action != Canvas.RIGHT && action != Canvas.FIRE
                                                && action != Canvas.UP && action != Canvas.DOWN && action != -6 && action != -7
                                                && keyCode != Canvas.KEY_NUM0) {
                                            break;
                                        }
                                        Vector list;
                                        int size = (list = choiceLists[choiceTab]).size();
                                        boolean changed = false;
                                        // Key 0 with several lists switches to the next list and
                                        // selects its first entry.
                                        if (keyCode == Canvas.KEY_NUM0 && choiceLists.length > 1) {
                                            choiceTab = (choiceTab + 1) % choiceLists.length;
                                            list = choiceLists[choiceTab];
                                            registers[1] = 0;
                                            changed = true;
                                            resetScroll();
                                        } else {
                                            switch (action) {
                                                // -7 answers -1.
                                                case -7:
                                                    registers[1] = -1;
                                                    restoreScroll();
                                                    resetScroll();
                                                    needsRedraw = true;
                                                    break;
                                                case -6:
                                                case Canvas.FIRE:
                                                    // The answer is the caption index held by the entry,
                                                    // not the entry's position in the list.
                                                    registers[1] = choiceSelection;
                                                    restoreScroll();
                                                    resetScroll();
                                                    needsRedraw = true;
                                                    break;
                                                case Canvas.LEFT: {
                                                    int previous = registers[1];
                                                    // Example: 3 entries at position 0; LEFT gives (0 +
                                                    // 3 - 1) % 3 = 2.
                                                    registers[1] = (registers[1] + size - 1) % size;
                                                    if (previous != registers[1]) {
                                                        changed = true;
                                                        resetScroll();
                                                    }
                                                    break;
                                                }
                                                case Canvas.RIGHT: {
                                                    int previous = registers[1];
                                                    registers[1] = (registers[1] + 1) % size;
                                                    if (previous != registers[1]) {
                                                        changed = true;
                                                        resetScroll();
                                                    }
                                                    break;
                                                }
                                                case Canvas.DOWN:
                                                    scrollOffset = scrollBase;
                                                    if (scrollLimit - scrollOffset <= 0) {
                                                        resetScroll();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // A new position loads the caption it holds; negative
                                        // entries have no caption.
                                        if (changed) {
                                            choiceSelection = ((Integer) list.elementAt(registers[1])).intValue();
                                            if (choiceSelection >= 0) {
                                                loadCaption(choiceSelection);
                                            }
                                        }
                                        break;
                                    }
                                    case TOKEN_L:
                                        // optionVisible is set by the first drawOptionMenu, so
                                        // keys wait for it.
                                        if (optionTexts != null && optionVisible > 0) {
                                            int count = optionTexts.length;
                                            switch (action) {
                                                case -7:
                                                    registers[2] = -1;
                                                    needsRedraw = true;
                                                    break;
                                                case Canvas.UP:
                                                    if (registers[2] > 0) {
                                                        registers[2]--;
                                                        if (registers[2] < optionScroll) {
                                                            optionScroll = registers[2];
                                                        }
                                                        break;
                                                    }
                                                    // UP from the first option wraps to the last and
                                                    // scrolls so that it becomes the bottom row.
                                                    registers[2] = count - 1;
                                                    optionScroll = count - optionVisible;
                                                    break;
                                                case Canvas.DOWN:
                                                    if (registers[2] < count - 1) {
                                                        registers[2]++;
                                                        if (registers[2] >= optionScroll + optionVisible) {
                                                            optionScroll = registers[2] - optionVisible + 1;
                                                        }
                                                        break;
                                                    }
                                                    optionScroll = 0;
                                                    registers[2] = 0;
                                                    break;
                                                case Canvas.FIRE: {
                                                    int selected = registers[2];
                                                    // The answer is the option's index in the full list,
                                                    // with hidden options counted.
                                                    registers[2] = optionIndices[selected];
                                                    needsRedraw = true;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case TOKEN_AS: {
                                        int count = listItems.length;
                                        switch (action) {
                                            case -7:
                                                // -7 answers -1 only when the AS line had 'C'.
                                                if (listCancelable) {
                                                    registers[3] = -1;
                                                    needsRedraw = true;
                                                }
                                                break;
                                            case Canvas.UP:
                                                if (registers[3] > 0) {
                                                    registers[3]--;
                                                }
                                                // listWindowEnd stays -1 until drawItemList measures
                                                // how many rows fit. After that the window slides by
                                                // one row when the selection leaves it.
                                                if (listWindowEnd > 0 && registers[3] < listScroll && listScroll > 0) {
                                                    listScroll--;
                                                    listWindowEnd--;
                                                }
                                                break;
                                            case Canvas.DOWN:
                                                if (registers[3] < count - 1) {
                                                    registers[3]++;
                                                }
                                                if (listWindowEnd > 0 && registers[3] > listWindowEnd && listWindowEnd < count - 1) {
                                                    listScroll++;
                                                    listWindowEnd++;
                                                }
                                                break;
                                            // FIRE keeps registers[3] as the answer.
                                            case Canvas.FIRE:
                                                needsRedraw = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    case TOKEN_MO:
                                        // Only the first held key counts; any other key waits
                                        // until it is released.
                                        if (cursorDirection == 0) {
                                            cursorDirection = action;
                                            switch (action) {
                                                case -7:
                                                    registers[4] = -1;
                                                    savedCursorX = 0;
                                                    savedCursorY = 0;
                                                    needsRedraw = true;
                                                    break;
                                                case Canvas.FIRE:
                                                    // registers[4] becomes the position in hitRegions of
                                                    // the first region under the cursor tip, or
                                                    // hitRegions.length if there is none. The cursor
                                                    // spot is kept for the next MO.
                                                    registers[4] = hitRegions.length;
                                                    for (int i = 0; i < hitRegions.length; i++) {
                                                        if (Util.contains(cursorX + 2, cursorY + 2, regions[hitRegions[i]])) {
                                                            registers[4] = i;
                                                            break;
                                                        }
                                                    }
                                                    savedCursorX = cursorX;
                                                    savedCursorY = cursorY;
                                                    needsRedraw = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case TOKEN_K:
                                        // K accepts any key and stores both its code and its game
                                        // action.
                                        registers[5] = keyCode;
                                        registers[6] = action;
                                        needsRedraw = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (screenState == 4) {
                            // With NS set, entry 2 is hidden, so positions from 2 upward map to
                            // the entry one further on. Example: position 2 then runs entry 3.
                            int itemCount = mainMenuItems.length;
                            if (hideLastOption) {
                                itemCount--;
                            }
                            switch (action) {
                                case -7:
                                    screenState = 1;
                                    break;
                                case -6:
                                case Canvas.FIRE: {
                                    int item = menuIndex;
                                    if (hideLastOption && item >= 2) {
                                        item++;
                                    }
                                    switch (item) {
                                        case 0:
                                            screenState = 1;
                                            break;
                                        case 1:
                                            host.overlay = null;
                                            // Opens an Overlay on the host while the menu state
                                            // stays 4.
                                            host.overlay = new Overlay(host, true);
                                            break;
                                        case 2:
                                            // Saves, then resumes the script.
                                            saveGame();
                                            screenState = 1;
                                            break;
                                        case 3:
                                            loadGameAsync();
                                            break;
                                        case 4:
                                            // Reloads the settings images that applySound
                                            // releases, and records the level to restore on
                                            // cancel.
                                            Util.initSound(host);
                                            boxImages[2] = Util.loadImage("_music0.png", false);
                                            boxImages[3] = Util.loadImage("_music1.png", false);
                                            volumeLevel = Util.soundLevel;
                                            screenState = 7;
                                            break;
                                        case 5:
                                            // Drops the script and returns to the title screen.
                                            reset();
                                            host.showPanel(host.titleScreen);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case Canvas.UP:
                                    if (menuIndex > 0) {
                                        menuIndex--;
                                        if (menuIndex < menuScroll) {
                                            menuScroll--;
                                        }
                                        break;
                                    }
                                    // UP from the top wraps to the bottom item with the window at
                                    // the end. Example: 6 items and 5 rows give index 5 and scroll
                                    // 1.
                                    menuIndex = itemCount - 1;
                                    menuScroll = itemCount - menuCount;
                                    break;
                                case Canvas.DOWN:
                                    if (menuIndex < itemCount - 1) {
                                        menuIndex++;
                                        if (menuIndex >= menuScroll + menuCount) {
                                            menuScroll++;
                                        }
                                        break;
                                    }
                                    menuIndex = 0;
                                    menuScroll = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else if (screenState == 3) {
                            // In the browser, key 0 changes list, -7 closes it, LEFT and RIGHT
                            // step through the list, and DOWN pages the caption text.
                            if (keyCode == Canvas.KEY_NUM0 || keyCode == -7 || action == Canvas.LEFT || action == Canvas.RIGHT
                                    || action == Canvas.UP || action == Canvas.DOWN) {
                                int tabCount = choiceLists.length;
                                int size = choiceLists[choiceTab].size();
                                boolean changed = false;
                                if (keyCode == Canvas.KEY_NUM0 && tabCount > 1) {
                                    choiceTab = (choiceTab + 1) % tabCount;
                                    choiceIndex = 0;
                                    if (choiceLists != null && choiceLists[choiceTab].size() > 0) {
                                        loadCaption(((Integer) choiceLists[choiceTab].elementAt(choiceIndex)).intValue());
                                    }
                                } else if (keyCode == -7) {
                                    // Closing restores the dialog typing counters saved when the
                                    // browser opened.
                                    restoreScroll();
                                    resetScroll();
                                    screenState = 1;
                                } else if (size > 0) {
                                    switch (action) {
                                        case Canvas.LEFT: {
                                            int previous = choiceIndex;
                                            choiceIndex = (choiceIndex + size - 1) % size;
                                            if (choiceIndex != previous) {
                                                changed = true;
                                                resetScroll();
                                            }
                                            break;
                                        }
                                        case Canvas.RIGHT: {
                                            int previous = choiceIndex;
                                            choiceIndex = (choiceIndex + 1) % size;
                                            if (choiceIndex != previous) {
                                                changed = true;
                                                resetScroll();
                                            }
                                            break;
                                        }
                                        case Canvas.DOWN:
                                            scrollOffset = scrollBase;
                                            if (scrollLimit - scrollOffset <= 0) {
                                                resetScroll();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (choiceLists != null && choiceLists[choiceTab].size() > 0 && changed) {
                                        loadCaption(((Integer) choiceLists[choiceTab].elementAt(choiceIndex)).intValue());
                                    }
                                }
                            }
                        } else if (screenState == 7) {
                            // Sound settings: LEFT and RIGHT change Util.soundLevel between 0 and
                            // 9 and take effect at once, setting the volume to level * 10 and
                            // muting at 0.
                            switch (action) {
                                case -7:
                                    applySound(false);
                                    break;
                                case -6:
                                case Canvas.FIRE:
                                    applySound(true);
                                    break;
                                case Canvas.LEFT:
                                    if (Util.soundLevel > 0) {
                                        Util.soundLevel--;
                                        host.engine.setVolume(Util.soundLevel * 10);
                                        if (Util.soundLevel == 0) {
                                            host.engine.setMuted(true);
                                        }
                                    }
                                    break;
                                case Canvas.RIGHT:
                                    if (Util.soundLevel < 9) {
                                        if (Util.soundLevel == 0) {
                                            host.engine.setMuted(false);
                                            host.engine.resume();
                                        }
                                        Util.soundLevel++;
                                        host.engine.setVolume(Util.soundLevel * 10);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("keyPressed ").append(e).toString());
                    }
                } else {
                    try {
                        // A release matters only for MO, where it stops the cursor.
                        if (screenState == 1 && currentOp == TOKEN_MO) {
                            cursorDirection = 0;
                        }
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("keyRelease ").append(e).toString());
                    }
                }
            }
            // The read slot advances for every event, whether or not it was handled.
            queueHead = (queueHead + 1) % 20;
        }
    }

    private void runScript() {
        // Runs one step of the running line, or several while stepReady is false. When needsRedraw
        // is set it first fetches the next line; each opcode case then either finishes at once by
        // setting needsRedraw, or keeps its state across passes through stepCount, with pass 0
        // doing setup.
        if (screenState == 1) {
            do {
                if (needsRedraw) {
                    try {
                        // currentBlock -1 reads the main list; any other value reads that block.
                        if (currentBlock == -1) {
                            currentLine = (String) lines.elementAt(lineIndex);
                            lineIndex++;
                        } else {
                            currentLine = (String) blocks[currentBlock].elementAt(lineIndex);
                            lineIndex++;
                        }
                    } catch (RuntimeException e) {
                        // past the end of the script: keep the previous line
                    }
                    if (currentLine != null) {
                        // The fetch leaves parsePos just after the command word.
                        parsePos = 0;
                        String command = nextToken(currentLine);
                        // All 65 names are searched, and the first exact match wins.
                        for (byte op = 0; op < 65; op++) {
                            if (command.compareTo(tokenNames[op]) == 0) {
                                currentOp = op;
                                break;
                            }
                        }
                    }
                    // A new line starts with stepCount 0 and not yet waiting.
                    needsRedraw = false;
                    yielded = false;
                    stepCount = 0;
                }
                switch (currentOp) {
                    case TOKEN_START:
                        // START and PS do nothing except move on.
                        needsRedraw = true;
                        break;
                    case TOKEN_END:
                        // END leaves state 1 for state 5, so no further lines run.
                        screenState = 5;
                        break;
                    case TOKEN_PS:
                        needsRedraw = true;
                        break;
                    case TOKEN_PE: {
                        // PE returns from a block to the saved list and line; it expects a frame
                        // pushed by CA.
                        int size = callStack.size();
                        int[] frame = (int[]) callStack.elementAt(size - 1);
                        callStack.removeElementAt(size - 1);
                        currentBlock = frame[0];
                        lineIndex = frame[1];
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_CS: {
                        // CS n sets a solid background colour colors[n], drops any background
                        // picture and ends auto-advancing text.
                        parsePos = 0;
                        nextToken(currentLine);
                        int colorIndex = Integer.parseInt(nextToken(currentLine));
                        backColor = colors[colorIndex];
                        currentPicture = null;
                        backgroundIndex = -1;
                        autoAdvance = false;
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_LP: {
                        // LP slot path, then optional fields until the end of the line: four
                        // values for a source rectangle, G for GameCanvas.GRAY_TINT as the colour
                        // key, or D followed by a colour key value. The flags argument is always 0
                        // here.
                        loadingPicture = true;
                        parsePos = 0;
                        nextToken(currentLine);
                        int index = Integer.parseInt(nextToken(currentLine));
                        String path = readString(currentLine);
                        int colorKey = 0;
                        int srcHeight = 0;
                        int srcWidth = 0;
                        int srcY = 0;
                        int srcX = 0;
                        String token;
                        while ((token = nextToken(currentLine)) != null) {
                            if (token.compareTo("G") == 0) {
                                colorKey = GameCanvas.GRAY_TINT;
                                continue;
                            }
                            if (token.compareTo("D") == 0) {
                                colorKey = resolveValue(nextToken(currentLine));
                                continue;
                            }
                            // Any other token starts the four rectangle values. Example: LP 2
                            // "a.png" 0 0 176 150 loads the rectangle at 0,0 sized 176 by 150 into
                            // slot 2.
                            srcX = resolveValue(token);
                            srcY = resolveValue(nextToken(currentLine));
                            srcWidth = resolveValue(nextToken(currentLine));
                            srcHeight = resolveValue(nextToken(currentLine));
                        }
                        loadPicture(index, path, srcX, srcY, srcWidth, srcHeight, 0, colorKey);
                        needsRedraw = true;
                        loadingPicture = false;
                        break;
                    }
                    case TOKEN_B: {
                        // B n makes picture slot n the background. An unloaded slot prints a
                        // message and keeps the old background.
                        autoAdvance = false;
                        parsePos = 0;
                        nextToken(currentLine);
                        int index = Integer.parseInt(nextToken(currentLine));
                        if (pictures[index] == null || pictures[index].image == null) {
                            System.out.println("script setBackGround error.");
                            System.out.println("unLoaded picture variable found.");
                        } else {
                            currentPicture = pictures[index];
                            backgroundIndex = index;
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_P: {
                        // P [M] [x y] n. Without x and y, both become -1, which drawing reads as
                        // centred and resting on the talk box. With M the picture is appended to
                        // pictureSprites; without it, n replaces the single overlay. Example: P M
                        // 10 20 3 adds slot 3 at 10,20.
                        parsePos = 0;
                        nextToken(currentLine);
                        String first = nextToken(currentLine);
                        boolean multiple = false;
                        if (first.compareTo("M") == 0) {
                            multiple = true;
                            first = nextToken(currentLine);
                        }
                        String second = nextToken(currentLine);
                        int x;
                        int y;
                        int index;
                        if (second != null) {
                            x = resolveValue(first);
                            y = resolveValue(second);
                            index = Integer.parseInt(nextToken(currentLine));
                        } else {
                            x = -1;
                            y = -1;
                            index = Integer.parseInt(first);
                        }
                        // Unloaded slots are skipped, but the line still moves on.
                        if (pictures[index] != null) {
                            if (multiple) {
                                pictureSprites.addElement(new Integer(index));
                                pictureSprites.addElement(new Integer(x));
                                pictureSprites.addElement(new Integer(y));
                            } else {
                                overlay[0] = index;
                                overlay[1] = x;
                                overlay[2] = y;
                            }
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_HP:
                        hidePicture();
                        break;
                    case TOKEN_RP:
                        unloadPicture();
                        break;
                    case TOKEN_LA: {
                        // LA slot path rows columns delay loads an animation; any old one in the
                        // slot is disposed first.
                        loadingPicture = true;
                        parsePos = 0;
                        nextToken(currentLine);
                        int index = Integer.parseInt(nextToken(currentLine));
                        String path = readString(currentLine);
                        // The three byte values are kept in SpriteSlot and written with
                        // writeByte when saving, so they must fit in -128..127.
                        byte rows = Byte.parseByte(nextToken(currentLine));
                        byte columns = Byte.parseByte(nextToken(currentLine));
                        byte frameDelay = Byte.parseByte(nextToken(currentLine));
                        if (animations[index] != null) {
                            animations[index].sprite.dispose();
                            animations[index] = null;
                            System.gc();
                        }
                        animations[index] = new SpriteSlot(this, path, rows, columns, frameDelay);
                        needsRedraw = true;
                        loadingPicture = false;
                        break;
                    }
                    case TOKEN_A: {
                        // A x y slot repeat [word delay]. All values go through resolveValue, so
                        // variables may supply the position.
                        parsePos = 0;
                        nextToken(currentLine);
                        int x = resolveValue(nextToken(currentLine));
                        int y = resolveValue(nextToken(currentLine));
                        int index = resolveValue(nextToken(currentLine));
                        int repeat = resolveValue(nextToken(currentLine));
                        if (animations[index] == null) {
                            System.out.println("script _showAni error.");
                            System.out.println("unLoaded animate variable found.");
                        } else {
                            // Each shown animation appends 7 ints: index, x, y, repeat, repeats
                            // left, delay, delay left. An unloaded index appends none.
                            animations[index].sprite.reset();
                            animationList.addElement(new Integer(index));
                            animationList.addElement(new Integer(x));
                            animationList.addElement(new Integer(y));
                            animationList.addElement(new Integer(repeat));
                            animationList.addElement(new Integer(repeat));
                            // This test consumes one token whatever it holds; the delay is the
                            // token after it.
                            if (nextToken(currentLine) == null) {
                                animationList.addElement(new Integer(-1));
                                animationList.addElement(new Integer(-1));
                            } else {
                                int delay = Integer.parseInt(nextToken(currentLine));
                                animationList.addElement(new Integer(delay));
                                animationList.addElement(new Integer(delay));
                            }
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_HA:
                        hideAnimation();
                        break;
                    case TOKEN_RA:
                        unloadAnimation();
                        break;
                    case TOKEN_R1:
                        // R1 clears the background, the overlay, both picture lists and every
                        // picture slot.
                        currentPicture = null;
                        backgroundIndex = -1;
                        overlay[0] = -1;
                        if (pictureSprites != null) {
                            pictureSprites.removeAllElements();
                        }
                        if (pictureList != null) {
                            pictureList.removeAllElements();
                        }
                        clearPictures();
                        needsRedraw = true;
                        break;
                    case TOKEN_R2:
                        // R2 clears the shown animations and every animation slot.
                        if (animationList != null) {
                            animationList.removeAllElements();
                        }
                        clearAnimations();
                        needsRedraw = true;
                        break;
                    case TOKEN_R:
                        // R clears the pictures and animations together but keeps the back-picture
                        // and sprite-picture lists. Their entries then point at empty slots, which
                        // drawing skips.
                        currentPicture = null;
                        backgroundIndex = -1;
                        overlay[0] = -1;
                        clearPictures();
                        if (animationList != null) {
                            animationList.removeAllElements();
                        }
                        clearAnimations();
                        needsRedraw = true;
                        break;
                    case TOKEN_T: {
                        // T name body [G]. Pass 0 resets the typing state and reads both texts,
                        // either of which may be a strings index.
                        if (stepCount == 0) {
                            stepReady = true;
                            parsePos = 0;
                            nextToken(currentLine);
                            totalChars = 0;
                            textOverflow = false;
                            textDone = false;
                            savedVisible = 0;
                            currentTextColor = textColor;
                            nameText = readString(currentLine);
                            bodyText = readString(currentLine);
                            // An empty body has nothing to show, so the line moves on.
                            if (bodyText.length() == 0) {
                                needsRedraw = true;
                                break;
                            }
                            String mode;
                            if ((mode = nextToken(currentLine)) == null) {
                                autoAdvance = false;
                                break;
                            }
                            // G makes the text move on by itself once fully typed; any other word
                            // leaves autoAdvance as it was.
                            if (mode.compareTo("G") == 0) {
                                autoAdvance = true;
                            }
                            break;
                        }
                        // On later passes, as long as drawDialog has not flagged an overflow, one
                        // more character is revealed every textSpeed passes. Example: textSpeed 2
                        // reveals on passes 2, 4, 6 and so on.
                        if (!textOverflow) {
                            int length = textLength(bodyText);
                            if (totalChars < length) {
                                if (stepCount % textSpeed == 0) {
                                    totalChars++;
                                }
                                break;
                            }
                            // Typing is complete; auto text moves on at once and stays drawn under
                            // the next line.
                            textDone = true;
                            if (autoAdvance) {
                                needsRedraw = true;
                                break;
                            }
                        }
                        // Waiting on a full page, an overflowed page or finished text.
                        yielded = true;
                        break;
                    }
                    case TOKEN_M:
                        // M group. Pass 0 loads the icon strip for type 0 and resets the selection
                        // to 0; after that the line only waits for keys.
                        if (stepCount == 0) {
                            stepReady = true;
                            choiceHidden = false;
                            parsePos = 0;
                            nextToken(currentLine);
                            choiceGroup = Integer.parseInt(nextToken(currentLine));
                            int type = choiceTypes[choiceGroup];
                            if (type == 0) {
                                choiceImage = Util.loadImage(choiceTexts[choiceGroup][0], false);
                            }
                            choiceScroll = 0;
                            choiceVisible = 0;
                            registers[0] = 0;
                            yielded = true;
                        }
                        break;
                    case TOKEN_O:
                        // O caption shows one caption until a key is pressed.
                        if (stepCount == 0) {
                            stepReady = true;
                            parsePos = 0;
                            resetScroll();
                            saveScroll();
                            nextToken(currentLine);
                            loadCaption(Integer.parseInt(nextToken(currentLine)));
                            yielded = true;
                        }
                        break;
                    case TOKEN_S:
                        // S list starts its selection at the first entry of list choiceTab.
                        if (stepCount == 0) {
                            stepReady = true;
                            parsePos = 0;
                            saveScroll();
                            nextToken(currentLine);
                            choiceTab = Integer.parseInt(nextToken(currentLine));
                            choiceSelection = ((Integer) choiceLists[choiceTab].elementAt(0)).intValue();
                            registers[1] = 0;
                            if (choiceSelection >= 0 && choiceSelection < captions.length) {
                                loadCaption(choiceSelection);
                            }
                        }
                        break;
                    case TOKEN_L:
                        setOptions();
                        break;
                    case TOKEN_AS:
                        setInputList();
                        break;
                    case TOKEN_MO:
                        moveCursor();
                        break;
                    case TOKEN_ADD: {
                        // ADD target value: a target starting with % names a counter and any other
                        // prefix a variable. The value may be a number or any resolveValue token.
                        parsePos = 0;
                        nextToken(currentLine);
                        String target;
                        if ((target = nextToken(currentLine)).charAt(0) == '%') {
                            int index = Integer.parseInt(target.substring(1));
                            int value = resolveValue(nextToken(currentLine));
                            counters[index] += value;
                        } else {
                            int index = Integer.parseInt(target.substring(1));
                            int value = resolveValue(nextToken(currentLine));
                            variables[index] += value;
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_MIN: {
                        // MIN uses the same targets and values as ADD, subtracting.
                        parsePos = 0;
                        nextToken(currentLine);
                        String target;
                        if ((target = nextToken(currentLine)).charAt(0) == '%') {
                            int index = Integer.parseInt(target.substring(1));
                            int value = resolveValue(nextToken(currentLine));
                            counters[index] -= value;
                        } else {
                            int index = Integer.parseInt(target.substring(1));
                            int value = resolveValue(nextToken(currentLine));
                            variables[index] -= value;
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_ASS: {
                        parsePos = 0;
                        nextToken(currentLine);
                        String target;
                        if ((target = nextToken(currentLine)).charAt(0) == 'I') {
                            int index = Integer.parseInt(target.substring(1));
                            int value = resolveValue(nextToken(currentLine));
                            variables[index] = value;
                        } else if (target.charAt(0) == 'B') {
                            int index = Integer.parseInt(target.substring(1));
                            boolean value = resolveBool(nextToken(currentLine));
                            switches[index] = value;
                        } else if (target.charAt(0) == 'S') {
                            int index = Integer.parseInt(target.substring(1));
                            String value = readString(currentLine);
                            strings[index] = value;
                        } else {
                            int index = Integer.parseInt(target.substring(1));
                            int value = resolveValue(nextToken(currentLine));
                            counters[index] = value;
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_INV: {
                        // INV n flips switches[n]; n is a plain number, not a B token.
                        parsePos = 0;
                        nextToken(currentLine);
                        String token = nextToken(currentLine);
                        int index = Integer.parseInt(token);
                        switches[index] = !switches[index];
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_G:
                        // G n continues at index n of the current list, counting from 0; inside a
                        // block, index 0 is the PS line.
                        parsePos = 0;
                        nextToken(currentLine);
                        lineIndex = Integer.parseInt(nextToken(currentLine));
                        needsRedraw = true;
                        break;
                    case TOKEN_IF:
                        runConditional();
                        break;
                    case TOKEN_FI:
                        // FI only marks an IF target; the next line runs in this same pass.
                        needsRedraw = true;
                        reentrant = true;
                        runScript();
                        reentrant = false;
                        break;
                    case TOKEN_W:
                        // W n: pass 0 reads n, and the line moves on once stepCount reaches n, so
                        // W 30 holds for about 30 passes. An n of 0 or less moves on at once.
                        if (stepCount == 0) {
                            parsePos = 0;
                            nextToken(currentLine);
                            waitCounter = Integer.parseInt(nextToken(currentLine));
                            if (waitCounter <= 0) {
                                needsRedraw = true;
                            }
                            break;
                        }
                        if (stepCount >= waitCounter) {
                            needsRedraw = true;
                        }
                        break;
                    case TOKEN_CA: {
                        // CA n saves the current list and the next line index, then starts block n
                        // at its PS line.
                        int[] frame;
                        (frame = new int[2])[0] = currentBlock;
                        frame[1] = lineIndex;
                        callStack.addElement(frame);
                        parsePos = 0;
                        nextToken(currentLine);
                        currentBlock = Integer.parseInt(nextToken(currentLine));
                        lineIndex = 0;
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_RE: {
                        // RE returns the same way PE does, from anywhere in a block.
                        int size = callStack.size();
                        int[] frame = (int[]) callStack.elementAt(size - 1);
                        callStack.removeElementAt(size - 1);
                        currentBlock = frame[0];
                        lineIndex = frame[1];
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_PU: {
                        // PU list value appends the value, duplicates allowed, then runs the next
                        // line in this same pass.
                        parsePos = 0;
                        nextToken(currentLine);
                        int listIndex = Integer.parseInt(nextToken(currentLine));
                        int value = Integer.parseInt(nextToken(currentLine));
                        choiceLists[listIndex].addElement(new Integer(value));
                        needsRedraw = true;
                        reentrant = true;
                        runScript();
                        reentrant = false;
                        break;
                    }
                    case TOKEN_PO:
                        removeChoice();
                        break;
                    case TOKEN_AK:
                        // AK and CK switch inputEnabled, which gates the menu and the browser.
                        inputEnabled = true;
                        needsRedraw = true;
                        break;
                    case TOKEN_CK:
                        inputEnabled = false;
                        needsRedraw = true;
                        break;
                    case TOKEN_SK:
                        // SK starts the shake that paint plays out; UK stops it early.
                        shaking = true;
                        shakeStep = 0;
                        needsRedraw = true;
                        break;
                    case TOKEN_UK:
                        shaking = false;
                        needsRedraw = true;
                        break;
                    case TOKEN_PL: {
                        // PL id loops. A negative id or 0 loops only moves on; any negative loop
                        // count is passed as -1. The id and loop count are kept for saveGame.
                        parsePos = 0;
                        nextToken(currentLine);
                        int id = Integer.parseInt(nextToken(currentLine));
                        int loops = Integer.parseInt(nextToken(currentLine));
                        if (id >= 0 && loops != 0) {
                            if (loops < 0) {
                                loops = -1;
                            }
                            musicId = id;
                            musicLoops = loops;
                            host.engine.play(id, loops);
                            needsRedraw = true;
                            break;
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_ST:
                        host.engine.stop();
                        musicId = -1;
                        needsRedraw = true;
                        break;
                    case TOKEN_E:
                        // E leaves state 1 for state 6, so no more lines run here.
                        screenState = 6;
                        break;
                    case TOKEN_Q:
                        // Q only moves on.
                        needsRedraw = true;
                        break;
                    case TOKEN_N: {
                        // N slot x y value. The value is resolved now, so later changes to its
                        // variable do not show until N runs again.
                        parsePos = 0;
                        nextToken(currentLine);
                        int index = Integer.parseInt(nextToken(currentLine));
                        int x = resolveValue(nextToken(currentLine));
                        int y = resolveValue(nextToken(currentLine));
                        int value = resolveValue(nextToken(currentLine));
                        if (numberImages[index] == null) {
                            System.out.println("script _showNumber error.");
                            System.out.println("unLoaded number picture variable found.");
                        } else {
                            numberList.addElement(new Integer(index));
                            numberList.addElement(new Integer(value));
                            numberList.addElement(new Integer(x));
                            numberList.addElement(new Integer(y));
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_HN:
                        // HN hides every number; its argument is ignored.
                        parsePos = 0;
                        nextToken(currentLine);
                        numberList.removeAllElements();
                        needsRedraw = true;
                        break;
                    case TOKEN_CG:
                        // CG n stores n, clears registers[7] and waits in state 8; resumeWithValue
                        // sets the result and moves on.
                        parsePos = 0;
                        nextToken(currentLine);
                        subScriptIndex = resolveValue(nextToken(currentLine));
                        registers[7] = 0;
                        screenState = 8;
                        break;
                    case TOKEN_D:
                        printDebug();
                        break;
                    case TOKEN_SM: {
                        // SM billing [code]. registers[8] ends as 3 when the item is already
                        // marked purchased, 1 after a successful send, and 0 when there is no code
                        // or the send fails. Without a code on the line, the code is taken from
                        // the application property 'SMS-Billing-Code' followed by the index.
                        host.setBusy(true);
                        parsePos = 0;
                        nextToken(currentLine);
                        registers[8] = 3;
                        int billingIndex = resolveValue(nextToken(currentLine));
                        String code;
                        if ((code = readString(currentLine)) == null) {
                            code = Midlet.instance.getProperty(new StringBuffer().append("SMS-Billing-Code").append(billingIndex).toString());
                        }
                        if (Util.purchased[billingIndex] == 0) {
                            if (code != null) {
                                SmsConfig.parse(code);
                                String message = SmsConfig.smsText;
                                String address = SmsConfig.channelName;
                                // A message of 'freefree' marks the item as purchased before the
                                // send.
                                if (message.compareTo("freefree") == 0) {
                                    Util.purchased[billingIndex] = 1;
                                }
                                if (Util.sendSms(address, message)) {
                                    // With SS off, a send does not mark the item, so the next SM
                                    // for it sends again.
                                    if (autoPurchase) {
                                        Util.purchased[billingIndex] = 1;
                                    }
                                    Util.loadMessage(true);
                                    registers[8] = 1;
                                } else {
                                    registers[8] = 0;
                                }
                            } else {
                                registers[8] = 0;
                            }
                        }
                        host.setBusy(false);
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_RT:
                        // RT shows the title screen without calling reset().
                        host.showPanel(host.titleScreen);
                        break;
                    case TOKEN_SG:
                        saveGame();
                        screenState = 1;
                        needsRedraw = true;
                        break;
                    case TOKEN_GM: {
                        // GM billing copies the purchase mark into registers[8], reporting 1 as 3,
                        // the same value SM leaves for an item already bought. An index out of
                        // range leaves the register unchanged.
                        parsePos = 0;
                        nextToken(currentLine);
                        int billingIndex;
                        if ((billingIndex = resolveValue(nextToken(currentLine))) >= 0 && billingIndex < Util.purchased.length) {
                            registers[8] = Util.purchased[billingIndex];
                            if (registers[8] == 1) {
                                registers[8] = 3;
                            }
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_GI: {
                        // GI n k sets strings[n] to the application property 'SMS-Intro' followed
                        // by k, or to a fixed text when the property is absent.
                        parsePos = 0;
                        nextToken(currentLine);
                        String token = nextToken(currentLine);
                        int index = Integer.parseInt(token);
                        int introIndex = resolveValue(nextToken(currentLine));
                        String intro;
                        if ((intro = Midlet.instance.getProperty(new StringBuffer().append("SMS-Intro").append(introIndex).toString())) == null) {
                            intro = "jad\u6587\u4ef6\u4e2d\u6ca1\u6709\u6240\u9700\u8981\u7684\u77ed\u4fe1\u4fe1\u606f\uff01";
                        }
                        strings[index] = intro;
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_BP: {
                        // BP [x y] n adds slot n to the back-picture list, which is drawn under
                        // the overlay and in every state that draws pictures.
                        parsePos = 0;
                        nextToken(currentLine);
                        String first = nextToken(currentLine);
                        String second = nextToken(currentLine);
                        int x;
                        int y;
                        int index;
                        if (second != null) {
                            x = resolveValue(first);
                            y = resolveValue(second);
                            index = Integer.parseInt(nextToken(currentLine));
                        } else {
                            x = -1;
                            y = -1;
                            index = Integer.parseInt(first);
                        }
                        if (pictures[index] != null) {
                            pictureList.addElement(new Integer(index));
                            pictureList.addElement(new Integer(x));
                            pictureList.addElement(new Integer(y));
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_HB:
                        hideBackPicture();
                        break;
                    case TOKEN_PA:
                        // PA 0 lets runScript run line after line within one call until a line
                        // sets stepReady; any other value restores one step per call.
                        stepReady = Integer.parseInt(nextToken(currentLine)) != 0;
                        needsRedraw = true;
                        break;
                    case TOKEN_SS:
                        autoPurchase = Integer.parseInt(nextToken(currentLine)) != 0;
                        needsRedraw = true;
                        break;
                    case TOKEN_NS:
                        hideLastOption = Integer.parseInt(nextToken(currentLine)) != 0;
                        needsRedraw = true;
                        break;
                    case TOKEN_RND: {
                        // RND target range stores a value from 0 to range - 1, via Math.abs and %,
                        // in a counter for % or a variable otherwise. Example: range 6 gives 0 to
                        // 5. The range must be non-zero.
                        Random random = new Random();
                        parsePos = 0;
                        nextToken(currentLine);
                        String target;
                        if ((target = nextToken(currentLine)).charAt(0) == '%') {
                            int index = Integer.parseInt(target.substring(1));
                            int range = resolveValue(nextToken(currentLine));
                            counters[index] = Math.abs(random.nextInt()) % range;
                        } else {
                            int index = Integer.parseInt(target.substring(1));
                            int range = resolveValue(nextToken(currentLine));
                            variables[index] = Math.abs(random.nextInt()) % range;
                        }
                        needsRedraw = true;
                        break;
                    }
                    case TOKEN_TXT:
                        // TXT path opens an Overlay on '/' plus the path and moves on at once.
                        if (stepCount == 0) {
                            stepReady = true;
                            host.overlay = null;
                            host.overlay = new Overlay(host, new StringBuffer().append("/").append(readString(currentLine)).toString());
                        }
                        needsRedraw = true;
                        break;
                    case TOKEN_SBP:
                        // SBP mode [path]: 0 stores mode 2; any other value stores mode 1 and
                        // reads the path.
                        if (stepCount == 0) {
                            stepReady = true;
                            int mode = resolveValue(nextToken(currentLine));
                            if (mode == 0) {
                                backPictureMode = 2;
                            } else {
                                backPictureMode = 1;
                                backPicturePath = readString(currentLine);
                            }
                        }
                        needsRedraw = true;
                        break;
                    case TOKEN_TS:
                        // TS n turns the text shadow off for 0 and on otherwise; saveGame keeps
                        // the setting.
                        if (stepCount == 0) {
                            shadowEnabled = resolveValue(nextToken(currentLine)) != 0;
                        }
                        needsRedraw = true;
                        break;
                    case TOKEN_ASM: {
                        // ASM k shows the 'SMS-Intro' property for k, or a fixed question, in
                        // state 9. needsRedraw is set now, so the next line runs as soon as a key
                        // closes the dialog.
                        parsePos = 0;
                        nextToken(currentLine);
                        smsIndex = resolveValue(nextToken(currentLine));
                        screenState = 9;
                        if (dialog == null) {
                            dialog = new ScrollText();
                        }
                        String intro;
                        if ((intro = Midlet.instance.getProperty(new StringBuffer().append("SMS-Intro").append(smsIndex).toString())) == null) {
                            intro = "是否发送短信?";
                        }
                        dialog.setText(intro, 17, 18, 142, 150, 16777215, 3);
                        needsRedraw = true;
                        break;
                    }
                    default:
                        break;
                }
                // Counts this pass. After IF, FI, PU or PO it also counts toward the line that
                // their nested call ran.
                stepCount++;
            } while (!stepReady);
        }
    }

    /**
     * Y position of a text row inside the talk box: rows are 18 pixels apart, starting 5 below its
     * top. Example: bottomY 150 gives 155, 173 and 191.
     */
    private int choiceY(int line) {
        return bottomY + line * 18 + 3 + 2;
    }

    /**
     * Draws the name panel, the talk box and up to three wrapped rows of bodyText, limited by
     * totalChars so the text appears as it is typed. If the three rows end before totalChars, it
     * marks an overflow and remembers where the next page begins.
     */
    private void drawDialog(Graphics g) {
        int nameWidth = 0;
        if (nameText != null) {
            nameWidth = stringWidth(nameText);
        }
        // The panel is the name width plus 8. Example: a three-character CJK name gives 48 + 8 =
        // 56.
        int panelWidth = nameWidth + 2 + 6;
        g.setFont(GameCanvas.defaultFont);
        if (nameWidth > 0) {
            Util.drawPanel(g, gradientColors, 0, textTop, panelWidth, 25);
            if (shadowEnabled) {
                g.setColor(shadowColor);
                drawPlainText(g, nameText, 5, textTop + 5, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(textColor);
            drawPlainText(g, nameText, 4, textTop + 4, Graphics.TOP | Graphics.LEFT);
        }
        drawTalkBox(g);
        g.setColor(currentTextColor);
        int pos = 0;
        visibleChars = 0;
        // pos carries over from row to row, so each row starts where the previous one stopped.
        for (int line = 0; line < 3; line++) {
            if (bodyText != null) {
                pos = drawWrappedText(g, bodyText, pos, 5, choiceY(line), 170);
            }
        }
        // Fewer characters drawn than typed means the rest did not fit; both the key handler and
        // runScript react to textOverflow.
        if (visibleChars < totalChars) {
            savedVisible = pos;
            textOverflow = true;
            defaultTextColor = g.getColor();
        }
        // The continue arrow is drawn only for text that waits for a key.
        if (!autoAdvance && (textDone || textOverflow)) {
            arrowFrame++;
            if (arrowFrame >= 2) {
                arrowFrame = 0;
            }
            if (arrowFrame < 1) {
                ImageDrawer.drawClipped(g, arrowImages[0], screenWidth / 2 - 4, screenHeight - 7, 16, 0, 7, 8);
                arrowFrame = 0;
            }
        }
        arrowFrame++;
    }

    /**
     * The shadow is drawn one pixel down and right in shadowColor, and the caller's colour is
     * restored for the text itself.
     */
    private void drawTextWithShadow(Graphics g, String text, int x, int y) {
        if (shadowEnabled) {
            int color = g.getColor();
            g.setColor(shadowColor);
            drawPlainText(g, text.toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
        drawPlainText(g, text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // draws one line starting at pos, at most maxWidth wide; returns where the next line starts
    private int drawWrappedText(Graphics g, String text, int pos, int x, int y, int maxWidth) {
        int runWidth = 0;
        int lineWidth = 0;
        int lastPos = pos;
        StringBuffer run = new StringBuffer();
        StringBuffer number = new StringBuffer();
        // Stops when the typed limit is reached or the row is full. The width check happens before
        // adding, so the last character may push past maxWidth and is taken back below.
        while (visibleChars < totalChars && lineWidth < maxWidth) {
            lastPos = pos;
            char ch;
            // '$' starts a code: $" and $$ draw the second character, $c followed by a delimiter,
            // digits and a closing delimiter changes colour, and $n ends the row.
            if ((ch = text.charAt(pos)) == '$') {
                pos++;
                char code;
                switch (code = text.charAt(pos)) {
                    case '"':
                    case '$':
                        run.append(code);
                        runWidth += charWidth(code);
                        lineWidth += charWidth(code);
                        visibleChars++;
                        pos++;
                        continue;
                    case 'c':
                        // The new colour applies from here on, so the text collected so far is
                        // drawn first in the old colour and x moves past it.
                        if (run.length() > 0) {
                            drawTextWithShadow(g, run.toString(), x, y);
                            run.delete(0, run.length());
                            x += runWidth;
                            runWidth = 0;
                        }
                        number.delete(0, number.length());
                        pos += 2;
                        // Example: $c[3] selects colors[3].
                        for (char digit = text.charAt(pos); digit >= '0' && digit <= '9'; digit = text.charAt(pos)) {
                            number.append(digit);
                            pos++;
                        }
                        g.setColor(colors[Integer.parseInt(number.toString())]);
                        pos++;
                        continue;
                    // Returns the index after $n, so the next row starts there.
                    case 'n':
                        if (run.length() > 0) {
                            drawTextWithShadow(g, run.toString(), x, y);
                        }
                        pos++;
                        return pos;
                    default:
                        continue;
                }
            }
            run.append(ch);
            runWidth += charWidth(ch);
            lineWidth += charWidth(ch);
            visibleChars++;
            pos++;
        }
        if (run.length() > 0) {
            // Example: maxWidth 170 with 16-pixel characters. Ten characters make 160 and the
            // eleventh makes 176, so the eleventh is removed and the next row starts with it.
            if (lineWidth > maxWidth) {
                run.deleteCharAt(run.length() - 1);
                pos = lastPos;
                visibleChars--;
            }
            drawTextWithShadow(g, run.toString(), x, y);
        }
        return pos;
    }

    /**
     * Draws a 16-pixel-wide piece of image made from its left 8 and right 8 columns, with an arrow
     * inside. It is used for the scroll markers beside the icon choice bar.
     */
    private void drawClippedImage(Graphics g, int x, int y, Image image, int direction) {
        int[] clip = saveClip(g);
        if (image != null) {
            g.setClip(x, -4, 8, image.getHeight());
            g.drawImage(image, x, -4, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 8, -4, 8, image.getHeight());
            g.drawImage(image, x + 16 - 1, -4, Graphics.TOP | Graphics.RIGHT);
            g.setClip(x, -4, 16, image.getHeight());
            drawArrow(g, x + (direction == 4 ? 12 : 20) / 2, (image.getHeight() - 4) / 2, 4, direction, 0);
        }
        restoreClip(g, clip);
    }

    /**
     * Type 1 draws a text bar at the top with at most four cells; type 0 draws a row of box
     * images, each holding one icon cut from choiceImage. Both draw scroll markers when not every
     * entry fits, plus a prompt in the talk box.
     */
    private void drawChoice(Graphics g) {
        if (choiceHidden) {
            return;
        }
        int type = choiceTypes[choiceGroup];
        int count = choiceCounts[choiceGroup];
        String[] texts = choiceTexts[choiceGroup];
        if (type == 1) {
            int width = screenWidth;
            // Worked out once per M line. Example: a 176 screen with the widest text at 40 gives
            // (176 - 6) / 42 = 4 cells, further limited by the entry count.
            if (choiceVisible == 0) {
                int widest = 0;
                for (int i = 0; i < count; i++) {
                    int textWidth = stringWidth(texts[i]);
                    if (widest < textWidth) {
                        widest = textWidth;
                    }
                }
                int fit;
                if ((fit = (width - 6) / (widest + 2)) > count) {
                    fit = count;
                }
                if (fit > 4) {
                    fit = 4;
                }
                choiceVisible = count < fit ? count : fit;
            }
            Util.drawPanel(g, gradientColors, 0, 0, width, 27);
            int margin = 3;
            if (choiceVisible < count) {
                margin += 7;
            }
            // Example: 5 entries in 4 cells need scrolling, so the margin is 10 and each cell is
            // (176 - 20) / 4 = 39 wide.
            int cellWidth = (width - (margin << 1)) / choiceVisible;
            int selectedX = margin + (registers[0] - choiceScroll) * cellWidth;
            g.setColor(10066380);
            g.fillRect(selectedX, 4, cellWidth, 19);
            g.setColor(0);
            for (int i = 0; i < choiceVisible; i++) {
                drawPlainText(g, texts[i + choiceScroll], margin + cellWidth / 2 + cellWidth * i, 5,
                        Graphics.HCENTER | Graphics.TOP);
            }
            if (choiceVisible < count) {
                if (choiceScroll > 0) {
                    drawArrow(g, 3, 13, 4, 4, 0);
                }
                if (choiceScroll + choiceVisible < count) {
                    drawArrow(g, width - 3, 13, 4, 8, 0);
                }
            }
        } else {
            int boxWidth = boxImages[0].getWidth();
            if (choiceVisible == 0) {
                // Example with 40-pixel boxes: 176 / 40 = 4. With more than 4 entries, (176 - 32)
                // / 40 = 3 leaves room for the markers.
                choiceVisible = screenWidth / boxWidth;
                if (choiceVisible < count) {
                    choiceVisible = (screenWidth - 32) / boxWidth;
                } else if (choiceVisible > count) {
                    choiceVisible = count;
                }
            }
            int left = (screenWidth - boxWidth * choiceVisible) / 2;
            // The strip holds count icons of equal width placed side by side.
            int iconWidth = choiceImage.getWidth() / count;
            int iconHeight = choiceImage.getHeight();
            for (int i = 0; i < choiceVisible; i++) {
                boolean selected = registers[0] == i + choiceScroll;
                // The selected box is drawn 4 pixels lower than the others, and its icon 2 pixels
                // lower.
                g.drawImage(boxImages[0], left + i * boxWidth, 0 - (selected ? 0 : 4), Graphics.TOP | Graphics.LEFT);
                ImageDrawer.drawClipped(g, choiceImage, left + i * boxWidth + 3, 0 + (selected ? 2 : 0),
                        (i + choiceScroll) * iconWidth, 0, iconWidth, iconHeight);
            }
            if (choiceVisible < count) {
                if (choiceScroll > 0) {
                    drawClippedImage(g, left - 16 + 1, -4, boxImages[0], 4);
                }
                if (choiceScroll + choiceVisible < count) {
                    drawClippedImage(g, left + choiceVisible * boxWidth, -4, boxImages[0], 8);
                }
            }
        }
        drawTalkBox(g);
        g.setColor(textColor);
        drawPlainText(g, "请选择要执行的操作.", 5, bottomY + 5, Graphics.TOP | Graphics.LEFT);
    }

    private void drawObjectPanel(Graphics g, boolean showArrows) {
        // The typed-text counters belong to the dialog, which an auto-advanced T still draws first.
        int oldVisible = visibleChars;
        int oldTotal = totalChars;
        // Centres the object frame across the screen and in the space between the item box image
        // and the talk box.
        int left = (screenWidth - objectImage.getWidth()) / 2;
        int top = (bottomY - objectImage.getHeight() + boxImages[1].getHeight()) / 2;
        int pos = scrollOffset;
        g.drawImage(boxImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(objectImage, left, top, Graphics.TOP | Graphics.LEFT);
        if (captionTop != null && captionTop.length() > 0) {
            g.setColor(textColor);
            drawPlainText(g, captionTop, left + (objectImage.getWidth() - stringWidth(captionTop)) / 2, top + 5,
                    Graphics.TOP | Graphics.LEFT);
        }
        drawTalkBox(g);
        if (captionBottom != null && captionBottom.length() > 0) {
            g.setColor(textColor);
            // visibleChars starts at the page offset, so the typed limit still counts from the
            // start of the body.
            visibleChars = pos;
            totalChars = textLength(captionBottom);
            for (int line = 0; line < 3; line++) {
                pos = drawWrappedText(g, captionBottom, pos, 5, choiceY(line), 170);
            }
        }
        // Records where this page ended for DOWN; an arrow shows while text remains.
        if (totalChars - pos >= 0) {
            scrollLimit = totalChars;
            scrollBase = pos;
            if (totalChars - pos > 0) {
                drawArrow(g, screenWidth / 2, screenHeight - 1, 5, 32, 0);
            }
        }
        if (captionImage != null) {
            // The caption image is centred in an 86 by 44 area placed 17 right and 28 down from
            // the frame corner.
            g.drawImage(captionImage, left + 17 + (86 - captionImage.getWidth()) / 2,
                    top + 28 + (44 - captionImage.getHeight()) / 2, 20);
        }
        // showArrows signals that LEFT and RIGHT lead to other entries.
        if (showArrows) {
            int arrowY = top + 28 + 22;
            int leftX = left + 6;
            int rightX = left + 17 + 86 + 11;
            drawArrow(g, leftX, arrowY, 5, 4, 0);
            drawArrow(g, rightX, arrowY, 5, 8, 0);
        }
        visibleChars = oldVisible;
        totalChars = oldTotal;
        viewReady = true;
    }

    private void drawItemList(Graphics g) {
        String text = formatText;
        int textWidth = 0;
        int length = text.length();
        // Measures the header without its codes in order to estimate its rows at 170 pixels each.
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = text.charAt(i)) == '$') {
                i++;
                char code;
                switch (code = text.charAt(i)) {
                    case '"':
                    case '$':
                        textWidth += charWidth(code);
                        break;
                    case 'c':
                    case 'p':
                        i += 2;
                        for (char digit = text.charAt(i); digit >= '0' && digit <= '9'; digit = text.charAt(i)) {
                            i++;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                textWidth += charWidth(ch);
            }
        }
        // Example: 300 pixels of header text give 300 / 170 + 1 = 2 rows.
        int lineCount = textWidth / 170 + 1;
        // The list panel starts 66 pixels above the bottom, which is 142 on the 208-pixel screen.
        int listTop = screenHeight - 12 - 54;
        Util.drawPanel(g, gradientColors, 0, 0, screenWidth, listTop);
        g.setColor(255, 255, 255);
        // The header uses its own typing counters and then restores the dialog's counters.
        int oldVisible = visibleChars;
        int oldTotal = totalChars;
        int pos = 0;
        visibleChars = 0;
        totalChars = textLength(formatText);
        for (int line = 0; line < lineCount; line++) {
            pos = drawWrappedText(g, formatText, pos, 5, 5 + line * 19, 170);
        }
        totalChars = oldTotal;
        visibleChars = oldVisible;
        int itemCount = listItems.length;
        Util.drawPanel(g, gradientColors, 0, listTop, screenWidth, screenHeight - listTop);
        int barWidth = screenWidth - 6 - 2;
        int barY = listTop + 4 + (registers[3] - listScroll) * 19;
        g.setColor(153, 153, 153);
        g.fillRect(4, barY, barWidth, 19);
        g.setColor(255, 255, 255);
        int item = listScroll;
        while (item < itemCount) {
            // A row is drawn only if it ends at least 3 pixels above the bottom. Example on 208:
            // rows at 147, 166 and 185 fit and the fourth does not, so listWindowEnd becomes 2.
            if (listTop + 5 + (item - listScroll) * 19 + 17 < screenHeight - 3) {
                drawPlainText(g, new StringBuffer().append(item + 1).append(".").append(listItems[item]).toString(), 5,
                        listTop + 5 + (item - listScroll) * 19, 20);
                item++;
                continue;
            }
            // Measured once per AS line, on the first draw.
            if (listWindowEnd < 0) {
                listWindowEnd = item - 1;
            }
            break;
        }
        if (listScroll > 0) {
            ImageDrawer.drawClipped(g, arrowImages[1], screenWidth - 10, listTop + 2, 0, 0, 8, 8);
        }
        if (listWindowEnd > 0 && listWindowEnd < itemCount - 1) {
            ImageDrawer.drawClipped(g, arrowImages[1], screenWidth - 10, screenHeight - 10, 0, 8, 8, 8);
        }
    }

    private static int[] saveClip(Graphics g) {
        int[] clip;
        (clip = new int[4])[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        return clip;
    }

    private static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    // direction: 4 left, 8 right, 16 up, 32 down
    private void drawArrow(Graphics g, int x, int y, int size, int direction, int style) {
        int[] clip = saveClip(g);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        if (direction != 16 && direction != 32) {
            for (int i = 0; i < size; i++) {
                g.drawLine(x, y - i, x, y + i);
                x += direction == 4 ? 1 : -1;
            }
        } else {
            for (int i = 0; i < size; i++) {
                g.drawLine(x - i, y, x + i, y);
                y += direction == 16 ? 1 : -1;
            }
        }
        restoreClip(g, clip);
    }

    /**
     * Fills the box, then draws a two-pixel border. drawRect covers width + 1 by height + 1
     * pixels, so the border reaches one pixel past the fill.
     */
    private static void drawBox(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Stacks up to optionVisible option boxes, each 25 high on a 27-pixel pitch, centred above the
     * talk box; the selected box uses the first palette pair. Marked options are 8 pixels wider
     * and carry a red dot.
     */
    private void drawOptionMenu(Graphics g) {
        if (optionTexts == null || optionTexts.length == 0) {
            return;
        }
        int count = optionTexts.length;
        int boxWidth = optionWidth + 8;
        int boxX = (screenWidth - boxWidth) / 2;
        int totalHeight;
        // Example: bottomY 150 with 6 options. 6 * 27 - 2 = 160 does not fit, so (150 + 2) / 27 =
        // 5 rows are shown, starting at y (150 - 135) / 2 = 7.
        boolean fits = (totalHeight = count * 27 - 2) < bottomY;
        int top;
        if (fits) {
            if (optionVisible == 0) {
                optionVisible = count;
            }
            top = (bottomY - totalHeight) / 2;
        } else {
            if (optionVisible == 0) {
                optionVisible = (bottomY + 2) / 27;
            }
            top = (bottomY - 27 * optionVisible) / 2;
        }
        int[][] palette = {{8519680, 16777215}, {4079166, 10000536}};
        for (int i = optionScroll; i < optionVisible + optionScroll; i++) {
            int style = registers[2] == i ? 0 : 1;
            boxWidth = optionWidth + 8;
            if (optionEnabled[i]) {
                boxWidth += 8;
            }
            boxX = (screenWidth - boxWidth) / 2;
            drawBox(g, boxX, top + (i - optionScroll) * 27, boxWidth, 25, palette[style][0], palette[style][1]);
            String text = optionTexts[i];
            StringBuffer plain = new StringBuffer();
            // Strips the codes to centre the visible text; a $c code is skipped up to its ']'.
            for (int j = 0; j < text.length(); j++) {
                char ch;
                if ((ch = text.charAt(j)) == '$') {
                    j++;
                    char code;
                    switch (code = text.charAt(j)) {
                        case '"':
                        case '$':
                            plain.append(code);
                            break;
                        case 'c':
                            do {
                                j++;
                            } while (text.charAt(j) != ']' && j < text.length());
                            break;
                        default:
                            break;
                    }
                } else {
                    plain.append(ch);
                }
            }
            int textWidth = stringWidth(plain.toString());
            int textX = (screenWidth - textWidth) / 2;
            int textY = top + (i - optionScroll) * 27 + 4;
            int oldVisible = visibleChars;
            int oldTotal = totalChars;
            visibleChars = 0;
            // Here totalChars holds a pixel width, which is large enough that the typed limit
            // never cuts the option text.
            totalChars = textWidth;
            drawWrappedText(g, text, 0, textX, textY, textWidth);
            visibleChars = oldVisible;
            totalChars = oldTotal;
            if (optionEnabled[i]) {
                g.setColor(255, 0, 0);
                g.fillArc(boxX + 3, top + (i - optionScroll) * 27 + 4 + 2, 6, 6, 0, 360);
            }
        }
        drawTalkBox(g);
        g.setColor(textColor);
        drawPlainText(g, "请选择.", 5, bottomY + 5, Graphics.TOP | Graphics.LEFT);
        int[] clip = saveClip(g);
        g.setClip(0, 0, 176, 208);
        // Scroll markers go to the right of the last box drawn.
        int arrowX = boxX + boxWidth + 2;
        if (optionScroll > 0) {
            int arrowY = top + 4;
            drawBox(g, arrowX, arrowY, 22, 16, palette[1][0], palette[1][1]);
            drawArrow(g, arrowX + 11, arrowY + 5, 6, 16, 0);
        }
        if (optionScroll + optionVisible < count) {
            int arrowY = top + 27 * (optionVisible - 1) + 4;
            drawBox(g, arrowX, arrowY, 22, 16, palette[1][0], palette[1][1]);
            drawArrow(g, arrowX + 11, arrowY + 16 - 5, 6, 32, 0);
        }
        restoreClip(g, clip);
    }

    /**
     * The cursor animates only while its tip is over a listed region; elsewhere it is set back to
     * frame 0.
     */
    private void drawHitSelect(Graphics g) {
        boolean hit = false;
        g.drawImage(selectImage, 2, 0, Graphics.TOP | Graphics.LEFT);
        sprites[spriteIndex].draw(g, cursorX, cursorY);
        for (int i = 0; i < hitRegions.length; i++) {
            hit = false;
            if (Util.contains(cursorX + 2, cursorY + 2, regions[hitRegions[i]])) {
                sprites[spriteIndex].update();
                hit = true;
                break;
            }
        }
        if (!hit) {
            Animation cursor = sprites[spriteIndex];
            if (0 < cursor.frameCount) {
                cursor.frameIndex = 0;
            } else {
                cursor.frameIndex = cursor.frameCount - 1;
            }
        }
        drawTalkBox(g);
        g.setColor(textColor);
        drawPlainText(g, "请选择.", 5, bottomY + 5, Graphics.TOP | Graphics.LEFT);
    }

    private void drawMainMenu(Graphics g) {
        if (menuCount == 0) {
            menuCount = mainMenuItems.length < maxVisibleMenu ? mainMenuItems.length : maxVisibleMenu;
        }
        // Panel height allows 17 per row, 2 between rows and at both ends, plus 6. Example: 5 rows
        // give 85 + 12 + 6 = 103.
        int height = 17 * menuCount + 2 * (menuCount + 1) + 6;
        // Width is the widest label plus 10; with a label width of 80 that is 90.
        int width = maxLabelWidth + 4 + 6;
        int left = (screenWidth - width) / 2;
        int top = (screenHeight - height) / 2;
        Util.drawPanel(g, gradientColors, left, top, width, height);
        int barWidth = maxLabelWidth + 2;
        int barX = left + 4;
        int barY = top + 4 + (menuIndex - menuScroll) * 19;
        g.setColor(255, 244, 147);
        g.fillRect(barX, barY, barWidth, 19);
        g.setColor(textColor);
        int row = 0;
        // With NS set, one more index is walked so that skipping entry 2 still fills every row.
        // Example: scroll 0 draws entries 0, 1, 3, 4 and 5.
        int shown = menuCount;
        if (hideLastOption) {
            shown++;
        }
        for (int i = 0; i < shown; i++) {
            if (i + menuScroll != 2 || !hideLastOption) {
                drawPlainText(g, mainMenuItems[i + menuScroll], screenWidth / 2, top + 5 + row * 19,
                        Graphics.HCENTER | Graphics.TOP);
                row++;
            }
        }
        if (menuScroll > 0) {
            ImageDrawer.drawClipped(g, arrowImages[1], left + width / 2 - 5, top - 4, 0, 0, 8, 8);
        }
        int itemCount = mainMenuItems.length;
        if (hideLastOption) {
            itemCount--;
        }
        // The lower arrow shows while items remain below the window.
        if (menuScroll + menuCount < itemCount) {
            ImageDrawer.drawClipped(g, arrowImages[1], left + width / 2 - 5, top + height - 3, 0, 8, 8, 8);
        }
    }

    // image holds the digits 0-9 side by side
    private static void drawNumber(Graphics g, Image image, int value, int x, int y, int anchor) {
        String digits;
        int length = (digits = Integer.toString(value)).length();
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        for (int i = 0; i < length; i++) {
            ImageDrawer.drawClipped(g, image, x, y, (digits.charAt(i) - 48) * digitWidth, 0, digitWidth, height);
            x += digitWidth;
        }
    }

    /**
     * A background picture takes priority; otherwise backColor fills the screen.
     */
    private void drawBackground(Graphics g) {
        if (currentPicture != null) {
            currentPicture.draw(g, 0, 0);
            return;
        }
        g.setColor(backColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // x -1 centers, -2 aligns right; y -1 sits on the talk box, -2 centers above it
    private void drawPictures(Graphics g) {
        if (pictureList != null && pictureList.size() > 0) {
            for (int i = 0; i < pictureList.size(); i += 3) {
                int index = ((Integer) pictureList.elementAt(i)).intValue();
                if (pictures != null && pictures[index] != null) {
                    int x = ((Integer) pictureList.elementAt(i + 1)).intValue();
                    int y = ((Integer) pictureList.elementAt(i + 2)).intValue();
                    if (x == -1) {
                        x = (screenWidth - pictures[index].width) / 2;
                    }
                    if (x == -2) {
                        x = screenWidth - pictures[index].width;
                    }
                    if (y == -1) {
                        y = bottomY - pictures[index].height;
                    }
                    if (y == -2) {
                        y = (bottomY - pictures[index].height) / 2;
                    }
                    pictures[index].draw(g, x, y);
                }
            }
        }
    }

    /**
     * Skipped while stepReady is false or a picture is loading. State 1 draws the background, back
     * pictures, the overlay and sprite pictures, animations, numbers and the talk box, then the UI
     * of the running line once its setup pass is done. Other states draw their own screen.
     */
    public final void paint(Graphics g) {
        if (!stepReady) {
            return;
        }
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (loadingPicture) {
            return;
        }
        // The ASM dialog is drawn on black, with two rounded label boxes in the bottom corners.
        if (screenState == 9) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.setClip(0, 0, 176, 208);
            dialog.paint(g);
            g.setClip(0, 0, 176, 208);
            g.setColor(16777215);
            g.fillRoundRect(0, 186, 36, 21, 5, 5);
            g.fillRoundRect(139, 186, 36, 21, 5, 5);
            g.setColor(4210752);
            g.drawString("\u786e\u5b9a", 2, 188, Graphics.TOP | Graphics.LEFT);
            g.drawString("\u8fd4\u56de", 142, 188, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (screenState == 1) {
            // Any translation left over from a shake frame is undone first.
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            if (shaking) {
                g.translate(-translateX, -translateY);
                // Example: step 0 moves drawing 3 left and 3 down and paints the uncovered right
                // and top strips white.
                int dx = shakeOffsets[shakeStep][0];
                int dy = shakeOffsets[shakeStep][1];
                g.setColor(255, 255, 255);
                if (dx > 0) {
                    g.fillRect(0, 0, dx, screenHeight);
                }
                if (dx < 0) {
                    g.fillRect(screenWidth + dx, 0, -dx, screenHeight);
                }
                if (dy > 0) {
                    g.fillRect(0, 0, screenWidth, dy);
                }
                if (dy < 0) {
                    g.fillRect(0, screenHeight + dy, screenWidth, -dy);
                }
                g.translate(dx, dy);
                if (shakeStep == shakeOffsets.length - 1) {
                    shaking = false;
                } else {
                    shakeStep++;
                }
            } else if (translateX != 0 || translateY != 0) {
                g.translate(-translateX, -translateY);
            }
            drawBackground(g);
            drawPictures(g);
            // The overlay, sprite pictures and numbers are hidden during MO and L; animations are
            // hidden only during L.
            if (overlay[0] >= 0 && currentOp != TOKEN_MO && currentOp != TOKEN_L) {
                int index = overlay[0];
                if (pictures != null && pictures[index] != null) {
                    int x = overlay[1];
                    int y = overlay[2];
                    if (x == -1) {
                        x = (screenWidth - pictures[index].width) / 2;
                    }
                    if (x == -2) {
                        x = screenWidth - pictures[index].width;
                    }
                    if (y == -1) {
                        y = bottomY - pictures[index].height;
                    }
                    if (y == -2) {
                        y = (bottomY - pictures[index].height) / 2;
                    }
                    pictures[index].draw(g, x, y);
                }
            }
            if (pictureSprites != null && pictureSprites.size() > 0 && currentOp != TOKEN_MO && currentOp != TOKEN_L) {
                for (int i = 0; i < pictureSprites.size(); i += 3) {
                    int index = ((Integer) pictureSprites.elementAt(i)).intValue();
                    if (pictures != null && pictures[index] != null) {
                        int x = ((Integer) pictureSprites.elementAt(i + 1)).intValue();
                        int y = ((Integer) pictureSprites.elementAt(i + 2)).intValue();
                        if (x == -1) {
                            x = (screenWidth - pictures[index].width) / 2;
                        }
                        if (x == -2) {
                            x = screenWidth - pictures[index].width;
                        }
                        if (y == -1) {
                            y = bottomY - pictures[index].height;
                        }
                        if (y == -2) {
                            y = (bottomY - pictures[index].height) / 2;
                        }
                        pictures[index].draw(g, x, y);
                    }
                }
            }
            // each entry: index, x, y, repeat count, repeats left, delay, delay left
            if (animationList != null && animationList.size() > 0 && currentOp != TOKEN_L) {
                for (int i = 0; i < animationList.size(); i += 7) {
                    int index = ((Integer) animationList.elementAt(i)).intValue();
                    if (animations != null && animations[index] != null) {
                        int x = ((Integer) animationList.elementAt(i + 1)).intValue();
                        int y = ((Integer) animationList.elementAt(i + 2)).intValue();
                        int repeat = ((Integer) animationList.elementAt(i + 3)).intValue();
                        int repeatsLeft = ((Integer) animationList.elementAt(i + 4)).intValue();
                        int delay = ((Integer) animationList.elementAt(i + 5)).intValue();
                        int delayLeft = ((Integer) animationList.elementAt(i + 6)).intValue();
                        animations[index].sprite.draw(g, x, y);
                        animations[index].sprite.update();
                        // Example: repeat 2 plays the animation twice, with repeatsLeft going from
                        // 2 to 0.
                        if (repeat > 0 && repeatsLeft > 0 && animations[index].sprite.isFinished()) {
                            if (--repeatsLeft <= 0) {
                                animationList.setElementAt(new Integer(repeatsLeft), i + 4);
                            } else {
                                animations[index].sprite.reset();
                                animationList.setElementAt(new Integer(repeatsLeft), i + 4);
                            }
                        }
                        // With a delay, a finished run counts down delay paints, then restarts
                        // with repeatsLeft back at repeat. Example: repeat 1 and delay 10 give one
                        // play, a pause of about 10 paints, then another play.
                        if (delay > 0 && repeatsLeft <= 0 && animations[index].sprite.isFinished()) {
                            if (--delayLeft <= 0) {
                                animations[index].sprite.reset();
                                animationList.setElementAt(new Integer(delay), i + 6);
                                animationList.setElementAt(new Integer(repeat), i + 4);
                            } else {
                                animationList.setElementAt(new Integer(delayLeft), i + 6);
                            }
                        }
                    }
                }
            }
            if (numberList.size() > 0 && currentOp != TOKEN_MO && currentOp != TOKEN_L) {
                int count = numberList.size() / 4;
                for (int i = 0; i < count; i++) {
                    // Four ints per number: slot, value, x and y.
                    int index = ((Integer) numberList.elementAt(i << 2)).intValue();
                    int value = ((Integer) numberList.elementAt((i << 2) + 1)).intValue();
                    int x = ((Integer) numberList.elementAt((i << 2) + 2)).intValue();
                    int y = ((Integer) numberList.elementAt((i << 2) + 3)).intValue();
                    drawNumber(g, numberImages[index], value, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            drawTalkBox(g);
            // Auto-advanced text stays on screen beneath the lines that follow it.
            if (textDone && autoAdvance) {
                drawDialog(g);
            }
            // Input screens are drawn only after their setup pass.
            if (stepCount != 0) {
                switch (currentOp) {
                    case TOKEN_T:
                        drawDialog(g);
                        break;
                    case TOKEN_M:
                        drawChoice(g);
                        break;
                    case TOKEN_O:
                        drawObjectPanel(g, false);
                        break;
                    case TOKEN_S:
                        if (choiceLists != null && choiceLists[choiceTab] != null) {
                            drawObjectPanel(g, choiceLists[choiceTab].size() > 1);
                        }
                        break;
                    case TOKEN_L:
                        drawOptionMenu(g);
                        break;
                    case TOKEN_AS:
                        drawItemList(g);
                        break;
                    case TOKEN_MO:
                        drawHitSelect(g);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // The browser keeps the scene visible under the caption panel.
        if (screenState == 3) {
            drawBackground(g);
            drawPictures(g);
            drawTalkBox(g);
            if (choiceLists != null && choiceLists[choiceTab] != null) {
                if (choiceLists[choiceTab].size() > 1) {
                    drawObjectPanel(g, true);
                    return;
                }
                drawObjectPanel(g, false);
            }
        } else if (screenState == 4) {
            drawBackground(g);
            drawPictures(g);
            drawTalkBox(g);
            drawMainMenu(g);
        } else if (screenState == 7) {
            drawBackground(g);
            drawPictures(g);
            drawTalkBox(g);
            int x = (screenWidth - boxImages[2].getWidth()) / 2;
            // The bar image is revealed 5 pixels per sound level, so level 9 shows 45 pixels.
            int y = ((screenHeight - talkBoxHeight) << 2) / 5 - boxImages[2].getHeight() / 2;
            g.drawImage(boxImages[2], x, y, Graphics.TOP | Graphics.LEFT);
            int barX = (screenWidth - boxImages[3].getWidth()) / 2;
            y += 23;
            ImageDrawer.drawClipped(g, boxImages[3], barX, y, 0, 0, Util.soundLevel * 5, boxImages[3].getHeight());
        } else if (screenState == 0) {
            Util.drawLoading(g, loadPercent);
        } else if (screenState == 8) {
            // State 8 shows a fixed message on black until resumeWithValue.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(255, 255, 0);
            g.drawString("\u5b50\u6e38\u620f\u8f7d\u5165\u4e2d", screenWidth / 2, screenHeight / 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Confirming saves the level through Util.saveSound and releases the settings images.
     * Cancelling puts back the level from when the screen opened, muting or unmuting if the level
     * crosses 0. Both paths return to the menu.
     */
    private void applySound(boolean confirm) {
        if (confirm) {
            Util.saveSound();
            boxImages[2] = null;
            boxImages[3] = null;
            screenState = 4;
            return;
        }
        host.engine.setVolume(volumeLevel * 10);
        if (Util.soundLevel != volumeLevel) {
            if (volumeLevel == 0) {
                host.engine.setMuted(true);
            } else if (Util.soundLevel == 0) {
                host.engine.setMuted(false);
                host.engine.resume();
            }
        }
        Util.soundLevel = volumeLevel;
        screenState = 4;
    }

    /**
     * Only queues the event; processKeyQueue acts on it later.
     */
    public final void releaseKey(int keyCode) {
        queueKey(keyCode, false);
    }

    // ring buffer of 20 key events, drained by processKeyQueue
    private void queueKey(int keyCode, boolean pressed) {
        // One slot always stays empty, so head equal to tail always means empty; with 19 events
        // pending, new events are dropped.
        if ((queueTail + 1) % 20 != queueHead) {
            keyQueue[queueTail] = keyCode;
            keyQueuePressed[queueTail] = pressed;
            queueTail = (queueTail + 1) % 20;
        }
    }

    /**
     * Only queues the event; processKeyQueue acts on it later.
     */
    public final void pressKey(int keyCode) {
        queueKey(keyCode, true);
    }

    /**
     * HP n: -1 hides the overlay and every sprite picture; any other value hides only the entries
     * for slot n. The slots stay loaded.
     */
    private void hidePicture() {
        parsePos = 0;
        nextToken(currentLine);
        int index;
        if ((index = Integer.parseInt(nextToken(currentLine))) == -1) {
            overlay[0] = -1;
            pictureSprites.removeAllElements();
        } else {
            if (overlay[0] == index) {
                overlay[0] = -1;
            }
            for (int i = 0; i < pictureSprites.size(); i += 3) {
                if (((Integer) pictureSprites.elementAt(i)).intValue() == index) {
                    pictureSprites.removeElementAt(i + 2);
                    pictureSprites.removeElementAt(i + 1);
                    pictureSprites.removeElementAt(i);
                    // Stepping back by 3 rechecks the triple that moved into this position.
                    i -= 3;
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * RP n removes slot n from the background, both picture lists and the overlay, then releases
     * it. If parsing fails it returns without setting needsRedraw.
     */
    private void unloadPicture() {
        try {
            parsePos = 0;
            nextToken(currentLine);
            int index;
            if ((index = Integer.parseInt(nextToken(currentLine))) == backgroundIndex) {
                currentPicture = null;
                backgroundIndex = -1;
            }
            for (int i = 0; i < pictureList.size(); i += 3) {
                if (((Integer) pictureList.elementAt(i)).intValue() == index) {
                    pictureList.removeElementAt(i + 2);
                    pictureList.removeElementAt(i + 1);
                    pictureList.removeElementAt(i);
                    i -= 3;
                }
            }
            if (index == overlay[0]) {
                overlay[0] = -1;
            }
            for (int i = 0; i < pictureSprites.size(); i += 3) {
                if (((Integer) pictureSprites.elementAt(i)).intValue() == index) {
                    pictureSprites.removeElementAt(i + 2);
                    pictureSprites.removeElementAt(i + 1);
                    pictureSprites.removeElementAt(i);
                    i -= 3;
                }
            }
            if (pictures[index] != null) {
                if (pictures[index].flags != 0 || pictures[index].colorKey != 0) {
                    new StringBuffer().append(pictures[index].path).append(":")
                            .append(Integer.toHexString(pictures[index].flags)).append(":")
                            .append(Integer.toHexString(pictures[index].colorKey)).toString();
                }
                pictures[index].image = null;
                pictures[index] = null;
            }
            System.gc();
            needsRedraw = true;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * HA n removes every 7-int entry for slot n; the slot itself stays loaded.
     */
    private void hideAnimation() {
        parsePos = 0;
        nextToken(currentLine);
        int index = Integer.parseInt(nextToken(currentLine));
        for (int i = 0; i < animationList.size(); i += 7) {
            if (((Integer) animationList.elementAt(i)).intValue() == index) {
                animationList.removeElementAt(i + 6);
                animationList.removeElementAt(i + 5);
                animationList.removeElementAt(i + 4);
                animationList.removeElementAt(i + 3);
                animationList.removeElementAt(i + 2);
                animationList.removeElementAt(i + 1);
                animationList.removeElementAt(i);
                i -= 7;
            }
        }
        needsRedraw = true;
    }

    /**
     * RA n removes the slot's entries the way HA does, then disposes the slot.
     */
    private void unloadAnimation() {
        try {
            parsePos = 0;
            nextToken(currentLine);
            int index = Integer.parseInt(nextToken(currentLine));
            for (int i = 0; i < animationList.size(); i += 7) {
                if (((Integer) animationList.elementAt(i)).intValue() == index) {
                    animationList.removeElementAt(i + 6);
                    animationList.removeElementAt(i + 5);
                    animationList.removeElementAt(i + 4);
                    animationList.removeElementAt(i + 3);
                    animationList.removeElementAt(i + 2);
                    animationList.removeElementAt(i + 1);
                    animationList.removeElementAt(i);
                    i -= 7;
                }
            }
            if (animations[index] != null) {
                animations[index].sprite.dispose();
                animations[index] = null;
            }
            System.gc();
            needsRedraw = true;
        } catch (Exception e) {
            return;
        }
    }

    // each option is: visible flag, marked flag, text
    private void setOptions() {
        // The first pass only counts visible options in order to size the arrays; the second pass
        // rereads the line from the count and fills them.
        if (stepCount == 0) {
            stepReady = true;
            parsePos = 0;
            nextToken(currentLine);
            int visible = 0;
            int total = Integer.parseInt(nextToken(currentLine));
            for (int i = 0; i < total; i++) {
                if (resolveBool(nextToken(currentLine))) {
                    visible++;
                }
                resolveBool(nextToken(currentLine));
                readString(currentLine);
            }
            parsePos = 0;
            nextToken(currentLine);
            nextToken(currentLine);
            optionTexts = new String[visible];
            optionEnabled = new boolean[visible];
            optionIndices = new int[visible];
            int slot = 0;
            // Boxes are at least 80 pixels wide and at most the screen width.
            optionWidth = 80;
            for (int i = 0; i < total; i++) {
                if (resolveBool(nextToken(currentLine))) {
                    optionEnabled[slot] = resolveBool(nextToken(currentLine));
                    optionTexts[slot] = readString(currentLine);
                    optionIndices[slot] = i;
                    int width;
                    if ((width = stringWidth(optionTexts[slot])) > optionWidth) {
                        optionWidth = width;
                    }
                    slot++;
                } else {
                    // For a hidden option the flag and text are still skipped, keeping the read
                    // position in step with the line.
                    nextToken(currentLine);
                    readString(currentLine);
                }
            }
            registers[2] = 0;
            optionScroll = 0;
            optionVisible = 0;
            if (optionWidth > screenWidth) {
                optionWidth = screenWidth;
            }
            // With every option hidden there is nothing to pick, so it goes on at once as a
            // cancel.
            if (visible == 0) {
                registers[2] = -1;
                needsRedraw = true;
            }
            yielded = true;
        }
    }

    /**
     * AS count [C] header item... C lets -7 cancel. An empty header or a count of 0 moves on at
     * once and leaves registers[3] unchanged.
     */
    private void setInputList() {
        if (stepCount == 0) {
            stepReady = true;
            parsePos = 0;
            nextToken(currentLine);
            int count = Integer.parseInt(nextToken(currentLine));
            // The mark lets a missing C be put back, so the header is read from that position.
            int mark = parsePos;
            if (nextToken(currentLine).compareTo("C") == 0) {
                listCancelable = true;
            } else {
                listCancelable = false;
                parsePos = mark;
            }
            formatText = readString(currentLine);
            if (formatText.length() == 0 || count == 0) {
                needsRedraw = true;
                return;
            }
            listItems = new String[count];
            for (int i = 0; i < count; i++) {
                listItems[i] = readString(currentLine);
            }
            registers[3] = 0;
            listScroll = 0;
            listWindowEnd = -1;
            yielded = true;
        }
    }

    /**
     * Pass 0 reads MO sprite count region... It sets up the hit list and places the cursor where
     * the last FIRE or -7 left it, or in the middle above the talk box. Later passes move the
     * cursor 5 pixels per step in the held direction.
     */
    private void moveCursor() {
        if (stepCount == 0) {
            stepReady = true;
            parsePos = 0;
            nextToken(currentLine);
            spriteIndex = Integer.parseInt(nextToken(currentLine));
            int count = Integer.parseInt(nextToken(currentLine));
            hitRegions = null;
            hitRegions = new int[count];
            for (int i = 0; i < count; i++) {
                hitRegions[i] = Integer.parseInt(nextToken(currentLine));
            }
            registers[4] = 0;
            // A saved spot is used only when both coordinates are non-zero; -7 clears it.
            if (savedCursorX != 0 && savedCursorY != 0) {
                cursorX = savedCursorX;
                cursorY = savedCursorY;
            } else {
                cursorX = screenWidth / 2;
                cursorY = bottomY / 2;
            }
            cursorDirection = 0;
            yielded = true;
            return;
        }
        // x stays within 0 to screenWidth - 4 and y within 0 to bottomY - 5.
        switch (cursorDirection) {
            case Canvas.UP:
                if (cursorY >= 5) {
                    cursorY -= 5;
                }
                break;
            case Canvas.LEFT:
                if (cursorX >= 5) {
                    cursorX -= 5;
                }
                break;
            case Canvas.RIGHT:
                if (cursorX <= screenWidth - 9) {
                    cursorX += 5;
                }
                break;
            case Canvas.DOWN:
                if (cursorY <= bottomY - 5 - 5) {
                    cursorY += 5;
                }
                break;
            default:
                break;
        }
    }

    // "IF <condition> <line>": jumps to <line> when the condition is false
    private void runConditional() {
        // The condition is the text from index 3 up to the first space, so it may not contain
        // spaces. A '\r' is appended so that nextToken can end it.
        int length = currentLine.length();
        StringBuffer buffer = new StringBuffer();
        int pos;
        for (pos = 3; pos < length; pos++) {
            char ch;
            if ((ch = currentLine.charAt(pos)) == ' ') {
                pos++;
                buffer.append('\r');
                break;
            }
            buffer.append(ch);
        }
        boolean result = evaluateCondition(buffer.toString());
        conditionStack.removeAllElements();
        System.gc();
        buffer.delete(0, buffer.length());
        if (!result) {
            char ch;
            // When the condition is false, the digits after the space give the line to jump to in
            // the current list.
            for (; pos < length && (ch = currentLine.charAt(pos)) >= '0' && ch <= '9'; pos++) {
                buffer.append(ch);
            }
            lineIndex = Integer.parseInt(buffer.toString());
        }
        // The next line, or the jump target, runs in this same pass.
        needsRedraw = true;
        reentrant = true;
        runScript();
        reentrant = false;
    }

    /**
     * PO list value removes every entry equal to value, then runs the next line at once.
     */
    private void removeChoice() {
        parsePos = 0;
        nextToken(currentLine);
        int listIndex = Integer.parseInt(nextToken(currentLine));
        int value = Integer.parseInt(nextToken(currentLine));
        for (int i = 0; i < choiceLists[listIndex].size(); i++) {
            if (value == ((Integer) choiceLists[listIndex].elementAt(i)).intValue()) {
                choiceLists[listIndex].removeElementAt(i);
                i--;
            }
        }
        needsRedraw = true;
        reentrant = true;
        runScript();
        reentrant = false;
    }

    /**
     * Ends the CG wait: the result goes into registers[7], and the line after CG runs on the next
     * step.
     */
    public final void resumeWithValue(int value) {
        registers[7] = value;
        screenState = 1;
        needsRedraw = true;
    }

    /**
     * D count item... Each item prints as a number, a flag or a text, with no separators, followed
     * by a line break.
     */
    private void printDebug() {
        parsePos = 0;
        nextToken(currentLine);
        int count = Integer.parseInt(nextToken(currentLine));
        for (int i = 0; i < count; i++) {
            int mark = parsePos;
            String token = nextToken(currentLine);
            if (isOperand(token)) {
                int value = resolveValue(token);
                System.out.print(value);
            } else if (isBoolToken(token)) {
                boolean value = resolveBool(token);
                System.out.print(value);
            } else {
                parsePos = mark;
                String text = readString(currentLine);
                System.out.print(text);
            }
        }
        System.out.println("");
        needsRedraw = true;
    }

    /**
     * HB n: -1 clears the back-picture list; any other value removes only the entries for slot n.
     */
    private void hideBackPicture() {
        parsePos = 0;
        nextToken(currentLine);
        int index;
        if ((index = Integer.parseInt(nextToken(currentLine))) == -1) {
            pictureList.removeAllElements();
        } else {
            for (int i = 0; i < pictureList.size(); i += 3) {
                if (((Integer) pictureList.elementAt(i)).intValue() == index) {
                    pictureList.removeElementAt(i + 2);
                    pictureList.removeElementAt(i + 1);
                    pictureList.removeElementAt(i);
                    i -= 3;
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * Writes the game state as a single record in store 'judge': record 1 is added on the first
     * save and overwritten afterwards. Arrays are written without their lengths, so a reader needs
     * the loaded script's header counts to know how many values to read.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeUTF(scriptPath);
            out.writeInt(currentBlock);
            // The index of the line now running, since lineIndex already points past it.
            out.writeInt(lineIndex - 1);
            out.writeInt(callStack.size());
            for (int i = 0; i < callStack.size(); i++) {
                int[] frame = (int[]) callStack.elementAt(i);
                out.writeInt(frame[0]);
                out.writeInt(frame[1]);
            }
            for (int i = 0; i < registers.length; i++) {
                out.writeInt(registers[i]);
            }
            if (pictures != null) {
                for (int i = 0; i < pictures.length; i++) {
                    if (pictures[i] != null) {
                        out.writeUTF(pictures[i].path);
                        out.writeInt(pictures[i].offsetX);
                        out.writeInt(pictures[i].offsetY);
                        out.writeInt(pictures[i].width);
                        out.writeInt(pictures[i].height);
                        out.writeInt(pictures[i].flags);
                        out.writeInt(pictures[i].colorKey);
                    } else {
                        // An empty slot is written as '$' in place of a path.
                        out.writeUTF("$");
                    }
                }
            }
            if (animations != null) {
                for (int i = 0; i < animations.length; i++) {
                    if (animations[i] != null) {
                        out.writeUTF(animations[i].path);
                        out.writeByte(animations[i].rows);
                        out.writeByte(animations[i].columns);
                        out.writeByte(animations[i].frameDelay);
                    } else {
                        out.writeUTF("$");
                    }
                }
            }
            out.writeInt(backgroundIndex);
            out.writeInt(backColor);
            out.writeInt(pictureList.size());
            for (int i = 0; i < pictureList.size(); i++) {
                out.writeInt(((Integer) pictureList.elementAt(i)).intValue());
            }
            out.writeInt(overlay[0]);
            out.writeInt(overlay[1]);
            out.writeInt(overlay[2]);
            out.writeInt(pictureSprites.size());
            for (int i = 0; i < pictureSprites.size(); i++) {
                out.writeInt(((Integer) pictureSprites.elementAt(i)).intValue());
            }
            out.writeInt(animationList.size());
            for (int i = 0; i < animationList.size(); i++) {
                // counters still running are saved as their start values
                if (i % 7 != 4 && i % 7 != 6) {
                    out.writeInt(((Integer) animationList.elementAt(i)).intValue());
                } else {
                    out.writeInt(((Integer) animationList.elementAt(i - 1)).intValue());
                }
            }
            if (counters != null) {
                for (int i = 0; i < 20; i++) {
                    out.writeInt(counters[i]);
                }
            }
            if (variables != null) {
                for (int i = 0; i < variables.length; i++) {
                    out.writeInt(variables[i]);
                }
            }
            if (switches != null) {
                for (int i = 0; i < switches.length; i++) {
                    out.writeBoolean(switches[i]);
                }
            }
            if (choiceLists != null) {
                for (int i = 0; i < choiceLists.length; i++) {
                    out.writeInt(choiceLists[i].size());
                    for (int j = 0; j < choiceLists[i].size(); j++) {
                        out.writeInt(((Integer) choiceLists[i].elementAt(j)).intValue());
                    }
                }
            }
            out.writeInt(musicId);
            out.writeInt(musicLoops);
            out.writeInt(numberList.size());
            for (int i = 0; i < numberList.size(); i++) {
                out.writeInt(((Integer) numberList.elementAt(i)).intValue());
            }
            out.writeInt(shadowEnabled ? 1 : 0);
            out.writeInt(autoPurchase ? 1 : 0);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("judge", true);
            try {
                // On an empty store the first addRecord gets id 1, which later saves overwrite.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            out.close();
            bytes.close();
            System.gc();
        } catch (Exception e) {
            // Any error is printed, and nothing more is done.
            System.out.println("CScriptExecutor::saveGame() error.");
            e.printStackTrace();
        }
    }

    public final void loadGameAsync() {
        new StateLoader(this).start();
    }

    /**
     * Returns the index of an operator or bracket in conditionTokens, from 1 to 5; anything else
     * gives -1.
     */
    private int operatorIndex(String token) {
        for (int i = 1; i < 6; i++) {
            if (token.compareTo(conditionTokens[i]) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans down from the top for the first value from 0 to 6, skipping the 7 and 8 results above
     * it; returns -1 if there is none.
     */
    private static int topOperator(Vector stack) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            int value;
            if ((value = ((Integer) stack.elementAt(i)).intValue()) >= 0 && value <= 6) {
                return value;
            }
        }
        return -1;
    }

    /**
     * When both sides are numbers or I, S, K or % tokens, any of the six comparisons applies. When
     * both sides are flag tokens, only '=' can be true. Mixed kinds give false. Example: B2=1
     * compares switches[2] with true.
     */
    private boolean compareValues(String left, String operator, String right) {
        if (isOperand(left) && isOperand(right)) {
            int leftValue = resolveValue(left);
            int rightValue = resolveValue(right);
            if (operator.compareTo("=") == 0) {
                return leftValue == rightValue;
            }
            if (operator.compareTo("<>") == 0) {
                return leftValue != rightValue;
            }
            if (operator.compareTo("<") == 0) {
                return leftValue < rightValue;
            }
            if (operator.compareTo("<=") == 0) {
                return leftValue <= rightValue;
            }
            if (operator.compareTo(">") == 0) {
                return leftValue > rightValue;
            }
            if (operator.compareTo(">=") == 0) {
                return leftValue >= rightValue;
            }
            return false;
        }
        if (isBoolToken(left) && isBoolToken(right)) {
            boolean leftValue = resolveBool(left);
            boolean rightValue = resolveBool(right);
            if (operator.compareTo("=") == 0) {
                return leftValue == rightValue;
            }
            return false;
        }
        return false;
    }

    // operator-precedence evaluation; comparisons become 7 (true) or 8 (false)
    private boolean evaluateCondition(String condition) {
        if (condition != null) {
            Vector tokens = new Vector();
            conditionStack.removeAllElements();
            conditionStack.addElement(new Integer(6));
            parsePos = 0;
            for (String token = nextToken(condition); token != null; token = nextToken(condition)) {
                if (isOperand(token)) {
                    // A comparison always takes the next two tokens as its operator and right
                    // side.
                    if (compareValues(token, nextToken(condition), nextToken(condition))) {
                        tokens.addElement(new Integer(7));
                    } else {
                        tokens.addElement(new Integer(8));
                    }
                } else if (isBoolToken(token)) {
                    if (compareValues(token, nextToken(condition), nextToken(condition))) {
                        tokens.addElement(new Integer(7));
                    } else {
                        tokens.addElement(new Integer(8));
                    }
                } else {
                    tokens.addElement(new Integer(operatorIndex(token)));
                }
            }
            tokens.addElement(new Integer(6));
            while (tokens.size() > 0) {
                int top = topOperator(conditionStack);
                int next;
                if ((next = ((Integer) tokens.elementAt(0)).intValue()) != 7 && next != 8) {
                    if (top >= 0) {
                        // Looks up the top operator against the next token: 0 reduces the top, 1
                        // or 2 shifts, and 3 fails.
                        switch (precedenceTable[top][next]) {
                            case 0: {
                                int op = topOperator(conditionStack);
                                int size = conditionStack.size();
                                boolean reduced;
                                switch (op) {
                                    // '!' with a result above it becomes the opposite result.
                                    case 1:
                                        if (size >= 2) {
                                            int operand = ((Integer) conditionStack.elementAt(size - 1)).intValue();
                                            int operator;
                                            if ((operator = ((Integer) conditionStack.elementAt(size - 2)).intValue()) == 1
                                                    && operand == 7) {
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.addElement(new Integer(8));
                                                reduced = true;
                                                break;
                                            }
                                            if (operator == 1 && operand == 8) {
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.addElement(new Integer(7));
                                                reduced = true;
                                                break;
                                            }
                                            reduced = false;
                                            break;
                                        }
                                        reduced = false;
                                        break;
                                    // && gives 7 only when both sides are 7.
                                    case 2:
                                        if (size >= 3) {
                                            int right = ((Integer) conditionStack.elementAt(size - 1)).intValue();
                                            int operator = ((Integer) conditionStack.elementAt(size - 2)).intValue();
                                            int left = ((Integer) conditionStack.elementAt(size - 3)).intValue();
                                            if (operator == 2 && (right == 7 || right == 8) && (left == 7 || left == 8)) {
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                if (right == 7 && left == 7) {
                                                    conditionStack.addElement(new Integer(7));
                                                } else {
                                                    conditionStack.addElement(new Integer(8));
                                                }
                                                reduced = true;
                                                break;
                                            }
                                            reduced = false;
                                            break;
                                        }
                                        reduced = false;
                                        break;
                                    // || gives 8 only when both sides are 8.
                                    case 3:
                                        if (size >= 3) {
                                            int right = ((Integer) conditionStack.elementAt(size - 1)).intValue();
                                            int operator = ((Integer) conditionStack.elementAt(size - 2)).intValue();
                                            int left = ((Integer) conditionStack.elementAt(size - 3)).intValue();
                                            if (operator == 3 && (right == 7 || right == 8) && (left == 7 || left == 8)) {
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                if (right == 8 && left == 8) {
                                                    conditionStack.addElement(new Integer(8));
                                                } else {
                                                    conditionStack.addElement(new Integer(7));
                                                }
                                                reduced = true;
                                                break;
                                            }
                                            reduced = false;
                                            break;
                                        }
                                        reduced = false;
                                        break;
                                    // ')' folds '(' result ')' into the result alone.
                                    case 5:
                                        if (size >= 3) {
                                            int close = ((Integer) conditionStack.elementAt(size - 1)).intValue();
                                            int inner = ((Integer) conditionStack.elementAt(size - 2)).intValue();
                                            int open = ((Integer) conditionStack.elementAt(size - 3)).intValue();
                                            if (close == 5 && (inner == 7 || inner == 8) && open == 4) {
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                conditionStack.removeElementAt(conditionStack.size() - 1);
                                                if (inner == 7) {
                                                    conditionStack.addElement(new Integer(7));
                                                } else {
                                                    conditionStack.addElement(new Integer(8));
                                                }
                                                reduced = true;
                                                break;
                                            }
                                            reduced = false;
                                            break;
                                        }
                                        reduced = false;
                                        break;
                                    default:
                                        reduced = false;
                                        break;
                                }
                                // A top that cannot be reduced makes the whole condition false.
                                if (!reduced) {
                                    return false;
                                }
                                continue;
                            }
                            case 1:
                            case 2:
                                tokens.removeElementAt(0);
                                conditionStack.addElement(new Integer(next));
                                continue;
                            case 3:
                                return false;
                            default:
                                continue;
                        }
                    }
                    return false;
                }
                tokens.removeElementAt(0);
                conditionStack.addElement(new Integer(next));
            }
            // A well-formed condition leaves exactly the start marker, one result and the end
            // marker.
            if (conditionStack.size() == 3) {
                if (((Integer) conditionStack.elementAt(1)).intValue() == 7) {
                    return true;
                }
                if (((Integer) conditionStack.elementAt(1)).intValue() == 8) {
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the caption body to its first page.
     */
    private void resetScroll() {
        scrollOffset = 0;
        scrollLimit = 0;
        scrollBase = 0;
    }

    /**
     * Keeps the dialog's typing counters while a caption panel or the browser is open, for
     * restoreScroll.
     */
    private void saveScroll() {
        savedVisibleChars = visibleChars;
        savedTotalChars = totalChars;
    }

    /**
     * Puts the dialog counters back and clears the saved copy, so a second restore gives 0.
     */
    private void restoreScroll() {
        visibleChars = savedVisibleChars;
        totalChars = savedTotalChars;
        savedVisibleChars = 0;
        savedTotalChars = 0;
    }

    private void drawTalkBox(Graphics g) {
        g.drawImage(talkBox, 0, bottomY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears the three caption fields, then fills them for a valid index and loads the image when
     * a path is given; an invalid index leaves all three null.
     */
    private void loadCaption(int index) {
        captionTop = null;
        captionBottom = null;
        captionImage = null;
        if (index >= 0 && index < captions.length) {
            captionTop = captions[index][0];
            captionBottom = captions[index][1];
            String path;
            if ((path = captions[index][2]) != null && path.length() > 0) {
                captionImage = Util.loadImage(path, false);
            }
        }
    }

    /**
     * Spaces, ASCII or ideographic, are 8 pixels wide, characters above U+0100 are 16, and all
     * others take the font's width. Wrapping and layout use this rather than Font.stringWidth.
     */
    static int charWidth(char ch) {
        if (ch != ' ' && ch != '\u3000') {
            if (ch > '\u0100') {
                return 16;
            }
            return GameCanvas.defaultFont.charWidth(ch);
        }
        return 8;
    }

    /**
     * Sums charWidth over the text, so any '$' codes are measured as ordinary characters.
     */
    static int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    private static void drawPlainText(Graphics g, String text, int x, int y, int anchor) {
        GameScreen.drawText(g, text, x, y, anchor);
    }

    /**
     * Reads the script resource into lines and parses it, while state 0 shows loading progress.
     * Any exception ends loading silently, leaving screenState at 0.
     */
    static void loadScript(ScriptExecutor executor, String path) {
        scriptPath = path;
        executor.screenState = 0;
        executor.stepReady = true;
        try {
            // the resource starts with a two-byte length, followed by newline-separated UTF-8 lines
            InputStream in;
            int size;
            // The size comes from the first two bytes read big-endian, so a resource of 300 data
            // bytes starts with 0x01 0x2C. read() may return fewer bytes than asked, so it is
            // called until data is full or the stream ends.
            byte[] data = new byte[size = ((in = executor.getClass().getResourceAsStream(scriptPath)).read() << 8)
                    + in.read()];
            int read = 0;
            int count;
            while (read < size && (count = in.read(data, read, size - read)) > 0) {
                read += count;
            }
            in.close();
            System.gc();
            int lineStart = 0;
            int lineLength = 0;
            // loadPercent example: at byte 150 of 300, (15000 + 1) / 300 = 50.
            for (int i = 0; i < data.length; i++) {
                executor.loadPercent = (i * 100 + 1) / data.length;
                if (executor.loadPercent >= 100) {
                    executor.loadPercent = 100;
                }
                // Bytes after the last '\n' never form a line. The '\r' before each '\n' stays in
                // the line for nextToken.
                if ((char) data[i] == '\n') {
                    byte[] lineBytes = new byte[lineLength];
                    for (int j = 0; j < lineLength; j++) {
                        lineBytes[j] = data[j + lineStart];
                    }
                    executor.lines.addElement(new String(lineBytes, "UTF-8"));
                    lineStart = i + 1;
                    lineLength = 0;
                } else {
                    lineLength++;
                }
            }
            System.gc();
            // The header is parsed only after every line has been split.
            executor.parseScript();
            Util.loadMessage(false);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Package-private static access to private state; each setter returns the value it stored.
     */
    static boolean setNeedsRedraw(ScriptExecutor executor) {
        executor.needsRedraw = true;
        return true;
    }

    static int setCurrentBlock(ScriptExecutor executor, int currentBlock) {
        executor.currentBlock = currentBlock;
        return currentBlock;
    }

    static int setLineIndex(ScriptExecutor executor, int lineIndex) {
        executor.lineIndex = lineIndex;
        return lineIndex;
    }

    /**
     * Returns the live vector rather than a copy, so changes made through it reach the executor.
     */
    static Vector getCallStack(ScriptExecutor executor) {
        return executor.callStack;
    }

    static int[] getRegisters(ScriptExecutor executor) {
        return executor.registers;
    }

    static void clearPictures(ScriptExecutor executor) {
        executor.clearPictures();
    }

    static ImageSprite[] getPictures(ScriptExecutor executor) {
        return executor.pictures;
    }

    /**
     * Same as the instance loadPicture, with flags passed through.
     */
    static void loadPicture(ScriptExecutor executor, int index, String path, int srcX, int srcY, int srcWidth,
            int srcHeight, int flags, int colorKey) {
        executor.loadPicture(index, path, srcX, srcY, srcWidth, srcHeight, flags, colorKey);
    }

    static void clearAnimations(ScriptExecutor executor) {
        executor.clearAnimations();
    }

    static SpriteSlot[] getAnimations(ScriptExecutor executor) {
        return executor.animations;
    }

    static int setBackgroundIndex(ScriptExecutor executor, int backgroundIndex) {
        executor.backgroundIndex = backgroundIndex;
        return backgroundIndex;
    }

    static int getBackgroundIndex(ScriptExecutor executor) {
        return executor.backgroundIndex;
    }

    static ImageSprite setCurrentPicture(ScriptExecutor executor, ImageSprite currentPicture) {
        executor.currentPicture = currentPicture;
        return currentPicture;
    }

    static int setBackColor(ScriptExecutor executor, int backColor) {
        executor.backColor = backColor;
        return backColor;
    }

    static Vector getPictureList(ScriptExecutor executor) {
        return executor.pictureList;
    }

    static int[] getOverlay(ScriptExecutor executor) {
        return executor.overlay;
    }

    static Vector getPictureSprites(ScriptExecutor executor) {
        return executor.pictureSprites;
    }

    static Vector getAnimationList(ScriptExecutor executor) {
        return executor.animationList;
    }

    static int[] getCounters(ScriptExecutor executor) {
        return executor.counters;
    }

    static int[] getVariables(ScriptExecutor executor) {
        return executor.variables;
    }

    static boolean[] getSwitches(ScriptExecutor executor) {
        return executor.switches;
    }

    static Vector[] getChoiceLists(ScriptExecutor executor) {
        return executor.choiceLists;
    }

    static int setMusicId(ScriptExecutor executor, int musicId) {
        executor.musicId = musicId;
        return musicId;
    }

    static int setMusicLoops(ScriptExecutor executor, int musicLoops) {
        executor.musicLoops = musicLoops;
        return musicLoops;
    }

    static int getMusicId(ScriptExecutor executor) {
        return executor.musicId;
    }

    static int getMusicLoops(ScriptExecutor executor) {
        return executor.musicLoops;
    }

    static Vector getNumberList(ScriptExecutor executor) {
        return executor.numberList;
    }

    static boolean setShadowEnabled(ScriptExecutor executor, boolean shadowEnabled) {
        executor.shadowEnabled = shadowEnabled;
        return shadowEnabled;
    }

    static boolean setAutoPurchase(ScriptExecutor executor, boolean autoPurchase) {
        executor.autoPurchase = autoPurchase;
        return autoPurchase;
    }

    /**
     * Package access to saveClip and restoreClip.
     */
    static int[] copyClip(Graphics g) {
        return saveClip(g);
    }

    static void applyClip(Graphics g, int[] clip) {
        restoreClip(g, clip);
    }
}
