import com.nokia.mid.ui.FullCanvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;
    public static Thread gameThread;
    public static int currentSlot;
    public static int[] dataOffsets;
    public static byte[] dataBytes;
    public static int dataPos;
    public static byte[] resourceBytes;
    public static int[] stateStack;
    public static int tickCount;
    public static int frameCount;
    public static int keyState;
    public static int keyPressed;
    public static int scrollX;
    public static int scrollY;
    public static int screenWidth;
    public static int pauseTimer = 0;
    public static int screenHeight;
    public static int menuIndex;
    public static byte[][] imageBytes;
    public static int menuCount;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int stateTimer;
    public static int stateStep;
    public static boolean menuActive;
    public static int fadeLevel;
    public static short[] textOffsets;
    public static int loadStep;
    public static int loadTotal;
    public static int scoreValue;
    public static int levelIndex;
    public static int levelCount;
    public static int moveCount;
    public static boolean paused;
    public static int hintTimer;
    public static int dialogIndex;
    public static int timeLeft;
    public static int bonusValue;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int listTop;
    public static int listHeight;
    public static int listOffset;
    public static int doorCount;
    public static int doorTimer;
    public static boolean loaded;
    public static int[] keyCodes;
    public static int actionState;
    public static int focusIndexPrev;
    public static int dirtyFlags;
    public static SpriteData[] sprites;
    public static SpriteData[] uiSprites;
    public static SpriteData[] effectSprites;
    public static short[] counters;
    public static int bestScore;
    public static boolean canMoveLeft;
    public static boolean autoPlay;
    public static byte cursorLevel;
    public static int lastItem;
    public static int lastTarget;
    public static short[][] layoutTables;
    public static short[][] menuValues;
    public static int[] cardIndexes;
    public static boolean drawingFlag;
    public static int[] refreshFlags;
    public static int[] dirtyMasks;
    public static int soundIndex;
    public static short[][] cellTiles;
    public static short[][] cellParams;
    public static short[][] cellDelays;
    public static int[] cellCounts;
    public static int[] cursorIndexes;
    public static int[] countIndex;
    public static int[] currentEntry;
    public static byte activeSlot;
    public static int bonusSlot;
    public static int hintIndex;
    public static int focusSlot;
    public static int cursorPos;
    public static boolean awaitingInput;
    public static boolean fadeDone;
    public static int baseLevel;
    public static int cameraX;
    public static int cameraY;
    public static short[][] itemTables;
    public static short[][] levelItems;
    public static short[] spawnTable;
    public static short[] rowHeaders;
    public static short[][] markerTable;
    public static short[][] tileTable;
    public static byte optionFlags;
    public static boolean boardReady;
    public static int inputPhase;
    public static boolean altMode;
    public static boolean musicOn;
    public static short[] animData;
    public static short[] cardTable;
    public static int tableRow;
    public static short[][] cardGrid2;
    public static short[] recordSizes;
    public static byte[] saveBuffer;
    public static String errorLog = "";

    private static void resetSlot(int slot) {
        // A slot holds 64 cells. -1 marks an empty tile, and 4 is the default mode, the same one
        // addCellDefault uses.
        for (int i = 0; i < 64; i++) {
            cellTiles[slot][i] = -1;
            cellParams[slot][i] = 0;
            cellDelays[slot][i] = 4;
        }
        cellCounts[slot] = 0;
        // Redraws the current card's options 2 and 4 when a card is set; -1 means none.
        if (cardIndexes[currentSlot] != -1) {
            flagMatchingOption(cardIndexes[currentSlot], 2);
            flagMatchingOption(cardIndexes[currentSlot], 4);
        }
    }

    private static boolean advanceCursor(int index) {
        // An empty slot keeps its cursor and reports no change.
        if (cellCounts[activeSlot] == 0) {
            return false;
        }
        boolean changed = false;
        int oldIndex = cursorIndexes[activeSlot];
        // Out-of-range indexes are clamped; asking for 9 in a slot of 5 cells lands on 4.
        cursorIndexes[activeSlot] = clamp(index, 0, cellCounts[activeSlot] - 1);
        if (oldIndex != cursorIndexes[activeSlot]) {
            if (activeSlot == 1) {
                dirtyFlags |= 8;
            } else if (cardIndexes[currentSlot] != -1) {
                flagMatchingOption(cardIndexes[currentSlot], 2);
                flagMatchingOption(cardIndexes[currentSlot], 4);
            }
            if (focusSlot != -1) {
                setHidden(focusSlot);
                clearLocked(focusSlot);
                focusSlot = -1;
            }
            changed = true;
        }
        // If the cursor leaves the visible window, the window's first row moves to the cursor.
        if (cursorIndexes[activeSlot] < countIndex[activeSlot] || cursorIndexes[activeSlot] > currentEntry[activeSlot]) {
            countIndex[activeSlot] = cursorIndexes[activeSlot];
        }
        return changed;
    }

    private static void addCellDefault(short itemId, int param, int slot) {
        addCell(itemId, param, 4, slot);
    }

    private static void addCell(short itemId, int param, int mode, int slot) {
        // There is no capacity check; adding past 64 cells throws ArrayIndexOutOfBoundsException.
        cellTiles[slot][cellCounts[slot]] = itemId;
        cellParams[slot][cellCounts[slot]] = (short) param;
        cellDelays[slot][cellCounts[slot]] = (short) mode;
        cellCounts[slot]++;
    }

    private static void updateLayers(int pos, int actTime, int type, boolean defMove, boolean actMove) {
        if (drawingFlag) {
            return;
        }
        if (defMove) {
            setPosition(lastItem, pos, actTime);
        }
        setVisible(lastItem, defMove);
        if (actMove) {
            // The target layer is offset by type - 13 from the item layer.
            setPosition(lastTarget, pos, (actTime + type) - 13);
        }
        setVisible(lastTarget, actMove);
    }

    private static void loadObjectRow(int rowIndex, int param, int slot) {
        resetSlot(slot);
        cursorIndexes[slot] = 0;
        countIndex[slot] = 0;
        currentEntry[slot] = 0;
        for (int j = 0; j < cardGrid2[rowIndex].length / 4; j++) {
            // Packed index: row in the high 16 bits, entry offset in the low 16 bits
            int spaceIdx = rowIndex << 16 | j * 4 & 0xffff;
            // An entry is four shorts: +0 flags, +1 item id, +2 action type, +3 action flags. Flag
            // bit 1 hides the entry, so no cell is added for it.
            short entryFlags = cardGrid2[(spaceIdx & ~0xffff) >> 16][(spaceIdx & 0xffff) + 0];
            if ((entryFlags & 1) != 1) {
                // The whole flags word is stored as the cell's mode.
                addCell(cardGrid2[(spaceIdx & ~0xffff) >> 16][(spaceIdx & 0xffff) + 1], param, entryFlags, slot);
            }
        }
    }

    private static int findObjectSlot(int rowIndex) {
        int j = 0;
        while (j < cardGrid2[rowIndex].length / 4) {
            int spaceIdx = rowIndex << 16 | j * 4 & 0xffff;
            // Only the first entry whose item matches the tile under the cursor is examined; later
            // matches are never reached because of the break below.
            if (cardGrid2[(spaceIdx & ~0xffff) >> 16][(spaceIdx & 0xffff) + 1] != cellTiles[activeSlot][cursorIndexes[activeSlot]]) {
                j++;
                continue;
            }
            // Flag bit 4 marks an entry that can be chosen; bit 2 shows the bonus sprite in its
            // place and counts as no choice.
            if ((cardGrid2[(spaceIdx & ~0xffff) >> 16][(spaceIdx & 0xffff) + 0] & 4) == 4) {
                return j;
            }
            if ((cardGrid2[(spaceIdx & ~0xffff) >> 16][(spaceIdx & 0xffff) + 0] & 2) == 2) {
                if (focusSlot != -1) {
                    setHidden(focusSlot);
                    clearLocked(focusSlot);
                    focusSlot = -1;
                }
                if (bonusSlot != -1) {
                    focusSlot = allocSpriteFull(uiSprites[6], 0, bonusSlot, hintIndex, 12, 0, 1, false, false, -1, -1, 0);
                }
                return -1;
            }
            break;
        }
        return -1;
    }

    private static boolean runAction(int type, int flags) {
        // Bit 0x1000 queues the action instead of running it now. Bit 0x2000 pops one state after
        // the action, and the low 12 bits carry the action's parameter.
        if ((flags & 0x1000) == 4096) {
            enqueueAction(type);
        } else {
            switch (type) {
                case 1:
                    pushState(7);
                    break;
                case 2:
                    if (counters[6] > 1) {
                        // Entries 2 and 3 of row 2 sit at offsets 8 and 12. Flag 4 makes them
                        // choosable, and each extra step of counters[6] unlocks one more.
                        cardGrid2[2][8] = 4;
                        cardGrid2[2][12] = 4;
                    } else if (counters[6] > 0) {
                        cardGrid2[2][8] = 4;
                    }
                    resetView();
                    break;
                case 3:
                    // Runs the action stored in +2 and +3 of the chosen entry in row 2; an entry
                    // with bit 0x2000 in its flags pops a state inside that nested call as well.
                    int s2 = findObjectSlot(2);
                    if (s2 != -1) {
                        int spaceIdx = (2 << 16) | ((s2 * 4) & 0xffff);
                        runAction(cardGrid2[(spaceIdx & ~0xffff) >> 16][(spaceIdx & 0xffff) + 2], cardGrid2[(spaceIdx & ~0xffff) >> 16][(spaceIdx & 0xffff) + 3]);
                        break;
                    }
                    break;
                case 4:
                    // animData holds 13-short rows; offset 104 is row 8, and it replaces row
                    // tableRow of cardTable before state 11 is pushed.
                    System.arraycopy(animData, 104, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 5:
                    System.arraycopy(animData, 78, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 6:
                    System.arraycopy(animData, 65, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 7:
                    // Without save progress this falls through to action 2 instead of showing the
                    // continue row.
                    if (hasSaveProgress()) {
                        System.arraycopy(animData, 156, cardTable, tableRow * 13, 13);
                        pushState(11);
                        break;
                    }
                    runAction(2, 0);
                    break;
                case 8:
                    System.arraycopy(animData, 91, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 9:
                    refreshMenuPanels();
                    if (counters[5] >= 2) {
                        setObjectAltFlag(8, 7);
                        setObjectAltFlag(8, 8);
                        setObjectAltFlag(8, 11);
                        setObjectAltFlag(8, 12);
                    } else {
                        clearObjectAltFlag(8, 7);
                        clearObjectAltFlag(8, 8);
                        clearObjectAltFlag(8, 11);
                        clearObjectAltFlag(8, 12);
                    }
                    focusIndexPrev = -1;
                    addOp(35, -1);
                    dispatchMenu(1, 0);
                    break;
                case 10:
                    gameThread = null;
                    break;
                case 11:
                    dispatchMenu(1, 7);
                    break;
                case 12:
                    SoundPlayer.stopAll();
                    // In row 1, entries 2 and 3 are hidden (1) and entry 1 is made choosable (4).
                    cardGrid2[1][8] = 1;
                    cardGrid2[1][12] = 1;
                    cardGrid2[1][4] = 4;
                    System.arraycopy(animData, 117, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 13:
                    System.arraycopy(animData, 169, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 14:
                    setPage(5382, 0);
                    break;
                case 15:
                    setPage(5897, 1);
                    break;
                case 16:
                    dispatchMenu(1, flags & 0xfff);
                    break;
                case 17:
                    setState(9, true);
                    break;
                case 18:
                    // The argument for the next state is written as 32-bit ints at this slot's
                    // data offset before the state is pushed; doing it after the push would hand
                    // the state stale data.
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt32(dataBytes, dataPos, 0);
                    dataPos += 4;
                    writeInt32(dataBytes, dataPos, -1);
                    dataPos += 4;
                    pushState(3);
                    break;
                case 19:
                    SoundPlayer.stopAll();
                    cardGrid2[1][8] = (short) ((canMoveLeft && menuActive) ? 4 : 1);
                    cardGrid2[1][12] = (short) ((autoPlay && menuActive) ? 4 : 1);
                    cardGrid2[1][4] = 1;
                    System.arraycopy(animData, 117, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 20:
                    SoundPlayer.stopAll();
                    cardGrid2[1][8] = 1;
                    cardGrid2[1][12] = 1;
                    cardGrid2[1][4] = 1;
                    System.arraycopy(animData, 117, cardTable, tableRow * 13, 13);
                    pushState(11);
                    break;
                case 21:
                    handleFocusAction();
                    break;
                case 22:
                    drawToggles();
                    break;
                case 26:
                    // Options use 8 shorts per row, with +1 as the on/off value: 57, 65 and 73 are
                    // rows 7, 8 and 9. 5898 means on.
                    SoundPlayer.enabled = menuValues[15][57] == 5898;
                    optionFlags = (byte) (menuValues[15][65] == 5898 ? optionFlags | 4 : optionFlags & ~4);
                    optionFlags = (byte) (menuValues[15][73] == 5898 ? optionFlags | 2 : optionFlags & ~2);
                    // This returns true straight away, so bit 0x2000 in flags is never checked on
                    // this path.
                    saveState(1);
                    saveGameData();
                    popState();
                    updateRow(5386, 8202, -1);
                    return true;
                case 27:
                    // The cursor level picks option row 7, 8 or 9; row 7 is the one tied to sound.
                    int s3 = 7 + cursorLevel;
                    boolean setOn = menuValues[15][(s3 * 8) + 1] != 5898;
                    setObjectValue(15, s3, setOn ? 5898 : 5893);
                    dirtyMasks[15] |= 8;
                    // Bit 8 plus the row's own bit mark just the toggled option for redraw.
                    dirtyMasks[15] |= 1 << s3;
                    if (s3 == 7) {
                        if (setOn) {
                            musicOn = true;
                            SoundPlayer.enabled = true;
                            SoundPlayer.play(351);
                        } else {
                            SoundPlayer.stopAll();
                            SoundPlayer.enabled = false;
                        }
                    }
                    refreshFlags[15] |= 1;
                    break;
                case 29:
                    enqueueEvent(273);
                    break;
                case 30:
                    boardReady = false;
                    inputPhase = 0;
                    break;
                case 31:
                    enqueueEvent(276);
                    break;
                case 32:
                    // The current state is popped before the argument is written, so state 14
                    // replaces it instead of stacking on top.
                    popState();
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt32(dataBytes, dataPos, 15);
                    dataPos += 4;
                    pushState(14);
                    break;
                case 33:
                    altMode = (flags & 0xfff) == 1;
                    recenterView();
                    inputPhase = 1;
                    break;
                case 34:
                    addTime(-122);
                    break;
                case 35:
                    popState();
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt32(dataBytes, dataPos, 16);
                    dataPos += 4;
                    pushState(14);
                    break;
                case 36:
                    dataPos = dataOffsets[currentSlot + 1];
                    writeInt32(dataBytes, dataPos, 0);
                    dataPos += 4;
                    setState(8, true);
                    break;
                case 37:
                    activateAllPages();
                    activatePanel();
                    saveGameData();
                    updateRow(8201, -1, -1);
                    break;
                case 38:
                    drainActionsUntil(11);
                    doorCount = -1;
                    consumeEvent(14);
                    awaitingInput = false;
                    break;
                case 39:
                    // Every counter but the last is cleared; the last one keeps its value across a
                    // new game.
                    for (int j = 0; j < counters.length - 1; j++) {
                        counters[j] = 0;
                    }
                    counters[5] = (short) (flags & 0xfff);
                    bestScore = 2900;
                    // Bit 0x40 of optionFlags mirrors counters[5] >= 2, the same test that sets
                    // the alt flags below.
                    optionFlags = (byte) (counters[5] < 2 ? optionFlags & ~0x40 : optionFlags | 0x40);
                    refreshMenuPanels();
                    focusIndexPrev = -1;
                    if (counters[5] >= 2) {
                        setObjectAltFlag(8, 7);
                        setObjectAltFlag(8, 8);
                        setObjectAltFlag(8, 11);
                        setObjectAltFlag(8, 12);
                    } else {
                        clearObjectAltFlag(8, 7);
                        clearObjectAltFlag(8, 8);
                        clearObjectAltFlag(8, 11);
                        clearObjectAltFlag(8, 12);
                    }
                    addOp(35, -1);
                    addOp(19, -1);
                    addStartOps();
                    dispatchMenu(1, 9);
                    break;
                case 40:
                    // Makes the shared check below pop one state.
                    flags |= 0x2000;
                    break;
            }
        }
        if ((flags & 0x2000) == 8192) {
            popState();
            return true;
        }
        return false;
    }

    private static void dispatchMenu(int action, int param) {
        int state;
        switch (action) {
            case -1:
                dispatchMenu(1, focusIndexPrev);
                return;
            case 0:
                state = param;
                break;
            case 1:
                // Unwinds to state 2 and re-enters it, so a menu change never stacks a second copy
                // of state 2.
                popUntilState(2);
                dataPos = dataOffsets[currentSlot + 1];
                writeInt32(dataBytes, dataPos, param);
                dataPos += 4;
                enterState(2);
                // Only focus values 9 to 13 have a level menu, and the score is refreshed only
                // from 10 up.
                if (focusIndexPrev > 8 && focusIndexPrev < 14) {
                    if (!fadeDone) {
                        buildLevelMenu();
                        selectSlot(13, 0, false);
                        if (focusIndexPrev > 9) {
                            refreshScore();
                            return;
                        }
                        return;
                    }
                    fadeDone = false;
                    return;
                }
                return;
            case 2:
                baseLevel = -1;
                dataPos = dataOffsets[currentSlot + 1];
                writeInt32(dataBytes, dataPos, param);
                dataPos += 4;
                state = 14;
                break;
            case 3:
                // Returns to the focused entry only once the fade has finished; otherwise it goes
                // to entry 0.
                int s2 = fadeDone ? focusIndexPrev : 0;
                dispatchMenu(1, s2);
                return;
            case 4:
                addMoveOps(focusIndexPrev, false);
                enterState(6);
                return;
            default:
                return;
        }
        pushState(state);
    }

    private static void buildLevelMenu() {
        // The caller limits focusIndexPrev to 9..13, so idx is 0..4 and the digit written below is
        // '1' to '5'.
        int idx = focusIndexPrev - 9;
        int entry = idx + 5;
        byte[] digit = getImageData(6913);
        // Last byte of the image name holds the level digit
        digit[digit.length - 1] = (byte) (48 + (idx + 1));
        setObjectValue(13, 8, itemTables[0][entry * 2 + 1]);
        resetSlot(0);
        cursorIndexes[0] = 0;
        countIndex[0] = 0;
        currentEntry[0] = 0;
        for (int j = 0; j < levelItems[idx].length; j++) {
            // A level item packs a table index in the high byte and an entry in the low byte; the
            // tables hold 2 shorts per entry, with the id at +1.
            int item = levelItems[idx][j] >> 8;
            int itemEntry = levelItems[idx][j] & 0xff;
            addCellDefault(itemTables[item][itemEntry * 2 + 1], 72, 0);
        }
        advanceCursor(0);
    }

    private static int findNextCell(int current, int tileRow) {
        int best = -1;
        // rowHeaders holds two shorts per row. A tileRow of -1 searches every row, from the last
        // row down to row 0.
        int row1 = rowHeaders.length / 2 - 1;
        int row2 = 0;
        if (tileRow >= 0) {
            row2 = tileRow;
            row1 = tileRow;
        }
        for (int j = row1; j >= row2; j--) {
            // A tile is 10 shorts: +1 flags (bit 1 selectable), +2 x, +3 y, +4 width, +5 height.
            int cells = tileTable[j].length / 10;
            for (int i3 = 0; i3 < cells; i3++) {
                int spaceIdx = j << 16 | i3 * 10 & 0xffff;
                if ((tileTable[spaceIdx >> 16][(spaceIdx & 0xffff) + 1] & 1) != 0) {
                    // Packed indexes compare by row first, then offset. When no later cell exists,
                    // the first selectable cell met in the scan is used, so the search wraps; -1
                    // means nothing is selectable.
                    if (spaceIdx > current) {
                        return spaceIdx;
                    }
                    if (best == -1) {
                        best = spaceIdx;
                    }
                }
            }
        }
        return best;
    }

    private static int findPrevCell(int current, int tileRow) {
        int best = -1;
        int row1 = rowHeaders.length / 2 - 1;
        int row2 = 0;
        if (tileRow >= 0) {
            row2 = tileRow;
            row1 = tileRow;
        }
        for (int j = row1; j >= row2; j--) {
            for (int i3 = tileTable[j].length / 10 - 1; i3 >= 0; i3--) {
                int spaceIdx = j << 16 | i3 * 10 & 0xffff;
                if ((tileTable[spaceIdx >> 16][(spaceIdx & 0xffff) + 1] & 1) != 0) {
                    // Mirror of findNextCell: returns the first selectable cell below current, and
                    // otherwise wraps to the first one met.
                    if (spaceIdx < current) {
                        return spaceIdx;
                    }
                    if (best == -1) {
                        best = spaceIdx;
                    }
                }
            }
        }
        return best;
    }

    private static void rebuildLayout() {
        int markerSlot = 16;
        for (int i = 16; i < 18; i++) {
            int marker = 0x10000 | i * 6 & 0xffff;
            resetMarker(marker, 1);
        }
        for (int i = 1; i < spawnTable.length / 7; i++) {
            // A spawn entry is 7 shorts and entry 0 is skipped. +0 holds flags (bit 1 active, bit
            // 0x10 shows a marker) and +2 holds the tile as row in the high byte and cell in the
            // low byte.
            int t = i * 7;
            short spawn = spawnTable[t + 2];
            if (spawn != -1) {
                short avatar = spawnTable[t + 0];
                // The tile byte pair becomes a packed index: 0x0203 gives row 2, offset 30, so
                // 0x2001E.
                int spaceIdx = spawn >> 8 << 16 | (spawn & 0xff) * 10 & 0xffff;
                if ((avatar & 1) == 1) {
                    setTileFlag(spaceIdx, 1);
                    if ((avatar & 0x10) == 16) {
                        // Center a 14-pixel marker inside the tile
                        int markerX = tileTable[spaceIdx >> 16][(spaceIdx & 0xffff) + 2] + (tileTable[spaceIdx >> 16][(spaceIdx & 0xffff) + 4] - 14 >> 1);
                        int markerY = tileTable[spaceIdx >> 16][(spaceIdx & 0xffff) + 3] + (tileTable[spaceIdx >> 16][(spaceIdx & 0xffff) + 5] - 14 >> 1);
                        // Markers use slots 16 to 18 of marker row 1, six shorts each, so at most
                        // three are shown.
                        if (markerSlot <= 18) {
                            int marker = 0x10000 | markerSlot * 6 & 0xffff;
                            showMarker(marker, 2);
                            markerTable[(marker & ~0xffff) >> 16][(marker & 0xffff) + 4] = (short) markerX;
                            markerTable[(marker & ~0xffff) >> 16][(marker & 0xffff) + 5] = (short) markerY;
                            markerSlot++;
                        }
                    }
                } else {
                    setTileFlag(spaceIdx, 0);
                }
            }
        }
        int cell = -1;
        if (focusIndexPrev != -1) {
            int t2 = focusIndexPrev * 7;
            short spawn2 = spawnTable[t2 + 2];
            if (spawn2 != -1 && (spawnTable[t2 + 0] & 1) == 1) {
                cell = spawn2 >> 8 << 16 | (spawn2 & 0xff) * 10 & 0xffff;
            }
        }
        if (cell == -1) {
            // With no focused spawn, this picks the first selectable tile in the highest row that
            // has one.
            cell = findNextCell(cell, -1);
        }
        centerOnTile(cell);
        initCamera(cameraX, cameraY);
    }

    private static void updateSelection() {
        if (actionState == 0) {
            for (int i = 1; i < spawnTable.length / 7; i++) {
                // Spawns 7 and 8 are never matched here, so only 1 to 6 can show counts.
                if (i != 7 && i != 8) {
                    int t = i * 7;
                    short spawn = spawnTable[t + 2];
                    if (spawn != -1 && (spawnTable[t + 0] & 1) == 1) {
                        int spawn2 = spawn >> 8 << 16 | (spawn & 0xff) * 10 & 0xffff;
                        if (spawn2 == cursorPos && reachedTarget() && i > 0 && i <= 8) {
                            showSpawnCounts(i);
                            showBonusCounts(i);
                            setObjectAltFlag(8, 13);
                            setObjectAltFlag(8, 14);
                            refreshFlags[8] |= 1;
                            refreshFlags[9] |= 1;
                            return;
                        }
                    }
                }
            }
            clearObjectAltFlag(8, 13);
            clearObjectAltFlag(8, 14);
            setObjectValue(8, 14, -1);
            refreshFlags[8] |= 1;
            refreshFlags[9] |= 1;
        }
    }

    private static void loadSaveData() {
        saveBuffer = null;
        try {
            RecordStore midSave = RecordStore.openRecordStore("CSU", true);
            // A new store gets one record sized to the first 38 blocks, so the later setRecord(1,
            // ...) always has a record to replace.
            if (midSave.getNumRecords() == 0) {
                int size = sumSaveSizes(38);
                saveBuffer = new byte[size];
                clearSaveBuffer();
                midSave.addRecord(saveBuffer, 0, size);
            } else {
                saveBuffer = midSave.getRecord(1);
            }
            midSave.closeRecordStore();
        } catch (Exception e) {
            // Only the first error is kept; the prefix tells a load failure from a save failure.
            // If loading fails, saveBuffer stays null.
            if (errorLog == "") {
                StringBuffer append = new StringBuffer().append("35:");
                errorLog = append.append(e.toString()).toString();
            }
        }
    }

    private static void saveGameData() {
        try {
            RecordStore recStore = RecordStore.openRecordStore("CSU", true);
            // Writes exactly the summed size, so saveBuffer must be at least that long.
            recStore.setRecord(1, saveBuffer, 0, sumSaveSizes(38));
            recStore.closeRecordStore();
        } catch (Exception e) {
            if (errorLog == "") {
                StringBuffer append = new StringBuffer().append("34:");
                errorLog = append.append(e.toString()).toString();
            }
        }
    }

    private static boolean hasSaveProgress() {
        // Option bit 1 makes this report no progress whatever the buffer holds. Otherwise any
        // nonzero byte in the first block counts as progress.
        if ((optionFlags & 1) != 1) {
            int count = recordSizes[0];
            for (int i = 0; i < count; i++) {
                if (saveBuffer[i] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clearSaveBuffer() {
        int count = recordSizes[0];
        for (int i = 0; i < count; i++) {
            saveBuffer[i] = 0;
        }
        int endOffset = saveBuffer.length;
        // Bytes past the first block are set to 66, the value copyFromSaveBuffer reads as unset,
        // so a fresh save leaves every table entry at its built-in value.
        for (int i2 = count; i2 < endOffset; i2++) {
            saveBuffer[i2] = 66;
        }
    }

    private static void activateAllPages() {
        for (int i = 1; i < 13; i++) {
            saveState(i);
        }
    }

    private static void deactivateAllPages() {
        for (int i = 1; i < 13; i++) {
            loadState(i);
        }
    }

    private static void activatePanel() {
        if (actionState != -1 && actionState <= 7) {
            // Slots 14 to 21 and 23 to 30 belong to panels 0 to 7; slot 3 is saved along with
            // them.
            saveState(14 + actionState);
            saveState(23 + actionState);
            saveState(3);
        }
    }

    private static void deactivatePanel() {
        if (actionState != -1 && actionState <= 7) {
            loadState(14 + actionState);
            loadState(23 + actionState);
        }
    }

    private static int sumSaveSizes(int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += recordSizes[i];
        }
        return sum;
    }

    private static void copyToSaveBuffer(short[] table, int tableOffset, int stride, int saveOffset, int count) {
        int endOffset = saveOffset + count;
        while (saveOffset < endOffset) {
            int i2 = saveOffset + 1;
            // Only the low byte of each short is stored; the high byte is lost, and
            // copyFromSaveBuffer restores the low byte alone.
            saveBuffer[saveOffset] = (byte) table[tableOffset];
            saveOffset = i2;
            tableOffset += stride;
        }
    }

    private static void copyFromSaveBuffer(short[] table, int tableOffset, int stride, int saveOffset, int count) {
        int endOffset = saveOffset + count;
        while (saveOffset < endOffset) {
            int i2 = saveOffset + 1;
            int v = saveBuffer[saveOffset] & 255;
            // 66 marks an unset byte; keep the table's value then
            if (v != 66) {
                // Only the low byte is replaced and the high byte is kept; with an entry of 0x1205
                // and a saved byte of 0x07, the result is 0x1207.
                table[tableOffset] = (short) (table[tableOffset] & -256);
                table[tableOffset] = (short) (table[tableOffset] | v);
            }
            saveOffset = i2;
            tableOffset += stride;
        }
    }

    private static void copyTableToSave(short[][] table, int tableOffset, int stride, int saveOffset) {
        for (int r = 0; r < table.length; r++) {
            // Each row adds length / stride bytes right after the previous row's bytes, always
            // starting from the same tableOffset within each row.
            int count = table[r].length / stride;
            copyToSaveBuffer(table[r], tableOffset, stride, saveOffset, count);
            saveOffset += count;
        }
    }

}
