/*
 * Checks the logo and sound question: the left soft key turns sound on and music plays at the
 * title; the right one mutes and leaves no player.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoadingScreenTest {
  @Test
  public void logoThenSoundQuestionThenIntroWithSoundOn() throws Exception {
    Game game = new Game();
    try {
      game.awaitLoadingScreen();
      game.shows(0, 0, 0xffffff);
      game.key(48);
      game.shows(0, 0, 0x000000);
      // Preset so the assertion shows that the left soft key clears it.
      Util.muted = true;
      game.key(-6);
      assertFalse(Util.muted);
      game.await(game.canvas.messageScreen);
      game.await(game.canvas.titleScreen);
      assertNotNull(game.player());
    } finally {
      game.stop();
    }
  }

  @Test
  public void rightSoftKeyTurnsSoundOff() throws Exception {
    Game game = new Game();
    try {
      game.toTitle(false);
      assertTrue(Util.muted);
      assertNull(game.player());
    } finally {
      game.stop();
    }
  }
}
