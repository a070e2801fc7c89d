import javax.microedition.lcdui.Graphics;
public class Sprite {
   public static int textWidth, textHeight, scrollWidth, measuredWidth, lastWidth, clipX, clipY, clipWidth, clipHeight, targetWidth, targetHeight, targetOffset;
   public static int[] pixelTarget, rgbScratch = new int[640];
   public static Object defaultSettings;
   public int paletteCount = 1, rowCount; public Object images;
   public static void allocate(int n) {} public static void applySettings(Object o) {} public static void setSlotOrder(byte a, byte b) {}
   public static void releaseSlot(byte b) {} public static void release(int i) {}
   public static void drawLine(int[] t, int tw, int th, int to, int x1, int y1, int x2, int y2, int c) {}
   public static void fillRect(int[] t, int tw, int th, int to, int x, int y, int w, int h, int c) {}
   public static void drawRect(int[] t, int tw, int th, int to, int x, int y, int w, int h, int c) {}
   public static void drawPixels(int[] t, int tw, int th, int to, int x, int y, int[] rgb, int w, int h, int m, int tr, int e) {}
   public static int[] getBuffer(int[] a) { return new int[640 * 4]; } public static int[] getRgbBuffer(int[] a) { return new int[640]; }
   public static int[] applyTransform(int[] r, int w, int h, int t, int[] x) { return r; }
   public void load(byte[] d, int off) {} public void setPersistent(boolean b) {} public void tintPalette(int a, int b) {} public void filterPalette(int a) {}
   public void buildPaletteCache(int a, int b, int c, int d) {} public void setCacheMode(boolean b) {} public void setSlot(byte b) {}
   public void dispose() {} public void dropPalette(int a, int b) {} public boolean isFrameLoaded(int f) { return true; } public boolean isFrameCached(int f) { return true; }
   public void setPalette(int p) {} public void setStyle(int p) {} public void setTileValue(int p) {} public int getAlpha() { return 0; } public void setAlpha(int a) {}
   public void paintFrame(Graphics g, int f, int x, int y, int a, int b, int c) {} public void drawFrame(Graphics g, int f, int x, int y, int a, int b, int c) {}
   public void drawFrame(Graphics g, int a, int f, int x, int y, int b, int c, int d) {} public void draw(Graphics g, int f, int x, int y, int a, int b, int c) {}
   public void drawFrameScaled(Graphics g, int f, int x, int y, int a, int w, int h, int an) {}
   public void drawAnimFrame(Graphics g, int a, int f, int x, int y, int b, int c, int d) {} public void drawCell(Graphics g, int c, int x, int y, int a, int b, int d) {}
   public void drawNumber(Graphics g, int v, int r, int a, int x, int y, int b, boolean c) {}
   public void getFrameRect(int[] r, int f, int a, int b, int c, int d) {} public void getFrameBounds(int[] r, int f, int a, int b, int c, boolean d) {}
   public int getAnimLength(int a) { return 1; } public int getFrameCount(int a) { return 1; } public void getAnimFrameRect(int[] r, int a, int f, int b, int c, int d) {}
   public void setColorTable(short[] t) {} public void setModuleData(int i, byte[] d) {} public int getFrameHeight(int f) { return 0; }
   public void measureText(String s, Object o) {} public void setText(String s, Object o) {} public void layoutText(String s, Object o) {}
   public void drawText(Graphics g, String s, int x, int y, int a) {} public void drawString(Graphics g, String s, int x, int y, int a) {}
   public String wrapText(String s, int w) { return s; } public short[] wrapText(String s, int w, boolean b) { return new short[]{1, 0, (short) s.length(), 0}; }
   public void drawTextRange(Graphics g, String s, int x, int y, int a, int st, int en) {}
   public void drawWrapped(Graphics g, String s, short[] l, int x, int y, int f, int c, int a, int m) {}
   public void drawWrappedText(Graphics g, String s, short[] l, int x, int y, int f, int c, int a, int m) {}
   public void flushText() {} public void resetText() {} public void resetTextEffect() {} public void resetTextColor() {}
   public int getLineHeight() { return 20; } public int getLineSpacing() { return 4; }
   public int getRowLength(int r) { return 0; } public int getCell(int r, int i) { return 0; } public void setCell(int r, int i, int v) {}
}
