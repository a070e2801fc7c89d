public class EntityData {
   public static void define(int id, int[] entry) {}
   public static int getProperty(int id, int p) { return 0; }
   public static void finishLoading(int i) {}
   public static void update(int i) {}
}
