/*
 * Runs the packaged game inside a headless MicroEmulator for integration tests. start builds a JAD
 * from the jar's manifest plus extra lines, launches the emulator and keeps the MIDlet's class
 * loader. Every later reflective read, write or call on GameCanvas and Device goes through that
 * loader, so start must run first. The helpers poll GameCanvas fields until a screen is ready,
 * inject keys through the emulator's input method, and chain these into boot, menu, play and quit
 * paths. A wait throws AssertionError when its deadline passes.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts GloftTINT in MicroEmulator (headless, 640x360, RMS in memory), presses keys
 * through the emulator's input method and reads GameCanvas fields through the MIDlet's class loader.
 * Each test class runs in a JVM of its own, so it starts the game once.
 */
final class Emulator {
   /**
    * Stays null until start succeeds; it guards the single start and resolves the game's classes.
    */
   private static ClassLoader loader;
   /** Exceptions thrown in the game's own classes (the default package) that MicroEmulator printed. */
   static volatile int thrown;

   /**
    * Starts the game once per JVM. The application properties are those of the jar's manifest plus
    * the given "name: value" lines, handed to MicroEmulator as a JAD.
    */
   static void start(String... properties) throws Exception {
      // A later call returns at once, so its properties are ignored.
      if (loader != null) {
         return;
      }
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      // The jar path comes from the game.jar system property and defaults to target/game.jar.
      java.util.jar.Manifest manifest = new java.util.jar.JarFile(System.getProperty("game.jar", "target/game.jar")).getManifest();
      StringBuilder text = new StringBuilder();
      // Each main attribute becomes a "Name: value" line, the same line format a JAD uses.
      for (Object key : manifest.getMainAttributes().keySet()) {
         text.append(key).append(": ").append(manifest.getMainAttributes().get(key)).append('\n');
      }
      for (String line : properties) {
         text.append(line).append('\n');
      }
      java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
      // Wraps stderr with autoflush. Only println(Object) is overridden, so only Throwables
      // printed that way are counted.
      System.setErr(new java.io.PrintStream(System.err, true) {
         @Override
         public void println(Object line) {
            // A class name without a dot belongs to the default package, where the game's classes
            // live.
            if (line instanceof Throwable && ((Throwable) line).getStackTrace()[0].getClassName().indexOf('.') < 0) {
               thrown++;
            }
            super.println(line);
         }
      });
      // Options: no call locations in the log, in-memory RMS, a resizable 640x360 device, the
      // GloftTINT MIDlet and the generated JAD.
      Headless.main(new String[]{"--logCallLocation", "false", "--rms", "memory", "--resizableDevice", "640", "360",
            "GloftTINT", "--propertiesjad", jad.getPath()});
      long end = System.currentTimeMillis() + 20000;
      MIDlet midlet;
      // Polls every 50 ms for up to 20 s. No current MIDlet, or a different one, keeps it waiting.
      while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("GloftTINT")) {
         if (System.currentTimeMillis() > end) {
            throw new IllegalStateException("the MIDlet did not start");
         }
         Thread.sleep(50);
      }
      // The game's classes are loaded by this loader, so reflection must go through it to reach
      // the live statics.
      loader = midlet.getClass().getClassLoader();
   }

   static Object get(String field) throws Exception {
      // Passing null to get means only static fields of GameCanvas can be read.
      Field f = loader.loadClass("GameCanvas").getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
   }

   static int getInt(String field) throws Exception {
      // Going through Number accepts byte, short, int or long fields; a long is truncated to int.
      return ((Number) get(field)).intValue();
   }

   static void set(String field, Object value) throws Exception {
      Field f = loader.loadClass("GameCanvas").getDeclaredField(field);
      f.setAccessible(true);
      // Field.set allows only widening conversions, so the boxed value must match the field's type
      // or widen to it.
      f.set(null, value);
   }

   /** Calls a static method of GameCanvas on the test thread. */
   static Object call(String name, Class<?>[] types, Object... args) throws Exception {
      // getDeclaredMethod needs the exact parameter types, and the method must be static because
      // invoke gets null.
      Method m = loader.loadClass("GameCanvas").getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(null, args);
   }

   /** Waits until GameCanvas.stage is the given stage. */
   static void waitStage(int stage, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      // Polls every 20 ms; the failure message reads the stage again, so it shows the value at the
      // moment of failure.
      while (getInt("stage") != stage) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("stage " + getInt("stage") + " instead of " + stage);
         }
         Thread.sleep(20);
      }
   }

   /** Waits until the stage is the given one and its slide-in menu takes keys. */
   static void waitMenu(int stage) throws Exception {
      waitStage(stage, 20000);
      long end = System.currentTimeMillis() + 10000;
      // Keys are taken only when canSelect is true and phase is 1; the menu gets 10 s more after
      // its stage appears.
      while (!((Boolean) get("canSelect")).booleanValue() || getInt("phase") != 1) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the menu of stage " + stage + " takes no keys");
         }
         Thread.sleep(20);
      }
   }

   /** A static of Device, or with a name "player.posX" a field of that entity. */
   static Object device(String name) throws Exception {
      // The name is split on a literal dot, so "player.posX" gives part[0] "player" and part[1]
      // "posX"; any further parts are ignored.
      String[] part = name.split("\\.");
      Class<?> device = loader.loadClass("Device");
      Object value = device.getDeclaredField(part[0]).get(null);
      // The second field is also looked up on Device, so the value named by part[0] must itself be
      // a Device.
      return part.length == 1 ? value : device.getDeclaredField(part[1]).get(value);
   }

   static int deviceInt(String name) throws Exception {
      return ((Number) device(name)).intValue();
   }

   /**
    * From the boot: answers the sound prompt (left soft key for sound, right for none), waits until
    * the title takes keys and opens the main menu.
    */
   static void toMainMenu(boolean sound) throws Exception {
      // Stage 3 is the sound prompt; it can take up to 60 s to appear after boot.
      waitStage(3, 60000);
      press(sound ? "SOFT1" : "SOFT2");
      waitTitle();
      // SELECT leaves the title for the main menu, which is stage 6.
      press("SELECT");
      waitMenu(6);
   }

   /** Waits until the title takes keys: its picture is up and the attract walk is over. */
   static void waitTitle() throws Exception {
      waitStage(5, 10000);
      long end = System.currentTimeMillis() + 30000;
      // titlePhase must be 3 and bits 1 to 6 of titleAnimFlags must be clear. For example 0x81
      // passes, because only bits 0 and 7 are set, while 0x02 keeps waiting.
      while (getInt("titlePhase") != 3 || (getInt("titleAnimFlags") & 0x7e) != 0) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the title takes no keys");
         }
         Thread.sleep(20);
      }
   }

   /** Moves the menu's selection to the entry with this label id and confirms it with the key. */
   static void choose(int label, String key) throws Exception {
      int[] ids = (int[]) get("menuItemIds");
      // Only the low 28 bits of an id are compared. A selectedIndex below 0 counts as no match.
      // After ten DOWN presses the key is sent whatever is selected.
      for (int i = 0; i < 10 && (getInt("selectedIndex") < 0 || (ids[getInt("selectedIndex")] & 0xfffffff) != label); i++) {
         press("DOWN");
      }
      press(key);
   }

   /** Waits until a level load has run its last step, then takes its "press a key" into play. */
   static void loaded() throws Exception {
      waitStage(4, 10000);
      long end = System.currentTimeMillis() + 60000;
      // Both this wait and the wait to leave stage 4 share one 60 s deadline.
      while (!((Boolean) get("loadStepsDone")).booleanValue()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the load does not end");
         }
         Thread.sleep(20);
      }
      press("SELECT");
      while (getInt("stage") == 4) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the loader does not leave");
         }
         Thread.sleep(20);
      }
   }

   /** From the main menu: Play, the load, and through the conversation level 1 opens with. */
   static void newGame() throws Exception {
      // 233 is the label id of the Play entry.
      choose(233, "SELECT");
      toPlay();
   }

   /** Through a level's load and the conversation level 1 opens with, into play. */
   static void toPlay() throws Exception {
      loaded();
      waitStage(17, 5000);
      // Each press takes about 400 ms, so the stage is rechecked after every press. This loop has
      // no deadline.
      while (getInt("stage") == 17) {
         press("SELECT");
      }
   }

   /** From play: the pause menu's quit, its question (114), yes, and the main menu. */
   static void quitToMenu() throws Exception {
      // SOFT1 opens the pause menu, stage 12; 62 is its quit entry.
      press("SOFT1");
      waitMenu(12);
      choose(62, "SELECT");
      org.junit.Assert.assertEquals("the quit question", 114, getInt("messageId"));
      // SOFT1 answers yes to question 114 and returns to the main menu.
      press("SOFT1");
      waitMenu(6);
   }

   /** Runs right into the walker ahead until he costs a heart, then steps back. */
   static void runIntoWalker() throws Exception {
      // stats[0] holds the hearts; the loop below ends as soon as the count changes.
      int hearts = ((int[]) device("player.stats"))[0];
      down("RIGHT");
      // It gives up after at most 300 checks of 10 ms, about 3 s, and steps back either way.
      for (int i = 0; i < 300 && ((int[]) device("player.stats"))[0] == hearts; i++) {
         Thread.sleep(10);
      }
      up("RIGHT");
      down("LEFT");
      Thread.sleep(1200);
      up("LEFT");
   }

   static void sleep(long millis) throws InterruptedException {
      Thread.sleep(millis);
   }

   private static J2SEButton button(String name) {
      // Only J2SEButton entries are matched, by their names in the device definition.
      Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements();
      while (e.hasMoreElements()) {
         Object b = e.nextElement();
         if (b instanceof J2SEButton && name.equals(((J2SEButton) b).getName())) {
            return (J2SEButton) b;
         }
      }
      throw new IllegalArgumentException("no button " + name);
   }

   /**
    * Presses and releases a key, holding it for a few frames so that the game sees the press and
    * the release on separate frames. Names: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0..9, '*', '#'.
    */
   static void press(String key) throws Exception {
      down(key);
      // 150 ms held and 250 ms released, so the press and the release land on separate frames.
      Thread.sleep(150);
      up(key);
      Thread.sleep(250);
   }

   static void down(String key) {
      J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
      // A single non-letter such as '5', '*' or '#' is sent as a key character with no button. A
      // word, or a single letter, is looked up as a button by name.
      if (key.length() == 1 && !Character.isLetter(key.charAt(0))) {
         im.buttonPressed(null, key.charAt(0));
      } else {
         im.buttonPressed(button(key), '\0');
      }
   }

   static void up(String key) {
      J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
      if (key.length() == 1 && !Character.isLetter(key.charAt(0))) {
         im.buttonReleased(null, key.charAt(0));
      } else {
         im.buttonReleased(button(key), '\0');
      }
   }

   /** The current frame of the emulated screen. */
   static BufferedImage screen() {
      // The casts hold only for the no-UI display component that the headless launch sets up.
      NoUiDisplayComponent c = (NoUiDisplayComponent) ((DeviceImpl) DeviceFactory.getDevice()).getEmulatorContext().getDisplayComponent();
      return (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) c.getDisplayImage()).getImage();
   }

   static void saveScreen(String name) throws Exception {
      File dir = new File("target/screens");
      // Screens go to target/screens, and a file with the same name is overwritten.
      dir.mkdirs();
      ImageIO.write(screen(), "png", new File(dir, name + ".png"));
   }
}
