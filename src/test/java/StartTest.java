import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, builds the canvas, starts its loop and enters stage 1. */
public class StartTest {
   @Test
   public void startEntersStageOne() throws Exception {
      Emulator.start();
      long end = System.currentTimeMillis() + 10000;
      // The loop counts frames; stage 1 is entered on the first paint.
      while (Emulator.getInt("frameCount") == 0 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      assertTrue("the loop paints frames", Emulator.getInt("frameCount") > 0);
      assertTrue("stage 1 or a later stage", Emulator.getInt("stage") >= 1);
   }
}
