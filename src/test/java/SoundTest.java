/*
 * Checks the four sound settings by pressing keys in the emulator and reading which sound id is
 * playing on channel 0. start() boots the game, waits for stage 3 and binds a method handle to the
 * game's Actor.getPlayingId. Each test then asserts the value of playing() after its key presses.
 * The tests share one running game in name order. Test a declines sound at the prompt, b opens
 * settings with key 3 and picks music, c picks effects, and d picks off.
 */
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound settings decide what plays, through the game's own prompt and sound menu (stage 25):
 * off plays nothing, music plays the tunes but not the menu's effects, effects play those too.
 * The tests run in name order and go on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
   /**
    * The handle is looked up through the running MIDlet's class loader, so it reaches the Actor
    * class the game itself uses.
    */
   private static MethodHandle playingId;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      // There must be a current MIDlet before its class loader can be asked for Actor, so the
      // lookup waits up to 60000 ms for stage 3.
      Emulator.waitStage(3, 60000);
      Class<?> actor = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Actor");
      playingId = MethodHandles.publicLookup().findStatic(actor, "getPlayingId", MethodType.methodType(int.class, int.class));
   }

   /** The sound whose player is started on channel 0, -1 when none is. */
   private static int playing() throws Throwable {
      // The argument 0 is the channel, and the boxed result is unboxed through the Integer cast.
      return (Integer) playingId.invoke(0);
   }

   /** From the settings menu (stage 9), picks a row of the sound menu and comes back. */
   private static void choose(int moves, String key) throws Exception {
      // The caller must have the settings menu (9) open with the sound row selected. SELECT opens
      // the sound menu, the moves shift its cursor and the second SELECT confirms, so choose(2,
      // "UP") goes from "off" to music.
      Emulator.press("SELECT");
      Emulator.waitMenu(25);
      for (int i = 0; i < moves; i++) {
         Emulator.press(key);
      }
      Emulator.press("SELECT");
   }

   @Test
   public void aSoundOffPlaysNothing() throws Throwable {
      // No at the "enable sound?" prompt.
      Emulator.press("SOFT2");
      Emulator.waitStage(5, 5000);
      assertEquals("no title music", -1, playing());
      Emulator.waitTitle();
      Emulator.press("SELECT");
      Emulator.waitMenu(6);
      Emulator.press("DOWN");
      assertEquals("no effect", -1, playing());
   }

   @Test
   public void bMusicPlaysTunesButNoEffects() throws Throwable {
      Emulator.press("3");
      Emulator.waitMenu(9);
      // The settings menu opens with no row selected; a move selects the sound row.
      Emulator.press("DOWN");
      // The sound menu opens on "off", its last row; the first row is music.
      choose(2, "UP");
      assertEquals("the title tune", 0, playing());
      Emulator.waitMenu(9);
      Emulator.press("DOWN");
      // The move's effect does not replace the title tune, so the id stays 0.
      assertEquals("the move's effect is skipped", 0, playing());
   }

   @Test
   public void cEffectsPlayMenuMoves() throws Throwable {
      // One DOWN from the row test b confirmed reaches effects, and confirming plays effect 8 in
      // place of the tune.
      choose(1, "DOWN");
      assertEquals("the confirm effect", 8, playing());
      Emulator.waitMenu(9);
      Emulator.press("DOWN");
      assertEquals("the move's effect", 7, playing());
   }

   @Test
   public void dTurningSoundOffStopsIt() throws Throwable {
      // One more DOWN reaches "off", the last row, and confirming it leaves channel 0 with nothing
      // started.
      choose(1, "DOWN");
      assertEquals(-1, playing());
   }
}
