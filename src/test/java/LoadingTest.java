/*
 * Sends System.err to a buffer and drives the game's loader with each loading script, then checks
 * the buffer for traces from failed steps. The later tests reuse the same running game and set its
 * fields directly through Emulator. NAME_ASCENDING keeps the order a, b, c, so b and c run only
 * after the boot that a waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The loading scripts run through the game's own loader (stage 4) from the packs, and the tables and
 * layout pages they load do their jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoadingTest {
   /**
    * Collects everything the game prints to System.err once a_ installs it; a_ then splits it into
    * traces.
    */
   private static final ByteArrayOutputStream err = new ByteArrayOutputStream();

   /**
    * Sets a script as the loader's, enters stage 4, waits until its last step has run and then
    * until the loader leaves (a level load waits for FIRE first); returns the stage it left for.
    */
   private static int load(String script, int target) throws Exception {
      // The script and the stage to leave for are set before stage 4 is requested, so the loader
      // sees both.
      Emulator.set("loadSteps", Emulator.get(script));
      Emulator.set("nextState", target);
      Emulator.call("requestStage", new Class[]{int.class}, 4);
      Emulator.waitStage(4, 5000);
      // One 60 s deadline covers both waits below.
      long end = System.currentTimeMillis() + 60000;
      while (!((Boolean) Emulator.get("loadStepsDone")).booleanValue()) {
         assertTrue(script + " ends", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      if (target == 16) {
         Emulator.press("SELECT");
      }
      while (Emulator.getInt("stage") == 4) {
         assertTrue(script + " leaves the loader", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
      return Emulator.getInt("stage");
   }

   @Test
   public void a_everyScriptRunsToItsEnd() throws Exception {
      // loadNextStep prints each exception a step throws and goes on, so the traces tell.
      System.setErr(new PrintStream(err, true));
      Emulator.start();
      // The boot runs bootLoadSteps and the splash splashLoadSteps; the sound prompt follows them.
      Emulator.waitStage(3, 60000);
      load("levelLoadSteps", 16);
      Emulator.set("levelIndex", 1);
      load("nextLevelLoadSteps", 16);
      assertEquals(6, load("menuLoadSteps", 6));
      // One trace per block; MicroEmulator prints its own for each MIDI player it cannot open.
      for (String trace : err.toString().split("\n(?=\\S)(?!Caused by)")) {
         // A trace fails the test if it passes through loadNextStep, unless it is a
         // MidiUnavailableException.
         assertFalse(trace, trace.contains("GameCanvas.loadNextStep") && !trace.startsWith("javax.sound.midi.MidiUnavailableException"));
      }
   }

   @Test
   public void b_levelSelectShowsEveryLevelWithoutScrolling() throws Exception {
      ((int[]) Emulator.get("bootValues"))[0] = 9;
      Emulator.call("requestStage", new Class[]{int.class}, 7);
      Emulator.waitStage(7, 5000);
      // The rows slide in over a second; the hit rectangles are set when the menu is built.
      Emulator.sleep(1500);
      int[][] rows = (int[][]) Emulator.get("menuHitRects");
      assertEquals(9, rows.length);
      // The rows tile below the title (y 37) and end on the screen.
      assertTrue(rows[0][1] > 50);
      // The last row's bottom edge, y plus height, must be at most 360.
      assertTrue(rows[8][1] + rows[8][3] <= 360);
      Emulator.saveScreen("level-select");
   }

   @Test
   public void c_mathsTablesGiveSquareRootsAndSines() throws Exception {
      Class<?>[] i = {int.class};
      assertEquals(1000, Emulator.call("squareRoot", i, 1000000));
      // squareRoot rounds down: 150 gives 12, since 12*12 is 144 and 13*13 is 169.
      assertEquals(12, Emulator.call("squareRoot", i, 150));
      // Here a quarter turn is 64 and 1 is 256. So 32, an eighth turn, gives 181, about 256 times
      // 0.7071, and 160, past half a turn, gives the same value negated.
      assertEquals(256, Emulator.call("sine", i, 64));
      assertEquals(181, Emulator.call("sine", i, 32));
      assertEquals(-181, Emulator.call("sine", i, 160));
   }
}
