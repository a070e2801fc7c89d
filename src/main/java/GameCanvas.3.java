import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, and instance holds the one canvas. The render helpers and the script
 * steps work on screenGraphics, so whoever swaps it has to restore it.
 */
public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
	
	// Game states
	public static int mode;
	public static int lastScore;
	
	// Data buffers / tables
	private static boolean isReady2, hintVisible;
	private static int lastKey, prevKey;
	private static int[] pixelBuffer, introItems, gameMenuItems, altTable, bossItems;
	private static String[] labelStrings;
	final static int[] levelData;
	private static byte[] levelParams;
	private static byte[] actionTable2;
	private static int[] activeItems;
	private static int aimX, aimY, hitDelay, frameTick, lifeCount, resetCounter;
	private static boolean busy, fadeIn, fadeOut2, stateFlag;
	
	// Level-specific temp vars
	private static int lastLoadKey;
	static int bannerIndexA, bannerIndexB;
	
	// Cell resources
	private static byte [] cellFlags;
	private static short [] cellData;
	private static int[] levelCoins, bestScores, fontHeights, cursorTable, creditIds, flagTable, altListTable;
	
	// Globals
	public static int bombCount, gameMode;
	public static String [] labels;
	private static String [] alternateStrings;
	public static byte[] saveData;
	public static int[] bootValues;
	private static int coinsCollected;
	public static boolean isMusicOn;
	public static boolean isCheated;
	static Sprite[] sprites;
	private static Sprite currentFont, activeSound;
	private static Actor dialogState, activeMusic, backMenu;
	private static boolean sfxOn, musicEnabled, gameOver, cheatActive;
	private static int lastKeyAction;
	private static byte[] dataBuffer, cachedTileData, soundData;
	private static byte[][] animFrames;
	public static String statusMessage;
	public static int viewWidth, viewHeight, hudRow, buttonY, buttonX;
	private static short[] emptyShorts, defaultShorts;
	private static byte[][] defaultByteRows, extraData;
	private static short[][] enemyTypeRows, bossTypeRows, itemTypeRows;
	private static int frameSkip;
	private static Image[] images;
	public static Sprite[] cellSprites;
	public static int levelIndex;
	private static HudPanel hud;
	public static int fadeLevel;
	private static Actor backgroundMenu;
	private static int hudX, hudY;
	public static Graphics screenGraphics = null;
	static int screenWidth = 640;
	static int screenHeight = 360;
	static GameCanvas instance;
	private static int[] assetIndexes, assetOffsets;
	private static boolean hasBackBuffer, backBufferReady;
	static int activeFlags;
	static int[][] animTable;
	private static Image backgroundImage2;
	private static Graphics altScreen;
	static int backBufferFlag;
	private static int cameraY, cameraZoom, cameraTarget, cameraMode, cameraLock;

	/**
	 * The first argument sets prevKey and the second sets lastKey, which is the reverse of the
	 * field order. A value of -1 hides that hint.
	 */
	private static void setHints(int newPrev, int newLast, boolean visible) {
		lastKey = newLast;
		prevKey = newPrev;
		hintVisible = visible;
	}
	
	/**
	 * A key of -2 only sets the colour. For prevKey it also ends the call before hint 13 is drawn.
	 */
	private static void drawHints() {
		if (cellSprites == null || cellSprites[77] == null)
			return;
		cellSprites[77].setPalette(0);
		if (lastKey != -1) {
			if (lastKey == -2) {
				screenGraphics.setColor(0xFF0101);
			} else {
				if (lastKey == 4) 
					hud.setAnim(12, 22);
				hud.draw(screenGraphics, 12);
			}
		}
		if (prevKey != -1) {
			if (prevKey == -2) {
				screenGraphics.setColor(0xFF0101);
				return;
			}
			if (prevKey == 2)
				hud.setAnim(13, 20);
			else if (prevKey == 5)
				hud.setAnim(13, 18);
			hud.draw(screenGraphics, 13);
		}
	}

	/**
	 * This draws into the back buffer and then restores screenGraphics. It needs altScreen, which
	 * exists only after step 52 has run with hasBackBuffer set.
	 */
	private void renderHud() {
		Graphics g = screenGraphics;
		screenGraphics = altScreen;
		prepareAltScreen();
		drawPage(9);
		screenGraphics.setColor(0xFFFFFFFF);
        Device.fillShade(screenGraphics, 0, 0, Layout.x, Layout.y, 0x8F000000);
        screenGraphics = g;
	}

	private static void renderOverlay() {
		Graphics g = screenGraphics;
		screenGraphics = altScreen;
		screenGraphics.setColor(0);
		fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
		drawPage(11);
		if (lastScore == 6) {
			sprites[0].paintFrame(screenGraphics, 10, 0, 0, 0, 0, 0);
			sprites[0].paintFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
		}
		screenGraphics = g;
	}

	private static void renderPreview() {
		Graphics g = screenGraphics;
		screenGraphics = altScreen;
		drawPage(0);
		screenGraphics = g;
	}

	/**
	 * This stays false until both fadeIn and the script end flag fadeOut2 are set. In the two menu
	 * tables, key 5 or 11 also resets the cursor axis to 16 and clears resetCounter.
	 */
	private static boolean isReady() {
		if (!fadeIn || !fadeOut2)
			return false;
		if (activeItems == gameMenuItems || activeItems == altTable) {
			int key;
			if ((key = findPressedKey()) == 5 || key == 11) {
				setCursorAxis(16);
				clearKeys();
				fadeIn = false;
				aimX = -1;
				resetCounter = 0;
				return true;
			}
		} else {
			setCursorAxis(aimX);
			fadeIn = false;
			aimX = -1;
			return true;
		}
		return true;
	}

	/**
	 * Runs one entry of activeItems, at index aimY, per call. An exception inside a step is
	 * printed and the script still moves on. A step that leaves busy set is run again on the next
	 * call.
	 */
	private static void runScriptStep() {
		try {
			int step = activeItems[aimY];
			lastKeyAction = -1;
			/*
			Load & unload resources, gulp.
			*/
			switch (step) {
			case 34:
				String s1="/4";
				printLine("/4");
				byte[] buf = readAsset(0);
				images[1] = Image.createImage(buf, 0, buf.length);
				releaseResources();
				InputHandler.init(GloftTINT.midlet, instance, screenWidth, screenHeight);
				break;
			case 2: 
				String s2;
				printLine(s2 = labelStrings[levelIndex]);
				break;
			case 6:
				String s6 = "/6";
				printLine("/6");
				break;
			case 7:
				String s7 = "/7";
				printLine("/7");
				break;
			case 1:
				String s21="/21";
				printLine("/21");
				break;
			case 8:
				String s8="/20";
				printLine("/20");
				break;
			case 21:
				Actor.stopChannel(0);
				Actor.stopChannel(1);
				Actor.stopChannel(3);
				Actor.stopChannel(4);
				releaseSprites();
				cachedTileData = null;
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
				releaseFrameData();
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
				String s40 = "/6";
				printLine("/6");
				currentFont = loadSprite(0, 1, true, true);
				cellSprites[28] = loadSprite(28, 1, true, true);
				activeSound = loadSprite(32, 1, true, true);
				releaseResources();
				backMenu = new Actor(activeSound, 0, 270);
	            dialogState = new Actor(currentFont, 0, 315);
	            activeMusic = new Actor(cellSprites[28], 45, 315);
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
				Actor.setSoundLimit(45);
				Actor.setVolume(100);
				initState();
				initGrid();
				initPanels();
				break;
			case 45:
				applyCellDefaults();
				break;
			case 140:
				if (cellSprites[45] == null) {
					cellSprites[45] = loadSprite(45, 1, true,	false);
				}
				// The flagged cells are counted only on the first call of a run. busy then stays
				// set until no flagged cell is left, and isReady2 reports when it is done.
				if (!busy) {
					busy = true;
					lifeCount = countFlaggedCells();
					new StringBuffer().append("[0/").append(lifeCount).append("] - EXECUTE SPRITE REQUESTS");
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
                isReady2 = !busy;
				break;
			case 37: 
				int firstIndex = 0, secondIndex = 1;
				String s37="/1";
				String s38="/1";
				printLine(s37);
	            assetIndexes = (int[])readObject(1);
	            assetOffsets = (int[])readObject(0);
	            releaseResources();
	            Device.prepareAssets();
	            Device.getLevelTime();
				break;
			case 57:
				int savedLevel = levelIndex;
				try {
					String s57="/2";
					printLine(s57);
					for (int i = 0; i < 44; i++) {
	                    // Here dataBuffer[i] == 1 marks a sound as unloaded and 0 as loaded. Step
	                    // 58 reverses this when it unloads.
	                    if (hasSaveEntry(savedLevel, i) && dataBuffer[i] == 1) {
	                        if (musicEnabled && !sfxOn && !isKeptSound(i) && (i == 3 || i == 4)) {
	                            Actor.loadSound("/2", i, true);
	                            dataBuffer[i] = 0;
	                        }
	                        if ((sfxOn && !musicEnabled || !musicEnabled && !sfxOn) && !isKeptSound(i) && (isMusicId(i) || i >= 36 && i <= 40)) {
	                            Actor.loadSound("/2", i, true);
	                            dataBuffer[i] = 0;
	                        }
	                    }
	                }
	                releaseResources();
				} catch (Exception e) {
					
				}
				break;
			case 46:
				drawCurrentTile();
				break;
			case 47:
	            // All objects created here share this one argument array.
	            int v0[] = {-10, 0, 0, -1, 768, 0};
	            Device.createObject(506, v0);
	            if (levelData[levelIndex] == 5) {
	                Device.createObject(507, v0);
	                hudRow = 0;
	                buttonY = 214;
	                Device.createObject(501, v0);
	            } else {
	            	// Each level owns 5 consecutive bytes in actionTable2 and levelParams. Level
	            	// 3, for example, uses entries 15 to 19, and -1 means the slot is empty.
	            	if (actionTable2[levelIndex * 5] != -1)
	            		Device.createObject(501, v0);
	            	if (actionTable2[levelIndex * 5 + 1] != -1)
	            		Device.createObject(502, v0);
	            	if (actionTable2[levelIndex * 5 + 4] != -1)
	            		Device.createObject(505, v0);
	            	if (actionTable2[levelIndex * 5 + 3] != -1)
	            		Device.createObject(504, v0);
	            }
	            Device.createObject(500, v0);
	            if (levelData[levelIndex] == 2) {
	                Device.specialObject = Device.createObject(520, v0);
	                Device.levelTypeTwo = true;
	                Device.levelTypeFive = false;
	            } else if (levelData[levelIndex] == 5) {
	                Device.specialObject = Device.createObject(520, v0);
	                Device.levelTypeFive = true;
	                Device.levelTypeTwo = false;
	            } else {
	                Device.levelTypeTwo = false;
	                Device.levelTypeFive = false;
	            }
				loadEntries(soundData);
	            break;
			case 48:
				activeMusic.setSprite(cellSprites[28]);
				break;
			case 90:
				clearSlots();
				break;
			case 30:
				String s30;
				labels = loadStringArray(s30 = "/"+languageCode(frameSkip), 1);
				break;
			case 31:
	            cellSprites[76] = loadSprite(3, 76, 7, false, false);
	            cellSprites[77] = loadSprite(0, 77, 7, false, false);
	            cellSprites[78] = loadSprite(1, 78, 7, false, false);
				break;
			case 32:
				short s32[] = (short[])readObject(2);
	            cellSprites[76].setColorTable(s32);
	            cellSprites[77].setColorTable(s32);
	            cellSprites[78].setColorTable(s32);
				break;
			case 42:
				int save = levelIndex;
				byte buf2[] = readAsset(1);
				byte buf3[] = readAsset(0);
				soundData = buf2;
				markUsedCells();
				parseFrames(buf3);
				String s42;
				alternateStrings = loadStringArray(s42 = "/"+languageCode(frameSkip), save+2);
				break;
			case 49:
				String s49="/9";
				printLine(s49);
				break;
			case 50:
				// Level type 5 always takes its sprite from column 1 with a single palette, and
				// loads no other extra sprites.
				if (levelData[levelIndex] == 5) {
	                cellSprites[82] = loadSprite(actionTable2[levelIndex * 5 + 1], 82, 1, true, true);
					break;
				}
				if (actionTable2[levelIndex * 5] != -1) {
	                // For example, levelParams 2 loads 1 << 2 = 4 palettes and selects palette 2.
	                cellSprites[82] = loadSprite(actionTable2[levelIndex * 5 + 1], 82, 1 << levelParams[levelIndex * 5 + 1], true, true);
	                cellSprites[82].setPalette(levelParams[levelIndex * 5 + 1]);
	            }
	            if (actionTable2[levelIndex * 5 + 1] != -1) {
	                cellSprites[83] = loadSprite(actionTable2[levelIndex * 5 + 2], 83, 1 << levelParams[levelIndex * 5 + 2], true, true);
	                cellSprites[83].setPalette(levelParams[levelIndex * 5 + 2]);
	            }
	            if (actionTable2[levelIndex * 5 + 3] != -1)
	                cellSprites[84] = loadSprite(actionTable2[levelIndex * 5 + 3], 84, 1, true, true);
	            if (actionTable2[levelIndex * 5 + 4] != -1)
	                cellSprites[85] = loadSprite(actionTable2[levelIndex * 5 + 4], 85, 1, true, true);
				break;
			case 51:
				backgroundMenu = new Actor(cellSprites[16], 0, 0);
	            cellSprites[16].getFrameRect(Device.tempRect, 23, 0, 0, 0, 0);
	            // This reads the rectangle of the last frame of animation 12.
	            int frame = cellSprites[16].getAnimLength(12) - 1;
	            cellSprites[16].getAnimFrameRect(Device.tempRect, 12, frame, 0, 0, 0);
	            hudX = Device.tempRect[2] + 243;
	            // Addition binds before the shift, so this is the vertical centre minus 15. For y
	            // = 100 and height = 40 it gives (140 >> 1) - 15 = 55.
	            hudY = (Device.tempRect[1] + Device.tempRect[3] >> 1) - 15;
	            break;			
			case 52:
				// This runs only once until backBufferReady is cleared. The back buffer takes the
				// screen size through cameraTarget and cameraMode, which are set just above.
				if (!backBufferReady) {
	                activeFlags = 0;
	                cameraLock = 0;
	                cameraY = 0;
	                cameraZoom = 0;
	                cameraTarget = screenWidth;
	                cameraMode = screenHeight;
	                // Only the rows set below are allocated, and the other animTable rows stay
	                // null.
	                animTable = new int[16][];
	                animTable[0] = new int[5];
	                applyPreset(0);
	                animTable[1] = new int[6];
	                applyPreset(1);
	                animTable[9] = new int[3];
	                applyPreset(9);
	                animTable[10] = new int[6];
	                applyPreset(10);
	                animTable[11] = new int[20];
	                applyPreset(11);
	                animTable[12] = new int[2];
	                applyPreset(12);
	                animTable[13] = new int[5];
	                applyPreset(13);
	                animTable[14] = new int[1];
	                applyPreset(14);
	                animTable[5] = new int[1];
	                applyPreset(5);
	                animTable[6] = new int[1];
	                applyPreset(6);
	                if (hasBackBuffer) {
	                    backgroundImage2 = Image.createImage(cameraTarget, cameraMode);
	                    altScreen = backgroundImage2.getGraphics();
	                }
	                backBufferFlag = 0;
	                backBufferReady = true;
	                Sprite.applySettings(Sprite.defaultSettings);
	            }
				break;
			case 53: {
				if (levelData[levelIndex] == 5) {
					int i23 = 59;
	                bannerIndexA = i23;
	                cellSprites[bannerIndexA] = loadSprite(bannerIndexA, 1, true, true);
	                cellSprites[bannerIndexA].setPalette(0);
	                int i24 = 66;
	                bannerIndexB = i24;
	                cellSprites[bannerIndexB] = loadSprite(bannerIndexB, 1, true, true);
	                cellSprites[bannerIndexB].setPalette(0);
	                cellSprites[54] = loadSprite(54, 1, true, true);
	                cellSprites[72] = loadSprite(72, 1, true, true);
	                cellSprites[73] = loadSprite(73, 1, true, true);
	                cellSprites[74] = loadSprite(74, 1, true, true);
					break;
				}
				int i2 = 1;
				byte b3 = levelParams[levelIndex * 5];
                bannerIndexA = actionTable2[levelIndex * 5];
                // skip the reload when the same sprite and palette are already present
                boolean alreadyLoaded = lastLoadKey != -1 && cellSprites[bannerIndexA] != null && lastLoadKey == bannerIndexA + (b3 << 8);
                if (!alreadyLoaded) {
                    // The palette count is 1 << b3, so b3 = 2 loads 4 palettes, and palette 2 is
                    // then selected.
                    cellSprites[bannerIndexA] = loadSprite(bannerIndexA, 1 << b3, true, true);
                    cellSprites[bannerIndexA].setPalette(b3);
                    lastLoadKey = bannerIndexA + (b3 << 8);
                }
                int[] i5 = new int[4];
                cellSprites[bannerIndexA].getFrameRect(i5, 0, 0, 0, 0, 0);
                viewWidth = i5[2];
                if (levelData[levelIndex] == 3 || levelData[levelIndex] == 1) {
                    cellSprites[17] = loadSprite(17, 1, true, true);
                    cellSprites[17].setPalette(0);
                }
				}
				break;
			case 54:
				if (cellSprites[8] != null) {
					int i7 = 1;
                    byte abyte0[] = readAsset(i7);
                    cellSprites[8].setModuleData(0, abyte0);
				}
				break;
			case 36:
				aimX = 5;
				aimX = 3;
				break;
			case 56:
				Device.clearObjects();
				saveData = null;
				break;
			case 91:
				currentFont = null;
				dialogState = null;
				backMenu = null;
				Device.clearObjects();
				soundData = null;
				releaseFrameData();
				break;
			case 141:
				if (!busy) {
					busy = true;
					lifeCount = countSaves();
					new StringBuffer().append("[0/").append(lifeCount)
							.append("] - EXECUTE SOUND REQUESTS");
				}
				busy = isActive();
				isReady2 = !busy;
				break;
			case 38:
				String s24 = "TT_COMMON";
                byte abyte3[];
                // The record is used only when it is at least 15 bytes long and byte 0 is 1. Any
                // other record resets the saves.
                if ((abyte3 = readRecord(s24)) != null && abyte3.length >= 15 && abyte3[0] == 1) {
                    frameSkip = abyte3[1];
                    gameOver = abyte3[4] == 1;
                    isMusicOn = abyte3[11] > 0;
                    frameSkip = 0;
                    bootValues[0] = abyte3[7];
                    bootValues[1] = abyte3[8];
                    bootValues[2] = abyte3[9];
                    coinsCollected = abyte3[10];
                    isCheated = abyte3[14] > 0;
                    try {
                        // Failure to set the volume is ignored so the remaining settings still
                        // apply.
                        Actor.setVolume(abyte3[3]);
                    } catch (Exception exception) {}
                } else {
                    resetSaves();
                }
                break;
			case 58:
				// Unloading happens only for option 6 in the boss table, and kept sounds are never
				// unloaded.
				if (aimX == 6 && activeItems == bossItems) {
					try {
						for (int j33 = 0; j33 < 44; j33++) {
							if (!isKeptSound(j33) && dataBuffer[j33] == 0) {
								new StringBuffer().append("unload sound id =").append(j33);
								Actor.unloadSound(j33);
								dataBuffer[j33] = 1;
							}
							
						}
					} catch (Exception exception) {
                        exception.printStackTrace();
					}
                }
                if (activeItems == altTable)
                    drawLevelBackground(levelIndex);
				break;
			case 20:
				resetSpriteFlags();
				updateAllSprites();
				backgroundMenu = null;
			}
		} catch (Exception exception1) {
            exception1.printStackTrace();
        }
        // Once fadeOut2 is set the index stops advancing. It is set when aimY reaches hitDelay.
        if (!fadeOut2) {
            if (busy) {
                frameTick++;
                return;
            }
            aimY++;
            frameTick = 0;
            if (aimY >= hitDelay)
                fadeOut2 = true;
        }
	}

	private static Sprite loadSprite(int slot, int id, boolean flagA, boolean flagB) {
		return loadSprite(slot, id, 0, 0, true, flagB, false);
	}

	private static Sprite loadSprite(int slot, int id, int unusedInt, boolean flagA, boolean flagB) {
		return loadSprite(slot, id, unusedInt, 0, 0, flagA, flagB, false);
	}

	private static Sprite loadSprite(int slot, int id, int unusedInt, int unusedInt2, boolean flagA, boolean flagB, boolean flagC) {
		// The slot is passed again as the second argument. That argument drives the key lookup, so
		// in this chain the slot, not the id, decides the defaults.
		return loadSprite(slot, slot, id, 0, 0, flagA, flagB, flagC);
	}

	/**
	 * Every caller in this class passes 0 for unusedInt2, so the tint and filter branches are not
	 * reached from here.
	 */
	private static Sprite loadSprite(int slot, int id, int unusedInt, int unusedInt2, int mode, boolean flagA, boolean flagB, boolean flagC) {
		boolean useDefaults = false;
        boolean loadCollision = false;
        int idx = 0;
        byte id_b = (byte)id;
        if(mapKey(id_b) != -1)
          useDefaults = true;
        else
        if((activeItems != null) && (activeItems[aimY] == 41)) {
        	useDefaults = containsShort(emptyShorts, id_b);
        } else
        	useDefaults = containsShort(defaultShorts, id_b);
        // The flag is inverted on purpose. An id found by mapKey or in the list gets neither
        // palette caches nor cache mode, and any other id gets both.
        if(!useDefaults) {
            useDefaults = true;
            loadCollision = true;
        } else {
        	useDefaults = loadCollision = false;
        }
		Sprite sprite;
		(sprite = new Sprite()).load(readAsset(slot), 0);
		if (flagC)
	    	sprite.setPersistent(true);
	    do {
	    	// 255 >> idx reaches 0 at idx 8, so at most 8 palettes are visited, fewer if the
	    	// sprite has fewer.
	    	if((255 >> idx) == 0 || idx >= sprite.paletteCount)
	    		break;
	    	if((255 >> idx & 1) != 0) {
	    		if(unusedInt2 != 0) {
	    			if(unusedInt2 == 1) {
	    				sprite.tintPalette(idx, mode);
	    			} else
	    	    	if(unusedInt2 == 2)
	    	    		sprite.filterPalette(idx);
	    		}
	    		if(useDefaults) {
	    			sprite.buildPaletteCache(idx, 0, -1, -1);
	    		}
	    	}
	    	idx++;
	    } while(true);
	    if(useDefaults && loadCollision) {
	    	sprite.setCacheMode(true);
	    }
	    byte ci;
	    if((ci = mapKey((byte)id)) != -1) {
	    	byte sortByte;
	    	// This reads activeItems without the null check used above. It relies on mapKey hits
	    	// happening only while a script is running.
	    	if(activeItems[aimY] == 41)
	    		sortByte = defaultByteRows[ci - extraData.length][1];
	    	else
	    		sortByte = extraData[ci][1];
	    	Sprite.setSlotOrder(ci, sortByte);
	    	sprite.setSlot(ci);
	    }
	    return sprite;
		
	}	

	private static void releaseSprites() {
		cellSprites[82] = null;
		cellSprites[83] = null;
		cellSprites[84] = null;
		cellSprites[85] = null;
		cellSprites[86] = null;
		int i = 82;
		do {
			if(i > 86)
				break;
			byte ci;
			if((ci = indexOfByte(extraData, (byte)i)) != -1)
				Sprite.releaseSlot(ci);
			i++;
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
		int sprId, offs = 0;
		sprId = findFlaggedCell(offs);
		ended = (sprId == -1);
		// keep going only while requests complete without loading a sprite
		while (!ended) {
			boolean changed = isValid(sprId);
			offs = sprId+1;
			sprId = findFlaggedCell(offs);
			ended = !changed || sprId == -1;
		}
		if (sprId >= 0)
			return true;
		return false;
	}
	
	private static void updateAllSprites() {
		int offs, sprId;
		offs = 0;
		// Each search restarts at sprId, so the loop relies on isValid clearing that cell's
		// request bits.
		for (sprId = findFlaggedCell(offs); sprId!=-1; sprId = findFlaggedCell(offs)) {
			isValid(sprId);
			offs = sprId;
		}
		
	}
	
	/**
	 * Bit 1 asks for a load, using bits 0x08, 0x10 and 0x20 as options. Bit 2 asks for a release
	 * and bit 4 only marks a change. A load returns false, and the other two return true.
	 */
	private static boolean isValid(int sprId) {
		new StringBuffer().append("..............sprId: ").append(sprId);
		int i=0;
		boolean changed = false;
		if (!changed && (cellFlags[sprId] & 1) != 0) {
			if (cellSprites[sprId] == null) {
				boolean flagA = ((cellFlags[sprId] & 8) != 0);
				boolean flagB = ((cellFlags[sprId] & 0x10) != 0);
				boolean flagC = ((cellFlags[sprId] & 0x20) != 0);
				cellSprites[sprId] = loadSprite(sprId, sprId, cellData[sprId], 0, 0, flagA, flagB, flagC);
				// clear the three low request bits
				cellFlags[sprId] &= ~(1 | 2 | 4);
			}				
		} else if ((cellFlags[sprId] & 2) != 0) {
			byte ci;
			if ((ci = indexOfByte(extraData, (byte)sprId)) != -1) {
				Sprite.releaseSlot(ci);
			}
			// cellData is a short, so the mask turns -1 into 65535. That value releases the whole
			// sprite, while any other value drops only the masked palettes 0 to 15.
			if ((cellData[sprId] & 0xffff) == 65535) {
				cellSprites[sprId].dispose();
				cellSprites[sprId] = null;
				cellFlags[sprId] = 0x0;
			} else {
				int mask = cellMask(sprId);
				for (i=0;i<16;i++) {
					if ((mask & cellData[sprId] & (1 << i)) != 0) {
						cellSprites[sprId].dropPalette(i, -1);
					}
				}
				cellFlags[sprId] &= ~2;
			}
			// Clearing cellData here means a later release starts from no palettes.
			cellData[sprId] = 0;
			changed = true;
		} else if ((cellFlags[sprId] & 4) != 0) {
			changed = true;
		}
		return changed;
	}
	
	private static void resetSpriteFlags() {
		for (int i=0;i<75;i++) {
			// Cells with bit 0x04 or 0x40 are skipped, and so is cell 28, which step 48 gives to
			// activeMusic. Every other cell below 75 gets a load request again.
			if ((cellFlags[i] & 0x44) == 0 && i != 28 && (activeItems != altTable || i != 28)) {
				setCellFlags(i, 0xFFFF, 1, 0);
			}
		}
	}

}
