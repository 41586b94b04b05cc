package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
  @Test
  public void theFirstScriptPlaysThroughIntoTheSecond() throws Exception {
    Game game = new Game();
    try {
      game.newGame();
      int fire = game.code(Canvas.FIRE);
      game.atLine("/s01.scp", 8);
      while (game.line() <= 9) game.key(fire);
      game.atLine("/s01.scp", 18);
      game.key(game.code(Canvas.RIGHT));
      game.key(fire);
      game.atLine("/s01.scp", 20);
      game.keys(game.code(Canvas.RIGHT), 2);
      game.key(fire);
      game.atLine("/s01.scp", 22);
      game.key(game.code(Canvas.DOWN));
      game.key(fire);
      game.atLine("/s01.scp", 24);
      game.key(game.code(Canvas.DOWN));
      game.key(fire);
      game.atLine("/s01.scp", 27);
      game.key(fire);
      game.atLine("/s01.scp", 28);
      game.key(game.code(Canvas.RIGHT));
      game.key(fire);
      game.atLine("/s01.scp", 30);
      game.key(fire);
      game.atLine("/s01.scp", 31);
      game.key(48);
      game.atLine("/s01.scp", 33);
      game.key(fire);
      Game.until(() -> game.canvas.overlay != null);
      game.key(-7);
      game.atLine("/s01.scp", 51);
      ScriptExecutor scene = game.scene();
      int[] registers = ScriptExecutor.getRegisters(scene);
      System.out.println("REG " + java.util.Arrays.toString(registers) + " VAR " + java.util.Arrays.toString(ScriptExecutor.getVariables(scene)));
      game.key(fire);
      game.atLine("/s02.scp", 2);
    } finally {
      game.stop();
    }
  }
}
