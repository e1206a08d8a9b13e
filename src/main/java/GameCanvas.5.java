import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared between the hover scan, the action queue and the per-object dirty
 * bits, so these methods work without an instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static GameCanvas instance;
    public static int frameCount;
    public static int currentSlot;
    public static int[] dataOffsets;
    public static byte[] dataBytes;
    public static int dataPos;
    public static int[] animationSteps;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int cursorX2;
    public static int cursorY2;
    public static int gameState;
    public static int curPosY;
    public static int idleTimer;
    public static boolean needsRedraw;
    public static byte dialogState;
    public static byte[] fontData;

    public static int scrollX;
    public static int scrollY;

    public static int clipH3;

    public static int score;
    public static int counterTicks = 0;
    public static byte[] keyBuffer = new byte[14];
    public static String[] labels = new String[14];
    public static int animTick;

    public static int oldTime2;
    public static int bufferHeight;
    public static int tileWidth;
    public static BitmapFont currentPanel;
    public static int tileWidth2;
    public static int tileHeight2;
    public static int itemCount2;
    public static int cursorLimit;
    public static int cursorX3;
    public static Graphics clipGraphics;
    public static int currentLevel;
    public static int dirtyFlags3;
    public static int activeIndex;
    public static int blinkTimer;
    public static int cursorX;
    public static int cursorY;
    public static boolean menuActive;
    public static boolean hasBonus;
    public static BitmapFont[] entities = null;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int ammo;
    public static boolean dirtyFlag;
    public static short[] tileRow;
    public static int hoverIndex;
    public static int itemCount;
    public static int jumpIndex;
    public static int colLimit;
    public static int boardX;
    public static int menuCount;
    public static int cellOffsetX;
    public static boolean flipped;
    public static boolean paused;
    public static short[] frameIds;
    public static int bossHp;
    public static int bossMaxHp;
    public static int gridWidth;
    public static int barX;
    public static int bannerOffset;
    public static int screenWidth;
    public static int screenHeight;

    public static int actionCount;
    public static int animSpeed;
    public static int animLength;
    public static int attackPower;

    public static boolean isActive;
    public static int[] colorTable;
    public static int actionState;
    public static int[] objectRect;
    public static int animStep;
    public static short[] counters;
    public static int dirtyFlags2;
    public static short[][] frames;
    public static short[][] dataTables;
    public static int[] cardIndexes;
    public static int clipOriginX;
    public static int clipOriginY;
    public static int[] flags;
    public static int[] activeBits;
    public static int animTotal;
    public static int lastTileX;
    public static int cursorPos;
    public static short[] pressedKeys;
    public static short[][] actionGroups;
    public static int[] indexMap;
    public static short[] actions;
    public static short[][] altActionGroups;
    public static int[][] stageGridB;
    public static short[] actionQueue;
    public static short headPosition;
    public static short queueTail;
    public static boolean awaitingInput;
    public static int bonusMax;

    public static int bonusLimit;
    public static int baseX;
    public static int baseY;

    public static int prevPosX;
    public static int prevPosY;
    public static int scrollLimitX;

    public static int scrollLimitY;

    public static int dragX;
    public static int dragY;

    public static int clipW2;
    public static int clipH2;
    public static int bottomPanelSlot;

    public static short[] actorData;
    public static short[] entryData;
    public static short[] gridSlots;
    public static short[][] cardGrid;
    public static short[][] tileRows;

    public static byte optionFlags;
    public static short hudTarget;
    public static byte[] answerBuf;
    public static byte[] digitBuffer;
    public static int cursorStep;
    public static boolean answerChanged;
    public static boolean finishing;
    public static short[] animData;
    public static short[] cardTable;
    public static int cardSlot;
    public static byte[] stateFlags;

    /**
     * Finds the first selectable tile under the cursor and stores it in cursorPos, or -1 if there
     * is none. Side effects (HUD value, queued tile action) happen only when the result differs
     * from the previous one.
     */
    private static void findHoveredTile(int action) {
        if (tileRows == null) //если не генерирована сетка
        {
            return;
        }
        if (paused) {
            return;
        }

        int oldhit = cursorPos;
        cursorPos = -1;
        int i;
        int n;

        i = action;
        n = action;

        // With -1, every row from gridSlots.length / 2 - 1 down to 0 is scanned. Otherwise only
        // the given row is checked.
        if (action == -1) {
            i = gridSlots.length / 2 - 1;
            n = 0;
        }
        // The loop test on cursorPos ends the scan at the first hit, so higher rows win over lower
        // ones.
        for (; i >= n && cursorPos == -1; i--) {
            if (tileRows[i] == null) {
                continue;
            }
            boolean hit = false;
            // The row position is taken relative to slot 0, so baseX stays the origin of row 0.
            int sx2 = baseX + (computeSlotX(i) - computeSlotX(0));
            int sy2 = baseY;

            for (int k = 0, size = tileRows[i].length / 10; k < size; k++) {
                int rawIdx = 10 * k;
                // Packs the row into the high 16 bits and the record offset into the low 16. For
                // example, row 3, record 2 gives 3 << 16 | 20 = 0x00030014. tileRows records are
                // 10 shorts long.
                int idx = i << 16 | rawIdx & 0xffff;
                // With no drag size this is a point test at the cursor. Otherwise a dragX by dragY
                // box, centred horizontally on the cursor, is tested for overlap.
                hit = (dragX == 0 && dragY == 0) ? pointInRect(sx2, sy2, tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 2], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 3], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 4], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 5]) : rectsOverlap(sx2 - (dragX >> 1), sy2, dragX, dragY, tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 2], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 3], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 4], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 5]);
                if (hit) {
                    short sflip = tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 1];
                    short flip = (short) (sflip & 0x000000ff);

                    // A tile counts only when the low byte of field 1 is 1 and one of its upper
                    // bits matches the bonusMax mask.
                    if (flip == 1) {
                        if ((sflip & bonusMax) != 0) {
                            cursorPos = idx;
                            break;
                        }
                    }
                }
            }
        }
        short hudValue = -1;
        if (cursorPos != -1) {
            hudValue = tileRows[(cursorPos & 0xffff0000) >> 16][(cursorPos & 0x0000ffff) + 8];

            // Holding the cursor on the same tile neither rewrites the HUD nor queues the tile's
            // action again.
            if (oldhit != cursorPos) {
                setObjectValue(8, 4, hudValue);
                if (bonusMax == 0x00000100) {
                    setHudLayout(6);
                    clearObjectAltFlag(7, 6);

                    if (actionState == 0) {
                        updateSelection();
                        // Written again after updateSelection, so this value is the one left in
                        // object 4 of table 8.
                        setObjectValue(8, 4, hudValue);
                    }
                }
                enqueueAction(tileRows[(cursorPos & 0xffff0000) >> 16][(cursorPos & 0x0000ffff) + 6]);
            }
        } else {
            if (oldhit != -1) {
                if (bonusMax == 0x00000100) {
                    setHudLayout(5);
                }
            }

            // With nothing hovered, the HUD value is cleared and the object is flagged, unless
            // isStill reports true.
            boolean ret = isStill();
            if (!ret) {

                setObjectValue(8, 4, -1);
                setObjectAltFlag(7, 6);
            }

        }
    }

    /**
     * Returns field 2 of the entryData record (stride 4) named by field 0 of the hovered tile.
     * Returns -1 when nothing is hovered or field 7 of the tile is -1.
     */
    private static int getHoveredEntryValue() {
        short value = -1;
        if (cursorPos != -1) {
            int hit = cursorPos;
            if (tileRows[hit >> 16][(hit & 0xffff) + 7] != -1) {
                int entry = tileRows[hit >> 16][(hit & 0xffff) + 0] * 4;
                value = entryData[entry + 2];
            }
        }
        return value;
    }

    /**
     * actorData records are 9 shorts long. Returns true only if the stored value actually changed.
     */
    private static boolean setSlotValue(int slot, int value) {
        int idx = slot * 9;
        short old = actorData[idx + 0];
        actorData[idx + 0] = (short) value;
        return old != value;
    }

    /**
     * Only the low byte of field 1 is replaced and the upper flag bits are kept. State 1 is
     * refused once the current state is 2 or more, so such a tile can be set to 0 but never back
     * to 1.
     */
    private static boolean setTileRowState(int idx, int state) {
        int old = tileRow[idx + 1] & 0xff;
        if (state == 1 && old >= 2) {
            return false;
        }
        tileRow[idx + 1] &= ~0xff;
        tileRow[idx + 1] |= state;
        return old != state;
    }

    /**
     * A group of -1 addresses tileRow directly (4 shorts per record); "on" stores 0 and "off"
     * stores 1. Other groups write into stateFlags and mark the group as changed at index group -
     * 1, so group must be at least 1.
     */
    private static void setVisited(int group, int idx, boolean on) {
        if (group == -1) {
            setTileRowState(idx << 2, on ? 0 : 1);
            updateTileRow();
            return;
        }
        int offset = getVisitOffset(group);
        stateFlags[offset + idx] = (byte) (on ? 0 : 1);
        stateFlags[group - 1] = 1;
    }

    /**
     * Adds one action to the 64-entry ring queue, expanding group references recursively. -1 is
     * ignored.
     */
    private static void enqueueAction(int action) {
        if (action != -1) {
            if ((action & 0x2000) == 0x2000) {
                // ссылка на группу: ставим в очередь все её действия
                short[][] groups = (action & 0x6000) == 0x6000 ? actionGroups : altActionGroups;
                // 0x6003 expands actionGroups[3], and 0x2003 expands altActionGroups[3]. Entries
                // inside a group may be group references themselves.
                short group = (short) (action & ~0x6000);
                for (int i = 0; i < groups[group].length; i++) {
                    enqueueAction(groups[group][i]);
                }
                return;
            }
            // headPosition is the write index and queueTail the read index. The queue is empty
            // when they are equal, and both wrap at 64.
            actionQueue[headPosition++] = (short) action;
            if (headPosition == 64) {
                headPosition = 0;
            }
        }
    }

    /**
     * Removes the front entry, overwriting it with -1. Returns false if the queue was already
     * empty.
     */
    private static boolean skipAction() {
        if (queueTail == headPosition) {
            return false;
        }
        actionQueue[queueTail++] = -1;
        if (queueTail == 64) {
            queueTail = 0;
        }
        return true;
    }

    /**
     * The first entry whose type matches stays at the front and is not removed.
     */
    private static void skipActionsUntil(int type) {
        while (queueTail != headPosition) {
            if (peekAction(0) == type) {
                return;
            }
            if (!skipAction()) {
                return;
            }
        }
    }

    /**
     * Each entry indexes a 3-short record: type, arg1, arg2. Entry 0x1005 reads pressedKeys[15 +
     * field], and entry 5 reads actions[15 + field].
     */
    private static short peekAction(int field) {
        short entry = actionQueue[queueTail];
        short[] table = actions;
        // бит 0x1000 выбирает вторую таблицу действий
        if ((entry & 0x1000) == 0x1000) {
            entry &= ~0x1000;
            table = pressedKeys;
        }
        return table[entry * 3 + field];
    }

    /**
     * Runs queued actions in order. An action is removed only after it has run, so actions it
     * enqueues go behind it. An action reporting no success stays at the front and is retried on
     * the next call.
     */
    private static void runActions() {

        while (queueTail != headPosition) {
            // Checked before each action. An action that sets the flag still completes and is
            // removed first.
            if (awaitingInput) {
                return;
            }
            short actionType = peekAction(0);
            short arg1 = peekAction(1);
            short arg2 = peekAction(2);

            int value;
            int idx;
            int v0;
            int elapsed;
            boolean success = true;

            switch (actionType) {
                case 0:
                    // arg1 packs row in the high byte and record in the low byte. 0x0203 with
                    // stride 6 gives 2 << 16 | 18. Cases 8 and 19 use stride 10 for tileRows.
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 6 & 0xffff;
                    setCellType(idx, arg2);
                    break;
                case 1:
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 6 & 0xffff;
                    cardGrid[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 3] = 1;
                    break;
                case 2:
                    startEvent(arg1, arg2);
                    break;

                case 3:
                    // The timer tick applies only to arg1 == 1 with arg2 from 1 to 8.
                    if (arg1 == 1 && (arg2 > 0 && arg2 < 9)) {
                        tickTimer(20);
                    }
                    computeScroll(arg1, arg2);
                    break;

                case 4:
                    if (setObjectFlag(arg1, arg2)) {
                        saveState(4);
                    }
                    break;
                case 5:
                    idx = arg1;
                    value = arg2 & 0xff;
                    setItemState(idx, value);
                    break;

                case 6:
                    idx = arg1;
                    value = arg2 & 0xff;
                    setCellLevel(idx, value);
                    break;

                case 7:
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 6 & 0xffff;
                    setCellState(idx, arg2);
                    break;

                case 8:
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 10 & 0xffff;
                    setTileFlag(idx, arg2);
                    break;

                case 9:
                    value = arg1 * 4;

                    if (setSlotState(value, arg2)) {
                        indexEntries();
                        if (arg2 == 1) {
                            updateRow(12040, entryData[value + 1], 4);
                        }
                    }
                    break;

                case 10:
                    idx = arg1;
                    value = arg2;

                    if (setSlotValue(idx, value)) {
                        if (arg2 >= 2) {
                            updateRow(12039, getItemSprite(idx), 4);
                        }
                    }
                    break;

                case 11:

                    paused = false;
                    restoreStateCode();

                    showLayers(1);

                    scrollLimitX = 14;
                    scrollLimitY = 14;

                    menuActive = true;
                    break;
                case 12:
                    clearSaveBuffer();
                    optionFlags |= 1;
                    saveState(1);
                    // Keeps counters[6] as the highest counters[5] seen, between the two saveState
                    // calls.
                    if ((arg1 == 0) && (counters[5] > counters[6])) {
                        counters[6] = counters[5];
                    }

                    saveState(2);
                    saveGameData();

                    if (arg1 == 0) {
                        if (Dialogs.active) {
                            finishing = true;
                        }
                        showLayers(1);
                        runAction(36, 0);
                        runAction(1, 0);
                        pushState(6);
                        refreshScore();
                    } else {
                        runAction(36, 0);
                        selectSlot(19, 64, false);
                    }
                    break;

                case 13:
                    enqueueAction(arg1);
                    break;
                case 14:
                    awaitingInput = true;
                    showMessage(272);
                    break;

                case 15:
                    startWipe(arg1, arg2, true);
                    break;
                case 16:
                    startWipe(arg1, arg2, false);
                    break;
                case 17:
                    startFlash(arg1, arg2);
                    Sound.play(350);
                    break;

                case 18:
                    initLayers(arg1, (arg2 == 2) ? 208 : 32, arg2);
                    break;

                case 19:
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 10 & 0xffff;
                    value = (arg2 >> 8) << 16 | (arg2 & 0xff) * 10 & 0xffff;
                    setTilePair(idx, value);
                    break;

                case 20:
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 6 & 0xffff;
                    value = (arg2 >> 8) << 16 | (arg2 & 0xff) * 6 & 0xffff;
                    markCellPair(idx, value);
                    break;
                case 21:
                    counters[4]++;
                    // 0x6000 queues group 0 of actionGroups.
                    if ((counters[5] == 2 && counters[4] > 2) || counters[5] == 3) {
                        enqueueAction(0x00006000);
                    }
                    break;

                case 23:
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 6 & 0xffff;
                    startCursor(idx, arg2);
                    break;

                case 24:
                    idx = arg2;
                    startMove(idx);
                    break;

                case 25:
                    idx = (arg1 >> 8) << 16 | (arg1 & 0xff) * 6 & 0xffff;
                    value = (arg2 >> 8) << 16 | (arg2 & 0xff) * 6 & 0xffff;
                    setMoveTarget(idx, value);
                    tickTimer(5);
                    break;

                case 26:
                    // The arithmetic gives back the argument unchanged. For example, 7 * 1600 /
                    // 1600 = 7, and no short input overflows it.
                    setAnchor(arg1 * 16 * 100 / 16 / 100, arg2 * 16 * 100 / 16 / 100);
                    break;

                case 27:
                    flipAtCursor();
                    break;
                case 28:
                    answerChanged = true;
                    setStateCode(101);
                    cursorStep = arg2;
                    // arg1 carries a 4-digit value above 2 low bits that select the event. 4937
                    // gives v0 = 1234, digits 1, 2, 3, 4, and event 4937 & 3 = 1.
                    v0 = arg1 >> 2;

                    digitBuffer[0] = (byte) (v0 / 1000);
                    digitBuffer[1] = (byte) ((v0 % 1000) / 100);
                    digitBuffer[2] = (byte) ((v0 % 100) / 10);
                    digitBuffer[3] = (byte) (v0 % 10);
                    for (int i = 0; i < 4; i++) {
                        answerBuf[i] = (byte) 0;
                    }
                    startEvent(arg1 & 3, 0);
                    break;

                case 29:
                    Sound.play(arg1);
                    break;

                case 30: {
                    // Bit 0x4000 in arg2 requires option bit 2, and bit 0x8000 requires option bit
                    // 4. When a required bit is off, the stack is reset instead of sending.
                    if ((((arg2 & 0x4000) == 0x4000) && (optionFlags & 2) != 2)
                            || (((arg2 & 0x8000) == 0x8000) && (optionFlags & 4) != 4)) {
                        resetStack();
                        break;
                    }
                    sendPair(arg1, arg2);
                    break;
                }

                case 31:
                    pushStack(arg1);
                    break;

                case 32:
                    // The write position restarts at the slot's offset in dataBytes, the same as
                    // in case 49.
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt32(dataBytes, dataPos, arg1);
                    dataPos += 4;
                    writeInt32(dataBytes, dataPos, arg2);
                    dataPos += 4;

                    pushState(3);
                    break;
                case 33:
                    System.arraycopy(animData, arg1 * 13, cardTable, cardSlot * 13, 13);
                    if (arg2 > 0 && arg2 != -1) {
                        cardTable[cardSlot * 13 + 1] = (short) arg2;
                    }

                    pushState(11);
                    break;

                case 34:
                    setVisited(arg1, arg2, true);
                    break;

                case 35:
                    setVisited(arg1, arg2, false);
                    break;

                case 36:
                    idx = arg1;
                    if (idx == -1) {
                        activateSprites();
                    } else if (idx == 0) {
                        deactivateSprites();
                    }
                    break;

                case 37:
                    idx = arg1;
                    setStateCode(idx);
                    break;

                case 38:
                    frameIds[arg2] = (short) arg1;
                    break;

                case 39:
                    scrollLimitX = arg1;
                    scrollLimitY = arg2;
                    break;
                case 40:
                    if (paused) {
                        awaitingInput = true;
                    }
                    // The x factor is 1. y is scaled by 208/204, so 102 becomes 104.
                    idx = arg1 * 176 / 176;
                    value = arg2 * 208 / 204;
                    computeTarget(idx, value);
                    break;

                case 41:
                    if (arg2 != -1) {
                        cardTable[cardSlot * 13 + arg1] = (short) arg2;
                    }
                    break;

                case 42:
                    startShake(arg1);
                    break;

                case 43:
                    setObjectValue(8, 4, arg1);
                    break;

                case 44:
                    showLayers(arg1);
                    break;

                case 45:
                    setItemState(arg1, 0x00000040);
                    setItemState(arg2, 0x00000004);
                    break;
                case 46:

                    paused = true;
                    setStateCode(289);

                    scrollLimitX = 6;
                    scrollLimitY = 6;

                    menuActive = false;
                    cursorPos = -1;

                    break;
                case 47:
                    if ((optionFlags & 4) == 4) {
                        createRightSlot();
                    }
                    break;
                case 48:
                    if ((optionFlags & 4) == 4) {
                        createLeftSlot();
                    }
                    break;

                case 49:
                    tickTimer(30);
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt32(dataBytes, dataPos, arg1);
                    dataPos += 4;
                    setState(5, true);
                    break;

                case 50:
                    hudTarget = (short) arg2;
                    // Writes at the current dataPos without resetting it, so it continues after
                    // whatever was written before.
                    writeUnsignedShort(dataBytes, dataPos, arg1);
                    dataPos += 2;
                    pushState(13);
                    break;

                case 51:
                    optionFlags &= 0xfffffffb;

                    if (bottomPanelSlot != -1) {
                        setHidden(bottomPanelSlot);
                        clearLocked(bottomPanelSlot);
                        bottomPanelSlot = -1;
                    }
                    break;
                case 52:
                    if (hasObjectBit(arg1, arg2, 0x00004000)) {
                        clearObjectBit(arg1, arg2, 0x00004000);
                    } else {
                        setObjectBits(arg1, arg2, 0x00004000, 0x0);
                    }
                    break;

                case 53:
                    applyConditions(stageGridB, -1, arg1);
                    break;

                case 54:
                    // действие остаётся в очереди, пока условие не выполнено
                    success = false;
                    // tId names an event that must be consumed before the wait ends. Case 5 waits
                    // on frames instead.
                    int tId = -1;
                    idx = arg1;

                    switch (idx) {

                        case 0:
                            if (isStill()) {
                                success = true;
                            }
                            break;
                        case 1:
                            tId = 17;
                            if (hasEvent(17)) {
                                setSelection(animTotal, 0);
                            } else {
                                setSelection(animTotal, 13);
                            }

                            break;
                        case 2:
                            tId = 13;
                            break;

                        case 3:
                            tId = 11;
                            break;

                        case 4:
                            tId = 10;
                            break;

                        case 5:
                            // The first run records the start frame. The wait ends once arg2 * 12
                            // frames have passed, for example 36 frames for arg2 = 3. The start is
                            // then reset to -1 so the next wait starts fresh.
                            if (bonusLimit == -1) {
                                bonusLimit = frameCount;
                                break;
                            }
                            elapsed = frameCount - bonusLimit;
                            if ((elapsed / 12) >= arg2) {
                                bonusLimit = -1;
                                success = true;
                            }
                            break;

                        case 6:
                            tId = 12;
                            break;
                        case 7:
                            tId = 5;
                            break;
                        case 8:
                            tId = 14;
                            break;
                    }
                    if (tId != -1) {
                        if (consumeEvent(tId)) {
                            success = true;
                        }
                    }

                    break;
                // Unknown types, including 22, are removed without effect.
                default:
                    success = true;
                    break;
            }

            // Leaves the blocking action at the front of the queue.
            if (!success) {
                break;
            }

            skipAction();

        }

    }

    /**
     * Bit 0x8000 marks the entry as already queued. The action is enqueued before the bit is set,
     * so the queued value never carries it.
     */
    private static void queueEventOnce(int q) {
        if ((indexMap[q] & 0x00008000) != 0x00008000) {
            enqueueAction(indexMap[q]);
            indexMap[q] |= 0x00008000;
        }
    }

    /**
     * Ignored when frames is not loaded or type is -1.
     */
    private static void setTrigger(int type) {
        if (frames != null && type != -1) {
            cardIndexes[currentSlot] = type;
            updateTrigger(currentSlot);
        }
    }

    /**
     * Setting bit 1 in flags makes the next applyClip redraw the full screen.
     */
    private static void updateTrigger(int z) {
        if (cardIndexes[z] != -1) {
            flags[cardIndexes[z]] |= 0x00000001;
            setSelection(frames[cardIndexes[z]][0], frames[cardIndexes[z]][1]);
            activateTrigger(0, frames[cardIndexes[z]][2]);
        }
    }

    /**
     * dataTables records are 8 shorts: type, value, flags, x, y, w, h. n counts records, and only
     * the first record whose type matches is marked active.
     */
    private static void flagMatchingOption(int st, int code) {
        int k = dataTables[st].length;
        for (int i = 0, n = 0; i < k; i += 8, n++) {
            int idx = i + 0;
            short type = dataTables[st][idx];
            if (type == code) {
                activeBits[st] |= (1 << n);
                break;
            }
        }
    }

    /**
     * Only a real change stores the value, sets flag 0x2000 and marks the object active.
     */
    private static void setObjectValue(int cnt, int i, int val) {
        int idx = i * 8 + 1;

        if (dataTables[cnt][idx] != val) {
            dataTables[cnt][idx] = (short) val;
            setObjectBits(cnt, i, 0x00002000, 0x00000000);
        }
    }

    /**
     * Clears the neg bits, then sets the pos bits, so a bit in both ends up set.
     */
    private static void setObjectBits(int cnt, int i, int pos, int neg) {
        int idx = i * 8 + 2;

        // The object index is a bit number in an int, so it must be below 32.
        activeBits[cnt] |= 1 << i;
        dataTables[cnt][idx] &= ~(short) neg;
        dataTables[cnt][idx] |= (short) pos;
    }

    private static boolean hasObjectBit(int cnt, int i, int bitMask) {
        int idx = i * 8 + 2;
        return (dataTables[cnt][idx] & bitMask) != 0x00000000;
    }

    private static void setObjectRect(int cnt, int i, int x, int y, int w, int h) {
        int idx = i * 8;
        activeBits[cnt] |= (1 << i);
        dataTables[cnt][idx + 3] = (short) x;
        dataTables[cnt][idx + 4] = (short) y;
        dataTables[cnt][idx + 5] = (short) w;
        dataTables[cnt][idx + 6] = (short) h;
    }

    private static void loadClipRect(int cnt, int i) {
        int idx = i * 8;
        objectRect[0] = dataTables[cnt][idx + 3];
        objectRect[1] = dataTables[cnt][idx + 4];
        objectRect[2] = dataTables[cnt][idx + 5];
        objectRect[3] = dataTables[cnt][idx + 6];

    }

    /**
     * Unlike setObjectBits, this does not set the object's activeBits bit.
     */
    private static void clearObjectBit(int cnt, int i, int bitMask) {
        int idx = i * 8 + 2;
        dataTables[cnt][idx] &= (short) (~bitMask);
    }

    /**
     * The object is marked active only if flag 0x1000 was actually set.
     */
    private static void clearObjectAltFlag(int cnt, int i) {
        int idx = i * 8 + 2;
        int oldVal = dataTables[cnt][idx];
        if ((oldVal & 0x00001000) == 0x00001000) {
            activeBits[cnt] |= (1 << i);
            dataTables[cnt][idx] &= ~(0x00001000);
        }
    }

    private static void setObjectAltFlag(int cnt, int i) {
        int idx = i * 8 + 2;
        int oldVal = dataTables[cnt][idx];
        if ((oldVal & 0x00001000) != 0x00001000) {
            activeBits[cnt] |= (1 << i);
            dataTables[cnt][idx] |= 0x00001000;
        }
    }

    /**
     * Flag 0x1000 means disabled. An object counts as enabled while that flag is clear.
     */
    private static boolean isObjectEnabled(int cnt, int i) {
        int flag = 1;
        int idx = i * 8 + 2;
        flag = dataTables[cnt][idx];
        flag = (flag & 0x00001000) != 0x00001000 ? 1 : 0;

        return flag == 1;
    }

    /**
     * Sets the clip for one layer from its flags, draws it, then clears the flags. Bit 1 (full
     * screen) wins over bit 2 (moved area), which wins over bit 4 (objectRect).
     */
    private static void applyClip(int idx, int x, int y) {
        boolean stats = false;

        clipOriginX = x;
        clipOriginY = y;

        int fl = flags[idx];

        if ((fl & 0x00000001) == 0x00000001) {
            // clipRect intersects with the clip just set, so the clip stays exactly this
            // rectangle.
            clipGraphics.setClip(0, 0, 176, 208);
            clipGraphics.clipRect(0, 0, 176, 208);
            activeBits[idx] |= 0xffffffff;
            needsRedraw = true;
        } else if ((fl & 0x00000002) == 0x00000002) {

            // Covers both the old and the new position. prevPos (10,20), base (30,25) and a 16 by
            // 12 clip size give x 10, y 20, w 36, h 17 before the screen offset.
            int clx = Math.min(prevPosX, baseX);
            int cly = Math.min(prevPosY, baseY);
            int w = (Math.abs(prevPosX - baseX)) + clipW2;
            int h = (Math.abs(prevPosY - baseY)) + clipH2;

            int tx = -bossHp + (screenWidth >> 1) + barX - (clipW2 >> 1);

            int ty = -bossMaxHp + (screenHeight >> 1) + bannerOffset;

            clipGraphics.setClip(clx + tx, cly + ty, w, h);
            clipGraphics.clipRect(clx + tx, cly + ty, w, h);
            stats = true;
            activeBits[idx] |= 0xffffffff;
        } else if ((fl & 0x00000004) == 0x00000004) {
            // objectRect must already hold the wanted rectangle, for example from loadClipRect.
            clipGraphics.setClip(objectRect[0], objectRect[1], objectRect[2], objectRect[3]);
            clipGraphics.clipRect(objectRect[0], objectRect[1], objectRect[2], objectRect[3]);
            stats = true;
            activeBits[idx] |= 0xffffffff;
        }

        drawLayer(idx, stats);
        // Each request draws once. A layer is drawn again only after new flags are set.
        flags[idx] = 0x00000000;
    }

}
