import javax.microedition.lcdui.Canvas;

/**
 * Runs the byte-coded scripts. Each slot holds a table of actions, and each action is a run of
 * blocks keyed by tick; the read position of each action is kept in frameOffsets and moves forward
 * as ticks pass.
 */
public final class GameCanvas extends Canvas implements Layout, Metrics, Input, Metrics2, Runnable, Constants {
    public static int screenMode;

    private static boolean actionHeld;
    private static int lastKeyAction;

    public static boolean resetPending;
    private static byte[] fileBuffer;
    private static String[] levelNames;
    private static int[] dialogCharCounts;
    private static int[] dialogOffsets;
    private static int[] choiceCounts;
    private static int[] choiceSlots;
    private static int currentLine;
    private static int dialogIndex;

    private static int[][] eventTable;
    private static int activeSlot;

    private static int[] cacheKeys;
    private static int[][] cacheEntityIds;
    private static int[] cacheCounts;
    private static int cacheSize;

    public static boolean hasFocus;

    public static boolean cutscene;

    /** Script IDs */
    private static short[] frameIds;

    /** Stores the current step */
    public static short[] frameStarts;

    /** Stores the scripts offsets */
    private static int[][] frameOffsets;

    private static byte[][][] frameTable;

    /**
     * <P>Stores the ID that will be considered next if is bigger or equal
     * to 0 and the story is not a cutscene. If is lower than 0 the script 
     * will be reseted, not switched.</P>
     */
    private static int frameCursor;

    /**
     * The ID of the current active script.
     */
    public static int activeScript;

    /**
     * Are there any scripts running?
     */
    public static boolean scriptsPending;

    public static int menuState;

    static boolean hasSaveSlot;

    private static boolean fadeOut;

    static int[][] actionTable;
    static int elapsedTicks;

    static Sprite[] sprites;
    private static Actor dialogState;
    public static int[] angleTable;
    private static int[] pixelBuffer;
    private static int[] altTable;
    private static int[] bossItems;

    public static Device[][] entityGrid;
    private static int gridHeight;

    public static int mapWidth;
    public static int mapHeight;

    public static int levelIndex;

    /**
     * Set the next script to be executed within this one.
     * @param slot - The animation ID to be run.
     * @param fromTitle - Marks the script as a cutscene.
     */
    public static void selectScript(final int slot, final boolean fromTitle, final boolean fromBoss, final boolean fade) {
        // Negative slots are ignored, so a -1 from indexOfId never starts a script.
        if (slot < 0) {
            return;
        }

        // Ensure that the scale of the script is the default one.
        if (Device.viewScale != 256) {
            Device.viewScale = 256;
        }
        Device.viewOffset = 0;
        hasSaveSlot = fromTitle;
        fadeOut = fade;

        // Stop the player while scripts are pending.
        if (scriptsPending) {
            Device.player.stop();
        }

        if (fromTitle || fromBoss) {
            menuState = 22;
        }
        // A selected slot restarts at tick 0.
        frameStarts[slot] = 0;

        // Selecting a slot other than the queued one cancels the queue. The -2 then makes command
        // 101 clear frameCursor instead of queueing a new id.
        if (frameCursor >= 0 && slot != frameCursor) {
            frameCursor = -2;
        }
        // Save-slot scripts show hint 5; other scripts clear it with -1.
        if (hasSaveSlot) {
            setHints(5, -2, false);

        } else {
            setHints(-1, -2, false);
        }
        activeScript = slot;
    }

