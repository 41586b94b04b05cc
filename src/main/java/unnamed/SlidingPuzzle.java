package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Swap puzzle: the image is cut into a board of tiles, the tiles are shuffled, and the player
 * swaps any two tiles until they are back in order before time runs out. Phase 1 is choosing, 2
 * means one tile is selected, 3 is won, 4 is time ran out.
 */
public final class SlidingPuzzle extends GameScreen {
  private int state3 = 0;

  private int imageWidth = 0;

  private int imageHeight = 0;

  private int tileWidth = 0;

  private int tileHeight = 0;

  private int boardRows = 4;

  private int boardCols = 4;

  private int[] tileOrder = null;

  private int originX = 0;

  private int originY = 0;

  private int cursor = 0;

  private int selected = -1;

  private int timeLimit = 60;

  private long startTime = 0;

  private long elapsedSeconds = 0;

  private ScriptExecutor level = null;

  public int bonus = 0;

  private Image boardImage = null;
  private Image clearedImage = null;
  private Image[] borderImages = new Image[3];
  private Image[] timerImages = new Image[2];
  private Image[] labelImages = new Image[2];
  private Image flowerImage = null;

  /**
   * Script order: time limit, image, board rows, board columns. Unlike the memory game, the timer
   * starts immediately.
   */
  public final void load() {
    level = game.gameScene.scene;
    bonus = 0;

    try {
      int caseIdx = level.subScriptIndex;
      String[] script = level.sceneTexts[caseIdx];
      int idx = 0;
      timeLimit = Integer.parseInt(script[idx++]);
      String tex = script[idx++];
      boardImage = Util.loadImage(tex, false);
      imageWidth = boardImage.getWidth();
      imageHeight = boardImage.getHeight();
      boardRows = Integer.parseInt(script[idx++]);
      boardCols = Integer.parseInt(script[idx++]);
      // Integer division can leave right or bottom pixels of the image outside the tiles. For
      // example, a 130-pixel width with 4 columns gives 32-pixel tiles.
      tileWidth = imageWidth / boardCols;
      tileHeight = imageHeight / boardRows;

      tileOrder = new int[boardRows * boardCols];
      // tileOrder[cell] holds the source tile drawn at that cell. The puzzle is solved when
      // tileOrder[i] == i everywhere.
      for (int i = 0; i < boardRows * boardCols; i++)
        tileOrder[i] = i;
      Util.shuffle(tileOrder);

      originX = (176 - imageWidth) / 2;
      originY = (208 - imageHeight) / 2;
      selected = -1;
      cursor = 0;
      state3 = 1;

      borderImages[0] = Util.loadImage("_jiao.png", false);
      borderImages[1] = Util.loadImage("_bian0.png", false);
      borderImages[2] = Util.loadImage("_bian1.png", false);
      timerImages[0] = Util.loadImage("_tiao0.png", false);
      timerImages[1] = Util.loadImage("_tiao1.png", false);
      labelImages[0] = Util.loadImage("_zi0.png", false);
      labelImages[1] = Util.loadImage("_zi1.png", false);
      flowerImage = Util.loadImage("_hua.png", false);

      startTime = System.currentTimeMillis();
      elapsedSeconds = 0;
      if (ScriptExecutor.bootMode == 1) {
        clearedImage = Util.loadImage(ScriptExecutor.bootScript,
            false);
        if (clearedImage == null)
          ScriptExecutor.bootMode = 2;
      }
    } catch (Exception e) {
      System.out.println("sub game initialize failed!");
      boardImage = null;
      tileOrder = null;
      level = null;
      game.showPanel(game.gameScene);
    }
  }

  public final void release() {
    boardImage = null;
    tileOrder = null;
    level = null;
    for (int i = 0; i < borderImages.length; i++)
      borderImages[i] = null;
    for (int i = 0; i < timerImages.length; i++)
      timerImages[i] = null;
    for (int i = 0; i < labelImages.length; i++)
      labelImages[i] = null;
    flowerImage = null;
    clearedImage = null;
  }

