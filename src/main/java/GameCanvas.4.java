import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics graphics;
    public static boolean running = true;
    public static int currentSlot;
    public static int[] slotFlags;
    public static byte[] dataBytes;
    public static int[] animationSteps;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int cursorX2;
    public static int gameState;
    public static int curPosY;
    public static int idleTimer;
    public static boolean needsRedraw;
    public static byte[] hintImageA;
    public static byte[] fontData;
    public static int scrollX;
    public static int scrollY;
    public static int counterTicks = 0;
    public static boolean[] counterEnabled = new boolean[14];
    public static Image background;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileWidth2;
    public static int tileHeight2;
    public static int itemCount2;
    public static int cursorLimit;
    public static int cursorX3;
    public static byte[] bitmapData;
    public static int currentLevel;
    public static int dirtyFlags3;
    public static int activeIndex;
    public static int blinkTimer;
    public static int cursorX;
    public static int cursorY;
    public static boolean menuActive;
    public static boolean musicOn2;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int ammo;
    public static short[][] shapeTable;
    public static short[] tileRow;
    public static int itemCount;
    public static int jumpIndex;
    public static int pendingRow;
    public static int charLimit;
    public static boolean flipped;
    public static boolean paused;
    public static short[] frameIds;
    public static int bossHp;
    public static int bossMaxHp;
    public static int gridWidth;
    public static int gridHeight;
    public static int barX;
    public static int bannerOffset;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int drawX;
    public static int drawY;
    public static int anchorX2;
    public static int anchorY2;
    public static int ammoCount;
    public static int accumulator;
    public static int animPhase;
    public static int moveCount;
    public static int cursorDx;
    public static int bulletCount;
    public static int bonus;
    public static int ammoCount2;
    public static int cameraTargetX;
    public static int actionState;
    public static BitmapFont[] slotSprites;
    public static int animFrame;
    public static int animTimer;
    public static BitmapFont[] uiSprites;
    public static short[] counters;
    public static int counterValue;
    public static int bestScore;
    public static boolean inMenu;
    public static boolean canMoveLeft;
    public static boolean autoPlay;
    public static byte cursorLevel;
    public static int lastMenu;
    public static int dirtyFlags2;
    public static int anchorX;
    public static int anchorY;
    public static short[][] frames;
    public static short[][] dataTables;
    public static int[] cardIndexes;
    public static int[] flags;
    public static short[] hitTable;
    public static int dialogLimit;
    public static int cursorPos;
    public static int[][] animTable;
    public static short[] pressedKeys;
    public static int[] indexMap;
    public static short[] actions;
    public static short[][] altActionGroups;
    public static int[][] itemCounts;
    public static int[][] stageGridB;
    public static short[] actionQueue;
    public static short headPosition;
    public static short queueTail;
    public static int fieldH;
    public static int[] heroIndex;
    public static byte[] charMap;
    public static short[] actorData;
    public static short[][] cellStates;
    public static short[][] cellExtras;
    public static short[] cellFlags;
    public static short[][] effectTable;
    public static short[][] bonusTables;
    public static short[] entries;
    public static short[][] groups;
    public static short[] entryData;
    public static short[][] keyGridF;
    public static short[] commandArgs;
    public static short[] keyShortG;
    public static short[] gridSlots;
    public static short[] keyShortI;
    public static short[][] cardGrid;
    public static short[][] tileRows;
    public static short[] animData;
    public static short[][] cardGrid2;
    private static void initCharMap() {
        charMap = new byte[256];
        // Codes 0..31 map to glyph 0, the same glyph as a space. Higher codes shift down by 32, so
        // 'A' (65) maps to 33.
        for (int i = 0; i < 32; ++i) {
            charMap[i] = 0;
        }
        for (int i = 32; i < 256; ++i) {
            charMap[i] = (byte)(i - 32);
        }
    }
    private static void showSpawnCounts(int param1) {
        if (param1 >= 1 && param1 <= 8) {
            int highA = 0;
            // Only param1 in 1..8 is handled; any other value changes nothing. The first value
            // counts entries whose attribute is not 2, and the second is the table size.
            int length = effectTable[param1].length;
            for (int i = 0; i < length; ++i) {
                if (tileAttr(effectTable[param1][i]) != 2) {
                    ++highA;
                }
            }
            setObjectValue(8, 6, highA);
            setObjectValue(8, 8, length);
            if (highA > 0) {
                setObjectValue(8, 5, 27);
            }
            return;
        }
    }
    private static void showBonusCounts(int param1) {
        if (param1 >= 1 && param1 <= 8) {
            int index;
            // Scan flags 9..5; if none is set, the table index ends at 4
            for (index = 9; index >= 5; index--) {
                if (hasFlag(0, index)) {
                    index -= 5;
                    break;
                }
            }
            int n = 0;
            int length = bonusTables[index].length;
            for (int i = 0; i < length; ++i) {
                if (tileFlag(bonusTables[index][i]) != 0) {
                    ++n;
                }
            }
            setObjectValue(8, 10, n);
            setObjectValue(8, 12, length);
            if (n > 0) {
                setObjectValue(8, 9, 60);
            }
            return;
        }
    }
    private static void handleFocusAction() {
        if (!GameCanvas.menuActive) {
            return;
        }
        if (cursorPos != -1) {
            setHudLayout(7);
            int n;
            // cursorPos packs the row in the high 16 bits and the offset in the low 16 bits. Field
            // 0 selects a 4-short entryData record; if its bit 0 is set, field 9 is shown instead
            // of queuing the action in field 7.
            if ((n = tileRows[cursorPos >> 16][(cursorPos & 0xFFFF) + 0]) != -1 && (entryData[n * 4 + 0] & 1) == 1) {
                setObjectValue(8, 4, tileRows[cursorPos >> 16][(cursorPos & 0xFFFF) + 9]);
                animFrame = 0;
                animTimer = 0;
                pushState(12);
                return;
            }
            enqueueAction(tileRows[cursorPos >> 16][(cursorPos & 0xFFFF) + 7]);
            return;
        } else {
            // The dialog action runs only once; it is cleared immediately after running.
            if (fieldH == 1890 && dialogLimit != -1) {
                runAction(dialogLimit, 0);
                dialogLimit = -1;
                return;
            }
            // Because && binds tighter than ||, frame 2 or 4 picks template 4 whatever the sprite
            // is. Frame 0 picks it only when the sprite is uiSprites[2].
            if (getSprite(heroIndex[0]) == GameCanvas.uiSprites[2] && getSpriteFrame(heroIndex[0]) == 0 || getSpriteFrame(heroIndex[0]) == 2 || getSpriteFrame(heroIndex[0]) == 4) {
                setSpriteTemplate(0, GameCanvas.uiSprites[2], 4);
            } else {
                setSpriteTemplate(0, GameCanvas.uiSprites[2], 5);
            }
            tickTimer(1);
            return;
        }
    }
    private static void clearLeftSlots() {
        clearObjectAltFlag(7, 5);
        clearObjectAltFlag(7, 7);
        clearObjectAltFlag(7, 6);
    }
    private static void enableLeftSlot() {
        clearObjectAltFlag(7, 1);
        clearObjectAltFlag(7, 4);
        canMoveLeft = true;
        setVisible(lastMenu, true);
    }
    private static void enableRightSlot() {
        clearObjectAltFlag(7, 2);
        clearObjectAltFlag(7, 3);
        autoPlay = true;
        setVisible(dirtyFlags2, true);
    }
    private static void disableLeftSlots() {
        setObjectAltFlag(7, 5);
        setObjectAltFlag(7, 7);
        setObjectAltFlag(7, 6);
    }
    private static void disableLeftSlot() {
        setObjectAltFlag(7, 1);
        setObjectAltFlag(7, 4);
        canMoveLeft = false;
        setVisible(lastMenu, false);
    }
    private static void disableRightSlot() {
        setObjectAltFlag(7, 2);
        setObjectAltFlag(7, 3);
        autoPlay = false;
        setVisible(dirtyFlags2, false);
    }
    private static void createLeftSlot() {
        // These key masks, 16384 and 32768, are the ones tested in checkInputBuffer.
        setObjectBits(7, 1, 16384, 0);
        setObjectBits(7, 4, 32768, 0);
        // The old sprite is hidden and unlocked before a new one is allocated; -1 means no sprite
        // is held.
        if (lastMenu != -1) {
            setHidden(lastMenu);
            clearLocked(lastMenu);
            lastMenu = -1;
        }
        lastMenu = allocSpriteFull(GameCanvas.uiSprites[9], 0, 20, 170, 0, 0, 2, false, false, -1, -1, 0);
    }
    private static void createRightSlot() {
        setObjectBits(7, 2, 16384, 0);
        setObjectBits(7, 3, 32768, 0);
        if (dirtyFlags2 != -1) {
            setHidden(dirtyFlags2);
            clearLocked(dirtyFlags2);
            dirtyFlags2 = -1;
        }
        dirtyFlags2 = allocSpriteFull(GameCanvas.uiSprites[9], 0, 137, 170, 0, 0, 2, false, false, -1, -1, 0);
    }
    private static void releaseLeftSlot() {
        if (lastMenu != -1) {
            setHidden(lastMenu);
            clearLocked(lastMenu);
            lastMenu = -1;
        }
        clearObjectBit(7, 1, 16384);
        clearObjectBit(7, 4, 32768);
    }
    private static void releaseRightSlot() {
        if (dirtyFlags2 != -1) {
            setHidden(dirtyFlags2);
            clearLocked(dirtyFlags2);
            dirtyFlags2 = -1;
        }
        clearObjectBit(7, 2, 16384);
        clearObjectBit(7, 3, 32768);
    }
    private static int createItemButton(int param1) {
        int createSpriteFull = allocSpriteFull(GameCanvas.uiSprites[6], 0, 0, 0, param1, 0, 2, false, false, -1, -1, 0);
        // New item buttons start hidden.
        setVisible(createSpriteFull, false);
        return createSpriteFull;
    }
    private static void updateBars(int param1, int param2, int param3, int param4) {
        setPosition(anchorX, param1 + 8, param2);
        // Both markers are drawn 8 pixels right of the given x.
        setPosition(anchorY, param3 + 8, param4);
        setVisible(anchorX, true);
        setVisible(anchorY, true);
    }
    private static void setHudLayout(int param1) {
        setObjectValue(7, 5, param1);
        // Layout 7 clears the extra bits; any other layout sets 8.
        int n = param1 == 7 ? 0 : 8;
        setObjectBits(7, 7, n, 60);
    }
    private static void refreshMenuPanels() {
        if (counters[5] >= 2) {
            setObjectAltFlag(8, 7);
            setObjectAltFlag(8, 8);
            // In this mode both panels shift 11 pixels left, from 96 to 85 and from 129 to 118.
            // This matches the x used for the popup in setCellLevel.
            setObjectRect(8, 9, 85, 18, 33, 12);
            setObjectRect(8, 10, 118, 16, 14, 16);
            // A zero tick only redraws the time without consuming any.
            tickTimer(0);
        } else {
            clearObjectAltFlag(8, 7);
            clearObjectAltFlag(8, 8);
            setObjectRect(8, 9, 96, 18, 33, 12);
            setObjectRect(8, 10, 129, 16, 14, 16);
        }
    }
    private static void setFlags(int param1, int param2) {
        setObjectValue(8, 3, param2);
        setObjectValue(8, 4, param1);
        // Bit 0 of flags 8 and 9 is set. Other bits are left unchanged.
        flags[8] |= 1;
        flags[9] |= 1;
    }
    private static void updateSlots(int param1, int param2, int param3, int param4) {
        // param1 of -1 disables the left group. param3 and param4 enable their slot only when
        // equal to 1; any other value disables it.
        setHudLayout(param2);
        setObjectValue(7, 7, param1);
        if (param1 != -1) {
            clearLeftSlots();
        }
        else {
            disableLeftSlots();
        }
        if (param3 == 1) {
            enableLeftSlot();
        }
        else {
            disableLeftSlot();
        }
        if (param4 == 1) {
            enableRightSlot();
        }
        else {
            disableRightSlot();
        }
        // This runs last, so object 6 ends flagged even after clearLeftSlots cleared it.
        setObjectAltFlag(7, 6);
    }
    private static void checkInputBuffer() {
        if (!GameCanvas.menuActive) {
            return;
        }
        // The 16384 key is tested first, so it wins when both keys are held. The pending dialog is
        // cleared whenever the menu is active.
        if (GameCanvas.autoPlay && isKeyDown(16384)) {
            runAction(18, 0);
        }
        else if (GameCanvas.canMoveLeft && isKeyDown(32768)) {
            runAction(6, 0);
        }
        dialogLimit = -1;
    }
    private static void applyHeldKeys() {
        if (GameCanvas.musicOn2) {
            applyClip(8, 0, 0);
        }
        // The top bit of the slot flags is masked off before comparing with 14.
        if (GameCanvas.inMenu && counters[5] >= 2 && (slotFlags[GameCanvas.currentSlot] & Integer.MAX_VALUE) != 14) {
            applyClip(9, 0, 0);
        }
    }
    private static void tickTimer(int param1) {
        if (counters[5] < 2) {
            return;
        }
        // bestScore counts down in seconds and is shown as minutes and seconds; 125 shows as 2 and
        // 5. At zero or below, action 24577 is queued and the display is not updated.
        GameCanvas.bestScore -= param1;
        if (GameCanvas.bestScore <= 0) {
            enqueueAction(24577);
        }
        else {
            setObjectValue(9, 1, GameCanvas.bestScore / 60);
            setObjectValue(9, 3, GameCanvas.bestScore % 60);
        }
    }
    private static void refreshGridStates() {
        boolean b2 = false;
        boolean b4 = false;
        for (int i = 0; i < 11; ++i) {
            short n;
            int n2;
            // Each tile reference packs the row in the high 16 bits and an offset of index times
            // 10 in the low 16 bits, since tile entries are 10 shorts wide. For example, i = 3
            // gives row 0, offset 30.
            if ((n = tileRows[(n2 = (0 | i >> 8) << 16 | (0 | i & 0xFF) * 10 & 0xFFFF) >> 16][(n2 & 0xFFFF) + 9]) != -1) {
                setTileFlag(n2, 0);
                // The tile's field 9 packs a card row in its high byte and an index in its low
                // byte; the index is scaled by 6 to match the card entry width. For example,
                // 0x0102 becomes row 1, offset 12.
                setCellState(n >> 8 << 16 | (n & 0xFF) * 6 & 0xFFFF, 1);
            }
            else {
                setTileFlag(n2, 0);
            }
        }
        // Entries are 10 shorts wide. State 64 maps to tile 11 and states 4 and 8 map to tile 10,
        // each only for the first matching entry. States 16 and 32 map to a tile taken from field
        // 5, minus 11521.
        for (int i = 0; i < entries.length / 10; ++i) {
            short n3 = entries[i * 10 + 0];
            int n4 = -1;
            switch (n3) {
                default: {
                    continue;
                }
                case 64: {
                    if (b4) {
                        continue;
                    }
                    n4 = 11;
                    b4 = true;
                    break;
                }
                case 16:
                case 32: {
                    n4 = (0 | 0 + (entries[i * 10 + 5] - 11521));
                    break;
                }
                case 4:
                case 8: {
                    if (b2) {
                        continue;
                    }
                    n4 = 10;
                    b2 = true;
                    break;
                }
            }
            if (n4 != -1) {
                short n;
                int n5;
                if ((n = tileRows[(n5 = (n4 >> 8) << 16 | (n4 & 0xFF) * 10 & 0xFFFF) >> 16][(n5 & 0xFFFF) + 9]) != -1) {
                    setTileFlag(n5, 1);
                    setCellState(n >> 8 << 16 | (n & 0xFF) * 6 & 0xFFFF, 2);
                }
                else {
                    setTileFlag(n5, 1);
                }
            }
        }
    }
    private static void refreshObjects() {
        int n = actorData.length / 9;
        boolean b = false;
        for (int i = 0; i < n; ++i) {
            // Only actors of type 2 or more that are linked to a tile (field 5 not -1) and whose
            // tile lacks flag bit 0 are marked.
            short n2 = actorData[i * 9 + 0];
            short n3;
            if ((n3 = actorData[i * 9 + 5]) != -1) {
                int n4 = (n3 >> 8) << 16 | (n3 & 0xFF) * 10 & 0xFFFF;
                int n5 = tileRows[n4 >> 16][(n4 & 0xFFFF) + 9] >> 8 << 16 | (tileRows[n4 >> 16][(n4 & 0xFFFF) + 9] & 0xFF) * 6 & 0xFFFF;
                if (n2 >= 2 && (tileRows[n4 >> 16][(n4 & 0xFFFF) + 1] & 1) != 1) {
                    b = true;
                    setTileFlag(n4, 1);
                    setCellState(n5, 2);
                }
            }
        }
        // Action 0 is queued once, however many actors were marked.
        if (b) {
            enqueueAction(0);
        }
    }
    private static void loadSkillData(int param1) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(param1)));
        // commandArgs is filled in place, so its existing length sets how many shorts are read.
        readShorts(commandArgs, 0, dataInputStream, commandArgs.length);
        keyShortG = readShortArrayScaled(dataInputStream, 2);
        gridSlots = readShortArrayScaled(dataInputStream, 2);
        keyShortI = readShortArrayScaled(dataInputStream, 5);
        cardGrid = readShortMatrix(dataInputStream, 6);
    }
    private static void clearSkillData() {
        keyShortG = null;
        gridSlots = null;
        keyShortI = null;
        cardGrid = (short[][])null;
    }
    private static void loadSkill(int param1) {
        slotSprites[param1] = createSprite(keyShortG[param1 * 2 + 0], keyShortG[param1 * 2 + 1], false, false);
        // The palette comes from the same field that was passed to createSprite.
        slotSprites[param1].currentPalette = keyShortG[param1 * 2 + 1];
    }
    private static void clearSkills() {
        if (slotSprites != null) {
            slotSprites = null;
        }
    }
    private static void loadTiles(int param1) {
        tileRows = readShortMatrix(new DataInputStream(new ByteArrayInputStream(readEntry(param1))), 10);
    }
    private static void clearTiles() {
        tileRows = (short[][])null;
    }
    private static void loadCellData(int param1) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(param1)));
        readInts(indexMap, 0, dataInputStream, 1);
        stageGridB = readIntMatrix(dataInputStream, 1);
        itemCounts = readIntMatrix(dataInputStream, 1);
        actions = readShortArrayScaled(dataInputStream, 3);
        altActionGroups = readShortMatrix(dataInputStream, 1);
    }
    private static void resetCells() {
        short n = 0;
        // Only every second queue entry is cleared
        while (n < 64) {
            actionQueue[n] = -1;
            n = (short)(n + 2);
        }
        headPosition = (queueTail = (short)0);
        actions = null;
        altActionGroups = (short[][])null;
        itemCounts = (int[][])null;
        stageGridB = (int[][])null;
    }
    private static void loadBoardData() {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(73)));
        cellStates = readShortMatrix(dataInputStream, 2);
        actorData = readShortArrayScaled(dataInputStream, 9);
        cellExtras = readShortMatrix(dataInputStream, 1);
        initSlots();
    }
    private static void loadAnimData() {
        entryData = readShortArrayScaled(new DataInputStream(new ByteArrayInputStream(readEntry(74))), 4);
        // The animation counters restart whenever entry data is reloaded.
        animFrame = 0;
        animTimer = 0;
    }
    private static void loadRecipes() {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(71)));
        entries = readShortArrayScaled(dataInputStream, 10);
        groups = readShortMatrix(dataInputStream, 1);
    }
    private static void loadItemData(int param1) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(param1)));
        tileRow = readShortArrayScaled(dataInputStream, 4);
        shapeTable = readShortMatrix(dataInputStream, 1);
    }
    private static void clearItemData() {
        shapeTable = (short[][])null;
        tileRow = (short[])null;
    }
    private static void loadStageData() {
        // Each read consumes the next block of the entry, so the read order must follow the
        // entry's layout.
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(69)));
        frames = readShortMatrix(dataInputStream, 3);
        dataTables = readShortMatrix(dataInputStream, 8);
        animData = readShortArrayScaled(dataInputStream, 13);
        cardGrid2 = readShortMatrix(dataInputStream, 4);
        hitTable = readShortArrayScaled(dataInputStream, 2);
    }
    private static void loadSpawnData() {
        keyGridF = readShortMatrix(new DataInputStream(new ByteArrayInputStream(readEntry(75))), 4);
        animFrame = 0;
        animTimer = 0;
    }
    private static void initLayers(int param1, int param2, int param3) {
        setEffect(0, 1, param1, 0, 0, 176, param2, 0, param3);
        // The second layer starts at x 208 with a fixed offset of -48 instead of param2.
        setEffect(1, 1, param1, 0, 208, 176, -48, 0, param3);
        for (int i = 0; i < frameIds.length; ++i) {
            // -1 marks a frame slot as empty.
            frameIds[i] = -1;
        }
        setSpriteFrame(sprites[0], 0);
        setRenderMode(sprites[0].currentPalette);
    }
    private static void showLayers(int param1) {
        setEffect(0, 1, param1, 0, 0, 176, 0, 0, 0);
        setEffect(1, 1, param1, 0, 208, 176, 0, 0, 0);
        setSpriteFrame(sprites[0], 8);
        setRenderMode(sprites[0].currentPalette);
    }
    private static void setCellType(int param1, int param2) {
        setCellState(param1, 2);
        // Only the low byte of field 2 is kept, so its high byte is cleared when it is written
        // back.
        int n = cardGrid[(param1 & 0xFFFF0000) >> 16][(param1 & 0xFFFF) + 2] & 0xFF;
        // Types 3 and 4 also consume event 5.
        if (param2 == 4 || param2 == 3) {
            consumeEvent(5);
        }
        cardGrid[(param1 & 0xFFFF0000) >> 16][(param1 & 0xFFFF) + 2] = (short)n;
        cardGrid[(param1 & 0xFFFF0000) >> 16][(param1 & 0xFFFF) + 3] = (short)param2;
    }
    private static boolean setObjectFlag(int param1, int param2) {
        if ((cellFlags[param1 * 7 + 0] & 0xFF) != param2) {
            // Only the low byte holds the flag, and the high byte is kept. For example, 0x1234 set
            // to 5 becomes 0x1205.
            cellFlags[param1 * 7 + 0] &= 0xFFFFFF00;
            short[] array = cellFlags;
            int n = param1 * 7 + 0;
            array[n] |= (short)param2;
            return true;
        }
        return false;
    }
    private static boolean setSlotState(int param1, int param2) {
        // The changed result compares the whole previous short, high byte included, with param2.
        // It does not compare only the low byte.
        short n = entryData[param1 + 0];
        // param1 indexes entryData directly, with no stride of 4 applied.
        entryData[param1 + 0] &= 0xFFFFFF00;
        entryData[param1 + 0] |= (short)param2;
        if (n != param2) {
            return true;
        }
        return false;
    }
    // A packed reference holds the row in the high 16 bits and the offset in the low 16 bits
    private static void setCellState(int n, int n2) {
        cardGrid[(n & 0xFFFF0000) >> 16][(n & 0xFFFF) + 0] = (short)n2;
    }
    private static boolean setItemState(int param1, int param2) {
        // Nothing happens, and false is returned, unless the low-byte state actually changes. Only
        // states 4, 16 and 64 update a row.
        if ((entries[param1 * 10 + 0] & 0xFF) != param2) {
            int n2 = param2 & 0xFF;
            entries[param1 * 10 + 0] &= 0xFFFFFF00;
            entries[param1 * 10 + 0] |= (short)n2;
            showSpawnCounts(GameCanvas.actionState);
            SoundPlayer.play(348);
            if (n2 == 4) {
                updateRow(12034, getItemSlot(param1), 4);
                if (GameCanvas.musicOn2 && !GameCanvas.paused) {
                    allocSpriteFull(GameCanvas.uiSprites[6], 0, 4, 18, 8, 0, 1, false, false, -1, -1, 0);
                }
            }
            else if (n2 == 16) {
                int n3 = 12042;
                updateRow(n3, getItemSlot(param1), 4);
            }
            else if (n2 == 64) {
                resetRow(param1);
                int n4 = 12032;
                updateRow(n4, getItemSlot(param1), 4);
            }
            // Conditions of kind 1 are applied after the new state is stored, so they see the
            // updated value.
            int packCondition = packCondition(1, n2, param1);
            applyConditions(itemCounts, packCondition, -1);
            applyConditions(animTable, packCondition, -1);
            return true;
        }
        return false;
    }
    private static void setCellLevel(int param1, int param2) {
        int n = param1 >> 8;
        int n2;
        // The level only ever rises; an equal or lower param2 changes nothing and fires no
        // conditions. param1 packs the group in its high byte and the index in its low byte, so
        // 0x0107 means group 1, index 7.
        if ((cellStates[n][(n2 = (param1 & 0xFF)) * 2 + 0] & 0xFF) < param2) {
            cellStates[n][n2 * 2 + 0] &= 0xFFFFFF00;
            short[] array = cellStates[n];
            int n3 = n2 * 2 + 0;
            array[n3] |= (short)param2;
            int packCondition = packCondition(2, param2, param1);
            applyConditions(itemCounts, packCondition, -1);
            applyConditions(animTable, packCondition, -1);
            addSlot(n, n2);
            // n4 restores the group to the high byte, so 256 means group 1. Groups 0, 2 and 10 to
            // 14 get no sound or row update at level 1.
            int n4 = n << 8;
            // Feedback fires only for indices above 4.
            if (n2 > 4) {
                if (param2 == 1) {
                    countHitTwo(param1);
                    if (n4 == 256) {
                        SoundPlayer.play(349);
                        int n5 = 12037;
                        updateRow(n5, cellStates[n][n2 * 2 + 1], 9);
                        if (GameCanvas.musicOn2 && !GameCanvas.paused && !isObjectEnabled(8, 13)) {
                            allocSpriteFull(GameCanvas.uiSprites[6], 0, counters[5] < 2 ? 96 : 85, 18, 9, 0, 1, false, false, -1, -1, 0);
                        }
                    }
                    else if (n4 != 512 && n4 != 0 && n4 != 2560 && n4 != 2816 && n4 != 3072 && n4 != 3328 && n4 != 3584) {
                        SoundPlayer.play(349);
                        int n6 = 12035;
                        updateRow(n6, cellStates[n][n2 * 2 + 1], 11);
                    }
                }
                else if (param2 == 2 && n4 == 256) {
                    showBonusCounts(GameCanvas.actionState);
                    int n7 = 12041;
                    updateRow(n7, cellStates[n][n2 * 2 + 1], 9);
                }
            }
        }
    }
    private static void markCellPair(int n, int n2) {
        // The first reference becomes state 1 and the second state 2. Swapping the arguments swaps
        // the roles.
        setCellState(n, 1);
        setCellState(n2, 2);
    }
    private static void setTileFlag(int n, int n2) {
        int n3 = n2 & 0xFF;
        tileRows[n >> 16][(n & 0xFFFF) + 1] &= 0xFFFFFF00;
        tileRows[n >> 16][(n & 0xFFFF) + 1] |= (short)n3;
    }
    private static void setTilePair(int n, int n2) {
        // The first tile's flag is cleared before the second is set. If both refer to the same
        // tile, it ends with flag 1.
        setTileFlag(n, 0);
        setTileFlag(n2, 1);
    }
}
