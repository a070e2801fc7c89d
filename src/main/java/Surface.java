public class Surface { public static int[] current; public static int targetWidth, targetHeight;
   public static void drawRgb(int[] src, int sw, int sh, int[] dst, int off, int scan, int x, int y, int w, int h) {} }
