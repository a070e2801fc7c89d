/*
 * Host-side JUnit checks of Actor. The first loads a tiny sprite, steps its animation in fixed
 * ticks and checks the frame, the end and the replay. The other two load a minimal MIDI clip into
 * sound slots and check channel priority and a refused format. Actor's sound state is static and
 * shared, so NAME_ASCENDING fixes the order a, b, c, and c starts from whatever b left on channel
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Actor's own rules, run on the host without the game: how an animation steps through its
 * durations and ends, and how a sound meets the one playing on its channel.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorTest {
   /**
    * The time handed to each update; the step durations in the sprite data count in multiples of
    * it.
    */
   private static final int TICK = 66;
   /**
    * A minimal Standard MIDI File: a header chunk for format 0 with one track at 96 ticks per
    * quarter note, then a track holding only the end-of-track event.
    */
   private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
         'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

   @Test
   public void aOnceAnimationHoldsItsLastStepUntilSetAgain() {
      // One 1x1 module, one frame, and animation 0 of three steps lasting 1, 2 and 1 ticks.
      byte[] data = {0, 1, 1, 0, 1, 0, 1, 0, -1, -1, -1, -1, 1, 0, 1, 0, 0, 0, 0, 0, 0,
            1, 0, 3, 0, 0, 1, 0, 0, 2, 0, 0, 1};
      Sprite sprite = new Sprite();
      sprite.load(data, 0);
      Actor actor = new Actor(sprite, 0, 0);
      actor.setAnimation(0, 1);
      // After two ticks, the one-tick step 0 is over and step 1 has used one of its two ticks, so
      // frame 1 still shows.
      actor.update(TICK);
      actor.update(TICK);
      assertEquals("a two-tick step lasts two ticks", 1, actor.getCurrentFrame());
      // Setting the animation that plays, as callers do every frame, does not rewind it.
      actor.setAnimation(0, 1);
      actor.update(TICK);
      assertEquals(2, actor.getCurrentFrame());
      assertFalse(actor.isAnimationDone());
      // One call worth three ticks runs past the final one-tick step, so the animation ends within
      // this update.
      actor.update(3 * TICK);
      assertTrue(actor.isAnimationDone());
      assertEquals("it holds the last step", 2, actor.getCurrentFrame());
      // Once the animation is done, setting it again rewinds it to frame 0 and clears the done
      // flag.
      actor.setAnimation(0, 1);
      assertFalse("setting it again replays it", actor.isAnimationDone());
      assertEquals(0, actor.getCurrentFrame());
   }

   @Test
   public void bEffectsTakeTheChannelFromMusicAndLowerPrioritiesWait() throws Exception {
      // Every test allocates before loading, because the sound table is static and the tests may
      // run alone.
      Actor.allocateSounds(44);
      for (int id = 0; id < 3; id++) {
         // Format 1 is accepted here; test c shows that format 0 is refused.
         Actor.loadData(MIDI, 1, id, true);
      }
      // Music has priority 1, the effects 2 to 5.
      Actor.play(0, 0, 0, 100, 1);
      assertEquals("music plays", 0, Actor.getPlayingId(0));
      Actor.play(0, 1, 1, 100, 5);
      assertEquals("an effect interrupts it", 1, Actor.getPlayingId(0));
      // Priority 2 is below the 5 that is playing, so the call is ignored instead of queued.
      Actor.play(0, 2, 1, 100, 2);
      assertEquals("a lower priority is dropped", 1, Actor.getPlayingId(0));
      Actor.stop();
      assertFalse(Actor.isPlaying(0));
   }

   @Test
   public void cARefusedFormatLeavesTheSoundUnloaded() {
      Actor.allocateSounds(44);
      try {
         // The host refuses audio/x-wav.
         Actor.loadData(MIDI, 0, 5, true);
      } catch (Exception e) {
         // what the callers catch
      }
      assertFalse(Actor.isLoaded(5));
      // This is whatever test b left on channel 0; an unloaded id must leave it unchanged.
      int before = Actor.getPlayingId(0);
      Actor.play(0, 5, 1, 100, 5);
      assertEquals("playing it changes nothing", before, Actor.getPlayingId(0));
   }
}
