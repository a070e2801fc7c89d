/*
 * Turns pointer input into key events for GameCanvas. draw runs each frame to decide whether the
 * pad shows and to note the current menu table. drawButton records the screen (stage plus popup
 * flag) that each element appeared on. onPress tries the pad first, then the elements drawn on the
 * current screen, then the menu rows, and calls keyPressed for the one it hits. onDrag and
 * onRelease follow that same hold, so each press ends in one keyReleased.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The on-screen controls: the soft-key hints and keypad shortcut icons the menus draw, and the touch
 * pad and buttons of the in-game HUD. A pointer press on a shown element or on the pad reaches the
 * game as the key it stands for, and a press on a row of a slide-in menu selects that row and
 * presses fire on it. The art is missing, so an element is an outlined box with its key character,
 * an arrow or a soft-key sign.
 */
public class HudPanel {
   /** Whether the touch pad shows; GameCanvas draws its cell with the top-left at (95, padY). */
   public static boolean visible;
   /** The top of the pad, a 3x3 grid of PAD_CELL squares whose top-left corner is (95, padY). */
   public static int padY = 230;
   private static final int PAD_X = 95;
   /**
    * With 30-pixel cells the pad spans x 95..184 and padY..padY + 89.
    */
   private static final int PAD_CELL = 30;
   // The pad key under the pointer: -1 untouched, -999 the centre (no direction), else 49..57.
   private static int padKey = -1;

   // {x, y, w, h} by element: 0..9 the digit keys, 12 and 13 the left and right soft keys. 10 and
   // 11 are never drawn. Elements shown together do not overlap.
   private static final int[][] BOXES = {
      {228, 326, 40, 30}, {276, 326, 40, 30}, {300, 50, 40, 24}, {324, 326, 40, 30},
      {8, 160, 36, 40}, {540, 230, 80, 80}, {596, 160, 36, 40}, {372, 326, 40, 30},
      {300, 296, 40, 24}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
      {6, 326, 70, 30}, {564, 326, 70, 30}
   };
   private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   private final GameCanvas canvas;
   // The screen (stage and popup flag) each element was last drawn on; only elements drawn on the
   // current screen take presses. Stages start at 1, so 0 means never drawn.
   private final int[] shownOn = new int[BOXES.length];
   /**
    * The sign setAnim picked for each element; drawButton reads it only for elements from 10 up.
    */
   private final int[] anims = new int[BOXES.length];
   // The menu hit rectangles last seen in GameCanvas.menuHitRects and the stage that built them
   private int[][] table;
   private int tableStage;
   // The key code the pointer holds down (0 none) and whether it holds it on the pad
   private int held;
   private boolean onPad;

   private HudPanel(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public static HudPanel create(GameCanvas canvas) {
      return new HudPanel(canvas);
   }

   public static int getPressedKey() {
      return padKey;
   }

   /** Called each frame before the stage updates and draws. */
   public void draw() {
      // The touch HUD belongs to play, on a screen that gets pointer events.
      visible = GameCanvas.stage == 16 && canvas.hasPointerEvents();
      // drawHints sets a hint's sign only for some keys, right before drawing it; the others show
      // the plain sign, so the choice lasts one frame.
      anims[12] = 0;
      anims[13] = 0;
      // A list menu builds a new table on entry, so the table belongs to the stage that was current.
      if (GameCanvas.menuHitRects != table) {
         table = GameCanvas.menuHitRects;
         tableStage = GameCanvas.stage;
      }
   }

   /** Draws element i where it belongs and lets it take presses on this screen. */
   public void drawButton(Graphics g, int i) {
      int[] b = BOXES[i];
      // Recording the screen here is what lets the element take presses; an element not drawn
      // since the stage or popup changed ignores them.
      shownOn[i] = screen();
      // The caller may have clipped a band of the screen; elements sit outside it.
      int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0x202020);
      g.fillRect(b[0], b[1], b[2], b[3]);
      g.setColor(0xFFFFFF);
      g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
      // The centre of the box: element 5 at {540, 230, 80, 80} is centred on (580, 270).
      int x = b[0] + b[2] / 2, y = b[1] + b[3] / 2;
      if (i == 2 || i == 8) {
         arrow(g, x, y, 0, i == 2 ? -1 : 1);
      } else if (i == 4 || i == 6) {
         arrow(g, x, y, i == 4 ? -1 : 1, 0);
      } else if (i < 10) {
         g.setFont(FONT);
         g.drawString(String.valueOf((char) ('0' + i)), x, y - FONT.getHeight() / 2,
               Graphics.TOP | Graphics.HCENTER);
      } else if (anims[i] == 22 || anims[i] == 20) {
         // 22 on the left key goes on, 20 on the right key goes back
         arrow(g, x, y, anims[i] == 22 ? 1 : -1, 0);
      } else if (i == 12 && visible) {
         // two bars: in play the left soft key pauses
         g.fillRect(x - 6, y - 7, 4, 15);
         g.fillRect(x + 2, y - 7, 4, 15);
      } else if (i == 12) {
         // a tick: confirm
         g.drawLine(x - 7, y, x - 2, y + 5);
         g.drawLine(x - 2, y + 5, x + 7, y - 6);
      } else {
         // a cross: no, leave
         g.drawLine(x - 6, y - 6, x + 6, y + 6);
         g.drawLine(x - 6, y + 6, x + 6, y - 6);
      }
      // Restoring the caller's clip keeps its later drawing cut to its own band.
      g.setClip(clipX, clipY, clipW, clipH);
   }

