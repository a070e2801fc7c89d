import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas do jogo, com os efeitos de imagem aplicados por píxeis.
 */
public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {

    public static int screenMode;
    private static int[] pixelBuffer;
    private static String currentLevelName;
    public static boolean isMusicOn;
    public static boolean flagToggleB;
    private static HudPanel hud;
    /**
     * Bits dos efeitos ativos.
     */
    static int activeFlags;
    /**
     * Parâmetros de cada efeito, indexados pelo número do efeito.
     */
    static int[][] animTable;
    static boolean isMapLoaded;
    static int mapWidth2;
    static int mapHeight2;
    private static int cameraTarget;
    private static int cameraMode;

    /**
     * Arrasta a cor de cada píxel sobre os seguintes da tela, de cima para baixo
     * (modo 0) ou de baixo para cima (modo 1).
     */
    static void drawFade(Graphics graphics) {
        if ((activeFlags & 1) == 0) {
            return;
        }
        Graphics graphics1 = graphics;
        do {
            int[] pixels;
            if ((pixels = ImageBuffer.getBuffer((int[]) null)) == null) {
                break;
            }
            // The region width comes from cameraTarget and its height from cameraMode.
            int regionW = cameraTarget;
            int regionH = cameraMode;
            int fadeMode = animTable[0][0];
            int speed;
            // This is the blend weight in 1/128 units, taken from the high bits of
            // animTable[0][2]. A weight of 0 leaves pixels unchanged, and 128 copies the running
            // color everywhere.
            int alpha = (speed = animTable[0][2]) >> 10;
            int rowsDone = pixels.length / regionW;
            int rowStart = 0;
            int finished = 0;
            int lastColor = 0;
            if (fadeMode == 0) {
                // Each chunk is one row short of what the buffer holds. The last chunk takes
                // whatever rows remain.
                int rows = rowsDone - 1;
                while (finished == 0) {
                    if (regionH - rowStart < rowsDone) {
                        finished = 1;
                        rows = regionH - rowStart;
                    }
                    drawPixels(pixels, 0, regionW, 0, rowStart + 0, regionW, rows);
                    if (rowStart == 0) {
                        lastColor = pixels[0];
                    }
                    int color = lastColor;
                    int step = alpha;
                    int[] work = pixels;
                    int count = regionW * rows;
                    int redPart = color & 0xff00ff;
                    int greenPart = color & 0xff00;
                    int k1 = 0;
                    do {
                        if (k1 >= count) {
                            break;
                        }
                        int px;
                        int rb = (px = work[k1]) & 0xff00ff;
                        int g = px & 0xff00;
                        // Each pixel is pulled toward the running color by step/128, and the
                        // result becomes the new running color, so colors smear along the scan.
                        // Example: step 64, running red 200 and pixel red 100 gives 100 + (100*64
                        // >> 7) = 150. Red and blue are handled together in one masked int, and
                        // alpha is always forced to 0xff.
                        redPart = rb + ((redPart - rb) * step >> 7) & 0xff00ff;
                        greenPart = g + ((greenPart - g) * step >> 7) & 0xff00;
                        work[k1] = 0xff000000 | redPart | greenPart;
                        k1++;
                    } while (true);
                    // The running color carries into the next chunk, so the smear continues across
                    // chunk boundaries instead of restarting.
                    lastColor = redPart | greenPart;
                    drawPixelBuffer(graphics1, pixels, 0, regionW, 0, rowStart + 0, regionW, rows, false);
                    rowStart += rows;
                }
            } else if (fadeMode == 1) {
                // Here rows is the start row of the chunk and lastRow its height, and chunks move
                // upward from the bottom edge. When the start goes negative, the height is cut by
                // that amount and the chunk starts at row 0, which ends the loop. Example: a
                // height of 10 with a buffer of 4 rows gives chunks starting at 7, 4 and 1, then
                // at 0 with height 1.
                int rows = regionH - (rowsDone - 1);
                int lastRow = rowsDone - 1;
                while (finished == 0) {
                    if (rows < 0) {
                        lastRow = rowsDone - 1 + rows;
                        rows = 0;
                        finished = 1;
                    }
                    drawPixels(pixels, 0, regionW, 0, rows + 0, regionW, lastRow);
                    if (rows == regionH - (rowsDone - 1)) {
                        // The running color is seeded only once, from the last pixel of the bottom
                        // chunk.
                        lastColor = pixels[regionW * lastRow - 1];
                    }
                    int color = lastColor;
                    int step = alpha;
                    int[] work = pixels;
                    int count = regionW * lastRow;
                    int redPart = color & 0xff00ff;
                    int greenPart = color & 0xff00;
                    // The pixels are walked backward so that the smear runs from the bottom up.
                    for (int k1 = count - 1; k1 >= 0; k1--) {
                        int px;
                        int rb = (px = work[k1]) & 0xff00ff;
                        int g = px & 0xff00;
                        redPart = rb + ((redPart - rb) * step >> 7) & 0xff00ff;
                        greenPart = g + ((greenPart - g) * step >> 7) & 0xff00;
                        work[k1] = 0xff000000 | redPart | greenPart;
                    }
                    lastColor = redPart | greenPart;
                    drawPixelBuffer(graphics1, pixels, 0, regionW, 0, rows + 0, regionW, lastRow, false);
                    rows -= lastRow;
                }
            }
            // Only one pass runs. The enclosing loop lets a null buffer leave through break.
            return;
        } while (true);
    }

    /**
     * This is a width scale in percent. The shared value in animTable[13][1] applies to both axes
     * unless it is exactly 100; in that case the per-axis values in [13][3] and [13][4] are used.
     */
    static final int getShiftX() {
        int value = animTable[13][1];
        if (value != 100) {
            return value;
        } else {
            return animTable[13][3];
        }
    }

    static final int getShiftY() {
        int value = animTable[13][1];
        if (value != 100) {
            return value;
        } else {
            return animTable[13][4];
        }
    }

    /**
     * The same value goes to the shared slot and both per-axis slots, so both axes always scale
     * alike.
     */
    static final void setShift(int shift) {
        int shiftY = shift;
        do {
            animTable[13][1] = shift;
            int shiftX = shift;
            animTable[13][3] = shiftY;
            animTable[13][4] = shiftX;
            return;
        } while (true);
    }

    /**
     * Aplica efeito de imagem ao quadro.
     */
    static final int[] applyImageEffect(Graphics graphics, int[] pixels, int x, int y, int srcW, int srcH,
            int flags, boolean mapLoaded, boolean fallback) {
        isMapLoaded = mapLoaded;
        mapWidth2 = srcW;
        mapHeight2 = srcH;
        // Bits 0x4000, 0x1000, 0x400 and 0x200 get the image oriented by flags first, and flag 4
        // swaps width and height. The scale effect 0x2000 is outside this mask and orients the
        // image itself.
        if ((activeFlags & 0x5600) != 0) {
            if ((flags & 4) != 0) {
                mapWidth2 = srcH;
                mapHeight2 = srcW;
                srcW = mapWidth2;
                srcH = mapHeight2;
            }
            int h1 = srcH;
            int w1 = srcW;
            int[] unusedSrc = pixels;
            pixels = ImageBuffer.transform(pixels, w1, h1, flags, null);
        }
        int[] scratch = ImageBuffer.getScratch(pixels, srcW, srcH);
        int mode;
        boolean useFallback;
        // Effects are tried in a fixed priority order, and only the first one set is applied.
        // 0x4000 runs only when neither 0x80 nor 0x100 is set.
        if ((activeFlags & 0x2000) != 0) {
            // Mode 1 forces constant alpha, mode 2 forces per-pixel alpha scaling, and any other
            // value keeps the caller's fallback.
            useFallback = (mode = animTable[13][0]) == 1 ? false : mode == 2 ? true : fallback;
            int scaleW = getShiftX();
            int scaleH = getShiftY();
            int extra = animTable[13][2];
            int flagCopy = flags;
            boolean fallbackCopy = useFallback;
            boolean mapCopy = mapLoaded;
            int speedCopy = extra;
            int heightCopy = scaleH;
            int widthCopy = scaleW;
            int srcHCopy = srcH;
            int srcWCopy = srcW;
            int yCopy = y;
            int xCopy = x;
            int[] scratchCopy = scratch;
            int[] pixelsCopy = pixels;
            Graphics graphics1 = graphics;
            // The scale effect draws through drawPixelBuffer itself and always returns null,
            // including when nothing is visible.
            int written = 0;
            // Horizontal flip (bit 1) is left out of the pre-transform and done while sampling.
            // When bit 4 is set, the whole flag set is pre-applied and flagCopy is cleared, so
            // sampling does not flip again.
            int mirror = flagCopy & ~1;
            if ((flagCopy & 4) != 0) {
                mirror = flagCopy;
                flagCopy = 0;
            }
            if (mirror != 0) {
                if ((mirror & 4) != 0) {
                    mapWidth2 = srcHCopy;
                    mapHeight2 = srcWCopy;
                    srcWCopy = mapWidth2;
                    srcHCopy = mapHeight2;
                }
                int mf = mirror;
                int mh = srcHCopy;
                int mw = srcWCopy;
                int[] mpix = pixelsCopy;
                pixelsCopy = ImageBuffer.transform(pixelsCopy, mw, mh, mf, null);
                scratchCopy = ImageBuffer.getScratch(pixelsCopy, srcWCopy, srcHCopy);
            }
            // tamanho de saída em percentagem, arredondado para cima
            int outW = srcWCopy * widthCopy / 100 + (srcWCopy * widthCopy % 100 != 0 ? 1 : 0);
            // Height uses the same rounding. Example: 30 pixels at 33 percent gives 990/100 = 9,
            // rounded up to 10.
            int outH = srcHCopy * heightCopy / 100 + (srcHCopy * heightCopy % 100 != 0 ? 1 : 0);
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
            // A negative animTable[13][2] selects the bottom-up path, which copies pixels with
            // their own alpha and ignores the alpha modes below.
            if (speedCopy < 0) {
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
                        drawPixelBuffer(graphics1, scratchCopy, 0, outW, xCopy, rowDestY, outW, chunkLines, mapCopy);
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
            if (!fallbackCopy && !mapCopy) {
                // A constant alpha taken from the low byte of the speed value replaces each source
                // pixel's alpha.
                int alphaBits = (speedCopy & 0xff) << 24;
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
                        drawPixelBuffer(graphics1, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk, true);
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
                drawPixelBuffer(graphics1, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk - chunkLeft, true);
                return null;
            }
            if (!fallbackCopy && mapCopy) {
                int alphaBits = (speedCopy & 0xff) << 24;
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
                        drawPixelBuffer(graphics1, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk, true);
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
                drawPixelBuffer(graphics1, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk - chunkLeft, true);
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
                    // Per-pixel alpha is scaled by speed/256 and cut to 8 bits, so products above
                    // 255 wrap. Example: alpha 200 with speed 128 gives 100.
                    int aBits = ((scaled = (alpha = pixelsCopy[idx] >>> 24) * speedCopy >> 8) & 0xff & 0xff) << 24;
                    scratchCopy[written++] = aBits | pixelsCopy[idx] & 0xffffff;
                    col++;
                    pos += stepPos;
                }
                if (--chunkLeft == 0) {
                    drawPixelBuffer(graphics1, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk, true);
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
            drawPixelBuffer(graphics1, scratchCopy, 0, outW, xCopy, destY, outW, rowsPerChunk - chunkLeft, true);
            return null;
        }
        if ((activeFlags & 0x1000) != 0) {
            useFallback = (mode = animTable[12][0]) == 1 ? false : mode == 2 ? true : fallback;
            return applyAlphaScale(pixels, scratch, srcW * srcH, animTable[12][1], mapLoaded,
                    useFallback);
        }
        if ((activeFlags & 0x200) != 0) {
            useFallback = (mode = animTable[9][0]) == 1 ? false : mode == 2 ? true : fallback;
            return applyGrayscale(pixels, scratch, srcW * srcH, animTable[9][2], animTable[9][1],
                    mapLoaded, useFallback);
        }
        if ((activeFlags & 0x400) != 0) {
            useFallback = (mode = animTable[10][0]) == 1 ? false : mode == 2 ? true : fallback;
            return applyFade(graphics, pixels, scratch, x, y, srcW, srcH, useFallback);
        }
        if ((activeFlags & 0x20) != 0) {
            return drawFilteredImage(graphics, pixels, scratch, x, y, srcW, srcH, flags, activeFlags & 0x1e0,
                    animTable[5][0], 0, true);
        }
        if ((activeFlags & 0x40) != 0) {
            return drawFilteredImage(graphics, pixels, scratch, x, y, srcW, srcH, flags, activeFlags & 0x1e0,
                    animTable[6][0], 0, true);
        }
        if ((activeFlags & 0x80) == 0 && (activeFlags & 0x100) == 0) {
            if ((activeFlags & 0x4000) != 0) {
                return applyColorEffect(pixels, scratch, srcW * srcH, animTable[14][0]);
            }
        }
        return null;
    }

    /**
     * Mistura a imagem com o fundo da área de recorte conforme os filtros 0x20,
     * 0x40, 0x80 e 0x100.
     */
    static final int[] drawFilteredImage(Graphics g, int[] imgSrc, int[] imgFilter, int posX, int posY, int dstW,
            int dstH, int srcFlags, int filterFlags, int intensity, int blendMode, boolean readScreen) {
        int skipX = 0;
        int skipY = 0;
        int width = dstW;
        int height = dstH;
        // The image is trimmed to the clip of g. skipX and skipY count its columns and rows hidden
        // on the left and top.
        int clipX = getClipX(g);
        int clipY = getClipY(g);
        int clipW = getClipWidth(g);
        int clipH = getClipHeight(g);
        if ((srcFlags & 4) != 0) {
            width = height;
            height = dstW;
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
                    drawPixels(imgFilter, 0, visW, posX, posY, visW, visH);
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
                        blendPixels(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity, blendMode);
                    }
                    if ((filterFlags & 0x100) != 0) {
                        multiplyPixels(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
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
                    int rowStride = rowStep * dstW;
                    int srcOffset = rowStart * dstW;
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
                        blendPixels(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity, blendMode);
                    }
                    if ((filterFlags & 0x100) != 0) {
                        multiplyPixels(imgSrc, srcOffset, columnOffset, rowStride, imgFilter, rowStart, rowStep,
                                rowEnd, lastColumn, columnStep, intensity);
                    }
                }
                mapWidth2 = width;
                mapHeight2 = height;
                // The filters write intensity as alpha, so any value below 255 leaves the result
                // translucent.
                isMapLoaded = intensity < 255;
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
    private static final void blendPixels(int[] src, int srcOffset, int columnOffset, int rowStride, int[] dst,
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
                    int r;
                    // Overlay is applied per channel, with >>7 in place of dividing by 127.5.
                    // Example: base 64 and top 200 gives 100; base 200 and top 100 gives 255 -
                    // (55*155 >> 7) = 189. Results stay within 0..255.
                    if (baseR < 128) {
                        r = baseR * topR >> 7;
                    } else {
                        r = 255 - ((255 - baseR) * (255 - topR) >> 7);
                    }
                    int gr;
                    if (baseG < 128) {
                        gr = baseG * topG >> 7;
                    } else {
                        gr = 255 - ((255 - baseG) * (255 - topG) >> 7);
                    }
                    int b;
                    if (baseB < 128) {
                        b = baseB * topB >> 7;
                    } else {
                        b = 255 - ((255 - baseB) * (255 - topB) >> 7);
                    }
                    // Only the low 8 bits of alpha survive the shift, and the alpha of both inputs
                    // is dropped.
                    dst[dstIndex] = alpha << 24 | r << 16 | gr << 8 | b;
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
                int r;
                if (baseR < 128) {
                    r = baseR * topR >> 7;
                } else {
                    r = 255 - ((255 - baseR) * (255 - topR) >> 7);
                }
                int gr;
                if (baseG < 128) {
                    gr = baseG * topG >> 7;
                } else {
                    gr = 255 - ((255 - baseG) * (255 - topG) >> 7);
                }
                int b;
                if (baseB < 128) {
                    b = baseB * topB >> 7;
                } else {
                    b = 255 - ((255 - baseB) * (255 - topB) >> 7);
                }
                dst[dstIndex] = alpha << 24 | r << 16 | gr << 8 | b;
                srcIndex += columnStep;
                dstIndex++;
            }
            srcOffset += rowStride;
        }
    }

    /**
     * Clareia cada píxel de dst pela cor de src (color dodge).
     */
    private static final void multiplyPixels(int[] src, int srcOffset, int columnOffset, int rowStride, int[] dst,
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
                int r;
                // The division is by 255 - top, so a full channel is set to 255 directly to avoid
                // dividing by zero, and larger results are clamped to 255. Example: base 50 and
                // top 55 gives 12800/200 = 64; base 100 and top 155 gives 256, clamped to 255.
                if (topR == 255) {
                    r = 255;
                } else if ((r = (baseR << 8) / (255 - topR)) > 255) {
                    r = 255;
                }
                int gr;
                if (topG == 255) {
                    gr = 255;
                } else if ((gr = (baseG << 8) / (255 - topG)) > 255) {
                    gr = 255;
                }
                int b;
                if (topB == 255) {
                    b = 255;
                } else if ((b = (baseB << 8) / (255 - topB)) > 255) {
                    b = 255;
                }
                dst[dstIndex] = alpha << 24 | r << 16 | gr << 8 | b;
                srcIndex += columnStep;
                dstIndex++;
            }
            srcOffset += rowStride;
        }
    }

}
