/*
 * Boots once and leaves the game on the main menu (stage 6). Each test starts from that menu and
 * must return to it, since the next test presses keys there without checking. The checks read the
 * game's fields through Emulator: the stage or menu waited for, the help page, the credits text
 * position, the menu item ids, and the popup and exit fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu of a first start: its keypad shortcuts to help (0) and credits (1) (settings (3) in
 * SoundTest), fire before a row is chosen, the level select it keeps locked without progress, and
 * the exit question (7). The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emulator.start();
      Emulator.toMainMenu(false);
   }

   @Test
   public void a_helpPagesTurnAndReturn() throws Exception {
      Emulator.press("0");
      Emulator.waitStage(24, 5000);
      Emulator.press("RIGHT");
      assertEquals(1, Emulator.getInt("helpPageIndex"));
      Emulator.press("LEFT");
      Emulator.press("LEFT");
      // LEFT from page 1 goes to 0 and then wraps to 12, the last page.
      assertEquals("back from the first page to the last", 12, Emulator.getInt("helpPageIndex"));
      Emulator.press("SOFT2");
      Emulator.waitMenu(6);
   }

   @Test
   public void b_creditsScrollAndReturn() throws Exception {
      Emulator.press("1");
      Emulator.waitStage(18, 5000);
      // the screen sets where its text starts in its first frame
      Emulator.sleep(100);
      int y = Emulator.getInt("aimY");
      Emulator.sleep(500);
      assertTrue("the text scrolls up", Emulator.getInt("aimY") < y);
      Emulator.press("SOFT2");
      Emulator.waitMenu(6);
   }

   @Test
   public void c_fireBeforeARowIsChosenLeavesTheMenusWorking() throws Exception {
      Emulator.press("3");
      Emulator.waitMenu(9);
      // SELECT is pressed before any row is chosen, and SOFT2 must still lead back to the main
      // menu.
      Emulator.press("SELECT");
      Emulator.press("SOFT2");
      Emulator.waitMenu(6);
      Emulator.choose(76, "SELECT");
      Emulator.waitMenu(23);
      // SELECT with nothing chosen again, then DOWN picks a row for the second SELECT.
      Emulator.press("SELECT");
      Emulator.press("DOWN");
      Emulator.press("SELECT");
      Emulator.toPlay();
      Emulator.waitStage(16, 5000);
      // SOFT1 in play opens the pause menu (menu 12).
      Emulator.press("SOFT1");
      Emulator.waitMenu(12);
      Emulator.press("SELECT");
      Emulator.press("DOWN");
      Emulator.press("SELECT");
      Emulator.waitStage(16, 5000);
      // back to the main menu for the tests after this one
      Emulator.quitToMenu();
      assertEquals("nothing thrown", 0, Emulator.thrown);
   }

   @Test
   public void d_levelSelectIsLockedWithoutProgress() throws Exception {
      int[] ids = (int[]) Emulator.get("menuItemIds");
      int entry = 0;
      // The mask 0xfffffff clears the top four bits, sign included, so a greyed entry still
      // matches its id.
      while ((ids[entry] & 0xfffffff) != 63) {
         entry++;
      }
      // A negative id marks a greyed row.
      assertTrue("greyed out", ids[entry] < 0);
      // At each of the four steps the cursor passes over the locked row.
      for (int i = 0; i < 4; i++) {
         Emulator.press("DOWN");
         assertTrue("never selected", Emulator.getInt("selectedIndex") != entry);
      }
   }

   @Test
   public void e_exitAsksThenEndsTheMidlet() throws Exception {
      Emulator.press("7");
      assertEquals(41, Emulator.getInt("messageId"));
      assertTrue((Boolean) Emulator.get("popupOpen"));
      Emulator.press("SOFT2");
      // the question fades out before the menu takes keys again
      Emulator.sleep(400);
      assertEquals("no keeps the game", false, Emulator.get("popupOpen"));
      Emulator.press("7");
      Emulator.press("SOFT1");
      // SOFT1 answers yes: exitCode becomes -1, and a frame count that stays unchanged shows the
      // game loop has stopped.
      assertEquals(-1, Emulator.getInt("exitCode"));
      int frames = Emulator.getInt("frameCount");
      Emulator.sleep(500);
      assertEquals("the loop has ended", frames, Emulator.getInt("frameCount"));
   }
}
