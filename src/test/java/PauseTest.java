/*
 * Boots once into a new game and moves between play (stage 16) and the pause menu (menu 12) that
 * the left soft key opens. Each test must leave the game where the next one expects it, either in
 * play or on the pause menu. Rows are chosen by label id, and the results are read through
 * Emulator fields, the canvas's own hideNotify and showNotify, and the player's position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu of a level: back, its sound screen, help, resuming, the pause that hiding the
 * game makes, its questions answered no, and the restart question after a fall past the
 * checkpoint. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emulator.start();
      Emulator.toMainMenu(false);
      Emulator.newGame();
   }

   @Test
   public void a_backResumesPlay() throws Exception {
      // SOFT1 pauses; SOFT2 on the pause menu goes back to play.
      Emulator.press("SOFT1");
      Emulator.waitMenu(12);
      Emulator.press("SOFT2");
      Emulator.waitStage(16, 5000);
   }

   @Test
   public void b_soundLeadsToTheSoundMenuAndBack() throws Exception {
      Emulator.press("SOFT1");
      Emulator.waitMenu(12);
      // Label 31 opens the sound menu (menu 15).
      Emulator.choose(31, "SELECT");
      Emulator.waitMenu(15);
      // "off" leaves the sound off and returns to the pause menu
      Emulator.choose(327, "SELECT");
      Emulator.waitMenu(12);
      assertEquals(false, Emulator.get("musicEnabled"));
      assertEquals(false, Emulator.get("soundEnabled"));
   }

   @Test
   public void c_helpReturnsToThePauseMenuAndResumeToPlay() throws Exception {
      // Label 84 is help (stage 24). From the pause menu, back returns there rather than to the
      // main menu. Label 112 resumes.
      Emulator.choose(84, "SELECT");
      Emulator.waitStage(24, 5000);
      Emulator.press("SOFT2");
      Emulator.waitMenu(12);
      Emulator.choose(112, "SELECT");
      Emulator.waitStage(16, 5000);
   }

   @Test
   public void d_hidingTheGamePausesIt() throws Exception {
      Object canvas = Emulator.get("instance");
      // hideNotify and showNotify are called directly, standing in for the platform calling them
      // when the display is covered and shown again.
      canvas.getClass().getMethod("hideNotify").invoke(canvas);
      // The first wait lets the loop stop, and the frame count taken after it must then stay the
      // same.
      Emulator.sleep(300);
      int frames = Emulator.getInt("frameCount");
      Emulator.sleep(300);
      assertEquals("hidden, the loop paints nothing", frames, Emulator.getInt("frameCount"));
      canvas.getClass().getMethod("showNotify").invoke(canvas);
      // Shown again, the game comes back on the pause menu rather than in play.
      Emulator.waitStage(12, 3000);
      Emulator.waitMenu(12);
      Emulator.choose(112, "SELECT");
      Emulator.waitStage(16, 5000);
   }

   @Test
   public void e_questionsAnsweredNoLeadBackToThePauseMenu() throws Exception {
      Emulator.press("SOFT1");
      Emulator.waitMenu(12);
      // restart checkpoint, quit to menu, exit
      for (int label : new int[]{113, 62, 88}) {
         Emulator.choose(label, "SELECT");
         // The stage stays 12 while the question is open as a popup; SOFT2 answers no.
         Emulator.waitStage(12, 1000);
         assertTrue("a question is open", ((Boolean) Emulator.get("popupOpen")).booleanValue());
         Emulator.press("SOFT2");
         Emulator.waitMenu(12);
      }
      Emulator.choose(112, "SELECT");
      Emulator.waitStage(16, 5000);
   }

   @Test
   public void f_aFallPastTheCheckpointAsksToRestartThere() throws Exception {
      // past the checkpoint (column 16), the walker at column 24 hits him until his hearts are gone
      long end = System.currentTimeMillis() + 40000;
      while (Emulator.getInt("stage") == 16 && System.currentTimeMillis() < end) {
         // Repeats runs into the walker until play ends or 40 s have passed.
         Emulator.runIntoWalker();
      }
      Emulator.waitStage(14, 3000);
      // Row 1 is no, the row the list starts on.
      assertEquals("the list opens on no", 1, Emulator.getInt("selectedIndex"));
      // a key the list does not take puts the cursor beside the chosen row
      Emulator.press("LEFT");
      Object cursor = Emulator.get("cursorActor");
      assertTrue("the cursor beside the row", cursor.getClass().getField("y").getInt(cursor) > 0);
      Emulator.press("SELECT");
      Emulator.waitMenu(12);
      // no hearts left: resuming asks again, and back leads to the pause menu as well
      Emulator.choose(112, "SELECT");
      Emulator.waitStage(14, 5000);
      Emulator.press("SOFT2");
      Emulator.waitMenu(12);
   }

   @Test
   public void g_yesRestartsAtTheCheckpoint() throws Exception {
      Emulator.choose(112, "SELECT");
      Emulator.waitStage(14, 5000);
      // UP moves from no (1) to yes (0).
      Emulator.press("UP");
      Emulator.press("SELECT");
      Emulator.waitStage(16, 5000);
      int x = Emulator.deviceInt("player.posX");
      // The same bounds PlayTest uses for the checkpoint at column 16.
      assertTrue("back at the checkpoint: " + x, x > 470 && x < 500);
   }
}
