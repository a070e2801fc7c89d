public class Platform { public static boolean isLinkAvailable() { return false; } public static boolean isExtendedUi() { return false; } }
