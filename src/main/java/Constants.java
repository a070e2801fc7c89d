public interface Constants { int[] typeSprites = new int[64]; short[] entityFlags = new short[256]; short[] ENTITY_FLAGS = entityFlags; short[] saveMasks = entityFlags; }
