/*
 * Reads a packed sprite into module sizes, per-palette module colours, frames and animation steps.
 * A frame is drawn by finding its bounds, scaling each module's rectangle into the target box and
 * filling it, or by handing the pixels to GameCanvas's effect engine while an effect flag is on.
 * The text methods measure, wrap and draw lines separated by '\n' with the sprite's Font, in
 * colour images[palette][0]. The static slot table and cache bits do a loader's bookkeeping. The
 * static software-target routines fill, blend and outline straight into an int pixel array, cut to
 * the static clip fields.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from a pack entry: modules (placeholder rectangles of one colour per palette),
 * frames that place modules at offsets from the point they are drawn at, and animations that list
 * frames with their durations. A font sprite draws its text with a system Font in the colour of
 * its current palette. The statics hold the text measurements, the sprite cache slots and the
 * optional software render target that GameCanvas's drawing wrappers use.
 *
 * Payload layout (little-endian), written by tools/packs/sprites.py: u8 flags (bit 0 font, bits
 * 1-2 font size 0 small / 1 medium / 2 large, bit 3 bold), u8 palette count; u16 module count,
 * per module u16 width, u16 height and one u32 ARGB colour per palette; u16 frame count, per frame
 * u8 part count and per part u16 module, s16 x, s16 y; u16 animation count, per animation u8 step
 * count and per step u16 frame, u8 duration in ticks.
 */
public class Sprite {
   /** Width and height of the last measured text. */
   public static int textWidth, textHeight;
   /** Software render target: when pixelTarget is set, GameCanvas's wrappers draw into it. */
   public static int[] pixelTarget;
   /**
    * The software routines get the target, its size and offset as arguments, but they clip to
    * these static clip fields, which must be set before they draw.
    */
   public static int targetWidth, targetHeight, targetOffset, clipX, clipY, clipWidth, clipHeight;
   /** The shared pixel buffer (strips of gradients, image copies, translucent fills). */
   public static int[] rgbScratch = new int[Layout.SCREEN_WIDTH * 16];
   /** Frame size the pixel effects clip to; step 52 applies it once the screen is set up. */
   public static int[] defaultSettings = {Layout.SCREEN_WIDTH, Layout.SCREEN_HEIGHT};

   // Effects that GameCanvas.applyImageEffect applies to a frame's pixels.
   private static final int EFFECTS = 0x20 | 0x40 | 0x200 | 0x400 | 0x1000 | 0x2000 | 0x4000;
   private static final int LINE_SPACING = 2;
   private static Sprite[] slots;
   /**
    * Grows only, and is shared by every sprite's effect drawing.
    */
   private static int[] framePixels = new int[0];
   /**
    * Holds one part {module, 0, 0}, so drawCell can reuse the frame code with the module placed at
    * offset 0, 0.
    */
   private static int[] cellPart = new int[3];
   // bounds of the frame being drawn or measured
   private static int[] box = new int[4];

   /** Per palette the colour of each module; null once the sprite is disposed. */
   public int[][] images;
   public int paletteCount;
   /** Remap rows of frame cells; the packs carry none, so rowCount is 0. */
   public int rowCount;
   private int[][] rows = new int[0][];
   private int palette;
   private int cached;
   private boolean cacheMode;
   private boolean persistent;
   private Font font;
   private int[] moduleWidth, moduleHeight;
   // per frame: module, x, y for each part
   private int[][] frames;
   // per animation: frame, duration for each step
   private int[][] anims;

