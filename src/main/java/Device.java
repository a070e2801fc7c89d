/*
 * Runs a side-scrolling level as a singly linked list of entities kept in ascending depth, which
 * drawing walks so that deeper numbers paint over lower ones. Each tick preUpdate turns held keys
 * into input bits, step gives every live entity its rules and updateEntities advances animations;
 * a script's walk overrides the rules of the entity it holds. The player, enemies, boss and
 * partner fall under gravity and move through moveBy, which checks their body box against the
 * 30-pixel cells of the collision map one axis at a time. The statics player, camera, focused,
 * keys and progress are shared by every entity. The checkpoint layout saveCheckpoint writes is the
 * one resetEntities and the dying player read back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An entity of a level (the instance members) and the level's world (the statics). The world is
 * one list of entities kept in drawing order: the camera, the tile layers, the level's records
 * (player, items, enemies, signs, checkpoints, the exit), the partner and the boss. Each game tick
 * step(0) runs every entity's rules and updateEntities() advances their animations; renderScene()
 * draws the list through the camera.
 *
 * Kinds: the record types of the level packs (1 player, 10 exit, 11 checkpoint, 12 sign, 26 item,
 * 57 enemy) and the objects GameCanvas spawns (500 partner, 501/502/504/505 tile layers 0/1/3/4,
 * 506 camera, 507 an object of level kind 5 with nothing to do here, 520 boss), the script
 * objects -4 (HUD marker) and -8 (sound cue), and -5, the effects.
 * A record entry is {id, x, y, animation, status bits, progress bit, variant or text, range}:
 * x, y is the entity's foot point in map pixels. Sprites (cell, animation): the player 0 (23 on
 * level kind 2, 43 on 5, 53 on 3) with 0 stand, 1 run, 2 jump, 3 attack, 4 hurt, 5 dead; the
 * partner 9 (0 stand, 1 run); the boss 23 or 52 (0 walk, 4 hurt); the effects 14; the others the
 * cell Constants.typeSprites, itemSpriteIds or enemySpriteIds give, with the record's animation.
 */
public class Device {
   /**
    * Entity kinds as createObject receives them; update dispatches on these values.
    */
   static final int PLAYER = 1, EXIT = 10, CHECKPOINT = 11, SIGN = 12, ITEM = 26, ENEMY = 57, PARTNER = 500,
         CAMERA = 506, BOSS = 520, EFFECT = -5, CUE = -8;
   // the life state in the high half of status; the low half holds the record's status bits
   static final int ALIVE = 0x10000, DEAD = 0x70000;
   // flags: removed from the world; done (collected, killed, reached); left out of the checkpoint
   // (GameCanvas tests it; no entity here needs it); given back by a script (removeEntity sets it)
   static final int DISPOSED = 32, DONE = 4096, UNSAVED = 8192, RELEASED = 65536;
   // input bits preUpdate reads from the key slots
   static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16;
   // the player's states (the HUD's touch pad tests 0, 2 and 8; 13 hides the message ticker)
   static final int STAND = 0, RUN = 2, JUMP = 8, ATTACK = 10, DYING = 13;
   /**
    * Pixels per tick except CELL, the collision cell size. A jump starts at dy -19 and gravity is
    * added before each move, so the player rises 17, 15, ... 1 pixels, 81 in all over nine ticks,
    * then falls at up to 14 a tick.
    */
   static final int CELL = 30, GRAVITY = 2, FALL = 14, SPEED = 8, JUMP_SPEED = 19;

   /**
    * Shared by all entities and set by createObject; clearObjects drops them all with the world.
    */
   public static Device player, partner, companion, boss, mount, focused, textBox, camera;
   // no entity stands for "none" here, so writeEntity's test of it never matches
   public static Device NONE;
   // [0] the world's list; [1] a list of status-only entities, which no level has
   public static Device[] entityLists = new Device[2];
   /**
    * itemSpriteIds and enemySpriteIds are indexed by a record's variant to choose the cell sprite
    * of items and enemies.
    */
   public static int[] tempRect = new int[4], itemSpriteIds = {34, 34}, enemySpriteIds = {0, 10}, shapeBuffer = new int[400];
   /** The checkpoint, the same array as GameCanvas.saveData once the level runs. */
   public static byte[] saveData;
   // written by the two level start paths; the world reads the level kind itself
   public static boolean special, specialStage, finalStage;
   /** The camera follows the player (setHudMode(1)); scripts take it over. */
   public static boolean hudVisible;
   /**
    * draw reads bit 1 of elapsedTicks to blink a hurt entity; idleTicks counts ticks with no input
    * bit held.
    */
   public static int elapsedTicks, idleTicks, currentAction, viewScale = 256, viewOffset, panX, panY, panDx, panDy;
   // held input bits, and the level's progress bits (set by entities that are done)
   static int keys, progress;
   // the camera's glide target, while it glides
   private static int glideX, glideY;
   /**
    * True while follow eases the camera toward glideX, glideY instead of following.
    */
   private static boolean gliding;

   /**
    * posX, posY is the foot point in map pixels. minX, maxX, minY and maxY are kept in 1/256
    * pixels, as resetBounds shifts them.
    */
   public int posX, posY, id, kind, typeIndex, status, statusExtra, minX, minY, maxX, maxY, animId = 0xFADEBEAD, dx, dy, dz,
         actionArg, actionArg2, startX, startY, rotation, scale, variant, heading, state;
   /**
    * stats[0] holds the player's hearts or the boss's energy, stats[1] the player's collected
    * count, stats[7] the boost gauge. params and spawnData are the same record array.
    */
   public int[] stats = new int[EntityData.STATS], params, spawnData, bounds = new int[4];
   /**
    * next links the world list in drawing order.
    */
   public Device next, linked;
   public Device[] children;
   public Actor animator;
   // body size, drawing depth, flags, mode, timers, speed factor (16.16), the script's move
   int w, h, depth = 10, flags, mode, timer, hurtTimer, delay, speed = 65536, abilities, anim = -1, targetX, targetY, moveX, moveY;
   boolean flipped, onGround, active, moving;
   /**
    * The marker createEffect makes; it is not in the world list, so only draw and updateEffect
    * reach it through this field.
    */
   private Device effect;

