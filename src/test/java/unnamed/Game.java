package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import Engine.Midlet;

/** Starts the MIDlet in the in-process emulator and drives its canvas like a player. */
final class Game {
  final Midlet midlet;
  final GameCanvas canvas;

  Game() throws Exception {
    midlet = Emulator.start(Midlet.class, "game.jad");
    final Display display = Display.getDisplay(midlet);
    until(new Callable<Boolean>() {
      public Boolean call() {
        return display.getCurrent() instanceof GameCanvas;
      }
    });
    canvas = (GameCanvas) display.getCurrent();
  }

  GameScreen panel() {
    return GameCanvas.getCurrentPanel(canvas);
  }

  /** Waits until the panel is current and loaded. */
  void await(final GameScreen p) throws Exception {
    until(new Callable<Boolean>() {
      public Boolean call() {
        return panel() == p && !GameCanvas.isTransitioning(canvas) && GameCanvas.getPendingAction(canvas) == -1;
      }
    });
  }

  static void until(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 1500; i++) {
      if (condition.call()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  /** Presses and releases a key, then lets a few frames run. */
  void key(int code) throws Exception {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    Thread.sleep(250);
  }

  int code(int gameAction) {
    return canvas.getKeyCode(gameAction);
  }

  void stop() {
    canvas.shutdown();
  }
}
