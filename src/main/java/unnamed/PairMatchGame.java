/*
 * Runs a timed pair-matching mini game on a fixed 176x208 screen, set up from the current scene's
 * script row. phase drives everything: 1 previews all tiles, 2 waits for a first pick, 3 for a
 * second, 4 pauses before judging the pair, 5 is won and 6 is lost. tick() moves between phases by
 * tick counts and wall-clock seconds, keyPressed() moves the cursor and makes picks, and paint()
 * draws the frame, the timer bar, the grid and the tiles chosen by phase. A key press in phase 5
 * or 6 sets bonus and returns to the scene panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Memory game: tiles are shown face up for a while, then turned face down, and the player uncovers
 * matching pairs before the time limit runs out. revealed[i] is 1 while tile i is visible and 0
 * while it is face down.
 */
public final class PairMatchGame extends GameScreen {
  private int phase = 0;

  /**
   * Counts ticks inside phase 1, the preview, and phase 4, the pause after a second pick.
   */
  private int stateTicks = 0;

  private int sheetRows = 0;

  private int sheetCols = 0;

  private int tileWidth = 0;

  private int tileHeight = 0;

  private int boardRows = 4;

  private int boardCols = 4;

  private int cellWidth = 0;

  private int cellHeight = 0;

  /**
   * Holds, for each board cell in row-major order, the id of the sheet tile shown there; ids are
   * filled in matching halves, so each placed id appears an even number of times.
   */
  private int[] tileIndex = null;

  private int[] revealed = null;

  private int originX = 0;

  private int originY = 0;

  private int cursor = 0;

  /**
   * -1 means no cell has been picked; firstPick and secondPick are board cell indexes.
   */
  private int firstPick = -1;

  private int secondPick = -1;

  private int timeLimit = 60;

  private long startTime = 0;

  /**
   * Whole seconds since the tiles were hidden, recomputed from startTime in phases 2 and 3.
   */
  private long elapsedSeconds = 0;

  private ScriptExecutor scene = null;

  /**
   * Set to 1000 when a won game is left and to 0 when a lost game is left.
   */
  public int bonus = 0;

  private Image backImage = null;

  private Image sheetImage = null;
  private Image[] borderImages = new Image[3];
  private Image[] timerImages = new Image[2];
  private Image[] labelImages = new Image[2];
  private Image flowerImage = null;

  /**
   * Reads this scene's script row in a fixed order: time limit, sheet image, sheet rows, sheet
   * columns, an optional image name or "null", board rows, board columns. Any parse or load
   * failure returns to the scene panel.
   */
  public final void load() {
    this.scene = game.gameScene.scene;
    this.bonus = 0;

    try {
      int lvl = this.scene.subScriptIndex;
      String[] script = this.scene.sceneTexts[lvl];
      int idx = 0;
      this.timeLimit = Integer.parseInt(script[idx++]);
      String tex = script[idx++];
      this.sheetImage = Util.loadImage(tex, false);
      this.sheetRows = Integer.parseInt(script[idx++]);
      this.sheetCols = Integer.parseInt(script[idx++]);
      // Integer division, so leftover sheet pixels beyond sheetCols * tileWidth are never shown.
      this.tileWidth = this.sheetImage.getWidth() / this.sheetCols;
      this.tileHeight = this.sheetImage.getHeight() / this.sheetRows;
      tex = script[idx++];
      if (tex.compareTo("null") != 0)
        Util.loadImage(tex, false);
      this.boardRows = Integer.parseInt(script[idx++]);
      this.boardCols = Integer.parseInt(script[idx++]);
      // Each cell is 4 pixels larger than a tile, and drawTile centres the tile, leaving a 2-pixel
      // gap on each side.
      this.cellWidth = this.tileWidth + 4;
      this.cellHeight = this.tileHeight + 4;

      int total = this.boardRows * this.boardCols;
      int totalTiles = this.sheetRows * this.sheetCols;
      this.tileIndex = new int[total];
      this.revealed = new int[total];

      // The first and second halves get the same ids. With a 4x4 board (16 cells) and a 6-tile
      // sheet, i runs 0 to 7 and gives 0,1,2,3,4,5,0,1 in each half, so ids 0 and 1 appear four
      // times.
      for (int i = 0; i < total / 2; i++)
        this.tileIndex[i] = this.tileIndex[total / 2 + i] = i % totalTiles;

      // The shuffle runs only after pairing, so the count of each id is already settled.
      Util.shuffle(this.tileIndex);

      for (int i = 0; i < this.boardRows * this.boardCols; i++)
        this.revealed[i] = 1;

      // Centres the board on the screen: with 32x32 tiles, cells are 36 wide, 4 columns take 144,
      // and originX is (176 - 144) / 2 = 16.
      this.originX = (176 - this.cellWidth * this.boardCols) / 2;
      this.originY = (208 - this.cellHeight * this.boardRows)
          / 2;
      this.firstPick = -1;
      this.secondPick = -1;
      this.cursor = 0;
      // Starts the preview phase with every tile visible. tick() turns the tiles face down after
      // 50 ticks.
      this.phase = 1;
      this.stateTicks = 0;
      this.borderImages[0] = Util.loadImage("_jiao.png", false);
      this.borderImages[1] = Util.loadImage("_bian0.png", false);
      this.borderImages[2] = Util.loadImage("_bian1.png", false);
      this.timerImages[0] = Util.loadImage("_tiao0.png", false);
      this.timerImages[1] = Util.loadImage("_tiao1.png", false);
      this.labelImages[0] = Util.loadImage("_zi0.png", false);
      this.labelImages[1] = Util.loadImage("_zi1.png", false);
      this.flowerImage = Util.loadImage("_hua.png", false);
      // In mode 1 the image at backPicturePath replaces the framed background. If it cannot be
      // loaded, mode is changed to 2.
      if (ScriptExecutor.backPictureMode == 1) {
        this.backImage = Util.loadImage(ScriptExecutor.backPicturePath, false);
        if (this.backImage == null)
          ScriptExecutor.backPictureMode = 2;
      }
    } catch (Exception e) {
      System.out.println("sub game initialize failed!");
      this.sheetImage = null;
      this.tileIndex = null;
      this.revealed = null;
      this.scene = null;
      game.showPanel(game.gameScene);
    }
  }

