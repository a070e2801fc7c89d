/*
 * Plays sprite animations, sounds and the level's tile layers, each from its own state. An
 * instance steps through one animation of its sprite by elapsed milliseconds and draws the current
 * step at x, y; Device moves it into screen space each frame before drawing it. The sound statics
 * keep one realized Player per id and, for each channel, the player on it, its id and its
 * priority, so play can refuse a weaker sound while a stronger one is still started. The layer
 * statics hold each layer's cell and flip bytes and draw them scrolled, tiled and optionally
 * wrapped for a camera. setViewport must run before drawLayer, getLayerX or getLayerY, since all
 * of them measure in its cell size.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Three things under one name. An Actor instance plays a sprite's animations at a position (the
 * title's hero, runner and companion, the menu cursor, the entities' animators). The statics are
 * the sound system (one player per loaded sound, played on channels) and the holder of the
 * level's tile layers, which the world draws under and over its entities.
 */
public class Actor {
   /** Length in ms of one tick, the unit of the sprites' step durations (one game-loop frame). */
   private static final int TICK_MS = 66;

   /**
    * Where draw puts the current step; Device sets them to screen coordinates before each draw.
    */
   public int x, y;
   /** Bit 0: draw mirrored. */
   public int flags;
   /**
    * The sprite supplies the step counts and durations that update walks through, and the frames
    * that draw paints.
    */
   private Sprite sprite;
   // current animation (-1 none), its step, the ms spent on the step, the plays left (<= 0 forever)
   private int anim = -1, step, time, loops;
   /**
    * Set only when a counted animation finishes; from then on update does nothing and the last
    * step stays shown until setAnimation starts something.
    */
   private boolean done;

   /**
    * No animation is set yet, so draw paints nothing until setAnimation is called.
    */
   public Actor(Sprite sprite, int x, int y) {
      this.sprite = sprite;
      this.x = x;
      this.y = y;
   }

