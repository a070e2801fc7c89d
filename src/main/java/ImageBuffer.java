public class ImageBuffer {
   public static int frameWidth = 640, frameHeight = 360;
   public static int[] getBuffer(int[] a) { return new int[1280]; }
   public static int[] getScratch(int[] p, int w, int h) { return new int[w * h]; }
   public static int[] transform(int[] p, int w, int h, int f, int[] x) { return p; }
}
