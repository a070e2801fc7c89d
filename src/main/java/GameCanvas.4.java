import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
    public static int gameState;
    public static int stage;
    private static boolean started;
    private static int frameCount;
    private static int messageFrame;
    private static boolean shown;
    private static boolean waitingForKey;
    private static int[] optionItems;
    private static int[] pauseItems;
    static final int[] levelData;
    private static int[] nextItems;
    private static int nextState;
    private static int marqueeX;
    private static boolean keyLocked;
    private static boolean exitRequested;
    private static boolean loadingDone;
    private static boolean interrupted;
    static int cameraX;
    static int cameraY;
    /**
     * Per cell: bit 0 marks a pending load and bit 1 a pending unload. Higher bits carry load
     * options, and bit 5 lets cached frames count as present in cellMask.
     */
    private static byte[] cellFlags;
    /**
     * Part mask (bit per frame part 0..15) that goes with the pending request in cellFlags.
     */
    private static short[] cellData;
    private static int[] neededSprites;
    /**
     * Per pack: bit 0 or bit 2 asks for a load, bit 1 or bit 3 for an unload; zero means nothing
     * to do.
     */
    private static byte[] packFlags;
    private static int[] objectStates;
    private static int[] mainItems;
    private static int[] menuSource;
    /**
     * Bit 31 disables an entry (skipped and drawn in style 4), bit 30 adds an icon, bit 29 selects
     * style 5, and the low 28 bits are the label index, taken modulo 1024.
     */
    public static int[] menuItems;
    public static int selectedIndex;
    public static int firstVisible;
    private static int menuItemCount;
    private static int menuVisibleRows;
    private static int transitionType;
    public static boolean paused;
    private static boolean skipFrame;
    private static int messageType;
    private static int messageId;
    private static String messageText;
    public static int dialogResult;
    private static boolean messageOption;
    private static int messageHeight;
    public static String[] labels;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static int[] progress;
    private static int unlockedLevels;
    public static int difficulty;
    public static boolean hasProgress;
    private static byte[] scoreData;
    public static boolean extraUnlocked;
    static Sprite[] uiSprites;
    private static Actor menuCursor;
    private static int inputState;
    private static boolean inputEnabled;
    private static boolean actionPending;
    private static boolean soundEnabled;
    private static boolean vibration;
    private static boolean musicEnabled;
    private static byte[] readBuffer;
    private static byte[][] assetCache;
    public static int menuId;
    public static boolean editMode;
    private static byte[] levelObjects;
    public static short[] frameStarts;
    static boolean hasSaveSlot;
    private static short[] tileIds;
    private static int volume;
    private static Image[] images;
    public static Sprite[] cellSprites;
    private static String bannerText;
    private static int fadeDirection;
    /**
     * Fade progress, kept in 0..300 and stepped by frameDelta each update.
     */
    private static int fadeLevel;
    private static boolean repaintNeeded;
    private static boolean iconDrawn;
    public static int levelIndex;
    public static int highScore;
    public static Graphics graphics = null;
    static int exitCode;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int frameDelta;
    private static Image backgroundImage;

    /**
     * Mode 0 requests a load and mode 1 an unload; the stored flag becomes 1 << mode plus the
     * option bits.
     */
    private static void setCellFlags(int cell, int mask, int mode, int flags) {
        if (mode == 0) {
            // A load request is dropped only when the sprite exists and already has every
            // asked-for part and option bit; the low three mode bits are ignored in that test.
            boolean missingParts = (~cellMask(cell) & mask) != 0;
            boolean missingFlags = (~(cellFlags[cell] & ~7) & flags) != 0;
            if (cellSprites[cell] != null && !missingParts && !missingFlags) {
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
        cellData[cell] = (short) mask;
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

            for (int part = 0; part < 16; ++part) {
                if (cellSprites[cell].isFrameLoaded(part) || (cellFlags[cell] & 32) != 0 && cellSprites[cell].isFrameCached(part)) {
                    mask |= 1 << part;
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
        if (levelData[levelIndex] == 2) {
            neededSprites[23] = 1;
            neededSprites[0] = 0;
        } else if (levelData[levelIndex] == 5) {
            neededSprites[43] = 1;
            neededSprites[0] = 0;
            neededSprites[52] = 1;
        }

        if (levelData[levelIndex] == 3) {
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

    // Works through pending pack loads and unloads until one of them needs more time
    private static boolean isActive() {
        // Unloads are all done in one call, but the loop stops after the first load attempt, so at
        // most one pack loads per call.
        int pack = findNonEmptySave(0);
        boolean finished = pack == -1;

        while (!finished) {
            boolean done = tryLoadSave(pack);
            pack = findNonEmptySave(pack + 1);
            finished = !done || pack == -1;
        }

        // At this point pack is the next pending index after the one just handled, not the pack
        // that was loaded.
        if (pack == 1) {
            printLine("/2");
            byte[] data = readAsset(35);

            try {
                Actor.loadData(data, 1, 44, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            releaseResources();
        }

        // True while work is still pending, so callers poll until it returns false.
        return pack >= 0;
    }

    /**
     * Returns true when the pack needs no more time now: nothing flagged, already loaded, or just
     * unloaded.
     */
    private static boolean tryLoadSave(int pack) {
        boolean done = false;
        if (packFlags[pack] == 0) {
            return true;
        }

        if ((packFlags[pack] & 5) != 0) {
            if (Actor.isLoaded(pack)) {
                return true;
            }

            try {
                Actor.load("/2", pack, true);
                // If the load throws, bit 0 stays set and the pack is tried again on a later call.
                packFlags[pack] &= ~1;
            } catch (Exception e) {
            }

            done = false;
        } else if ((packFlags[pack] & 0xa) != 0) {
            if (!Actor.isLoaded(pack)) {
                return true;
            }

            try {
                Actor.unload(pack);
            } catch (Exception e) {
            }

            done = true;
        }

        return done;
    }

    private static int findNonEmptySave(int start) {
        for (int pack = start; pack < 45; ++pack) {
            if (packFlags[pack] != 0) {
                return pack;
            }
        }

        return -1;
    }

    private static int countSaves() {
        int count = 0;

        for (int pack = 0; pack < 45; ++pack) {
            if ((packFlags[pack] & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * The visible row count is always 9. selectedIndex -1 means nothing is selected until the
     * first key.
     */
    private static void setMenu(int id, int[] items, int rows) {
        menuSource = items;
        menuItemCount = items.length;

        // menuItems must hold at least items.length entries.
        for (int i = 0; i < menuItemCount; ++i) {
            menuItems[i] = items[i];
        }

        int visibleRows = 9;
        menuId = id;
        firstVisible = 0;
        menuVisibleRows = visibleRows;
        selectedIndex = -1;
    }

    /**
     * The item is always marked disabled. With remove set, later entries shift down one place,
     * which reads menuItems[menuItemCount], so one spare slot is needed.
     */
    private static void removeMenuItem(int item, boolean remove) {
        boolean removed = false;

        for (int i = 0; i < menuItemCount; ++i) {
            if (menuItems[i] == item) {
                menuItems[i] |= Integer.MIN_VALUE;
                if (remove) {
                    removed = true;
                }
            }

            if (removed) {
                menuItems[i] = menuItems[i + 1];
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
            if (menuItems[i] == item) {
                menuItems[i] = replacement;
                return;
            }
        }

    }

    private static void handleMenuNavigation() {
        int key;

        // Keys 1 and 8 move up; navigation is ignored while input is off or inputState is 2.
        if (((key = findFreeSlot()) == 1 || key == 8) && inputEnabled && inputState != 2) {
            setOption(0, 7, false);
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
            } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            repaintNeeded = true;
        }

        // Keys 2 and 14 move down and wrap to the top.
        if ((key == 2 || key == 14) && inputEnabled && inputState != 2) {
            setOption(0, 7, false);
            do {
                if (++selectedIndex > firstVisible + menuVisibleRows - 1) {
                    ++firstVisible;
                }
                if (selectedIndex == menuItemCount) {
                    selectedIndex = 0;
                    firstVisible = 0;
                }
            } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            repaintNeeded = true;
        }
    }

    private static boolean updateTransition(boolean param) {
        // A pending transition with no fade running starts by fading out.
        if (transitionType != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }

        if (fadeDirection > 0) {
            fadeLevel += frameDelta;
            repaintNeeded = true;
            if (fadeLevel > 300) {
                fadeLevel = 300;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeLevel -= frameDelta;
            repaintNeeded = true;
            // The transition takes effect when the fade-out reaches 0. Types 2 and 3 then fade
            // back in with the new pause state.
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeDirection = 0;
                if (transitionType == 4) {
                    setCursorAxis(nextState);
                } else if (transitionType == 1) {
                    setCursorAxis(4);
                } else if (transitionType == 2) {
                    paused = true;
                    fadeDirection = 1;
                } else if (transitionType == 3) {
                    paused = false;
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
        nextItems = items;
        nextState = target;
        transitionType = type;

        if (type != 0 && nextState >= 0 || transitionType == 2 || transitionType == 3) {
            if (type == 4) {
                setCursorAxis(nextState);
                nextState = -1;
                handled = true;
            } else if (type == 1) {
                setCursorAxis(4);
                handled = true;
            } else if (transitionType == 2) {
                paused = true;
                fadeDirection = 1;
            } else if (transitionType == 3) {
                paused = false;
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
            graphics.setColor(-1);
            drawArrow(105, rowY - 16, 0, 5);
        }

        menuCursor.setAnimation(0, 1);
        marqueeX -= 2;

        for (int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
            int slot;
            // The modulo keeps the slot inside the item list; with no items the loop never runs.
            if ((slot = (firstVisible + row) % menuItemCount) >= 0) {
                String name;
                if (menuSource != null) {
                    int index = menuItems[slot] & 0xfffffff;
                    name = labels[index % 1024];
                } else {
                    name = new StringBuffer().append(labels[0]).append(" ").append(slot + 1).toString();
                }

                cellSprites[77].measureText(name.toUpperCase(), null);
                int height = Sprite.textHeight;

                if ((menuItems[slot] & 0x80000000) == Integer.MIN_VALUE) {
                    cellSprites[77].setStyle(4);
                } else if (row + firstVisible == selectedIndex) {
                    cellSprites[77].setStyle(3);
                    if ((menuItems[slot] & 0x20000000) == 0x20000000) {
                        cellSprites[77].setStyle(5);
                    }

                    int key;
                    // The cursor shows animation 7 while moving down and 5 while moving up.
                    // Otherwise it snaps to the selected row.
                    if ((key = findFreeSlot()) != 2 && key != 14 || !inputEnabled) {
                        if (key != 1 && key != 8 || !inputEnabled) {
                            if (key != -1 && inputEnabled) {
                                menuCursor.setAnimation(0, 1);
                                menuCursor.setPosition(142, rowY - (height >> 1) + 10);
                            }
                        } else {
                            menuCursor.setAnimation(5, 1);
                        }
                    } else {
                        menuCursor.setAnimation(7, 1);
                    }
                } else {
                    cellSprites[77].setStyle(0);
                    if ((menuItems[slot] & 0x20000000) == 0x20000000) {
                        cellSprites[77].setStyle(5);
                    }
                }

                if ((menuItems[slot] & 0x40000000) == 0x40000000) {
                    iconDrawn = InputHandler.drawIcon(graphics, images[1], Metrics2.ICON_X - 1, rowY + 2, 24);
                }

                if (stage != 12 && stage != 13 && stage != 14 && stage != 15) {
                    setClip(graphics, 0, 0, screenWidth, screenHeight);
                    cellSprites[77].drawText(graphics, name.toUpperCase(), screenWidth >> 1, rowY, 3);
                } else {
                    cellSprites[77].measureText(name.toUpperCase(), null);
                    // Long selected entries scroll as a repeating marquee
                    if (row + firstVisible == selectedIndex && Sprite.textWidth > 190) {
                        if (marqueeX < -Sprite.textWidth - 225) {
                            marqueeX = Sprite.textWidth + 225;
                        }

                        setClip(graphics, 75, rowY - 10, 180, 60);
                        cellSprites[77].drawText(graphics, name.toUpperCase(), marqueeX + Sprite.textWidth + 225, rowY, 6);
                        cellSprites[77].drawText(graphics, name.toUpperCase(), marqueeX, rowY, 6);
                        cellSprites[77].drawText(graphics, name.toUpperCase(), marqueeX - Sprite.textWidth - 225, rowY, 6);
                        repaintNeeded = true;
                    } else {
                        setClip(graphics, 0, 0, screenWidth, screenHeight);
                        if (stage == 15) {
                            cellSprites[77].drawText(graphics, name.toUpperCase(), 95, rowY, 6);
                        } else {
                            cellSprites[77].drawText(graphics, name.toUpperCase(), 75, rowY, 6);
                        }
                    }
                }
            }

            rowY += 45;
        }

        // Steps back to the last drawn row so the down arrow sits under it.
        rowY -= 45;
        menuCursor.setPosition(menuCursor.x, 0);
        menuCursor.update(frameDelta);
        menuCursor.draw();
        if (stage != 13) {
            graphics.setColor(-1);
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
        repaintNeeded = true;
    }

    /**
     * Type 1 is a dialog built from a label and clears the previous dialogResult.
     */
    private static void setPanel(int id, int param, boolean option) {
        messageType = 1;
        messageOption = option;
        messageId = id;
        messageText = labels[id % 1024];
        dialogResult = 0;
        bannerText = cellSprites[77].wrapText(messageText, Layout.TEXT_WIDTH - 40);
        cellSprites[77].measureText(bannerText, null);
        messageHeight = Sprite.textHeight;
        repaintNeeded = true;
    }

    private static void finishMenuAction() {
        menuCursor.setAnimation(0, -1);
        int key = findFreeSlot();
        repaintNeeded = true;
        // Key 18 confirms, and the message id picks the follow-up action.
        if (key == 18) {
            setOption(0, 8, false);
            // Confirming 114 opens the pause menu unless a resume (type 3) is already pending.
            if (messageId == 114 && transitionType != 3) {
                nextItems = pauseItems;
                nextState = 6;
                setCursorAxis(4);
            }

            if (messageId == 41) {
                exitCode = -1;
            }

            if (messageId == 239) {
                loadLevel(true);
                setCursorAxis(16);
            }

            if (messageId == 44) {
                clearCommonData();
                setCursorAxis(23);
            }

            // Resets progress, rebuilds the main menu without item 102 unless extras are unlocked,
            // and replaces the dialog with a plain message.
            if (messageId == 105) {
                menuCursor.setPosition(232, 83);
                clearCommonData();
                saveCommonData();
                setMenu(3, mainItems, 9);
                if (!extraUnlocked) {
                    removeMenuItem(102, false);
                }

                setSelectionMode(0, 8, 0, 3, 0, 3);
                setMenuStyle(8, 0);
                initMenu();
                showMessage(labels[106]);
                paused = true;
                messageFrame = frameCount;
            }

            // Confirming 105 stays on the message shown above; other dialogs on stage 9 return to
            // state 9.
            if (stage == 9 && messageId != 105) {
                setCursorAxis(9);
            }

            if (messageType != 0) {
                transitionType = 3;
                skipFrame = true;
                inputEnabled = true;
            } else if (frameCount - messageFrame > 2) {
                transitionType = 3;
                skipFrame = true;
                inputEnabled = true;
            }
        }

        // Key 19 cancels dialogs only, with dialogResult 2.
        if (key == 19 && messageType != 0) {
            setOption(0, 9, false);
            if (messageId == 105) {
                setCursorAxis(9);
            }

            skipFrame = true;
            transitionType = 3;
            dialogResult = 2;
            inputEnabled = true;
        }

        inputState = 3;
        updateTransition(true);
        if (stage == 9 || stage == 6 || stage == 12) {
            repaintNeeded = true;
        }

        actionPending = false;
    }

    private static void paintTitle() {
        if (messageType == 0) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            cellSprites[77].drawTextRange(graphics, bannerText, screenWidth >> 1, screenHeight >> 1, 3, 0, bannerText.length());
            return;
        }

        if (messageType == 1) {
            // Stage 12 keeps the screen behind the dialog box instead of repainting the
            // background.
            if (stage != 12) {
                graphics.setColor(0);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, 0, 0, 0);
            }

            uiSprites[1].drawFrame(graphics, 32, Layout.CANVAS_WIDTH >> 1, Layout.CANVAS_HEIGHT >> 1, 0, 0, 0);
            cellSprites[77].setStyle(0);
            cellSprites[77].drawTextRange(graphics, bannerText, screenWidth >> 1, screenHeight >> 1, 3, 0, bannerText.length());
            cellSprites[77].measureText(labels[6], null);
        }
    }

    /**
     * Layout: one skipped byte, a packed count, count packed cumulative end offsets, then one
     * UTF-8 block of ends[count-1] bytes. A count of 0 returns null, not an empty array.
     */
    private static String[] loadStringTable(String path, int index) {
        printLine(path);
        availableRecord(index);
        readByte();
        int count;
        if ((count = readPackedInt()) == 0) {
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

    private static void initViewport() {
        savedClipX = getClipX(graphics);
        savedClipY = getClipY(graphics);
        savedClipWidth = getClipWidth(graphics);
        savedClipHeight = getClipHeight(graphics);
    }

    private static void restoreClip() {
        int x = savedClipX;
        int y = savedClipY;
        int width = savedClipWidth;
        int height = savedClipHeight;
        setClip(graphics, x, y, width, height);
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
        data[3] = (byte) Actor.quality;
        data[4] = (byte) (musicEnabled ? 1 : 0);
        data[7] = (byte) progress[0];
        data[8] = (byte) progress[1];
        data[9] = (byte) progress[2];
        if (!hasProgress) {
            data[7] = 0;
        } else {
            data[7] = (byte) progress[0];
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
        data[14] = extraUnlocked ? (byte) 1 : (byte) 0;
        // Byte 13 stays 0 here; only setMode writes difficulty.
        saveRecord("TT_COMMON", data);
    }

    public static void setMode(int level) {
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
            data[7] = (byte) progress[0];
        }

        if (data[7] > 8) {
            data[7] = 8;
        }

        data[13] = (byte) difficulty;
        data[10] = (byte) unlockedLevels;
        data[14] = extraUnlocked ? (byte) 1 : (byte) 0;
        saveRecord("TT_COMMON", data);
    }

    private static void clearCommonData() {
        hasProgress = false;
        progress[0] = 0;
        progress[1] = 0;
        progress[2] = 0;
        unlockedLevels = 1;
        extraUnlocked = false;

        // scoreData must already be allocated.
        for (int pos = 0; pos < scoreData.length; pos += 2) {
            writeShort(scoreData, pos, (short) -1);
        }

        saveScore();
        saveCommonData();
    }
}
