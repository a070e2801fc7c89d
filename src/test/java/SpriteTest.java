/*
 * Exercises the game's Sprite objects through a running emulator. Fields are read with
 * Emulator.get, and methods are called by reflection with invoke() rather than through a compiled
 * type. Test a starts the game and opens the main menu. The later tests rely on that same game in
 * name order: c shows a popup, d loads into a conversation, and e pauses the loop while it draws
 * on its own image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sprite as GameCanvas uses it: menu labels drawn as text, the wrap layout that popups and the
 * conversation read, and the pixel effects that change drawn frames.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest {
   /**
    * Reads a static array field of the game by name and returns element i, e.g. cellSprites[76]
    * for the font used in test b.
    */
   private static Object sprite(String table, int i) throws Exception {
      return ((Object[]) Emulator.get(table))[i];
   }

   // Calls the public method of that name and argument count.
   private static Object invoke(Object target, String name, Object... args) throws Exception {
      // Only the name and argument count are matched, and the first public method found wins.
      // Arguments arrive boxed and Method.invoke unboxes them to int or boolean parameters.
      for (Method m : target.getClass().getMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            return m.invoke(target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   @Test
   public void a_mainMenuDrawsItsItemsAsText() throws Exception {
      Emulator.start();
      Emulator.toMainMenu(false);
      Emulator.saveScreen("main-menu");
      BufferedImage screen = Emulator.screen();
      // Each row is {x, y, width, height}, and every pixel inside it is counted when it has one of
      // the three text colours.
      for (int[] row : (int[][]) Emulator.get("menuHitRects")) {
         // pixels in the text colours of palettes 0 (normal), 3 (selected) and 4 (disabled)
         int text = 0;
         for (int y = row[1]; y < row[1] + row[3]; y++) {
            for (int x = row[0]; x < row[0] + row[2]; x++) {
               // The mask drops alpha so that only the RGB value is compared.
               int p = screen.getRGB(x, y) & 0xFFFFFF;
               text += p == 0xFFFFFF || p == 0xFFDD44 || p == 0x888888 ? 1 : 0;
            }
         }
         // Any of the three palettes counts, so normal, selected and disabled rows all need more
         // than 30 text pixels.
         assertTrue("a label in the row at y " + row[1], text > 30);
      }
   }

   @Test
   public void b_wrapBreaksAtSpacesAndNewlinesAndCutsLongWords() throws Exception {
      Object font = sprite("cellSprites", 76);
      String text = "Fire swings at what stands in front of you.\nLand on them: ABCDEFGHIJKLMNOPQRSTUVW";
      // layout[0] is the line count, and line n has its end offset at 1+3n, its start at 2+3n and
      // its width at 3+3n.
      short[] layout = (short[]) invoke(font, "wrapText", text, 120, false);
      StringBuffer joined = new StringBuffer();
      int previousEnd = 0, cuts = 0;
      for (int n = 0; n < layout[0]; n++) {
         int end = layout[1 + 3 * n], start = layout[2 + 3 * n];
         String gap = text.substring(previousEnd, start);
         boolean separated = gap.isEmpty() || n > 0 && (gap.equals(" ") || gap.equals("\n"));
         assertTrue("line " + n + " follows a space, a line break or a cut word", separated);
         // A later line whose gap is empty continues a word cut in two.
         cuts += n > 0 && gap.isEmpty() ? 1 : 0;
         assertTrue("line " + n + " fits", layout[3 + 3 * n] <= 120);
         if (n > 0 && gap.equals(" ")) {
            // the first word of this line did not fit on the line before
            int wordEnd = text.indexOf(' ', start) < 0 ? end : Math.min(end, text.indexOf(' ', start));
            // The previous line plus this line's first word is measured, and measureText leaves
            // its width in the static textWidth. More than 120 proves the word was moved down only
            // because it did not fit.
            invoke(font, "measureText", text.substring(layout[2 + 3 * (n - 1)], wordEnd), null);
            int width = font.getClass().getField("textWidth").getInt(null);
            assertTrue("line " + n + " starts with a word that did not fit before", width > 120);
         }
         joined.append(n > 0 ? "\n" : "").append(text, start, end);
         previousEnd = end;
      }
      // The last line must end at the text's end, so no character is dropped after the final
      // break.
      assertEquals(text.length(), previousEnd);
      assertTrue("the long word is cut", cuts > 0);
      // The two-argument wrapText must give the same lines, joined with newlines.
      assertEquals(joined.toString(), invoke(font, "wrapText", text, 120));
   }

   @Test
   public void c_popupHeightCountsItsWrappedLines() throws Exception {
      Object font = sprite("cellSprites", 77);
      String message = "Saving replaces the checkpoint you reached before. Go on?";
      // showMessage wraps the message into bannerText and sets messageHeight.
      Emulator.call("showMessage", new Class[]{String.class}, message);
      int lines = ((String) Emulator.get("bannerText")).split("\n").length;
      assertTrue(lines > 1);
      int lineHeight = (Integer) invoke(font, "getLineHeight");
      int spacing = (Integer) invoke(font, "getLineSpacing");
      // With 3 lines, a line height of 20 and spacing 4, this expects 3*20 + 2*4 = 68.
      assertEquals(lines * lineHeight + (lines - 1) * spacing, Emulator.getInt("messageHeight"));
      assertTrue(font.getClass().getField("textWidth").getInt(null) <= 360);
   }

   @Test
   public void d_conversationRevealStopsWhereAPageEnds() throws Exception {
      // The level load steps and next state 16 are set before stage 4 is requested. The test then
      // waits up to 60 s for loadStepsDone, and SELECT moves on to the conversation, stage 17.
      Emulator.set("loadSteps", Emulator.get("levelLoadSteps"));
      Emulator.set("nextState", 16);
      Emulator.call("requestStage", new Class[]{int.class}, 4);
      Emulator.waitStage(4, 5000);
      long end = System.currentTimeMillis() + 60000;
      while (!((Boolean) Emulator.get("loadStepsDone")).booleanValue() && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      Emulator.press("SELECT");
      Emulator.waitStage(17, 10000);
      // the reveal grows a character a paint up to the end offset of the page's last line
      int[] reveal = (int[]) Emulator.get("dialogReveal");
      int last;
      // dialogReveal is the game's live array, so reading it again after 700 ms shows whether the
      // reveal is still growing. The loop stops once one whole wait passes with no change.
      do {
         last = reveal[0];
         Thread.sleep(700);
      } while (reveal[0] != last);
      Emulator.saveScreen("conversation-text");
      String text = ((String[]) Emulator.get("dialogLines"))[Emulator.getInt("dialogIndex")];
      assertTrue(last > 0);
      // The reveal must stop either at the text's end or on the whitespace that ends the page's
      // last line.
      boolean lineEnd = last == text.length() || Character.isWhitespace(text.charAt(last));
      assertTrue("the page ends at " + last, lineEnd);
   }

   @Test
   public void e_effectBitsChangeTheDrawnPixels() throws Exception {
      // the game loop is held so that it does not draw with the same buffers meanwhile
      Emulator.set("isPaused", true);
      Thread.sleep(300);
      Object bar = sprite("sprites", 2);
      Image image = Image.createImage(640, 360);
      int[] pixel = new int[1];
      int[] colours = new int[3];
      // Pass 0 draws plainly, and passes 1 and 2 enable effects 14 and 9, which are the 0x4000 and
      // 0x200 bits named in the assertions. Each effect is disabled again right after frame 3 is
      // drawn. The pixel at (100, 335) is then read from the shared image, which each pass draws
      // over.
      int[] flags = {-1, 14, 9};
      for (int i = 0; i < 3; i++) {
         if (flags[i] >= 0) {
            Emulator.call("enableEffect", new Class[]{int.class, boolean.class}, flags[i], false);
         }
         invoke(bar, "drawFrame", image.getGraphics(), 3, 0, 0, 0, 0, 0);
         if (flags[i] >= 0) {
            Emulator.call("disableEffect", new Class[]{int.class, boolean.class}, flags[i], false);
         }
         image.getRGB(pixel, 0, 1, 100, 335, 1, 1);
         colours[i] = pixel[0] & 0xFFFFFF;
      }
      // The loop is released before the assertions, so a failing check does not leave the game
      // paused.
      Emulator.set("isPaused", false);
      assertEquals("the loading bar's colour", 0x40C040, colours[0]);
      // The silhouette colour is read from effect 14's parameters, not fixed in the test.
      int silhouette = ((int[][]) Emulator.get("effectParams"))[14][0] & 0xFFFFFF;
      assertEquals("0x4000 draws the silhouette colour", silhouette, colours[1]);
      assertEquals("0x200 turns red into grey", 0x404040, colours[2]);
   }
}
