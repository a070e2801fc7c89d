/*
 * Starts the game on the first startApp by creating the single GameCanvas, setting
 * GameCanvas.display and calling startGame. Any later startApp only shows that canvas again.
 * pauseApp and destroyApp act through the canvas's hideNotify and the static GameCanvas.exitCode.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it makes the one GameCanvas, shows it and starts its loop.
 */
public class GloftTINT extends MIDlet {
   static GloftTINT midlet;
   private GameCanvas canvas;

   public GloftTINT() {
      // A static handle to the running MIDlet, set as soon as it is constructed.
      midlet = this;
   }

   protected void startApp() {
      if (canvas != null) {
         // Coming back from pauseApp: showing the canvas again makes it resume through showNotify.
         GameCanvas.display.setCurrent(canvas);
         return;
      }
      canvas = new GameCanvas(this, null);
      // The run loop shows the canvas itself (setFullScreen); showing it here as well makes
      // MicroEmulator send showNotify twice and then hideNotify, which leaves the canvas paused.
      GameCanvas.display = Display.getDisplay(this);
      // The display is assigned before startGame, so it is already in place when the game starts.
      canvas.startGame();
   }

   // A paused MIDlet is hidden, so the canvas pauses as it does on hideNotify.
   protected void pauseApp() {
      canvas.hideNotify();
   }

   // A negative exitCode ends the run loop, which then frees its buffers and calls notifyDestroyed.
   protected void destroyApp(boolean unconditional) {
      GameCanvas.exitCode = -1;
   }
}
