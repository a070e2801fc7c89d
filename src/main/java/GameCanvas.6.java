import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
	public static int mode;
	public static int stage;
	public static Graphics screenGraphics = null;
	static int screenWidth = 640;
	static int screenHeight = 360;
	static int frameDelta;
	private static int baseTick;
	private static int keyLeft;
	private static int[] pixelBuffer;
	private static int[] activeItems;
	private static int aimX;
	private static int hitCount;
	private static boolean flagZ;
	private static boolean busy;
	public static int[] angleTable;
	public static int selectedIndex;
	public static int bombCount;
	private static int ammoCount;
	private static int menuVisibleRows;
	private static int burstCount;
	public static String[] labels;
	public static int[] bootValues;
	public static int difficulty;
	public static int lastScore;
	public static int elapsedMillis;
	public static int coins;
	public static boolean isCheated;
	static short[][][] mapLayers;
	private static short[][][] layoutData;
	static Sprite[] sprites;
	private static Actor activeMusic;
	private static short[][] collisionRows;
	static int[][] actionTable;
	private static short[][] paletteB;
	private static Actor[] actorSprites;
	private static int phase;
	private static int menuTimer;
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
	private static boolean flagL;
	private static boolean dirty;
	private static short[] emptyShorts;
	private static Image[] images;
	public static Sprite[] cellSprites;
	private static boolean needsRedraw;

	private static void drawObject(int labelIndex, int layer, short[] element, int baseX, int baseY) {
		// Indices wrap at 1024.
		String label = labels[labelIndex % 1024];
		int slant = -1;
		int ox = 0;
		int oy = baseY;
		short[] el = element;
		String tmp = label;
		short m0 = el[12];
		short m1 = el[13];
		short m2 = el[14];
		// Offsets apply only while sliding in (phase 0), sliding out (phase 2) or at timer 0, so
		// in phase 1 the element sits at its stored place. m0 delays the element, m1/m2 are its
		// full x/y offset, and p/n overshoot 2% the other way.
		if (phase == 0 || phase == 2 || menuTimer == 0) {
			int t = 900 - menuTimer;
			int r = t - m0;
			int p = -(m1 << 1) / 100;
			int n = -(m2 << 1) / 100;
			// With m0 0 and m1 450: timer 0 gives r 45 and weight 990/1035, so ox = -9 + 430 =
			// 421; timer 900 gives r 0 and ox -9; timer 1000 gives r -5 and ox -9*5/15 = -3. r of
			// 46 or more keeps the full offset, and r of -6 or less keeps none.
			if ((r = r * 50 / 1000) >= 0) {
				int totalW = 0;
				int accumW = 0;
				for (int ti = 1; ti <= 45; ti++) {
					totalW += ti;
					if (ti >= r) {
						accumW += ti;
					}
				}
				ox += p + (m1 * (totalW - accumW) / totalW);
				oy += n + (m2 * (totalW - accumW) / totalW);
			} else {
				int totalW = 0;
				int accumW = 0;
				for (int ti = 1; ti <= 5; ti++) {
					totalW += ti;
					if (ti >= -r) {
						accumW += ti;
					}
				}
				ox += p * accumW / totalW;
				oy += n * accumW / totalW;
			}
		}
		// Only the leftward offset is clamped; oy has no limit.
		if (ox < -180) {
			ox = -180;
		}
		int anchor = 3;
		if (el[8] == 1) {
			slant = 0;
		} else if (el[8] == 2) {
			slant = 4;
		} else {
			slant = 3;
			int wind = screenWidth;
			int spin = screenHeight;
			setClip(screenGraphics, 0, 0, wind, spin);
			anchor = 4;
			if (activeMusic.getState() == 0) {
				activeMusic.setAnimation(0, 1);
			}
			if (activeMusic.flags == 1) {
				activeMusic.setAnimation(2, 1);
				if (stage == 23 || stage == 9 || stage == 25) {
					activeMusic.posX -= 37;
				} else {
					activeMusic.posX -= 37;
				}
				// While bit 0 is set, activeMusic moves 37 pixels left per call until clamped at
				// 232. From x 640 that takes 12 calls, and -2 clears only bit 0.
				if (activeMusic.posX < 232) {
					activeMusic.flags &= -2;
					activeMusic.setAnimation(0, 1);
					activeMusic.posX = 232;
				}
			}
			if ((activeMusic.getState() == 5 || activeMusic.getState() == 7) && activeMusic.isAnimating()) {
				activeMusic.setAnimation(0, 1);
			}
			if (menuState3 == 3 && activeMusic.getState() == 0) {
				activeMusic.setPosition((el[2] + ox) - 30, el[3] + oy + 20);
			}
		}
		if (tmp.equals(labels[77])) {
			slant = 5;
			InputHandler.drawIcon(screenGraphics, images[1], (el[2] + ox) - 110, el[3] + oy + 10, 20);
		}
		if (tmp.equals(labels[80])) {
			slant = 5;
		}
		// This is a one-shot: the flag is cleared right after switching to the outro state.
		if (isPlayingOutro) {
			canSelect = false;
			menuState3 = 2;
			activeMusic.setAnimation(2, -1);
			canBack = true;
			isPlayingOutro = false;
		}
		if (activeMusic.getState() == 2 && isShowingHelp && activeMusic.flags == 0) {
			activeMusic.setAnimation(2, 1);
			if (stage == 9) {
				activeMusic.posX += 37;
			} else if (stage == 23 || stage == 25) {
				activeMusic.posX += 7;
			} else {
				activeMusic.posX += 3;
			}
		}
		Sprite s = sprites[1];
		Graphics g = screenGraphics;
		int frameX = el[2] + ox - 30;
		int frameY = el[3] + oy;
		int drawX = frameX;
		int frame = anchor;
		Graphics graphics = g;
		Sprite sprite = s;
		s.draw(graphics, frame, drawX, frameY, 0, 0, 0);
		Sprite cell = cellSprites[77];
		String text = tmp;
		Sprite textSprite = cell;
		cell.setText(text, null);
		if (Sprite.scrollWidth <= 205 || !canSelect) {
			int wind = screenWidth;
			int spin = screenHeight;
			setClip(screenGraphics, 0, 0, wind, spin);
			initViewport();
			if (Sprite.scrollWidth > 205) {
				setClip(screenGraphics, 390, el[3] + oy, 205, sprites[1].getFrameHeight(3));
			}
			drawLabel(tmp, el[2] + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], slant);
			paintViewport();
			return;
		} else {
			// text wider than the box scrolls as a repeating marquee
			initViewport();
			// The three copies are spaced scrollWidth + 225 apart, and the wrap moves hitCount by
			// two spacings, so the copy that stood near x 0 reappears there. Each call moves the
			// text 4 pixels.
			if ((hitCount -= 4) < -Sprite.scrollWidth - 225) {
				hitCount = Sprite.scrollWidth + 225;
			}
			int clipY = el[3] + oy;
			int clipHeight = sprites[1].getFrameHeight(3);
			setClip(screenGraphics, 390 + ox, clipY, 205, clipHeight);
			drawLabel(tmp, hitCount + Sprite.scrollWidth + 225 + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], slant);
			drawLabel(tmp, hitCount + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], slant);
			drawLabel(tmp, hitCount - Sprite.scrollWidth - 225 + ox, el[3] + oy, 205, el[6], el[10], 0, el[7], slant);
			paintViewport();
			return;
		}
	}

	private static void drawLabel(String label, int x, int y, int maxWidth, int height, int align, int spare, int frameSel, int variant) {
		int anchorFlags = 0;
		int unusedA = 0;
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
		int savedAlpha = cellSprites[spriteIndex].getAlpha();
		if (variant >= 0) {
			// A negative variant keeps the current alpha, and the saved value is restored either
			// way.
			cellSprites[spriteIndex].setAlpha(variant);
		}
		if (label == null) {
			// A null label is drawn as a red 205-wide rectangle.
			screenGraphics.setColor(16711680);
			drawRect(screenGraphics, drawX, drawY, 205, height);
		} else {
			cellSprites[spriteIndex].drawText(screenGraphics, label, x, drawY, flags);
		}
		cellSprites[spriteIndex].setAlpha(savedAlpha);
	}

	private static void drawElement(short[] element, int baseX, int baseY) {
		short spriteId = element[5];
		short frame = element[6];
		short actorIndex = element[17];
		short m2 = element[14];
		short m3 = element[15];
		short m4 = element[16];
		Sprite s;
		if ((s = sprites[spriteId]) == null) {
			return;
		}
		// This is the same easing as drawObject, but here index 14 is the delay and 15/16 the x/y
		// offset.
		if (phase == 0 || phase == 2 || menuTimer == 0) {
			int t = 900 - menuTimer;
			int r = t - m2;
			int p = -(m3 << 1) / 100;
			int n = -(m4 << 1) / 100;
			if ((r = r * 50 / 1000) >= 0) {
				int totalW = 0;
				int accumW = 0;
				for (int ti = 1; ti <= 45; ti++) {
					totalW += ti;
					if (ti >= r) {
						accumW += ti;
					}
				}
				baseX += p + (m3 * (totalW - accumW) / totalW);
				baseY += n + (m4 * (totalW - accumW) / totalW);
			} else {
				int totalW = 0;
				int accumW = 0;
				for (int ti = 1; ti <= 5; ti++) {
					totalW += ti;
					if (ti >= -r) {
						accumW += ti;
					}
				}
				baseX += p * accumW / totalW;
				baseY += n * accumW / totalW;
			}
		}
		int savedAlpha = s.getAlpha();
		if (element[9] == 1) {
			s.setAlpha(element[8]);
		}
		// An element with a live actor is positioned and reset instead of being drawn here.
		if (actorIndex >= 0 && actorSprites[actorIndex].getState() >= 0) {
			actorSprites[actorIndex].setPosition(element[2] + baseX, element[3] + baseY);
			actorSprites[actorIndex].reset();
		} else {
			Graphics g = screenGraphics;
			int elementX = element[2] + baseX;
			int elementY = element[3] + baseY;
			int drawX = elementX;
			Graphics graphics = g;
			Sprite sprite = s;
			s.draw(graphics, frame, drawX, elementY, 0, 0, 0);
		}
		s.setAlpha(savedAlpha);
	}

	private static void buildSlots(int spare1, int layer, int spare2, int spare3, int spare4, int spare5) {
		if (layoutData[layer][0][0] == 206) {
			int rowCount = 3;
			int firstRow = 0;
			int paletteLayer = 3;
			int headerRow = 0;
			int layerIndex = layer;
			int ignored = spare1;

			isLoading = false;
			hoveredSlot = layerIndex;
			focusedSlot = headerRow;
			pressedSlot = paletteLayer;
			releasedSlot = firstRow;
			lastSlot = rowCount;
			short[] header = mapLayers[layerIndex][headerRow];
			paletteB = new short[lastSlot][];
			for (int row = 0; row < lastSlot; row++) {
				paletteB[row] = mapLayers[pressedSlot][releasedSlot + row];
			}
			allocSlots(true);
			menuVisibleRows = header[8];
			// Stage 11 keeps the previous scroll and selection across a rebuild.
			if (stage != 11) {
				int visibleRows = menuVisibleRows;
				bombCount = 0;
				menuVisibleRows = visibleRows;
				selectedIndex = -1;
				focusSlot = -1;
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
			int visibleCount = (menuVisibleRows < ammoCount) ? menuVisibleRows : ammoCount;
			if (stage == 9 && !isCheated) {
				visibleCount--;
			}
			if (stage == 7) {
				visibleCount = (visibleCount < bootValues[0]) ? visibleCount : bootValues[0];
			}
			actionTable = new int[visibleCount][];
			int totalHeight = 0;
			for (int row = 0; row < ammoCount; row++) {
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
			// With n = ammoCount, icon cells fill 0..3n-1 and label cells 3n..6n-1, each in three
			// columns: plain, selected, marked. This fits the 6 * angleTable.length cells from
			// allocSlots(true) only while ammoCount <= angleTable.length.
			for (int row = 0; row < ammoCount; row++) {
				int length = paletteB.length;
				for (int column = 0; column < length; column++) {
					int index = ammoCount * column + row;
					int y = baseY + (rowHeight + rowGap) * row + rowHeight / 2;
					short[] cell = makeElement(hoveredSlot, index, baseX, y, paletteB[column]);
					collisionRows[ammoCount * column + row] = cell;
					createActor(ammoCount * column + row, cell);
					if (ammoCount * column + row < visibleCount) {
						actionTable[ammoCount * column + row] = new int[4];
						// The hit rectangle {x, y, w, h} spans the row plus its gap, so rows tile
						// without holes, and x sits 30 left like the frame drawObject draws.
						actionTable[ammoCount * column + row][0] = areaX - 30;
						actionTable[ammoCount * column + row][1] = cell[3] - rowHeight / 2;
						actionTable[ammoCount * column + row][2] = areaWidth;
						actionTable[ammoCount * column + row][3] = rowHeight + rowGap;
					}
					// label cell (type 204) paired with the icon cell above
					int rowTop = baseY + (rowHeight + rowGap) * row;
					int labelIndex = ammoCount * (column + length) + row;
					int owner = hoveredSlot;
					short[] layoutHeader = mapLayers[hoveredSlot][focusedSlot];
					short[] palette = paletteB[column];
					int size = recordSize(204);
					short[] element;
					(element = new short[size + 5])[0] = 204;
					element[1] = (short) owner;
					element[2] = (short) areaX;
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
					// drawObject reads indices 12 to 14 as delay and offset, so the label does not
					// slide until resetSlotStates sets them.
					element[13] = 0;
					element[14] = 0;
					collisionRows[ammoCount * (column + length) + row] = element;
				}
			}
			return;
		}
		int row = 0;
		int headerRow = 0;
		int layerIndex = layer;
		focusSlot = -1;
		isLoading = true;
		hoveredSlot = layerIndex;
		focusedSlot = headerRow;
		pressedSlot = -1;
		releasedSlot = -1;
		lastSlot = -1;
		int count = mapLayers[layerIndex].length - 1;
		allocSlots(false);
		// Row 2i+1 is the icon template and 2i+2 the text. The walk stops at the first null row or
		// the layer's end.
		for (int index = 0; index < count && (row = (index << 1) + 1) < mapLayers[layerIndex].length; index++) {
			if (mapLayers[layerIndex][row] == null) {
				break;
			}
			short[] icon = makeElement(layerIndex, index << 1, mapLayers[layerIndex][row][2], mapLayers[layerIndex][row][3], mapLayers[layerIndex][row]);
			collisionRows[index * 2] = icon;
			createActor(index * 2, icon);
			// The text row is stored by reference, so later writes through collisionRows
			// (highlightSlot zeroing indices 13 and 14) change mapLayers itself.
			short[] text = mapLayers[layerIndex][row + 1];
			collisionRows[(index << 1) + 1] = text;
		}
	}

	private static void allocSlots(boolean flag) {
		if (flag) {
			int i;
			// List mode needs 3 actors and 6 cells per entry, while paired mode needs 1 actor and
			// 2 cells.
			int size = (i = angleTable.length) * 3 + angleTable.length * 3;
			actorSprites = new Actor[i *= 3];
			collisionRows = new short[size][];
			return;
		}
		int length = angleTable.length;
		int size = length + angleTable.length;
		actorSprites = new Actor[length];
		collisionRows = new short[size][];
	}

	private static short[] makeElement(int kind, int index, int x, int y, short[] template) {
		int size = recordSize(205);
		short[] element;
		(element = new short[size + 5])[0] = 205;
		element[1] = (short) kind;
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
				keyLeft = baseTick;
			}
			return true;
		}
		if (phase == 2) {
			menuTimer -= delta;
			isShowingHelp = true;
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
			isShowingHelp = false;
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
		if (focusSlot < 0) {
			int itemCount = ammoCount;
			if (stage == 7) {
				// In stage 7 bootValues[0] sets the count, with 8 counted as 9.
				itemCount = bootValues[0] == 8 ? 9 : bootValues[0];
			}
			if (itemCount > menuVisibleRows) {
				int keyCode;
				if (((keyCode = findFreeSlot()) == 1 || keyCode == 8) && canSelect && bombCount > 0) {
					bombCount--;
					setOption(0, 7, false);
				}
				// bombCount stays within 0..itemCount - menuVisibleRows. Keys 1/8 lower it and
				// 2/14 raise it, only while nothing is focused and the list is longer than the
				// window.
				if ((keyCode == 2 || keyCode == 14) && canSelect && bombCount < itemCount - menuVisibleRows) {
					bombCount++;
					setOption(0, 7, false);
				}
			}
		}
		int prevCopy = previousSelected;
		if (isLoading) {
			int total = ammoCount;
			int curSel = selectedIndex;
			int prevSel = prevCopy;
			for (int item = 0; item < total; item++) {
				int slot = item << 1;
				if (actorSprites[slot] != null) {
					// Only actors whose selection state changed are rebuilt; the rest keep
					// running.
					if (prevSel != curSel && (item == prevSel || item == curSel)) {
						createActor(slot, collisionRows[slot]);
					}
					actorSprites[slot].update(frameDelta);
				}
			}
			return;
		}
		int[] angles = angleTable;
		int total = ammoCount;
		int visible = menuVisibleRows;
		int scroll = bombCount;
		int cur = selectedIndex;
		int prevA = prevCopy;
		// With total 0 the loop never runs, so the modulo never divides by zero.
		for (int row = 0; row < ((total < visible) ? total : visible); row++) {
			int item = (scroll + row) % total;
			int slot;
			// slots: plain at item, selected at item + total, marked at item + 2 * total
			if (cur == item) {
				slot = item + total;
			} else if ((angles[item] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
				slot = item + (total << 1);
			} else {
				slot = item + 0;
			}
			if (actorSprites[slot] != null) {
				if (prevA != cur && (item == prevA || item == cur)) {
					createActor(slot, collisionRows[slot]);
				}
				actorSprites[slot].update(frameDelta);
			}
		}
	}

	private static void highlightSlot() {
		if (isLoading) {
			int selected;
			int slot;
			int labelSlot = (slot = (selected = selectedIndex) << 1) + 1;
			short animation;
			if ((animation = mapLayers[hoveredSlot][selected + 1][7]) > -1) {
				// Zeroing the offsets keeps the focused icon and label in place while the rest
				// slide out.
				focusSlot = selected;
				actorSprites[slot].setAnimation(animation, 1);
				collisionRows[slot][15] = 0;
				collisionRows[slot][16] = 0;
				collisionRows[labelSlot][13] = 0;
				collisionRows[labelSlot][14] = 0;
			}
			return;
		}
		int selected = selectedIndex;
		int unusedA = 1;
		int unusedB = 1;
		short animation = paletteB[1][7];
		int slot = selected + ammoCount;
		int labelSlot = selected + (ammoCount << 2);
		short actorIndex;
		if ((actorIndex = collisionRows[slot][17]) > -1 && animation > -1 && selected > -1) {
			focusSlot = selected;
			actorSprites[slot].setAnimation(animation, 1);
			collisionRows[slot][15] = 0;
			collisionRows[slot][16] = 0;
			collisionRows[labelSlot][13] = 0;
			collisionRows[labelSlot][14] = 0;
		}
	}

	private static void drawSlots() {
		if (isLoading) {
			int[] angles = angleTable;
			int layerIndex = hoveredSlot;
			int selected = selectedIndex;
			int total = ammoCount;
			for (int item = 0; item < total; item++) {
				int slot = item << 1;
				if (collisionRows[slot] != null) {
					int labelSlot = (item << 1) + 1;
					short iconFrame = -1;
					int row = (item << 1) + 1;
					short labelFrame;
					if (selected == item) {
						iconFrame = mapLayers[layerIndex][row][10];
						labelFrame = mapLayers[layerIndex][row][15];
					} else if ((angles[item] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
						iconFrame = mapLayers[layerIndex][row][11];
						labelFrame = mapLayers[layerIndex][row][16];
					} else {
						labelFrame = mapLayers[layerIndex][row][14];
					}
					// The copy keeps the per-state override at index 8 from sticking in
					// collisionRows.
					short[] icon = new short[collisionRows[slot].length];
					for (int n = 0; n < collisionRows[slot].length; n++) {
						icon[n] = collisionRows[slot][n];
					}
					if (iconFrame > -1) {
						icon[8] = iconFrame;
					}
					drawElement(icon, 0, 0);
					if (focusSlot != item) {
						short[] text = new short[collisionRows[labelSlot].length];
						for (int n = 0; n < collisionRows[labelSlot].length; n++) {
							text[n] = collisionRows[labelSlot][n];
						}
						if (labelFrame > -1) {
							text[8] = labelFrame;
						}
						// the low 28 bits hold the label index
						drawObject(angles[item] & 268435455, layerIndex, text, 0, 0);
					}
				}
			}
			return;
		}
		int[] angles = angleTable;
		int layerIndex = hoveredSlot;
		int headerRow = focusedSlot;
		int selected = selectedIndex;
		int total = ammoCount;
		int scroll = bombCount;
		int visible = menuVisibleRows;
		short rowHeight = mapLayers[layerIndex][headerRow][9];
		short rowGap = mapLayers[layerIndex][headerRow][10];
		for (int row = 0; row < ((total < visible) ? total : visible); row++) {
			int item = (scroll + row) % total;
			// Slots were built at unscrolled rows, so the list shifts up one row pitch per
			// scrolled item: scroll 2, rowHeight 40 and rowGap 10 give -100.
			int offsetY = -(scroll * (rowHeight + rowGap));
			int slot;
			if (selected == item) {
				slot = item + (total << 2);
			} else if ((angles[item] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
				slot = item + total * 3;
			} else {
				slot = item + total * 5;
			}
			if (focusSlot != item) {
				drawObject(angles[item] & 268435455, layerIndex, collisionRows[slot], 0, offsetY);
			} else {
				cellSprites[77].setAlpha(3);
				drawObject(angles[item] & 268435455, layerIndex, collisionRows[slot], 0, offsetY);
			}
		}
	}

	private static void resetSlotStates(int slot, int unused) {
		for (int item = 0; item < ammoCount; item++) {
			int total = ammoCount;
			int iconSlot = item + 0;
			int labelSlot = item + ammoCount * 3;
			// Every copy starts 450 pixels to the right with no delay and slides to its place
			// during phase 0.
			collisionRows[iconSlot][15] = 450;
			collisionRows[iconSlot][16] = 0;
			collisionRows[iconSlot][14] = 0;
			collisionRows[labelSlot][13] = 450;
			collisionRows[labelSlot][14] = 0;
			collisionRows[labelSlot][12] = 0;
			int selectedIcon = item + ammoCount;
			int selectedLabel = item + (ammoCount << 2);
			collisionRows[selectedIcon][15] = 450;
			collisionRows[selectedIcon][16] = 0;
			collisionRows[selectedIcon][14] = 0;
			collisionRows[selectedLabel][13] = 450;
			collisionRows[selectedLabel][14] = 0;
			collisionRows[selectedLabel][12] = 0;
			int markedIcon = item + (ammoCount << 1);
			int markedLabel = item + ammoCount * 5;
			collisionRows[markedIcon][15] = 450;
			collisionRows[markedIcon][16] = 0;
			collisionRows[markedIcon][14] = 0;
			collisionRows[markedLabel][13] = 450;
			collisionRows[markedLabel][14] = 0;
			collisionRows[markedLabel][12] = 0;
		}
	}

	private static void initLayout() {
		// Setting bit 0 starts the leftward slide in drawObject, beginning at the right screen
		// edge.
		activeMusic.flags |= 1;
		activeMusic.setAnimation(2, 1);
		activeMusic.setPosition(screenWidth, 83);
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
				startTransition(burstCount, aimX, activeItems);
			}
		}
	}
}
