import javax.microedition.lcdui.Graphics;
public class HudPanel {
   public static boolean visible; public static int padY;
   public static HudPanel create(GameCanvas c) { return new HudPanel(); }
   public static int getPressedKey() { return -1; }
   public void draw() {}
   public void draw(Graphics g, int i) {}
   public void drawButton(Graphics g, int i) {}
   public void drawIcon(Graphics g, int i) {}
   public boolean isButtonVisible(int i) { return false; }
   public void setAnim(int a, int b) {}
   public void onPress(int x, int y) {} public void onRelease(int x, int y) {} public void onDrag(int x, int y) {}
}
