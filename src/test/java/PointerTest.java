/*
 * Drives the game with pointer events sent straight to MicroEmulator's DisplayAccess instead of
 * key presses. tap holds a press for 150 ms and waits after the release, and tapRow finds a menu
 * row from the game's hit rectangles. The tests share one game, started before the class, and run
 * from the sound prompt and main menu through the difficulty list into play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Pointer presses on the on-screen controls reach the game as the keys they show, and a press on a
 * menu row selects that row. The tests run in name order, from the main menu into a level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PointerTest {
   // Middles of HudPanel's elements: the soft-key hints 12 and 13, the '3' icon
   static final int[] LEFT_SOFT = {41, 341}, RIGHT_SOFT = {599, 341}, KEY_3 = {344, 341};

   @BeforeClass
   public static void toMainMenu() throws Exception {
      Emulator.start();
      Emulator.waitStage(3, 40000);
      Emulator.sleep(500);
      // the sound prompt's "yes" hint
      tap(LEFT_SOFT);
      Emulator.waitTitle();
      // SELECT leaves the title for the main menu.
      Emulator.press("SELECT");
      Emulator.waitMenu(6);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
   }

   static void tap(int[] p) throws Exception {
      // The sleeps let the game's loop see the press before the release, and let the release take
      // effect before the next step.
      display().pointerPressed(p[0], p[1]);
      Emulator.sleep(150);
      display().pointerReleased(p[0], p[1]);
      Emulator.sleep(250);
   }

   // Taps the middle of the menu row that shows the entry with this id.
   static void tapRow(int id) throws Exception {
      // menuHitRects holds one {x, y, width, height} per visible row, and menuItemIds holds every
      // entry. Row r shows entry menuScroll + r, so a row {20, 60, 200, 40} is tapped at (120,
      // 80).
      int[][] rows = (int[][]) Emulator.get("menuHitRects");
      int[] ids = (int[]) Emulator.get("menuItemIds");
      for (int r = 0; r < rows.length; r++) {
         // The mask drops the top bits that mark a greyed entry.
         if ((ids[Emulator.getInt("menuScroll") + r] & 0xfffffff) == id) {
            tap(new int[]{rows[r][0] + rows[r][2] / 2, rows[r][1] + rows[r][3] / 2});
            return;
         }
      }
      // Reached only when no visible row shows the id.
      throw new AssertionError("no row shows entry " + id);
   }

   @Test
   public void a_linkEntryGoneWithoutProperty() throws Exception {
      int[] ids = (int[]) Emulator.get("menuItemIds");
      for (int i = 0; i < Emulator.getInt("menuItemCount"); i++) {
         // Without Link-Available, id 77 is not among the first menuItemCount entries.
         assertTrue((ids[i] & 0xfffffff) != 77);
      }
   }

   @Test
   public void b_iconAndHintActAsTheirKeys() throws Exception {
      Emulator.saveScreen("main-menu-icons");
      // The '3' icon opens the settings menu (stage 9), as key 3 does in MenuTest, and the right
      // soft hint returns to the main menu.
      tap(KEY_3);
      Emulator.waitStage(9, 5000);
      Emulator.sleep(1000);
      tap(RIGHT_SOFT);
      Emulator.waitStage(6, 5000);
      Emulator.sleep(1500);
   }

   @Test
   public void c_rowPressSelectsIt() throws Exception {
      // new game with no save goes to the difficulty list, whose first row starts level 1
      tapRow(76);
      Emulator.waitStage(23, 5000);
      Emulator.sleep(1500);
      // Entry 49 is the first row; choosing it enters the loader (stage 4).
      tapRow(49);
      Emulator.waitStage(4, 5000);
   }

   @Test
   public void d_padAndPauseButtonInPlay() throws Exception {
      // the loading screen's "press a key", then the conversation the level opens with
      Emulator.loaded();
      Emulator.waitStage(17, 5000);
      for (int i = 0; i < 8 && Emulator.getInt("stage") == 17; i++) {
         Emulator.press("SELECT");
      }
      // the pad's right cell holds the key 6 (slot 12) while pressed
      display().pointerPressed(175, 275);
      Emulator.sleep(200);
      assertEquals(true, Emulator.call("isKeyDown", new Class<?>[]{int.class}, 12));
      display().pointerReleased(175, 275);
      Emulator.sleep(200);
      assertEquals(false, Emulator.call("isKeyDown", new Class<?>[]{int.class}, 12));
      // The left soft hint pauses the game, and row 112 resumes.
      tap(LEFT_SOFT);
      Emulator.waitStage(12, 5000);
      Emulator.sleep(1500);
      tapRow(112);
      Emulator.waitStage(16, 5000);
   }
}
