/*
 * Runs /rules.scp in place of the story's script and checks how the interpreter evaluates
 * conditions, blocks, choices and END from the variables, counters and switches the script leaves.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The interpreter's rules, on the test script /rules.scp run in the story's scene. */
public class InterpreterTest {
  @Test
  public void conditionsBlocksVariablesChoicesAndEndMovingOn() throws Exception {
    Game game = new Game();
    try {
      game.newGame();
      game.atLine("/s01.scp", 8);
      game.play("/rules.scp");
      game.atLine("/rules.scp", 11);
      game.key(game.code(Canvas.RIGHT));
      game.key(game.code(Canvas.FIRE));
      // The results are read only once the scene is in state 5.
      Game.until(() -> game.scene().screenState == 5);
      ScriptExecutor scene = game.scene();
      int[] v = ScriptExecutor.getVariables(scene);
      assertEquals("&& of two true comparisons", 1, v[1]);
      assertEquals("! and || in parentheses", 1, v[2]);
      assertEquals("a false condition jumps", 0, v[3]);
      assertEquals("CA runs the block, which calls another; RE and PE return", -7, v[4]);
      assertEquals("ASS and ADD on a counter", 118, ScriptExecutor.getCounters(scene)[3]);
      assertTrue("INV", ScriptExecutor.getSwitches(scene)[1]);
      assertEquals("the choice sets S0", 1, v[5]);
      assertEquals("RND below its range", 0, v[6]);
      assertEquals(1, v[7]);
      // END goes on with the next script of /scp.lis.
      game.atLine("/s02.scp", 2);
    } finally {
      game.stop();
    }
  }
}
