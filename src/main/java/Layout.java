/**
 * Screen positions and sizes that GameCanvas reads. The screen is 640 by 360.
 */
public interface Layout {
   /**
    * These sizes also set Sprite's scratch buffer (640 x 16) and its default effect frame.
    */
   int SCREEN_WIDTH = 640;
   int SCREEN_HEIGHT = 360;
   /**
    * Integer halves of the screen: (320, 180).
    */
   int CENTER_X = SCREEN_WIDTH / 2;
   int CENTER_Y = SCREEN_HEIGHT / 2;
   // Popups wrap their text at TEXT_WIDTH - 40.
   int TEXT_WIDTH = 400;
   // A short loading tip is centred in the band from y 20 to 207.
   int TEXT_Y = 113;
   // The bar of a menu load; its label sits 10 pixels above.
   int BAR_Y = 320;
   // The loading banner's phase counts up to BANNER_LIMIT - 30.
   int BANNER_LIMIT = 270;
   // The message ticker starts at y 315, so it is 45 pixels high.
   int TICKER_HEIGHT = 45;
   // Right edge of the value column on the results screen; the labels start at x 355.
   int valueX = 560;
   // Opcode 12 takes its camera target relative to this origin.
   int cameraX = 0;
   /**
    * With the origin at 0, 0, opcode 12's target is used as given.
    */
   int cameraY = 0;
   // The camera shows the whole screen.
   int viewWidth = SCREEN_WIDTH;
   /**
    * Equal to the screen, 640 by 360.
    */
   int viewHeight = SCREEN_HEIGHT;
   // After a script the camera returns to (player x - hudOffset / 3, player y - hudOffsetY), the
   // place the results screen centres on: 210 and 165 from the player.
   int hudOffset = 630;
   int hudOffsetY = 165;
}