   public void load(byte[] data, int pos) {
      int flags = data[pos++];
      paletteCount = data[pos++];
      if ((flags & 1) != 0) {
         int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
         int style = (flags & 8) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
         // flags 0x0B (font, size bits 01, bold) gives a medium bold font.
         font = Font.getFont(Font.FACE_SYSTEM, style, sizes[flags >> 1 & 3]);
      }
      int count = GameCanvas.readShort(data, pos);
      pos += 2;
      moduleWidth = new int[count];
      moduleHeight = new int[count];
      // Indexed palette first, then module.
      images = new int[paletteCount][count];
      for (int m = 0; m < count; m++) {
         moduleWidth[m] = GameCanvas.readShort(data, pos);
         moduleHeight[m] = GameCanvas.readShort(data, pos + 2);
         pos += 4;
         for (int p = 0; p < paletteCount; p++, pos += 4) {
            images[p][m] = GameCanvas.readInt(data, pos);
         }
      }
      count = GameCanvas.readShort(data, pos);
      pos += 2;
      frames = new int[count][];
      for (int f = 0; f < count; f++) {
         // Each part is three 2-byte values (module, x, y), so a frame of n parts stores 3n ints.
         int[] parts = frames[f] = new int[(data[pos++] & 255) * 3];
         for (int i = 0; i < parts.length; i++, pos += 2) {
            parts[i] = GameCanvas.readShort(data, pos);
         }
      }
      count = GameCanvas.readShort(data, pos);
      pos += 2;
      anims = new int[count][];
      for (int a = 0; a < count; a++) {
         int[] steps = anims[a] = new int[(data[pos++] & 255) * 2];
         // A step takes 3 bytes, a u16 frame and a u8 duration, kept as a (frame, duration) pair.
         for (int i = 0; i < steps.length; i += 2, pos += 3) {
            steps[i] = GameCanvas.readShort(data, pos);
            steps[i + 1] = data[pos + 2] & 255;
         }
      }
   }

   // ---- cache slots and palettes, as GameCanvas's sprite loader keeps them ----

   public static void allocate(int count) {
      slots = new Sprite[count];
   }

   /** Placeholder sprites keep no frame caches to order, so a slot's order changes nothing. */
   public static void setSlotOrder(byte slot, byte order) {
   }

   public void setSlot(byte slot) {
      // Needs allocate to have run with a count above slot.
      slots[slot] = this;
   }

   /** Empties a slot; its sprite keeps its palette caches only when it is persistent. */
   public static void releaseSlot(int slot) {
      Sprite sprite = slots[slot];
      if (sprite != null && !sprite.persistent) {
         // The sprite loses its cache bits, so isFrameCached is false until buildPaletteCache runs
         // again.
         sprite.cached = 0;
      }
      slots[slot] = null;
   }

   public static void applySettings(int[] settings) {
      ImageBuffer.frameWidth = settings[0];
      ImageBuffer.frameHeight = settings[1];
   }

   public void setPersistent(boolean persistent) {
      this.persistent = persistent;
   }

   /** Moves every colour of a palette halfway towards the given colour. */
   public void tintPalette(int p, int rgb) {
      int[] colours = images[p];
      for (int m = 0; m < colours.length; m++) {
         // Masking with 0xFEFEFE before halving drops each channel's low bit, so no channel
         // carries into the next, and alpha is kept. Black 0xFF000000 tinted with 0xFFFFFF becomes
         // 0xFF7F7F7F.
         colours[m] = (colours[m] & 0xFF000000) + ((colours[m] & 0xFEFEFE) >> 1) + ((rgb & 0xFEFEFE) >> 1);
      }
   }

   /** Turns a palette grey the way the greyscale effect does. */
   public void filterPalette(int p) {
      int[] colours = images[p];
      for (int m = 0; m < colours.length; m++) {
         colours[m] = GameCanvas.toGray(colours[m]);
      }
   }

   public void buildPaletteCache(int p, int unusedA, int unusedB, int unusedC) {
      // Only the bit is recorded; placeholder modules have nothing to build.
      cached |= 1 << p;
   }

   public void setCacheMode(boolean on) {
      cacheMode = on;
   }

   public void dropPalette(int p, int unused) {
      images[p] = null;
      // From here on isFrameLoaded is false for p.
      cached &= ~(1 << p);
   }

   public void dispose() {
      images = null;
      cached = 0;
   }

   public boolean isFrameLoaded(int p) {
      return images != null && p < paletteCount && images[p] != null;
   }

   public boolean isFrameCached(int p) {
      // Both cache mode and the palette's bit are needed.
      return cacheMode && (cached >> p & 1) != 0;
   }

   public void setPalette(int p) {
      palette = p;
   }

   public int getPalette() {
      return palette;
   }

   /** The font colours: entry p is palette p's text colour as 0x0RGB (4 bits a channel). */
   public void setColorTable(short[] table) {
      for (int p = 0; p < paletteCount && p < table.length; p++) {
         int c = table[p];
         // Multiplying each 4-bit channel by 0x11 spreads it to 8 bits: 0x0F80 becomes 0xFFFF8800.
         // Only module 0's colour changes, and that is the one drawLine reads for text.
         images[p][0] = 0xFF000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
      }
   }

