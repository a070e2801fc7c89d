import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
	public static int screenMode;
	private static int blinkTimer;
	private static int[] intValues;
	private static int[] altTable;
	private static int[] bossItems;
	private static String[] textLines;
	static int[] levelData;
	private static byte[] actionTable2;
	private static int[] activeItems;
	private static int hintTimer;
	private static int aimY;
	private static int hitCount;
	private static boolean musicOn;
	private static boolean toggleState;
	private static boolean altToggle;
	static int bannerIndexA;
	static int bannerIndexB;
	private static int[] layoutValues;
	private static int[] offsetValues;
	private static int[] optionItems;
	private static int[] dialogItems;
	private static int[] settingItems;
	private static int[] pauseMenuItems;
	private static int[] introMenuItems;
	private static int[] gaugeValues;
	public static int[] menuEntries;
	public static int selectedIndex;
	private static int burstCount;
	private static int buttonKind;
	public static boolean musicEnabled;
	public static String[] labels;
	private static String[] alternateStrings;
	public static byte[] soundData;
	private static int readOffset;
	private static byte[] entityTable;
	public static int stageProgress;
	public static int elapsedMillis;
	public static int stageBonus;
	public static int collectedCount;
	static short[][][] mapLayers;
	static Sprite[] cachedSprites;
	private static MenuCursor hud;
	static int[][] gridValues;
	private static int phase;
	private static int menuTimer;
	private static int menuState3;
	private static boolean canSelect;
	private static boolean isPlayingOutro;
	private static boolean musicOption;
	private static boolean altSoundOption;
	private static boolean soundOption;
	private static boolean vibrationOn;
	private static boolean menuLocked;
	private static int lastKeyAction;
	public static boolean highlightActive;
	public static int cutsceneStep;
	private static String[] levelNames;
	private static int[] dialogCharCounts;
	private static int[] dialogOffsets;
	private static int currentLine;
	private static int selectionStep;
	public static int scoreValue;
	public static int coins;
	public static int hudOffset;
	public static int hintWidth;
	public static int hudLimit;
	private static byte[] levelEntries;
	public static short[] shortValues;
	public static Device[][] entityGrid;
	private static short[] spriteIds;
	public static Sprite[] sprites;
	private static String bannerText;
	private static int menuCursorRow;
	private static int menuCursorCol;
	private static short[] shortBuffer;
	private static boolean needsRedraw;
	public static int levelIndex;
	private static SoftKeys softKeys;
	public static int displayMode;
	public static Graphics screenGraphics = null;
	private static Graphics backBuffer = null;
	private static long clockMillis;
	static int screenWidth = 640;
	static int screenHeight = 360;
	static Display display;
	private static MIDlet midlet;
	private static int lastState = -1;
	static int frameDelta;
	private static long nextVibrateTime;
	static int[][] animTable;
	private static Image backgroundImage;
	private static Graphics altScreen;
	private static int backBufferCleared;

	private void runIntroScreen(int p) {
		switch(p) {
			case 0: { // init
				setMenu(13, introMenuItems, 9);
				setHints(2, -1, false);
				buildSlots(0, 8, 0, 3, 0, 3);
				resetSlotStates(8, 0);
				initMenu();
				menuCursorRow = menuCursorCol = 1;
				menuCursorCol = 0;
				needsRedraw = true;
				initLayout();
				menuState3 = 3;
				// Sound only selects 0, alternate sound only selects 1, neither selects 2. With
				// both set, selectedIndex keeps its previous value.
				if (altSoundOption || soundOption) {
					if (altSoundOption && !soundOption) {
						selectedIndex = 1;
					} else if (!altSoundOption && soundOption) {
						selectedIndex = 0;
					}
				} else {
					selectedIndex = 2;
				}
				renderOverlay();
				// hitCount is reused as the scroll position of the results screen.
				hitCount = 390;
				break;
			}
			case 3: {
				gaugeValues[3] = selectedIndex;
				break;
			}
			case 1: { // update
				updateSelection();
				int keycode = findPressedKey();
				// Keys 5, 18 and 11 confirm; they are ignored while menuState3 is 2.
				if (menuState3 != 2 && (keycode == 5 || keycode == 18 || keycode == 11)) {
					isPlayingOutro = true;
					menuState3 = 1;
					menuState3 = 1;
					burstCount = 4;
					hintTimer = 9;
					if (selectedIndex == 0) {
						altSoundOption = false;
						soundOption = true;
						setOption(0, 0, false);
					} else if (selectedIndex == 1) {
						altSoundOption = true;
						soundOption = false;
						setOption(0, 8, false);
					} else if (selectedIndex == 2) {
						selectionStep = 0;
						altSoundOption = false;
						soundOption = false;
						clearChoice();
					}
					burstCount = 4;
					hintTimer = 9;
					if (burstCount == 2) {
						phase = 3;
					} else {
						highlightSlot();
						phase = 2;
						menuTimer = 1000;
					}
				} else if (canSelect && menuState3 != 2 && keycode == 19) {
					// Cancel
					isPlayingOutro = true;
					canSelect = false;
					menuState3 = 1;
					setOption(0, 9, false);
					burstCount = 4;
					hintTimer = 9;
					if (burstCount == 2) {
						phase = 3;
					} else {
						highlightSlot();
						phase = 2;
						menuTimer = 1000;
					}
				}
				updateMenuAnim();
				updateTransition(true);
				break;
			}
			case 2: { // Drawing
				if (!musicEnabled) {
					// Without music enabled only the prompt is drawn and the gradient panel is
					// skipped.
					screenGraphics.drawImage(backgroundImage, 0, 0, 0);
					drawPage(8);
					sprites[77].setTileValue(0);
					sprites[77].drawText(screenGraphics, labels[31], Layout.promptX, 37, 3);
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

	private static void runPauseMenu(int p) {
		switch(p) {
			case 0: { // init
				setMenu(13, pauseMenuItems, 9);
				if (buttonKind == 4) {
					// buttonKind picks the option edited: 4 sound, 1 music, 2 vibration. The
					// cursor starts on 0 when the option is on.
					selectedIndex = (soundOption ? 0 : 1);
				} else {
					selectedIndex = (musicOption ? 0 : 1);
				}
				setHints(2, 0, false);
				menuCursorRow = menuCursorCol = 1;
				menuCursorCol = 0;
				needsRedraw = true;
				hud.flags &= ~1;
				hud.setFlags(0, 1);
				// The cursor y follows the row: 172 for row 0, 195 for row 1.
				if (selectedIndex == 1) {
					hud.setPosition(225, 195);
				} else {
					hud.setPosition(225, 172);
				}
				buildSlots(13, 4, 0, 3, 0, 3);
				initMenu();
				break;
			}
			case 1: { // update
				updateSelection();
				int keycode;
				keycode = findPressedKey();
				if (keycode == 18 || keycode == 5 || keycode == 11) {
					setOption(0, 8, false);
					// Only the low 28 bits hold the entry id: 36 turns the option on, 37 turns it
					// off.
					if ((menuEntries[selectedIndex] & 0xfffffff) == 36) {
						switch (buttonKind) {
							case 2: {
								vibrationOn = true;
								applyChoice();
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
								applyChoice();
								setOption(0, 8, false);
								break;
							}
							case 4: {
								soundOption = true;
								applyChoice();
								setOption(0, 0, false);
								break;
							}
						}
					} else if ((menuEntries[selectedIndex] & 0xfffffff) == 37) {
						switch (buttonKind) {
							case 2: {
								vibrationOn = false;
								applyChoice();
								break;
							}
							case 1: {
								clearChoice();
								musicOption = (false);
								applyChoice();
								break;
							}
							case 4: {
								clearChoice();
								soundOption = false;
								applyChoice();
								break;
							}
						}
					}
					burstCount = 4;
					hintTimer = 9;
					highlightSlot();
					phase = 2;
					menuTimer = 1000;

				} else if (keycode == 19) {
					setOption(0, 9, false);
					phase = 2;
					menuTimer = 1000;
					burstCount = 4;
					hintTimer = 9;
				}
				boolean updated = advanceTransition(frameDelta);
				if (updated) {
					needsRedraw = true;
					if (phase == 3) {
						startTransition(burstCount, hintTimer, activeItems);
					}
				}
				needsRedraw = true;
				updateTransition(true);
				break;
			}
			case 2: { // Drawing
				int index = -1;
				switch(buttonKind) {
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
				// The heading label follows buttonKind, the same mapping as in init.
				sprites[77].drawText(screenGraphics, labels[(index % 1024)], screenWidth>>1, (Metrics2.headerTop + 10) + 3, 3);
				drawMenu(Metrics2.listTop + (Metrics2.listHeight>>1));
				setClip(screenGraphics, 0, 0, screenWidth, screenHeight);
				needsRedraw = false;
				break;
			}
		}
	}

	private static void loadLevel(boolean newGame) {
		// With a non-empty save this restores and returns. Otherwise the loop repeats the resets
		// once with newGame false and falls through to a fresh spawn. collectedCount is
		// incremented even when the save turns out empty.
		while (true) {
			lastKeyAction = -1;
			Device.resetEntities();
			resetFrameState();
			Device.resetLists();
			if (!newGame) {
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
						entity = entity.next;
						entity.linked.restore();
						continue;
					}
					if (entity.id > 0 && entity != Device.player || entity == Device.partner) {
						if (!entity.hasFlag(8192) && entity != Device.partner && entity.kind >= 0) {
							// the mask tells which parts of the entity were saved
							short flags = Constants.saveMasks[entity.kind];
							// readOffset runs across the whole entity list, so reads must follow
							// the record layout exactly. The order is position (2+2), status
							// (4+4), bounds (4×2), stats (4 each), animation (2+2+4), action
							// (2+2+4+4), then the flag byte. A size or order change shifts every
							// later entity.
							if ((flags & 2) != 0) {
								entity.setX(readShort(soundData, readOffset));
								readOffset += 2;
								entity.setY(readShort(soundData, readOffset));
								readOffset += 2;
							} else {
								entity.setX(entity.spawnData[1]);
								entity.setY(entity.spawnData[2]);
							}
							if ((flags & 0x10) != 0) {
								entity.status = readInt(soundData, readOffset);
								readOffset += 4;
								entity.statusExtra = readInt(soundData, readOffset);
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
								entity.minX = readShort(soundData, readOffset) << 8;
								readOffset += 2;
								entity.minY = readShort(soundData, readOffset) << 8;
								readOffset += 2;
								entity.maxX = readShort(soundData, readOffset) << 8;
								readOffset += 2;
								entity.maxY = readShort(soundData, readOffset) << 8;
								readOffset += 2;
							} else {
								entity.resetBounds();
							}
							if ((flags & 8) != 0 && entity.stats != null) {
								for (int i3 = 0; i3 < entity.stats.length; i3++) {
									entity.stats[i3] = readInt(soundData, readOffset);
									readOffset += 4;
								}
							}
							if ((flags & 0x40) != 0) {
								short anim = readShort(soundData, readOffset);
								readOffset += 2;
								short frameIndex = readShort(soundData, readOffset);
								readOffset += 2;
								int animState = readInt(soundData, readOffset);
								readOffset += 4;
								// The frame keeps the high half in place, unshifted: 0x00030001
								// gives frame 0x30000 and flip 1.
								int frame = animState & ~0xffff;
								int flip = animState & 0xffff;
								// -86065491 marks an entity without a saved animation
								if (animState != -86065491) {
									entity.animId = animState;
									entity.clearFlag(4194304);
									entity.playAnim(anim, frame, flip);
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
								int weaponId = readShort(soundData, readOffset) << 16;
								readOffset += 2;
								short ammo = readShort(soundData, readOffset);
								readOffset += 2;
								int ammo2 = readInt(soundData, readOffset);
								readOffset += 4;
								int flip2 = readInt(soundData, readOffset);
								readOffset += 4;
								// An entity already carrying flag 4096 keeps its current action;
								// the saved action bytes are still consumed.
								if (!entity.hasFlag(4096)) {
									entity.startAction(weaponId, ammo);
									entity.actionArg = ammo2;
									entity.actionArg2 = flip2;
								}
							}
							// The flag byte is read, and readOffset advanced, only when bit 0x80
							// is set, because && short-circuits. When the bit is clear nothing is
							// consumed.
							if ((flags & 0x80) != 0 && soundData[readOffset++] != 0) {
								entity.setFlag(4096);
							}
							// Flag 4096 decides the resume state: -3 when set, -2 otherwise.
							if (!entity.hasFlag(4096)) {
								entity.setState(-2, 0, 0);
							} else {
								entity.setState(-3, 0, 0);
							}
						}
					}
					entity = entity.next;
				}
				Device entity4;
				if ((entity4 = Device.entityLists[1]) != null) {
					for (; entity4 != null; entity4 = entity4.next) {
						if (entity4.id > 0 && entity4 != Device.player || entity4 == Device.partner) {
							Device entity6 = entity4;
							// look up the 6-byte record of this entity
							byte[] soundData2 = new byte[6];
							// Records are 6 bytes: byte 0 is compared with the id and bytes 2 to 5
							// hold the status. If no record matches, the status is read from an
							// all-zero buffer.
							for (int offsetTemp = 0; offsetTemp < entityTable.length; offsetTemp += 6) {
								if (entityTable[offsetTemp] == entity6.id) {
									System.arraycopy(entityTable, offsetTemp, soundData2, 0, 6);
									break;
								}
							}
							entity6.status = readInt(soundData2, 2);
						}
					}
				}

				// Level type 2 empties the boss energy, type 5 fills it to 100, any other type
				// resets the partner.
				if (levelData[levelIndex] == 2) {
					Device.boss.setEnergy(0);
				} else if (levelData[levelIndex] == 5) {
					Device.boss.setEnergy(100);
				} else {
					Device.partner.setMode(3);
					Device.spawnEffect(Device.partner.posX, Device.partner.posY, 30, 3);
				}
				Device.player.setState(-2, -1, -1);
				setCursorAxis(16);
				return;
			}
			// no saved state: start the level fresh
			newGame = false;
		}
		Device.clearWorld();
		int[] flgs = new int[6];
		flgs[0] = -10;
		flgs[3] = -1;
		flgs[4] = 768;
		Device.spawn(506, flgs);
		if (levelData[levelIndex] == 5) {
			Device.spawn(507, flgs);
			Device.spawn(501, flgs);
		} else {
			// actionTable2 holds five bytes per level; -1 means the object is not spawned. Byte 2
			// is not checked here.
			if (actionTable2[levelIndex * 5] != -1) {
				Device.spawn(501, flgs);
			}
			if (actionTable2[levelIndex * 5 + 1] != -1) {
				Device.spawn(502, flgs);
			}
			if (actionTable2[levelIndex * 5 + 4] != -1) {
				Device.spawn(505, flgs);
			}
			if (actionTable2[levelIndex * 5 + 3] != -1) {
				Device.spawn(504, flgs);
			}
		}
		Device.spawn(500, flgs);
		// specialStage and finalStage are never both set: type 2 sets the first, type 5 the
		// second.
		if (levelData[levelIndex] == 2) {
			Device.boss = Device.spawn(520, flgs);
			Device.specialStage = true;
			Device.finalStage = false;
		} else if (levelData[levelIndex] == 5) {
			Device.boss = Device.spawn(520, flgs);
			Device.finalStage = true;
			Device.specialStage = false;
			sprites[bannerIndexA].setTileValue(0);
			sprites[bannerIndexB].setTileValue(0);
			coins = 0;
			hintWidth = 214;
		} else {
			Device.specialStage = false;
			Device.finalStage = false;
		}
		loadEntries(levelEntries);
		setCursorAxis(16);
	}

	private static void runTitleScreen(int p) {
		switch(p) {
			case 0: { // init
				if (screenMode == 21) {
					if (InputHandler.hasPointer()) {
						setHints(-1, 4, false);
					} else {
						setHints(5, -1, false);
					}
				} else {
					setHints(2, -1, false);
				}
				String str = labels[156];
				bannerText = str;
				String version = midlet.getAppProperty("MIDlet-Version");
				bannerText = formatMessage(str, new String[] {version});
				shortBuffer = sprites[76].wrapText(bannerText, screenWidth - 80, false);
				aimY = screenHeight - 32;
				break;
			}
			case 1: { // update
				int key = pollKey();
				int speed = 4;
				if (key == 19) {
					// In mode 21, leaving uses key 19 without a pointer and key 18 with one.
					if (screenMode == 21) {
						if (!InputHandler.hasPointer()) {
							activeItems = bossItems;
							hintTimer = 6;
							setCursorAxis(4);
							setOption(0, 8, false);
						}
					} else {
						setOption(0, 9, false);
						setCursorAxis(6);
					}
				} else if (isKeyDown(2) || isKeyDown(14)) {
					// Holding key 2 or 14 doubles the scroll speed from 4 to 8.
					speed = 8;
				} else if (key == 18 && screenMode == 21) {
					if (InputHandler.hasPointer()) {
						activeItems = bossItems;
						hintTimer = 26;
						setCursorAxis(4);
						setOption(0, 8, false);
					}
				}
				// scroll the text up and restart it once it has left the screen
				Sprite font = sprites[76];
				// shortBuffer[0] holds the line count minus one. For 5 lines of height 20 with
				// spacing 4, the height is 5*20 + 4*4 = 116.
				int lines = shortBuffer[0] + 1;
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
				sprites[77].setTileValue(0);
				sprites[77].drawText(screenGraphics, labels[86], Layout.titleX, 18, 3);
				drawLevelInfo();
				// The scrolling text is clipped to a band from y = 50, 120 pixels shorter than the
				// screen.
				setClip(screenGraphics, 0, 50, screenWidth, screenHeight - 120);
				sprites[76].setTileValue(0);
				sprites[76].drawWrapped(screenGraphics, bannerText, shortBuffer, screenWidth>>1, aimY, 0, 999, 17, -1);
				drawBanner();
				// The upper half fades from transparent to opaque black, and the lower half back
				// again, so the text fades at both edges.
				buildGradientRows(0, 50, screenWidth, screenHeight>>1, 0, -16777216, 16);
				buildGradientRows(0, screenHeight>>1, screenWidth, screenHeight>>1, -16777216, 0, 16);
				softKeys.draw(screenGraphics, 8);
				break;
			}
		}

	}

	private static void drawLevelInfoRow() {
		String text;
		int clipX;
		Graphics g = screenGraphics;
		Sprite sprite = sprites[77];
		// currentLine is 1-based; a null name draws nothing.
		if ((text = levelNames[currentLine - 1]) == null) {
			return;
		}
		short[] clip2 = sprite.wrapText(text, 290, false);
		int buffer = 0;
		int cat_id = dialogCharCounts[currentLine - 1];
		int cat_dialog_pos = dialogOffsets[currentLine - 1];
		if (cat_dialog_pos < 2) {
			clipX = 123;
			sprites[15].drawFrame(screenGraphics, 8, 0, 26, 0, 0, 0);
		} else {
			clipX = 135;
			sprites[15].drawFrame(screenGraphics, 8, 0, 26, 0, 0, 0);
		}
		// start at the last group of three lines
		for (; buffer < clip2[0] - 3; buffer += 3) {
		}
		sprite.drawWrapped(g, text, clip2, 135, 37, buffer, 3, 20, -1);
		sprite.flushText();
		sprite.resetText();
		// The animation frame cycles through the frame count of cat_id as blinkTimer grows.
		sprites[15].drawAnimFrame(screenGraphics, cat_id, blinkTimer % sprites[15].getFrameCount(cat_id), 97, clipX, 0, 0, 0);
	}

	static String getText(int imgId, int index) {
		if (imgId == 0) {
			// Indexes wrap at 1024, so a non-negative 1055 reads entry 31. imgId 0 reads labels;
			// any other value reads alternateStrings.
			return labels[index % 1024];
		}
		return alternateStrings[index % 1024];
	}

	private void runResultsScreen(int p) {
		switch(p) {
			case 0: { // init
				setHints(-1, -1, false);
				printLine("/7");
				if (cachedSprites[2] == null) {
					cachedSprites[2] = loadSprite(2, 1, true, true);
				}
				releaseResources();
				lastState = 1;
				lastKeyAction = -1;
				setOption(0, 1, false);
				Device.centerView(Device.player.posX - 210, Device.player.posY - 165);
				// Drawing goes to altScreen when it exists, else to the back buffer.
				if (altScreen == null) {
					screenGraphics = backBuffer;
				} else {
					screenGraphics = altScreen;
				}
				backBufferCleared = 1;
				animTable[1][4] = 1;
				break;
			}
			case 3: {
				collectedCount = 0;
				break;
			}
			case 1: { // update
				int keyResult = pollKey();
				if (keyResult == 11 || keyResult == 5) {
					// levelIndex 8 leads to mode 21 instead of another level.
					boolean seenEndingBefore = levelIndex == 8;
					musicOn = false;
					hintTimer = -1;

					if (!seenEndingBefore) {
						// cutsceneStep 3 goes to the boss items. Any other step advances
						// levelIndex by one.
						if (cutsceneStep == 3) {
							hintTimer = 7;
							activeItems = bossItems;
							setCursorAxis(4);
						} else {
							// Switch to next level
							hintTimer = 16;
							activeItems = altTable;
							levelIndex++;
							setCursorAxis(4);
						}
					} else {
						setCursorAxis(21);
					}
				}
				Device.updateAll(0);
				break;
			}
			case 2: { // Drawing
				// The first drawn frame only stops the player and redraws.
				if (blinkTimer == 1) {
					if (Device.player.isActive()) {
						Device.player.stop();
					}
					redraw();
					return;
				}
				if (blinkTimer < 13) {
					redraw();
				}
				int x = (screenWidth >> 1);
				int y = (screenHeight >> 1);
				screenGraphics.drawImage(backgroundImage, x + 22, y + 30, 3);

				drawLayer(mapLayers[6][0], 0, 0);
				// Singular and plural labels are chosen by count; 1 or less uses the second.
				if (Device.player.stats[1] > 1) {
					sprites[78].drawText(screenGraphics, labels[292], 355, 112, 0);
				} else {
					sprites[78].drawText(screenGraphics, labels[345], 355, 112, 0);
				}
				if (collectedCount > 1) {
					sprites[78].drawText(screenGraphics, labels[295], 355, 142, 0);
				} else {
					sprites[78].drawText(screenGraphics, labels[222], 355, 142, 0);
				}
				sprites[78].drawText(screenGraphics, labels[296], 355, 172, 0);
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
				sprites[78].drawText(screenGraphics, "" + Device.player.stats[1], Layout.valueX, 112, 9);
				sprites[78].drawText(screenGraphics, "" + collectedCount, Layout.valueX, 142, 9);
				sprites[78].drawText(screenGraphics, "" + minText + " : " + secText, Layout.valueX, 172, 9);
				sprites[77].measureText(labels[223], null);
				hitCount -= 2;
				// The text moves 2 pixels per frame, then jumps from past its left end to width +
				// 225.
				if (hitCount < -Sprite.measuredWidth - 225) {
					hitCount = Sprite.measuredWidth + 225;
				}
				// The prompt shows for 10 frames and hides for 10.
				if (blinkTimer % 20 < 10) {
					sprites[77].drawText(screenGraphics, labels[223], screenWidth >> 1, 315, 3);
				}
				// fade in from white during the first frames
				if (blinkTimer < 12) {
					// Alpha stays 255 below frame 4, then falls: frame 8 gives 255 - 85 = 170 and
					// frame 11 gives 107. At frame 12 the overlay stops, from 107 straight to
					// none.
					int a = 255 - (255 * (blinkTimer - 4) / 12 & 0xff);
					if (blinkTimer < 4) {
						a = 255;
					}
					setFillColor(0xffffff | a << 24);
					fillRect2(screenGraphics, 0, 0, screenWidth, screenHeight);
				}
				break;
			}
		}
	}

}