   // ---------------------------------------------------------------------------------------------
   // The world

   /** Fills a rectangle with an ARGB colour, blended through GameCanvas's fill unless opaque. */
   public static void fillShade(Graphics g, int x, int y, int w, int h, int argb) {
      // The top byte is alpha; only a fully opaque colour skips the blended path.
      if (argb >>> 24 == 0xFF) {
         g.setColor(argb);
         g.fillRect(x, y, w, h);
      } else {
         GameCanvas.setFillColor(argb);
         GameCanvas.fillBlendedRect(g, x, y, w, h);
      }
   }

   // fillArea is fillShade on the screen.
   public static void fillArea(int x, int y, int w, int h, int argb) {
      fillShade(GameCanvas.screenGraphics, x, y, w, h, argb);
   }

   /** Marks the level unloaded, so that the next one starts in idle(). */
   public static void releaseLevelData() {
      // idle, which starts the level, follows once the loaded flag is down.
      GameCanvas.gameLoaded = false;
   }

   // The world reads the maths tables through GameCanvas.sine and needs nothing prepared from them.
   public static void prepareAssets() {
   }

   /** Ticks since the game started. */
   public static int getLevelTime() {
      return elapsedTicks;
   }

   /**
    * Makes an entity of a kind and adds it to the world. args is its record entry, or the loader's
    * {-10, 0, 0, -1, 768, 0} for the objects it spawns (id -10: never in the checkpoint).
    */
   public static Device createObject(int type, int[] args) {
      Device d = new Device();
      // kind drives the rules and drawing; typeIndex receives the same value.
      d.kind = d.typeIndex = type;
      d.id = args[0];
      d.params = d.spawnData = args;
      d.posX = d.startX = args[1];
      d.posY = d.startY = args[2];
      // The low half of status comes from entry 4; restore adds the ALIVE life state on top of it.
      d.status = args[4] & 0xFFFF;
      d.statusExtra = args[5];
      // Entries shorter than seven values have variant 0.
      d.variant = args.length > 6 ? args[6] : 0;
      int sprite = -1;
      // The level kind picks the player's and boss's sprites and the boss's way of counting
      // damage.
      int kindOfLevel = GameCanvas.levelKinds[GameCanvas.levelIndex];
      if (type == PLAYER) {
         sprite = kindOfLevel == 2 ? 23 : kindOfLevel == 5 ? 43 : kindOfLevel == 3 ? 53 : 0;
         d.size(24, 54);
         d.depth = 12;
         // the boost gauge of the running levels
         d.abilities = kindOfLevel == 3 ? 0x200000 : 0;
         player = focused = d;
      } else if (type == PARTNER) {
         sprite = 9;
         d.size(24, 30);
         d.depth = 11;
         d.mode = 3;
         partner = companion = d;
      } else if (type == BOSS) {
         sprite = kindOfLevel == 2 ? 23 : 52;
         d.size(60, 60);
         // the boss stands at the map's right end: kind 2 counts damage up to 100, kind 5
         // counts health down from 100 (loadLevel restores them to 0 and 100)
         d.posX = d.startX = GameCanvas.mapWidth - 3 * CELL;
         d.posY = d.startY = GameCanvas.mapHeight - 2 * CELL;
         // Kind 2 starts at 0 and kind 5 at 100; updateBoss ends the fight when the value reaches
         // the other end, in steps of 25.
         d.stats[0] = kindOfLevel == 2 ? 0 : 100;
      } else if (type == CAMERA) {
         d.depth = 0;
         // The camera's size is the screen, which setPosition uses to keep the view inside the
         // map.
         d.size(GameCanvas.screenWidth, GameCanvas.screenHeight);
         camera = textBox = d;
         hudVisible = true;
         gliding = false;
      } else if (type >= 501 && type <= 505) {
         // 505 (layer 4) is furthest back, then 501 and 502 behind the entities, 504 in front
         d.depth = type == 505 ? 1 : type == 504 ? 20 : type - 499;
      } else if (type == EFFECT) {
         sprite = 14;
         d.depth = 13;
      } else if (type >= 0 && type < 500) {
         // Record entities get a 26 by 26 box, 4 pixels smaller than a cell.
         d.size(CELL - 4, CELL - 4);
         sprite = type == ITEM ? itemSpriteIds[d.variant] : type == ENEMY ? enemySpriteIds[d.variant] : Constants.typeSprites[type];
      }
      if (sprite >= 0) {
         // The animator starts at 0, 0; draw moves it to screen coordinates before every draw.
         d.animator = new Actor(GameCanvas.cellSprites[sprite], 0, 0);
      }
      // The order matters: restore needs the animator to set the first animation, resetBounds
      // needs startX and spawnData, refreshPosition needs the size, and insert needs the final
      // depth.
      d.restore();
      d.resetBounds();
      d.refreshPosition();
      d.insert();
      return d;
   }

   /** A script object at a map point, with no id. */
   public static Device create(int type, int x, int y) {
      return createObject(type, new int[]{0, x, y, -1, 0, 0});
   }

   /** Empties the world. */
   public static void clearObjects() {
      // The entities are simply dropped; nothing is disposed one by one.
      entityLists[0] = entityLists[1] = null;
      player = partner = companion = boss = mount = focused = textBox = camera = null;
      progress = 0;
   }

