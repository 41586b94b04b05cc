/*
 * Drives the purchase commands with soft-key answers and preset purchase flags, then round-trips
 * the flags through their record store.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The purchase commands on the test script /sms.scp: GI, ASM, SM 0, ASM, GM 1, ASM, GM 0, END. */
public class SmsTest {
  /**
   * Waits until ASM's question (state 9) is up, then answers it with the key.
   */
  private static void answer(Game game, int key) throws Exception {
    Game.until(() -> game.scene().screenState == 9);
    game.key(key);
  }

  @Test
  public void smsStaysUnpaidAndGmReadsTheFlags() throws Exception {
    Game game = new Game();
    try {
      game.newGame();
      game.atLine("/s01.scp", 8);
      game.play("/sms.scp");
      answer(game, -6);
      Game.until(() -> game.scene().screenState == 9);
      int[] registers = ScriptExecutor.getRegisters(game.scene());
      assertEquals("ASM's left soft key", 1, registers[2]);
      assertEquals("SM without a billing code", 0, registers[8]);
      assertArrayEquals(new int[10], Util.purchased);
      // Marks entry 1 bought so that the GM 1 which follows finds it set.
      Util.purchased[1] = 1;
      answer(game, -7);
      Game.until(() -> game.scene().screenState == 9);
      assertEquals("ASM's right soft key", 0, registers[2]);
      assertEquals("GM of a bought entry", 3, registers[8]);
      answer(game, -6);
      Game.until(() -> game.scene().screenState == 5);
      assertEquals("GM of an unbought entry", 0, registers[8]);
      assertTrue("GI without SMS-Intro1", ((String[]) Game.field(game.scene(), "strings"))[0].startsWith("jad"));
    } finally {
      // Resets the shared static flag so other tests start with nothing bought.
      Util.purchased[1] = 0;
      game.stop();
    }
  }

  @Test
  public void purchaseFlagsSurviveStoringAndReading() throws Exception {
    Emulator.init();
    try {
      Util.purchased[2] = 1;
      Util.loadMessage(true);
      Util.purchased[2] = 0;
      Util.loadMessage(false);
      assertEquals(1, Util.purchased[2]);
    } finally {
      Util.purchased[2] = 0;
      // Writes the cleared flags back, since the record store persists across tests and runs.
      Util.loadMessage(true);
    }
  }
}
