/**
 * An optional software screen that GameCanvas's effects read back from: when current is set it
 * is used in place of the back-buffer image.
 */
public class Surface {
   public static int[] current;
   public static int targetWidth, targetHeight;

   /** Copies the rectangle (x, y, w, h) of src (sw x sh) into dst from off, scan pixels a row. */
   public static void drawRgb(int[] src, int sw, int sh, int[] dst, int off, int scan, int x, int y, int w, int h) {
      for (int row = 0; row < h; row++) {
         System.arraycopy(src, (y + row) * sw + x, dst, off + row * scan, w);
      }
   }
}
