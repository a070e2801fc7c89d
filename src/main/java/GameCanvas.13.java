import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas
extends Canvas
implements Layout, Metrics, Input, Metrics2, Runnable, Constants {

	public static int mode;
	private static int[] pixelBuffer;
	static int bannerIndexB;
	private static Surface activeSurface;
	private static Actor activeActor;

	public static boolean hasFocus;
	public static boolean musicEnabled;

	private static byte[] cachedTileData;
	private static long lastSaveTime;

	public static int elapsedTicks;

	public static Graphics screenGraphics = (Graphics)null;
	private static Graphics backBuffer = (Graphics)null;
	private static RecordStore recordStore;
	private static int fillColor;
	private static int[] fillBuffer;

	private static boolean hasBackBuffer;

	static int activeFlags;
	static int[][] animTable;
	static boolean isMapLoaded;

	private static Image backgroundImage;
	private static Graphics altScreen;

	static int backBufferFlag;

	private static int backBufferCleared;

	private static int cameraLock;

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
	     int index2 = 0;
	     int index = 0;
	     do {
	         // A '%' that is the last character, or no further '%', ends the scan and copies the
	         // rest unchanged.
	         if ( ((index = string.indexOf('%', index)) >= 0) && (index != string.length() - 1) ) {
	             if (string.charAt(index + 1) == 's') {
	                 int paramIndex = -1;
	                 if (index + 2 < string.length()) {
	                     paramIndex = (int)(string.charAt(index + 2) - '0');
	                 }
	                 // Only a digit after "%s" is substituted. Other "%s" sequences are kept. args
	                 // must have an entry for every digit used. For example "%s1/%s0" with {"3",
	                 // "5"} gives "5/3".
	                 if (paramIndex >= 0 && paramIndex <= 9) {
	                     result += string.substring(index2, index);
	                     result += args[paramIndex];
	                     index = index2 = index + 3;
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
	             result = result + string.substring(index2);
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
	private static void saveRecord(final String s, final byte[] array) {
		final int length = array.length;
		final int n = 0;
		try {
			openRecordStore(s);
			if (recordStore.getNumRecords() > 0x0) {
				recordStore.setRecord(1, array, n, length);
			} else {
				recordStore.addRecord(array, n, length);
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
			int n = 256;
			while (n > 0) {
				GameCanvas.fillBuffer[--n] = color;
			}
		}
	}

	/**
	 * Needs setFillColor to have been called so fillBuffer exists. The rectangle is first cut to
	 * the current clip, and the clip is restored afterwards.
	 */
	public static void fillRect2(Graphics g, int x, int y, int width, int height) {
		final int clipX = getClipX(g);
		final int clipY = getClipY(g);
		final int clipWidth = getClipWidth(g);
		final int clipHeight = getClipHeight(g);
		final int n2 = x + width;
		final int n3 = y + height;
		final int clippedX = (x > clipX) ? x : clipX;
		final int clippedY = (y > clipY) ? y : clipY;
		width = ((n2 < clipX + clipWidth) ? n2 : (clipX + clipWidth)) - clippedX;
		height = ((n3 < clipY + clipHeight) ? n3 : (clipY + clipHeight)) - clippedY;
		if (width > 0 && height > 0) {
			setClip(g, clippedX, clippedY, width, height);
			// Every buffer entry has the same color, so any area of under 256 pixels can be drawn
			// from it with scan length width.
			if (width * height < 256) {
				drawRgb(g, GameCanvas.fillBuffer, 0, width, clippedX, clippedY, width, height, true, true, 0, -1, true);
			}
			else {
				// The fill buffer holds 16x16 pixels, so larger areas are drawn tile by tile
				for (int i = clippedX, n4 = width + clippedX; i < n4; i += 16) {
					for (int j = clippedY, n5 = height + clippedY; j < n5; j += 16) {
						drawRgb(g, GameCanvas.fillBuffer, 0, 16, i, j, 16, 16, true, true, 0, -1, true);
					}
				}
			}
			setClip(g, clipX, clipY, clipWidth, clipHeight);
		}
	}

	static void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        // The top byte of n5 is the line alpha and the low 24 bits its color.
        final int n6 = n5 >>> 24;
        final int n7 = n5 & 0xFFFFFF;
        drawBlendedLine(graphics, n + 1, n2, n + n3, n2, n7, n6, n6);
        drawBlendedLine(graphics, n, n2, n, n2 + n4, n7, n6, n6);
        drawBlendedLine(graphics, n + n3, n2 + n4, n + n3, n2, n7, n6, n6);
        drawBlendedLine(graphics, n + (n3 + 1), n2 + n4, n, n2 + n4, n7, n6, n6);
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
				final int red1 = srcPixel & 0xFF0000;
				final int green1 = srcPixel & 0xFF00;
				final int blue1 = srcPixel & 0xFF;
				final int red2 = dstPixel & 0xFF0000;
				final int green2 = dstPixel & 0xFF00;
				final int blue2 = dstPixel & 0xFF;
				final int red3 = red1 + red2;
				final int n12 = (red3 > 16711680) ? 16711680 : red3;
				final int green3 = green1 + green2;
				final int n13 = (green3 > 65280) ? 65280 : green3;
				final int blue3 = blue1 + blue2;
				final int n14 = (blue3 > 255) ? 255 : blue3;
				dst[dstIndex] = (alpha | n12 | n13 | n14);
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
				final int red1 = srcPixel >> 16 & 0xFF;
				final int green1 = srcPixel >> 8 & 0xFF;
				final int blue1 = srcPixel & 0xFF;
				final int red2 = dstPixel >> 16 & 0xFF;
				final int green2 = dstPixel >> 8 & 0xFF;
				final int blue2 = dstPixel & 0xFF;
				final int red3 = (red1 * red2 >> 6) + red2;
				final int n12 = (red3 > 255) ? 255 : red3;
				final int green3 = (green1 * green2 >> 6) + green2;
				final int n13 = (green3 > 255) ? 255 : green3;
				final int blue3 = (blue1 * blue2 >> 6) + blue2;
				final int n14 = (blue3 > 255) ? 255 : blue3;
				dst[dstIndex] = (alpha | n12 << 16 | n13 << 8 | n14);
				srcIndex += srcColStep;
				dstIndex++;
			}
			srcRow += srcRowStep;
		}
	}

	// Turns pixels gray from their red channel; a negative alpha keeps the original alpha
	// and mixes toward the original colors by n2, otherwise the given alpha is applied
	private static final int[] applyGrayscale(final int[] array, int[] array2, int n, final int n2, final int n3, final boolean b, final boolean b2) {
        if (n3 < 0) {
            if (n2 <= 0) {
                while (n != 0) {
                    --n;
                    final int n5 = array[n];
                    final int n6 = (n5 >> 16 & 0xFF) & 0xFF;
                    array2[n] = ((n5 & 0xFFFF0000) | n6 << 8 | n6);
                }
            }
            else if (n2 < 255) {
                while (n != 0) {
                    --n;
                    final int n7 = array[n];
                    final int n8 = (n7 >> 16 & 0xFF) & 0xFF;
                    array2[n] = (n7 & 0xFFFF0000);
                    final int[] array3 = array2;
                    final int n9 = n;
                    // Green and blue move from the gray value toward their original by n2 / 256.
                    // For example, red 200, green 100, n2 128 gives green 200 - 50 = 150.
                    array3[n9] = (array3[n9] | ((n8 + (((n7 >> 8 & 0xFF & 0xFF) - n8) * n2 >> 8)) & 0xFF) << 8);
                    final int[] array4 = array2;
                    final int n10 = n;
                    array4[n10] |= ((n8 + (((n7 & 0xFF) - n8) * n2 >> 8)) & 0xFF);
                }
            }
            else {
                // The source array itself is returned, so callers must use the return value rather
                // than array2.
                array2 = array;
            }
        }
        else {
            isMapLoaded = true;
            if (b2) {
                while (n != 0) {
                    --n;
                    final int n11 = array[n];
                    final int n12 = (n11 >> 16 & 0xFF) & 0xFF;
                    final int n13 = array[n];
                    final int n14 = n13 >>> 24;
                    array2[n] = (((n14 * n3 >> 8 & 0xFF) << 24) | n12 << 16 | n12 << 8 | n12);
                }
            }
            else if (b) {
                final int n15 = n3 << 24;
                while (n != 0) {
                    --n;
                    final int n16 = array[n];
                    // Magenta pixels are treated as transparent
                    if ((n16 & 0xFF00FF) != 0xFF00FF) {
                        final int n17 = (n16 >> 16 & 0xFF) & 0xFF;
                        array2[n] = (n15 | n17 << 16 | n17 << 8 | n17);
                    }
                    else {
                        array2[n] = 0;
                    }
                }
            }
            else {
                final int n18 = n3 << 24;
                while (n != 0) {
                    --n;
                    final int n19 = array[n];
                    final int n20 = (n19 >> 16 & 0xFF) & 0xFF;
                    array2[n] = (n18 | n20 << 16 | n20 << 8 | n20);
                }
            }
        }
        return array2;
    }

	/**
	 * The alpha is clamped to 0..255. With b2 each pixel's alpha is scaled by it, so 255 * 255 >>
	 * 8 leaves 254. With b only non-transparent pixels get it. Otherwise every pixel gets it.
	 * Fully transparent pixels become 0 in the first two modes.
	 */
	private static final int[] applyAlphaScale(final int[] array, final int[] array2, int n, final int n2, final boolean b, final boolean b2) {
        int n3;
        if (n2 < 0) {
            n3 = 0;
        }
        else if (n2 > 255) {
            n3 = 255;
        }
        else {
            n3 = n2;
        }
        final int n4 = n3 & 0xFF;
        if (b2) {
            while (n > 0) {
                --n;
                final int n5 = array[n] >>> 24;
                if (n5 != 0) {
                    array2[n] = ((array[n] & 0xFFFFFF) | ((n5 * n4 >> 8 & 0xFF) << 24));
                }
                else {
                    array2[n] = 0;
                }
            }
        }
        else if (b) {
            final int n6 = n4 << 24;
            while (n > 0) {
                --n;
                if ((array[n] & 0xFF000000) != 0x0) {
                    array2[n] = ((array[n] & 0xFFFFFF) | n6);
                }
                else {
                    array2[n] = 0;
                }
            }
        }
        else {
            final int n7 = n4 << 24;
            while (n > 0) {
                --n;
                array2[n] = ((array[n] & 0xFFFFFF) | n7);
            }
        }
        isMapLoaded = true;
        return array2;
    }

	// Fills array2 with the color of animTable[10] in a horizontal band whose alpha
	// falls off from the band's center, limited to the non-transparent pixels of array
	private static final int[] drawFilteredImage(final Graphics graphics, final int[] array, final int[] array2, final int n, final int n2, final int n3, final int n4, final boolean b) {
        int n5 = animTable[10][1];
        final int n6 = animTable[10][2];
        final int n7 = animTable[10][3] & 0xFFFFFF;
        final int n8 = animTable[10][5];
        final int n9 = (1 << n8) - 1;
        int n10 = 0;
        if (animTable[10][4] != 0) {
            final int n11 = n5 - n;
            n5 = n11 - (n6 >> 1);
        }
        // The source pixels are drawn before the band, so the band overlays them.
        drawPixelBuffer(graphics, array, 0, n3, n, n2, n3, n4, true);
        if (!b) {
            for (int i = 0; i < n4; ++i) {
                for (int j = 0; j < n3; ++j, ++n10) {
                    int n12 = 0;
                    if (j > n5 && j < n5 + n6 && (array[n10] & 0xFF000000) != 0x0) {
                        if (j - (n5 + (n6 >> 1)) < 0) {
                            // Peak is (1 << [5]) - 1 at the center, falling toward zero at the
                            // edges. With the preset (width 40, shift 8), a column 10 from the
                            // center gets 255 - 2559 / 20 = 128.
                            n12 = n9 - ((-(j - (n5 + (n6 >> 1))) << n8) - 1) / (n6 >> 1);
                        }
                        else {
                            n12 = n9 - (((j - (n5 + (n6 >> 1))) << n8) - 1) / (n6 >> 1);
                        }
                    }
                    array2[n10] = ((n12 & 0xFF) << 24 | n7);
                }
            }
        }
        else {
            for (int k = 0; k < n4; ++k) {
                for (int l = 0; l < n3; ++l, ++n10) {
                    int n13 = 0;
                    if (l > n5 && l < n5 + n6 && (array[n10] & 0xFF000000) != 0x0) {
                        if (l - (n5 + (n6 >> 1)) < 0) {
                            n13 = n9 - (-(l - (n5 + (n6 >> 1))) << n8) / (n6 >> 1);
                        }
                        else {
                            n13 = n9 - ((l - (n5 + (n6 >> 1))) << n8) / (n6 >> 1);
                        }
                    }
                    final int n14 = array[n10] >>> 24;
                    // Here the falloff is also scaled by the pixel's own alpha, so 10 columns off
                    // center at alpha 255 gives 127 * 255 >> 8 = 126.
                    array2[n10] = (((n14 * n13 >> 8 & 0xFF) << 24) | n7);
                }
            }
        }
        isMapLoaded = true;
        return array2;
    }

	/**
	 * Non-transparent pixels become n2, and fully transparent ones are copied. isMapLoaded is only
	 * set when n2 is not fully opaque.
	 */
	private static final int[] fillOpaquePixels(final int[] array, final int[] array2, int n, final int n2) {
        while (n > 0) {
            --n;
            if ((array[n] & 0xFF000000) != 0x0) {
                array2[n] = n2;
            }
            else {
                array2[n] = array[n];
            }
        }
        if ((n2 & 0xFF000000) != 0xFF000000) {
            isMapLoaded = true;
        }
        return array2;
    }

	/**
	 * Alpha and red are kept, and green and blue take red's value.
	 */
	static final int toGray(final int n) {
        final int n2 = (n >> 16 & 0xFF) & 0xFF;
        return ((n & 0xFFFF0000) | n2 << 8 | n2);
    }

	/**
	 * Surface.current takes precedence. Without it and without a back buffer nothing is drawn.
	 */
	private static final void drawPixels(int[] data, int offset, int width, int height, int x, int y, int transform) {
		if (Surface.current != null) {
			Surface.drawRgb(Surface.current, Surface.targetWidth, Surface.targetHeight, data, 0, width, height, x, y, transform);
			return;
		}
		if (GameCanvas.hasBackBuffer) {
			drawRgbToImage(GameCanvas.backgroundImage, data, 0, width, height, x, y, transform);
		}
	}

	private static final void drawPixelBuffer(Graphics g, int[] data, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		drawRgb(g, data, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
	}

	// Resets the parameters of one effect slot in animTable
	private static void applyPreset(final int n) {
        switch (n) {
        	case 0: {
				GameCanvas.animTable[0][4] = 250;
				return;
			}
        	case 1: {
				GameCanvas.animTable[1][3] = 250;
				return;
			}
        	case 5: {
				GameCanvas.animTable[5][0] = 255;
				return;
			}
        	case 6: {
				GameCanvas.animTable[6][0] = 255;
                break;
            }
            case 9: {
				GameCanvas.animTable[9][1] = -1;
				GameCanvas.animTable[9][0] = -1;
				GameCanvas.animTable[9][2] = 0;
                return;
            }
            case 10: {
				GameCanvas.animTable[10][1] = 0;
				GameCanvas.animTable[10][2] = 40;
				// 0xFFFFFF, white, is the band color used by drawFilteredImage.
				GameCanvas.animTable[10][3] = 16777215;
				GameCanvas.animTable[10][4] = 0;
				GameCanvas.animTable[10][5] = 8;
				GameCanvas.animTable[10][0] = -1;
                return;
            }
            case 11: {
				GameCanvas.animTable[11][0] = 172;
				GameCanvas.animTable[11][1] = 104;
				GameCanvas.animTable[11][2] = 2;
				GameCanvas.animTable[11][3] = 0;
				GameCanvas.animTable[11][4] = 0;
				GameCanvas.animTable[11][5] = 0;
				GameCanvas.animTable[11][6] = 256;
				GameCanvas.animTable[11][7] = 512;
				GameCanvas.animTable[11][8] = 4;
				GameCanvas.animTable[11][9] = 4;
				GameCanvas.animTable[11][10] = 16;
				GameCanvas.animTable[11][11] = 112;
				GameCanvas.animTable[11][12] = 64;
				GameCanvas.animTable[11][13] = 72;
				GameCanvas.animTable[11][14] = 3;
                return;
            }
            case 12: {
				GameCanvas.animTable[12][1] = 255;
				GameCanvas.animTable[12][0] = -1;
                return;
            }
            case 13: {
				GameCanvas.animTable[13][1] = 100;
				GameCanvas.animTable[13][2] = -1;
				GameCanvas.animTable[13][0] = -1;
				GameCanvas.animTable[13][3] = 100;
				GameCanvas.animTable[13][4] = 100;
            	return;
            }
            case 14: {
				// This is opaque black, 0xFF000000.
				GameCanvas.animTable[14][0] = -16777216;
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
	 * n must be below 32, as Java masks the shift count and 1 << 32 is 1. Ids 0..4 are mirrored
	 * into backBufferFlag.
	 */
	static final void setFlag(final int n, final boolean b) {
        GameCanvas.activeFlags |= 1 << n;
        if ((1 << n & 0x1F) != 0x0) {
            GameCanvas.backBufferFlag |= 1 << n;
        }
    }

	static final void clearFlag(final int id, final boolean b) {
        // Clearing slot 0 only starts its fade-out (state 2), and bit 0 stays set until
        // updateTimers brings the value to zero.
        if (id == 0 && GameCanvas.animTable[0][3] != 3) {
            if (GameCanvas.animTable[0][3] < 2) {
				GameCanvas.animTable[0][3] = 2;
            }
        }
        else {
            GameCanvas.activeFlags &= ~(1 << id);
            if ((1 << id & 0x1F) != 0x0) {
                GameCanvas.backBufferFlag &= ~(1 << id);
            }
        }
    }

	/**
	 * n is the number of elapsed ticks. Slot 0 uses [1] target, [2] current, [3] state, [4] rate
	 * per tick; slot 1 uses [0] target, [1] current, [2] state, [3] rate. States are 0 rising, 1
	 * reached, 2 falling, 3 finished.
	 */
	static final void updateTimers(final int n) {
        if ((GameCanvas.activeFlags & 0x1) != 0x0) {
            final int n2 = GameCanvas.animTable[0][2];
            if (GameCanvas.animTable[0][3] == 0) {
                if (n2 < GameCanvas.animTable[0][1]) {
                    int n3 = n2 + GameCanvas.animTable[0][4] * n;
                    if (n3 >= GameCanvas.animTable[0][1]) {
						n3 = GameCanvas.animTable[0][1];
						GameCanvas.animTable[0][3] = 1;
                    }
					GameCanvas.animTable[0][2] = n3;
                }
            }
            else if (GameCanvas.animTable[0][3] == 2 && n2 > 0) {
                int n4 = n2 - GameCanvas.animTable[0][4] * n;
                if (n4 <= 0) {
                    n4 = 0;
					// State 3 must be set before clearFlag(0), because clearFlag only really
					// clears bit 0 once the state is 3.
					GameCanvas.animTable[0][3] = 3;
                    clearFlag(0, false);
                }
				GameCanvas.animTable[0][2] = n4;
            }
        }
        if ((GameCanvas.activeFlags & 0x2) != 0x0) {
            // [5] is a countdown: positive values drop by one per call, negative values never run
            // out, and while it is nonzero backBufferCleared is set.
            if (GameCanvas.animTable[1][5] != 0) {
                if (GameCanvas.animTable[1][5] > 0) {
                    --GameCanvas.animTable[1][5];
                }
				GameCanvas.backBufferCleared = 1;
            }
            final int n5 = GameCanvas.animTable[1][1];
            if (GameCanvas.animTable[1][2] == 0) {
                if (n5 < GameCanvas.animTable[1][0]) {
                    int n6 = n5 + GameCanvas.animTable[1][3] * n;
                    if (n6 >= GameCanvas.animTable[1][0]) {
                        n6 = GameCanvas.animTable[1][0];
						GameCanvas.animTable[1][2] = 1;
                        clearFlag(1, false);
                    }
					GameCanvas.animTable[1][1] = n6;
                }
            }
            else if (GameCanvas.animTable[1][2] == 2 && n5 > 0) {
                int n7 = n5 - GameCanvas.animTable[1][3] * n;
                if (n7 <= 0) {
                    n7 = 0;
					GameCanvas.animTable[1][2] = 3;
                    clearFlag(1, false);
                }
				GameCanvas.animTable[1][1] = n7;
            }
        }
		final boolean animate = GameCanvas.backBufferCleared != 0 || GameCanvas.backBufferFlag != 0;
		if (animate && GameCanvas.hasBackBuffer) {
			// While any effect is pending, drawing goes to altScreen, but only when a back buffer
			// exists.
			GameCanvas.screenGraphics = (GameCanvas.backBuffer = GameCanvas.altScreen);
		}
		GameCanvas.cameraLock += n;
    }

	static final void initConfig(final int n, final int n2, final int n3) {

		GameCanvas.animTable[0][0] = 1;
		// With the rate of 250 set by applyPreset(0), this target of 102400 is reached on the
		// 410th tick (102400 / 250 = 409.6).
		GameCanvas.animTable[0][1] = 100 << 10;
		GameCanvas.animTable[0][2] = 0;
		GameCanvas.animTable[0][3] = 0;
    }
}