  public final void release() {
    this.sheetImage = null;
    this.tileIndex = null;
    this.revealed = null;
    this.scene = null;
    for (int i = 0; i < this.borderImages.length; i++)
      this.borderImages[i] = null;
    for (int i = 0; i < this.timerImages.length; i++)
      this.timerImages[i] = null;
    for (int i = 0; i < this.labelImages.length; i++)
      this.labelImages[i] = null;
    this.flowerImage = null;
    this.backImage = null;
  }

  public final void tick() {
    switch (this.phase) {
      case 0:
        return;
      case 1:
        if (this.stateTicks >= 50) {
          int i;
          if (this.tileIndex != null && this.revealed != null)
            for (i = this.tileIndex.length; i-- > 0;)
              this.revealed[i] = 0;
          this.phase = 2;
          this.stateTicks = 0;
          // The clock starts only when the tiles are hidden, so the preview does not use up the
          // time limit.
          this.startTime = System.currentTimeMillis();
          this.elapsedSeconds = 0;
        } else {
          this.stateTicks++;
        }
        return;
      case 2:
      case 3:
        // The test is strictly greater, so with a limit of 60 the player can still pick during
        // second 60, and the loss comes at 61.
        this.elapsedSeconds = (System.currentTimeMillis() - this.startTime) / 1000;
        if (this.elapsedSeconds > this.timeLimit) {
          this.phase = 6;
          return;
        }
        break;
      case 4:
        // stateTicks starts at 0 when phase 4 begins, so it counts up on 11 ticks and the pair is
        // judged on the 12th.
        if (this.stateTicks > 10) {
          // On a match both tiles stay uncovered. On a mismatch they were never set to revealed, so
          // clearing the picks is enough to hide them again.
          if (this.tileIndex[this.firstPick] == this.tileIndex[this.secondPick]) {
            this.revealed[this.firstPick] = 1;
            this.revealed[this.secondPick] = 1;
            this.firstPick = -1;
            this.secondPick = -1;
              boolean cleared = false;
            int i;
            if (this.sheetImage != null && this.tileIndex != null && this.revealed != null) {
              // The backward scan breaks at the first face-down cell, leaving i there; i reaches
              // -1 only when every cell is revealed, which means the board is cleared.
              i = this.tileIndex.length;
              while (i-- > 0) {
                if (this.revealed[i] == 0)
                  break;
              }
              cleared = i == -1;
            }

            if (cleared)
              this.phase = 5;
            else
              this.phase = 2;
          } else {
            this.firstPick = -1;
            this.secondPick = -1;
            this.phase = 2;
          }
        } else {
          this.stateTicks++;
        }
        break;
    }
  }

