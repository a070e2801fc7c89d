/*
 * Plays level 1 of a new game with keys only and reads positions and counters from the running
 * game through Emulator.deviceInt and Emulator.device, saving screenshots along the way. runTo is
 * the shared way of moving the player. Each test starts where the previous one left the player and
 * the stage, so an early failure leaves the later tests in the wrong place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game played through GameCanvas's own stages with keys only: level 1 loads, its start
 * script opens the conversation, the player runs and the camera follows, the sign shows its text,
 * the HUD counts the coins, pause restarts from the checkpoint, and the level's end shows the
 * results, after which level 2 loads. The tests run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /** Holds a key until the player has run to x (or the stage changes), at most ten seconds. */
   static void runTo(String key, int x) throws Exception {
      // The starting stage is kept so that a stage change, such as the results or a conversation,
      // ends the run early.
      int stage = Emulator.getInt("stage");
      Emulator.down(key);
      long end = System.currentTimeMillis() + 10000;
      while (Emulator.deviceInt("player.posX") < x && Emulator.getInt("stage") == stage && System.currentTimeMillis() < end) {
         Thread.sleep(10);
      }
      Emulator.up(key);
      // The pause after release lets the player come to rest before the caller reads positions.
      Thread.sleep(200);
   }

   @Test
   public void a_newGameLoadsLevelOne() throws Exception {
      Emulator.start();
      Emulator.toMainMenu(false);
      Emulator.choose(233, "SELECT");
      Emulator.loaded();
      // play, or the conversation its start script opens
      assertTrue(Emulator.getInt("stage") == 16 || Emulator.getInt("stage") == 17);
      assertEquals(0, Emulator.getInt("levelIndex"));
      // the player stands on the ground of his record's cell (column 1, row 9)
      assertEquals(45, Emulator.deviceInt("player.posX"));
      assertEquals(300, Emulator.deviceInt("player.posY"));
   }

   @Test
   public void b_startScriptOpensTheConversation() throws Exception {
      Emulator.waitStage(17, 3000);
      // The conversation's first line is checked.
      assertTrue(((String[]) Emulator.get("dialogLines"))[0].startsWith("Here we are"));
      Emulator.sleep(1000);
      Emulator.saveScreen("conversation");
      // Each SELECT moves the conversation on, and at most eight presses must end it.
      for (int i = 0; i < 8 && Emulator.getInt("stage") == 17; i++) {
         Emulator.press("SELECT");
      }
      assertEquals(16, Emulator.getInt("stage"));
   }

   @Test
   public void c_playerRunsAndJumps() throws Exception {
      runTo("RIGHT", 160);
      // runTo can also stop on its ten-second limit, so the position is checked again.
      assertTrue(Emulator.deviceInt("player.posX") >= 160);
      Emulator.down("UP");
      // 250 ms after UP goes down, the player is above the ground line at y 300.
      Thread.sleep(250);
      assertTrue("up jumps", Emulator.deviceInt("player.posY") < 300);
      Emulator.up("UP");
      // 1.5 s is enough time to fall back to y 300.
      Thread.sleep(1500);
      assertEquals("and he lands", 300, Emulator.deviceInt("player.posY"));
   }

   @Test
   public void d_signShowsItsTextAsPages() throws Exception {
      // he stands at the sign (column 5): fire shows its text, which the next press closes
      Emulator.press("SELECT");
      Emulator.waitStage(22, 2000);
      assertTrue(((String) Emulator.get("currentText")).startsWith("Signs like this"));
      Emulator.saveScreen("sign");
      Emulator.press("SELECT");
      Emulator.waitStage(16, 2000);
   }

   @Test
   public void e_cameraFollowsAndTheHudCountsTheCoins() throws Exception {
      int camera = Emulator.deviceInt("camera.posX");
      runTo("RIGHT", 360);
      int x = Emulator.deviceInt("player.posX");
      assertTrue("the camera moved with him", Emulator.deviceInt("camera.posX") > camera);
      assertTrue("he stays in view", x - Emulator.deviceInt("camera.posX") > 0 && x - Emulator.deviceInt("camera.posX") < 640);
      // stats[1] is the coin count.
      assertEquals("coins at columns 9 and 11", 2, ((int[]) Emulator.device("player.stats"))[1]);
      Emulator.sleep(200);
      // After a frame has been drawn, the HUD pixel at (24, 60) must be 0xE02020.
      assertEquals(0xE02020, Emulator.screen().getRGB(24, 60) & 0xFFFFFF);
      Emulator.saveScreen("play");
   }

   @Test
   public void f_pauseRestartsFromTheCheckpoint() throws Exception {
      // past the checkpoint (column 16) and the coin at column 27
      runTo("RIGHT", 850);
      // The third coin, the one at column 27.
      assertEquals(3, ((int[]) Emulator.device("player.stats"))[1]);
      Emulator.press("SOFT1");
      Emulator.waitStage(12, 2000);
      Emulator.sleep(1000);
      Emulator.saveScreen("pause");
      // Label 113 asks whether to restart at the checkpoint, and SOFT1 answers yes.
      Emulator.choose(113, "SELECT");
      Emulator.sleep(500);
      Emulator.press("SOFT1");
      Emulator.waitStage(16, 3000);
      int x = Emulator.deviceInt("player.posX");
      assertTrue("back at the checkpoint: " + x, x > 470 && x < 500);
      // The coin count goes back to 2, its value at the checkpoint.
      assertEquals("with the count he had there", 2, ((int[]) Emulator.device("player.stats"))[1]);
      runTo("RIGHT", 850);
      assertEquals("the coin after it is back", 3, ((int[]) Emulator.device("player.stats"))[1]);
   }

   @Test
   public void g_levelEndShowsResultsAndLevelTwoFollows() throws Exception {
      runTo("RIGHT", 2000);
      Emulator.waitStage(20, 2000);
      // Reaching the results opens level 2, so bootValues[0] becomes 2.
      assertEquals("level 2 is open", 2, ((int[]) Emulator.get("bootValues"))[0]);
      Emulator.sleep(1000);
      Emulator.saveScreen("results");
      Emulator.press("SELECT");
      // SELECT leaves the results and loads the next level.
      Emulator.loaded();
      assertEquals(16, Emulator.getInt("stage"));
      assertEquals(1, Emulator.getInt("levelIndex"));
      // Level 2 starts at the same x as level 1.
      assertEquals(45, Emulator.deviceInt("player.posX"));
   }

   @Test
   public void h_theLastHeartRestartsTheLevel() throws Exception {
      // level 2's first walker (column 10) hits him until his hearts are gone; stage 19 then
      // starts the level again (it has no checkpoint yet) and counts the retry
      long end = System.currentTimeMillis() + 40000;
      // collectedCount goes from 0 to 1 on the retry, which ends the loop.
      while (Emulator.getInt("collectedCount") == 0 && System.currentTimeMillis() < end) {
         Emulator.runIntoWalker();
      }
      assertEquals(1, Emulator.getInt("collectedCount"));
      assertEquals(16, Emulator.getInt("stage"));
      // back at his start (column 1), where the last walk left has kept him
      assertTrue(Emulator.deviceInt("player.posX") <= 45);
      // stats[0] is 3 again after the restart.
      assertEquals(3, ((int[]) Emulator.device("player.stats"))[0]);
   }
}
