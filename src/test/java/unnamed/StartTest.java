/*
 * Checks that the canvas registers seven panels with ids 0 to 6 in the order listed, each pointing
 * back to the canvas, and that the loading screen is shown first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {
  @Test
  public void startRegistersTheSevenPanelsAndShowsTheLoadingScreen() throws Exception {
    final Game game = new Game();
    try {
      Game.until(new Callable<Boolean>() {
        public Boolean call() {
          return game.panel() instanceof LoadingScreen;
        }
      });
      // The loading screen is reached only as the current panel, so it is taken from there as id
      // 0.
      GameScreen[] panels = {game.panel(), game.canvas.titleScreen, game.canvas.gameScene,
          game.canvas.messageScreen, game.canvas.slidingPuzzle, game.canvas.pairMatchGame, game.canvas.creditsScreen};
      for (int i = 0; i < panels.length; i++) {
        assertEquals(i, panels[i].id);
        assertSame(game.canvas, panels[i].game);
      }
    } finally {
      game.stop();
    }
  }
}