  /**
   * Draws only cells already matched or still in the preview; the current picks are drawn
   * separately by paint().
   */
  private void drawTiles(Graphics graphics) {
    int i = this.tileIndex.length;
    while (i-- > 0) {
      if (this.revealed[i] > 0) {
        drawTile(graphics, i);
      }
    }
  }

  /**
   * Indexes outside the board are ignored, which also covers a pick of -1.
   */
  private void drawTile(Graphics graphics, int i) {
    int len = this.tileIndex.length;
    if (i < 0 || i >= len)
      return;
    int row = i / this.boardCols;
    int col = i % this.boardCols;
    int x = this.originX + (this.cellWidth / 2) + col * this.cellWidth
        - this.tileWidth / 2;
    int y = this.originY + (this.cellHeight / 2) + row * this.cellHeight
        - this.tileHeight / 2;
    // Sheet position comes from the tile id in row-major order: id 5 with sheetCols 4 is sheet row
    // 1, column 1.
    int sr = this.tileIndex[i] / this.sheetCols;
    int sc = this.tileIndex[i] % this.sheetCols;
    ImageDrawer.drawClipped(graphics, this.sheetImage, x, y, sc * this.tileWidth, sr
        * this.tileHeight, this.tileWidth, this.tileHeight);
  }

  /**
   * The colour is set before the index check, so a negative index still changes the current
   * colour.
   */
  private void drawCursor(Graphics g, int index, int color) {
    g.setColor(color);

    if (index < 0)
      return;
    int row = index / this.boardCols;
    int col = index % this.boardCols;
    // Two nested rectangles, one pixel apart, give a 2-pixel-thick highlight around the cell.
    g.drawRect(this.originX + col * this.cellWidth - 1, this.originY + row
        * this.cellHeight - 1, this.cellWidth + 2, this.cellHeight + 2);
    g.drawRect(this.originX + col * this.cellWidth, this.originY + row
        * this.cellHeight, this.cellWidth, this.cellHeight);
  }

