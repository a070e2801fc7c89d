import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen state lives in static fields; handleMessage routes every message to the current stage.
 */
public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants
{
    public static int screenMode;
    public static int stage;
    private static int requestedState;
    public static boolean stateChangePending;
    private static boolean vibrationEnabled;
    private static int frameCount;
    private static int markedFrame;
    private static int splashTime;
    private static boolean lightEnabled;
    private static boolean touchEnabled;
    private static int[] stateData;
    private static int[] mainMenuItems;
    private static int[] introItems;
    private static int[] gameMenuItems;
    private static int[] altTable;
    private static int[] bossItems;
    private static String[] textLines;
    private static byte[] resourceBytes;
    private static byte[] dataBytes;
    private static int[] activeItems;
    private static int nextState;
    private static int loadStep;
    private static int scrollX;
    private static int loadStepCount;
    private static boolean loadingActive;
    private static boolean loadingComplete;
    private static boolean loadByTime;
    private static int loadDuration;
    private static int progressWidth;
    private static boolean loadSmooth;
    private static int tipTextY;
    private static byte[] cellFlags;
    private static short[] cellData;
    private static int[] layerData;
    private static byte[] mapBytes;
    private static int[] mainMenuEntries;
    private static int[] optionMenuEntries;
    private static int[] pauseMenuEntries;
    private static int[] confirmMenuEntries;
    private static int[] extraMenuEntries;
    private static int[] moreMenuEntries;
    private static int[] settingsMenuEntries;
    private static int[] menuSelections;
    public static int[] menuItemIds;
    public static int selectedIndex;
    public static int menuScroll;
    private static int menuItemCount;
    private static int visibleItemCount;
    private static int transitionMode;
    public static boolean popupVisible;
    private static boolean menuRefresh;
    private static int lastPopupId;
    public static int popupResult;
    public static String[] labels;
    private static String[] extraLabels;
    public static byte[] levelData;
    private static byte[] levelScratch;
    public static int[] unlockedLevels;
    private static int coinsCollected;
    public static int difficulty;
    public static boolean hasSavedProgress;
    public static int elapsedTime;
    public static int bonusCount;
    public static int collectedCount;
    public static boolean resumeFromSave;
    public static boolean hasSaveGame;
    static Sprite[] sprites;
    private static Sprite titleSprite;
    private static Actor heroActor;
    private static Actor runnerActor;
    private static Actor companionActor;
    private static int transitionPhase;
    private static int transitionTime;
    private static int titleAnimFlags;
    private static int menuState;
    private static boolean menuInputEnabled;
    private static boolean menuConfirmed;
    private static boolean resourcesReady;
    private static boolean musicStarted;
    private static boolean musicEnabled;
    private static boolean splashDone;
    private static boolean resumeMusic;
    private static int musicResumeRequest;
    private static int currentTrack;
    private static int trackLoopCount;
    private static int queuedTrack;
    private static int[] levelNameIds;
    private static int bannerY;
    private static int bannerPhase;
    private static int bannerState;
    private static int[] frameBounds;
    private static int titlePhase;
    public static boolean newGame;
    private static boolean titleMusicStarted;
    public static int gameMode;
    private static int returnState;
    private static int dialogPause;
    private static String[] dialogLines;
    private static int[] dialogPortraits;
    private static int[] dialogLayouts;
    private static int[] dialogFirstLine;
    private static int[] dialogReveal;
    private static int dialogIndex;
    private static int dialogCount;
    public static int bestScore;
    public static int lastScore;
    public static int totalScore;
    public static int bonusScore;
    public static int scoreMultiplier;
    public static boolean dialogSkipped;
    public static int pendingLevel;
    static boolean dialogSkippable;
    private static short[] spriteOffsets;
    private static int splashStep;
    private static boolean suspended;
    private static Image[] images;
    public static Sprite[] cellSprites;
    private static String tipText;
    private static int menuStyle;
    private static int stepTimer;
    private static short[] tipLayout;
    private static boolean needsRedraw;
    private static boolean forceRedraw;
    private static boolean secondaryOption;
    private static long lastTickTime;
    public static int levelIndex;
    private static Hud hud;
    public static int tickCount;
    private static int startLevelOverride;
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    private static Graphics currentGraphics = null;
    static int quitRequest;
    private static boolean interrupted;
    static int screenWidth = 640;
    static int screenHeight = 360;
    private static MIDlet midlet;
    /**
     * -1 outside the loading stage; 1 while it runs.
     */
    private static int loadingMarker = -1;
    static int frameDelta;
    static int pauseTicks;
    private static Image backgroundImage;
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
                    cellData = new short[87];
                    mapBytes = new byte[45];
                    resourcesReady = false;
                    splashDone = false;
                    suspended = false;
                    musicEnabled = false;
                    splashStep = 0;
                    openPack("/3");
                    // Sprites 75 and 81 serve the splash screens and are released when stage 2
                    // exits.
                    cellSprites[75] = loadPackSprite(0, 75, 1, true, true);
                    cellSprites[81] = loadSprite(1, 1, true, true);
                    initSplash();
                }
                if(messageID == 1)
                {
                    // The first load uses mainMenuItems and continues to stage 2 afterwards.
                    activeItems = mainMenuItems;
                    setState(4);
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
                // The splash is left only after splashTime passes 12000. At exactly 12000 the
                // paint draws just the black fill.
                if(messageID == 1 && splashTime > 12000)
                {
                    activeItems = introItems;
                    setState(4);
                }
                if(messageID == 2)
                {
                    screenGraphics.setColor(-16777216);
                    fillArea(screenGraphics, 0, 0, screenWidth, screenHeight);
                    String text = labels[323];
                    short[] textLayout = cellSprites[76].wrapText(text, 267, false);
                    // Three splash screens by splashTime: sprite 75 below 4000, sprite 81 scaled
                    // to the full screen below 8000, label 323 below 12000.
                    if(splashTime < 4000)
                    {
                        cellSprites[75].drawFrame(screenGraphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                    }
                    else if(splashTime < 8000)
                    {
                        cellSprites[81].drawFrameScaled(screenGraphics, 0, Layout.SCREEN_WIDTH >> 1, Layout.SCREEN_HEIGHT >> 1, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT, 3);
                    }
                    else if(splashTime < 12000)
                    {
                        cellSprites[76].drawWrappedText(screenGraphics, text, textLayout, screenWidth >> 1, screenHeight >> 1, 0, 6, 3, -1);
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
                    setSoftKeys(-1, -1, false);
                    loadingComplete = false;
                    loadingActive = true;
                    loadStep = 0;
                    loadStepCount = activeItems.length;
                    loadByTime = false;
                    progressWidth = 0;
                    loadSmooth = false;
                    loadingMarker = 1;
                    stopMusic();
                    currentTrack = -1;
                    titleMusicStarted = false;
                    bannerState = 75;
                    bannerY = -37;
                    bannerPhase = 90;
                    if(activeItems == gameMenuItems || activeItems == altTable)
                    {
                        sprites[2].getFrameBounds(frameBounds, 3, 0, 0, 0, false);
                        int textId = levelNameIds[levelIndex];
                        String text = labels[textId % 1024];
                        tipText = text;
                        // The MIDlet-Version property is substituted into the tip text through
                        // formatText.
                        String version = midlet.getAppProperty("MIDlet-Version");
                        tipText = formatText(text, new String[]{version});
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
                            if((record = loadRecord("TT_COMMON")) == null || record.length < 15 || record[0] != 1)
                            {
                                createDefaultSave();
                                record = loadRecord("TT_COMMON");
                            }
                            // Bytes written here: 6 current level, 7 unlocked level (0 without
                            // saved progress), 10 coins, 11 saved-progress flag, 13 difficulty, 14
                            // save-game flag. Levels above 8 are stored as 8.
                            record[6] = (byte) levelIndex;
                            if(record[6] > 8)
                                record[6] = 8;
                            if(!hasSavedProgress)
                                record[7] = 0;
                            else
                                record[7] = (byte) unlockedLevels[0];
                            if(record[7] > 8)
                                record[7] = 8;
                            record[13] = (byte) difficulty;
                            record[10] = (byte) coinsCollected;
                            record[11] = hasSavedProgress ? (byte)1 : (byte)0;
                            record[14] = hasSaveGame ? (byte)1 : (byte)0;
                            saveRecord("TT_COMMON", record);
                        }
                    }
                }
                if(messageID == 3)
                {
                    loadingMarker = -1;
                    activeItems = null;
                }
                if(messageID == 1)
                {
                    if(!loadingComplete)
                        loadNextStep();
                    // Non-game loads check completion here every tick; game loads only do so from
                    // the paint path.
                    if(activeItems != gameMenuItems && activeItems != altTable)
                        isLoadComplete();
                    // For game loads the tip scrolls up one pixel per tick. Once it is above
                    // -(length + 50), below -150 for a 100-character tip, it restarts at 187.
                    if((activeItems == gameMenuItems || activeItems == altTable) && --tipTextY < -tipText.length() - 50)
                        tipTextY = 187;
                }
                // The first load, entered from stage 1 with mainMenuItems, paints nothing here, so
                // the stage 1 splash image stays on screen.
                if(messageID == 2 && mainMenuItems != activeItems)
                {
                    clipArea(screenGraphics, 0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0);
                    fillArea(screenGraphics, 0, 0, screenWidth, screenHeight);
                    // progressWidth grows in the paint message, not the update, so the bar speed
                    // follows the paint rate. By time, each paint adds BAR_STEP / loadDuration +
                    // 1. Smooth mode closes the remaining gap divided by the steps left plus one.
                    // Otherwise each paint adds a fixed share of BAR_WIDTH, less BAR_STEP except
                    // for bossItems. loadStepCount is activeItems.length, so an empty list makes
                    // the division throw and the outer catch ends this paint.
                    if(loadByTime && loadDuration > 0)
                        progressWidth += Input.BAR_STEP / loadDuration + 1;
                    else
                    if(loadSmooth)
                        progressWidth += (Input.BAR_WIDTH - progressWidth) / (loadStepCount - loadStep + 1);
                    else
                        progressWidth += (Input.BAR_WIDTH - (activeItems == bossItems ? 0 : Input.BAR_STEP)) / loadStepCount;
                    if(progressWidth > Input.BAR_WIDTH)
                        progressWidth = Input.BAR_WIDTH;
                    if(activeItems == gameMenuItems || activeItems == altTable)
                    {
                        drawBackground(10);
                        // The tip scrolls inside a 187-pixel band only when it has 137 characters
                        // or more. Shorter tips are drawn once, centred at TEXT_Y.
                        if(tipText.length() + 50 >= 187)
                        {
                            clipArea(screenGraphics, 0, 20, screenWidth, 187);
                            cellSprites[76].drawWrappedText(screenGraphics, tipText, tipLayout, screenWidth >> 1, tipTextY, 0, 999, 17, -1);
                        }
                        else
                        {
                            cellSprites[76].drawWrappedText(screenGraphics, tipText, tipLayout, screenWidth >> 1, Layout.TEXT_Y, 0, 999, 3, -1);
                        }
                        clipArea(screenGraphics, 0, 0, screenWidth, screenHeight);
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
                            // >> 4 = 20, so the bar spans 620, and loadStep 5 of 10 gives 310.
                            // Multiplying before dividing keeps the fraction.
                            int barWidth = (Layout.SCREEN_WIDTH - (Layout.SCREEN_WIDTH / 2 >> 4)) * loadStep / loadStepCount;
                            pushClip();
                            // Clipping to barWidth shows only the loaded part of frame 3;
                            // frameBounds was filled in message 0. pushClip and popClip must stay
                            // paired so the label below is not clipped.
                            clipArea(screenGraphics, frameBounds[0], frameBounds[1], barWidth, frameBounds[3]);
                            sprites[2].drawFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
                            popClip();
                            cellSprites[77].drawString(screenGraphics, labels[38], screenWidth >> 1, 315, 3);
                            // Clears bit 1 only when it is the only bit set.
                            if(runnerActor.flags == 1)
                                runnerActor.flags &= ~1;
                            runnerActor.setAnimation(2, 1);
                            // The runner sits at the current end of the bar, so it moves along
                            // with the progress.
                            runnerActor.setPosition(barWidth, 315);
                            runnerActor.update(frameDelta);
                            runnerActor.draw();
                        }
                        else
                        if(frameCount % 20 < 10)
                            cellSprites[77].drawString(screenGraphics, labels[223], screenWidth >> 1, 315, 3);
                    }
                    if(activeItems != gameMenuItems && activeItems != altTable)
                    {
                        cellSprites[77].drawString(screenGraphics, new StringBuffer().append(labels[38]).append("...").toString(), screenWidth >> 1, Layout.BAR_Y - 10, 3);
                        screenGraphics.setColor(9437184);
                        fillArea(screenGraphics, Input.BAR_X + 1, Layout.BAR_Y + 1, progressWidth - 2, 12);
                    }
                }
                break;

            case 5:
                if(messageID == 3)
                {
                    // runnerActor is kept because the loading and menu stages keep using it.
                    titleSprite = null;
                    heroActor = null;
                    companionActor = null;
                }
                if(messageID == 0)
                {
                    setSoftKeys(-1, -1, false);
                    menuStyle = 1;
                    stepTimer = 0;
                    playMusic(0, false);
                    titleAnimFlags = 0;
                    titlePhase = 3;
                    prepareTitleImage();
                    heroActor.setAnimation(15, -1);
                    runnerActor.setAnimation(2, -1);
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
                        runnerActor.x += 15;
                        if(runnerActor.x > Layout.SCREEN_WIDTH - 75)
                        {
                            titleAnimFlags = (titleAnimFlags &= ~0x10) | 0x40;
                            runnerActor.setAnimation(12, 1);
                            stepTimer = 0;
                            playSound(22);
                        }
                    } else
                    if((titleAnimFlags & 0x40) != 0)
                    {
                        if(runnerActor.isAnimationDone())
                        {
                            titleAnimFlags = (titleAnimFlags &= ~0x40) | 0x20;
                            runnerActor.flags |= 1;
                            runnerActor.setAnimation(2, -1);
                            stepTimer = 0;
                        }
                    } else
                    if((titleAnimFlags & 0x20) != 0)
                    {
                        runnerActor.x -= 15;
                        if(runnerActor.x < -30)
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
                        runnerActor.update(frameDelta);
                        companionActor.update(frameDelta);
                        break;
                    }
                    int key;
                    // Keys 5 and 11 leave only once phase 3 shows the title.
                    if(titlePhase == 3 && ((key = getKeyAction()) == 5 || key == 11))
                    {
                        playSound(8);
                        setState(6);
                    }
                    needsRedraw = true;
                }
                if(messageID == 2)
                {
                    screenGraphics.setColor(0);
                    fillArea(screenGraphics, 0, 0, screenWidth, screenHeight);
                    if(titlePhase == 1)
                    {
                        drawBackground(0);
                        // Phase 1 slides a circle from x = -22 by three pixels per frame. With a
                        // width of 640 it reaches the centre at 114 frames (-22 + 342 = 320), and
                        // phase 2 starts.
                        if(-22 + (frameCount - markedFrame) * 3 < screenWidth >> 1)
                        {
                            drawCircle(-22 + (frameCount - markedFrame) * 3, 180, bannerState, -16777216);
                        } else
                        {
                            markedFrame = frameCount;
                            titlePhase = 2;
                        }
                    }
                    if(titlePhase == 2)
                    {
                        drawBackground(0);
                        // Phase 2 grows the radius by bannerState / 2 per frame. With bannerState
                        // 150 the test holds up to 2 frames (150 * 2 / 2 = 150). At 3 frames (225)
                        // the title image is prepared and phase 3 begins, so this paint message
                        // also advances titlePhase.
                        if(bannerState * (frameCount - markedFrame) / 2 <= 150)
                        {
                            drawCircle(screenWidth >> 1, 180, bannerState + bannerState * (frameCount - markedFrame) / 2, -16777216);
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
                            clipArea(screenGraphics, 15, 180, 330, 90);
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
                        runnerActor.draw();
                    }
                }
                break;

            case 6:
                if(messageID == 0)
                {
                    setupMenu(0, mainMenuEntries, 9);
                    // Entries are removed before layoutMenu, so the layout counts only the
                    // remaining ones.
                    if(unlockedLevels[0] == 0)
                        removeMenuItem(63, false);
                    newGame = false;
                    setSoftKeys(-1, -1, false);
                    pendingLevel = -1;
                    menuStyle = 1;
                    stepTimer = 0;
                    needsRedraw = true;
                    levelIndex = 0;
                    levelScratch = null;
                    levelData = null;
                    resetTransition();
                    menuState = 3;
                    menuInputEnabled = false;
                    if(!titleMusicStarted || screenMode == 27)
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
                        setMenuItem(77, 1610612813);
                        break;
                    }
                    if(!Platform.isExtendedUi())
                        removeMenuItem(80, true);
                    else
                        setMenuItem(80, 536870992);
                    setMenuLayout(0, 8, 0, 3, 0, 3);
                    setMenuSpacing(8, 0);
                    layoutMenu();
                    initMenuCursor();
                    if(hasSaveGame)
                        setMenuItem(233, 111);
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
                        setMenuLayout(0, 8, 0, 3, 0, 3);
                        setMenuSpacing(8, 0);
                        layoutMenu();
                        resetTransition();
                        menuState = 3;
                    } else
                    {
                        updateMenuActors();
                        if(runnerActor.getCurrentFrame() == 0)
                            menuState = 3;
                        handleMenuInput();
                        int key = getKeyAction();
                        // selectedIndex > -1 guards the menuItemIds lookup; keys 18, 5 and 11 all
                        // confirm.
                        if(menuInputEnabled && !menuRefresh && menuState != 2 && (key == 18 || key == 5 || key == 11) && selectedIndex > -1)
                        {
                            menuConfirmed = true;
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
                                activeItems = gameMenuItems;
                                levelIndex = 0;
                                if(startLevelOverride > 0)
                                    levelIndex = startLevelOverride;
                            } else
                            if((menuItemIds[selectedIndex] & 0xfffffff) == 111)
                            {
                                gameMode = 2;
                                transitionMode = 1;
                                nextState = 16;
                                activeItems = gameMenuItems;
                                byte[] record;
                                byte savedLevel;
                                // Same validity rule as when saving. Difficulty comes from byte 13
                                // and the level from byte 6.
                                if((record = loadRecord("TT_COMMON")) != null && record.length >= 15 && record[0] == 1)
                                {
                                    difficulty = record[13];
                                    savedLevel = record[6];
                                } else
                                {
                                    createDefaultSave();
                                    difficulty = 0;
                                    savedLevel = 0;
                                }
                                levelIndex = savedLevel;
                                resumeFromSave = true;
                                menuSelections[2] = 0;
                                // This branch also applies an override of 0 (>= 0) and then drops
                                // the saved position. The new-game branches need > 0.
                                if(startLevelOverride >= 0)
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
                                    secondaryOption = true;
                                    transitionMode = 4;
                                    nextState = 27;
                                }
                            } else
                            {
                                secondaryOption = false;
                                transitionMode = 4;
                                nextState = 27;
                            }
                            // transitionMode 2 means a popup is shown, so no fade starts; other
                            // modes fade over 1000.
                            if(transitionMode == 2)
                            {
                                transitionPhase = 3;
                            } else
                            {
                                startFade();
                                transitionPhase = 2;
                                transitionTime = 1000;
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
                                transitionPhase = 3;
                            } else
                            {
                                startFade();
                                transitionPhase = 2;
                                transitionTime = 1000;
                            }
                        }
                    }
                    updateTransition();
                    needsRedraw = true;
                }
                if(messageID == 2)
                {
                    if(needsRedraw || interrupted)
                    {
                        screenGraphics.setColor(0);
                        fillArea(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                    if(forceRedraw)
                    {
                        needsRedraw = true;
                        forceRedraw = false;
                    }
                    if((needsRedraw || interrupted) && !popupVisible)
                    {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawBackground(8);
                        // Scroll arrows appear only on the extended UI and only when not all
                        // entries fit. Icon 2 shows while scrolled down from the top, icon 8 while
                        // entries remain below.
                        if(Platform.isExtendedUi() && visibleItemCount < menuItemCount)
                        {
                            if(menuScroll > 0)
                                hud.drawIcon(screenGraphics, 2);
                            if(menuScroll < menuItemCount - visibleItemCount)
                                hud.drawIcon(screenGraphics, 8);
                        }
                        hud.drawIcon(screenGraphics, 0);
                        hud.drawIcon(screenGraphics, 1);
                        hud.drawIcon(screenGraphics, 3);
                        hud.drawIcon(screenGraphics, 7);
                        needsRedraw = false;
                    }
                    if(popupVisible)
                        drawPopup();
                }
                break;

            case 7:
                handleState7(messageID);
                break;

            case 9:
                if(messageID == 0)
                {
                    setupMenu(3, settingsMenuEntries, 9);
                    if(!hasSaveGame)
                        removeMenuItem(102, false);
                    setSoftKeys(2, -1, false);
                    setMenuLayout(0, 8, 0, 3, 0, 3);
                    setMenuSpacing(8, 0);
                    layoutMenu();
                    menuStyle = 1;
                    stepTimer = 0;
                    needsRedraw = true;
                    menuState = 3;
                    resetTransition();
                    menuState = 3;
                    initMenuCursor();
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
                            setMenuLayout(0, 8, 0, 3, 0, 3);
                            setMenuSpacing(8, 0);
                            layoutMenu();
                            resetTransition();
                            menuState = 3;
                        }
                    } else
                    {
                        handleMenuInput();
                        int key = getKeyAction();
                        if(menuInputEnabled && menuState != 2 && (key == 18 || key == 5 || key == 11))
                        {
                            menuConfirmed = true;
                            // This block runs before the selection sets transitionMode, so it acts
                            // on the value left from earlier. The copies after the selection use
                            // the new value.
                            if(transitionMode == 2)
                            {
                                transitionPhase = 3;
                            } else
                            {
                                startFade();
                                transitionPhase = 2;
                                transitionTime = 1000;
                            }
                            if(transitionMode == 2)
                            {
                                transitionPhase = 3;
                            } else
                            {
                                startFade();
                                transitionPhase = 2;
                                transitionTime = 1000;
                            }
                            menuInputEnabled = false;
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
                                transitionPhase = 3;
                            } else
                            {
                                startFade();
                                transitionPhase = 2;
                                transitionTime = 1000;
                            }
                            if(transitionMode == 2)
                            {
                                transitionPhase = 3;
                            } else
                            {
                                startFade();
                                transitionPhase = 2;
                                transitionTime = 1000;
                            }
                            playSound(8);
                        } else
                        if(menuInputEnabled && menuState != 2 && key == 19)
                        {
                            menuConfirmed = true;
                            menuInputEnabled = false;
                            menuState = 1;
                            playSound(9);
                            transitionMode = 4;
                            nextState = 6;
                            if(startLevelOverride > 0)
                                levelIndex = startLevelOverride;
                            if(transitionMode == 2)
                            {
                                transitionPhase = 3;
                            } else
                            {
                                startFade();
                                transitionPhase = 2;
                                transitionTime = 1000;
                            }
                        }
                    }
                    updateTransition();
                    refreshMenu(true);
                }
                if(messageID == 2 && !popupVisible)
                {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    drawBackground(8);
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
                    setupMenu(4, pauseMenuEntries, 9);
                    setSoftKeys(-1, -1, false);
                    menuStyle = 1;
                    stepTimer = 0;
                    needsRedraw = true;
                    setMenuLayout(4, 2, 0, 3, 0, 3);
                    setMenuSpacing(2, 0);
                    layoutMenu();
                    resetTransition();
                    menuState = 3;
                    menuInputEnabled = false;
                    this.resetPauseState();
                    pauseTicks = 0;
                    pauseAnim = 0;
                    Graphics target;
                    // Drawing moves to currentGraphics when one is set, otherwise to backBuffer.
                    if((target = currentGraphics) == null)
                        screenGraphics = backBuffer;
                    else
                        screenGraphics = target;
                    // Music keeps playing when the pause menu is opened from stage 15.
                    if(screenMode != 15)
                        stopMusic();
                }
                if(messageID == 3)
                    menuSelections[4] = selectedIndex;
                if(messageID == 1)
                {
                    handleMenuInput();
                    int key;
                    if((key = getKeyAction()) != 18 && key != 5 && key != 11)
                    {
                        if(key == 19)
                        {
                            playSound(9);
                            transitionMode = 4;
                            // Resuming returns to stage 17 or 22 if the game is in it or came from
                            // it through returnState. Music restarts if it is enabled and not
                            // running. Otherwise play returns to gameplay (16). returnState is
                            // cleared after use.
                            if(screenMode != 17 && returnState != 17)
                            {
                                if(screenMode != 22 && returnState != 22)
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
                        }
                    } else
                    {
                        menuInputEnabled = false;
                        menuState = 1;
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 112)
                        {
                            transitionMode = 4;
                            if(screenMode != 17 && returnState != 17)
                            {
                                if(screenMode != 22 && returnState != 22)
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
                            if(screenMode == 17 || screenMode == 22)
                                returnState = screenMode;
                            transitionMode = 4;
                            nextState = 15;
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 84)
                        {
                            if(screenMode == 17 || screenMode == 22)
                                returnState = screenMode;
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
                            transitionPhase = 3;
                        } else
                        {
                            startFade();
                            transitionPhase = 2;
                            transitionTime = 1000;
                        }
                        playSound(8);
                    }
                    updateTransition();
                    needsRedraw = true;
                    Device.requestRepaint(0);
                }
                if(messageID == 2)
                {
                    // Once a switch to gameplay is pending, the pause screen is not drawn again.
                    if(stateChangePending && requestedState == 16)
                    {
                        needsRedraw = false;
                        break;
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    if(!popupVisible)
                    {
                        cellSprites[77].setPalette(0);
                        cellSprites[77].drawString(screenGraphics, labels[109], Layout.CENTER_X, 37, 3);
                        drawBackground(2);
                        if(menuScroll > 0)
                            hud.drawIcon(screenGraphics, 2);
                        if(menuScroll < menuItemCount - visibleItemCount)
                            hud.drawIcon(screenGraphics, 8);
                    }
                    needsRedraw = false;
                    if(popupVisible)
                        drawPopup();
                }
                break;

            case 13:
                handleState13(messageID);
                break;

            case 14:
                if(messageID == 0)
                {
                    setupMenu(5, confirmMenuEntries, 9);
                    setSoftKeys(2, 0, false);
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
                    handleListInput();
                    int key;
                    if((key = getKeyAction()) != 18 && key != 5 && key != 11)
                    {
                        if(key == 19)
                        {
                            playSound(9);
                            transitionMode = 4;
                            nextState = 12;
                        }
                    } else
                    {
                        playSound(8);
                        // Id 6 resets the game; id 7 returns to the pause menu like the back key.
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 6)
                        {
                            resetGame(true);
                        } else
                        if((menuItemIds[selectedIndex] & 0xfffffff) == 7)
                        {
                            playSound(9);
                            transitionMode = 4;
                            nextState = 12;
                        }
                    }
                    refreshMenu(true);
                    Device.requestRepaint(0);
                }
                if(messageID == 2)
                {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    if(!popupVisible)
                    {
                        cellSprites[77].drawString(screenGraphics, labels[239], 30, Metrics2.LIST_TITLE_Y + 2 + 10, 6);
                        drawList(Metrics2.LIST_TOP + (Metrics2.LIST_HEIGHT >> 1));
                        clipArea(screenGraphics, 0, 0, screenWidth, screenHeight);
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
                    setSoftKeys(-1, -2, false);
                    activeItems = null;
                    // With screenMode 4 the elapsed time and collected count start from zero.
                    if(screenMode == 4)
                    {
                        elapsedTime = 0;
                        collectedCount = 0;
                    }
                    menuInputEnabled = true;
                    menuState = 0;
                    // Parses as (not 12 and not 17) or music not started. Coming back from stages
                    // 12 or 17 keeps running music untouched.
                    if(screenMode != 12 && screenMode != 17 || !musicStarted)
                        startMusic();
                }
                if(messageID == 1)
                {
                    this.updateGame();
                    int key;
                    // Pauses on key 18, or on an interruption unless already suspended. Setting
                    // suspended keeps the same interruption from pausing again.
                    if((key = getKeyAction()) == 18 || interrupted && !suspended)
                    {
                        playSound(9);
                        suspended = true;
                        setState(12);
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
                    if(Device.engine.status == 458752)
                    {
                        dialogIndex = dialogCount;
                        setState(19);
                        break;
                    }
                    // The skip soft key is offered only when the dialog may be skipped.
                    if(dialogSkippable)
                        setSoftKeys(5, -1, false);
                    else
                        setSoftKeys(-1, -1, false);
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
                    if((key = getKeyAction()) == 18 || interrupted && !suspended)
                    {
                        playSound(9);
                        suspended = true;
                        setState(12);
                    }
                    // The pause check above does not return, so a press in the same tick can still
                    // advance the dialog after setState(12).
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
                        clearInput();
                    }
                    if(isKeyPressed(19) && dialogSkippable)
                    {
                        playSound(8);
                        // Skipping marks every entry as shown, and the break leaves before the
                        // repaint request.
                        dialogIndex = dialogCount;
                        if(dialogSkippable)
                            dialogSkipped = true;
                        setState(16);
                        clearInput();
                        break;
                    }
                    // Reaching the end of the entries, by paging or by skipping, hands control
                    // back to gameplay.
                    if(dialogIndex == dialogCount)
                        setState(16);
                    Device.requestRepaint(0);
                }
                if(messageID == 2)
                {
                    needsRedraw = true;
                    if(true != false || interrupted)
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
                                    int side = layout % 2;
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
                                    font.drawWrappedText(graphics, line, lineLayout, (screenWidth >> 1) - 64, textY + 20, dialogFirstLine[0], 3, 3, dialogReveal[0]);
                                else
                                if(layout < 4)
                                    font.drawWrappedText(graphics, line, lineLayout, textX, textY, dialogFirstLine[0], 3, 20, dialogReveal[0]);
                                else
                                    font.drawWrappedText(graphics, line, lineLayout, textX + 70, textY + 20, dialogFirstLine[0], 3, 3, dialogReveal[0]);
                                font.resetTextEffect();
                                font.resetTextColor();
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
                    resetGame(true);
                    startMusic();
                }
                if(messageID == 2 && (needsRedraw || interrupted))
                    Device.requestRepaint(0);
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
                    setSoftKeys(-1, 1, false);
                    String text = labels[344];
                    tipText = text;
                    String version = midlet.getAppProperty("MIDlet-Version");
                    tipText = formatText(text, new String[]{version});
                    tipLayout = cellSprites[76].wrapText(tipText, screenWidth - 10, false);
                }
                int pressedKey;
                if(messageID == 1 && (pressedKey = getPressedKey()) == 18)
                {
                    playSound(8);
                    setState(18);
                }
                if(messageID == 2)
                {
                    screenGraphics.setColor(0);
                    fillArea(screenGraphics, 0, 0, screenWidth, screenHeight);
                    cellSprites[76].setPalette(0);
                    cellSprites[76].drawWrappedText(screenGraphics, tipText, tipLayout, screenWidth >> 1, screenHeight >> 1, 0, 999, 3, -1);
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
            if(messageID == 4 && (musicResumeRequest >= 0 || resumeMusic))
            {
                if(stage != 12 && stage != 24 && stage != 15 || stage == 24 && screenMode == 6)
                    if(queuedTrack >= 0)
                        playMusic(queuedTrack, true);
                    else
                    {
                        int track = currentTrack;
                        int loops = trackLoopCount;
                        try
                        {
                            if(musicEnabled)
                            {
                                currentTrack = track;
                                trackLoopCount = loops;
                                // trackTable holds three entries per track; the first and second
                                // are passed here.
                                Actor.playTrack(0, LevelData.trackTable[track * 3], loops, 100, LevelData.trackTable[track * 3 + 1]);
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
                musicResumeRequest = -1;
            }
        }
        catch(Exception exception)
        {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageID).append("] and stateID[").append(stage).append("]");
            exception.printStackTrace();
        }
    }
}
