import javax.microedition.lcdui.Graphics;
public class Device {
   public static Device player, partner, companion, boss, mount, focused, textBox, camera, NONE;
   public static Device[] entityLists = new Device[2];
   public static int[] tempRect = new int[4], itemSpriteIds = new int[8], enemySpriteIds = new int[8], shapeBuffer = new int[400];
   public static byte[] saveData;
   public static boolean special, specialStage, finalStage, levelTypeTwo, levelTypeFive, hudVisible;
   public static int elapsedTicks, currentAction, idleTicks, viewScale = 256, viewOffset, panX, panY, panDx, panDy;
   public int posX, posY, id, kind, typeIndex, status, statusExtra, minX, minY, maxX, maxY, animId, dx, dy, dz, actionArg, actionArg2, startX, startY, rotation, scale, variant, heading, state;
   public int[] stats, params, spawnData = new int[6], bounds = new int[4];
   public Device next, linked;
   public Device[] children;
   public Animator animator = new Animator();
   public static class Animator { public int getFrame() { return 0; } public void setFrame(int f) {} }
   public static void fillShade(Graphics g, int x, int y, int w, int h, int argb) {}
   public static void releaseLevelData() {}
   public static void prepareAssets() {}
   public static int getLevelTime() { return 0; }
   public static Device createObject(int type, int[] args) { return null; }
   public static Device spawn(int type, int[] args) { return null; }
   public static Device create(int type, int x, int y) { return null; }
   public static void clearObjects() {}
   public static void clearWorld() {}
   public static void requestRepaint(int i) {}
   public static void renderScene() {}
   public static boolean isMounted() { return false; }
   public static boolean isKeySet(int k) { return false; }
   public static void preUpdate() {}
   public static void step(int i) {}
   public static void idle() {}
   public static void updateEntities() {}
   public static void updateAll(int i) {}
   public static void tick(int i) {}
   public static void fillArea(int x, int y, int w, int h, int c) {}
   public static void resetEntities() {}
   public static void resetLists() {}
   public static void spawnEffect(int x, int y, int a, int b) {}
   public static void centerView(int x, int y) {}
   public static void setView(int x, int y, int a, int b) {}
   public static void resetView() {}
   public static void startCameraMove(short x, short y, boolean s) {}
   public static Device findDevice(int id) { return null; }
   public static void moveDevice(Device d, short a, short b, short c) {}
   public static boolean checkProgress(int m, boolean b) { return false; }
   public static boolean isMode(int m) { return false; }
   public static boolean hasCompanion() { return false; }
   public static void setHudMode(int m) {}
   public static void clearFocus() {}
   public boolean hasFlag(int f) { return false; }
   public void setFlag(int f) {}
   public void clearFlag(int f) {}
   public boolean isFlagged() { return false; }
   public int getState() { return 0; }
   public int getAnimation() { return 0; }
   public void setX(int x) {}
   public void setY(int y) {}
   public void setFlipped(boolean b) {}
   public void restore() {}
   public void resetBounds() {}
   public void playAnim(int a, int b, int c) {}
   public void setAnimation(int a, int b, int c) {}
   public void setAnim(int a) {}
   public void startAction(int a, int b) {}
   public void setState(int a, int b, int c) {}
   public void setState(int a, int b) {}
   public void setEnergy(int e) {}
   public void setMode(int m) {}
   public boolean isActive() { return false; }
   public void stop() {}
   public boolean hasAbility(int a) { return false; }
   public int getHurtTimer() { return 0; }
   public void trigger(int a, int b, int c) {}
   public void setActive(boolean b) {}
   public void setSpeed(int s) {}
   public void setDelay(int d) {}
   public void setFrame(int f) {}
   public void setPosition(int x, int y) {}
   public void startMove(int x, int y, int w, int h, Device d) {}
   public void kill() {}
   public void setFacing(int f) {}
   public int getBaseOffset() { return 0; }
   public void refreshPosition() {}
   public void resetPose() {}
   public void setLayer(int l) {}
   public void dispose() {}
   public void setEffect(Device e) {}
   public Device createEffect(int bit, int d) { return null; }
   public Device getEffect() { return null; }
   public void updateEffect() {}
   public void restoreEffect() {}
   public void completeEffect() {}
   public void cancelEffect() {}
   public void moveTo(int x, int y) {}
}