  /**
   * With the back image as background the board border sits 1 pixel out from the grid,
   * otherwise 5 pixels. In the framed background the flower image's left half goes in the top-left
   * corner and its right half in the bottom-right corner.
   */
  public final void paint(Graphics graphics) {
    // Clips to the whole 176x208 screen that all the layout numbers below assume.
    graphics.setClip(0, 0, 176, 208);

    int border = 5;
    if (this.backImage != null) {
      graphics.drawImage(this.backImage, 0, 0, Graphics.LEFT
          | Graphics.TOP);
      border = 1;
    } else {
      Util.clearScreen(graphics);
      int[] fill = { 0xfffee7 };
      Util.drawNinePatch(graphics, this.borderImages, fill,
          1, 0, 0, 0, 176,
          208);
      int hw = this.flowerImage.getWidth() / 2;
      int hh = this.flowerImage.getHeight();
      ImageDrawer.drawClipped(graphics, this.flowerImage, 0, 0, 0, 0, hw, hh);
      ImageDrawer.drawClipped(graphics, this.flowerImage,
          176 - hw, 208 - hh, hw, 0, hw, hh);
    }

    int brdx = this.originX - border;
    int brdy = this.originY - border;
    // drawRect covers width + 1 pixels, so 1 is subtracted to keep the frame exactly border pixels
    // outside the grid on both sides.
    int brdw = this.boardCols * this.cellWidth + (border << 1) - 1;
    int brdh = this.boardRows * this.cellHeight + (border << 1) - 1;
    graphics.setColor(116, 62, 44);
    graphics.drawRect(brdx, brdy, brdw, brdh);
    graphics.drawRect(brdx - 1, brdy - 1, brdw + 2, brdh + 2);

    int lx = this.originX;
    // The timer bar sits 4 pixels above the board frame and starts at the grid's left edge.
    int ly = brdy - this.timerImages[0].getHeight() - 4;
    // The bar takes the grid width minus the first label's width; the label is drawn 2 pixels
    // right of the bar.
    int tw = this.boardCols * this.cellWidth
        - this.labelImages[0].getWidth();
    int timeLeft = this.timeLimit - (int) this.elapsedSeconds;
    Util.drawBar(graphics, this.timerImages, timeLeft,
        this.timeLimit, lx, ly, tw);
    graphics.drawImage(this.labelImages[0], lx + tw + 2, ly, Graphics.LEFT
        | Graphics.TOP);

    if (this.labelImages[1] != null)
      graphics.drawImage(this.labelImages[1],
          88,
          brdy + brdh + 4, Graphics.HCENTER | Graphics.TOP);

    // After a failed load, only the frame and timer are drawn; the grid and tiles are skipped.
    if (this.sheetImage == null || this.tileIndex == null
        || this.revealed == null)
      return;

    int[] fill = { 0xfffee7 };
    graphics.setColor(116, 62, 44);
    int x1 = this.originX;
    int x2 = this.originX + this.boardCols * this.cellWidth;
    int j1 = 0;
    // boardRows + 1 horizontal lines, and below boardCols + 1 vertical lines, close the outer
    // edges of the grid.
    for (j1 = 0; j1 < this.boardRows + 1; j1++) {
      int y = this.originY + j1 * this.cellHeight;
      graphics.drawLine(x1, y, x2, y);
    }
    int y1 = this.originY;
    int y2 = this.originY + this.boardRows * this.cellHeight;
    for (j1 = 0; j1 < this.boardCols + 1; j1++) {
      int x = this.originX + j1 * this.cellWidth;
      graphics.drawLine(x, y1, x, y2);
    }
    switch (this.phase) {
      case 1:
        this.drawTiles(graphics);
        break;
      case 2:
        this.drawTiles(graphics);
        this.drawCursor(graphics, this.cursor, 0xff0000);
        break;
      case 3:
        // The first pick is still face down in revealed, so it is drawn on its own here and in
        // phase 4.
        this.drawTiles(graphics);
        this.drawTile(graphics, this.firstPick);
        this.drawCursor(graphics, this.firstPick, 0x0000ff);
        this.drawCursor(graphics, this.cursor, 0xff0000);
        break;
      case 4:
        this.drawTiles(graphics);
        this.drawTile(graphics, this.firstPick);
        this.drawTile(graphics, this.secondPick);
        break;
      case 5:
        this.drawTiles(graphics);
        Util.drawButton(graphics, this.borderImages, fill,
            1, 0, "游戏成功");
        break;
      case 6:
        this.drawTiles(graphics);
        Util.drawButton(graphics, this.borderImages, fill,
            1, 0, "游戏失败");
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    // The key is mapped to a game action before the guard, so keys pressed after a failed load are
    // still translated and then ignored.
    int gameAction = gameAction(keyCode);
    if (sheetImage == null || this.tileIndex == null || revealed == null)
      return;
    switch (this.phase) {
      case 1:
        break;
      case 2:
      case 3:
        int len = this.tileIndex.length;
        // rowBase is the index of the first cell in the cursor's row, so LEFT and RIGHT wrap
        // within that row: with boardCols 4, LEFT from cell 4 gives 4 + (0 + 3) % 4 = 7.
        int rowBase = this.cursor / this.boardCols * this.boardCols;

        switch (gameAction) {
          case Canvas.LEFT:
            this.cursor = rowBase
                + (this.cursor - rowBase + this.boardCols - 1)
                % this.boardCols;
            break;
          case Canvas.RIGHT:
            this.cursor = rowBase
                + (this.cursor - rowBase + 1) % this.boardCols;
            break;
          case Canvas.UP:
            // UP and DOWN wrap through the whole board by one row: with 16 cells and boardCols 4,
            // UP from cell 1 gives (1 + 16 - 4) % 16 = 13.
            this.cursor = (this.cursor + len - this.boardCols)
                % len;
            break;
          case Canvas.DOWN:
            this.cursor = (this.cursor + this.boardCols)
                % len;
            break;
          case Canvas.FIRE:
            // Only face-down cells can be picked, and the second pick must differ from the first;
            // other presses are ignored.
            if (this.phase == 2) {
              if (this.revealed[this.cursor] == 0) {
                this.firstPick = this.cursor;
                this.phase = 3;
              }
            } else if (this.phase == 3
                && this.revealed[this.cursor] == 0
                && this.cursor != this.firstPick) {
              this.secondPick = this.cursor;
              this.phase = 4;
              // Restarts the counter so the phase 4 pause in tick() always lasts the same number
              // of ticks.
              this.stateTicks = 0;
            }
            break;
        }
        break;
      case 4:
        break;
      case 5:
      case 6:
        // Any key leaves the finished game, not only FIRE.
        this.bonus = phase == 5 ? 1000 : 0;
        game.showPanel(game.gameScene);
        break;
    }
  }

  public final void keyReleased(int keyCode) {
  }

  public final void show() {
  }

  public final void hide() {
  }
}
