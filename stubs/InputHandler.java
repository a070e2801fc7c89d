import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for an outside component: the page of links the game hands the link screen (stage 27)
 * to. That component is not part of this project; this plain stand-in shows a page with the title
 * it was opened with and leaves on the back command.
 */
public class InputHandler {
   // The command the game sends for the back key
   private static final int BACK = 26;

   private static Canvas canvas;
   private static int width;
   private static int height;
   private static String title = "";

   public static void init(MIDlet midlet, GameCanvas gameCanvas, int w, int h) {
      canvas = gameCanvas;
      width = w;
      height = h;
   }

   public static void open(String pageTitle, int page) {
      title = pageTitle;
   }

   // The page is kept when the screen is left, so resuming shows it again as it was.
   public static void resume() {
   }

   /** Returns true when the user leaves the page. */
   public static boolean handleKey(int command) {
      return command == BACK;
   }

   public static void paint(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0x000000);
      g.fillRect(0, 0, width, height);
      g.setColor(0xFFFFFF);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
      g.drawString(title, width / 2, 20, Graphics.TOP | Graphics.HCENTER);
      g.setFont(Font.getDefaultFont());
      g.drawString("No links in this build", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
   }

   // Nothing on the page runs, so pausing and resuming keep it as it is.
   public static void setPaused(boolean paused) {
   }

   public static boolean drawIcon(Graphics g, Image image, int x, int y, int anchor) {
      g.drawImage(image, x, y, anchor);
      return true;
   }

   /** Whether the canvas gets pointer events. */
   public static boolean hasPointer() {
      return canvas.hasPointerEvents();
   }
}
