package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots MicroEmulator 2.0.4 in-process: no window; record stores in files under user.home. */
public final class Emulator {
  private static boolean booted;

  /** Enough for Image, Graphics, Font and RecordStore. */
  public static synchronized void init() {
    // Headless boots once per JVM; booted also covers an earlier start.
    if (!booted) { Headless.main(new String[0]); booted = true; }
  }

  /** Starts cls as the emulator does (startApp runs on this thread); jadPath may be null. */
  public static synchronized <T extends MIDlet> T start(Class<T> cls, String jadPath) {
    // File record stores outlive a Game, so a save survives a restart. The system class loader
    // makes the MIDlet's statics, such as Util.muted, the same ones the tests read.
    List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--usesystemclassloader", cls.getName()));
    if (jadPath != null) args.addAll(Arrays.asList("--propertiesjad", jadPath));
    Headless.main(args.toArray(new String[0]));
    booted = true;
    return cls.cast(MIDletBridge.getCurrentMIDlet());
  }
}
