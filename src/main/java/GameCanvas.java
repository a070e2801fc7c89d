import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field except elapsedTime is static, so all instances share a single game state.
 */
public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
   public static int mode;
   public static int lastScore;
   private static int cursorAxis;
   public static boolean dirty2;
   private static boolean isReady2;
   private static int frameCount;
   private static int baseTick;
   private static int keyLeft;
   private static int introTimer;
   private static int lastKey = -1;
   private static int prevKey = -1;
   private static boolean hintVisible = false;
   private static boolean isReady3 = false;
   private static int pixelBuffer[] = null;
   /**
    * Each of these lists ends with 0, and inner zeros split it into runs.
    */
   private static int[] mainMenuItems = new int[]{30, 1, 31, 32, 0};
   private static int[] introItems = new int[]{35, 38, 37, 33, 36, 52, 40, 7, 41, 0, 39, 141, 34, 0};
   private static int[] gameMenuItems = new int[]{55, 52, 49, 50, 0, 2, 46, 42, 0, 45, 57, 6, 53, 140, 0, 51, 47, 48, 0};
   /**
    * From 49 on, this matches the tail of gameMenuItems, except that 57 is left out of the run
    * starting with 45.
    */
   private static int[] altTable = new int[]{20, 22, 24, 21, 58, 56, 57, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 51, 47, 48, 0};
   private static int[] bossItems = new int[]{20, 58, 91, 23, 22, 21};
   private static String[] labelStrings = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
   static final int[] levelData;
   private static byte[] levelParams;
   private static byte[] actionTable2;
   private static int[] activeItems;
   private static int aimX;
   private static int aimY;
   private static int hitCount;
   private static int hitDelay;
   private static boolean fadeIn;
   private static boolean fadeOut2;
   private static boolean flagZ;
   private static int frameTick;
   private static int lifeCount;
   private static int resetCounter;
   private static boolean busy;
   private static int posX;
   private static int lastLoadKey;
   static int bannerIndexA;
   static int bannerIndexB;
   private static byte[] cellFlags;
   private static short[] cellData;
   private static int[] levelCoins;
   private static byte[] mapBytes;
   private static int[] bestScores;
   private static int[] fontHeights;
   private static int[] cursorTable;
   private static int[] creditIds;
   private static int[] flagTable;
   private static int[] altListTable;
   private static int[] gaugeIds;
   private static int[] gaugeStates;
   private static int[] gaugeOffsets;
   private static int[] auxTable;
   public static int angleTable[];
   public static int selectedIndex;
   public static int bombCount;
   private static int ammoCount;
   private static int menuVisibleRows;
   private static int burstCount;
   private static int buttonKind;
   private static int menuState2;
   public static boolean paused;
   private static boolean hasPendingInput;
   private static int bossHp;
   private static int bossMaxHp;
   private static String currentLevelName;
   public static int gameMode;
   private static boolean isReady;
   private static int stageNo;
   public static String[] labels;
   private static String[] alternateStrings;
   private static int coins2;
   private static int gems;
   private static int keys;
   private static int tokens;
   public static byte[] saveData;
   private static int dataOffset;
   private static byte[] entityTable;
   private static int entryCount;
   public static int[] bootValues;
   private static int coinsCollected;
   public static int difficulty;
   public static boolean isMusicOn;
   private static byte[] isSoundBankReady;
   public static int elapsedMillis;
   public static int coins;
   public static int collectedCount;
   public static boolean hasCheckpoint;
   public static boolean isCheated;
   static short[][][] mapLayers;
   private static short[][][] layoutData;
   static Sprite[] sprites;
   private static Sprite currentFont;
   private static Sprite activeSound;
   private static Actor dialogState;
   private static Actor activeMusic;
   private static Actor backMenu;
   private static short[][] collisionRows;
   static int[][] actionTable;
   private static short[][] paletteB;
   private static Actor[] actorSprites;
   private static int phase;
   private static int menuTimer;
   private static int respawnTimer;
   private static int focusSlot;
   private static int hoveredSlot;
   private static int focusedSlot;
   private static int pressedSlot;
   private static int releasedSlot;
   private static int lastSlot;
   private static boolean isLoading;
   private static int menuState3;
   private static boolean canSelect;
   private static boolean canBack;
   private static boolean isPlayingOutro;
   private static boolean isShowingHelp;
   private static int soundPriority[];
   private static String[] soundNames;
   private static boolean flagI;
   private static boolean flagJ;
   private static boolean flagK;
   private static boolean flagL;
   private static boolean dirty;
   private static int hudRow2;
   private static int hudColumn;
   private static int lastButtonArg;
   private static int lastKeyAction;
   private static byte[] dataBuffer;
   private static byte[][] animFrames;
   private static int[] stripOrder = new int[]{0, 1, 9, 7, 8};
   public static int lastCommand = -1;
   public static boolean hasFocus = false;
   public static boolean wasFocused = false;
   public static int pendingCommand = -1;
   private static int[] keyMap = new int[]{0, 0, 4, 14, 12, 12, 0, 6, 0};
   private static int[] keyMapAlt = new int[]{7, 8, 9, 7, 8, 9, 12, 10};
   private static int[] keyMapExtra = new int[]{16};
   private static boolean hasPendingInput2;
   private static int cheatIndexB;
   private static int cheatIndexA;
   public static boolean musicEnabled;
   public static boolean soundEnabled;
   public static boolean flagToggleB;
   private static int toolIds[];
   private static int bannerY;
   private static int bannerPhase;
   private static int bannerState;
   private static int[] layerOffsets = new int[4];
   private static int menuPhase;
   public static boolean isBossActive;
   private static boolean flagO;
   public static int cutsceneStep;
   private static Image fadeImage;
   private static int fadeLevel2;
   private static int fadeDirection;
   private static String[] levelNames;
   private static int[] dialogCharCounts;
   private static int[] dialogOffsets;
   private static int[] choiceCounts;
   private static int[] choiceSlots;
   private static int currentLine;
   private static int dialogIndex;
   private static final int[] scoreTable;
   public static String currentText;
   private static short[] soundBuffer;
   private static int pageIndex;
   private static int activePlayer;
   private static int cursorIndex;
   private static int[] achievementIds;
   private static int achievementIndex;
   public static int mapWidth;
   public static int mapHeight;
   public static int viewWidth;
   public static int viewHeight;
   public static int hudRow;
   public static int hudCol;
   public static int hintX;
   public static int buttonY;
   public static int hintWidth;
   public static int hintCount;
   private static int mapCols;
   private static int mapRows;
   private static byte[] cachedTileData;
   private static byte[] soundData;
   private static byte[][][] frameTable;
   private static short[] frameIds;
   public static short[] frameStarts;
   private static int[][] frameOffsets;
   private static boolean framesReady;
   public static boolean cutscene;
   private static int frameCursor;
   public static int activeScript;
   public static boolean scriptsPending;
   public static int menuState;
   static boolean hasSaveSlot;
   private static boolean fadeOut;
   private static int[][] eventTable;
   private static int activeSlot;
   private static int cacheSize;
   private static int gridHeight;
   private static int cacheHead;
   private static int[] cacheKeys;
   public static Device[][] entityGrid;
   private static int[][] cacheEntityIds;
   private static int[] cacheCounts;
   private static short[] emptyShorts;
   private static short defaultShorts[];
   private static byte defaultByteRows[][];
   private static byte[][] extraData;
   private static short[][] enemyTypeRows;
   private static short[][] bossTypeRows;
   private static short[][] itemTypeRows;
   private static int frameSkip;
   private static boolean isDropping;
   private static Image[] images;
   public static Sprite[] cellSprites;
   private static String bannerText;
   private static int bannerTimer;
   private static int bannerIndex;
   private static short[] shortBuffer;
   private static boolean needsRedraw;
   private static boolean hasWinScreen;
   private static boolean backPending;
   private static boolean hasPause;
   private static int autoSaveTimer;
   private static int autoSaveSlot;
   private static long lastSaveTime;
   public static int levelIndex;
   private static HudPanel hud;
   public static int screenY;
   public static int fadeLevel;
   public static int elapsedTicks;
   private static int lastLevel;
   private static char[][] timerNames;
   private static int timerCount;
   public static boolean isSplashShown;
   public static Device currentEntity;
   private static Device previousEntity;
   private static Actor backgroundMenu;
   private static int hudX;
   private static int hudY;
   public static boolean isHudVisible;
   public static int hudAlpha;
   public static String messageText;
   public static boolean isNetworked;
   public static String titleText;
   public static int connectionState;
   public static int recordKey;
   public static Graphics screenGraphics = null;
   private static Graphics backBuffer = null;
   private static Graphics currentGraphics = null;
   static boolean isPaused;
   static int exitCode;
   private static long clockMillis;
   private static boolean needsBackground;
   /**
    * These are starting sizes in pixels; 640 by 360 is a 16:9 shape.
    */
   static int screenWidth = 640;
   static int screenHeight = 360;
   static Display display;
   private static boolean firstPaint;
   private static MIDlet midlet;
   /**
    * 66 ms per frame is roughly 15 frames per second (1000 / 66 ≈ 15.2).
    */
   private static int frameIntervalMs = 66;
   private long elapsedTime;
   private static int lastState = -1;
   private static Image blankImage = null;
   private static Graphics tempGraphics = null;
   private static boolean isEnabled = true;
   static int frameDelta;
   private static long lastUpdate;
   private static int fpsAccumulatorMs;
   private static int fpsFrameCount;
   static GameCanvas instance;
   private static byte keyDown[];
   private static byte keyPressedState[];
   private static int invalidValue = -9999;
   private static int shakeTimer;
   private static Hashtable keyMap2;
   private static Hashtable keyMapFallback;
   private static int fontSize = 25;
   private static int cacheSize2 = 256;
   private static Random random;
   static int gameFlag;
   static int intersectY;
   private static int rowOffsets[];
   private static int assetOffsets[];
   /**
    * These are blank finals, not compile-time constants, so each must be assigned exactly once in
    * the static block and other classes read the value at run time.
    */
   static final int angleSteps;
   static final int quarterAngle;
   static final int halfAngle;
   static final int threeQuarterAngle;
   static final int fullAngle;
   private static int targetFps;
   private static final int maxRecordSize;
   private static InputStream currentStream;
   private static boolean isDebug;
   private static String currentName;
   private static int currentVariant;
   private static int debugLevel;
   private static int[] debugLines;
   private static String requestedName;
   private static InputStream readStream;
   private static int resourceOffset;
   private static byte embeddedData[];
   private static int embeddedOffset;
   private static int readPosition;
   private static short headerShort;
   static int lastEvent;
   private static boolean eventPending = false;
   private static byte[][] noiseBuffer;
   private static long nextVibrateTime;
   private static int bytesRead = 0;
   private static RecordStore recordStore;
   private static int fillColor;
   private static int[] fillBuffer;
   private static boolean hasBackBuffer = true;
   /**
    * This is a compile-time constant, so its value is copied into every class that reads it;
    * changing it means recompiling those classes too.
    */
   static final boolean isDemo = true;
   private static boolean backBufferReady = false;
   static int activeFlags = 0;
   static int[][] animTable = null;
   static boolean isMapLoaded;
   static int mapWidth2;
   static int mapHeight2;
   private static Image backgroundImage2 = null;
   private static Graphics altScreen = null;
   static Image backgroundImage = null;
   static int backBufferFlag = 0;
   private static int backBufferCleared = 0;
   private static int cameraY;
   private static int cameraZoom;
   private static int cameraTarget;
   private static int cameraMode;
   private static int cameraLock;

   static {
      // angles are measured in 256 steps per full turn
      angleSteps = 256;
      // Multiplying before dividing keeps the integer results exact: 90*256/360 = 64, 180*256/360
      // = 128, 270*256/360 = 192 and 360*256/360 = 256. Dividing first would give 90/360 = 0.
      quarterAngle = 90 * angleSteps / 360;
      halfAngle = 180 * angleSteps / 360;
      threeQuarterAngle = 270 * angleSteps / 360;
      fullAngle = 360 * angleSteps / 360;
      targetFps = 804;
      maxRecordSize = 182;
      levelData = new int[]{0, 0, 1, 5, 3, 3, 0, 2, 1, 3};
      // This is 50 zero bytes: 32 on the first line and 18 on the second.
      levelParams = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // These 45 bytes read as nine rows of five: a leading value, then up to four entries, with
      // -1 padding each row to five, e.g. 59, 10, -1, -1, -1.
      actionTable2 = new byte[]{25, 0, 1, 2, -1, 25, 0, 1, 2, -1, 54, 3, 4, -1, -1, 59, 10, -1, -1, -1, 54, 5, 6, -1, -1, 54,
            5, 6, -1, -1, 70, 7, 8, -1, -1, 70, 7, 8, -1, -1, 54, 3, 4, -1, -1};
      lastLoadKey = -1;
      bannerIndexA = -1;
      bannerIndexB = -1;
      levelCoins = new int[75];
      bestScores = new int[]{233, 76, 63, 77, 80};
      fontHeights = new int[]{64, 65, 66, 67, 68, 69, 70, 71, 72};
      cursorTable = new int[]{112, 31, 84, 113, 62, 88};
      creditIds = new int[]{6, 7};
      flagTable = new int[]{49, 50, 51};
      altListTable = new int[]{36, 37};
      int[] pairIds = {6, 7};
      gaugeIds = new int[]{31, 102};
      gaugeStates = new int[]{325, 326, 327};
      gaugeOffsets = new int[14];
      angleTable = new int[20];
      menuState2 = 0;
      labels = null;
      alternateStrings = null;
      coins2 = 0;
      gems = 0;
      keys = 0;
      tokens = 0;
      dataOffset = 92;
      entityTable = null;
      bootValues = new int[3];
      coinsCollected = 1;
      difficulty = 0;
      isMusicOn = false;
      isSoundBankReady = new byte[54];
      elapsedMillis = 0;
      coins = 0;
      collectedCount = 0;
      hasCheckpoint = false;
      isCheated = false;
      mapLayers = null;
      layoutData = null;
      sprites = null;
      currentFont = null;
      activeSound = null;
      dialogState = null;
      activeMusic = null;
      backMenu = null;
      collisionRows = null;
      actionTable = null;
      paletteB = null;
      actorSprites = null;
      // -1 starts each slot index outside any valid array index.
      focusSlot = -1;
      hoveredSlot = -1;
      focusedSlot = -1;
      pressedSlot = -1;
      releasedSlot = -1;
      lastSlot = -1;
      isLoading = false;
      menuState3 = 0;
      canSelect = false;
      canBack = false;
      isPlayingOutro = false;
      isShowingHelp = false;
      // There is one priority per entry of soundNames, in the same order; both arrays hold 44
      // entries and must grow or shrink together. The music tracks (0 to 6 and 36 to 40) have
      // priority 1, and no other entry does.
      soundPriority = new int[]{1, 1, 1, 1, 1, 1, 1, 5, 2, 4, 4, 4, 3, 2, 2, 4, 2, 2, 4, 4, 5, 5, 3, 3, 5, 2, 2, 2, 4, 2, 3, 3,
            4, 3, 4, 3, 1, 1, 1, 1, 1, 2, 2, 5};
      // Each name is padded with trailing whitespace. The COIN and SWORD_HIT entries use tabs in
      // their padding, so their lengths differ from the rest.
      soundNames = new String[]{"SOUND_M_TITLE                             ", "SOUND_M_WIN                               ",
            "SOUND_M_LEVEL_NIGHT                       ", "SOUND_M_LEVEL_DAY                         ",
            "SOUND_M_LEVEL_SPEED                       ", "SOUND_M_RUN                               ",
            "SOUND_M_BOSS                              ", "SOUND_SFX_MENU_BROWSE                     ",
            "SOUND_SFX_MENU_CONFIRM                    ", "SOUND_SFX_MENU_BACK                       ",
            "SOUND_SFX_JUMP                            ", "SOUND_SFX_LAND                            ",
            "SOUND_SFX_HURT                            ", "SOUND_SFX_PUNCH_SMALL                     ",
            "SOUND_SFX_PUNCH_STUN                      ", "SOUND_SFX_PUNCH_MISS                      ",
            "SOUND_SFX_PUNCH_CLOSE_WINDOW              ", "SOUND_SFX_BEHIND_HIT                      ",
            "SOUND_SFX_PLATE_DOOR_OPEN                 ", "SOUND_SFX_CRUSH_GROUND                    ",
            "SOUND_SFX_FALL_IN_STRAW                   ", "SOUND_SFX_SLIDE_ROPE                      ",
            "SOUND_SFX_SNOWY_BARK                      ", "SOUND_SFX_SNOWY_HURT                      ",
            "SOUND_SFX_PUSH_BOX                        ", "SOUND_SFX_SINGLE_GUN_SHOT                 ",
            "SOUND_SFX_MULTIPLE_GUN_SHOTS              ", "SOUND_SFX_BARREL_HIT                      ",
            "SOUND_SFX_BREAK_POT                       ", "SOUND_SFX_CANNON_SHOT                     ",
            "SOUND_SFX_EXPLOSION                       ", "SOUND_SFX_SEAPLANE_HURT                   ",
            "SOUND_SFX_COIN                \t\t\t   ", "SOUND_SFX_MOTORCYCLE_CRASH                ",
            "SOUND_SFX_MOTORCYCLE_SPEEDUP              ", "SOUND_SFX_HEART                           ",
            "SOUND_M_INTRO_LEVEL_DAY                   ", "SOUND_M_INTRO_LEVEL_NIGHT                 ",
            "SOUND_M_INTRO_LEVEL_SPEED                 ", "SOUND_M_INTRO_RUN                         ",
            "SOUND_M_INTRO_BOSS                        ", "SOUND_SFX_SWORD_HIT \t\t\t\t\t   ",
            "SOUND_SFX_SWORD_STUN                      ", "SOUND_SFX_SLIDE_DOWN                      "};
      dirty = false;
      // As with the slots, -1 starts these outside any valid index.
      hudRow2 = -1;
      hudColumn = -1;
      lastKeyAction = -1;
      animFrames = new byte[9][44];
      hasPendingInput2 = false;
      toolIds = new int[]{277, 299, 300, 302, 305, 307, 310, 312, 314};
      bannerY = 0;
      bannerPhase = 80;
      bannerState = 40;
      menuPhase = 0;
      isBossActive = false;
      flagO = false;
      cutsceneStep = 0;
      fadeImage = null;
      fadeLevel2 = -1;
      fadeDirection = 0;
      levelNames = new String[15];
      dialogCharCounts = new int[15];
      dialogOffsets = new int[15];
      choiceCounts = new int[2];
      choiceSlots = new int[2];
      int[] toolSubset = {292, 295, 296};
      // There are fifteen entries, the same count as levelNames, dialogCharCounts and
      // dialogOffsets.
      scoreTable = new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
      // It starts as a non-null string.
      currentText = "";
      soundBuffer = null;
      pageIndex = 1;
      activePlayer = 0;
      achievementIds = new int[]{328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340};
      achievementIndex = 0;
      hasSaveSlot = true;
      fadeOut = true;
      eventTable = new int[20][9];
      activeSlot = -1;
      // cacheSize and gridHeight must be set before the four arrays below, since those arrays are
      // sized from them; if set later, every array would be built with length 0.
      cacheSize = 16;
      gridHeight = 32;
      cacheHead = 0;
      cacheKeys = new int[cacheSize];
      entityGrid = new Device[cacheSize][gridHeight];
      cacheEntityIds = new int[cacheSize][gridHeight];
      cacheCounts = new int[cacheSize];
      // This is one shared zero-length array.
      emptyShorts = new short[0];
      defaultShorts = new short[]{85};
      defaultByteRows = new byte[][]{{0, 20}};
      // Values must stay within byte range, -128 to 127; a larger literal such as 200 would need a
      // cast and would be stored as -56.
      extraData = new byte[][]{{8, 50}, {9, 15}, {11, 20}, {19, 20}, {56, 100}, {34, 10}, {40, 50}, {76, 80}, {77, 80},
            {78, 80}};
      // These three tables each have ten rows, the same count as levelData and extraData. Empty
      // rows are zero-length arrays, not null, so the length of any row can be read without a null
      // check.
      enemyTypeRows = new short[][]{{15, 22, 51, 93, 142, 38, 53, 54}, {15, 22, 38, 53, 54}, {15, 22, 38, 53, 54}, new short[0],
            new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]};
      bossTypeRows = new short[][]{new short[0], new short[0], new short[0], new short[0], {15, 54, 93}, new short[0],
            new short[0], new short[0], new short[0], new short[0]};
      itemTypeRows = new short[][]{new short[0], new short[0], new short[0], new short[0], new short[0], new short[0],
            {0, 8, 41, 74, 75, 89, 90}, {0, 2, 8, 25, 26, 27, 28, 35, 36, 37, 38, 39, 40, 41, 66, 73}, new short[0],
            new short[0]};
      screenY = -1;
      fadeLevel = -1;
      elapsedTicks = 0;
      lastLevel = -1;
      // timerCount is taken from the array length (13 names here), so adding or removing a name
      // updates the count without a separate edit.
      timerCount = (timerNames = new char[][]{"total".toCharArray(), "updt".toCharArray(), "pnt".toCharArray(),
            "prept".toCharArray(), "aiUpd".toCharArray(), "HeroUpd".toCharArray(), "HeroPnt".toCharArray(),
            "aerPnt".toCharArray(), "lockUpd".toCharArray(), "tilePnt".toCharArray(), "preUpd".toCharArray(),
            "tmp".toCharArray(), "tmp2".toCharArray()}).length;
      char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
      isSplashShown = false;
      currentEntity = null;
      previousEntity = null;
      hudX = 0;
      hudY = 0;
      isHudVisible = false;
      hudAlpha = 0;
      messageText = null;
      isNetworked = false;
      titleText = null;
      connectionState = 0;
      recordKey = -86065491;
   }

   /**
    * dirty2 is raised on every call, even when the axis is unchanged.
    */
   public static void setCursorAxis(int axis) {
      cursorAxis = axis;
      dirty2 = true;
   }
}