   /** Replaces a module's colours: the first four bytes of data are its ARGB colour, little-endian. */
   public void setModuleData(int m, byte[] data) {
      for (int p = 0; p < paletteCount; p++) {
         // The same colour goes to every palette.
         images[p][m] = GameCanvas.readInt(data, 0);
      }
   }

   public int getRowLength(int row) {
      return rows[row].length;
   }

   public int getCell(int row, int i) {
      return rows[row][i];
   }

   public void setCell(int row, int i, int value) {
      rows[row][i] = value;
   }

   // ---- frames ----

   /** Draws a frame with its parts placed from (x, y); flags bit 0 mirrors it about x, bit 1 about y. */
   public void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
      int[] parts = frames[frame];
      int[] r = box;
      bounds(parts, r);
      // Mirroring keeps the frame on the other side of x: bounds (-4, -2, 11, 6) span x - 4..x + 7
      // unflipped and x - 7..x + 4 with flag 1.
      int left = (flags & 1) != 0 ? x - r[0] - r[2] : x + r[0];
      int top = (flags & 2) != 0 ? y - r[1] - r[3] : y + r[1];
      paint(g, parts, r, left, top, flags, r[2], r[3]);
   }

   /** Draws step `step` of animation `anim`. */
   public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int unusedA, int unusedB) {
      // anims stores (frame, duration) pairs, so step s's frame is at index 2s.
      drawFrame(g, anims[anim][step << 1], x, y, flags, unusedA, unusedB);
   }

   /** Draws a frame stretched to width x height, placed at (x, y) by the Graphics anchor bits. */
   public void drawFrameScaled(Graphics g, int frame, int x, int y, int flags, int width, int height, int anchor) {
      int[] parts = frames[frame];
      int[] r = box;
      bounds(parts, r);
      // The stretching happens in paint, which maps the frame's bounds onto width x height.
      paint(g, parts, r, anchorX(x, width, anchor), anchorY(y, height, anchor), flags, width, height);
   }

   /** Draws one module with its top-left corner at (x, y). */
   public void drawCell(Graphics g, int module, int x, int y, int flags, int unusedA, int unusedB) {
      cellPart[0] = module;
      int[] r = box;
      // At offset 0, 0 the bounds are just the module's own (0, 0, w, h), so its top-left lands on
      // (x, y).
      bounds(cellPart, r);
      paint(g, cellPart, r, x, y, flags, r[2], r[3]);
   }

   public int getFrameCount(int anim) {
      // Two ints per step, so half the length.
      return anims[anim].length >> 1;
   }

   /** Ticks that step `step` of animation `anim` stays on screen. */
   public int getFrameDuration(int anim, int step) {
      return anims[anim][(step << 1) + 1];
   }

   /** rect = x, y, width, height of the frame drawn at (x, y) with the flags. */
   public void getFrameRect(int[] rect, int frame, int x, int y, int flags, int unused) {
      bounds(frames[frame], rect);
      // The same mirroring as drawFrame, so the rect matches what is drawn.
      rect[0] = (flags & 1) != 0 ? x - rect[0] - rect[2] : x + rect[0];
      rect[1] = (flags & 2) != 0 ? y - rect[1] - rect[3] : y + rect[1];
   }

   public void getAnimFrameRect(int[] rect, int anim, int step, int x, int y, int flags) {
      getFrameRect(rect, anims[anim][step << 1], x, y, flags, 0);
   }

   public int getFrameHeight(int frame) {
      bounds(frames[frame], box);
      return box[3];
   }

   // rect = left, top, width, height of the parts around the drawing point
   private void bounds(int[] parts, int[] rect) {
      int left = 0, top = 0, right = 0, bottom = 0;
      for (int i = 0; i < parts.length; i += 3) {
         int x = parts[i + 1], y = parts[i + 2];
         // The first part sets all four edges and later parts widen them. Module 0 (10 x 5) at
         // (-4, -2) plus module 1 (4 x 4) at (3, 0) gives (-4, -2, 11, 6). A frame with no parts
         // gives 0, 0, 0, 0.
         left = i == 0 ? x : Math.min(left, x);
         top = i == 0 ? y : Math.min(top, y);
         right = i == 0 ? x + moduleWidth[parts[i]] : Math.max(right, x + moduleWidth[parts[i]]);
         bottom = i == 0 ? y + moduleHeight[parts[i]] : Math.max(bottom, y + moduleHeight[parts[i]]);
      }
      rect[0] = left;
      rect[1] = top;
      rect[2] = right - left;
      rect[3] = bottom - top;
   }

   // Draws the parts whose bounds are r into the box (left, top, width, height), scaled to it.
   // While an effect bit is on, the parts are drawn into pixels that GameCanvas's effect engine
   // changes and draws.
   private void paint(Graphics g, int[] parts, int[] r, int left, int top, int flags, int width, int height) {
      // Empty bounds or an empty box draw nothing, which also keeps r[2] and r[3] from being
      // divisors of 0 below.
      if (width <= 0 || height <= 0 || r[2] <= 0 || r[3] <= 0) {
         return;
      }
      boolean effect = (GameCanvas.effectFlags & EFFECTS) != 0;
      int[] colours = images[palette];
      if (effect) {
         if (framePixels.length < width * height) {
            framePixels = new int[width * height];
         }
         // Clearing to 0 leaves pixels that no module covers transparent for the effect engine.
         for (int i = width * height; --i >= 0;) {
            framePixels[i] = 0;
         }
      }
      for (int i = 0; i < parts.length; i += 3) {
         int m = parts[i];
         // Each edge scales linearly from the frame bounds to the box; when the sizes are equal,
         // x0 is just the part's offset from the left bound.
         int x0 = (parts[i + 1] - r[0]) * width / r[2];
         int y0 = (parts[i + 2] - r[1]) * height / r[3];
         int x1 = (parts[i + 1] + moduleWidth[m] - r[0]) * width / r[2];
         int y1 = (parts[i + 2] + moduleHeight[m] - r[1]) * height / r[3];
         if (effect) {
            // the effect engine orients the pixels itself
            for (int y = y0; y < y1; y++) {
               for (int x = x0; x < x1; x++) {
                  framePixels[y * width + x] = colours[m];
               }
            }
         } else {
            // Flipping inside the box turns a span x0..x1 into width - x1..width - x0.
            if ((flags & 1) != 0) {
               int x = width - x1;
               x1 = width - x0;
               x0 = x;
            }
            if ((flags & 2) != 0) {
               int y = height - y1;
               y1 = height - y0;
               y0 = y;
            }
            fill(g, colours[m], left + x0, top + y0, x1 - x0, y1 - y0);
         }
      }
      if (effect) {
         // A null result draws nothing; otherwise the pixels are drawn at GameCanvas.effectWidth
         // by effectHeight with effectHasAlpha.
         int[] result = GameCanvas.applyImageEffect(g, framePixels, left, top, width, height, flags, true, true);
         if (result != null) {
            drawPixels(g, result, GameCanvas.effectWidth, GameCanvas.effectHeight, left, top, GameCanvas.effectHasAlpha);
         }
      }
   }

   // An opaque colour fills through the Graphics; a translucent one is drawn as pixels.
   private static void fill(Graphics g, int argb, int x, int y, int w, int h) {
      // A top byte of 255 goes through setColor and GameCanvas.fillRect.
      if (argb >>> 24 == 255) {
         g.setColor(argb);
         GameCanvas.fillRect(g, x, y, w, h);
         return;
      }
      if (w <= 0 || argb >>> 24 == 0) {
         return;
      }
      int[] band = getBuffer(null);
      // With 10240 buffer pixels, a fill 100 wide draws bands of 102 rows.
      int rowsPerBand = band.length / w;
      for (int i = rowsPerBand * w; --i >= 0;) {
         band[i] = argb;
      }
      for (int row = 0; row < h; row += rowsPerBand) {
         // The last band covers only the h - row rows that are left.
         drawPixels(g, band, w, h - row < rowsPerBand ? h - row : rowsPerBand, x, y + row, true);
      }
   }

   // MicroEmulator's drawRGB neither clips nor blends, so pixels with alpha are drawn as an image
   // and opaque ones are cut to the clip and the screen first; the software target does both.
   private static void drawPixels(Graphics g, int[] rgb, int w, int h, int x, int y, boolean alpha) {
      // A software target takes every case through drawRgb, which blends and clips there.
      if (pixelTarget != null) {
         GameCanvas.drawRgb(g, rgb, 0, w, x, y, w, h, alpha, true, 0, -1, true);
      } else if (alpha) {
         g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
      } else {
         int clipX = GameCanvas.getClipX(g), clipY = GameCanvas.getClipY(g);
         int screenX = -g.getTranslateX(), screenY = -g.getTranslateY();
         // The rectangle is intersected with the clip and the visible screen; a translate of (tx,
         // ty) puts the screen's origin at (-tx, -ty).
         int left = Math.max(x, Math.max(clipX, screenX));
         int top = Math.max(y, Math.max(clipY, screenY));
         int right = Math.min(x + w, Math.min(clipX + GameCanvas.getClipWidth(g), screenX + Layout.SCREEN_WIDTH));
         int bottom = Math.min(y + h, Math.min(clipY + GameCanvas.getClipHeight(g), screenY + Layout.SCREEN_HEIGHT));
         if (right > left && bottom > top) {
            // The offset skips the rows and columns cut off at the top and left: 2 rows and 3
            // columns of a 50-wide block give 103.
            int offset = (top - y) * w + left - x;
            GameCanvas.drawRgb(g, rgb, offset, w, left, top, right - left, bottom - top, false, true, 0, -1, true);
         }
      }
   }

   private static int anchorX(int x, int width, int anchor) {
      // RIGHT wins over HCENTER: the results screen right-aligns its values with anchor 9
      return (anchor & Graphics.RIGHT) != 0 ? x - width : (anchor & Graphics.HCENTER) != 0 ? x - (width >> 1) : x;
   }

   private static int anchorY(int y, int height, int anchor) {
      // BOTTOM wins over VCENTER; with neither, y is the top.
      return (anchor & Graphics.BOTTOM) != 0 ? y - height : (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : y;
   }

   // ---- text ----

   public int getLineHeight() {
      return font.getHeight();
   }

   public int getLineSpacing() {
      return LINE_SPACING;
   }

   /** Sets textWidth (the widest line) and textHeight of a text whose lines end in '\n'. */
   public void measureText(String text, Object unused) {
      int width = 0, lines = 1;
      // Each pass measures one line. Because start may reach the length, a trailing '\n' adds one
      // more empty line: "ab\ncd" is 2 lines, "ab\n" is 2 as well.
      for (int start = 0, end; start <= text.length(); start = end + 1) {
         if ((end = text.indexOf('\n', start)) < 0) {
            end = text.length();
         } else {
            lines++;
         }
         int w = font.substringWidth(text, start, end - start);
         width = w > width ? w : width;
      }
      textWidth = width;
      // Two lines of a 15-pixel font come to 2 * 15 + 2 = 32.
      textHeight = lines * font.getHeight() + (lines - 1) * LINE_SPACING;
   }

   public void drawString(Graphics g, String text, int x, int y, int anchor) {
      drawTextRange(g, text, x, y, anchor, 0, text.length());
   }

   /** Draws characters start..end-1 of a text whose lines end in '\n', as one block placed by the anchor. */
   public void drawTextRange(Graphics g, String text, int x, int y, int anchor, int start, int end) {
      int lines = 1;
      for (int i = start; i < end; i++) {
         if (text.charAt(i) == '\n') {
            lines++;
         }
      }
      // The anchor places the whole block up and down; drawLine places each line across.
      y = anchorY(y, lines * font.getHeight() + (lines - 1) * LINE_SPACING, anchor);
      for (int from = start, to; from <= end; from = to + 1) {
         // A '\n' past end is ignored, so drawing never goes beyond end.
         if ((to = text.indexOf('\n', from)) < 0 || to > end) {
            to = end;
         }
         drawLine(g, text, from, to, x, y, anchor);
         y += font.getHeight() + LINE_SPACING;
      }
   }

   /** The text with '\n' where wrapText(text, width, false) breaks it. */
   public String wrapText(String text, int width) {
      short[] layout = wrapText(text, width, false);
      StringBuffer out = new StringBuffer();
      for (int n = 0; n < layout[0]; n++) {
         if (n > 0) {
            out.append('\n');
         }
         // Line n runs from layout[2 + 3n] up to layout[1 + 3n].
         out.append(text.substring(layout[2 + 3 * n], layout[1 + 3 * n]));
      }
      return out.toString();
   }

   /**
    * Breaks a text into lines no wider than width, at spaces and at '\n' (a longer word is cut).
    * Result: [0] the line count, then per line n: [1+3n] the end offset (exclusive), [2+3n] the
    * start offset, [3+3n] the width in pixels. The flag only selects this form.
    */
   public short[] wrapText(String text, int width, boolean unused) {
      int length = text.length();
      // Room for length + 1 lines, the most the loop makes: "\n\n" gives three empty lines.
      short[] layout = new short[1 + 3 * (length + 1)];
      int count = 0;
      int start = 0;
      while (true) {
         int end = start;
         int breakAt = -1;
         // The scan stops on the first character that would overflow. The end > start guard makes
         // every line take at least one character, even one wider than width, so the loop always
         // moves on.
         while (end < length && text.charAt(end) != '\n') {
            if (text.charAt(end) == ' ') {
               breakAt = end;
            }
            if (font.substringWidth(text, start, end + 1 - start) > width && end > start) {
               break;
            }
            end++;
         }
         // next steps past the '\n', or past the space chosen below.
         int next = end + 1;
         if (end < length && text.charAt(end) != '\n') {
            // the line is too wide: break at its last space, or cut the word
            if (breakAt > start) {
               end = breakAt;
               next = end + 1;
            } else {
               // With no space to break at, the overflowing character starts the next line.
               next = end;
            }
         }
         layout[1 + 3 * count] = (short) end;
         layout[2 + 3 * count] = (short) start;
         layout[3 + 3 * count] = (short) font.substringWidth(text, start, end - start);
         count++;
         // The line reached the end of the text; an empty text gives one empty line.
         if (end >= length) {
            break;
         }
         start = next;
      }
      layout[0] = (short) count;
      return layout;
   }

   /**
    * Draws lines firstLine .. firstLine+lineCount-1 of a wrapText layout as one block placed by
    * the anchor. revealChars >= 0 shows only that many characters, counted from the start of
    * firstLine (the conversation's typing); -1 shows all.
    */
   public void drawWrapped(Graphics g, String text, short[] layout, int x, int y, int firstLine, int lineCount,
         int anchor, int revealChars) {
      // A negative line count, like a negative reveal, means all of them.
      int last = lineCount >= 0 && firstLine + lineCount < layout[0] ? firstLine + lineCount : layout[0];
      int lines = last - firstLine;
      if (lines <= 0) {
         return;
      }
      int limit = revealChars < 0 ? text.length() : layout[2 + 3 * firstLine] + revealChars;
      y = anchorY(y, lines * font.getHeight() + (lines - 1) * LINE_SPACING, anchor);
      for (int n = firstLine; n < last; n++) {
         int start = layout[2 + 3 * n];
         int end = layout[1 + 3 * n] < limit ? layout[1 + 3 * n] : limit;
         if (end > start) {
            // a revealed part stays where the whole line is placed
            drawLine(g, text, start, end, anchorX(x, layout[3 + 3 * n], anchor), y, 0);
         }
         y += font.getHeight() + LINE_SPACING;
      }
   }

   /** Draws a number in the given radix, padded with zeros to at least `digits` digits. */
   public void drawNumber(Graphics g, int value, int radix, int digits, int x, int y, int anchor, boolean unused) {
      String s = Integer.toString(value, radix);
      while (s.length() < digits) {
         // Value 7 in radix 10 with 3 digits draws "007".
         s = "0" + s;
      }
      drawString(g, s, x, y, anchor);
   }

   /** Text is drawn straight to the Graphics, so there is nothing held back to flush. */
   public void flushText() {
   }

   /** Back to the normal text colour, palette 0. */
   public void resetText() {
      setPalette(0);
   }

   // One line at (x, y) top, placed across by the anchor, in the palette's colour
   private void drawLine(Graphics g, String text, int start, int end, int x, int y, int anchor) {
      g.setFont(font);
      g.setColor(images[palette][0]);
      // Anchor 0 draws from x; drawWrapped passes 0 after placing the line itself.
      x = anchorX(x, font.substringWidth(text, start, end - start), anchor);
      g.drawSubstring(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // ---- the software render target ----

   public static void drawLine(int[] target, int tw, int th, int offset, int x1, int y1, int x2, int y2, int argb) {
      // An integer line walk that plots each pixel as a clipped 1 x 1 fill and then steps x, y or
      // both. From (0, 0) to (3, 1) it plots (0, 0), (1, 0), (2, 1), (3, 1).
      int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
      int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
      int error = dx + dy;
      while (true) {
         fillRect(target, tw, th, offset, x1, y1, 1, 1, argb);
         if (x1 == x2 && y1 == y2) {
            return;
         }
         int e2 = 2 * error;
         if (e2 >= dy) {
            error += dy;
            x1 += sx;
         }
         if (e2 <= dx) {
            error += dx;
            y1 += sy;
         }
      }
   }

   /** Fills the rectangle, cut to the software clip and the target. */
   public static void fillRect(int[] target, int tw, int th, int offset, int x, int y, int w, int h, int argb) {
      // The rectangle is cut to the clip and to 0..tw, 0..th; if nothing is left, the loops do not
      // run.
      int left = Math.max(x, Math.max(clipX, 0)), top = Math.max(y, Math.max(clipY, 0));
      int right = Math.min(x + w, Math.min(clipX + clipWidth, tw));
      int bottom = Math.min(y + h, Math.min(clipY + clipHeight, th));
      for (int row = top; row < bottom; row++) {
         for (int col = left; col < right; col++) {
            target[offset + row * tw + col] = argb;
         }
      }
   }

   /** Outlines the rectangle; like Graphics.drawRect it covers w + 1 by h + 1 pixels. */
   public static void drawRect(int[] target, int tw, int th, int offset, int x, int y, int w, int h, int argb) {
      // Top, bottom, left and right edges, each one pixel thick.
      fillRect(target, tw, th, offset, x, y, w + 1, 1, argb);
      fillRect(target, tw, th, offset, x, y + h, w + 1, 1, argb);
      fillRect(target, tw, th, offset, x, y, 1, h + 1, argb);
      fillRect(target, tw, th, offset, x + w, y, 1, h + 1, argb);
   }

   /**
    * Draws w x h pixels (after the transform, which swaps w and h when bit 4 is set). Mode 0
    * copies, 1 skips fully transparent pixels, 2 blends by alpha.
    */
   public static void drawPixels(int[] target, int tw, int th, int offset, int x, int y, int[] rgb, int w, int h,
         int mode, int transform, int unused) {
      if (transform != 0) {
         // Swapping turns the source size into the result size, which ImageBuffer.transform
         // expects.
         if ((transform & 4) != 0) {
            int t = w;
            w = h;
            h = t;
         }
         rgb = ImageBuffer.transform(rgb, w, h, transform, null);
      }
      int left = Math.max(x, Math.max(clipX, 0)), top = Math.max(y, Math.max(clipY, 0));
      int right = Math.min(x + w, Math.min(clipX + clipWidth, tw));
      int bottom = Math.min(y + h, Math.min(clipY + clipHeight, th));
      for (int row = top; row < bottom; row++) {
         for (int col = left; col < right; col++) {
            int src = rgb[(row - y) * w + col - x];
            int a = src >>> 24;
            int i = offset + row * tw + col;
            if (mode == 0 || a == 255) {
               // A copy or an opaque pixel is written with its alpha forced to 255.
               target[i] = src | 0xFF000000;
            } else if (mode == 2 && a != 0) {
               int dst = target[i];
               // Red and blue blend in one multiply, since the 8 bits between them hold each
               // product; the weights are a and 256 - a. Red 0xFF at a 128 over black gives 0x7F.
               int rb = ((src & 0xFF00FF) * a + (dst & 0xFF00FF) * (256 - a) >>> 8) & 0xFF00FF;
               int gr = ((src & 0xFF00) * a + (dst & 0xFF00) * (256 - a) >>> 8) & 0xFF00;
               target[i] = 0xFF000000 | rb | gr;
            } else if (mode == 1 && a != 0) {
               // Any alpha above 0 is drawn fully opaque.
               target[i] = src | 0xFF000000;
            }
         }
      }
   }

   /** The shared pixel buffer, at least one screen row wide. */
   public static int[] getBuffer(int[] unused) {
      // Sprite's own getBuffer, apart from ImageBuffer's; fill calls this one and gets rgbScratch.
      return rgbScratch;
   }

}
