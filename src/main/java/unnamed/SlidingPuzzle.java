/*
 * Runs a timed swap puzzle on a fixed 176x208 screen: the script's image is cut into a boardRows x
 * boardCols grid whose pieces are shuffled, and the player swaps two cells at a time. tileOrder
 * maps each board cell to the source piece drawn there, and the puzzle is solved when it reads 0,
 * 1, 2 and so on in order. phase links the methods: 1 waits for a first cell, 2 for the cell to
 * swap with, 3 is won and 4 is lost, set by tick() when time runs out. FIRE in phase 3 or 4 sets
 * bonus and returns to the scene panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingPuzzle extends GameScreen {
  private int phase = 0;

  private int imageWidth = 0;

  private int imageHeight = 0;

  private int tileWidth = 0;

  private int tileHeight = 0;

  private int boardRows = 4;

  private int boardCols = 4;

  /**
   * tileOrder[cell] is the source piece id shown at that board cell; both use row-major order with
   * boardCols columns.
   */
  private int[] tileOrder = null;

  private int originX = 0;

  private int originY = 0;

  private int cursor = 0;

  /**
   * Board cell chosen as the first half of a swap, or -1 when none is chosen.
   */
  private int selected = -1;

  private int timeLimit = 60;

  private long startTime = 0;

  private long elapsedSeconds = 0;

  private ScriptExecutor scene = null;

  public int bonus = 0;

  private Image boardImage = null;
  private Image backImage = null;
  private Image[] borderImages = new Image[3];
  private Image[] timerImages = new Image[2];
  private Image[] labelImages = new Image[2];
  private Image flowerImage = null;

  public final void load() {
    scene = game.gameScene.scene;
    bonus = 0;

    try {
      int caseIdx = scene.subScriptIndex;
      String[] script = scene.sceneTexts[caseIdx];
      int idx = 0;
      timeLimit = Integer.parseInt(script[idx++]);
      String tex = script[idx++];
      boardImage = Util.loadImage(tex, false);
      imageWidth = boardImage.getWidth();
      imageHeight = boardImage.getHeight();
      boardRows = Integer.parseInt(script[idx++]);
      boardCols = Integer.parseInt(script[idx++]);
      // Integer division: a 150-pixel-wide image with 4 columns gives 37-pixel tiles, so the
      // pieces cover 148 pixels while the frame is sized from the full 150.
      tileWidth = imageWidth / boardCols;
      tileHeight = imageHeight / boardRows;

      tileOrder = new int[boardRows * boardCols];
      for (int i = 0; i < boardRows * boardCols; i++)
        tileOrder[i] = i;
      Util.shuffle(tileOrder);

      // Centres the whole image rather than the tiled area.
      originX = (176 - imageWidth) / 2;
      originY = (208 - imageHeight) / 2;
      selected = -1;
      cursor = 0;
      phase = 1;

      borderImages[0] = Util.loadImage("_jiao.png", false);
      borderImages[1] = Util.loadImage("_bian0.png", false);
      borderImages[2] = Util.loadImage("_bian1.png", false);
      timerImages[0] = Util.loadImage("_tiao0.png", false);
      timerImages[1] = Util.loadImage("_tiao1.png", false);
      labelImages[0] = Util.loadImage("_zi0.png", false);
      labelImages[1] = Util.loadImage("_zi1.png", false);
      flowerImage = Util.loadImage("_hua.png", false);

      // Unlike the pair game, there is no preview, so the clock starts as soon as loading ends.
      startTime = System.currentTimeMillis();
      elapsedSeconds = 0;
      if (ScriptExecutor.backPictureMode == 1) {
        backImage = Util.loadImage(ScriptExecutor.backPicturePath,
            false);
        if (backImage == null)
          ScriptExecutor.backPictureMode = 2;
      }
    } catch (Exception e) {
      System.out.println("sub game initialize failed!");
      boardImage = null;
      tileOrder = null;
      scene = null;
      game.showPanel(game.gameScene);
    }
  }

  public final void release() {
    boardImage = null;
    tileOrder = null;
    scene = null;
    for (int i = 0; i < borderImages.length; i++)
      borderImages[i] = null;
    for (int i = 0; i < timerImages.length; i++)
      timerImages[i] = null;
    for (int i = 0; i < labelImages.length; i++)
      labelImages[i] = null;
    flowerImage = null;
    backImage = null;
  }

  public final void tick() {
    switch (phase) {
      case 1:
      case 2:
        // Both picking phases are timed; the test is strictly greater, so a limit of 60 fails only
        // at second 61.
        elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        if (elapsedSeconds > timeLimit)
          phase = 4;
        break;
    }
  }

  private void drawCursor(Graphics g, int index, int color) {
    g.setColor(color);

    if (index < 0)
      return;
    int row = index / boardCols;
    int col = index % boardCols;
    g.drawRect(originX + col * tileWidth - 1, originY + row * tileHeight - 1,
        tileWidth + 2, tileHeight + 2);
    g.drawRect(originX + col * tileWidth, originY + row * tileHeight, tileWidth,
        tileHeight);
  }

  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, 176, 208);
    int border = 5;
    // The screen is cleared even when the back image is drawn over it.
    Util.clearScreen(graphics);
    if (backImage != null) {
      graphics.drawImage(backImage, 0, 0, Graphics.LEFT
          | Graphics.TOP);
      border = 1;
    } else {
      int[] fill = { 0xfffee7 };
      Util.drawNinePatch(graphics, borderImages, fill,
          1, 0, 0, 0, 176,
          208);
      int hw = flowerImage.getWidth() / 2;
      int hh = flowerImage.getHeight();
      ImageDrawer.drawClipped(graphics, flowerImage, 0, 0, 0, 0, hw, hh);
      ImageDrawer.drawClipped(graphics, flowerImage,
          176 - hw, 208 - hh, hw, 0, hw, hh);
    }

    int brdx = originX - border;
    int brdy = originY - border;
    int brdw = imageWidth + (border << 1) - 1;
    int brdh = imageHeight + (border << 1) - 1;
    graphics.setColor(116, 62, 44);
    graphics.drawRect(brdx, brdy, brdw, brdh);
    graphics.drawRect(brdx - 1, brdy - 1, brdw + 2, brdh + 2);

    int lx = originX;
    int ly = brdy - timerImages[0].getHeight() - 4;
    int tw = imageWidth - labelImages[0].getWidth();
    int timeLeft = timeLimit - (int) elapsedSeconds;
    Util.drawBar(graphics, timerImages, timeLeft,
        timeLimit, lx, ly, tw);
    graphics.drawImage(labelImages[0], lx + tw + 2, ly,
        Graphics.LEFT | Graphics.TOP);

    if (labelImages[1] != null)
      graphics.drawImage(labelImages[1],
          88,
          brdy + brdh + 4, Graphics.HCENTER | Graphics.TOP);

    if (boardImage == null || tileOrder == null)
      return;

    int[] fill = { 0xfffee7 };
    int count = tileOrder.length;
    // Every cell is drawn in every phase, so the board stays visible behind the win and loss
    // buttons.
    for (int cell = 0; cell < count; cell++) {
      int row = cell / boardCols;
      int col = cell % boardCols;
      int tile = tileOrder[cell];
      // The source piece's position comes from its id: with boardCols 4, id 6 is cut from source
      // row 1, column 2.
      int srcRow = tile / boardCols;
      int srcCol = tile % boardCols;
      ImageDrawer.drawClipped(graphics, boardImage, originX
          + col * tileWidth, originY + row * tileHeight, srcCol
          * tileWidth, srcRow * tileHeight, tileWidth,
          tileHeight);
    }

    switch (phase) {
      case 1:
        drawCursor(graphics, cursor, 0xff0000);
        break;
      case 2:
        drawCursor(graphics, selected, 0x0000ff);
        drawCursor(graphics, cursor, 0xff0000);
        break;
      case 3:
        Util.drawButton(graphics, borderImages, fill,
            1, 0, "游戏成功");

        break;
      case 4:
        Util.drawButton(graphics, borderImages, fill,
            1, 0, "游戏失败");
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    int gameAction = gameAction(keyCode);
    if (boardImage == null || tileOrder == null)
      return;
    switch (phase) {
      case 1:
      case 2:
        int len = tileOrder.length;
        // rowBase is the first index of the cursor's row, so LEFT and RIGHT wrap within the row,
        // while UP and DOWN wrap through all cells.
        int rowBase = cursor / boardCols * boardCols;

        switch (gameAction) {
          case Canvas.LEFT:
            cursor = rowBase
                + (cursor - rowBase + boardCols - 1)
                % boardCols;
            break;
          case Canvas.RIGHT:
            cursor = rowBase
                + (cursor - rowBase + 1) % boardCols;
            break;
          case Canvas.UP:
            cursor = (cursor + len - boardCols)
                % len;
            break;
          case Canvas.DOWN:
            cursor = (cursor + boardCols)
                % len;
            break;
          case Canvas.FIRE:
            // Any cell can be selected; choosing the same cell again swaps it with itself, so only
            // the solved check and the return to phase 1 take effect.
            if (phase == 1) {
              selected = cursor;
              phase = 2;
            } else if (phase == 2) {
              int tmp = tileOrder[selected];
              tileOrder[selected] = tileOrder[cursor];
              tileOrder[cursor] = tmp;

              // solved when the tile order is ascending
              boolean solved = false;
              if (boardImage != null && tileOrder != null) {
                int count = tileOrder.length;
                int pos = 0;
                // The loop stops at the first place where a larger id comes before a smaller one,
                // so pos reaches count - 1 only when the whole order ascends; a single-cell board
                // counts as solved at once.
                for (pos = 0; pos < count - 1; pos++) {
                  if (tileOrder[pos] > tileOrder[pos + 1])
                    break;
                }
                solved = pos == count - 1;
              }

              if (solved)
                phase = 3;
              else
                phase = 1;
            }
            break;
        }
        break;
      case 3:
        // Only FIRE leaves a finished puzzle; other keys are ignored in phases 3 and 4.
        if (gameAction == Canvas.FIRE) {
          bonus = 1000;
          game.showPanel(game.gameScene);
        }
        break;
      case 4:
        if (gameAction == Canvas.FIRE) {
          bonus = 0;
          game.showPanel(game.gameScene);
        }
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