   /**
    * Plays an animation from its first step, `loops` times (-1 forever); once it has played it
    * holds its last step. Callers set the animation every frame: setting the one that is playing
    * changes nothing, and setting the one that has ended plays it again.
    */
   public void setAnimation(int anim, int loops) {
      // Calling setAnimation(1, -1) every frame keeps animation 1 running from where it is; only
      // another animation, or the same one after it has finished, resets step and time.
      if (anim == this.anim && !done) {
         return;
      }
      this.anim = anim;
      this.loops = loops;
      step = 0;
      time = 0;
      done = false;
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Advances the animation by ms, step by step through the sprite's step durations (each at least a tick). */
   public void update(int ms) {
      if (anim < 0 || done) {
         return;
      }
      time += ms;
      int duration;
      // The loop can pass several steps in one call: with steps of 2 ticks (132 ms) and time at
      // 290, two steps pass and 26 ms carry over into the third.
      while (time >= (duration = sprite.getFrameDuration(anim, step) * TICK_MS)) {
         time -= duration;
         if (step + 1 < sprite.getFrameCount(anim)) {
            step++;
         } else if (loops > 0 && --loops == 0) {
            done = true;
            return;
         } else {
            step = 0;
         }
      }
   }

   /** Draws the current step at x, y on the screen. */
   public void draw() {
      if (anim >= 0) {
         // Bit 0 of flags is handed to the sprite as its flip argument; Device sets it to 1 for a
         // flipped entity.
         sprite.drawAnimFrame(GameCanvas.screenGraphics, anim, step, x, y, flags & 1, 0, 0);
      }
   }

   /** True once an animation set to play a number of times has played them all. */
   public boolean isAnimationDone() {
      return done;
   }

   /** The step of the current animation. */
   public int getCurrentFrame() {
      return step;
   }

   /**
    * time is cleared so the chosen step is shown for its whole duration; step is not checked
    * against the animation's step count.
    */
   public void setFrame(int step) {
      this.step = step;
      time = 0;
   }

   /** The current animation, -1 while none is set. */
   public int getState() {
      return anim;
   }

   public void setSprite(Sprite sprite) {
      this.sprite = sprite;
   }

   /** Sets the bits of mask in flags to those of value. */
   public void setFlags(int value, int mask) {
      // With flags 0b101, value 0b010 and mask 0b011, the masked-out bits give 0b100 and value's
      // masked bits give 0b010, so flags becomes 0b110.
      flags = flags & ~mask | value & mask;
   }

   // ---------------------------------------------------------------------------------------------
   // Sounds. A loaded sound is a realized Player; playing puts it on a channel. GameCanvas plays
   // everything on channel 0 and stops channels 0 to 4.

   /** Master volume 0..100 (saved in the settings); a sound plays at volume * masterVolume / 100. */
   public static int masterVolume = 100;
   /**
    * The size of the three per-channel arrays below, and the range stop clears.
    */
   private static final int CHANNELS = 5;
   /** The content types loadData knows, by type number: a sound pack holds MIDI files. */
   private static final String[] TYPES = {"audio/x-wav", "audio/midi"};
   /**
    * The TYPES index that load passes for the pack's entries.
    */
   private static final int MIDI = 1;
   /**
    * Null until allocateSounds runs; every other sound method indexes it by id, so ids must be
    * below the count allocated.
    */
   private static Player[] sounds;
   /**
    * A channel refers to the Player stored under its sound id, so one id started on two channels
    * shares a single player.
    */
   private static Player[] channelPlayer = new Player[CHANNELS];
   private static int[] channelId = new int[CHANNELS];
   private static int[] channelPriority = new int[CHANNELS];

   /** Makes room for sound ids 0..count-1. Nothing is loaded yet when the game calls it. */
   public static void allocateSounds(int count) {
      // Step 39 asks for 45 and initSounds then for 44: the larger count stays.
      if (sounds == null || count > sounds.length) {
         // A larger count replaces the array with an empty one, so no id remains loaded
         // afterwards.
         sounds = new Player[count];
      }
   }

   public static void setVolume(int volume) {
      masterVolume = volume;
   }

   /** Loads sound id from entry id of the pack (a MIDI file); prefetch readies it to start at once. */
   public static void load(String pack, int id, boolean prefetch) throws Exception {
      // The pack is read in first so that readAsset can return the bytes of entry id from it.
      GameCanvas.preloadResource(pack);
      loadData(GameCanvas.readAsset(id), MIDI, id, prefetch);
   }

   /**
    * Loads sound id from data of the given content type (TYPES). A format the platform refuses
    * throws, and the id stays unloaded.
    */
   public static void loadData(byte[] data, int type, int id, boolean prefetch) throws Exception {
      // Closing any player already under this id first means a reload never leaves the old one
      // open.
      unload(id);
      Player player = Manager.createPlayer(new ByteArrayInputStream(data), TYPES[type]);
      // A Player has to be realized before it can be prefetched; prefetching moves the remaining
      // start-up work out of play.
      player.realize();
      if (prefetch) {
         player.prefetch();
      }
      // The id is set only after realize and prefetch have succeeded, so a failure leaves it
      // unloaded, as unload made it.
      sounds[id] = player;
   }

   public static void unload(int id) {
      if (sounds[id] != null) {
         // Closing frees the player's resources; isLoaded reports false from here on.
         sounds[id].close();
         sounds[id] = null;
      }
   }

   public static boolean isLoaded(int id) {
      return sounds[id] != null;
   }

   /**
    * Plays sound id on a channel, looping when loops is 0, else loops times. The priority decides
    * how it meets the sound playing there: it takes the channel when its priority is at least
    * that sound's, else it is dropped. Music has priority 1, effects 2 to 5, so an effect
    * interrupts the music and the busy effects (menu browse, slides) interrupt the rest.
    */
   public static void play(int channel, int id, int loops, int volume, int priority) {
      Player player = sounds[id];
      // Music at priority 1 on a channel gives way to an effect at 2, since 2 < 1 is false; music
      // arriving while an effect at 3 plays is dropped, since 1 < 3. A channel whose sound has
      // already ended accepts any priority.
      if (player == null || isPlaying(channel) && priority < channelPriority[channel]) {
         return;
      }
      // Whatever holds the channel is stopped, then the new player is rewound, so a player that
      // had ended or was on another channel begins again from its start.
      stopChannel(channel);
      halt(player);
      try {
         // MMAPI rejects a loop count of 0 and treats -1 as looping forever, hence the mapping.
         player.setLoopCount(loops == 0 ? -1 : loops);
         VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
         if (control != null) {
            // With volume 80 and masterVolume 50, the level is 80 * 50 / 100 = 40 on the 0..100
            // scale.
            control.setLevel(volume * masterVolume / 100);
         }
         player.start();
         // The channel is recorded only once start succeeds; if anything throws, stopChannel has
         // already emptied it.
         channelPlayer[channel] = player;
         channelId[channel] = id;
         channelPriority[channel] = priority;
      } catch (Exception e) {
         // A sound the platform cannot start is not played.
      }
   }

   public static boolean isPlaying(int channel) {
      // A player that reaches its end leaves STARTED on its own, so an ended sound stops counting
      // as playing without any call, and its priority no longer blocks play.
      return channelPlayer[channel] != null && channelPlayer[channel].getState() == Player.STARTED;
   }

   /** The id of the sound playing on the channel, -1 when none is. */
   public static int getPlayingId(int channel) {
      return isPlaying(channel) ? channelId[channel] : -1;
   }

   public static void stopChannel(int channel) {
      if (channelPlayer[channel] != null) {
         // The player stays loaded under its id; only the channel forgets it.
         halt(channelPlayer[channel]);
         channelPlayer[channel] = null;
      }
   }

   /** Stops every channel. */
   public static void stop() {
      for (int channel = 0; channel < CHANNELS; channel++) {
         stopChannel(channel);
      }
   }

   /** Called every frame. Players end by themselves and isPlaying reads their state, so nothing is due. */
   public static void updateAll() {
   }

   // Stops a player and rewinds it, so that it starts again from its beginning.
   private static void halt(Player player) {
      try {
         player.stop();
         // Rewinding to time 0 makes the next start play from the beginning rather than from where
         // it stopped.
         player.setMediaTime(0);
      } catch (Exception e) {
         // A closed player, or one that cannot seek, needs nothing more.
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Tile layers 0..4 of the level. A layer is a grid of cells, each drawing a frame of the layer's
   // tile sprite (0xFF: empty) with flip bits (bit 0 horizontal, bit 1 vertical).

   private static final int LAYERS = 5;
   /**
    * Set by setViewport: the view size bounds the drawing loops and the cell size turns grid
    * positions into pixels.
    */
   private static int viewWidth, viewHeight, tileWidth, tileHeight;
   /**
    * Per layer, null until loadLayer fills it; drawLayer skips a layer whose cells are null.
    */
   private static byte[][] layerCells = new byte[LAYERS][];
   private static byte[][] layerFlags = new byte[LAYERS][];
   private static Sprite[] layerSprites = new Sprite[LAYERS];
   // per layer: columns, rows, scroll speed in 1/16 of the camera's, wrap across x, wrap across y
   private static int[][] layerInfo = new int[LAYERS][5];

   /** The size of the view the layers are drawn into and of one cell. */
   public static void setViewport(int width, int height, int cellWidth, int cellHeight) {
      viewWidth = width;
      viewHeight = height;
      tileWidth = cellWidth;
      tileHeight = cellHeight;
   }

   /**
    * Loads a layer. size: s16 LE columns, s16 LE rows; cells: columns * rows frames, row-major;
    * flags: a byte per cell, or fewer (the cells past its end are not flipped). first marks the
    * main layer, which a level loads before its other layers, so it drops the previous level's.
    * speed: 16 moves with the camera; wrapX / wrapY 1 repeats the layer across the view.
    */
   public static void loadLayer(int layer, byte[] size, byte[] cells, byte[] flags, Sprite sprite,
         boolean first, int speed, int wrapX, int wrapY) {
      if (first) {
         clearLayers();
      }
      int[] info = layerInfo[layer];
      // Little-endian signed 16 bits: the low byte is masked to 0..255 and the high byte keeps its
      // sign through the shift, so bytes 0x40, 0x01 give 320.
      info[0] = size[0] & 0xFF | size[1] << 8;
      info[1] = size[2] & 0xFF | size[3] << 8;
      info[2] = speed;
      info[3] = wrapX;
      info[4] = wrapY;
      // The arrays are kept as passed in, not copied.
      layerCells[layer] = cells;
      layerFlags[layer] = flags;
      layerSprites[layer] = sprite;
   }

   /**
    * Only the arrays are dropped; layerInfo keeps the old sizes, so getLayerX and getLayerY report
    * them until the layer is loaded again.
    */
   public static void clearLayers() {
      for (int layer = 0; layer < LAYERS; layer++) {
         layerCells[layer] = null;
         layerFlags[layer] = null;
         layerSprites[layer] = null;
      }
   }

   /** The layer's width in pixels. */
   public static int getLayerX(int layer) {
      // Uses the cell width from setViewport: 40 columns of 24-pixel cells give 960.
      return layerInfo[layer][0] * tileWidth;
   }

   /** The layer's height in pixels. */
   public static int getLayerY(int layer) {
      return layerInfo[layer][1] * tileHeight;
   }

   /** Draws a loaded layer for a camera whose top-left corner is at cameraX, cameraY. */
   public static void drawLayer(Graphics g, int layer, int cameraX, int cameraY) {
      byte[] cells = layerCells[layer];
      if (cells == null) {
         return;
      }
      int[] info = layerInfo[layer];
      int columns = info[0];
      int rows = info[1];
      byte[] flags = layerFlags[layer];
      Sprite sprite = layerSprites[layer];
      // the layer pixel at the view's top-left corner, and the cell that holds it
      int left = cameraX * info[2] >> 4;
      int top = cameraY * info[2] >> 4;
      // A floor division, so that a negative offset still picks the cell to its left: left -10
      // with 30-pixel cells gives column -1, drawn from x = -30 - (-10) = -20.
      int firstColumn = floorDiv(left, tileWidth);
      int firstRow = floorDiv(top, tileHeight);
      // y starts at or above the view's top and rows are drawn until one starts below viewHeight,
      // so the view is covered even when it is not a whole number of cells tall.
      for (int row = firstRow, y = firstRow * tileHeight - top; y < viewHeight; row++, y += tileHeight) {
         // A wrapping layer repeats its rows: row -1 of a 10-row layer draws row 9, and row 12
         // draws row 2.
         int r = info[4] != 0 ? floorMod(row, rows) : row;
         // Without wrapping, rows outside the layer leave the view uncovered there.
         if (r < 0 || r >= rows) {
            continue;
         }
         for (int column = firstColumn, x = firstColumn * tileWidth - left; x < viewWidth; column++, x += tileWidth) {
            int c = info[3] != 0 ? floorMod(column, columns) : column;
            if (c < 0 || c >= columns) {
               continue;
            }
            // Cells are stored row-major, so cell (c, r) sits at r * columns + c.
            int cell = r * columns + c;
            int frame = cells[cell] & 0xFF;
            if (frame != 0xFF) {
               // Only the two flip bits of a flag byte are used; a cell past the end of a short
               // flags array is drawn unflipped.
               int flip = cell < flags.length ? flags[cell] & 3 : 0;
               // A frame mirrors about the point it is drawn at, so a flipped cell is drawn from its
               // far edge to stay in place.
               sprite.drawFrame(g, frame, (flip & 1) != 0 ? x + tileWidth : x, (flip & 2) != 0 ? y + tileHeight : y, flip, 0, 0);
            }
         }
      }
   }

   private static int floorDiv(int value, int divisor) {
      // Java division truncates toward zero, so a negative value is shifted by one before
      // dividing: -1 / 30 gives 0 / 30 - 1 = -1, and -31 gives -30 / 30 - 1 = -2. The divisor must
      // be positive.
      return value >= 0 ? value / divisor : (value + 1) / divisor - 1;
   }

   private static int floorMod(int value, int divisor) {
      // The remainder that goes with floorDiv, never negative for a positive divisor: -1 mod 10 is
      // -1 - (-1 * 10) = 9.
      return value - floorDiv(value, divisor) * divisor;
   }
}
