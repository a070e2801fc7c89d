import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
	implements Layout, Metrics, Input, Metrics2, Runnable, Constants
{
	public static int screenMode;
	public static boolean dirty2;

	private static int[]       pixelBuffer;
	private static int[]       menuOptions;
	public static  int         currentWorld;
	public static  int         selectedSlot;
	public static  int         gameMode;
	public static  byte[]      saveData;
	private static int         dataOffset;
	private static byte[]      entityTable;
	private static int         entryCount;
	private static byte[]      scoreData;
	public static  int         collectedCount;
	/**
	 * layoutData holds each page's rows as parsed, and mapLayers holds a working copy that
	 * copyPage rebuilds from it. After reset, both have 40 page slots.
	 */
	static         short[][][] mapLayers;
	private static short[][][] layoutData;
	static         Sprite[]    sprites;
	private static short[][]   collisionRows;
	private static short[][]   paletteB;
	private static Actor[] actorSprites;
	private static boolean     isLoading;
	private static byte[][]    animFrames;
	public static  boolean     musicEnabled;
	public static  short[]     frameStarts;
	private static byte[][]    defaultByteRows;
	private static byte[][]    extraData;
	public static  Sprite[]    cellSprites;
	public static  int         scrollOffset;
	public static  Graphics    screenGraphics = null;

	private static void saveScore()
	{
		saveRecord("TT_SCORE", scoreData);
	}

	static void clearRecordBuffer()
	{
		for (int i = 0; i < saveData.length; i++)
		{
			saveData[i] = 0;
		}
		// Entity data starts at byte 92; the first 92 bytes stay zero here.
		dataOffset = 92;
	}

	/**
	 * Appends the entity's fields to saveData at dataOffset in a fixed group order: position,
	 * timers, velocity and acceleration, parameters, state, transform, then the flag byte. The
	 * entityFlags bits for the type pick the groups. A reader must test the same bits in the same
	 * order, because nothing marks group boundaries or the parameter count. saveData must have
	 * room for every selected group.
	 */
	public static void writeEntity(Device device)
	{
		// Entities with flag 8192 or 2097152, the NONE device, and entries with no type index
		// write nothing.
		if (device.hasFlag(8192) || device.hasFlag(2097152) || device == Device.NONE || device.typeIndex < 0)
		{
			return;
		}
		short flags;
		if (((flags = Constants.entityFlags[device.typeIndex]) & 2) != 0)
		{
			// Positions are stored as 16 bits, so values outside -32768..32767 wrap.
			writeShort(saveData, dataOffset, (short) device.posX);
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) device.posY);
			dataOffset += 2;
		}
		if ((flags & 0x10) != 0)
		{
			writeInt(saveData, dataOffset, device.timerA);
			dataOffset += 4;
			writeInt(saveData, dataOffset, device.timerB);
			dataOffset += 4;
		}
		if ((flags & 4) != 0)
		{
			// Only bits 8 to 23 are kept, so the low 8 bits are lost. For example, 0x12345 is
			// stored as 0x123.
			writeShort(saveData, dataOffset, (short) (device.velX >> 8));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) (device.velY >> 8));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) (device.accX >> 8));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) (device.accY >> 8));
			dataOffset += 2;
		}
		if ((flags & 8) != 0 && device.parameters != null)
		{
			for (int i = 0; i < device.parameters.length; i++)
			{
				writeInt(saveData, dataOffset, device.parameters[i]);
				dataOffset += 4;
			}
		}
		if ((flags & 0x40) != 0)
		{
			writeShort(saveData, dataOffset, (short) device.getState());
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) device.state.getIndex());
			dataOffset += 2;
			writeInt(saveData, dataOffset, device.seed);
			dataOffset += 4;
		}
		if ((flags & 0x20) != 0)
		{
			// Rotation keeps only its upper 16 bits. The offsets are cut to 16 bits, sign-extended
			// and stored in 4 bytes each; for example, 0x18000 becomes -32768.
			writeShort(saveData, dataOffset, (short) (device.rotation >> 16));
			dataOffset += 2;
			writeShort(saveData, dataOffset, (short) device.scale);
			dataOffset += 2;
			writeInt(saveData, dataOffset, (int) (short) device.offsetX);
			dataOffset += 4;
			writeInt(saveData, dataOffset, (int) (short) device.offsetY);
			dataOffset += 4;
		}
		if ((flags & 0x80) != 0)
		{
			// This is one byte: 1 when flagged, otherwise 0.
			saveData[dataOffset++] = device.isFlagged() ? (byte) 1 : (byte) 0;
		}
	}

	static void clearEntries()
	{
		for (int i = 0; i < entityTable.length; i++)
		{
			entityTable[i] = 0;
		}
		// Resetting the count makes the next appendEntry write at offset 0.
		entryCount = 0;
	}

	/**
	 * Each entry is 6 bytes: a 2-byte id, then timerA cut to 16 bits and sign-extended into 4
	 * bytes. entityTable holds length/6 entries, and entryCount is the next free one.
	 */
	public static void appendEntry(Device device)
	{
		byte[] entry;
		writeShort(entry = new byte[6], 0, (short) device.id);
		writeInt(entry, 2, (int) (short) device.timerA);
		byte[] copy = entry;
		System.arraycopy(entry, 0, entityTable, entryCount++ * 6, 6);
	}

	private static void reset()
	{
		mapLayers = new short[40][][];
		layoutData = new short[40][][];
		for (int i = 0; i < 40; i++)
		{
			mapLayers[i] = null;
			layoutData[i] = null;
		}
		sprites = new Sprite[5];
		for (int i = 0; i < 5; i++)
		{
			sprites[i] = null;
		}
		collisionRows = null;
		paletteB = null;
		actorSprites = null;
		isLoading = false;
	}

	private static void clearSlots()
	{
		actorSprites = null;
		// Slot 1 is left untouched. Slot 2 keeps its sprite but still has its release run. The
		// release index is offset by extraData.length, and a result of -1 from indexOfByte means
		// there is nothing to release.
		for (int i = 0; i < 5; i++)
		{
			if (i != 1)
			{
				if (i != 2)
				{
					sprites[i] = null;
				}
				byte index;
				if ((index = indexOfByte(defaultByteRows, (byte) i)) != -1)
				{
					Sprite.release(index + extraData.length);
				}
			}
		}
		if (cellSprites[28] != null)
		{
			cellSprites[28] = null;
		}
	}

	private static void decodePage(int index, boolean flag)
	{
		// A page already parsed is not read again. copyPage rebuilds the working rows in mapLayers
		// from the parsed rows in layoutData, which undoes any changes made to them since.
		if (mapLayers[index] != null)
		{
			copyPage(index);
			return;
		}
		String tag = "/8";
		printLine("/8");
		int page = index;
		byte[] data = readAsset(index);
		int count = 0;
		int next;
		int size;
		// First pass: count records, each an 8-byte header plus a payload sized by its type
		for (int pos = 0; pos < data.length; pos = next + size)
		{
			count++;
			int start = pos;
			byte[] copy = data;
			int type = data[start] & 0xff;
			pos += 8;
			next = pos;
			int typeCopy = type;
			// These payload sizes must equal the bytes each case of the second pass reads after
			// readHeader, or every later record is misread. For example, type 201 is an 8-byte
			// header plus two shorts and five single bytes, 17 bytes in all. Unknown types count
			// as a bare header.
			switch (type)
			{
				case 201:
					size = 9;
					break;
				case 202:
					size = 10;
					break;
				case 203:
					size = 14;
					break;
				case 204:
					size = 15;
					break;
				case 205:
					size = 18;
					break;
				case 206:
					size = 12;
					break;
				case 207:
					size = 13;
					break;
				case 208:
					size = 1;
					break;
				case 209:
					size = 14;
					break;
				default:
					size = 0;
					break;
			}
		}
		int offset = 0;
		layoutData[page] = new short[count][];
		mapLayers[page] = new short[count][];
		for (int r = 0; r < count; r++)
		{
			int start = offset;
			byte[] copy = data;
			int type = data[start] & 0xff;
			int length = 5 + recordSize(type);
			layoutData[page][r] = new short[length];
			switch (type)
			{
				case 201:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					record[5] = readShort(src, p);
					p += 2;
					record[6] = readShort(src, p);
					p += 2;
					int at12 = p;
					byte[] buf4 = src;
					record[7] = (short) (src[at12] & 0xff);
					p++;
					int at13 = p;
					byte[] buf5 = src;
					record[8] = (short) (src[at13] & 0xff);
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[9] = (short) (src[at14] & 0xff);
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[10] = (short) (src[at15] & 0xff);
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[11] = (short) (src[at16] & 0xff);
					p++;
					offset = p;
					break;
				}
				case 202:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					record[5] = readShort(src, p);
					p += 2;
					record[6] = readShort(src, p);
					p += 2;
					int at12 = p;
					byte[] buf4 = src;
					record[7] = (short) (src[at12] & 0xff);
					p++;
					int at13 = p;
					byte[] buf5 = src;
					record[8] = (short) (src[at13] & 0xff);
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[9] = (short) (src[at14] & 0xff);
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[10] = (short) (src[at15] & 0xff);
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[11] = (short) (src[at16] & 0xff);
					p++;
					int at17 = p;
					byte[] buf9 = src;
					record[12] = (short) (src[at17] & 0xff);
					p++;
					offset = p;
					break;
				}
				case 203:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					record[5] = readShort(src, p);
					p += 2;
					record[6] = readShort(src, p);
					p += 2;
					int at12 = p;
					byte[] buf4 = src;
					record[7] = (short) (src[at12] & 0xff);
					p++;
					int at13 = p;
					byte[] buf5 = src;
					record[8] = (short) (src[at13] & 0xff);
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[9] = (short) (src[at14] & 0xff);
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[10] = (short) (src[at15] & 0xff);
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[11] = (short) (src[at16] & 0xff);
					p++;
					int at17 = p;
					byte[] buf9 = src;
					record[12] = (short) (src[at17] & 0xff);
					p++;
					int at18 = p;
					byte[] buf10 = src;
					record[13] = (short) (src[at18] & 0xff);
					p++;
					int at19 = p;
					byte[] buf11 = src;
					record[14] = (short) (src[at19] & 0xff);
					p++;
					int at20 = p;
					byte[] buf12 = src;
					record[15] = (short) (src[at20] & 0xff);
					p++;
					int at21 = p;
					byte[] buf13 = src;
					record[16] = (short) (src[at21] & 0xff);
					p++;
					offset = p;
					break;
				}
				case 204:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					record[5] = readShort(src, p);
					p += 2;
					record[6] = readShort(src, p);
					p += 2;
					int at12 = p;
					byte[] buf4 = src;
					record[7] = (short) (src[at12] & 0xff);
					p++;
					int at13 = p;
					byte[] buf5 = src;
					record[8] = (short) (src[at13] & 0xff);
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[9] = (short) (src[at14] & 0xff);
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[10] = (short) (src[at15] & 0xff);
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[11] = (short) (src[at16] & 0xff);
					p++;
					record[12] = readShort(src, p);
					p += 2;
					record[13] = readShort(src, p);
					p += 2;
					record[14] = readShort(src, p);
					p += 2;
					offset = p;
					break;
				}
				case 205:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					int at12 = p;
					byte[] buf4 = src;
					record[5] = (short) (src[at12] & 0xff);
					p++;
					int at13 = p;
					byte[] buf5 = src;
					record[6] = (short) (src[at13] & 0xff);
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[7] = (short) (src[at14] & 0xff);
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[8] = (short) (src[at15] & 0xff);
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[9] = (short) (src[at16] & 0xff);
					p++;
					int at17 = p;
					byte[] buf9 = src;
					record[10] = (short) (src[at17] & 0xff);
					p++;
					int at18 = p;
					byte[] buf10 = src;
					record[11] = (short) (src[at18] & 0xff);
					p++;
					int at19 = p;
					byte[] buf11 = src;
					record[12] = (short) (src[at19] & 0xff);
					p++;
					record[13] = readShort(src, p);
					p += 2;
					record[14] = readShort(src, p);
					p += 2;
					record[15] = readShort(src, p);
					p += 2;
					record[16] = readShort(src, p);
					p += 2;
					// The last two bytes are skipped; slot 17 starts out unset
					record[17] = -1;
					p += 2;
					offset = p;
					break;
				}
				case 206:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					int at12 = p;
					byte[] buf4 = src;
					record[5] = (short) (src[at12] & 0xff);
					p++;
					record[6] = readShort(src, p);
					p += 2;
					record[7] = readShort(src, p);
					p += 2;
					int at13 = p;
					byte[] buf5 = src;
					record[8] = (short) (src[at13] & 0xff);
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[9] = (short) (src[at14] & 0xff);
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[10] = (short) (src[at15] & 0xff);
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[11] = (short) (src[at16] & 0xff);
					p++;
					int at17 = p;
					byte[] buf9 = src;
					record[12] = (short) (src[at17] & 0xff);
					p++;
					int at18 = p;
					byte[] buf10 = src;
					record[13] = (short) (src[at18] & 0xff);
					p++;
					int at19 = p;
					byte[] buf11 = src;
					record[14] = (short) (src[at19] & 0xff);
					p++;
					offset = p;
					break;
				}
				case 207:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					int at12 = p;
					byte[] buf4 = src;
					// Type 207 keeps its bytes signed (-128..127), unlike the other types.
					record[5] = (short) src[at12];
					p++;
					int at13 = p;
					byte[] buf5 = src;
					record[6] = (short) src[at13];
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[7] = (short) src[at14];
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[8] = (short) src[at15];
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[9] = (short) src[at16];
					p++;
					int at17 = p;
					byte[] buf9 = src;
					record[10] = (short) src[at17];
					p++;
					int at18 = p;
					byte[] buf10 = src;
					record[11] = (short) src[at18];
					p++;
					int at19 = p;
					byte[] buf11 = src;
					record[12] = (short) src[at19];
					p++;
					int at20 = p;
					byte[] buf12 = src;
					record[13] = (short) src[at20];
					p++;
					int at21 = p;
					byte[] buf13 = src;
					record[14] = (short) src[at21];
					p++;
					int at22 = p;
					byte[] buf14 = src;
					record[15] = (short) src[at22];
					p++;
					int at23 = p;
					byte[] buf15 = src;
					record[16] = (short) src[at23];
					p++;
					int at24 = p;
					byte[] buf16 = src;
					record[17] = (short) src[at24];
					p++;
					offset = p;
					break;
				}
				case 208:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					int at12 = p;
					byte[] buf4 = src;
					record[5] = (short) (src[at12] & 0xff);
					p++;
					offset = p;
					break;
				}
				case 209:
				{
					short[] record = layoutData[page][r];
					int begin = offset;
					byte[] src = data;
					int p = readHeader(src, begin, record);
					record[5] = readShort(src, p);
					p += 2;
					record[6] = readShort(src, p);
					p += 2;
					record[7] = readShort(src, p);
					p += 2;
					record[8] = readShort(src, p);
					p += 2;
					int at12 = p;
					byte[] buf4 = src;
					record[9] = (short) (src[at12] & 0xff);
					p++;
					int at13 = p;
					byte[] buf5 = src;
					record[10] = (short) (src[at13] & 0xff);
					p++;
					int at14 = p;
					byte[] buf6 = src;
					record[11] = (short) (src[at14] & 0xff);
					p++;
					int at15 = p;
					byte[] buf7 = src;
					record[12] = (short) (src[at15] & 0xff);
					p++;
					int at16 = p;
					byte[] buf8 = src;
					record[13] = (short) (src[at16] & 0xff);
					p++;
					int at17 = p;
					byte[] buf9 = src;
					record[14] = (short) (src[at17] & 0xff);
					p++;
					offset = p;
					break;
				}
				default:
					break;
			}
		}
		copyPage(page);
		releaseResources();
	}

	private static void copyPage(int page)
	{
		// Rows are copied element by element into fresh arrays, so later writes to mapLayers never
		// reach layoutData. The row length comes from the type stored in slot 0.
		for (int r = layoutData[page].length - 1; r >= 0; r--)
		{
			int length = 5 + recordSize(layoutData[page][r][0]);
			mapLayers[page][r] = new short[length];
			for (int k = length - 1; k >= 0; k--)
			{
				mapLayers[page][r][k] = layoutData[page][r][k];
			}
		}
	}

	/**
	 * Reads the 8-byte header that every record shares. Slot 0 gets the type as an unsigned byte,
	 * slots 1 to 3 get three shorts (drawPage uses slots 2 and 3 as x and y), and slot 4 gets an
	 * unsigned byte. Returns the offset of the payload.
	 */
	private static int readHeader(byte[] bs, int offset, short[] record)
	{
		int pos = offset;
		byte[] src = bs;
		record[0] = (short) (bs[pos] & 0xff);
		offset++;
		record[1] = readShort(bs, offset);
		offset += 2;
		record[2] = readShort(bs, offset);
		offset += 2;
		record[3] = readShort(bs, offset);
		offset += 2;
		int at4 = offset;
		byte[] buf4 = bs;
		record[4] = (short) (bs[at4] & 0xff);
		offset++;
		return offset;
	}

	/**
	 * Returns the number of short slots after the five header slots, not a byte count. Type 205
	 * reads 18 payload bytes (eight bytes, four shorts, two skipped) into 13 slots, so its record
	 * is 18 shorts long. Unknown types get 0 and keep a bare 5-slot record.
	 */
	private static int recordSize(int type)
	{
		switch (type)
		{
			case 201:
				return 7;
			case 202:
				return 8;
			case 203:
				return 12;
			case 204:
				return 10;
			case 205:
				return 13;
			case 206:
				return 10;
			case 207:
				return 13;
			case 208:
				return 1;
			case 209:
				return 10;
			default:
				return 0;
		}
	}

	private static void drawPage(int index)
	{
		// decodePage must already have filled mapLayers[index]. Null rows are skipped.
		for (int r = 0; r < mapLayers[index].length; r++)
		{
			int row = r;
			int page = index;
			if (mapLayers[page][row] != null)
			{
				short[] record = mapLayers[page][row];
				int layer = page;
				switch (record[0])
				{
					case 201:
					{
						int spare1 = 0;
						int spare2 = 0;
						short[] record1 = record;
						short x = record[2];
						short y = record1[3];
						short w = record1[5];
						short h = record1[6];
						// Slots 7, 8 and 9 form a 24-bit RGB value; for example, 0x12, 0x34, 0x56
						// gives 0x123456.
						int color = (record1[7] & 0xff) << 16 | (record1[8] & 0xff) << 8 | record1[9] & 0xff;
						screenGraphics.setColor(color);
						drawRect(screenGraphics, x, y, w, h);
						break;
					}
					case 202:
					{
						int spare1 = 0;
						int spare2 = 0;
						short[] record1 = record;
						short x = record[2];
						short y = record1[3];
						short w = record1[5];
						short h = record1[6];
						int green = record1[8] & 0xff;
						int blue = record1[9] & 0xff;
						int alpha = record1[10] & 0xff;
						int mode;
						// Slot 7 becomes the top byte and slots 8 to 10 the lower three; for
						// example, 0x80, 0x12, 0x34, 0x56 gives 0x80123456. A top byte of 0 draws
						// nothing. A top byte of 255 goes through setColor, which ignores the top
						// byte.
						int argb = (mode = record1[7] & 0xff) << 24 | green << 16 | blue << 8 | alpha;
						if (mode != 0)
						{
							if (mode == 255)
							{
								screenGraphics.setColor(argb);
								fillRect(screenGraphics, x, y, w, h);
							} else
							{
								setFillColor(argb);
								fillRect2(screenGraphics, x, y, w, h);
							}
						}
						break;
					}
					case 205:
						drawElement(record, 0, 0);
						break;
					// Types 206 and 208 both draw the slot display. Types 203, 204 and 207 draw
					// nothing here.
					case 206:
						drawSlots();
						break;
					case 208:
						drawSlots();
						break;
					case 209:
					{
						int spare1 = 0;
						int spare2 = 0;
						short[] record1 = record;
						short x = record[2];
						short y = record1[3];
						short w = record1[5];
						short h = record1[6];
						short u = record1[7];
						short v = record1[8];
						int blue = record1[10] & 0xff;
						int alpha = record1[11] & 0xff;
						int green = record1[12] & 0xff;
						int mode;
						// This uses the same packing as type 202 but from slots 9 to 12. Slots 7
						// and 8 are passed to fillArc after the size.
						int argb = (mode = record1[9] & 0xff) << 24 | blue << 16 | alpha << 8 | green;
						if (mode != 0)
						{
							if (mode == 255)
							{
								screenGraphics.setColor(argb);
								fillArc(screenGraphics, x, y, w, h, u, v);
							} else
							{
								screenGraphics.setColor(argb);
								screenGraphics.setGrayScale(mode);
								fillArc(screenGraphics, x, y, w, h, u, v);
							}
						}
						break;
					}
				}
			}
		}
	}

}
