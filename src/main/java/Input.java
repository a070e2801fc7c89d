/**
 * The progress bar of a menu load: it starts at BAR_X + 1 and grows to BAR_WIDTH, holding back
 * BAR_STEP until the last step.
 */
public interface Input {
   /**
    * BAR_WIDTH spans ten BAR_STEPs of 40 pixels.
    */
   int BAR_X = 120;
   int BAR_WIDTH = 400;
   int BAR_STEP = 40;
}