   /** The in-game buttons (5 action, 0, 12 pause) show with the pad. */
   public boolean isButtonVisible(int i) {
      return visible;
   }

   /** Picks the sign of a soft-key hint for this frame: 22 go on (12), 20 back (13). */
   public void setAnim(int element, int anim) {
      anims[element] = anim;
   }

   public void onPress(int x, int y) {
      // The pad is tried first, so a pad cell wins over any element under it.
      int key = visible ? padKeyAt(x, y) : -1;
      if (key != -1) {
         onPad = true;
         // A press on the centre (-999) holds the pad with no direction, because setPadKey presses
         // nothing for it.
         setPadKey(key);
         return;
      }
      int screen = screen();
      for (int i = 0; i < BOXES.length; i++) {
         int[] b = BOXES[i];
         if (shownOn[i] == screen && inside(b, x, y)) {
            // A digit sends 48 + i, the code of character '0' + i; 12 sends -6 and 13 sends -7.
            hold(i < 10 ? 48 + i : i == 12 ? -6 : -7);
            return;
         }
      }
      // Rows take presses only on the stage that built them and not under a popup. Row r shows
      // item menuScroll + r; entries with the top bit set are disabled.
      if (tableStage == GameCanvas.stage && !GameCanvas.popupOpen) {
         for (int r = 0; r < table.length; r++) {
            if (inside(table[r], x, y)) {
               // For example, with menuScroll 3 a press on row 1 selects item 4 and sends -5 as
               // fire.
               int item = GameCanvas.menuScroll + r;
               if (GameCanvas.menuItemIds[item] >= 0) {
                  GameCanvas.selectedIndex = item;
                  hold(-5);
               }
               // A disabled row still takes the press but sends no key.
               return;
            }
         }
      }
   }

   public void onRelease(int x, int y) {
      // A pad hold ends by letting go of its direction; an element or row hold releases the same
      // code it pressed.
      if (onPad) {
         onPad = false;
         setPadKey(-1);
      } else if (held != 0) {
         canvas.keyReleased(held);
         // Resetting held to 0 makes a second release do nothing.
         held = 0;
      }
   }

   public void onDrag(int x, int y) {
      // Sliding over the pad changes direction; off the pad it is held with no direction.
      if (onPad) {
         int key = padKeyAt(x, y);
         // Off the pad, -999 releases the old direction, but onPad stays true, so moving back over
         // a cell presses again.
         setPadKey(key == -1 ? -999 : key);
      }
   }

   private void hold(int code) {
      held = code;
      canvas.keyPressed(code);
   }

   // Releases the digit key the pad held and presses the new one.
   private void setPadKey(int key) {
      // An unchanged key sends nothing, so dragging inside one cell does not repeat the press.
      if (key == padKey) {
         return;
      }
      // Only codes above 0 are real keys; -1 and -999 mean nothing is held.
      if (padKey > 0) {
         canvas.keyReleased(padKey);
      }
      if (key > 0) {
         canvas.keyPressed(key);
      }
      padKey = key;
   }

   private static int padKeyAt(int x, int y) {
      int col = x - PAD_X;
      int row = y - padY;
      if (col < 0 || row < 0 || col >= PAD_CELL * 3 || row >= PAD_CELL * 3) {
         return -1;
      }
      // Cells count row by row from 49: with padY 230, (130, 265) is column 1 row 1, giving 53,
      // which becomes the centre -999; (180, 310) gives 49 + 6 + 2 = 57.
      int key = 49 + row / PAD_CELL * 3 + col / PAD_CELL;
      return key == 53 ? -999 : key;
   }

   private static boolean inside(int[] r, int x, int y) {
      return x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
   }

   private static int screen() {
      // Stage 16 gives 33 with a popup open and 32 without. Stages start at 1, so the result is
      // never 0.
      return GameCanvas.stage << 1 | (GameCanvas.popupOpen ? 1 : 0);
   }

   // A filled triangle pointing along (dx, dy), centred on (x, y)
   private static void arrow(Graphics g, int x, int y, int dx, int dy) {
      int s = 7;
      // The tip is at (x + 7dx, y + 7dy), with two base corners 7 to either side behind it: dx 0,
      // dy -1 gives (x, y - 7), (x + 7, y + 7) and (x - 7, y + 7).
      g.fillTriangle(x + dx * s, y + dy * s, x - dx * s - dy * s, y - dy * s + dx * s,
            x - dx * s + dy * s, y - dy * s - dx * s);
   }
}