    public static void endScript(final int slot) {
        hasFocus = false;

        boolean allStopped = true;
        // The slot is marked stopped before the scan so it does not count as running. menuState
        // returns to 0 only when no slot has frameStarts >= 0.
        frameStarts[slot] = -2;

        for (int j = 0; j < frameStarts.length; j++) {
            if (frameStarts[j] >= 0) {
                allStopped = false;
            }
        }
        if (allStopped) {
            menuState = 0;
        }
        clearWaitsFor(slot, true);

        // Remove the entities registered for this slot.
        int layer = slot;
        int index = -1;
        for (int i = 0; i < cacheSize; i++) {
            if (cacheKeys[i] == layer) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            // removeEntity must shrink cacheCounts[index], or this loop never ends. Entities are
            // removed last first.
            while (cacheCounts[index] > 0) {
                removeEntity(cacheEntityIds[index][cacheCounts[index] - 1], index);
            }
            cacheCounts[index] = 0;
        }

        // Remove the layer after script ends.
        for (int i = 0; i < cacheSize; i++) {
            if (cacheKeys[i] == slot) {
                cacheKeys[i] = -1;
            }
        }

        // With fade off, the layer is rewound and left at -1. With fade on, it stays at -2 and
        // keeps its offsets.
        if (!fadeOut) {
            layer = slot;
            frameStarts[layer] = -1;

            final byte[][] layerTable = frameTable[layer];

            for (int i = 0; i < layerTable.length; i++) {
                final byte[] actionData = layerTable[i];
                frameOffsets[layer][i] = (actionData[actionData.length - 2] & 0xFF) + ((actionData[actionData.length - 1] << 8) & 0xFF);
            }
        }
        setHints(-1, -2, false);
        activeScript = -1;
        Device.setHudMode(1);

        if (Device.hudVisible) {
            Device.textBox.setPosition(((Device.player.posX - Layout.hudOffset
                    / 3)), (Device.player.posY - Layout.hudOffsetY));
        }
    }

