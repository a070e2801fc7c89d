public class SoundTable { public static int[] data = new int[132]; }
