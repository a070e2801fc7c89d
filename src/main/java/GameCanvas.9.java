import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {

	public static int mode;

	public static int lastScore;

	private static boolean isReady2;

	private static int baseTick;

	private static boolean hintVisible;

	private static boolean isReady3;

	private static int[] pixelBuffer;

	private static int[] gameMenuItems;

	private static int[] altTable;

	private static String[] labelStrings;

	static final int[] levelData;

	private static byte[] actionTable2;

	private static int[] activeItems;

	private static int aimX;

	private static int hitCount;

	private static boolean fadeIn;

	private static boolean fadeOut2;

	private static boolean flagZ;

	private static boolean busy;

	private static int[] levelCoins;

	private static byte[] mapBytes;

	private static int[] bestScores;

	private static int[] menuItems;

	private static int[] menuItems2;

	private static int[] levelCoinsMenu;

	private static int[] gaugeValues;

	public static int[] angleTable;

	public static int selectedIndex;

	private static int burstCount;

	private static int buttonKind;

	private static boolean hasPendingInput;

	public static String[] labels;

	public static byte[] saveData;

	private static byte[] entityTable;

	public static int difficulty;

	public static int coins;

	public static int statusValue;

	private static Sprite currentFont;

	private static Actor activeMusic;

	private static int phase;

	private static int menuTimer;

	private static int menuState3;

	private static boolean canSelect;

	private static boolean canBack;

	private static boolean isPlayingOutro;

	private static boolean isShowingHelp;

	private static boolean flagI;

	private static boolean flagJ;

	private static boolean flagK;

	private static boolean flagL;

	private static boolean dirty;

	private static byte[][] animFrames;

	public static String currentText;

	private static short[] soundBuffer;

	private static int pageIndex;

	private static int activePlayer;

	private static int cursorIndex;

	private static int[] achievementIds;

	private static int achievementIndex;

	public static int mapWidth;

	public static int mapHeight;

	public static int hudRow;

	public static int buttonY;

	public static int hintWidth;

	public static int hintCount;

	private static int mapCols;

	private static int mapRows;

	private static byte[] cachedTileData;

	private static byte[][][] frameTable;

	private static short[] frameIds;

	public static short[] frameStarts;

	private static int[][] frameOffsets;

	private static boolean framesReady;

	private static int frameCursor;

	public static boolean scriptsPending;

	private static int[][] eventTable;

	private static int activeSlot;

	private static short[] emptyShorts;

	private static boolean isDropping;

	public static Sprite[] cellSprites;

	private static String bannerText;

	private static int bannerTimer;

	private static int bannerIndex;

	private static short[] shortBuffer;

	private static boolean needsRedraw;

	private static boolean backPending;

	public static int levelIndex;

	private static HudPanel hud;

	private static int lastLevel;

	public static Graphics screenGraphics = null;

	private static boolean isDirtyScreen;

	static int screenWidth = 640;

	static int screenHeight = 360;

	private static MIDlet midlet;

	static int frameDelta;

	private static Image backgroundImage2;

	private void runPagedTextScreen(int key) {
		if (key == 0) {
			currentText = currentText.trim();
			// the first entry holds the line count; six lines make a page
			activePlayer = ((soundBuffer = cellSprites[76].wrapText(currentText, 247, false))[0] - 1) / 6 + 1;
			// Example: 13 wrapped lines give (13 - 1) / 6 + 1 = 3 pages.
			pageIndex = 1;
		}
		if (key == 1) {
			int key2;
			if ((key2 = findFreeSlot()) == 5 || key2 == 11) {
				// Confirming on the last page leaves the screen; on any other page it turns to the
				// next one.
				if (pageIndex == activePlayer) {
					setOption(0, 9, false);
					setCursorAxis(16);
				} else {
					pageIndex++;
				}
			}
			// isDropping stops this exit from firing again on each update while the screen stays
			// dirty.
			if (key2 == 18 || isDirtyScreen && !isDropping) {
				setOption(0, 9, false);
				isDropping = true;
				setCursorAxis(12);
			}
			EntityData.update(0);
		}
		if (key == 2) {
			paintBackdrop();
			cellSprites[16].drawFrame(screenGraphics, 15, 120, 300, 0, 0, 0);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[284], 300, 97, 3);
			// Shows the six lines of the current page, starting at line (pageIndex - 1) * 6.
			cellSprites[76].drawWrapped(screenGraphics, currentText, soundBuffer, 300, 182,
					(pageIndex - 1) * 6, 6, 3, -1);
			// Blinks the prompt: 10 ticks shown, 10 hidden.
			if (baseTick % 20 < 10) {
				cellSprites[77].drawString(screenGraphics, labels[223], screenWidth >> 1, 315, 3);
			}
		}
		if (key == 4) {
			isDropping = false;
		}
		if (key == 5) {
			isDropping = true;
		}
	}

	private void runMenuScreen(int key) {
		if (key == 0) {
			setMenu(12, menuItems, 9);
			setHints(2, 0, false);
			bannerTimer = 1;
			bannerIndex = 0;
			needsRedraw = true;
			initLayout();
			buildSlots(0, 8, 0, 3, 0, 3);
			resetSlotStates(8, 0);
			initMenu();
			menuState3 = 3;
			hasPendingInput = false;
			renderOverlay();
		}
		if (key == 3) {
			gaugeValues[0] = selectedIndex;
		}
		if (key == 1) {
			int key2 = findFreeSlot();
			// Input is accepted when selection is allowed and menuState3 is not 2, or whenever
			// canBack is false.
			if ((canSelect && menuState3 != 2 || !canBack)
					&& (key2 == 18 || key2 == 5 || key2 == 11)) {
				isPlayingOutro = true;
				setOption(0, 8, false);
				menuState3 = 1;
				// Only the low 28 bits of an angleTable entry are compared; the top bits are
				// ignored.
				if ((angleTable[selectedIndex] & 0xfffffff) == 49)
					difficulty = 0;
				else if ((angleTable[selectedIndex] & 0xfffffff) == 50)
					difficulty = 1;
				else if ((angleTable[selectedIndex] & 0xfffffff) == 51)
					difficulty = 2;
				burstCount = 1;
				aimX = 16;
				activeItems = gameMenuItems;
				// A level remembered from earlier play replaces the current levelIndex.
				if (lastLevel > 0)
					levelIndex = lastLevel;
				if (burstCount == 2)
					phase = 3;
				else {
					highlightSlot();
					phase = 2;
					menuTimer = 1000;
				}
			} else if ((canSelect && menuState3 != 2 || !canBack) && key2 == 19) {
				isPlayingOutro = true;
				menuState3 = 1;
				setOption(0, 9, false);
				burstCount = 4;
				aimX = mode;
				if (lastLevel > 0)
					levelIndex = lastLevel;
				if (burstCount == 2)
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
		if (key == 2) {
			screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
			drawPage(8);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[48], Layout.CENTER_X, 37, 3);
		}
	}

	private static void runLevelSelect(int key) {
		if (key == 0) {
			setHints(2, -1, false);
			bannerTimer = 1;
			bannerIndex = 0;
			cursorIndex = 0;
		}
		if (key == 1) {
			int key2;
			if ((key2 = findFreeSlot()) == 3 || key2 == 10) {
				setOption(0, 7, false);
				--cursorIndex;
			}
			if (key2 == 4 || key2 == 12) {
				setOption(0, 7, false);
				++cursorIndex;
			}
			// Stepping back from 0 wraps to 12. Upward moves are not clamped; the index is always
			// read modulo 13.
			if (cursorIndex < 0)
				cursorIndex = Math.abs(cursorIndex + 13);
			if (key2 == 19) {
				setOption(0, 9, false);
				if (mode == 6)
					setCursorAxis(6);
				else
					setCursorAxis(12);
			}
		}
		if (key == 2) {
			// This local shadows the static levelIndex. Only the low 10 bits index the label.
			int levelIndex = achievementIds[cursorIndex % 13];
			bannerText = labels[levelIndex % 1024];
			bannerText = formatMessage(bannerText, new String[] { midlet
					.getAppProperty("MIDlet-Version") });
			shortBuffer = cellSprites[76].wrapText(bannerText, screenWidth - 7,
					false);
			fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[84], Layout.TITLE_X, 18, 3);
			cellSprites[76].drawWrapped(screenGraphics, bannerText, shortBuffer,
					screenWidth >> 1, 150, 0, 999, 3, -1);
			cellSprites[76].setPalette(0);
			// The counter is 1-based, e.g. cursorIndex 12 shows "13 / 13" and 13 shows "1 / 13".
			cellSprites[76].drawString(
					screenGraphics,
					new StringBuffer().append(
							(cursorIndex + 1) % 13 == 0 ? 13 : (cursorIndex + 1) % 13)
							.append(" / ").append("").append(13)
							.toString(), Layout.WIDTH >> 1, 320, 3);
			hud.drawButton(screenGraphics, 4);
			hud.drawButton(screenGraphics, 6);
		}
	}

	private static void runCreditsScreen(int key) {
		if (key == 0) {
			setHints(7, 6, false);
			bannerTimer = 1;
			bannerIndex = 0;
		}
		if (key == 1) {
			int key2;
			if ((key2 = findFreeSlot()) == 18) {
				flagI = true;
				flagK = false;
				flagJ = true;
				setCursorAxis(5);
			}
			if (key2 == 19) {
				flagI = false;
				flagK = false;
				flagJ = false;
				setCursorAxis(5);
			}
		}
		if (key == 2) {
			fillRect(screenGraphics, 0, 0, screenWidth, screenHeight);
			// Moves 2 units per paint and wraps to the far side once fully past the text width
			// plus 225.
			hitCount -= 2;
			// Called first because it sets Sprite.lastWidth, which the wrap test reads.
			cellSprites[77].measureText(labels[30], null);
			if (hitCount < -Sprite.lastWidth - 225) {
				hitCount = Sprite.lastWidth + 225;
			}
			cellSprites[77].drawString(screenGraphics, labels[30], screenWidth >> 1, screenHeight >> 1, 3);
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
		}
	}

	private void runOptionsScreen(int key) {
		if (key == 0) {
			setMenu(3, menuItems2, 9);
			removeMenuItem(102, true);
			setHints(2, -1, false);
			buildSlots(0, 8, 0, 3, 0, 3);
			resetSlotStates(8, 0);
			initMenu();
			initLayout();
			menuState3 = 3;
			bannerTimer = 1;
			bannerIndex = 0;
			needsRedraw = true;
			// Swaps the two label pairs so the menu shows the current state of flagI and flagK.
			if (!flagI)
				replaceMenuItem(316, 317);
			else
				replaceMenuItem(317, 316);
			if (!flagK)
				replaceMenuItem(318, 319);
			else
				replaceMenuItem(319, 318);
		}
		// The options screen stores its selection in slot 3; the main menu uses slot 0.
		if (key == 3) {
			gaugeValues[3] = selectedIndex;
		}
		if (key == 1) {
			handleMenuNavigation();
			int key2 = findFreeSlot();
			if (menuState3 != 2
					&& (key2 == 18 || key2 == 5 || key2 == 11)) {
				canSelect = false;
				menuState3 = 1;
				setOption(0, 8, false);
				if (selectedIndex == 0) {
					burstCount = 4;
					aimX = 15;
				} else if ((angleTable[selectedIndex] & 0xfffffff) == 103) {
					burstCount = 4;
					aimX = 15;
					buttonKind = 2;
				}
			} else if (menuState3 != 2 && key2 == 19) {
				canSelect = false;
				menuState3 = 1;
				setOption(0, 9, false);
				burstCount = 4;
				aimX = 12;
				highlightSlot();
				phase = 2;
				menuTimer = 1000;
			}
			pollTransition();
			updateTransition(true);
			EntityData.update(0);
		}
		if (key == 2) {
			screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
			cellSprites[77].drawString(screenGraphics, labels[48 + 35], 30, Metrics2.HEADER_Y + 10 + 3, 6);
			drawPage(8);
			if (isShowingHelp) {
				activeMusic.update();
				activeMusic.paint(frameDelta);
			}
			setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
			needsRedraw = false;
		}
	}

	private void runSettingsScreen(int screenAlpha) {
		if (screenAlpha == 0) {
			setMenu(13, levelCoinsMenu, 9);
			selectedIndex = flagK ? flagI ? 0 : 1 : flagI ? 2 : 3;
			removeMenuItem(25 * 13, true);
			replaceMenuItem(326, 36);
			// achievementIndex becomes 1 when flagK is set, or when it was already 1 and flagJ is
			// clear; otherwise 0.
			if (!flagK && (achievementIndex != 1 || flagJ)) {
				achievementIndex = 0;
			} else {
				achievementIndex = 1;
			}
			// This overrides the selectedIndex worked out from the flags above.
			if (flagJ || flagK) {
				selectedIndex = 0;
			} else {
				selectedIndex = 1;
			}
			setHints(2, -1, false);
			buildSlots(0, 2, 0, 3, 0, 3);
			resetSlotStates(2, 0);
			initMenu();
			initLayout();
			menuState3 = 3;
			bannerTimer = 1;
			bannerIndex = 0;
			needsRedraw = true;
			renderHud();
		}
		if (screenAlpha == 1) {
			handleMenuNavigation();
			int key = findFreeSlot();
			if (menuState3 != 2
					&& (key == 5 || key == 18 || key == 11)) {
				canSelect = false;
				menuState3 = 1;
				// Item 0 sets flagJ or flagK depending on achievementIndex. Item 1 cancels pending
				// work and clears both flags.
				if (selectedIndex == 0) {
					if (achievementIndex == 0) {
						flagJ = true;
						setOption(0, 8, false);
					} else if (achievementIndex == 1) {
						flagK = true;
						setOption(0, 1, false);
					}
				} else if (selectedIndex == 1) {
					cancelPending();
					flagK = flagJ = false;
				}
				burstCount = 4;
				aimX = 12;
			} else if (menuState3 != 2 && key == 19) {
				canSelect = false;
				menuState3 = 1;
				setOption(0, 9, false);
				burstCount = 4;
				aimX = 12;
				highlightSlot();
				phase = 2;
				menuTimer = 1000;
			}
			pollTransition();
			updateTransition(true);
			EntityData.update(0);
		}
		if (screenAlpha == 2) {
			screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawString(screenGraphics, labels[31], Layout.CENTER_X, 37, 3);
			switch (buttonKind) {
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

	private void runTextScreen(int screenAlpha) {
		if (screenAlpha == 0) {
			setHints(-1, 1, false);
			bannerText = labels[176 + 88];
			shortBuffer = cellSprites[77].wrapText(bannerText, screenWidth - 20,
					false);
			needsRedraw = true;
		}
		if (screenAlpha == 1) {
			int key;
			if ((key = findPressedKey()) == 18 || key == 5 || key == 11) {
				setCursorAxis(6 * 4 + 3);
				setOption(0, 8, false);
			}
		}
		// Redraws only when asked to or when the screen is dirty.
		if (screenAlpha == 2 && (needsRedraw || isDirtyScreen)) {
			if (isDirtyScreen) {
				needsRedraw = true;
			}
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, Layout.WIDTH, Layout.HEIGHT);
			cellSprites[77].setPalette(0);
			cellSprites[77].drawWrapped(screenGraphics, bannerText, shortBuffer, Layout.CENTER_X, Layout.CENTER_Y,
					0, -1, 3, -1);
		}
	}

	private static void runDialogScreen(int key) {
		if (key == 0) {
			setHints(-1, -1, false);
			cancelPending();
			// A pending back request resumes the existing dialog instead of opening a new one. The
			// flag is cleared first, so this happens only once.
			if (backPending) {
				backPending = false;
				InputHandler.resume();
			} else {
				InputHandler.open(labels[33 + 5], 0);
			}
		}
		if (key == 1) {
			int key2 = findFreeSlot();
			int key3 = 0;
			// Both key codes of a pair map to one dialog command; unlisted keys send 0.
			switch (key2) {
			case 8:
			case 1:
				key3 = 21;
				break;
			case 14:
			case 2:
				key3 = 32;
				break;
			case 10:
			case 3:
				key3 = 23;
				break;
			case 12:
			case 4:
				key3 = 24;
				break;
			case 11:
			case 5:
			case 18:
				key3 = 25;
				break;
			case 19:
				key3 = 26;
				break;
			}
			// The screen is left only when the dialog reports the key as handled.
			boolean played = InputHandler.handleKey(key3);
			if (played) {
				setCursorAxis(6);
			}
		}
		if (key == 2) {
			InputHandler.paint(screenGraphics);
		}
		if (key == 4) {
			InputHandler.setPaused(false);
		}
		if (key == 5) {
			InputHandler.setPaused(true);
		}
	}

	/**
	 * Loads the tile layers for levelIndex, then the map size and the cell data.
	 */
	private static void drawCurrentTile() {
		Actor.setViewport(screenWidth, screenHeight, 30, 30);
		// Levels whose levelData entry is 5 load only layer 0 and skip the per-level slot table.
		if (levelData[levelIndex] == 5) {
			Actor.loadLayer(0, readAsset(4), readAsset(2), readAsset(3),
					cellSprites[82], true, 16, 0, 0);
		} else {
			// actionTable2 holds five slots per level; -1 means that layer is absent. Slot 2 is
			// not checked here.
			if (actionTable2[levelIndex * 5] != -1) {
				Actor.loadLayer(0, readAsset(4), readAsset(2), readAsset(3),
						cellSprites[82], true, 16, 0, 0);
			}
			if (actionTable2[levelIndex * 5 + 1] != -1) {
				Actor.loadLayer(1, readAsset(7), readAsset(5), readAsset(6),
						cellSprites[83], false, 16, 0, 0);
			}
			if (actionTable2[levelIndex * 5 + 3] != -1) {
				Actor.loadLayer(3, readAsset(13), readAsset(11), readAsset(12),
						cellSprites[84], false, 16, 0, 0);
			}
			if (actionTable2[levelIndex * 5 + 4] != -1) {
				Actor.loadLayer(4, readAsset(16), readAsset(14), readAsset(15),
						cellSprites[85], false, 16, 1, 1);
				hintWidth = Actor.getLayerX(4);
				hintCount = Actor.getLayerY(4);
			} else {
				// Without layer 4 the hint width is zeroed, so stale values from a previous level
				// are not used.
				hintWidth = 0;
			}
		}
		byte[] mapBytes;
		// The map asset starts with the column count at byte 0 and the row count at byte 2.
		mapCols = readShort(mapBytes = readAsset(10), 0);
		mapRows = readShort(mapBytes, 2);
		// Cells are 30 pixels, e.g. 20 columns give a map 600 pixels wide.
		mapWidth = mapCols * 30;
		mapHeight = mapRows * 30;
		cachedTileData = readAsset(8);
		// -1 bytes in the loaded tile data are turned into 0 in place.
		for (int i = 0; i < cachedTileData.length; i++) {
			if (cachedTileData[i] == -1) {
				cachedTileData[i] = 0;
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
		return cachedTileData[x + y * mapCols];
	}

	/**
	 * Values are truncated to a byte. Negative coordinates and indices past the end of the data
	 * are ignored without error.
	 */
	public static void setTileValue(int x, int y, int value) {
		int i;
		if ((i = x + y * mapCols) < cachedTileData.length && x >= 0 && y >= 0) {
			cachedTileData[i] = (byte) value;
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
		int offset = 92;
		while (pos < data.length) {
			int id = data[pos] & 255;
			pos++;
			int flags = readShort(data, pos) & 65535;
			pos += 2;
			short value1 = readShort(data, pos);
			pos += 2;
			short value2 = readShort(data, pos);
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
			entry[0] = flags;
			entry[1] = value1;
			entry[2] = value2;
			for (int j = 3; j < count + 3; j++) {
				entry[j] = readShort(data, pos);
				pos += 2;
			}
			EntityData.define(id, entry);
			// save space needed by this entity type
			short typeFlags = Constants.ENTITY_FLAGS[id];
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
			if ((typeFlags & 0x8) != 0 && EntityData.getProperty(id, 17) > 0) {
				extra += EntityData.getProperty(id, 17) << 2;
			}
			if ((typeFlags & 0x40) != 0) {
				extra += 8;
			}
			if ((typeFlags & 0x80) != 0) {
				++extra;
			}
			offset += extra;
		}
		EntityData.finishLoading(0);
		// The save buffer is sized only on the first load; later loads keep the existing array,
		// whatever size they compute.
		if (saveData == null) {
			saveData = new byte[offset];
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
	 * Splits a packed frame script into per-frame parts. Layout: a count byte, then for each frame
	 * a two-byte id, a part-count byte and two more bytes. Each part is a kind byte plus one byte,
	 * two further bytes for kinds 2 and 3, then a two-byte command count and the commands.
	 */
	private static void parseFrames(byte[] data) {
		if (data == null) {
			return;
		}
		int pos = 0;
		pos++;
		short count;
		// The frame count is the first byte of the data; every per-frame array is sized from it.
		frameTable = new byte[count = (short) data[0]][][];
		frameIds = new short[count];
		frameOffsets = new int[count][];
		for (int i = 0; i < count; i++) {
			// Ids are 16-bit with the low byte first, e.g. bytes 0x34 0x12 give 0x1234.
			frameIds[i] = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
			pos += 2;
			byte partCount = data[pos++];
			// These two header bytes are skipped and not kept anywhere.
			pos += 2;
			frameTable[i] = new byte[partCount][];
			frameOffsets[i] = new int[partCount];
			for (int part = 0; part < partCount; part++) {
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
				short cmdCount = (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
				pos += 2;
				// Start of the commands, measured from the part start, so it covers the
				// variable-length part header.
				int bodyStart = pos;
				for (int cmdIndex = 0; cmdIndex < cmdCount; cmdIndex++) {
					pos += 2;
					byte argCount = data[pos++];
					for (int arg = 0; arg < argCount; arg++) {
						byte cmd;
						// Argument types from 100 up take their size from getTableEntry; below
						// that the switch gives fixed sizes, and unknown types add nothing.
						if ((cmd = data[pos++]) >= 100) {
							pos += getTableEntry(cmd);
						} else {
							switch (cmd) {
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
								pos += (((cmd - 34) % 3 + 1) << 1) + 2;
								break;
							case 37:
							case 38:
							case 39:
								// Sizes are 2, 4 and 6 bytes for types 37, 38 and 39.
								pos += ((cmd - 34) % 3 + 1) << 1;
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
				// Two extra bytes so each copied part carries its own body offset and
				// resetFrameState can read it back without the source data.
				frameTable[i][part] = new byte[len + 2];
				frameOffsets[i][part] = bodyStart - start;
				System.arraycopy(data, start, frameTable[i][part], 0, len);
				// the body offset is kept in the two trailing bytes
				frameTable[i][part][len] = (byte) frameOffsets[i][part];
				frameTable[i][part][len + 1] = (byte) (frameOffsets[i][part] >> 8);
			}
		}
		// One start slot per frame; resetFrameState fills them with -1.
		frameStarts = new short[count];
		resetFrameState();
	}

	/**
	 * Puts every frame back to its not-started state. It must run after parseFrames, because it
	 * reads the two trailing bytes that parseFrames appends to each part. After releaseFrameData
	 * the frame loops are skipped, but the event slots are still cleared.
	 */
	private static void resetFrameState() {
		framesReady = false;
		frameCursor = -1;
		if (frameStarts != null) {
			for (int i = 0; i < frameStarts.length; i++) {
				frameStarts[i] = -1;
			}
		}
		if (frameIds != null) {
			for (int i = 0; i < frameIds.length; i++) {
				byte[][] parts = frameTable[i];
				for (int p = 0; p < parts.length; p++) {
					byte[] part = parts[p];
					// Rebuilds each part's body offset from its two trailing bytes.
					frameOffsets[i][p] = (part[part.length - 2] & 0xff)
							+ (((part[part.length - 1] << 8) & 0xff));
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
	private static void releaseFrameData() {
		frameTable = null;
		frameIds = null;
		frameStarts = null;
		frameOffsets = null;
	}

	public static void drawScreenBackground(int fadeValue) {
		selectScript(fadeValue, false, false, true);
	}
}
