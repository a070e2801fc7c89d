import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {

	public static int mode;
	public static int stage;
	private static int blinkTimer;
	private static int[] pixelBuffer;
	private static int[] levelCoins;
	private static int[] bestScores;
	private static int[] fontHeights;
	static final int[] levelData;
	private static int aimX;
	private static boolean fadeIn;
	static int tickCount;
	private static int[] introItems;
	private static int[] gameMenuItems;
	private static int[] mainMenuItems;
	private static int[] menuStates;
	public static int[] gaugeValues;
	public static int selectedIndex;
	public static int bombCount;
	private static int menuVisibleRows;
	private static int burstCount;
	public static boolean cheatActivated;
	private static boolean hasPendingInput;
	private static int bossMaxHp;
	public static int gameMode;
	public static String[] labels;
	public static byte[] saveData;
	private static byte[] entityTable;
	public static int[] bootValues;
	public static int difficulty;
	private static byte[] scoreData;
	public static int elapsedTime;
	public static int pauseTime;
	static short[][][] frameData;
	private static int phase;
	private static int menuTimer;
	private static int menuState3;
	private static boolean canSelect;
	private static boolean canBack;
	private static boolean isPlayingOutro;
	private static int[] soundDurations;
	private static String[] soundNames;
	private static boolean soundEnabled;
	private static boolean musicEnabled;
	private static boolean settingEnabled;
	private static boolean dirty;
	private static byte[] dataBuffer;
	private static byte[][] animFrames;
	private static int[] stripOrder;
	public static int pendingCommand;
	private static int[] labelsLevelTimes;
	private static int[] cheatCodeA;
	private static int[] cheatCodeB;
	private static boolean cheatsEnabled;
	private static int cheatIndexB;
	private static int cheatIndexA;
	public static boolean debugOverlay;
	public static boolean cheatFlagB;
	public static boolean cheatFlagC;
	private static boolean overlayFlag;
	private static Image fadeImage;
	public static int levelScore;
	public static int totalScore;
	public static int bonusScore;
	public static int highScore;
	public static int timeScore;
	public static boolean flushTasks;
	private static int levelToApply;
	public static int menuResult;
	public static boolean gameLoaded;
	public static int hudHideTimer;
	private static int levelToLoad;
	private static short[] emptyShorts;
	public static Sprite[] cellSprites;
	private static int bannerTimer;
	private static int bannerIndex;
	private static boolean needsRedraw;
	private static boolean hasWinScreen;
	private static boolean cheatFlagA;
	public static int levelIndex;
	private static HudPanel hud;
	public static int menuIndex;
	private static int lastLevel;
	private static Device previousEntity;
	private static Actor backgroundMenu;
	private static int hudX;
	private static int hudY;
	public static boolean isHudVisible;
	public static int messageTimer;
	public static String playerName;
	public static boolean isNetworked;
	public static String serverAddress;
	public static int connectionState;
	public static int recordKey;
	public static Graphics screenGraphics = null;
	static int exitCode;
	private static boolean isDirtyScreen;
	static int screenWidth = 640;
	static int screenHeight = 360;
	static int frameDelta;
	private static Image backgroundImage2;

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
			dataBuffer = new byte[44];
			for (int id = 0; id < 44; id++) {
				dataBuffer[id] = 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		loadStringTable("/0");
	}

	private static boolean isSoundBankReady(int channel) {

		try {
			return Actor.isPlaying(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// A value of 1 in dataBuffer means the sound is not loaded
	private static void setOption(int channel, int id, boolean loop) {
		// Id −1 means no sound.
		if (id == -1 || dataBuffer[id] == 1) {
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
				.append(soundDurations[id]);
		// A loop count of 0 is passed for looping sounds, 1 for a single play.
		Actor.play(0, id, loop ? 0 : 1, 100, soundDurations[id]);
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

	public static void setStage(int id) {
		setOption(0, id, false);
	}

	public static void queueSound(int id) {
		setOption(0, id, false);
	}

	private static void playSoundEntry(int id, boolean loop) {
		setOption(0, id, loop);
	}

	private static void updateMusic() {
		if (musicEnabled && !soundEnabled) {
			// Levels 0, 1, 2, 6 and 8 use sound 3; every other level uses sound 4.
			if (levelIndex != 0 && levelIndex != 1 && levelIndex != 2 && levelIndex != 6
					&& levelIndex != 8) {
				setOption(0, 4, true);
			} else {
				setOption(0, 3, true);
			}
		}

		if (!musicEnabled && soundEnabled) {
			if (levelIndex == 2 || levelIndex == 6 || levelIndex == 8) {
				setOption(0, 36, false);
				return;
			}

			if (levelIndex == 0 || levelIndex == 1) {
				setOption(0, 37, false);
				return;
			}

			if (levelIndex == 3 || levelIndex == 7) {
				setOption(0, 38, false);
				return;
			}

			setOption(0, 39, false);
		}

	}

	private static void syncSoundBank() {
		if (isSoundBankReady(0)) {
			Actor.stop();
		}

	}

	private static boolean isMusicId(int id) {
		return id >= 7 && id < 44;
	}

	// Per level (row), marks which sounds (column) may be unloaded: 0 keeps the sound loaded
	private static void initSoundFlags() {
		int level = 0;

		while (true) {
			if (level >= 9) {

				animFrames[0][36] = 0;
				animFrames[0][38] = 0;
				animFrames[0][39] = 0;
				animFrames[0][40] = 0;
				animFrames[0][23] = 0;
				animFrames[0][32] = 0;
				animFrames[0][29] = 0;
				animFrames[0][30] = 0;
				animFrames[0][31] = 0;
				animFrames[1][36] = 0;
				animFrames[1][38] = 0;
				animFrames[1][39] = 0;
				animFrames[1][40] = 0;
				animFrames[1][29] = 0;
				animFrames[1][30] = 0;
				animFrames[1][32] = 0;
				animFrames[2][37] = 0;
				animFrames[2][38] = 0;
				animFrames[2][39] = 0;
				animFrames[2][40] = 0;
				animFrames[2][32] = 0;
				animFrames[3][36] = 0;
				animFrames[3][37] = 0;
				animFrames[3][39] = 0;
				animFrames[3][40] = 0;
				animFrames[3][32] = 0;
				animFrames[4][36] = 0;
				animFrames[4][37] = 0;
				animFrames[4][38] = 0;
				animFrames[4][32] = 0;
				animFrames[5][36] = 0;
				animFrames[5][37] = 0;
				animFrames[5][38] = 0;
				animFrames[5][40] = 0;
				animFrames[5][32] = 0;
				animFrames[6][37] = 0;
				animFrames[6][38] = 0;
				animFrames[6][39] = 0;
				animFrames[6][40] = 0;
				animFrames[6][32] = 0;
				animFrames[7][36] = 0;
				animFrames[7][37] = 0;
				animFrames[7][39] = 0;
				animFrames[8][37] = 0;
				animFrames[8][38] = 0;
				animFrames[8][39] = 0;
				animFrames[8][32] = 0;
				return;
			}

			// Each of the 9 rows starts at 1 and only the listed ids are cleared, so levelIndex
			// must stay below 9.
			for (int id = 0; id < 44; ++id) {
				animFrames[level][id] = 1;
			}

			++level;
		}
	}

	private static boolean isSoundAllowed(int level, int id) {
		return animFrames[level][id] == 1;
	}

	private static boolean isKeptSound(int id) {
		for (int index = 0; index < stripOrder.length; ++index) {
			if (id == stripOrder[index]) {
				return true;
			}
		}

		return false;
	}

	private static void resetSoundLoads() {

		try {
			printLine("/2");

			// If a load throws, the ids before it stay marked as loaded and the rest keep 1.
			for (int index = 0; index < stripOrder.length; ++index) {
				int soundId = stripOrder[index];
				Actor.load("/2", soundId, true);
				dataBuffer[stripOrder[index]] = 0;
			}

			releaseResources();
		} catch (Exception ex) {
		}

	}

	private static void unloadUnusedSounds(int level) {
		try {
			for (int id = 0; id < 44; ++id) {
				// A sound is unloaded only when it is not in stripOrder, is loaded, and its flag
				// for the level is 0.
				if (!isKeptSound(id) && dataBuffer[id] == 0
						&& !isSoundAllowed(level, id)) {
					new StringBuffer().append("unload sound id =").append(id);
					Actor.unload(id);
					dataBuffer[id] = 1;
				}
			}

			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// Draws the HUD, the message ticker, the popup text, debug info and the touch controls
	private void drawHud() {
		int width = screenWidth;
		int height = screenHeight;
		setBounds(screenGraphics, 0, 0, width, height);
		Device.renderScene();
		// The pending entity gets event 14 at most once and is dropped either way.
		if (previousEntity != null) {
			if (previousEntity.hasFlag(32) || previousEntity.hasFlag(4096)) {
				previousEntity = null;
			} else {
				previousEntity.trigger(14, -1, -1);
				previousEntity = null;
			}
		}

		if (!isNetworked && hudHideTimer <= 0) {
			if (isHudVisible) {
				isHudVisible = false;
			} else {
				backgroundMenu.render();
				int frame = 9;
				if (Device.isMounted()) {
					frame = 4;
				}

				if (Device.special) {
					frame = 8;
				}

				// The checks run in order, so this frame wins over the mounted and special frames.
				if (levelData[levelIndex] == 3) {
					frame = 21;
				}

				cellSprites[15].drawFrame(screenGraphics, frame, 0, 0, 0, 0, 0, 0);

				if (levelData[levelIndex] == 3 && Device.player.hasAbility(0x00200000)) {
					cellSprites[15].drawFrame(screenGraphics, 17, 0, 345, 15, 0, 0, 0);
					// Clip height follows angleTable[7] out of 90: a value of 45 shows 15 of the
					// 30 gauge pixels.
					setBounds(screenGraphics, 345, 18, 30, 30 * Device.player.angleTable[7] / 90);
					cellSprites[15].drawFrame(screenGraphics, 18, 0, 345, 15, 0, 0, 0);
				}

				int hurt;
				// The mount's hurt timer is doubled before scaling: a timer of 100 gives 3 when
				// mounted and 1 on foot.
				if ((hurt = Device.isMounted() ? (Device.mount.getHurtTimer() << 1) / 64 : Device.player.getHurtTimer() / 64) > 0) {
					setBounds(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
					if (difficulty == 0) {
						cellSprites[16].drawFrame(screenGraphics, 40, hurt, 0, 0, 0, 0, 0);
					} else {
						cellSprites[16].drawFrame(screenGraphics, 23, hurt, 0, 0, 0, 0, 0);
					}
				}

				// The gauge above narrowed the clip, so it is reset before the number is drawn.
				setBounds(screenGraphics, 0, 0, Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT);
				cellSprites[76].drawNumber(screenGraphics, Device.player.angleTable[1], 10, 0, hudX, hudY, 0, true);
				Device.player.trigger(14, -1, -1);
			}
		}

		// Ticker that slides in, stays and slides out again
		if (messageTimer > 0 && playerName != null && Device.player.state != 13) {
			try {
				Sprite font;
				(font = cellSprites[77]).layoutText(playerName, null);
				int slide = Sprite.textWidth + 10;
				// From 3300 up the text slides in: with a slide of 110 and a timer of 3450 the
				// offset is −55. Between 300 and 3299 it rests; below 300 the band drops and the
				// text slides back out.
				if (messageTimer >= 3300) {
					buildGradientRows(0, 315, Layout.SCREEN_WIDTH, Layout.TICKER_HEIGHT, 0, 0xFF000000, 32);
					int offset = -(slide * (messageTimer - 3300) / 300);
					cellSprites[77].drawString(screenGraphics, playerName, offset + 30, 330, 0);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(offset, 345, 30 + Sprite.textWidth + 10, 2);
				} else if (messageTimer >= 300) {
					buildGradientRows(0, 315, Layout.SCREEN_WIDTH, Layout.TICKER_HEIGHT, 0, 0xFF000000, 32);
					cellSprites[77].drawString(screenGraphics, playerName, 30, 330, 0);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(0, 345, 30 + Sprite.textWidth + 10, 2);
				} else {
					buildGradientRows(0, 315 + Layout.TICKER_HEIGHT * (300 - messageTimer) / 300,
									 Layout.SCREEN_WIDTH, Layout.TICKER_HEIGHT, 0, 0xFF000000, 32);
					int offset = -slide * (300 - messageTimer) / 300;
					cellSprites[77].drawString(screenGraphics, playerName, offset + 30, 330, 0);
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(offset, 345, 30 + Sprite.textWidth + 10, 2);
				}

				// The timer counts in frameDelta units, so the ticker lasts the same time at any
				// frame rate.
				messageTimer -= frameDelta;
			} catch (Exception ex) {
			}
		}

		if (isNetworked) {
			// The flag is cleared before drawing, so the panel is shown for one frame even if
			// drawing throws.
			isNetworked = false;

			try {
				Sprite font;
				short[] lines = (font = cellSprites[77]).wrapText(serverAddress, 330, true);
				buildGradientRows(0, 0, Layout.SCREEN_WIDTH, 165, 0xFF000000, 0, 32);
				font.drawWrapped(screenGraphics, serverAddress, lines, 15, 15, 0, 999, 20, 0xFFFFFFFF);
			} catch (Exception ex) {
			}
		}

		// This value marks the scrolling notice as inactive; once recordKey passes the screen
		// width it is set back to it.
		if (recordKey != -86065491 && connectionState > 0) {
			// The label is hidden on every fifth blinkTimer value, which makes it blink.
			if (blinkTimer % 5 != 0) {
				cellSprites[77].setPalette(0);
				cellSprites[77].drawString(screenGraphics, labels[234], Layout.CENTER_X, 60, 17);
			}

			if ((recordKey += 7) >= Layout.SCREEN_WIDTH) {
				recordKey = -86065491;
			}

			connectionState -= frameDelta;
			if (stage == 12) {
				connectionState = 0;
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
			if (Device.activeScript == -1) {
				// Key 56 is suppressed only in these player states, so the pad does not show that
				// press when it has no effect.
				if (Device.player.status == 65536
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
		isDone();
		int key = findFreeSlot();
		// findFreeSlot is read again after isDone, so both cheat checks see the same key.
		if (cheatsEnabled && key == 17) {
			cheatFlagA = !cheatFlagA;
			cheatFlagB = !cheatFlagB;
			cheatFlagC = !cheatFlagC;
		}

		// Second key sequence, only while cheats are on, toggles the debug overlay
		if (cheatsEnabled && key == cheatCodeB[cheatIndexB]) {
			if (++cheatIndexB == cheatCodeB.length) {
				cheatIndexB = 0;
				debugOverlay = !debugOverlay;
			}
		} else if (key != -1) {
			cheatIndexB = 0;
		}

		Device.tick++;
		if (hasPendingTask()) {
			runPendingTask();
		} else if (!gameLoaded && levelToLoad > 0) {
			// gameLoaded is set before loading so the level loads only once.
			gameLoaded = true;
			loadLevel(levelToLoad);
			if (levelToApply >= 0) {
				setLevel(levelToApply, false, false, true);
				levelToApply = -1;
			}
		}

		// The debug overlay forces the game out of its loading state.
		if (debugOverlay) {
			gameLoaded = true;
			Device.step(0);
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
			while (hasPendingTask() && flushTasks) {
				runPendingTask();
			}

			flushTasks = false;
		}

		elapsedTime += frameDelta;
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

		return labelsLevelTimes[levelIndex];
	}

	// Tracks the cheat key sequence; returns true when it has just been completed
	private static boolean isDone() {
		int key;
		if ((key = findFreeSlot()) == cheatCodeA[cheatIndexA]) {
			if (++cheatIndexA == cheatCodeA.length) {
				cheatIndexA = 0;
				burstCount = 2;
				showMessage(labels[107]);
				bootValues[0] = 9;
				cheatsEnabled = !cheatsEnabled;
				cheatActivated = true;
				return true;
			}
		} else if (key != -1) {
			cheatIndexA = 0;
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
	private static void drawIris(int centerX, int y, int radius, int color) {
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
	private void handleScreen(final int step) {
		if (step == 0) {
			setMenu(1, mainMenuItems, 9);
			if (bootValues[0] != 8) {
				for (int index = 0; index < mainMenuItems.length; ++index) {
					// Unless bootValues[0] is 8, items at or past it are removed: a value of 3
					// leaves items 0 to 2.
					if (index > bootValues[0] - 1) {
						removeMenuItem(mainMenuItems[index], false);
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
			setScreen(1, 8, 0, 3, 0, 3);
			resetSlotStates(8, 0);
			initMenu();
			initLayout();
			menuState3 = 3;
			renderOverlay();
		}

		if (step == 3) {
			menuStates[0] = selectedIndex;
		}

		if (step == 1) {
			if (hasPendingInput) {
				hasPendingInput = false;
				bannerIndex = 0;
				bannerTimer = 1;
				if (bossMaxHp == 41 && gameMode == 1) {
					exitCode = -1;
					return;
				}
			} else {
				isDone();
				updateSelection();
				int key;
				// Keys 18, 5 and 11 confirm and key 19 goes back; either is ignored while a
				// transition blocks it.
				if (((key = findFreeSlot()) == 18 || key == 5 || key == 11)
						&& (canSelect && menuState3 != 2 || !canBack)) {
					setOption(0, 8, false);
					isPlayingOutro = true;
					menuState3 = 1;
					burstCount = 4;
					aimX = 23;
					GameCanvas.levelIndex = selectedIndex;
					// A remembered lastLevel overrides the highlighted entry.
					if (lastLevel > 0) {
						GameCanvas.levelIndex = lastLevel;
					}

					if (burstCount == 2) {
						phase = 3;
					} else {
						highlightSlot();
						phase = 2;
						menuTimer = 1000;
					}
				} else if (key == 19 && (canSelect && menuState3 != 2 || !canBack)) {
					isPlayingOutro = true;
					menuState3 = 1;
					setOption(0, 9, false);
					burstCount = 4;
					aimX = 6;
					if (lastLevel > 0) {
						GameCanvas.levelIndex = lastLevel;
					}

					if (burstCount == 2) {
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
				screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
				if (bootValues[0] > menuVisibleRows) {
					if (bombCount > 0) {
						hud.drawButton(screenGraphics, 2);
					}

					// A value of 8 counts as 9 rows: with 5 visible rows the down button shows
					// while bombCount is below 4.
					if (bombCount < (bootValues[0] == 8 ? 9 : bootValues[0]) - menuVisibleRows) {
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
}
