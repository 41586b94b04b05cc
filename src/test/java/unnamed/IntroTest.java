/*
 * Follows the intro panel, which plays a timeline of events from a resource path: once through the
 * game with sound off, and once on its own with a test timeline painted into an image.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class IntroTest {
  @Test
  public void introPlaysTheFlashTimelineThenTheTitle() throws Exception {
    Game game = new Game();
    try {
      game.awaitLoadingScreen();
      game.key(48);
      game.key(-7);
      game.await(game.canvas.messageScreen);
      // The blue colour block fills the screen and the yellow image moves down it.
      Game.until(() -> {
        int[] screen = game.screen();
        // The bottom-left pixel must be non-black with no red or green bits, so only blue.
        int corner = screen[207 * 176] & 0xffffff;
        boolean image = false;
        for (int p : screen) image |= (p & 0xffffff) == 0xffcc00;
        return corner != 0 && (corner & 0xffff00) == 0 && image;
      });
      game.await(game.canvas.titleScreen);
    } finally {
      game.stop();
    }
  }

  @Test
  public void timelineEventsKeepTheirScriptedSizesClipsAndTurns() throws Exception {
    // No MIDlet here; the emulator only has to supply Image and Graphics.
    Emulator.init();
    MessageScreen intro = new MessageScreen();
    // The path is set before load, which reads the events from it.
    Game.set(intro, "resourcePath", "/flashrules");
    intro.load();
    assertEquals("a first no-op event leaves the rest loading", 4, Game.field(intro, "numAllEvents"));
    intro.tick();
    Image image = Image.createImage(176, 208);
    intro.paint(image.getGraphics());
    int[] row = new int[176];
    image.getRGB(row, 0, 176, 0, 100, 176, 1);
    // The 40-px window at x 50 is narrowed to its clip, which starts at x 40: it shows x 40..69.
    assertEquals(0xffffff, row[39] & 0xffffff);
    assertEquals(0xff0000, row[40] & 0xffffff);
    assertEquals(0xff0000, row[69] & 0xffffff);
    assertEquals(0xffffff, row[70] & 0xffffff);
    // The values below are read from the raw event arrays after a second tick, not from the
    // screen.
    intro.tick();
    Vector events = (Vector) Game.field(intro, "allEvents");
    assertEquals("a growing block stops at the screen height", 208, ((int[]) events.elementAt(1))[13]);
    int[] turned = (int[]) events.elementAt(2);
    assertEquals("the clip moves by its delta once a tick", 15, turned[16]);
    assertEquals("-90 degrees turn (10, 0) about (0, 0)", 0, turned[5]);
    assertEquals(-10, turned[6]);
  }
}
