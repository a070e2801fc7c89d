import javax.microedition.lcdui.Graphics;
public class Actor {
   public int x, flags; public static int quality;
   public Actor(Sprite s, int x, int y) {}
   public void setAnimation(int a, int l) {} public void setPosition(int x, int y) {} public void update(int ms) {} public void update() {}
   public void draw() {} public void render() {} public void paint(int ms) {}
   public boolean isAnimationDone() { return true; } public boolean isAnimating() { return false; }
   public int getCurrentFrame() { return 0; } public int getState() { return 0; } public void reset() {} public void setSprite(Sprite s) {} public void setFlags(int a, int b) {}
   public static void allocateSounds(int n) {} public static void setSoundLimit(int n) {} public static void setVolume(int v) {}
   public static boolean isPlaying(int c) { return false; } public static int getPlayingId(int c) { return -1; }
   public static void play(int c, int id, int l, int v, int p) {} public static void stop() {} public static void stopChannel(int c) {}
   public static void load(String p, int id, boolean b) throws Exception {} public static void loadSound(String p, int id, boolean b) throws Exception {}
   public static void unload(int id) {} public static void unloadSound(int id) {} public static void loadData(byte[] d, int a, int b, boolean c) throws Exception {}
   public static boolean isLoaded(int id) { return false; } public static void pauseAll() {} public static void updateAll() {}
   public static void setViewport(int w, int h, int tw, int th) {}
   public static void loadLayer(int l, byte[] a, byte[] b, byte[] c, Sprite s, boolean x, int y, int z, int w) {}
   public static int getLayerX(int l) { return 0; } public static int getLayerY(int l) { return 0; }
}