   /**
    * Advances every entity's animation without moving anything: after each game tick, and every
    * tick of the screens shown over the game (conversation, pause popup, paged text, results).
    */
   public static void updateEntities() {
      // next is read before the body runs, because dispose unlinks d from the list.
      for (Device d = entityLists[0], n; d != null; d = n) {
         n = d.next;
         if (d.animator != null) {
            d.animator.update(GameCanvas.frameDelta);
            // a puff ends with its animation
            if (d.kind == EFFECT && d.animator.isAnimationDone()) {
               d.dispose();
            }
         }
      }
   }

   /** Draws the world through the camera, in list order. */
   public static void renderScene() {
      Graphics g = GameCanvas.screenGraphics;
      for (Device d = entityLists[0]; d != null; d = d.next) {
         // A camera must exist; its top-left corner turns map positions into screen positions.
         d.draw(g, camera.posX, camera.posY);
      }
   }

   public static boolean isMounted() {
      return mount != null;
   }

   public static boolean isKeySet(int bit) {
      return (keys & bit) != 0;
   }

   /** Reads the held key slots (arrows, or the keypad's 2, 4, 6, 8 and 5) into input bits. */
   public static void preUpdate() {
      // The input is rebuilt from scratch each tick, so a released key clears its bit at once.
      keys = 0;
      if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8)) {
         keys |= UP;
      }
      if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14)) {
         keys |= DOWN;
      }
      if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
         keys |= LEFT;
      }
      if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
         keys |= RIGHT;
      }
      if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11)) {
         keys |= FIRE;
      }
      // Any held bit resets the count; otherwise it grows by one per call.
      idleTicks = keys == 0 ? idleTicks + 1 : 0;
   }

   /** One game tick: every entity that is not done runs its rules. */
   public static void step(int i) {
      // Entities spawned during the loop, such as a kill's puff, are run in this same tick when
      // they are inserted after the current one.
      for (Device d = entityLists[0], n; d != null; d = n) {
         n = d.next;
         // Done and disposed entities are skipped; a done entity can still be drawn, which a
         // checkpoint relies on.
         if ((d.flags & (DONE | DISPOSED)) == 0) {
            d.update();
         }
      }
   }

   /**
    * GameCanvas shows its loading picture until gameLoaded; the loader has already built the
    * world, so the level starts here: the checkpoint array is taken and the start script runs.
    */
   public static void idle() {
      // The checkpoint array is taken before the start script runs, so the entities' rules read
      // the same array saveCheckpoint writes.
      saveData = GameCanvas.saveData;
      GameCanvas.skippingScript = false;
      GameCanvas.gameLoaded = true;
      GameCanvas.startScript(0);
   }

   /**
    * Puts the world back to where the level started before a restart (GameCanvas then restores
    * what the checkpoint holds): effects go, every entity returns to its spawn point and state,
    * and the player's count and the progress bits come from the checkpoint, if there is one.
    */
   public static void resetEntities() {
      // Negative kinds (effects, cues, markers) leave the world; the camera keeps its place, and
      // everything else is put back to its spawn point, stopped and restored.
      for (Device d = entityLists[0], n; d != null; d = n) {
         n = d.next;
         if (d.kind < 0) {
            d.dispose();
         } else if (d.kind != CAMERA) {
            d.setPosition(d.startX, d.startY);
            d.flags &= ~DONE;
            d.stop();
            d.restore();
            d.resetBounds();
         }
      }
      // saveCheckpoint writes 1 at offset 0, so a non-zero short there means a checkpoint exists;
      // otherwise the count and progress start from 0.
      boolean saved = GameCanvas.readShort(saveData, 0) != 0;
      player.stats[1] = saved ? GameCanvas.readInt(saveData, 12) : 0;
      progress = saved ? GameCanvas.readInt(saveData, 16) : 0;
      // Drops the marker above the player's head, which belongs to a trigger the restart has
      // ended.
      player.effect = null;
      setHudMode(1);
   }

   /** Frees every entity from the scripts, whose entity lists GameCanvas keeps. */
   public static void resetLists() {
      // The cleared flag makes isActive false for every entity, so each returns to its own rules
      // on the next tick.
      GameCanvas.clearCache();
      for (Device d = entityLists[0]; d != null; d = d.next) {
         d.active = false;
      }
   }

   /** A puff of the effects sprite that plays animation anim `loops` times and goes. */
   public static void spawnEffect(int x, int y, int anim, int loops) {
      // A kind of EFFECT gets the effects sprite in createObject, so its animator exists here;
      // updateEntities disposes it once the counted plays end.
      Device e = create(EFFECT, x, y);
      e.animator.setAnimation(anim, loops);
   }

   /** Puts the camera's top-left corner at x, y (kept inside the map) and stops it following. */
   public static void centerView(int x, int y) {
      // Turning hudVisible off makes follow stop following; setPosition keeps the corner inside
      // the map.
      hudVisible = false;
      gliding = false;
      camera.setPosition(x, y);
   }

   /** A script takes the camera where it is; its pan starts from there. */
   public static void resetView() {
      // The pan values start from the clamped position the camera actually took.
      centerView(camera.posX, camera.posY);
      panX = camera.posX;
      panY = camera.posY;
   }

   /** The camera moves to x, y: gliding there when slide, else at once. */
   public static void startCameraMove(short x, short y, boolean slide) {
      // When sliding, the camera stays put for now and follow eases it a third of the remaining
      // way each tick toward glideX, glideY.
      centerView(slide ? camera.posX : x, slide ? camera.posY : y);
      glideX = x;
      glideY = y;
      gliding = slide;
   }

   /** The entity with this id, or null. */
   public static Device findDevice(int id) {
      // The first match in drawing order; entities made by create all have id 0.
      for (Device d = entityLists[0]; d != null; d = d.next) {
         if (d.id == id) {
            return d;
         }
      }
      return null;
   }

   /** Puts d at x on its row and sends it walking to (toX, toY). */
   public static void moveDevice(Device d, short x, short toX, short toY) {
      d.setX(x);
      // Both axes move at SPEED, 8 pixels a tick at the normal speed factor.
      d.startMove(toX, toY, SPEED, SPEED, null);
   }

   /** Whether any progress bit of mask is set; clear takes them back. */
   public static boolean checkProgress(int mask, boolean clear) {
      // With progress 0b1010, mask 0b0010 returns true and, when clear is set, leaves 0b1000.
      boolean set = (progress & mask) != 0;
      if (clear) {
         progress &= ~mask;
      }
      return set;
   }

   /** Mode 1 runs a finished trigger's scripts to their end at once: after the player skipped. */
   public static boolean isMode(int m) {
      // Compares the skip flag, as 0 or 1, with m.
      return (GameCanvas.skippingScript ? 1 : 0) == m;
   }

   public static boolean hasCompanion() {
      return companion != null;
   }

   /** Mode 1 gives the camera back to the player (a script ended); other modes leave it still. */
   public static void setHudMode(int m) {
      // Any mode also stops a glide in progress.
      hudVisible = m == 1;
      gliding = false;
   }

   /** The camera follows the player again. */
   public static void clearFocus() {
      focused = player;
   }

   /** Writes the checkpoint into GameCanvas.saveData: the player's header, then the records. */
   static void saveCheckpoint() {
      // The record buffer is emptied before the header and the records are written into it.
      GameCanvas.clearRecordBuffer();
      saveData = GameCanvas.saveData;
      // Layout: offset 0 the marker 1, 2 and 4 the player's x and y, 6 his heading, 10 his
      // mirroring, 12 his count and 16 the progress bits. Positions are stored as shorts, so they
      // must stay below 32768.
      GameCanvas.writeShort(saveData, 0, (short) 1);
      GameCanvas.writeShort(saveData, 2, (short) player.posX);
      GameCanvas.writeShort(saveData, 4, (short) player.posY);
      GameCanvas.writeShort(saveData, 6, (short) player.heading);
      GameCanvas.writeShort(saveData, 10, (short) (player.flipped ? 1 : 0));
      GameCanvas.writeInt(saveData, 12, player.stats[1]);
      GameCanvas.writeInt(saveData, 16, progress);
      // the same entities, in the same order, as loadLevel(true) reads back
      for (Device d = entityLists[0]; d != null; d = d.next) {
         // Ids of 0 and below leave out the objects the loader spawns (-10) and those create makes
         // (0); the player and partner are covered by the header.
         if (d.id > 0 && d != player && d != partner && !d.hasFlag(UNSAVED) && d.kind >= 0) {
            GameCanvas.writeEntity(d);
         }
      }
   }

   /** The level is won: progress is saved and the results screen follows. */
   static void finishLevel() {
      // Level index 3 reaches 5; index 7 would give 9, which is held at 8.
      int reached = GameCanvas.levelIndex + 2;
      // 8 stands for all nine levels
      if (reached > 8) {
         reached = 8;
      }
      // The stored value only ever rises, so replaying an earlier level never lowers it.
      if (GameCanvas.bootValues[0] < reached) {
         GameCanvas.bootValues[0] = reached;
      }
      GameCanvas.hasProgress = true;
      GameCanvas.saveLevelProgress(GameCanvas.levelIndex + 1);
      GameCanvas.requestStage(20);
   }

   // ---------------------------------------------------------------------------------------------
   // An entity

   private void size(int width, int height) {
      // w and h are the body box that refreshPosition, moveBy and touches use.
      w = width;
      h = height;
   }

   /** Adds the entity to the world's list before the first entity drawn over it. */
   private void insert() {
      Device prev = null;
      Device d = entityLists[0];
      // The walk passes entities of equal depth, so among equals the newest is drawn last.
      while (d != null && d.depth <= depth) {
         prev = d;
         d = d.next;
      }
      next = d;
      if (prev == null) {
         entityLists[0] = this;
      } else {
         prev.next = this;
      }
   }

   private void unlink() {
      // next is left as it was, so a loop standing on this entity can still reach the rest of the
      // list.
      if (entityLists[0] == this) {
         entityLists[0] = next;
         return;
      }
      for (Device d = entityLists[0]; d != null; d = d.next) {
         if (d.next == this) {
            d.next = next;
            return;
         }
      }
   }

   public boolean hasFlag(int f) {
      return (flags & f) != 0;
   }

   public void setFlag(int f) {
      flags |= f;
   }

   public void clearFlag(int f) {
      flags &= ~f;
   }

   /** The current animation. */
   public int getAnimation() {
      return anim;
   }

   public void setX(int x) {
      setPosition(x, posY);
   }

   public void setY(int y) {
      setPosition(posX, y);
   }

   public void setFlipped(boolean b) {
      flipped = b;
   }

   /** Back to the spawn state, where it stands: alive, full energy, its own animation. */
   public void restore() {
      // The life state is reset to ALIVE while the record's status bits in the low half are kept.
      status = ALIVE | status & 0xFFFF;
      state = STAND;
      hurtTimer = timer = delay = 0;
      moving = false;
      if (kind == PLAYER) {
         // The player starts with three hearts, the most an item can refill him to.
         stats[0] = 3;
      }
      // The player, partner and boss start in animation 0; the others take entry 3 of their
      // record.
      setAnim(kind == PLAYER || kind == PARTNER || kind == BOSS ? 0 : spawnData[3]);
   }

   /** The patrol range back to the one the record gives (range in entry 7, 60 by default). */
   public void resetBounds() {
      // Shifting binds after the sum, so startX 300 with range 60 gives minX = 240 << 8 = 61440
      // and maxX = 360 << 8.
      int range = spawnData.length > 7 ? spawnData[7] : 60;
      minX = startX - range << 8;
      maxX = startX + range << 8;
      minY = startY << 8;
      maxY = startY << 8;
   }

   /** Plays anim from frame (high half) with flip (low half), as a saved pose holds them. */
   public void setAnimation(int a, int frame, int flip) {
      setAnim(a);
      if (animator != null) {
         // Only the high half of frame is used as the step.
         animator.setFrame(frame >>> 16);
      }
      flipped = flip != 0;
   }

   /** Plays animation a, looping; setting the playing one again changes nothing. */
   public void setAnim(int a) {
      anim = a;
      if (animator != null) {
         animator.setAnimation(a, -1);
      }
   }

   /** The action in the high half of rotation and its argument in scale, as the checkpoint keeps them. */
   public void startAction(int a, int b) {
      // Only stored here; nothing in this class reads rotation or scale.
      rotation = a;
      scale = b;
   }

   /**
    * s at or above 0x10000 sets the life state (status) and stands; -2 is the spawn state
    * (restore), -3 done (collected, killed); other values set the state.
    */
   public void setState(int s, int a, int b) {
      // A value such as DEAD replaces the life state and keeps the record bits; a and b are not
      // used.
      if (s >= ALIVE) {
         status = s | status & 0xFFFF;
         state = STAND;
      } else if (s == -2) {
         restore();
      } else if (s == -3) {
         // Done hides the entity from drawing, except a checkpoint, and stops its rules.
         flags |= DONE;
      } else {
         state = s;
      }
   }

   public void setState(int s, int a) {
      setState(s, a, 0);
   }

   /** The boss's energy (see createObject), the player's hearts. */
   public void setEnergy(int e) {
      stats[0] = e;
   }

   /** The partner's mode: 3 rejoins the player at once, 0 follows him. */
   public void setMode(int m) {
      mode = m;
   }

   /** Held by a level script, which has not given it back yet. */
   public boolean isActive() {
      // A script holds an entity until it sets RELEASED or a new setActive(false).
      return active && !hasFlag(RELEASED);
   }

   public void stop() {
      dx = dy = 0;
      moving = false;
   }

   public boolean hasAbility(int a) {
      return (abilities & a) != 0;
   }

   /** Counts down from 127 after a hit; the HUD shows a hurt border while it is 64 or more. */
   public int getHurtTimer() {
      return hurtTimer;
   }

   /** Event 14 (the HUD is drawn): the player shows his hearts, a target its energy bar. */
   public void trigger(int event, int a, int b) {
      Graphics g = GameCanvas.screenGraphics;
      if (this == player) {
         g.setColor(0xE02020);
         for (int i = 0; i < stats[0]; i++) {
            g.fillRect(16 + i * 22, 52, 16, 16);
         }
      } else {
         // On kind 2 the boss counts damage up to 100, so the bar shows what is left: at 25 damage
         // it is 75 * 2 = 150 pixels of the 200 inside the frame.
         int left = kind == BOSS && GameCanvas.levelKinds[GameCanvas.levelIndex] == 2 ? 100 - stats[0] : stats[0];
         g.setColor(0x202020);
         g.fillRect(420, 16, 204, 14);
         g.setColor(0xE0A020);
         g.fillRect(422, 18, left * 2, 10);
      }
   }

   /** A level script holds it from now (RELEASED gives it back). */
   public void setActive(boolean b) {
      active = b;
      // Taking or giving an entity again always clears an earlier release.
      flags &= ~RELEASED;
   }

   /** The script's speed factor, 65536 = 1. */
   public void setSpeed(int s) {
      speed = s;
   }

   /** It stays still for t ticks. */
   public void setDelay(int t) {
      delay = t;
   }

   /** A script's pose: animation f (255 is the entity's own). */
   public void setFrame(int f) {
      // Values other than 255 are used as the animation number as they are.
      setAnim(f == 255 ? spawnData[3] : f);
   }

   public void setPosition(int x, int y) {
      if (kind == CAMERA) {
         // the view stays inside the map
         x = Math.max(0, Math.min(x, GameCanvas.mapWidth - w));
         y = Math.max(0, Math.min(y, GameCanvas.mapHeight - h));
      }
      posX = x;
      posY = y;
      refreshPosition();
   }

   /**
    * Sends it walking to (x, y), measured from ref when ref is another entity, by up to vx, vy
    * pixels a tick (0 means there at once).
    */
   public void startMove(int x, int y, int vx, int vy, Device ref) {
      // With ref given, x and y are offsets from ref's foot point: (20, 0) from an entity at (100,
      // 200) targets (120, 200).
      if (ref != null && ref != this) {
         x += ref.posX;
         y += ref.posY;
      }
      targetX = x;
      targetY = y;
      moveX = vx;
      moveY = vy;
      moving = true;
   }

   /** Done: it vanishes, counts its progress bit and leaves a puff. */
   public void kill() {
      flags |= DONE;
      // statusExtra 3 sets bit 8 of progress, which a checkpoint saves and checkProgress tests.
      if (statusExtra > 0) {
         progress |= 1 << statusExtra;
      }
      // The puff plays animation 30 once at the middle of the body's height.
      spawnEffect(posX, posY - (h >> 1), 30, 1);
   }

   /** Turns it: 0 right, 1 left; -1 keeps the heading and squares the mirroring with it. */
   public void setFacing(int f) {
      if (f >= 0) {
         heading = f;
      }
      // flipped always follows the heading, 1 meaning left.
      flipped = heading == 1;
   }

   /** How far the pose's anchor lies below the feet: every pose here stands on them. */
   public int getBaseOffset() {
      return 0;
   }

   /** bounds from the foot point: left, top, right, bottom (the camera: its view). */
   public void refreshPosition() {
      // The camera's position is its top-left corner; every other entity's is its foot point,
      // centred: w 24, h 54 at (100, 200) gives 88, 146, 112, 200.
      if (kind == CAMERA) {
         bounds[0] = posX;
         bounds[1] = posY;
         bounds[2] = posX + w;
         bounds[3] = posY + h;
      } else {
         bounds[0] = posX - (w >> 1);
         bounds[1] = posY - h;
         bounds[2] = posX + (w >> 1);
         bounds[3] = posY;
      }
   }

   /** Back to the standing pose. */
   public void resetPose() {
      state = STAND;
      setAnim(0);
   }

   /** Draws it at another depth. */
   public void setLayer(int l) {
      // Leaving and rejoining the list is what places it among the entities of the new depth.
      unlink();
      depth = l;
      insert();
   }

   /** Takes it out of the world. */
   public void dispose() {
      // The flag also keeps step from running it while a loop still holds it.
      flags |= DISPOSED;
      unlink();
   }

   public void setEffect(Device e) {
      effect = e;
   }

   /**
    * A marker of the effects sprite above the head, showing animation `bit` while a trigger runs
    * (the trigger keeps its time).
    */
   public Device createEffect(int bit, int duration) {
      // The marker is not inserted into the world, so step and updateEntities never see it; the
      // owner's draw and updateEffect drive it.
      Device e = new Device();
      e.kind = e.typeIndex = EFFECT;
      // Entry 3 holds bit, which restoreEffect and completeEffect count from.
      e.spawnData = e.params = new int[]{0, posX, bounds[1] - 60, bit, 0, 0};
      e.animator = new Actor(GameCanvas.cellSprites[14], 0, 0);
      e.setAnim(bit);
      e.setPosition(posX, bounds[1] - 60);
      return e;
   }

   public Device getEffect() {
      return effect;
   }

   /** The marker above the head plays on, while its trigger runs (a trigger may have none). */
   public void updateEffect() {
      if (effect != null) {
         effect.animator.update(GameCanvas.frameDelta);
      }
   }

   /** The marker shows its first animation again. */
   public void restoreEffect() {
      // Needs a marker; this and completeEffect dereference effect without a check.
      effect.setAnim(effect.spawnData[3]);
   }

   /** The marker shows that the trigger is met (its next animation). */
   public void completeEffect() {
      effect.setAnim(effect.spawnData[3] + 1);
   }

   public void cancelEffect() {
      effect = null;
   }

   // ---------------------------------------------------------------------------------------------
   // Rules

   private void update() {
      // A delay takes the whole tick, so the hurt timer and any walk are frozen with it.
      if (delay > 0) {
         delay--;
         return;
      }
      if (hurtTimer > 0) {
         // From 127 it stays positive for 16 ticks, at or above 96 for 4 and at or above 64 for 8.
         hurtTimer -= 8;
      }
      // A held or walking entity only walks; none of its kind's rules run until the walk ends and
      // the script lets go.
      if (isActive() || moving) {
         walkTo();
         return;
      }
      switch (kind) {
      case PLAYER:
         updatePlayer();
         break;
      case PARTNER:
         updatePartner();
         break;
      case CAMERA:
         follow();
         break;
      case ENEMY:
         updateEnemy();
         break;
      case BOSS:
         updateBoss();
         break;
      case ITEM:
         if (touches(player)) {
            kill();
            // A variant 1 item gives back a heart while the player has fewer than three;
            // otherwise, and for every other variant, it adds to his count.
            if (variant == 1 && player.stats[0] < 3) {
               player.stats[0]++;
            } else {
               player.stats[1]++;
            }
            GameCanvas.playSound(32);
         }
         break;
      case CHECKPOINT:
         if (touches(player)) {
            // it stays in view, showing its next animation
            flags |= DONE;
            // A checkpoint stays drawn while done, and its next animation marks it as reached.
            setAnim(spawnData[3] + 1);
            if (statusExtra > 0) {
               progress |= 1 << statusExtra;
            }
            // DONE and the progress bit are set before saving, so the written checkpoint already
            // holds them.
            saveCheckpoint();
            GameCanvas.playSound(35);
         }
         break;
      case SIGN:
         // letting go of fire while touching it shows its text (the paged text takes the next
         // press), once each time the player comes
         if (!touches(player)) {
            // Stepping off resets the sign, so it can be read again on the next visit.
            state = 0;
         } else if (state == 0 && (GameCanvas.isKeyReleased(5) || GameCanvas.isKeyReleased(11))) {
            state = 1;
            // The text's first two characters are dropped before it is shown.
            GameCanvas.currentText = GameCanvas.getText(2 + GameCanvas.levelIndex, variant).substring(2);
            GameCanvas.requestStage(22);
         }
         break;
      case EXIT:
         // state goes to 1 so the exit finishes the level only once.
         if (state == 0 && touches(player)) {
            state = 1;
            finishLevel();
         }
         break;
      case CUE:
         // a sound cue of opcode 110 plays its sound once
         GameCanvas.playSound(params[7]);
         dispose();
         break;
      default:
         break;
      }
   }

   /** Whether e is alive and overlaps it. */
   private boolean touches(Device e) {
      // Edges that only meet do not count, and only e's life state is checked.
      return (e.status & ~0xFFFF) == ALIVE && bounds[0] < e.bounds[2] && e.bounds[0] < bounds[2] && bounds[1] < e.bounds[3]
            && e.bounds[1] < bounds[3];
   }

   /** Walks toward the script's target, then stops there. */
   private void walkTo() {
      if (!moving) {
         return;
      }
      // speed is 16.16: at 65536, moveX 8 gives 8 * 256 >> 8 = 8 pixels a tick; at 32768 it gives
      // 4.
      int sx = moveX * (speed >> 8) >> 8;
      int sy = moveY * (speed >> 8) >> 8;
      // A step of 0 jumps straight to the target; otherwise the move is clamped to the step, so
      // the last move lands exactly on it.
      int x = sx == 0 ? targetX : posX + Math.max(-sx, Math.min(sx, targetX - posX));
      int y = sy == 0 ? targetY : posY + Math.max(-sy, Math.min(sy, targetY - posY));
      if (x != posX) {
         setFacing(x < posX ? 1 : 0);
      }
      setPosition(x, y);
      // The walk ends only when both axes have reached the target.
      moving = x != targetX || y != targetY;
   }

   private void updatePlayer() {
      if (status == DEAD) {
         // After the fall the confirm list (14) offers the checkpoint when there is one; stage 19
         // restarts the level without asking. Coming back from 14's pause menu asks again.
         if (--timer <= 0) {
            // Offset 0 of the checkpoint tells whether one was saved.
            GameCanvas.requestStage(GameCanvas.readShort(saveData, 0) != 0 ? 14 : 19);
         }
         return;
      }
      // Left wins when both directions are held.
      int run = (keys & LEFT) != 0 ? -1 : (keys & RIGHT) != 0 ? 1 : 0;
      int top = SPEED;
      if (abilities != 0) {
         // the boost gauge: fire runs twice as fast while it lasts; it refills otherwise
         if ((keys & FIRE) != 0 && stats[7] > 0) {
            // The gauge drains 6 a tick and refills 2, capped at 90, so a full gauge gives 15
            // ticks of double speed.
            stats[7] = Math.max(0, stats[7] - 6);
            top = SPEED * 2;
         } else {
            stats[7] = Math.min(90, stats[7] + 2);
         }
      }
      if (run != 0) {
         setFacing(run < 0 ? 1 : 0);
      }
      // While the hurt timer is at or above 96, for the 4 ticks after a hit, dx keeps the
      // knockback hurtPlayer gave.
      if (hurtTimer < 96) {
         dx = run * top;
      }
      // onGround comes from the previous tick's moveBy, so a jump can only start from a landing.
      if (onGround && (keys & UP) != 0) {
         dy = -JUMP_SPEED;
         GameCanvas.playSound(10);
      }
      // The pose is ATTACK while timer is above 3: 9 down to 4, six ticks, then three more before
      // fire works again.
      if (timer > 0) {
         timer--;
      } else if ((keys & FIRE) != 0) {
         // an attack lasts 6 ticks, then 3 more before the next
         timer = 9;
         GameCanvas.playSound(15);
      }
      // Gravity is added even when standing, so each tick moveBy probes the pixel below the feet
      // and sets onGround again.
      dy = Math.min(dy + GRAVITY, FALL);
      moveBy(dx, dy);
      // Attacking outranks jumping, which outranks running.
      int pose = timer > 3 ? ATTACK : !onGround ? JUMP : dx != 0 ? RUN : STAND;
      state = pose;
      // The hurt animation overrides any pose while the hurt timer is at or above 96.
      setAnim(hurtTimer >= 96 ? 4 : pose == ATTACK ? 3 : pose == JUMP ? 2 : pose == RUN ? 1 : 0);
   }

   /** The player's attack reaches 40 pixels in front of him, during an attack. */
   private static boolean attacks(Device e) {
      if (player.state != ATTACK) {
         return false;
      }
      // The reach is the 40-pixel strip in front of the body's box: to the left of bounds[0] when
      // facing left, to the right of bounds[2] otherwise.
      int front = player.heading == 1 ? player.bounds[0] - 40 : player.bounds[2];
      return front < e.bounds[2] && e.bounds[0] < front + 40 && player.bounds[1] < e.bounds[3] && e.bounds[1] < player.bounds[3];
   }

   /** Whether the player comes down on its head. */
   private boolean stomped() {
      // posY - dy is where the player's feet were before his last move; with the top at 174 he
      // must have been at 182 or above and falling.
      return player.dy > 0 && player.posY - player.dy <= bounds[1] + 8;
   }

   /** The player is hit: a heart goes, he is thrown back, and with the last heart he falls. */
   private static void hurtPlayer(int from) {
      // A positive hurt timer makes the player immune, for 16 ticks after each hit.
      if (player.hurtTimer > 0) {
         return;
      }
      player.hurtTimer = 127;
      // He is thrown away from the source at SPEED and up by 8.
      player.dx = from < player.posX ? SPEED : -SPEED;
      player.dy = -8;
      GameCanvas.playSound(12);
      if (--player.stats[0] <= 0) {
         player.status = DEAD;
         player.state = DYING;
         // The fall lasts 15 ticks before updatePlayer asks for the next stage.
         player.timer = 15;
         player.setAnim(5);
      }
   }

   private void updateEnemy() {
      // patrols its range on the ground, turning at walls and at the range's ends
      int x = posX;
      dy = Math.min(dy + GRAVITY, FALL);
      // Enemies walk 2 pixels a tick in the heading's direction.
      moveBy(heading == 1 ? -2 : 2, dy);
      // It turns when blocked (posX did not change) or when outside its range, comparing in the
      // range's 1/256 pixels; past an end it heads back inward rather than just reversing.
      if (posX == x || posX << 8 < minX || posX << 8 > maxX) {
         setFacing(posX << 8 < minX ? 0 : posX << 8 > maxX ? 1 : 1 - heading);
      }
      // An attack or a stomp kills it; only a stomp, which touches, bounces the player up by 10.
      if (attacks(this) || touches(player) && stomped()) {
         if (touches(player)) {
            player.dy = -10;
         }
         kill();
         GameCanvas.playSound(13);
      } else if (touches(player)) {
         hurtPlayer(posX);
      }
   }

   private void updateBoss() {
      // walks at the player when he is near; hits come from attacks and stomps
      int end = GameCanvas.levelKinds[GameCanvas.levelIndex] == 2 ? 100 : 0;
      GameCanvas.setTarget(this);
      int far = player.posX - posX;
      // It walks 3 pixels a tick toward a player who is between 30 and 400 pixels away
      // horizontally, and stands still otherwise.
      dx = far > 30 && far < 400 ? 3 : far < -30 && far > -400 ? -3 : 0;
      if (dx != 0) {
         setFacing(dx < 0 ? 1 : 0);
      }
      dy = Math.min(dy + GRAVITY, FALL);
      moveBy(dx, dy);
      // The hurt timer makes the boss immune for 16 ticks after a hit, so it takes four separate
      // hits of 25.
      if (hurtTimer <= 0 && (attacks(this) || touches(player) && stomped())) {
         hurtTimer = 127;
         stats[0] += end == 0 ? -25 : 25;
         // Only a stomp, where the player touches it, bounces him up by 12.
         player.dy = touches(player) ? -12 : player.dy;
         GameCanvas.playSound(14);
         if (stats[0] == end) {
            kill();
            finishLevel();
         }
      } else if (touches(player)) {
         hurtPlayer(posX);
      }
      // The hurt animation shows for the 8 ticks the timer stays at or above 64.
      setAnim(hurtTimer >= 64 ? 4 : 0);
   }

   private void updatePartner() {
      // follows 40 pixels behind the player; too far away it rejoins him at once
      int target = player.posX + (player.heading == 1 ? 40 : -40);
      // Mode 3, or more than 320 pixels from the target or 120 from the player's height, puts it
      // on the target at once, in mode 0.
      if (mode == 3 || Math.abs(target - posX) > 320 || Math.abs(player.posY - posY) > 120) {
         mode = 0;
         setPosition(target, player.posY);
         dy = 0;
      }
      // It closes a third of the gap each tick, at most SPEED: a gap of 30 gives 10, held at 8.
      dx = Math.max(-SPEED, Math.min(SPEED, (target - posX) / 3));
      dy = Math.min(dy + GRAVITY, FALL);
      moveBy(dx, dy);
      if (dx != 0) {
         setFacing(dx < 0 ? 1 : 0);
      }
      setAnim(dx != 0 ? 1 : 0);
   }

   /**
    * The camera: follows the player (a third of the way each tick, at once from more than a
    * screen away), glides to a script's point, or stays.
    */
   private void follow() {
      // The glide target is the default, used when the camera is neither following nor stopped.
      int x = glideX;
      int y = glideY;
      if (hudVisible) {
         // Following puts the focused entity a third of the view from the left and halfway down.
         x = focused.posX - w / 3;
         y = focused.posY - h / 2;
      } else if (!gliding) {
         return;
      }
      // A glide always eases, and following eases when within one view: from 0 toward 300 in a
      // 640-pixel view it moves 100. Further than that, it jumps there.
      if (!hudVisible || Math.abs(x - posX) < w && Math.abs(y - posY) < h) {
         x = posX + (x - posX) / 3;
         y = posY + (y - posY) / 3;
      }
      // setPosition keeps the view inside the map, so the eased target can stop short at an edge.
      setPosition(x, y);
   }

   /** Moves by vx, vy, stopped by the collision map's solid cells; onGround tells it landed. */
   private void moveBy(int vx, int vy) {
      // The horizontal move is settled before the vertical one, each against the position already
      // reached.
      int half = w >> 1;
      if (vx != 0) {
         int x = posX + vx;
         // The leading edge is the last pixel column of the box when moving right and the first
         // when moving left.
         int edge = vx > 0 ? x + half - 1 : x - half;
         if (solid(edge, edge, posY - h, posY - 1)) {
            int column = cell(edge);
            // The box is pushed against the wall: moving right into column 5 with half 12 gives x
            // = 150 - 12 = 138, so the right edge ends on pixel 149.
            x = vx > 0 ? column * CELL - half : column * CELL + CELL + half;
            dx = 0;
         }
         posX = x;
      }
      // onGround is cleared on every move and set only by landing below.
      onGround = false;
      int y = posY + vy;
      // Falling tests the row of the new feet pixel; the feet then rest on top of that cell: y - 1
      // = 305 gives cell 10, so y = 300.
      if (vy > 0 && solid(posX - half, posX + half - 1, y - 1, y - 1)) {
         y = cell(y - 1) * CELL;
         dy = 0;
         onGround = true;
      } else if (vy < 0 && solid(posX - half, posX + half - 1, y - h, y - h)) {
         // Rising tests the new head row and sets the head under the cell's bottom edge.
         y = cell(y - h) * CELL + CELL + h;
         dy = 0;
      }
      posY = y;
      refreshPosition();
   }

   /** Whether a solid cell lies in the map rectangle x0..x1, y0..y1 (off the map is solid). */
   private static boolean solid(int x0, int x1, int y0, int y1) {
      // The range covers every cell any pixel of the rectangle lies in, both ends included.
      for (int row = cell(y0); row <= cell(y1); row++) {
         for (int column = cell(x0); column <= cell(x1); column++) {
            if (GameCanvas.getTileValue(column, row) != 0) {
               return true;
            }
         }
      }
      return false;
   }

   private static int cell(int v) {
      // A floor division by CELL, like Actor.floorDiv, so -1 falls in cell -1.
      return v >= 0 ? v / CELL : (v + 1) / CELL - 1;
   }

   private void draw(Graphics g, int cx, int cy) {
      // Kinds 501..505 draw layers 0..4.
      if (kind >= 501 && kind <= 505) {
         Actor.drawLayer(g, kind - 501, cx, cy);
      } else if (kind == CAMERA) {
         // The camera sits at depth 0, so its fill clears the screen before everything else is
         // drawn.
         g.setColor(0x6090C0);
         g.fillRect(0, 0, w, h);
      } else if (animator != null && (!hasFlag(DONE) || kind == CHECKPOINT)) {
         animator.setPosition(posX - cx, posY - cy);
         animator.flags = flipped ? 1 : 0;
         // a hurt entity blinks
         if (hurtTimer <= 0 || (elapsedTicks & 2) == 0) {
            animator.draw();
         }
      }
      // The marker is drawn after its owner, even when the owner is done.
      if (effect != null) {
         effect.draw(g, cx, cy);
      }
   }
}
