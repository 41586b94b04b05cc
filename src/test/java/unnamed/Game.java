package unnamed;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import Engine.Midlet;

/** Starts the MIDlet in the in-process emulator and drives its canvas like a player. */
final class Game {
  final Midlet midlet;
  final GameCanvas canvas;

  Game() throws Exception {
    // game.jad supplies the app properties getProperty reads.
    midlet = Emulator.start(Midlet.class, "game.jad");
    final Display display = Display.getDisplay(midlet);
    // The canvas is set in startApp, so wait until it is current.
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
        // -1 is taken as no pending action.
        return panel() == p && !GameCanvas.isTransitioning(canvas) && GameCanvas.getPendingAction(canvas) == -1;
      }
    });
  }

  void awaitLoadingScreen() throws Exception {
    until(new Callable<Boolean>() {
      public Boolean call() {
        return panel() instanceof LoadingScreen && !GameCanvas.isTransitioning(canvas);
      }
    });
  }

  /** Skips the logo, answers the sound question and waits out the intro. */
  void toTitle(boolean sound) throws Exception {
    awaitLoadingScreen();
    // 48 is the '0' key, which skips the logo.
    key(48);
    // The left soft key answers the sound question with on, the right with off.
    key(sound ? -6 : -7);
    await(canvas.titleScreen);
  }

  static void until(Callable<Boolean> condition) throws Exception {
    // 1500 tries 10 ms apart, about 15 seconds.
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
    // Lets frames run, so the press is handled before the next step.
    Thread.sleep(200);
  }

  void keys(int code, int times) throws Exception {
    for (int i = 0; i < times; i++) key(code);
  }

  int code(int gameAction) {
    return canvas.getKeyCode(gameAction);
  }

  /** The screen as the canvas paints it. */
  int[] screen() throws Exception {
    Image image = Image.createImage(176, 208);
    while (GameCanvas.isPainting(canvas)) Thread.sleep(5);
    canvas.paint(image.getGraphics());
    int[] rgb = new int[176 * 208];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
    return rgb;
  }

  /** Waits until the pixel shows the colour. */
  void shows(final int x, final int y, final int rgb) throws Exception {
    until(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // Alpha is masked off before comparing.
        return (screen()[y * 176 + x] & 0xffffff) == rgb;
      }
    });
  }

  /** The engine's current player, or null. */
  javax.microedition.media.Player player() throws Exception {
    return (javax.microedition.media.Player) field(canvas.engine, "player");
  }

  static void deleteStore(String name) {
    try {
      javax.microedition.rms.RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      // not there
    }
  }

  ScriptExecutor scene() {
    return canvas.gameScene.scene;
  }

  /** The interpreter's next line (the one after the running command). */
  int line() throws Exception {
    return (Integer) field(scene(), "lineIndex");
  }

  /** A private field, for what a test can't see on the screen. */
  static Object field(Object owner, String name) throws Exception {
    // Only the runtime class's own fields are found, not inherited ones.
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(owner, value);
  }

  /** Waits until the running command is the given line of the script. */
  void atLine(final String script, final int line) throws Exception {
    until(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // lineIndex already points past the running command, hence line + 1; state 1 is the script
        // running.
        return scene() != null && script.equals(ScriptExecutor.scriptPath) && scene().screenState == 1
            && line() == line + 1;
      }
    });
    // Gives the command time to start before keys are sent.
    Thread.sleep(150);
  }

  /** From the title, starts a new game and waits for the first script. */
  void newGame() throws Exception {
    toTitle(true);
    key(-6);
    await(canvas.gameScene);
  }

  /** Plays the first script on up to the given line (at most its K command), with fixed answers. */
  void playTo(int stop) throws Exception {
    int fire = code(Canvas.FIRE);
    int[][] steps = { // line, then the keys that answer it
        {18, code(Canvas.RIGHT), fire}, {20, code(Canvas.RIGHT), code(Canvas.RIGHT), fire},
        {22, code(Canvas.DOWN), fire}, {24, code(Canvas.DOWN), fire}, {27, fire},
        {28, code(Canvas.RIGHT), fire}, {30, fire}, {31}};
    // The opening lines up to 9 are each passed with FIRE.
    if (line() <= 9) {
      atLine("/s01.scp", 8);
      while (line() <= 9) key(fire);
    }
    for (int[] step : steps) {
      // Steps already passed are skipped, so a later call carries on from where the game is.
      if (line() > step[0] + 1) continue;
      atLine("/s01.scp", step[0]);
      // The stop line is reached but its keys are not pressed.
      if (step[0] == stop) return;
      for (int i = 1; i < step.length; i++) key(step[i]);
    }
  }

  /** Presses FIRE until the running T command ends. */
  void next() throws Exception {
    int line = line();
    while (line() == line && scene().screenState == 1) key(code(Canvas.FIRE));
  }

  /** Runs another script in the scene the way GameScene loads one. */
  void play(String script) throws Exception {
    ScriptExecutor scene = scene();
    // Reset first, as GameScene does before loading a script.
    scene.reset();
    ScriptExecutor.loadScript(scene, script);
    scene.screenState = 1;
  }

  /** Moves a sub-game's cursor to a cell with RIGHT and DOWN, which wrap. */
  void moveTo(GameScreen subGame, int cell, int cols) throws Exception {
    while ((Integer) field(subGame, "cursor") % cols != cell % cols) tap(code(Canvas.RIGHT));
    while ((Integer) field(subGame, "cursor") != cell) tap(code(Canvas.DOWN));
  }

  void tap(int code) throws Exception {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    // Shorter than key(), for many presses in a row.
    Thread.sleep(20);
  }

  void stop() {
    // Ends whichever MIDlet started last, through the static instance.
    Midlet.quit();
  }
}
