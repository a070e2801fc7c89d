import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
    private static void triggerEvents(int keyEvent)//触发事件
    {
        boolean flag6 = false;
        int i3;
        for (i3 = 0; i3 < 20; i3++) {
            // Columns: 8 is the key event, and 0 is an id (rows with -1 are skipped). 1 is the
            // trigger mode, 2 a progress bit number, 3 the duration in ticks (-1 is unlimited), 4
            // the effect type, and 5 and 6 offsets from the player.
            if (eventTable[i3][8] == keyEvent && eventTable[i3][0] != -1) //eventTable[i3][7]为触发帧
            {
                boolean flag7;
                //仍在持续时间内,或持续时间为-1时为真
                flag7 = Device.elapsedTicks - eventTable[i3][7] < eventTable[i3][3];
                flag7 = flag7 | (eventTable[i3][3] == -1);
                int type = eventTable[i3][4];
                switch (eventTable[i3][1])//eventTable[i3][1]是触发事件的方式
                {
                    case 0:
                    {
                        Device player = Device.player;
                        if (flag7) {
                            // On the trigger tick, types 0, 3 and 4 create the effect and other
                            // types remove it. Later ticks only update it.
                            if (eventTable[i3][7] == Device.elapsedTicks) //刚触发
                            {
                                int k3 = eventTable[i3][3];
                                if (k3 == -1) {
                                    k3 = -1;
                                }
                                if (type == 0 || 3 == type || 4 == type) {
                                    player.setEffect(player.createEffect(eventTable[i3][2], k3));
                                    if (Device.hasCompanion()) {
                                        player.getEffect().moveTo(Device.companion.posX, Device.companion.bounds[1] - 60);
                                    }
                                    // This runs after the companion placement, so for type 3 the
                                    // offset from the player wins.
                                    if (3 == type) {
                                        player.getEffect().moveTo(player.posX + eventTable[i3][5], player.posY + eventTable[i3][6]);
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
                                    player.getEffect().moveTo(player.posX, player.bounds[1] - 60);
                                }
                            }
                            // Java uses only the low 5 bits of the shift count, so column 2 must
                            // stay within 0..31. Completion is checked only inside the duration
                            // window.
                            if (true == Device.checkProgress(1 << eventTable[i3][2], false)) {
                                flag6 = true;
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
                        // With duration -1, flag7 stays true, so a mode-2 row never completes.
                        if (!flag7) {
                            flag6 = true;
                        }
                        break;

                }
            }
            // Only the first completed row is handled. i3 still points at it after the loop.
            if (flag6) {
                break;
            }
        }

        if (flag6) {
            frameCursor = indexOfId(eventTable[i3][0]);
            // An index of 0 is treated like not found and becomes -1.
            frameCursor = frameCursor <= 0 ? -1 : frameCursor;
            clearWaitsFor(eventTable[i3][8], false);
            if (activeSlot > 0) {
                activeSlot = -1;
            }
            if (Device.isMode(1)) {
                // In mode 1 this blocks, running scripts until none are running or activeScript no
                // longer equals this key event.
                while (hasRunningScripts() && activeScript == keyEvent) {
                    updateScripts();
                }
            }
        }
    }


    private static int getTableEntry(int i3) {
        // Ids start at 100, so id 100 reads tableValues[0] and smaller ids throw.
        return Metrics.tableValues[i3 - 100];
    }


    private static int findOrAddSlot(int id) {
        for (int i2 = 0; i2 < cacheSize; i2++) {
            if (cacheKeys[i2] == id) {
                return i2;
            }
        }

        // On a miss the key takes the slot at cacheHead in round-robin order, evicting the oldest
        // insertion. Only the key is replaced; the slot's count and entity lists stay as they
        // were.
        cacheKeys[cacheHead] = id;
        int j2 = cacheHead;
        cacheHead++;
        if (cacheHead == cacheSize) {
            cacheHead = 0;
        }
        return j2;
    }


    public static void clearCache() {
        for (int i1 = 0; i1 < cacheSize; i1++) {
            cacheKeys[i1] = -1;
            cacheCounts[i1] = 0;
        }

        cacheHead = 0;
    }


    private static void removeEntity(int i2, int j3)//删除实体
    {
        for (int k1 = 0; k1 < cacheCounts[j3]; k1++) {
            if (cacheEntityIds[j3][k1] == i2) {
                entityGrid[j3][k1].setFlag(65536);
                if (entityGrid[j3][k1] == Device.focused) {
                    Device.clearFocus();
                }
                Device dev = entityGrid[j3][k1];

                // 0xfadebead means no saved pose. Otherwise the high and low 16 bits of savedPose
                // go to setAnimation separately.
                if (dev.savedPose != 0xfadebead) {
                    boolean flag4 = dev.hasFlag(4194304);
                    dev.setAnimation(dev.getAnimation(), dev.savedPose & 0xffff0000, dev.savedPose & 0xffff);
                    if (dev == Device.player) {
                        if (flag4) {
                            dev.setFacing(-1);
                            int l1 = dev.getBaseOffset();
                            dev.setY(dev.posY - l1);
                            dev.refreshPosition();
                            dev.animator.setFrame(dev.animator.getFrame() - 1);
                        }
                        dev.resetPose();
                        if (Device.player.state == 65536 || Device.player.state == 0x20000) {
                            dev.setState(65536, 0);
                        }
                    }
                } else if (dev == Device.player && (Device.player.state == 65536 || Device.player.state == 0x20000)) {
                    dev.setFacing(-1);
                    int i1 = dev.getBaseOffset();
                    dev.setY(dev.posY - i1);
                    dev.refreshPosition();
                    dev.setState(65536, 0);
                }
                if (dev == Device.player && menuState > 0) {
                    menuState = 0;
                }
                if (Device.hasCompanion() && dev == Device.companion) {
                    Device.companion.refreshPosition();
                }
                // Shifts later entries down one place. When a shift reaches the last cell of a row
                // (gridHeight - 1), that cell is cleared instead of read past the end.
                for (int j1 = k1; j1 < cacheCounts[j3]; j1++) {
                    if (j1 == gridHeight - 1) {
                        entityGrid[j3][j1] = null;
                        cacheEntityIds[j3][j1] = 0;
                        break;
                    }
                    entityGrid[j3][j1] = entityGrid[j3][j1 + 1];
                    cacheEntityIds[j3][j1] = cacheEntityIds[j3][j1 + 1];
                }

                cacheCounts[j3]--;

                // Clears the tail cell freed by the lower count.
                entityGrid[j3][cacheCounts[j3]] = null;
                return;
            }
        }

    }


    private static byte indexOfByte(byte[][] abyte0, byte byte0) {
        for (byte byte2 = 0; byte2 < abyte0.length; byte2++) {
            if (abyte0[byte2][0] == byte0) {
                return byte2;
            }
        }

        return -1;
    }


    private static byte mapKey(byte byte0) {
        if (activeItems != null && activeItems[aimY] == 41) {
            if (indexOfByte(defaultByteRows, byte0) != -1) {
                // Indexes from defaultByteRows follow those of extraData in one index space,
                // matching Sprite.allocate(extraData.length + defaultByteRows.length) in the
                // constructor.
                return (byte) (indexOfByte(defaultByteRows, byte0) + extraData.length);
            } else {
                return -1;
            }
        } else {
            return indexOfByte(extraData, byte0);
        }
    }


    private static void copyRow(Sprite spriteClass, int i2, int j2) {
        // Target rows at or beyond rowCount are ignored.
        if (j2 >= spriteClass.rowCount) {
            return;
        }
        int i3 = spriteClass.getRowLength(i2);
        int j3 = 0;
        for (int k3 = 0; k3 < i3; k3++) {
            j3 = spriteClass.getCell(i2, k3);
            spriteClass.setCell(j2, j3, j3);
        }

    }


    private static void copyRows(Sprite spriteClass, short[][] aword0, int i2) {
        if (spriteClass.rowCount <= 0) {
            return;
        }
        for (int j2 = 0; j2 < aword0[levelIndex].length; j2++) {
            // Every entry of the current level's list is copied into row 0.
            copyRow(spriteClass, aword0[levelIndex][j2], 0);
        }

    }


    GameCanvas(Object obj, Object obj1) {
        instance = this;
        exitCode = -1;
        firstPaint = true;
        midlet = (MIDlet) obj;
        display = null;
        setFullScreen();
        keyMapFallback = new Hashtable();
        keyMap2 = new Hashtable();
        keyMap2.put(new Integer(48), new Integer(6));
        keyMap2.put(new Integer(49), new Integer(7));
        keyMap2.put(new Integer(50), new Integer(1));
        keyMap2.put(new Integer(51), new Integer(9));
        keyMap2.put(new Integer(52), new Integer(3));
        keyMap2.put(new Integer(53), new Integer(5));
        keyMap2.put(new Integer(54), new Integer(4));
        keyMap2.put(new Integer(55), new Integer(13));
        keyMap2.put(new Integer(56), new Integer(2));
        keyMap2.put(new Integer(57), new Integer(15));
        keyMap2.put(new Integer(35), new Integer(17));
        keyMap2.put(new Integer(42), new Integer(16));
        keyMap2.put(new Integer(-6), new Integer(18));
        keyMap2.put(new Integer(-7), new Integer(19));
        keyMap2.put(new Integer(-8), new Integer(24));

            // Consulted only when keyMap2 has no entry for the code.
            keyMapFallback.put(new Integer(-5), new Integer(5));
            keyMapFallback.put(new Integer(-1), new Integer(1));
            keyMapFallback.put(new Integer(-2), new Integer(2));
            keyMapFallback.put(new Integer(-3), new Integer(3));
            keyMapFallback.put(new Integer(-4), new Integer(4));


        lastUpdate = System.currentTimeMillis();
        elapsedTime = lastUpdate;
        Sprite.allocate(extraData.length + defaultByteRows.length);
        // Replaces the keyMap2 entries for codes 50, 52, 53, 54 and 56 set above.
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        hud = HudPanel.create(this);
        stage = 1;
        mode = -1;
        cursorAxis = -1;
        dirty2 = false;
        isReady2 = true;
        baseTick = 0;
        introTimer = 0;
    }



    public final void hideNotify() {
        paintFrame();
        handleMessage(5);
    }


    public final void resume() {
        if (isPaused) {
            // All three clocks restart, so the paused time is not counted as frame time.
            clockMillis = System.currentTimeMillis();
            lastUpdate = clockMillis;
            elapsedTime = clockMillis;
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

        for (int j1 = 8064; j1 < 8192; j1++) {
            heat[j1] = (byte) (127 * (random.nextInt() & 1));
        }

        int i2 = 0;
        int j2 = 0;
        for (int k2 = 0; k2 < 126; k2++) {
            int l2 = i2 + 64;
            int i3 = l2 + 64;
            for (int k3 = 0; k3 < 1; k3++) {
                int i4 = heat[l2 + k3] + heat[l2 + (k3 - 1 & 63)] + heat[l2 + (k3 + 1 & 63)] + heat[i3 + k3] >> 2;
                if (i4 > 0) {
                    i4--;
                }
                heat[i2 + k3] = (byte) i4;
                rgbData[j2 + k3] = rgbPalette[i4];
            }

            for (int j3 = 1; j3 < 63; j3++) {

                int j4 = (l2 + j3) - 1;
                int k4 = heat[j4++] + heat[j4++] + heat[j4] + heat[i3 + j3] >> 2;
                if (k4 > 0) {
                    k4--;
                }
                heat[i2 + j3] = (byte) k4;
                rgbData[j2 + j3] = rgbPalette[k4];
            }

            for (int k3 = 63; k3 < 64; k3++) {
                int i4 = heat[l2 + k3] + heat[l2 + (k3 - 1 & 63)] + heat[l2 + (k3 + 1 & 63)] + heat[i3 + k3] >> 2;
                if (i4 > 0) {
                    i4--;
                }
                heat[i2 + k3] = (byte) i4;
                rgbData[j2 + k3] = rgbPalette[i4];
            }

            j2 += 64;
            for (int l3 = 1; l3 < 2; l3++) {
                System.arraycopy(rgbData, j2 - 64, rgbData, j2, 64);
                j2 += 64;
            }

            i2 += 64;
        }

    }


    static void drawBackground(int i2, int j2, int k2, int l2, int i3) {
        int j3 = screenGraphics.getClipX();
        int k3 = screenGraphics.getClipY();
        int l3 = screenGraphics.getClipWidth();
        int i4 = screenGraphics.getClipHeight();
        setClip(screenGraphics, 0, 0, k2, l2);
        // Example: camera x 130 gives 130 & 63 = 2, so tiles start at x = -2 and cover 0..639.
        int j4 = -(Device.camera.bounds[0] & 0x3f);//按64像素平铺,取镜头X坐标除以64的余数作为偏移
        for (; j4 < 640; j4 += 64) {
            // Each 256 px strip ends 4 px below l2, outside the clip height l2, so those 4 rows
            // are cut off.
            drawRgb(screenGraphics, null, 0, 64, j4, l2 + 0 - 256 + 4, 64, 256, true, true, 0, -1, true);
        }

        // Restores the clip saved at the start, so callers keep their own clip.
        setClip(screenGraphics, j3, k3, l3, i4);
    }

    public static void resetHud() {
        setHudEntity(-1);
    }


    public static void setHudEntity(int i2)
    {
        // The previous HUD entity is disposed first, so only one exists.
        clearHud();
        Device dev = Device.create(-4, 0, 0);
        dev.setState(22, 0);
        dev.variant = i2;
        dev.setLayer(31);
        currentEntity = dev;
    }


    public static void clearHud() {
        if (currentEntity != null) {
            currentEntity.dispose();
        }
        currentEntity = null;
    }


    public static void setTarget(Device ent) {
        previousEntity = ent;
    }


    public final void paintFrame()
    {
        // isPaused is set only once, so repeated calls do not pause actors or send message 5
        // again.
        if (!isPaused) {
            isPaused = true;
            if (lastKeyAction >= 0) {
                hudRow2 = lastKeyAction;
            } else {
                hudRow2 = hudColumn;
            }
            if (isSoundPlaying(hudRow2)) {
                showingInfo = true;
            } else if (hudColumn == 1) {
                hudColumn = -1;
            }
            Actor.pauseAll();
            handleMessage(5);
        }
    }


    protected final void startGame() {
        // A non-negative exitCode means the loop is already running, so no second thread is
        // started.
        if (exitCode >= 0) {
            return;
        }
        screenWidth = 640;
        screenHeight = 360;
        // The key arrays have fontSize (25) slots, covering the largest mapped index, 24.
        keyDown = new byte[fontSize];
        keyPressedState = new byte[fontSize];
        long l2 = System.currentTimeMillis();
        if (random == null) {
            random = new Random(l2);
        } else {
            random.setSeed(l2);
        }
        exitCode = 0;
        (new Thread(this)).start();
    }

    public final void showNotify() {
        resume();
    }


    public final void sizeChanged(int i2, int j2) {
        // startGame sets 640x360 again, so a size received before it is overwritten.
        screenWidth = i2;
        screenHeight = j2;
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
                    long l2 = System.currentTimeMillis();
                    // Keeps elapsedTime from running ahead if the clock steps back.
                    elapsedTime = Math.min(elapsedTime, l2);
                    if (lastState >= 0) {
                        // A non-negative lastState overrides frame pacing: 0 only yields, and a
                        // positive value sleeps that many ms.
                        if (lastState == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastState);
                        }
                    } else {
                        // Example: with 66 ms and a 20 ms frame it sleeps 46 ms. An overrun still
                        // sleeps 1 ms.
                        Thread.sleep(Math.max(1L, frameIntervalMs - (l2 - elapsedTime)));//按帧间隔补足休眠
                    }
                    elapsedTime = System.currentTimeMillis();
                } else {
                    elapsedTime = Math.min(elapsedTime, System.currentTimeMillis());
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
        noiseBuffer = null;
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
        for (int i2 = 0; i2 < fontSize; i2++) {
            keyDown[i2] = keyPressedState[i2];
            if (keyPressedState[i2] != 0) {
                if (keyPressedState[i2] < 0) {
                    keyPressedState[i2] = 0;
                } else if (keyPressedState[i2] < 126) {
                    keyPressedState[i2]++;
                    // Keys 18 and above (the keyMap2 targets 18, 19 and 24) are flipped to
                    // released right after their first frame, so they read as one single-frame
                    // press even while held. Example: a press stores 1; the next paint copies 1
                    // and stores -2; the paint after copies -2 and clears it to 0.
                    if (i2 >= 18) {
                        keyPressedState[i2] = (byte) -keyPressedState[i2];
                    }
                }
            }
        }

        if (shakeTimer > 0)
        {
            // 0x7fffffff holds the timer indefinitely. While it runs, all input is wiped every
            // frame. It is decremented by the previous frame's delta because frameDelta is only
            // recomputed below.
            if (shakeTimer != 0x7fffffff) {
                shakeTimer -= frameDelta;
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
            // cursorAxis becomes the stage, and isReady2 makes the block below send message 0 to
            // the new stage in this same paint.
            if (dirty2) {
                canvas.handleMessage(3);
                dirty2 = false;
                isReady2 = true;
                mode = stage;
                stage = cursorAxis;
                cursorAxis = -1;
            }


            if (isReady2) {
                isReady2 = false;
                // Both counters restart on each stage entry. The constructor sets isReady2, so the
                // first stage also gets message 0.
                baseTick = 0;
                introTimer = 0;
                canvas.handleMessage(0);
            }

            // In stage 4 the HUD is drawn only once isStageReady is true.
            if (hud != null && (stage != 4 || stage == 4 && isStageReady())) {
                hud.draw();
            }
            if (paused)
            {
                finishMenuAction();

                if (12 == stage) {
                    Device.tick(0);
                }
            } else {
                canvas.handleMessage(1);
            }

            frameCount++;
            baseTick++;//stage改变时置0
            introTimer += frameDelta;//自stage改变起的毫秒时间
            Actor.updateAll();
            if (paused) {
                if (needsRedraw || isDirtyScreen) {
                    canvas.handleMessage(2);
                    if (stage != 19 && stage != 23) {
                        paintTitle();
                        // The hint state is saved here, replaced for the title, then restored
                        // after drawing.
                        int i1 = lastKey;
                        int j1 = prevKey;
                        boolean flag = hintVisible;
                        if (bossHp == 1) {
                            if (isReady) {
                                setHints(2, 0, true);
                            } else {
                                setHints(7, 6, false);
                            }
                        } else {
                            setHints(-1, 1, true);
                        }
                        drawHints();
                        setHints(j1, i1, flag);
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

            if (hasPause) {
                //每秒统计一次帧率
                autoSaveTimer++;
                long l1 = System.currentTimeMillis();
                if (l1 - lastSaveTime > 1000L) {
                    // Example: 16 frames over 1066 ms gives 1000 * 16 / 1066 = 15.
                    autoSaveSlot = (1000 * autoSaveTimer) / (int) (l1 - lastSaveTime);
                    autoSaveTimer = 0;
                    lastSaveTime = l1;
                }
                if (cellSprites != null && cellSprites[76] != null) {
                    Sprite spriteClass = cellSprites[76];
                    if (spriteClass.images != null) {
                        int sw = screenWidth;//屏幕宽度
                        int sh = screenHeight;//屏幕高
                        setClip(screenGraphics, 0, 0, sw, sh);
                        screenGraphics.setColor(0xff000000);
                        int n1 = screenWidth / 3;
                        fillRect(screenGraphics, 0, 0, n1, 20);
                        spriteClass = cellSprites[76];
                        spriteClass.setStyle(1);
                        String s = (new StringBuffer()).append("FPS = ").append(autoSaveSlot).toString();
                        spriteClass.drawString(screenGraphics, s, 5, 5, 20);
                    }
                }
            }

            if (hasBackBuffer && backBufferReady) {
                int k1 = 0;
                // animTable[1][4] is consumed each frame. When it was set, the background image is
                // not drawn to the real screen this frame.
                if (animTable[1][4] != 0) {
                    k1 = 1;
                }
                animTable[1][4] = 0;
                if ((backBufferCleared != 0 || backBufferFlag != 0)) {
                    if (k1 == 0) {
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

    protected final void keyPressed(int i2) {
        byte byte0 = keyToIndex(i2);
        if (keyPressedState == null) {
            return;
        }

        // A value above zero means the key is already held, so repeated presses are ignored. A
        // pending release is dropped and the press starts again at 1.
        if (keyPressedState[byte0] > 0) {
            return;
        }

        if (keyPressedState[byte0] < 0) {
            keyPressedState[byte0] = 0;
        }
        if (keyPressedState[byte0] < 126) {
            keyPressedState[byte0]++;
        }
    }

    protected final void keyReleased(int i2) {
        byte byte0 = keyToIndex(i2);
        if (keyPressedState == null) {
            return;
        }

        if (keyPressedState[byte0] > 0) {
            // Negating keeps the held count, so paint still sees the release for one frame before
            // clearing it.
            keyPressedState[byte0] = (byte) -keyPressedState[byte0];
        }
    }


    private static void putKeyMapping(boolean flag8, int key, int action) {
        Integer keyObj = new Integer(key);

        Integer prev = (Integer) keyMap2.get(keyObj);
        if (prev != null) {
            keyMap2.remove(keyObj);
        }
        keyMap2.put(keyObj, new Integer(action));
    }


    private static byte keyToIndex(int key) {
        Integer keyObj = new Integer(key);
        if (keyMap2 == null) {
            return 0;
        }

        Integer result = (Integer) keyMap2.get(keyObj);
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

        for (int i1 = 0; i1 < fontSize; i1++) {
            keyDown[i1] = 0;
            keyPressedState[i1] = 0;
        }

    }


    public static boolean isKeyDown(int key) {
        if (keyDown[key] > 0) {
            return true;
        }

        return false;
    }


    public static int findPressedKey() {
        for (int i2 = fontSize; --i2 >= 0; ) {
            if (keyDown[i2] == 1) {
                return i2;
            }
        }

        return -1;
    }


    public static int mode;
    public static int stage;
    private static int cursorAxis;
    public static boolean dirty2;
    private static boolean isReady2;
    private static int frameCount;
    private static int baseTick;
    private static int introTimer;
    private static int lastKey;
    private static int prevKey;
    private static boolean hintVisible;
    private static int pixelBuffer[];
    private static int mainMenuItems[];
    private static int altTable[];
    private static int bossItems[];
    private static String labelStrings[];
    private static int activeItems[];
    private static int aimY;
    private static boolean fadeIn;
    private static boolean fadeOut2;
    static int bannerIndexA;
    private static byte cellFlags[];
    private static byte mapBytes[];
    public static int angleTable[];
    public static boolean paused;
    private static int bossHp;
    private static boolean isReady;
    public static int bootValues[];
    public static boolean isCheated;
    static short mapLayers[][][];
    private static Actor dialogState;
    private static short collisionRows[][];
    static int actionTable[][];
    private static boolean showingInfo;
    private static int hudRow2;
    private static int hudColumn;
    private static int lastKeyAction;
    public static boolean wasFocused;
    private static int frameCursor;
    public static int activeScript;
    public static boolean pauseRequested;
    public static int menuState;
    private static int eventTable[][];
    private static int activeSlot;
    private static int cacheSize;
    private static int gridHeight;
    private static int cacheHead;
    private static int cacheKeys[];
    public static Device entityGrid[][];
    private static int cacheEntityIds[][];
    private static int cacheCounts[];
    private static byte defaultByteRows[][];
    private static byte extraData[][];
    public static Sprite cellSprites[];
    private static boolean needsRedraw;
    private static boolean hasPause;
    private static int autoSaveTimer;
    private static int autoSaveSlot;
    private static long lastSaveTime;
    public static int levelIndex;
    private static HudPanel hud;
    public static Device currentEntity;
    private static Device previousEntity;
    public static Graphics screenGraphics = null;
    private static Graphics backBuffer = null;
    private static Graphics currentGraphics = null;
    static boolean isPaused;
    static int exitCode;
    private static long clockMillis;
    private static boolean isDirtyScreen;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static Display display;
    private static boolean firstPaint;
    private static MIDlet midlet;
    private static int frameIntervalMs = 66;
    private long elapsedTime;
    private static int lastState = -1;
    static int frameDelta;
    private static long lastUpdate;
    private static int fpsAccumulatorMs;
    private static int fpsFrameCount;
    static GameCanvas instance;
    private static byte keyDown[];
    private static byte keyPressedState[];
    private static int shakeTimer;
    private static Hashtable keyMap2;
    private static Hashtable keyMapFallback;
    private static int fontSize = 25;
    private static Random random;
    private static byte noiseBuffer[][];
    private static boolean hasBackBuffer;
    private static boolean backBufferReady;
    static int animTable[][];
    private static Image backgroundImage;
    private static Graphics altScreen;
    static int backBufferFlag;
    private static int backBufferCleared;
}
