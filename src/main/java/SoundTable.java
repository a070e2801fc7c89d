/**
 * The sound table: three values per sound id (44 ids, in the order of GameCanvas.soundNames).
 * [id * 3] is the id Actor plays and reports as playing, [id * 3 + 1] the priority handed to
 * Actor.play (GameCanvas.soundPriority), [id * 3 + 2] 1 for music (ids 0-6 and the level intros
 * 36-40) and 0 for an effect.
 */
public class SoundTable {
   /**
    * Sound n starts at index n * 3. Sound 9 reads {9, 4, 0}: Actor id 9, priority 4, an effect.
    * The first value always equals the sound id, and priorities run from 1 (all the music) to 5.
    */
   public static final int[] data = {
      0, 1, 1,  1, 1, 1,  2, 1, 1,  3, 1, 1,  4, 1, 1,  5, 1, 1,  6, 1, 1,
      7, 5, 0,  8, 2, 0,  9, 4, 0,  10, 4, 0,  11, 4, 0,  12, 3, 0,  13, 2, 0,
      14, 2, 0,  15, 4, 0,  16, 2, 0,  17, 2, 0,  18, 4, 0,  19, 4, 0,  20, 5, 0,
      21, 5, 0,  22, 3, 0,  23, 3, 0,  24, 5, 0,  25, 2, 0,  26, 2, 0,  27, 2, 0,
      28, 4, 0,  29, 2, 0,  30, 3, 0,  31, 3, 0,  32, 4, 0,  33, 3, 0,  34, 4, 0,
      35, 3, 0,  36, 1, 1,  37, 1, 1,  38, 1, 1,  39, 1, 1,  40, 1, 1,  41, 2, 0,
      42, 2, 0,  43, 5, 0
   };
}