  public final void tick() {
    switch (state3) {
      case 1:
      case 2:
        elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        if (elapsedSeconds > timeLimit)
          state3 = 4;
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
    SlidingPuzzle oster = this;

    int i = 0;
    int j = 0;
    int k = 0;
    int l = 0;
    int i1 = 5;
    Util.clearScreen(graphics);
    if (oster.clearedImage != null) {
      graphics.drawImage(oster.clearedImage, 0, 0, Graphics.LEFT
          | Graphics.TOP);
      i1 = 1;
    } else {
      int[] temp = { 0xfffee7 };
      Util.drawNinePatch(graphics, oster.borderImages, temp,
          1, 0, 0, 0, 176,
          208);
      int hw = oster.flowerImage.getWidth() / 2;
      int hh = oster.flowerImage.getHeight();
      ImageDrawer.drawClipped(graphics, oster.flowerImage, 0, 0, 0, 0, hw, hh);
      ImageDrawer.drawClipped(graphics, oster.flowerImage,
          176 - hw, 208 - hh, hw, 0, hw, hh);
    }

    int brdx = oster.originX - i1;
    int brdy = oster.originY - i1;
    int brdw = oster.imageWidth + (i1 << 1) - 1;
    int brdh = oster.imageHeight + (i1 << 1) - 1;
    graphics.setColor(116, 62, 44);
    graphics.drawRect(brdx, brdy, brdw, brdh);
    graphics.drawRect(brdx - 1, brdy - 1, brdw + 2, brdh + 2);

    int lx = oster.originX;
    int ly = brdy - oster.timerImages[0].getHeight() - 4;
    int tw = oster.imageWidth - oster.labelImages[0].getWidth();
    int m_width = oster.timeLimit - (int) oster.elapsedSeconds;
    Util.drawBar(graphics, oster.timerImages, m_width,
        oster.timeLimit, lx, ly, tw);
    graphics.drawImage(oster.labelImages[0], lx + tw + 2, ly,
        Graphics.LEFT | Graphics.TOP);

    if (oster.labelImages[1] != null)
      graphics.drawImage(oster.labelImages[1],
          88,
          brdy + brdh + 4, Graphics.HCENTER | Graphics.TOP);

    if (boardImage == null || tileOrder == null)
      return;

    int[] temp = { 0xfffee7 };
    int count = oster.tileOrder.length;
    for (int cell = 0; cell < count; cell++) {
      int row = cell / oster.boardCols;
      int col = cell % oster.boardCols;
      // Maps a source tile number back to its place in the image. For example, with 4 columns tile
      // 6 comes from row 1, column 2.
      int tile = oster.tileOrder[cell];
      int srcRow = tile / oster.boardCols;
      int srcCol = tile % oster.boardCols;
      ImageDrawer.drawClipped(graphics, oster.boardImage, oster.originX
          + col * oster.tileWidth, oster.originY + row * oster.tileHeight, srcCol
          * oster.tileWidth, srcRow * oster.tileHeight, oster.tileWidth,
          oster.tileHeight);
    }

    switch (oster.state3) {
      case 1:
        oster.drawCursor(graphics, oster.cursor, 0xff0000);
        break;
      case 2:
        oster.drawCursor(graphics, oster.selected, 0x0000ff);
        oster.drawCursor(graphics, oster.cursor, 0xff0000);
        break;
      case 3:
        Util.drawButton(graphics, oster.borderImages, temp,
            1, 0, "游戏成功");

        break;
      case 4:
        Util.drawButton(graphics, oster.borderImages, temp,
            1, 0, "游戏失败");
        break;
    }
  }

  public final void keyPressed(int keyCode) {
    int gameAction = gameAction(keyCode);
    if (boardImage == null || tileOrder == null)
      return;
    SlidingPuzzle oster;
    switch (state3) {
      case 1:
      case 2:
        oster = this;

        int len = oster.tileOrder.length;
        int rowBase = oster.cursor / oster.boardCols * oster.boardCols;

        switch (gameAction) {
          case Canvas.LEFT:
            oster.cursor = rowBase
                + (oster.cursor - rowBase + oster.boardCols - 1)
                % oster.boardCols;
            break;
          case Canvas.RIGHT:
            oster.cursor = rowBase
                + (oster.cursor - rowBase + 1) % oster.boardCols;
            break;
          case Canvas.UP:
            oster.cursor = (oster.cursor + len - oster.boardCols)
                % len;
            break;
          case Canvas.DOWN:
            oster.cursor = (oster.cursor + oster.boardCols)
                % len;
            break;
          case Canvas.FIRE:
            if (oster.state3 == 1) {
              // Any tile can be selected, and selecting the cursor's own cell as the second choice
              // swaps it with itself.
              oster.selected = oster.cursor;
              oster.state3 = 2;
            } else if (oster.state3 == 2) {
              int tmp = oster.tileOrder[oster.selected];
              oster.tileOrder[oster.selected] = oster.tileOrder[oster.cursor];
              oster.tileOrder[oster.cursor] = tmp;

              // solved when the tile order is ascending
              boolean solved = false;
              if (oster.boardImage != null && oster.tileOrder != null) {
                int count = oster.tileOrder.length;
                int pos = 0;
                // The loop stops at the first descent. Reaching count-1 means the order is
                // ascending, which for a permutation of 0..n-1 is the solved order.
                for (pos = 0; pos < count - 1; pos++) {
                  if (oster.tileOrder[pos] > oster.tileOrder[pos + 1])
                    break;
                }
                solved = pos == count - 1;
              }

              if (solved)
                oster.state3 = 3;
              else
                oster.state3 = 1;
            }
            break;
        }
        break;
      case 3:
        // Only FIRE leaves the result screen. A win gives bonus 1000, a loss gives 0.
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
