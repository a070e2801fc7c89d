/**
 * The pixel buffers of GameCanvas's effect engine and the flip / rotate transform of pixel blocks.
 * Each buffer is kept and grown as needed, and each use gets a buffer other than its input.
 */
public class ImageBuffer {
   /** The frame the effects draw into; parts outside it are cut. */
   public static int frameWidth = Layout.SCREEN_WIDTH, frameHeight = Layout.SCREEN_HEIGHT;
   /**
    * Each buffer is made on first need and then reused, so a caller must be done with one before
    * asking for it again.
    */
   private static int[] band, scratch;
   private static int[][] turned = new int[2][0];

   /** Rows of the screen read back and written again in bands (the fade); several rows long. */
   public static int[] getBuffer(int[] unused) {
      if (band == null) {
         // The buffer is 16 rows at the frame width current on the first call; a later change of
         // frame size leaves it as it is.
         band = new int[frameWidth * 16];
      }
      return band;
   }

   /** A buffer of at least w * h pixels that is never one of the sprite or transform buffers. */
   public static int[] getScratch(int[] pixels, int w, int h) {
      if (scratch == null || scratch.length < w * h) {
         // The buffer only grows, so a smaller request gets the same larger array back.
         scratch = new int[w * h];
      }
      return scratch;
   }

   /**
    * The pixels flipped by bit 0 (mirror across) and bit 1 (upside down), then turned a quarter
    * clockwise by bit 2. w and h are the result's size: with bit 2 the input is h wide and w high.
    */
   public static int[] transform(int[] pixels, int w, int h, int flags, int[] unused) {
      // two buffers taken in turn, so a transformed block can be transformed again
      int[] out = turned[pixels == turned[0] ? 1 : 0];
      if (out.length < w * h) {
         // The new array replaces the slot it came from, so the two buffers still alternate.
         out = turned[pixels == turned[0] ? 1 : 0] = new int[w * h];
      }
      // With flag 4 the source is h wide and w high, so the loops below walk it transposed.
      int srcW = (flags & 4) != 0 ? h : w;
      int srcH = (flags & 4) != 0 ? w : h;
      for (int y = 0; y < srcH; y++) {
         for (int x = 0; x < srcW; x++) {
            int fx = (flags & 1) != 0 ? srcW - 1 - x : x;
            int fy = (flags & 2) != 0 ? srcH - 1 - y : y;
            // a quarter turn clockwise puts (fx, fy) at column srcH - 1 - fy, row fx
            int i = (flags & 4) != 0 ? fx * w + srcH - 1 - fy : fy * w + fx;
            // Each source pixel goes to its place in the result. For a source 2 wide and 3 high
            // turned to w 3, h 2, source (0, 0) lands at 0 * 3 + 3 - 1 - 0 = 2, the result's
            // top-right corner.
            out[i] = pixels[y * srcW + x];
         }
      }
      return out;
   }
}