    public static int indexOfId(final int frame) {
        // Linear search of the script ids; returns -1 when the id is absent.
        for (int i = 0; i < frameIds.length; i++) {
            if (frameIds[i] == frame) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasRunningScripts() {
        if (frameStarts != null) {
            for (int l = 0; l < frameStarts.length; l++) {
                if (frameStarts[l] >= 0) {
                    return true;
                }
            }
        }
        // scriptsPending is cleared only when nothing is running. A null frameStarts counts as
        // nothing running.
        scriptsPending = false;
        return false;
    }

    private static void updateScripts() {
        if (hasSaveSlot) {
            setHints(5, -2, false);
        }
        // Pan deltas reset every tick, so they stay zero unless a code 1 action moves the view on
        // this tick.
        Device.panDx = 0;
        Device.panDy = 0;

        // Key 19 during a save-slot script sets cutscene. From then on it suppresses camera moves,
        // dialogs, key actions above 6 and the next-script chain.
        if (hasSaveSlot && isKeyDown(19)) {
            cutscene = true;
            clearKeys();
        }
        for (int layer = 0; layer < frameIds.length; layer++) {
            if (frameStarts[layer] < 0) {
                continue;
            }
            // end stays true only if every action has consumed its data. Actions skipped because
            // their device is missing do not clear it.
            boolean end = true;

            byte[][] layerTable = frameTable[layer];
            // time is the tick before the post-increment, so a freshly selected slot (frameStarts
            // 0) runs its tick-0 blocks first.
            final short time = (short) frameStarts[layer]++;
            for (int action = 0; action < layerTable.length; action++) {
                Device device = null;
                byte[] actionData = layerTable[action];

                // The last two bytes of each action are not commands, hence the length - 2 bound.
                // A finished action drops its entity from the layer's cache on every later tick.
                if (frameOffsets[layer][action] >= actionData.length - 2) {
                    // Action finished.
                    removeEntity(action, findOrAddSlot(layer));
                    continue;
                }

                // Only code 2 binds a device, whose id sits little-endian in bytes 2 and 3. A
                // missing device skips the action for this tick without advancing it.
                final int code = actionData[0];
                switch (code) {
                    case 2:
                        int temp = (actionData[2] & 0xFF) + ((actionData[3] & 0xFF) << 8);
                        device = Device.findDevice(temp);

                        if (device == null) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                if (device != null) {
                    device.setActive(true);

                    device.setSpeed(65536);
                    final int slotIndex = findOrAddSlot(layer);
                    final int id = action;
                    final Device entd = device;
                    boolean save = true;

                    // The same device is cached once per slot, compared by reference. Once
                    // gridHeight entries are held, further devices are not recorded.
                    for (int i = 0; i < cacheCounts[slotIndex]; i++) {
                        if (entityGrid[slotIndex][i] == entd) {
                            save = false;
                            break;
                        }
                    }
                    if (save) {
                        if (cacheCounts[slotIndex] < gridHeight) {
                            // cacheEntityIds and entityGrid are parallel rows indexed by
                            // cacheCounts, so both are written before the count increases.
                            cacheEntityIds[slotIndex][cacheCounts[slotIndex]] = id;
                            entityGrid[slotIndex][cacheCounts[slotIndex]++] =
                                    entd;
                        }
                    }
                }
                int pos = frameOffsets[layer][action];
                int x1 = 0, y1 = 0;
                short finalTime = -1;
                // Each block starts with a little-endian 16-bit tick at which it fires, followed
                // by a one-byte command count. Bytes 0x0A 0x00 give tick 10, and the short cast
                // makes 0xFFFF read as -1.
                final short initial = (short) ((actionData[pos] & 0xFF) + ((actionData[pos + 1] & 0xFF) << 8));
                pos += 2;
                final int commands = actionData[pos++];
                for (int command = 0; command < commands; command++) {
                    int value = actionData[pos++];
                    final int ret;
                    if (value >= 100) {
                        // ret marks the end of this command: the byte after the opcode plus the
                        // payload length from getTableEntry. A handler may read fewer bytes than
                        // the payload and still resume at the next command.
                        ret = pos + getTableEntry(value);

                        // Commands of 100 and up fire only on the exact tick. The offset advances
                        // right after, so each fires once per pass.
                        if (time != initial) {
                            pos = ret;
                            continue;
                        }
                        final int cc = value;
                        switch (cc) {
                            case 101: {
                                final short next = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                // indexOfId returns -1 for an unknown id, which also leaves
                                // nothing queued.
                                if (frameCursor != -2) {
                                    frameCursor = indexOfId(next);
                                    break;
                                }
                                frameCursor = -1;
                                break;
                            }

                            case 102: {
                                final short keyAction = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short mode = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                // Values up to 6, negatives included, are remembered in
                                // lastKeyAction.
                                if (keyAction <= 6) {
                                    lastKeyAction = keyAction;
                                }
                                if (keyAction < 0) {
                                    if (keyAction == -1) {
                                        if (!actionHeld) {
                                            clearCurrentScript();
                                            break;
                                        }
                                        if (keyAction == -2 && !actionHeld) {
                                            clearCurrentScript();
                                        }
                                    }
                                    break;
                                }
                                if (keyAction > 6) {
                                    if (!cutscene) {
                                        startAction(0, keyAction, false);
                                    }
                                    break;
                                }
                                // For key actions 0 to 6, a mode of 0 sets the third argument of
                                // startAction.
                                startAction(0, keyAction, mode == 0);
                                break;
                            }

                            case 103:
                                if (actionHeld) {
                                    lastKeyAction = -1;
                                }
                                clearCurrentScript();
                                break;

                            case 104: {
                                final short camX = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short camY = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                if (!cutscene) {
                                    // The slide flag is read without advancing pos; ret skips past
                                    // it.
                                    final boolean slide = (actionData[pos] & 0xFF) == 0;

                                    Device.startCameraMove(camX, camY, slide);
                                }
                                break;
                            }

                            case 105: {
                                // The first two payload bytes are not used.
                                pos++;
                                pos++;

                                final short id =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short size =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));

                                if (!cutscene) {
                                    boolean dialogue = false;
                                    // Dialog text for level n comes from text table n + 2.
                                    final int j1 = 2 + levelIndex;
                                    final short m1 = size;
                                    final short f1 = id;
                                    if (f1 != -1) {
                                        int max = m1;
                                        // dialogIndex counts the lines from first to last
                                        // inclusive: id 10 and size 12 give 3 lines. When the last
                                        // is below the first, exactly one line is read. An id of
                                        // -1 shows no dialog.
                                        if (max < f1) {
                                            max = f1;
                                        }
                                        dialogIndex = max - f1 + 1;
                                        for (int i = 0; i < dialogIndex; i++) {
                                            final String line =
                                                    getText(j1, f1 + i);

                                            // Each text line starts with two digit characters
                                            // followed by the text, so it must be at least two
                                            // characters long. dialogIndex must not exceed the
                                            // lengths of these arrays.
                                            dialogCharCounts[i] =
                                                    line.charAt(0) - '0';
                                            dialogOffsets[i] =
                                                    line.charAt(1) - '0';
                                            levelNames[i] =
                                                    line.substring(2,
                                                    line.length()).trim();
                                        }

                                        currentLine = 0;
                                        for (int i = 0; i < 2; i++) {
                                            choiceSlots[i] = 0;
                                            choiceCounts[i] = 0;
                                        }
                                        dialogue = true;
                                    }
                                    if (dialogue) {
                                        setCursorAxis(17);
                                    }
                                }
                                break;
                            }

                            case 106: {
                                final short x = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short y = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short w = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                final short h = (short) ((actionData[pos++] & 0xFF) + ((actionData[pos++] & 0xFF) << 8));
                                device.startMove(x, y, w, h, device);
                                break;
                            }

                            case 107: {
                                hasFocus = true;
                                final short target = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short kind = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                // Four bytes, little-endian: 0x01 0x02 0x00 0x00 reads as 513.
                                final int bit =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final short link = (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final int blockStart =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final int blockLength =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final int solidType =
                                        (actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8) +
                                        ((actionData[pos++] & 0xFF) << 16) +
                                        ((actionData[pos++] & 0xFF) << 24);
                                final int type = layer;
                                // Event row columns: 0 target, 1 kind, 2 bit, 3 link, 4 block
                                // start, 5 block length, 6 solid type, 7 tick stamp, 8 owning
                                // layer. A row is free while column 0 is -1. When all 20 rows are
                                // taken, the event is dropped.
                                for (int b = 0; b < 20; b++) {
                                    if (eventTable[b][0] == -1) {
                                        eventTable[b][0] = target;
                                        eventTable[b][1] = kind;
                                        eventTable[b][2] = bit;

                                        // Bit 11 picks a random value instead.
                                        if ((1 << eventTable[b][2]) == 2048) {
                                            eventTable[b][2] = randomRange(0, 9);
                                        }
                                        eventTable[b][3] = link;
                                        eventTable[b][4] = blockStart;
                                        eventTable[b][5] = blockLength;
                                        eventTable[b][6] = solidType;
                                        eventTable[b][7] = Device.elapsedTicks;
                                        eventTable[b][8] = type;
                                        // A link of -1 makes this layer the active slot.
                                        // clearWaitsFor does nothing while activeSlot is above 0.
                                        if (link == -1) {
                                            activeSlot = type;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }

                            case 108:
                                hasFocus = true;
                                break;

                            case 109:
                                hasFocus = false;
                                break;

                            case 110: {
                                final short index =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short psoid =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short sound =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short psound =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));

                                final int soundValue = actionData[pos] & 0xFF;
                                final Device target = Device.create(-8, Device.panX, Device.panY);
                                final int[] evt = new int[10];
                                // The new device's params are widened to ten entries, keeping its
                                // first values. This needs params.length <= 10, since arraycopy
                                // throws beyond that.
                                System.arraycopy(target.params, 0, evt, 0,
                                        target.params.length);
                                evt[6] = psoid;
                                evt[7] = sound;
                                evt[8] = psound;
                                evt[9] = soundValue;
                                target.params = evt;
                                target.children = new Device[1];
                                // children[0] links to the device with this id, and may be null
                                // when none is found.
                                target.children[0] = Device.findDevice(index);
                                break;
                            }

                            case 111: {
                                final short id2 =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                Device target2 = null;
                                // Ids of 0 or below are ignored.
                                if (id2 > 0) {
                                    target2 = Device.findDevice(id2);
                                }
                                if (target2 != null) {
                                    target2.kill();
                                }
                                break;
                            }

                            case 112: {
                                final short id3 =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short valx =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short valy =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short intensityX =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));
                                final short intensityY =
                                        (short) ((actionData[pos++] & 0xFF) + (
                                        (actionData[pos++] & 0xFF) << 8));

                                Device src = null;

                                if (id3 > 0) {
                                    src = Device.findDevice(id3);
                                }
                                if (src != null) {
                                    // The action's own device is passed as the last argument and
                                    // may be null.
                                    src.startMove(valx, valy,
                                            intensityX, intensityY, device);
                                }
                                break;
                            }

                            case 113:
                                hasFocus = true;
                                break;

                            default:
                                break;
                        }
                        pos = ret;
                        continue;
                    }
                    switch (value) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                            // These commands always consume four bytes, whether applied or not, so
                            // the offset stays aligned for later ticks.
                            final short rawX = (short) ((actionData[pos] & 0xFF) + ((actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short rawY = (short) ((actionData[pos] & 0xFF) + ((actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            if (time <= initial) {
                                x1 = rawX;
                                y1 = rawY;

                                // For command 21, a negative coordinate keeps the device's current
                                // position on that axis.
                                if (value == 21) {
                                    if (rawX < 0) {
                                        x1 = device.posX;
                                    }
                                    if (rawY < 0) {
                                        y1 = device.posY;
                                    }
                                }
                                // For command 12, the camera origin is subtracted before clamping.
                                if (value == 12) {
                                    x1 -= Layout.cameraX;
                                    y1 -= Layout.cameraY;
                                }
                                if (value == 11 || value == 12) {
                                    if (time == initial) {
                                        Device.resetView();
                                    }
                                    // Clamps so the view stays inside the map: mapWidth 480 and
                                    // viewWidth 176 keep x1 in 0..304.
                                    if (x1 < 0) {
                                        x1 = 0;
                                    } else if (x1 > mapWidth - Layout.viewWidth) {
                                        x1 = mapWidth - Layout.viewWidth;
                                    }
                                    if (y1 < 0) {
                                        y1 = 0;
                                    } else if (y1 > mapHeight - Layout.viewHeight) {
                                        y1 = mapHeight - Layout.viewHeight;
                                    }
                                    if (Device.textBox != null) {
                                        Device.textBox.setX(x1);
                                        Device.textBox.setY(y1);
                                    }

                                }
                                finalTime = initial;
                            }

                            if (code == 3) {
                                if (time == 0) {
                                    if (initial == 0) {
                                        device.setPosition(rawX, rawY);
                                        device.stop();
                                    }
                                }
                            }
                            break;
                        }
                        case 22:
                        case 32:
                        case 42:
                            if (initial <= time) {
                                int frame = actionData[pos];
                                if (value == 22) {
                                    frame = (short) ((actionData[pos] & 0xFF) +
                                            ((actionData[pos + 1] & 0xFF) << 8));
                                }
                                // Maps a negative value back into 0..255, so -1 becomes 255.
                                if (frame < 0) {
                                    frame += 256;
                                }
                                device.setFrame(frame);
                            }
                            if (value == 22) {
                                pos += 2;
                                break;
                            }
                            pos++;
                            break;

                        case 23:
                        case 43:
                            if (initial <= time) {
                                device.setSpeed((
                                        actionData[pos] & 0xFF) + (
                                        (actionData[pos + 1] & 0xFF) << 8) +
                                        ((actionData[pos + 2] & 0xFF) << 16) +
                                        ((actionData[pos + 3] & 0xFF) << 24));
                            }
                            pos += 4;
                            break;
                        case 24:
                        case 44:
                            if (initial <= time) {
                                device.setDelay((
                                        actionData[pos] & 0xFF) + (
                                        (actionData[pos + 1] & 0xFF) << 8) +
                                        ((actionData[pos + 2] & 0xFF) << 16) +
                                        ((actionData[pos + 3] & 0xFF) << 24));
                            }
                            pos += 4;
                            break;

                        // Two bytes skipped and not used.
                        case 25:
                            pos += 2;
                            break;

                        case 34:
                        case 35:
                        case 36:
                            pos += 2;
                            // fall through
                        case 37:
                        case 38:
                        case 39:
                            // Fixed-size skips whose values are not used. Commands 34, 35 and 36
                            // skip 4, 6 and 8 bytes, including the two skipped above; commands 37,
                            // 38 and 39 skip 2, 4 and 6.
                            final int number =
                                    (value - 34) % 3 + 1;

                            if (number >= 1) {
                                pos += 2;
                            }
                            if (number >= 2) {
                                pos += 2;
                            }
                            if (number >= 3) {
                                pos += 2;
                            }
                            break;

                        case 99: {
                            final short moveId =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short startx =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short finalx =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;
                            final short finaly =
                                    (short) ((actionData[pos] & 0xFF) + (
                                    (actionData[pos + 1] & 0xFF) << 8));
                            pos += 2;

                            final Device moved = Device.findDevice(moveId);
                            // The move runs only on the exact tick. The bytes are still read on
                            // every tick to keep pos aligned.
                            if (time == initial) {
                                Device.moveDevice(moved, startx,
                                        finalx, finaly);
                            }
                            break;
                        }

                        default:
                            break;
                    }
                }
                // The offset only moves past this block once its tick is reached (initial <=
                // time). Before that, the same block is parsed again on every tick, so each
                // command must consume exactly its own bytes to keep pos aligned.
                if (initial == time) {
                    frameOffsets[layer][action] = pos;

                } else if (initial < time) {
                    frameOffsets[layer][action] = pos;
                }
                if (frameOffsets[layer][action] < actionData.length - 2) {
                    end = false;
                }
                if (finalTime >= 0) {
                    if (code == 1) {
                        // Steps the remaining distance over the ticks left, counting this one.
                        // With pan at 100, target 160, finalTime 5 and time 2, the step is 60 / 4
                        // = 15 and panX becomes 115; at time == finalTime the divisor is 1 and it
                        // lands on the target. finalTime is only set when time <= initial, so the
                        // divisor is at least 1.
                        Device.panDx = (int) (x1 - Device.panX) / ((finalTime - time + 1));
                        Device.panX += (int) Device.panDx;
                        Device.panDy = (int) (y1 - Device.panY) / ((finalTime - time + 1));
                        Device.panY += (int) Device.panDy;


                        Device.setView(Device.panX, Device.panY, 0, 3);
                    } else if (device != null) {

                        final int x = ((int) (device.posX + (int) ((x1 - device.posX) / ((finalTime - time + 1)))));
                        final int y = ((int) (device.posY + (int) ((y1 - device.posY) / ((finalTime - time + 1)))));
                        device.setPosition(x, y);
                    }
                }
            }
            if (end) {
                // Key actions 5 and 6 outlive the layer; every other value is reset to -1.
                if (lastKeyAction != 6 && lastKeyAction != 5) {
                    lastKeyAction = -1;
                }
                // endScript may zero menuState, so the value is saved here and put back after
                // chaining into the next script.
                final int state = menuState;
                endScript(layer);
                // With cutscene set, the next script is not selected and the chain stops.
                if (frameCursor >= 0 && !cutscene) {
                    selectScript(frameCursor, false, false, true);

                    if (state != 0) {
                        menuState = state;
                    }
                    layerTable = frameTable[layer];

                    for (int l = 0; l < layerTable.length; l++) {
                        final byte[] actionData = layerTable[l];
                        frameOffsets[layer][l] = (actionData[actionData.length - 2] & 0xFF) + ((actionData[actionData.length - 1] << 8) & 0xFF);
                    }
                    // The queued script is consumed once; -1 means nothing is queued.
                    frameCursor = -1;
                }
            }
            triggerEvents(layer);
        }
    }

    private static void clearWaitsFor(final int layer, final boolean wait) {
        // While a slot above 0 is active, no rows are cleared or chained.
        if (activeSlot > 0) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (eventTable[i][8] == layer) {
                // A kind-2 row owned by the ending layer queues, as the next script, the one whose
                // id is in column 0.
                if (eventTable[i][1] == 2 && wait) {
                    frameCursor = indexOfId(eventTable[i][0]);

                    if (frameCursor <= 0) {
                        frameCursor = -1;
                    }
                }
                // Setting column 0 to -1 frees the row for reuse by command 107.
                eventTable[i][0] = -1;
                eventTable[i][8] = -1;
            }
        }
    }
}
