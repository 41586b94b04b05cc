package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
  @Test
  public void theFirstScriptPlaysThroughIntoTheSecond() throws Exception {
    Game game = new Game();
    try {
      game.newGame();
      int fire = game.code(Canvas.FIRE);
      game.playTo(22);
      // The option list (L) draws the whole of its first option, three 16-px chars, in its box.
      int[] screen = game.screen();
      // The screen is 176 px wide, so pixel (x, y) is at y * 176 + x. left starts at the width and
      // right at 0, so if no ink is found, right - left stays negative and the assertion fails.
      int left = 176, right = 0;
      for (int y = 52; y < 72; y++) {
        for (int x = 47; x < 130; x++) {
          // The top byte is masked off so only the colour counts: any pixel that is not white is
          // ink.
          if ((screen[y * 176 + x] & 0xffffff) != 0xffffff) {
            left = Math.min(left, x);
            right = Math.max(right, x);
          }
        }
      }
      // More than 32 px of ink means more than two 16-px chars are drawn.
      assertTrue(right - left > 32);
      game.playTo(27);
      // The caption panel (_itembox.png) shows under the auto-advanced dialog of line 9.
      game.shows(5, 5, 0x604020);
      game.playTo(31);
      game.key(48);
      game.atLine("/s01.scp", 33);
      game.key(fire);
      // The overlay opens after FIRE, so the test waits for it before sending -7.
      Game.until(() -> game.canvas.overlay != null);
      game.key(-7);
      game.atLine("/s01.scp", 51);
      ScriptExecutor scene = game.scene();
      // M: S0, S: S1 (caption id), L: S2 (index among all options), AS: S3, MO: S4 (region), K: S5.
      assertArrayEquals(new int[] {2, 1, 2, 1, 1, 48}, Arrays.copyOf(ScriptExecutor.getRegisters(scene), 6));
      int[] variables = ScriptExecutor.getVariables(scene);
      assertEquals(3, variables[0]);
      assertEquals(2, variables[2]);
      assertTrue(variables[1] >= 4 && variables[1] <= 8);
      assertArrayEquals(new boolean[] {true, false}, ScriptExecutor.getSwitches(scene));
      assertEquals(5, ScriptExecutor.getCounters(scene)[0]);
      assertEquals(Arrays.asList(0), new ArrayList<Object>(ScriptExecutor.getChoiceLists(scene)[0]));
      assertNull(ScriptExecutor.getPictures(scene)[1]);
      assertNotNull(ScriptExecutor.getPictures(scene)[0]);
      assertNull(ScriptExecutor.getAnimations(scene)[0]);
      assertEquals(0, ScriptExecutor.getNumberList(scene).size());
      assertEquals(2, ScriptExecutor.getMusicId(scene));
      game.key(fire);
      game.atLine("/s02.scp", 2);
    } finally {
      game.stop();
    }
  }
}
