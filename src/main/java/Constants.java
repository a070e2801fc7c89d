/**
 * Tables by record type of the level packs: 1 player, 10 exit, 11 checkpoint, 12 sign, 26 item,
 * 57 enemy (items and enemies take their sprite from Device.itemSpriteIds / enemySpriteIds by
 * variant).
 */
public interface Constants {
   /** The cell sprite of each record type, -1 for none. */
   int[] typeSprites = {-1, 0, -1, -1, -1, -1, -1, -1, -1, -1, 36, 46, 20, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1};
   /**
    * The checkpoint groups each record type keeps (2 position, 0x10 status, 4 bounds, 8 stats,
    * 0x40 animation, 0x20 action, 0x80 the done byte): checkpoints, items and enemies keep
    * whether they are done; the others start over.
    */
   short[] entityFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80};
}
