/*
 * Tests the title menu of seven items, telling the highlighted item by the frame colour at pixel
 * (88, 190). It covers wrap-around movement, Continue with no save, the Help and About overlays,
 * sound settings kept across a restart, the More Games link, and Exit. title() brings up a fresh
 * title screen for each test, and pick() selects an item by its position.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class TitleMenuTest {
  // The frame colours of /_fun1.png, one per menu item.
  private static final int[] ITEMS = {0xe04040, 0xe0a040, 0xe0e040, 0x40e040, 0x40e0e0, 0x4040e0, 0xc040c0};

  private static Game title() throws Exception {
    Game game = new Game();
    game.toTitle(true);
    return game;
  }

  /**
   * Counts DOWN presses from item 0, so it needs the cursor on the first item, as on a fresh
   * title.
   */
  private static void pick(Game game, int item) throws Exception {
    game.keys(game.code(Canvas.DOWN), item);
    game.shows(88, 190, ITEMS[item]);
    game.key(game.code(Canvas.FIRE));
  }

  @Test
  public void upAndDownMoveOverTheSevenItemsAndNewGameStartsTheStory() throws Exception {
    Game game = title();
    try {
      // From item 0, one DOWN reaches item 1, and two UPs wrap past the top to item 6. A further
      // DOWN wraps back to item 0.
      game.key(game.code(Canvas.DOWN));
      game.shows(88, 190, ITEMS[1]);
      game.keys(game.code(Canvas.UP), 2);
      game.shows(88, 190, ITEMS[6]);
      game.key(game.code(Canvas.DOWN));
      game.shows(88, 190, ITEMS[0]);
      // The soft key -6 selects the item, here New Game, just as FIRE does in pick().
      game.key(-6);
      game.await(game.canvas.gameScene);
      assertFalse(game.canvas.gameScene.skipRequested);
    } finally {
      game.stop();
    }
  }

  @Test
  public void continueWithoutASaveStartsANewGame() throws Exception {
    Game game = title();
    try {
      // Removing the "judge" record store leaves Continue with no save, so it must behave like New
      // Game.
      Game.deleteStore("judge");
      pick(game, 1);
      game.await(game.canvas.gameScene);
      assertFalse(game.canvas.gameScene.skipRequested);
    } finally {
      game.stop();
    }
  }

  @Test
  public void helpAndAboutOverlaysScrollAndClose() throws Exception {
    Game game = title();
    try {
      pick(game, 2);
      assertNotNull(game.canvas.overlay);
      int[] help = game.screen();
      game.key(game.code(Canvas.DOWN));
      assertFalse("help scrolls", Arrays.equals(help, game.screen()));
      game.key(-7);
      Game.until(() -> game.canvas.overlay == null);
      // The cursor is still on Help (item 2), so one DOWN and -6 open About (item 3).
      game.key(game.code(Canvas.DOWN));
      game.key(-6);
      assertNotNull(game.canvas.overlay);
      assertFalse("about shows the other text", Arrays.equals(help, game.screen()));
      game.key(-7);
      Game.until(() -> game.canvas.overlay == null);
      // A line ends at the last char that fits the box: four 16-px chars in 64 px.
      ScrollText text = new ScrollText();
      text.setText("一二三四五六七八", 0, 0, 64, 72, 0, 0);
      assertArrayEquals(new int[] {0, 4, 4, 8}, (int[]) Game.field(text, "lineOffsets"));
    } finally {
      game.stop();
    }
  }

  @Test
  public void soundSettingsConfirmIsStoredAndCancelRestores() throws Exception {
    Game game = title();
    try {
      // Starts from level 5: two RIGHTs give 7, confirmed by the green mark at x = 65 + 34. The
      // second FIRE reopens the setting. Seven LEFTs bring it to 0, and -7 cancels back to 7.
      Util.soundLevel = 5;
      pick(game, 4);
      game.keys(game.code(Canvas.RIGHT), 2);
      game.shows(65 + 34, 170, 0x40e040);
      game.key(game.code(Canvas.FIRE));
      assertEquals(7, Util.soundLevel);
      game.key(game.code(Canvas.FIRE));
      game.keys(game.code(Canvas.LEFT), 7);
      assertEquals(0, Util.soundLevel);
      game.key(-7);
      assertEquals(7, Util.soundLevel);
    } finally {
      game.stop();
    }
    // The level is reset to 5 in memory, so finding 7 on a new title shows the confirmed value was
    // stored and reloaded.
    Util.soundLevel = 5;
    Game again = title();
    try {
      assertEquals(7, Util.soundLevel);
    } finally {
      again.stop();
    }
  }

  @Test
  public void moreGamesOpensTheWapUrl() throws Exception {
    final StringBuffer shown = new StringBuffer();
    // Collects the text of every emulator message, so the test can wait for the link that More
    // Games opens.
    Message.addListener((level, title, text, t) -> shown.append(text));
    Game game = title();
    try {
      pick(game, 5);
      Game.until(() -> shown.indexOf("http://localhost:8080/") >= 0);
    } finally {
      game.stop();
    }
  }

  @Test
  public void exitShowsTheNewsPageThenDestroysTheMidlet() throws Exception {
    Game game = title();
    // There is no stop() here: the test ends by waiting for -7 on the news page to clear the
    // engine.
    pick(game, 6);
    // The test resource /news holds one entry.
    Game.until(() -> Game.field(game.canvas.titleScreen, "textView") != null);
    assertEquals("News text", ((ScrollText) Game.field(game.canvas.titleScreen, "textView")).text);
    assertNotNull(game.canvas.engine);
    game.key(-7);
    Game.until(() -> game.canvas.engine == null);
  }
}
