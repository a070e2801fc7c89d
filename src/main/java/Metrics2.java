/**
 * Places of menu headers, list boxes and the menu-row icon.
 */
public interface Metrics2 {
   // Headers are drawn at HEADER_Y + 10 (+ 3), near y 37 like the other screen titles.
   int HEADER_Y = 24;
   // A list is centred on LIST_TOP + LIST_HEIGHT / 2.
   int LIST_TOP = 80;
   /**
    * 80 + 240 / 2 = 200, so lists centre on y 200 and end by y 320.
    */
   int LIST_HEIGHT = 240;
   // Right edge of the icon drawn in front of a list row, whose text starts at x 75.
   int ICON_X = 70;
}
