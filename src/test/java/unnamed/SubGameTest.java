/*
 * Tests the two mini-games that the second script opens: a swap puzzle (CG 0) and a pair-matching
 * memory game (CG 1). Per the assertions, a win leaves 1000 in script register 7 and a time-out
 * leaves 0. puzzle() plays into /s02.scp until the sliding puzzle is running, and memory() builds
 * on it by timing the puzzle out and waiting for the memory game to take picks. The tests read the
 * games' fields (tileOrder, tileIndex, revealed, phase) through Game.field and move their clocks
 * through Game.set on startTime.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SubGameTest {
  /** Starts the second script, whose CG 0 opens the swap puzzle. */
  private static Game puzzle() throws Exception {
    Game game = new Game();
    game.newGame();
    game.atLine("/s01.scp", 8);
    game.play("/s02.scp");
    game.atLine("/s02.scp", 2);
    game.next();
    game.await(game.canvas.slidingPuzzle);
    return game;
  }

  /** Lets the running sub-game's clock pass its limit. */
  private static void timeOut(GameScreen subGame) throws Exception {
    // Moving the start back 1000 seconds puts the elapsed time past any limit below that without
    // waiting for it.
    Game.set(subGame, "startTime", System.currentTimeMillis() - 1000L * 1000);
  }

  /** Times the puzzle out and goes on to the memory game of CG 1. */
  private static Game memory() throws Exception {
    Game game = puzzle();
    timeOut(game.canvas.slidingPuzzle);
    // Gives the puzzle 200 ms to see that its time is up before FIRE is pressed to leave it.
    Thread.sleep(200);
    game.key(game.code(Canvas.FIRE));
    game.atLine("/s02.scp", 8);
    game.next();
    game.await(game.canvas.pairMatchGame);
    // Phase 2 is the state in which the memory game accepts a pick, as the later tests assert.
    Game.until(() -> (Integer) Game.field(game.canvas.pairMatchGame, "phase") == 2);
    return game;
  }

  private static void pick(Game game, int cell) throws Exception {
    game.moveTo(game.canvas.pairMatchGame, cell, 4);
    game.tap(game.code(Canvas.FIRE));
  }

  @Test
  public void solvingThePuzzleReturns1000IntoS7() throws Exception {
    Game game = puzzle();
    try {
      SlidingPuzzle puzzle = game.canvas.slidingPuzzle;
      int[] order = (int[]) Game.field(puzzle, "tileOrder");
      // A selection sort by swaps: cells before cell are already right, so the tile that belongs
      // here lies at or after cell. For order {1,2,0}, cell 0 swaps with cell 2 to give {0,2,1},
      // then cell 1 swaps with cell 2 to give {0,1,2}.
      for (int cell = 0; cell < order.length; cell++) {
        if (order[cell] == cell) continue;
        int other = cell;
        while (order[other] != cell) other++;
        game.moveTo(puzzle, cell, 3);
        game.tap(game.code(Canvas.FIRE));
        game.moveTo(puzzle, other, 3);
        game.tap(game.code(Canvas.FIRE));
      }
      // Phase 3 is the solved state; the next FIRE returns to the script.
      assertEquals(3, Game.field(puzzle, "phase"));
      game.tap(game.code(Canvas.FIRE));
      game.atLine("/s02.scp", 6);
      assertEquals(1000, ScriptExecutor.getRegisters(game.scene())[7]);
    } finally {
      game.stop();
    }
  }

  @Test
  public void thePuzzleIsSolvedOnlyInOrderAndATimeOutReturns0() throws Exception {
    Game game = puzzle();
    try {
      SlidingPuzzle puzzle = game.canvas.slidingPuzzle;
      int[] order = (int[]) Game.field(puzzle, "tileOrder");
      // Builds a known layout: the identity with tiles 0 and 2 exchanged. Swapping cells 0 and 1
      // turns {2,1,0,…} into {1,2,0,…}, which is still unsolved, so the phase must stay 1.
      for (int i = 0; i < order.length; i++) order[i] = i;
      order[0] = 2;
      order[2] = 0;
      game.moveTo(puzzle, 0, 3);
      game.tap(game.code(Canvas.FIRE));
      game.moveTo(puzzle, 1, 3);
      game.tap(game.code(Canvas.FIRE));
      assertEquals("a swap that leaves it out of order", 1, Game.field(puzzle, "phase"));
      timeOut(puzzle);
      Game.until(() -> (Integer) Game.field(puzzle, "phase") == 4);
      game.tap(game.code(Canvas.FIRE));
      game.atLine("/s02.scp", 8);
      assertEquals(0, ScriptExecutor.getRegisters(game.scene())[7]);
    } finally {
      game.stop();
    }
  }

  @Test
  public void matchingEveryPairReturns1000IntoS7() throws Exception {
    Game game = memory();
    try {
      PairMatchGame cards = game.canvas.pairMatchGame;
      assertNotNull("SBP 1 draws the script's image", Game.field(cards, "backImage"));
      int[] faces = (int[]) Game.field(cards, "tileIndex");
      // Pairs each face-down tile with the first later tile of the same face. Tiles already
      // revealed were matched as the second of an earlier pair and are skipped. Each round waits
      // for the game either to take picks again (2) or to finish (5 or more).
      for (int first = 0; first < faces.length; first++) {
        if (((int[]) Game.field(cards, "revealed"))[first] == 1) continue;
        int second = first + 1;
        while (faces[second] != faces[first]) second++;
        pick(game, first);
        pick(game, second);
        Game.until(() -> (Integer) Game.field(cards, "phase") >= 5 || (Integer) Game.field(cards, "phase") == 2);
      }
      assertEquals(5, Game.field(cards, "phase"));
      game.tap(48);
      game.atLine("/s02.scp", 12);
      assertEquals(1000, ScriptExecutor.getRegisters(game.scene())[7]);
    } finally {
      game.stop();
    }
  }

  @Test
  public void memoryTakesOnlyFaceDownTilesAndAnotherSecondTileAndTimesOutTo0() throws Exception {
    Game game = memory();
    try {
      PairMatchGame cards = game.canvas.pairMatchGame;
      int[] faces = (int[]) Game.field(cards, "tileIndex");
      int second = 1;
      while (faces[second] != faces[0]) second++;
      // A second pick of the same tile must not count: the phase stays 3, with one tile chosen.
      // Then the real twin completes the pair.
      pick(game, 0);
      pick(game, 0);
      assertEquals("the same tile twice", 3, Game.field(cards, "phase"));
      pick(game, second);
      Game.until(() -> (Integer) Game.field(cards, "phase") == 2);
      pick(game, 0);
      assertEquals("a matched tile is face up", 2, Game.field(cards, "phase"));
      timeOut(cards);
      Game.until(() -> (Integer) Game.field(cards, "phase") == 6);
      game.tap(48);
      game.atLine("/s02.scp", 14);
      assertEquals(0, ScriptExecutor.getRegisters(game.scene())[7]);
    } finally {
      game.stop();
    }
  }
}
