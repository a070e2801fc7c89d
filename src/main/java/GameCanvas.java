import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field except frameStartMillis is static, so all instances share a single game state.
 */
public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
   private static int pendingStage;
   public static boolean stageChangePending;
   private static boolean stageEntryPending;
   private static int frameCount;
   private static int keyLeft;
   private static int leftHint = -1;
   private static int rightHint = -1;
   private static boolean hintVisible = false;
   private static boolean stepDone = false;
   /**
    * Each of these lists ends with 0, and inner zeros split it into runs.
    */
   private static int[] bootLoadSteps = new int[]{30, 1, 31, 32, 0};
   private static int[] splashLoadSteps = new int[]{35, 38, 37, 33, 36, 52, 40, 7, 41, 0, 39, 141, 34, 0};
   private static int[] levelLoadSteps = new int[]{55, 52, 49, 50, 0, 2, 46, 42, 0, 45, 57, 6, 53, 140, 0, 51, 47, 48, 0};
   /**
    * From 49 on, this matches the tail of levelLoadSteps, except that 57 is left out of the run
    * starting with 45.
    */
   private static int[] nextLevelLoadSteps = new int[]{20, 22, 24, 21, 58, 56, 57, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 51, 47, 48, 0};
   private static int[] menuLoadSteps = new int[]{20, 58, 91, 23, 22, 21};
   private static String[] levelPackNames = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
   static final int[] levelKinds;
   private static byte[] levelLayerPalettes;
   private static byte[] levelLayerSprites;
   private static int[] loadSteps;
   private static int aimY;
   private static int textScrollX;
   private static boolean loadPending;
   private static boolean loadStepsDone;
   private static int busyTicks;
   private static int requestCount;
   private static int resetCounter;
   private static boolean busy;
   private static int lastLoadKey;
   static int bannerIndexA;
   static int bannerIndexB;
   /**
    * Per cell: bit 0 marks a pending load and bit 1 a pending unload. Higher bits carry load
    * options, and bit 5 lets cached frames count as present in cellMask.
    */
   private static byte[] cellFlags;
   /**
    * Palette mask (bit per palette 0..15) that goes with the pending request in cellFlags.
    */
   private static short[] cellPaletteMasks;
   private static int[] mainMenuIds;
   private static int[] levelMenuIds;
   private static int[] pauseMenuIds;
   private static int[] yesNoMenuIds;
   private static int[] difficultyMenuIds;
   private static int[] onOffMenuIds;
   private static int[] settingsMenuIds;
   private static int[] soundMenuIds;
   public static int selectedIndex;
   public static int menuScroll;
   private static int menuItemCount;
   private static int menuVisibleRows;
   private static int editedOption;
   public static boolean popupOpen;
   private static int bossMaxHp;
   public static int gameMode;
   private static boolean isReady;
   public static String[] labels;
   private static String[] levelTexts;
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
   public static int elapsedMillis;
   public static int coins;
   public static int collectedCount;
   public static boolean hasCheckpoint;
   static short[][][] pageRows;
   /**
    * layoutData holds each page's rows as parsed, and pageRows holds a working copy that
    * copyPage rebuilds from it. After reset, both have 40 page slots.
    */
   private static short[][][] layoutData;
   static Sprite[] sprites;
   private static Sprite heroSprite;
   private static Sprite companionSprite;
   private static Actor cursorActor;
   private static short[][] menuElements;
   static int[][] menuHitRects;
   private static short[][] menuRowTemplates;
   private static Actor[] actorSprites;
   private static int phase;
   private static int menuTimer;
   private static int confirmedItem;
   private static int menuPage;
   private static int menuHeaderRow;
   private static int templatePage;
   private static int templateFirstRow;
   private static int templateRowCount;
   private static boolean pairedMode;
   private static int menuState3;
   private static boolean canSelect;
   private static boolean canBack;
   private static boolean menuChoicePending;
   private static boolean menuClosing;
   private static int soundPriority[];
   private static String[] soundNames;
   private static boolean soundPromptAccepted;
   private static int pausedMusic;
   private static int musicTrack;
   private static int scriptMusic;
   private static byte[] soundUnloaded;
   private static byte[][] levelSounds;
   private static int[] keptSoundIds = new int[]{0, 1, 9, 7, 8};
   public static boolean hasFocus = false;
   public static int pendingCommand = -1;
   private static int[] keyMap = new int[]{0, 0, 4, 14, 12, 12, 0, 6, 0};
   private static int[] cheatCode = new int[]{7, 8, 9, 7, 8, 9, 12, 10};
   private static int[] debugCode = new int[]{16};
   private static int debugCodeIndex;
   private static int cheatCodeIndex;
   public static boolean musicEnabled;
   public static boolean soundEnabled;
   private static int levelTipIds[];
   private static int bannerY;
   private static int bannerPhase;
   private static int bannerState;
   private static int[] loadBarBounds = new int[4];
   private static int menuPhase;
   public static boolean isBossActive;
   private static Image fadeImage;
   private static int fadeDirection;
   private static String[] dialogLines;
   private static int[] dialogPortraits;
   private static int[] dialogLayouts;
   private static int currentLine;
   private static int dialogIndex;
   private static final int[] scoreTable;
   public static String currentText;
   private static short[] currentTextLayout;
   private static int pageIndex;
   private static int textPageCount;
   private static int helpPageIndex;
   private static int[] helpPageIds;
   private static int soundMenuTarget;
   public static int mapWidth;
   public static int mapHeight;
   public static int viewWidth;
   public static int hudRow;
   public static int buttonY;
   public static int backLayerWidth;
   public static int backLayerHeight;
   private static int mapCols;
   private static int mapRows;
   private static byte[] mapCells;
   private static byte[][][] scriptActions;
   private static short[] scriptIds;
   public static short[] scriptTicks;
   private static int[][] actionOffsets;
   private static boolean scriptsReady;
   public static boolean skippingScript;
   private static int queuedScript;
   public static int activeScript;
   public static boolean scriptsPending;
   public static int menuState;
   static boolean scriptSkippable;
   private static boolean fadeOut;
   private static int[][] eventTable;
   private static int activeSlot;
   private static int cacheSize;
   private static int cacheRowLength;
   private static int cacheHead;
   private static int[] cacheKeys;
   public static Device[][] cacheEntities;
   private static int[][] cacheEntityIds;
   private static int[] cacheCounts;
   private static short[] emptyShorts;
   private static short defaultShorts[];
   private static byte defaultByteRows[][];
   private static byte[][] extraData;
   private static short[][] enemyTypeRows;
   private static short[][] bossTypeRows;
   private static short[][] itemTypeRows;
   private static int languageIndex;
   private static boolean isDropping;
   private static Image[] images;
   public static Sprite[] cellSprites;
   private static String bannerText;
   private static int bannerTimer;
   private static int bannerIndex;
   private static short[] bannerLayout;
   private static boolean needsRedraw;
   private static boolean hasWinScreen;
   private static boolean backPending;
   private static boolean showFps;
   private static int fpsFrames;
   private static int measuredFps;
   private static long fpsSecondStart;
   public static int levelIndex;
   private static HudPanel hud;
   public static int screenY;
   /**
    * Fade progress, kept in 0..300 and stepped by frameDelta each update.
    */
   public static int fadeLevel;
   public static int elapsedTicks;
   private static int lastLevel;
   private static char[][] timerNames;
   private static int timerCount;
   public static boolean isSplashShown;
   public static Device hudEntity;
   private static Device pendingTriggerEntity;
   private static Actor backgroundMenu;
   private static int hudX;
   private static int hudY;
   public static boolean isHudVisible;
   public static int hudAlpha;
   public static String messageText;
   public static boolean panelRequested;
   public static String titleText;
   public static int noticeTimer;
   public static int noticeX;
   public static Graphics screenGraphics = null;
   private static Graphics backBuffer = null;
   private static Graphics currentGraphics = null;
   static boolean isPaused;
   static int exitCode;
   private static long clockMillis;
   /**
    * These are starting sizes in pixels; 640 by 360 is a 16:9 shape.
    */
   static int screenWidth = Layout.SCREEN_WIDTH;
   static int screenHeight = Layout.SCREEN_HEIGHT;
   static Display display;
   private static boolean firstPaint;
   private static MIDlet midlet;
   /**
    * 66 ms per frame is roughly 15 frames per second (1000 / 66 ≈ 15.2).
    */
   private static int frameIntervalMs = 66;
   private long frameStartMillis;
   private static int sleepOverride = -1;
   static int frameDelta;
   private static long lastUpdate;
   private static int fpsAccumulatorMs;
   private static int fpsFrameCount;
   static GameCanvas instance;
   private static byte keyDown[];
   private static byte keyPressedState[];
   private static int inputLockTimer;
   private static Hashtable keyActionMap;
   private static Hashtable keyMapFallback;
   private static int keySlotCount = 25;
   private static Random random;
   static int intersectX;
   static int intersectY;
   private static int squareRootTable[];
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
   private static boolean supportsMark;
   private static String currentName;
   private static int currentPart;
   private static int firstPartSize;
   private static int[] recordOffsets;
   private static String requestedName;
   private static InputStream readStream;
   private static int resourceSource;
   private static byte embeddedData[];
   private static int embeddedOffset;
   private static int readPosition;
   static int recordHeader;
   private static boolean eventPending = false;
   private static byte[][] stringTable;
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
   static int effectFlags = 0;
   static int[][] effectParams = null;
   static boolean effectHasAlpha;
   static int effectWidth;
   static int effectHeight;
   private static Graphics altScreen = null;
   static Image backgroundImage = null;
   static int backBufferFlag = 0;
   private static int backBufferCleared = 0;
   private static int cameraY;
   private static int cameraZoom;
   private static int backBufferWidth;
   private static int backBufferHeight;
   private static int effectTicks;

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
      levelKinds = new int[]{0, 0, 1, 5, 3, 3, 0, 2, 1, 3};
      // This is 50 zero bytes: 32 on the first line and 18 on the second.
      levelLayerPalettes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // These 45 bytes read as nine rows of five: a leading value, then up to four entries, with
      // -1 padding each row to five, e.g. 59, 10, -1, -1, -1.
      levelLayerSprites = new byte[]{25, 0, 1, 2, -1, 25, 0, 1, 2, -1, 54, 3, 4, -1, -1, 59, 10, -1, -1, -1, 54, 5, 6, -1, -1, 54,
            5, 6, -1, -1, 70, 7, 8, -1, -1, 70, 7, 8, -1, -1, 54, 3, 4, -1, -1};
      lastLoadKey = -1;
      bannerIndexA = -1;
      bannerIndexB = -1;
      neededSprites = new int[75];
      mainMenuIds = new int[]{233, 76, 63, 77, 80};
      levelMenuIds = new int[]{64, 65, 66, 67, 68, 69, 70, 71, 72};
      pauseMenuIds = new int[]{112, 31, 84, 113, 62, 88};
      yesNoMenuIds = new int[]{6, 7};
      difficultyMenuIds = new int[]{49, 50, 51};
      onOffMenuIds = new int[]{36, 37};
      int[] pairIds = {6, 7};
      settingsMenuIds = new int[]{31, 102};
      soundMenuIds = new int[]{325, 326, 327};
      menuSelections = new int[14];
      menuItemIds = new int[20];
      labels = null;
      levelTexts = null;
      gems = 0;
      keys = 0;
      tokens = 0;
      dataOffset = 92;
      entityTable = null;
      bootValues = new int[3];
      coinsCollected = 1;
      difficulty = 0;
      hasProgress = false;
      scoreData = new byte[54];
      elapsedMillis = 0;
      coins = 0;
      collectedCount = 0;
      hasCheckpoint = false;
      hasSaveGame = false;
      pageRows = null;
      layoutData = null;
      sprites = null;
      heroSprite = null;
      companionSprite = null;
      heroActor = null;
      cursorActor = null;
      companionActor = null;
      menuElements = null;
      menuHitRects = null;
      menuRowTemplates = null;
      actorSprites = null;
      // -1 starts each slot index outside any valid array index.
      confirmedItem = -1;
      menuPage = -1;
      menuHeaderRow = -1;
      templatePage = -1;
      templateFirstRow = -1;
      templateRowCount = -1;
      pairedMode = false;
      menuState3 = 0;
      canSelect = false;
      canBack = false;
      menuChoicePending = false;
      menuClosing = false;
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
      resumeMusic = false;
      // As with the slots, -1 starts these outside any valid index.
      pausedMusic = -1;
      musicTrack = -1;
      scriptMusic = -1;
      levelSounds = new byte[9][44];
      levelTipIds = new int[]{277, 299, 300, 302, 305, 307, 310, 312, 314};
      bannerY = 0;
      bannerPhase = 80;
      bannerState = 40;
      menuPhase = 0;
      isBossActive = false;
      gameMode = 0;
      fadeImage = null;
      fadeDirection = 0;
      dialogLines = new String[15];
      dialogPortraits = new int[15];
      dialogLayouts = new int[15];
      dialogFirstLine = new int[2];
      dialogReveal = new int[2];
      int[] toolSubset = {292, 295, 296};
      // There are fifteen entries, the same count as dialogLines, dialogPortraits and
      // dialogLayouts.
      scoreTable = new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
      // It starts as a non-null string.
      currentText = "";
      currentTextLayout = null;
      pageIndex = 1;
      textPageCount = 0;
      helpPageIds = new int[]{328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340};
      soundMenuTarget = 0;
      scriptSkippable = true;
      fadeOut = true;
      eventTable = new int[20][9];
      activeSlot = -1;
      // cacheSize and cacheRowLength must be set before the four arrays below, since those arrays are
      // sized from them; if set later, every array would be built with length 0.
      cacheSize = 16;
      cacheRowLength = 32;
      cacheHead = 0;
      cacheKeys = new int[cacheSize];
      cacheEntities = new Device[cacheSize][cacheRowLength];
      cacheEntityIds = new int[cacheSize][cacheRowLength];
      cacheCounts = new int[cacheSize];
      // This is one shared zero-length array.
      emptyShorts = new short[0];
      defaultShorts = new short[]{85};
      defaultByteRows = new byte[][]{{0, 20}};
      // Values must stay within byte range, -128 to 127; a larger literal such as 200 would need a
      // cast and would be stored as -56.
      extraData = new byte[][]{{8, 50}, {9, 15}, {11, 20}, {19, 20}, {56, 100}, {34, 10}, {40, 50}, {76, 80}, {77, 80},
            {78, 80}};
      // These three tables each have ten rows, the same count as levelKinds and extraData. Empty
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
      hudEntity = null;
      pendingTriggerEntity = null;
      hudX = 0;
      hudY = 0;
      isHudVisible = false;
      hudAlpha = 0;
      messageText = null;
      panelRequested = false;
      titleText = null;
      noticeTimer = 0;
      noticeX = -86065491;
   }

   /**
    * stageChangePending is raised on every call, even when the stage is unchanged.
    */
   public static void requestStage(int nextStage) {
      pendingStage = nextStage;
      stageChangePending = true;
   }

/**
 * Screen state lives in static fields; handleMessage routes every message to the current stage.
 */
    public static int previousStage;
    public static int stage;
    private static int markedFrame;
    private static int stageTime;
    private static int nextState;
    private static int scrollX;
    private static int loadStepCount;
    private static boolean loadByTime;
    private static int loadDuration;
    private static int progressWidth;
    private static boolean loadSmooth;
    private static int tipTextY;
    private static int[] menuSelections;
    /**
     * Bit 31 disables an entry (skipped and drawn in style 4), bit 30 adds an icon, bit 29 selects
     * style 5, and the low 28 bits are the label index, taken modulo 1024.
     */
    public static int[] menuItemIds;
    private static int transitionMode;
    private static boolean menuRefresh;
    private static int lastPopupId;
    public static int popupResult;
    private static byte[] levelScratch;
    public static boolean resumeFromSave;
    public static boolean hasSaveGame;
    private static Sprite titleSprite;
    private static Actor heroActor;
    private static Actor companionActor;
    private static int titleAnimFlags;
    private static boolean resourcesReady;
    private static boolean musicStarted;
    private static boolean splashDone;
    private static boolean resumeMusic;
    private static int trackLoopCount;
    private static int titlePhase;
    public static boolean newGame;
    private static boolean titleMusicStarted;
    private static int returnState;
    private static int dialogPause;
    private static int[] dialogFirstLine;
    private static int[] dialogReveal;
    private static int dialogCount;
    public static int pendingLevel;
    private static int splashStep;
    private static boolean suspended;
    private static String tipText;
    private static int menuStyle;
    private static int stepTimer;
    private static short[] tipLayout;
    private static boolean forceRedraw;
    private static int startLevelOverride;
    static int quitRequest;
    static int pauseTicks;
    static int pauseAnim;

    /**
     * Dispatches one message to the handler of the current stage. Across the cases, message 0
     * prepares a stage, 1 advances it by one tick and 2 paints it. Message 3 releases what the
     * stage holds, and 4 and 5 clear and set the suspended flag. An exception from a handler is
     * printed by the outer catch and the rest of that message is dropped, so the loop keeps
     * running.
     */
    private void handleMessage(int messageID)
    {
        try
        {
            switch(stage)
            {
            case 1:
                if(messageID == 0)
                {
                    images = new Image[2];
                    cellSprites = new Sprite[87];
                    cellFlags = new byte[87];
                    cellPaletteMasks = new short[87];
                    soundRequests = new byte[45];
                    resourcesReady = false;
                    splashDone = false;
                    suspended = false;
                    musicEnabled = false;
                    splashStep = 0;
                    openPack("/3");
                    // Sprites 75 and 81 serve the splash screens and are released when stage 2
                    // exits.
                    cellSprites[75] = loadSprite(0, 75, 1, true, true);
                    cellSprites[81] = loadSprite(1, 1, true, true);
                    initSplash();
                }
                if(messageID == 1)
                {
                    // The first load uses bootLoadSteps and continues to stage 2 afterwards.
                    loadSteps = bootLoadSteps;
                    requestStage(4);
                    nextState = 2;
                }
                if(messageID == 2)
                {
                    // setColor uses only the low 24 bits, so this fills black.
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
                    cellSprites[75].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                }
                if(messageID == 4)
                {
                    suspended = false;
                }
                if(messageID == 5)
                {
                    suspended = true;
                }
                break;

            case 2:
                if(messageID == 0)
                {
                    needsRedraw = true;
                }
                // The splash is left only after stageTime passes 12000. At exactly 12000 the
                // paint draws just the black fill.
                if(messageID == 1 && stageTime > 12000)
                {
                    loadSteps = splashLoadSteps;
                    requestStage(4);
                }
                if(messageID == 2)
                {
                    screenGraphics.setColor(-16777216);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    String text = labels[323];
                    short[] textLayout = cellSprites[76].wrapText(text, 267, false);
                    // Three splash screens by stageTime: sprite 75 below 4000, sprite 81 scaled
                    // to the full screen below 8000, label 323 below 12000.
                    if(stageTime < 4000)
                    {
                        cellSprites[75].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                    }
                    else if(stageTime < 8000)
                    {
                        cellSprites[81].drawFrameScaled(screenGraphics, 0, Layout.SCREEN_WIDTH >> 1, Layout.SCREEN_HEIGHT >> 1, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT, 3);
                    }
                    else if(stageTime < 12000)
                    {
                        cellSprites[76].drawWrapped(screenGraphics, text, textLayout, screenWidth >> 1, screenHeight >> 1, 0, 6, 3, -1);
                    }
                    needsRedraw = false;
                }
                if(messageID == 3)
                {
                    cellSprites[75] = null;
                    cellSprites[81] = null;
                }
                break;

            case 3:
                handleState3(messageID);
                break;

            case 4:
                if(messageID == 0)
                {
                    progressWidth = 0;
                    setHints(-1, -1, false);
                    loadStepsDone = false;
                    loadPending = true;
                    aimY = 0;
                    loadStepCount = loadSteps.length;
                    loadByTime = false;
                    progressWidth = 0;
                    loadSmooth = false;
                    sleepOverride = 1;
                    stopMusic();
                    musicTrack = -1;
                    titleMusicStarted = false;
                    bannerState = 75;
                    bannerY = -37;
                    bannerPhase = 90;
                    if(loadSteps == levelLoadSteps || loadSteps == nextLevelLoadSteps)
                    {
                        sprites[2].getFrameRect(loadBarBounds, 3, 0, 0, 0, 0);
                        int textId = levelTipIds[levelIndex];
                        String text = labels[textId % 1024];
                        tipText = text;
                        // The MIDlet-Version property is substituted into the tip text through
                        // formatText.
                        String version = midlet.getAppProperty("MIDlet-Version");
                        tipText = formatMessage(text, new String[]{version});
                        cellSprites[76].setPalette(0);
                        tipLayout = cellSprites[76].wrapText(tipText, screenWidth - 150, false);
                        tipTextY = 75;
                        if(gameMode == 1)
                        {
                            // Set before writing, so byte 14 is always 1 when this branch saves.
                            hasSaveGame = true;
                            byte[] record;
                            // A record counts as valid only when it is at least 15 bytes long and
                            // byte 0 is 1. Otherwise a default is written and read back before the
                            // fields are patched.
                            if((record = readRecord("TT_COMMON")) == null || record.length < 15 || record[0] != 1)
                            {
                                resetSaves();
                                record = readRecord("TT_COMMON");
                            }
                            // Bytes written here: 6 current level, 7 unlocked level (0 without
                            // saved progress), 10 coins, 11 saved-progress flag, 13 difficulty, 14
                            // save-game flag. Levels above 8 are stored as 8.
                            record[6] = (byte) levelIndex;
                            if(record[6] > 8)
                                record[6] = 8;
                            if(!hasProgress)
                                record[7] = 0;
                            else
                                record[7] = (byte) bootValues[0];
                            if(record[7] > 8)
                                record[7] = 8;
                            record[13] = (byte) difficulty;
                            record[10] = (byte) coinsCollected;
                            record[11] = hasProgress ? (byte)1 : (byte)0;
                            record[14] = hasSaveGame ? (byte)1 : (byte)0;
                            saveRecord("TT_COMMON", record);
                        }
                    }
                }
                if(messageID == 3)
                {
                    sleepOverride = -1;
                    loadSteps = null;
                }
                if(messageID == 1)
                {
                    if(!loadStepsDone)
                        loadNextStep();
                    // Non-game loads check completion here every tick; game loads only do so from
                    // the paint path.
                    if(loadSteps != levelLoadSteps && loadSteps != nextLevelLoadSteps)
                        isLoadComplete();
                    // For game loads the tip scrolls up one pixel per tick. Once it is above
                    // -(length + 50), below -150 for a 100-character tip, it restarts at 187.
                    if((loadSteps == levelLoadSteps || loadSteps == nextLevelLoadSteps) && --tipTextY < -tipText.length() - 50)
                        tipTextY = 187;
                }
                // The first load, entered from stage 1 with bootLoadSteps, paints nothing here, so
                // the stage 1 splash image stays on screen.
                if(messageID == 2 && bootLoadSteps != loadSteps)
                {
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    // progressWidth grows in the paint message, not the update, so the bar speed
                    // follows the paint rate. By time, each paint adds BAR_STEP / loadDuration +
                    // 1. Smooth mode closes the remaining gap divided by the steps left plus one.
                    // Otherwise each paint adds a fixed share of BAR_WIDTH, less BAR_STEP except
                    // for menuLoadSteps. loadStepCount is loadSteps.length, so an empty list makes
                    // the division throw and the outer catch ends this paint.
                    if(loadByTime && loadDuration > 0)
                        progressWidth += Input.BAR_STEP / loadDuration + 1;
                    else
                    if(loadSmooth)
                        progressWidth += (Input.BAR_WIDTH - progressWidth) / (loadStepCount - aimY + 1);
                    else
                        progressWidth += (Input.BAR_WIDTH - (loadSteps == menuLoadSteps ? 0 : Input.BAR_STEP)) / loadStepCount;
                    if(progressWidth > Input.BAR_WIDTH)
                        progressWidth = Input.BAR_WIDTH;
                    if(loadSteps == levelLoadSteps || loadSteps == nextLevelLoadSteps)
                    {
                        drawPage(10);
                        // The tip scrolls inside a 187-pixel band only when it has 137 characters
                        // or more. Shorter tips are drawn once, centred at TEXT_Y.
                        if(tipText.length() + 50 >= 187)
                        {
                            setClip(screenGraphics, 0, 20, screenWidth, 187);
                            cellSprites[76].drawWrapped(screenGraphics, tipText, tipLayout, screenWidth >> 1, tipTextY, 0, 999, 17, -1);
                        }
                        else
                        {
                            cellSprites[76].drawWrapped(screenGraphics, tipText, tipLayout, screenWidth >> 1, Layout.TEXT_Y, 0, 999, 3, -1);
                        }
                        setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                        // Banner sequence, 15 per paint while bannerState is not 150. bannerY
                        // drops to 285, then bannerPhase climbs from 90 to 180 (6 paints). bannerY
                        // then rises to 75 and bannerPhase climbs to 240 (4 paints). Finally
                        // bannerY drops until it passes SCREEN_WIDTH + 50. The assignments inside
                        // the tests run only when the tests before them pass, so reordering them
                        // changes the motion.
                        if(bannerState != 150 && bannerY < 285 && bannerPhase == 90 && (bannerY += 15) > 285)
                            bannerY = 285;
                        if(bannerState != 150 && bannerY > 285 && bannerPhase == 90)
                            bannerY = 285;
                        if(bannerState != 150 && bannerY == 285 && bannerPhase < 180)
                            bannerPhase += 15;
                        if(bannerState != 150 && bannerY > 75 && bannerPhase == 180 && (bannerY -= 15) < 75)
                            bannerY = 75;
                        if(bannerState != 150 && bannerY == 75 && bannerPhase < 240 && bannerPhase >= 180 && (bannerPhase += 15) > 240)
                            bannerPhase = 240;
                        if(bannerState != 150 && bannerPhase == 240)
                            bannerY += 15;
                        // Ending the sequence sets bannerState to 150, which disables every step
                        // above. The phase then counts from 0 toward BANNER_LIMIT - 30. The title
                        // stage reuses bannerState as a circle radius.
                        if(bannerState != 150 && bannerY > Layout.SCREEN_WIDTH + 50)
                        {
                            bannerY = Layout.CENTER_X;
                            bannerPhase = 0;
                            bannerState = 150;
                        }
                        if(bannerState == 150 && bannerPhase < Layout.BANNER_LIMIT - 30)
                            bannerPhase += 15;
                        if(!isLoadComplete())
                        {
                            // W / 2 >> 4 parses as (W / 2) >> 4. With a width of 640 that is 320
                            // >> 4 = 20, so the bar spans 620, and step 5 of 10 gives 310.
                            // Multiplying before dividing keeps the fraction.
                            int barWidth = (Layout.SCREEN_WIDTH - (Layout.SCREEN_WIDTH / 2 >> 4)) * aimY / loadStepCount;
                            saveClip();
                            // Clipping to barWidth shows only the loaded part of frame 3;
                            // loadBarBounds was filled in message 0. saveClip and restoreClip must stay
                            // paired so the label below is not clipped.
                            setClip(screenGraphics, loadBarBounds[0], loadBarBounds[1], barWidth, loadBarBounds[3]);
                            sprites[2].drawFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
                            restoreClip();
                            cellSprites[77].drawString(screenGraphics, labels[38], screenWidth >> 1, 315, 3);
                            // Clears bit 1 only when it is the only bit set.
                            if(cursorActor.flags == 1)
                                cursorActor.flags &= ~1;
                            cursorActor.setAnimation(2, 1);
                            // The runner sits at the current end of the bar, so it moves along
                            // with the progress.
                            cursorActor.setPosition(barWidth, 315);
                            cursorActor.update(frameDelta);
                            cursorActor.draw();
                        }
                        else
                        if(frameCount % 20 < 10)
                            cellSprites[77].drawString(screenGraphics, labels[223], screenWidth >> 1, 315, 3);
                    }
                    if(loadSteps != levelLoadSteps && loadSteps != nextLevelLoadSteps)
                    {
                        cellSprites[77].drawString(screenGraphics, new StringBuffer().append(labels[38]).append("...").toString(), screenWidth >> 1, Layout.BAR_Y - 10, 3);
                        screenGraphics.setColor(9437184);
                        fillRect(screenGraphics, Input.BAR_X + 1, Layout.BAR_Y + 1, progressWidth - 2, 12);
                    }
                }
                break;

            case 5:
                if(messageID == 3)
                {
                    // cursorActor is kept because the loading and menu stages keep using it.
                    titleSprite = null;
                    heroActor = null;
                    companionActor = null;
                }
                if(messageID == 0)
                {
                    setHints(-1, -1, false);
                    menuStyle = 1;
                    stepTimer = 0;
                    playMusic(0, false);
                    // The hero (0x02) and the runner (0x10) set off on their walks as the title opens.
                    titleAnimFlags = 0x12;
                    titlePhase = 3;
                    prepareTitleImage();
                    heroActor.setAnimation(15, -1);
                    cursorActor.setAnimation(2, -1);
                    companionActor.setAnimation(0, -1);
                }
                if(messageID == 1)
                {
                    if((titleAnimFlags & 2) != 0)
                    {
                        heroActor.x += 15;
                        companionActor.x = heroActor.x + 10;
                        if(heroActor.x > Layout.SCREEN_WIDTH - 75)
                        {
                            // Each hero step swaps one bit for the next: walk right (0x02), play
                            // animation 0 once (0x08), then walk back left (0x04). The walk back
                            // ends at x below -30, where the title image is rebuilt and
                            // markedFrame restarts.
                            titleAnimFlags = (titleAnimFlags &= ~2) | 8;
                            heroActor.setAnimation(0, 1);
                            stepTimer = 0;
                        }
                    } else
                    if((titleAnimFlags & 8) != 0)
                    {
                        companionActor.x = heroActor.x;
                        if(heroActor.isAnimationDone())
                        {
                            titleAnimFlags = (titleAnimFlags &= ~8) | 4;
                            heroActor.flags |= 1;
                            heroActor.setAnimation(15, -1);
                            stepTimer = 0;
                        }
                    } else
                    if((titleAnimFlags & 4) != 0)
                    {
                        heroActor.x -= 15;
                        companionActor.x = heroActor.x - 10;
                        if(heroActor.x < -30)
                        {
                            titlePhase = 3;
                            prepareTitleImage();
                            markedFrame = frameCount;
                            titleAnimFlags &= ~4;
                            stepTimer = 0;
                        }
                    }
                    // The runner has its own chain: walk right (0x10), animation 12 once with
                    // sound 22 (0x40), walk back left (0x20).
                    if((titleAnimFlags & 0x10) != 0)
                    {
                        cursorActor.x += 15;
                        if(cursorActor.x > Layout.SCREEN_WIDTH - 75)
                        {
                            titleAnimFlags = (titleAnimFlags &= ~0x10) | 0x40;
                            cursorActor.setAnimation(12, 1);
                            stepTimer = 0;
                            playSound(22);
                        }
                    } else
                    if((titleAnimFlags & 0x40) != 0)
                    {
                        if(cursorActor.isAnimationDone())
                        {
                            titleAnimFlags = (titleAnimFlags &= ~0x40) | 0x20;
                            cursorActor.flags |= 1;
                            cursorActor.setAnimation(2, -1);
                            stepTimer = 0;
                        }
                    } else
                    if((titleAnimFlags & 0x20) != 0)
                    {
                        cursorActor.x -= 15;
                        if(cursorActor.x < -30)
                        {
                            titleAnimFlags &= ~0x20;
                            stepTimer = 0;
                        }
                    }
                    // With no animation bits left, 0x380 is seeded. The checks below clear these
                    // bits once frameCount passes 4 or 10, and then 0x400 is seeded. 0x400 clears
                    // once more than 4 frames have passed since markedFrame, and sets 0x800.
                    // Seeding and clearing run in the same tick, so bits whose frame limit has
                    // already passed are set and cleared at once.
                    if((titleAnimFlags & 0x7e) == 0 && (titleAnimFlags & 0x380) == 0 && (titleAnimFlags & 0x400) == 0)
                        titleAnimFlags |= 0x380;
                    if((titleAnimFlags & 0x80) != 0 && frameCount > 4)
                    {
                        titleAnimFlags &= ~0x80;
                        stepTimer = 0;
                    }
                    if((titleAnimFlags & 0x100) != 0 && frameCount > 10)
                    {
                        titleAnimFlags &= ~0x100;
                        stepTimer = 0;
                    }
                    if((titleAnimFlags & 0x200) != 0 && frameCount > 10)
                    {
                        titleAnimFlags &= ~0x200;
                        stepTimer = 0;
                    }
                    if((titleAnimFlags & 0x7e) == 0 && (titleAnimFlags & 0x380) == 0 && (titleAnimFlags & 0x400) == 0)
                        titleAnimFlags |= 0x400;
                    if((titleAnimFlags & 0x400) != 0 && frameCount - markedFrame > 4)
                    {
                        titleAnimFlags &= ~0x400;
                        stepTimer = 0;
                        titleAnimFlags |= 0x800;
                    }
                    // While any walk or one-shot bit (0x02 to 0x40) is set, only the actors are
                    // updated. The break skips key handling, so the title cannot be left
                    // mid-animation.
                    if((titleAnimFlags & 0x7e) != 0)
                    {
                        heroActor.update(frameDelta);
                        cursorActor.update(frameDelta);
                        companionActor.update(frameDelta);
                        break;
                    }
                    int key;
                    // Keys 5 and 11 leave only once phase 3 shows the title.
                    if(titlePhase == 3 && ((key = findReleasedKey()) == 5 || key == 11))
                    {
                        playSound(8);
                        requestStage(6);
                    }
                    needsRedraw = true;
                }
                if(messageID == 2)
                {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    if(titlePhase == 1)
                    {
                        drawPage(0);
                        // Phase 1 slides a circle from x = -22 by three pixels per frame. With a
                        // width of 640 it reaches the centre at 114 frames (-22 + 342 = 320), and
                        // phase 2 starts.
                        if(-22 + (frameCount - markedFrame) * 3 < screenWidth >> 1)
                        {
                            fillOutsideCircle(-22 + (frameCount - markedFrame) * 3, 180, bannerState, -16777216);
                        } else
                        {
                            markedFrame = frameCount;
                            titlePhase = 2;
                        }
                    }
                    if(titlePhase == 2)
                    {
                        drawPage(0);
                        // Phase 2 grows the radius by bannerState / 2 per frame. With bannerState
                        // 150 the test holds up to 2 frames (150 * 2 / 2 = 150). At 3 frames (225)
                        // the title image is prepared and phase 3 begins, so this paint message
                        // also advances titlePhase.
                        if(bannerState * (frameCount - markedFrame) / 2 <= 150)
                        {
                            fillOutsideCircle(screenWidth >> 1, 180, bannerState + bannerState * (frameCount - markedFrame) / 2, -16777216);
                        } else
                        {
                            prepareTitleImage();
                            titlePhase = 3;
                        }
                    }
                    if(titlePhase == 3)
                    {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        // measureText stores the width in the static Sprite.textWidth, which the
                        // scroll limits and positions below read, so it must run first.
                        cellSprites[77].measureText(labels[223], null);
                        // The prompt moves 2 pixels per paint. Three copies spaced textWidth + 225
                        // apart, wrapping at ±(textWidth + 225), keep one copy inside the clipped
                        // band.
                        if((scrollX -= 2) < -Sprite.textWidth - 225)
                            scrollX = Sprite.textWidth + 225;
                        if(Sprite.textWidth > screenWidth)
                        {
                            setClip(screenGraphics, 15, 180, 330, 90);
                            cellSprites[77].drawString(screenGraphics, labels[223], scrollX + Sprite.textWidth + 225, 200, 0);
                            cellSprites[77].drawString(screenGraphics, labels[223], scrollX, 200, 0);
                            cellSprites[77].drawString(screenGraphics, labels[223], scrollX - Sprite.textWidth - 225, 200, 0);
                        } else
                        if(frameCount % 20 < 10)
                            cellSprites[77].drawString(screenGraphics, labels[223], screenWidth >> 1, 200, 3);
                    }
                    if((titleAnimFlags & 0x7e) != 0)
                    {
                        companionActor.draw();
                        heroActor.draw();
                        cursorActor.draw();
                    }
                }
                break;

            case 6:
                if(messageID == 0)
                {
                    setMenu(0, mainMenuIds, 9);
                    // Entries are removed before layoutMenu, so the layout counts only the
                    // remaining ones.
                    if(bootValues[0] == 0)
                        removeMenuItem(63, false);
                    newGame = false;
                    setHints(-1, -1, false);
                    pendingLevel = -1;
                    menuStyle = 1;
                    stepTimer = 0;
                    needsRedraw = true;
                    levelIndex = 0;
                    levelScratch = null;
                    saveData = null;
                    initMenu();
                    menuState = 3;
                    canSelect = false;
                    if(!titleMusicStarted || previousStage == 27)
                    {
                        playMusic(0, false);
                        titleMusicStarted = true;
                    }
                    int linkState;
                    switch(linkState = Platform.isLinkAvailable() ? 0 : -1)
                    {
                    case -1:
                        removeMenuItem(77, true);
                        break;

                    default:
                        // Ids are compared after masking with 0xfffffff. This value masks to 77,
                        // and 536870992 below masks to 80, so the entry keeps its id while the top
                        // bits carry extra data.
                        replaceMenuItem(77, 1610612813);
                        break;
                    }
                    if(!Platform.isExtendedUi())
                        removeMenuItem(80, true);
                    else
                        replaceMenuItem(80, 536870992);
                    buildSlots(0, 8, 0, 3, 0, 3);
                    resetSlideOffsets(8, 0);
                    drawMenuBackdrop();
                    startCursorSlide();
                    if(hasSaveGame)
                        replaceMenuItem(233, 111);
                }
                // Each menu stage saves its cursor in its own menuSelections slot on exit; stages
                // 9 and 14 share slot 3.
                if(messageID == 3)
                    menuSelections[0] = selectedIndex;
                if(messageID == 1)
                {
                    if(menuRefresh)
                    {
                        menuRefresh = false;
                        stepTimer = 0;
                        menuStyle = 1;
                        // Popup 41 answered with 1 sets quitRequest and leaves before
                        // updateTransition.
                        if(lastPopupId == 41 && popupResult == 1)
                        {
                            quitRequest = -1;
                            break;
                        }
                        buildSlots(0, 8, 0, 3, 0, 3);
                        resetSlideOffsets(8, 0);
                        drawMenuBackdrop();
                        initMenu();
                        menuState = 3;
                    } else
                    {
                        updateSelection();
                        if(cursorActor.getCurrentFrame() == 0)
                            menuState = 3;
                        handleMenuNavigation();
                        int key = findReleasedKey();
                        // selectedIndex > -1 guards the menuItemIds lookup; keys 18, 5 and 11 all
                        // confirm.
                        if(canSelect && !menuRefresh && menuState != 2 && (key == 18 || key == 5 || key == 11) && selectedIndex > -1)
                        {
                            menuChoicePending = true;
                            menuState = 1;
                            playSound(8);
                            if((menuItemIds[selectedIndex] & 0xfffffff) == 233)
                            {
                                gameMode = 1;
                                newGame = true;
                                difficulty = 1;
                                collectedCount = 0;
                                transitionMode = 1;
                                nextState = 16;
                                loadSteps = levelLoadSteps;
                                levelIndex = 0;
                                if(startLevelOverride > 0)
                                    levelIndex = startLevelOverride;
                            } else
                            if((menuItemIds[selectedIndex] & 0xfffffff) == 111)
                            {
                                gameMode = 2;
                                transitionMode = 1;
                                nextState = 16;
                                loadSteps = levelLoadSteps;
                                byte[] record;
                                byte savedLevel;
                                // Same validity rule as when saving. Difficulty comes from byte 13
                                // and the level from byte 6.
                                if((record = readRecord("TT_COMMON")) != null && record.length >= 15 && record[0] == 1)
                                {
                                    difficulty = record[13];
                                    savedLevel = record[6];
                                } else
                                {
                                    resetSaves();
                                    difficulty = 0;
                                    savedLevel = 0;
                                }
                                levelIndex = savedLevel;
                                resumeFromSave = true;
                                menuSelections[2] = 0;
                                // Like the new-game branches, only an override above 0 replaces the
                                // saved position.
                                if(startLevelOverride > 0)
                                {
                                    levelIndex = startLevelOverride;
                                    resumeFromSave = false;
                                }
                            } else
                            if((menuItemIds[selectedIndex] & 0xfffffff) == 76)
                            {
                                if(hasSaveGame)
                                {
                                    transitionMode = 2;
                                    showPopup(44, 0, false);
                                } else
                                {
                                    transitionMode = 4;
                                    nextState = 23;
                                }
                                gameMode = 1;
                                levelIndex = 0;
                                if(startLevelOverride > 0)
                                    levelIndex = startLevelOverride;
                            } else
                            if((menuItemIds[selectedIndex] & 0xfffffff) == 63)
                            {
                                gameMode = 3;
                                transitionMode = 4;
                                nextState = 7;
                                menuSelections[3] = 0;
                            } else
                            if((menuItemIds[selectedIndex] & 0xfffffff) != 77 && (menuItemIds[selectedIndex] & 0xfffffff) != 78 && (menuItemIds[selectedIndex] & 0xfffffff) != 79)
                            {
                                if((menuItemIds[selectedIndex] & 0xfffffff) == 80)
                                {
                                    backPending = true;
                                    transitionMode = 4;
                                    nextState = 27;
                                }
                            } else
                            {
                                backPending = false;
                                transitionMode = 4;
                                nextState = 27;
                            }
                            // transitionMode 2 means a popup is shown, so no fade starts; other
                            // modes fade over 1000.
                            if(transitionMode == 2)
                            {
                                phase = 3;
                            } else
                            {
                                highlightSlot();
                                phase = 2;
                                menuTimer = 1000;
                            }
                        } else
                        if(key == 13)
                        {
                            transitionMode = 2;
                            showPopup(41, 0, true);
                        } else
                        if(key == 6)
                        {
                            transitionMode = 4;
                            nextState = 24;
                        } else
                        if(key == 7)
                        {
                            transitionMode = 4;
                            nextState = 18;
                        } else
                        if(key == 9)
                        {
                            transitionMode = 4;
                            nextState = 9;
                        }
                        // Shortcut keys 6, 7, 9 and 13 share the sound and the transition start.
                        if(key == 6 || key == 7 || key == 9 || key == 13)
                        {
                            playSound(8);
                            if(transitionMode == 2)
                            {
                                phase = 3;
                            } else
                            {
                                highlightSlot();
                                phase = 2;
                                menuTimer = 1000;
                            }
                        }
                    }
                    pollTransition();
                    needsRedraw = true;
                }
                if(messageID == 2)
                {
                    if(needsRedraw || isDirtyScreen)
                    {
                        screenGraphics.setColor(0);
                        fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    if(forceRedraw)
                    {
                        needsRedraw = true;
                        forceRedraw = false;
                    }
                    if((needsRedraw || isDirtyScreen) && !popupOpen)
                    {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawPage(8);
                        // Scroll arrows appear only on the extended UI and only when not all
                        // entries fit. Icon 2 shows while scrolled down from the top, icon 8 while
                        // entries remain below.
                        if(Platform.isExtendedUi() && menuVisibleRows < menuItemCount)
                        {
                            if(menuScroll > 0)
                                hud.drawButton(screenGraphics, 2);
                            if(menuScroll < menuItemCount - menuVisibleRows)
                                hud.drawButton(screenGraphics, 8);
                        }
                        hud.drawButton(screenGraphics, 0);
                        hud.drawButton(screenGraphics, 1);
                        hud.drawButton(screenGraphics, 3);
                        hud.drawButton(screenGraphics, 7);
                        needsRedraw = false;
                    }
                    if(popupOpen)
                        paintMessage();
                }
                break;

            case 7:
                handleState7(messageID);
                break;

            case 9:
                if(messageID == 0)
                {
                    setMenu(3, settingsMenuIds, 9);
                    if(!hasSaveGame)
                        removeMenuItem(102, false);
                    setHints(2, -1, false);
                    buildSlots(0, 8, 0, 3, 0, 3);
                    resetSlideOffsets(8, 0);
                    drawMenuBackdrop();
                    menuStyle = 1;
                    stepTimer = 0;
                    needsRedraw = true;
                    menuState = 3;
                    initMenu();
                    menuState = 3;
                    startCursorSlide();
                }
                if(messageID == 3)
                    menuSelections[3] = selectedIndex;
                if(messageID == 1)
                {
                    if(menuRefresh)
                    {
                        menuRefresh = false;
                        stepTimer = 0;
                        menuStyle = 1;
                        // Only popup result 2 rebuilds the menu layout.
                        if(popupResult == 2)
                        {
                            buildSlots(0, 8, 0, 3, 0, 3);
                            resetSlideOffsets(8, 0);
                            drawMenuBackdrop();
                            initMenu();
                            menuState = 3;
                        }
                    } else
                    {
                        handleMenuNavigation();
                        int key = findReleasedKey();
                        if(canSelect && menuState != 2 && (key == 18 || key == 5 || key == 11) && selectedIndex > -1)
                        {
                            menuChoicePending = true;
                            // This block runs before the selection sets transitionMode, so it acts
                            // on the value left from earlier. The copies after the selection use
                            // the new value.
                            if(transitionMode == 2)
                            {
                                phase = 3;
                            } else
                            {
                                highlightSlot();
                                phase = 2;
                                menuTimer = 1000;
                            }
                            if(transitionMode == 2)
                            {
                                phase = 3;
                            } else
                            {
                                highlightSlot();
                                phase = 2;
                                menuTimer = 1000;
                            }
                            canSelect = false;
                            menuState = 1;
                            // Entry 102, present only with a save game, asks through popup 105.
                            // The entry at index 0 opens stage 25.
                            if((menuItemIds[selectedIndex] & 0xfffffff) == 102)
                            {
                                transitionMode = 2;
                                showPopup(105, 0, false);
                            } else
                            if(selectedIndex == 0)
                            {
                                transitionMode = 4;
                                nextState = 25;
                                menuSelections[3] = 0;
                            }
                            if(transitionMode == 2)
                            {
                                phase = 3;
                            } else
                            {
                                highlightSlot();
                                phase = 2;
                                menuTimer = 1000;
                            }
                            if(transitionMode == 2)
                            {
                                phase = 3;
                            } else
                            {
                                highlightSlot();
                                phase = 2;
                                menuTimer = 1000;
                            }
                            playSound(8);
                        } else
                        if(canSelect && menuState != 2 && key == 19)
                        {
                            menuChoicePending = true;
                            canSelect = false;
                            menuState = 1;
                            playSound(9);
                            transitionMode = 4;
                            nextState = 6;
                            if(startLevelOverride > 0)
                                levelIndex = startLevelOverride;
                            if(transitionMode == 2)
                            {
                                phase = 3;
                            } else
                            {
                                highlightSlot();
                                phase = 2;
                                menuTimer = 1000;
                            }
                        }
                    }
                    pollTransition();
                    updateTransition(true);
                }
                if(messageID == 2 && !popupOpen)
                {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    drawPage(8);
                    cellSprites[77].setPalette(0);
                    cellSprites[77].drawString(screenGraphics, labels[83], Layout.CENTER_X, 37, 3);
                    needsRedraw = false;
                }
                break;

            case 11:
                handleState11(messageID);
                break;

            case 12:
                if(messageID == 0)
                {
                    setMenu(4, pauseMenuIds, 9);
                    setHints(-1, -1, false);
                    menuStyle = 1;
                    stepTimer = 0;
                    needsRedraw = true;
                    buildSlots(4, 2, 0, 3, 0, 3);
                    resetSlideOffsets(2, 0);
                    drawMenuBackdrop();
                    initMenu();
                    menuState = 3;
                    canSelect = false;
                    this.drawPauseBackdrop();
                    pauseTicks = 0;
                    pauseAnim = 0;
                    Graphics target;
                    // Drawing moves to currentGraphics when one is set, otherwise to backBuffer.
                    if((target = currentGraphics) == null)
                        screenGraphics = backBuffer;
                    else
                        screenGraphics = target;
                    // Music keeps playing when the pause menu is opened from stage 15.
                    if(previousStage != 15)
                        stopMusic();
                }
                if(messageID == 3)
                    menuSelections[4] = selectedIndex;
                if(messageID == 1)
                {
                    if(menuRefresh)
                    {
                        menuRefresh = false;
                        initMenu();
                    }
                    handleMenuNavigation();
                    int key;
                    if((key = findReleasedKey()) != 18 && key != 5 && key != 11 || selectedIndex < 0)
                    {
                        if(key == 19)
                        {
                            playSound(9);
                            transitionMode = 4;
                            // Resuming returns to stage 17 or 22 if the game is in it or came from
                            // it through returnState. Music restarts if it is enabled and not
                            // running. Otherwise play returns to gameplay (16). returnState is
                            // cleared after use.
                            if(previousStage != 17 && returnState != 17)
                            {
                                if(previousStage != 22 && returnState != 22)
                                {
                                    nextState = 16;
                                } else
                                {
                                    nextState = 22;
                                    if(musicEnabled && !musicStarted)
                                        startMusic();
                                    returnState = -1;
                                }
                            } else
                            {
                                nextState = 17;
                                if(musicEnabled && !musicStarted)
                                    startMusic();
                                returnState = -1;
                            }
                            highlightSlot();
                            phase = 2;
                            menuTimer = 1000;
                        }
                    } else
                    {
                        canSelect = false;
                        menuState = 1;
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 112)
                        {
                            transitionMode = 4;
                            if(previousStage != 17 && returnState != 17)
                            {
                                if(previousStage != 22 && returnState != 22)
                                {
                                    nextState = 16;
                                } else
                                {
                                    nextState = 22;
                                    if(musicEnabled && !musicStarted)
                                        startMusic();
                                    returnState = -1;
                                }
                            } else
                            {
                                nextState = 17;
                                if(musicEnabled && !musicStarted)
                                    startMusic();
                                returnState = -1;
                            }
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 31)
                        {
                            // Remembers a stage 17 or 22 origin so that resuming after stages 15
                            // or 24 can return to it.
                            if(previousStage == 17 || previousStage == 22)
                                returnState = previousStage;
                            transitionMode = 4;
                            nextState = 15;
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 84)
                        {
                            if(previousStage == 17 || previousStage == 22)
                                returnState = previousStage;
                            transitionMode = 4;
                            nextState = 24;
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 88)
                        {
                            transitionMode = 2;
                            showPopup(41, 0, false);
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 62)
                        {
                            transitionMode = 2;
                            showPopup(114, 0, false);
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 113)
                        {
                            transitionMode = 2;
                            showPopup(239, 0, false);
                        }
                        if(transitionMode == 2)
                        {
                            phase = 3;
                        } else
                        {
                            highlightSlot();
                            phase = 2;
                            menuTimer = 1000;
                        }
                        playSound(8);
                    }
                    pollTransition();
                    needsRedraw = true;
                    Device.updateEntities();
                }
                if(messageID == 2)
                {
                    // Once a switch to gameplay is pending, the pause screen is not drawn again.
                    if(stageChangePending && pendingStage == 16)
                    {
                        needsRedraw = false;
                        break;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    if(!popupOpen)
                    {
                        cellSprites[77].setPalette(0);
                        cellSprites[77].drawString(screenGraphics, labels[109], Layout.CENTER_X, 37, 3);
                        drawPage(2);
                        if(menuScroll > 0)
                            hud.drawButton(screenGraphics, 2);
                        if(menuScroll < menuItemCount - menuVisibleRows)
                            hud.drawButton(screenGraphics, 8);
                    }
                    needsRedraw = false;
                    if(popupOpen)
                        paintMessage();
                }
                break;

            case 13:
                handleState13(messageID);
                break;

            case 14:
                if(messageID == 0)
                {
                    setMenu(5, yesNoMenuIds, 9);
                    setHints(2, 0, false);
                    menuStyle = 1;
                    stepTimer = 0;
                    needsRedraw = true;
                    // Opens on the second entry.
                    selectedIndex = 1;
                }
                if(messageID == 3)
                    menuSelections[3] = selectedIndex;
                if(messageID == 1)
                {
                    handleMenuNavigation();
                    int key;
                    if((key = findReleasedKey()) != 18 && key != 5 && key != 11)
                    {
                        if(key == 19)
                        {
                            playSound(9);
                            transitionMode = 4;
                            nextState = 12;
                            startTransition(transitionMode, nextState, loadSteps);
                        }
                    } else
                    {
                        playSound(8);
                        // Id 6 resets the game; id 7 returns to the pause menu like the back key.
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 6)
                        {
                            loadLevel(true);
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 7)
                        {
                            playSound(9);
                            transitionMode = 4;
                            nextState = 12;
                            startTransition(transitionMode, nextState, loadSteps);
                        }
                    }
                    updateTransition(true);
                    Device.updateEntities();
                }
                if(messageID == 2)
                {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    if(!popupOpen)
                    {
                        cellSprites[77].drawString(screenGraphics, labels[239], 30, Metrics2.HEADER_Y + 2 + 10, 6);
                        drawMenu(Metrics2.LIST_TOP + (Metrics2.LIST_HEIGHT >> 1));
                        setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    needsRedraw = false;
                }
                break;

            case 15:
                handleState15(messageID);
                break;

            case 16:
                if(messageID == 0)
                {
                    setHints(-1, -2, false);
                    loadSteps = null;
                    // With previousStage 4 the elapsed time and collected count start from zero.
                    if(previousStage == 4)
                    {
                        elapsedMillis = 0;
                        collectedCount = 0;
                    }
                    canSelect = true;
                    menuState = 0;
                    // Parses as (not 12 and not 17) or music not started. Coming back from stages
                    // 12 or 17 keeps running music untouched.
                    if(previousStage != 12 && previousStage != 17 || !musicStarted)
                        startMusic();
                }
                if(messageID == 1)
                {
                    this.updateGame();
                    int key;
                    // Pauses on key 18, or on an interruption unless already suspended. Setting
                    // suspended keeps the same interruption from pausing again.
                    if((key = findReleasedKey()) == 18 || isDirtyScreen && !suspended)
                    {
                        playSound(9);
                        suspended = true;
                        requestStage(12);
                    }
                }
                if(messageID == 2)
                    this.renderGame();
                if(messageID == 4)
                {
                    suspended = false;
                }
                if(messageID == 5)
                {
                    suspended = true;
                }
                break;

            case 17:
                if(messageID == 0)
                {
                    // When the engine status holds this value the whole dialog is skipped:
                    // dialogIndex jumps to the end and control goes to stage 19.
                    if(Device.player.status == 458752)
                    {
                        dialogIndex = dialogCount;
                        requestStage(19);
                        break;
                    }
                    // The skip soft key is offered only when the dialog may be skipped.
                    if(scriptSkippable)
                        setHints(5, -1, false);
                    else
                        setHints(-1, -1, false);
                    needsRedraw = true;
                    Device.idleTicks = 0;
                    playSound(9);
                }
                if(messageID == 3)
                {
                    dialogPause = 0;
                    playSound(9);
                }
                if(messageID == 4)
                    dialogPause = 10;
                if(messageID == 5)
                    dialogPause = 10;
                if(messageID == 1)
                {
                    int key;
                    if((key = findReleasedKey()) == 18 || isDirtyScreen && !suspended)
                    {
                        playSound(9);
                        suspended = true;
                        requestStage(12);
                    }
                    // The pause check above does not return, so a press in the same tick can still
                    // advance the dialog after requestStage(12).
                    if(isKeyPressed(11) || isKeyPressed(5))
                    {
                        playSound(7);
                        Sprite font = cellSprites[76];
                        String line = dialogLines[dialogIndex];
                        int layout = dialogLayouts[dialogIndex];
                        int wrapWidth = 290;
                        if(layout >= 4)
                            wrapWidth = 213;
                        short[] lineLayout;
                        short lineCount;
                        int revealEnd;
                        // wrapText returns the line count in element 0, followed by three shorts
                        // per line. Element n*3+1 is read as the reveal limit of line n. A page
                        // shows three lines, so the limit is taken from the page's last line: with
                        // the first shown line at 0 that is element 7.
                        if((lineCount = (lineLayout = font.wrapText(line, wrapWidth, false))[0]) > dialogFirstLine[0] + 3)
                            revealEnd = lineLayout[(dialogFirstLine[0] + 3 - 1) * 3 + 1];
                        else
                        if((lineCount - 1) * 3 + 1 - 3 > 4)
                            revealEnd = lineLayout[(lineCount - 1) * 3 + 1] - lineLayout[(lineCount - 1) * 3 + 1 - 3];
                        else
                            revealEnd = lineLayout[(lineCount - 1) * 3 + 1];
                        if(dialogFirstLine[0] < lineCount - 3)
                        {
                            // A press first completes the reveal of the current page. Only a press
                            // after that turns the page or moves to the next entry.
                            if(dialogReveal[0] >= revealEnd)
                            {
                                dialogFirstLine[0] = dialogFirstLine[0] + 3;
                                dialogReveal[0] = 0;
                            } else
                            {
                                dialogReveal[0] = revealEnd;
                            }
                        } else
                        if(dialogReveal[0] >= revealEnd)
                        {
                            dialogIndex++;
                            dialogFirstLine[0] = 0;
                            dialogReveal[0] = 0;
                        } else
                        {
                            dialogReveal[0] = revealEnd;
                        }
                        // Consumes the press so it does not act again on the next tick.
                        clearKeys();
                    }
                    if(isKeyPressed(19) && scriptSkippable)
                    {
                        playSound(8);
                        // Skipping marks every entry as shown, and the break leaves before the
                        // repaint request.
                        dialogIndex = dialogCount;
                        if(scriptSkippable)
                            skippingScript = true;
                        requestStage(16);
                        clearKeys();
                        break;
                    }
                    // Reaching the end of the entries, by paging or by skipping, hands control
                    // back to gameplay.
                    if(dialogIndex == dialogCount)
                        requestStage(16);
                    Device.updateEntities();
                }
                if(messageID == 2)
                {
                    needsRedraw = true;
                    if(true != false || isDirtyScreen)
                    {
                        this.renderGame();
                        screenGraphics.setColor(16711937);
                        if(dialogIndex != dialogCount)
                        {
                            Graphics graphics = screenGraphics;
                            Sprite font = cellSprites[76];
                            String line;
                            if((line = dialogLines[dialogIndex]) != null)
                            {
                                int layout = dialogLayouts[dialogIndex];
                                // switchSpeaker runs when consecutive entries fall on different
                                // sides of layout 2 (0–1 versus 2–3). Layouts 4 and 5 never
                                // trigger it.
                                if(dialogIndex > 0 && (layout < 2 && dialogLayouts[dialogIndex - 1] >= 2 || layout >= 2 && dialogLayouts[dialogIndex - 1] < 2) && layout < 4)
                                    switchSpeaker();
                                int wrapWidth = 290;
                                if(layout >= 4)
                                    wrapWidth = 213;
                                short[] lineLayout;
                                short lineCount;
                                short revealEnd;
                                // Same page limit as in the update branch, but without the
                                // difference rule used there for a last page of four or more
                                // lines.
                                if((lineCount = (lineLayout = font.wrapText(line, wrapWidth, false))[0]) > dialogFirstLine[0] + 3)
                                    revealEnd = lineLayout[(dialogFirstLine[0] + 3 - 1) * 3 + 1];
                                else
                                    revealEnd = lineLayout[(lineCount - 1) * 3 + 1];
                                // The reveal grows by one per paint until the page limit, so the
                                // typing speed follows the paint rate.
                                if(dialogReveal[0] < revealEnd)
                                    dialogReveal[0]++;
                                int portrait = dialogPortraits[dialogIndex];
                                int portraitX = 0;
                                int textX;
                                if(layout != 4 && layout != 5)
                                {
                                    textX = 135;
                                    portraitX = 97;
                                } else
                                {
                                    textX = Layout.SCREEN_WIDTH >> 1;
                                }
                                int textY;
                                int portraitY;
                                if(layout >= 2 && layout != 4)
                                {
                                    textY = 37;
                                    if(layout == 5)
                                        textY = 45;
                                    portraitY = 135;
                                    cellSprites[16].drawAnimFrame(screenGraphics, 37, 0, 0, 26, 0, 0, 0);
                                } else
                                {
                                    textY = 37;
                                    if(layout == 4)
                                        textY = 45;
                                    portraitY = 123;
                                    cellSprites[16].drawAnimFrame(screenGraphics, 37, 0, 0, 26, 0, 0, 0);
                                }
                                if(stage == 17 && frameCount % 20 < 10)
                                    cellSprites[77].drawString(screenGraphics, labels[223], screenWidth >> 1, 289, 3);
                                if(portrait == 6)
                                    font.drawWrapped(graphics, line, lineLayout, (screenWidth >> 1) - 64, textY + 20, dialogFirstLine[0], 3, 3, dialogReveal[0]);
                                else
                                if(layout < 4)
                                    font.drawWrapped(graphics, line, lineLayout, textX, textY, dialogFirstLine[0], 3, 20, dialogReveal[0]);
                                else
                                    font.drawWrapped(graphics, line, lineLayout, textX + 70, textY + 20, dialogFirstLine[0], 3, 3, dialogReveal[0]);
                                font.flushText();
                                font.resetText();
                                if(layout < 4)
                                {
                                    // Portraits are drawn only for layouts below 4. They cycle
                                    // through the frames of animation number portrait, one frame
                                    // per paint.
                                    int portraitFrame = frameCount % cellSprites[15].getFrameCount(portrait);
                                    cellSprites[15].drawAnimFrame(screenGraphics, portrait, portraitFrame, portraitX, portraitY, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
                if(messageID == 4)
                {
                    suspended = false;
                }
                if(messageID == 5)
                {
                    suspended = true;
                }
                break;

            case 18:
                handleState18(messageID);
                break;

            case 19:
                if(messageID == 0)
                {
                    menuStyle = 0;
                    playMusic(-1, false);
                }
                if(messageID == 1)
                {
                    loadLevel(true);
                    startMusic();
                }
                if(messageID == 2 && (needsRedraw || isDirtyScreen))
                    Device.updateEntities();
                if(messageID == 4)
                {
                    suspended = false;
                }
                if(messageID == 5)
                {
                    suspended = true;
                }
                break;

            case 20:
                handleState20(messageID);
                break;

            case 21:
                if(messageID == 0)
                {
                    setHints(-1, 1, false);
                    String text = labels[344];
                    tipText = text;
                    String version = midlet.getAppProperty("MIDlet-Version");
                    tipText = formatMessage(text, new String[]{version});
                    tipLayout = cellSprites[76].wrapText(tipText, screenWidth - 10, false);
                }
                int pressedKey;
                if(messageID == 1 && (pressedKey = findPressedKey()) == 18)
                {
                    playSound(8);
                    requestStage(18);
                }
                if(messageID == 2)
                {
                    screenGraphics.setColor(0);
                    fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    cellSprites[76].setPalette(0);
                    cellSprites[76].drawWrapped(screenGraphics, tipText, tipLayout, screenWidth >> 1, screenHeight >> 1, 0, 999, 3, -1);
                }
                if(messageID == 4)
                {
                    suspended = false;
                }
                if(messageID == 5)
                {
                    suspended = true;
                }
                break;

            case 22:
                handleState22(messageID);
                break;

            case 23:
                handleState23(messageID);
                break;

            case 24:
                handleState24(messageID);
                break;

            case 25:
                handleState25(messageID);
                break;

            case 26:
                handleState26(messageID);
                break;

            case 27:
                handleState27(messageID);
                break;

            default:
                new StringBuffer().append("State [").append(stage).append("] is undefined. Message sent was: ").append(messageID);
                break;
            }
            // resume music once the screen is shown again
            if(messageID == 4 && (pausedMusic >= 0 || resumeMusic))
            {
                if(stage != 12 && stage != 24 && stage != 15 || stage == 24 && previousStage == 6)
                    if(scriptMusic >= 0)
                        playMusic(scriptMusic, true);
                    else
                    {
                        int track = musicTrack;
                        int loops = trackLoopCount;
                        try
                        {
                            if(musicEnabled)
                            {
                                musicTrack = track;
                                trackLoopCount = loops;
                                // trackTable holds three entries per track; the first and second
                                // are passed here.
                                Actor.play(0, SoundTable.data[track * 3], loops, 100, SoundTable.data[track * 3 + 1]);
                            }
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                // The request is cleared even when the stage check blocked playback, so it is
                // dropped rather than kept for a later resume.
                resumeMusic = false;
                pausedMusic = -1;
            }
        }
        catch(Exception exception)
        {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageID).append("] and stateID[").append(stage).append("]");
            exception.printStackTrace();
        }
    }

/**
 * All game state is static, and instance holds the one canvas. The render helpers and the script
 * steps work on screenGraphics, so whoever swaps it has to restore it.
 */
	
	
	
	
	
	// Globals
	private static int[] sineTable;

	/**
	 * The first argument sets rightHint and the second sets leftHint, which is the reverse of the
	 * field order. A value of -1 hides that hint.
	 */
	private static void setHints(int newRight, int newLeft, boolean visible) {
		leftHint = newLeft;
		rightHint = newRight;
		hintVisible = visible;
	}
	
	/**
	 * A key of -2 only sets the colour. For rightHint it also ends the call before hint 13 is drawn.
	 */
	private static void drawHints() {
		if (cellSprites == null || cellSprites[77] == null)
			return;
		cellSprites[77].setPalette(0);
		if (leftHint != -1) {
			if (leftHint == -2) {
				screenGraphics.setColor(0xFF0101);
			} else {
				if (leftHint == 4) 
					hud.setAnim(12, 22);
				hud.drawButton(screenGraphics, 12);
			}
		}
		if (rightHint != -1) {
			if (rightHint == -2) {
				screenGraphics.setColor(0xFF0101);
				return;
			}
			if (rightHint == 2)
				hud.setAnim(13, 20);
			else if (rightHint == 5)
				hud.setAnim(13, 18);
			hud.drawButton(screenGraphics, 13);
		}
	}

	/**
	 * This draws into the back buffer and then restores screenGraphics. It needs altScreen, which
	 * exists only after step 52 has run with hasBackBuffer set.
	 */
	private void drawPauseBackdrop() {
		Graphics g = screenGraphics;
		screenGraphics = altScreen;
		renderGame();
		drawPage(9);
		screenGraphics.setColor(0xFFFFFFFF);
        Device.fillShade(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT, 0x8F000000);
        screenGraphics = g;
	}

	private static void drawMenuBackdrop() {
		Graphics g = screenGraphics;
		screenGraphics = altScreen;
		screenGraphics.setColor(0);
		fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
		drawPage(11);
		if (stage == 6) {
			sprites[0].drawFrame(screenGraphics, 10, 0, 0, 0, 0, 0);
			sprites[0].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
		}
		screenGraphics = g;
	}

	private static void prepareTitleImage() {
		Graphics g = screenGraphics;
		screenGraphics = altScreen;
		drawPage(0);
		screenGraphics = g;
	}

	/**
	 * This stays false until both loadPending and the script end flag loadStepsDone are set. In the two menu
	 * tables, key 5 or 11 also resets the cursor axis to 16 and clears resetCounter.
	 */
	private static boolean isLoadComplete() {
		if (!loadPending || !loadStepsDone)
			return false;
		if (loadSteps == levelLoadSteps || loadSteps == nextLevelLoadSteps) {
			int key;
			if ((key = findPressedKey()) == 5 || key == 11) {
				requestStage(16);
				clearKeys();
				loadPending = false;
				nextState = -1;
				resetCounter = 0;
				return true;
			}
		} else {
			requestStage(nextState);
			loadPending = false;
			nextState = -1;
			return true;
		}
		return true;
	}

	/**
	 * Runs one entry of loadSteps, at index aimY, per call. An exception inside a step is
	 * printed and the script still moves on. A step that leaves busy set is run again on the next
	 * call.
	 */
	private static void loadNextStep() {
		try {
			int step = loadSteps[aimY];
			scriptMusic = -1;
			/*
			Load & unload resources, gulp.
			*/
			switch (step) {
			case 34:
				openPack("/4");
				byte[] imageData = readAsset(0);
				images[1] = Image.createImage(imageData, 0, imageData.length);
				releaseResources();
				InputHandler.init(GloftTINT.midlet, instance, screenWidth, screenHeight);
				break;
			case 2: 
				String levelArchive;
				openPack(levelArchive = levelPackNames[levelIndex]);
				break;
			case 6:
				openPack("/6");
				break;
			case 7:
				openPack("/7");
				break;
			case 1:
				openPack("/21");
				break;
			case 8:
				openPack("/20");
				break;
			case 21:
				Actor.stopChannel(0);
				Actor.stopChannel(1);
				Actor.stopChannel(3);
				Actor.stopChannel(4);
				releaseSprites();
				mapCells = null;
				break;
			case 0:
				releaseResources();
				break;
			case 22:
				Device.releaseLevelData();
				break;
			case 23:
				cellSprites[bannerIndexA] = null;
				cellSprites[bannerIndexA] = null;
				// A negative bannerIndexB means that level type uses only one banner.
				if (bannerIndexB >= 0)
				cellSprites[bannerIndexB] = null;
				cellSprites[54] = null;
				cellSprites[72] = null;
				cellSprites[73] = null;
				cellSprites[74] = null;
				// Setting -1 makes the next step 53 reload its banner even if the index and
				// palette match.
				lastLoadKey = -1;
				System.gc();
				break;
			case 24:
				releaseScripts();
				break;
			case 33:
				releaseResources();
				if (cellSprites[81] != null) {
	                Sprite sprite = cellSprites[81];
	                sprite.setCacheMode(true);
	                cellSprites[81] = null;
	            }
				break;
			case 41:
	            sprites[0] = loadSprite(0, 1, true, true);
	            sprites[1] = loadSprite(1, 1, true, false);
	            sprites[2] = loadSprite(2, 1, true, true);
	            break;
			case 40:
				openPack("/6");
				heroSprite = loadSprite(0, 1, true, true);
				cellSprites[28] = loadSprite(28, 1, true, true);
				companionSprite = loadSprite(32, 1, true, true);
				releaseResources();
				companionActor = new Actor(companionSprite, 0, 270);
	            heroActor = new Actor(heroSprite, 0, 315);
	            cursorActor = new Actor(cellSprites[28], 45, 315);
	            reset();
	            decodePage(0, true);
	            decodePage(1, true);
	            decodePage(2, true);
	            decodePage(4, true);
	            decodePage(3, true);
	            decodePage(5, true);
	            decodePage(6, true);
	            decodePage(7, true);
	            decodePage(8, true);
	            decodePage(9, true);
	            decodePage(10, true);
	            decodePage(11, true);
				break;
			case 39:
				loadStringTable("/0");
				Actor.allocateSounds(45);
				Actor.setVolume(100);
				initSounds();
				initLevelSounds();
				loadKeptSounds();
				break;
			case 45:
				applyCellDefaults();
				break;
			case 140:
				if (cellSprites[45] == null) {
					cellSprites[45] = loadSprite(45, 1, true,	false);
				}
				// The flagged cells are counted only on the first call of a run. busy then stays
				// set until no flagged cell is left, and stepDone reports when it is done.
				if (!busy) {
					busy = true;
					requestCount = countFlaggedCells();
					new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
				}
				busy = hasQueuedSprites();
                if (cellSprites[0] != null) {
                    // The row copies run on every call while the queue drains, so sprites loaded
                    // on any pass get the rows.
                    copyRows(cellSprites[0], enemyTypeRows, 0);
                    if (levelIndex == 1)
                        copyRow(cellSprites[0], 15, 1);
                }
                if (cellSprites[53] != null)
                    copyRows(cellSprites[53], bossTypeRows, 0);
                if (cellSprites[34] != null)
                    copyRows(cellSprites[34], itemTypeRows, 0);
                stepDone = !busy;
				break;
			case 37: 
				int firstIndex = 0, secondIndex = 1;
				String assetArchive="/1";
				openPack(assetArchive);
	            sineTable = (int[])readObject(1);
	            squareRootTable = (int[])readObject(0);
	            releaseResources();
	            Device.prepareAssets();
	            Device.getLevelTime();
				break;
			case 57:
				int savedLevel = levelIndex;
				try {
					String soundArchive="/2";
					openPack(soundArchive);
					for (int i = 0; i < 44; i++) {
	                    // Here soundUnloaded[i] == 1 marks a sound as unloaded and 0 as loaded. Step
	                    // 58 reverses this when it unloads.
	                    if (isSoundUsedInLevel(savedLevel, i) && soundUnloaded[i] == 1) {
	                        if (musicEnabled && !soundEnabled && !isKeptSound(i) && (i == 3 || i == 4)) {
	                            Actor.load("/2", i, true);
	                            soundUnloaded[i] = 0;
	                        }
	                        if ((soundEnabled && !musicEnabled || !musicEnabled && !soundEnabled) && !isKeptSound(i) && (isMusicId(i) || i >= 36 && i <= 40)) {
	                            Actor.load("/2", i, true);
	                            soundUnloaded[i] = 0;
	                        }
	                    }
	                }
	                releaseResources();
				} catch (Exception e) {
					
				}
				break;
			case 46:
				loadMapLayers();
				break;
			case 47:
	            // All objects created here share this one argument array.
	            int objectArgs[] = {-10, 0, 0, -1, 768, 0};
	            Device.createObject(Device.CAMERA, objectArgs);
	            if (levelKinds[levelIndex] == 5) {
	                Device.createObject(507, objectArgs);
	                hudRow = 0;
	                buttonY = 214;
	                Device.createObject(501, objectArgs);
	            } else {
	            	// Each level owns 5 consecutive bytes in levelLayerSprites and levelLayerPalettes. Level
	            	// 3, for example, uses entries 15 to 19, and -1 means the slot is empty.
	            	if (levelLayerSprites[levelIndex * 5] != -1)
	            		Device.createObject(501, objectArgs);
	            	if (levelLayerSprites[levelIndex * 5 + 1] != -1)
	            		Device.createObject(502, objectArgs);
	            	if (levelLayerSprites[levelIndex * 5 + 4] != -1)
	            		Device.createObject(505, objectArgs);
	            	if (levelLayerSprites[levelIndex * 5 + 3] != -1)
	            		Device.createObject(504, objectArgs);
	            }
	            Device.createObject(Device.PARTNER, objectArgs);
	            if (levelKinds[levelIndex] == 2) {
	                Device.boss = Device.createObject(Device.BOSS, objectArgs);
	                Device.specialStage = true;
	                Device.finalStage = false;
	            } else if (levelKinds[levelIndex] == 5) {
	                Device.boss = Device.createObject(Device.BOSS, objectArgs);
	                Device.finalStage = true;
	                Device.specialStage = false;
	            } else {
	                Device.specialStage = false;
	                Device.finalStage = false;
	            }
				loadEntries(levelObjects);
	            break;
			case 48:
				cursorActor.setSprite(cellSprites[28]);
				break;
			case 90:
				clearSlots();
				break;
			case 30:
				String languageArchive;
				labels = loadStringArray(languageArchive = "/"+languageCode(languageIndex), 1);
				break;
			case 31:
	            cellSprites[76] = loadSprite(3, 76, 7, false, false);
	            cellSprites[77] = loadSprite(0, 77, 7, false, false);
	            cellSprites[78] = loadSprite(1, 78, 7, false, false);
				break;
			case 32:
				short colorTable[] = (short[])readObject(2);
	            cellSprites[76].setColorTable(colorTable);
	            cellSprites[77].setColorTable(colorTable);
	            cellSprites[78].setColorTable(colorTable);
				break;
			case 42:
				int currentLevel = levelIndex;
				byte objectData[] = readAsset(1);
				byte scriptData[] = readAsset(0);
				levelObjects = objectData;
				markUsedCells();
				parseScripts(scriptData);
				String s42;
				levelTexts = loadStringArray(s42 = "/"+languageCode(languageIndex), currentLevel+2);
				break;
			case 49:
				String s49="/9";
				openPack(s49);
				break;
			case 50:
				// Level type 5 always takes its sprite from column 1 with a single palette, and
				// loads no other extra sprites.
				if (levelKinds[levelIndex] == 5) {
	                cellSprites[82] = loadSprite(levelLayerSprites[levelIndex * 5 + 1], 82, 1, true, true);
					break;
				}
				if (levelLayerSprites[levelIndex * 5] != -1) {
	                // For example, levelLayerPalettes 2 loads 1 << 2 = 4 palettes and selects palette 2.
	                cellSprites[82] = loadSprite(levelLayerSprites[levelIndex * 5 + 1], 82, 1 << levelLayerPalettes[levelIndex * 5 + 1], true, true);
	                cellSprites[82].setPalette(levelLayerPalettes[levelIndex * 5 + 1]);
	            }
	            if (levelLayerSprites[levelIndex * 5 + 1] != -1) {
	                cellSprites[83] = loadSprite(levelLayerSprites[levelIndex * 5 + 2], 83, 1 << levelLayerPalettes[levelIndex * 5 + 2], true, true);
	                cellSprites[83].setPalette(levelLayerPalettes[levelIndex * 5 + 2]);
	            }
	            if (levelLayerSprites[levelIndex * 5 + 3] != -1)
	                cellSprites[84] = loadSprite(levelLayerSprites[levelIndex * 5 + 3], 84, 1, true, true);
	            if (levelLayerSprites[levelIndex * 5 + 4] != -1)
	                cellSprites[85] = loadSprite(levelLayerSprites[levelIndex * 5 + 4], 85, 1, true, true);
				break;
			case 51:
				backgroundMenu = new Actor(cellSprites[16], 0, 0);
	            cellSprites[16].getFrameRect(Device.tempRect, 23, 0, 0, 0, 0);
	            // This reads the rectangle of the last frame of animation 12.
	            int frame = cellSprites[16].getFrameCount(12) - 1;
	            cellSprites[16].getAnimFrameRect(Device.tempRect, 12, frame, 0, 0, 0);
	            hudX = Device.tempRect[2] + 243;
	            // Addition binds before the shift, so this is the vertical centre minus 15. For y
	            // = 100 and height = 40 it gives (140 >> 1) - 15 = 55.
	            hudY = (Device.tempRect[1] + Device.tempRect[3] >> 1) - 15;
	            break;			
			case 52:
				// This runs only once until backBufferReady is cleared. The back buffer takes the
				// screen size through backBufferWidth and backBufferHeight, which are set just above.
				if (!backBufferReady) {
	                effectFlags = 0;
	                effectTicks = 0;
	                cameraY = 0;
	                cameraZoom = 0;
	                backBufferWidth = screenWidth;
	                backBufferHeight = screenHeight;
	                // Only the rows set below are allocated, and the other effectParams rows stay
	                // null.
	                effectParams = new int[16][];
	                effectParams[0] = new int[5];
	                applyPreset(0);
	                effectParams[1] = new int[6];
	                applyPreset(1);
	                effectParams[9] = new int[3];
	                applyPreset(9);
	                effectParams[10] = new int[6];
	                applyPreset(10);
	                effectParams[11] = new int[20];
	                applyPreset(11);
	                effectParams[12] = new int[2];
	                applyPreset(12);
	                effectParams[13] = new int[5];
	                applyPreset(13);
	                effectParams[14] = new int[1];
	                applyPreset(14);
	                effectParams[5] = new int[1];
	                applyPreset(5);
	                effectParams[6] = new int[1];
	                applyPreset(6);
	                if (hasBackBuffer) {
	                    backgroundImage = Image.createImage(backBufferWidth, backBufferHeight);
	                    altScreen = backgroundImage.getGraphics();
	                }
	                backBufferFlag = 0;
	                backBufferReady = true;
	                Sprite.applySettings(Sprite.defaultSettings);
	            }
				break;
			case 53: {
				if (levelKinds[levelIndex] == 5) {
					int firstBanner = 59;
	                bannerIndexA = firstBanner;
	                cellSprites[bannerIndexA] = loadSprite(bannerIndexA, 1, true, true);
	                cellSprites[bannerIndexA].setPalette(0);
	                int secondBanner = 66;
	                bannerIndexB = secondBanner;
	                cellSprites[bannerIndexB] = loadSprite(bannerIndexB, 1, true, true);
	                cellSprites[bannerIndexB].setPalette(0);
	                cellSprites[54] = loadSprite(54, 1, true, true);
	                cellSprites[72] = loadSprite(72, 1, true, true);
	                cellSprites[73] = loadSprite(73, 1, true, true);
	                cellSprites[74] = loadSprite(74, 1, true, true);
					break;
				}
				byte bannerPalette = levelLayerPalettes[levelIndex * 5];
                bannerIndexA = levelLayerSprites[levelIndex * 5];
                // skip the reload when the same sprite and palette are already present
                boolean alreadyLoaded = lastLoadKey != -1 && cellSprites[bannerIndexA] != null && lastLoadKey == bannerIndexA + (bannerPalette << 8);
                if (!alreadyLoaded) {
                    // The palette count is 1 << bannerPalette, so bannerPalette = 2 loads 4 palettes, and palette 2 is
                    // then selected.
                    cellSprites[bannerIndexA] = loadSprite(bannerIndexA, 1 << bannerPalette, true, true);
                    cellSprites[bannerIndexA].setPalette(bannerPalette);
                    lastLoadKey = bannerIndexA + (bannerPalette << 8);
                }
                int[] bannerRect = new int[4];
                cellSprites[bannerIndexA].getFrameRect(bannerRect, 0, 0, 0, 0, 0);
                viewWidth = bannerRect[2];
                if (levelKinds[levelIndex] == 3 || levelKinds[levelIndex] == 1) {
                    cellSprites[17] = loadSprite(17, 1, true, true);
                    cellSprites[17].setPalette(0);
                }
				}
				break;
			case 54:
				if (cellSprites[8] != null) {
					int assetIndex = 1;
                    byte moduleData[] = readAsset(assetIndex);
                    cellSprites[8].setModuleData(0, moduleData);
				}
				break;
			case 36:
				nextState = 5;
				nextState = 3;
				break;
			case 56:
				Device.clearObjects();
				saveData = null;
				break;
			case 91:
				heroSprite = null;
				heroActor = null;
				companionActor = null;
				Device.clearObjects();
				levelObjects = null;
				releaseScripts();
				break;
			case 141:
				if (!busy) {
					busy = true;
					requestCount = countSoundLoadRequests();
					new StringBuffer().append("[0/").append(requestCount)
							.append("] - EXECUTE SOUND REQUESTS");
				}
				busy = processSoundRequests();
				stepDone = !busy;
				break;
			case 38:
				String storeName = "TT_COMMON";
                byte settingsRecord[];
                // The record is used only when it is at least 15 bytes long and byte 0 is 1. Any
                // other record resets the saves.
                if ((settingsRecord = readRecord(storeName)) != null && settingsRecord.length >= 15 && settingsRecord[0] == 1) {
                    languageIndex = settingsRecord[1];
                    musicEnabled = settingsRecord[4] == 1;
                    hasProgress = settingsRecord[11] > 0;
                    languageIndex = 0;
                    bootValues[0] = settingsRecord[7];
                    bootValues[1] = settingsRecord[8];
                    bootValues[2] = settingsRecord[9];
                    coinsCollected = settingsRecord[10];
                    hasSaveGame = settingsRecord[14] > 0;
                    try {
                        // Failure to set the volume is ignored so the remaining settings still
                        // apply.
                        Actor.setVolume(settingsRecord[3]);
                    } catch (Exception exception) {}
                } else {
                    resetSaves();
                }
                break;
			case 58:
				// Unloading happens only for option 6 in the boss table, and kept sounds are never
				// unloaded.
				if (nextState == 6 && loadSteps == menuLoadSteps) {
					try {
						for (int soundId = 0; soundId < 44; soundId++) {
							if (!isKeptSound(soundId) && soundUnloaded[soundId] == 0) {
								new StringBuffer().append("unload sound id =").append(soundId);
								Actor.unload(soundId);
								soundUnloaded[soundId] = 1;
							}
							
						}
					} catch (Exception exception) {
                        exception.printStackTrace();
					}
                }
                if (loadSteps == nextLevelLoadSteps)
                    unloadUnusedSounds(levelIndex);
				break;
			case 20:
				resetSpriteFlags();
				updateAllSprites();
				backgroundMenu = null;
			}
		} catch (Exception exception1) {
            exception1.printStackTrace();
        }
        // Once loadStepsDone is set the index stops advancing. It is set when aimY reaches loadStepCount.
        if (!loadStepsDone) {
            if (busy) {
                busyTicks++;
                return;
            }
            aimY++;
            busyTicks = 0;
            if (aimY >= loadStepCount)
                loadStepsDone = true;
        }
	}

	private static Sprite loadSprite(int assetIndex, int paletteCount, boolean unusedA, boolean unusedB) {
		return loadSprite(assetIndex, paletteCount, 0, 0, true, unusedB, false);
	}

	private static Sprite loadSprite(int assetIndex, int id, int unusedInt, boolean unusedA, boolean unusedB) {
		return loadSprite(assetIndex, id, unusedInt, 0, 0, unusedA, unusedB, false);
	}

	private static Sprite loadSprite(int assetIndex, int paletteCount, int unusedInt, int unusedInt2, boolean unusedA, boolean unusedB, boolean persistent) {
		// The assetIndex is passed again as the second argument. That argument drives the key lookup, so
		// in this chain the assetIndex, not the paletteCount, decides the defaults.
		return loadSprite(assetIndex, assetIndex, paletteCount, 0, 0, unusedA, unusedB, persistent);
	}

	/**
	 * Every caller in this class passes 0 for paletteEffect, so the tint and filter branches are not
	 * reached from here.
	 */
	private static Sprite loadSprite(int assetIndex, int id, int unusedInt, int paletteEffect, int tintColor, boolean unusedA, boolean unusedB, boolean persistent) {
		boolean useDefaults = false;
        boolean useCacheMode = false;
        int paletteIndex = 0;
        byte byteId = (byte)id;
        if(findSpriteSlot(byteId) != -1)
          useDefaults = true;
        else
        if((loadSteps != null) && (loadSteps[aimY] == 41)) {
        	useDefaults = containsShort(emptyShorts, byteId);
        } else
        	useDefaults = containsShort(defaultShorts, byteId);
        // The flag is inverted on purpose. An id found by findSpriteSlot or in the list gets neither
        // palette caches nor cache mode, and any other id gets both.
        if(!useDefaults) {
            useDefaults = true;
            useCacheMode = true;
        } else {
        	useDefaults = useCacheMode = false;
        }
		Sprite sprite;
		(sprite = new Sprite()).load(readAsset(assetIndex), 0);
		if (persistent)
	    	sprite.setPersistent(true);
	    do {
	    	// 255 >> paletteIndex reaches 0 at paletteIndex 8, so at most 8 palettes are visited, fewer if the
	    	// sprite has fewer.
	    	if((255 >> paletteIndex) == 0 || paletteIndex >= sprite.paletteCount)
	    		break;
	    	if((255 >> paletteIndex & 1) != 0) {
	    		if(paletteEffect != 0) {
	    			if(paletteEffect == 1) {
	    				sprite.tintPalette(paletteIndex, tintColor);
	    			} else
	    	    	if(paletteEffect == 2)
	    	    		sprite.filterPalette(paletteIndex);
	    		}
	    		if(useDefaults) {
	    			sprite.buildPaletteCache(paletteIndex, 0, -1, -1);
	    		}
	    	}
	    	paletteIndex++;
	    } while(true);
	    if(useDefaults && useCacheMode) {
	    	sprite.setCacheMode(true);
	    }
	    byte slotIndex;
	    if((slotIndex = findSpriteSlot((byte)id)) != -1) {
	    	byte slotOrder;
	    	// This reads loadSteps without the null check used above. It relies on findSpriteSlot hits
	    	// happening only while a script is running.
	    	if(loadSteps[aimY] == 41)
	    		slotOrder = defaultByteRows[slotIndex - extraData.length][1];
	    	else
	    		slotOrder = extraData[slotIndex][1];
	    	Sprite.setSlotOrder(slotIndex, slotOrder);
	    	sprite.setSlot(slotIndex);
	    }
	    return sprite;
		
	}	

	private static void releaseSprites() {
		cellSprites[82] = null;
		cellSprites[83] = null;
		cellSprites[84] = null;
		cellSprites[85] = null;
		cellSprites[86] = null;
		int cell = 82;
		do {
			if(cell > 86)
				break;
			byte slotIndex;
			if((slotIndex = indexOfByte(extraData, (byte)cell)) != -1)
				Sprite.releaseSlot(slotIndex);
			cell++;
		} while(true);
		System.gc();
		
	}

	private static boolean containsShort(short[] values, int value) {
		for (int i=0;i<values.length;i++) if (values[i]==value) return true;
		return false;
	}

	/**
	 * Release and bit-4 requests are handled in one burst. The first load ends the burst, so at
	 * most one sprite is loaded per call, and true means cells are still flagged.
	 */
	private static boolean hasQueuedSprites() {
		boolean ended = false;
		int flaggedCell, searchStart = 0;
		flaggedCell = findFlaggedCell(searchStart);
		ended = (flaggedCell == -1);
		// keep going only while requests complete without loading a sprite
		while (!ended) {
			boolean changed = handleCellRequest(flaggedCell);
			searchStart = flaggedCell+1;
			flaggedCell = findFlaggedCell(searchStart);
			ended = !changed || flaggedCell == -1;
		}
		if (flaggedCell >= 0)
			return true;
		return false;
	}
	
	private static void updateAllSprites() {
		int searchStart, flaggedCell;
		searchStart = 0;
		// Each search restarts at flaggedCell, so the loop relies on handleCellRequest clearing that cell's
		// request bits.
		for (flaggedCell = findFlaggedCell(searchStart); flaggedCell!=-1; flaggedCell = findFlaggedCell(searchStart)) {
			handleCellRequest(flaggedCell);
			searchStart = flaggedCell;
		}
		
	}
	
	/**
	 * Bit 1 asks for a load, using bits 0x08, 0x10 and 0x20 as options. Bit 2 asks for a release
	 * and bit 4 only marks a change. A load returns false, and the other two return true.
	 */
	private static boolean handleCellRequest(int cell) {
		new StringBuffer().append("..............sprId: ").append(cell);
		int palette=0;
		boolean changed = false;
		if (!changed && (cellFlags[cell] & 1) != 0) {
			if (cellSprites[cell] == null) {
				boolean flagA = ((cellFlags[cell] & 8) != 0);
				boolean flagB = ((cellFlags[cell] & 0x10) != 0);
				boolean persistent = ((cellFlags[cell] & 0x20) != 0);
				cellSprites[cell] = loadSprite(cell, cell, cellPaletteMasks[cell], 0, 0, flagA, flagB, persistent);
			}
			// clear the three low request bits, also when the sprite was already loaded
			cellFlags[cell] &= ~(1 | 2 | 4);
		} else if ((cellFlags[cell] & 2) != 0) {
			byte slotIndex;
			if ((slotIndex = indexOfByte(extraData, (byte)cell)) != -1) {
				Sprite.releaseSlot(slotIndex);
			}
			// cellPaletteMasks is a short, so the mask turns -1 into 65535. That value releases the whole
			// sprite, while any other value drops only the masked palettes 0 to 15.
			if ((cellPaletteMasks[cell] & 0xffff) == 65535) {
				cellSprites[cell].dispose();
				cellSprites[cell] = null;
				cellFlags[cell] = 0x0;
			} else {
				int mask = cellMask(cell);
				for (palette=0;palette<16;palette++) {
					if ((mask & cellPaletteMasks[cell] & (1 << palette)) != 0) {
						cellSprites[cell].dropPalette(palette, -1);
					}
				}
				cellFlags[cell] &= ~2;
			}
			// Clearing cellPaletteMasks here means a later release starts from no palettes.
			cellPaletteMasks[cell] = 0;
			changed = true;
		} else if ((cellFlags[cell] & 4) != 0) {
			changed = true;
		}
		return changed;
	}
	
	private static void resetSpriteFlags() {
		for (int i=0;i<75;i++) {
			// Cells with bit 0x04 or 0x40 are skipped, and so is cell 28, which step 48 gives to
			// cursorActor. Every other cell below 75 gets a release request.
			if ((cellFlags[i] & 0x44) == 0 && i != 28 && (loadSteps != nextLevelLoadSteps || i != 28)) {
				setCellFlags(i, 0xFFFF, 1, 0);
			}
		}
	}

    private static int messageFrame;
    private static int marqueeX;
    private static int[] neededSprites;
    /**
     * Per sound: bit 0 or bit 2 asks for a load, bit 1 or bit 3 for an unload; zero means nothing
     * to do.
     */
    private static byte[] soundRequests;
    private static int[] menuSource;
    public static int firstVisible;
    private static int transitionType;
    private static int messageType;
    private static int messageId;
    public static int dialogResult;
    private static int messageHeight;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int unlockedLevels;
    public static boolean hasProgress;
    private static byte[] scoreData;
    private static int inputState;
    private static boolean actionPending;
    private static boolean vibration;
    public static int menuId;
    private static byte[] levelObjects;
    private static int volume;
    private static boolean iconDrawn;
    public static Graphics graphics = null;

    /**
     * Mode 0 requests a load and mode 1 an unload; the stored flag becomes 1 << mode plus the
     * option bits.
     */
    private static void setCellFlags(int cell, int mask, int mode, int flags) {
        if (mode == 0) {
            // A load request is dropped only when the sprite exists and already has every
            // asked-for part and option bit; the low three mode bits are ignored in that test.
            boolean missingPalettes = (~cellMask(cell) & mask) != 0;
            boolean missingFlags = (~(cellFlags[cell] & ~7) & flags) != 0;
            if (cellSprites[cell] != null && !missingPalettes && !missingFlags) {
                return;
            }
        } else if (mode == 1) {
            // An unload cancels any pending load first, and with no sprite there is nothing left
            // to unload.
            if ((cellFlags[cell] & 1) != 0) {
                cellFlags[cell] = 0;
            }

            if (cellSprites[cell] == null) {
                return;
            }
        }

        cellFlags[cell] = (byte) ((1 << mode) | flags);
        cellPaletteMasks[cell] = (short) mask;
    }

    private static int findFlaggedCell(int start) {
        for (int cell = start; cell < 87; ++cell) {
            // Matches cells with either a load or an unload pending.
            if ((cellFlags[cell] & 3) != 0) {
                return cell;
            }
        }

        return -1;
    }

    private static int countFlaggedCells() {
        int count = 0;

        for (int cell = 0; cell < 87; ++cell) {
            // Counts pending loads only.
            if ((cellFlags[cell] & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    private static int cellMask(int cell) {
        if (cellSprites[cell] == null) {
            return 0;
        } else {
            int mask = 0;

            for (int palette = 0; palette < 16; ++palette) {
                if (cellSprites[cell].isFrameLoaded(palette) || (cellFlags[cell] & 32) != 0 && cellSprites[cell].isFrameCached(palette)) {
                    mask |= 1 << palette;
                }
            }

            return mask;
        }
    }

    // Marks the sprites referenced by the level's objects and releases the others
    private static void markUsedCells() {
        for (int cell = 0; cell < 75; ++cell) {
            neededSprites[cell] = 0;
        }

        int pos = 0;
        // Each record is a type byte, three 2-byte fields, a count byte, then count shorts, so
        // count 4 gives 8 + 8 = 16 bytes.
        while (pos < levelObjects.length) {
            int type = levelObjects[pos] & 255;
            ++pos;
            pos += 2;
            pos += 2;
            pos += 2;
            int fieldCount = levelObjects[pos] & 255;
            ++pos;
            short variant = -1;

            // Extra fields are numbered from 3, so field 6 is the fourth short after the count.
            for (int field = 3; field < fieldCount + 3; ++field) {
                if (type == 26 && field == 6) {
                    variant = readShort(levelObjects, pos);
                }

                if (type == 57 && field == 6) {
                    variant = readShort(levelObjects, pos);
                }

                pos += 2;
            }

            if (type == 26 && variant >= 0) {
                neededSprites[Device.itemSpriteIds[variant]] = 1;
            } else if (type == 57 && variant >= 0) {
                neededSprites[Device.enemySpriteIds[variant]] = 1;
            } else if (type == 37) {
                // Type 37 needs sprite 35 as well as its own type sprite.
                neededSprites[35] = 1;
                neededSprites[Constants.typeSprites[type]] = 1;
            } else if (type < Constants.typeSprites.length && Constants.typeSprites[type] != -1) {
                neededSprites[Constants.typeSprites[type]] = 1;
            }
        }

        neededSprites[67] = 1;
        neededSprites[9] = 1;
        neededSprites[28] = 1;
        if (neededSprites[8] == 1) {
            neededSprites[30] = 1;
        }

        neededSprites[14] = 1;
        neededSprites[15] = 1;
        neededSprites[16] = 1;
        neededSprites[46] = 1;
        neededSprites[21] = 1;
        neededSprites[20] = neededSprites[21];
        neededSprites[36] = 1;
        // Level kinds 2, 5 and 3 replace sprite 0 with their own sprites.
        if (levelKinds[levelIndex] == 2) {
            neededSprites[23] = 1;
            neededSprites[0] = 0;
        } else if (levelKinds[levelIndex] == 5) {
            neededSprites[43] = 1;
            neededSprites[0] = 0;
            neededSprites[52] = 1;
        }

        if (levelKinds[levelIndex] == 3) {
            neededSprites[53] = 1;
            neededSprites[0] = 0;
            neededSprites[18] = 1;
        }

        // Cells no longer needed are unloaded before the new ones are requested.
        for (int cell = 0; cell < 75; ++cell) {
            if (neededSprites[cell] == 0 && cellSprites[cell] != null) {
                setCellFlags(cell, 65535, 1, 0);
            }
        }

        updateAllSprites();

        // Cells already present are cleared, so neededSprites ends up listing only the sprites
        // still to load.
        for (int cell = 0; cell < 75; ++cell) {
            if (neededSprites[cell] == 1 && cellSprites[cell] != null) {
                neededSprites[cell] = 0;
            }
        }
    }

    private static void applyCellDefaults() {
        // Cell 62 asks for parts 0 and 1; every other cell asks for part 0 only.
        for (int cell = 0; cell < 75; ++cell) {
            if (neededSprites[cell] != 0) {
                switch (cell) {
                    case 0:
                    case 8:
                    case 31:
                    case 53:
                        setCellFlags(cell, 1, 0, 8);
                        break;
                    case 30:
                        setCellFlags(cell, 1, 0, 24);
                        break;
                    case 56:
                        setCellFlags(cell, 1, 0, 0);
                        break;
                    case 62:
                        setCellFlags(cell, 3, 0, 24);
                        break;
                    default:
                        setCellFlags(cell, 1, 0, 24);
                }
            }
        }

    }

    // Works through pending sound loads and unloads until one of them needs more time
    private static boolean processSoundRequests() {
        // Unloads are all done in one call, but the loop stops after the first load attempt, so at
        // most one sound loads per call.
        int sound = findSoundRequest(0);
        boolean finished = sound == -1;

        while (!finished) {
            boolean done = handleSoundRequest(sound);
            sound = findSoundRequest(sound + 1);
            finished = !done || sound == -1;
        }

        // At this point sound is the next pending index after the one just handled, not the sound
        // that was loaded.
        if (sound == 1) {
            openPack("/2");
            byte[] data = readAsset(35);

            try {
                Actor.loadData(data, 1, 44, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            releaseResources();
        }

        // True while work is still pending, so callers poll until it returns false.
        return sound >= 0;
    }

    /**
     * Returns true when the sound needs no more time now: nothing flagged, already loaded, or just
     * unloaded.
     */
    private static boolean handleSoundRequest(int sound) {
        boolean done = false;
        if (soundRequests[sound] == 0) {
            return true;
        }

        if ((soundRequests[sound] & 5) != 0) {
            if (Actor.isLoaded(sound)) {
                return true;
            }

            try {
                Actor.load("/2", sound, true);
                // If the load throws, bit 0 stays set and the sound is tried again on a later call.
                soundRequests[sound] &= ~1;
            } catch (Exception e) {
            }

            done = false;
        } else if ((soundRequests[sound] & 0xa) != 0) {
            if (!Actor.isLoaded(sound)) {
                return true;
            }

            try {
                Actor.unload(sound);
            } catch (Exception e) {
            }

            done = true;
        }

        return done;
    }

    private static int findSoundRequest(int start) {
        for (int sound = start; sound < 45; ++sound) {
            if (soundRequests[sound] != 0) {
                return sound;
            }
        }

        return -1;
    }

    private static int countSoundLoadRequests() {
        int count = 0;

        for (int sound = 0; sound < 45; ++sound) {
            if ((soundRequests[sound] & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * The visible row count is always 9. selectedIndex -1 means nothing is selected until the
     * first key.
     */
    private static void setMenu(int id, int[] items, int unused) {
        menuSource = items;
        menuItemCount = items.length;

        // menuItems must hold at least items.length entries.
        for (int i = 0; i < menuItemCount; ++i) {
            menuItemIds[i] = items[i];
        }

        int visibleRows = 9;
        menuId = id;
        firstVisible = 0;
        menuVisibleRows = visibleRows;
        selectedIndex = -1;
    }

    /**
     * The item is always marked disabled. With remove set, later entries shift down one place,
     * which reads menuItemIds[menuItemCount], so one spare slot is needed.
     */
    private static void removeMenuItem(int item, boolean remove) {
        boolean removed = false;

        for (int i = 0; i < menuItemCount; ++i) {
            if (menuItemIds[i] == item) {
                menuItemIds[i] |= Integer.MIN_VALUE;
                if (remove) {
                    removed = true;
                }
            }

            if (removed) {
                menuItemIds[i] = menuItemIds[i + 1];
            }
        }

        if (removed) {
            --menuItemCount;
            if (selectedIndex > menuItemCount) {
                selectedIndex = 0;
            }

            if (selectedIndex > menuVisibleRows - 1) {
                firstVisible = selectedIndex - (menuVisibleRows - 1);
            }

        }
    }

    private static void replaceMenuItem(int item, int replacement) {
        for (int i = 0; i < menuItemCount; ++i) {
            if (menuItemIds[i] == item) {
                menuItemIds[i] = replacement;
                return;
            }
        }

    }

    private static void handleMenuNavigation() {
        int key;

        // Keys 1 and 8 move up; navigation is ignored while input is off or inputState is 2.
        if (((key = findReleasedKey()) == 1 || key == 8) && canSelect && inputState != 2) {
            startSound(0, 7, false);
            // Disabled entries are skipped. At least one entry must be enabled, or this loop never
            // ends.
            do {
                if (--selectedIndex < firstVisible) {
                    --firstVisible;
                }
                if (selectedIndex < 0) {
                    selectedIndex = menuItemCount - 1;
                    // Wrapping up selects the last item and scrolls it to the bottom row, e.g. 12
                    // items in 9 rows gives firstVisible 3.
                    firstVisible = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
                }
            } while ((menuItemIds[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }

        // Keys 2 and 14 move down and wrap to the top.
        if ((key == 2 || key == 14) && canSelect && inputState != 2) {
            startSound(0, 7, false);
            do {
                if (++selectedIndex > firstVisible + menuVisibleRows - 1) {
                    ++firstVisible;
                }
                if (selectedIndex == menuItemCount) {
                    selectedIndex = 0;
                    firstVisible = 0;
                }
            } while ((menuItemIds[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    private static boolean updateTransition(boolean unused) {
        // A pending transition with no fade running starts by fading out.
        if (transitionType != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }

        if (fadeDirection > 0) {
            fadeLevel += frameDelta;
            needsRedraw = true;
            if (fadeLevel > 300) {
                fadeLevel = 300;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeLevel -= frameDelta;
            needsRedraw = true;
            // The transition takes effect when the fade-out reaches 0. Types 2 and 3 then fade
            // back in with the new pause state.
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeDirection = 0;
                if (transitionType == 4) {
                    requestStage(nextState);
                } else if (transitionType == 1) {
                    requestStage(4);
                } else if (transitionType == 2) {
                    popupOpen = true;
                    fadeDirection = 1;
                } else if (transitionType == 3) {
                    popupOpen = false;
                    fadeDirection = 1;
                }

                transitionType = 0;
                // Returns true only on the frame a fade finishes.
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the transition at once with no fade. A target is needed except for types 2 and 3,
     * and only types 4 and 1 report handled.
     */
    private static boolean startTransition(int type, int target, int[] items) {
        boolean handled = false;
        loadSteps = items;
        nextState = target;
        transitionType = type;

        if (type != 0 && nextState >= 0 || transitionType == 2 || transitionType == 3) {
            if (type == 4) {
                requestStage(nextState);
                nextState = -1;
                handled = true;
            } else if (type == 1) {
                requestStage(4);
                handled = true;
            } else if (transitionType == 2) {
                popupOpen = true;
                fadeDirection = 1;
            } else if (transitionType == 3) {
                popupOpen = false;
                fadeDirection = 1;
            }
        }

        transitionType = 0;
        return handled;
    }

    private static void drawMenu(int y) {
        // Rows sit 45 apart and start about half the block above y, so 9 rows run from y-176 to
        // y+184, roughly centred on y.
        int rowY = y - ((menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows) - 1) * 22;

        if (stage != 13) {
            screenGraphics.setColor(-1);
            drawArrow(105, rowY - 16, 0, 5);
        }

        cursorActor.setAnimation(0, 1);
        marqueeX -= 2;

        for (int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
            int slot;
            // The modulo keeps the slot inside the item list; with no items the loop never runs.
            if ((slot = (firstVisible + row) % menuItemCount) >= 0) {
                String name;
                if (menuSource != null) {
                    int index = menuItemIds[slot] & 0xfffffff;
                    name = labels[index % 1024];
                } else {
                    name = new StringBuffer().append(labels[0]).append(" ").append(slot + 1).toString();
                }

                cellSprites[77].measureText(name.toUpperCase(), null);
                int height = Sprite.textHeight;

                if ((menuItemIds[slot] & 0x80000000) == Integer.MIN_VALUE) {
                    cellSprites[77].setPalette(4);
                } else if (row + firstVisible == selectedIndex) {
                    cellSprites[77].setPalette(3);
                    if ((menuItemIds[slot] & 0x20000000) == 0x20000000) {
                        cellSprites[77].setPalette(5);
                    }

                    int key;
                    // The cursor shows animation 7 while moving down and 5 while moving up.
                    // Otherwise it snaps to the selected row.
                    if ((key = findReleasedKey()) != 2 && key != 14 || !canSelect) {
                        if (key != 1 && key != 8 || !canSelect) {
                            if (key != -1 && canSelect) {
                                cursorActor.setAnimation(0, 1);
                                cursorActor.setPosition(142, rowY - (height >> 1) + 10);
                            }
                        } else {
                            cursorActor.setAnimation(5, 1);
                        }
                    } else {
                        cursorActor.setAnimation(7, 1);
                    }
                } else {
                    cellSprites[77].setPalette(0);
                    if ((menuItemIds[slot] & 0x20000000) == 0x20000000) {
                        cellSprites[77].setPalette(5);
                    }
                }

                if ((menuItemIds[slot] & 0x40000000) == 0x40000000) {
                    iconDrawn = InputHandler.drawIcon(screenGraphics, images[1], Metrics2.ICON_X - 1, rowY + 2, 24);
                }

                if (stage != 12 && stage != 13 && stage != 14 && stage != 15) {
                    setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                    cellSprites[77].drawString(screenGraphics, name.toUpperCase(), screenWidth >> 1, rowY, 3);
                } else {
                    cellSprites[77].measureText(name.toUpperCase(), null);
                    // Long selected entries scroll as a repeating marquee
                    if (row + firstVisible == selectedIndex && Sprite.textWidth > 190) {
                        if (marqueeX < -Sprite.textWidth - 225) {
                            marqueeX = Sprite.textWidth + 225;
                        }

                        setClip(screenGraphics, 75, rowY - 10, 180, 60);
                        cellSprites[77].drawString(screenGraphics, name.toUpperCase(), marqueeX + Sprite.textWidth + 225, rowY, 6);
                        cellSprites[77].drawString(screenGraphics, name.toUpperCase(), marqueeX, rowY, 6);
                        cellSprites[77].drawString(screenGraphics, name.toUpperCase(), marqueeX - Sprite.textWidth - 225, rowY, 6);
                        needsRedraw = true;
                    } else {
                        setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
                        if (stage == 15) {
                            cellSprites[77].drawString(screenGraphics, name.toUpperCase(), 95, rowY, 6);
                        } else {
                            cellSprites[77].drawString(screenGraphics, name.toUpperCase(), 75, rowY, 6);
                        }
                    }
                }
            }

            rowY += 45;
        }

        // Steps back to the last drawn row so the down arrow sits under it.
        rowY -= 45;
        cursorActor.update(frameDelta);
        cursorActor.draw();
        if (stage != 13) {
            screenGraphics.setColor(-1);
            drawArrow(105, rowY + 16 - 4, 1, 5);
        }

    }

    /**
     * Type 0 is a plain message. The wrapped text and its height are cached for painting.
     */
    private static void showMessage(String message) {
        messageType = 0;
        messageId = -1;
        messageText = message;
        bannerText = cellSprites[77].wrapText(messageText, Layout.TEXT_WIDTH - 40);
        cellSprites[77].measureText(bannerText, null);
        messageHeight = Sprite.textHeight;
        needsRedraw = true;
    }

    /**
     * Type 1 is a dialog built from a label and clears the previous dialogResult.
     */
    private static void showPopup(int id, int unused, boolean option) {
        messageType = 1;
        isReady = option;
        messageId = id;
        messageText = labels[id % 1024];
        dialogResult = 0;
        bannerText = cellSprites[77].wrapText(messageText, Layout.TEXT_WIDTH - 40);
        cellSprites[77].measureText(bannerText, null);
        messageHeight = Sprite.textHeight;
        needsRedraw = true;
    }

    private static void updateMessage() {
        cursorActor.setAnimation(0, -1);
        int key = findReleasedKey();
        needsRedraw = true;
        // Key 18 confirms, and the message id picks the follow-up action.
        if (key == 18) {
            startSound(0, 8, false);
            // Confirming 114 opens the pause menu unless a resume (type 3) is already pending.
            if (messageId == 114 && transitionType != 3) {
                loadSteps = menuLoadSteps;
                nextState = 6;
                requestStage(4);
            }

            if (messageId == 41) {
                exitCode = -1;
            }

            if (messageId == 239) {
                loadLevel(true);
                requestStage(16);
            }

            if (messageId == 44) {
                clearCommonData();
                requestStage(23);
            }

            // Confirming 105 stays on the message shown below; other dialogs on stage 9 return to
            // state 9.
            if (stage == 9 && messageId != 105) {
                requestStage(9);
            }

            // Resets progress, rebuilds the main menu without item 102 unless extras are unlocked,
            // and replaces the dialog with a plain message.
            if (messageId == 105) {
                cursorActor.setPosition(232, 83);
                clearCommonData();
                saveCommonData();
                setMenu(3, settingsMenuIds, 9);
                if (!hasSaveGame) {
                    removeMenuItem(102, false);
                }

                buildSlots(0, 8, 0, 3, 0, 3);
                resetSlideOffsets(8, 0);
                initMenu();
                showMessage(labels[106]);
                popupOpen = true;
                messageFrame = frameCount;
            }

            if (messageType != 0) {
                transitionType = 3;
                menuRefresh = true;
                canSelect = true;
            } else if (frameCount - messageFrame > 2) {
                transitionType = 3;
                menuRefresh = true;
                canSelect = true;
            }
        }

        // Key 19 cancels dialogs only, with dialogResult 2.
        if (key == 19 && messageType != 0) {
            startSound(0, 9, false);
            if (messageId == 105) {
                requestStage(9);
            }

            menuRefresh = true;
            transitionType = 3;
            dialogResult = 2;
            canSelect = true;
        }

        inputState = 3;
        updateTransition(true);
        if (stage == 9 || stage == 6 || stage == 12) {
            needsRedraw = true;
        }

        actionPending = false;
    }

    private static void paintMessage() {
        if (messageType == 0) {
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            cellSprites[77].drawTextRange(screenGraphics, bannerText, screenWidth >> 1, screenHeight >> 1, 3, 0, bannerText.length());
            return;
        }

        if (messageType == 1) {
            // Stage 12 keeps the screen behind the dialog box instead of repainting the
            // background.
            if (stage != 12) {
                screenGraphics.setColor(0);
                fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            }

            sprites[1].drawFrame(screenGraphics, 32, Layout.SCREEN_WIDTH >> 1, Layout.SCREEN_HEIGHT >> 1, 0, 0, 0);
            cellSprites[77].setPalette(0);
            cellSprites[77].drawTextRange(screenGraphics, bannerText, screenWidth >> 1, screenHeight >> 1, 3, 0, bannerText.length());
            cellSprites[77].measureText(labels[6], null);
        }
    }

    /**
     * Layout: one skipped byte, a packed count, count packed cumulative end offsets, then one
     * UTF-8 block of ends[count-1] bytes. A count of 0 returns null, not an empty array.
     */
    private static String[] loadStringArray(String path, int index) {
        openPack(path);
        availableRecord(index);
        readByte();
        int count;
        if ((count = readPackedInt()) == 0) {
            releaseResources();
            return null;
        }

        String[] strings = new String[count];
        int[] ends = new int[count];

        for (int i = 0; i < count; ++i) {
            ends[i] = readPackedInt();
        }

        int size;
        byte[] data;
        readFully(data = new byte[size = ends[count - 1]], 0, size);
        releaseResources();

        int i = 0;
        try {
            // String i spans ends[i-1]..ends[i]; ends {3, 8} gives bytes 0..3 and 3..8. A decode
            // failure leaves the remaining entries null.
            for (; i < count; ++i) {
                if (i == 0) {
                    strings[i] = new String(data, 0, ends[i], "UTF-8");
                } else {
                    strings[i] = new String(data, ends[i - 1], ends[i] - ends[i - 1], "UTF-8");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strings;
    }

    private static void saveClip() {
        savedClipX = getClipX(screenGraphics);
        savedClipY = getClipY(screenGraphics);
        savedClipWidth = getClipWidth(screenGraphics);
        savedClipHeight = getClipHeight(screenGraphics);
    }

    private static void restoreClip() {
        int x = savedClipX;
        int y = savedClipY;
        int width = savedClipWidth;
        int height = savedClipHeight;
        setClip(screenGraphics, x, y, width, height);
    }

    private static void resetSaves() {
        saveCommonData();
        scoreData = null;
        // 27 shorts, all set to -1 as the empty score value.
        scoreData = new byte[54];
        for (int pos = 0; pos < scoreData.length; pos += 2) {
            writeShort(scoreData, pos, (short) -1);
        }

        saveScore();
    }

    private static void saveCommonData() {
        byte[] data;
        (data = new byte[15])[0] = 1;
        data[1] = (byte) volume;
        data[12] = (byte) (vibration ? 1 : 0);
        data[2] = (byte) (soundEnabled ? 1 : 0);
        data[3] = (byte) Actor.masterVolume;
        data[4] = (byte) (musicEnabled ? 1 : 0);
        data[7] = (byte) bootValues[0];
        data[8] = (byte) bootValues[1];
        data[9] = (byte) bootValues[2];
        if (!hasProgress) {
            data[7] = 0;
        } else {
            data[7] = (byte) bootValues[0];
        }

        // Only values 9 to 127 are capped at 8, since the comparison is on the signed byte.
        if (data[7] > 8) {
            data[7] = 8;
        }

        data[6] = (byte) levelIndex;
        if (data[6] > 8) {
            data[6] = 8;
        }

        data[10] = (byte) unlockedLevels;
        data[11] = hasProgress ? (byte) 1 : (byte) 0;
        data[14] = hasSaveGame ? (byte) 1 : (byte) 0;
        // Byte 13 stays 0 here; only saveLevelProgress writes difficulty.
        saveRecord("TT_COMMON", data);
    }

    public static void saveLevelProgress(int level) {
        byte[] data;
        // A missing, short or wrong-format record is rebuilt from defaults, which also resets the
        // scores, and then read again.
        if ((data = readRecord("TT_COMMON")) == null || data.length < 15 || data[0] != 1) {
            resetSaves();
            data = readRecord("TT_COMMON");
        }

        // Only the progress bytes are rewritten here; the settings bytes keep their stored values.
        data[6] = (byte) level;
        if (data[6] > 8) {
            data[6] = 8;
        }

        if (!hasProgress) {
            data[7] = 0;
        } else {
            data[7] = (byte) bootValues[0];
        }

        if (data[7] > 8) {
            data[7] = 8;
        }

        data[13] = (byte) difficulty;
        data[10] = (byte) unlockedLevels;
        data[14] = hasSaveGame ? (byte) 1 : (byte) 0;
        saveRecord("TT_COMMON", data);
    }

    private static void clearCommonData() {
        hasProgress = false;
        bootValues[0] = 0;
        bootValues[1] = 0;
        bootValues[2] = 0;
        unlockedLevels = 1;
        hasSaveGame = false;

        // scoreData must already be allocated.
        for (int pos = 0; pos < scoreData.length; pos += 2) {
            writeShort(scoreData, pos, (short) -1);
        }

        saveScore();
        saveCommonData();
    }


	private static void saveScore()
	{
		saveRecord("TT_SCORE", scoreData);
	}

	static void clearRecordBuffer()
	{
		for (int i = 0; i < saveData.length; i++)
		{
			saveData[i] = 0;
		}
		// Entity data starts at byte 92; the first 92 bytes stay zero here.
		dataOffset = 92;
	}

	/**
	 * Appends the entity's fields to saveData at dataOffset in a fixed group order: position,
	 * timers, velocity and acceleration, parameters, state, transform, then the flag byte. The
	 * entityFlags bits for the type pick the groups. A reader must test the same bits in the same
	 * order, because nothing marks group boundaries or the parameter count. saveData must have
	 * room for every selected group.
	 */
	public static void writeEntity(Device device)
	{
		// Entities with flag 8192 or 2097152, the NONE device, and entries with no type index
		// write nothing.
		if (device.hasFlag(Device.UNSAVED) || device.hasFlag(2097152) || device == Device.NONE || device.typeIndex < 0)
		{
			return;
		}
		short flags;
		if (((flags = Constants.entityFlags[device.typeIndex]) & 2) != 0)
		{
			// Positions are stored as 16 bits, so values outside -32768..32767 wrap.
			writeShort(saveData, dataOffset, (short) device.posX);
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) device.posY);
			dataOffset += 2;
		}
		if ((flags & 0x10) != 0)
		{
			writeInt(saveData, dataOffset, device.status);
			dataOffset += 4;
			writeInt(saveData, dataOffset, device.statusExtra);
			dataOffset += 4;
		}
		if ((flags & 4) != 0)
		{
			// Only bits 8 to 23 are kept, so the low 8 bits are lost. For example, 0x12345 is
			// stored as 0x123.
			writeShort(saveData, dataOffset, (short) (device.minX >> 8));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) (device.minY >> 8));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) (device.maxX >> 8));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) (device.maxY >> 8));
			dataOffset += 2;
		}
		if ((flags & 8) != 0 && device.stats != null)
		{
			for (int i = 0; i < device.stats.length; i++)
			{
				writeInt(saveData, dataOffset, device.stats[i]);
				dataOffset += 4;
			}
		}
		if ((flags & 0x40) != 0)
		{
			writeShort(saveData, dataOffset, (short) device.getAnimation());
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) device.animator.getCurrentFrame());
			dataOffset += 2;
			writeInt(saveData, dataOffset, device.animId);
			dataOffset += 4;
		}
		if ((flags & 0x20) != 0)
		{
			// Rotation keeps only its upper 16 bits. The offsets are cut to 16 bits, sign-extended
			// and stored in 4 bytes each; for example, 0x18000 becomes -32768.
			writeShort(saveData, dataOffset, (short) (device.rotation >> 16));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) device.scale);
			dataOffset += 2;
			writeInt(saveData, dataOffset, (short) device.actionArg);
			dataOffset += 4;
			writeInt(saveData, dataOffset, (short) device.actionArg2);
			dataOffset += 4;
		}
		if ((flags & 0x80) != 0)
		{
			// This is one byte: 1 when flagged, otherwise 0.
			saveData[dataOffset++] = device.hasFlag(Device.DONE) ? (byte) 1 : (byte) 0;
		}
	}

	static void clearEntries()
	{
		for (int i = 0; i < entityTable.length; i++)
		{
			entityTable[i] = 0;
		}
		// Resetting the count makes the next appendEntry write at offset 0.
		entryCount = 0;
	}

	/**
	 * Each entry is 6 bytes: a 2-byte id, then timerA cut to 16 bits and sign-extended into 4
	 * bytes. entityTable holds length/6 entries, and entryCount is the next free one.
	 */
	public static void appendEntry(Device device)
	{
		byte[] entry;
		writeShort(entry = new byte[6], 0, (short) device.id);
		writeInt(entry, 2, (short) device.status);
		System.arraycopy(entry, 0, entityTable, entryCount++ * 6, 6);
	}

	private static void reset()
	{
		pageRows = new short[40][][];
		layoutData = new short[40][][];
		for (int i = 0; i < 40; i++)
		{
			pageRows[i] = null;
			layoutData[i] = null;
		}
		sprites = new Sprite[5];
		for (int i = 0; i < 5; i++)
		{
			sprites[i] = null;
		}
		menuElements = null;
		menuRowTemplates = null;
		actorSprites = null;
		pairedMode = false;
	}

	private static void clearSlots()
	{
		actorSprites = null;
		// Slot 1 is left untouched. Slot 2 keeps its sprite but still has its release run. The
		// release index is offset by extraData.length, and a result of -1 from indexOfByte means
		// there is nothing to release.
		for (int i = 0; i < 5; i++)
		{
			if (i != 1)
			{
				if (i != 2)
				{
					sprites[i] = null;
				}
				byte index;
				if ((index = indexOfByte(defaultByteRows, (byte) i)) != -1)
				{
					Sprite.releaseSlot(index + extraData.length);
				}
			}
		}
		if (cellSprites[28] != null)
		{
			cellSprites[28] = null;
		}
	}

	private static void decodePage(int index, boolean unused)
	{
		// A page already parsed is not read again. copyPage rebuilds the working rows in pageRows
		// from the parsed rows in layoutData, which undoes any changes made to them since.
		if (pageRows[index] != null)
		{
			copyPage(index);
			return;
		}
		openPack("/8");
		int page = index;
		byte[] data = readAsset(index);
		int count = 0;
		int next;
		int size;
		// First pass: count records, each an 8-byte header plus a payload sized by its type
		for (int pos = 0; pos < data.length; pos = next + size)
		{
			count++;
			int start = pos;
			int type = data[start] & 0xff;
			pos += 8;
			next = pos;
			// These payload sizes must equal the bytes each case of the second pass reads after
			// readHeader, or every later record is misread. For example, type 201 is an 8-byte
			// header plus two shorts and five single bytes, 17 bytes in all. Unknown types count
			// as a bare header.
			switch (type)
			{
				case 201:
					size = 9;
					break;
				case 202:
					size = 10;
					break;
				case 203:
					size = 14;
					break;
				case 204:
					size = 15;
					break;
				case 205:
					size = 18;
					break;
				case 206:
					size = 12;
					break;
				case 207:
					size = 13;
					break;
				case 208:
					size = 1;
					break;
				case 209:
					size = 14;
					break;
				default:
					size = 0;
					break;
			}
		}
		int offset = 0;
		layoutData[page] = new short[count][];
		pageRows[page] = new short[count][];
		for (int r = 0; r < count; r++)
		{
			int start = offset;
			int type = data[start] & 0xff;
			int length = 5 + recordSize(type);
			layoutData[page][r] = new short[length];
			switch (type)
			{
				case 201:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					record[5] = readShort(src, position);
					position += 2;
					record[6] = readShort(src, position);
					position += 2;
					int at12 = position;
					record[7] = (short) (src[at12] & 0xff);
					position++;
					int at13 = position;
					record[8] = (short) (src[at13] & 0xff);
					position++;
					int at14 = position;
					record[9] = (short) (src[at14] & 0xff);
					position++;
					int at15 = position;
					record[10] = (short) (src[at15] & 0xff);
					position++;
					int at16 = position;
					record[11] = (short) (src[at16] & 0xff);
					position++;
					offset = position;
					break;
				}
				case 202:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					record[5] = readShort(src, position);
					position += 2;
					record[6] = readShort(src, position);
					position += 2;
					int at12 = position;
					record[7] = (short) (src[at12] & 0xff);
					position++;
					int at13 = position;
					record[8] = (short) (src[at13] & 0xff);
					position++;
					int at14 = position;
					record[9] = (short) (src[at14] & 0xff);
					position++;
					int at15 = position;
					record[10] = (short) (src[at15] & 0xff);
					position++;
					int at16 = position;
					record[11] = (short) (src[at16] & 0xff);
					position++;
					int at17 = position;
					record[12] = (short) (src[at17] & 0xff);
					position++;
					offset = position;
					break;
				}
				case 203:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					record[5] = readShort(src, position);
					position += 2;
					record[6] = readShort(src, position);
					position += 2;
					int at12 = position;
					record[7] = (short) (src[at12] & 0xff);
					position++;
					int at13 = position;
					record[8] = (short) (src[at13] & 0xff);
					position++;
					int at14 = position;
					record[9] = (short) (src[at14] & 0xff);
					position++;
					int at15 = position;
					record[10] = (short) (src[at15] & 0xff);
					position++;
					int at16 = position;
					record[11] = (short) (src[at16] & 0xff);
					position++;
					int at17 = position;
					record[12] = (short) (src[at17] & 0xff);
					position++;
					int at18 = position;
					record[13] = (short) (src[at18] & 0xff);
					position++;
					int at19 = position;
					record[14] = (short) (src[at19] & 0xff);
					position++;
					int at20 = position;
					record[15] = (short) (src[at20] & 0xff);
					position++;
					int at21 = position;
					record[16] = (short) (src[at21] & 0xff);
					position++;
					offset = position;
					break;
				}
				case 204:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					record[5] = readShort(src, position);
					position += 2;
					record[6] = readShort(src, position);
					position += 2;
					int at12 = position;
					record[7] = (short) (src[at12] & 0xff);
					position++;
					int at13 = position;
					record[8] = (short) (src[at13] & 0xff);
					position++;
					int at14 = position;
					record[9] = (short) (src[at14] & 0xff);
					position++;
					int at15 = position;
					record[10] = (short) (src[at15] & 0xff);
					position++;
					int at16 = position;
					record[11] = (short) (src[at16] & 0xff);
					position++;
					record[12] = readShort(src, position);
					position += 2;
					record[13] = readShort(src, position);
					position += 2;
					record[14] = readShort(src, position);
					position += 2;
					offset = position;
					break;
				}
				case 205:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					int at12 = position;
					record[5] = (short) (src[at12] & 0xff);
					position++;
					int at13 = position;
					record[6] = (short) (src[at13] & 0xff);
					position++;
					int at14 = position;
					record[7] = (short) (src[at14] & 0xff);
					position++;
					int at15 = position;
					record[8] = (short) (src[at15] & 0xff);
					position++;
					int at16 = position;
					record[9] = (short) (src[at16] & 0xff);
					position++;
					int at17 = position;
					record[10] = (short) (src[at17] & 0xff);
					position++;
					int at18 = position;
					record[11] = (short) (src[at18] & 0xff);
					position++;
					int at19 = position;
					record[12] = (short) (src[at19] & 0xff);
					position++;
					record[13] = readShort(src, position);
					position += 2;
					record[14] = readShort(src, position);
					position += 2;
					record[15] = readShort(src, position);
					position += 2;
					record[16] = readShort(src, position);
					position += 2;
					// The last two bytes are skipped; slot 17 starts out unset
					record[17] = -1;
					position += 2;
					offset = position;
					break;
				}
				case 206:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					int at12 = position;
					record[5] = (short) (src[at12] & 0xff);
					position++;
					record[6] = readShort(src, position);
					position += 2;
					record[7] = readShort(src, position);
					position += 2;
					int at13 = position;
					record[8] = (short) (src[at13] & 0xff);
					position++;
					int at14 = position;
					record[9] = (short) (src[at14] & 0xff);
					position++;
					int at15 = position;
					record[10] = (short) (src[at15] & 0xff);
					position++;
					int at16 = position;
					record[11] = (short) (src[at16] & 0xff);
					position++;
					int at17 = position;
					record[12] = (short) (src[at17] & 0xff);
					position++;
					int at18 = position;
					record[13] = (short) (src[at18] & 0xff);
					position++;
					int at19 = position;
					record[14] = (short) (src[at19] & 0xff);
					position++;
					offset = position;
					break;
				}
				case 207:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					int at12 = position;
					// Type 207 keeps its bytes signed (-128..127), unlike the other types.
					record[5] = src[at12];
					position++;
					int at13 = position;
					record[6] = src[at13];
					position++;
					int at14 = position;
					record[7] = src[at14];
					position++;
					int at15 = position;
					record[8] = src[at15];
					position++;
					int at16 = position;
					record[9] = src[at16];
					position++;
					int at17 = position;
					record[10] = src[at17];
					position++;
					int at18 = position;
					record[11] = src[at18];
					position++;
					int at19 = position;
					record[12] = src[at19];
					position++;
					int at20 = position;
					record[13] = src[at20];
					position++;
					int at21 = position;
					record[14] = src[at21];
					position++;
					int at22 = position;
					record[15] = src[at22];
					position++;
					int at23 = position;
					record[16] = src[at23];
					position++;
					int at24 = position;
					record[17] = src[at24];
					position++;
					offset = position;
					break;
				}
				case 208:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					int at12 = position;
					record[5] = (short) (src[at12] & 0xff);
					position++;
					offset = position;
					break;
				}
				case 209:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int position = readHeader(src, begin, record);
					record[5] = readShort(src, position);
					position += 2;
					record[6] = readShort(src, position);
					position += 2;
					record[7] = readShort(src, position);
					position += 2;
					record[8] = readShort(src, position);
					position += 2;
					int at12 = position;
					record[9] = (short) (src[at12] & 0xff);
					position++;
					int at13 = position;
					record[10] = (short) (src[at13] & 0xff);
					position++;
					int at14 = position;
					record[11] = (short) (src[at14] & 0xff);
					position++;
					int at15 = position;
					record[12] = (short) (src[at15] & 0xff);
					position++;
					int at16 = position;
					record[13] = (short) (src[at16] & 0xff);
					position++;
					int at17 = position;
					record[14] = (short) (src[at17] & 0xff);
					position++;
					offset = position;
					break;
				}
				default:
					offset = readHeader(data, offset, layoutData[page][r]);
					break;
			}
		}
		copyPage(page);
		releaseResources();
	}

	private static void copyPage(int page)
	{
		// Rows are copied element by element into fresh arrays, so later writes to pageRows never
		// reach layoutData. The row length comes from the type stored in slot 0.
		for (int r = layoutData[page].length - 1; r >= 0; r--)
		{
			int length = 5 + recordSize(layoutData[page][r][0]);
			pageRows[page][r] = new short[length];
			for (int k = length - 1; k >= 0; k--)
			{
				pageRows[page][r][k] = layoutData[page][r][k];
			}
		}
	}

	/**
	 * Reads the 8-byte header that every record shares. Slot 0 gets the type as an unsigned byte,
	 * slots 1 to 3 get three shorts (drawPage uses slots 2 and 3 as x and y), and slot 4 gets an
	 * unsigned byte. Returns the offset of the payload.
	 */
	private static int readHeader(byte[] data, int offset, short[] record)
	{
		int pos = offset;
		record[0] = (short) (data[pos] & 0xff);
		offset++;
		record[1] = readShort(data, offset);
		offset += 2;
		record[2] = readShort(data, offset);
		offset += 2;
		record[3] = readShort(data, offset);
		offset += 2;
		int at4 = offset;
		record[4] = (short) (data[at4] & 0xff);
		offset++;
		return offset;
	}

	/**
	 * Returns the number of short slots after the five header slots, not a byte count. Type 205
	 * reads 18 payload bytes (eight bytes, four shorts, two skipped) into 13 slots, so its record
	 * is 18 shorts long. Unknown types get 0 and keep a bare 5-slot record.
	 */
	private static int recordSize(int type)
	{
		switch (type)
		{
			case 201:
				return 7;
			case 202:
				return 8;
			case 203:
				return 12;
			case 204:
				return 10;
			case 205:
				return 13;
			case 206:
				return 10;
			case 207:
				return 13;
			case 208:
				return 1;
			case 209:
				return 10;
			default:
				return 0;
		}
	}

	private static void drawPage(int index)
	{
		// decodePage must already have filled pageRows[index]. Null rows are skipped.
		for (int r = 0; r < pageRows[index].length; r++)
		{
			int row = r;
			int page = index;
			if (pageRows[page][row] != null)
			{
				short[] record = pageRows[page][row];
				switch (record[0])
				{
					case 201:
					{
						short[] record1 = record;
						short x = record[2];
						short y = record1[3];
						short w = record1[5];
						short h = record1[6];
						// Slots 7, 8 and 9 form a 24-bit RGB value; for example, 0x12, 0x34, 0x56
						// gives 0x123456.
						int color = (record1[7] & 0xff) << 16 | (record1[8] & 0xff) << 8 | record1[9] & 0xff;
						screenGraphics.setColor(color);
						drawRect(screenGraphics, x, y, w, h);
						break;
					}
					case 202:
					{
						short[] record1 = record;
						short x = record[2];
						short y = record1[3];
						short w = record1[5];
						short h = record1[6];
						int green = record1[8] & 0xff;
						int blue = record1[9] & 0xff;
						int alpha = record1[10] & 0xff;
						int opacity;
						// Slot 7 becomes the top byte and slots 8 to 10 the lower three; for
						// example, 0x80, 0x12, 0x34, 0x56 gives 0x80123456. A top byte of 0 draws
						// nothing. A top byte of 255 goes through setColor, which ignores the top
						// byte.
						int argb = (opacity = record1[7] & 0xff) << 24 | green << 16 | blue << 8 | alpha;
						if (opacity != 0)
						{
							if (opacity == 255)
							{
								screenGraphics.setColor(argb);
								fillRect(screenGraphics, x, y, w, h);
							} else
							{
								setFillColor(argb);
								fillBlendedRect(screenGraphics, x, y, w, h);
							}
						}
						break;
					}
					case 205:
						drawElement(record, 0, 0);
						break;
					// Types 206 and 208 both draw the slot display. Types 203, 204 and 207 draw
					// nothing here.
					case 206:
						drawSlots();
						break;
					case 208:
						drawSlots();
						break;
					case 209:
					{
						short[] record1 = record;
						short x = record[2];
						short y = record1[3];
						short w = record1[5];
						short h = record1[6];
						short startAngle = record1[7];
						short arcAngle = record1[8];
						int blue = record1[10] & 0xff;
						int alpha = record1[11] & 0xff;
						int green = record1[12] & 0xff;
						int opacity;
						// This uses the same packing as type 202 but from slots 9 to 12. Slots 7
						// and 8 are passed to fillArc after the size.
						int argb = (opacity = record1[9] & 0xff) << 24 | blue << 16 | alpha << 8 | green;
						if (opacity != 0)
						{
							if (opacity == 255)
							{
								screenGraphics.setColor(argb);
								fillArc(screenGraphics, x, y, w, h, startAngle, arcAngle);
							} else
							{
								screenGraphics.setColor(argb);
								screenGraphics.setGrayScale(opacity);
								fillArc(screenGraphics, x, y, w, h, startAngle, arcAngle);
							}
						}
						break;
					}
				}
			}
		}
	}

	private static void drawMenuEntry(int labelIndex, int unused, short[] element, int baseX, int baseY) {
		// Indices wrap at 1024.
		String label = labels[labelIndex % 1024];
		int palette = -1;
		int ox = 0;
		int oy = baseY;
		short[] el = element;
		String tmp = label;
		short startDelay = el[12];
		short offsetX = el[13];
		short offsetY = el[14];
		// Offsets apply only while sliding in (phase 0), sliding out (phase 2) or at timer 0, so
		// in phase 1 the element sits at its stored place. startDelay delays the element, offsetX/offsetY are its
		// full x/y offset, and overshootX/overshootY overshoot 2% the other way.
		if (phase == 0 || phase == 2 || menuTimer == 0) {
			int t = 900 - menuTimer;
			int step = t - startDelay;
			int overshootX = -(offsetX << 1) / 100;
			int overshootY = -(offsetY << 1) / 100;
			// With startDelay 0 and offsetX 450: timer 0 gives step 45 and weight 990/1035, so ox = -9 + 430 =
			// 421; timer 900 gives step 0 and ox -9; timer 1000 gives step -5 and ox -9*5/15 = -3. step of
			// 46 or more keeps the full offset, and step of -6 or less keeps none.
			if ((step = step * 50 / 1000) >= 0) {
				int totalW = 0;
				int accumW = 0;
				for (int i = 1; i <= 45; i++) {
					totalW += i;
					if (i >= step) {
						accumW += i;
					}
				}
				ox += overshootX + (offsetX * (totalW - accumW) / totalW);
				oy += overshootY + (offsetY * (totalW - accumW) / totalW);
			} else {
				int totalW = 0;
				int accumW = 0;
				for (int i = 1; i <= 5; i++) {
					totalW += i;
					if (i >= -step) {
						accumW += i;
					}
				}
				ox += overshootX * accumW / totalW;
				oy += overshootY * accumW / totalW;
			}
		}
		// Only the leftward offset is clamped; oy has no limit.
		if (ox < -180) {
			ox = -180;
		}
		int boxFrame = 3;
		if (el[8] == 1) {
			palette = 0;
		} else if (el[8] == 2) {
			palette = 4;
		} else {
			palette = 3;
			int width = screenWidth;
			int height = screenHeight;
			setClip(screenGraphics, 0, 0, width, height);
			boxFrame = 4;
			if (cursorActor.getState() == 0) {
				cursorActor.setAnimation(0, 1);
			}
			if (cursorActor.flags == 1) {
				cursorActor.setAnimation(2, 1);
				if (stage == 23 || stage == 9 || stage == 25) {
					cursorActor.x -= 37;
				} else {
					cursorActor.x -= 37;
				}
				// While bit 0 is set, cursorActor moves 37 pixels left per call until clamped at
				// 232. From x 640 that takes 12 calls, and -2 clears only bit 0.
				if (cursorActor.x < 232) {
					cursorActor.flags &= -2;
					cursorActor.setAnimation(0, 1);
					cursorActor.x = 232;
				}
			}
			if ((cursorActor.getState() == 5 || cursorActor.getState() == 7) && cursorActor.isAnimationDone()) {
				cursorActor.setAnimation(0, 1);
			}
			if (menuState3 == 3 && cursorActor.getState() == 0) {
				cursorActor.setPosition((el[2] + ox) - 30, el[3] + oy + 20);
			}
		}
		if (tmp.equals(labels[77])) {
			palette = 5;
			InputHandler.drawIcon(screenGraphics, images[1], (el[2] + ox) - 110, el[3] + oy + 10, 20);
		}
		if (tmp.equals(labels[80])) {
			palette = 5;
		}
		// This is a one-shot: the flag is cleared right after switching to the outro state.
		if (menuChoicePending) {
			canSelect = false;
			menuState3 = 2;
			cursorActor.setAnimation(2, -1);
			canBack = true;
			menuChoicePending = false;
		}
		if (cursorActor.getState() == 2 && menuClosing && cursorActor.flags == 0) {
			cursorActor.setAnimation(2, 1);
			if (stage == 9) {
				cursorActor.x += 37;
			} else if (stage == 23 || stage == 25) {
				cursorActor.x += 7;
			} else {
				cursorActor.x += 3;
			}
		}
		Sprite s = sprites[1];
		Graphics g = screenGraphics;
		int frameX = el[2] + ox - 30;
		int frameY = el[3] + oy;
		int drawX = frameX;
		int frame = boxFrame;
		Graphics graphics = g;
		s.drawFrame(graphics, frame, drawX, frameY, 0, 0, 0);
		Sprite cell = cellSprites[77];
		String text = tmp;
		cell.measureText(text, null);
		if (Sprite.textWidth <= 205 || !canSelect) {
			int width = screenWidth;
			int height = screenHeight;
			setClip(screenGraphics, 0, 0, width, height);
			saveClip();
			if (Sprite.textWidth > 205) {
				setClip(screenGraphics, 390, el[3] + oy, 205, sprites[1].getFrameHeight(3));
			}
			drawLabel(tmp, el[2] + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], palette);
			restoreClip();
			return;
		} else {
			// text wider than the box scrolls as a repeating marquee
			saveClip();
			// The three copies are spaced textWidth + 225 apart, and the wrap moves textScrollX by
			// two spacings, so the copy that stood near x 0 reappears there. Each call moves the
			// text 4 pixels.
			if ((textScrollX -= 4) < -Sprite.textWidth - 225) {
				textScrollX = Sprite.textWidth + 225;
			}
			int clipY = el[3] + oy;
			int clipHeight = sprites[1].getFrameHeight(3);
			setClip(screenGraphics, 390 + ox, clipY, 205, clipHeight);
			drawLabel(tmp, textScrollX + Sprite.textWidth + 225 + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], palette);
			drawLabel(tmp, textScrollX + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], palette);
			drawLabel(tmp, textScrollX - Sprite.textWidth - 225 + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], palette);
			restoreClip();
			return;
		}
	}

	private static void drawLabel(String label, int x, int y, int maxWidth, int height, int align, int unused, int frameSel, int newAlpha) {
		int anchorFlags = 0;
		int drawY = 0;
		int spriteIndex = (frameSel == 0) ? 76 : 77;
		switch (align) {
			case 0:
				// 16, 2, 32 and the added 4 are the MIDP TOP, VCENTER, BOTTOM and LEFT anchors. An
				// unknown align leaves y at 0 with LEFT only.
				anchorFlags = 16;
				drawY = y;
				break;
			case 1:
				anchorFlags = 2;
				drawY = y + (height >> 1);
				break;
			case 2:
				anchorFlags = 32;
				drawY = y + height;
				break;
			default:
				break;
		}
		int flags = anchorFlags | 4;
		int drawX = x;
		int savedAlpha = cellSprites[spriteIndex].getPalette();
		if (newAlpha >= 0) {
			// A negative newAlpha keeps the current alpha, and the saved value is restored either
			// way.
			cellSprites[spriteIndex].setPalette(newAlpha);
		}
		if (label == null) {
			// A null label is drawn as a red 205-wide rectangle.
			screenGraphics.setColor(16711680);
			drawRect(screenGraphics, drawX, drawY, 205, height);
		} else {
			cellSprites[spriteIndex].drawString(screenGraphics, label, x, drawY, flags);
		}
		cellSprites[spriteIndex].setPalette(savedAlpha);
	}

	private static void drawElement(short[] element, int baseX, int baseY) {
		short spriteId = element[5];
		short frame = element[6];
		short actorIndex = element[17];
		short startDelay = element[14];
		short offsetX = element[15];
		short offsetY = element[16];
		Sprite s;
		if ((s = sprites[spriteId]) == null) {
			return;
		}
		// This is the same easing as drawMenuEntry, but here index 14 is the delay and 15/16 the x/y
		// offset.
		if (phase == 0 || phase == 2 || menuTimer == 0) {
			int timeLeft = 900 - menuTimer;
			int stepsLeft = timeLeft - startDelay;
			int overshootX = -(offsetX << 1) / 100;
			int overshootY = -(offsetY << 1) / 100;
			if ((stepsLeft = stepsLeft * 50 / 1000) >= 0) {
				int totalW = 0;
				int accumW = 0;
				for (int weight = 1; weight <= 45; weight++) {
					totalW += weight;
					if (weight >= stepsLeft) {
						accumW += weight;
					}
				}
				baseX += overshootX + (offsetX * (totalW - accumW) / totalW);
				baseY += overshootY + (offsetY * (totalW - accumW) / totalW);
			} else {
				int totalW = 0;
				int accumW = 0;
				for (int weight = 1; weight <= 5; weight++) {
					totalW += weight;
					if (weight >= -stepsLeft) {
						accumW += weight;
					}
				}
				baseX += overshootX * accumW / totalW;
				baseY += overshootY * accumW / totalW;
			}
		}
		int savedAlpha = s.getPalette();
		if (element[9] == 1) {
			s.setPalette(element[8]);
		}
		// An element with a live actor is positioned and reset instead of being drawn here.
		if (actorIndex >= 0 && actorSprites[actorIndex].getState() >= 0) {
			actorSprites[actorIndex].setPosition(element[2] + baseX, element[3] + baseY);
			actorSprites[actorIndex].draw();
		} else {
			Graphics g = screenGraphics;
			int elementX = element[2] + baseX;
			int elementY = element[3] + baseY;
			int drawX = elementX;
			Graphics graphics = g;
			s.drawFrame(graphics, frame, drawX, elementY, 0, 0, 0);
		}
		s.setPalette(savedAlpha);
	}

	private static void buildSlots(int unusedA, int layer, int unusedB, int unusedC, int unusedD, int unusedE) {
		if (layoutData[layer][0][0] == 206) {
			int rowCount = 3;
			int firstRow = 0;
			int paletteLayer = 3;
			int headerRow = 0;
			int layerIndex = layer;

			pairedMode = false;
			menuPage = layerIndex;
			menuHeaderRow = headerRow;
			templatePage = paletteLayer;
			templateFirstRow = firstRow;
			templateRowCount = rowCount;
			short[] header = pageRows[layerIndex][headerRow];
			menuRowTemplates = new short[templateRowCount][];
			for (int row = 0; row < templateRowCount; row++) {
				menuRowTemplates[row] = pageRows[templatePage][templateFirstRow + row];
			}
			allocSlots(true);
			menuVisibleRows = header[8];
			// Stage 11 keeps the previous scroll and selection across a rebuild.
			if (stage != 11) {
				int visibleRows = menuVisibleRows;
				menuScroll = 0;
				menuVisibleRows = visibleRows;
				selectedIndex = -1;
				confirmedItem = -1;
			}
			int baseX = 0;
			int baseY = 0;
			short areaX = header[2];
			short areaY = header[3];
			short areaWidth = header[6];
			short areaHeight = header[7];
			short rowHeight = header[9];
			short rowGap = header[10];
			// Only the first visibleCount plain cells get hit rectangles. Stage 9 without
			// isCheated drops one more, and stage 7 caps the count at bootValues[0].
			int visibleCount = (menuVisibleRows < menuItemCount) ? menuVisibleRows : menuItemCount;
			if (stage == 9 && !hasSaveGame) {
				visibleCount--;
			}
			if (stage == 7) {
				visibleCount = (visibleCount < bootValues[0]) ? visibleCount : bootValues[0];
			}
			menuHitRects = new int[visibleCount][];
			int totalHeight = 0;
			for (int row = 0; row < menuItemCount; row++) {
				totalHeight += rowHeight + rowGap;
			}
			// 4 rows of 40 with gap 10 give 190, so middle alignment puts baseY at areaY +
			// areaHeight/2 - 95.
			int usedHeight = totalHeight - rowGap;
			// header[11] picks left/center/right and header[12] top/middle/bottom; any other value
			// leaves the base at 0.
			switch (header[11]) {
				case 0:
					baseX = areaX;
					break;
				case 1:
					baseX = areaX + areaWidth / 2;
					break;
				case 2:
					baseX = areaX + areaWidth;
					break;
				default:
					break;
			}
			switch (header[12]) {
				case 0:
					baseY = areaY;
					break;
				case 1:
					baseY = areaY + areaHeight / 2 - usedHeight / 2;
					break;
				case 2:
					baseY = areaY + areaHeight - usedHeight;
					break;
				default:
					break;
			}
			// With n = menuItemCount, icon cells fill 0..3n-1 and label cells 3n..6n-1, each in three
			// columns: plain, selected, marked. This fits the 6 * menuItemIds.length cells from
			// allocSlots(true) only while menuItemCount <= menuItemIds.length.
			for (int row = 0; row < menuItemCount; row++) {
				int columnCount = menuRowTemplates.length;
				for (int column = 0; column < columnCount; column++) {
					int index = menuItemCount * column + row;
					int y = baseY + (rowHeight + rowGap) * row + rowHeight / 2;
					short[] cell = makeElement(menuPage, index, baseX, y, menuRowTemplates[column]);
					menuElements[menuItemCount * column + row] = cell;
					createActor(menuItemCount * column + row, cell);
					if (menuItemCount * column + row < visibleCount) {
						menuHitRects[menuItemCount * column + row] = new int[4];
						// The hit rectangle {x, y, w, h} spans the row plus its gap, so rows tile
						// without holes, and x sits 30 left like the frame drawMenuEntry draws.
						menuHitRects[menuItemCount * column + row][0] = areaX - 30;
						menuHitRects[menuItemCount * column + row][1] = cell[3] - rowHeight / 2;
						menuHitRects[menuItemCount * column + row][2] = areaWidth;
						menuHitRects[menuItemCount * column + row][3] = rowHeight + rowGap;
					}
					// label cell (type 204) paired with the icon cell above
					int rowTop = baseY + (rowHeight + rowGap) * row;
					int labelIndex = menuItemCount * (column + columnCount) + row;
					int owner = menuPage;
					short[] layoutHeader = pageRows[menuPage][menuHeaderRow];
					short[] palette = menuRowTemplates[column];
					int size = recordSize(204);
					short[] element;
					(element = new short[size + 5])[0] = 204;
					element[1] = (short) owner;
					element[2] = areaX;
					element[3] = (short) rowTop;
					element[4] = (short) size;
					element[5] = layoutHeader[6];
					element[6] = layoutHeader[9];
					element[7] = palette[13];
					element[8] = palette[14];
					element[9] = layoutHeader[13];
					element[10] = layoutHeader[14];
					element[11] = 0;
					element[12] = 0;
					// drawMenuEntry reads indices 12 to 14 as delay and offset, so the label does not
					// slide until resetSlideOffsets sets them.
					element[13] = 0;
					element[14] = 0;
					menuElements[menuItemCount * (column + columnCount) + row] = element;
				}
			}
			return;
		}
		int row = 0;
		int headerRow = 0;
		int layerIndex = layer;
		confirmedItem = -1;
		pairedMode = true;
		menuPage = layerIndex;
		menuHeaderRow = headerRow;
		templatePage = -1;
		templateFirstRow = -1;
		templateRowCount = -1;
		int count = pageRows[layerIndex].length - 1;
		allocSlots(false);
		// Row 2i+1 is the icon template and 2i+2 the text. The walk stops at the first null row or
		// the layer's end.
		for (int index = 0; index < count && (row = (index << 1) + 1) < pageRows[layerIndex].length; index++) {
			if (pageRows[layerIndex][row] == null) {
				break;
			}
			short[] icon = makeElement(layerIndex, index << 1, pageRows[layerIndex][row][2], pageRows[layerIndex][row][3], pageRows[layerIndex][row]);
			menuElements[index * 2] = icon;
			createActor(index * 2, icon);
			// The text row is stored by reference, so later writes through menuElements
			// (highlightSlot zeroing indices 13 and 14) change pageRows itself.
			short[] text = pageRows[layerIndex][row + 1];
			menuElements[(index << 1) + 1] = text;
		}
	}

	private static void allocSlots(boolean listMode) {
		if (listMode) {
			int i;
			// List mode needs 3 actors and 6 cells per entry, while paired mode needs 2 cells with
			// its actor at the first of them.
			int size = (i = menuItemIds.length) * 3 + menuItemIds.length * 3;
			actorSprites = new Actor[i *= 3];
			menuElements = new short[size][];
			return;
		}
		int length = menuItemIds.length;
		int size = length + menuItemIds.length;
		actorSprites = new Actor[size];
		menuElements = new short[size][];
	}

	private static short[] makeElement(int layerIndex, int index, int x, int y, short[] template) {
		int size = recordSize(205);
		short[] element;
		(element = new short[size + 5])[0] = 205;
		element[1] = (short) layerIndex;
		element[2] = (short) x;
		element[3] = (short) y;
		element[4] = (short) size;
		element[5] = template[5];
		// Index 6 is the frame drawElement draws, 7 an animation createActor loops when >= 0, 8 an
		// alpha applied because 9 is 1, and 17 the actor slot.
		element[6] = -1;
		element[7] = template[6];
		element[8] = template[9];
		element[9] = 1;
		element[10] = 1;
		element[11] = 0;
		element[12] = 0;
		element[13] = 0;
		element[14] = 0;
		element[15] = 0;
		element[16] = 0;
		element[17] = (short) index;
		return element;
	}


	private static void initMenu() {
		menuTimer = 0;
		phase = 0;
	}

	/**
	 * Phase 0 raises menuTimer to 1000 and then enters 1, and phase 2 lowers it to 0 and then
	 * enters 3. Phase 1 returns false and re-enables selection on every call.
	 */
	private static boolean advanceTransition(int delta) {
		if (phase == 0) {
			if ((menuTimer += delta) >= 1000) {
				menuTimer = 1000;
				phase = 1;
				keyLeft = blinkTimer;
			}
			return true;
		}
		if (phase == 2) {
			menuTimer -= delta;
			menuClosing = true;
			if (menuTimer <= 0) {
				menuTimer = 0;
				phase = 3;
			}
			return true;
		}
		if (phase == 3) {
			return true;
		}
		if (phase == 1) {
			menuClosing = false;
			canSelect = true;
			menuState3 = 3;
			canBack = false;
		}
		return false;
	}

	private static void createActor(int index, short[] element) {
		actorSprites[index] = new Actor(sprites[element[5]], 0, 0);
		if (element[7] > -1) {
			actorSprites[index].setAnimation(element[7], -1);
		}
	}

	private static void updateSelection() {
		int previousSelected = selectedIndex;
		if (confirmedItem < 0) {
			int itemCount = menuItemCount;
			if (stage == 7) {
				// In stage 7 bootValues[0] sets the count, with 8 counted as 9.
				itemCount = bootValues[0] == 8 ? 9 : bootValues[0];
			}
			if (itemCount > menuVisibleRows) {
				int keyCode;
				if (((keyCode = findReleasedKey()) == 1 || keyCode == 8) && canSelect && menuScroll > 0) {
					menuScroll--;
					startSound(0, 7, false);
				}
				// menuScroll stays within 0..itemCount - menuVisibleRows. Keys 1/8 lower it and
				// 2/14 raise it, only while nothing is focused and the list is longer than the
				// window.
				if ((keyCode == 2 || keyCode == 14) && canSelect && menuScroll < itemCount - menuVisibleRows) {
					menuScroll++;
					startSound(0, 7, false);
				}
			}
		}
		int prevCopy = previousSelected;
		if (pairedMode) {
			int total = menuItemCount;
			int curSel = selectedIndex;
			int prevSel = prevCopy;
			for (int item = 0; item < total; item++) {
				int slot = item << 1;
				if (actorSprites[slot] != null) {
					// Only actors whose selection state changed are rebuilt; the rest keep
					// running.
					if (prevSel != curSel && (item == prevSel || item == curSel)) {
						createActor(slot, menuElements[slot]);
					}
					actorSprites[slot].update(frameDelta);
				}
			}
			return;
		}
		int[] itemIds = menuItemIds;
		int total = menuItemCount;
		int visible = menuVisibleRows;
		int scroll = menuScroll;
		int current = selectedIndex;
		int previous = prevCopy;
		// With total 0 the loop never runs, so the modulo never divides by zero.
		for (int row = 0; row < ((total < visible) ? total : visible); row++) {
			int item = (scroll + row) % total;
			int slot;
			// slots: plain at item, selected at item + total, marked at item + 2 * total
			if (current == item) {
				slot = item + total;
			} else if ((itemIds[item] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
				slot = item + (total << 1);
			} else {
				slot = item + 0;
			}
			if (actorSprites[slot] != null) {
				if (previous != current && (item == previous || item == current)) {
					createActor(slot, menuElements[slot]);
				}
				actorSprites[slot].update(frameDelta);
			}
		}
	}

	private static void highlightSlot() {
		if (pairedMode) {
			int selected;
			int slot;
			int labelSlot = (slot = (selected = selectedIndex) << 1) + 1;
			short animation;
			if (selected > -1 && (animation = pageRows[menuPage][slot + 1][7]) > -1) {
				// Zeroing the offsets keeps the focused icon and label in place while the rest
				// slide out.
				confirmedItem = selected;
				actorSprites[slot].setAnimation(animation, 1);
				menuElements[slot][15] = 0;
				menuElements[slot][16] = 0;
				menuElements[labelSlot][13] = 0;
				menuElements[labelSlot][14] = 0;
			}
			return;
		}
		int selected = selectedIndex;
		short animation = menuRowTemplates[1][7];
		int slot = selected + menuItemCount;
		int labelSlot = selected + (menuItemCount << 2);
		short actorIndex;
		if ((actorIndex = menuElements[slot][17]) > -1 && animation > -1 && selected > -1) {
			confirmedItem = selected;
			actorSprites[slot].setAnimation(animation, 1);
			menuElements[slot][15] = 0;
			menuElements[slot][16] = 0;
			menuElements[labelSlot][13] = 0;
			menuElements[labelSlot][14] = 0;
		}
	}

	private static void drawSlots() {
		if (pairedMode) {
			int[] itemIds = menuItemIds;
			int layerIndex = menuPage;
			int selected = selectedIndex;
			int total = menuItemCount;
			for (int item = 0; item < total; item++) {
				int slot = item << 1;
				if (menuElements[slot] != null) {
					int labelSlot = (item << 1) + 1;
					short iconFrame = -1;
					int row = (item << 1) + 1;
					short labelFrame;
					if (selected == item) {
						iconFrame = pageRows[layerIndex][row][10];
						labelFrame = pageRows[layerIndex][row][15];
					} else if ((itemIds[item] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
						iconFrame = pageRows[layerIndex][row][11];
						labelFrame = pageRows[layerIndex][row][16];
					} else {
						labelFrame = pageRows[layerIndex][row][14];
					}
					// The copy keeps the per-state override at index 8 from sticking in
					// menuElements.
					short[] icon = new short[menuElements[slot].length];
					for (int i = 0; i < menuElements[slot].length; i++) {
						icon[i] = menuElements[slot][i];
					}
					if (iconFrame > -1) {
						icon[8] = iconFrame;
					}
					drawElement(icon, 0, 0);
					if (confirmedItem != item) {
						short[] text = new short[menuElements[labelSlot].length];
						for (int i = 0; i < menuElements[labelSlot].length; i++) {
							text[i] = menuElements[labelSlot][i];
						}
						if (labelFrame > -1) {
							text[8] = labelFrame;
						}
						// the low 28 bits hold the label index
						drawMenuEntry(itemIds[item] & 268435455, layerIndex, text, 0, 0);
					}
				}
			}
			return;
		}
		int[] itemIds = menuItemIds;
		int layerIndex = menuPage;
		int headerRow = menuHeaderRow;
		int selected = selectedIndex;
		int total = menuItemCount;
		int scroll = menuScroll;
		int visible = menuVisibleRows;
		short rowHeight = pageRows[layerIndex][headerRow][9];
		short rowGap = pageRows[layerIndex][headerRow][10];
		for (int row = 0; row < ((total < visible) ? total : visible); row++) {
			int item = (scroll + row) % total;
			// Slots were built at unscrolled rows, so the list shifts up one row pitch per
			// scrolled item: scroll 2, rowHeight 40 and rowGap 10 give -100.
			int offsetY = -(scroll * (rowHeight + rowGap));
			int slot;
			if (selected == item) {
				slot = item + (total << 2);
			} else if ((itemIds[item] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
				slot = item + total * 3;
			} else {
				slot = item + total * 5;
			}
			if (confirmedItem != item) {
				drawMenuEntry(itemIds[item] & 268435455, layerIndex, menuElements[slot], 0, offsetY);
			} else {
				cellSprites[77].setPalette(3);
				drawMenuEntry(itemIds[item] & 268435455, layerIndex, menuElements[slot], 0, offsetY);
			}
		}
		// drawMenuEntry moves the menu cursor to the selected row; it is drawn over the rows.
		cursorActor.update(frameDelta);
		cursorActor.draw();
	}

	private static void resetSlideOffsets(int unusedA, int unusedB) {
		for (int item = 0; item < menuItemCount; item++) {
			int iconSlot = item + 0;
			int labelSlot = item + menuItemCount * 3;
			// Every copy starts 450 pixels to the right with no delay and slides to its place
			// during phase 0.
			menuElements[iconSlot][15] = 450;
			menuElements[iconSlot][16] = 0;
			menuElements[iconSlot][14] = 0;
			menuElements[labelSlot][13] = 450;
			menuElements[labelSlot][14] = 0;
			menuElements[labelSlot][12] = 0;
			int selectedIcon = item + menuItemCount;
			int selectedLabel = item + (menuItemCount << 2);
			menuElements[selectedIcon][15] = 450;
			menuElements[selectedIcon][16] = 0;
			menuElements[selectedIcon][14] = 0;
			menuElements[selectedLabel][13] = 450;
			menuElements[selectedLabel][14] = 0;
			menuElements[selectedLabel][12] = 0;
			int markedIcon = item + (menuItemCount << 1);
			int markedLabel = item + menuItemCount * 5;
			menuElements[markedIcon][15] = 450;
			menuElements[markedIcon][16] = 0;
			menuElements[markedIcon][14] = 0;
			menuElements[markedLabel][13] = 450;
			menuElements[markedLabel][14] = 0;
			menuElements[markedLabel][12] = 0;
		}
	}

	private static void startCursorSlide() {
		// Setting bit 0 starts the leftward slide in drawMenuEntry, beginning at the right screen
		// edge.
		cursorActor.flags |= 1;
		cursorActor.setAnimation(2, 1);
		cursorActor.setPosition(screenWidth, 83);
	}

	/**
	 * Phase 3 keeps returning true, so once the slide-out ends startTransition runs on every poll
	 * until the phase changes.
	 */
	private static void pollTransition() {
		boolean advanced;
		if (advanced = advanceTransition(frameDelta)) {
			needsRedraw = true;
			if (phase == 3) {
				startTransition(transitionMode, nextState, loadSteps);
			}
		}
	}

	private static int blinkTimer;
	public static boolean cheatActivated;
	private static boolean cheatsEnabled;
	public static boolean debugOverlay;
	public static boolean cheatFlagB;
	public static boolean cheatFlagC;
	public static boolean flushTasks;
	private static int levelToApply;
	public static boolean gameLoaded;
	public static int hudHideTimer;
	private static int levelToLoad;
	private static boolean cheatFlagA;
	public static int messageTimer;
	public static String tickerText;
	public static String panelText;
	private static boolean isDirtyScreen;

	// Draws a small triangle pointing up (0), down (1), left (2) or right (other values)
	private static void drawArrow(int x, int y, int direction, int size) {
		if (direction != 0 && direction != 1) {
			// Each pass shortens the line by 2 pixels: 11, 9, 7, 5, 3, 1, so the tip lands 5
			// pixels from the base.
			int lineX = 105;
			int top = y - 5;
			int bottom = y + 5;

			while (top <= bottom) {
				drawLine(screenGraphics, lineX, top, lineX, bottom);
				++top;
				--bottom;
				lineX += direction == 2 ? -1 : 1;
			}
		} else {
			int left = 100;
			int right = 110;
			int lineY = y;

			while (left <= right) {
				drawLine(screenGraphics, left, lineY, right, lineY);
				++left;
				--right;
				lineY += direction == 0 ? -1 : 1;
			}
		}

	}

	private static void initSounds() {
		try {
			Actor.allocateSounds(44);
			// All 44 ids start at 1 so no sound plays before resetSoundLoads has loaded it.
			soundUnloaded = new byte[44];
			for (int id = 0; id < 44; id++) {
				soundUnloaded[id] = 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		loadStringTable("/0");
	}

	private static boolean isChannelPlaying(int channel) {

		try {
			return Actor.isPlaying(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// A value of 1 in soundUnloaded means the sound is not loaded
	private static void startSound(int channel, int id, boolean loop) {
		// Id −1 means no sound.
		if (id == -1 || soundUnloaded[id] == 1) {
			return;
		}

		// With sound off, ids 7 to 43 are skipped, so only ids 0 to 6 can still play.
		if (!soundEnabled && isMusicId(id)) {
			return;
		}

		if (!soundEnabled && !musicEnabled) {
			return;
		}

		new StringBuffer().append("SSSSS- Play Sound id: ")
				.append(id).append(" loop: ").append(loop)
				.append(" channel: ").append(0).append(": ")
				.append(soundNames[id]);
		new StringBuffer().append("priority_list[id]:")
				.append(soundPriority[id]);
		// A loop count of 0 is passed for looping sounds, 1 for a single play.
		Actor.play(0, id, loop ? 0 : 1, 100, soundPriority[id]);
	}

	private static boolean isSoundPlaying(int id) {
		if (id < 0) {
			return false;
		} else {

			try {
				if (!musicEnabled)
					return false;
				else {
					// SoundTable.data holds three values per id; the first is matched against the
					// playing id.
					return Actor.isPlaying(0)
							&& Actor.getPlayingId(0) == SoundTable.data[id * 3];
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
	}

	public static void playSoundOnce(int id) {
		startSound(0, id, false);
	}

	public static void playSound(int id) {
		startSound(0, id, false);
	}

	private static void playMusic(int id, boolean loop) {
		startSound(0, id, loop);
	}

	private static void startMusic() {
		if (musicEnabled && !soundEnabled) {
			// Levels 0, 1, 2, 6 and 8 use sound 3; every other level uses sound 4.
			if (levelIndex != 0 && levelIndex != 1 && levelIndex != 2 && levelIndex != 6
					&& levelIndex != 8) {
				startSound(0, 4, true);
			} else {
				startSound(0, 3, true);
			}
		}

		if (!musicEnabled && soundEnabled) {
			if (levelIndex == 2 || levelIndex == 6 || levelIndex == 8) {
				startSound(0, 36, false);
				return;
			}

			if (levelIndex == 0 || levelIndex == 1) {
				startSound(0, 37, false);
				return;
			}

			if (levelIndex == 3 || levelIndex == 7) {
				startSound(0, 38, false);
				return;
			}

			startSound(0, 39, false);
		}

	}

	private static void stopMusic() {
		if (isChannelPlaying(0)) {
			Actor.stop();
		}

	}

	private static boolean isMusicId(int id) {
		return id >= 7 && id < 44;
	}

	// Per level (row), marks which sounds (column) it uses: 1 loads the sound, 0 lets it be unloaded
	private static void initLevelSounds() {
		int level = 0;

		while (true) {
			if (level >= 9) {

				levelSounds[0][36] = 0;
				levelSounds[0][38] = 0;
				levelSounds[0][39] = 0;
				levelSounds[0][40] = 0;
				levelSounds[0][23] = 0;
				levelSounds[0][32] = 0;
				levelSounds[0][29] = 0;
				levelSounds[0][30] = 0;
				levelSounds[0][31] = 0;
				levelSounds[1][36] = 0;
				levelSounds[1][38] = 0;
				levelSounds[1][39] = 0;
				levelSounds[1][40] = 0;
				levelSounds[1][29] = 0;
				levelSounds[1][30] = 0;
				levelSounds[1][32] = 0;
				levelSounds[2][37] = 0;
				levelSounds[2][38] = 0;
				levelSounds[2][39] = 0;
				levelSounds[2][40] = 0;
				levelSounds[2][32] = 0;
				levelSounds[3][36] = 0;
				levelSounds[3][37] = 0;
				levelSounds[3][39] = 0;
				levelSounds[3][40] = 0;
				levelSounds[3][32] = 0;
				levelSounds[4][36] = 0;
				levelSounds[4][37] = 0;
				levelSounds[4][38] = 0;
				levelSounds[4][32] = 0;
				levelSounds[5][36] = 0;
				levelSounds[5][37] = 0;
				levelSounds[5][38] = 0;
				levelSounds[5][40] = 0;
				levelSounds[5][32] = 0;
				levelSounds[6][37] = 0;
				levelSounds[6][38] = 0;
				levelSounds[6][39] = 0;
				levelSounds[6][40] = 0;
				levelSounds[6][32] = 0;
				levelSounds[7][36] = 0;
				levelSounds[7][37] = 0;
				levelSounds[7][39] = 0;
				levelSounds[8][37] = 0;
				levelSounds[8][38] = 0;
				levelSounds[8][39] = 0;
				levelSounds[8][32] = 0;
				return;
			}

			// Each of the 9 rows starts at 1 and only the listed ids are cleared, so levelIndex
			// must stay below 9.
			for (int id = 0; id < 44; ++id) {
				levelSounds[level][id] = 1;
			}

			++level;
		}
	}

	private static boolean isSoundUsedInLevel(int level, int id) {
		return levelSounds[level][id] == 1;
	}

	private static boolean isKeptSound(int id) {
		for (int index = 0; index < keptSoundIds.length; ++index) {
			if (id == keptSoundIds[index]) {
				return true;
			}
		}

		return false;
	}

	private static void loadKeptSounds() {

		try {
			openPack("/2");

			// If a load throws, the ids before it stay marked as loaded and the rest keep 1.
			for (int index = 0; index < keptSoundIds.length; ++index) {
				int soundId = keptSoundIds[index];
				Actor.load("/2", soundId, true);
				soundUnloaded[keptSoundIds[index]] = 0;
			}

			releaseResources();
		} catch (Exception ex) {
		}

	}

	private static void unloadUnusedSounds(int level) {
		try {
			for (int id = 0; id < 44; ++id) {
				// A sound is unloaded only when it is not in keptSoundIds, is loaded, and its flag
				// for the level is 0.
				if (!isKeptSound(id) && soundUnloaded[id] == 0
						&& !isSoundUsedInLevel(level, id)) {
					new StringBuffer().append("unload sound id =").append(id);
					Actor.unload(id);
					soundUnloaded[id] = 1;
				}
			}

			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// Draws the HUD, the message ticker, the popup text, debug info and the touch controls
	private void renderGame() {
		int width = screenWidth;
		int height = screenHeight;
		setClip(screenGraphics, 0, 0, width, height);
		Device.renderScene();
		// The pending entity gets event 14 at most once and is dropped either way.
		if (pendingTriggerEntity != null) {
			if (pendingTriggerEntity.hasFlag(Device.DISPOSED) || pendingTriggerEntity.hasFlag(Device.DONE)) {
				pendingTriggerEntity = null;
			} else {
				pendingTriggerEntity.trigger(14, -1, -1);
				pendingTriggerEntity = null;
			}
		}

		if (!panelRequested && hudHideTimer <= 0) {
			if (isHudVisible) {
				isHudVisible = false;
			} else {
				backgroundMenu.draw();
				int frame = 9;
				if (Device.isMounted()) {
					frame = 4;
				}

				if (Device.special) {
					frame = 8;
				}

				// The checks run in order, so this frame wins over the mounted and special frames.
				if (levelKinds[levelIndex] == 3) {
					frame = 21;
				}

				cellSprites[15].drawAnimFrame(screenGraphics, frame, 0, 0, 0, 0, 0, 0);

				if (levelKinds[levelIndex] == 3 && Device.player.hasAbility(0x00200000)) {
					cellSprites[15].drawAnimFrame(screenGraphics, 17, 0, 345, 15, 0, 0, 0);
					// Clip height follows stats[7] out of 90: a value of 45 shows 15 of the
					// 30 gauge pixels.
					setClip(screenGraphics, 345, 18, 30, 30 * Device.player.stats[7] / 90);
					cellSprites[15].drawAnimFrame(screenGraphics, 18, 0, 345, 15, 0, 0, 0);
				}

				int hurt;
				// The mount's hurt timer is doubled before scaling: a timer of 100 gives 3 when
				// mounted and 1 on foot.
				if ((hurt = Device.isMounted() ? (Device.mount.getHurtTimer() << 1) / 64 : Device.player.getHurtTimer() / 64) > 0) {
					setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
					if (difficulty == 0) {
						cellSprites[16].drawAnimFrame(screenGraphics, 40, hurt, 0, 0, 0, 0, 0);
					} else {
						cellSprites[16].drawAnimFrame(screenGraphics, 23, hurt, 0, 0, 0, 0, 0);
					}
				}

				// The gauge above narrowed the clip, so it is reset before the number is drawn.
				setClip(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				cellSprites[76].drawNumber(screenGraphics, Device.player.stats[1], 10, 0, hudX, hudY, 0, true);
				Device.player.trigger(14, -1, -1);
			}
		}

		// Ticker that slides in, stays and slides out again
		if (messageTimer > 0 && tickerText != null && Device.player.state != 13) {
			try {
				Sprite font;
				(font = cellSprites[77]).measureText(tickerText, null);
				int slide = Sprite.textWidth + 10;
				// From 3300 up the text slides in: with a slide of 110 and a timer of 3450 the
				// offset is −55. Between 300 and 3299 it rests; below 300 the band drops and the
				// text slides back out.
				if (messageTimer >= 3300) {
					drawAlphaGradient(0, 315, Layout.SCREEN_WIDTH, Layout.TICKER_HEIGHT, 0, 0xFF000000, 32);
					int offset = -(slide * (messageTimer - 3300) / 300);
					cellSprites[77].drawString(screenGraphics, tickerText, offset + 30, 330, 0);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(offset, 345, 30 + Sprite.textWidth + 10, 2);
				} else if (messageTimer >= 300) {
					drawAlphaGradient(0, 315, Layout.SCREEN_WIDTH, Layout.TICKER_HEIGHT, 0, 0xFF000000, 32);
					cellSprites[77].drawString(screenGraphics, tickerText, 30, 330, 0);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(0, 345, 30 + Sprite.textWidth + 10, 2);
				} else {
					drawAlphaGradient(0, 315 + Layout.TICKER_HEIGHT * (300 - messageTimer) / 300,
									 Layout.SCREEN_WIDTH, Layout.TICKER_HEIGHT, 0, 0xFF000000, 32);
					int offset = -slide * (300 - messageTimer) / 300;
					cellSprites[77].drawString(screenGraphics, tickerText, offset + 30, 330, 0);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(offset, 345, 30 + Sprite.textWidth + 10, 2);
				}

				// The timer counts in frameDelta units, so the ticker lasts the same time at any
				// frame rate.
				messageTimer -= frameDelta;
			} catch (Exception ex) {
			}
		}

		if (panelRequested) {
			// The flag is cleared before drawing, so the panel is shown for one frame even if
			// drawing throws.
			panelRequested = false;

			try {
				Sprite font;
				short[] lines = (font = cellSprites[77]).wrapText(panelText, 330, true);
				drawAlphaGradient(0, 0, Layout.SCREEN_WIDTH, 165, 0xFF000000, 0, 32);
				font.drawWrapped(screenGraphics, panelText, lines, 15, 15, 0, 999, 20, 0xFFFFFFFF);
			} catch (Exception ex) {
			}
		}

		// This value marks the scrolling notice as inactive; once noticeX passes the screen
		// width it is set back to it.
		if (noticeX != -86065491 && noticeTimer > 0) {
			// The label is hidden on every fifth blinkTimer value, which makes it blink.
			if (blinkTimer % 5 != 0) {
				cellSprites[77].setPalette(0);
				cellSprites[77].drawString(screenGraphics, labels[234], Layout.CENTER_X, 60, 17);
			}

			if ((noticeX += 7) >= Layout.SCREEN_WIDTH) {
				noticeX = -86065491;
			}

			noticeTimer -= frameDelta;
			if (stage == 12) {
				noticeTimer = 0;
			}
		}

		if (debugOverlay) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 30, 60, 30);
			screenGraphics.setColor(0xFF0000);
			screenGraphics.drawString(String.valueOf(Device.player.posX) + "," + Device.player.posY, 0, 30, 0);
		}

		Graphics graphics = screenGraphics;
		if (HudPanel.visible) {
			int key = HudPanel.getPressedKey();
			if (activeScript == -1) {
				// Key 56 is suppressed only in these player states, so the pad does not show that
				// press when it has no effect.
				if (Device.player.status == Device.ALIVE
						&& (Device.player.state == 0 || Device.player.state == 2 || Device.player.state == 8)
						&& (!Device.isKeySet(8192) || Device.isKeySet(16384)) && Device.currentAction != 24
						&& key == 56) {
					key = 48;
				}

				if (key == -999 || (Device.isMounted()
								&& (key == 55 || key == 56 || key == 57))) {
					key = 48;
				}
			}

			if (key != -1) {
				// Key 49 maps to cell 20; key 48 maps to cell 19, the same cell as no key, so the
				// rewrites above show the pad at rest.
				cellSprites[67].drawCell(graphics, key + 20 - 49, 95, HudPanel.padY, 0, 0, 0);
			} else {
				cellSprites[67].drawCell(graphics, 19, 95, HudPanel.padY, 0, 0, 0);
			}
		}

		if (hud.isButtonVisible(5)) {
			hud.drawButton(graphics, 5);
		}

		if (hud.isButtonVisible(0)) {
			hud.drawButton(graphics, 0);
		}

		if (hud.isButtonVisible(12)) {
			hud.drawButton(graphics, 12);
		}
	}

	private void updateGame() {
		Device.preUpdate();
		checkCheatSequence();
		int key = findReleasedKey();
		// findReleasedKey is read again after checkCheatSequence, so both cheat checks see the same key.
		if (cheatsEnabled && key == 17) {
			cheatFlagA = !cheatFlagA;
			cheatFlagB = !cheatFlagB;
			cheatFlagC = !cheatFlagC;
		}

		// Second key sequence, only while cheats are on, toggles the debug overlay
		if (cheatsEnabled && key == debugCode[debugCodeIndex]) {
			if (++debugCodeIndex == debugCode.length) {
				debugCodeIndex = 0;
				debugOverlay = !debugOverlay;
			}
		} else if (key != -1) {
			debugCodeIndex = 0;
		}

		Device.elapsedTicks++;
		if (hasRunningScripts()) {
			updateScripts();
		} else if (!gameLoaded && levelToLoad > 0) {
			// gameLoaded is set before loading so the level loads only once.
			gameLoaded = true;
			loadLevel(levelToLoad > 0);
			if (levelToApply >= 0) {
				selectScript(levelToApply, false, false, true);
				levelToApply = -1;
			}
		}

		// The debug overlay forces the game out of its loading state.
		if (debugOverlay) {
			gameLoaded = true;
		}

		if (!gameLoaded) {
			Device.idle();
			if (difficulty == 0) {
				backgroundMenu.setAnimation(39, -1);
			} else {
				backgroundMenu.setAnimation(22, -1);
			}

			backgroundMenu.update(frameDelta);
		} else {
			Device.step(0);
			Device.updateEntities();
		}

		if (flushTasks) {
			// The flag is checked every pass, so a task can stop the flush early.
			while (hasRunningScripts() && flushTasks) {
				updateScripts();
			}

			flushTasks = false;
		}

		elapsedMillis += frameDelta;
	}

	public final void pointerPressed(int x, int y) {
		hud.onPress(x, y);
	}

	public final void pointerReleased(int x, int y) {
		hud.onRelease(x, y);
	}

	public final void pointerDragged(int x, int y) {
		hud.onDrag(x, y);
	}

	public static int currentLevelValue() {
		// On level 2, a pendingCommand other than −1 replaces the stored value.
		if (levelIndex == 2 && pendingCommand != -1) {
			return pendingCommand;
		}

		return keyMap[levelIndex];
	}

	// Tracks the cheat key sequence; returns true when it has just been completed
	private static boolean checkCheatSequence() {
		int key;
		if ((key = findReleasedKey()) == cheatCode[cheatCodeIndex]) {
			if (++cheatCodeIndex == cheatCode.length) {
				cheatCodeIndex = 0;
				transitionMode = 2;
				showMessage(labels[107]);
				bootValues[0] = 9;
				cheatsEnabled = !cheatsEnabled;
				cheatActivated = true;
				return true;
			}
		} else if (key != -1) {
			cheatCodeIndex = 0;
		}

		// Once a sequence has been completed, applyCheats runs on every call.
		if (cheatActivated) {
			applyCheats();
		}

		return false;
	}

	private static void drawFadeStrip(int left, int y, int right) {
		screenGraphics.setClip(left, 0, right - left, Layout.SCREEN_HEIGHT);
		screenGraphics.drawImage(fadeImage, 0, y, 0);
	}

	// Covers the screen with the given colour except for a circle of the given radius around (centerX, 180)
	private static void fillOutsideCircle(int centerX, int y, int radius, int color) {
		if (fadeImage == null) {
			int[] row = new int[Layout.SCREEN_WIDTH];
			for (int x = 0; x < Layout.SCREEN_WIDTH; x++) {
				row[x] = color;
			}

			// The fade image is a single row of pixels; drawFadeStrip places it on one row and
			// clips it to the covered span.
			fadeImage = Image.createRGBImage(row, Layout.SCREEN_WIDTH, 1, true);
		}

		if (stage == 5) {
			int[] row = new int[Layout.SCREEN_WIDTH];
			for (int x = 0; x < Layout.SCREEN_WIDTH; x++) {
				row[x] = -16777216;
			}

			fadeImage = Image.createRGBImage(row, Layout.SCREEN_WIDTH, 1, true);
		}

		if (stage == 4) {
			int[] row = new int[Layout.SCREEN_WIDTH];
			for (int x = 0; x < Layout.SCREEN_WIDTH; x++) {
				// Black at half alpha, so stage 4 dims the area outside the circle instead of
				// hiding it.
				row[x] = 2130706432;
			}

			fadeImage = Image.createRGBImage(row, Layout.SCREEN_WIDTH, 1, true);
		}

		// Trace one quarter of the circle, storing one packed (x, y) point per row
		int[] points = Device.shapeBuffer;
		int radiusX = radius;
		int radiusY = radius;
		int dx = 0;
		int dy = -radius;
		int lastY = -1;
		int count = 1;
		do {
			int pointX = dx + radiusX;
			int pointY = dy + radiusY;
			// Only one point is kept per row, so pointY runs from 0 to radius and a radius of 100
			// stores at most 101 points.
			if (lastY != pointY) {
				points[count++] = Math.abs(pointX) << 16 | Math.abs(pointY);
				lastY = pointY;
			}

			// Each error is |rx²·dx² + ry²·dy² − rx²·ry²| for one candidate step; the step whose
			// point lies closest to the curve wins, and dy only grows while dx only shrinks, so
			// the loop ends.
			int errorDown = Math.abs(radiusY * radiusY * dx * dx + radiusX * radiusX * (dy + 1) * (dy + 1) - radiusY * radiusY * radiusX * radiusX);
			int errorDiagonal = Math.abs(radiusY * radiusY * (dx - 1) * (dx - 1) + radiusX * radiusX * (dy + 1) * (dy + 1) - radiusY * radiusY * radiusX * radiusX);
			int errorLeft = Math.abs(radiusY * radiusY * (dx - 1) * (dx - 1) + radiusX * radiusX * dy * dy - radiusY * radiusY * radiusX * radiusX);
			if (errorDiagonal <= errorDown) {
				if (errorDiagonal > errorLeft) {
					dx--;
					continue;
				}
				dy++;
			} else if (errorDown <= errorLeft) {
				dy++;
				continue;
			}
			dx--;
		} while (dx >= -radiusX && dy <= 0);
		// Slot 0 holds the point count; the points start at slot 1.
		points[0] = count - 1;
		int total = points[0];
		// Rows fully above or below the circle are filled in one call instead of strip by strip.
		if (180 - radius > 0) {
			Device.fillArea(0, 0, Layout.SCREEN_WIDTH, 180 - radius, color);
		}

		if (Layout.SCREEN_HEIGHT - (radius + 180) > 0) {
			Device.fillArea(0, radius + 180, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT - (radius + 180), color);
		}

		for (int index = 1; index <= total; index++) {
			int offsetX = points[index] >> 16;
			// leftEdge works out to centerX + dx, so each strip covers everything outside the
			// circle on that row.
			int offsetY = -(points[index] & 0xffff);
			int leftEdge = centerX - radius + offsetX;
			int rightEdge = centerX + radius - offsetX;
			drawFadeStrip(0, offsetY + 180 + radius, leftEdge);
			drawFadeStrip(rightEdge, offsetY + 180 + radius, Layout.SCREEN_WIDTH);
			// The lower strip sits at 180 − dy and the upper one at 180 + dy; they meet only on
			// the centre row, which is drawn once.
			if (offsetY + 180 + radius != 180 - offsetY - radius) {
				drawFadeStrip(0, 180 - offsetY - radius, leftEdge);
				drawFadeStrip(rightEdge, 180 - offsetY - radius, Layout.SCREEN_WIDTH);
			}
		}

		screenGraphics.setClip(0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
	}

	// 0: enter the menu, 1: handle input, 2: draw, 3: remember the selection
	private void handleState7(final int step) {
		if (step == 0) {
			setMenu(1, levelMenuIds, 9);
			if (bootValues[0] != 8) {
				for (int index = 0; index < levelMenuIds.length; ++index) {
					// Unless bootValues[0] is 8, items at or past it are removed: a value of 3
					// leaves items 0 to 2.
					if (index > bootValues[0] - 1) {
						removeMenuItem(levelMenuIds[index], false);
					}
				}
			}

			setHints(2, -1, false);
			bannerTimer = 1;
			bannerIndex = 0;
			needsRedraw = true;
			levelIndex = 0;
			entityTable = null;
			saveData = null;
			buildSlots(1, 8, 0, 3, 0, 3);
			resetSlideOffsets(8, 0);
			initMenu();
			startCursorSlide();
			menuState3 = 3;
			drawMenuBackdrop();
		}

		if (step == 3) {
			menuSelections[0] = selectedIndex;
		}

		if (step == 1) {
			if (menuRefresh) {
				menuRefresh = false;
				bannerIndex = 0;
				bannerTimer = 1;
				if (bossMaxHp == 41 && gameMode == 1) {
					exitCode = -1;
					return;
				}
			} else {
				checkCheatSequence();
				handleMenuNavigation();
				updateSelection();
				int key;
				// Keys 18, 5 and 11 confirm and key 19 goes back; either is ignored while a
				// transition blocks it.
				if (((key = findReleasedKey()) == 18 || key == 5 || key == 11)
						&& (canSelect && menuState3 != 2 || !canBack) && selectedIndex > -1) {
					startSound(0, 8, false);
					menuChoicePending = true;
					menuState3 = 1;
					transitionMode = 4;
					nextState = 23;
					GameCanvas.levelIndex = selectedIndex;
					// A remembered lastLevel overrides the highlighted entry.
					if (lastLevel > 0) {
						GameCanvas.levelIndex = lastLevel;
					}

					if (transitionMode == 2) {
						phase = 3;
					} else {
						highlightSlot();
						phase = 2;
						menuTimer = 1000;
					}
				} else if (key == 19 && (canSelect && menuState3 != 2 || !canBack)) {
					menuChoicePending = true;
					menuState3 = 1;
					startSound(0, 9, false);
					transitionMode = 4;
					nextState = 6;
					if (lastLevel > 0) {
						GameCanvas.levelIndex = lastLevel;
					}

					if (transitionMode == 2) {
						phase = 3;
					} else {
						highlightSlot();
						phase = 2;
						menuTimer = 1000;
					}
				}
			}

			pollTransition();
			needsRedraw = true;
		}

		if (step == 2) {
			if (hasWinScreen) {
				needsRedraw = true;
				hasWinScreen = false;
			}

			if (needsRedraw || isDirtyScreen) {
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				if (bootValues[0] > menuVisibleRows) {
					if (menuScroll > 0) {
						hud.drawButton(screenGraphics, 2);
					}

					// A value of 8 counts as 9 rows: with 5 visible rows the down button shows
					// while menuScroll is below 4.
					if (menuScroll < (bootValues[0] == 8 ? 9 : bootValues[0]) - menuVisibleRows) {
						hud.drawButton(screenGraphics, 8);
					}
				}

				drawPage(2);
				cellSprites[77].setPalette(0);
				cellSprites[77].drawString(screenGraphics, labels[63], Layout.CENTER_X, 37, 3);
				needsRedraw = false;
			}
		}

	}

	private static boolean musicOn;
	private static int readOffset;
	private static boolean musicOption;
	private static boolean vibrationOn;
	private static int selectionStep;
	private static int menuCursorRow;
	private static int menuCursorCol;

	private void handleState25(int step) {
		switch(step) {
			case 0: { // init
				setMenu(13, soundMenuIds, 9);
				setHints(2, -1, false);
				buildSlots(0, 8, 0, 3, 0, 3);
				resetSlideOffsets(8, 0);
				initMenu();
				menuCursorRow = menuCursorCol = 1;
				menuCursorCol = 0;
				needsRedraw = true;
				startCursorSlide();
				menuState3 = 3;
				// Music alone selects 0, sound effects alone select 1, neither selects 2. With
				// both set, selectedIndex keeps its previous value.
				if (soundEnabled || musicEnabled) {
					if (soundEnabled && !musicEnabled) {
						selectedIndex = 1;
					} else if (!soundEnabled && musicEnabled) {
						selectedIndex = 0;
					}
				} else {
					selectedIndex = 2;
				}
				drawMenuBackdrop();
				// textScrollX is reused as the scroll position of the results screen.
				textScrollX = 390;
				break;
			}
			case 3: {
				menuSelections[3] = selectedIndex;
				break;
			}
			case 1: { // update
				handleMenuNavigation();
				updateSelection();
				int keycode = findPressedKey();
				// Keys 5, 18 and 11 confirm; they are ignored while menuState3 is 2.
				if (menuState3 != 2 && (keycode == 5 || keycode == 18 || keycode == 11)) {
					menuChoicePending = true;
					menuState3 = 1;
					menuState3 = 1;
					transitionMode = 4;
					nextState = 9;
					if (selectedIndex == 0) {
						soundEnabled = false;
						musicEnabled = true;
						startSound(0, 0, false);
					} else if (selectedIndex == 1) {
						soundEnabled = true;
						musicEnabled = false;
						startSound(0, 8, false);
					} else if (selectedIndex == 2) {
						selectionStep = 0;
						soundEnabled = false;
						musicEnabled = false;
						stopMusic();
					}
					transitionMode = 4;
					nextState = 9;
					if (transitionMode == 2) {
						phase = 3;
					} else {
						highlightSlot();
						phase = 2;
						menuTimer = 1000;
					}
				} else if (canSelect && menuState3 != 2 && keycode == 19) {
					// Cancel
					menuChoicePending = true;
					canSelect = false;
					menuState3 = 1;
					startSound(0, 9, false);
					transitionMode = 4;
					nextState = 9;
					if (transitionMode == 2) {
						phase = 3;
					} else {
						highlightSlot();
						phase = 2;
						menuTimer = 1000;
					}
				}
				pollTransition();
				updateTransition(true);
				break;
			}
			case 2: { // Drawing
				if (!popupOpen) {
					// Without a popup only the prompt is drawn; with one, the gradient panel
					// dims the screen.
					screenGraphics.drawImage(backgroundImage, 0, 0, 0);
					drawPage(8);
					cellSprites[77].setPalette(0);
					cellSprites[77].drawString(screenGraphics, labels[31], Layout.CENTER_X, 37, 3);
					needsRedraw = false;
					return;
				}
				int x = 0;
				int y = 0;
				drawGradientPanel(screenGraphics, x, y, screenWidth, screenHeight, -16777216, -1, 16);
				break;
			}
		}
	}

	private static void handleState13(int message) {
		switch(message) {
			case 0: { // init
				setMenu(13, onOffMenuIds, 9);
				if (editedOption == 4) {
					// editedOption picks the option edited: 4 sound, 1 music, 2 vibration. The
					// cursor starts on 0 when the option is on.
					selectedIndex = (musicEnabled ? 0 : 1);
				} else {
					selectedIndex = ((editedOption == 2 ? vibrationOn : musicOption) ? 0 : 1);
				}
				setHints(2, 0, false);
				menuCursorRow = menuCursorCol = 1;
				menuCursorCol = 0;
				needsRedraw = true;
				cursorActor.flags &= ~1;
				cursorActor.setFlags(0, 1);
				// The cursor y follows the row: 172 for row 0, 195 for row 1.
				if (selectedIndex == 1) {
					cursorActor.setPosition(225, 195);
				} else {
					cursorActor.setPosition(225, 172);
				}
				buildSlots(13, 4, 0, 3, 0, 3);
				initMenu();
				break;
			}
			case 1: { // update
				handleMenuNavigation();
				updateSelection();
				int keycode;
				keycode = findPressedKey();
				if (keycode == 18 || keycode == 5 || keycode == 11) {
					startSound(0, 8, false);
					// Only the low 28 bits hold the entry id: 36 turns the option on, 37 turns it
					// off.
					if ((menuItemIds[selectedIndex] & 0xfffffff) == 36) {
						switch (editedOption) {
							case 2: {
								vibrationOn = true;
								saveCommonData();
								// A vibration starts only if the previous one was more than 200 ms
								// ago, even though each lasts 300 ms.
								if (vibrationOn && nextVibrateTime < clockMillis) {
									display.vibrate(300);
									nextVibrateTime = clockMillis + 200L;
								}
								break;
							}
							case 1: {
								musicOption = true;
								saveCommonData();
								startSound(0, 8, false);
								break;
							}
							case 4: {
								musicEnabled = true;
								saveCommonData();
								startSound(0, 0, false);
								break;
							}
						}
					} else if ((menuItemIds[selectedIndex] & 0xfffffff) == 37) {
						switch (editedOption) {
							case 2: {
								vibrationOn = false;
								saveCommonData();
								break;
							}
							case 1: {
								stopMusic();
								musicOption = (false);
								saveCommonData();
								break;
							}
							case 4: {
								stopMusic();
								musicEnabled = false;
								saveCommonData();
								break;
							}
						}
					}
					transitionMode = 4;
					nextState = 9;
					highlightSlot();
					phase = 2;
					menuTimer = 1000;

				} else if (keycode == 19) {
					startSound(0, 9, false);
					phase = 2;
					menuTimer = 1000;
					transitionMode = 4;
					nextState = 9;
				}
				boolean updated = advanceTransition(frameDelta);
				if (updated) {
					needsRedraw = true;
					if (phase == 3) {
						startTransition(transitionMode, nextState, loadSteps);
					}
				}
				needsRedraw = true;
				updateTransition(true);
				break;
			}
			case 2: { // Drawing
				int index = -1;
				switch(editedOption) {
					case 4: {
						index = 32;
						break;
					}
					case 1: {
						index = 31;
						break;
					}
					case 2: {
						index = 103;
						break;
					}
				}
				screenGraphics.drawImage(backgroundImage, 0, 0, 0);
				// The heading label follows editedOption, the same mapping as in init.
				cellSprites[77].drawString(screenGraphics, labels[(index % 1024)], screenWidth>>1, (Metrics2.HEADER_Y + 10) + 3, 3);
				drawMenu(Metrics2.LIST_TOP + (Metrics2.LIST_HEIGHT>>1));
				setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
				needsRedraw = false;
				break;
			}
		}
	}

	private static void loadLevel(boolean fromCheckpoint) {
		// With a non-empty save this restores and returns. Otherwise the loop repeats the resets
		// once with fromCheckpoint false and falls through to a fresh spawn. collectedCount is
		// incremented even when the save turns out empty.
		while (true) {
			scriptMusic = -1;
			Device.resetEntities();
			resetScripts();
			Device.resetLists();
			if (!fromCheckpoint) {
				break;
			}
			collectedCount++;
			if (readShort(Device.saveData, 0) != 0) {
				Device.player.posX = readShort(Device.saveData, 2);
				Device.player.posY = readShort(Device.saveData, 4);
				Device.player.heading = readShort(Device.saveData, 6);
				Device.player.setFlipped(readShort(Device.saveData, 10) == 1);
				Device entity = Device.entityLists[0];
				// entity records start at offset 92
				readOffset = 92;
				while (entity != null) {
					if (entity.hasFlag(2097152)) {
						entity.linked.restore();
						entity = entity.next;
						continue;
					}
					if (entity.id > 0 && entity != Device.player || entity == Device.partner) {
						if (!entity.hasFlag(Device.UNSAVED) && entity != Device.partner && entity.kind >= 0) {
							// the mask tells which parts of the entity were saved
							short flags = Constants.entityFlags[entity.kind];
							// readOffset runs across the whole entity list, so reads must follow
							// the record layout exactly. The order is position (2+2), status
							// (4+4), bounds (4×2), stats (4 each), animation (2+2+4), action
							// (2+2+4+4), then the flag byte. A size or order change shifts every
							// later entity.
							if ((flags & 2) != 0) {
								entity.setX(readShort(saveData, readOffset));
								readOffset += 2;
								entity.setY(readShort(saveData, readOffset));
								readOffset += 2;
							} else {
								entity.setX(entity.spawnData[1]);
								entity.setY(entity.spawnData[2]);
							}
							if ((flags & 0x10) != 0) {
								entity.status = readInt(saveData, readOffset);
								readOffset += 4;
								entity.statusExtra = readInt(saveData, readOffset);
								readOffset += 4;
							} else {
								// Without a saved status, only bits 0x8300 of the current status
								// survive, combined with the spawn status.
								entity.status = (entity.status & 0x8300) | entity.spawnData[4];
								entity.statusExtra = entity.spawnData[5];
							}
							if ((flags & 4) != 0) {
								// Stored bounds are scaled by 256 on load: a stored 40 becomes
								// 10240.
								entity.minX = readShort(saveData, readOffset) << 8;
								readOffset += 2;
								entity.minY = readShort(saveData, readOffset) << 8;
								readOffset += 2;
								entity.maxX = readShort(saveData, readOffset) << 8;
								readOffset += 2;
								entity.maxY = readShort(saveData, readOffset) << 8;
								readOffset += 2;
							} else {
								entity.resetBounds();
							}
							if ((flags & 8) != 0 && entity.stats != null) {
								for (int i = 0; i < entity.stats.length; i++) {
									entity.stats[i] = readInt(saveData, readOffset);
									readOffset += 4;
								}
							}
							if ((flags & 0x40) != 0) {
								short anim = readShort(saveData, readOffset);
								readOffset += 2;
								short frameIndex = readShort(saveData, readOffset);
								readOffset += 2;
								int animState = readInt(saveData, readOffset);
								readOffset += 4;
								// The frame keeps the high half in place, unshifted: 0x00030001
								// gives frame 0x30000 and flip 1.
								int frame = animState & ~0xffff;
								int flip = animState & 0xffff;
								// -86065491 marks an entity without a saved animation
								if (animState != -86065491) {
									entity.animId = animState;
									entity.clearFlag(4194304);
									entity.setAnimation(anim, frame, flip);
									entity.animator.setFrame(frameIndex);
								} else {
									entity.animId = animState;
									entity.setFlag(4194304);
									entity.setAnim(anim);
									entity.animator.setFrame(frameIndex);
								}
							} else {
								if (entity.animator != null) {
									entity.setAnim(entity.spawnData[3]);
								}
								// The sentinel marks this entity as having no saved animation, the
								// same value checked above.
								entity.animId = -86065491;
							}
							entity.dx = 0;
							entity.dy = 0;
							entity.dz = 0;
							entity.actionArg = 0;
							entity.actionArg2 = 0;
							// The start point is taken after x and y are restored, so it matches
							// the loaded position.
							entity.startX = entity.posX;
							entity.startY = entity.posY;
							if ((flags & 0x20) != 0) {
								// The stored weapon id moves into the high half: a stored 7
								// becomes 0x70000.
								int savedRotation = readShort(saveData, readOffset) << 16;
								readOffset += 2;
								short savedScale = readShort(saveData, readOffset);
								readOffset += 2;
								int savedActionArg = readInt(saveData, readOffset);
								readOffset += 4;
								int savedActionArg2 = readInt(saveData, readOffset);
								readOffset += 4;
								// An entity already carrying flag 4096 keeps its current action;
								// the saved action bytes are still consumed.
								if (!entity.hasFlag(Device.DONE)) {
									entity.startAction(savedRotation, savedScale);
									entity.actionArg = savedActionArg;
									entity.actionArg2 = savedActionArg2;
								}
							}
							// The flag byte is read, and readOffset advanced, only when bit 0x80
							// is set, because && short-circuits. When the bit is clear nothing is
							// consumed.
							if ((flags & 0x80) != 0 && saveData[readOffset++] != 0) {
								entity.setFlag(Device.DONE);
							}
							// Flag 4096 decides the resume state: -3 when set, -2 otherwise.
							if (!entity.hasFlag(Device.DONE)) {
								entity.setState(-2, 0, 0);
							} else {
								entity.setState(-3, 0, 0);
							}
						}
					}
					entity = entity.next;
				}
				Device device;
				if ((device = Device.entityLists[1]) != null) {
					for (; device != null; device = device.next) {
						if (device.id > 0 && device != Device.player || device == Device.partner) {
							Device target = device;
							// look up the 6-byte record of this entity
							byte[] entityRecord = new byte[6];
							// Records are 6 bytes: byte 0 is compared with the id and bytes 2 to 5
							// hold the status. If no record matches, the status is read from an
							// all-zero buffer.
							for (int recordOffset = 0; recordOffset < entityTable.length; recordOffset += 6) {
								if (entityTable[recordOffset] == target.id) {
									System.arraycopy(entityTable, recordOffset, entityRecord, 0, 6);
									break;
								}
							}
							target.status = readInt(entityRecord, 2);
						}
					}
				}

				// Level type 2 empties the boss energy, type 5 fills it to 100, any other type
				// resets the partner.
				if (levelKinds[levelIndex] == 2) {
					Device.boss.setEnergy(0);
				} else if (levelKinds[levelIndex] == 5) {
					Device.boss.setEnergy(100);
				} else {
					Device.partner.setMode(3);
					Device.spawnEffect(Device.partner.posX, Device.partner.posY, 30, 3);
				}
				Device.player.setState(-2, -1, -1);
				requestStage(16);
				return;
			}
			// no saved state: start the level fresh
			fromCheckpoint = false;
		}
		Device.clearObjects();
		int[] spawnArgs = new int[6];
		spawnArgs[0] = -10;
		spawnArgs[3] = -1;
		spawnArgs[4] = 768;
		Device.createObject(Device.CAMERA, spawnArgs);
		if (levelKinds[levelIndex] == 5) {
			Device.createObject(507, spawnArgs);
			Device.createObject(501, spawnArgs);
		} else {
			// levelLayerSprites holds five bytes per level; -1 means the object is not spawned. Byte 2
			// is not checked here.
			if (levelLayerSprites[levelIndex * 5] != -1) {
				Device.createObject(501, spawnArgs);
			}
			if (levelLayerSprites[levelIndex * 5 + 1] != -1) {
				Device.createObject(502, spawnArgs);
			}
			if (levelLayerSprites[levelIndex * 5 + 4] != -1) {
				Device.createObject(505, spawnArgs);
			}
			if (levelLayerSprites[levelIndex * 5 + 3] != -1) {
				Device.createObject(504, spawnArgs);
			}
		}
		Device.createObject(Device.PARTNER, spawnArgs);
		// specialStage and finalStage are never both set: type 2 sets the first, type 5 the
		// second.
		if (levelKinds[levelIndex] == 2) {
			Device.boss = Device.createObject(Device.BOSS, spawnArgs);
			Device.specialStage = true;
			Device.finalStage = false;
		} else if (levelKinds[levelIndex] == 5) {
			Device.boss = Device.createObject(Device.BOSS, spawnArgs);
			Device.finalStage = true;
			Device.specialStage = false;
			cellSprites[bannerIndexA].setPalette(0);
			cellSprites[bannerIndexB].setPalette(0);
			coins = 0;
			backLayerWidth = 214;
		} else {
			Device.specialStage = false;
			Device.finalStage = false;
		}
		loadEntries(levelObjects);
		requestStage(16);
	}

	private static void handleState18(int message) {
		switch(message) {
			case 0: { // init
				if (previousStage == 21) {
					if (InputHandler.hasPointer()) {
						setHints(-1, 4, false);
					} else {
						setHints(5, -1, false);
					}
				} else {
					setHints(2, -1, false);
				}
				String template = labels[156];
				bannerText = template;
				String version = midlet.getAppProperty("MIDlet-Version");
				bannerText = formatMessage(template, new String[] {version});
				bannerLayout = cellSprites[76].wrapText(bannerText, screenWidth - 80, false);
				aimY = screenHeight - 32;
				break;
			}
			case 1: { // update
				int key = findPressedKey();
				int speed = 4;
				if (key == 19) {
					// In mode 21, leaving uses key 19 without a pointer and key 18 with one.
					if (previousStage == 21) {
						if (!InputHandler.hasPointer()) {
							loadSteps = menuLoadSteps;
							nextState = 6;
							requestStage(4);
							startSound(0, 8, false);
						}
					} else {
						startSound(0, 9, false);
						requestStage(6);
					}
				} else if (isKeyDown(2) || isKeyDown(14)) {
					// Holding key 2 or 14 doubles the scroll speed from 4 to 8.
					speed = 8;
				} else if (key == 18 && previousStage == 21) {
					if (InputHandler.hasPointer()) {
						loadSteps = menuLoadSteps;
						nextState = 26;
						requestStage(4);
						startSound(0, 8, false);
					}
				}
				// scroll the text up and restart it once it has left the screen
				Sprite font = cellSprites[76];
				// bannerLayout[0] holds the line count minus one. For 5 lines of height 20 with
				// spacing 4, the height is 5*20 + 4*4 = 116.
				int lines = bannerLayout[0] + 1;
				int textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
				if (aimY > -textHeight) {
					aimY -= speed;
				} else {
					// Once the text is fully above the top, it restarts at 260, not at its initial
					// screenHeight - 32.
					aimY = 260;
				}
				break;
			}
			case 2: { // Drawing
				screenGraphics.setColor(0);
				fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
				cellSprites[77].setPalette(0);
				cellSprites[77].drawString(screenGraphics, labels[86], Layout.CENTER_X, 18, 3);
				drawLevelInfo();
				// The scrolling text is clipped to a band from y = 50, 120 pixels shorter than the
				// screen.
				setClip(screenGraphics, 0, 50, screenWidth, screenHeight - 120);
				cellSprites[76].setPalette(0);
				cellSprites[76].drawWrapped(screenGraphics, bannerText, bannerLayout, screenWidth>>1, aimY, 0, 999, 17, -1);
				drawBanner();
				// The upper half fades from transparent to opaque black, and the lower half back
				// again, so the text fades at both edges.
				drawAlphaGradient(0, 50, screenWidth, screenHeight>>1, 0, -16777216, 16);
				drawAlphaGradient(0, screenHeight>>1, screenWidth, screenHeight>>1, -16777216, 0, 16);
				hud.drawButton(screenGraphics, 8);
				break;
			}
		}

	}

	private static void drawLevelInfoRow() {
		String text;
		int portraitY;
		Graphics g = screenGraphics;
		Sprite sprite = cellSprites[77];
		// currentLine is 1-based; a null name draws nothing.
		if ((text = dialogLines[currentLine - 1]) == null) {
			return;
		}
		short[] lineLayout = sprite.wrapText(text, 290, false);
		int firstLine = 0;
		int portrait = dialogPortraits[currentLine - 1];
		int layout = dialogLayouts[currentLine - 1];
		if (layout < 2) {
			portraitY = 123;
			cellSprites[15].drawFrame(screenGraphics, 8, 0, 26, 0, 0, 0);
		} else {
			portraitY = 135;
			cellSprites[15].drawFrame(screenGraphics, 8, 0, 26, 0, 0, 0);
		}
		// start at the last group of three lines
		for (; firstLine < lineLayout[0] - 3; firstLine += 3) {
		}
		sprite.drawWrapped(g, text, lineLayout, 135, 37, firstLine, 3, 20, -1);
		sprite.flushText();
		sprite.resetText();
		// The animation frame cycles through the frame count of portrait as blinkTimer grows.
		cellSprites[15].drawAnimFrame(screenGraphics, portrait, blinkTimer % cellSprites[15].getFrameCount(portrait), 97, portraitY, 0, 0, 0);
	}

	static String getText(int textTable, int index) {
		if (textTable == 0) {
			// Indexes wrap at 1024, so a non-negative 1055 reads entry 31. textTable 0 reads labels;
			// any other value reads levelTexts.
			return labels[index % 1024];
		}
		return levelTexts[index % 1024];
	}

	private void handleState20(int message) {
		switch(message) {
			case 0: { // init
				setHints(-1, -1, false);
				openPack("/7");
				if (sprites[2] == null) {
					sprites[2] = loadSprite(2, 1, true, true);
				}
				releaseResources();
				sleepOverride = 1;
				scriptMusic = -1;
				startSound(0, 1, false);
				Device.centerView(Device.player.posX - 210, Device.player.posY - 165);
				// Drawing goes to altScreen when it exists, else to the back buffer.
				if (altScreen == null) {
					screenGraphics = backBuffer;
				} else {
					screenGraphics = altScreen;
				}
				backBufferCleared = 1;
				effectParams[1][4] = 1;
				break;
			}
			case 3: {
				collectedCount = 0;
				break;
			}
			case 1: { // update
				int keyResult = findPressedKey();
				if (keyResult == 11 || keyResult == 5) {
					// levelIndex 8 leads to mode 21 instead of another level.
					boolean isFinalLevel = levelIndex == 8;
					musicOn = false;
					nextState = -1;

					if (!isFinalLevel) {
						// cutsceneStep 3 goes to the boss items. Any other step advances
						// levelIndex by one.
						if (gameMode == 3) {
							nextState = 7;
							loadSteps = menuLoadSteps;
							requestStage(4);
						} else {
							// Switch to next level
							nextState = 16;
							loadSteps = nextLevelLoadSteps;
							levelIndex++;
							requestStage(4);
						}
					} else {
						requestStage(21);
					}
				}
				Device.updateEntities();
				break;
			}
			case 2: { // Drawing
				// The first drawn frame only stops the player and redraws.
				if (blinkTimer == 1) {
					if (Device.player.isActive()) {
						Device.player.stop();
					}
					renderGame();
					return;
				}
				if (blinkTimer < 13) {
					renderGame();
				}
				int x = (screenWidth >> 1);
				int y = (screenHeight >> 1);
				screenGraphics.drawImage(backgroundImage, x + 22, y + 30, 3);

				drawElement(pageRows[6][0], 0, 0);
				// Singular and plural labels are chosen by count; 1 or less uses the second.
				if (Device.player.stats[1] > 1) {
					cellSprites[78].drawString(screenGraphics, labels[292], 355, 112, 0);
				} else {
					cellSprites[78].drawString(screenGraphics, labels[345], 355, 112, 0);
				}
				if (collectedCount > 1) {
					cellSprites[78].drawString(screenGraphics, labels[295], 355, 142, 0);
				} else {
					cellSprites[78].drawString(screenGraphics, labels[222], 355, 142, 0);
				}
				cellSprites[78].drawString(screenGraphics, labels[296], 355, 172, 0);
				// 125000 ms gives "02 : 05". Minutes above 99 print with more digits.
				int min = elapsedMillis / 1000 / 60;
				int sec = elapsedMillis / 1000 % 60;
				String minText, secText;
				if (min < 10) {
					minText = "0" + min;
				} else {
					minText = "" + min;
				}
				if (sec < 10) {
					secText = "0" + sec;
				} else {
					secText = "" + sec;
				}
				cellSprites[78].drawString(screenGraphics, "" + Device.player.stats[1], Layout.valueX, 112, 9);
				cellSprites[78].drawString(screenGraphics, "" + collectedCount, Layout.valueX, 142, 9);
				cellSprites[78].drawString(screenGraphics, "" + minText + " : " + secText, Layout.valueX, 172, 9);
				cellSprites[77].measureText(labels[223], null);
				textScrollX -= 2;
				// The text moves 2 pixels per frame, then jumps from past its left end to width +
				// 225.
				if (textScrollX < -Sprite.textWidth - 225) {
					textScrollX = Sprite.textWidth + 225;
				}
				// The prompt shows for 10 frames and hides for 10.
				if (blinkTimer % 20 < 10) {
					cellSprites[77].drawString(screenGraphics, labels[223], screenWidth >> 1, 315, 3);
				}
				// fade in from white during the first frames
				if (blinkTimer < 12) {
					// Alpha stays 255 below frame 4, then falls: frame 8 gives 255 - 85 = 170 and
					// frame 11 gives 107. At frame 12 the overlay stops, from 107 straight to
					// none.
					int alpha = 255 - (255 * (blinkTimer - 4) / 12 & 0xff);
					if (blinkTimer < 4) {
						alpha = 255;
					}
					setFillColor(0xffffff | alpha << 24);
					fillBlendedRect(screenGraphics, 0, 0, screenWidth, screenHeight);
				}
				break;
			}
		}
	}










































































	private void handleState22(int message) {
		if (message == 0) {
			currentText = currentText.trim();
			// the first entry holds the line count; six lines make a page
			textPageCount = ((currentTextLayout = cellSprites[76].wrapText(currentText, 247, false))[0] - 1) / 6 + 1;
			// Example: 13 wrapped lines give (13 - 1) / 6 + 1 = 3 pages.
			pageIndex = 1;
		}
		if (message == 1) {
			int releasedKey;
			if ((releasedKey = findReleasedKey()) == 5 || releasedKey == 11) {
				// Confirming on the last page leaves the screen; on any other page it turns to the
				// next one.
				if (pageIndex == textPageCount) {
					startSound(0, 9, false);
					requestStage(16);
				} else {
					pageIndex++;
				}
			}
			// isDropping stops this exit from firing again on each update while the screen stays
			// dirty.
			if (releasedKey == 18 || isDirtyScreen && !isDropping) {
				startSound(0, 9, false);
				isDropping = true;
				requestStage(12);
			}
			Device.updateEntities();
		}
		if (message == 2) {
			renderGame();
			cellSprites[16].drawFrame(screenGraphics, 15, 120, 300, 0, 0, 0);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[284], 300, 97, 3);
			// Shows the six lines of the current page, starting at line (pageIndex - 1) * 6.
			cellSprites[76].drawWrapped(screenGraphics, currentText, currentTextLayout, 300, 182,
					(pageIndex - 1) * 6, 6, 3, -1);
			// Blinks the prompt: 10 ticks shown, 10 hidden.
			if (blinkTimer % 20 < 10) {
				cellSprites[77].drawString(screenGraphics, labels[223], screenWidth >> 1, 315, 3);
			}
		}
		if (message == 4) {
			isDropping = false;
		}
		if (message == 5) {
			isDropping = true;
		}
	}

	private void handleState23(int message) {
		if (message == 0) {
			setMenu(12, difficultyMenuIds, 9);
			setHints(2, 0, false);
			bannerTimer = 1;
			bannerIndex = 0;
			needsRedraw = true;
			startCursorSlide();
			buildSlots(0, 8, 0, 3, 0, 3);
			resetSlideOffsets(8, 0);
			initMenu();
			menuState3 = 3;
			menuRefresh = false;
			drawMenuBackdrop();
		}
		if (message == 3) {
			menuSelections[0] = selectedIndex;
		}
		if (message == 1) {
			handleMenuNavigation();
			int releasedKey = findReleasedKey();
			// Input is accepted when selection is allowed and menuState3 is not 2, or whenever
			// canBack is false.
			if ((canSelect && menuState3 != 2 || !canBack)
					&& (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) && selectedIndex > -1) {
				menuChoicePending = true;
				startSound(0, 8, false);
				menuState3 = 1;
				// Only the low 28 bits of a menuItemIds entry are compared; the top bits are
				// ignored.
				if ((menuItemIds[selectedIndex] & 0xfffffff) == 49)
					difficulty = 0;
				else if ((menuItemIds[selectedIndex] & 0xfffffff) == 50)
					difficulty = 1;
				else if ((menuItemIds[selectedIndex] & 0xfffffff) == 51)
					difficulty = 2;
				transitionMode = 1;
				nextState = 16;
				loadSteps = levelLoadSteps;
				// A level remembered from earlier play replaces the current levelIndex.
				if (lastLevel > 0)
					levelIndex = lastLevel;
				if (transitionMode == 2)
					phase = 3;
				else {
					highlightSlot();
					phase = 2;
					menuTimer = 1000;
				}
			} else if ((canSelect && menuState3 != 2 || !canBack) && releasedKey == 19) {
				menuChoicePending = true;
				menuState3 = 1;
				startSound(0, 9, false);
				transitionMode = 4;
				nextState = previousStage;
				if (lastLevel > 0)
					levelIndex = lastLevel;
				if (transitionMode == 2)
					phase = 3;
				else {
					highlightSlot();
					phase = 2;
					menuTimer = 1000;
				}
			}
			pollTransition();
			needsRedraw = true;
			updateSelection();
		}
		if (message == 2) {
			screenGraphics.drawImage(backgroundImage, 0, 0, 0);
			drawPage(8);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[48], Layout.CENTER_X, 37, 3);
		}
	}

	private static void handleState24(int message) {
		if (message == 0) {
			setHints(2, -1, false);
			bannerTimer = 1;
			bannerIndex = 0;
			helpPageIndex = 0;
		}
		if (message == 1) {
			int releasedKey;
			if ((releasedKey = findReleasedKey()) == 3 || releasedKey == 10) {
				startSound(0, 7, false);
				--helpPageIndex;
			}
			if (releasedKey == 4 || releasedKey == 12) {
				startSound(0, 7, false);
				++helpPageIndex;
			}
			// Stepping back from 0 wraps to 12. Upward moves are not clamped; the index is always
			// read modulo 13.
			if (helpPageIndex < 0)
				helpPageIndex = Math.abs(helpPageIndex + 13);
			if (releasedKey == 19) {
				startSound(0, 9, false);
				if (previousStage == 6)
					requestStage(6);
				else
					requestStage(12);
			}
		}
		if (message == 2) {
			// This local shadows the static levelIndex. Only the low 10 bits index the label.
			int levelIndex = helpPageIds[helpPageIndex % 13];
			bannerText = labels[levelIndex % 1024];
			bannerText = formatMessage(bannerText, new String[] { midlet
					.getAppProperty("MIDlet-Version") });
			bannerLayout = cellSprites[76].wrapText(bannerText, screenWidth - 7,
					false);
			fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[84], Layout.CENTER_X, 18, 3);
			cellSprites[76].drawWrapped(screenGraphics, bannerText, bannerLayout,
					screenWidth >> 1, 150, 0, 999, 3, -1);
			cellSprites[76].setPalette(0);
			// The counter is 1-based, e.g. helpPageIndex 12 shows "13 / 13" and 13 shows "1 / 13".
			cellSprites[76].drawString(
					screenGraphics,
					new StringBuffer().append(
							(helpPageIndex + 1) % 13 == 0 ? 13 : (helpPageIndex + 1) % 13)
							.append(" / ").append("").append(13)
							.toString(), Layout.SCREEN_WIDTH >> 1, 320, 3);
			hud.drawButton(screenGraphics, 4);
			hud.drawButton(screenGraphics, 6);
		}
	}

	private static void handleState3(int message) {
		if (message == 0) {
			setHints(7, 6, false);
			bannerTimer = 1;
			bannerIndex = 0;
		}
		if (message == 1) {
			int releasedKey;
			if ((releasedKey = findReleasedKey()) == 18) {
				soundPromptAccepted = true;
				musicEnabled = false;
				soundEnabled = true;
				requestStage(5);
			}
			if (releasedKey == 19) {
				soundPromptAccepted = false;
				musicEnabled = false;
				soundEnabled = false;
				requestStage(5);
			}
		}
		if (message == 2) {
			fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
			// Moves 2 units per paint and wraps to the far side once fully past the text width
			// plus 225.
			textScrollX -= 2;
			// Called first because it sets Sprite.textWidth, which the wrap test reads.
			cellSprites[77].measureText(labels[30], null);
			if (textScrollX < -Sprite.textWidth - 225) {
				textScrollX = Sprite.textWidth + 225;
			}
			cellSprites[77].drawString(screenGraphics, labels[30], screenWidth >> 1, screenHeight >> 1, 3);
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
		}
	}

	private void handleState11(int message) {
		if (message == 0) {
			setMenu(3, settingsMenuIds, 9);
			removeMenuItem(102, true);
			setHints(2, -1, false);
			buildSlots(0, 8, 0, 3, 0, 3);
			resetSlideOffsets(8, 0);
			initMenu();
			startCursorSlide();
			menuState3 = 3;
			bannerTimer = 1;
			bannerIndex = 0;
			needsRedraw = true;
			// Swaps the two label pairs so the menu shows the current state of soundPromptAccepted and musicEnabled.
			if (!soundPromptAccepted)
				replaceMenuItem(316, 317);
			else
				replaceMenuItem(317, 316);
			if (!musicEnabled)
				replaceMenuItem(318, 319);
			else
				replaceMenuItem(319, 318);
		}
		// The options screen stores its selection in slot 3; the main menu uses slot 0.
		if (message == 3) {
			menuSelections[3] = selectedIndex;
		}
		if (message == 1) {
			handleMenuNavigation();
			int releasedKey = findReleasedKey();
			if (menuState3 != 2
					&& (releasedKey == 18 || releasedKey == 5 || releasedKey == 11)) {
				canSelect = false;
				menuState3 = 1;
				startSound(0, 8, false);
				if (selectedIndex == 0) {
					transitionMode = 4;
					nextState = 15;
				} else if ((menuItemIds[selectedIndex] & 0xfffffff) == 103) {
					transitionMode = 4;
					nextState = 15;
					editedOption = 2;
				}
			} else if (menuState3 != 2 && releasedKey == 19) {
				canSelect = false;
				menuState3 = 1;
				startSound(0, 9, false);
				transitionMode = 4;
				nextState = 12;
				highlightSlot();
				phase = 2;
				menuTimer = 1000;
			}
			pollTransition();
			updateTransition(true);
			Device.updateEntities();
		}
		if (message == 2) {
			screenGraphics.drawImage(backgroundImage, 0, 0, 0);
			cellSprites[77].drawString(screenGraphics, labels[48 + 35], 30, Metrics2.HEADER_Y + 10 + 3, 6);
			drawPage(8);
			if (menuClosing) {
				cursorActor.draw();
				cursorActor.update(frameDelta);
			}
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
			needsRedraw = false;
		}
	}

	private void handleState15(int message) {
		if (message == 0) {
			setMenu(13, soundMenuIds, 9);
			selectedIndex = musicEnabled ? soundPromptAccepted ? 0 : 1 : soundPromptAccepted ? 2 : 3;
			removeMenuItem(25 * 13, true);
			replaceMenuItem(326, 36);
			// soundMenuTarget becomes 1 when musicEnabled is set, or when it was already 1 and soundEnabled is
			// clear; otherwise 0.
			if (!musicEnabled && (soundMenuTarget != 1 || soundEnabled)) {
				soundMenuTarget = 0;
			} else {
				soundMenuTarget = 1;
			}
			// This overrides the selectedIndex worked out from the flags above.
			if (soundEnabled || musicEnabled) {
				selectedIndex = 0;
			} else {
				selectedIndex = 1;
			}
			setHints(2, -1, false);
			buildSlots(0, 2, 0, 3, 0, 3);
			resetSlideOffsets(2, 0);
			initMenu();
			startCursorSlide();
			menuState3 = 3;
			bannerTimer = 1;
			bannerIndex = 0;
			needsRedraw = true;
			drawPauseBackdrop();
		}
		if (message == 1) {
			handleMenuNavigation();
			int key = findReleasedKey();
			if (menuState3 != 2
					&& (key == 5 || key == 18 || key == 11)) {
				canSelect = false;
				menuState3 = 1;
				// Item 0 sets soundEnabled or musicEnabled depending on soundMenuTarget. Item 1 cancels pending
				// work and clears both flags.
				if (selectedIndex == 0) {
					if (soundMenuTarget == 0) {
						soundEnabled = true;
						startSound(0, 8, false);
					} else if (soundMenuTarget == 1) {
						musicEnabled = true;
						startSound(0, 1, false);
					}
				} else if (selectedIndex == 1) {
					stopMusic();
					musicEnabled = soundEnabled = false;
				}
				transitionMode = 4;
				nextState = 12;
				// Like every other menu, a confirmed row slides out before the transition.
				highlightSlot();
				phase = 2;
				menuTimer = 1000;
			} else if (menuState3 != 2 && key == 19) {
				canSelect = false;
				menuState3 = 1;
				startSound(0, 9, false);
				transitionMode = 4;
				nextState = 12;
				highlightSlot();
				phase = 2;
				menuTimer = 1000;
			}
			pollTransition();
			updateTransition(true);
			Device.updateEntities();
		}
		if (message == 2) {
			screenGraphics.drawImage(backgroundImage, 0, 0, 0);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[31], Layout.CENTER_X, 37, 3);
			switch (editedOption) {
			case 1:
				cellSprites[77].drawString(screenGraphics, labels[31], screenWidth >> 1,
						Metrics2.HEADER_Y + 10, 3);
				break;
			case 4:
				cellSprites[77].drawString(screenGraphics, labels[32], screenWidth >> 1,
						Metrics2.HEADER_Y + 10, 3);
				break;
			}
			drawPage(2);
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
			needsRedraw = false;
		}
	}

	private void handleState26(int message) {
		if (message == 0) {
			setHints(-1, 1, false);
			bannerText = labels[176 + 88];
			bannerLayout = cellSprites[77].wrapText(bannerText, screenWidth - 20,
					false);
			needsRedraw = true;
		}
		if (message == 1) {
			int key;
			if ((key = findPressedKey()) == 18 || key == 5 || key == 11) {
				requestStage(6 * 4 + 3);
				startSound(0, 8, false);
			}
		}
		// Redraws only when asked to or when the screen is dirty.
		if (message == 2 && (needsRedraw || isDirtyScreen)) {
			if (isDirtyScreen) {
				needsRedraw = true;
			}
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawWrapped(screenGraphics, bannerText, bannerLayout, Layout.CENTER_X, Layout.CENTER_Y,
					0, -1, 3, -1);
		}
	}

	private static void handleState27(int message) {
		if (message == 0) {
			setHints(-1, -1, false);
			stopMusic();
			// A pending back request resumes the existing dialog instead of opening a new one. The
			// flag is cleared first, so this happens only once.
			if (backPending) {
				backPending = false;
				InputHandler.resume();
			} else {
				InputHandler.open(labels[33 + 5], 0);
			}
		}
		if (message == 1) {
			int releasedKey = findReleasedKey();
			int dialogCommand = 0;
			// Both key codes of a pair map to one dialog command; unlisted keys send 0.
			switch (releasedKey) {
			case 8:
			case 1:
				dialogCommand = 21;
				break;
			case 14:
			case 2:
				dialogCommand = 22;
				break;
			case 10:
			case 3:
				dialogCommand = 23;
				break;
			case 12:
			case 4:
				dialogCommand = 24;
				break;
			case 11:
			case 5:
			case 18:
				dialogCommand = 25;
				break;
			case 19:
				dialogCommand = 26;
				break;
			}
			// The screen is left only when the dialog reports the key as handled.
			boolean pageClosed = InputHandler.handleKey(dialogCommand);
			if (pageClosed) {
				requestStage(6);
			}
		}
		if (message == 2) {
			InputHandler.paint(screenGraphics);
		}
		if (message == 4) {
			InputHandler.setPaused(false);
		}
		if (message == 5) {
			InputHandler.setPaused(true);
		}
	}

	/**
	 * Loads the tile layers for levelIndex, then the map size and the cell data.
	 */
	private static void loadMapLayers() {
		Actor.setViewport(screenWidth, screenHeight, Device.CELL, Device.CELL);
		// Levels whose levelKinds entry is 5 load only layer 0 and skip the per-level slot table.
		if (levelKinds[levelIndex] == 5) {
			Actor.loadLayer(0, readAsset(4), readAsset(2), readAsset(3),
					cellSprites[82], true, 16, 0, 0);
		} else {
			// levelLayerSprites holds five slots per level; -1 means that layer is absent. Slot 2 is
			// not checked here.
			if (levelLayerSprites[levelIndex * 5] != -1) {
				Actor.loadLayer(0, readAsset(4), readAsset(2), readAsset(3),
						cellSprites[82], true, 16, 0, 0);
			}
			if (levelLayerSprites[levelIndex * 5 + 1] != -1) {
				Actor.loadLayer(1, readAsset(7), readAsset(5), readAsset(6),
						cellSprites[83], false, 16, 0, 0);
			}
			if (levelLayerSprites[levelIndex * 5 + 3] != -1) {
				Actor.loadLayer(3, readAsset(13), readAsset(11), readAsset(12),
						cellSprites[84], false, 16, 0, 0);
			}
			if (levelLayerSprites[levelIndex * 5 + 4] != -1) {
				Actor.loadLayer(4, readAsset(16), readAsset(14), readAsset(15),
						cellSprites[85], false, 16, 1, 1);
				backLayerWidth = Actor.getLayerX(4);
				backLayerHeight = Actor.getLayerY(4);
			} else {
				// Without layer 4 the hint width is zeroed, so stale values from a previous level
				// are not used.
				backLayerWidth = 0;
			}
		}
		byte[] mapBytes;
		// The map asset starts with the column count at byte 0 and the row count at byte 2.
		mapCols = readShort(mapBytes = readAsset(10), 0);
		mapRows = readShort(mapBytes, 2);
		// Cells are 30 pixels, e.g. 20 columns give a map 600 pixels wide.
		mapWidth = mapCols * Device.CELL;
		mapHeight = mapRows * Device.CELL;
		mapCells = readAsset(8);
		// -1 bytes in the loaded tile data are turned into 0 in place.
		for (int i = 0; i < mapCells.length; i++) {
			if (mapCells[i] == -1) {
				mapCells[i] = 0;
			}
		}
	}

	/**
	 * Tile lookup by cell, row-major. Any cell outside the map reads as 20.
	 */
	public static int getTileValue(int x, int y) {
		if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
			return 20;
		}
		return mapCells[x + y * mapCols];
	}

	/**
	 * Values are truncated to a byte. Negative coordinates and indices past the end of the data
	 * are ignored without error.
	 */
	public static void setTileValue(int x, int y, int value) {
		int i;
		if ((i = x + y * mapCols) < mapCells.length && x >= 0 && y >= 0) {
			mapCells[i] = (byte) value;
			return;
		}
	}

	/**
	 * Each record holds an id byte, unsigned 16-bit flags, two signed 16-bit values, a count byte
	 * and that many 16-bit values. Each record is passed to EntityData, and the save size is added
	 * up as the records are read.
	 */
	private static void loadEntries(byte[] data) {
		int pos = 0;
		int saveSize = 92;
		while (pos < data.length) {
			int entityType = data[pos] & 255;
			pos++;
			int entityId = readShort(data, pos) & 65535;
			pos += 2;
			short spawnX = readShort(data, pos);
			pos += 2;
			short spawnY = readShort(data, pos);
			pos += 2;
			int count = data[pos] & 255;
			pos++;
			int size;
			// At least 6 ints, so indices 3 to 5 exist even when a record lists fewer than three
			// values.
			if ((size = count + 3) < 6) {
				size = 6;
			}
			int[] entry = new int[size];
			entry[0] = entityId;
			entry[1] = spawnX;
			entry[2] = spawnY;
			for (int j = 3; j < count + 3; j++) {
				entry[j] = readShort(data, pos);
				pos += 2;
			}
			EntityData.define(entityType, entry);
			// save space needed by this entity type
			short typeFlags = Constants.entityFlags[entityType];
			// Example: type flags 0x12 add 4 + 8 = 12 bytes. Flag 0x8 with property 17 equal to 3
			// adds 3 << 2 = 12 bytes.
			int extra = 0;
			if ((typeFlags & 2) != 0) {
				extra += 4;
			}
			if ((typeFlags & 0x10) != 0) {
				extra += 8;
			}
			if ((typeFlags & 0x20) != 0) {
				extra += 12;
			}
			if ((typeFlags & 0x4) != 0) {
				extra += 8;
			}
			if ((typeFlags & 0x8) != 0 && EntityData.getProperty(entityType, EntityData.STATS_PROPERTY) > 0) {
				extra += EntityData.getProperty(entityType, EntityData.STATS_PROPERTY) << 2;
			}
			if ((typeFlags & 0x40) != 0) {
				extra += 8;
			}
			if ((typeFlags & 0x80) != 0) {
				++extra;
			}
			saveSize += extra;
		}
		EntityData.finishLoading(0);
		// The save buffer is sized only on the first load; later loads keep the existing array,
		// whatever size they compute.
		if (saveData == null) {
			saveData = new byte[saveSize];
		}
		if (entityTable == null) {
			entityTable = new byte[0];
		}
	}

	/**
	 * Only raises the flag; the stop happens wherever scriptsPending is checked.
	 */
	public static void requestStop() {
		scriptsPending = true;
	}

	/**
	 * Splits the packed scripts into their actions. Layout: a count byte, then for each script
	 * a two-byte id, an action-count byte and two more bytes. Each action is a kind byte plus one byte,
	 * two further bytes for kinds 2 and 3, then a two-byte command count and the commands.
	 */
	private static void parseScripts(byte[] data) {
		if (data == null) {
			return;
		}
		int pos = 0;
		pos++;
		short count;
		// The script count is the first byte of the data; every per-script array is sized from it.
		scriptActions = new byte[count = data[0]][][];
		scriptIds = new short[count];
		actionOffsets = new int[count][];
		for (int i = 0; i < count; i++) {
			// Ids are 16-bit with the low byte first, e.g. bytes 0x34 0x12 give 0x1234.
			scriptIds[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
			pos += 2;
			byte actionCount = data[pos++];
			// These two header bytes are skipped and not kept anywhere.
			pos += 2;
			scriptActions[i] = new byte[actionCount][];
			actionOffsets[i] = new int[actionCount];
			for (int action = 0; action < actionCount; action++) {
				int start = pos;
				byte kind = data[pos++];
				pos++;
				switch (kind) {
				case 2:
					pos += 2;
					break;
				case 3:
					pos += 2;
					break;
				default:
					break;
				}
				// Command count, low byte first, like the frame id.
				short blockCount = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
				pos += 2;
				// Start of the commands, measured from the action start, so it covers the
				// variable-length action header.
				int bodyStart = pos;
				for (int block = 0; block < blockCount; block++) {
					pos += 2;
					byte commandCount = data[pos++];
					for (int command = 0; command < commandCount; command++) {
						byte opcode;
						// Argument types from 100 up take their size from payloadLength; below
						// that the switch gives fixed sizes, and unknown types add nothing.
						if ((opcode = data[pos++]) >= 100) {
							pos += payloadLength(opcode);
						} else {
							switch (opcode) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								pos += 2;
								pos += 2;
								break;
							case 22:
								pos += 2;
								break;
							case 23:
							case 24:
							case 43:
							case 44:
								pos += 4;
								break;
							case 25:
								pos += 2;
								break;
							case 32:
							case 42:
								++pos;
								break;
							case 34:
							case 35:
							case 36:
								// Sizes are 4, 6 and 8 bytes for types 34, 35 and 36.
								pos += (((opcode - 34) % 3 + 1) << 1) + 2;
								break;
							case 37:
							case 38:
							case 39:
								// Sizes are 2, 4 and 6 bytes for types 37, 38 and 39.
								pos += ((opcode - 34) % 3 + 1) << 1;
								break;
							case 99:
								pos += 8;
								break;
							default:
								break;
							}
						}
					}
				}
				int len = pos - start;
				// Two extra bytes so each copied action carries its own body offset and
				// resetScripts can read it back without the source data.
				scriptActions[i][action] = new byte[len + 2];
				actionOffsets[i][action] = bodyStart - start;
				System.arraycopy(data, start, scriptActions[i][action], 0, len);
				// the body offset is kept in the two trailing bytes
				scriptActions[i][action][len] = (byte) actionOffsets[i][action];
				scriptActions[i][action][len + 1] = (byte) (actionOffsets[i][action] >> 8);
			}
		}
		// One tick counter per script; resetScripts fills them with -1.
		scriptTicks = new short[count];
		resetScripts();
	}

	/**
	 * Puts every script back to its not-started state. It must run after parseScripts, because it
	 * reads the two trailing bytes that parseScripts appends to each action. After releaseScripts
	 * the script loops are skipped, but the event slots are still cleared.
	 */
	private static void resetScripts() {
		scriptsReady = false;
		queuedScript = -1;
		if (scriptTicks != null) {
			for (int i = 0; i < scriptTicks.length; i++) {
				scriptTicks[i] = -1;
			}
		}
		if (scriptIds != null) {
			for (int i = 0; i < scriptIds.length; i++) {
				byte[][] actions = scriptActions[i];
				for (int action = 0; action < actions.length; action++) {
					byte[] actionData = actions[action];
					// Rebuilds each action's body offset from its two trailing bytes.
					actionOffsets[i][action] = (actionData[actionData.length - 2] & 0xff)
							+ (((actionData[actionData.length - 1] & 0xff) << 8));
				}
			}
		}
		activeSlot = -1;
		// eventTable needs at least 20 rows of at least 9 entries; -1 in columns 0 and 8 marks a
		// row as unused.
		for (int i = 0; i < 20; i++) {
			eventTable[i][0] = -1;
			eventTable[i][8] = -1;
		}
	}

	/**
	 * Drops all parsed frame data. The frame scripts must be parsed again before frames can be
	 * used.
	 */
	private static void releaseScripts() {
		scriptActions = null;
		scriptIds = null;
		scriptTicks = null;
		actionOffsets = null;
	}

	public static void startScript(int slot) {
		selectScript(slot, false, false, true);
	}

/**
 * Runs the byte-coded scripts. Each slot holds a table of actions, and each action is a run of
 * blocks keyed by tick; the read position of each action is kept in actionOffsets and moves forward
 * as ticks pass.
 */

    private static boolean actionHeld;






    /** Script IDs */

    /** Stores the current step */

    /** Stores the scripts offsets */


    /**
     * <P>Stores the ID that will be considered next if is bigger or equal
     * to 0 and the story is not a cutscene. If is lower than 0 the script 
     * will be reseted, not switched.</P>
     */

    /**
     * The ID of the current active script.
     */

    /**
     * Are there any scripts running?
     */









    /**
     * Set the next script to be executed within this one.
     * @param slot - The animation ID to be run.
     * @param fromTitle - Marks the script as a cutscene.
     */
    public static void selectScript(final int slot, final boolean fromTitle, final boolean fromBoss, final boolean fade) {
        // Negative slots are ignored, so a -1 from indexOfId never starts a script.
        if (slot < 0) {
            return;
        }

        // Ensure that the scale of the script is the default one.
        if (Device.viewScale != 256) {
            Device.viewScale = 256;
        }
        Device.viewOffset = 0;
        scriptSkippable = fromTitle;
        fadeOut = fade;

        // Stop the player while scripts are pending.
        if (scriptsPending) {
            Device.player.stop();
        }

        if (fromTitle || fromBoss) {
            hudHideTimer = 22;
        }
        // A selected slot restarts at tick 0.
        scriptTicks[slot] = 0;

        // Selecting a slot other than the queued one cancels the queue. The -2 then makes command
        // 101 clear queuedScript instead of queueing a new id.
        if (queuedScript >= 0 && slot != queuedScript) {
            queuedScript = -2;
        }
        // Save-slot scripts show hint 5; other scripts clear it with -1.
        if (scriptSkippable) {
            setHints(5, -2, false);

        } else {
            setHints(-1, -2, false);
        }
        activeScript = slot;
    }

    public static void endScript(final int slot) {
        hasFocus = false;

        boolean allStopped = true;
        // The slot is marked stopped before the scan so it does not count as running. hudHideTimer
        // returns to 0 only when no slot has scriptTicks >= 0.
        scriptTicks[slot] = -2;

        for (int j = 0; j < scriptTicks.length; j++) {
            if (scriptTicks[j] >= 0) {
                allStopped = false;
            }
        }
        if (allStopped) {
            hudHideTimer = 0;
        }
        clearWaitsFor(slot, true);

        // Remove the entities registered for this slot.
        int layer = slot;
        int index = -1;
        for (int i = 0; i < cacheSize; i++) {
            if (cacheKeys[i] == layer) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            // removeEntity must shrink cacheCounts[index], or this loop never ends. Entities are
            // removed last first.
            while (cacheCounts[index] > 0) {
                removeEntity(cacheEntityIds[index][cacheCounts[index] - 1], index);
            }
            cacheCounts[index] = 0;
        }

        // Remove the layer after script ends.
        for (int i = 0; i < cacheSize; i++) {
            if (cacheKeys[i] == slot) {
                cacheKeys[i] = -1;
            }
        }

        // With fade off, the layer is rewound and left at -1. With fade on, it stays at -2 and
        // keeps its offsets.
        if (!fadeOut) {
            layer = slot;
            scriptTicks[layer] = -1;

            final byte[][] layerTable = scriptActions[layer];

            for (int i = 0; i < layerTable.length; i++) {
                final byte[] actionData = layerTable[i];
                actionOffsets[layer][i] = (actionData[actionData.length - 2] & 0xFF) + ((actionData[actionData.length - 1] & 0xFF) << 8);
            }
        }
        setHints(-1, -2, false);
        activeScript = -1;
        Device.setHudMode(1);

        if (Device.hudVisible) {
            Device.textBox.setPosition(((Device.player.posX - Layout.hudOffset
                    / 3)), (Device.player.posY - Layout.hudOffsetY));
        }
    }

    public static int indexOfId(final int scriptId) {
        // Linear search of the script ids; returns -1 when the id is absent.
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == scriptId) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasRunningScripts() {
        if (scriptTicks != null) {
            for (int i = 0; i < scriptTicks.length; i++) {
                if (scriptTicks[i] >= 0) {
                    return true;
                }
            }
        }
        // scriptsPending is cleared only when nothing is running. A null scriptTicks counts as
        // nothing running.
        scriptsPending = false;
        return false;
    }

    private static void updateScripts() {
        if (scriptSkippable) {
            setHints(5, -2, false);
        }
        // Pan deltas reset every tick, so they stay zero unless a code 1 action moves the view on
        // this tick.
        Device.panDx = 0;
        Device.panDy = 0;

        // Key 19 during a skippable script sets skippingScript. From then on it suppresses camera moves,
        // dialogs, key actions above 6 and the next-script chain.
        if (scriptSkippable && isKeyDown(19)) {
            skippingScript = true;
            clearKeys();
        }
        for (int layer = 0; layer < scriptIds.length; layer++) {
            if (scriptTicks[layer] < 0) {
                continue;
            }
            // end stays true only if every action has consumed its data. Actions skipped because
            // their device is missing do not clear it.
            boolean end = true;

            byte[][] layerTable = scriptActions[layer];
            // time is the tick before the post-increment, so a freshly selected slot (scriptTicks
            // 0) runs its tick-0 blocks first.
            final short time = scriptTicks[layer]++;
            for (int action = 0; action < layerTable.length; action++) {
                Device device = null;
                byte[] actionData = layerTable[action];

                // The last two bytes of each action are not commands, hence the length - 2 bound.
                // A finished action drops its entity from the layer's cache on every later tick.
                if (actionOffsets[layer][action] >= actionData.length - 2) {
                    // Action finished.
                    removeEntity(action, findOrAddSlot(layer));
                    continue;
                }

                // Codes 2 and 3 bind a device, whose id sits little-endian in bytes 2 and 3. A
                // missing device skips the action for this tick without advancing it.
                final int code = actionData[0];
                switch (code) {
                    case 2:
                    case 3:
                        int deviceId = (actionData[2] & 0xFF) + ((actionData[3] & 0xFF) << 8);
                        device = Device.findDevice(deviceId);

                        if (device == null) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                if (device != null) {
                    device.setActive(true);

                    device.setSpeed(65536);
                    final int slotIndex = findOrAddSlot(layer);
                    final int id = action;
                    final Device cachedDevice = device;
                    boolean save = true;

                    // The same device is cached once per slot, compared by reference. Once
                    // cacheRowLength entries are held, further devices are not recorded.
                    for (int i = 0; i < cacheCounts[slotIndex]; i++) {
                        if (cacheEntities[slotIndex][i] == cachedDevice) {
                            save = false;
                            break;
                        }
                    }
                    if (save) {
                        if (cacheCounts[slotIndex] < cacheRowLength) {
                            // cacheEntityIds and cacheEntities are parallel rows indexed by
                            // cacheCounts, so both are written before the count increases.
                            cacheEntityIds[slotIndex][cacheCounts[slotIndex]] = id;
                            cacheEntities[slotIndex][cacheCounts[slotIndex]++] =
                                    cachedDevice;
                        }
                    }
                }
                int pos = actionOffsets[layer][action];
                int targetX = 0, targetY = 0;
                short finalTime = -1;
                // Each block starts with a little-endian 16-bit tick at which it fires, followed
                // by a one-byte command count. Bytes 0x0A 0x00 give tick 10, and the short cast
                // makes 0xFFFF read as -1.
                final short blockTick = (short) ((actionData[pos] & 0xFF) + ((actionData[pos + 1] & 0xFF) << 8));
                pos += 2;
                final int commands = actionData[pos++];
                for (int command = 0; command < commands; command++) {
                    int value = actionData[pos++];
                    final int commandEnd;
                    if (value >= 100) {
                        // commandEnd marks the end of this command: the byte after the opcode plus the
                        // payload length from payloadLength. A handler may read fewer bytes than
                        // the payload and still resume at the next command.
                        commandEnd = pos + payloadLength(value);

                        // Commands of 100 and up fire only on the exact tick. The offset advances
                        // right after, so each fires once per pass.
                        if (time != blockTick) {
                            pos = commandEnd;
                            continue;
                        }
                        final int cc = value;
                        switch (cc) {
                            case 101: {
                                final short next = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                // indexOfId returns -1 for an unknown id, which also leaves
                                // nothing queued.
                                if (queuedScript != -2) {
                                    queuedScript = indexOfId(next);
                                    break;
                                }
                                queuedScript = -1;
                                break;
                            }

                            case 102: {
                                final short soundId = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short mode = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                // Values up to 6, negatives included, are remembered in
                                // scriptMusic.
                                if (soundId <= 6) {
                                    scriptMusic = soundId;
                                }
                                if (soundId < 0) {
                                    if (soundId == -1) {
                                        if (!actionHeld) {
                                            stopMusic();
                                            break;
                                        }
                                    }
                                    if (soundId == -2 && !actionHeld) {
                                        stopMusic();
                                    }
                                    break;
                                }
                                if (soundId > 6) {
                                    if (!skippingScript) {
                                        startSound(0, soundId, false);
                                    }
                                    break;
                                }
                                // For key actions 0 to 6, a mode of 0 sets the third argument of
                                // startAction.
                                startSound(0, soundId, mode == 0);
                                break;
                            }

                            case 103:
                                if (actionHeld) {
                                    scriptMusic = -1;
                                }
                                stopMusic();
                                break;

                            case 104: {
                                final short camX = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short camY = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                if (!skippingScript) {
                                    // The slide flag is read without advancing pos; commandEnd skips past
                                    // it.
                                    final boolean slide = (actionData[pos] & 0xFF) == 0;

                                    Device.startCameraMove(camX, camY, slide);
                                }
                                break;
                            }

                            case 105: {
                                // The first two payload bytes are not used.
                                pos++;
                                pos++;

                                final short id =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short size =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));

                                if (!skippingScript) {
                                    boolean dialogue = false;
                                    // Dialog text for level n comes from text table n + 2.
                                    final int textTable = 2 + levelIndex;
                                    final short lastLine = size;
                                    final short firstLine = id;
                                    if (firstLine != -1) {
                                        int max = lastLine;
                                        // dialogIndex counts the lines from first to last
                                        // inclusive: id 10 and size 12 give 3 lines. When the last
                                        // is below the first, exactly one line is read. An id of
                                        // -1 shows no dialog.
                                        if (max < firstLine) {
                                            max = firstLine;
                                        }
                                        dialogCount = max - firstLine + 1;
                                        for (int i = 0; i < dialogCount; i++) {
                                            final String line =
                                                    getText(textTable, firstLine + i);

                                            // Each text line starts with two digit characters
                                            // followed by the text, so it must be at least two
                                            // characters long. dialogIndex must not exceed the
                                            // lengths of these arrays.
                                            dialogPortraits[i] =
                                                    line.charAt(0) - '0';
                                            dialogLayouts[i] =
                                                    line.charAt(1) - '0';
                                            dialogLines[i] =
                                                    line.substring(2,
                                                    line.length()).trim();
                                        }

                                        dialogIndex = 0;
                                        for (int i = 0; i < 2; i++) {
                                            dialogReveal[i] = 0;
                                            dialogFirstLine[i] = 0;
                                        }
                                        dialogue = true;
                                    }
                                    if (dialogue) {
                                        requestStage(17);
                                    }
                                }
                                break;
                            }

                            case 106: {
                                final short x = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short y = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short speedX = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short speedY = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                device.startMove(x, y, speedX, speedY, device);
                                break;
                            }

                            case 107: {
                                hasFocus = true;
                                final short target = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short triggerMode = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                // Four bytes, little-endian: 0x01 0x02 0x00 0x00 reads as 513.
                                final int bit =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final short duration = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final int effectType =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final int offsetX =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final int offsetY =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final int type = layer;
                                // Event row columns: 0 target, 1 triggerMode, 2 bit, 3 duration, 4 block
                                // start, 5 block length, 6 solid type, 7 tick stamp, 8 owning
                                // layer. A row is free while column 0 is -1. When all 20 rows are
                                // taken, the event is dropped.
                                for (int freeRow = 0; freeRow < 20; freeRow++) {
                                    if (eventTable[freeRow][0] == -1) {
                                        eventTable[freeRow][0] = target;
                                        eventTable[freeRow][1] = triggerMode;
                                        eventTable[freeRow][2] = bit;

                                        // Bit 11 picks a random value instead.
                                        if ((1 << eventTable[freeRow][2]) == 2048) {
                                            eventTable[freeRow][2] = randomRange(0, 9);
                                        }
                                        eventTable[freeRow][3] = duration;
                                        eventTable[freeRow][4] = effectType;
                                        eventTable[freeRow][5] = offsetX;
                                        eventTable[freeRow][6] = offsetY;
                                        eventTable[freeRow][7] = Device.elapsedTicks;
                                        eventTable[freeRow][8] = type;
                                        // A duration of -1 makes this layer the active slot.
                                        // clearWaitsFor does nothing while activeSlot is above 0.
                                        if (duration == -1) {
                                            activeSlot = type;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }

                            case 108:
                                hasFocus = true;
                                break;

                            case 109:
                                hasFocus = false;
                                break;

                            case 110: {
                                final short linkedId =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short psoid =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short sound =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short psound =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));

                                final int soundValue = actionData[pos] & 0xFF;
                                final Device target = Device.create(Device.CUE, Device.panX, Device.panY);
                                final int[] widenedParams = new int[10];
                                // The new device's params are widened to ten entries, keeping its
                                // first values. This needs params.length <= 10, since arraycopy
                                // throws beyond that.
                                System.arraycopy(target.params, 0, widenedParams, 0,
                                        target.params.length);
                                widenedParams[6] = psoid;
                                widenedParams[7] = sound;
                                widenedParams[8] = psound;
                                widenedParams[9] = soundValue;
                                target.params = widenedParams;
                                target.children = new Device[1];
                                // children[0] links to the device with this id, and may be null
                                // when none is found.
                                target.children[0] = Device.findDevice(linkedId);
                                break;
                            }

                            case 111: {
                                final short killedId =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                Device killedDevice = null;
                                // Ids of 0 or below are ignored.
                                if (killedId > 0) {
                                    killedDevice = Device.findDevice(killedId);
                                }
                                if (killedDevice != null) {
                                    killedDevice.kill();
                                }
                                break;
                            }

                            case 112: {
                                final short moverId =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short moveToX =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short moveToY =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short moveSpeedX =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short moveSpeedY =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));

                                Device mover = null;

                                if (moverId > 0) {
                                    mover = Device.findDevice(moverId);
                                }
                                if (mover != null) {
                                    // The action's own device is passed as the last argument and
                                    // may be null.
                                    mover.startMove(moveToX, moveToY,
                                            moveSpeedX, moveSpeedY, device);
                                }
                                break;
                            }

                            case 113:
                                hasFocus = true;
                                break;

                            default:
                                break;
                        }
                        pos = commandEnd;
                        continue;
                    }
                    switch (value) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                            // These commands always consume four bytes, whether applied or not, so
                            // the offset stays aligned for later ticks.
                            final short rawX = (short) ((actionData[pos] & 0xFF) + ((actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short rawY = (short) ((actionData[pos] & 0xFF) + ((actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            if (time <= blockTick) {
                                targetX = rawX;
                                targetY = rawY;

                                // For command 21, a negative coordinate keeps the device's current
                                // position on that axis.
                                if (value == 21) {
                                    if (rawX < 0) {
                                        targetX = device.posX;
                                    }
                                    if (rawY < 0) {
                                        targetY = device.posY;
                                    }
                                }
                                // For command 12, the camera origin is subtracted before clamping.
                                if (value == 12) {
                                    targetX -= Layout.cameraX;
                                    targetY -= Layout.cameraY;
                                }
                                if (value == 11 || value == 12) {
                                    if (time == blockTick) {
                                        Device.resetView();
                                    }
                                    // Clamps so the view stays inside the map: mapWidth 480 and
                                    // viewWidth 176 keep targetX in 0..304.
                                    if (targetX < 0) {
                                        targetX = 0;
                                    } else if (targetX > mapWidth - Layout.viewWidth) {
                                        targetX = mapWidth - Layout.viewWidth;
                                    }
                                    if (targetY < 0) {
                                        targetY = 0;
                                    } else if (targetY > mapHeight - Layout.viewHeight) {
                                        targetY = mapHeight - Layout.viewHeight;
                                    }
                                    if (Device.textBox != null) {
                                        Device.textBox.setX(targetX);
                                        Device.textBox.setY(targetY);
                                    }

                                }
                                finalTime = blockTick;
                            }

                            if (code == 3) {
                                if (time == 0) {
                                    if (blockTick == 0) {
                                        device.setPosition(rawX, rawY);
                                        device.stop();
                                    }
                                }
                            }
                            break;
                        }
                        case 22:
                        case 32:
                        case 42:
                            if (blockTick <= time) {
                                int frame = actionData[pos];
                                if (value == 22) {
                                    frame = (short) ((actionData[pos] & 0xFF) +
                                            ((actionData[pos + 1] & 0xFF) << 8));
                                }
                                // Maps a negative value back into 0..255, so -1 becomes 255.
                                if (frame < 0) {
                                    frame += 256;
                                }
                                device.setFrame(frame);
                            }
                            if (value == 22) {
                                pos += 2;
                                break;
                            }
                            pos++;
                            break;

                        case 23:
                        case 43:
                            if (blockTick <= time) {
                                device.setSpeed((
                                        actionData[pos] & 0xFF) + (
                                        (actionData[pos + 1] & 0xFF) << 8) +
                                        ((actionData[pos + 2] & 0xFF) << 16) +
                                        ((actionData[pos + 3] & 0xFF) << 24));
                            }
                            pos += 4;
                            break;
                        case 24:
                        case 44:
                            if (blockTick <= time) {
                                device.setDelay((
                                        actionData[pos] & 0xFF) + (
                                        (actionData[pos + 1] & 0xFF) << 8) +
                                        ((actionData[pos + 2] & 0xFF) << 16) +
                                        ((actionData[pos + 3] & 0xFF) << 24));
                            }
                            pos += 4;
                            break;

                        // Two bytes skipped and not used.
                        case 25:
                            pos += 2;
                            break;

                        case 34:
                        case 35:
                        case 36:
                            pos += 2;
                            // fall through
                        case 37:
                        case 38:
                        case 39:
                            // Fixed-size skips whose values are not used. Commands 34, 35 and 36
                            // skip 4, 6 and 8 bytes, including the two skipped above; commands 37,
                            // 38 and 39 skip 2, 4 and 6.
                            final int skippedPairs =
                                    (value - 34) % 3 + 1;

                            if (skippedPairs >= 1) {
                                pos += 2;
                            }
                            if (skippedPairs >= 2) {
                                pos += 2;
                            }
                            if (skippedPairs >= 3) {
                                pos += 2;
                            }
                            break;

                        case 99: {
                            final short moveId =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short startX =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short toX =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short toY =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;

                            final Device moved = Device.findDevice(moveId);
                            // The move runs only on the exact tick. The bytes are still read on
                            // every tick to keep pos aligned.
                            if (time == blockTick) {
                                Device.moveDevice(moved, startX,
                                        toX, toY);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                // The offset only moves past this block once its tick is reached (blockTick <=
                // time). Before that, the same block is parsed again on every tick, so each
                // command must consume exactly its own bytes to keep pos aligned.
                if (blockTick == time) {
                    actionOffsets[layer][action] = pos;

                } else if (blockTick < time) {
                    actionOffsets[layer][action] = pos;
                }
                if (actionOffsets[layer][action] < actionData.length - 2) {
                    end = false;
                }
                if (finalTime >= 0) {
                    if (code == 1) {
                        // Steps the remaining distance over the ticks left, counting this one.
                        // With pan at 100, target 160, finalTime 5 and time 2, the step is 60 / 4
                        // = 15 and panX becomes 115; at time == finalTime the divisor is 1 and it
                        // lands on the target. finalTime is only set when time <= blockTick, so the
                        // divisor is at least 1.
                        Device.panDx = (targetX - Device.panX) / ((finalTime - time + 1));
                        Device.panX += Device.panDx;
                        Device.panDy = (targetY - Device.panY) / ((finalTime - time + 1));
                        Device.panY += Device.panDy;


                        Device.centerView(Device.panX, Device.panY);
                    } else if (device != null) {

                        final int x = (device.posX + (targetX - device.posX) / ((finalTime - time + 1)));
                        final int y = (device.posY + (targetY - device.posY) / ((finalTime - time + 1)));
                        device.setPosition(x, y);
                    }
                }
            }
            if (end) {
                // Key actions 5 and 6 outlive the layer; every other value is reset to -1.
                if (scriptMusic != 6 && scriptMusic != 5) {
                    scriptMusic = -1;
                }
                // endScript may zero hudHideTimer, so the value is saved here and put back after
                // chaining into the next script.
                final int savedHideTimer = hudHideTimer;
                endScript(layer);
                // With skippingScript set, the next script is not selected and the chain stops.
                if (queuedScript >= 0 && !skippingScript) {
                    selectScript(queuedScript, false, false, true);

                    if (savedHideTimer != 0) {
                        hudHideTimer = savedHideTimer;
                    }
                    layerTable = scriptActions[layer];

                    for (int actionIndex = 0; actionIndex < layerTable.length; actionIndex++) {
                        final byte[] actionData = layerTable[actionIndex];
                        actionOffsets[layer][actionIndex] = (actionData[actionData.length - 2] & 0xFF) + ((actionData[actionData.length - 1] & 0xFF) << 8);
                    }
                    // The queued script is consumed once; -1 means nothing is queued.
                    queuedScript = -1;
                }
            }
            triggerEvents(layer);
        }
    }

    private static void clearWaitsFor(final int layer, final boolean queueNext) {
        // While a slot above 0 is active, no rows are cleared or chained.
        if (activeSlot > 0) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (eventTable[i][8] == layer) {
                // A kind-2 row owned by the ending layer queues, as the next script, the one whose
                // id is in column 0.
                if (eventTable[i][1] == 2 && queueNext) {
                    queuedScript = indexOfId(eventTable[i][0]);

                    if (queuedScript <= 0) {
                        queuedScript = -1;
                    }
                }
                // Setting column 0 to -1 frees the row for reuse by command 107.
                eventTable[i][0] = -1;
                eventTable[i][8] = -1;
            }
        }
    }

    private static void triggerEvents(int layer)//触发事件
    {
        boolean rowDone = false;
        int rowIndex;
        for (rowIndex = 0; rowIndex < 20; rowIndex++) {
            // Columns: 8 is the key event, and 0 is an id (rows with -1 are skipped). 1 is the
            // trigger mode, 2 a progress bit number, 3 the duration in ticks (-1 is unlimited), 4
            // the effect type, and 5 and 6 offsets from the player.
            if (eventTable[rowIndex][8] == layer && eventTable[rowIndex][0] != -1) //eventTable[rowIndex][7]为触发帧
            {
                boolean inWindow;
                //仍在持续时间内,或持续时间为-1时为真
                inWindow = Device.elapsedTicks - eventTable[rowIndex][7] < eventTable[rowIndex][3];
                inWindow = inWindow | (eventTable[rowIndex][3] == -1);
                int type = eventTable[rowIndex][4];
                switch (eventTable[rowIndex][1])//eventTable[rowIndex][1]是触发事件的方式
                {
                    case 0:
                    {
                        Device player = Device.player;
                        if (inWindow) {
                            // On the trigger tick, types 0, 3 and 4 create the effect and other
                            // types remove it. Later ticks only update it.
                            if (eventTable[rowIndex][7] == Device.elapsedTicks) //刚触发
                            {
                                int durationTicks = eventTable[rowIndex][3];
                                if (durationTicks == -1) {
                                    durationTicks = -1;
                                }
                                if (type == 0 || 3 == type || 4 == type) {
                                    player.setEffect(player.createEffect(eventTable[rowIndex][2], durationTicks));
                                    if (Device.hasCompanion()) {
                                        player.getEffect().setPosition(Device.companion.posX, Device.companion.bounds[1] - 60);
                                    }
                                    // This runs after the companion placement, so for type 3 the
                                    // offset from the player wins.
                                    if (3 == type) {
                                        player.getEffect().setPosition(player.posX + eventTable[rowIndex][5], player.posY + eventTable[rowIndex][6]);
                                    }
                                } else {
                                    player.setEffect(null);
                                }
                            } else {
                                if (pauseRequested && player.getEffect() != null) {
                                    player.getEffect().stop();
                                }
                                player.updateEffect();
                                if (4 == type) {
                                    player.restoreEffect();
                                    // Type 4 is re-anchored 60 px above the player's top bound
                                    // every tick, so it follows the player.
                                    player.getEffect().setPosition(player.posX, player.bounds[1] - 60);
                                }
                            }
                            // Java uses only the low 5 bits of the shift count, so column 2 must
                            // stay within 0..31. Completion is checked only inside the duration
                            // window.
                            if (true == Device.checkProgress(1 << eventTable[rowIndex][2], false)) {
                                rowDone = true;
                                if (player.getEffect() != null) {
                                    player.completeEffect();
                                }
                            }
                        } else {
                            // Leaving the window without the progress bit cancels the effect and
                            // does not complete the row.
                            if (player.getEffect() != null) {
                                player.cancelEffect();
                            }
                        }
                        break;
                    }
                    case 2://持续时间结束后继续
                        // With duration -1, inWindow stays true, so a mode-2 row never completes.
                        if (!inWindow) {
                            rowDone = true;
                        }
                        break;

                }
            }
            // Only the first completed row is handled. rowIndex still points at it after the loop.
            if (rowDone) {
                break;
            }
        }

        if (rowDone) {
            queuedScript = indexOfId(eventTable[rowIndex][0]);
            // An index of 0 is treated like not found and becomes -1.
            queuedScript = queuedScript <= 0 ? -1 : queuedScript;
            clearWaitsFor(eventTable[rowIndex][8], false);
            if (activeSlot > 0) {
                activeSlot = -1;
            }
            if (Device.isMode(1)) {
                // In mode 1 this blocks, running scripts until none are running or activeScript no
                // longer equals this key event.
                while (hasRunningScripts() && activeScript == layer) {
                    updateScripts();
                }
            }
        }
    }


    private static int payloadLength(int opcode) {
        // Ids start at 100, so id 100 reads tableValues[0] and smaller ids throw.
        return Metrics.tableValues[opcode - 100];
    }


    private static int findOrAddSlot(int id) {
        for (int i = 0; i < cacheSize; i++) {
            if (cacheKeys[i] == id) {
                return i;
            }
        }

        // On a miss the key takes the slot at cacheHead in round-robin order, evicting the oldest
        // insertion. Only the key is replaced; the slot's count and entity lists stay as they
        // were.
        cacheKeys[cacheHead] = id;
        int newSlot = cacheHead;
        cacheHead++;
        if (cacheHead == cacheSize) {
            cacheHead = 0;
        }
        return newSlot;
    }


    public static void clearCache() {
        for (int i = 0; i < cacheSize; i++) {
            cacheKeys[i] = -1;
            cacheCounts[i] = 0;
        }

        cacheHead = 0;
    }


    private static void removeEntity(int actionId, int slot)//删除实体
    {
        for (int entry = 0; entry < cacheCounts[slot]; entry++) {
            if (cacheEntityIds[slot][entry] == actionId) {
                cacheEntities[slot][entry].setFlag(Device.RELEASED);
                if (cacheEntities[slot][entry] == Device.focused) {
                    Device.clearFocus();
                }
                Device dev = cacheEntities[slot][entry];

                // 0xfadebead means no saved pose. Otherwise the high and low 16 bits of savedPose
                // go to setAnimation separately.
                if (dev.animId != 0xfadebead) {
                    boolean noSavedAnimation = dev.hasFlag(4194304);
                    dev.setAnimation(dev.getAnimation(), dev.animId & 0xffff0000, dev.animId & 0xffff);
                    if (dev == Device.player) {
                        if (noSavedAnimation) {
                            dev.setFacing(-1);
                            int baseOffset = dev.getBaseOffset();
                            dev.setY(dev.posY - baseOffset);
                            dev.refreshPosition();
                            dev.animator.setFrame(dev.animator.getCurrentFrame() - 1);
                        }
                        dev.resetPose();
                        if (Device.player.status == Device.ALIVE || Device.player.status == 0x20000) {
                            dev.setState(Device.ALIVE, 0);
                        }
                    }
                } else if (dev == Device.player && (Device.player.status == Device.ALIVE || Device.player.status == 0x20000)) {
                    dev.setFacing(-1);
                    int footOffset = dev.getBaseOffset();
                    dev.setY(dev.posY - footOffset);
                    dev.refreshPosition();
                    dev.setState(Device.ALIVE, 0);
                }
                if (dev == Device.player && hudHideTimer > 0) {
                    hudHideTimer = 0;
                }
                if (Device.hasCompanion() && dev == Device.companion) {
                    Device.companion.refreshPosition();
                }
                // Shifts later entries down one place. When a shift reaches the last cell of a row
                // (cacheRowLength - 1), that cell is cleared instead of read past the end.
                for (int j = entry; j < cacheCounts[slot]; j++) {
                    if (j == cacheRowLength - 1) {
                        cacheEntities[slot][j] = null;
                        cacheEntityIds[slot][j] = 0;
                        break;
                    }
                    cacheEntities[slot][j] = cacheEntities[slot][j + 1];
                    cacheEntityIds[slot][j] = cacheEntityIds[slot][j + 1];
                }

                cacheCounts[slot]--;

                // Clears the tail cell freed by the lower count.
                cacheEntities[slot][cacheCounts[slot]] = null;
                return;
            }
        }

    }


    private static byte indexOfByte(byte[][] rows, byte key) {
        for (byte i = 0; i < rows.length; i++) {
            if (rows[i][0] == key) {
                return i;
            }
        }

        return -1;
    }


    private static byte findSpriteSlot(byte spriteId) {
        if (loadSteps != null && loadSteps[aimY] == 41) {
            if (indexOfByte(defaultByteRows, spriteId) != -1) {
                // Indexes from defaultByteRows follow those of extraData in one index space,
                // matching Sprite.allocate(extraData.length + defaultByteRows.length) in the
                // constructor.
                return (byte) (indexOfByte(defaultByteRows, spriteId) + extraData.length);
            } else {
                return -1;
            }
        } else {
            return indexOfByte(extraData, spriteId);
        }
    }


    private static void copyRow(Sprite sprite, int sourceRow, int targetRow) {
        // Target rows at or beyond rowCount are ignored.
        if (targetRow >= sprite.rowCount) {
            return;
        }
        int length = sprite.getRowLength(sourceRow);
        int cell = 0;
        for (int i = 0; i < length; i++) {
            cell = sprite.getCell(sourceRow, i);
            sprite.setCell(targetRow, cell, cell);
        }

    }


    private static void copyRows(Sprite sprite, short[][] levelRows, int unused) {
        if (sprite.rowCount <= 0) {
            return;
        }
        for (int i = 0; i < levelRows[levelIndex].length; i++) {
            // Every entry of the current level's list is copied into row 0.
            copyRow(sprite, levelRows[levelIndex][i], 0);
        }

    }


    GameCanvas(Object owner, Object unused) {
        instance = this;
        exitCode = -1;
        firstPaint = true;
        midlet = (MIDlet) owner;
        display = null;
        setFullScreen();
        keyMapFallback = new Hashtable();
        keyActionMap = new Hashtable();
        keyActionMap.put(new Integer(48), new Integer(6));
        keyActionMap.put(new Integer(49), new Integer(7));
        keyActionMap.put(new Integer(50), new Integer(1));
        keyActionMap.put(new Integer(51), new Integer(9));
        keyActionMap.put(new Integer(52), new Integer(3));
        keyActionMap.put(new Integer(53), new Integer(5));
        keyActionMap.put(new Integer(54), new Integer(4));
        keyActionMap.put(new Integer(55), new Integer(13));
        keyActionMap.put(new Integer(56), new Integer(2));
        keyActionMap.put(new Integer(57), new Integer(15));
        keyActionMap.put(new Integer(35), new Integer(17));
        keyActionMap.put(new Integer(42), new Integer(16));
        keyActionMap.put(new Integer(-6), new Integer(18));
        keyActionMap.put(new Integer(-7), new Integer(19));
        keyActionMap.put(new Integer(-8), new Integer(24));

            // Consulted only when keyActionMap has no entry for the code.
            keyMapFallback.put(new Integer(-5), new Integer(5));
            keyMapFallback.put(new Integer(-1), new Integer(1));
            keyMapFallback.put(new Integer(-2), new Integer(2));
            keyMapFallback.put(new Integer(-3), new Integer(3));
            keyMapFallback.put(new Integer(-4), new Integer(4));


        lastUpdate = System.currentTimeMillis();
        frameStartMillis = lastUpdate;
        Sprite.allocate(extraData.length + defaultByteRows.length);
        // Replaces the keyActionMap entries for codes 50, 52, 53, 54 and 56 set above.
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        hud = HudPanel.create(this);
        stage = 1;
        previousStage = -1;
        pendingStage = -1;
        stageChangePending = false;
        stageEntryPending = true;
        blinkTimer = 0;
        stageTime = 0;
    }



    public final void hideNotify() {
        pauseGame();
        handleMessage(5);
    }


    public final void resume() {
        if (isPaused) {
            // All three clocks restart, so the paused time is not counted as frame time.
            clockMillis = System.currentTimeMillis();
            lastUpdate = clockMillis;
            frameStartMillis = clockMillis;
            isPaused = false;
            setFullScreen();
            isDirtyScreen = true;
            if (!firstPaint) {
                repaint();
            }
            // Otherwise keys released while hidden would stay held.
            clearKeys();
        }
        handleMessage(4);
    }

    static void generateNoise() {
        byte[] heat = null;
        int[] rgbData = null;
        int[] rgbPalette = null;

        for (int i = 8064; i < 8192; i++) {
            heat[i] = (byte) (127 * (random.nextInt() & 1));
        }

        int heatRow = 0;
        int pixelRow = 0;
        for (int row = 0; row < 126; row++) {
            int nextRow = heatRow + 64;
            int rowAfterNext = nextRow + 64;
            for (int edgeColumn = 0; edgeColumn < 1; edgeColumn++) {
                int edgeHeat = heat[nextRow + edgeColumn] + heat[nextRow + (edgeColumn - 1 & 63)] + heat[nextRow + (edgeColumn + 1 & 63)] + heat[rowAfterNext + edgeColumn] >> 2;
                if (edgeHeat > 0) {
                    edgeHeat--;
                }
                heat[heatRow + edgeColumn] = (byte) edgeHeat;
                rgbData[pixelRow + edgeColumn] = rgbPalette[edgeHeat];
            }

            for (int column = 1; column < 63; column++) {

                int index = (nextRow + column) - 1;
                int innerHeat = heat[index++] + heat[index++] + heat[index] + heat[rowAfterNext + column] >> 2;
                if (innerHeat > 0) {
                    innerHeat--;
                }
                heat[heatRow + column] = (byte) innerHeat;
                rgbData[pixelRow + column] = rgbPalette[innerHeat];
            }

            for (int edgeColumn = 63; edgeColumn < 64; edgeColumn++) {
                int edgeHeat = heat[nextRow + edgeColumn] + heat[nextRow + (edgeColumn - 1 & 63)] + heat[nextRow + (edgeColumn + 1 & 63)] + heat[rowAfterNext + edgeColumn] >> 2;
                if (edgeHeat > 0) {
                    edgeHeat--;
                }
                heat[heatRow + edgeColumn] = (byte) edgeHeat;
                rgbData[pixelRow + edgeColumn] = rgbPalette[edgeHeat];
            }

            pixelRow += 64;
            for (int copy = 1; copy < 2; copy++) {
                System.arraycopy(rgbData, pixelRow - 64, rgbData, pixelRow, 64);
                pixelRow += 64;
            }

            heatRow += 64;
        }

    }


    static void drawBackground(int unusedA, int unusedB, int clipWidth, int clipHeight, int unusedC) {
        int oldClipX = screenGraphics.getClipX();
        int oldClipY = screenGraphics.getClipY();
        int oldClipWidth = screenGraphics.getClipWidth();
        int oldClipHeight = screenGraphics.getClipHeight();
        setClip(screenGraphics, 0, 0, clipWidth, clipHeight);
        // Example: camera x 130 gives 130 & 63 = 2, so tiles start at x = -2 and cover 0..639.
        int tileX = -(Device.camera.bounds[0] & 0x3f);//按64像素平铺,取镜头X坐标除以64的余数作为偏移
        for (; tileX < Layout.SCREEN_WIDTH; tileX += 64) {
            // Each 256 px strip ends 4 px below clipHeight, outside the clip, so those 4 rows
            // are cut off.
            drawRgb(screenGraphics, null, 0, 64, tileX, clipHeight + 0 - 256 + 4, 64, 256, true, true, 0, -1, true);
        }

        // Restores the clip saved at the start, so callers keep their own clip.
        setClip(screenGraphics, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public static void resetHud() {
        setHudEntity(-1);
    }


    public static void setHudEntity(int hudVariant)
    {
        // The previous HUD entity is disposed first, so only one exists.
        clearHud();
        Device dev = Device.create(-4, 0, 0);
        dev.setState(22, 0);
        dev.variant = hudVariant;
        dev.setLayer(31);
        hudEntity = dev;
    }


    public static void clearHud() {
        if (hudEntity != null) {
            hudEntity.dispose();
        }
        hudEntity = null;
    }


    public static void setTarget(Device ent) {
        pendingTriggerEntity = ent;
    }


    public final void pauseGame()
    {
        // isPaused is set only once, so repeated calls do not pause actors or send message 5
        // again.
        if (!isPaused) {
            isPaused = true;
            if (scriptMusic >= 0) {
                pausedMusic = scriptMusic;
            } else {
                pausedMusic = musicTrack;
            }
            if (isSoundPlaying(pausedMusic)) {
                resumeMusic = true;
            } else if (musicTrack == 1) {
                musicTrack = -1;
            }
            Actor.stop();
            handleMessage(5);
        }
    }


    protected final void startGame() {
        // A non-negative exitCode means the loop is already running, so no second thread is
        // started.
        if (exitCode >= 0) {
            return;
        }
        screenWidth = Layout.SCREEN_WIDTH;
        screenHeight = Layout.SCREEN_HEIGHT;
        // The key arrays have keySlotCount (25) slots, covering the largest mapped index, 24.
        keyDown = new byte[keySlotCount];
        keyPressedState = new byte[keySlotCount];
        long seed = System.currentTimeMillis();
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
        exitCode = 0;
        (new Thread(this)).start();
    }

    public final void showNotify() {
        resume();
    }


    public final void sizeChanged(int width, int height) {
        // startGame sets 640x360 again, so a size received before it is overwritten.
        screenWidth = width;
        screenHeight = height;
    }

    private void setFullScreen() {
        setFullScreenMode(true);

        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }


    public final void run() {
        try {
            setFullScreen();
            firstPaint = false;
            while (exitCode >= 0) {
                if (!isPaused) {
                    repaint();
                    serviceRepaints();
                    isDirtyScreen = false;
                    long now = System.currentTimeMillis();
                    // Keeps frameStartMillis from running ahead if the clock steps back.
                    frameStartMillis = Math.min(frameStartMillis, now);
                    if (sleepOverride >= 0) {
                        // A non-negative sleepOverride overrides frame pacing: 0 only yields, and a
                        // positive value sleeps that many ms.
                        if (sleepOverride == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepOverride);
                        }
                    } else {
                        // Example: with 66 ms and a 20 ms frame it sleeps 46 ms. An overrun still
                        // sleeps 1 ms.
                        Thread.sleep(Math.max(1L, frameIntervalMs - (now - frameStartMillis)));//按帧间隔补足休眠
                    }
                    frameStartMillis = System.currentTimeMillis();
                } else {
                    frameStartMillis = Math.min(frameStartMillis, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }

        } catch (Exception exception) {
            // Any exception ends the loop. The cleanup below still runs and the MIDlet is
            // destroyed.
            exitCode = -1;
        }
        keyDown = null;
        keyPressedState = null;
        stringTable = null;
        System.gc();
        midlet.notifyDestroyed();
    }



    public final void paint(Graphics graphics)
    {
        currentGraphics = graphics;
        if (isPaused || firstPaint) {
            return;
        }
        // firstPaint doubles as a busy flag. It is true from construction until run starts and
        // during each paint, so paint calls arriving then are dropped and resume skips its
        // repaint.
        firstPaint = true;
        // Per-key state machine: a positive value counts frames held (capped at 126), and a
        // negative one marks a release not yet seen. keyDown gets the value before it advances, so
        // isKeyDown is true while held and findPressedKey sees 1 only on the first frame.
        for (int slot = 0; slot < keySlotCount; slot++) {
            keyDown[slot] = keyPressedState[slot];
            if (keyPressedState[slot] != 0) {
                if (keyPressedState[slot] < 0) {
                    keyPressedState[slot] = 0;
                } else if (keyPressedState[slot] < 126) {
                    keyPressedState[slot]++;
                    // Keys 18 and above (the keyActionMap targets 18, 19 and 24) are flipped to
                    // released right after their first frame, so they read as one single-frame
                    // press even while held. Example: a press stores 1; the next paint copies 1
                    // and stores -2; the paint after copies -2 and clears it to 0.
                    if (slot >= 18) {
                        keyPressedState[slot] = (byte) -keyPressedState[slot];
                    }
                }
            }
        }

        if (inputLockTimer > 0)
        {
            // 0x7fffffff holds the timer indefinitely. While it runs, all input is wiped every
            // frame. It is decremented by the previous frame's delta because frameDelta is only
            // recomputed below.
            if (inputLockTimer != 0x7fffffff) {
                inputLockTimer -= frameDelta;
            }
            clearKeys();
        }
        clockMillis = System.currentTimeMillis();
        frameDelta = (int) (clockMillis - lastUpdate);
        // Clamped to 0..1000 ms, so a clock stepping back gives no negative time and a long stall
        // advances at most one second.
        frameDelta = frameDelta < 0 ? 0 : frameDelta;
        frameDelta = frameDelta > 1000 ? 1000 : frameDelta;
        lastUpdate = clockMillis;
        fpsAccumulatorMs += frameDelta;
        fpsFrameCount++;
        try {

            if (hasBackBuffer && (backBufferCleared != 0 || backBufferFlag != 0)) {
                backBuffer = altScreen;
                screenGraphics = backBuffer;
            } else {
                backBuffer = graphics;
                screenGraphics = graphics;
            }

            GameCanvas canvas = this;
            // Stage switch: the old stage gets message 3 and its number moves to mode. The pending
            // pendingStage becomes the stage, and stageEntryPending makes the block below send message 0 to
            // the new stage in this same paint.
            if (stageChangePending) {
                canvas.handleMessage(3);
                stageChangePending = false;
                stageEntryPending = true;
                previousStage = stage;
                stage = pendingStage;
                pendingStage = -1;
            }


            if (stageEntryPending) {
                stageEntryPending = false;
                // Both counters restart on each stage entry. The constructor sets stageEntryPending, so the
                // first stage also gets message 0.
                blinkTimer = 0;
                stageTime = 0;
                canvas.handleMessage(0);
            }

            // In stage 4 the HUD is drawn only once isStageReady is true.
            if (hud != null && (stage != 4 || stage == 4 && isLoadComplete())) {
                hud.draw();
            }
            if (popupOpen)
            {
                updateMessage();

                if (12 == stage) {
                    Device.updateEntities();
                }
            } else {
                canvas.handleMessage(1);
            }

            frameCount++;
            blinkTimer++;//stage改变时置0
            stageTime += frameDelta;//自stage改变起的毫秒时间
            Actor.updateAll();
            if (popupOpen) {
                if (needsRedraw || isDirtyScreen) {
                    canvas.handleMessage(2);
                    if (stage != 19 && stage != 23) {
                        paintMessage();
                        // The hint state is saved here, replaced for the title, then restored
                        // after drawing.
                        int savedLeftHint = leftHint;
                        int savedRightHint = rightHint;
                        boolean savedHintVisible = hintVisible;
                        if (messageType == 1) {
                            if (isReady) {
                                setHints(2, 0, true);
                            } else {
                                setHints(7, 6, false);
                            }
                        } else {
                            setHints(-1, 1, true);
                        }
                        drawHints();
                        setHints(savedRightHint, savedLeftHint, savedHintVisible);
                    }
                    needsRedraw = false;
                }
            } else {
                canvas.handleMessage(2);
                if (stage != 22) {
                    drawHints();
                } else {
                    screenGraphics.setColor(0xff0101);
                }
            }

            if (showFps) {
                //每秒统计一次帧率
                fpsFrames++;
                long now = System.currentTimeMillis();
                if (now - fpsSecondStart > 1000L) {
                    // Example: 16 frames over 1066 ms gives 1000 * 16 / 1066 = 15.
                    measuredFps = (1000 * fpsFrames) / (int) (now - fpsSecondStart);
                    fpsFrames = 0;
                    fpsSecondStart = now;
                }
                if (cellSprites != null && cellSprites[76] != null) {
                    Sprite spriteClass = cellSprites[76];
                    if (spriteClass.images != null) {
                        int sw = screenWidth;//屏幕宽度
                        int sh = screenHeight;//屏幕高
                        setClip(screenGraphics, 0, 0, sw, sh);
                        screenGraphics.setColor(0xff000000);
                        int panelWidth = screenWidth / 3;
                        fillRect(screenGraphics, 0, 0, panelWidth, 20);
                        spriteClass = cellSprites[76];
                        spriteClass.setPalette(1);
                        String s = (new StringBuffer()).append("FPS = ").append(measuredFps).toString();
                        spriteClass.drawString(screenGraphics, s, 5, 5, 20);
                    }
                }
            }

            if (hasBackBuffer && backBufferReady) {
                int skipBackground = 0;
                // effectParams[1][4] is consumed each frame. When it was set, the background image is
                // not drawn to the real screen this frame.
                if (effectParams[1][4] != 0) {
                    skipBackground = 1;
                }
                effectParams[1][4] = 0;
                if ((backBufferCleared != 0 || backBufferFlag != 0)) {
                    if (skipBackground == 0) {
                        backBuffer = graphics;
                        screenGraphics = graphics;
                        Image img = backgroundImage;
                        drawImage(graphics, img, 0, 0, 20, true);
                    }
                    backBufferCleared = 0;
                }
            }
        } catch (Exception exception) {
            // exitCode -1 ends the run loop after this paint.
            exitCode = -1;
        }
            // Reset even after an exception, so later paints are not blocked.
            firstPaint = false;
            currentGraphics = null;

    }

    protected final void keyPressed(int keyCode) {
        byte slot = keyToIndex(keyCode);
        if (keyPressedState == null) {
            return;
        }

        // A value above zero means the key is already held, so repeated presses are ignored. A
        // pending release is dropped and the press starts again at 1.
        if (keyPressedState[slot] > 0) {
            return;
        }

        if (keyPressedState[slot] < 0) {
            keyPressedState[slot] = 0;
        }
        if (keyPressedState[slot] < 126) {
            keyPressedState[slot]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte slot = keyToIndex(keyCode);
        if (keyPressedState == null) {
            return;
        }

        if (keyPressedState[slot] > 0) {
            // Negating keeps the held count, so paint still sees the release for one frame before
            // clearing it.
            keyPressedState[slot] = (byte) -keyPressedState[slot];
        }
    }


    private static void putKeyMapping(boolean unused, int key, int action) {
        Integer keyObj = new Integer(key);

        Integer prev = (Integer) keyActionMap.get(keyObj);
        if (prev != null) {
            keyActionMap.remove(keyObj);
        }
        keyActionMap.put(keyObj, new Integer(action));
    }


    private static byte keyToIndex(int key) {
        Integer keyObj = new Integer(key);
        if (keyActionMap == null) {
            return 0;
        }

        Integer result = (Integer) keyActionMap.get(keyObj);
        if (result != null) {
            return result.byteValue();
        }

        result = (Integer) keyMapFallback.get(keyObj);
        if (result != null) {
            return result.byteValue();
        }

        // Unmapped keys fall to index 0, which is a valid slot in the key arrays.
        return 0;
    }


    public static void clearKeys() {
        if (keyDown == null || keyPressedState == null) {
            return;
        }

        for (int i = 0; i < keySlotCount; i++) {
            keyDown[i] = 0;
            keyPressedState[i] = 0;
        }

    }


    public static boolean isKeyDown(int key) {
        if (keyDown[key] > 0) {
            return true;
        }

        return false;
    }


    public static int findPressedKey() {
        for (int key = keySlotCount; --key >= 0; ) {
            if (keyDown[key] == 1) {
                return key;
            }
        }

        return -1;
    }


    public static boolean pauseRequested;

    private static short recordCount;

    private static int findReleasedKey() {
        // Scans from keySlotCount - 1 down, so the highest released key wins; a negative keyDown value
        // marks a key released this frame, and -1 means none was.
        for (int key = keySlotCount; --key >= 0; ) {
            if (keyDown[key] < 0) {
                return key;
            }
        }
        return -1;
    }

    public static boolean isKeyPressed(int index) {
        // Only the value 1 counts as set.
        if (keyDown[index] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isKeyReleased(int index) {
        if (keyDown[index] < 0) {
            return true;
        } else {
            return false;
        }
    }

    static int randomRange(int min, int max) {
        if (max != min) {
            int value = 0;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }
            // The result lies from min up to but not including max; equal bounds return that
            // value.
            return min + value % (max - min);
        } else {
            return max;
        }
    }

    static int sine(int angle) {
        if (angle < 0) angle = -angle;

        // The mask keeps the angle within one turn, which needs fullAngle to be a power of two.
        // The table holds one quadrant and the other three are mirrored or negated from it:
        // halfAngle + 5 returns the negated entry 5.
        angle &= fullAngle - 1;
        if (angle <= quarterAngle) {
            return sineTable[angle];
        } else if (angle < halfAngle) {
            return -sineTable[halfAngle - angle];
        } else if (angle <= threeQuarterAngle) {
            return -sineTable[angle - halfAngle];
        } else {
            return sineTable[fullAngle - angle];
        }
    }

    static int cotangent(int angle) {
        int sin;
        if ((sin = sine(angle)) == 0) {
            return Integer.MAX_VALUE;
        } else {
            int cos;
            // Returns cosine over sine scaled by 256, the cosine taken as the sine a quarter turn
            // back; equal sine and cosine give 256. Integer.MAX_VALUE stands in when the sine is
            // zero.
            return ((cos = sine(quarterAngle - angle)) << 8) / sin;
        }
    }

    // Table lookup: the input is shifted down into the table's range and the result shifted back.
    static int squareRoot(int value) {
        // Each branch maps the input to a table index from 64 to 255, so the table needs 256
        // entries. Every two bits the input is shifted are matched by one bit on the result, so
        // quadrupling the input doubles the result: 262144 reads entry 64 shifted left by 2.
        // Negative input gives 0.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return squareRootTable[value >> 24] << 8;
                    } else {
                        return squareRootTable[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    return squareRootTable[value >> 20] << 6;
                } else {
                    return squareRootTable[value >> 18] << 5;
                }
            } else if (value >= 1048576) {
                if (value >= 4194304) {
                    return squareRootTable[value >> 16] << 4;
                } else {
                    return squareRootTable[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                return squareRootTable[value >> 12] << 2;
            } else {
                return squareRootTable[value >> 10] << 1;
            }
        } else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return squareRootTable[value >> 8];
                } else {
                    return squareRootTable[value >> 6] >> 1;
                }
            } else if (value >= 1024) {
                return squareRootTable[value >> 4] >> 2;
            } else {
                return squareRootTable[value >> 2] >> 3;
            }
        } else if (value >= 0) {
            return squareRootTable[value] >> 4;
        } else {
            return 0;
        }
    }

    // Returns 1 and stores the crossing point in intersectX/intersectY when the segments
    // (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) intersect, 0 when they don't, -1 when they are parallel.
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long dx1 = x2 - x1;
        long dx2 = x3 - x4;
        int minX;
        int maxX;
        if (dx1 < 0L) {
            minX = x2;
            maxX = x1;
        } else {
            maxX = x2;
            minX = x1;
        }
        if (dx2 > 0L) {
            if (maxX < x4 || x3 < minX) {
                return 0;
            }
        } else if (maxX < x3 || x4 < minX) {
            return 0;
        }

        long dy1 = y2 - y1;
        long dy2 = y3 - y4;
        int minY;
        int maxY;
        if (dy1 < 0L) {
            minY = y2;
            maxY = y1;
        } else {
            maxY = y2;
            minY = y1;
        }
        if (dy2 > 0L) {
            if (maxY < y4 || y3 < minY) {
                return 0;
            }
        } else if (maxY < y3 || y4 < minY) {
            return 0;
        }

        long offsetX = x1 - x3;
        long offsetY = y1 - y3;
        long numerator = dy2 * offsetX - dx2 * offsetY;
        long denominator;
        // numerator/denominator is the position along the first segment, which must lie from 0 to
        // 1; comparing against the denominator by its sign avoids dividing.
        if ((denominator = dy1 * dx2 - dx1 * dy2) > 0L) {
            if (numerator < 0L || numerator > denominator) {
                return 0;
            }
        } else if (numerator > 0L || numerator < denominator) {
            return 0;
        }

        long otherNumerator = dx1 * offsetY - dy1 * offsetX;
        if (denominator > 0L) {
            if (otherNumerator < 0L || otherNumerator > denominator) {
                return 0;
            }
        } else if (otherNumerator > 0L || otherNumerator < denominator) {
            return 0;
        }

        // With a zero denominator the range checks above pass only when both numerators are zero,
        // so -1 is reached only for collinear segments; parallel segments apart from each other
        // already returned 0.
        if (denominator == 0L) return -1;

        // Rounded division of the offsets along the first segment.
        long stepX = numerator * dx1;
        // Half the denominator is added with the quotient's sign, so the division rounds to
        // nearest, halves away from zero: 7/2 gives 4, -7/2 gives -4. Products are kept in long to
        // avoid int overflow.
        intersectX = (int) (x1 + (stepX + ((stepX ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
        long stepY = numerator * dy1;
        intersectY = (int) (y1 + (stepY + ((stepY ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
        return 1;
    }

    static final int toFixed(int value) {
        // Multiplies by maxRecordSize / 256, rounded: with 512, value 3 gives (1536 + 128) >> 8 =
        // 6. The long product keeps large values from overflowing.
        return (int) ((long) value * maxRecordSize + 128L >> 8);
    }

    private static void openPack(String name) {
        // Reopens only when no archive is open or the name differs; resourceSource 1 makes
        // openResource load from the class path.
        if (currentStream == null || name == null || name.compareTo(currentName) != 0) {
            resourceSource = 1;
            openStream(name, 0, null, 0);
        }
    }

    private static InputStream openStream(String name, int part, byte[] unusedA, int unusedB) {
        requestedName = name;
        embeddedData = null;
        embeddedOffset = 0;
        // A different name drops the cached index; a different part of the same name keeps it and
        // only closes the stream. The same name and part return the open stream unmoved.
        if (currentStream != null) {
            if (name == null || name.compareTo(currentName) != 0) {
                resetStream();
            } else {
                if (currentPart != part) {
                    closeStream();
                } else {
                    return currentStream;
                }
            }
        }
        if (currentStream == null) {
            try {
                if (part > 0) {
                    name = new StringBuffer().append(name).append(".").append(part).toString();
                }

                InputStream stream = openResource(name);
                currentPart = part;
                supportsMark = stream.markSupported();
                // Only the first part carries the index and gives the part size used in
                // seekRecord; numbered parts count position from zero.
                if (part == 0) {
                    // The first part starts with a 16-bit entry count and a 32-bit offset per entry.
                    currentName = name;
                    firstPartSize = stream.available();

                    int count = (stream.read() & 255) + ((stream.read() & 255) << 8);
                    recordCount = (short) count;
                    stream.available();
                    recordOffsets = new int[count];

                    for (int entry = 0; entry < count; ++entry) {
                        recordOffsets[entry] = (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                    }

                    // The stream is now just past the index, so the first entry must equal the
                    // index size, 2 + 4 * count bytes.
                    readPosition = recordOffsets[0];
                } else {
                    readPosition = 0;
                }
                currentStream = stream;
            } catch (Throwable e) {
            }
        }
        return currentStream;
    }

    private static void closeStream() {
        try {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (Throwable e) {
                }
                currentStream = null;
                readStream = null;
            }
        } catch (Throwable e) {
        }
    }

    private static void resetStream() {
        closeStream();
        // Forgetting the name and index makes the next open read the index again.
        currentName = null;
        recordOffsets = null;
    }

    private static int seekRecord(int index) {
        int offset = recordOffsets[index];
        // The length runs to the next entry's offset, so the last index entry only marks an end;
        // the one subtracted byte is the header read below.
        int length = recordOffsets[index + 1] - offset - 1;
        int part = 0;

        try {
            // Offsets from the first part's size on continue in the numbered parts.
            while (offset >= firstPartSize) {
                offset -= firstPartSize;
                ++part;
            }
            InputStream stream;
            (stream = openStream(currentName, part, null, 0)).available();
            // Streams only read forward, so a target behind the current position reopens the part
            // from its start.
            if (readPosition > offset) {
                closeStream();
                stream = openStream(currentName, part, null, 0);
            }

            stream.skip(offset - readPosition);
            int header = (byte) stream.read() & 255;
            recordHeader = header;
            if (header >= 127) {
                recordHeader -= 127;
                eventPending = true;
            }
            eventPending = false;
            readPosition = offset + 1;
        } catch (Throwable e) {
        }
        return length;
    }

    private static byte[] readRecord(String name, int index, boolean unused) {
        byte[] data = null;
        openPack(name);

        try {
            InputStream stream;
            int remaining = seekRecord(index);
            int available = (stream = currentStream).available();
            int offset = 0;
            data = new byte[remaining];
            // When a part runs out before the record ends, reading continues from the start of the
            // next numbered part. On failure the array can come back null or partly filled.
            while (remaining > 0) {
                int read = readInto(stream, data, offset, Math.min(remaining, available));
                remaining -= read;
                offset += read;
                readPosition += read;
                if (remaining == 0 || read == -1) {
                    break;
                }
                if ((available -= read) == 0) {
                    available = (stream = openStream(name, currentPart + 1, null, 0)).available();
                }
            }
        } catch (Throwable e) {
        }
        return data;
    }

    private static int readInto(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            return stream.read(buffer, offset, length);
        } catch (Exception e) {
        }
        return -1;
    }

    static final void preloadResource(String name) {
        openPack(name);
    }

    private static InputStream openResource(String name) {
        InputStream stream = null;

        // 3 reads from embeddedData from embeddedOffset on; 1 loads a class-path resource;
        // anything else yields null, which openStream treats as a failure.
        if (resourceSource == 3) {
            stream = new ByteArrayInputStream(embeddedData, embeddedOffset, embeddedData.length - embeddedOffset);
        } else if (resourceSource != 2 && resourceSource == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void releaseResources() {
        resetStream();

        if (resourceSource == 3) {
            embeddedData = null;
        }
        System.gc();
    }

    private static int availableRecord(int index) {
        int length = seekRecord(index);
        int available = 0;
        // The length is clamped to what the current part still holds, and readByte then reads from
        // this stream.
        readStream = currentStream;

        try {
            available = currentStream.available();
        } catch (Throwable e) {
        }
        if (length > available) {
            length = available;
        }
        return length;
    }

    static final byte[] readAsset(int index) {
        return readRecord(currentName, index, false);
    }

    private static int readByte() {
        int value = 0;

        try {
            value = readStream.read();
        } catch (Exception e) {
        }
        // The position advances even when the read fails or hits end of stream.
        ++readPosition;
        return value;
    }

    private static int readPackedInt() {
        int value = 0;
        int nextByte = readByte();
        value |= nextByte & 255;
        nextByte = readByte();
        value |= (nextByte & 255) << 8;
        nextByte = readByte();
        value |= (nextByte & 255) << 16;
        nextByte = readByte();
        value |= (nextByte & 255) << 24;
        return value;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int read = 0;
        int remaining = length;
        offset = 0;

        try {
            while (remaining > 0) {
                read = readStream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {
        }
        readPosition += length;
        return length;
    }

    private static Object readObject(int index) {
        // Reads from whichever archive is currently open.
        ByteArrayInputStream stream = new ByteArrayInputStream(readAsset(index));
        return readObjectTree(stream);
    }

    private static void loadStringTable(String name) {
        if (stringTable == null) {
            InputStream previous = readStream;
            readStream = openResource(name);
            // Count and lengths are single bytes, so the table holds at most 255 strings of at
            // most 255 bytes. It is loaded once, and the record stream is put back afterwards.
            int count = readByte();
            stringTable = new byte[count][];

            for (int entry = 0; entry < count; ++entry) {
                int length = readByte();
                stringTable[entry] = new byte[length];
                readFully(stringTable[entry], 0, length);
            }

            try {
                readStream.close();
            } catch (Exception e) {
            }
            readStream = previous;
        }
    }

    static String getString(int index) {
        // Needs loadStringTable first; an index past the table, or bytes that fail to decode, give
        // an empty string.
        if (index >= stringTable.length) {
            return "";
        } else {
            try {
                return new String(stringTable[index], "UTF-8");
            } catch (Exception e) {
            }
        }
        return "";
    }

    static final int getClipX(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipX;
        } else {
            return g.getClipX();
        }
    }

    static final int getClipY(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipY;
        } else {
            return g.getClipY();
        }
    }

    static final int getClipWidth(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipWidth;
        } else {
            return g.getClipWidth();
        }
    }

    static final int getClipHeight(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipHeight;
        } else {
            return g.getClipHeight();
        }
    }

    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            // The clip is turned into edges, intersected, then turned back into a size: clip
            // (0,0,100,100) with (50,20,100,10) becomes (50,20,50,10). Rectangles that miss each
            // other leave a width or height of zero or below.
            Sprite.clipWidth += Sprite.clipX;
            Sprite.clipHeight += Sprite.clipY;
            width += x;
            height += y;
            Sprite.clipX = Sprite.clipX > x ? Sprite.clipX : x;
            Sprite.clipY = Sprite.clipY > y ? Sprite.clipY : y;
            Sprite.clipWidth = Sprite.clipWidth < width ? Sprite.clipWidth : width;
            Sprite.clipHeight = Sprite.clipHeight < height ? Sprite.clipHeight : height;
            Sprite.clipWidth -= Sprite.clipX;
            Sprite.clipHeight -= Sprite.clipY;
        } else {
            g.clipRect(x, y, width, height);
        }
    }

    static final void setClip(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            Sprite.clipX = x;
            Sprite.clipY = y;
            Sprite.clipWidth = width;
            Sprite.clipHeight = height;
        } else {
            g.setClip(x, y, width, height);
        }
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (Sprite.pixelTarget != null) {
            // Graphics colours carry no alpha, so the top byte is set to make the pixel opaque.
            Sprite.drawLine(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x1, y1, x2, y2, 0xff000000 | g.getColor());
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            Sprite.fillRect(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            Sprite.drawRect(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.drawRect(x, y, width, height);
        }
    }

    static final void fillRoundedRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean unused) {
        int row = 0;
        if (Sprite.pixelTarget != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] buffer;
            int rows = (buffer = Sprite.getBuffer(null)).length / width;

            // Copy the image through the shared buffer in bands of whole rows.
            for (row = 0; rows != 0; row += rows) {
                rows = rows < height - row ? rows : height - row;
                getImageRgb(image, buffer, 0, width, 0, row, width, rows);
                drawRgb(g, buffer, 0, width, x, y + row, width, rows, false, true, 0, -1, true);
            }
        } else {
            try {
                // 20 is TOP | LEFT, so the anchor argument has no effect here.
                g.drawImage(image, x, y, 20);
            } catch (Exception e) {
            }
        }
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int transform, int unusedA, boolean unusedB) {
        if (Sprite.pixelTarget != null) {
            Sprite.drawPixels(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x, y, rgb, width, height, processAlpha ? blend ? 2 : 1 : 0, transform, -1);
        } else {
            if (transform != 0) {
                int savedWidth = 0;
                // Transforms with bit 4 set swap the width and height.
                if ((transform & 4) != 0) {
                    savedWidth = width;
                    width = height;
                    height = scanLength;
                    scanLength = width;
                }
                rgb = ImageBuffer.transform(rgb, width, height, transform, null);
                if ((transform & 4) != 0) {
                    height = savedWidth;
                }
            }
            // The translation is cleared and added to x and y, so the pixels land where a
            // translated call would put them; it is restored afterwards.
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);

            // MicroEmulator's drawRGB writes the pixels as they are, neither clipped nor blended; an
            // RGB image drawn with drawImage is clipped and blended as MIDP draws RGB data.
            if (offset == 0 && scanLength == width) {
                g.drawImage(Image.createRGBImage(rgb, width, height, processAlpha), x + translateX, y + translateY, 20);
            } else {
                g.drawRGB(rgb, offset, scanLength, x + translateX, y + translateY, width, height, processAlpha);
            }
            g.translate(translateX, translateY);
        }
    }

    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /**
     * Little-endian; returns the next free offset: 0x01020304 at offset 0 writes 04 03 02 01 and
     * returns 4.
     */
    static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte byteAt(byte[] buffer, int offset) {
        return buffer[offset];
    }

    /**
     * Little-endian, matching writeShort.
     */
    static short readShort(byte[] buffer, int offset) {
        short value = 0;
        value = (short) (buffer[offset++] & 255);
        value = (short) (value | (buffer[offset] & 255) << 8);
        return value;
    }

    static int readInt(byte[] buffer, int offset) {
        int value = 0;
        value |= buffer[offset++] & 255;
        value |= (buffer[offset++] & 255) << 8;
        value |= (buffer[offset++] & 255) << 16;
        value |= (buffer[offset] & 255) << 24;
        return value;
    }

    // Header byte: bits 0-2 select the element type, bit 3 a 16-bit count, the upper bits the value width or nesting depth.
    private static Object readObjectTree(InputStream in) {
        Object result = null;

        try {
            int header = readUnsigned(in);
            int kind = header >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readUnsignedShort(in);
            } else {
                count = readUnsigned(in);
            }

            switch (type) {
                case 0:
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte) readUnsigned(in);
                    }
                    result = bytes;
                    break;
                case 1:
                    short[] shorts = new short[count];

                    // Kind 0 reads one byte per value and kind 1 two, both sign-extended; other
                    // kinds read four bytes little-endian.
                    if (kind == 0) {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (byte) readUnsigned(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short) readUnsignedShort(in);
                        }
                    }
                    result = shorts;
                    break;
                case 2:
                    int[] ints = new int[count];

                    if (kind == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte) readUnsigned(in);
                        }
                    } else {
                        if (kind == 1) {
                            for (int i = 0; i < count; ++i) {
                                ints[i] = (short) readUnsignedShort(in);
                            }
                        } else {
                            for (int i = 0; i < count; ++i) {
                                ints[i] = readUnsigned(in) & 255 | (readUnsigned(in) & 255) << 8 | (
                                        readUnsigned(in) & 255) << 16 | (readUnsigned(in) & 255) << 24;
                            }
                        }
                    }
                    result = ints;
                    break;
                default:
                    Object[] children;
                    // Nested types read each child recursively; type & 3 picks byte, short or int
                    // elements and kind 2 gives two levels, any other kind three. A child of the
                    // wrong array type throws ArrayStoreException, which is caught, so the whole
                    // result is null.
                    switch (type & 3) {
                        case 0:
                            if (kind == 2) {
                                children = new byte[count][];
                            } else {
                                children = new byte[count][][];
                            }
                            break;
                        case 1:
                            if (kind == 2) {
                                children = new short[count][];
                            } else {
                                children = new short[count][][];
                            }
                            break;
                        default:
                            if (kind == 2) {
                                children = new int[count][];
                            } else {
                                children = new int[count][][];
                            }
                            break;
                    }
                    for (int i = 0; i < count; ++i) {
                        children[i] = readObjectTree(in);
                    }
                    result = children;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readUnsigned(InputStream in) throws IOException {
        int value;
        // Only bytes actually read are counted. At end of stream -1 comes back, which callers
        // masking with 255 take as 255.
        if ((value = in.read()) >= 0) {
            ++bytesRead;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return readUnsigned(in) & 255 | (readUnsigned(in) & 255) << 8;
    }












	/**
	 * Ids outside 0..16 give null.
	 */
	private static String languageCode(int language) {
        switch(language) {
            case 0: return "EN";
            case 1: return "DE";
            case 2: return "FR";
            case 3: return "IT";
            case 4: return "ES";
            case 5: return "BR";
            case 6: return "PT";
            case 7: return "JP";
            case 8: return "CN";
            case 9: return "KR";
            case 10: return "RU";
            case 11: return "TR";
            case 12: return "PL";
            case 13: return "CZ";
            case 14: return "NL";
            case 15: return "TH";
            case 16: return "VI";
            default: return null;
        }
    }

	// Replaces each "%s0" .. "%s9" in the string with the matching argument
	private static String formatMessage(String string, String[] args) {
		 String result = "";
	     if (string.indexOf('%') < 0) {
	         return string;
	     }
	     int copyStart = 0;
	     int index = 0;
	     do {
	         // A '%' that is the last character, or no further '%', ends the scan and copies the
	         // rest unchanged.
	         if ( ((index = string.indexOf('%', index)) >= 0) && (index != string.length() - 1) ) {
	             if (string.charAt(index + 1) == 's') {
	                 int paramIndex = -1;
	                 if (index + 2 < string.length()) {
	                     paramIndex = string.charAt(index + 2) - '0';
	                 }
	                 // Only a digit after "%s" is substituted. Other "%s" sequences are kept. args
	                 // must have an entry for every digit used. For example "%s1/%s0" with {"3",
	                 // "5"} gives "5/3".
	                 if (paramIndex >= 0 && paramIndex <= 9) {
	                     result += string.substring(copyStart, index);
	                     result += args[paramIndex];
	                     index = copyStart = index + 3;
	                 }
	                 else {
	                     index++;
	                 }
	             }
	             else {
	                 index++;
	             }
	         }
	         else {
	             result = result + string.substring(copyStart);
	             index = -1;
	         }
	     } while (index >= 0);
	     return result;
	}

	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		// Nulled even when closing fails, so the next open starts fresh.
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] loadData(String name) {
		return readRecord(name);
	}

	/**
	 * Only record 1 is read. The store is created if absent, and null comes back for an empty
	 * store or any store error. The store is always closed again.
	 */
	private static byte[] readRecord(String name) {
		byte[] record = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0x0) {
				record = recordStore.getRecord(1);
			}
		} catch (RecordStoreException ex) {
			record = null;
		}
		closeRecordStore();
		return record;
	}

	/**
	 * Record 1 is overwritten, or the first record is added to an empty store. Store errors are
	 * dropped.
	 */
	private static void saveRecord(final String name, final byte[] data) {
		final int length = data.length;
		final int offset = 0;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0x0) {
				recordStore.setRecord(1, data, offset, length);
			} else {
				recordStore.addRecord(data, offset, length);
			}
		} catch (RecordStoreException ex) {
		}
		closeRecordStore();
	}

	static void onStatusChanged(String status) {
	}

	static void tick() {
	}

	/**
	 * The 256 entries, one 16x16 tile, are only refilled when the color changes or the buffer does
	 * not exist yet.
	 */
	public static void setFillColor(int color) {
		if (color != GameCanvas.fillColor || GameCanvas.fillBuffer == null) {
			GameCanvas.fillColor = color;
			if (GameCanvas.fillBuffer == null) {
				GameCanvas.fillBuffer = new int[256];
			}
			int index = 256;
			while (index > 0) {
				GameCanvas.fillBuffer[--index] = color;
			}
		}
	}

	/**
	 * Needs setFillColor to have been called so fillBuffer exists. The rectangle is first cut to
	 * the current clip, and the clip is restored afterwards.
	 */
	public static void fillBlendedRect(Graphics g, int x, int y, int width, int height) {
		final int clipX = getClipX(g);
		final int clipY = getClipY(g);
		final int clipWidth = getClipWidth(g);
		final int clipHeight = getClipHeight(g);
		final int right = x + width;
		final int bottom = y + height;
		final int clippedX = (x > clipX) ? x : clipX;
		final int clippedY = (y > clipY) ? y : clipY;
		width = ((right < clipX + clipWidth) ? right : (clipX + clipWidth)) - clippedX;
		height = ((bottom < clipY + clipHeight) ? bottom : (clipY + clipHeight)) - clippedY;
		if (width > 0 && height > 0) {
			setClip(g, clippedX, clippedY, width, height);
			// Every buffer entry has the same color, so any area of under 256 pixels can be drawn
			// from it with scan length width.
			if (width * height < 256) {
				drawRgb(g, GameCanvas.fillBuffer, 0, width, clippedX, clippedY, width, height, true, true, 0, -1, true);
			}
			else {
				// The fill buffer holds 16x16 pixels, so larger areas are drawn tile by tile
				for (int tileX = clippedX, clippedRight = width + clippedX; tileX < clippedRight; tileX += 16) {
					for (int tileY = clippedY, clippedBottom = height + clippedY; tileY < clippedBottom; tileY += 16) {
						drawRgb(g, GameCanvas.fillBuffer, 0, 16, tileX, tileY, 16, 16, true, true, 0, -1, true);
					}
				}
			}
			setClip(g, clipX, clipY, clipWidth, clipHeight);
		}
	}

	static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int argb) {
        // The top byte of argb is the line alpha and the low 24 bits its color.
        final int lineAlpha = argb >>> 24;
        final int lineColor = argb & 0xFFFFFF;
        drawBlendedLine(graphics, x + 1, y, x + width, y, lineColor, lineAlpha, lineAlpha);
        drawBlendedLine(graphics, x, y, x, y + height, lineColor, lineAlpha, lineAlpha);
        drawBlendedLine(graphics, x + width, y + height, x + width, y, lineColor, lineAlpha, lineAlpha);
        drawBlendedLine(graphics, x + (width + 1), y + height, x, y + height, lineColor, lineAlpha, lineAlpha);
    }

	// Adds the source pixels onto the destination pixels, saturating each channel
	private static final void addBlend(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int srcColStep, int alpha) {
		int dstIndex = 0;
		alpha = (alpha & 0xFF) << 24;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIndex = srcRow + srcCol;
			for (int col = lastCol; col >= 0; col--) {
				final int srcPixel = src[srcIndex];
				final int dstPixel = dst[dstIndex];
				final int srcRed = srcPixel & 0xFF0000;
				final int srcGreen = srcPixel & 0xFF00;
				final int srcBlue = srcPixel & 0xFF;
				final int dstRed = dstPixel & 0xFF0000;
				final int dstGreen = dstPixel & 0xFF00;
				final int dstBlue = dstPixel & 0xFF;
				final int unclampedRed = srcRed + dstRed;
				final int red = (unclampedRed > 16711680) ? 16711680 : unclampedRed;
				final int unclampedGreen = srcGreen + dstGreen;
				final int green = (unclampedGreen > 65280) ? 65280 : unclampedGreen;
				final int unclampedBlue = srcBlue + dstBlue;
				final int blue = (unclampedBlue > 255) ? 255 : unclampedBlue;
				dst[dstIndex] = (alpha | red | green | blue);
				srcIndex += srcColStep;
				dstIndex++;
			}
			srcRow += srcRowStep;
		}
	}

	// Brightens each destination channel by source * destination / 64, saturating each channel
	private static final void multiplyBlend(int[] src, int srcRow, int srcCol, int srcRowStep, int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int srcColStep, int alpha) {
		int dstIndex = 0;
		alpha = (alpha & 0xFF) << 24;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIndex = srcRow + srcCol;
			for (int col = lastCol; col >= 0; col--) {
				final int srcPixel = src[srcIndex];
				final int dstPixel = dst[dstIndex];
				final int srcRed = srcPixel >> 16 & 0xFF;
				final int srcGreen = srcPixel >> 8 & 0xFF;
				final int srcBlue = srcPixel & 0xFF;
				final int dstRed = dstPixel >> 16 & 0xFF;
				final int dstGreen = dstPixel >> 8 & 0xFF;
				final int dstBlue = dstPixel & 0xFF;
				final int unclampedRed = (srcRed * dstRed >> 6) + dstRed;
				final int red = (unclampedRed > 255) ? 255 : unclampedRed;
				final int unclampedGreen = (srcGreen * dstGreen >> 6) + dstGreen;
				final int green = (unclampedGreen > 255) ? 255 : unclampedGreen;
				final int unclampedBlue = (srcBlue * dstBlue >> 6) + dstBlue;
				final int blue = (unclampedBlue > 255) ? 255 : unclampedBlue;
				dst[dstIndex] = (alpha | red << 16 | green << 8 | blue);
				srcIndex += srcColStep;
				dstIndex++;
			}
			srcRow += srcRowStep;
		}
	}

	// Turns pixels gray from their red channel; a negative alpha keeps the original alpha
	// and mixes toward the original colors by colorAmount, otherwise the given alpha is applied
	private static final int[] applyGrayscale(final int[] input, int[] output, int count, final int colorAmount, final int alpha, final boolean keepTransparent, final boolean scalePixelAlpha) {
        if (alpha < 0) {
            if (colorAmount <= 0) {
                while (count != 0) {
                    --count;
                    final int keptPixel = input[count];
                    final int keptGray = (keptPixel >> 16 & 0xFF) & 0xFF;
                    output[count] = ((keptPixel & 0xFFFF0000) | keptGray << 8 | keptGray);
                }
            }
            else if (colorAmount < 255) {
                while (count != 0) {
                    --count;
                    final int mixPixel = input[count];
                    final int mixGray = (mixPixel >> 16 & 0xFF) & 0xFF;
                    output[count] = (mixPixel & 0xFFFF0000);
                    final int[] greenTarget = output;
                    final int greenIndex = count;
                    // Green and blue move from the gray value toward their original by colorAmount / 256.
                    // For example, red 200, green 100, colorAmount 128 gives green 200 - 50 = 150.
                    greenTarget[greenIndex] = (greenTarget[greenIndex] | ((mixGray + (((mixPixel >> 8 & 0xFF & 0xFF) - mixGray) * colorAmount >> 8)) & 0xFF) << 8);
                    final int[] blueTarget = output;
                    final int blueIndex = count;
                    blueTarget[blueIndex] |= ((mixGray + (((mixPixel & 0xFF) - mixGray) * colorAmount >> 8)) & 0xFF);
                }
            }
            else {
                // The source array itself is returned, so callers must use the return value rather
                // than output.
                output = input;
            }
        }
        else {
            effectHasAlpha = true;
            if (scalePixelAlpha) {
                while (count != 0) {
                    --count;
                    final int scaledPixel = input[count];
                    final int scaledGray = (scaledPixel >> 16 & 0xFF) & 0xFF;
                    final int alphaSource = input[count];
                    final int sourceAlpha = alphaSource >>> 24;
                    output[count] = (((sourceAlpha * alpha >> 8 & 0xFF) << 24) | scaledGray << 16 | scaledGray << 8 | scaledGray);
                }
            }
            else if (keepTransparent) {
                final int keyedAlpha = alpha << 24;
                while (count != 0) {
                    --count;
                    final int keyedPixel = input[count];
                    // Magenta pixels are treated as transparent
                    if ((keyedPixel & 0xFF00FF) != 0xFF00FF) {
                        final int keyedGray = (keyedPixel >> 16 & 0xFF) & 0xFF;
                        output[count] = (keyedAlpha | keyedGray << 16 | keyedGray << 8 | keyedGray);
                    }
                    else {
                        output[count] = 0;
                    }
                }
            }
            else {
                final int fixedAlpha = alpha << 24;
                while (count != 0) {
                    --count;
                    final int fixedPixel = input[count];
                    final int fixedGray = (fixedPixel >> 16 & 0xFF) & 0xFF;
                    output[count] = (fixedAlpha | fixedGray << 16 | fixedGray << 8 | fixedGray);
                }
            }
        }
        return output;
    }

	/**
	 * The alpha is clamped to 0..255. With scalePixelAlpha each pixel's alpha is scaled by it, so 255 * 255 >>
	 * 8 leaves 254. With keepTransparent only non-transparent pixels get it. Otherwise every pixel gets it.
	 * Fully transparent pixels become 0 in the first two modes.
	 */
	private static final int[] applyAlphaScale(final int[] input, final int[] output, int count, final int requestedAlpha, final boolean keepTransparent, final boolean scalePixelAlpha) {
        int clampedAlpha;
        if (requestedAlpha < 0) {
            clampedAlpha = 0;
        }
        else if (requestedAlpha > 255) {
            clampedAlpha = 255;
        }
        else {
            clampedAlpha = requestedAlpha;
        }
        final int alpha = clampedAlpha & 0xFF;
        if (scalePixelAlpha) {
            while (count > 0) {
                --count;
                final int pixelAlpha = input[count] >>> 24;
                if (pixelAlpha != 0) {
                    output[count] = ((input[count] & 0xFFFFFF) | ((pixelAlpha * alpha >> 8 & 0xFF) << 24));
                }
                else {
                    output[count] = 0;
                }
            }
        }
        else if (keepTransparent) {
            final int alphaBits = alpha << 24;
            while (count > 0) {
                --count;
                if ((input[count] & 0xFF000000) != 0x0) {
                    output[count] = ((input[count] & 0xFFFFFF) | alphaBits);
                }
                else {
                    output[count] = 0;
                }
            }
        }
        else {
            final int fixedAlphaBits = alpha << 24;
            while (count > 0) {
                --count;
                output[count] = ((input[count] & 0xFFFFFF) | fixedAlphaBits);
            }
        }
        effectHasAlpha = true;
        return output;
    }

	// Fills output with the color of effectParams[10] in a horizontal band whose alpha
	// falls off from the band's center, limited to the non-transparent pixels of input
	private static final int[] applyFade(final Graphics graphics, final int[] input, final int[] output, final int areaX, final int areaY, final int areaWidth, final int areaHeight, final boolean scalePixelAlpha) {
        int bandStart = effectParams[10][1];
        final int bandWidth = effectParams[10][2];
        final int bandColor = effectParams[10][3] & 0xFFFFFF;
        final int falloffShift = effectParams[10][5];
        final int peakAlpha = (1 << falloffShift) - 1;
        int index = 0;
        if (effectParams[10][4] != 0) {
            final int relativeCenter = bandStart - areaX;
            bandStart = relativeCenter - (bandWidth >> 1);
        }
        // The source pixels are drawn before the band, so the band overlays them.
        drawPixelBuffer(graphics, input, 0, areaWidth, areaX, areaY, areaWidth, areaHeight, true);
        if (!scalePixelAlpha) {
            for (int i = 0; i < areaHeight; ++i) {
                for (int j = 0; j < areaWidth; ++j, ++index) {
                    int bandAlpha = 0;
                    if (j > bandStart && j < bandStart + bandWidth && (input[index] & 0xFF000000) != 0x0) {
                        if (j - (bandStart + (bandWidth >> 1)) < 0) {
                            // Peak is (1 << [5]) - 1 at the center, falling toward zero at the
                            // edges. With the preset (width 40, shift 8), a column 10 from the
                            // center gets 255 - 2559 / 20 = 128.
                            bandAlpha = peakAlpha - ((-(j - (bandStart + (bandWidth >> 1))) << falloffShift) - 1) / (bandWidth >> 1);
                        }
                        else {
                            bandAlpha = peakAlpha - (((j - (bandStart + (bandWidth >> 1))) << falloffShift) - 1) / (bandWidth >> 1);
                        }
                    }
                    output[index] = ((bandAlpha & 0xFF) << 24 | bandColor);
                }
            }
        }
        else {
            for (int k = 0; k < areaHeight; ++k) {
                for (int l = 0; l < areaWidth; ++l, ++index) {
                    int bandFalloff = 0;
                    if (l > bandStart && l < bandStart + bandWidth && (input[index] & 0xFF000000) != 0x0) {
                        if (l - (bandStart + (bandWidth >> 1)) < 0) {
                            bandFalloff = peakAlpha - (-(l - (bandStart + (bandWidth >> 1))) << falloffShift) / (bandWidth >> 1);
                        }
                        else {
                            bandFalloff = peakAlpha - ((l - (bandStart + (bandWidth >> 1))) << falloffShift) / (bandWidth >> 1);
                        }
                    }
                    final int pixelAlpha = input[index] >>> 24;
                    // Here the falloff is also scaled by the pixel's own alpha, so 10 columns off
                    // center at alpha 255 gives 127 * 255 >> 8 = 126.
                    output[index] = (((pixelAlpha * bandFalloff >> 8 & 0xFF) << 24) | bandColor);
                }
            }
        }
        effectHasAlpha = true;
        return output;
    }

	/**
	 * Non-transparent pixels become color, and fully transparent ones are copied. effectHasAlpha is only
	 * set when color is not fully opaque.
	 */
	private static final int[] applyColorEffect(final int[] input, final int[] output, int count, final int color) {
        while (count > 0) {
            --count;
            if ((input[count] & 0xFF000000) != 0x0) {
                output[count] = color;
            }
            else {
                output[count] = input[count];
            }
        }
        if ((color & 0xFF000000) != 0xFF000000) {
            effectHasAlpha = true;
        }
        return output;
    }

	/**
	 * Alpha and red are kept, and green and blue take red's value.
	 */
	static final int toGray(final int pixel) {
        final int gray = (pixel >> 16 & 0xFF) & 0xFF;
        return ((pixel & 0xFFFF0000) | gray << 8 | gray);
    }

	/**
	 * Surface.current takes precedence. Without it and without a back buffer nothing is read.
	 */
	private static final void readScreenPixels(int[] data, int unused, int scanLength, int regionX, int regionY, int regionWidth, int regionHeight) {
		if (Surface.current != null) {
			Surface.drawRgb(Surface.current, Surface.targetWidth, Surface.targetHeight, data, 0, scanLength, regionX, regionY, regionWidth, regionHeight);
			return;
		}
		if (GameCanvas.hasBackBuffer) {
			getImageRgb(GameCanvas.backgroundImage, data, 0, scanLength, regionX, regionY, regionWidth, regionHeight);
		}
	}

	private static final void drawPixelBuffer(Graphics g, int[] data, int unused, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		drawRgb(g, data, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
	}

	// Resets the parameters of one effect slot in effectParams
	private static void applyPreset(final int slot) {
        switch (slot) {
        	case 0: {
				GameCanvas.effectParams[0][4] = 250;
				return;
			}
        	case 1: {
				GameCanvas.effectParams[1][3] = 250;
				return;
			}
        	case 5: {
				GameCanvas.effectParams[5][0] = 255;
				return;
			}
        	case 6: {
				GameCanvas.effectParams[6][0] = 255;
                break;
            }
            case 9: {
				GameCanvas.effectParams[9][1] = -1;
				GameCanvas.effectParams[9][0] = -1;
				GameCanvas.effectParams[9][2] = 0;
                return;
            }
            case 10: {
				GameCanvas.effectParams[10][1] = 0;
				GameCanvas.effectParams[10][2] = 40;
				// 0xFFFFFF, white, is the band color used by drawFilteredImage.
				GameCanvas.effectParams[10][3] = 16777215;
				GameCanvas.effectParams[10][4] = 0;
				GameCanvas.effectParams[10][5] = 8;
				GameCanvas.effectParams[10][0] = -1;
                return;
            }
            case 11: {
				GameCanvas.effectParams[11][0] = 172;
				GameCanvas.effectParams[11][1] = 104;
				GameCanvas.effectParams[11][2] = 2;
				GameCanvas.effectParams[11][3] = 0;
				GameCanvas.effectParams[11][4] = 0;
				GameCanvas.effectParams[11][5] = 0;
				GameCanvas.effectParams[11][6] = 256;
				GameCanvas.effectParams[11][7] = 512;
				GameCanvas.effectParams[11][8] = 4;
				GameCanvas.effectParams[11][9] = 4;
				GameCanvas.effectParams[11][10] = 16;
				GameCanvas.effectParams[11][11] = 112;
				GameCanvas.effectParams[11][12] = 64;
				GameCanvas.effectParams[11][13] = 72;
				GameCanvas.effectParams[11][14] = 3;
                return;
            }
            case 12: {
				GameCanvas.effectParams[12][1] = 255;
				GameCanvas.effectParams[12][0] = -1;
                return;
            }
            case 13: {
				GameCanvas.effectParams[13][1] = 100;
				GameCanvas.effectParams[13][2] = -1;
				GameCanvas.effectParams[13][0] = -1;
				GameCanvas.effectParams[13][3] = 100;
				GameCanvas.effectParams[13][4] = 100;
            	return;
            }
            case 14: {
				// This is opaque black, 0xFF000000.
				GameCanvas.effectParams[14][0] = -16777216;
            	return;
            }
            case 15: {
            	return;
            }
            default: {
            	break;
            }
        }
    }

	/**
	 * id must be below 32, as Java masks the shift count and 1 << 32 is 1. Ids 0..4 are mirrored
	 * into backBufferFlag.
	 */
	static final void enableEffect(final int id, final boolean unused) {
        GameCanvas.effectFlags |= 1 << id;
        if ((1 << id & 0x1F) != 0x0) {
            GameCanvas.backBufferFlag |= 1 << id;
        }
    }

	static final void disableEffect(final int id, final boolean unused) {
        // Clearing slot 0 only starts its fade-out (state 2), and bit 0 stays set until
        // updateEffects brings the value to zero.
        if (id == 0 && GameCanvas.effectParams[0][3] != 3) {
            if (GameCanvas.effectParams[0][3] < 2) {
				GameCanvas.effectParams[0][3] = 2;
            }
        }
        else {
            GameCanvas.effectFlags &= ~(1 << id);
            if ((1 << id & 0x1F) != 0x0) {
                GameCanvas.backBufferFlag &= ~(1 << id);
            }
        }
    }

	/**
	 * ticks is the number of elapsed ticks. Slot 0 uses [1] target, [2] current, [3] state, [4] rate
	 * per tick; slot 1 uses [0] target, [1] current, [2] state, [3] rate. States are 0 rising, 1
	 * reached, 2 falling, 3 finished.
	 */
	static final void updateEffects(final int ticks) {
        if ((GameCanvas.effectFlags & 0x1) != 0x0) {
            final int fadeCurrent = GameCanvas.effectParams[0][2];
            if (GameCanvas.effectParams[0][3] == 0) {
                if (fadeCurrent < GameCanvas.effectParams[0][1]) {
                    int fadeRaised = fadeCurrent + GameCanvas.effectParams[0][4] * ticks;
                    if (fadeRaised >= GameCanvas.effectParams[0][1]) {
						fadeRaised = GameCanvas.effectParams[0][1];
						GameCanvas.effectParams[0][3] = 1;
                    }
					GameCanvas.effectParams[0][2] = fadeRaised;
                }
            }
            else if (GameCanvas.effectParams[0][3] == 2 && fadeCurrent > 0) {
                int fadeLowered = fadeCurrent - GameCanvas.effectParams[0][4] * ticks;
                if (fadeLowered <= 0) {
                    fadeLowered = 0;
					// State 3 must be set before disableEffect(0), because disableEffect only really
					// clears bit 0 once the state is 3.
					GameCanvas.effectParams[0][3] = 3;
                    disableEffect(0, false);
                }
				GameCanvas.effectParams[0][2] = fadeLowered;
            }
        }
        if ((GameCanvas.effectFlags & 0x2) != 0x0) {
            // [5] is a countdown: positive values drop by one per call, negative values never run
            // out, and while it is nonzero backBufferCleared is set.
            if (GameCanvas.effectParams[1][5] != 0) {
                if (GameCanvas.effectParams[1][5] > 0) {
                    --GameCanvas.effectParams[1][5];
                }
				GameCanvas.backBufferCleared = 1;
            }
            final int slotOneCurrent = GameCanvas.effectParams[1][1];
            if (GameCanvas.effectParams[1][2] == 0) {
                if (slotOneCurrent < GameCanvas.effectParams[1][0]) {
                    int slotOneRaised = slotOneCurrent + GameCanvas.effectParams[1][3] * ticks;
                    if (slotOneRaised >= GameCanvas.effectParams[1][0]) {
                        slotOneRaised = GameCanvas.effectParams[1][0];
						GameCanvas.effectParams[1][2] = 1;
                        disableEffect(1, false);
                    }
					GameCanvas.effectParams[1][1] = slotOneRaised;
                }
            }
            else if (GameCanvas.effectParams[1][2] == 2 && slotOneCurrent > 0) {
                int slotOneLowered = slotOneCurrent - GameCanvas.effectParams[1][3] * ticks;
                if (slotOneLowered <= 0) {
                    slotOneLowered = 0;
					GameCanvas.effectParams[1][2] = 3;
                    disableEffect(1, false);
                }
				GameCanvas.effectParams[1][1] = slotOneLowered;
            }
        }
		final boolean animate = GameCanvas.backBufferCleared != 0 || GameCanvas.backBufferFlag != 0;
		if (animate && GameCanvas.hasBackBuffer) {
			// While any effect is pending, drawing goes to altScreen, but only when a back buffer
			// exists.
			GameCanvas.screenGraphics = (GameCanvas.backBuffer = GameCanvas.altScreen);
		}
		GameCanvas.effectTicks += ticks;
    }

	static final void initFade(final int unusedA, final int unusedB, final int unusedC) {

		GameCanvas.effectParams[0][0] = 1;
		// With the rate of 250 set by applyPreset(0), this target of 102400 is reached on the
		// 410th tick (102400 / 250 = 409.6).
		GameCanvas.effectParams[0][1] = 100 << 10;
		GameCanvas.effectParams[0][2] = 0;
		GameCanvas.effectParams[0][3] = 0;
    }

/**
 * Canvas do jogo, com os efeitos de imagem aplicados por píxeis.
 */

    /**
     * Bits dos efeitos ativos.
     */
    /**
     * Parâmetros de cada efeito, indexados pelo número do efeito.
     */

    /**
     * Arrasta a cor de cada píxel sobre os seguintes da tela, de cima para baixo
     * (modo 0) ou de baixo para cima (modo 1).
     */
    static void drawFade(Graphics graphics) {
        if ((effectFlags & 1) == 0) {
            return;
        }
        Graphics target = graphics;
        do {
            int[] pixels;
            if ((pixels = ImageBuffer.getBuffer(null)) == null) {
                break;
            }
            // The region width comes from backBufferWidth and its height from backBufferHeight.
            int regionW = backBufferWidth;
            int regionH = backBufferHeight;
            int fadeMode = effectParams[0][0];
            int fadeValue;
            // This is the blend weight in 1/128 units, taken from the high bits of
            // effectParams[0][2]. A weight of 0 leaves pixels unchanged, and 128 copies the running
            // color everywhere.
            int alpha = (fadeValue = effectParams[0][2]) >> 10;
            int bufferRows = pixels.length / regionW;
            int rowStart = 0;
            int finished = 0;
            int lastColor = 0;
            if (fadeMode == 0) {
                // Each chunk is one row short of what the buffer holds. The last chunk takes
                // whatever rows remain.
                int rows = bufferRows - 1;
                while (finished == 0) {
                    if (regionH - rowStart < bufferRows) {
                        finished = 1;
                        rows = regionH - rowStart;
                    }
                    readScreenPixels(pixels, 0, regionW, 0, rowStart + 0, regionW, rows);
                    if (rowStart == 0) {
                        lastColor = pixels[0];
                    }
                    int color = lastColor;
                    int step = alpha;
                    int[] work = pixels;
                    int count = regionW * rows;
                    int redBluePart = color & 0xff00ff;
                    int greenPart = color & 0xff00;
                    int index = 0;
                    do {
                        if (index >= count) {
                            break;
                        }
                        int sourcePixel;
                        int pixelRedBlue = (sourcePixel = work[index]) & 0xff00ff;
                        int pixelGreen = sourcePixel & 0xff00;
                        // Each pixel is pulled toward the running color by step/128, and the
                        // result becomes the new running color, so colors smear along the scan.
                        // Example: step 64, running red 200 and pixel red 100 gives 100 + (100*64
                        // >> 7) = 150. Red and blue are handled together in one masked int, and
                        // alpha is always forced to 0xff.
                        redBluePart = pixelRedBlue + ((redBluePart - pixelRedBlue) * step >> 7) & 0xff00ff;
                        greenPart = pixelGreen + ((greenPart - pixelGreen) * step >> 7) & 0xff00;
                        work[index] = 0xff000000 | redBluePart | greenPart;
                        index++;
                    } while (true);
                    // The running color carries into the next chunk, so the smear continues across
                    // chunk boundaries instead of restarting.
                    lastColor = redBluePart | greenPart;
                    drawPixelBuffer(target, pixels, 0, regionW, 0, rowStart + 0, regionW, rows, false);
                    rowStart += rows;
                }
            } else if (fadeMode == 1) {
                // Here rows is the start row of the chunk and chunkRows its height, and chunks move
                // upward from the bottom edge. When the start reaches 0 or goes negative, the height
                // is cut by that amount and the chunk starts at row 0, which ends the loop. Example: a
                // height of 10 with a buffer of 4 rows gives chunks starting at 7, 4 and 1, then
                // at 0 with height 1.
                int rows = regionH - (bufferRows - 1);
                int chunkRows = bufferRows - 1;
                while (finished == 0) {
                    if (rows <= 0) {
                        chunkRows = bufferRows - 1 + rows;
                        rows = 0;
                        finished = 1;
                    }
                    readScreenPixels(pixels, 0, regionW, 0, rows + 0, regionW, chunkRows);
                    if (rows + chunkRows == regionH) {
                        // The running color is seeded only once, from the last pixel of the bottom
                        // chunk.
                        lastColor = pixels[regionW * chunkRows - 1];
                    }
                    int color = lastColor;
                    int step = alpha;
                    int[] work = pixels;
                    int count = regionW * chunkRows;
                    int redBluePart = color & 0xff00ff;
                    int greenPart = color & 0xff00;
                    // The pixels are walked backward so that the smear runs from the bottom up.
                    for (int index = count - 1; index >= 0; index--) {
                        int sourcePixel;
                        int pixelRedBlue = (sourcePixel = work[index]) & 0xff00ff;
                        int pixelGreen = sourcePixel & 0xff00;
                        redBluePart = pixelRedBlue + ((redBluePart - pixelRedBlue) * step >> 7) & 0xff00ff;
                        greenPart = pixelGreen + ((greenPart - pixelGreen) * step >> 7) & 0xff00;
                        work[index] = 0xff000000 | redBluePart | greenPart;
                    }
                    lastColor = redBluePart | greenPart;
                    drawPixelBuffer(target, pixels, 0, regionW, 0, rows + 0, regionW, chunkRows, false);
                    rows -= chunkRows;
                }
            }
            // Only one pass runs. The enclosing loop lets a null buffer leave through break.
            return;
        } while (true);
    }

    /**
     * This is a width scale in percent. The shared value in effectParams[13][1] applies to both axes
     * unless it is exactly 100; in that case the per-axis values in [13][3] and [13][4] are used.
     */
    static final int getScaleX() {
        int value = effectParams[13][1];
        if (value != 100) {
            return value;
        } else {
            return effectParams[13][3];
        }
    }

    static final int getScaleY() {
        int value = effectParams[13][1];
        if (value != 100) {
            return value;
        } else {
            return effectParams[13][4];
        }
    }

    /**
     * The same value goes to the shared slot and both per-axis slots, so both axes always scale
     * alike.
     */
    static final void setScale(int scale) {
        int scaleX = scale;
        do {
            effectParams[13][1] = scale;
            int scaleY = scale;
            effectParams[13][3] = scaleX;
            effectParams[13][4] = scaleY;
            return;
        } while (true);
    }

    /**
     * Aplica efeito de imagem ao quadro.
     */
    static final int[] applyImageEffect(Graphics graphics, int[] pixels, int x, int y, int srcW, int srcH,
            int flags, boolean hasTransparency, boolean perPixelAlpha) {
        effectHasAlpha = hasTransparency;
        effectWidth = srcW;
        effectHeight = srcH;
        // Bits 0x4000, 0x1000, 0x400 and 0x200 get the image oriented by flags first, and flag 4
        // swaps width and height. The scale effect 0x2000 is outside this mask and orients the
        // image itself.
        if ((effectFlags & 0x5600) != 0) {
            if ((flags & 4) != 0) {
                effectWidth = srcH;
                effectHeight = srcW;
                srcW = effectWidth;
                srcH = effectHeight;
            }
            int transformHeight = srcH;
            int transformWidth = srcW;
            int[] unusedSrc = pixels;
            pixels = ImageBuffer.transform(pixels, transformWidth, transformHeight, flags, null);
        }
        int[] scratch = ImageBuffer.getScratch(pixels, srcW, srcH);
        int mode;
        boolean usePerPixelAlpha;
        // Effects are tried in a fixed priority order, and only the first one set is applied.
        // 0x4000 runs only when neither 0x80 nor 0x100 is set.
        if ((effectFlags & 0x2000) != 0) {
            // Mode 1 forces constant alpha, mode 2 forces per-pixel alpha scaling, and any other
            // value keeps the caller's perPixelAlpha.
            usePerPixelAlpha = (mode = effectParams[13][0]) == 1 ? false : mode == 2 ? true : perPixelAlpha;
            int scaleW = getScaleX();
            int scaleH = getScaleY();
            int alphaLevel = effectParams[13][2];
            int flagCopy = flags;
            boolean perPixelAlphaCopy = usePerPixelAlpha;
            boolean hasTransparencyCopy = hasTransparency;
            int alphaLevelCopy = alphaLevel;
            int scaleHCopy = scaleH;
            int scaleWCopy = scaleW;
            int srcHCopy = srcH;
            int srcWCopy = srcW;
            int yCopy = y;
            int xCopy = x;
            int[] scratchCopy = scratch;
            int[] pixelsCopy = pixels;
            Graphics graphicsCopy = graphics;
            // The scale effect draws through drawPixelBuffer itself and always returns null,
            // including when nothing is visible.
            int written = 0;
            // Horizontal flip (bit 1) is left out of the pre-transform and done while sampling.
            // When bit 4 is set, the whole flag set is pre-applied and flagCopy is cleared, so
            // sampling does not flip again.
            int preTransform = flagCopy & ~1;
            if ((flagCopy & 4) != 0) {
                preTransform = flagCopy;
                flagCopy = 0;
            }
            if (preTransform != 0) {
                if ((preTransform & 4) != 0) {
                    effectWidth = srcHCopy;
                    effectHeight = srcWCopy;
                    srcWCopy = effectWidth;
                    srcHCopy = effectHeight;
                }
                int preTransformFlags = preTransform;
                int preTransformHeight = srcHCopy;
                int preTransformWidth = srcWCopy;
                int[] unusedPixels = pixelsCopy;
                pixelsCopy = ImageBuffer.transform(pixelsCopy, preTransformWidth, preTransformHeight, preTransformFlags, null);
                scratchCopy = ImageBuffer.getScratch(pixelsCopy, srcWCopy, srcHCopy);
            }
            // tamanho de saída em percentagem, arredondado para cima
            int outW = srcWCopy * scaleWCopy / 100 + (srcWCopy * scaleWCopy % 100 != 0 ? 1 : 0);
            // Height uses the same rounding. Example: 30 pixels at 33 percent gives 990/100 = 9,
            // rounded up to 10.
            int outH = srcHCopy * scaleHCopy / 100 + (srcHCopy * scaleHCopy % 100 != 0 ? 1 : 0);
            if (outW <= 0 || outH <= 0) {
                return null;
            }
            // This is the 8.8 fixed-point source step per output pixel. Example: 30 source columns
            // into 45 gives 7680/45 = 170, about two thirds of a source pixel.
            int stepX = (srcWCopy << 8) / outW;
            int stepY = (srcHCopy << 8) / outH;
            int frameW = ImageBuffer.frameWidth;
            int frameH = ImageBuffer.frameHeight;
            int fullW = outW;
            int skipX = 0;
            int visW = outW;
            int skipY = 0;
            // Parts outside the frame are cut. skipX and skipY count the leading output pixels
            // dropped, and visW becomes the column just past the last visible one in the unclipped
            // output.
            if (xCopy < 0) {
                if ((outW += xCopy) <= 0) {
                    return null;
                }
                skipX = -xCopy;
                xCopy = 0;
            }
            if (yCopy < 0) {
                if ((outH += yCopy) <= 0) {
                    return null;
                }
                skipY = -yCopy;
                yCopy = 0;
            }
            if (xCopy + outW > frameW) {
                if ((outW = frameW - xCopy) <= 0) {
                    return null;
                }
                visW = outW + skipX;
            }
            if (yCopy + outH > frameH && (outH = frameH - yCopy) <= 0) {
                return null;
            }
            // Output is drawn in bands of as many whole rows as the scratch buffer holds. A buffer
            // narrower than one row gives up.
            int rowsPerChunk = scratchCopy.length / outW;
            if (rowsPerChunk <= 0) {
                return null;
            }
            int chunkLeft = rowsPerChunk;
            int destY = yCopy;
            // A negative effectParams[13][2] selects the bottom-up path, which copies pixels with
            // their own alpha and ignores the alpha modes below.
            if (alphaLevelCopy < 0) {
                // preenche o buffer de trás para a frente e desenha de baixo para cima
                int total = rowsPerChunk * outW;
                int startPos;
                int stepPos;
                if ((flagCopy & 1) != 0) {
                    startPos = (fullW - visW) * stepX;
                    stepPos = stepX;
                } else {
                    startPos = (visW - 1) * stepX;
                    stepPos = -stepX;
                }
                int lines;
                // The first band drawn is the bottom one and takes the leftover rows, so every
                // later band is full. Example: 10 rows in bands of 4 draws 2, then 4, then 4.
                if ((lines = outH - outH / rowsPerChunk * rowsPerChunk) == 0) {
                    lines = rowsPerChunk;
                }
                int chunkLines = lines;
                int bufPos = lines * outW;
                int rowDestY = yCopy + outH - lines;
                int rowsLeft = outH;
                // The row position counts down and is decremented before sampling, so the first
                // row read is the last visible one.
                int accum = (outH + skipY) * stepY;
                while (--rowsLeft >= 0) {
                    // The row offset is shifted into the same 8.8 value as the column, so row
                    // times srcWCopy must stay below 2^23.
                    int srcPos = (((accum -= stepY) >> 8) * srcWCopy << 8) + startPos;
                    int col = visW;
                    while (--col >= skipX) {
                        // Each band is filled from its end, so columns are produced right to left.
                        // That is why the flip bit selects the ascending step on this path.
                        bufPos--;
                        scratchCopy[bufPos] = pixelsCopy[srcPos >> 8];
                        srcPos += stepPos;
                    }
                    if (--lines == 0) {
                        drawPixelBuffer(graphicsCopy, scratchCopy, 0, outW, xCopy, rowDestY, outW, chunkLines, hasTransparencyCopy);
                        chunkLines = rowsPerChunk;
                        rowDestY -= rowsPerChunk;
                        lines = rowsPerChunk;
                        bufPos = total;
                    }
                }
                return null;
            }
            int startPos;
            int stepPos;
            // Without the flip bit, sampling starts at the first visible column. With it, sampling
            // starts at the mirrored column and steps left.
            if ((flagCopy & 1) != 0) {
                startPos = (fullW - skipX - 1) * stepX;
                stepPos = -stepX;
            } else {
                startPos = skipX * stepX;
                stepPos = stepX;
            }
            if (!perPixelAlphaCopy && !hasTransparencyCopy) {
                // A constant alpha taken from the low byte of the alpha level replaces each source
                // pixel's alpha.
                int alphaBits = (alphaLevelCopy & 0xff) << 24;
                int row = 0;
                int rowAccum = skipY * stepY;
                while (row < outH) {
                    int rowBase = (rowAccum >> 8) * srcWCopy;
                    int col = 0;
                    int pos = startPos;
                    while (col < outW) {
                        scratchCopy[written++] = alphaBits | pixelsCopy[rowBase + (pos >> 8)] & 0xffffff;
                        col++;
                        pos += stepPos;
                    }
                    if (--chunkLeft == 0) {
                        drawPixelBuffer(graphicsCopy, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk, true);
                        destY += rowsPerChunk;
                        chunkLeft = rowsPerChunk;
                        written = 0;
                    }
                    row++;
                    rowAccum += stepY;
                }
                if (chunkLeft == rowsPerChunk) {
                    return null;
                }
                drawPixelBuffer(graphicsCopy, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk - chunkLeft, true);
                return null;
            }
            if (!perPixelAlphaCopy && hasTransparencyCopy) {
                int alphaBits = (alphaLevelCopy & 0xff) << 24;
                int row = 0;
                int rowAccum = skipY * stepY;
                while (row < outH) {
                    int rowBase = (rowAccum >> 8) * srcWCopy;
                    int col = 0;
                    int pos = startPos;
                    while (col < outW) {
                        int px;
                        // magenta é a cor transparente
                        if ((px = pixelsCopy[rowBase + (pos >> 8)] & 0xffffff) != 16711935) {
                            scratchCopy[written++] = alphaBits | px;
                        } else {
                            // Keyed pixels become 0, fully transparent, instead of taking the
                            // constant alpha.
                            scratchCopy[written++] = 0;
                        }
                        col++;
                        pos += stepPos;
                    }
                    if (--chunkLeft == 0) {
                        drawPixelBuffer(graphicsCopy, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk, true);
                        destY += rowsPerChunk;
                        chunkLeft = rowsPerChunk;
                        written = 0;
                    }
                    row++;
                    rowAccum += stepY;
                }
                if (chunkLeft == rowsPerChunk) {
                    return null;
                }
                drawPixelBuffer(graphicsCopy, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk - chunkLeft, true);
                return null;
            }
            int row = 0;
            int rowAccum = skipY * stepY;
            while (row < outH) {
                int rowBase = (rowAccum >> 8) * srcWCopy;
                int col = 0;
                int pos = startPos;
                while (col < outW) {
                    int idx = rowBase + (pos >> 8);
                    int alpha;
                    int scaled;
                    // Per-pixel alpha is scaled by alphaLevel/256 and cut to 8 bits, so products above
                    // 255 wrap. Example: alpha 200 with alphaLevel 128 gives 100.
                    int aBits = ((scaled = (alpha = pixelsCopy[idx] >>> 24) * alphaLevelCopy >> 8) & 0xff & 0xff) << 24;
                    scratchCopy[written++] = aBits | pixelsCopy[idx] & 0xffffff;
                    col++;
                    pos += stepPos;
                }
                if (--chunkLeft == 0) {
                    drawPixelBuffer(graphicsCopy, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk, true);
                    destY += rowsPerChunk;
                    chunkLeft = rowsPerChunk;
                    written = 0;
                }
                row++;
                rowAccum += stepY;
            }
            // A full band count left over means every row has already been drawn.
            if (chunkLeft == rowsPerChunk) {
                return null;
            }
            drawPixelBuffer(graphicsCopy, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk - chunkLeft, true);
            return null;
        }
        if ((effectFlags & 0x1000) != 0) {
            usePerPixelAlpha = (mode = effectParams[12][0]) == 1 ? false : mode == 2 ? true : perPixelAlpha;
            return applyAlphaScale(pixels, scratch, srcW * srcH, effectParams[12][1], hasTransparency,
                    usePerPixelAlpha);
        }
        if ((effectFlags & 0x200) != 0) {
            usePerPixelAlpha = (mode = effectParams[9][0]) == 1 ? false : mode == 2 ? true : perPixelAlpha;
            return applyGrayscale(pixels, scratch, srcW * srcH, effectParams[9][2], effectParams[9][1],
                    hasTransparency, usePerPixelAlpha);
        }
        if ((effectFlags & 0x400) != 0) {
            usePerPixelAlpha = (mode = effectParams[10][0]) == 1 ? false : mode == 2 ? true : perPixelAlpha;
            return applyFade(graphics, pixels, scratch, x, y, srcW, srcH, usePerPixelAlpha);
        }
        if ((effectFlags & 0x20) != 0) {
            return drawFilteredImage(graphics, pixels, scratch, x, y, srcW, srcH, flags, effectFlags & 0x1e0,
                    effectParams[5][0], 0, true);
        }
        if ((effectFlags & 0x40) != 0) {
            return drawFilteredImage(graphics, pixels, scratch, x, y, srcW, srcH, flags, effectFlags & 0x1e0,
                    effectParams[6][0], 0, true);
        }
        if ((effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0) {
            if ((effectFlags & 0x4000) != 0) {
                return applyColorEffect(pixels, scratch, srcW * srcH, effectParams[14][0]);
            }
        }
        return null;
    }

    /**
     * Mistura a imagem com o fundo da área de recorte conforme os filtros 0x20,
     * 0x40, 0x80 e 0x100.
     */
    static final int[] drawFilteredImage(Graphics g, int[] imgSrc, int[] imgFilter, int posX, int posY, int srcW,
            int srcH, int srcFlags, int filterFlags, int intensity, int blendMode, boolean readScreen) {
        int skipX = 0;
        int skipY = 0;
        int width = srcW;
        int height = srcH;
        // The image is trimmed to the clip of g. skipX and skipY count its columns and rows hidden
        // on the left and top.
        int clipX = getClipX(g);
        int clipY = getClipY(g);
        int clipW = getClipWidth(g);
        int clipH = getClipHeight(g);
        if ((srcFlags & 4) != 0) {
            width = height;
            height = srcW;
        }
        int visW = width;
        int visH = height;
        if (posY + visH > clipH + clipY) {
            visH = clipH + clipY - posY;
        }
        if (posX + visW > clipW + clipX) {
            visW = clipW + clipX - posX;
        }
        if (posX < clipX) {
            skipX = clipX - posX;
            visW -= skipX;
            posX += skipX;
        }
        if (posY < clipY) {
            skipY = clipY - posY;
            visH -= skipY;
            posY += skipY;
        }
        if (width > 0 && visW > 0) {
            if (height > 0 && visH > 0) {
                // When readScreen is set, imgFilter is first filled with the visible area, packed
                // at visW pixels per row.
                if (readScreen) {
                    readScreenPixels(imgFilter, 0, visW, posX, posY, visW, visH);
                }
                if (visW != width || visH != height) {
                    // Rows are moved starting from the last one because each row's destination
                    // offset is at or past its source offset. Copying from the top down would
                    // overwrite packed rows not yet moved. This spreads the visW-wide block out to
                    // a full-width stride and leaves the cells of the clipped border untouched.
                    for (int row = visH - 1; row >= 0; row--) {
                        System.arraycopy(imgFilter, row * visW, imgFilter, skipX + (row + skipY) * width, visW);
                    }
                }
                // With flag 4 the source is read transposed. Each output row steps through the
                // source by height entries, backward by default and forward with bit 2. Bit 1
                // reverses the order of output rows.
                if ((srcFlags & 4) != 0) {
                    int rowStart = 0;
                    int rowEnd = height;
                    int rowStep = 1;
                    if ((srcFlags & 1) != 0) {
                        rowStart = height - 1;
                        rowEnd = -1;
                        rowStep = -1;
                    }
                    int lastColumn = width - 1;
                    int columnStep = -height;
                    int columnOffset = (width - 1) * height;
                    if ((srcFlags & 2) != 0) {
                        columnStep = height;
                        columnOffset = 0;
                    }
                    int rowStride = rowStep;
                    int srcOffset = rowStart;
                    if ((filterFlags & 0x20) != 0) {
                        addBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep, rowEnd,
                                lastColumn, columnStep, intensity);
                    }
                    if ((filterFlags & 0x40) != 0) {
                        multiplyBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity);
                    }
                    if ((filterFlags & 0x80) != 0) {
                        overlayBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity, blendMode);
                    }
                    if ((filterFlags & 0x100) != 0) {
                        colorDodgeBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity);
                    }
                } else {
                    int rowStart = 0;
                    int rowEnd = height;
                    int rowStep = 1;
                    // Without transposition, bit 2 flips vertically by walking rows backward, and
                    // bit 1 flips horizontally.
                    if ((srcFlags & 2) != 0) {
                        rowStart = height - 1;
                        rowEnd = -1;
                        rowStep = -1;
                    }
                    int lastColumn = width - 1;
                    int columnStep = 1;
                    int columnOffset = 0;
                    if ((srcFlags & 1) != 0) {
                        columnStep = -1;
                        columnOffset = width - 1;
                    }
                    int rowStride = rowStep * srcW;
                    int srcOffset = rowStart * srcW;
                    // The filters run in this fixed order on the same imgFilter, so when several
                    // bits are set each later filter sees the earlier result.
                    if ((filterFlags & 0x20) != 0) {
                        addBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep, rowEnd,
                                lastColumn, columnStep, intensity);
                    }
                    if ((filterFlags & 0x40) != 0) {
                        multiplyBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity);
                    }
                    if ((filterFlags & 0x80) != 0) {
                        overlayBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity, blendMode);
                    }
                    if ((filterFlags & 0x100) != 0) {
                        colorDodgeBlend(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity);
                    }
                }
                effectWidth = width;
                effectHeight = height;
                // The filters write intensity as alpha, so any value below 255 leaves the result
                // translucent.
                effectHasAlpha = intensity < 255;
                return imgFilter;
            }
            // When nothing is visible, the source is returned untouched and the size fields keep
            // their earlier values.
            return imgSrc;
        }
        return imgSrc;
    }

    /**
     * Mistura por sobreposição (overlay). Com mode 0 a base é o píxel de src,
     * senão é o píxel de dst.
     */
    private static final void overlayBlend(int[] src, int srcOffset, int columnOffset, int rowStride, int[] dst,
            int rowStart, int rowStep, int rowEnd, int lastColumn, int columnStep, int alpha, int mode) {
        // dst is written in plain row-major order, while src is walked by the given offsets and
        // steps. This is how flips and transposition reach the output.
        int dstIndex = 0;
        if (mode == 0) {
            for (int row = rowStart; row != rowEnd; row += rowStep) {
                int srcIndex = srcOffset + columnOffset;
                for (int col = lastColumn; col >= 0; col--) {
                    int top = dst[dstIndex];
                    int base = src[srcIndex];
                    int topR = top >> 16 & 0xff;
                    int topG = top >> 8 & 0xff;
                    int topB = top & 0xff;
                    int baseR = base >> 16 & 0xff;
                    int baseG = base >> 8 & 0xff;
                    int baseB = base & 0xff;
                    int red;
                    // Overlay is applied per channel, with >>7 in place of dividing by 127.5.
                    // Example: base 64 and top 200 gives 100; base 200 and top 100 gives 255 -
                    // (55*155 >> 7) = 189. Results stay within 0..255.
                    if (baseR < 128) {
                        red = baseR * topR >> 7;
                    } else {
                        red = 255 - ((255 - baseR) * (255 - topR) >> 7);
                    }
                    int green;
                    if (baseG < 128) {
                        green = baseG * topG >> 7;
                    } else {
                        green = 255 - ((255 - baseG) * (255 - topG) >> 7);
                    }
                    int blue;
                    if (baseB < 128) {
                        blue = baseB * topB >> 7;
                    } else {
                        blue = 255 - ((255 - baseB) * (255 - topB) >> 7);
                    }
                    // Only the low 8 bits of alpha survive the shift, and the alpha of both inputs
                    // is dropped.
                    dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += columnStep;
                    dstIndex++;
                }
                srcOffset += rowStride;
            }
            return;
        }
        // The formula is the same with roles swapped: the dst pixel is the base and the src pixel
        // the top.
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int srcIndex = srcOffset + columnOffset;
            for (int col = lastColumn; col >= 0; col--) {
                int top = src[srcIndex];
                int base = dst[dstIndex];
                int topR = top >> 16 & 0xff;
                int topG = top >> 8 & 0xff;
                int topB = top & 0xff;
                int baseR = base >> 16 & 0xff;
                int baseG = base >> 8 & 0xff;
                int baseB = base & 0xff;
                int red;
                if (baseR < 128) {
                    red = baseR * topR >> 7;
                } else {
                    red = 255 - ((255 - baseR) * (255 - topR) >> 7);
                }
                int green;
                if (baseG < 128) {
                    green = baseG * topG >> 7;
                } else {
                    green = 255 - ((255 - baseG) * (255 - topG) >> 7);
                }
                int blue;
                if (baseB < 128) {
                    blue = baseB * topB >> 7;
                } else {
                    blue = 255 - ((255 - baseB) * (255 - topB) >> 7);
                }
                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += columnStep;
                dstIndex++;
            }
            srcOffset += rowStride;
        }
    }

    /**
     * Clareia cada píxel de dst pela cor de src (color dodge).
     */
    private static final void colorDodgeBlend(int[] src, int srcOffset, int columnOffset, int rowStride, int[] dst,
            int rowStart, int rowStep, int rowEnd, int lastColumn, int columnStep, int alpha) {
        int dstIndex = 0;
        for (int row = rowStart; row != rowEnd; row += rowStep) {
            int srcIndex = srcOffset + columnOffset;
            for (int col = lastColumn; col >= 0; col--) {
                int base = dst[dstIndex];
                int top = src[srcIndex];
                int baseR = base >> 16 & 0xff;
                int baseG = base >> 8 & 0xff;
                int baseB = base & 0xff;
                int topR = top >> 16 & 0xff;
                int topG = top >> 8 & 0xff;
                int topB = top & 0xff;
                int red;
                // The division is by 255 - top, so a full channel is set to 255 directly to avoid
                // dividing by zero, and larger results are clamped to 255. Example: base 50 and
                // top 55 gives 12800/200 = 64; base 100 and top 155 gives 256, clamped to 255.
                if (topR == 255) {
                    red = 255;
                } else if ((red = (baseR << 8) / (255 - topR)) > 255) {
                    red = 255;
                }
                int green;
                if (topG == 255) {
                    green = 255;
                } else if ((green = (baseG << 8) / (255 - topG)) > 255) {
                    green = 255;
                }
                int blue;
                if (topB == 255) {
                    blue = 255;
                } else if ((blue = (baseB << 8) / (255 - topB)) > 255) {
                    blue = 255;
                }
                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += columnStep;
                dstIndex++;
            }
            srcOffset += rowStride;
        }
    }

    public static void drawGradientPanel(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction)
    {
		int startRed = (startColor >> 16) & 0xFF;
		int startGreen = (startColor >> 8) & 0xFF;
		int startBlue = startColor & 0xFF;
		int endRed = (endColor >> 16) & 0xFF;
		int endGreen = (endColor >> 8) & 0xFF;
		int endBlue = endColor & 0xFF;
		int redRange = endRed - startRed;
        int greenRange = endGreen - startGreen;
        int blueRange = endBlue - startBlue;
		int x2 = x + width - 1;
        int y2 = y + height - 1;
        // Channels are kept in 16.16 fixed point so the small per-line steps add up without
        // rounding loss.
        int redFixed = startRed << 16, greenFixed = startGreen << 16, blueFixed = startBlue << 16;

        // direction 4 runs from the right edge leftward, 8 left to right, 16 bottom to top, 32 top to
        // bottom; any other value draws nothing.
        if (direction == 4)
        {
			// The step divides by width - 1 so the last line gets exactly endColor; for example, a
			// width of 5 gives 4 steps.
			int delta = x + width - 1 - x;
            int incrR = (redRange << 16) / delta;
            int incrG = (greenRange << 16) / delta;
            int incrB = (blueRange << 16) / delta;
  			for (int i = x + width - 1; i >= x; i--)
            {
				int blue = blueFixed >> 16;
                int green = greenFixed >> 16;
                int red = redFixed >> 16;
                g.setColor((red << 16) | (green << 8) | blue);
                drawLine(g, i, y, i, y2);
                redFixed += incrR;
                greenFixed += incrG;
                blueFixed += incrB;
            }
        }
        else if (direction == 8)
        {
			int delta = x + width - 1 - x;
            int incrR = (redRange << 16) / delta;
            int incrG = (greenRange << 16) / delta;
            int incrB = (blueRange << 16) / delta;

            for (int i = x; i <= x + width - 1; i++)
            {
				int blue = blueFixed >> 16;
                int green = greenFixed >> 16;
                int red = redFixed >> 16;
                g.setColor((red << 16) | (green << 8) | blue);
             	drawLine(g, i, y, i, y2);
                redFixed += incrR;
                greenFixed += incrG;
                blueFixed += incrB;
            }
        }
		else if (direction == 16)
        {
			int delta = y + height - 1 - y;
            int incrR = (redRange << 16) / delta;
            int incrG = (greenRange << 16) / delta;
            int incrB = (blueRange << 16) / delta;
			for (int i = y + height - 1; i >= y; i--)
            {
				int blue = blueFixed >> 16;
                int green = greenFixed >> 16;
                int red = redFixed >> 16;
                g.setColor((red << 16) | (green << 8) | blue);
             	drawLine(g, x, i, x2, i);
                redFixed += incrR;
                greenFixed += incrG;
                blueFixed += incrB;
            }
        }
        else if (direction == 32)
        {
			int delta = y + height - 1 - y;
            int incrR = (redRange << 16) / delta;
            int incrG = (greenRange << 16) / delta;
            int incrB = (blueRange << 16) / delta;
			for (int i = y; i <= y + height - 1; i++)
            {
				int blue = blueFixed >> 16;
                int green = greenFixed >> 16;
                int red = redFixed >> 16;
                g.setColor((red << 16) | (green << 8) | blue);
             	drawLine(g, x, i, x2, i);
                redFixed += incrR;
                greenFixed += incrG;
                blueFixed += incrB;
            }
        }
	}
	
	private static void drawAlphaGradient(int x, int y, int width, int height, int startColor, int endColor, int direction)
    {
		int gradientLength;
        int stripSize;
		int buffer[];
		
		gradientLength = width;
		stripSize = height;
        if (direction == 16 || direction == 32)
		{
			gradientLength = height;
			stripSize = width;
		}
		
		buffer = Sprite.getBuffer(null);
  		// The strip thickness is capped so that one strip fits in the shared buffer; for example,
  		// a 4800-int buffer and a width of 240 allow at most 20 rows.
  		stripSize = stripSize < (buffer.length / gradientLength) ? stripSize : (buffer.length / gradientLength);
  		
		// Swapping colours for the reversed directions lets the fill below always run from index 0
		// forward.
		if (direction == 4 || direction == 16)
		{
			int temp = startColor;
			startColor = endColor;
			endColor = temp;
		}
		int startA = (startColor >>> 24);
        int startR = ((startColor >> 16) & 0xff);
        int startG = ((startColor >> 8) & 0xff);
        int startB = (startColor & 0xff);
        int endA = ( endColor >>> 24);
        int endR = ((endColor >> 16) & 0xff);
        int endG = ((endColor >> 8) & 0xff);
        int endB = (endColor & 0xff);
		
		// The step count is one less than the length so that the last entry gets endColor exactly.
		--gradientLength;
        int incrA = (endA - startA << 16) / gradientLength;
        int incrR = (endR - startR << 16) / gradientLength;
        int incrG = (endG - startG << 16) / gradientLength;
        int incrB = (endB - startB << 16) / gradientLength;
        ++gradientLength;
		
		int a = startA << 16;
        int r = startR << 16;
        int g = startG << 16;
        int b = startB << 16;
		// startA is reused from here on as the write index into the buffer
		startA = 0;
  		
		int offset;
		int incr;
		if (direction == 4 || direction == 8)
		{
			offset = width;
			// This returns to the top row of the next column; with width 4 and a step of 3, the
			// index reaches 12 after a column, and adding 1 - 12 brings it to 1.
			incr = 1 - width * stripSize;
		}
		else
		{
			offset = 1;
			incr = 0;
		}
		
		for (int i = 0;i < gradientLength; ++i)
		{
			for (int j = stripSize; --j >= 0;)
			{
            	buffer[startA] = startColor;
            	startA += offset;
      		}
      		
      		a += incrA;
      		r += incrR;
     		g += incrG;
      		b += incrB;
      		// Each 16.16 channel keeps only its integer byte: alpha moves up 8 bits, red is
      		// already in place, and green and blue move down.
      		startColor = (a << 8) & 0xff000000 |
      					(r & 0xff0000) |
      					(g >> 8) & 0xff00 |
      					(b >> 16) & 0xff;
      		startA += incr;
    	}
    	
    	// the buffer holds at most stripSize rows/columns, so the area is drawn in strips
    	if (direction == 4 || direction == 8)
    	{
      		while (height > 0)
      		{
        		// Every strip is the same image, so the buffer is drawn again and again, and the
        		// last strip is cut to the height that remains.
        		drawRgb(GameCanvas.screenGraphics, buffer, 0, width, x, y, width, stripSize < height ? stripSize : height, true, true, 0, -1, true);
        		height -= stripSize;
        		y += stripSize;
      		}
    	}
    	else if (direction == 16 || direction == 32)
    	{
      		while (width > 0)
      		{
        		drawRgb(GameCanvas.screenGraphics, buffer, 0, stripSize, x, y, stripSize < width ? stripSize : width, height, true, true, 0, -1, true);
        		width -= stripSize;
        		x += stripSize;
      		}
      	}
	}
	
	public final void addCommand(Command cmd)
    {
        super.addCommand(cmd);
    }

	// Antialiased line; the alpha fades from startAlpha to endAlpha along the line.
	private static void drawBlendedLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int startAlpha, int endAlpha)
	{
      	int spanX = x2 - x1;
      	int spanY = y2 - y1;
      
	  	if ((spanX < 0 ? -spanX : spanX) > (spanY < 0 ? -spanY : spanY))
	  	{
	  		// mostly horizontal: step along x, two pixels per column
	  		if (x2 < x1)
	  		{
	  			int temp = x1;
	  			x1 = x2;
	  			x2 = temp;
	  			temp = y1;
	  			y1 = y2;
	  			y2 = temp;
	  			// Alphas are swapped with the endpoints so that each fade value stays tied to its
	  			// own end of the line.
	  			temp = startAlpha;
	  			startAlpha = endAlpha;
	  			endAlpha = temp;
	  		}
	  		int dx = x2 - x1;
	  		int dy = y2 - y1;
	  		int slope = 0;
	  		if (dx != 0)
	  			slope = (dy << 16) / dx;
	  		// The position starts one step past y1.
	  		int pos = (y1 << 16) + slope;
	  		int alphaStep = 0;
	  		if (dx != 0)
	  			alphaStep = (endAlpha - startAlpha << 16) / dx;
	  		int pixelPair[] = Sprite.getBuffer(null);
	  		int alpha = startAlpha << 16;
	  		int hasDrawn = 0;
	  		int major = x1 > graphics.getClipX() ? x1 : graphics.getClipX();
	  		// The loop end is exclusive, so the column at x2 itself is never drawn.
	  		int majorEnd = x2 < graphics.getClipX() + graphics.getClipWidth() ? x2 : graphics.getClipX() + graphics.getClipWidth();
	  		// This moves position and alpha on to the first visible column so that clipping does
	  		// not shift the fade.
	  		int skip = major - x1;
	  		pos += slope * skip;
	  		alpha += alphaStep * skip;
	  		int minorEnd = graphics.getClipY() + graphics.getClipHeight();
	  		int clipY = graphics.getClipY();
	  		for (; major < majorEnd; major++)
	  		{
	  			int minor;
	  			if ((minor = pos >> 16) >= clipY && minor < minorEnd)
	  			{
	  				hasDrawn = 1;
	  				int frac = pos & 0xffff;
	  				int inv = 65535 - frac;
	  				// The product can wrap past 32 bits, but the mask keeps only the top byte,
	  				// which is coverage times alpha divided by 256; the top byte of color is ORed
	  				// in on top, so it should be zero.
	  				pixelPair[0] = (inv >> 8) * alpha & 0xff000000 | color;
	  				pixelPair[1] = (frac >> 8) * alpha & 0xff000000 | color;
	  				drawRgb(graphics, pixelPair, 0, 1, major, minor, 1, 2, true, true, 0, -1, true);
	  				pos += slope;
	  				alpha += alphaStep;
	  			}
	  			else
	  			{
	  				pos += slope;
	  				alpha += alphaStep;
	  				// The coordinate changes in one direction only, so once drawn pixels leave the
	  				// clip, no later pixel can come back into view.
	  				if (hasDrawn != 0)
	  					return;
	  			}
	  		}
	  		return;
	  	}

	  	// mostly vertical: step along y, two pixels per row
	  	if (y2 < y1)
	  	{
	  		int temp = x1;
	  		x1 = x2;
	  		x2 = temp;
	  		temp = y1;
	  		y1 = y2;
	  		y2 = temp;
	  		temp = startAlpha;
	  		startAlpha = endAlpha;
	  		endAlpha = temp;
	  	}
	  	int dx = x2 - x1;
	  	int dy = y2 - y1;
	  	int slope = 0;
	  	if (dy != 0)
	  		slope = (dx << 16) / dy;
	  	int pos = (x1 << 16) + slope;
	  	int alphaStep = 0;
	  	if (dy != 0)
	  		alphaStep = (endAlpha - startAlpha << 16) / dy;
	  	int alpha = startAlpha << 16;
	  	int pixelPair[] = Sprite.rgbScratch;
	  	int hasDrawn = 0;
	  	int major = y1 > graphics.getClipY() ? y1 : graphics.getClipY();
	  	int majorEnd = y2 < graphics.getClipY() + graphics.getClipHeight() ? y2 : graphics.getClipY() + graphics.getClipHeight();
	  	int skip = major - y1;
	  	pos += slope * skip;
	  	alpha += alphaStep * skip;
	  	int minorEnd = graphics.getClipX() + graphics.getClipWidth();
	  	int clipX = graphics.getClipX();
	  	for (; major < majorEnd; major++)
	  	{
	  		int minor;
	  		if ((minor = pos >> 16) >= clipX && minor < minorEnd)
	  		{
	  			hasDrawn = 1;
	  			int frac = pos & 0xffff;
	  			int inv = 65535 - frac;
	  			pixelPair[0] = (inv >> 8) * alpha & 0xff000000 | color;
	  			pixelPair[1] = (frac >> 8) * alpha & 0xff000000 | color;
	  			drawRgb(graphics, pixelPair, 0, 2, minor, major, 2, 1, true, true, 0, -1, true);
	  			pos += slope;
	  			alpha += alphaStep;
	  		}
	  		else
	  		{
	  			pos += slope;
	  			alpha += alphaStep;
	  			if (hasDrawn != 0)
	  				return;
	  		}
	  	}
	}

   // These five are called, but nothing in the game says what they draw or change, so each does
   // nothing: stage 1 has loaded the splash sprites before initSplash, stage 2 times the splash
   // from introTimer, and the conversation, the credits and the cheats work without them.
   private static void initSplash() {
   }

   private static void switchSpeaker() {
   }

   private static void applyCheats() {
   }

   private static void drawLevelInfo() {
   }

   private static void drawBanner() {
   }
}
