import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
    public static int state;
    private static int[] pixelBuffer;
    private static byte[] levelParams;
    private static byte[] actionTable2;
    private static int[] activeItems;
    private static short[] cellData;
    public static boolean active;
    private static String[] alternateStrings;
    private static short[][][] layoutData;
    private static Actor[] actorSprites;
    private static byte[] dataBuffer;
    private static byte[][] animFrames;
    public static boolean soundEnabled;
    private static String[] levelNames;
    public static String statusText;
    private static byte[][][] frameTable;
    public static short[] frameStarts;
    static boolean updated;
    public static Entity[][] entityGrid;
    private static short[] emptyShorts;
    private static Image[] images;
    public static int levelIndex;
    public static int screenY;
    public static int fadeLevel;
    private static byte[] keyDown;
    private static int fontSize = 25;
    private static Random random;
    static int gameFlag;
    static int intersectY;
    private static int[] assetIndexes;
    private static int[] assetOffsets;
    static final int quarterAngle;
    static final int halfAngle;
    static final int threeQuarterAngle;
    static final int fullAngle;
    private static final int maxRecordSize;
    private static InputStream currentStream;
    private static boolean isDebug;
    private static String currentName;
    private static int currentVariant;
    private static int debugLevel;
    private static int[] debugLines;
    private static String requestedName;
    private static InputStream readStream;
    private static int resourceOffset;
    private static byte[] embeddedData;
    private static int embeddedOffset;
    private static int readPosition;
    private static short lastKeyCode;
    static int lastEvent;
    private static boolean eventPending;
    private static byte[][] noiseBuffer;
    private static int bytesRead;

    private static int findFreeSlot() {
        // Scans from fontSize - 1 down, so the highest free slot wins; a negative keyDown value
        // marks a slot as free, and -1 means none is left.
        for (int slot = fontSize; --slot >= 0; ) {
            if (keyDown[slot] < 0) {
                return slot;
            }
        }
        return -1;
    }

    public static boolean isSet(int index) {
        // Only the value 1 counts as set.
        if (keyDown[index] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFree(int index) {
        if (keyDown[index] < 0) {
            return true;
        } else {
            return false;
        }
    }

    static int randomRange(int min, int max) {
        if (max != min) {
            int value = 0;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }
            // The result lies from min up to but not including max; equal bounds return that
            // value.
            return min + value % (max - min);
        } else {
            return max;
        }
    }

    static int sine(int angle) {
        if (angle < 0) angle = -angle;

        // The mask keeps the angle within one turn, which needs fullAngle to be a power of two.
        // The table holds one quadrant and the other three are mirrored or negated from it:
        // halfAngle + 5 returns the negated entry 5.
        angle &= fullAngle - 1;
        if (angle <= quarterAngle) {
            return assetIndexes[angle];
        } else if (angle < halfAngle) {
            return -assetIndexes[halfAngle - angle];
        } else if (angle <= threeQuarterAngle) {
            return -assetIndexes[angle - halfAngle];
        } else {
            return assetIndexes[fullAngle - angle];
        }
    }

    static int tangent(int angle) {
        int sin;
        if ((sin = sine(angle)) == 0) {
            return Integer.MAX_VALUE;
        } else {
            int cos;
            // Returns cosine over sine scaled by 256, the cosine taken as the sine a quarter turn
            // back; equal sine and cosine give 256. Integer.MAX_VALUE stands in when the sine is
            // zero.
            return ((cos = sine(quarterAngle - angle)) << 8) / sin;
        }
    }

    // Table lookup: the input is shifted down into the table's range and the result shifted back.
    static int reciprocal(int value) {
        // Each branch maps the input to a table index from 64 to 255, so the table needs 256
        // entries. Every two bits the input is shifted are matched by one bit on the result, so
        // quadrupling the input doubles the result: 262144 reads entry 64 shifted left by 2.
        // Negative input gives 0.
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return assetOffsets[value >> 24] << 8;
                    } else {
                        return assetOffsets[value >> 22] << 7;
                    }
                } else if (value >= 67108864) {
                    return assetOffsets[value >> 20] << 6;
                } else {
                    return assetOffsets[value >> 18] << 5;
                }
            } else if (value >= 1048576) {
                if (value >= 4194304) {
                    return assetOffsets[value >> 16] << 4;
                } else {
                    return assetOffsets[value >> 14] << 3;
                }
            } else if (value >= 262144) {
                return assetOffsets[value >> 12] << 2;
            } else {
                return assetOffsets[value >> 10] << 1;
            }
        } else if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return assetOffsets[value >> 8];
                } else {
                    return assetOffsets[value >> 6] >> 1;
                }
            } else if (value >= 1024) {
                return assetOffsets[value >> 4] >> 2;
            } else {
                return assetOffsets[value >> 2] >> 3;
            }
        } else if (value >= 0) {
            return assetOffsets[value] >> 4;
        } else {
            return 0;
        }
    }

    // Returns 1 and stores the crossing point in gameFlag/intersectY when the segments
    // (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) intersect, 0 when they don't, -1 when they are parallel.
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long dx1 = x2 - x1;
        long dx2 = x3 - x4;
        int minX;
        int maxX;
        if (dx1 < 0L) {
            minX = x2;
            maxX = x1;
        } else {
            maxX = x2;
            minX = x1;
        }
        if (dx2 > 0L) {
            if (maxX < x4 || x3 < minX) {
                return 0;
            }
        } else if (maxX < x3 || x4 < minX) {
            return 0;
        }

        long dy1 = y2 - y1;
        long dy2 = y3 - y4;
        int minY;
        int maxY;
        if (dy1 < 0L) {
            minY = y2;
            maxY = y1;
        } else {
            maxY = y2;
            minY = y1;
        }
        if (dy2 > 0L) {
            if (maxY < y4 || y3 < minY) {
                return 0;
            }
        } else if (maxY < y3 || y4 < minY) {
            return 0;
        }

        long offsetX = x1 - x3;
        long offsetY = y1 - y3;
        long numerator = dy2 * offsetX - dx2 * offsetY;
        long denominator;
        // numerator/denominator is the position along the first segment, which must lie from 0 to
        // 1; comparing against the denominator by its sign avoids dividing.
        if ((denominator = dy1 * dx2 - dx1 * dy2) > 0L) {
            if (numerator < 0L || numerator > denominator) {
                return 0;
            }
        } else if (numerator > 0L || numerator < denominator) {
            return 0;
        }

        long otherNumerator = dx1 * offsetY - dy1 * offsetX;
        if (denominator > 0L) {
            if (otherNumerator < 0L || otherNumerator > denominator) {
                return 0;
            }
        } else if (otherNumerator > 0L || otherNumerator < denominator) {
            return 0;
        }

        // With a zero denominator the range checks above pass only when both numerators are zero,
        // so -1 is reached only for collinear segments; parallel segments apart from each other
        // already returned 0.
        if (denominator == 0L) return -1;

        // Rounded division of the offsets along the first segment.
        long stepX = numerator * dx1;
        // Half the denominator is added with the quotient's sign, so the division rounds to
        // nearest, halves away from zero: 7/2 gives 4, -7/2 gives -4. Products are kept in long to
        // avoid int overflow.
        gameFlag = (int) (x1 + (stepX + ((stepX ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
        long stepY = numerator * dy1;
        intersectY = (int) (y1 + (stepY + ((stepY ^ denominator) >= 0L ? denominator >> 1 : -denominator >> 1)) / denominator);
        return 1;
    }

    static final int toFixed(int value) {
        // Multiplies by maxRecordSize / 256, rounded: with 512, value 3 gives (1536 + 128) >> 8 =
        // 6. The long product keeps large values from overflowing.
        return (int) ((long) value * maxRecordSize + 128L >> 8);
    }

    private static void printLine(String name) {
        // Reopens only when no archive is open or the name differs; resourceOffset 1 makes
        // openResource load from the class path.
        if (currentStream == null || name == null || name.compareTo(currentName) != 0) {
            resourceOffset = 1;
            openStream(name, 0, null, 0);
        }
    }

    private static InputStream openStream(String name, int part, byte[] data, int flags) {
        requestedName = name;
        embeddedData = null;
        embeddedOffset = 0;
        // A different name drops the cached index; a different part of the same name keeps it and
        // only closes the stream. The same name and part return the open stream unmoved.
        if (currentStream != null) {
            if (name == null || name.compareTo(currentName) != 0) {
                resetStream();
            } else {
                if (currentVariant != part) {
                    closeStream();
                } else {
                    return currentStream;
                }
            }
        }
        if (currentStream == null) {
            try {
                if (part > 0) {
                    name = new StringBuffer().append(name).append(".").append(part).toString();
                }

                InputStream stream = openResource(name);
                currentVariant = part;
                isDebug = stream.markSupported();
                // Only the first part carries the index and gives the part size used in
                // seekRecord; numbered parts count position from zero.
                if (part == 0) {
                    // The first part starts with a 16-bit entry count and a 32-bit offset per entry.
                    currentName = name;
                    debugLevel = stream.available();

                    int count = (stream.read() & 255) + ((stream.read() & 255) << 8);
                    lastKeyCode = (short) count;
                    stream.available();
                    debugLines = new int[count];

                    for (int entry = 0; entry < count; ++entry) {
                        debugLines[entry] = (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
                    }

                    // The stream is now just past the index, so the first entry must equal the
                    // index size, 2 + 4 * count bytes.
                    readPosition = debugLines[0];
                } else {
                    readPosition = 0;
                }
                currentStream = stream;
            } catch (Throwable e) {
            }
        }
        return currentStream;
    }

    private static void closeStream() {
        try {
            if (currentStream != null) {
                try {
                    currentStream.close();
                } catch (Throwable e) {
                }
                currentStream = null;
                readStream = null;
            }
        } catch (Throwable e) {
        }
    }

    private static void resetStream() {
        closeStream();
        // Forgetting the name and index makes the next open read the index again.
        currentName = null;
        debugLines = null;
    }

    private static int seekRecord(int index) {
        int offset = debugLines[index];
        // The length runs to the next entry's offset, so the last index entry only marks an end;
        // the one subtracted byte is the header read below.
        int length = debugLines[index + 1] - offset - 1;
        int part = 0;

        try {
            // Offsets beyond the first part's size continue in the numbered parts.
            while (offset > debugLevel) {
                offset -= debugLevel;
                ++part;
            }
            InputStream stream;
            (stream = openStream(currentName, part, null, 0)).available();
            // Streams only read forward, so a target behind the current position reopens the part
            // from its start.
            if (readPosition > offset) {
                closeStream();
                stream = openStream(currentName, part, null, 0);
            }

            stream.skip(offset - readPosition);
            int header = (byte) stream.read() & 255;
            lastEvent = header;
            if (header >= 127) {
                lastEvent -= 127;
                eventPending = true;
            }
            eventPending = false;
            readPosition = offset + 1;
        } catch (Throwable e) {
        }
        return length;
    }

    private static byte[] readRecord(String name, int index, boolean option) {
        byte[] data = null;
        printLine(name);

        try {
            InputStream stream;
            int remaining = seekRecord(index);
            int available = (stream = currentStream).available();
            int offset = 0;
            data = new byte[remaining];
            // When a part runs out before the record ends, reading continues from the start of the
            // next numbered part. On failure the array can come back null or partly filled.
            while (remaining > 0) {
                int read = readInto(stream, data, offset, Math.min(remaining, available));
                remaining -= read;
                offset += read;
                readPosition += read;
                if (remaining == 0 || read == -1) {
                    break;
                }
                available = (stream = openStream(name, currentVariant + 1, null, 0)).available();
            }
        } catch (Throwable e) {
        }
        return data;
    }

    private static int readInto(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            return stream.read(buffer, offset, length);
        } catch (Exception e) {
        }
        return -1;
    }

    static final void preloadResource(String name) {
        printLine(name);
    }

    private static InputStream openResource(String name) {
        InputStream stream = null;

        // 3 reads from embeddedData from embeddedOffset on; 1 loads a class-path resource;
        // anything else yields null, which openStream treats as a failure.
        if (resourceOffset == 3) {
            stream = new ByteArrayInputStream(embeddedData, embeddedOffset, embeddedData.length - embeddedOffset);
        } else if (resourceOffset != 2 && resourceOffset == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void releaseResources() {
        resetStream();

        if (resourceOffset == 3) {
            embeddedData = null;
        }
        System.gc();
    }

    private static int availableRecord(int index) {
        int length = seekRecord(index);
        int available = 0;
        // The length is clamped to what the current part still holds, and readByte then reads from
        // this stream.
        readStream = currentStream;

        try {
            available = currentStream.available();
        } catch (Throwable e) {
        }
        if (length > available) {
            length = available;
        }
        return length;
    }

    static final byte[] readAsset(int index) {
        return readRecord(currentName, index, false);
    }

    private static int readByte() {
        int value = 0;

        try {
            value = readStream.read();
        } catch (Exception e) {
        }
        // The position advances even when the read fails or hits end of stream.
        ++readPosition;
        return value;
    }

    private static int readPackedInt() {
        int value = 0;
        int part = readByte();
        value |= part & 255;
        part = readByte();
        value |= (part & 255) << 8;
        part = readByte();
        value |= (part & 255) << 16;
        part = readByte();
        value |= (part & 255) << 24;
        return value;
    }

    private static int readFully(byte[] buffer, int offset, int length) {
        int read = 0;
        int remaining = length;
        offset = 0;

        try {
            while (remaining > 0) {
                read = readStream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {
        }
        readPosition += length;
        return length;
    }

    private static Object readObject(int index) {
        // Reads from whichever archive is currently open.
        ByteArrayInputStream stream = new ByteArrayInputStream(readAsset(index));
        return readObjectTree(stream);
    }

    private static void loadStringTable(String name) {
        if (noiseBuffer == null) {
            InputStream previous = readStream;
            readStream = openResource(name);
            // Count and lengths are single bytes, so the table holds at most 255 strings of at
            // most 255 bytes. It is loaded once, and the record stream is put back afterwards.
            int count = readByte();
            noiseBuffer = new byte[count][];

            for (int entry = 0; entry < count; ++entry) {
                int length = readByte();
                noiseBuffer[entry] = new byte[length];
                readFully(noiseBuffer[entry], 0, length);
            }

            try {
                readStream.close();
            } catch (Exception e) {
            }
            readStream = previous;
        }
    }

    static String getString(int index) {
        // Needs loadStringTable first; an index past the table, or bytes that fail to decode, give
        // an empty string.
        if (index >= noiseBuffer.length) {
            return "";
        } else {
            try {
                return new String(noiseBuffer[index], "UTF-8");
            } catch (Exception e) {
            }
        }
        return "";
    }

    static final int getClipX(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipX;
        } else {
            return g.getClipX();
        }
    }

    static final int getClipY(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipY;
        } else {
            return g.getClipY();
        }
    }

    static final int getClipWidth(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipWidth;
        } else {
            return g.getClipWidth();
        }
    }

    static final int getClipHeight(Graphics g) {
        if (Sprite.pixelTarget != null) {
            return Sprite.clipHeight;
        } else {
            return g.getClipHeight();
        }
    }

    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            // The clip is turned into edges, intersected, then turned back into a size: clip
            // (0,0,100,100) with (50,20,100,10) becomes (50,20,50,10). Rectangles that miss each
            // other leave a width or height of zero or below.
            Sprite.clipWidth += Sprite.clipX;
            Sprite.clipHeight += Sprite.clipY;
            width += x;
            height += y;
            Sprite.clipX = Sprite.clipX > x ? Sprite.clipX : x;
            Sprite.clipY = Sprite.clipY > y ? Sprite.clipY : y;
            Sprite.clipWidth = Sprite.clipWidth < width ? Sprite.clipWidth : width;
            Sprite.clipHeight = Sprite.clipHeight < height ? Sprite.clipHeight : height;
            Sprite.clipWidth -= Sprite.clipX;
            Sprite.clipHeight -= Sprite.clipY;
        } else {
            g.clipRect(x, y, width, height);
        }
    }

    static final void setClip(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            Sprite.clipX = x;
            Sprite.clipY = y;
            Sprite.clipWidth = width;
            Sprite.clipHeight = height;
        } else {
            g.setClip(x, y, width, height);
        }
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (Sprite.pixelTarget != null) {
            // Graphics colours carry no alpha, so the top byte is set to make the pixel opaque.
            Sprite.drawLine(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x1, y1, x2, y2, 0xff000000 | g.getColor());
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            Sprite.fillRect(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.fillRect(x, y, width, height);
        }
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        if (Sprite.pixelTarget != null) {
            Sprite.drawRect(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x, y, width, height, 0xff000000 | g.getColor());
        } else {
            g.drawRect(x, y, width, height);
        }
    }

    static final void fillRoundedRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, 10, 10);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean option) {
        int column = 0;
        int row = 0;
        if (Sprite.pixelTarget != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] buffer;
            int rows = (buffer = Sprite.getBuffer((int[]) null)).length / width;

            // Copy the image through the shared buffer in bands of whole rows.
            for (row = 0; rows != 0; row += rows) {
                rows = rows < height - row ? rows : height - row;
                getImageRgb(image, buffer, 0, width, 0, row, width, rows);
                drawRgb(g, buffer, 0, width, x, y + row, width, rows, false, true, 0, -1, true);
            }
        } else {
            try {
                // 20 is TOP | LEFT, so the anchor argument has no effect here.
                g.drawImage(image, x, y, 20);
            } catch (Exception e) {
            }
        }
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int transform, int color, boolean option) {
        if (Sprite.pixelTarget != null) {
            Sprite.drawPixels(Sprite.pixelTarget, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetOffset, x, y, rgb, width, height, processAlpha ? blend ? 2 : 1 : 0, transform, -1);
        } else {
            if (transform != 0) {
                int savedWidth = 0;
                // Transforms with bit 4 set swap the width and height.
                if ((transform & 4) != 0) {
                    savedWidth = width;
                    width = height;
                    height = scanLength;
                    scanLength = width;
                }
                rgb = Sprite.applyTransform(rgb, width, height, transform, null);
                if ((transform & 4) != 0) {
                    height = savedWidth;
                }
            }
            // The translation is cleared and added to x and y, so the pixels land where a
            // translated call would put them; it is restored afterwards.
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);

            g.drawRGB(rgb, offset, scanLength, x + translateX, y + translateY, width, height, processAlpha);
            g.translate(translateX, translateY);
        }
    }

    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    static int writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset++] = value;
        return offset;
    }

    static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /**
     * Little-endian; returns the next free offset: 0x01020304 at offset 0 writes 04 03 02 01 and
     * returns 4.
     */
    static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte byteAt(byte[] buffer, int offset) {
        return buffer[offset];
    }

    /**
     * Little-endian, matching writeShort.
     */
    static short readShort(byte[] buffer, int offset) {
        short value = 0;
        value = (short) (buffer[offset++] & 255);
        value = (short) (value | (buffer[offset] & 255) << 8);
        return value;
    }

    static int readInt(byte[] buffer, int offset) {
        int value = 0;
        value |= buffer[offset++] & 255;
        value |= (buffer[offset++] & 255) << 8;
        value |= (buffer[offset++] & 255) << 16;
        value |= (buffer[offset] & 255) << 24;
        return value;
    }

    // Header byte: bits 0-2 select the element type, bit 3 a 16-bit count, the upper bits the value width or nesting depth.
    private static Object readObjectTree(InputStream in) {
        Object result = null;

        try {
            int header = readUnsigned(in);
            int kind = header >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readUnsignedShort(in);
            } else {
                count = readUnsigned(in);
            }

            switch (type) {
                case 0:
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; ++i) {
                        bytes[i] = (byte) readUnsigned(in);
                    }
                    result = bytes;
                    break;
                case 1:
                    short[] shorts = new short[count];

                    // Kind 0 reads one byte per value and kind 1 two, both sign-extended; other
                    // kinds read four bytes little-endian.
                    if (kind == 0) {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (byte) readUnsigned(in);
                        }
                    } else {
                        for (int i = 0; i < count; ++i) {
                            shorts[i] = (short) readUnsignedShort(in);
                        }
                    }
                    result = shorts;
                    break;
                case 2:
                    int[] ints = new int[count];

                    if (kind == 0) {
                        for (int i = 0; i < count; ++i) {
                            ints[i] = (byte) readUnsigned(in);
                        }
                    } else {
                        if (kind == 1) {
                            for (int i = 0; i < count; ++i) {
                                ints[i] = (short) readUnsignedShort(in);
                            }
                        } else {
                            for (int i = 0; i < count; ++i) {
                                ints[i] = readUnsigned(in) & 255 | (readUnsigned(in) & 255) << 8 | (
                                        readUnsigned(in) & 255) << 16 | (readUnsigned(in) & 255) << 24;
                            }
                        }
                    }
                    result = ints;
                    break;
                default:
                    Object[] children;
                    // Nested types read each child recursively; type & 3 picks byte, short or int
                    // elements and kind 2 gives two levels, any other kind three. A child of the
                    // wrong array type throws ArrayStoreException, which is caught, so the whole
                    // result is null.
                    switch (type & 3) {
                        case 0:
                            if (kind == 2) {
                                children = new byte[count][];
                            } else {
                                children = new byte[count][][];
                            }
                            break;
                        case 1:
                            if (kind == 2) {
                                children = new short[count][];
                            } else {
                                children = new short[count][][];
                            }
                            break;
                        default:
                            if (kind == 2) {
                                children = new int[count][];
                            } else {
                                children = new int[count][][];
                            }
                            break;
                    }
                    for (int i = 0; i < count; ++i) {
                        children[i] = readObjectTree(in);
                    }
                    result = children;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readUnsigned(InputStream in) throws IOException {
        int value;
        // Only bytes actually read are counted. At end of stream -1 comes back, which callers
        // masking with 255 take as 255.
        if ((value = in.read()) >= 0) {
            ++bytesRead;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return readUnsigned(in) & 255 | (readUnsigned(in) & 255) << 8;
    }
}
