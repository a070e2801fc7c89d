import javax.microedition.lcdui.*; import javax.microedition.midlet.MIDlet;
public class InputHandler {
   public static void init(MIDlet m, GameCanvas c, int w, int h) {}
   public static void open(String t, int i) {}
   public static void resume() {}
   public static boolean handleKey(int k) { return false; }
   public static void paint(Graphics g) {}
   public static void setPaused(boolean b) {}
   public static boolean drawIcon(Graphics g, Image i, int x, int y, int a) { return false; }
   public static boolean hasPointer() { return false; }
}
