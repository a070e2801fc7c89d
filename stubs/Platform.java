/**
 * STAND-IN for an outside component: the platform services that tell whether the link entries of
 * the main menu show. Each answer comes from an application property (JAD or jar manifest) set to
 * "true": Link-Available shows entry 77, Extended-UI shows entry 80 and the menu's scroll arrows.
 */
public class Platform {
   public static boolean isLinkAvailable() {
      return isSet("Link-Available");
   }

   public static boolean isExtendedUi() {
      return isSet("Extended-UI");
   }

   private static boolean isSet(String property) {
      return "true".equals(GloftTINT.midlet.getAppProperty(property));
   }
}
