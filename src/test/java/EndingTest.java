/*
 * Drives one game through Emulator: a new game, the eight-key sequence, quitting to the menu, the
 * level select and difficulty list, then a run through the last level and the screens after it.
 * Each step first waits for the stage or menu that the step before it leads to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The cheat sequence unlocks every level; the level select then starts the last level through the
 * difficulty list, and its results lead to the end text, the credits, and on a pointer device the
 * full-screen text before the link screen.
 */
public class EndingTest {
   @Test
   public void cheatLastLevelEndTextAndCredits() throws Exception {
      Emulator.start();
      Emulator.toMainMenu(false);
      Emulator.newGame();
      // The keys are pressed during play. Afterwards bootValues[0] holds the number of open
      // levels, so 9 means every level.
      for (String key : new String[]{"1", "2", "3", "1", "2", "3", "6", "4"}) {
         Emulator.press(key);
      }
      assertEquals("every level open", 9, ((int[]) Emulator.get("bootValues"))[0]);

      Emulator.waitStage(16, 5000);
      Emulator.quitToMenu();
      Emulator.choose(63, "SELECT");
      Emulator.waitMenu(7);
      // UP from the first row wraps to the last, index 8 of the nine levels.
      Emulator.press("UP");
      assertEquals("the last level can be chosen", 8, Emulator.getInt("selectedIndex"));
      Emulator.press("SELECT");
      Emulator.waitMenu(23);
      Emulator.choose(51, "SELECT");
      Emulator.loaded();
      assertEquals(8, Emulator.getInt("levelIndex"));
      assertEquals(2, Emulator.getInt("difficulty"));

      // run to the exit, jumping onto the low platform and over the walkers on the way
      Emulator.down("RIGHT");
      // Each UP is a jump. The loop stops once stage 20, the results, begins, or after 100
      // presses, so a missed jump fails at the wait below instead of hanging.
      for (int i = 0; i < 100 && Emulator.getInt("stage") != 20; i++) {
         Emulator.press("UP");
      }
      Emulator.up("RIGHT");
      Emulator.waitStage(20, 1000);
      Emulator.sleep(500);
      Emulator.press("SELECT");
      Emulator.waitStage(21, 3000);
      Emulator.press("SOFT1");
      Emulator.waitStage(18, 3000);
      // InputHandler is loaded through the MIDlet's own class loader, so hasPointer answers for
      // the class the running game uses.
      boolean pointer = (Boolean) org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
            .loadClass("InputHandler").getMethod("hasPointer").invoke(null);
      // leaving the credits after the end text unloads the level: without a pointer with the
      // right soft key to the main menu, with one with the left soft key to the text before the
      // link screen
      Emulator.press(pointer ? "SOFT1" : "SOFT2");
      // The main menu gets the long wait because the level is unloaded before it appears.
      Emulator.waitStage(pointer ? 26 : 6, 20000);
      if (pointer) {
         Emulator.press("SELECT");
         Emulator.waitStage(27, 3000);
      }
   }
}
