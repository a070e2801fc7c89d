/*
 * Queues a level's entity records as they are defined and, in finishLoading, hands each one in
 * definition order to Device.createObject before emptying the queue. types and entries are
 * parallel vectors, so index r of each belongs to the same record. getProperty answers the
 * stats-count query with a fixed 8.
 */
import java.util.Vector;

/**
 * The entity records of the level being loaded: GameCanvas.loadEntries hands each one over with
 * define, and finishLoading makes the level's entities from them.
 */
public class EntityData {
   /** The property that tells how many stats an entity keeps (the checkpoint's group 8). */
   static final int STATS_PROPERTY = 17;
   /** Every entity keeps 8 stats: [0] energy, [1] the HUD's count, [7] the boost gauge. */
   static final int STATS = 8;
   // the types and entries of the records not made yet
   private static Vector types = new Vector(), entries = new Vector();

   /** A record: its type and its entry {id, x, y, animation, status bits, progress bit, ...}. */
   public static void define(int type, int[] entry) {
      // Both vectors grow together, which keeps type r paired with entry r.
      types.addElement(new Integer(type));
      entries.addElement(entry);
   }

   /** Property p of a type; the only one asked for is the stats count. */
   public static int getProperty(int type, int p) {
      return p == STATS_PROPERTY ? STATS : 0;
   }

   /** Makes an entity of every record, in their order. */
   public static void finishLoading(int i) {
      for (int r = 0; r < types.size(); r++) {
         Device.createObject(((Integer) types.elementAt(r)).intValue(), (int[]) entries.elementAt(r));
      }
      // Clearing both means the next level starts with no records left over.
      types.removeAllElements();
      entries.removeAllElements();
   }
}
