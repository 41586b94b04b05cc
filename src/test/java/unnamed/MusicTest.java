/*
 * Checks the title music and what happens to it when the canvas is hidden behind another
 * displayable and shown again.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
  @Test
  public void titleMusicPlaysAndAfterHelpPausesWhenHiddenAndResumesOnAKey() throws Exception {
    Game game = new Game();
    try {
      game.toTitle(true);
      Player player = game.player();
      assertEquals(Player.STARTED, player.getState());
      assertEquals(Util.soundLevel * 10, Game.field(game.canvas.engine, "volume"));
      // Two DOWNs and FIRE open the title's help overlay.
      game.keys(game.code(Canvas.DOWN), 2);
      game.key(game.code(Canvas.FIRE));
      assertNotNull(game.canvas.overlay);
      game.key(-7);
      Game.until(() -> game.canvas.overlay == null);
      Display display = Display.getDisplay(game.midlet);
      // Showing a Form hides the canvas; the engine then drops its player.
      display.setCurrent(new Form("away"));
      Game.until(() -> game.player() == null);
      display.setCurrent(game.canvas);
      Game.until(() -> GameCanvas.isRunning(game.canvas));
      // Waits for a black pixel at (88, 200) as a sign the canvas paints again, before the key
      // press that resumes the music.
      game.shows(88, 200, 0);
      game.key(48);
      assertEquals(Player.STARTED, game.player().getState());
    } finally {
      game.stop();
    }
  }
}
