/*
 * Reads the game's two record stores through its own readRecord while driving the menus, and
 * checks single bytes of TT_COMMON: byte 6 is the saved level, byte 7 the levels reached and byte
 * 14 the saved-game flag. Main-menu entries are checked by label id through offers, which looks
 * only at the first menuItemCount ids. The tests depend on each other's saves and must each end on
 * the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The saves in the record stores TT_COMMON and TT_SCORE: written on the first start, by a new game
 * and at each level, read back by Continue (level and difficulty) and by the level select (the
 * levels reached), kept by a cancelled overwrite question and cleared by erasing. The tests run in
 * name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   @BeforeClass
   public static void boot() throws Exception {
      Emulator.start();
      Emulator.toMainMenu(false);
   }

   static byte[] record(String store) throws Exception {
      return (byte[]) Emulator.call("readRecord", new Class<?>[]{String.class}, store);
   }

   static boolean offers(int label) throws Exception {
      int[] ids = (int[]) Emulator.get("menuItemIds");
      for (int i = 0; i < Emulator.getInt("menuItemCount"); i++) {
         // The mask drops the bits that mark a greyed entry, so greyed rows still count as
         // offered.
         if ((ids[i] & 0xfffffff) == label) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void a_firstStartWritesDefaults() throws Exception {
      byte[] common = record("TT_COMMON");
      assertEquals(15, common.length);
      assertEquals(1, common[0]);
      assertEquals("no saved game", 0, common[14]);
      // TT_SCORE is 54 bytes, all -1 as bytes; as the message says, that is 27 empty two-byte
      // scores.
      byte[] empty = new byte[54];
      java.util.Arrays.fill(empty, (byte) -1);
      assertArrayEquals("27 empty scores", empty, record("TT_SCORE"));
      // Label 233 is Play.
      assertTrue(offers(233));
   }

   @Test
   public void b_newGameIsSavedAndContinueOffered() throws Exception {
      Emulator.choose(233, "SELECT");
      Emulator.loaded();
      // The level opens with its conversation (stage 17), and the game quits to the menu from
      // there.
      Emulator.waitStage(17, 5000);
      Emulator.quitToMenu();
      byte[] common = record("TT_COMMON");
      assertEquals(1, common[14]);
      assertEquals("level 1", 0, common[6]);
      // Label 111 is Continue.
      assertTrue("Continue replaces Play", offers(111) && !offers(233));
   }

   @Test
   public void c_continueResumesTheSavedLevelAndDifficulty() throws Exception {
      // play level 1 to its end; the next level's load saves level 2
      Emulator.choose(111, "SELECT");
      Emulator.toPlay();
      // Holding RIGHT runs to the end of level 1, the results in stage 20, within 20 s.
      Emulator.down("RIGHT");
      Emulator.waitStage(20, 20000);
      Emulator.up("RIGHT");
      Emulator.sleep(500);
      Emulator.press("SELECT");
      Emulator.loaded();
      // Byte 6 is 1 once the load of level 2 has saved it.
      assertEquals(1, record("TT_COMMON")[6]);
      int difficulty = Emulator.getInt("difficulty");
      Emulator.quitToMenu();
      // levelIndex and difficulty are overwritten in memory first, so the values after Continue
      // can only come from the save.
      Emulator.set("levelIndex", 0);
      Emulator.set("difficulty", 2);
      Emulator.choose(111, "SELECT");
      Emulator.loaded();
      assertEquals(1, Emulator.getInt("levelIndex"));
      assertEquals(difficulty, Emulator.getInt("difficulty"));
      Emulator.quitToMenu();
   }

   @Test
   public void d_levelSelectOffersTheLevelsReached() throws Exception {
      Emulator.choose(63, "SELECT");
      Emulator.waitMenu(7);
      int[] ids = (int[]) Emulator.get("menuItemIds");
      // Positive ids are open rows and negative ones locked.
      assertTrue("levels 1 and 2 open", ids[0] > 0 && ids[1] > 0);
      assertTrue("level 3 locked", ids[2] < 0);
      Emulator.press("UP");
      // UP from index 0 skips the locked rows and lands on the last open one, index 1.
      assertEquals("up from the top wraps past the locked levels to level 2", 1, Emulator.getInt("selectedIndex"));
      Emulator.press("SOFT2");
      Emulator.waitMenu(6);
   }

   @Test
   public void e_newGameOverASaveAsksFirst() throws Exception {
      Emulator.choose(76, "SELECT");
      // Over a save, new game (76) opens question 44 instead of the difficulty list.
      assertEquals(44, Emulator.getInt("messageId"));
      Emulator.press("SOFT2");
      // The wait lets the question close before the record is read.
      Emulator.sleep(400);
      assertEquals("no keeps the save", 1, record("TT_COMMON")[14]);
   }

   @Test
   public void f_erasingProgressAsksAndClears() throws Exception {
      Emulator.press("3");
      Emulator.waitMenu(9);
      // Label 102 is the erase row. It opens question 105, and SOFT1 answers yes.
      Emulator.choose(102, "SELECT");
      assertEquals(105, Emulator.getInt("messageId"));
      Emulator.press("SOFT1");
      assertEquals("the settings stay up under the message, not entered again", 6, Emulator.getInt("previousStage"));
      assertTrue("the message is drawn in place of the question's box", (Emulator.screen().getRGB(100, 180) & 0xFFFFFF) != 0xC0C0C0);
      byte[] common = record("TT_COMMON");
      // Erasing clears both the saved-game flag and the levels reached.
      assertEquals(0, common[14]);
      assertEquals("no level reached", 0, common[7]);
      // the message that says so stays until a key; the menu is built again without the row
      Emulator.press("SOFT1");
      Emulator.waitMenu(9);
      // After erasing, the row is either gone or greyed, with a negative id at index 1.
      assertTrue(!offers(102) || ((int[]) Emulator.get("menuItemIds"))[1] < 0);
      Emulator.press("SOFT2");
      Emulator.waitMenu(6);
      // With no save, Play (233) is offered again.
      assertTrue("Play again", offers(233));
   }
}
