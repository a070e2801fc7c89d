/*
 * Starts the emulator and polls every 5 ms, for up to 10 s, until cellSprites exists with cell 75
 * loaded. It then checks for 87 cells and for a frame count that still grows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, builds the canvas, starts its loop and enters stage 1. */
public class StartTest {
   @Test
   public void startEntersStageOne() throws Exception {
      Emulator.start();
      long end = System.currentTimeMillis() + 10000;
      // Entering stage 1 makes the sprite cells, then opens the pack and loads the boot logo into
      // cell 75.
      while ((Emulator.get("cellSprites") == null || ((Object[]) Emulator.get("cellSprites"))[75] == null)
            && System.currentTimeMillis() < end) {
         Thread.sleep(5);
      }
      assertEquals(87, ((Object[]) Emulator.get("cellSprites")).length);
      assertTrue("the boot logo", ((Object[]) Emulator.get("cellSprites"))[75] != null);
      // If frameCount rises over 300 ms, the game loop is running and has not stopped after
      // startup.
      int frames = Emulator.getInt("frameCount");
      Thread.sleep(300);
      assertTrue("the loop goes on", Emulator.getInt("frameCount") > frames);
   }
}
