/*
 * Starts the game with the Link-Available property, picks entry 77 from the main menu and checks
 * that the link screen (stage 27) takes label 38 as its title. The title is read by reflection
 * from the game's own InputHandler, and the right soft key then returns to stage 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** With the Link-Available property the main menu offers entry 77, which opens the link screen. */
public class LinkTest {
   @Test
   public void linkScreenOpensAndCloses() throws Exception {
      Emulator.start("Link-Available: true");
      Emulator.toMainMenu(true);
      Emulator.choose(77, "SELECT");
      Emulator.waitStage(27, 5000);
      Class<?> page = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("InputHandler");
      java.lang.reflect.Field title = page.getDeclaredField("title");
      title.setAccessible(true);
      assertEquals(((String[]) Emulator.get("labels"))[38], title.get(null));
      Emulator.press("SOFT2");
      Emulator.waitStage(6, 5000);
   }
}
