import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** With the Link-Available property the main menu offers entry 77, which opens the link screen. */
public class LinkTest {
   // Presses a key code on the canvas, for the soft keys
   static void key(int code) throws Exception {
      Object canvas = Emulator.get("instance");
      Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
      Method release = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
      press.setAccessible(true);
      release.setAccessible(true);
      press.invoke(canvas, code);
      Emulator.sleep(150);
      release.invoke(canvas, code);
      Emulator.sleep(250);
   }

   @Test
   public void linkScreenOpensAndCloses() throws Exception {
      Emulator.start("Link-Available: true");
      Emulator.waitStage(3, 40000);
      key(-6);
      Emulator.waitStage(5, 30000);
      Emulator.press("SELECT");
      Emulator.waitStage(6, 10000);
      Emulator.sleep(1500);
      Emulator.saveScreen("H4-link-menu");
      int[] ids = (int[]) Emulator.get("menuItemIds");
      int entry = 0;
      while ((ids[entry] & 0xfffffff) != 77) {
         entry++;
      }
      for (int i = 0; i < 9 && Emulator.getInt("selectedIndex") != entry; i++) {
         Emulator.press("DOWN");
      }
      Emulator.press("SELECT");
      Emulator.waitStage(27, 5000);
      Emulator.sleep(300);
      Emulator.saveScreen("H4-link");
      Class<?> page = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("InputHandler");
      java.lang.reflect.Field title = page.getDeclaredField("title");
      title.setAccessible(true);
      assertEquals(((String[]) Emulator.get("labels"))[38], title.get(null));
      key(-7);
      Emulator.waitStage(6, 5000);
   }
}
