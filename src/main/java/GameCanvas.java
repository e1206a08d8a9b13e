import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static GloftCCUN midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics graphics;
    // true while the canvas is hidden; the run loop skips repainting
    public static boolean suspended = true;
    public static int frameCount;
    public static int frameTime;
    public static long frameStamp;
    // index of the top entry of the state stack, -1 when empty
    public static int stateTop;
    public static int[] stateStack;
    public static int[] savedDataPositions;
    public static byte[] dataBytes;
    public static int dataPos;
    public static byte[][][] chunkCache;
    public static byte[][][] groupCache;
    public static byte[] entryGroups;
    public static int[] animationSteps;
    public static BitmapFont[] fonts = new BitmapFont[3];
    public static int frameKeysPressed;
    public static int frameKeysHeld;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static boolean softkeysDirty;
    public static byte softkeyPalette;
    public static byte[] rightSoftkeyText;
    public static byte[] leftSoftkeyText;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    public static int savedColor;
    public static int fpsTimeAccumulator = 0;
    public static String[] debugLabels = new String[14];
    public static byte[] debugKeyProgress = new byte[14];
    public static byte[][] debugKeySequences = new byte[14][];
    public static boolean[] debugEnabled = new boolean[14];
    public static String[] debugTexts = new String[14];
    public static Image background;
    public static Graphics backBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static BitmapFont tileSet;
    public static byte[][] tileMap;
    public static int stripCols;
    public static int mapRows;
    public static int mapCols;
    public static int tileOriginCol;
    public static int tileOriginRow;
    public static Graphics clipGraphics;
    public static byte[] digitText;
    public static int currentScene;
    public static int dialogFlags;
    public static int currentNode;
    public static int pendingNode;
    public static int topicCount;
    public static int topicIndex;
    public static boolean menuActive;
    public static boolean infoBarShown;
    public static boolean buttonBarShown;
    public static BitmapFont portraitSprite;
    public static BitmapFont[] portraitCache = null;
    public static int sceneLeftSprite;
    public static int sceneMoodSprite;
    public static int mood;
    public static long lastTick;
    public static boolean pendingShown;
    public static short[][] dialogLinks;
    public static short[] dialogNodes;
    public static short[] dialogChoices;
    public static short[] messageStack;
    public static int messageCount;
    public static int messageIndex;
    public static int bubbleTailX;
    public static int bubbleTailY;
    public static int bubbleX;
    public static int bubbleY;
    public static int bubbleWidth;
    public static int bubbleHeight;
    public static int textInsetLeft;
    public static int textInsetRight;
    public static int bubbleLine;
    public static int bubbleLines;
    public static boolean flipped;
    public static boolean paused;
    public static short[] barCaptions;
    public static int viewX;
    public static int viewY;
    public static int viewTargetX;
    public static int viewTargetY;
    public static int screenX;
    public static int screenY;
    public static int screenWidth;
    public static int screenHeight;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int worldWidth;
    public static int worldHeight;
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int moveCount;
    public static int cursorDx;
    public static int bulletCount;
    public static int bonus;
    public static int ammoCount2;
    public static int cameraTargetX;
    public static int flashTimer;
    public static int activeItem;
    public static int actionId;
    public static int actionParam;
    public static int animSpeed;
    public static int anchorY3;
    public static int animLength;
    public static int attackPower;
    public static int bombCount;
    public static int cycleCount;
    public static int wipeFrame;
    public static int doorState;
    public static int soundVolume;
    public static int actionState;
    public static boolean isActive;
    public static int[] colorTable;
    public static int[] counts;
    public static int eventId;
    public static int lastEventId;
    public static int[] layoutRect;
    public static int[][] savedViews;
    public static int dirtyFlags;
    public static BitmapFont[] slotSprites;
    public static int[] clipRect;
    public static int cursorSpeed;
    public static int selectedSlot;
    public static int targetSlot;
    public static BitmapFont[] uiSprites;
    public static BitmapFont[] buttonSprites;
    public static BitmapFont pendingSprite;
    public static short[] counters;
    public static int countUpValue;
    public static int finalScore;
    public static byte[] countUpSteps;
    public static int timeLeft;
    public static boolean timerShown;
    public static boolean leftSlotEnabled;
    public static boolean rightSlotEnabled;
    public static short[] selection;
    public static byte helpPage;
    public static byte optionRow;
    public static byte optionColumn;
    public static int leftSlotSprite;
    public static int rightSlotSprite;
    public static int upArrowSprite;
    public static int downArrowSprite;
    public static int leftArrowSprite;
    public static int rightArrowSprite;
    public static int hintId;
    public static short[][] windowSoftkeys;
    public static short[][] windowObjects;
    public static int[] stateWindows;
    public static boolean drawingFlag;
    public static int clipOriginX;
    public static int clipOriginY;
    public static int[] refreshFlags;
    public static int[] activeBits;
    public static int softkeyBarGlyph;
    public static short[] softkeyTable;
    public static int tileCount;
    public static int reflagTicks;
    public static short[][] cellTexts;
    public static short[][] cellTextFlags;
    public static short[][] cellModes;
    public static int[] cellCounts;
    public static int[] cursorIndexes;
    public static int[] savedCursors;
    public static int[] firstShownEntries;
    public static int[] lastShownEntries;
    public static byte activeSlot;
    public static int labelIconX;
    public static int labelIconY;
    public static int labelIconSprite;
    public static byte gridRows;
    public static byte gridCols;
    public static byte creditsPage;
    public static byte creditsLine;
    public static byte creditsLinesShown;
    public static int creditsScroll;
    public static int zoneAction;
    public static int rightSoftkey;
    public static int markerSprite;
    public static int[] slotOffsets;
    public static int slotCount;
    public static int leftSoftkey;
    public static int hoveredCell;
    public static int trackedCell;
    public static int[][] globalRules;
    public static short[] globalActions;
    public static short[][] actionGroups;
    public static int[] onceActions;
    public static short[] actions;
    public static short[][] altActionGroups;
    public static int[][] sceneRules;
    public static int[][] actionRules;
    public static short[] actionQueue;
    public static short actionWritePos;
    public static short actionReadPos;
    public static boolean awaitingInput;
    public static int hotspotMask;
    public static int waitStartFrame;
    public static int listCount;
    public static int[] listIds;
    public static int listPos;
    public static int listKind;
    public static int listFilter;
    public static boolean chosenFromList;
    public static BitmapFont pictureSprite;
    public static short pictureFrame;
    public static boolean canConfirm;
    public static short confirmAction;
    public static short infoTextId;
    public static short infoDetailId;
    public static short[] infoTexts;
    public static int chosenEntry;
    public static short[][] labelRows;
    public static int selectedIndex;
    public static int selectedSubIndex;
    public static int pointerVelX;
    public static int pointerVelY;
    public static int pointerPosX;
    public static int pointerPosY;
    public static int prevPosX;
    public static int prevPosY;
    public static int subOffsetX;
    public static int subOffsetY;
    public static int pointerTargetX;
    public static int pointerTargetY;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static int stateCode;
    public static int savedStateCode;
    public static int dragX;
    public static int dragY;
    public static int pointerWidth;
    public static int pointerHeight;
    public static int[] pointerSprites;
    public static int panelX;
    public static int panelY;
    public static boolean popupOpen;
    public static int spinTicks;
    public static boolean spinning;
    public static int panelCursorSprite;
    public static int listCursorSprite;
    public static byte[] charMap;
    public static short[] menuItemFlags;
    public static short[] menuItemLinks;
    public static short[] actorData;
    public static short[][] cellStates;
    public static short[][] levelItems;
    public static short[] eventRecords;
    public static short[][] eventItems;
    public static short[][] bonusTables;
    public static short[] countedItems;
    public static short[] countedCells;
    public static short[] entries;
    public static short[][] groups;
    public static short[] entryData;
    public static short[][] pageEntries;
    public static short[] screenLayout;
    public static short[] slotSpriteIds;
    public static short[] gridSlots;
    public static short[] selectionRects;
    public static short[][] sceneObjects;
    public static short[][] tileRows;
    public static byte optionFlags;
    public static BitmapFont minigameSprite;
    public static int minigameType;
    public static int maxDistance;
    public static boolean minigameStarted;
    public static short pendingAction;
    public static boolean storyRunning;
    public static byte[] commandOps;
    public static int[] commandArgs;
    public static byte commandCount;
    public static byte commandIndex;
    public static int hudX2;
    public static boolean achievementShown;
    public static boolean hudFlag;
    public static int unlockCount;
    public static int cellTimeDivisor;
    public static boolean boardReady;
    public static boolean timerExpired;
    public static int currentCard;
    public static int labPhase;
    public static int cardIndex;
    public static int[] cardIds;
    public static int[] cardValues;
    public static int progressCell;
    public static int matchScore;
    public static int[] stripIds;
    public static boolean matchReached;
    public static boolean blinkPhase;
    public static boolean blinkActive;
    public static boolean matchExpected;
    public static boolean hintPending;
    public static int blinkColor;
    public static int blinkStep;
    public static byte boardRows;
    public static byte boardCols;
    public static int loadingMode;
    public static byte livesLost;
    public static byte livesGained;
    public static int[] bestTimes;
    public static byte difficulty;
    public static byte gameMode;
    public static int cellDelay;
    public static byte[] answerBuf;
    public static byte[] expectedDigits;
    public static int answerAction;
    public static boolean answerChanged;
    public static boolean recordSaved;
    public static boolean recordShown;
    public static boolean recordChanged;
    public static short[] dialogTemplates;
    public static short[] dialogStack;
    public static int dialogDepth;
    public static int dialogIconSprite;
    public static short[][] menuRows;
    public static int dialogHeight;
    public static short[] recordSizes;
    public static byte[] saveBuffer;
    // frames to wait before the softkey bar is redrawn
    public static int softkeyDelay = -1;
    public static String lastError = "";
    public static int objectCount;
    public static int[] objectIds = new int[32];
    public static BitmapFont[] objectSprites = new BitmapFont[32];
    public static byte[] objectPaletteIds = new byte[32];
    public static short[] objectX = new short[32];
    public static short[] objectY = new short[32];
    public static byte[] objectAnimIds = new byte[32];
    public static byte[] objectFrames = new byte[32];
    public static byte[] objectFrameTimers = new byte[32];
    public static byte[] objectLayers = new byte[32];
    public static byte[] objectEndModes = new byte[32];
    public static short[] objectDrawnX = new short[32];
    public static short[] objectDrawnY = new short[32];
    public static short[] objectBoundsX = new short[32];
    public static short[] objectBoundsY = new short[32];
    public static short[] objectBoundsW = new short[32];
    public static short[] objectBoundsH = new short[32];
    public static byte[] objectNextAnims = new byte[32];
    public static byte[] objectNextEndModes = new byte[32];
    public static short[] objectEndEvents = new short[32];
    public static short[] objectFrameEventA = new short[32];
    public static short[] objectFrameEventB = new short[32];
    public static byte[] objectStatus = new byte[32];
    public static byte[] objectClipRegions = new byte[32];
    public static int[] frameBounds = new int[4];
    public static int[] eventQueue = new int[20];
    public static int eventCount;
    public static int[] effectBars = new int[100];

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        stateStack = new int[16];
        savedDataPositions = new int[17];
        dataBytes = new byte[256];
        stateTop = -1;
        dataPos = 0;
        eventId = -1;
        lastEventId = -1;
        clipGraphics = graphics;
        countUpSteps = new byte[7];
        timeLeft = 2900;
        timerShown = true;
        digitText = new byte[7];
        menuActive = true;
        infoBarShown = true;
        buttonBarShown = true;
        leftSlotSprite = -1;
        rightSlotSprite = -1;
        dialogChoices = new short[64];
        messageStack = new short[8];
        shakeTimer = -1;
        bonus = -1;
        ammoCount2 = -1;
        cameraTargetX = -1;
        attackPower = -1;
        bombCount = -1;
        cycleCount = -1;
        wipeFrame = -1;
        flashTimer = -1;
        activeItem = -1;
        actionId = -1;
        soundVolume = -1;
        colorTable = new int[12];
        counts = new int[12];
        layoutRect = new int[4];
        savedViews = new int[3][5];
        screenLayout = new short[15];
        clipRect = new int[4];
        selectedSlot = 0;
        targetSlot = 0;
        uiSprites = new BitmapFont[10];
        buttonSprites = new BitmapFont[9];
        selection = new short[3];
        fillShortArray(selection, -1);
        infoTexts = new short[6];
        upArrowSprite = -1;
        downArrowSprite = -1;
        leftArrowSprite = -1;
        rightArrowSprite = -1;
        currentScene = -1;
        counters = new short[7];
        pointerSprites = new int[6];
        for (int index = 0; index < pointerSprites.length; index++) {
            pointerSprites[index] = -1;
        }
        sceneLeftSprite = -1;
        sceneMoodSprite = -1;
        zoneAction = -1;
        pointerPosX = 0;
        pointerPosY = 0;
        tileCount = -1;
        recordSaved = false;
        recordShown = false;
        stateWindows = new int[16];
        for (int index = 0; index < stateWindows.length; index++) {
            stateWindows[index] = -1;
        }
        refreshFlags = new int[21];
        activeBits = new int[21];
        softkeyBarGlyph = -1;
        initCharMap();
        cellTexts = new short[2][64];
        cellTextFlags = new short[2][64];
        cellModes = new short[2][64];
        cellCounts = new int[2];
        cursorIndexes = new int[2];
        savedCursors = new int[2];
        firstShownEntries = new int[2];
        lastShownEntries = new int[2];
        activeSlot = 0;
        labelIconSprite = -1;
        rightSoftkey = -1;
        markerSprite = -1;
        slotOffsets = new int[11];
        hoveredCell = -1;
        onceActions = new int[1];
        actionQueue = new short[64];
        waitStartFrame = -1;
        listKind = -1;
        chosenEntry = -1;
        chosenFromList = false;
        selectedIndex = -1;
        savedStateCode = -1;
        scrollLimitX = 14;
        scrollLimitY = 14;
        trackedCell = -1;
        leftSoftkey = -1;
        panelCursorSprite = -1;
        listCursorSprite = -1;
        minigameType = 0;
        pendingAction = -1;
        recordChanged = false;
        commandOps = new byte[48];
        commandArgs = new int[48];
        stripIds = new int[2];
        cardIndex = 0;
        cardIds = null;
        cardValues = null;
        progressCell = 0;
        matchScore = 0;
        boardRows = 4;
        boardCols = 6;
        loadingMode = -1;
        livesGained = 0;
        livesLost = 0;
        answerBuf = new byte[4];
        expectedDigits = new byte[4];
        optionFlags |= 0xff;
        dialogStack = new short[208];
        dialogDepth = 0;
        dialogIconSprite = -1;
        menuItemFlags = new short[21];
        menuItemFlags[0] = 0;
        menuItemFlags[1] = 1;
        menuItemFlags[2] = 0;
        menuItemFlags[3] = 1;
        menuItemFlags[4] = 0;
        menuItemFlags[5] = 0;
        menuItemLinks = new short[17];
        menuItemLinks[0] = 0;
        menuItemLinks[1] = -1;
        menuItemLinks[2] = -1;
        menuItemLinks[3] = -1;
        menuItemLinks[4] = 0;
        barCaptions = new short[2];
        initGame();
        pushState(4);
        initDebugCounters();
    }

    public final synchronized void showNotify() {
        onVisibilityChange();
        suspended = false;
        handleCommand(stateTop, 7);
    }

    public final void hideNotify() {
        onVisibilityChange();
        suspended = true;
        handleCommand(stateTop, 6);
    }

    public final void run() {
        frameStamp = System.currentTimeMillis();
        while (gameThread != null) {
            Thread.yield();
            long elapsed;
            // repaint at most once every 83 ms
            if (suspended || (elapsed = System.currentTimeMillis() - frameStamp) >= 0L && elapsed < 83L) {
                continue;
            }
            repaint();
            serviceRepaints();
            try {
                if (Runtime.getRuntime().freeMemory() < 100000L) {
                    System.gc();
                    Thread.sleep(50L);
                }
            } catch (Exception e) {
                if (lastError == "") {
                    lastError = new StringBuffer().append("15:").append(e.toString()).toString();
                }
            }
        }
        midlet.destroyApp(true);
    }

    public final void paint(Graphics screen) {
        long currentTimeMillis;
        frameTime = (int) ((currentTimeMillis = System.currentTimeMillis()) - frameStamp);
        frameStamp = currentTimeMillis;
        frameKeysPressed = keysPressed;
        frameKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
        updateDebug();
        lastError = "";
        try {
            graphics = null;
            handleCommand(stateTop, 2);
            graphics = screen;
            handleCommand(stateTop, 3);
            if (softkeysDirty) {
                if (softkeyDelay < 0) {
                    drawSoftkeys();
                } else {
                    softkeyDelay--;
                }
            }
            drawDebugCounters();
        } catch (Exception e) {
            if (lastError == "") {
                lastError = new StringBuffer().append("13:").append(e.toString()).toString();
            }
        }
        frameCount++;
    }

    private static void setSoftkeyPalette(int palette) {
        softkeyPalette = (byte) palette;
    }

    private static void drawSoftkeys() {
        graphics.setClip(0, 198, 176, 10);
        graphics.clipRect(0, 198, 176, 10);
        if (rightSoftkeyText != null) {
            fonts[0].currentPalette = softkeyPalette;
            fonts[0].drawText(graphics, rightSoftkeyText, 175, 208, 40);
        }
        if (leftSoftkeyText != null) {
            fonts[0].currentPalette = softkeyPalette;
            fonts[0].drawText(graphics, leftSoftkeyText, 1, 208, 36);
        }
        softkeysDirty = false;
    }

    private static void setSoftkeys(byte[] rightText, byte[] leftText) {
        if (rightSoftkeyText != rightText || leftSoftkeyText != leftText) {
            softkeysDirty = true;
            softkeyDelay = 3;
        }
        rightSoftkeyText = rightText;
        leftSoftkeyText = leftText;
    }

    private static void setSoftkeyTexts(int rightTextId, int leftTextId) {
        setSoftkeys((short) rightTextId != -1 ? getText((short) rightTextId) : null,
                (short) leftTextId != -1 ? getText((short) leftTextId) : null);
    }

    private static void registerDebugCounter(int index, byte[] keySequence, String label) {
        debugLabels[index] = label;
        debugKeySequences[index] = keySequence;
    }

    private static void initDebugCounters() {
        registerDebugCounter(0, new byte[]{}, "Fps Counter");
        registerDebugCounter(1, new byte[]{}, "Free memory");
        registerDebugCounter(2, new byte[]{}, "Total memory");
        fpsTimeAccumulator = 0;
        initDebugHooks();
    }

    private static void updateDebugCounters() {
        updateDebugHooks();
        if (debugEnabled[0]) {
            fpsTimeAccumulator += frameTime;
        }
        if ((frameCount & 7) != 0) {
            return;
        }
        if (debugEnabled[0]) {
            int fpsTenths = 80000 / fpsTimeAccumulator;
            debugTexts[0] = new StringBuffer().append("FPS : ").append(fpsTenths / 10).append(".").append(fpsTenths % 10).toString();
            fpsTimeAccumulator = 0;
        }
        if (debugEnabled[1]) {
            System.gc();
            long freeMemory = Runtime.getRuntime().freeMemory();
            debugTexts[1] = new StringBuffer().append("").append(freeMemory / 1024L).append(".")
                    .append(freeMemory % 1024L).toString();
        }
        if (debugEnabled[2]) {
            long totalMemory = Runtime.getRuntime().totalMemory();
            debugTexts[2] = new StringBuffer().append("").append(totalMemory / 1024L).append(".")
                    .append(totalMemory % 1024L).toString();
        }
    }

    // entering a counter's full key sequence toggles it
    private static void updateDebugKeys() {
        for (int index = 0; index < 14; index++) {
            if (debugKeySequences[index] != null && debugKeySequences[index].length > 0) {
                if (isKeyPressed(1 << debugKeySequences[index][debugKeyProgress[index]])) {
                    debugKeyProgress[index]++;
                    if (debugKeyProgress[index] >= debugKeySequences[index].length) {
                        debugEnabled[index] = !debugEnabled[index];
                        debugKeyProgress[index] = 0;
                        if (!debugEnabled[index]) {
                            debugTexts[index] = null;
                        }
                    }
                } else if (isAnyKeyPressed()) {
                    debugKeyProgress[index] = 0;
                }
            }
        }
    }

    private static void updateDebug() {
        updateDebugKeys();
        updateDebugCounters();
    }

    private static void drawDebugCounters() {
        saveGraphicsState();
        Font font;
        int lineHeight = (font = graphics.getFont()).getHeight() + 2;
        int lineY = 0;
        for (int index = 0; index < 14; index++) {
            if (debugTexts[index] != null) {
                int width = font.stringWidth(debugTexts[index]) + 2;
                graphics.setClip(0, lineY, width, lineHeight);
                graphics.setColor(-1);
                graphics.fillRect(0, lineY, width, lineHeight);
                graphics.setColor(0);
                graphics.drawString(debugTexts[index], 1, lineY, 20);
                lineY += lineHeight;
            }
        }
        restoreGraphicsState();
    }

    private static void saveGraphicsState() {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        savedColor = graphics.getColor();
    }

    private static void restoreGraphicsState() {
        graphics.setColor(savedColor);
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // big-endian unsigned 16-bit value
    private static int getUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff);
    }

    // big-endian 32-bit value
    private static int getInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8)
                + (bytes[offset + 3] & 0xff);
    }

    private static int putInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 24 & 0xff);
        bytes[offset + 1] = (byte) (value >> 16 & 0xff);
        bytes[offset + 2] = (byte) (value >> 8 & 0xff);
        bytes[offset + 3] = (byte) (value & 0xff);
        return offset + 4;
    }

    private static int putShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8 & 0xff);
        bytes[offset + 1] = (byte) (value & 0xff);
        return offset + 2;
    }

    private static void readShorts(short[] target, int offset, DataInputStream stream, int count) {
        try {
            for (int index = 0; index < count; index++) {
                target[offset + index] = readStreamShort(stream);
            }
            return;
        } catch (Exception e) {
            if (lastError == "") {
                lastError = new StringBuffer().append("5:").append(e.toString()).toString();
            }
            return;
        }
    }

    private static void readInts(int[] target, int offset, DataInputStream stream, int count) {
        try {
            for (int index = 0; index < count; index++) {
                target[offset + index] = readStreamInt(stream);
            }
            return;
        } catch (Exception e) {
            if (lastError == "") {
                lastError = new StringBuffer().append("4:").append(e.toString()).toString();
            }
            return;
        }
    }

    private static short[] readShortArray(DataInputStream stream, int width) {
        try {
            short[] values = new short[stream.readInt() * width];
            readShorts(values, 0, stream, values.length);
            return values;
        } catch (Exception e) {
            if (lastError == "") {
                lastError = new StringBuffer().append("3:").append(e.toString()).toString();
            }
            return null;
        }
    }

    private static int[] readIntArray(DataInputStream stream, int width) {
        try {
            int[] values = new int[readStreamInt(stream) * width];
            readInts(values, 0, stream, values.length);
            return values;
        } catch (Exception e) {
            if (lastError == "") {
                lastError = new StringBuffer().append("2:").append(e.toString()).toString();
            }
            return null;
        }
    }

    private static short[] readShortList(DataInputStream stream) {
        return readShortArray(stream, 1);
    }

    private static void pushState(int state) {
        if (stateTop >= 0 && (stateStack[stateTop] & DIRTY_FLAG) != 0) {
            stateStack[stateTop] &= STATE_MASK;
            handleCommand(stateTop, 4);
        }
        stateStack[++stateTop] = state;
        savedDataPositions[stateTop + 1] = dataPos;
        handleCommand(stateTop, 0);
    }

    private static void popState() {
        if ((stateStack[stateTop] & DIRTY_FLAG) != 0) {
            stateStack[stateTop] &= STATE_MASK;
            handleCommand(stateTop, 4);
        }
        handleCommand(stateTop, 1);
        stateStack[stateTop--] = -1;
        dataPos = savedDataPositions[stateTop + 1];
    }

    private static void changeState(int state, boolean clearStack) {
        if (stateTop >= 0) {
            popState();
        }
        if (clearStack) {
            while (stateTop >= 0) {
                popState();
            }
        }
        pushState(state);
    }

    private static void switchState(int state) {
        changeState(state, false);
    }

    private static void popStatesTo(int state) {
        while (stateTop > 0 && (stateStack[stateTop] & STATE_MASK) != state) {
            popState();
        }
    }

    private static void dispatchState(int stateId, int stackIndex, int message) {
        switch (stateId) {
            case 0:
                handleTextBoxState(stackIndex, message);
                return;
            case 1:
                handleCloseupState(message);
                return;
            case 2:
                handleSceneState(message);
                return;
            case 3:
                handleListState(stackIndex, message);
                return;
            case 4:
                handleSplashState(message);
                return;
            case 5:
                handleDialogState(stackIndex, message);
                return;
            case 6:
                handleLoadingState(stackIndex, message);
                return;
            case 7:
                updateCredits(stackIndex, message);
                return;
            case 8:
                updateMainMenu(stackIndex, message);
                return;
            case 9:
                handleMessageState(message);
                return;
            case 10:
                handlePageState(stackIndex, message);
                break;
            case 11:
                handlePopupState(stackIndex, message);
                return;
            case 12:
                updateSlotPanel(stackIndex, message);
                return;
            case 13:
                updateMinigame(message);
                return;
            case 14:
                handleWindowState(stackIndex, message);
                return;
            case 15:
                handleStartState(message);
                return;
            default:
                break;
        }
    }

	/**
	 * Runs one command against the current slot. Command 3 does nothing until a command 2 has run
	 * for that slot. The first command 2 also runs command 5 first. Commands 6 and 7 build on 4
	 * and 5.
	 */
	public static void handleCommand(int stackIndex, int command)
	{
		clipGraphics = graphics;
		// DIRTY_FLAG is the sign bit of the slot word. Until it is set, nothing from the shared
		// dispatch onward runs for command 3.
		if (command == 3 && ((stateStack[stateTop] & DIRTY_FLAG) == 0))
			return;
		else if (command == 2 && ((stateStack[stateTop] & DIRTY_FLAG) == 0))
		{
			// The flag is set before recursing, so the nested command 5 does not pass through this
			// branch again.
			stateStack[stateTop] |= DIRTY_FLAG;
			handleCommand(stackIndex, 5);
		}

		// STATE_MASK strips the sign bit, so the dispatch sees only the state number.
		dispatchState(stateStack[stateTop] & STATE_MASK, stackIndex, command);

		switch (command)
		{
			case 1:
				stateWindows[stackIndex] = -1;
				break;
			case 2:
				applyHeldKey();
				updateAnimations();
				updateAllSprites();
				if (reflagTicks > 0)
				{
					reflagTicks--;
					applyFlags(stackIndex);
				}
				break;
			case 3:
				drawSoftkeyBar();
				drawEffects();
				flushLayers();
				if (wipeFrame >= 0)
					updateWipe();
				if (softkeysDirty)
				{
					if (softkeyDelay < 0)
						drawSoftkeys();
					else
						softkeyDelay--;
				}
				break;
			case 4:
				// Saves the cursor so that command 7 can restore it.
				savedCursors[activeSlot] = cursorIndexes[activeSlot];
				clearKeys();
				setVisible(leftArrowSprite, false);
				setVisible(rightArrowSprite, false);
				setVisible(upArrowSprite, false);
				setVisible(downArrowSprite, false);
				if (labelIconSprite != -1)
				{
					setHidden(labelIconSprite);
					clearLocked(labelIconSprite);
					labelIconSprite = -1;
				}
				break;
			case 5:
				applyFlags(stackIndex);
				clearKeys();
				break;
			case 6:
				handleCommand(stackIndex, 4);
				SoundPlayer.stopAll();
				break;
			case 7:
				handleCommand(stackIndex, 5);
				// In states 0, 3, 6, 10 and 11, or while counts[5] is 2, no action is started.
				if ((stateStack[stateTop] & STATE_MASK) != 0 && (stateStack[stateTop] & STATE_MASK) != 3 && (stateStack[stateTop] & STATE_MASK) != 6 && (stateStack[stateTop] & STATE_MASK) != 11 && (stateStack[stateTop] & STATE_MASK) != 10 && counts[5] != 2)
				{
					if (currentScene != -1)
						runAction(12, 0);
					else
						if (eventId == 0)
							runAction(20, 0);
						else
							if (eventId != -1)
								runAction(19, 0);
				}
				// The next two command-2 ticks each call applyFlags again.
				reflagTicks = 2;
				cursorIndexes[activeSlot] = savedCursors[activeSlot];
				break;
		}

	}

	/**
	 * Same target as setScrollTarget, but the view jumps there with no easing.
	 */
	private static void centerOn(int x, int y)
	{
		setScrollTarget(x, y);
		viewX = viewTargetX;
		viewY = viewTargetY;
	}

	private static void setScrollTarget(int x, int y)
	{
		// The limits are pulled in by half a screen because viewTargetX and viewTargetY are view
		// centres, not edges.
		viewTargetX = clamp(x, scrollMinX + (screenWidth >> 1), scrollMaxX - (screenWidth >> 1));
		viewTargetY = clamp(y, (screenHeight >> 1), worldHeight - (screenHeight >> 1));
	}

	/**
	 * Moves the current centre (viewX, viewY) toward the target by a twelfth of the gap,
	 * rounded away from zero and at least 1. It always lands exactly. For example, a gap of 30
	 * gives 30/12 = 2 with remainder 6, so the step is 3; a gap of 5 gives step 1; a gap of -25
	 * gives step -3.
	 */
	private static void easeScrollStep()
	{
		int step;
		if (viewX != viewTargetX)
		{
			int delta = viewTargetX - viewX;
			if ((step = delta / 12) == 0)
				step = (delta < 0) ? -1 : 1;
			else if (delta % 12 != 0)
				step = (delta < 0) ? (step - 1) : (step + 1);
			viewX += step;
		}
		if (viewY != viewTargetY)
		{
			int delta = viewTargetY - viewY;
			if ((step = delta / 12) == 0)
				step = (delta < 0) ? -1 : 1;
			else if (delta % 12 != 0)
				step = (delta < 0) ? (step - 1) : (step + 1);
			viewY += step;
		}
	}

	/**
	 * Sets the origin to minus one view. The next scrollTo then redraws a full view: startX starts
	 * at 0 and is raised to targetX, which covers viewCols columns.
	 */
	private static void invalidateView()
	{
		tileOriginCol = -bufferWidth / tileWidth;
		tileOriginRow = -bufferHeight / tileHeight;
	}

	/**
	 * True while the forced full redraw from invalidateView is still pending.
	 */
	private static boolean isRedrawPending()
	{
		return (tileOriginCol == (-bufferWidth / tileWidth) && tileOriginRow == (-bufferHeight / tileHeight));
	}

	/**
	 * Draws only the columns and rows exposed by moving the tile origin from (tileOriginCol,
	 * tileOriginRow) to the target. A jump larger than a view is capped at one view. Example: viewCols
	 * 11, origin 5, target 7 gives columns 16..18, the two entering on the right.
	 */
	private static void scrollTo(int targetX, int targetY, boolean dirtyOnly)
	{
		int viewCols = bufferWidth / tileWidth;
		int viewRows = bufferHeight / tileHeight;

		// Negative sub-tile remainder of the view's left edge, so a partly visible first tile
		// starts off-screen. Example: viewX 100, screenWidth 176, tileWidth 16: (100-88)%16 = 12,
		// so the offset is -12.
		int offsetX = -((viewX - (screenWidth >> 1)) % tileWidth);
		int offsetY = -((viewY - (screenHeight >> 1)) % tileHeight);
		int startX = targetX;
		int endX = targetX;
		int startY = targetY;
		int endY = targetY;
		if (tileOriginCol < targetX)
		{
			startX = tileOriginCol + viewCols;
			endX = targetX + viewCols;
			if (startX < endX - viewCols)
				startX = endX - viewCols;
			if (endX > mapCols)
				endX = mapCols;
		}
		else if (targetX < tileOriginCol)
		{
			endX = tileOriginCol;
			startX = targetX;
			if (endX > startX + viewCols)
				endX = startX + viewCols;
			if (startX < 0)
				startX = 0;
		}
		if (tileOriginRow < targetY)
		{
			startY = tileOriginRow + viewRows;
			endY = targetY + viewRows;
			if (startY < endY - viewRows)
				startY = endY - viewRows;
			if (endY > mapRows)
				endY = mapRows;
		}
		else if (targetY < tileOriginRow)
		{
			endY = tileOriginRow;
			startY = targetY;
			if (endY > startY + viewRows)
				endY = startY + viewRows;
			if (startY < 0)
				startY = 0;
		}
		// The origin is updated before drawing, and all passes below use the target.
		tileOriginCol = targetX;
		tileOriginRow = targetY;
		// dirtyOnly draws into the wrapping back buffer. The row passes are split so that a corner
		// exposed both horizontally and vertically is drawn only once: rows above the new band,
		// then the new rows across the full view width, then rows below it.
		if (dirtyOnly)
		{
			int row;
			if (startX < endX)
			{
				int rowEnd = startY;
				if (startY > mapRows)
					rowEnd = mapRows;
				int rowStart = targetY;
				if (rowStart < 0)
					rowStart = 0;
				for (row = rowStart; row < rowEnd; row++)
					drawTileRow(startX, endX, row);
			}
			if (startY < endY)
			{
				int colEnd = targetX + viewCols;
				if (colEnd > mapCols)
					colEnd = mapCols;
				for (row = startY; row < endY; row++)
					drawTileRow(targetX, colEnd, row);
			}
			if (startX < endX)
			{
				int rowEnd = targetY + viewRows;
				if (rowEnd > mapRows)
					rowEnd = mapRows;
				int rowStart = endY;
				if (rowStart < 0)
					rowStart = 0;
				for (row = rowStart; row < rowEnd; row++)
					drawTileRow(startX, endX, row);
			}
		}
		else
		{
			byte tileId;
			for (int column = startX; column < endX; column++)
			{
				int pixelY = offsetY;
				for (int row = startY; row < endY; row++)
				{
					tileId = tileMap[row][column];
					drawTileCell(tileId, offsetX, pixelY);
					pixelY += tileHeight;
				}
				offsetX += tileWidth;
			}
		}
	}

	private static void drawTileRow(int startX, int endX, int row)
	{
		for (int x = startX; x < endX; x++)
			drawTileAt(x, row);
	}

	private static void drawTileAt(int col, int row)
	{
		byte tileId = tileMap[row][col];
		// Positions wrap modulo the buffer size, so the back buffer acts as a ring. Example: col
		// 12, tileWidth 16, bufferWidth 176 gives 192%176 = 16.
		int pixelX = col * tileWidth % bufferWidth;
		int pixelY = row * tileHeight % bufferHeight;
		drawTileCell(tileId, pixelX, pixelY);
	}

	private static void drawTileCell(int tileId, int pixelX, int pixelY)
	{
		Graphics g = backBuffer;

		int tx = pixelX;
		int ty = pixelY;

		g.setClip(tx, ty, 16, 16);
		g.clipRect(tx, ty, 16, 16);

		// low 6 bits select the tile, the top 2 bits its transform
		if (tileId != -1)
		{
			tileSet.drawChar(g, tileId & 0x3F, tx, ty, (tileId & 192) >> 6);
		}
		else
		{
			g.setColor(screenLayout[0]);
			g.fillRect(tx, ty, tileWidth, tileHeight);
		}
	}


	private static void drawTiledBackground(int startX, int y, int stepX)
	{
		int i = 0;
		int count = mapCols / stripCols;
		int tileW = stripCols * tileWidth;
		int tileH = mapRows * tileHeight;
		int currentX = startX;
		while (i < count)
		{
			clipGraphics.setClip(currentX, y, tileW, tileH);
			clipGraphics.clipRect(currentX, y, tileW, tileH);
			clipGraphics.drawImage(background, startX, y, 20);
			startX += stepX;
			currentX = startX;
			i++;
		}
	}

	private static void drawBorderStrip(int x, int y, int width, int height)
	{
		int imageY = -((viewY + shakeY) - (screenHeight >> 1)) % bufferHeight;
		imageY += screenY;
		// The buffer is wrapped, so it is drawn four times, shifted by one buffer width and
		// height, to cover the seam anywhere in the strip. Anchor 20 is TOP|LEFT.
		int imageX = -((viewX + shakeX) - 88) % bufferWidth;
		y = clamp(y, clipY, clipY + screenHeight - height);
		clipGraphics.setClip(x, y, width, height);
		clipGraphics.clipRect(x, y, width, height);
		clipGraphics.drawImage(background, imageX, imageY, 20);
		clipGraphics.drawImage(background, imageX + bufferWidth, imageY, 20);
		clipGraphics.drawImage(background, imageX, imageY + bufferHeight, 20);
		clipGraphics.drawImage(background, imageX + bufferWidth, imageY + bufferHeight, 20);
	}

	private static void setTileRenderer(int resourceId, int palette)
	{
		tileSet = createSprite(resourceId, palette, true, false);
		tileSet.currentPalette = palette;
	}

	private static void resetSlots()
	{
		objectCount = 0;
		for (int i = 0; i < 32; i++)
		{
			objectIds[i] = i;
			objectSprites[i] = null;
		}
	}

	private static int allocDefaultSprite()
	{
		return allocSprite(null, 0, 0, 0, 0, 0, 0, true);
	}

	/**
	 * objectIds[0..objectCount) holds the live slot ids, and the entries from objectCount up are free.
	 * Returns -1 when all 32 slots are taken; every per-slot setter ignores a negative id.
	 */
	private static int allocSpriteFull(BitmapFont renderer, int paletteIndex, int x, int y, int anim, int layer, int endMode,
			boolean flagA, boolean flagB, int nextAnim, int nextMode, int endEvent)
	{
		if (objectCount >= 32)
			return -1;
		/* take next free slot */
		int slot = objectIds[objectCount];
		objectCount++;
		/* clear */
		objectDrawnX[slot] = 0;
		objectDrawnY[slot] = 0;
		objectBoundsX[slot] = 0;
		objectBoundsY[slot] = 0;
		objectBoundsW[slot] = 0;
		objectBoundsH[slot] = 0;
		objectFrameEventA[slot] = 0;
		objectFrameEventB[slot] = 0;
		objectStatus[slot] = 0;
		/* configure */
		configureSprite(slot, renderer, paletteIndex, x, y, anim, layer, endMode, flagA, flagB, nextAnim, nextMode, endEvent);
		return slot;
	}

	private static int allocSprite(BitmapFont renderer, int paletteIndex, int x, int y, int anim, int layer, int endMode,
			boolean initPos)
	{
		return allocSpriteFull(renderer, paletteIndex, x, y, anim, layer, endMode, initPos, false, -1, -1, 0);
	}

	/**
	 * The renderer must be stored before setFrame, which reads it to load the first frame delay.
	 * The bits for flagA and flagB are only ORed in, which relies on the allocator having zeroed
	 * objectStatus.
	 */
	private static void configureSprite(int id, BitmapFont renderer, int paletteIndex, int x, int y, int anim, int layer, int endMode,
			boolean flagA, boolean flagB, int nextAnim, int nextMode, int endEvent)
	{
		if (id < 0)
			return;
		objectSprites[id] = renderer;
		objectPaletteIds[id] = (byte) paletteIndex;
		objectX[id] = (short) x;
		objectY[id] = (short) y;
		setFrame(id, anim, 0);
		objectLayers[id] = (byte) layer;
		objectEndModes[id] = (byte) endMode;
		objectStatus[id] |= flagA ? 1 : 0;
		objectStatus[id] |= flagB ? 2 : 0;
		// Slot bits: 4 stops updates, 8 hides or finishes, 16 queues release, 32 marks a change,
		// 64 shows.
		objectStatus[id] |= 64;
		objectNextAnims[id] = (byte) nextAnim;
		objectNextEndModes[id] = (byte) nextMode;
		objectEndEvents[id] = (short) endEvent;
		setSpriteClip(id, 0);
	}

	private static void setVisible(int id, boolean visible)
	{
		if (id < 0)
			return;
		objectStatus[id] = (byte) (visible ? objectStatus[id] | 64 : objectStatus[id] & ~64);
		objectStatus[id] |= 32;
	}

	private static int getSpriteAnim(int id)
	{
		if (id < 0)
			return 0;
		return objectAnimIds[id];
	}

	private static BitmapFont getSprite(int id)
	{
		if (id < 0)
			return null;
		return objectSprites[id];
	}

	private static void setFrame(int id, int anim, int frame)
	{
		if (id < 0)
			return;
		objectAnimIds[id] = (byte) anim;
		objectFrames[id] = (byte) frame;
		objectFrameTimers[id] = 0;
		if (objectSprites[id] != null)
			objectFrameTimers[id] = (byte) objectSprites[id].getPartDuration(anim, frame);
		objectStatus[id] |= 32;
	}

	private static void setHidden(int id)
	{
		if (id < 0)
			return;
		objectStatus[id] |= 8;
	}

	private static boolean isSpriteVisible(int id)
	{
		if (id < 0)
			return false;
		else if ((objectStatus[id] & 0x40) != 0)
			return true;
		else
			return false;
	}

	private static void setLocked(int id)
	{
		if (id < 0)
			return;
		objectStatus[id] |= 4;
	}

	private static void clearLocked(int id)
	{
		if (id < 0)
			return;
		objectStatus[id] &= ~4;
	}

	private static void setPosition(int id, int x, int y)
	{
		if (id < 0)
			return;
		objectX[id] = (short) x;
		objectY[id] = (short) y;
	}

	/**
	 * index is a position in objectIds, not a slot id. The freed id is swapped with the last live
	 * one, so list order changes.
	 */
	private static void freeSprite(int index)
	{
		if (objectCount > 0)
		{
			objectCount--;
			int id = objectIds[index];
			objectIds[index] = objectIds[objectCount];
			objectIds[objectCount] = id;
			objectSprites[id] = null;
		}
	}

	private static void setSpriteClip(int id, int region)
	{
		if (id < 0)
			return;
		objectClipRegions[id] = (byte) region; // clip region applied when the sprite is drawn
	}

	/**
	 * Advances one frame step. A slot with bit 8 is tagged with 16, and the next
	 * updateSpritesByLayer releases it, so freeing takes one extra pass.
	 */
	private static void updateSprite(int id)
	{
		BitmapFont renderer;
		if (id < 0)
			return;
		if ((objectStatus[id] & 4) != 0)
			return;
		boolean invisible = (objectStatus[id] & 8) != 0;
		if (invisible)
			objectStatus[id] |= 16;
		if ((renderer = objectSprites[id]) == null || invisible)
			return;
		for (int steps = 1;; steps = 1)
		{
			while (steps > 0)
			{
				objectFrameTimers[id]--;
				if (objectFrameTimers[id] <= 0)
				{
					int nextFrame = objectFrames[id] + 1;
					int numFrames = renderer.getPartCount(objectAnimIds[id]);
					objectStatus[id] |= 32;
					// Past the last frame: mode 2 loops, 1 chains to the queued sequence or else
					// finishes, and 3 holds the last frame and stops further updates.
					if (nextFrame >= numFrames)
					{
						// end of sequence: 1 chains to the queued sequence or finishes, 2 loops, 3 holds the last frame
						switch (objectEndModes[id])
						{
							case 2:
								nextFrame = 0;
								objectFrameTimers[id] = (byte) renderer.getPartDuration(objectAnimIds[id], 0);
								queueEvent(objectEndEvents[id]);
								break;
							case 1:
								if (objectNextAnims[id] != -1)
								{
									nextFrame = 0;
									objectAnimIds[id] = objectNextAnims[id];
									objectEndModes[id] = objectNextEndModes[id];
									objectNextAnims[id] = -1;
									objectFrameTimers[id] = (byte) renderer.getPartDuration(objectAnimIds[id], 0);
								}
								else
								{
									objectStatus[id] |= 8;
									queueEvent(objectEndEvents[id]);
								}
								break;
							case 3:
								nextFrame = numFrames - 1;
								objectFrameTimers[id] = (byte) renderer.getPartDuration(objectAnimIds[id], nextFrame);
								objectStatus[id] |= 4;
								queueEvent(objectEndEvents[id]);
								break;
						}
						objectFrames[id] = (byte) nextFrame;
					}
					else
					{
						// Frame records are 5 bytes each. Byte 4, bit 16 fires objectFrameEventA and bit
						// 32 fires objectFrameEventB when that frame is entered.
						int metaIndex = (renderer.frameStarts[objectAnimIds[id]] + nextFrame) * 5;
						byte meta = renderer.frameData[metaIndex + 4];
						if ((meta & 16) != 0)
							queueEvent(objectFrameEventA[id]);
						if ((meta & 32) != 0)
							queueEvent(objectFrameEventB[id]);
						objectFrames[id] = (byte) nextFrame;
						objectFrameTimers[id] = (byte) renderer.getPartDuration(objectAnimIds[id], nextFrame);
					}
				}
				if (--steps <= 0)
					continue;
				if ((objectStatus[id] & 12) == 0)
					continue;
				break;
			}
			return;
		}
	}

	private static void updateAllSprites()
	{
		try
		{
			updateSpritesByLayer(-1);
		}
		catch (Exception e)
		{
			if (lastError == "")
				lastError = "19:" + e.toString();
		}
	}

	private static void updateSpritesByLayer(int layer)
	{
		int i = 0;
		// i only advances when nothing was freed, because freeSprite moves the last live slot into
		// position i.
		while (i < objectCount)
		{
			int slot = objectIds[i];
			if ((objectStatus[slot] & 16) != 0)
				freeSprite(i);
			else
				i++;
		}
		for (i = 0; i < objectCount; i++)
		{
			int slot = objectIds[i];
			if (layer == -1 || layer == objectLayers[slot])
				updateSprite(slot);
		}
	}

	private static void refreshLayer(int layer)
	{
		updateLayer(layer, true);
	}

	private static void updateLayer(int layer, boolean clipPerSprite)
	{
		for (int i = 0; i < objectCount; i++)
		{
			int slot = objectIds[i];
			if (objectLayers[slot] != layer)
				continue;
			BitmapFont renderer;
			if ((renderer = objectSprites[slot]) != null && (objectStatus[slot] & 8) == 0
					&& (objectStatus[slot] & 64) != 0)
			{
				byte slotPalette = objectPaletteIds[slot];
				int savedPalette = renderer.currentPalette;
				// The renderer palette is switched to the slot's palette for this draw and then
				// restored.
				renderer.currentPalette = slotPalette;
				if (clipPerSprite)
					setClipRegion(graphics, objectClipRegions[slot]);
				renderer.drawFrame(graphics, objectAnimIds[slot], objectFrames[slot], objectX[slot], objectY[slot], 0, 0, 0);
				if (slotPalette != savedPalette)
					renderer.currentPalette = savedPalette;
				objectDrawnX[slot] = objectX[slot];
				objectDrawnY[slot] = objectY[slot];
				renderer.computeFrameBounds(frameBounds, objectAnimIds[slot], objectFrames[slot], 0, 0, 0, 0, 0);
				// Frame bounds are fixed-point with 8 fractional bits. For example, -2048 >> 8 is
				// -8 px. Hidden slots get an empty box.
				objectBoundsX[slot] = (short) (objectX[slot] + (frameBounds[0] >> 8));
				objectBoundsY[slot] = (short) (objectY[slot] + (frameBounds[1] >> 8));
				objectBoundsW[slot] = (short) (frameBounds[2] - frameBounds[0] >> 8);
				objectBoundsH[slot] = (short) (frameBounds[3] - frameBounds[1] >> 8);
			}
			else
			{
				objectBoundsX[slot] = 0;
				objectBoundsY[slot] = 0;
				objectBoundsW[slot] = 0;
				objectBoundsH[slot] = 0;
			}
		}
	}

	/**
	 * Draws layer 0, then the layer -1 sprites above it.
	 */
	private static void flushLayers()
	{
		for (int i = 1; i > 0;)
		{
			i--;
			refreshLayer(i);
		}
		refreshLayer(-1);
	}

	private static void hideSpritesOf(BitmapFont renderer, int anim)
	{
		for (int i = 0; i < objectCount; i++)
		{
			int slot = objectIds[i];
			if (objectSprites[slot] == renderer && (objectAnimIds[slot] == anim || anim == -1))
				objectStatus[slot] |= 8;
		}
	}

	private static void queueEvent(int code)
	{
		enqueueEvent(code);
	}

	private static void setClipRegion(Graphics g, int region)
	{
		switch (region)
		{
			case 0:
				g.setClip(0, 0, 176, 208);
				g.clipRect(0, 0, 176, 208);
				break;
			case 1:
				g.setClip(clipX, clipY, clipW, clipH);
				g.clipRect(clipX, clipY, clipW, clipH);
				break;
			case 2:
				g.setClip(0, 32, 176, 128);
				g.clipRect(0, 32, 176, 128);
				break;
			case 3:
				g.setClip(panelX + 1, panelY + 1, 22, 88);
				g.clipRect(panelX + 1, panelY + 1, 22, 88);
				break;
		}
	}

	private static final int DIRTY_FLAG = -2147483648;

	private static final int STATE_MASK = 0x7fffffff;

	// low 8 bits are the event code; 256 keeps it unique in the queue, 512 keeps it queued when consumed
	private static void enqueueEvent(int code)
	{
		// A full queue (20 entries) or a zero event code drops the event silently.
		if (eventCount >= 20)
			return;
		if ((code & 255) == 0)
			return;
		if (((code & 256) != 0) && (hasEvent(code)))
			return;
		eventQueue[eventCount] = code;
		eventCount++;
	}

	private static boolean hasEvent(int code)
	{
		if (findEvent(code) >= 0)
			return true;
		return false;
	}

	private static boolean consumeEvent(int code)
	{
		int idx = findEvent(code);
		if (idx == -1)
			return false;
		// Entries carrying 512 stay queued after being consumed.
		if (((eventQueue[idx]) & 512) == 0)
			removeEvent(idx);
		return true;
	}

	private static int findEvent(int code)
	{
		// Matching uses only the low 8 bits, so flag bits do not affect lookup.
		int lowCode = code & 255;
		for (int i = 0; i < eventCount; i++)
		{
			if ((eventQueue[i] & 255) == lowCode)
				return i;
		}
		return -1;
	}

	private static void removeEvent(int index)
	{
		eventCount--;
		for (; index < eventCount; index++)
			eventQueue[index] = eventQueue[index + 1];
	}

	private static void drainEvents(int code)
	{
		// An entry carrying 512 stays queued when consumed, so draining stops at it.
		int idx;
		while ((idx = findEvent(code)) != -1 && (eventQueue[idx] & 512) == 0)
			removeEvent(idx);
	}

    private static void loadTileStrip(int[] tileIds, int startIndex, boolean init) {
        int previousWidth = mapCols;
        mapCols = 0;

        // end is startIndex plus the number of ids that are not -1. The read loop
        // takes ids contiguously from startIndex.
        int end = startIndex;
        for (int i = startIndex; i < tileIds.length; i++) {
            if (tileIds[i] != -1) end++;
        }

        byte[][] strips = new byte[end][];
        try {
            for (int i = startIndex; i < end; i++) {
                final DataInputStream dis = openDataStream(tileIds[i]);
                stripCols = dis.readByte();
                mapRows = dis.readByte();
                // Each resource holds a width byte, a height byte and a four-byte value skipped
                // here, then width*height bytes row by row.
                readStreamInt(dis);
                strips[i] = new byte[stripCols * mapRows];
                dis.readFully(strips[i]);
                dis.close();
                mapCols += stripCols;
            }
        } catch (Exception ex) {
            if (lastError == "") lastError = "38:" + ex.toString();
        }

        if (init) {
            // The buffer is sized from the last strip's height and the summed widths, so all
            // strips are expected to share one height. Two 8x4 strips give a 4x16 buffer.
            tileMap = new byte[mapRows][mapCols];
        } else {
            // Without init, the existing tileMap is reused and mapCols keeps its earlier
            // width.
            mapCols = previousWidth;
        }

        // Copy tile data into tileMap buffers
        int offset = startIndex * stripCols;
        // Strip i lands at column i * stripCols, which assumes every strip has the same width.
        // With 8-wide strips, strip 1 fills columns 8-15 of each row.
        for (int i = startIndex; i < end; i++) {
            int srcIdx = 0;
            for (int row = 0; row < mapRows; row++) {
                System.arraycopy(strips[i], srcIdx, tileMap[row], offset, stripCols);
                srcIdx += stripCols;
            }
            offset += stripCols;
        }
    }

    private static void createBackBuffer() {
        bufferWidth = 192;
        bufferHeight = 144;
        background = Image.createImage(bufferWidth, bufferHeight);
        backBuffer = background.getGraphics();
    }

    private static void loadLevel(int tilesetId, int mapId, int tileW, int tileH, int tilePalette) {
        int[] tileIds = new int[2];
        // The -1 ends the id list, so exactly one strip is loaded.
        tileIds[0] = mapId; tileIds[1] = -1;
        tileWidth = tileW; tileHeight = tileH;
        // If either id is -1, tile state and tileMap are cleared instead.
        if (tilesetId == -1 || mapId == -1) {
            clearLevel();
        } else {

            setTileRenderer(tilesetId, tilePalette);
            loadTileStrip(tileIds, 0, true);
            invalidateView();
        }
    }

    private static void clearLevel() {
        stripCols = mapRows = 0;
        if (tileSet != null) tileSet = null;
        tileMap = null;
        tileWidth = tileHeight = 0;
    }

    /**
     * Records in tiles are 10 entries long, and the attribute is the low byte of the first entry.
     */
    private static int tileAttr(int record) { return entries[record * 10 + 0] & 0xFF; }
    /**
     * The high bits select the cellStates row and the low 8 bits a pair within it; the first entry
     * of the pair is read.
     */
    private static int tileFlag(int cell) { return cellStates[cell >> 8][(cell & 0xFF) * 2 + 0] & 0xFF; }

    private static int clampTileAttr(int value, int clamp) {
        // Together with the equality test in matchesCondition, 64 means exactly 64, 16 and 4 mean
        // at least 16 and at least 4, and any other value means exact equality.
        switch (clamp) {
            case 64: if (value == 64) return 64; break;
            case 16: if (value >= 16) return 16; break;
            case 4:  if (value >= 4)  return 4;  break;
        }
        return value;
    }

    private static boolean matchesCondition(int condCode) {
        boolean result = true;
        // The code holds the type in the top byte, the expected value in bits 16-23 and the index
        // in the low 16 bits. The shift is signed, so a type byte of 0x80 or more comes out
        // negative and falls to default, where val stays -1 and never equals the 0-255 expected
        // value.
        int type = (condCode & 0xFF000000) >> 24;
        int expected = (condCode & 0xFF0000) >> 16;
        int idx = condCode & 0xFFFF;
        int val = -1;
        switch (type) {
            case 1: val = clampTileAttr(tileAttr(idx), expected); break;
            case 2: val = tileFlag(idx); break;
            // Type 3 holds when every bit of the expected value is set in optionFlags; the index
            // is ignored.
            case 3: return (optionFlags & expected) == expected;
            default: break;
        }
        if (val != expected) result = false;
        return result;
    }

    private static int packCondition(int type, int expected, int index) {
        // The second argument lands in bits 16-23, which matchesCondition reads as the expected
        // value, and the third lands in the low 16 bits, which it reads as the index. For example,
        // packCondition(1, 16, 5) gives 0x01100005, meaning "tile 5 attribute at least 16".
        return (type << 24 & 0xFF000000) | (expected << 16 & 0xFF0000) | (index & 0xFFFF); }

    // Each rule lists its conditions followed by the action to run when all of them hold
    private static void applyConditions(int[][] rules, int condCode, int target) {
        int start, end;
        // A condCode of -1 fires every rule whose conditions all hold; any other code needs the
        // rule to also contain that condition.
        boolean codeMatched;
        // A negative target checks every rule; otherwise only the rule at that index is checked.
        if (target < 0) { start = 0; end = rules.length - 1; }
        else { start = end = target; }

        for (int ai = start; ai <= end; ai++) {
            int actionEntry = rules[ai].length - 1;
            boolean allConds = true;
            codeMatched = condCode == -1;
            for (int i = 0; i < actionEntry; i++) {
                if (!matchesCondition(rules[ai][i])) {
                    allConds = false;
                    break;
                }
                // Bits 16-23, the expected value, are masked off, so a condition matches condCode
                // by type and index alone.
                if ((condCode & ~0xFF0000) == (rules[ai][i] & ~0xFF0000)) {
                    codeMatched = true;
                }
            }
            if (allConds && codeMatched) {
                // The last entry of a rule is the action, never a condition; a one-entry rule has
                // no conditions, so allConds stays true.
                enqueueAction(rules[ai][actionEntry + 0]);
            }
        }
    }

    // The flag bits in 0xF000 survive a change of state code
    private static void setStateCode(int code) {
        // Only the first call saves the old code, so after nested calls restoreStateCode still
        // returns to the code from before the first one. An savedStateCode of -1 means nothing is
        // saved.
        if (savedStateCode == -1) savedStateCode = stateCode;
        stateCode = (code | stateCode & 0xF000);
    }
    private static void restoreStateCode() {
        if (savedStateCode != -1) {
            stateCode = (savedStateCode | stateCode & 0xF000);
            savedStateCode = -1;
        }
    }

    /**
     * Does nothing while paused. Otherwise it hides every hero sprite and sets 0x1000, so
     * updateMotion stops updating sprites and HUD.
     */
    private static void hidePointerSprites() {
        if (!paused) {
            for (int i = 0; i < pointerSprites.length; i++) {
                setVisible(pointerSprites[i], false);
            }
            stateCode |= 0x1000;
        }
    }
    private static void showPointerSprites() {
        if (!paused) {
            // Shows sprites 0 and 1 at the pointer position; 0xFFFFEFFF below is ~0x1000.
            for (int i = 0; i <= 1; i++) {
                positionSprites();
                setVisible(pointerSprites[i], true);
            }
            stateCode &= 0xFFFFEFFF;
        }
    }

    private static void resetPointerMode() {
        // screenLayout[8] replaces the whole state code, flag bits included.
        stateCode = screenLayout[8];
        dragX = dragY = 0;
    }
    private static void setDrag(int x, int y) { dragX = x; dragY = y; }

    private static boolean reachedTarget() {
        // True once the camera has settled with zero velocity and the view point equals
        // (viewTargetX, viewTargetY).
        return isStill() && viewX == viewTargetX && viewY == viewTargetY;
    }

    private static boolean isStill() {
        return pointerPosX == pointerTargetX && pointerPosY == pointerTargetY && pointerVelX == 0 && pointerVelY == 0;
    }

    private static void updateCamera(int tx, int ty) {
        computeTarget(tx, ty);
        // The previous base is kept, then the base snaps to the clamped target.
        prevPosX = pointerPosX;
        prevPosY = pointerPosY;
        pointerPosX = pointerTargetX;
        pointerPosY = pointerTargetY;
    }

    private static void setScrollBounds(int left, int right) { scrollMinX = left; scrollMaxX = right; }

    private static void computeTarget(int tx, int ty) {
        // scrollMinX and scrollMaxX act as left and right x bounds, and half the clip width keeps the
        // whole pointer inside them. The lower y bound is 39 more than in the 512 mode of
        // updateMotion.
        pointerTargetX = clamp(tx, scrollMinX + (pointerWidth >> 1), scrollMaxX - (pointerWidth >> 1));
        pointerTargetY = clamp(ty, screenY - 32, screenY - 32 + screenHeight - pointerHeight + 39);
    }

    private static void initCamera(int cx, int cy) {
        updateCamera(cx, cy);
        centerOn(pointerPosX, pointerPosY);
        pointerVelX = pointerVelY = dragX = dragY = pointerWidth = pointerHeight = 0;
    }

    private static void centerOnTile(int cell) {
        // A cell packs the tileRows row in its high 16 bits and the record offset in its low 16.
        // Record fields +2 to +5 are x, y, width and height, and +1 holds flags. The camera aims
        // at the record's center.
        pointerTargetX = tileRows[cell >> 16][(cell & 0xFFFF) + 2] + (tileRows[cell >> 16][(cell & 0xFFFF) + 4] >> 1);
        pointerTargetY = tileRows[cell >> 16][(cell & 0xFFFF) + 3] + (tileRows[cell >> 16][(cell & 0xFFFF) + 5] >> 1);
    }

    private static void updateMotion() {
        int i, j;

        switch ((stateCode & 0x0000000F)) {
        // Mode 2 moves by velocity each tick, except in state 1890 while sprite 0 shows frame 4 of
        // uiSprites[2].
        case 2: {
            if (getSprite(pointerSprites[0]) != uiSprites[2] || getSpriteAnim(pointerSprites[0]) != 4
                    || stateCode != 1890) {
                pointerVelX = clampScroll(pointerVelX, 8776, 2194, 1, 14);
                pointerTargetX += pointerVelX;
                pointerVelY = clampScroll(pointerVelY, 4992, 1038, 1, 14);
                pointerTargetY += pointerVelY;
            }
            if (hudFlag && hudX2 == 2)
                pointerTargetY = 0;
        } break;
        case 4: {
            j = hoveredCell;
            if (isKeyPressed(1028))
                j = prevCell(hoveredCell, (hoveredCell >> 16), boardRows);
            else if (isKeyPressed(4352))
                j = nextCell(hoveredCell, (hoveredCell >> 16), boardRows);
            else if (isKeyPressed(2064))
                j = findPrevCell(hoveredCell, (hoveredCell >> 16));
            else if (isKeyPressed(8256))
                j = findNextCell(hoveredCell, (hoveredCell >> 16));
            // -1 means there is no such cell, and the camera stays.
            if (j != -1)
                centerOnTile(j);
        } break;
        case 3: {
            j = hoveredCell;
            if (isKeyPressed(9284)) {
                j = findNextCell(hoveredCell, -1);
                updateSelection();
            } else if (isKeyPressed(6416)) {
                j = findPrevCell(hoveredCell, -1);
                updateSelection();
            }
            if (j != -1)
                centerOnTile(j);
        } break;
        case 5: { // digit entry: up and down change the selected digit
            j = 0;
            if (isKeyPressed(1028)) {
                // The record offset divided by 10 is the digit index, so records sit 10 entries
                // apart: offset 20 edits answerBuf[2]. Up wraps 9 to 0, and down wraps 0 to 9.
                j = ((hoveredCell & 0xFFFF) / 10);
                answerBuf[j] = (byte) ((answerBuf[j] + 1) % 10);
                answerChanged = true;
            } else if (isKeyPressed(4352)) {
                j = ((hoveredCell & 0xFFFF) / 10);
                answerBuf[j]--;
                if (answerBuf[j] < 0)
                    answerBuf[j] = 9;
                answerChanged = true;
            } else if (isKeyPressed(2064)) {
                j = findPrevCell(hoveredCell, (hoveredCell >> 16));
                if (j != -1)
                    centerOnTile(j);
            } else if (isKeyPressed(8256)) {
                j = findNextCell(hoveredCell, (hoveredCell >> 16));
                if (j != -1)
                    centerOnTile(j);
            }
        } break;
        default:
            break;
        }

        switch ((stateCode & 0x00000300)) {
        case 0:
            updateCamera(pointerTargetX, pointerTargetY);
            break;
        case 256: {
            if (pointerPosX != pointerTargetX) {
                // The base steps toward the target by at most scrollLimitX per tick, clamped to
                // the remaining distance so it never overshoots. Base 100, target 130 and limit 8
                // give 108.
                i = pointerPosX < pointerTargetX ? scrollLimitX : -scrollLimitX;
                j = Math.abs((pointerTargetX - pointerPosX));
                pointerPosX += clamp(i, -j, j);
            }
            if (pointerPosY != pointerTargetY) {
                i = pointerPosY < pointerTargetY ? scrollLimitY : -scrollLimitY;
                j = Math.abs((pointerTargetY - pointerPosY));
                pointerPosY += clamp(i, -j, j);
            }
        } break;
        case 512:
            pointerTargetX = clamp(pointerTargetX, scrollMinX + (pointerWidth >> 1), scrollMaxX - (pointerWidth >> 1));
            pointerTargetY = clamp(pointerTargetY, screenY - 32, screenY - 32 + screenHeight - pointerHeight);
            updateCamera(pointerTargetX, pointerTargetY);
            break;
        case 768:
            // The target stays within half a screen of viewX, less half the clip width.
            pointerTargetX = clamp(pointerTargetX, viewX - (screenWidth >> 1) + (pointerWidth >> 1), viewX + (screenWidth >> 1) - (pointerWidth >> 1));
            updateCamera(pointerTargetX, pointerTargetY);
            break;
        }

        // While paused, awaitingInput clears only once the base has settled on the target.
        if (paused && awaitingInput && pointerPosY == pointerTargetY && pointerPosX == pointerTargetX)
            awaitingInput = false;

        switch ((stateCode & 0x000000F0)) {
        case 32:
            centerOn(pointerPosX, pointerPosY);
            break;
        case 64: {
            // The point (viewX, viewY) moves 14 per tick toward the base, stopping exactly on
            // it, and the view centers there.
            j = viewX; // calculate next position
            i = viewY;
            int abs;
            if (j != pointerPosX) {
                abs = Math.abs(pointerPosX - j);
                j += clamp((j < pointerPosX ? 14 : -14), -abs, abs);
            }
            if (i != pointerPosY) {
                abs = Math.abs(pointerPosY - i);
                i += clamp((i < pointerPosY ? 14 : -14), -abs, abs);
            }
            centerOn(j, i);
        } break;
        case 48: {
            // The view follows only when the base is within 44 px of a side edge or 32 px of the
            // top or bottom, and only if the velocity points outward. It then centers ahead by the
            // velocity.
            int xDist = pointerPosX - viewX;
            int yDist = pointerPosY - viewY;
            if (xDist < 0) {
                if ((xDist -= 44) < -(screenWidth >> 1)) {
                    if (pointerVelX < 0)
                        centerOn(viewX + pointerVelX, viewY);
                }
            } else if ((xDist += 44) > (screenWidth >> 1)) {
                if (pointerVelX > 0) centerOn(viewX + pointerVelX, viewY);
            }
            if (yDist < 0) {
                if ((yDist -= 32) < -(screenHeight >> 1)) {
                    if (pointerVelY < 0) centerOn(viewX, viewY + pointerVelY);
                }
            }
            else if ((yDist += 32) > (screenHeight >> 1)) {
                if (pointerVelY > 0) centerOn(viewX, viewY + pointerVelY);
            }
        } break;
        }

        // Bit 0x1000, set by hidePointerSprites, freezes sprite and HUD updates.
        if ((stateCode & 0x00001000) != 4096) {
            updateSprites();
            updateHud();
        }
    }

    private static void updateSprites() {
        int y, h, x, w;
        int tileFlags = -1;

        if (hoveredCell != -1) {
            tileFlags = tileRows[(hoveredCell >> 16)][(hoveredCell & 0xFFFF) + 1];
            // trackedCell follows the cursor only while counters[5] is below 2.
            if (counters[5] < 2) trackedCell = hoveredCell;
            // Bit 0 of the record flags asks for corner sprites 2-5 around the cell. The right and
            // bottom ones are pulled in by 6.
            if ((tileFlags & 0x00000001) == 1) { // place the corner sprites around the selected cell
                if (!allSpritesVisible(2, pointerSprites.length))
                    setSpriteRange(2, pointerSprites.length, true);
                layoutCell(hoveredCell);
                h = layoutRect[3];
                x = layoutRect[0];
                w = layoutRect[2];
                y = clamp(layoutRect[1], screenY, screenY + screenHeight);
                setPosition(pointerSprites[2], x, y);
                setPosition(pointerSprites[4], x + w - 6, y);
                // When the top was clamped to screenY, the height shrinks by the clipped
                // amount, so the bottom corners stay at the cell's real bottom.
                h = (y == screenY) ? (layoutRect[3] - (screenY - layoutRect[1]))
                                        : layoutRect[3];
                y = clamp(y + h - 6, screenY, screenY + screenHeight);
                setPosition(pointerSprites[3], x, y);
                setPosition(pointerSprites[5], x + w - 6, y);

                // sprites 0 and 1 sit either side of the selected cell
                if ((stateCode & 0x00000800) == 2048) {
                    y = layoutRect[1];
                    if (!allSpritesVisible(0, 2)) {
                        placeSprite(uiSprites[2], 0, 10, 2, 0);
                        placeSprite(uiSprites[2], 1, 11, 2, 0);
                        setSpriteRange(0, 2, true);
                    }
                    // h - 11 >> 1 is (h - 11) >> 1, so a cell 21 high gives an offset of 5.
                    setPosition(pointerSprites[0], x - 8, y + (h - 11 >> 1));
                    setPosition(pointerSprites[1], (x + w + 8), y + (h - 11 >> 1));
                    // Returning here skips the 0x400 handling below.
                    return;
                }
            }
        } else if (allSpritesVisible(2, pointerSprites.length)) {
            setSpriteRange(2, pointerSprites.length, false);
        }

        if ((stateCode & 0x00000400) == 1024) {
            if (!allSpritesVisible(0, 2)) {
                setSpriteRange(0, 2, true);
            }
            if ((tileFlags != -1 && (tileFlags & 0x00000001) == 1) || zoneAction != -1) {
                if (getSprite(pointerSprites[0]) == uiSprites[2] && getSpriteAnim(pointerSprites[0]) == 0) {
                    if (markerSprite != -1) {
                        // markerSprite is a sprite handle, with -1 for none. It is hidden and
                        // unlocked before being dropped or replaced.
                        setHidden(markerSprite);
                        clearLocked(markerSprite);
                        markerSprite = -1;
                    }
                    placeSprite(uiSprites[2], 0, 2, 2, 0);
                    setObjectBits(7, 6, 16384, 0);
                }
            } else if (getSprite(pointerSprites[0]) == uiSprites[2] && getSpriteAnim(pointerSprites[0]) == 2) {
                if ((trackedCell != -1)) {
                    if (markerSprite != -1) {
                        setHidden(markerSprite);
                        clearLocked(markerSprite);
                        markerSprite = -1;
                    }
                    consumeEvent(6);
                    layoutSlot(trackedCell);
                    markerSprite = allocSpriteFull(uiSprites[6], 0, layoutRect[0], layoutRect[1], 5, 0, 1,
                            false, false, -1, -1, 6);
                    setSpriteClip(markerSprite, 2);
                }
                placeSprite(uiSprites[2], 0, 0, 2, 0);
                clearObjectBit(7, 6, 16384);
                setHudLayout(5);
            }
            // After measuring, pointerWidth and pointerHeight hold the size of sprite 0, which the camera
            // clamps use.
            pointerWidth = pointerHeight = 0;
            measureSprite(getSprite(pointerSprites[0]), getSpriteAnim(pointerSprites[0]), 0);
            pointerWidth = layoutRect[2];
            pointerHeight = layoutRect[3];
            positionSprites();
            if (trackedCell != -1) {
                if (markerSprite != -1) {
                    // Once event 6 is consumed, the tracked slot is given up and its sprite
                    // released.
                    if (!consumeEvent(6)) {
                        layoutSlot(trackedCell);
                        setPosition(markerSprite, layoutRect[0], layoutRect[1]);
                    } else {
                        trackedCell = -1;
                        if (markerSprite != -1) {
                            setHidden(markerSprite);
                            clearLocked(markerSprite);
                            markerSprite = -1;
                        }
                    }
                }
            }
        } else if (allSpritesVisible(0, 2)) {
            setSpriteRange(0, 2, false);
        }
    }

    private static void clearLastAction() { zoneAction = -1; restoreStateCode(); }

    private static void updateHud() {
        if (hudFlag) {
            return;
        }
        // This is the pointer's screen position: its offset from the view point (viewX,
        // viewY), plus half the screen, plus the origin screenX, screenY. placeSprite,
        // positionSprites and setSpriteTemplate use the same formula.
        int x = pointerPosX - (viewX) + (screenWidth >> 1) + screenX;
        int y = pointerPosY - (viewY) + (screenHeight >> 1) + screenY;
        // Once the pointer's bottom edge reaches y 160, state 1890 is entered and the previous
        // code is saved for restoring on the way out.
        if (y + pointerHeight >= 160) {
            if (stateCode != 1890) {
                setStateCode(1890);
                setObjectValue(7, 7, -1);
                setObjectBits(7, 5, 8192, 0);
            }
            // There are two zones along the bottom: x 14-44 and x 131-162, each with the bottom
            // edge at 164-195. zoneAction records the active zone so its setup runs once per
            // entry.
            if (leftSlotEnabled && x >= 14 && x <= 44 && y + pointerHeight >= 164 && y + pointerHeight <= 195 && zoneAction != 6) {
                placeSprite(uiSprites[2], 0, 3, 2, 0);
                zoneAction = 6;
                setObjectValue(7, 7, 8975);
                showObject(7, 6);
                setObjectBits(7, 6, 16384, 0);
                setObjectValue(7, 4, 14);
            } else if (rightSlotEnabled && x >= 131 && x <= 162 && y + pointerHeight >= 164 && y + pointerHeight <= 195 && zoneAction != 18) {
                placeSprite(uiSprites[2], 0, 3, 2, 0);
                zoneAction = 18;
                setObjectValue(7, 7, 7427);
                showObject(7, 6);
                setObjectBits(7, 6, 16384, 0);
                setObjectValue(7, 3, 15);
            } else {
                zoneAction = -1;
                setObjectValue(7, 7, -1);
                if (getSprite(pointerSprites[0]) == uiSprites[2] && getSpriteAnim(pointerSprites[0]) != 5)
                    placeSprite(uiSprites[2], 0, 1, 2, 0);
                setObjectBits(7, 5, 8192, 0);
                hideObject(7, 6);
                clearObjectBit(7, 6, 16384);
                setObjectValue(7, 4, 3);
                setObjectValue(7, 3, 4);
            }

            // In the bottom area, flags[7] gets bit 2 unless sprite 0 shows frame 4, in which case
            // it gets bit 1 below.
            if (getSprite(pointerSprites[0]) != uiSprites[2] || getSpriteAnim(pointerSprites[0]) != 4) {
                refreshFlags[7] |= 2;
                return;
            }
        } else {
            if (stateCode != 1890) {
                return;
            }
            placeSprite(uiSprites[2], 0, 0, 2, 0);
            clearLastAction();
            setObjectValue(7, 7, 7436);
            hideObject(7, 6);
            setObjectValue(7, 4, 3);
            setObjectValue(7, 3, 4);
        }
        refreshFlags[7] |= 1;
    }

    private static void resetSprites() {
        if (pointerSprites[0] != -1) {
            setHidden(pointerSprites[0]);
            clearLocked(pointerSprites[0]);
            pointerSprites[0] = -1;
        }
        if (pointerSprites[1] != -1) {
            setHidden(pointerSprites[1]);
            clearLocked(pointerSprites[1]);
            pointerSprites[1] = -1;
        }
        placeSprite(uiSprites[2], 0, 0, 2, 0);
        // Slot 0 is refilled by placeSprite and slot 1 by allocDefaultSprite, and both start
        // hidden.
        pointerSprites[1] = allocDefaultSprite();
        setVisible(pointerSprites[0], false);
        setVisible(pointerSprites[1], false);
        subOffsetX = subOffsetY = pointerWidth = pointerHeight = 0;
    }

    private static void initSpriteSlots() {
        int frame = 6;
        // Slots 2 onward take consecutive frames starting at 6.
        for (int i = 2; i < pointerSprites.length; i++) {
            placeSprite(uiSprites[2], i, frame++, 2, 0);
            setVisible(pointerSprites[i], false);
        }
    }

    private static boolean allSpritesVisible(int start, int end) {
        // The range is half-open, start to end-1, and an empty range counts as ready.
        for (int k = start; k < end; k++)
            if (!isSpriteVisible(pointerSprites[k]))
                return false;
        return true;
    }

    private static void setSpriteRange(int start, int end, boolean visible) {
        for (int i = start; i < end; i++) {
            setVisible(pointerSprites[i], visible);
        }
    }

    private static void setSpriteTemplate(int slot, BitmapFont imageInfo,
            int newFrame) {
        int curFrame;
        // The sprite is reconfigured only when its frame differs from newFrame.
        if ((curFrame = getSpriteAnim(pointerSprites[slot])) != newFrame) {
            int x = pointerPosX - (viewX) + (screenWidth >> 1) + screenX;
            int y = pointerPosY - (viewY) + (screenHeight >> 1) + screenY;
            configureSprite(pointerSprites[slot], imageInfo, 0, x, y, newFrame,
                    0, 1, false, false, curFrame, 2, 260);
        }
    }

    private static void placeSprite(BitmapFont imageInfo, int slot, int frame, int variant, int events) {
        // Asking for the image and frame already shown does nothing, so calls made every tick do
        // not reallocate the sprite.
        if (pointerSprites[slot] != -1 && getSprite(pointerSprites[slot]) == imageInfo
                && getSpriteAnim(pointerSprites[slot]) == frame) {
            return;
        }
        // Frame 2 gets idle animation id -1; every other frame gets 0.
        int idleAnimId = (frame == 2) ? -1 : 0;
        if (pointerSprites[slot] != -1) {
            setHidden(pointerSprites[slot]);
            clearLocked(pointerSprites[slot]);
            pointerSprites[slot] = -1;
        }
        pointerSprites[slot] = allocSpriteFull(imageInfo, 0, (pointerPosX - viewX) + (screenWidth >> 1) + screenX, (pointerPosY - viewY) + (screenHeight >> 1) + screenY,
                frame, idleAnimId, variant, false, false, -1, -1, events);
    }

    private static void positionSprites() {
        int sx = pointerPosX - viewX + (screenWidth >> 1) + screenX;
        int sy = pointerPosY - viewY + (screenHeight >> 1) + screenY;
        setPosition(pointerSprites[0], sx, sy);
        setPosition(pointerSprites[1], sx + subOffsetX, sy + subOffsetY);
    }

    private static void layoutCell(int cell) {
        // x is shifted by the difference between this row's x and row 0's.
        int row = cell >> 16, offset = getViewOffset(row) - getViewOffset(0);
        layoutRect[0] = tileRows[row][(cell & 0xFFFF) + 2] - offset
            - viewX + (screenWidth >> 1) + screenX;
        layoutRect[1] = tileRows[row][(cell & 0xFFFF) + 3] - viewY + (screenHeight >> 1) + screenY;
        layoutRect[2] = tileRows[row][(cell & 0xFFFF) + 4];
        if (layoutRect[2] < 10) {
            // Cells narrower than 10 are widened to 10 and kept centered. By precedence this is
            // (10 - w) >> 1, so width 4 moves x left by 3.
            layoutRect[0] -= 10 - layoutRect[2] >> 1;
            layoutRect[2] = 10;
        }
        layoutRect[3] = tileRows[row][(cell & 0xFFFF) + 5];
        if (layoutRect[3] < 10) {
            layoutRect[1] -= 10 - layoutRect[3] >> 1;
            layoutRect[3] = 10;
        }
    }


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
    private static void showSpawnCounts(int spawn) {
        if (spawn >= 1 && spawn <= 8) {
            int count = 0;
            // Only spawn in 1..8 is handled; any other value changes nothing. The first value
            // counts entries whose attribute is not 2, and the second is the table size.
            int length = eventItems[spawn].length;
            for (int i = 0; i < length; ++i) {
                if (tileAttr(eventItems[spawn][i]) != 2) {
                    ++count;
                }
            }
            setObjectValue(8, 6, count);
            setObjectValue(8, 8, length);
            if (count > 0) {
                setObjectValue(8, 5, 27);
            }
            return;
        }
    }
    private static void showBonusCounts(int spawn) {
        if (spawn >= 1 && spawn <= 8) {
            int index;
            // Scan flags 9..5; if none is set, the table index ends at 4
            for (index = 9; index >= 5; index--) {
                if (hasFlag(0, index)) {
                    index -= 5;
                    break;
                }
            }
            int count = 0;
            int length = bonusTables[index].length;
            for (int i = 0; i < length; ++i) {
                if (tileFlag(bonusTables[index][i]) != 0) {
                    ++count;
                }
            }
            setObjectValue(8, 10, count);
            setObjectValue(8, 12, length);
            if (count > 0) {
                setObjectValue(8, 9, 60);
            }
            return;
        }
    }
    private static void handleFocusAction() {
        if (!menuActive) {
            return;
        }
        if (hoveredCell != -1) {
            setHudLayout(7);
            int entry;
            // hoveredCell packs the row in the high 16 bits and the offset in the low 16 bits. Field
            // 0 selects a 4-short entryData record; if its bit 0 is set, field 9 is shown instead
            // of queuing the action in field 7.
            if ((entry = tileRows[hoveredCell >> 16][(hoveredCell & 0xFFFF) + 0]) != -1 && (entryData[entry * 4 + 0] & 1) == 1) {
                setObjectValue(8, 4, tileRows[hoveredCell >> 16][(hoveredCell & 0xFFFF) + 9]);
                selectedSlot = 0;
                targetSlot = 0;
                pushState(12);
                return;
            }
            enqueueAction(tileRows[hoveredCell >> 16][(hoveredCell & 0xFFFF) + 7]);
            return;
        } else {
            // The dialog action runs only once; it is cleared immediately after running.
            if (stateCode == 1890 && zoneAction != -1) {
                runAction(zoneAction, 0);
                zoneAction = -1;
                return;
            }
            // Because && binds tighter than ||, frame 2 or 4 picks template 4 whatever the sprite
            // is. Frame 0 picks it only when the sprite is uiSprites[2].
            if (getSprite(pointerSprites[0]) == uiSprites[2] && getSpriteAnim(pointerSprites[0]) == 0 || getSpriteAnim(pointerSprites[0]) == 2 || getSpriteAnim(pointerSprites[0]) == 4) {
                setSpriteTemplate(0, uiSprites[2], 4);
            } else {
                setSpriteTemplate(0, uiSprites[2], 5);
            }
            tickTimer(1);
            return;
        }
    }
    private static void clearLeftSlots() {
        showObject(7, 5);
        showObject(7, 7);
        showObject(7, 6);
    }
    private static void enableLeftSlot() {
        showObject(7, 1);
        showObject(7, 4);
        leftSlotEnabled = true;
        setVisible(leftSlotSprite, true);
    }
    private static void enableRightSlot() {
        showObject(7, 2);
        showObject(7, 3);
        rightSlotEnabled = true;
        setVisible(rightSlotSprite, true);
    }
    private static void disableLeftSlots() {
        hideObject(7, 5);
        hideObject(7, 7);
        hideObject(7, 6);
    }
    private static void disableLeftSlot() {
        hideObject(7, 1);
        hideObject(7, 4);
        leftSlotEnabled = false;
        setVisible(leftSlotSprite, false);
    }
    private static void disableRightSlot() {
        hideObject(7, 2);
        hideObject(7, 3);
        rightSlotEnabled = false;
        setVisible(rightSlotSprite, false);
    }
    private static void createLeftSlot() {
        // These key masks, 16384 and 32768, are the ones tested in checkSlotKeys.
        setObjectBits(7, 1, 16384, 0);
        setObjectBits(7, 4, 32768, 0);
        // The old sprite is hidden and unlocked before a new one is allocated; -1 means no sprite
        // is held.
        if (leftSlotSprite != -1) {
            setHidden(leftSlotSprite);
            clearLocked(leftSlotSprite);
            leftSlotSprite = -1;
        }
        leftSlotSprite = allocSpriteFull(uiSprites[9], 0, 20, 170, 0, 0, 2, false, false, -1, -1, 0);
    }
    private static void createRightSlot() {
        setObjectBits(7, 2, 16384, 0);
        setObjectBits(7, 3, 32768, 0);
        if (rightSlotSprite != -1) {
            setHidden(rightSlotSprite);
            clearLocked(rightSlotSprite);
            rightSlotSprite = -1;
        }
        rightSlotSprite = allocSpriteFull(uiSprites[9], 0, 137, 170, 0, 0, 2, false, false, -1, -1, 0);
    }
    private static void releaseLeftSlot() {
        if (leftSlotSprite != -1) {
            setHidden(leftSlotSprite);
            clearLocked(leftSlotSprite);
            leftSlotSprite = -1;
        }
        clearObjectBit(7, 1, 16384);
        clearObjectBit(7, 4, 32768);
    }
    private static void releaseRightSlot() {
        if (rightSlotSprite != -1) {
            setHidden(rightSlotSprite);
            clearLocked(rightSlotSprite);
            rightSlotSprite = -1;
        }
        clearObjectBit(7, 2, 16384);
        clearObjectBit(7, 3, 32768);
    }
    private static int createArrowSprite(int frame) {
        int sprite = allocSpriteFull(uiSprites[6], 0, 0, 0, frame, 0, 2, false, false, -1, -1, 0);
        // New item buttons start hidden.
        setVisible(sprite, false);
        return sprite;
    }
    private static void placeSideArrows(int leftX, int leftY, int rightX, int rightY) {
        setPosition(leftArrowSprite, leftX + 8, leftY);
        // Both markers are drawn 8 pixels right of the given x.
        setPosition(rightArrowSprite, rightX + 8, rightY);
        setVisible(leftArrowSprite, true);
        setVisible(rightArrowSprite, true);
    }
    private static void setHudLayout(int layout) {
        setObjectValue(7, 5, layout);
        // Layout 7 clears the extra bits; any other layout sets 8.
        setObjectBits(7, 7, layout == 7 ? 0 : 8, 60);
    }
    private static void refreshMenuPanels() {
        if (counters[5] >= 2) {
            hideObject(8, 7);
            hideObject(8, 8);
            // In this mode both panels shift 11 pixels left, from 96 to 85 and from 129 to 118.
            // This matches the x used for the popup in setCellLevel.
            setObjectRect(8, 9, 85, 18, 33, 12);
            setObjectRect(8, 10, 118, 16, 14, 16);
            // A zero tick only redraws the time without consuming any.
            tickTimer(0);
        } else {
            showObject(8, 7);
            showObject(8, 8);
            setObjectRect(8, 9, 96, 18, 33, 12);
            setObjectRect(8, 10, 129, 16, 14, 16);
        }
    }
    private static void setHudText(int textId, int mode) {
        setObjectValue(8, 3, mode);
        setObjectValue(8, 4, textId);
        // Bit 0 of flags 8 and 9 is set. Other bits are left unchanged.
        refreshFlags[8] |= 1;
        refreshFlags[9] |= 1;
    }
    private static void updateSlots(int textId, int layout, int left, int right) {
        // textId of -1 disables the left group. left and right enable their slot only when
        // equal to 1; any other value disables it.
        setHudLayout(layout);
        setObjectValue(7, 7, textId);
        if (textId != -1) {
            clearLeftSlots();
        }
        else {
            disableLeftSlots();
        }
        if (left == 1) {
            enableLeftSlot();
        }
        else {
            disableLeftSlot();
        }
        if (right == 1) {
            enableRightSlot();
        }
        else {
            disableRightSlot();
        }
        // This runs last, so object 6 ends flagged even after clearLeftSlots cleared it.
        hideObject(7, 6);
    }
    private static void checkSlotKeys() {
        if (!menuActive) {
            return;
        }
        // The 16384 key is tested first, so it wins when both keys are held. The pending dialog is
        // cleared whenever the menu is active.
        if (rightSlotEnabled && isKeyPressed(16384)) {
            runAction(18, 0);
        }
        else if (leftSlotEnabled && isKeyPressed(32768)) {
            runAction(6, 0);
        }
        zoneAction = -1;
    }
    private static void drawHudWindows() {
        if (infoBarShown) {
            redrawWindow(8, 0, 0);
        }
        // The top bit of the slot flags is masked off before comparing with 14.
        if (timerShown && counters[5] >= 2 && (stateStack[stateTop] & STATE_MASK) != 14) {
            redrawWindow(9, 0, 0);
        }
    }
    private static void tickTimer(int seconds) {
        if (counters[5] < 2) {
            return;
        }
        // timeLeft counts down in seconds and is shown as minutes and seconds; 125 shows as 2 and
        // 5. At zero or below, action 24577 is queued and the display is not updated.
        timeLeft -= seconds;
        if (timeLeft <= 0) {
            enqueueAction(24577);
        }
        else {
            setObjectValue(9, 1, timeLeft / 60);
            setObjectValue(9, 3, timeLeft % 60);
        }
    }
    private static void refreshGridStates() {
        boolean tile10Done = false;
        boolean tile11Done = false;
        for (int i = 0; i < 11; ++i) {
            short card;
            int tileRef;
            // Each tile reference packs the row in the high 16 bits and an offset of index times
            // 10 in the low 16 bits, since tile entries are 10 shorts wide. For example, i = 3
            // gives row 0, offset 30.
            if ((card = tileRows[(tileRef = (i >> 8) << 16 | (i & 0xFF) * 10 & 0xFFFF) >> 16][(tileRef & 0xFFFF) + 9]) != -1) {
                setTileFlag(tileRef, 0);
                // The tile's field 9 packs a card row in its high byte and an index in its low
                // byte; the index is scaled by 6 to match the card entry width. For example,
                // 0x0102 becomes row 1, offset 12.
                setCellState(card >> 8 << 16 | (card & 0xFF) * 6 & 0xFFFF, 1);
            }
            else {
                setTileFlag(tileRef, 0);
            }
        }
        // Entries are 10 shorts wide. State 64 maps to tile 11 and states 4 and 8 map to tile 10,
        // each only for the first matching entry. States 16 and 32 map to a tile taken from field
        // 5, minus 11521.
        for (int i = 0; i < entries.length / 10; ++i) {
            short state = entries[i * 10 + 0];
            int tile = -1;
            switch (state) {
                default: {
                    continue;
                }
                case 64: {
                    if (tile11Done) {
                        continue;
                    }
                    tile = 11;
                    tile11Done = true;
                    break;
                }
                case 16:
                case 32: {
                    tile = entries[i * 10 + 5] - 11521;
                    break;
                }
                case 4:
                case 8: {
                    if (tile10Done) {
                        continue;
                    }
                    tile = 10;
                    tile10Done = true;
                    break;
                }
            }
            if (tile != -1) {
                short card;
                int tileRef;
                if ((card = tileRows[(tileRef = (tile >> 8) << 16 | (tile & 0xFF) * 10 & 0xFFFF) >> 16][(tileRef & 0xFFFF) + 9]) != -1) {
                    setTileFlag(tileRef, 1);
                    setCellState(card >> 8 << 16 | (card & 0xFF) * 6 & 0xFFFF, 2);
                }
                else {
                    setTileFlag(tileRef, 1);
                }
            }
        }
    }
    private static void markActorTiles() {
        int count = actorData.length / 9;
        boolean marked = false;
        for (int i = 0; i < count; ++i) {
            // Only actors of type 2 or more that are linked to a tile (field 5 not -1) and whose
            // tile lacks flag bit 0 are marked.
            short type = actorData[i * 9 + 0];
            short tile;
            if ((tile = actorData[i * 9 + 5]) != -1) {
                int tileRef = (tile >> 8) << 16 | (tile & 0xFF) * 10 & 0xFFFF;
                short card = tileRows[tileRef >> 16][(tileRef & 0xFFFF) + 9];
                int cardRef = card >> 8 << 16 | (card & 0xFF) * 6 & 0xFFFF;
                if (type >= 2 && (tileRows[tileRef >> 16][(tileRef & 0xFFFF) + 1] & 1) != 1) {
                    marked = true;
                    setTileFlag(tileRef, 1);
                    if (card != -1) {
                        setCellState(cardRef, 2);
                    }
                }
            }
        }
        // Action 0 is queued once, however many actors were marked.
        if (marked) {
            enqueueAction(0);
        }
    }
    private static void loadSceneHeader(int entryId) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(entryId)));
        // screenLayout is filled in place, so its existing length sets how many shorts are read.
        readShorts(screenLayout, 0, dataInputStream, screenLayout.length);
        slotSpriteIds = readShortArray(dataInputStream, 2);
        gridSlots = readShortArray(dataInputStream, 2);
        selectionRects = readShortArray(dataInputStream, 5);
        sceneObjects = readShortMatrix(dataInputStream, 6);
    }
    private static void clearSceneHeader() {
        slotSpriteIds = null;
        gridSlots = null;
        selectionRects = null;
        sceneObjects = null;
    }
    private static void loadSlotSprites(int slot) {
        slotSprites[slot] = createSprite(slotSpriteIds[slot * 2 + 0], slotSpriteIds[slot * 2 + 1], false, false);
        // The palette comes from the same field that was passed to createSprite.
        slotSprites[slot].currentPalette = slotSpriteIds[slot * 2 + 1];
    }
    private static void clearSlotSprites() {
        if (slotSprites != null) {
            slotSprites = null;
        }
    }
    private static void loadTiles(int entryId) {
        tileRows = readShortMatrix(new DataInputStream(new ByteArrayInputStream(readEntry(entryId))), 10);
    }
    private static void clearTiles() {
        tileRows = null;
    }
    private static void loadCellData(int entryId) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(entryId)));
        readInts(onceActions, 0, dataInputStream, 1);
        actionRules = readIntMatrix(dataInputStream, 1);
        sceneRules = readIntMatrix(dataInputStream, 1);
        actions = readShortArray(dataInputStream, 3);
        altActionGroups = readShortMatrix(dataInputStream, 1);
    }
    private static void clearCellData() {
        short n = 0;
        // Only every second queue entry is cleared
        while (n < 64) {
            actionQueue[n] = -1;
            n = (short)(n + 2);
        }
        actionWritePos = (actionReadPos = (short)0);
        actions = null;
        altActionGroups = null;
        sceneRules = null;
        actionRules = null;
    }
    private static void loadBoardData() {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(73)));
        cellStates = readShortMatrix(dataInputStream, 2);
        actorData = readShortArray(dataInputStream, 9);
        levelItems = readShortMatrix(dataInputStream, 1);
        initSlots();
    }
    private static void loadAnimData() {
        entryData = readShortArray(new DataInputStream(new ByteArrayInputStream(readEntry(74))), 4);
        // The animation counters restart whenever entry data is reloaded.
        selectedSlot = 0;
        targetSlot = 0;
    }
    private static void loadRecipes() {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(71)));
        entries = readShortArray(dataInputStream, 10);
        groups = readShortMatrix(dataInputStream, 1);
    }
    private static void loadDialogTree(int entryId) {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(entryId)));
        dialogNodes = readShortArray(dataInputStream, 4);
        dialogLinks = readShortMatrix(dataInputStream, 1);
    }
    private static void clearDialogTree() {
        dialogLinks = null;
        dialogNodes = null;
    }
    private static void loadStageData() {
        // Each read consumes the next block of the entry, so the read order must follow the
        // entry's layout.
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readEntry(69)));
        windowSoftkeys = readShortMatrix(dataInputStream, 3);
        windowObjects = readShortMatrix(dataInputStream, 8);
        dialogTemplates = readShortArray(dataInputStream, 13);
        menuRows = readShortMatrix(dataInputStream, 4);
        softkeyTable = readShortArray(dataInputStream, 2);
    }
    private static void loadHelpPages() {
        pageEntries = readShortMatrix(new DataInputStream(new ByteArrayInputStream(readEntry(75))), 4);
        selectedSlot = 0;
        targetSlot = 0;
    }
    private static void initLayers(int duration, int h, int mode) {
        setEffect(0, 1, duration, 0, 0, 176, h, 0, mode);
        // The second layer starts at x 208 with a fixed offset of -48 instead of h.
        setEffect(1, 1, duration, 0, 208, 176, -48, 0, mode);
        for (int i = 0; i < barCaptions.length; ++i) {
            // -1 marks a frame slot as empty.
            barCaptions[i] = -1;
        }
        setFontPalette(fonts[0], 0);
        setSoftkeyPalette(fonts[0].currentPalette);
    }
    private static void showLayers(int duration) {
        setEffect(0, 1, duration, 0, 0, 176, 0, 0, 0);
        setEffect(1, 1, duration, 0, 208, 176, 0, 0, 0);
        setFontPalette(fonts[0], 8);
        setSoftkeyPalette(fonts[0].currentPalette);
    }
    private static void setCellType(int cellRef, int type) {
        setCellState(cellRef, 2);
        // Only the low byte of field 2 is kept, so its high byte is cleared when it is written
        // back.
        int lowByte = sceneObjects[(cellRef & 0xFFFF0000) >> 16][(cellRef & 0xFFFF) + 2] & 0xFF;
        // Types 3 and 4 also consume event 5.
        if (type == 4 || type == 3) {
            consumeEvent(5);
        }
        sceneObjects[(cellRef & 0xFFFF0000) >> 16][(cellRef & 0xFFFF) + 2] = (short)lowByte;
        sceneObjects[(cellRef & 0xFFFF0000) >> 16][(cellRef & 0xFFFF) + 3] = (short)type;
    }
    private static boolean setEventFlag(int spawn, int flag) {
        if ((eventRecords[spawn * 7 + 0] & 0xFF) != flag) {
            // Only the low byte holds the flag, and the high byte is kept. For example, 0x1234 set
            // to 5 becomes 0x1205.
            eventRecords[spawn * 7 + 0] &= 0xFFFFFF00;
            eventRecords[spawn * 7 + 0] |= (short)flag;
            return true;
        }
        return false;
    }
    private static boolean setEntryState(int offset, int state) {
        // The changed result compares the whole previous short, high byte included, with state.
        // It does not compare only the low byte.
        short old = entryData[offset + 0];
        // offset indexes entryData directly, with no stride of 4 applied.
        entryData[offset + 0] &= 0xFFFFFF00;
        entryData[offset + 0] |= (short)state;
        if (old != state) {
            return true;
        }
        return false;
    }
    // A packed reference holds the row in the high 16 bits and the offset in the low 16 bits
    private static void setCellState(int cellRef, int state) {
        sceneObjects[(cellRef & 0xFFFF0000) >> 16][(cellRef & 0xFFFF) + 0] = (short)state;
    }
    private static boolean setItemState(int item, int state) {
        // Nothing happens, and false is returned, unless the low-byte state actually changes. Only
        // states 4, 16 and 64 update a row.
        if ((entries[item * 10 + 0] & 0xFF) != state) {
            int newState = state & 0xFF;
            entries[item * 10 + 0] &= 0xFFFFFF00;
            entries[item * 10 + 0] |= (short)newState;
            showSpawnCounts(eventId);
            SoundPlayer.play(348);
            if (newState == 4) {
                pushDialog(12034, getItemTitle(item), 4);
                if (infoBarShown && !paused) {
                    allocSpriteFull(uiSprites[6], 0, 4, 18, 8, 0, 1, false, false, -1, -1, 0);
                }
            }
            else if (newState == 16) {
                pushDialog(12042, getItemTitle(item), 4);
            }
            else if (newState == 64) {
                countItemHit(item);
                pushDialog(12032, getItemTitle(item), 4);
            }
            // Conditions of kind 1 are applied after the new state is stored, so they see the
            // updated value.
            int condition = packCondition(1, newState, item);
            applyConditions(sceneRules, condition, -1);
            applyConditions(globalRules, condition, -1);
            return true;
        }
        return false;
    }
    private static void setCellLevel(int cell, int level) {
        int group = cell >> 8;
        int index;
        // The level only ever rises; an equal or lower level changes nothing and fires no
        // conditions. cell packs the group in its high byte and the index in its low byte, so
        // 0x0107 means group 1, index 7.
        if ((cellStates[group][(index = (cell & 0xFF)) * 2 + 0] & 0xFF) < level) {
            cellStates[group][index * 2 + 0] &= 0xFFFFFF00;
            cellStates[group][index * 2 + 0] |= (short)level;
            int condition = packCondition(2, level, cell);
            applyConditions(sceneRules, condition, -1);
            applyConditions(globalRules, condition, -1);
            addSlot(group, index);
            // groupKey restores the group to the high byte, so 256 means group 1. Groups 0, 2 and 10
            // to 14 get no sound or row update at level 1.
            int groupKey = group << 8;
            // Feedback fires only for indices above 4.
            if (index > 4) {
                if (level == 1) {
                    countCellHit(cell);
                    if (groupKey == 256) {
                        SoundPlayer.play(349);
                        pushDialog(12037, cellStates[group][index * 2 + 1], 9);
                        if (infoBarShown && !paused && !isObjectEnabled(8, 13)) {
                            allocSpriteFull(uiSprites[6], 0, counters[5] < 2 ? 96 : 85, 18, 9, 0, 1, false, false, -1, -1, 0);
                        }
                    }
                    else if (groupKey != 512 && groupKey != 0 && groupKey != 2560 && groupKey != 2816 && groupKey != 3072 && groupKey != 3328 && groupKey != 3584) {
                        SoundPlayer.play(349);
                        pushDialog(12035, cellStates[group][index * 2 + 1], 11);
                    }
                }
                else if (level == 2 && groupKey == 256) {
                    showBonusCounts(eventId);
                    pushDialog(12041, cellStates[group][index * 2 + 1], 9);
                }
            }
        }
    }
    private static void markCellPair(int first, int second) {
        // The first reference becomes state 1 and the second state 2. Swapping the arguments swaps
        // the roles.
        setCellState(first, 1);
        setCellState(second, 2);
    }
    private static void setTileFlag(int tileRef, int value) {
        int flag = value & 0xFF;
        tileRows[tileRef >> 16][(tileRef & 0xFFFF) + 1] &= 0xFFFFFF00;
        tileRows[tileRef >> 16][(tileRef & 0xFFFF) + 1] |= (short)flag;
    }
    private static void setTilePair(int first, int second) {
        // The first tile's flag is cleared before the second is set. If both refer to the same
        // tile, it ends with flag 1.
        setTileFlag(first, 0);
        setTileFlag(second, 1);
    }

    /**
     * Finds the first selectable tile under the cursor and stores it in hoveredCell, or -1 if there
     * is none. Side effects (HUD value, queued tile action) happen only when the result differs
     * from the previous one.
     */
    private static void findHoveredTile(int row) {
        if (tileRows == null) //если не генерирована сетка
        {
            return;
        }
        if (paused) {
            return;
        }

        int oldhit = hoveredCell;
        hoveredCell = -1;
        int i;
        int minRow;

        i = row;
        minRow = row;

        // With -1, every row from gridSlots.length / 2 - 1 down to 0 is scanned. Otherwise only
        // the given row is checked.
        if (row == -1) {
            i = gridSlots.length / 2 - 1;
            minRow = 0;
        }
        // The loop test on hoveredCell ends the scan at the first hit, so higher rows win over lower
        // ones.
        for (; i >= minRow && hoveredCell == -1; i--) {
            if (tileRows[i] == null) {
                continue;
            }
            boolean hit = false;
            // The row position is taken relative to slot 0, so pointerPosX stays the origin of row 0.
            int sx = pointerPosX + (getViewOffset(i) - getViewOffset(0));
            int sy = pointerPosY;

            for (int k = 0, size = tileRows[i].length / 10; k < size; k++) {
                int rawIdx = 10 * k;
                // Packs the row into the high 16 bits and the record offset into the low 16. For
                // example, row 3, record 2 gives 3 << 16 | 20 = 0x00030014. tileRows records are
                // 10 shorts long.
                int idx = i << 16 | rawIdx & 0xffff;
                // With no drag size this is a point test at the cursor. Otherwise a dragX by dragY
                // box, centred horizontally on the cursor, is tested for overlap.
                hit = (dragX == 0 && dragY == 0) ? pointInRect(sx, sy, tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 2], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 3], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 4], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 5]) : rectsOverlap(sx - (dragX >> 1), sy, dragX, dragY, tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 2], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 3], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 4], tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 5]);
                if (hit) {
                    short tileFlags = tileRows[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 1];
                    short state = (short) (tileFlags & 0x000000ff);

                    // A tile counts only when the low byte of field 1 is 1 and one of its upper
                    // bits matches the hotspotMask mask.
                    if (state == 1) {
                        if ((tileFlags & hotspotMask) != 0) {
                            hoveredCell = idx;
                            break;
                        }
                    }
                }
            }
        }
        short hudValue = -1;
        if (hoveredCell != -1) {
            hudValue = tileRows[(hoveredCell & 0xffff0000) >> 16][(hoveredCell & 0x0000ffff) + 8];

            // Holding the cursor on the same tile neither rewrites the HUD nor queues the tile's
            // action again.
            if (oldhit != hoveredCell) {
                setObjectValue(8, 4, hudValue);
                if (hotspotMask == 0x00000100) {
                    setHudLayout(6);
                    showObject(7, 6);

                    if (eventId == 0) {
                        updateSelection();
                        // Written again after updateSelection, so this value is the one left in
                        // object 4 of table 8.
                        setObjectValue(8, 4, hudValue);
                    }
                }
                enqueueAction(tileRows[(hoveredCell & 0xffff0000) >> 16][(hoveredCell & 0x0000ffff) + 6]);
            }
        } else {
            if (oldhit != -1) {
                if (hotspotMask == 0x00000100) {
                    setHudLayout(5);
                }
            }

            // With nothing hovered, the HUD value is cleared and the object is flagged, unless
            // isStill reports true.
            boolean still = isStill();
            if (!still) {

                setObjectValue(8, 4, -1);
                hideObject(7, 6);
            }

        }
    }

    /**
     * Returns field 2 of the entryData record (stride 4) named by field 0 of the hovered tile.
     * Returns -1 when nothing is hovered or field 7 of the tile is -1.
     */
    private static int getHoveredEntryValue() {
        short value = -1;
        if (hoveredCell != -1) {
            int hit = hoveredCell;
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
        int old = dialogNodes[idx + 1] & 0xff;
        if (state == 1 && old >= 2) {
            return false;
        }
        dialogNodes[idx + 1] &= ~0xff;
        dialogNodes[idx + 1] |= state;
        return old != state;
    }

    /**
     * A group of -1 addresses dialogNodes directly (4 shorts per record); "on" stores 0 and "off"
     * stores 1. Other groups write into saveBuffer and mark the group as changed at index group -
     * 1, so group must be at least 1.
     */
    private static void setVisited(int group, int idx, boolean on) {
        if (group == -1) {
            setTileRowState(idx << 2, on ? 0 : 1);
            refreshOptionList();
            return;
        }
        int offset = sumSaveSizes(group);
        saveBuffer[offset + idx] = (byte) (on ? 0 : 1);
        saveBuffer[group - 1] = 1;
    }

    /**
     * Adds one action to the 64-entry ring queue, expanding group references recursively. -1 is
     * ignored.
     */
    private static void enqueueAction(int action) {
        if (action != -1) {
            if ((action & 0x2000) == 0x2000) {
                // ссылка на группу: ставим в очередь все её действия
                short[][] groupTable = (action & 0x6000) == 0x6000 ? actionGroups : altActionGroups;
                // 0x6003 expands actionGroups[3], and 0x2003 expands altActionGroups[3]. Entries
                // inside a group may be group references themselves.
                short group = (short) (action & ~0x6000);
                for (int i = 0; i < groupTable[group].length; i++) {
                    enqueueAction(groupTable[group][i]);
                }
                return;
            }
            // actionWritePos is the write index and actionReadPos the read index. The queue is empty
            // when they are equal, and both wrap at 64.
            actionQueue[actionWritePos++] = (short) action;
            if (actionWritePos == 64) {
                actionWritePos = 0;
            }
        }
    }

    /**
     * Removes the front entry, overwriting it with -1. Returns false if the queue was already
     * empty.
     */
    private static boolean skipAction() {
        if (actionReadPos == actionWritePos) {
            return false;
        }
        actionQueue[actionReadPos++] = -1;
        if (actionReadPos == 64) {
            actionReadPos = 0;
        }
        return true;
    }

    /**
     * The first entry whose type matches stays at the front and is not removed.
     */
    private static void skipActionsUntil(int type) {
        while (actionReadPos != actionWritePos) {
            if (peekAction(0) == type) {
                return;
            }
            if (!skipAction()) {
                return;
            }
        }
    }

    /**
     * Each entry indexes a 3-short record: type, arg1, arg2. Entry 0x1005 reads globalActions[15 +
     * field], and entry 5 reads actions[15 + field].
     */
    private static short peekAction(int field) {
        short entry = actionQueue[actionReadPos];
        short[] table = actions;
        // бит 0x1000 выбирает вторую таблицу действий
        if ((entry & 0x1000) == 0x1000) {
            entry &= ~0x1000;
            table = globalActions;
        }
        return table[entry * 3 + field];
    }

    /**
     * Runs queued actions in order. An action is removed only after it has run, so actions it
     * enqueues go behind it. An action reporting no success stays at the front and is retried on
     * the next call.
     */
    private static void runActions() {

        while (actionReadPos != actionWritePos) {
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
            int code;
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
                    sceneObjects[(idx & 0xffff0000) >> 16][(idx & 0x0000ffff) + 3] = 1;
                    break;
                case 2:
                    sendOption(arg1, arg2);
                    break;

                case 3:
                    // The timer tick applies only to arg1 == 1 with arg2 from 1 to 8.
                    if (arg1 == 1 && (arg2 > 0 && arg2 < 9)) {
                        tickTimer(20);
                    }
                    setScrollTarget(arg1, arg2);
                    break;

                case 4:
                    if (setEventFlag(arg1, arg2)) {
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

                    if (setEntryState(value, arg2)) {
                        collectSlots();
                        if (arg2 == 1) {
                            pushDialog(12040, entryData[value + 1], 4);
                        }
                    }
                    break;

                case 10:
                    idx = arg1;
                    value = arg2;

                    if (setSlotValue(idx, value)) {
                        if (arg2 >= 2) {
                            pushDialog(12039, getActorTitle(idx), 4);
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
                            recordSaved = true;
                        }
                        showLayers(1);
                        runAction(36, 0);
                        runAction(1, 0);
                        pushState(6);
                        refreshScore();
                    } else {
                        runAction(36, 0);
                        openPage(19, 64, false);
                    }
                    break;

                case 13:
                    enqueueAction(arg1);
                    break;
                case 14:
                    awaitingInput = true;
                    enqueueEvent(272);
                    break;

                case 15:
                    startWipe(arg1, arg2, true);
                    break;
                case 16:
                    startWipe(arg1, arg2, false);
                    break;
                case 17:
                    startFlash(arg1, arg2);
                    SoundPlayer.play(350);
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
                    setScrollBounds(arg1 * 16 * 100 / 16 / 100, arg2 * 16 * 100 / 16 / 100);
                    break;

                case 27:
                    flipAtCursor();
                    break;
                case 28:
                    answerChanged = true;
                    setStateCode(101);
                    answerAction = arg2;
                    // arg1 carries a 4-digit value above 2 low bits that select the event. 4937
                    // gives code = 1234, digits 1, 2, 3, 4, and event 4937 & 3 = 1.
                    code = arg1 >> 2;

                    expectedDigits[0] = (byte) (code / 1000);
                    expectedDigits[1] = (byte) ((code % 1000) / 100);
                    expectedDigits[2] = (byte) ((code % 100) / 10);
                    expectedDigits[3] = (byte) (code % 10);
                    for (int i = 0; i < 4; i++) {
                        answerBuf[i] = (byte) 0;
                    }
                    sendOption(arg1 & 3, 0);
                    break;

                case 29:
                    SoundPlayer.play(arg1);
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
                    dataPos = savedDataPositions[stateTop + 1];
                    putInt(dataBytes, dataPos, arg1);
                    dataPos += 4;
                    putInt(dataBytes, dataPos, arg2);
                    dataPos += 4;

                    pushState(3);
                    break;
                case 33:
                    System.arraycopy(dialogTemplates, arg1 * 13, dialogStack, dialogDepth * 13, 13);
                    if (arg2 > 0 && arg2 != -1) {
                        dialogStack[dialogDepth * 13 + 1] = arg2;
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
                        hidePointerSprites();
                    } else if (idx == 0) {
                        showPointerSprites();
                    }
                    break;

                case 37:
                    idx = arg1;
                    setStateCode(idx);
                    break;

                case 38:
                    barCaptions[arg2] = arg1;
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
                        dialogStack[dialogDepth * 13 + arg1] = arg2;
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
                    hoveredCell = -1;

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
                    dataPos = savedDataPositions[stateTop + 1];
                    putInt(dataBytes, dataPos, arg1);
                    dataPos += 4;
                    changeState(5, true);
                    break;

                case 50:
                    pendingAction = arg2;
                    // Writes at the current dataPos without resetting it, so it continues after
                    // whatever was written before.
                    putShort(dataBytes, dataPos, arg1);
                    dataPos += 2;
                    pushState(13);
                    break;

                case 51:
                    optionFlags &= 0xfffffffb;

                    if (panelCursorSprite != -1) {
                        setHidden(panelCursorSprite);
                        clearLocked(panelCursorSprite);
                        panelCursorSprite = -1;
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
                    applyConditions(actionRules, -1, arg1);
                    break;

                case 54:
                    // действие остаётся в очереди, пока условие не выполнено
                    success = false;
                    // waitEvent names an event that must be consumed before the wait ends. Case 5
                    // waits on frames instead.
                    int waitEvent = -1;
                    idx = arg1;

                    switch (idx) {

                        case 0:
                            if (isStill()) {
                                success = true;
                            }
                            break;
                        case 1:
                            waitEvent = 17;
                            if (hasEvent(17)) {
                                setSoftkeyActions(rightSoftkey, 0);
                            } else {
                                setSoftkeyActions(rightSoftkey, 13);
                            }

                            break;
                        case 2:
                            waitEvent = 13;
                            break;

                        case 3:
                            waitEvent = 11;
                            break;

                        case 4:
                            waitEvent = 10;
                            break;

                        case 5:
                            // The first run records the start frame. The wait ends once arg2 * 12
                            // frames have passed, for example 36 frames for arg2 = 3. The start is
                            // then reset to -1 so the next wait starts fresh.
                            if (waitStartFrame == -1) {
                                waitStartFrame = frameCount;
                                break;
                            }
                            elapsed = frameCount - waitStartFrame;
                            if ((elapsed / 12) >= arg2) {
                                waitStartFrame = -1;
                                success = true;
                            }
                            break;

                        case 6:
                            waitEvent = 12;
                            break;
                        case 7:
                            waitEvent = 5;
                            break;
                        case 8:
                            waitEvent = 14;
                            break;
                    }
                    if (waitEvent != -1) {
                        if (consumeEvent(waitEvent)) {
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
    private static void queueActionOnce(int index) {
        if ((onceActions[index] & 0x00008000) != 0x00008000) {
            enqueueAction(onceActions[index]);
            onceActions[index] |= 0x00008000;
        }
    }

    /**
     * Ignored when windowSoftkeys is not loaded or type is -1.
     */
    private static void setTrigger(int type) {
        if (windowSoftkeys != null && type != -1) {
            stateWindows[stateTop] = type;
            updateTrigger(stateTop);
        }
    }

    /**
     * Setting bit 1 in flags makes the next redrawWindow redraw the full screen.
     */
    private static void updateTrigger(int stateIndex) {
        if (stateWindows[stateIndex] != -1) {
            refreshFlags[stateWindows[stateIndex]] |= 0x00000001;
            setSoftkeyActions(windowSoftkeys[stateWindows[stateIndex]][0], windowSoftkeys[stateWindows[stateIndex]][1]);
            setSoftkeyBar(0, windowSoftkeys[stateWindows[stateIndex]][2]);
        }
    }

    /**
     * windowObjects records are 8 shorts: type, value, flags, x, y, w, h. n counts records, and only
     * the first record whose type matches is marked active.
     */
    private static void flagMatchingOption(int slot, int code) {
        int length = windowObjects[slot].length;
        for (int i = 0, n = 0; i < length; i += 8, n++) {
            int idx = i + 0;
            short type = windowObjects[slot][idx];
            if (type == code) {
                activeBits[slot] |= (1 << n);
                break;
            }
        }
    }

    /**
     * Only a real change stores the value, sets flag 0x2000 and marks the object active.
     */
    private static void setObjectValue(int slot, int objIndex, int val) {
        int idx = objIndex * 8 + 1;

        if (windowObjects[slot][idx] != val) {
            windowObjects[slot][idx] = (short) val;
            setObjectBits(slot, objIndex, 0x00002000, 0x00000000);
        }
    }

    /**
     * Clears the bitsOff bits, then sets the bitsOn bits, so a bit in both ends up set.
     */
    private static void setObjectBits(int slot, int objIndex, int bitsOn, int bitsOff) {
        int idx = objIndex * 8 + 2;

        // The object index is a bit number in an int, so it must be below 32.
        activeBits[slot] |= 1 << objIndex;
        windowObjects[slot][idx] &= ~(short) bitsOff;
        windowObjects[slot][idx] |= (short) bitsOn;
    }

    private static boolean hasObjectBit(int slot, int objIndex, int bitMask) {
        int idx = objIndex * 8 + 2;
        return (windowObjects[slot][idx] & bitMask) != 0x00000000;
    }

    private static void setObjectRect(int slot, int objIndex, int x, int y, int w, int h) {
        int idx = objIndex * 8;
        activeBits[slot] |= (1 << objIndex);
        windowObjects[slot][idx + 3] = (short) x;
        windowObjects[slot][idx + 4] = (short) y;
        windowObjects[slot][idx + 5] = (short) w;
        windowObjects[slot][idx + 6] = (short) h;
    }

    private static void loadClipRect(int slot, int objIndex) {
        int idx = objIndex * 8;
        clipRect[0] = windowObjects[slot][idx + 3];
        clipRect[1] = windowObjects[slot][idx + 4];
        clipRect[2] = windowObjects[slot][idx + 5];
        clipRect[3] = windowObjects[slot][idx + 6];

    }

    /**
     * Unlike setObjectBits, this does not set the object's activeBits bit.
     */
    private static void clearObjectBit(int slot, int objIndex, int bitMask) {
        int idx = objIndex * 8 + 2;
        windowObjects[slot][idx] &= (short) (~bitMask);
    }

    /**
     * The object is marked active only if flag 0x1000 was actually set.
     */
    private static void showObject(int slot, int objIndex) {
        int idx = objIndex * 8 + 2;
        int oldVal = windowObjects[slot][idx];
        if ((oldVal & 0x00001000) == 0x00001000) {
            activeBits[slot] |= (1 << objIndex);
            windowObjects[slot][idx] &= ~(0x00001000);
        }
    }

    private static void hideObject(int slot, int objIndex) {
        int idx = objIndex * 8 + 2;
        int oldVal = windowObjects[slot][idx];
        if ((oldVal & 0x00001000) != 0x00001000) {
            activeBits[slot] |= (1 << objIndex);
            windowObjects[slot][idx] |= 0x00001000;
        }
    }

    /**
     * Flag 0x1000 means disabled. An object counts as enabled while that flag is clear.
     */
    private static boolean isObjectEnabled(int slot, int objIndex) {
        int flag = 1;
        int idx = objIndex * 8 + 2;
        flag = windowObjects[slot][idx];
        flag = (flag & 0x00001000) != 0x00001000 ? 1 : 0;

        return flag == 1;
    }

    /**
     * Sets the clip for one layer from its flags, draws it, then clears the flags. Bit 1 (full
     * screen) wins over bit 2 (moved area), which wins over bit 4 (clipRect).
     */
    private static void redrawWindow(int slot, int x, int y) {
        boolean clipped = false;

        clipOriginX = x;
        clipOriginY = y;

        int flags = refreshFlags[slot];

        if ((flags & 0x00000001) == 0x00000001) {
            // clipRect intersects with the clip just set, so the clip stays exactly this
            // rectangle.
            clipGraphics.setClip(0, 0, 176, 208);
            clipGraphics.clipRect(0, 0, 176, 208);
            activeBits[slot] |= 0xffffffff;
            softkeysDirty = true;
        } else if ((flags & 0x00000002) == 0x00000002) {

            // Covers both the old and the new position. prevPos (10,20), pointerPos (30,25) and a 16 by
            // 12 clip size give x 10, y 20, w 36, h 17 before the screen offset.
            int clx = Math.min(prevPosX, pointerPosX);
            int cly = Math.min(prevPosY, pointerPosY);
            int w = (Math.abs(prevPosX - pointerPosX)) + pointerWidth;
            int h = (Math.abs(prevPosY - pointerPosY)) + pointerHeight;

            int tx = -viewX + (screenWidth >> 1) + screenX - (pointerWidth >> 1);

            int ty = -viewY + (screenHeight >> 1) + screenY;

            clipGraphics.setClip(clx + tx, cly + ty, w, h);
            clipGraphics.clipRect(clx + tx, cly + ty, w, h);
            clipped = true;
            activeBits[slot] |= 0xffffffff;
        } else if ((flags & 0x00000004) == 0x00000004) {
            // clipRect must already hold the wanted rectangle, for example from loadClipRect.
            clipGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            clipGraphics.clipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            clipped = true;
            activeBits[slot] |= 0xffffffff;
        }

        drawEntities(slot, clipped);
        // Each request draws once. A layer is drawn again only after new flags are set.
        refreshFlags[slot] = 0x00000000;
    }


    /**
     * Ids 14 and 20 share uiSprites[6]; 22 and any other id give null.
     */
    private static BitmapFont spriteForId(int id) {
        switch (id) {
            case 14:
                return uiSprites[6];
            case 15:
                return buttonSprites[1];
            case 18:
                return uiSprites[3];
            case 19:
                return uiSprites[4];
            case 20:
                return uiSprites[6];
            case 21:
                return buttonSprites[4];
            case 23:
                return buttonSprites[6];
            case 24:
                return buttonSprites[7];
            case 17:
                return uiSprites[0];
            case 16:
                return uiSprites[1];
            case 25:
                return buttonSprites[8];
        }
        return null;
    }

    private static void drawEntity(int slot, int entityId, boolean clipped) {
        // each entity record holds 8 shorts
        int base = entityId * 8;

        // Record layout: 0 type, 1 value, 2 flags, 3 x, 4 y, 5 width, 6 height, 7 parent index or
        // -1. x and y are offsets from clipOriginX and clipOriginY.
        short type = windowObjects[slot][base + 0];
        short value = windowObjects[slot][base + 1];
        short relX = windowObjects[slot][base + 3];
        short relY = windowObjects[slot][base + 4];
        short width = windowObjects[slot][base + 5];
        short height = windowObjects[slot][base + 6];
        short flags = windowObjects[slot][base + 2];
        short parent = windowObjects[slot][base + 7];
        int objX = relX + clipOriginX;
        int objY = relY + clipOriginY;

        int clipX;
        int clipY;
        int clipW;
        int clipH;
        // A nested call (clipped) for an entity without 0x2000, 0x4000 or 0x8000 draws only inside
        // the clip its caller already set. Any other call replaces the clip with the entity's own
        // rectangle.
        if (clipped && (flags & 0x2000) != 0x2000 &&
                (flags & 0x4000) != 0x4000 &&
                (flags & 0x8000) != 0x8000) {
            int oldClipX = clipGraphics.getClipX();
            int oldClipY = clipGraphics.getClipY();
            int oldClipWidth = clipGraphics.getClipWidth();
            int oldClipHeight = clipGraphics.getClipHeight();

            int newX = clamp(objX, oldClipX, oldClipX + oldClipWidth);
            int newY = clamp(objY, oldClipY, oldClipY + oldClipHeight);
            int newWidth = clamp(objX + width,
                    oldClipX, oldClipX + oldClipWidth)
                    - newX;
            int newHeight = clamp(objY + height,
                    oldClipY, oldClipY + oldClipHeight)
                    - newY;

            // Returning here skips the bit clearing at the end, so the entity stays in activeBits
            // and is tried again on a later pass.
            if (newWidth <= 0 || newHeight <= 0) {
                return;
            }

            clipGraphics.setClip(newX, newY, newWidth, newHeight);
            clipX = newX;
            clipY = newY;
            clipW = newWidth;
            clipH = newHeight;
        } else {
            clipGraphics.setClip(objX, objY, width, height);
            clipX = objX;
            clipY = objY;
            clipW = width;
            clipH = height;
        }

        clipGraphics.clipRect(clipX, clipY, clipW, clipH);

        // This call also draws the parent first, and the clip the parent leaves stays in force for
        // this entity.
        if (shouldSkipEntity(slot, entityId, parent, flags)) {
            return;
        }

        switch (type) {
            case 0:
                drawTextById(value,
                        objX, objY, width, height,
                        flags);
                break;
            case 1:
                writeDigits(value, digitText, 2);
                drawTextLine(digitText,
                        objX, objY, width, height,
                        flags, 0);
                break;
            case 2:
                drawMenuEntries(objX, objY,
                        width, height, flags);
                break;
            case 3:
                drawPanel(objX, objY,
                        width, height,
                        -1, -1, false);
                break;
            case 4: {
                // Arrows appear only when the list is scrolled or its last entry is not the last
                // one shown. Up also needs the cursor past 0, and down needs an entry below the
                // cursor.
                boolean scrollable = firstShownEntries[activeSlot] != 0 || lastShownEntries[activeSlot] + 1 != cellCounts[activeSlot];
                placeScrollArrows(objX, objY,
                        height, scrollable && cursorIndexes[activeSlot] > 0,
                        scrollable && cursorIndexes[activeSlot] + 1 < cellCounts[activeSlot]);
                break;
            }
            case 5: {
                byte[] text;
                text = getText(value);

                // Total wrapped lines are compared with the lines drawn from creditsLine, and
                // creditsLinesShown counts the lines still below. The rightmost 9 px are kept for
                // the arrows, and the text starts 4 px lower.
                byte totalLines = (byte)fonts[flags & 0x3].wrapText(text, width - 9);
                byte drawnLines = (byte)drawTextLine(text,
                        objX, objY + 4,
                        width - 9, height,
                        flags, creditsLine);
                creditsLinesShown = (byte)(totalLines - drawnLines);

                placeScrollArrows(objX + width - 9, objY,
                        height, creditsLine > 0, creditsLine + drawnLines < totalLines);
                break;
            }
            case 6:
                drawFilledRect(objX, objY, width, height, value, flags);
                break;
            case 7:
                drawGradient(objX, objY,
                        width, height, value, flags, false, false);
                break;
            case 8:
                drawGradient(objX, objY,
                        width, height, value, flags, true, false);
                break;
            case 9:
                drawGradient(objX, objY,
                        width, height, value, flags, false, true);
                break;
            case 10:
                drawGradient(objX, objY,
                        width, height, value, flags, true, true);
                break;
            case 11:
                drawTicks(objX, objY, width, height, value);
                break;
            case 12: {
                // countUpSteps[6] is the digit being counted, countUpSteps[0..5] the steps left per digit
                byte digit = countUpSteps[6];
                // One step per draw: digit d adds 10^d per call until its count reaches 0, then
                // the post-decrement leaves -1 and moves to the next digit. A digit already at -1
                // ends the count. For example, {3,2,-1} adds 1 three times and 10 twice, 23 in
                // all.
                if (digit < 6) {
                    if (countUpSteps[digit] == -1) {
                        countUpSteps[6] = 6;
                    } else {
                        int step = 1;
                        for (int i = 0; i < digit; i++) {
                            step = step * 10;
                        }
                        if (countUpSteps[digit]-- == 0) {
                            countUpSteps[6]++;
                        } else {
                            countUpValue += step;
                        }
                    }
                }
                writeDigits(countUpValue, digitText, 1);
                drawTextLine(digitText, objX, objY, width, height, flags, 0);
                break;
            }
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                // Type 22 maps to no sprite, so it draws nothing.
                BitmapFont sprite = spriteForId(type);
                drawSprite(sprite, value,
                        objX, objY, width, height, flags);
                break;
            }
            default:
                break;
        }

        // activeBits is an int, so entity indexes must stay below 32, since 1 << 32 wraps to bit
        // 0. Entities with 0x4000 or 0x8000 stay active after drawing; others are drawn once until
        // set active again.
        activeBits[slot] &= ~(1 << entityId);
        clearObjectBit(slot, entityId, 0x2000);
        if ((flags & 0x4000) == 0x4000 ||
                (flags & 0x8000) == 0x8000) {
            activeBits[slot] |= 1 << entityId;
        }
    }

    private static void drawEntities(int slot, boolean clipped) {
        // windowObjects[slot].length must be a multiple of 8, one record per entity.
        int length = windowObjects[slot].length;

        int oldClipX = 0;
        int oldClipY = 0;
        int oldClipWidth = 0;
        int oldClipHeight = 0;
        if (clipped) {
            oldClipX = clipGraphics.getClipX();
            oldClipY = clipGraphics.getClipY();
            oldClipWidth = clipGraphics.getClipWidth();
            oldClipHeight = clipGraphics.getClipHeight();
        }

        for (int j = 0, i = 0; j < length; j += 8, i++) {
            // An entity is drawn when its own bit or its parent's bit is set. Bits are cleared as
            // records are drawn, so the parent test sees what earlier records in this pass left.
            if ((activeBits[slot] & (1 << i)) == (1 << i) ||
                    ((windowObjects[slot][j + 7] != -1) &&
                            (activeBits[slot] & (1 << windowObjects[slot][j + 7])) ==
                                    (1 << windowObjects[slot][j + 7]))) {

                // drawEntity leaves its own clip behind, so the saved clip is restored before each
                // record.
                if (clipped) {
                    clipGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    clipGraphics.clipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                }

                drawEntity(slot, i, clipped);
            }
        }
    }

    private static boolean shouldSkipEntity(int slot, int entityId, int entityParent, int entityFlags) {
        // Parent links must not form a cycle, because each entity draws its parent first,
        // recursively.
        if (entityParent >= 0) {
            drawEntity(slot, entityParent, true);
        }
        // 0x1000 hides the entity and drops it from activeBits.
        if ((entityFlags & 0x1000) != 0) {
            activeBits[slot] &= ~(1 << entityId);
            return true;
        }

        // blinking entities are hidden for part of every 12 frames
        if (((entityFlags & 0x4000) != 0) && ((frameCount % 12) > 6)) {
            // The entity is hidden on frames 7 to 11 of each 12 and shown on 0 to 6. Its active
            // bit stays set, so it shows again once the phase passes.
            return true;
        }

        return false;
    }

    private static int drawTextById(int textId, int x, int y, int width, int height, int flags) {
        if (textId < 0) {
            return 0;
        } else {
            return drawTextLine(getText((short) textId), x, y, width, height, flags, 0);
        }
    }

    private static int drawTextLine(byte[] buffer, int x, int y, int width, int height, int flags, int start) {
        if (buffer == null) {
            return 0;
        }

        int oldClipX = clipGraphics.getClipX();
        int oldClipY = clipGraphics.getClipY();
        int oldClipWidth = clipGraphics.getClipWidth();
        int oldClipHeight = clipGraphics.getClipHeight();

        // The clip is widened by 3 px above and below the box. The caller's clip is restored
        // before returning.
        clipGraphics.setClip(x, y - 3, width, height + 6);
        clipGraphics.clipRect(x, y - 3, width, height + 6);

        int anchor;
        // For bits 0x300, 0 is left, 0x100 right, and 0x200 or 0x300 centre. Bits 0xc00 work the
        // same way for top, bottom and centre. x and y move to the edge or middle that the anchor
        // names.
        switch (flags & 0x300) {
            case 0:
                anchor = Graphics.LEFT;
                break;
            case 0x100:
                anchor = Graphics.RIGHT;
                x += width;
                break;
            default:
                anchor = Graphics.HCENTER;
                x += width >> 1;
                break;
        }
        switch (flags & 0xc00) {
            case 0:
                anchor = anchor | Graphics.TOP;
                break;
            case 0x400:
                anchor = anchor | Graphics.BOTTOM;
                y += height;
                break;
            default:
                anchor = anchor | Graphics.VCENTER;
                y += height >> 1;
                break;
        }

        // The low two bits pick the font. fonts holds 3, so only 0 to 2 are valid.
        int fontIndex = (flags & 3);
        int lineCount = 1;

        setFontPalette(fonts[fontIndex], flags & 0x3c);
        // Without 0x40 only one line is drawn.
        if ((flags & 0x40) == 0x40) {
            lineCount = (byte)fonts[fontIndex].wrapText(buffer, width);
        }

        // Lines are dropped until they fit: n lines need n*(glyph height + lineSpacing) -
        // lineSpacing. With glyph height 8, spacing 3 and height 20, 3 lines need 27 and 2 need
        // 19, so 2 are drawn. The result can be 0 when not even one line fits.
        while ((lineCount * ((fonts[fontIndex].glyphHeights[0]&0xff) + fonts[fontIndex].lineSpacing) - fonts[fontIndex].lineSpacing) > height) {
            lineCount--;
        }
        drawWrappedText(fonts[fontIndex], clipGraphics, buffer, x, y, anchor, start, lineCount);
        clipGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        clipGraphics.clipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        return lineCount;
    }

    /**
     * rect is {x, y, width, height} on the way in and out; x and width come back narrowed by any
     * leading glyph. The text flags are returned, replaced by 2561 (0xA01: font 1, centred both
     * ways) for the cursor row in effects 8 and 16. Effects are matched exactly, so combined bits
     * fall to the default.
     */
    private static int drawSlotIcon(int text_effect, int[] rect, int flags, int cellIndex) {
        boolean onCursor = cellIndex == cursorIndexes[activeSlot];
        int x, y, width, height;
        int offsetX;
        x = rect[0];
        y = rect[1];
        width = rect[2];
        height = rect[3];

        if (!onCursor && (text_effect == 8 ||
                        text_effect == 16) &&
                        cellModes[activeSlot][cellIndex] == 2) {
            drawIconWithLabel(x, y,
                    width, height,
                    fonts[0], cellTexts[activeSlot][cellIndex], false);
        }
        switch (text_effect) {
            case 0:
                return flags;
            case 1:
                // The leading glyph is drawn only if the font's line height fits the row.
                if ((fonts[flags & 3].glyphHeights[0] & 0xff) <= height) {
                    uiSprites[6].drawGlyph(clipGraphics, 64,
                            x, y, 0, 0, 0);
                    x += 16;
                    width -= 16;
                }
                break;
            case 2:
                if ((fonts[flags & 3].glyphHeights[0] & 0xff) <= height) {
                    uiSprites[6].drawGlyph(clipGraphics, 13,
                            x, y, 0, 0, 0);
                    x += 10;
                    width -= 10;
                }
                break;
            case 4:
                if ((fonts[flags & 3].glyphHeights[0] & 0xff) <= height) {
                    uiSprites[6].drawGlyph(clipGraphics,
                            onCursor ? 14 : 13,
                            x, y, 0, 0, 0);
                    x += 10;
                    width -= 10;
                }
                break;
            case 8:
                if (onCursor) {
                    // This is a 9 px band centred on the row, running from colour 0 to 1706
                    // (0x6AA, expanded to 0x66AAAA) and back across the width.
                    drawGradient(x, y + (height >> 1) - 4,
                            width, 9, 0, 1706,
                            true, true);
                    if (cellModes[activeSlot][cellIndex] == 2) {
                        drawIconWithLabel(x, y,
                                width, height,
                                fonts[1], cellTexts[activeSlot][cellIndex], true);
                    }
                    flags = 2561;
                }
                break;
            case 16:
                if (onCursor) {
                    if ((stateStack[stateTop] & STATE_MASK) == 8) {
                        fonts[1].spacing = 0;
                        byte[] text = getText(cellTexts[activeSlot][cellIndex]);
                        fonts[1].measureText(text, false);
                        // The offset is half the text width plus 4 px, and another 15 px when the
                        // row also carries the 11 px label icon.
                        offsetX = (BitmapFont.maxLineWidth >> 1) + 4;
                        if (cellModes[activeSlot][cellIndex] == 2) {
                            offsetX += 15;
                        }

                        placeSideArrows(x + (width >> 1) + offsetX,
                                y + (height >> 1) - 6,
                                (x + (width >> 1) - (offsetX)) - 17,
                                (y + (height >> 1) + -6));

                        drawTextLine(text, x, y + 1, width, height, 2561, 0);
                        if (cellModes[activeSlot][cellIndex] == 2) {
                            drawIconWithLabel(x, y,
                                    width, height,
                                    fonts[1], cellTexts[activeSlot][cellIndex], true);
                        }
                    }
                    flags = 2561;
                }
                break;
            default:
                break;
        }
        rect[0] = x;
        rect[2] = width;
        return flags;
    }

    /**
     * Glyph 75 of sprite 20 (11x10) is placed just right of the centred text. With saveCoords its
     * position is kept in labelIconX and labelIconY, cut to short. font.spacing is left at 0.
     */
    private static void drawIconWithLabel(int x, int y, int width, int height, BitmapFont font, int textId, boolean saveCoords) {
        font.spacing = 0;
        font.measureText(getText(textId), false);
        int offsetX = (BitmapFont.maxLineWidth >> 1) + 4;

        drawSprite(spriteForId(20), 75,
                x + (width >> 1) + offsetX, y + (height >> 1) - 5,
                11, 10, 0);
        if (saveCoords) {
            labelIconX = (short)(x + (width >> 1) + offsetX);
            labelIconY = (short)(y + (height >> 1) - 5);
        }
    }

    private static void drawSprite(BitmapFont sprite, int id,
                            int x, int y,
                            int width, int height,
                            int flags) {
        // spriteForId gives null for 22 and unknown ids, and then nothing is drawn.
        if (sprite == null) {
            return;
        }

        if (id >= 0) {
            // fills layoutRect[2] and layoutRect[3] with the glyph's size
            measureSprite(sprite, -1, id);
            // Unlike drawTextLine, 0x100 is tested first here, so 0x300 aligns right and 0xc00
            // aligns bottom.
            if ((flags & 0x100) == 0x100) {
                x += (width - layoutRect[2]);
            } else if ((flags & 0x200) == 0x200) {
                x += ((width - layoutRect[2]) >> 1);
            }
            if ((flags & 0x400) == 0x400) {
                y += (height - layoutRect[3]);
            } else if ((flags & 0x800) == 0x800) {
                y += ((height - layoutRect[3]) >> 1);
            }
            sprite.drawGlyph(clipGraphics, id, x, y, 0, 0, 0);
        }
    }

    private static void drawPanel(int x, int y,
                                  int width, int height,
                                  int glyphX, int glyphY,
                                  boolean leftTab) {
        // The larger rectangle leaves a 1 px light rim, and black is filled inside it.
        clipGraphics.setColor(0xffdddddd);
        clipGraphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 5, 5);
        clipGraphics.setColor(0);
        clipGraphics.fillRoundRect(x, y, width, height, 5, 5);

        if (glyphX != -1 && glyphY != -1) {
            // Glyph 17 is used unless leftTab is set, or bubbleTailX is above 98 with no
            // portraitSprite; then glyph 16 is used.
            int glyph =
                            (!leftTab && (bubbleTailX <= 98 || portraitSprite != null)) ?
                            17 : 16;
            uiSprites[6].drawGlyph(clipGraphics, glyph, glyphX, glyphY, 0, 0, 0);
        }
    }

    private static void drawHint(int x, int y, int height, int start, int lineCount) {
        if (hintId < 0) {
            return;
        }

        setFontPalette(fonts[0], 0);
        updateSpriteMetrics(fonts[0], 0);
        byte[] buffer = getText(hintId);
        drawWrappedText(fonts[0], clipGraphics, buffer,
                x + 5, y + (height >> 1),
                Graphics.LEFT | Graphics.VCENTER, start, lineCount);
    }

    private static void drawMenuEntries(int x, int y,
                                 int width, int height,
                                 int menu_type) {
        if (cellCounts[activeSlot] <= 0) {
            return;
        }

        // Types 32 and 64 draw no entries.
        if (menu_type != 32 && menu_type != 64) {
            y += 4;
            height -= 4;
            // These are reset on each pass so icon coordinates from an earlier layout are not
            // kept.
            labelIconX = -1;
            labelIconY = -1;
            int topOfPanel = y;

            if (menu_type == 16) {
                y += 2;
                setObjectBits(5, 7, 0x1000, -1);
            }

            // Drawing starts at the scroll offset firstShownEntries. lastShownEntries ends as the last entry
            // fully drawn, or firstShownEntries - 1 if the first one does not fit.
            for (int i = firstShownEntries[activeSlot]; i < cellCounts[activeSlot]; i++) {
                int rowX = x;
                int rowWidth = width;
                int rowHeight = height - (y - topOfPanel);
                short entry_flags = cellTextFlags[activeSlot][i];

                // Rows with 0x800 (vertical centring) are capped at 9 px.
                if ((entry_flags & 0x800) == 0x800 && 9 < rowHeight) {
                    rowHeight = 9;
                }

                // layoutRect is shared scratch: drawSprite's measureSprite overwrites [2] and [3]
                // inside drawSlotIcon. So x and width are read back only after drawSlotIcon
                // rewrites [0] and [2].
                layoutRect[0] = rowX;
                layoutRect[1] = y;
                layoutRect[2] = rowWidth;
                layoutRect[3] = rowHeight;

                int flags = drawSlotIcon(menu_type, layoutRect, entry_flags, i);

                rowX = layoutRect[0];
                rowWidth = layoutRect[2];

                if ((flags & 0x800) == 0x800 && 9 < rowHeight) {
                    rowHeight = 9;
                }

                byte[] text = getText(cellTexts[activeSlot][i]);
                int linesDrawn = drawTextLine(text, rowX, y, rowWidth, rowHeight, flags, 0);
                lastShownEntries[activeSlot] = i;
                byte lineCount = (byte)fonts[flags & 3].wrapText(text, rowWidth);

                // stop at the first entry that does not fit completely
                if (linesDrawn == 0 || lineCount != linesDrawn) {
                    lastShownEntries[activeSlot]--;
                    return;
                }
                // Entry 5379, when it is not under the cursor and optionFlags has 0x20, gets
                // entity 7 of slot 5 set to 0x4000 (blinking) at x 140 on this row.
                if (cellTexts[activeSlot][i] == 5379 &&
                        i != cursorIndexes[activeSlot] &&
                        (optionFlags & 0x20) == 0x20) {
                    setObjectBits(5, 7, 0x4000, -1);
                    setObjectRect(5, 7, 140, y, 21, 7);
                }
                // Each row advances by the glyph height per line, 3 px between lines and 4 px
                // after the entry. Height 8 with 2 lines gives 16 + 3 + 4 = 23.
                y += (fonts[flags & 3].glyphHeights[0] & 0xff) * linesDrawn;
                y += 3 * (linesDrawn - 1);
                y += 4;
            }
        }
    }

    private static void drawFilledRect(int x, int y, int width, int height, int colorN, int flags) {
        // A negative colour draws nothing.
        if (colorN < 0) {
            return;
        }

        int color = toColor(colorN);
        clipGraphics.setColor(color);

        // The low 4 bits pick the shape: 1 fill, 2 outline, 4 rounded outline, 8 rounded fill, 12
        // stripes; any other value draws nothing. drawRect covers width+1 by height+1 pixels,
        // hence the -1.
        switch (flags & 0xf) {
            case 1:
                clipGraphics.fillRect(x, y, width, height);
                return;
            case 2:
                clipGraphics.drawRect(x, y, width - 1, height - 1);
                return;
            case 4:
                clipGraphics.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
                return;
            case 8:
                clipGraphics.fillRoundRect(x, y, width, height, 2, 2);
                return;
            case 12:
                fillStripes(color, x, y, width, height, 2);
                break;
            default:
                break;
        }
    }

    /**
     * mirrored turns the ramp back at the midpoint. horizontal runs the ramp along x in 1 px
     * columns instead of along y in 1 px rows.
     */
    private static void drawGradient(int x, int y, int width, int height, int colorN, int colorM, boolean mirrored, boolean horizontal) {
        int start;
        int end;
        int turn;
        int length;

        if (horizontal) {
            start = x;
            end = x + width;
            turn = mirrored ? start + (width >> 1) : end;
            length = width;
        } else {
            start = y;
            end = y + height;
            turn = mirrored ? start + (height >> 1) : end;
            length = height;
        }

        int from = toColor(colorN);
        int to = toColor(colorM);
        int r0 = (from >> 16) & 0xff;
        int g0 = (from >> 8) & 0xff;
        int b0 = from & 0xff;

        // 7 bits of fixed-point precision per channel
        int rs = ((((to >> 16) & 0xff) - r0) << 7) / length;
        int gs = ((((to >> 8) & 0xff) - g0) << 7) / length;
        int bs = (((to & 0xff) - b0) << 7) / length;

        // Steps are sized for the whole length, so a mirrored ramp turns about halfway to colorM.
        // length must not be 0, or the division throws. For example, 0 to 255 over 128 rows
        // gives a step of 255, about 2 per row.
        int r = r0 << 7;
        int g = g0 << 7;
        int b = b0 << 7;
        for (int pos = start; pos < end; pos++) {
            // Past turn the steps flip sign once, and turn becomes end so they never flip again.
            if (pos > turn) {
                turn = end;
                rs = -rs;
                gs = -gs;
                bs = -bs;
            }
            clipGraphics.setColor(0xff000000 | ((r >> 7) << 16) |
                    ((g >> 7) << 8) | (b >> 7));
            if (horizontal) {
                clipGraphics.fillRect(pos, y, 1, height);
            } else {
                clipGraphics.fillRect(x, pos, width, 1);
            }
            r += rs;
            g += gs;
            b += bs;
        }
    }

    // expands a 12-bit 0xRGB colour to 0xRRGGBB
    private static int toColor(int rgb) {
        int r = (rgb & ~0xf) << 8 | rgb;
        // For example, 0xABC becomes 0xABABC on the line above, then 0xA00BC0 | 0xAB00C = 0xAABBCC
        // here.
        return (r & ~0xff00) << 4 | r & ~0xff0;
    }

    private static void drawTicks(int x, int y, int width, int height, int num) {
        BitmapFont sprite = spriteForId(15);
        int tickX = x;
        int tickY = y + (height >> 1) - 5;
        // x and y are reused here: x becomes the tick spacing, width/10, so ten ticks span the
        // width. num <= 0 draws none.
        x = width / 10;

        for (y = 0; y < num; y++) {
            sprite.drawGlyph(clipGraphics, 1, tickX, tickY,
                    0, 0, 0);
            tickX += x;
        }
    }

    private static void setSoftkeyActions(int rightIndex, int leftIndex) {
        rightSoftkey = rightIndex;
        leftSoftkey = leftIndex;
        short rightTextId, leftTextId;
        // Passing both indexes as -1 clears the hints; otherwise both must be valid, since each
        // reads softkeyTable. softkeyTable holds pairs, with the hint at 2n and the action at 2n+1.
        if (rightIndex == -1 && leftIndex == -1) {
            rightTextId = -1;
            leftTextId = -1;
        } else {
            rightTextId = softkeyTable[2 * rightSoftkey + 0];
            leftTextId = softkeyTable[2 * leftSoftkey + 0];
        }
        setSoftkeyTexts(rightTextId, leftTextId);
        softkeysDirty = true;
    }

    private static void setSoftkeyBar(int glyph, int paletteId) {
        softkeyBarGlyph = glyph;
        if (softkeyBarGlyph >= 0) {
            uiSprites[5].currentPalette = paletteId;
        }
    }

    private static void applyHeldKey() {
        // The 0x10000 key wins when both keys are held.
        if (isKeyPressed(0x10000) && rightSoftkey != -1) {
            runAction(softkeyTable[2 * rightSoftkey + 1], 0);
        } else if (isKeyPressed(0x20000) && leftSoftkey != -1) {
            runAction(softkeyTable[2 * leftSoftkey + 1], 0);
        }
    }

    private static void drawSoftkeyBar() {
        if (softkeysDirty) {
            // This draws into the 176x9 strip at y 199 and leaves the clip there. It is skipped
            // when both rightSoftkey and leftSoftkey are 0.
            if (softkeyBarGlyph >= 0 && (rightSoftkey != 0 || leftSoftkey != 0)) {
                clipGraphics.setClip(0, 199, 176, 9);
                clipGraphics.clipRect(0, 199, 176, 9);
                uiSprites[5].drawGlyph(clipGraphics, softkeyBarGlyph, 0, 199, 0, 0, 0);
            }
        }
    }

    private static void applyFlags(int stateIndex) {
        updateTrigger(stateIndex);
        if (infoBarShown) {
            refreshFlags[8] |= 0x01;
            refreshFlags[9] |= 0x01;
        }
        if (buttonBarShown) {
            refreshFlags[7] |= 0x01;
        }
        dirtyFlags |= 0xf;
        softkeysDirty = true;
    }


    private static void resetSlot(int slot) {
        // A slot holds 64 cells. -1 marks an empty tile, and 4 is the default mode, the same one
        // addCellDefault uses.
        for (int i = 0; i < 64; i++) {
            cellTexts[slot][i] = -1;
            cellTextFlags[slot][i] = 0;
            cellModes[slot][i] = 4;
        }
        cellCounts[slot] = 0;
        // Redraws the current card's options 2 and 4 when a card is set; -1 means none.
        if (stateWindows[stateTop] != -1) {
            flagMatchingOption(stateWindows[stateTop], 2);
            flagMatchingOption(stateWindows[stateTop], 4);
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
            } else if (stateWindows[stateTop] != -1) {
                flagMatchingOption(stateWindows[stateTop], 2);
                flagMatchingOption(stateWindows[stateTop], 4);
            }
            if (labelIconSprite != -1) {
                setHidden(labelIconSprite);
                clearLocked(labelIconSprite);
                labelIconSprite = -1;
            }
            changed = true;
        }
        // If the cursor leaves the visible window, the window's first row moves to the cursor.
        if (cursorIndexes[activeSlot] < firstShownEntries[activeSlot] || cursorIndexes[activeSlot] > lastShownEntries[activeSlot]) {
            firstShownEntries[activeSlot] = cursorIndexes[activeSlot];
        }
        return changed;
    }

    private static void addCellDefault(short itemId, int param, int slot) {
        addCell(itemId, param, 4, slot);
    }

    private static void addCell(short itemId, int param, int mode, int slot) {
        // There is no capacity check; adding past 64 cells throws ArrayIndexOutOfBoundsException.
        cellTexts[slot][cellCounts[slot]] = itemId;
        cellTextFlags[slot][cellCounts[slot]] = (short) param;
        cellModes[slot][cellCounts[slot]] = (short) mode;
        cellCounts[slot]++;
    }

    private static void placeScrollArrows(int x, int y, int height, boolean showUp, boolean showDown) {
        if (drawingFlag) {
            return;
        }
        if (showUp) {
            setPosition(upArrowSprite, x, y);
        }
        setVisible(upArrowSprite, showUp);
        if (showDown) {
            // The downArrowSprite arrow is placed height - 13 below the upArrowSprite one.
            setPosition(downArrowSprite, x, (y + height) - 13);
        }
        setVisible(downArrowSprite, showDown);
    }

    private static void loadObjectRow(int rowIndex, int param, int slot) {
        resetSlot(slot);
        cursorIndexes[slot] = 0;
        firstShownEntries[slot] = 0;
        lastShownEntries[slot] = 0;
        for (int j = 0; j < menuRows[rowIndex].length / 4; j++) {
            // Packed index: row in the high 16 bits, entry offset in the low 16 bits
            int packed = rowIndex << 16 | j * 4 & 0xffff;
            // An entry is four shorts: +0 flags, +1 item id, +2 action type, +3 action flags. Flag
            // bit 1 hides the entry, so no cell is added for it.
            short entryFlags = menuRows[(packed & ~0xffff) >> 16][(packed & 0xffff) + 0];
            if ((entryFlags & 1) != 1) {
                // The whole flags word is stored as the cell's mode.
                addCell(menuRows[(packed & ~0xffff) >> 16][(packed & 0xffff) + 1], param, entryFlags, slot);
            }
        }
    }

    private static int findChosenEntry(int rowIndex) {
        int j = 0;
        while (j < menuRows[rowIndex].length / 4) {
            int packed = rowIndex << 16 | j * 4 & 0xffff;
            // Only the first entry whose item matches the tile under the cursor is examined; later
            // matches are never reached because of the break below.
            if (menuRows[(packed & ~0xffff) >> 16][(packed & 0xffff) + 1] != cellTexts[activeSlot][cursorIndexes[activeSlot]]) {
                j++;
                continue;
            }
            // Flag bit 4 marks an entry that can be chosen; bit 2 shows the bonus sprite in its
            // place and counts as no choice.
            if ((menuRows[(packed & ~0xffff) >> 16][(packed & 0xffff) + 0] & 4) == 4) {
                return j;
            }
            if ((menuRows[(packed & ~0xffff) >> 16][(packed & 0xffff) + 0] & 2) == 2) {
                if (labelIconSprite != -1) {
                    setHidden(labelIconSprite);
                    clearLocked(labelIconSprite);
                    labelIconSprite = -1;
                }
                if (labelIconX != -1) {
                    labelIconSprite = allocSpriteFull(uiSprites[6], 0, labelIconX, labelIconY, 12, 0, 1, false, false, -1, -1, 0);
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
                        menuRows[2][8] = 4;
                        menuRows[2][12] = 4;
                    } else if (counters[6] > 0) {
                        menuRows[2][8] = 4;
                    }
                    openListPage();
                    break;
                case 3:
                    // Runs the action stored in +2 and +3 of the chosen entry in row 2; an entry
                    // with bit 0x2000 in its flags pops a state inside that nested call as well.
                    int entry = findChosenEntry(2);
                    if (entry != -1) {
                        int packed = (2 << 16) | ((entry * 4) & 0xffff);
                        runAction(menuRows[(packed & ~0xffff) >> 16][(packed & 0xffff) + 2], menuRows[(packed & ~0xffff) >> 16][(packed & 0xffff) + 3]);
                        break;
                    }
                    break;
                case 4:
                    // dialogTemplates holds 13-short rows; offset 104 is row 8, and it replaces row
                    // dialogDepth of dialogStack before state 11 is pushed.
                    System.arraycopy(dialogTemplates, 104, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 5:
                    System.arraycopy(dialogTemplates, 78, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 6:
                    System.arraycopy(dialogTemplates, 65, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 7:
                    // Without save progress this falls through to action 2 instead of showing the
                    // continue row.
                    if (hasSaveProgress()) {
                        System.arraycopy(dialogTemplates, 156, dialogStack, dialogDepth * 13, 13);
                        pushState(11);
                        break;
                    }
                    runAction(2, 0);
                    break;
                case 8:
                    System.arraycopy(dialogTemplates, 91, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 9:
                    refreshMenuPanels();
                    if (counters[5] >= 2) {
                        hideObject(8, 7);
                        hideObject(8, 8);
                        hideObject(8, 11);
                        hideObject(8, 12);
                    } else {
                        showObject(8, 7);
                        showObject(8, 8);
                        showObject(8, 11);
                        showObject(8, 12);
                    }
                    lastEventId = -1;
                    queueCommand(35, -1);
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
                    menuRows[1][8] = 1;
                    menuRows[1][12] = 1;
                    menuRows[1][4] = 4;
                    System.arraycopy(dialogTemplates, 117, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 13:
                    System.arraycopy(dialogTemplates, 169, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 14:
                    openTextPage(5382, 0);
                    break;
                case 15:
                    openTextPage(5897, 1);
                    break;
                case 16:
                    dispatchMenu(1, flags & 0xfff);
                    break;
                case 17:
                    changeState(9, true);
                    break;
                case 18:
                    // The argument for the next state is written as 32-bit ints at this slot's
                    // data offset before the state is pushed; doing it after the push would hand
                    // the state stale data.
                    dataPos = savedDataPositions[stateTop + 1];
                    putInt(dataBytes, dataPos, 0);
                    dataPos += 4;
                    putInt(dataBytes, dataPos, -1);
                    dataPos += 4;
                    pushState(3);
                    break;
                case 19:
                    SoundPlayer.stopAll();
                    menuRows[1][8] = (short) ((leftSlotEnabled && menuActive) ? 4 : 1);
                    menuRows[1][12] = (short) ((rightSlotEnabled && menuActive) ? 4 : 1);
                    menuRows[1][4] = 1;
                    System.arraycopy(dialogTemplates, 117, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 20:
                    SoundPlayer.stopAll();
                    menuRows[1][8] = 1;
                    menuRows[1][12] = 1;
                    menuRows[1][4] = 1;
                    System.arraycopy(dialogTemplates, 117, dialogStack, dialogDepth * 13, 13);
                    pushState(11);
                    break;
                case 21:
                    handleFocusAction();
                    break;
                case 22:
                    openOptionsPage();
                    break;
                case 26:
                    // Options use 8 shorts per row, with +1 as the on/off value: 57, 65 and 73 are
                    // rows 7, 8 and 9. 5898 means on.
                    SoundPlayer.enabled = windowObjects[15][57] == 5898;
                    optionFlags = (byte) (windowObjects[15][65] == 5898 ? optionFlags | 4 : optionFlags & ~4);
                    optionFlags = (byte) (windowObjects[15][73] == 5898 ? optionFlags | 2 : optionFlags & ~2);
                    // This returns true straight away, so bit 0x2000 in flags is never checked on
                    // this path.
                    saveState(1);
                    saveGameData();
                    popState();
                    pushDialog(5386, 8202, -1);
                    return true;
                case 27:
                    // The cursor level picks option row 7, 8 or 9; row 7 is the one tied to sound.
                    int row = 7 + optionRow;
                    boolean setOn = windowObjects[15][(row * 8) + 1] != 5898;
                    setObjectValue(15, row, setOn ? 5898 : 5893);
                    activeBits[15] |= 8;
                    // Bit 8 plus the row's own bit mark just the toggled option for redraw.
                    activeBits[15] |= 1 << row;
                    if (row == 7) {
                        if (setOn) {
                            // the main menu starts its title tune when it is back on top
                            recordShown = true;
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
                    labPhase = 0;
                    break;
                case 31:
                    enqueueEvent(276);
                    break;
                case 32:
                    // The current state is popped before the argument is written, so state 14
                    // replaces it instead of stacking on top.
                    popState();
                    dataPos = savedDataPositions[stateTop + 1];
                    putInt(dataBytes, dataPos, 15);
                    dataPos += 4;
                    pushState(14);
                    break;
                case 33:
                    matchExpected = (flags & 0xfff) == 1;
                    invalidateView();
                    labPhase = 1;
                    break;
                case 34:
                    tickTimer(122);
                    break;
                case 35:
                    popState();
                    dataPos = savedDataPositions[stateTop + 1];
                    putInt(dataBytes, dataPos, 16);
                    dataPos += 4;
                    pushState(14);
                    break;
                case 36:
                    dataPos = savedDataPositions[stateTop + 1];
                    putInt(dataBytes, dataPos, 0);
                    dataPos += 4;
                    changeState(8, true);
                    break;
                case 37:
                    activateAllPages();
                    savePanelState();
                    saveGameData();
                    pushDialog(8201, -1, -1);
                    break;
                case 38:
                    skipActionsUntil(11);
                    wipeFrame = -1;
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
                    timeLeft = 2900;
                    // Bit 0x40 of optionFlags mirrors counters[5] >= 2, the same test that sets
                    // the alt flags below.
                    optionFlags = (byte) (counters[5] < 2 ? optionFlags & ~0x40 : optionFlags | 0x40);
                    refreshMenuPanels();
                    lastEventId = -1;
                    if (counters[5] >= 2) {
                        hideObject(8, 7);
                        hideObject(8, 8);
                        hideObject(8, 11);
                        hideObject(8, 12);
                    } else {
                        showObject(8, 7);
                        showObject(8, 8);
                        showObject(8, 11);
                        showObject(8, 12);
                    }
                    queueCommand(35, -1);
                    queueCommand(19, -1);
                    queueTableLoads();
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
                dispatchMenu(1, lastEventId);
                return;
            case 0:
                state = param;
                break;
            case 1:
                // Unwinds to state 2 and re-enters it, so a menu change never stacks a second copy
                // of state 2.
                popStatesTo(2);
                dataPos = savedDataPositions[stateTop + 1];
                putInt(dataBytes, dataPos, param);
                dataPos += 4;
                switchState(2);
                // Only focus values 9 to 13 have a level menu, and the score is refreshed only
                // from 10 up.
                if (lastEventId > 8 && lastEventId < 14) {
                    if (!chosenFromList) {
                        buildLevelMenu();
                        openPage(13, 0, false);
                        if (lastEventId > 9) {
                            refreshScore();
                            return;
                        }
                        return;
                    }
                    chosenFromList = false;
                    return;
                }
                return;
            case 2:
                chosenEntry = -1;
                dataPos = savedDataPositions[stateTop + 1];
                putInt(dataBytes, dataPos, param);
                dataPos += 4;
                state = 14;
                break;
            case 3:
                // Returns to the focused entry only once the fade has finished; otherwise it goes
                // to entry 0.
                int s2 = chosenFromList ? lastEventId : 0;
                dispatchMenu(1, s2);
                return;
            case 4:
                queueEventLoads(lastEventId, false);
                switchState(6);
                return;
            default:
                return;
        }
        pushState(state);
    }

    private static void buildLevelMenu() {
        // The caller limits lastEventId to 9..13, so idx is 0..4 and the digit written below is
        // '1' to '5'.
        int idx = lastEventId - 9;
        int entry = idx + 5;
        byte[] name = getText(6913);
        // Last byte of the image name holds the level digit
        name[name.length - 1] = (byte) (48 + (idx + 1));
        setObjectValue(13, 8, cellStates[0][entry * 2 + 1]);
        resetSlot(0);
        cursorIndexes[0] = 0;
        firstShownEntries[0] = 0;
        lastShownEntries[0] = 0;
        for (int j = 0; j < levelItems[idx].length; j++) {
            // A level item packs a table index in the high byte and an entry in the low byte; the
            // tables hold 2 shorts per entry, with the id at +1.
            int table = levelItems[idx][j] >> 8;
            int itemEntry = levelItems[idx][j] & 0xff;
            addCellDefault(cellStates[table][itemEntry * 2 + 1], 72, 0);
        }
        advanceCursor(0);
    }

    private static int findNextCell(int current, int tileRow) {
        int best = -1;
        // gridSlots holds two shorts per row. A dialogNodes of -1 searches every row, from the last
        // row down to row 0.
        int fromRow = gridSlots.length / 2 - 1;
        int toRow = 0;
        if (tileRow >= 0) {
            toRow = tileRow;
            fromRow = tileRow;
        }
        for (int j = fromRow; j >= toRow; j--) {
            // A tile is 10 shorts: +1 flags (bit 1 selectable), +2 x, +3 y, +4 width, +5 height.
            int cells = tileRows[j].length / 10;
            for (int i = 0; i < cells; i++) {
                int packed = j << 16 | i * 10 & 0xffff;
                if ((tileRows[packed >> 16][(packed & 0xffff) + 1] & 1) != 0) {
                    // Packed indexes compare by row first, then offset. When no later cell exists,
                    // the first selectable cell met in the scan is used, so the search wraps; -1
                    // means nothing is selectable.
                    if (packed > current) {
                        return packed;
                    }
                    if (best == -1) {
                        best = packed;
                    }
                }
            }
        }
        return best;
    }

    private static int findPrevCell(int current, int tileRow) {
        int best = -1;
        int fromRow = gridSlots.length / 2 - 1;
        int toRow = 0;
        if (tileRow >= 0) {
            toRow = tileRow;
            fromRow = tileRow;
        }
        for (int j = fromRow; j >= toRow; j--) {
            for (int i = tileRows[j].length / 10 - 1; i >= 0; i--) {
                int packed = j << 16 | i * 10 & 0xffff;
                if ((tileRows[packed >> 16][(packed & 0xffff) + 1] & 1) != 0) {
                    // Mirror of findNextCell: returns the first selectable cell below current, and
                    // otherwise wraps to the first one met.
                    if (packed < current) {
                        return packed;
                    }
                    if (best == -1) {
                        best = packed;
                    }
                }
            }
        }
        return best;
    }

    private static void rebuildLayout() {
        int markerSlot = 16;
        for (int i = 16; i <= 18; i++) {
            int marker = 0x10000 | i * 6 & 0xffff;
            setCellState(marker, 1);
        }
        for (int i = 1; i < eventRecords.length / 7; i++) {
            // A spawn entry is 7 shorts and entry 0 is skipped. +0 holds flags (bit 1 active, bit
            // 0x10 shows a marker) and +2 holds the tile as row in the high byte and cell in the
            // low byte.
            int rec = i * 7;
            short tile = eventRecords[rec + 2];
            if (tile != -1) {
                short spawnFlags = eventRecords[rec + 0];
                // The tile byte pair becomes a packed index: 0x0203 gives row 2, offset 30, so
                // 0x2001E.
                int packed = tile >> 8 << 16 | (tile & 0xff) * 10 & 0xffff;
                if ((spawnFlags & 1) == 1) {
                    setTileFlag(packed, 1);
                    if ((spawnFlags & 0x10) == 16) {
                        // Center a 14-pixel marker inside the tile
                        int markerX = tileRows[packed >> 16][(packed & 0xffff) + 2] + (tileRows[packed >> 16][(packed & 0xffff) + 4] - 14 >> 1);
                        int markerY = tileRows[packed >> 16][(packed & 0xffff) + 3] + (tileRows[packed >> 16][(packed & 0xffff) + 5] - 14 >> 1);
                        // Markers use slots 16 to 18 of marker row 1, six shorts each, so at most
                        // three are shown.
                        if (markerSlot <= 18) {
                            int marker = 0x10000 | markerSlot * 6 & 0xffff;
                            setCellType(marker, 2);
                            sceneObjects[(marker & ~0xffff) >> 16][(marker & 0xffff) + 4] = (short) markerX;
                            sceneObjects[(marker & ~0xffff) >> 16][(marker & 0xffff) + 5] = (short) markerY;
                            markerSlot++;
                        }
                    }
                } else {
                    setTileFlag(packed, 0);
                }
            }
        }
        int cell = -1;
        if (lastEventId != -1) {
            int focusRec = lastEventId * 7;
            short focusTile = eventRecords[focusRec + 2];
            if (focusTile != -1 && (eventRecords[focusRec + 0] & 1) == 1) {
                cell = focusTile >> 8 << 16 | (focusTile & 0xff) * 10 & 0xffff;
            }
        }
        if (cell == -1) {
            // With no focused spawn, this picks the first selectable tile in the highest row that
            // has one.
            cell = findNextCell(cell, -1);
        }
        centerOnTile(cell);
        initCamera(pointerTargetX, pointerTargetY);
    }

    private static void updateSelection() {
        if (eventId == 0) {
            for (int i = 1; i < eventRecords.length / 7; i++) {
                // Spawns 7 and 8 are never matched here, so only 1 to 6 can show counts.
                if (i != 7 && i != 8) {
                    int rec = i * 7;
                    short tile = eventRecords[rec + 2];
                    if (tile != -1 && (eventRecords[rec + 0] & 1) == 1) {
                        int packed = tile >> 8 << 16 | (tile & 0xff) * 10 & 0xffff;
                        if (packed == hoveredCell && reachedTarget() && i > 0 && i <= 8) {
                            showSpawnCounts(i);
                            showBonusCounts(i);
                            hideObject(8, 13);
                            hideObject(8, 14);
                            refreshFlags[8] |= 1;
                            refreshFlags[9] |= 1;
                            return;
                        }
                    }
                }
            }
            showObject(8, 13);
            showObject(8, 14);
            setObjectValue(8, 14, -1);
            refreshFlags[8] |= 1;
            refreshFlags[9] |= 1;
        }
    }

    private static void loadSaveData() {
        saveBuffer = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("CSU", true);
            // A new store gets one record sized to the first 38 blocks, so the later setRecord(1,
            // ...) always has a record to replace.
            if (store.getNumRecords() == 0) {
                int size = sumSaveSizes(38);
                saveBuffer = new byte[size];
                clearSaveBuffer();
                store.addRecord(saveBuffer, 0, size);
            } else {
                saveBuffer = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Only the first error is kept; the prefix tells a load failure from a save failure.
            // If loading fails, the game goes on with a cleared buffer.
            if (lastError == "") {
                lastError = new StringBuffer().append("35:").append(e.toString()).toString();
            }
            saveBuffer = new byte[sumSaveSizes(38)];
            clearSaveBuffer();
            closeStore(store);
        }
    }

    private static void saveGameData() {
        RecordStore recStore = null;
        try {
            recStore = RecordStore.openRecordStore("CSU", true);
            // Writes exactly the summed size, so saveBuffer must be at least that long.
            recStore.setRecord(1, saveBuffer, 0, sumSaveSizes(38));
            recStore.closeRecordStore();
        } catch (Exception e) {
            if (lastError == "") {
                lastError = new StringBuffer().append("34:").append(e.toString()).toString();
            }
            closeStore(recStore);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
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
        for (int i = count; i < endOffset; i++) {
            saveBuffer[i] = 66;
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

    private static void savePanelState() {
        if (eventId != -1 && eventId <= 7) {
            // Slots 14 to 21 and 23 to 30 belong to panels 0 to 7; slot 3 is saved along with
            // them.
            saveState(14 + eventId);
            saveState(23 + eventId);
            saveState(3);
        }
    }

    private static void restorePanelState() {
        if (eventId != -1 && eventId <= 7) {
            loadState(14 + eventId);
            loadState(23 + eventId);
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
            int nextOffset = saveOffset + 1;
            // Only the low byte of each short is stored; the high byte is lost, and
            // copyFromSaveBuffer restores the low byte alone.
            saveBuffer[saveOffset] = (byte) table[tableOffset];
            saveOffset = nextOffset;
            tableOffset += stride;
        }
    }

    private static void copyFromSaveBuffer(short[] table, int tableOffset, int stride, int saveOffset, int count) {
        int endOffset = saveOffset + count;
        while (saveOffset < endOffset) {
            int nextOffset = saveOffset + 1;
            int v = saveBuffer[saveOffset] & 255;
            // 66 marks an unset byte; keep the table's value then
            if (v != 66) {
                // Only the low byte is replaced and the high byte is kept; with an entry of 0x1205
                // and a saved byte of 0x07, the result is 0x1207.
                table[tableOffset] = (short) (table[tableOffset] & -256);
                table[tableOffset] = (short) (table[tableOffset] | v);
            }
            saveOffset = nextOffset;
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


  /**
   * Each row takes length / stride entries and the offset advances by that count, so rows are read
   * back to back; a row shorter than stride takes none.
   */
  private static void loadShortRows(short[][] table, int startIndex, int stride, int offset) {
    for (int i = 0; i < table.length; i++) {
      int len = table[i].length / stride;
      copyFromSaveBuffer(table[i], startIndex, stride, offset, len);
      offset += len;
    }
  }
  
  // Writes save record `id` into the save buffer and marks it as present.
  private static void saveState(int id) {
    int offset = sumSaveSizes(id);
    short size = recordSizes[id];
    if (id == 1) {
      saveBuffer[offset] = optionFlags;
    } else if (id == 2) {
      for (int i = 0; i < counters.length; i++) {
        saveBuffer[offset++] = (byte)((counters[i] & 0xFF00) >> 8);
        saveBuffer[offset++] = (byte)(counters[i] & 0xFF);
      }
    } else if (id == 3) {
      saveBuffer[offset++] = (byte)((timeLeft & 0xFF00) >> 8);
      saveBuffer[offset] = (byte)(timeLeft & 0xFF);
    } else {
      short[] array;
      int start, stride;
      if (id == 4) {
        array = eventRecords;
        start = 0;
        stride = 7;
        copyToSaveBuffer(array, start, stride, offset, size);
      } else if (id == 5) {
        array = entries;
        start = 0;
        stride = 10;
        copyToSaveBuffer(array, start, stride, offset, size);
      } else if (id == 6) {
        array = entryData;
        start = 0;
        stride = 4;
        copyToSaveBuffer(array, start, stride, offset, size);
      } else if (id == 7) {
        array = actorData;
        start = 0;
        stride = 9;
        copyToSaveBuffer(array, start, stride, offset, size);
      } else if (id >= 8 && id <= 10) {
        int slot = id - 8;
        array = actorData;
        start = slot + 1;
        stride = 9;
        copyToSaveBuffer(array, start, stride, offset, size);
      } else if (id == 11) {
        copyTableToSave(cellStates, 0, 2, offset);
      } else if (id == 12) {
        copyTableToSave(labelRows, 0, 1, offset);
      } else if (id >= 14 && id < 22) {
        copyTableToSave(tileRows, 1, 10, offset);
      } else if (id >= 23 && id < 31) {
        copyTableToSave(sceneObjects, 0, 6, offset);
      } else if (id >= 32 && id <= 37) {
        array = dialogNodes;
        start = 1;
        stride = 4;
        copyToSaveBuffer(array, start, stride, offset, size);
      }
    }
    // Presence flag for record id sits at index id - 1; loadState skips any record whose flag is
    // still 0.
    saveBuffer[id - 1] = 1;
  }
  
  // Restores save record `id` from the save buffer if it has been written.
  private static void loadState(int id) {
    if (saveBuffer[id - 1] == 0) {
      return;
    }
    int offset = sumSaveSizes(id);
    short size = recordSizes[id];
    if (id == 1) {
      byte flag;
      // A stored value of 66 leaves optionFlags untouched; any other byte replaces it.
      if ((flag = (byte)(saveBuffer[offset] & 0xFF)) != (byte)66) {
        optionFlags &= ~0xFF;
        optionFlags |= flag;
        return;
      }
    } else if (id == 2) {
      for (int i = 0; i < counters.length; i++) {
        // Java evaluates the two offset++ reads left to right, so the high byte is read first,
        // matching the order saveState writes them.
        counters[i] = (short)(((saveBuffer[offset++] & 0xFF) << 8) | (saveBuffer[offset++] & 0xFF));
      }
    } else if (id == 3) {
      // Only the low 16 bits were saved and the short cast sign-extends, so a saved 40000 comes
      // back as -25536.
      timeLeft = (short)((((saveBuffer[offset++] & 0xFF) << 8) | (saveBuffer[offset] & 0xFF)));
      tickTimer(0);
    } else {
      short[] array;
      int start, stride;
      if (id == 4) {
        array = eventRecords;
        start = 0;
        stride = 7;
      } else if (id == 5) {
        array = entries;
        start = 0;
        stride = 10;
      } else if (id == 6) {
        array = entryData;
        start = 0;
        stride = 4;
      } else if (id == 7) {
        array = actorData;
        start = 0;
        stride = 9;
      } else if (id >= 8 && id <= 10) {
        int slot = id - 8;
        array = actorData;
        start = slot + 1;
        stride = 9;
      } else if (id == 11) {
        loadShortRows(cellStates, 0, 2, offset);
        return;
      } else if (id == 12) {
        loadShortRows(labelRows, 0, 1, offset);
        return;
      } else if (id >= 14 && id < 22) {
        loadShortRows(tileRows, 1, 10, offset);
        return;
      } else if (id >= 23 && id < 31) {
        loadShortRows(sceneObjects, 0, 6, offset);
        return;
      } else if (id >= 32 && id <= 37) {
        array = dialogNodes;
        start = 1;
        stride = 4;
      } else {
        return;
      }
      copyFromSaveBuffer(array, start, stride, offset, size);
    }
  }
  
  /**
   * A match counts once even if anim appears several times in countedItems.
   */
  private static void countItemHit(int anim) {
    if (countedItems != null) {
      for (int i = 0; i < countedItems.length; i++) {
        if (countedItems[i] == anim) {
          counters[0]++;
          counters[1]++;
          return;
        }
      }
    }
  }
  
  private static void countCellHit(int hit) {
    if (countedCells != null) {
      for (int i = 0; i < countedCells.length; i++) {
        if (countedCells[i] == hit) {
          counters[2]++;
          return;
        }
      }
    }
  }
  
  private static void computeScore() {
    // A zero denominator gives 0 instead of dividing.
    short searchPct = (short) (counters[1] > 0 ? (counters[0] * 100) / counters[1] : 0);
    short dialogPct = (short) (counters[3] > 0 ? (counters[2] * 100) / counters[3] : 0);
    short missPenalty = (short) ((counters[1] + counters[3] - counters[2] - counters[0]) * (counters[5] + 1));
    // Every unit of missPenalty costs half a point, kept within 0..100: missPenalty 30 gives 85.
    short precisionPct = (short) clamp((100 - ((short) (missPenalty / 2))), 0, 100);
    // Rounds each percentage to tenths with halves up, giving 0..10: 87 becomes 9, 84 becomes 8.
    searchPct = (short) ((searchPct % 10 >= 5) ? (searchPct / 10 + 1) : (searchPct / 10));
    dialogPct = (short) ((dialogPct % 10 >= 5) ? (dialogPct / 10 + 1) : (dialogPct / 10));
    precisionPct = (short) ((precisionPct % 10 >= 5) ? (precisionPct / 10 + 1) : (precisionPct / 10));
    setObjectValue(14, 18, searchPct);
    setObjectValue(14, 24, dialogPct);
    setObjectValue(14, 30, precisionPct);
    countUpSteps[6] = 0;
    countUpValue = 0;
    // Weights are 20/45/35 and counters[5] + 1 scales the result: all three at 10 with counters[5]
    // = 0 gives 250000, and counters[5] = 3 reaches the six-digit cap of 999999.
    finalScore = (clamp((searchPct * 1000 * 100 * 20 + dialogPct * 1000 * 100 * 45 + precisionPct * 1000 * 100 * 35) / 100 * (counters[5] + 1) / 4, 0, 999999));
    // Split the score into digits; leading zeros are marked with -1.
    int num = finalScore, div = 100000, nonZeroSeen = 0;
    // Index 5 holds the most significant digit and index 0 the units; a score of 0 leaves all six
    // entries at -1.
    for (int i = 5; i >= 0; --i) {
      if (i == 0) {
        countUpSteps[i] = (byte)(num % 10);
      } else {
        countUpSteps[i] = (byte) (num / div);
        num -= countUpSteps[i] * div;
      }
      if (countUpSteps[i] == 0) {
        if (nonZeroSeen == 0) {
          countUpSteps[i] = -1;
        }
      } else {
        nonZeroSeen = 1;
      }
      div /= 10;
    }
  }
  
  private static void refreshScore() {
    computeScore();
    setObjectValue(14, 8, 7687 + counters[5]);
    openPage(14, 64, false);
  }
  
  private static void fillShortArray(short[] array, int value) {
    short v = (short)value;
    for (int i = 0; i < array.length; i++) {
      array[i] = v;
    }
  }
  
  private static int[][] readIntMatrix(DataInputStream stream, int scale) {
    try {
      int rows;
      // The row count comes first; a negative count throws and is caught like any read failure,
      // returning null.
      int[][] table = new int[rows = readStreamInt(stream)][];
      for (int i = 0; i < rows; i++) {
        table[i] = readIntArray(stream, scale);
      }
      return table;
    } catch (Exception e) {
      // Only the first failure is kept in lastError; later ones are dropped.
      if (lastError == "") {
        lastError = ("28:" + e.toString());
      }
      return null;
    }
  }
  
  private static short[][] readShortMatrix(DataInputStream stream, int scale) {
    try {
      int rows;
      short[][] table;
      table = new short[rows = stream.readInt()][];
      for (int i = 0; i < rows; i++) {
        table[i] = readShortArray(stream, scale);
      }
      return table;
    } catch (Exception e) {
      if (lastError == "") {
        lastError = "27:" + e.toString();
      }
      return null;
    }
  }
  
  /**
   * Right-aligns ASCII digits in buf[0..6], so buf needs at least 7 bytes; positions beyond both
   * the value and width stay 0. Value 42, width 3 gives buf[4..6] = "042".
   */
  private static void writeDigits(int value, byte[] buf, int width) {
    clearBytes(buf);
    if (value == 0 && width == 1) {
      buf[6] = '0';
      return;
    }
    for (int pos = 6; pos >= 0; pos--) {
      if (value <= 0 && pos < 7 - width) {
        buf[pos] = 0;
      } else {
        buf[pos] = (byte)('0' + (value % 10));
        value /= 10;
      }
    }
  }
  
  private static void clearBytes(byte[] buf) {
    for (int i = 0; i < buf.length; i++) {
      buf[i] = 0;
    }
  }
  
  // Each entry packs an x/y pair as (x << 16) + y; -1 means "not stored".
  private static void storeSavedState(int slot) {
    savedViews[slot][0] = (((pointerPosX & 0xFFFF) << 16) + (pointerPosY & 0xFFFF));
    savedViews[slot][1] = (((scrollMinX & 0xFFFF) << 16) + (scrollMaxX & 0xFFFF));
    savedViews[slot][2] = (((pointerTargetX & 0xFFFF) << 16) + (pointerTargetY & 0xFFFF));
    // Index 4 holds stateCode whole rather than a packed pair.
    savedViews[slot][4] = (stateCode);
    savedViews[slot][3] = (((viewX & 0xFFFF) << 16) + (viewY & 0xFFFF));
  }
  
  private static void restoreSavedState(int slot) {
    int posPacked;
    // Packing x = -1, y = -1 yields exactly -1, so that position reads as "not stored" and is
    // skipped.
    if ((posPacked = savedViews[slot][0]) != -1) {
      // The arithmetic shift sign-extends x, but y is masked to 0..65535, so a negative y does not
      // come back negative.
      updateCamera((posPacked & 0xFFFF0000) >> 16, posPacked & 0xFFFF);
    }
    int anchorPacked;
    if ((anchorPacked = savedViews[slot][1]) != -1) {
      setScrollBounds((anchorPacked & 0xFFFF0000) >> 16, anchorPacked & 0xFFFF);
    }
    int cameraPacked;
    if ((cameraPacked = savedViews[slot][2]) != -1) {
      computeTarget((cameraPacked & 0xFFFF0000) >> 16, cameraPacked & 0xFFFF);
    }
    
    int savedCode;
    // Mode flags are only restored while paused; the other fields are restored either way.
    if (paused && (savedCode = savedViews[slot][4]) != -1) {
      stateCode = savedCode;
    }
    int scrollPacked;
    if ((scrollPacked = savedViews[slot][3]) != -1) {
      centerOn((scrollPacked & 0xFFFF0000) >> 16, scrollPacked & 0xFFFF);
    }
  }
  
  /**
   * savedViews needs at least 3 rows of 5 entries.
   */
  private static void resetSavedStates() {
    for (int i = 0; i < 3; i++) {
      savedViews[i][0] = -1;
      savedViews[i][1] = -1;
      savedViews[i][2] = -1;
      savedViews[i][4] = -1;
      savedViews[i][3] = -1;
    }
  }
  
  private static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
    if (px >= x && py >= y && px < x + w && py < y + h) {
      return true;
    }
    return false;
  }
  
  private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
    if (bx < ax + aw && bx + bw > ax && by < ay + ah && by + bh > ay) {
      return true;
    }
    return false;
  }
  
  /**
   * Pressing against the current direction restarts from 0 instead of decelerating; with no key
   * the result is 0, and it is always within -limit..limit.
   */
  private static int clampScroll(int pos, int plusKey, int minusKey, int step, int limit) {
    int target;
    if (isKeyHeld(plusKey)) {
      if (pos < 0) {
        pos = 0;
      }
      target = pos + step;
    } else if (isKeyHeld(minusKey)) {
      if (pos > 0) {
        pos = 0;
      }
      target = pos - step;
    } else {
      target = 0;
    }
    return clamp(target, -limit, limit);
  }
  
  // Fills layoutRect with x, y, width, height of a sprite frame.
  private static void measureSprite(BitmapFont font, int frame, int kind) {
    if (frame >= 0) {
      font.computeFrameBounds(layoutRect, frame, kind, 0, 0, 0, 0, 0);
    } else {
      font.getGlyphBounds(layoutRect, kind, 0, 0, 0, 0, 0);
    }
    for (int i = 0; i < 4; i++) {
      layoutRect[i] >>= 8;
    }
    layoutRect[2] -= layoutRect[0];
    layoutRect[3] -= layoutRect[1];
  }
  
  /**
   * Wraps around the ends of first..last, and anything past a full range width is clamped: with
   * 0..4, -1 gives 4, 5 gives 0, -3 and 7 both give 2.
   */
  private static int wrapIndex(int index, int first, int last) {
    int wrapped;
    if (index < first) {
      wrapped = last - (first - (index + 1));
    } else {
      if (index <= last) {
        return index;
      }
      wrapped = first + (index - 1 - last);
    }
    return clamp(wrapped, first, last);
  }
  
  private static int clamp(int value, int min, int max) {
    int result;
    if (value < min) {
      result = min;
    } else {
      if (value <= max) {
        return value;
      }
      result = max;
    }
    return result;
  }
  
  /**
   * Writes three 32-bit words at the start of the next slot, so savedDataPositions needs an entry
   * past stateTop.
   */
  private static void sendRequest(int textId, int flags, int width) {
    dataPos = savedDataPositions[stateTop + 1];
    putInt(dataBytes, dataPos, textId);
    dataPos += 4;
    putInt(dataBytes, dataPos, flags);
    dataPos += 4;
    putInt(dataBytes, dataPos, width);
    dataPos += 4;
    awaitingInput = true;
    pushState(0);
  }
  
  private static void sendPair(int textId, int flags) {
    dataPos = savedDataPositions[stateTop + 1];
    putInt(dataBytes, dataPos, textId);
    dataPos += 4;
    putInt(dataBytes, dataPos, flags);
    dataPos += 4;
    putInt(dataBytes, dataPos, 165);
    dataPos += 4;
    awaitingInput = true;
    pushState(0);
  }
  
  /**
   * Each push moves the read position back to the top of the stack; there is no bound check on
   * messageStack.
   */
  private static void pushStack(int value) {
    messageStack[messageCount++] = (short) value;
    messageIndex = messageCount;
  }
  
  /**
   * Requires messageIndex > 0.
   */
  private static short peekStack() {
    return messageStack[messageIndex - 1];
  }
  
  private static int computePortraitY() {
    // While a selection is active the portrait row is fixed at 98.
    if (selectedIndex != -1) {
      return 98;
    }
    return screenY + screenHeight - 62;
  }
  
  /**
   * Text pages hold 4 lines; past the last page the read position drops to the previous stacked
   * entry, and false is returned once none remain.
   */
  private static boolean nextTextPage() {
    if (bubbleLine + 4 < bubbleLines) {
      bubbleLine += 4;
      return true;
    }
    if (messageIndex > 0) {
      bubbleLine = 0;
      messageIndex = (messageIndex >= messageCount && messageCount > 1 ? messageCount : messageIndex) - 1;
    }
    if (messageIndex != 0) {
      return true;
    }
    return false;
  }
  
  private static boolean hasMoreTextPages() {
    if (bubbleLine == 0 && messageIndex >= messageCount) {
      return false;
    }
    return true;
  }
  
  private static void showTextPage() {
    hintId = peekStack();
    byte[] buf = getText(hintId);
    bubbleLines = fonts[0].wrapText(buf, bubbleWidth - textInsetRight - 10);
    // Panel height is lines on this page (at most 4) times 9 plus 6: four lines give 42, and the
    // panel sits that far above bubbleTailY.
    bubbleHeight = (bubbleLines - bubbleLine < 4 ? bubbleLines - bubbleLine : 4) * 9 + 6;
    bubbleY = bubbleTailY - bubbleHeight;
    setSoftkeyActions(hasMoreTextPages() ? 3 : 0, 5);
    dirtyFlags |= 15;
  }
  
  private static void resetStack() {
    messageCount = 0;
    messageIndex = 0;
  }
  
  private static void handleTextBoxState(int stackIndex, int action) {
    if (action == 2) {
      if (isKeyPressed(393248)) {
        if (nextTextPage()) {
          showTextPage();
          return;
        }
        popState();
        return;
      }
      if (isKeyPressed(65536) && hasMoreTextPages()) {
        if (bubbleLine != 0) {
          bubbleLine -= 4;
        } else if (messageIndex < messageCount) {
          bubbleLine = 0;
          messageIndex++;
        }
        showTextPage();
        return;
      }
    } else {
      if (action == 3) {
        drawHudWindows();
        if (buttonBarShown) {
          redrawWindow(7, 0, 0);
        }
        if ((dirtyFlags & 0xF) == 15) {
          beginStateDraw(stackIndex, 15);
          setClipRegion(clipGraphics, 0);
          drawPanel(bubbleX, bubbleY, bubbleWidth, bubbleHeight,
              bubbleTailX, bubbleTailY, flipped);
          if (portraitSprite != null) {
            int glyphX = flipped ? 0 : 110;
            int glyphY = computePortraitY();
            portraitSprite.drawGlyph(clipGraphics, 0, glyphX, glyphY, 0, 0, 0);
          }
          drawHint(bubbleX + textInsetLeft, bubbleY, bubbleHeight, bubbleLine,
              4);
        }
        int rowX = flipped ? 141 : 10;
        refreshFlags[12] |= 1;
        redrawWindow(12, rowX, bubbleY + bubbleHeight + 2);
        return;
      }
      if (action == 0) {
        dataPos = savedDataPositions[stateTop];
        int textId = getInt(dataBytes, dataPos);
        dataPos += 4;
        int flagWord = getInt(dataBytes, dataPos);
        dataPos += 4;
        bubbleWidth = getInt(dataBytes, dataPos);
        dataPos += 4;
        // Subtraction binds tighter than shift, so this is (176 - bubbleWidth) / 2, centring the
        // panel: width 120 gives x 28.
        bubbleX = 176 - bubbleWidth >> 1;
        // flipped is true when bit 0x1000 is clear.
        flipped = (flagWord & 0x1000) != 4096;
        pushStack(textId);
        int kind;
        // Kind 0xE00 means no portrait sprite; otherwise kind >> 8 picks sprite 88 + n, and
        // sprites for n below 11 are created once and kept in portraitCache.
        if ((kind = flagWord & 0xF00) != 3584) {
          int spriteId = 88 + (kind >> 8);
          int index = kind >> 8;
          BitmapFont font;
          if (portraitCache != null && index >= 0 && index < 11
              && portraitCache[index] != null) {
            font = portraitCache[index];
          } else {
            if (portraitCache == null) {
              portraitCache = new BitmapFont[11];
            }
            if (index < 11) {
              portraitCache[index] = createSprite(spriteId, 0, true, false);
              font = portraitCache[index];
            } else {
              font = createSprite(spriteId, 0, true, false);
            }
          }
          portraitSprite = font;
        }
        bubbleLine = 0;
        textInsetLeft = 0;
        textInsetRight = 0;
        // Without a portrait the pointer goes on the side opposite to where it would be with one.
        if ((flagWord & 0xF00) == 3584) {
          bubbleTailX = !flipped ? 60 : 116;
        } else {
          bubbleTailX = flipped ? 60 : 116;
        }
        bubbleTailY = computePortraitY() - 3;
        setSpriteMirror(fonts[1], false);
        setSpriteMirror(fonts[0], false);
        return;
      }
      if (action == 1) {
        portraitSprite = null;
        resetStack();
        awaitingInput = false;
        return;
      }
      if (action == 5) {
        hidePointerSprites();
        showTextPage();
        disableLeftSlot();
        disableRightSlot();
      }
    }
  }
  
  private static void sendOption(int option, int value) {
    if (selectedIndex == -1) {
      renderBackBuffer();
      drawRowsToBackground(-1);
      fillStripes(8158332, screenX, 0, screenWidth, screenHeight, 2);
    }
    awaitingInput = true;
    dataPos = savedDataPositions[stateTop + 1];
    putInt(dataBytes, dataPos, option);
    dataPos += 4;
    putInt(dataBytes, dataPos, value);
    dataPos += 4;
    pushState(1);
  }
  
  private static void drawSelection() {
    // selectionRects holds five shorts per entry: x, y, width, height, then a value passed to
    // queueCommand.
    int base = selectedIndex * 5;
    // Draws into the back buffer, then points clipGraphics at the screen again; hudFlag keeps this
    // from repeating until action 5 clears it.
    clipGraphics = backBuffer;
    clipGraphics.setColor(-1);
    clipGraphics.drawRect(selectionRects[base + 0] - 1, selectionRects[base + 1] - 1, selectionRects[base + 2] + 1,
        selectionRects[base + 3] + 1);
    buttonSprites[0].drawGlyph(clipGraphics, selectedSubIndex,
        selectionRects[base + 0], selectionRects[base + 1], 0, 0, 0);
    clipGraphics = graphics;
    hudFlag = true;
  }
  
  private static void handleCloseupState(int action) {
    if (action == 2) {
      if (!hudFlag) {
        drawSelection();
      }
      updateMotion();
      easeScrollStep();
      findHoveredTile(gridSlots.length / 2 + selectedIndex);
      runActions();
      if (!isKeyPressed(65536) && !consumeEvent(16)) {
        if (isKeyPressed(262176)) {
          handleFocusAction();
        }
        checkSlotKeys();
        return;
      }    
      popState();
      return;
    }
    if (action == 3) {
      if (answerChanged) {
        answerChanged = false;
        int index = gridSlots.length / 2 + selectedIndex;
        int match = 1;
        for (int j = 0; j < 4; j++) {
          // Packs row and column then unpacks them; digit j lands in sceneObjects[row][j * 6 + 2], so
          // j = 2 writes column 14, stored as the answer byte plus one.
          int packed = (index << 16) | ((j * 6) & 0xFFFF);
          sceneObjects[(packed & 0xFFFF0000) >> 16][(packed & 0xFFFF) + 2] =
            (short)((answerBuf[j] + 1 & 0xFF));
          if (answerBuf[j] != expectedDigits[j]) {
            match = 0;
          }
        }
        // All four answer bytes matched expectedDigits, so the answer is cleared before answerAction is
        // queued.
        if (match != 0) {
          for (int j = 0; j < 4; j++) {
            answerBuf[j] = 0;
          }
          enqueueAction(answerAction);
        }
      }
      setClipRegion(clipGraphics, 1);
      clipGraphics.drawImage(background, 0, 32, 20);
      drawSlotRow(gridSlots.length / 2 + selectedIndex, getViewOffset(0), 0);
      drawHudWindows();
      if (buttonBarShown) {
        redrawWindow(7, 0, 0);
        return;
      }
    } else {
      if (action == 0) {
        dataPos = savedDataPositions[stateTop];
        selectedIndex = getInt(dataBytes, dataPos);
        dataPos += 4;
        selectedSubIndex = getInt(dataBytes, dataPos);
        dataPos += 4;
        queueCommand(12, 0 | selectionRects[selectedIndex * 5 + 4] & 0xFFFF);
        startLoading(2);
        return;
      }
      if (action == 1) {
        awaitingInput = false;
        // Same reset as resetSavedStates, for slot 2 only.
        savedViews[2][0] = -1;
        savedViews[2][1] = -1;
        savedViews[2][2] = -1;
        savedViews[2][4] = -1;
        savedViews[2][3] = -1;
        setScrollBounds(0, -1);
        clearSceneSprite(0);
        selectedIndex = -1;
        return;
      }
      if (action == 5) {
        awaitingInput = false;
        setDisplayBounds(0, 32, 176, 128);
        hudFlag = false;
        worldWidth = screenWidth;
        worldHeight = screenHeight;
        setScrollBounds(0, worldWidth);
        initCamera(screenWidth >> 2, screenHeight - (screenHeight >> 2));
        showPointerSprites();
        hoveredCell = -1;
        if ((stateCode & 0xf) == 5) {
          // The whole sum is shifted, so this packs row (half of gridSlots plus the selection)
          // into the high 16 bits with column 0.
          hoveredCell = gridSlots.length / 2 + selectedIndex << 16 | 0;
          centerOnTile(hoveredCell);
        }
        updateSlots(7436, 5, screenLayout[10], screenLayout[11]);
        setHudText(screenLayout[9], 4);
        hideObject(8, 13);
        hideObject(8, 14);
        setSoftkeyActions(2, 0);
        setSoftkeyBar(0, 0);
        restoreSavedState(2);
        return;
      }
      if (action == 4) {
        // Stored before the tile is hidden so action 5 can restore it on reopening.
        storeSavedState(2);
        if (markerSprite != -1) {
          setHidden(markerSprite);
          clearLocked(markerSprite);
          markerSprite = -1;
        }
        trackedCell = -1;
      }
    }
  }

	/**
	 * Everything is cleared before System.gc() so the released arrays can be reclaimed by that
	 * collection.
	 */
	private static void reinitAll() {
		clearSceneHeader();
		clearTiles();
		clearCellData();
		clearSlotSprites();
		clearLevel();
		System.gc();
	}

	private static void setViewport(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/**
	 * Also resets the viewport clip to the same rectangle.
	 */
	private static void setDisplayBounds(int x, int y, int w, int h) {
		screenX = x;
		screenY = y;
		screenWidth = w;
		screenHeight = h;
		setViewport(x, y, w, h);
	}

	/**
	 * Action 0 enters, 1 leaves, 2 updates, 3 draws and 5 lays out the screen. Other values do
	 * nothing.
	 */
	private static void handleSceneState(int action) {
		switch (action) {
			case 0:
				// The slot's data starts with one 32-bit value, the state kind. dataPos is moved
				// past it.
				dataPos = savedDataPositions[stateTop];
				eventId = getInt(dataBytes, dataPos);
				dataPos += 4;
				cursorSpeed = 2;
				queueEventLoads(eventId, true);
				pushState(6);
				setScrollBounds(0, -1);
				hoveredCell = -1;
				break;
			case 2:
				// The lab room opens the comparison of the print brought from the evidence list.
				if (eventId == 15 && chosenEntry != -1) {
					dispatchMenu(2, chosenEntry);
					break;
				}
				updateMotion();
				easeScrollStep();
				findHoveredTile(-1);
				if (isKeyPressed(262176)) {
					runAction(21, 0);
				}
				runActions();
				checkSlotKeys();
				break;
			case 3:
				renderScene();
				drawHudWindows();
				if (buttonBarShown) {
					redrawWindow(7, 0, 0);
				}
				break;
			case 1:
				savedViews[1][0] = -1;
				savedViews[1][1] = -1;
				savedViews[1][2] = -1;
				savedViews[1][4] = -1;
				savedViews[1][3] = -1;
				lastEventId = eventId;
				savePanelState();
				reinitAll();
				releaseLeftSlot();
				releaseRightSlot();
				clearLastAction();
				wipeFrame = -1;
				consumeEvent(14);
				flashTimer = -1;
				consumeEvent(13);
				shakeTimer = -1;
				consumeEvent(12);
				setObjectValue(7, 4, 3);
				setObjectValue(7, 3, 4);
				if (paused) {
					showLayers(1);
					enqueueAction(4138);
				}
				// eventRecords uses seven shorts per state. Field 6 is -1 when no bank is attached,
				// and its high byte names the bank otherwise.
				if (eventRecords[eventId * 7 + 6] != -1) {
					unloadChunk(eventRecords[eventId * 7 + 6] >> 8);
				}
				break;
			case 4:
				storeSavedState(1);
				if (markerSprite != -1) {
					setHidden(markerSprite);
					clearLocked(markerSprite);
					markerSprite = -1;
				}
				trackedCell = -1;
				break;
			case 5:
				// The view is 176x128 starting 32 pixels down, and it is also the size used when
				// no map is loaded.
				setDisplayBounds(0, 32, 176, 128);
				if (tileSet == null || tileMap == null) {
					worldWidth = screenWidth;
					worldHeight = screenHeight;
				} else {
					worldWidth = stripCols * tileWidth;
					worldHeight = mapRows * tileHeight;
					invalidateView();
				}
				if (scrollMaxX == -1) {
					setScrollBounds(0, worldWidth);
				}
				resetSprites();
				initSpriteSlots();
				initCamera(screenLayout[6], screenLayout[7]);
				// & binds tighter than |, so the top four bits of stateCode survive and
				// screenLayout[8] is ORed in below them: stateCode 0x3005 with argument 0x0012
				// gives 0x3012.
				stateCode = screenLayout[8] | stateCode & 0xf000;
				showPointerSprites();
				setHudText(screenLayout[9], 4);
				hideObject(8, 13);
				hideObject(8, 14);
				updateSlots(7436, 5, screenLayout[10], screenLayout[11]);
				showSpawnCounts(eventId);
				showBonusCounts(eventId);
				setSoftkeyActions(screenLayout[12], screenLayout[13]);
				setSoftkeyBar(0, 0);
				if (eventId == 0) {
					rebuildLayout();
					updateSlots(7430, 5, screenLayout[10], screenLayout[11]);
					updateSelection();
					setHudText(screenLayout[9], 3);
					placeSideArrows(2, 2, 157, 2);
				} else if (eventId == 8) {
					showObject(8, 13);
					showObject(8, 14);
					setObjectValue(8, 14, -1);
					setObjectValue(8, 4, screenLayout[9]);
					refreshGridStates();
				}
				setObjectBits(9, 2, 16384, 0);
				restoreSavedState(1);
				awaitingInput = false;
				hoveredCell = -1;
				queueActionOnce(0);
				// Kind 7 repeats kind 8's object setup, but after restoreSavedState, and refreshes
				// objects rather than grid states.
				if (eventId == 7) {
					showObject(8, 13);
					showObject(8, 14);
					setObjectValue(8, 14, -1);
					setObjectValue(8, 4, screenLayout[9]);
					markActorTiles();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the first group holding the item, or -1 if none does.
	 */
	private static int findGroup(int item) {
		for (int i = 0; i < groups.length; ++i) {
			for (int j = 0; j < groups[i].length; ++j) {
				if (item == groups[i][j])
					return i;
			}
		}
		return -1;
	}

	/**
	 * The result is one less than the number of counted members, so a group of one gives 0. An idx
	 * of -1 gives 0. With three members and one carrying bit 2, the result is 1 unless everything
	 * is true.
	 */
	private static int countItems(int idx, boolean everything) {
		int count = 0;
		if (idx != -1) {
			for (int i = 0; i < groups[idx].length; ++i) {
				if (everything || (entries[(groups[idx][i] * 10) + 0] & 2) != 2)
					count++;
			}
			count--;
		}
		return count;
	}

	/**
	 * Only when the item's group has more than one member without bit 2 are all such members set
	 * to state 64. Otherwise just this item gets state 16.
	 */
	private static void flagGroupItems(int itemId) {
		int idx;
		if ((countItems(idx = findGroup(itemId), false)) > 0) {
			for (int i = 0; i < groups[idx].length; ++i) {
				if ((entries[(groups[idx][i] * 10) + 0] & 2) != 2) {
					setItemState(groups[idx][i], 64);
				}
			}
		} else {
			setItemState(itemId, 16);
		}
	}

	/**
	 * The high byte of actor field 4 selects the cellStates row. Element 1 of that row is the
	 * sprite.
	 */
	private static short getActorTitle(int actor) {
		short packedRow;
		packedRow = actorData[actor * 9 + 4];
		return cellStates[packedRow >> 8][1];
	}

	/**
	 * Prefers field 4 for type above 16 and field 3 for type above 4, each only when not -1, and
	 * otherwise falls back to field 2. Type 64 with field 4 at -1 uses field 3.
	 */
	private static short getItemTitle(int item) {
		short title = -1;
		int base = (item * 10);
		short type = entries[base + 0];
		if (type > 16 && (title = entries[base + 4]) != -1)
			return title;
		if (type > 4 && (title = entries[base + 3]) != -1)
			return title;
		return entries[base + 2];
	}

	/**
	 * cellStates rows hold a pair of shorts per behaviour. The flag is the low byte of the first
	 * one.
	 */
	private static boolean hasFlag(int index, int behaviour) {
		if ((cellStates[index][behaviour * 2 + 0] & 0xFF) == 1)
			return true;
		else
			return false;
	}

	/**
	 * listIds is sized for every actor and only its first listCount entries are filled.
	 */
	private static void collectItemsAtLeast(int baseType) {
		listCount = 0;
		listIds = new int[actorData.length / 9];
		for (int i = 0; i < listIds.length; ++i) {
			if (actorData[9 * i + 0] >= baseType)
				listIds[listCount++] = (byte) i;
		}
	}

	/**
	 * Type 2 selects mask 48, type 3 mask 64 and any other type mask 12. A special of 0 skips the
	 * match on field 5.
	 */
	private static void collectByMask(int type, int special) {
		listCount = 0;
		int mask = 12;
		listIds = new int[entries.length / 10];
		if (type == 2)
			mask = 48;
		else if (type == 3)
			mask = 64;
		for (int i = 0; i < listIds.length; i++) {
			int base = i * 10;
			if ((entries[base + 0] & mask) != 0 && (special == 0 || (entries[base + 5] == special))) {
				listIds[listCount++] = (byte) i;
			}
		}
	}

	private static void initSlots() {
		// One row per actor, with one entry per pair in its cellStates row.
		labelRows = new short[actorData.length / 9][];
		for (int i = 0; i < labelRows.length; ++i) {
			short packedRow;
			packedRow = actorData[(i * 9) + 4];
			labelRows[i] = new short[cellStates[packedRow >> 8].length / 2];
			for (int j = 0; j < labelRows[i].length; ++j) {
				labelRows[i][j] = 0;
			}
		}
	}

	/**
	 * Behaviours below 5 are ignored. A behaviour is written into the first zero entry unless it
	 * appears before that entry, and a row with no zero entry drops it.
	 */
	private static void addSlot(int index, int behaviour) {
		if (behaviour >= 5) {
			for (int i = 0; i < labelRows[index].length; ++i) {
				if (labelRows[index][i] == behaviour)
					return;
				if (labelRows[index][i] != 0)
					continue;
				labelRows[index][i] = (short) behaviour;
				return;
			}
		}
	}

	/**
	 * Walks the slots from the end and adds the paired cell of every flagged behaviour of 5 or
	 * more.
	 */
	private static void releaseSlots(int index, int handle) {
		setObjectBits(stateWindows[handle], 3, 4, 65535);
		for (int i = labelRows[index].length - 1; i >= 0; i--) {
			int behaviour;
			if ((behaviour = labelRows[index][i]) >= 5) {
				if (hasFlag(index, behaviour)) {
					addCellDefault(cellStates[index][behaviour * 2 + 1], 72, 0);
				}
			}
		}
		advanceCursor(0);
	}

	/**
	 * Only actors of type 2 or more compete. The strict > keeps the first of equal scores, and no
	 * positive score leaves -1. This local timeLeft hides the static field.
	 */
	private static short findBestItem() {
		short bestTitle = -1;
		int topScore = 0;
		for (int i = 0; i < actorData.length / 9; i++) {
			int base = i * 9;
			if (actorData[base + 0] >= 2) {
				int score = actorData[base + 1] + actorData[base + 2] + actorData[base + 3];
				if (score > topScore) {
					topScore = score;
					bestTitle = cellStates[actorData[base + 4] >> 8][1];
				}
			}
		}
		return bestTitle;
	}

	/**
	 * level is clamped to the collected list, so -1 selects the first entry. listKind of 0
	 * lists actors; any other value lists entries.
	 */
	private static void setupChoice(int level, int handle) {
		short title = -1;
		int behaviour = -1;
		pictureSprite = null;
		pictureFrame = 0;
		canConfirm = false;
		confirmAction = -1;
		listPos = -1;
		infoTextId = -1;
		infoDetailId = -1;
		for (int i = 0; i < infoTexts.length; i++)
			infoTexts[i] = -1;
		resetSlot(0);
		cursorIndexes[0] = 0;
		firstShownEntries[0] = 0;
		lastShownEntries[0] = 0;
		setObjectBits(stateWindows[handle], 3, 2, 65535);
		setObjectValue(stateWindows[handle], 1, 871);
		disableLeftSlots();
		hideObject(7, 6);
		if (listCount > 0) {
			listPos = clamp(level, 0, listCount - 1);
			placeSideArrows(2, 17, 157, 17);
			// At the first entry leftArrowSprite is hidden, and at the last entry rightArrowSprite. A one-entry
			// list hides both.
			if (listPos <= 0) {
				setVisible(leftArrowSprite, false);
				refreshFlags[8] |= 1;
				refreshFlags[9] |= 1;
			}

			if (listPos >= listCount - 1) {
				setVisible(rightArrowSprite, false);
				refreshFlags[8] |= 1;
				refreshFlags[9] |= 1;
			}
			if (listKind == 0) {
				int actor = listIds[listPos];
				int cellRow = actorData[(actor * 9) + 4] >> 8;
				title = cellStates[cellRow][1];
				if (actor <= 2) {
					infoTextId = cellStates[cellRow][3];
					if (actor == 1) {
						if (counters[5] >= 2)
							infoTextId = 6401;
						infoDetailId = -1;
					} else if (actor == 10) {
						infoDetailId = findBestItem();
					} else
						behaviour = 7449;
				} else {
					infoTexts[0] = 6657;
					infoTexts[1] = cellStates[cellRow][3];
					infoTexts[2] = 6658;
					infoTexts[3] = cellStates[cellRow][5];
					infoTexts[4] = 6659;
					infoTexts[5] = cellStates[cellRow][7];
				}
				short spriteId = cellStates[cellRow][9];
				if (spriteId != -1) {
					pictureSprite = createSprite(spriteId, 0, false, false);
					pictureFrame = 1;
				}
				releaseSlots(cellRow, handle);
			} else {
				chosenEntry = listIds[listPos];
				int base = chosenEntry * 10;
				short type = entries[base + 0];
				short subType = entries[base + 1];
				title = getItemTitle(chosenEntry);
				infoTexts[0] = 6662;
				infoTexts[1] = entries[base + 5];
				infoTexts[2] = 6661;
				infoTexts[3] = entries[base + 6];
				pictureSprite = slotSprites[3];
				// The frame comes from entry field 5: a value of 11523 gives frame 2.
				pictureFrame = (short) (infoTexts[1] - 11521);
				confirmAction = entries[base + 9];
				addCellDefault(entries[base + 7], 72, 0);
				switch (type) {
					case 4:
						setObjectValue(stateWindows[handle], 1, 3840);
						if (subType == 2) {
							addCellDefault((short) 6656, 72, 0);
							addCellDefault((short) 11534, 72, 0);
							confirmAction = 10;
							behaviour = 7434;
						} else if (subType == 4) {
							addCellDefault((short) 11533, 72, 0);
							confirmAction = 11;
							behaviour = 7426;
						} else {
							addCellDefault((short) 11531, 72, 0);
							behaviour = 7424;
						}
						break;
					case 16:
						addCellDefault((short) 11520, 72, 0);
						addCellDefault((short) 11534, 72, 0);
						confirmAction = 10;
						behaviour = 7434;
						break;
					case 64:
						setObjectValue(stateWindows[handle], 1, 0);
						addCellDefault(entries[base + 8], 72, 0);
						break;
					default:
						addCellDefault(subType == 2 && countItems(findGroup(chosenEntry), false) <= 0 ? (short) 6663
								: entries[base + 8], 72, 0);
						addCellDefault((short) 11532, 72, 0);
						behaviour = 7425;
						break;
				}
				advanceCursor(0);
			}
		}
		// Confirm is only offered, through canConfirm, when a behaviour label was chosen.
		if (behaviour != -1) {
			canConfirm = true;
			clearLeftSlots();
			setObjectValue(7, 7, behaviour);
			showObject(7, 6);
		}
		activeBits[stateWindows[handle]] |= 2;
		setObjectValue(8, 14, title);
		activeBits[8] |= 0x4000;
		// drawPopup redraws only when all four low bits are set.
		dirtyFlags |= 0xf;
	}

	private static void drawPopup() {
		// The bits are cleared first, so one setupChoice causes one redraw.
		if ((dirtyFlags & 0xf) == 15) {
			dirtyFlags &= ~0xf;
			clipGraphics.setClip(3, 36, 170, 38);
			clipGraphics.clipRect(3, 36, 170, 38);
			if (pictureSprite != null) {
				measureSprite(pictureSprite, -1, pictureFrame);
				if (listKind == 0) {
					clipGraphics.setColor(0);
					clipGraphics.drawRect(8, 36, 27, 37);
					clipGraphics.setColor(-1);
					clipGraphics.fillRect(9, 37, 26, 36);
				} else {
					clipGraphics.setColor(0);
					clipGraphics.fillRect(8, 37, 28, 36);
				}
				// The shift binds looser than the subtraction, so this centres the icon in the
				// 26x36 box: an icon 20 wide starts at 9 + 3 = 12.
				pictureSprite.drawGlyph(clipGraphics, pictureFrame, 9 + (26 - layoutRect[2] >> 1), 37 + (36 - layoutRect[3] >> 1), 0, 170, 38);
				// rows of label/value pairs share the 38 pixel high area
				int deltaTy = 38 / (infoTexts.length >> 1);
				int ty = 40;
				clipGraphics.setClip(3, 36, 170, 38);
				clipGraphics.clipRect(3, 36, 170, 38);
				for (int j = infoTexts.length - 2; j >= 0; j -= 2) {
					if (infoTexts[j] != -1) {
						setFontPalette(fonts[0], 12);
						int valueX = 41 + fonts[0].measureRange(getText(infoTexts[j]), -1, -1, false, false) + 6;
						drawTextById(infoTexts[j], 41, ty, valueX, 7, 68);
						// Each wrapped line beyond the first pushes the next pair down another 10
						// pixels.
						ty += deltaTy + (drawTextById(infoTexts[j + 1], valueX, ty, 170 - valueX - 6, 74 - ty, 64) - 1) * 10;
					}
				}
			} else {
				if (listIds[listPos] == 1 && counters[5] >= 2) {
					drawTextById(infoTextId, 9, 42, 161, 9, 517);
					refreshFlags[9] |= 1;
					redrawWindow(9, -66, 39);
					return;
				}
				if (infoTextId != -1) {
					drawTextById(infoTextId, 9, 42, 161, 9, 5);
					drawTextById(infoDetailId, 21, 57, 149, 11, 68);
				}
			}
		}
	}

	private static void handleListState(int handle, int action) {
		switch (action) {
			case 2:
				if (isKeyPressed(8256)) {
					setupChoice(listPos + 1, handle);
				} else if (isKeyPressed(2064)) {
					setupChoice(listPos - 1, handle);
				} else if (isKeyPressed(4352)) {
					advanceCursor(cursorIndexes[activeSlot] + 1);
				} else if (isKeyPressed(1028)) {
					advanceCursor(cursorIndexes[activeSlot] - 1);
				} else if (isKeyPressed(262176) && canConfirm) {
					if (listKind == 0) {
						chosenFromList = true;
						// Counts the cursor from the far end and offsets it by 10: a slot with 3
						// cells and the cursor at 0 dispatches 12.
						int index = cellCounts[activeSlot] - cursorIndexes[activeSlot] - 1;
						index += 10;
						dispatchMenu(1, index);
						return;
					}
					enqueueAction(confirmAction);
					short type = entries[(chosenEntry * 10) + 0];
					short subType = entries[(chosenEntry * 10) + 1];
					// Group flagging applies only to subtype 2 entries whose type has bit 8 or bit
					// 32. Otherwise the timer ticks for subtype 1 or for entries without bit 4.
					if (subType == 2 && ((type & 8) == 8 || (type & 0x20) == 32)) {
						flagGroupItems(chosenEntry);
					} else if (subType == 1 || subType != 1 && (type & 4) != 4) {
						tickTimer(25);
					}
				} else if (isKeyPressed(65536) || listCount <= 0) {
					popState();
				}
				checkSlotKeys();
				runActions();
				break;
			case 3:
				activeSlot = 0;
				drawHudWindows();
				if (buttonBarShown) {
					redrawWindow(7, 0, 0);
				}
				redrawWindow(stateWindows[handle], 0, 0);
				drawPopup();
				break;
			case 0:
				setTrigger(0);
				releaseRightSlot();
				// The slot's data holds two 32-bit values: the list kind, then the field-5 filter
				// passed to collectByMask.
				dataPos = savedDataPositions[stateTop];
				listKind = getInt(dataBytes, dataPos);
				dataPos += 4;
				listFilter = getInt(dataBytes, dataPos);
				dataPos += 4;
				if (listKind == 0) {
					queueCommand(2, 10);
					startLoading(2);
					clearObjectBit(9, 2, 16384);
				}
				// -1 lets the first setupChoice clamp to entry 0.
				listPos = -1;
				break;
			case 1:
				resetSlot(0);
				cursorIndexes[0] = 0;
				firstShownEntries[0] = 0;
				lastShownEntries[0] = 0;
				listCount = 0;
				listIds = null;
				pictureSprite = null;
				// The chosen item stays in chosenEntry: event 15's loader (op 24) reads it, and the
				// lab that opens there (dispatchMenu(2, …)) clears it.
				if (listKind == 0) {
					closeGroup(10);
				}
				// -1 marks that no list is open.
				listKind = -1;
				setHudText(screenLayout[9], 4);
				hideObject(8, 13);
				hideObject(8, 14);
				break;
			case 5:
				setHudText(-1, 4);
				setHudLayout(5);
				disableLeftSlot();
				disableRightSlot();
				timerShown = false;
				buttonBarShown = true;
				showObject(8, 13);
				showObject(8, 14);
				setObjectValue(8, 14, -1);
				if (listKind == 0) {
					setObjectValue(8, 4, 7427);
					collectItemsAtLeast(1);
				} else {
					if (listKind == 1) {
						setObjectValue(8, 4, 7438);
					} else if (listKind == 2) {
						setObjectValue(8, 4, 7448);
					} else {
						setObjectValue(8, 4, 7425);
					}
					collectByMask(listKind, listFilter);
				}
				hidePointerSprites();
				placeSideArrows(2, 17, 157, 17);
				setupChoice(listPos, handle);
				break;
			case 4:
				setObjectValue(8, 14, -1);
				activeBits[8] |= 0x4000;
				timerShown = true;
				break;
		}
	}

	private static void handleSplashState(int action) {
		if (action == 2) {
			if (consumeEvent(4)) {
				queueStartupLoads();
				switchState(6);
			}
		} else {
			if (action == 3) {
				graphics.setColor(0);
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				graphics.fillRect(0, 0, 176, 208);
			} else if (action == 0) {
				// Group 7 is loaded only long enough to create the sprite.
				resetSlots();
				openGroup(7);
				pendingSprite = createSprite(62, 0, true, false);
				closeGroup(7);
				allocSpriteFull(pendingSprite, 0, 19, 86, 0, 0, 3, false, false, -1, -1, 260);
			}
		}
	}

	private static void showSceneSprites(int frame) {
		// -1 marks a sprite not yet allocated. The second sprite is reconfigured on later calls
		// rather than allocated again.
		if (sceneLeftSprite == -1) {
			sceneLeftSprite = allocSpriteFull(slotSprites[2], 0, 0, 0, 0, 0, 2, false, false, -1, -1, 0);
		}
		if (sceneMoodSprite == -1) {
			sceneMoodSprite = allocSpriteFull(slotSprites[2], 0, 88, 0, frame, 0, 2, false, false, -1, -1, 0);
		} else {
			configureSprite(sceneMoodSprite, slotSprites[2], 0, 88, 0, frame, 0, 2, false, false, -1, -1, 0);
		}
	}

	/**
	 * dialogNodes holds records of four shorts. Field 1 carries a count in its low byte and a kind in
	 * its high byte. Kinds 1 and 3 are targets themselves. Kind 4 follows dialogLinks[target][dir]
	 * to another record, then continues with direction 0.
	 */
	private static int findTargetIndex(int start, int dir) {
		int count = dialogNodes[start + 1] & 0xFF;
		int kind = (dialogNodes[start + 1] & 0xFF00) >> 8;
		short target = dialogNodes[start + 3];
		if (count == 0) {
			return -1;
		}
		switch (kind) {
			case 1:
			case 3:
				return start;

			case 4:
				return findTargetIndex(dialogLinks[target][dir] << 2, 0);

			default:
				return -1;
		}
	}

	private static void enterNode(int index) {
		// -4 is not a record offset and loads the phase ops instead.
		if (index == -4) {
			loadPhaseOps();
		} else {
			currentNode = index;
			int kind = (dialogNodes[currentNode + 1] & 0xFF00) >> 8;
			int value = dialogNodes[currentNode + 3];
			int altValue = dialogNodes[currentNode + 2];
			int nextNode = dialogNodes[currentNode + 0] & 0xFF;

			topicCount = 1;

			switch (kind) {
				case 1:
					setObjectValue(1, 4, dialogNodes[currentNode + 3]);
					if ((activeBits[1] & 0x10) == 16) {
						cursorIndexes[0] = 0;
						firstShownEntries[0] = 0;
						lastShownEntries[0] = 0;
					}
					topicIndex = nextNode - 1;
					pendingShown = false;
					showCurrentNode();
					break;

				// When pendingShown is set, field 2 replaces field 3 as the queued action unless it
				// is -1. The low byte of field 0 is then followed as a record number, times 4.
				case 2:
					if (pendingShown && altValue != -1) {
						value = altValue;
					}
					enqueueAction(value);
					enterNode(nextNode << 2);
					break;

				// For a kind-4 record the option count is the length of its dialogLinks row.
				case 4:
					topicCount = dialogLinks[value].length;
					buildOptionList();
					break;

				default:
					break;
			}

		}
	}

	private static void prevTopic() {
		enterNode(0);
		buildOptionList();
		int index = -1;
		// step backwards through the options until one leads to a valid target
		while (index == -1) {
			topicIndex--;
			if (topicIndex < 0) {
				topicIndex = topicCount - 1;
			}
			index = findTargetIndex(0, topicIndex);
		}
		enterNode(index);
	}


    private static void nextTopic() {
        // The option list is built from node 0, before the next topic with an option there is
        // selected.
        enterNode(0);
        buildOptionList();
        int node = -1;
        // Precondition: at least one topic must have an option under node 0. Otherwise this loop
        // never ends. The index wraps to 0 once it passes topicCount.
        while (node == -1) {
            topicIndex++;
            if (topicIndex >= topicCount) {
                topicIndex = 0;
            }
            node = findTargetIndex(0, topicIndex);
        }
        enterNode(node);
    }

    private static void chooseOption(int stateIndex) {
        int link = findTargetIndex(currentNode, dialogChoices[cursorIndexes[activeSlot]]);
        int kind = dialogNodes[link + 1] & 0xff;
        if ((dialogNodes[link + 1] & 0xff00) >> 8 != 1) {
            // showCurrentNode moves currentNode first, so nodeType and text below are read from the
            // node reached, while link and kind still refer to the chosen option.
            showCurrentNode();
            int nodeType = (dialogNodes[currentNode] & 0xff00) >> 8;
            int text = dialogNodes[currentNode + 3];
            if (nodeType == 7) {
                counters[3]++;
            }
            if (nodeType == 6) {
                counters[3]++;
                // mood is tested for 5 before the decrement below lowers it.
                if (pendingNode != -1 && mood == 5) {
                    enterNode(pendingNode);
                    showCurrentNode();
                    text = dialogNodes[currentNode + 2];
                    setTileRowState(pendingNode, 3);
                    pendingNode = -1;
                    pendingShown = true;
                }
                mood = clamp(mood - 1, 1, 5);
            } else if (kind == 1) {
                // Example: mood 2 with nodeType 3 gives 4. The result is always kept in 1..5.
                mood = clamp(mood + nodeType - 1, 1, 5);
                if (dialogNodes[currentNode + 2] == -1) {
                    mood = clamp(mood - 1, 1, 5);
                    setTileRowState(link, 3);
                    pendingNode = -1;
                } else {
                    setTileRowState(link, 2);
                    pendingNode = link;
                }
            } else if (kind == 2) {
                mood = clamp(mood + nodeType - 1, 1, 5);
                pendingNode = link;
                // This picks one of five consecutive text ids, 14362 to 14366, based on the frame
                // count.
                text = 14362 + frameCount % 5;
            } else {
                mood = clamp(mood - 1, 1, 5);
                if (dialogNodes[currentNode + 2] != -1) {
                    text = dialogNodes[currentNode + 2];
                }
            }
            showSceneSprites(mood);
            sendRequest(text, 3712, 165);
            // Setting bit 0 of dirtyFlags makes the next screen rebuild advance the dialog once
            // more.
            refreshFlags[stateWindows[stateIndex]] |= 1;
            dialogFlags |= 1;
            return;
        }
        showCurrentNode();
    }

    private static void buildOptionList() {
        resetSlot(0);
        int count = 0;
        for (short option = 0; option < topicCount; option++) {
            int link = findTargetIndex(currentNode, option);
            if (link != -1) {
                int kind = dialogNodes[link + 1] & 0xff;
                // Style is 80 for kind 3, and also for kind 2 once counters[5] reaches 2.
                // Otherwise kind 2 gets 84 and every other kind gets 72.
                int style = kind == 3 ? 80 : kind == 2 ? counters[5] >= 2 ? 80 : 84 : 72;
                addCellDefault(dialogNodes[link + 3], style, 0);
                // dialogChoices maps each list row to its option index. chooseOption reads it
                // through cursorIndexes, so rows and entries must stay in the same order.
                dialogChoices[count++] = option;
            }
        }
    }

    private static void showCurrentNode() {
        // An option whose link has high byte 4 is followed first, through the selected choice,
        // before moving to the next node.
        if ((dialogNodes[currentNode + 1] & 0xff00) >> 8 == 4) {
            enterNode(findTargetIndex(currentNode, dialogChoices[cursorIndexes[activeSlot]]));
        }
        // Node records are four shorts wide, so the next node's low byte is scaled by 4. Example:
        // 5 becomes index 20.
        enterNode((dialogNodes[currentNode] & 0xff) << 2);
    }

    // phase 0 sets up, 1 tears down, 2 handles input, 3 paints, 5 rebuilds the screen
    private static void handleDialogState(int stateIndex, int phase) {
        if (phase == 2) {
            runActions();
            // Input is taken only while both timers have run out and input is not locked.
            if (flashTimer < 0 && shakeTimer < 0 && !paused) {
                // Topic switching does not return, so a cursor or select key can still be handled
                // on the same frame.
                if (isKeyPressed(8256)) {
                    nextTopic();
                } else if (isKeyPressed(2064)) {
                    prevTopic();
                }
                if (isKeyPressed(4352)) {
                    advanceCursor(cursorIndexes[activeSlot] + 1);
                    return;
                }
                if (isKeyPressed(1028)) {
                    advanceCursor(cursorIndexes[activeSlot] - 1);
                    return;
                }
                if (isKeyPressed(393248)) {
                    chooseOption(stateIndex);
                    tickTimer(1);
                    return;
                }
            }
        } else {
            if (phase == 3) {
                activeSlot = 0;
                renderScene();
                redrawWindow(stateWindows[stateIndex], 0, 0);
                return;
            }
            if (phase == 0) {
                setTrigger(1);
                resetSlot(0);
                cursorIndexes[0] = 0;
                firstShownEntries[0] = 0;
                lastShownEntries[0] = 0;
                dataPos = savedDataPositions[stateTop];
                currentScene = getInt(dataBytes, dataPos);
                // dataPos moves past the 4-byte scene id read just above.
                dataPos += 4;
                queueSceneLoads(currentScene);
                // State 6 is the same state startLoading enters, and it runs the commands queued
                // just above.
                pushState(6);
                hintId = -1;
                mood = 1;
                pendingShown = false;
                pendingNode = -1;
                // topicIndex is -1 so the loader's first nextTopic lands on topic 0.
                topicIndex = -1;
                sceneLeftSprite = -1;
                sceneMoodSprite = -1;
                dialogFlags &= ~1;
                return;
            }
            if (phase == 1) {
                if (sceneLeftSprite != -1) {
                    setHidden(sceneLeftSprite);
                    clearLocked(sceneLeftSprite);
                    sceneLeftSprite = -1;
                }
                if (sceneMoodSprite != -1) {
                    setHidden(sceneMoodSprite);
                    clearLocked(sceneMoodSprite);
                    sceneMoodSprite = -1;
                }
                // These unloads mirror the op 37 loads queued in queueSceneLoads.
                unloadChunk(56);
                int row = currentScene * 9;
                short bank = actorData[row + 7];
                if (bank != -1) {
                    unloadChunk(bank >> 8);
                }
                saveState(32 + currentScene - 4);
                currentScene = -1;
                reinitAll();
                clearDialogTree();
                timerShown = true;
                infoBarShown = true;
                buttonBarShown = true;
                wipeFrame = -1;
                consumeEvent(14);
                flashTimer = -1;
                consumeEvent(13);
                shakeTimer = -1;
                consumeEvent(12);
                return;
            }
            if (phase == 5) {
                setDisplayBounds(0, 0, 176, 128);
                if (tileSet != null && tileMap != null) {
                    // Example: 16-pixel tiles over 20 columns give a world 320 wide.
                    worldWidth = stripCols * tileWidth;
                    worldHeight = mapRows * tileHeight;
                    invalidateView();
                } else {
                    worldWidth = screenWidth;
                    worldHeight = screenHeight;
                }
                if (scrollMaxX == -1) {
                    setScrollBounds(0, worldWidth);
                }
                timerShown = false;
                infoBarShown = false;
                buttonBarShown = false;
                // Bit 0 is set by chooseOption. It is cleared here so the extra advance happens
                // only once per reply.
                if ((dialogFlags & 1) == 1) {
                    showCurrentNode();
                    dialogFlags &= ~1;
                }
                initCamera(screenLayout[6], screenLayout[7]);
                hidePointerSprites();
                setSoftkeyActions(screenLayout[12], screenLayout[13]);
                setSoftkeyBar(0, 0);
                enterNode(currentNode);
                showSceneSprites(mood);
                placeSideArrows(2, 130, 159, 130);
                queueActionOnce(0);
            }
        }
    }

    // Appends one step to the loading script run by handleLoadingState.
    private static void queueCommand(int op, int arg) {
        // There is no bounds check here. Callers must keep commandCount within commandOps and
        // commandArgs, and commandCount is a byte.
        commandOps[commandCount] = (byte) op;
        commandArgs[commandCount] = arg;
        commandCount++;
    }

    private static void queueTableLoads() {
        queueCommand(25, -1);
        queueCommand(26, -1);
        queueCommand(27, -1);
        queueCommand(33, -1);
        queueCommand(34, -1);
        queueCommand(29, -1);
    }

    private static void queueStartupLoads() {
        // Order matters here. Op 9 must build the chunk cache before the op 36 group loads fill
        // it, and group 9 stays open from op 2 until op 42 closes it after the sprite loads.
        queueCommand(9, -1);
        queueCommand(36, 1);
        queueCommand(36, 2);
        queueCommand(36, 3);
        queueCommand(36, 4);
        queueCommand(2, 9);
        queueCommand(4, -1);
        queueCommand(0, -1);
        queueCommand(10, -1);
        queueTableLoads();
        queueCommand(17, -1);
        queueCommand(18, -1);
        queueCommand(16, -1);
        // This entry is read now, while the queue is being built, not as a queued step.
        byte[] data = readEntry(63);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        short[] spriteIds = readShortList(stream);
        for (int slot = 0; slot < spriteIds.length; slot++) {
            // The id is masked to 16 bits so a negative short cannot spill into the slot bits.
            // Example: slot 2 with id 300 gives 0x2012C.
            queueCommand(6, slot << 16 | spriteIds[slot] & 0xffff);
        }
        queueCommand(42, 9);
        queueCommand(5, -1);
        queueCommand(1, -1);
        queueCommand(7, -1);
        queueCommand(8, -1);
        queueCommand(40, -1);
        // Mode 0 makes the paint phase draw the plain black screen with the centered progress bar.
        loadingMode = 0;
    }

    private static void queueSceneLoads(int scene) {
        eventId = -1;
        int row = scene * 9;
        short itemEntry = actorData[row + 6];
        short cellEntry = actorData[row + 8];
        queueCommand(35, -1);
        queueCommand(15, 99);
        queueCommand(2, 11);
        queueCommand(30, 100);
        queueCommand(32, itemEntry);
        queueCommand(31, cellEntry);
        queueCommand(42, 11);
        // For a row with -1 in column 7, -1 >> 8 is still -1, so op 37 skips the load. The
        // teardown in handleDialogState unloads this same bank together with chunk 56.
        queueCommand(37, actorData[row + 7] >> 8);
        queueCommand(37, 56);
        queueCommand(13, -1);
        queueCommand(24, -1);
        queueCommand(21, -1);
        queueCommand(11, -1);
        // Mode 1 makes setup show loading-window elements 17 to 19 and hide element 16. Op 14
        // reverses this when the prompt appears.
        loadingMode = 1;
    }

    private static void queueEventLoads(int event, boolean withReset) {
        // eventRecords rows are 7 shorts wide, and actorData rows are 9 shorts wide.
        int row = event * 7;
        short skillEntry = eventRecords[row + 3];
        short tilesEntry = eventRecords[row + 4];
        short cellEntry = eventRecords[row + 5];
        // The loading window, op 35, is shown only when lastEventId is above -1.
        if (lastEventId > -1) {
            queueCommand(35, -1);
        }
        queueCommand(15, skillEntry);
        queueCommand(2, 15);
        queueCommand(30, tilesEntry);
        queueCommand(31, cellEntry);
        queueCommand(42, 15);
        queueCommand(38, eventRecords[row + 6] >> 8);
        queueCommand(24, -1);
        // Op 20 clears the inventory flag and rebuilds the inventory, so it runs only when a reset
        // is requested.
        if (withReset) {
            queueCommand(20, -1);
        }
        queueCommand(21, -1);
        queueCommand(22, -1);
        loadingMode = 1;
    }

    private static void clearSceneSprite(int slot) {
        buttonSprites[slot] = null;
    }

    private static void startLoading(int mode) {
        loadingMode = mode;
        // Op 14 is appended after whatever is already queued, so it is always the last step to
        // run.
        queueCommand(14, -1);
        pushState(6);
    }

    // phase 0 sets up, 1 tears down, 2 runs one queued step, 3 paints, 5 rebuilds the screen
    private static void handleLoadingState(int stateIndex, int phase) {
        if (phase == 2) {
            if (recordShown && isKeyPressed(262176)) {
                recordShown = false;
            }
            // One queued op runs per frame, only while no wipe runs (wipeFrame < 0) and no key wait is
            // pending.
            if (wipeFrame < 0 && !recordShown) {
                byte op = commandOps[commandIndex];
                int arg = commandArgs[commandIndex];
                switch (op) {
                    case 0:
                        createBackBuffer();
                        break;
                    case 1:
                        leftArrowSprite = createArrowSprite(1);
                        rightArrowSprite = createArrowSprite(0);
                        upArrowSprite = createArrowSprite(6);
                        downArrowSprite = createArrowSprite(7);
                        break;
                    case 2:
                        openGroup(arg);
                        break;
                    case 4:
                        initFonts();
                        break;
                    case 5:
                        hotspotMask = 256;
                        resetSavedStates();
                        cursorSpeed = 2;
                        break;
                    case 6:
                        // arg carries the sprite slot in its high 16 bits and the sprite id in its
                        // low 16 bits, as packed by queueStartupLoads.
                        uiSprites[arg >> 16] = createSprite(arg & 0xffff, -1, true, false);
                        break;
                    case 7:
                        Preloader.load();
                        break;
                    case 8:
                        SoundPlayer.reset();
                        loadSoundBank();
                        break;
                    case 9:
                        allocateChunkCache();
                        break;
                    case 10:
                        loadStageData();
                        break;
                    case 11:
                        // This must match the saveState call in the dialog teardown, which uses
                        // the same save block, 32 + currentScene - 4.
                        loadState(32 + currentScene - 4);
                        topicIndex = -1;
                        // topicIndex is set to -1 so that nextTopic starts on topic 0.
                        nextTopic();
                        break;
                    case 12:
                        buttonSprites[arg >> 16] = createSprite(arg & 0xffff, 0, true, false);
                        break;
                    case 13:
                        {
                            int row = currentScene * 9;
                            // The scene's character id is in the high byte of column 4 of its
                            // scene row.
                            int character = actorData[row + 4] >> 8;
                            slotSpriteIds[0] = cellStates[character][9];
                            break;
                        }
                    case 14:
                        // Op 14 does not advance. It keeps returning until the prompt key is
                        // pressed, and the prompt's key mask is the same one that clears
                        // recordShown.
                        if (recordChanged) {
                            if (isKeyPressed(262176)) {
                                popState();
                            }
                            return;
                        }
                        if (stateWindows[stateIndex] == 11) {
                            showObject(11, 16);
                            hideObject(11, 17);
                            hideObject(11, 18);
                            hideObject(11, 19);
                            updateTrigger(stateIndex);
                            recordChanged = true;
                            return;
                        }
                        popState();
                        return;
                    case 15:
                        {
                            // This appends one op 23 per slot sprite and a final op 14 while the
                            // queue is running. commandCount grows, and so does the progress bar's
                            // denominator.
                            loadSceneHeader(arg);
                            // slotSpriteIds holds two entries per slot. Example: 6 entries give 3 slot
                            // sprites.
                            int slotCount = slotSpriteIds.length / 2;
                            slotSprites = new BitmapFont[slotCount];
                            for (int slot = 0; slot < slotCount; slot++) {
                                queueCommand(23, slot);
                            }
                            queueCommand(14, -1);
                            break;
                        }
                    case 16:
                        deactivateAllPages();
                        break;
                    case 17:
                        {
                            byte[] data = readEntry(76);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                            recordSizes = readShortList(stream);
                            break;
                        }
                    case 18:
                        loadSaveData();
                        break;
                    case 19:
                        clearSaveBuffer();
                        break;
                    case 20:
                        optionFlags &= ~1;
                        resetInventory();
                        collectSlots();
                        break;
                    case 21:
                        restorePanelState();
                        resetActors();
                        resetPointerMode();
                        fillShortArray(selection, -1);
                        selectedIndex = -1;
                        menuActive = true;
                        paused = false;
                        startScene();
                        break;
                    case 22:
                        if (screenLayout[14] != -1) {
                            SoundPlayer.play(screenLayout[14]);
                            // For this sound, play is followed by playLooped.
                            if (screenLayout[14] == 347) {
                                SoundPlayer.playLooped(347);
                            }
                        }
                        break;
                    case 23:
                        loadSlotSprites(arg);
                        break;
                    case 24:
                        // Only event 15 has its screenLayout columns 1, 2 and 5 overridden by the
                        // item's code, which sits in column 5 of the 10-short item row, before
                        // they are read.
                        if (eventId == 15) {
                            int row = chosenEntry * 10;
                            switch (entries[row + 5]) {
                                case 11521:
                                case 11523:
                                    screenLayout[2] = 117;
                                    screenLayout[1] = 192;
                                    break;
                                case 11522:
                                    screenLayout[5] = 0;
                                    screenLayout[2] = 115;
                                    screenLayout[1] = 156;
                                    break;
                                case 11524:
                                    screenLayout[5] = 2;
                                    screenLayout[2] = 115;
                                    screenLayout[1] = 156;
                                    break;
                                case 11525:
                                    screenLayout[2] = 113;
                                    screenLayout[1] = 118;
                                    break;
                                case 11526:
                                    screenLayout[2] = 116;
                                    screenLayout[1] = 175;
                                    break;
                                case 11527:
                                    screenLayout[5] = 1;
                                    screenLayout[2] = 115;
                                    screenLayout[1] = 156;
                                    break;
                                case 11530:
                                    screenLayout[2] = 114;
                                    screenLayout[1] = 134;
                                    break;
                                default:
                                    break;
                            }
                        }
                        loadLevel(screenLayout[2], screenLayout[1], screenLayout[3], screenLayout[4], screenLayout[5]);
                        break;
                    case 25:
                        {
                            byte[] data = readEntry(70);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                            eventRecords = readShortArray(stream, 7);
                            eventItems = readShortMatrix(stream, 1);
                            bonusTables = readShortMatrix(stream, 1);
                            countedItems = readShortArray(stream, 1);
                            countedCells = readShortArray(stream, 1);
                            break;
                        }
                    case 26:
                        loadRecipes();
                        break;
                    case 27:
                        {
                            byte[] data = readEntry(72);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                            // the first table in this entry is skipped
                            readIntMatrix(stream, 1);
                            globalRules = readIntMatrix(stream, 1);
                            // the global actions and groups (0x1000 / 0x6000 in the action queue)
                            globalActions = readShortArray(stream, 3);
                            actionGroups = readShortMatrix(stream, 1);
                            break;
                        }
                    case 29:
                        loadHelpPages();
                        break;
                    case 30:
                        loadTiles(arg);
                        break;
                    case 31:
                        loadCellData(arg);
                        break;
                    case 32:
                        loadDialogTree(arg);
                        break;
                    case 33:
                        loadBoardData();
                        break;
                    case 34:
                        loadAnimData();
                        break;
                    case 35:
                        {
                            setTrigger(11);
                            setSoftkeyBar(-1, 0);
                            pickLoadingTexts();
                            short text;
                            if (eventId != -1) {
                                // The loading window shows the event's text from column 1 of its
                                // row, or -1 when there is no event.
                                text = eventRecords[eventId * 7 + 1];
                            } else {
                                text = -1;
                            }
                            setObjectValue(11, 8, text);
                            openMenu(-1, 5, false);
                            break;
                        }
                    case 36:
                        loadGroup(arg, -1);
                        break;
                    case 37:
                        // -1 means the scene row has no bank to load.
                        if (arg != -1) {
                            loadGroup(5, arg);
                        }
                        break;
                    case 38:
                        if (arg != -1) {
                            loadGroup(0, arg);
                        }
                        break;
                    case 40:
                        switchState(15);
                        return;
                    case 41:
                        {
                            optionRow = 0;
                            optionColumn = 0;
                            popState();
                            dataPos = savedDataPositions[stateTop + 1];
                            // Page 4 is written as the first int of the next slot's data, which handlePageState
                            // reads on entry. The second int is left as it was.
                            putInt(dataBytes, dataPos, 4);
                            dataPos += 4;
                            pushState(10);
                            return;
                        }
                    case 42:
                        closeGroup(arg);
                        break;
                    default:
                        break;
                }
                // The progress bar is drawn only for loading window 11.
                if (stateWindows[stateIndex] != -1 && stateWindows[stateIndex] == 11) {
                    // Integer division happens before the multiply. For example, commandCount 22
                    // gives 120 / 20 = 6 per step, so step 10 draws 60. The clamp keeps the bar
                    // within 0..121.
                    setObjectRect(stateWindows[stateIndex], 18, 28, 187, clamp(120 / (commandCount - 2) * commandIndex, 0, 121), 3);
                    activeBits[stateWindows[stateIndex]] |= 0x80000;
                }
                // Ops 14, 40 and 41 return before this line, so they stay current and run again on
                // later frames.
                commandIndex++;
                return;
            }
            return;
        }
        if (phase == 3) {
            if (wipeFrame < 0) {
                if (stateWindows[stateIndex] != -1) {
                    redrawWindow(stateWindows[stateIndex], 0, 0);
                    return;
                }
                if (loadingMode == 0) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    if (fonts[1] != null) {
                        // The pending sprite is released only once fonts[1] is available.
                        if (pendingSprite != null) {
                            hideSpritesOf(pendingSprite, 0);
                            pendingSprite = null;
                        }
                        fonts[1].drawText(graphics, getText(6916), 88, 104, 3);
                        graphics.setColor(-65536);
                        // Both bars grow out from x = 88. The fill spans commandIndex on each side
                        // and the outline spans commandCount. Example: 10 of 30 steps fills x
                        // 78..98 inside an outline of 58..118.
                        graphics.fillRect(88 - commandIndex, 179, commandIndex << 1, 3);
                        graphics.setColor(-2236963);
                        graphics.drawRect(88 - commandCount, 179, commandCount << 1, 3);
                        return;
                    }
                } else if (loadingMode == 2) {
                    drawTextById(6916, 0, 151, 171, 7, 2304);
                    return;
                }
            }
        } else if (phase == 0) {
            // Restarting sets commandIndex to 0 but keeps the queued commands. Only teardown
            // empties the queue.
            commandIndex = 0;
            recordShown = false;
            SoundPlayer.stopAll();
            wipeFrame = -1;
            consumeEvent(14);
            if (loadingMode != 0 && loadingMode != 2) {
                hideObject(11, 16);
                showObject(11, 17);
                showObject(11, 18);
                showObject(11, 19);
                return;
            }
        } else {
            if (phase == 1) {
                // Dropping the queue here means the next queue of commands starts from slot 0.
                commandCount = 0;
                return;
            }
            if (phase == 5) {
                hidePointerSprites();
                setSoftkeyActions(-1, -1);
                setSoftkeyBar(-1, 0);
                recordChanged = false;
            }
        }
    }

    private static void pickLoadingTexts() {
        // variant runs from 1 to 7, so the texts come from 13313..13319 and 13321..13327.
        int variant = frameCount % 7 + 1;
        setObjectValue(11, 6, 13312 + variant);
        setObjectValue(11, 7, 13320 + variant);
    }

    private static void allocateChunkCache() {
        // The old cache is dropped before the new one is built, so every chunk loaded earlier must
        // be read again.
        chunkCache = null;
        int total = 0;
        try {
            for (int file = 0; file < 8; file++) {
                DataInputStream stream = openIndexStream(file);
                total += stream.readInt();
                stream.close();
            }
        } catch (Exception ex) {
            // a failed read keeps the count summed so far
        }
        // Cache slots are indexed by global chunk number, so the size is the sum of the counts at
        // the head of the eight index files.
        chunkCache = new byte[total][][];
    }

    private static void loadGroup(int group, int chunk) {
        openGroup(group);
        int first;
        // If no entry matches, first ends at entryGroups.length. The loop over all chunks
        // assumes a group's chunks sit next to each other in entryGroups, starting at first.
        for (first = 0; first < entryGroups.length && entryGroups[first] != group; first++) {}
        // A non-negative chunk is a global chunk number loaded as is, not an offset inside the
        // group.
        if (chunk >= 0) {
            loadChunk(chunk);
        } else {
            for (int offset = 0; offset < groupCache[group].length; offset++) {
                loadChunk(first + offset);
            }
        }
        closeGroup(group);
    }

    private static byte[][] loadChunk(int chunk) {
        if (chunkCache[chunk] == null) {
            try {
                DataInputStream stream = openDataStream(chunk);
                // Chunk layout: a part count byte, then for each part a length and its bytes, so a
                // chunk holds at most 255 parts.
                byte[][] parts = new byte[stream.readUnsignedByte()][];
                for (int part = 0; part < parts.length; part++) {
                    int length = stream.readUnsignedByte();
                    // 255 marks a length stored in the following two bytes
                    if (length == 255) {
                        length = stream.readUnsignedShort();
                    }
                    parts[part] = new byte[length];
                    stream.readFully(parts[part]);
                }
                // The cache slot is filled only after every part has been read. A failed read
                // leaves it null, so the chunk is tried again on the next call and the caller gets
                // null.
                chunkCache[chunk] = parts;
                stream.close();
            } catch (Exception ex) {}
        }
        return chunkCache[chunk];
    }

    private static void placeChoiceCursor() {
        if (panelCursorSprite != -1) {
            setHidden(panelCursorSprite);
            clearLocked(panelCursorSprite);
            panelCursorSprite = -1;
        }
        // Only one choice cursor exists at a time, since the old actor is removed first. It sits
        // at panelX + 21 on the right with pose 2, or at panelX + 3 on the left with pose 3.
        int cursorX = panelX + 24 - 3;
        int cursorY = panelY + 34 + 1;
        int pose = 2;
        if (!popupOpen) {
            cursorX = panelX + 3;
            pose = 3;
        }
        panelCursorSprite = allocSpriteFull(uiSprites[4], 0, cursorX, cursorY, pose, 0, 2, false, false, -1, -1, 0);
        setSpriteClip(panelCursorSprite, 2);
    }

    private static void placeListCursor(int row) {
        // The list cursor is placed only while bit 2 (value 4) of optionFlags is set.
        if ((optionFlags & 4) == 4) {
            if (listCursorSprite != -1) {
                setHidden(listCursorSprite);
                clearLocked(listCursorSprite);
                listCursorSprite = -1;
            }
            int cursorX = panelX + 5;
            // List rows are 24 pixels apart. Example: row 2 puts the cursor at panelY + 62.
            int cursorY = panelY + 10 + 4 + row * 24;
            listCursorSprite = allocSpriteFull(uiSprites[9], 0, cursorX, cursorY, 0, 0, 2, false, false, -1, -1, 0);
            setSpriteClip(listCursorSprite, 3);
        }
    }

	/**
	 * savedDataPositions[n] is where slot n's parameters start in dataBytes.
	 */

	// Dialog entries are 13 shorts each: text ids at 0 and 1, icon at 2, flags at 3, x, y and width at 6 to 8.

	/**
	 * Number of open dialogs, from 0 to 16. The top dialog's entry in dialogStack starts at
	 * (dialogDepth - 1) * 13.
	 */

	/**
	 * Paints only while bit 3 (value 8) of dirtyFlags is set and clears that bit at the end, so each
	 * redraw request paints once.
	 */
	private static void drawWindow(int x, int y, int w, int h, int attribs,
			int titleId, int textId, int icon, int options)
	{
		if ((dirtyFlags & 8) != 8)
		{
			return;
		}

		int minItemY = 0;
		int minItemH = 0;
		drawPanel(x, y, w, h, -1, -1, false);

		int textX = x + 4;
		int textW = w - 4 - 4;
		int textY = y + 6;
		int textH = h - 6 - 6;

		if (icon > -1)
		{
			// The icon sits at the left, centered vertically. The text moves right by the icon's
			// width plus 2, and minItemY records where a list may start below the icon.
			measureSprite(uiSprites[6], icon, 0);
			setVisible(dialogIconSprite, true);
			setPosition(dialogIconSprite, textX, textY
					+ (textH >> 1)
					- (layoutRect[3] >> 1));
			textX = textX + (layoutRect[2] + 2);
			textW = textW - (layoutRect[2] + 2);
			minItemY = textY + (layoutRect[3] + 4);
			minItemH = textH - (layoutRect[3] + 4);
		}

		int pageLines;

		if (titleId > -1)
		{
			// The low two bits of the style pick the entry of fonts: 1 for both values here and 0
			// for the label's 580. The height math below must index the same font.
			pageLines = 589;

			if (textId < 0 && options < 0)
			{
				pageLines = 2637;
			}

			int lineCount = drawTextById(titleId, textX, textY, textW,
					textH, pageLines);
			// Advances past the drawn block: lines times glyph height, a 4 pixel gap, and spacing
			// between lines. Two lines of height 10 with spacing 2 take 20 + 4 + 2 = 26.
			textY = textY + ((lineCount
					* fonts[pageLines & 3].glyphHeights[0] & 0xFF)
					+ 4)
					+ (lineCount - 1)
					* fonts[pageLines & 3].lineSpacing;
			textH = textH - ((lineCount
					* fonts[pageLines & 3].glyphHeights[0] & 0xFF)
					+ 4)
					- (lineCount - 1)
					* fonts[pageLines & 3].lineSpacing;
		}

		if (textId > -1)
		{
			pageLines = drawTextById(textId, textX, textY, textW,
					textH, 580);
			textY = textY + ((pageLines * fonts[0].glyphHeights[0] & 0xFF) + 4)
					+ (pageLines - 1) * fonts[0].lineSpacing;
			textH = textH - ((pageLines * fonts[0].glyphHeights[0] & 0xFF) + 4)
					- (pageLines - 1) * fonts[0].lineSpacing;
		}

		if (options > -1)
		{
			// If the icon reaches lower than the text above, the list starts below the icon
			// instead.
			if (icon > -1 && minItemY > textY)
			{
				textY = minItemY;
				textH = minItemH;
			}

			drawMenuEntries(textX, textY, textW, textH, attribs);
		}

		dirtyFlags &= -9;
	}

	/**
	 * The top dialog's entry starts at (dialogDepth - 1) * 13. Every phase except 0 therefore
	 * expects dialogDepth to be at least 1.
	 */
	private static void handlePopupState(int stateIndex, int phase)
	{
		int target;

		if (phase != 2)
		{
			if (phase == 3)
			{
				drawHudWindows();

				if (buttonBarShown)
				{
					redrawWindow(7, 0, 0);
				}

				if ((dirtyFlags & 15) == 15)
				{
					beginStateDraw(stateIndex, 15);
					dirtyFlags |= 8;

					if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 2) == 2)
					{
						fillStripes(
										0,
										screenX,
										screenY,
										screenWidth,
										screenHeight, 2);
					}
				}

				setClipRegion(clipGraphics, 0);
				activeSlot = 1;
				drawWindow(
						dialogStack[(dialogDepth - 1) * 13 + 6],
						dialogStack[(dialogDepth - 1) * 13 + 7],
						dialogStack[(dialogDepth - 1) * 13 + 8],
						dialogHeight,
						dialogStack[(dialogDepth - 1) * 13 + 5],
						dialogStack[(dialogDepth - 1) * 13 + 0],
						dialogStack[(dialogDepth - 1) * 13 + 1],
						dialogStack[(dialogDepth - 1) * 13 + 2],
						dialogStack[(dialogDepth - 1) * 13 + 10]);

				if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 1) == 1)
				{
					refreshFlags[12] |= 1;
					redrawWindow(12,
							141,
							dialogStack[(dialogDepth - 1) * 13 + 7]
									+ dialogHeight + 2);
				}

				return;
			}

			if (phase == 0)
			{
				// Depth stays within 0 to 16. Pushing at 16 leaves the depth at 16, so no further
				// entry becomes the top.
				dialogDepth = clamp(dialogDepth + 1, 0, 16);
				popupOpen = true;
				return;
			}

			if (phase == 1)
			{
				// The icon sprite is released only if one was allocated; -1 marks none.
				if (dialogIconSprite != -1)
				{
					setHidden(dialogIconSprite);
					clearLocked(dialogIconSprite);
					dialogIconSprite = -1;
				}

				dialogDepth = clamp(dialogDepth - 1, 0, 16);
				popupOpen = false;
				return;
			}

			if (phase == 5)
			{
				activeSlot = 1;

				if ((target = dialogStack[(dialogDepth - 1) * 13 + 10]) != -1)
				{
					loadObjectRow(target,
							dialogStack[(dialogDepth - 1) * 13 + 4],
							1);
				}

				dialogHeight = measureDialog(
						dialogStack[(dialogDepth - 1) * 13 + 8],
						dialogStack[(dialogDepth - 1) * 13 + 0],
						dialogStack[(dialogDepth - 1) * 13 + 1],
						dialogStack[(dialogDepth - 1) * 13 + 2],
						dialogStack[(dialogDepth - 1) * 13 + 10]);

				if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 4) == 4)
				{
					// Flag 4 centers the window in the area starting at screenX and screenY.
					// With screenX 0, screenWidth 176 and width 120, x is 88 - 60 = 28. dialogHeight
					// comes from measureDialog above, so that call must run first.
					dialogStack[(dialogDepth - 1) * 13 + 6] = (short) (screenX + (screenWidth >> 1) - (dialogStack[(dialogDepth - 1) * 13 + 8] >> 1));
					dialogStack[(dialogDepth - 1) * 13 + 7] = (short) (screenY + (screenHeight >> 1) - (dialogHeight >> 1));
				}

				hidePointerSprites();
				disableLeftSlot();
				disableRightSlot();
				setSoftkeyActions(
								dialogStack[(dialogDepth - 1) * 13 + 11],
								dialogStack[(dialogDepth - 1) * 13 + 12]);

				// Without flag 1 the left slots are cleared. The draw path adds clip 12 under that
				// window only when flag 1 is set.
				if ((dialogStack[(dialogDepth - 1) * 13 + 3] & 1) != 1)
				{
					clearLeftSlots();
					setObjectValue(7, 7, 7444);
				}

				if (dialogStack[(dialogDepth - 1) * 13 + 2] > -1)
				{
					dialogIconSprite = allocSpriteFull(uiSprites[6],
							0,
							0,
							0,
							dialogStack[(dialogDepth - 1) * 13 + 2],
							0,
							2,
							false,
							false,
							-1,
							-1,
							0);
					// The icon sprite starts hidden; drawWindow makes it visible and positions it
					// when it paints.
					setVisible(dialogIconSprite, false);
				}

				popupOpen = true;
			}
			else if (phase == 4)
			{
				if (dialogIconSprite != -1)
				{
					setHidden(dialogIconSprite);
					clearLocked(dialogIconSprite);
					dialogIconSprite = -1;
				}

				if (cellTexts[activeSlot][0] == 5893)
				{
					cursorIndexes[activeSlot] = 0;
				}
			}

			return;
		}

		checkSlotKeys();

		if (isKeyPressed(393248))
		{
			int options = dialogStack[(dialogDepth - 1) * 13 + 10];

			if (options != -1)
			{
				int entry = findChosenEntry(options);

				if (entry != -1)
				{
					entry *= 4;
					// options goes in the high 16 bits and entry * 4 in the low 16, and the
					// lookup below unpacks them again. Each object in a menuRows row spans four
					// shorts, and runAction gets shorts 2 and 3 of the object found.
					int packed = options << 16 | entry & '\uffff';

					if (runAction(menuRows[(packed & ~'\uffff') >> 16][(packed & '\uffff') + 2],
									menuRows[(packed & ~'\uffff') >> 16][(packed & '\uffff') + 3]))
					{
						return;
					}
				}

				// When no object is found or runAction returns false, the window is only flagged
				// for redraw and stays open.
				dirtyFlags |= 8;
				return;
			}

			// A dialog with no list, where field 10 is -1, is closed by popState.
			popState();
			return;
		}

		target = 0;

		if (isKeyPressed(4352))
		{
			target = cursorIndexes[activeSlot] + 1;
			advanceCursor(target);
			return;
		}

		if (isKeyPressed(1028))
		{
			target = cursorIndexes[activeSlot] - 1;
			advanceCursor(target);
			return;
		}
	}

	private static void openTextPage(int titleId, int newPage)
	{
		setObjectValue(16, 2, titleId);
		helpPage = (byte) newPage;
		creditsLine = 0;
		applyOption(16, 0, 0);
		openPage(16, 0, false);
	}

	private static void drawPageButtons()
	{
		int offset = optionColumn * 4;

		setObjectValue(16, 5,
				pageEntries[helpPage][offset + 2]);
		setObjectValue(16, 6,
				pageEntries[helpPage][offset + 3]);

		// A field 0 of -1 marks an entry without the extra value. Object 4 is then flagged alt and
		// object 5 spans the full width.
		if (pageEntries[helpPage][offset + 0] > -1)
		{
			windowObjects[16][32] = pageEntries[helpPage][offset + 0];
			setObjectValue(16, 4,
					pageEntries[helpPage][offset + 1]);
			showObject(16, 4);
			setObjectRect(16, 5, 46, 91, 106, 11);
		}
		else
		{
			hideObject(16, 4);
			setObjectRect(16, 5, 4, 91, 168, 11);
		}

		placeSideArrows(6, 88, 153, 88);
	}

	private static void openOptionsPage()
	{
		// Each toggle shows 5898 when its flag is set and 5893 when it is not.
		setObjectValue(15, 7,
				SoundPlayer.enabled ? 5898 : 5893);
		setObjectValue(15, 8,
				(optionFlags & 4) == 4 ? 5898 : 5893);
		setObjectValue(15, 9,
				(optionFlags & 2) == 2 ? 5898 : 5893);
		applyOption(15, 0, 0);
		openPage(15, 0, false);
	}

	private static void drawDifficultyRow()
	{
		// Rows are 24 pixels apart, so levels 0, 1 and 2 put the row at y 91, 115 and 139.
		int y = 92 + optionRow * 24 - 1;
		setObjectRect(15, 3, 4, y, 168, 9);

		for (int i = 0; i < 3; i++)
		{
			// Objects 7 to 9 on page 15 are 8 shorts each. Field 2 is 513 for the chosen level and
			// 512 for the others; level 0 writes index 58.
			int offset = (7 + i) * 8 + 2;

			if (optionRow == i)
			{
				windowObjects[15][offset] = 513;
			}
			else
			{
				windowObjects[15][offset] = 512;
			}
		}

		placeSideArrows(4, y - 2, 155, y - 2);
		// The two flags are false at the lowest and the highest level respectively.
		placeScrollArrows(9, 62, 91, optionRow != 0, optionRow != 2);
		refreshFlags[15] |= 1;
	}

	private static void openListPage()
	{
		loadObjectRow(2, 2560, 0);
		openPage(20, 0, false);
	}

	/**
	 * Resets optionRow and optionColumn, then writes two 4-byte ints, page then spriteId,
	 * at the start of the next slot's data area. handlePageState's enter event reads two ints in that
	 * order from its own slot's offset.
	 */
	private static void openPage(int page, int spriteId, boolean replace)
	{
		optionRow = 0;
		optionColumn = 0;
		dataPos = savedDataPositions[stateTop + 1];
		putInt(dataBytes, dataPos, page);
		dataPos += 4;
		putInt(dataBytes, dataPos, spriteId);
		dataPos += 4;

		// replace chooses switchState; otherwise the state is pushed.
		if (replace)
		{
			switchState(10);
		}
		else
		{
			pushState(10);
		}
	}

	private static void applyOption(int page, int column, int row)
	{
		switch (page)
		{
			case 15:
			{
				if (column != 0)
				{
					runAction(27, 0);
				}
				else
				{
					// Only three levels exist, 0 to 2.
					optionRow = (byte) clamp(row, 0, 2);
				}

				drawDifficultyRow();
				return;
			}

			case 16:
			{
				// optionColumn wraps over the page's entries, which are four shorts each, and
				// optionRow is clamped to creditsLinesShown.
				optionColumn = (byte) wrapIndex(column, 0,
						pageEntries[helpPage].length / 4 - 1);
				optionRow = (byte) clamp(row, 0, creditsLinesShown);
				creditsLine = optionRow;

				if (row == 0)
				{
					drawPageButtons();
					refreshFlags[16] |= 1;
				}
				else
				{
					activeBits[16] |= 64;
				}

				return;
			}

			case 20:
			{
				advanceCursor(row);
				optionRow = (byte) cursorIndexes[activeSlot];
				setObjectValue(20, 5, 7691 + optionRow);
				activeBits[20] |= 32;
				return;
			}
		}
	}

	private static void runMenuEntry(int page)
	{
		switch (page)
		{
			default:
			{
				return;
			}

			case 4:
			case 13:
			{
				popState();
				return;
			}

			case 15:
			{
				runAction(27, 0);
				return;
			}

			case 19:
			{
				runAction(36, 0);
				return;
			}

			case 20:
			{
				runAction(3, 0);
				return;
			}

			case 14:
			{
				popState();
				return;
			}
		}
	}

	private static void handlePageState(int stateIndex, int phase)
	{

		if (phase == 2)
		{
			// Up and down step optionRow. Left and right step optionColumn and reset the index
			// to 0. applyOption clamps or wraps the result.
			if (isKeyPressed(4352))
			{
				applyOption(stateWindows[stateIndex],
						optionColumn, optionRow + 1);
				return;
			}

			if (isKeyPressed(1028))
			{
				applyOption(stateWindows[stateIndex],
						optionColumn, optionRow - 1);
				return;
			}

			if (isKeyPressed(8256))
			{
				applyOption(stateWindows[stateIndex],
						optionColumn + 1, 0);
				return;
			}

			if (isKeyPressed(2064))
			{
				applyOption(stateWindows[stateIndex],
						optionColumn - 1, 0);
				return;
			}

			if (isKeyPressed(262176))
			{
				runMenuEntry(stateWindows[stateIndex]);
				return;
			}

		}
		else if (phase == 3)
		{
			if ((dirtyFlags & 15) == 15)
			{
				beginStateDraw(stateIndex, 15);
			}

			activeSlot = 0;
			redrawWindow(stateWindows[stateIndex], 0, 0);

			if (stateWindows[stateIndex] == 13 && counters[5] >= 2)
			{
				refreshFlags[9] |= 1;
				redrawWindow(9, -66, 152);
			}

			return;
		}
		else if (phase == 0)
		{
			dataPos = savedDataPositions[stateTop];
			int page = getInt(dataBytes, dataPos);
			dataPos += 4;
			int spriteId = getInt(dataBytes, dataPos);
			dataPos += 4;
			setTrigger(page);

			if (spriteId > 0)
			{
				buttonSprites[1] = createSprite(spriteId, 0, true, false);
			}

			// The draw event adds clip 9 under the same counters[5] test.
			if (counters[5] >= 2)
			{
				showObject(13, 10);
				clearObjectBit(9, 2, 16384);
			}
			else
			{
				hideObject(13, 10);
			}

			return;
		}
		else if (phase == 1)
		{
			// Skips the first int and reads the second, the same value the enter event used to
			// create buttonSprites[1]. The sprite is dropped only when it was created.
			dataPos = savedDataPositions[stateTop];
			int spriteId = 0;
			dataPos += 4;
			spriteId = getInt(dataBytes, dataPos);
			dataPos += 4;

			if (spriteId <= 0 || buttonSprites[1] == null)
			{
				return;
			}

			buttonSprites[1] = null;
			return;
		}
		else if (phase == 5)
		{
			applyOption(stateWindows[stateIndex],
					optionColumn, optionRow);

			if (stateWindows[stateIndex] == 16)
			{
				setVisible(leftArrowSprite, true);
				setVisible(rightArrowSprite, true);
			}

			hidePointerSprites();
		}
	}

	private static void handleMessageState(int phase)
	{

		if (phase == 2)
		{
			int buttonId = 0;
			boolean ok;

			// Keys are tested in this order, so when several are held the first match wins.
			if (isKeyPressed(8256))
			{
				buttonId = 4;
			}
			else if (isKeyPressed(2064))
			{
				buttonId = 3;
			}
			else if (isKeyPressed(4352))
			{
				buttonId = 2;
			}
			else if (isKeyPressed(1028))
			{
				buttonId = 1;
			}
			else if (isKeyPressed(393248))
			{
				buttonId = 5;
			}
			else if (isKeyPressed(65536))
			{
				buttonId = 6;
			}

			ok = Dialogs.handleSelect(buttonId);

			if (buttonId == 5 && Dialogs.platformUrl != null)
			{
				// Exceptions from platformRequest are ignored. The URL is cleared either way, so
				// it is never requested twice, and gameThread is set to null.
				try
				{
					midlet.platformRequest(Dialogs.platformUrl);
				}
				catch (Exception e)
				{
				}

				Dialogs.platformUrl = null;
				gameThread = null;
			}

			if (ok)
			{
				switchState(8);
			}

			return;
		}
		else if (phase == 3)
		{
			Dialogs.draw(clipGraphics);
			return;
		}
		else if (phase == 0)
		{
			setSoftkeyActions(0, 0);
			optionFlags &= -33;
			// State and game data are saved before the dialog appears.
			saveState(1);
			saveGameData();
			byte[] data = getText(6916);
			// new String(byte[]) decodes with the platform default encoding.
			Dialogs.show(new String(data));
			return;
		}
	}

	private static int drawCellProgress(int cellIdx)
	{
		// Returns -1 once cellIdx runs past the grid, and advanceProgress takes that as the end of
		// the scan.
		int total = stripCols * mapRows;

		if (cellIdx >= total)
		{
			return -1;
		}

		int col = 0;
		int row = 0;
		int color = 0xffff0000;
		int completed = 0;

		// With stripCols of 4, cell 6 is column 2, row 1.
		col = cellIdx % stripCols;
		row = (cellIdx - col) / stripCols;

		// Each tileMap row holds two halves of stripCols entries. A cell matches when both
		// halves agree, and its marker is drawn over the right half.
		if (tileMap[row][col] == tileMap[row]
				[col + stripCols])
		{
			completed++;
			color = 0xff00ff00;
		}

		fillStripesWith(color,
						(stripCols + col) * tileWidth,
						row * tileHeight,
						tileWidth,
						tileHeight,
						2,
						backBuffer);
		// completed is 0 or 1, so a matching cell yields 100 / total with integer division. With
		// 16 cells each match adds 6, and all 16 matching sum to the 96 that advanceProgress
		// tests.
		return completed * 100 / total;
	}

	/**
	 * Entries are 10 shorts each. Counts those whose field 5 equals icon and whose field 0 lacks
	 * bit 2.
	 */
	private static int countMatches(int icon)
	{
		int total = 0;

		for (int i = 0; i < entries.length / 10; i++)
		{
			int offset = i * 10;

			if (entries[offset + 5] == icon
					&& (entries[offset + 0] & 2) != 2)
			{
				total++;
			}
		}

		return total;
	}

	private static boolean containsIndex(int cardId, int group)
	{
		// A group of -1 means none, so the result is false.
		if (group > -1)
		{
			for (int i = 0; i < groups[group].length; i++)
			{
				if (groups[group][i] == cardId)
				{
					return true;
				}
			}
		}

		return false;
	}

	private static void prepareShuffle()
	{
		int offset = currentCard * 10;
		int group = findGroup(currentCard);
		int total = countMatches(entries[offset + 5]);
		int icon = entries[offset + 5];
		// Cards in the current card's group share baseSlot. Every other matching card takes the
		// next value from 0 to 15, skipping baseSlot and wrapping after 15. With baseSlot 14 the
		// others get 15, 0, 1 and so on.
		int baseSlot = frameCount % 16;
		int nextSlot = baseSlot + 1;
		int filled = 0;
		int rowOffset = 0;
		// Both arrays are sized by countMatches, which applies the same icon and bit-2 filter as
		// the loop below, so filled ends at their length.
		cardIds = new int[total];
		cardValues = new int[total];

		int i;

		for (i = 0; i < entries.length / 10; i++)
		{
			if (entries[rowOffset + 5] == icon
					&& (entries[rowOffset + 0] & 2) != 2)
			{
				cardIds[filled] = i;

				if (containsIndex(i, group))
				{
					cardValues[filled++] = screenLayout[1]
							+ baseSlot;
				}
				else
				{
					if (nextSlot == baseSlot)
					{
						nextSlot = nextSlot + 1;
					}

					if (nextSlot >= 16)
					{
						nextSlot = 0;
					}

					cardValues[filled++] = screenLayout[1]
							+ nextSlot;
					nextSlot++;
				}
			}

			rowOffset += 10;
		}

		// moveToFront runs after the shuffle so that the current card, when present, ends at index
		// 0. showCard compares index 0 against cardIndex, which starts at 1.
		shuffleOrder();
		moveToFront(currentCard);
		cardIndex = 1;
	}

	private static void shuffleOrder()
	{
		// swapCount shrinks from length - 1 to 1, so i + swapIdx never exceeds length - 2 and
		// stays in range. With fewer than two cards the loop never runs, so the modulo never sees
		// zero.
		int swapCount = cardIds.length - 1;

		for (int i = 0; i < cardIds.length - 1; i++)
		{
			int swapIdx = (int) (System.currentTimeMillis() % swapCount);
			int tmpId = cardIds[i];
			int tmpVal = cardValues[i];
			cardIds[i] = cardIds[i + swapIdx];
			cardValues[i] = cardValues[i + swapIdx];
			cardIds[i + swapIdx] = tmpId;
			cardValues[i + swapIdx] = tmpVal;
			swapCount--;
		}
	}

	/**
	 * If the card is absent the order is left unchanged.
	 */
	private static void moveToFront(int cardId)
	{
		for (int i = 0; i < cardIds.length; i++)
		{
			if (cardIds[i] == cardId)
			{
				int tmpId = cardIds[0];
				int tmpVal = cardValues[0];
				cardIds[0] = cardIds[i];
				cardIds[i] = tmpId;
				cardValues[0] = cardValues[i];
				cardValues[i] = tmpVal;
				return;
			}
		}
	}

	private static void showCard(int idx)
	{
		stripIds[0] = cardValues[0];
		stripIds[1] = cardValues[cardIndex];
		loadTileStrip(stripIds, 0, true);
		invalidateView();
		setObjectValue(stateWindows[idx], 4,
				getItemTitle(cardIds[cardIndex]));
		setObjectValue(stateWindows[idx], 1,
				getItemTitle(currentCard));
	}

	private static void resetAnim(boolean active)
	{
		blinkPhase = false;
		blinkActive = active;
		blinkStep = -1;
	}

	/**
	 * blinkPhase flips on every call. blinkStep starts at -1 and steps on each true phase, so the run
	 * ends on the seventh call, when blinkStep reaches 3.
	 */
	private static void updateAnim()
	{
		if (blinkActive)
		{
			blinkPhase = !blinkPhase;

			if (blinkPhase)
			{
				blinkStep++;

				if (blinkStep == 3)
				{
					resetAnim(false);

					// The first finished run marks the board ready and starts timer 3. Later runs
					// open a dialog instead.
					if (!boardReady)
					{
						boardReady = true;

						if ((optionFlags & 8) == 8)
						{
							optionFlags &= -9;
							enqueueAction(8192);
							hintPending = false;
						}
						else
						{
							enqueueAction(8193);
						}

						setTimer(3000, 3);
						timerExpired = false;
					}
					else
					{
						// Copies the third 13-short entry of dialogTemplates into the dialogStack slot just
						// above the current depth, then pushes state 11.
						System.arraycopy(dialogTemplates,
								26,
								dialogStack,
								dialogDepth * 13,
								13);
						pushState(11);
					}

					return;
				}
			}

			blinkColor = blinkStep == 0 ? 0
					: blinkStep == 1 ? -3346706 : -13421773;
		}
	}

	private static void drawAnim()
	{
		if (blinkActive)
		{
			fillStripesWith(blinkColor,
					blinkPhase
							? 0
							: tileWidth << 2,
					blinkStep,
					tileWidth << 2,
					tileHeight << 2,
					3,
					backBuffer);
		}
	}

	private static void advanceProgress()
	{
		// Every cell up to progressCell is redrawn on each call, and their return values are
		// dropped. The cell at progressCell is then drawn once more, and only its percentage is
		// added to matchScore.
		for (int i = 0; i <= progressCell; i++)
		{
			drawCellProgress(i);
		}

		int percent = drawCellProgress(progressCell++);

		if (percent != -1)
		{
			matchScore += percent;
		}
		else
		{
			boolean matched = matchScore >= 96;

			if (matched)
			{
				matchReached = true;
			}

			// The round fails when the result differs from matchExpected. Otherwise it ends on a
			// full match or after the last card, and moves on to the next card while cards remain.
			if (matched != matchExpected)
			{
				pushDialog(8457, -1, -1);
				pushDialog(8479, -1, -1);
				labPhase = 3;
			}
			else
			{
				if (matchReached)
				{
					pushDialog(8461, -1, -1);
					pushDialog(8465, -1, -1);
					finishGame(true);
				}
				else if (cardIndex < cardIds.length - 1)
				{
					pushDialog(8465, -1, -1);
					labPhase = 2;
				}
				else
				{
					pushDialog(8478, -1, -1);
					pushDialog(8465, -1, -1);
					finishGame(true);
				}
			}
		}
	}

	private static void drawDeckStrip()
	{
		int glyph = 25;
		int x = 78;
		clipGraphics.setClip(0, 146, 176, 14);
		clipGraphics.clipRect(0, 146, 176, 14);

		// Draws one glyph per card still to come, 7 pixels apart.
		for (int i = 0; i < cardIds.length - cardIndex; i++)
		{
			uiSprites[6].drawGlyph(clipGraphics, glyph, x,
					145,
					0,
					0,
					0);
			x += 7;
		}
	}

	private static void startRound(int index)
	{
		matchReached = false;
		matchExpected = false;
		// The old arrays are dropped before prepareShuffle allocates new ones sized for this
		// round.
		cardIds = null;
		progressCell = 0;
		matchScore = 0;
		prepareShuffle();
		showCard(index);
		setObjectValue(stateWindows[index], 4,
				getItemTitle(cardIds[cardIndex]));
		setObjectValue(stateWindows[index], 1,
				getItemTitle(currentCard));
		setTimer(3000, 3);
		timerExpired = false;
		runAction(34, 0);
	}

	private static void computeGrid(int factor)
	{
		// scaled is factor as 8-bit fixed point, mapping 0 to 41 onto 0 to 256.
		int clamped = clamp(factor, 0, 41);

		int scaled = (clamped << 8) / 41;

		// Factor 20 gives scaled 124, so 3 + 1 = 4 columns and 3 + 0 = 3 rows. Factor 41 gives 7
		// and 5, clamped to 6 and 4.
		boardCols = (byte) (3 + (scaled * 4 >> 8));
		boardRows = (byte) (3 + (scaled * 2 >> 8));
		boardCols = (byte) clamp(boardCols, 3, 6);
		boardRows = (byte) clamp(boardRows, 3, 4);

		int cells = boardCols * boardRows;

		// An odd cell count cannot be split into pairs, so widen the grid by one column.
		if (cells % 2 == 1)
		{
			boardCols = (byte) clamp(++boardCols, 3, 6);
		}

		// cells is counted before the widening above, so a 3 by 3 grid widened to 4 by 3 still
		// gets 8000.
		int timePerCell = cells < 12 ? 8000 : cells < 18 ? 12000 : 16000;
		// cellTimeDivisor must be nonzero, or this division throws ArithmeticException.
		cellDelay = timePerCell / cellTimeDivisor;
		boardReady = false;
	}

  /**
   * This selects a slot, shows the panel and moves the highlight to a neighbour whose type matches
   * the wanted type.
   */
  private static void selectPanelSlot(int slot)
  {
    selectedSlot = slot;
    targetSlot = selectedSlot;
    setObjectBits(10, 4, 16384, 0);
    setVisible(panelCursorSprite, true);
    if (listCursorSprite != -1)
    {
      setHidden(listCursorSprite);
      clearLocked(listCursorSprite);
      listCursorSprite = -1;
    }
    setObjectValue(7, 7, entryData[slotOffsets[selectedSlot] + 1]);
    int offset = -1;
    while (offset <= 1)
    {
      // The three slots around the selection are wrapped into 0..slotCount-1, and the first one
      // whose type matches is marked by its row (0 to 2).
      int dataIndex = slotOffsets[wrapIndex(selectedSlot + offset, 0, slotCount - 1)];
      if (entryData[dataIndex + 2] != getHoveredEntryValue())
      {
        offset++;
        continue;
      }
      if (listCursorSprite == -1)
      {
        placeListCursor(offset + 1);
        return;
      }
      break;
    }
  }
  
  /**
   * This does nothing while spinning. Otherwise it starts an arrow animation toward the wrapped
   * target slot.
   */
  private static void scrollToSlot(int index)
  {
    if (spinning) {
      return;
    }
    targetSlot = wrapIndex(index, 0, slotCount - 1);
    clearObjectBit(10, 4, 16384);
    if (targetSlot != selectedSlot)
    {
      int offsetY;
      int direction;
      // Only a move to the next slot puts the arrow at the bottom (y offset 83, direction 1).
      // Every other target, including the previous slot, puts it at the top.
      if (targetSlot != wrapIndex(selectedSlot + 1, 0, slotCount - 1))
      {
        offsetY = 3;
        direction = 0;
      }
      else
      {
        offsetY = 83;
        direction = 1;
      }
      allocSpriteFull(uiSprites[4], 0, panelX + 8, panelY + offsetY, direction, 0, 1, false, false, -1, -1, 0);
      setSpriteClip(panelCursorSprite, 2);
    }
  }
  
  private static void collectSlots()
  {
    slotCount = 0;
    // slot records are four shorts long; bit 0 of the first one marks an available slot
    for (int record = 0; record < entryData.length / 4; record++)
    {
      int dataIndex = record * 4;
      if ((entryData[dataIndex + 0] & 1) == 1)
      {
        slotOffsets[slotCount] = dataIndex;
        slotCount++;
      }
    }
  }
  
  /**
   * Event 2 updates, 3 draws, 0 places the panel beside the pointer, 1 tears it down, 5 resumes and
   * 4 hides the panel.
   */
  private static void updateSlotPanel(int state, int event)
  {
    if (event == 2)
    {
      if (consumeEvent(4)) {
        queueEvent(8);
      }
      if (spinning) {
        spinTicks++;
      }
      if (isKeyPressed(4352))
      {
        scrollToSlot(selectedSlot + 1);
        selectPanelSlot(targetSlot);
      }
      else if (isKeyPressed(1028))
      {
        scrollToSlot(selectedSlot - 1);
        selectPanelSlot(targetSlot);
      }
      else
      {
        if (isKeyPressed(65536) || consumeEvent(9))
        {
          popState();
          return;
        }
        if (isKeyPressed(393248)) {
          spinning = true;
        }
        // spinTicks is counted from the first update after the spin key, so the result is judged
        // two updates after the press: the press leaves it at 0, the next update makes it 1, and
        // the one after makes it 2.
        if (spinTicks > 1)
        {
          queueEvent(7);
          int dataIndex = slotOffsets[selectedSlot];
          int wantedType = getHoveredEntryValue();
          short type = entryData[dataIndex + 2];
          if (type == wantedType)
          {
            int timeCost = 0;
            // Types not listed cost 0, but tickTimer still runs.
            switch (type)
            {
            case 0: 
              timeCost = 2;
              break;
            case 1: 
              timeCost = 3;
              break;
            case 2: 
              timeCost = 1;
              break;
            case 4: 
              timeCost = 1;
              break;
            case 5: 
              timeCost = 2;
              break;
            case 6: 
              timeCost = 12;
              break;
            case 7: 
              timeCost = 15;
              break;
            default: 
              break;
            }
            tickTimer(timeCost);
            if (hoveredCell != -1) {
              // hoveredCell packs record and offset like other object references. Short 7 of the
              // entry is run as an action.
              enqueueAction(tileRows[hoveredCell >> 16][(hoveredCell & 0xffff) + 7]);
            }
            enqueueEvent(265);
            return;
          }
          // A miss clears the spin so the key must be pressed again, and adds one to
          // counters[1].
          spinning = false;
          spinTicks = 0;
          sendPair(12043, 128);
          counters[1]++;
        }
      }
      runActions();
      return;
    }
    if (event == 3)
    {
      beginStateDraw(state, 0);
      refreshFlags[stateWindows[state]] |= 1;
      // Three rows of 24 px are drawn starting one slot above the selection, so the selected slot
      // is always row 1.
      int firstSlot = selectedSlot - 1;
      int scrolling = targetSlot != selectedSlot ? 1 : 0;
      int x = panelX + 2;
      int y = panelY + 10;
      // The clip is 24 x 70, so the third row loses its last 2 px.
      graphics.setClip(panelX + 0, panelY + 10, 24, 70);
      graphics.clipRect(panelX + 0, panelY + 10, 24, 70);
      int wantedType = getHoveredEntryValue();
      for (int row = 0; row < 3; row++)
      {
        int slot = wrapIndex(firstSlot + row, 0, slotCount - 1);
        int dataIndex = slotOffsets[slot];
        short type = entryData[dataIndex + 2];
        graphics.setColor(-1);
        graphics.fillRect(x, y, 20, 24);
        if (row == 1)
        {
          if (spinning)
          {
            graphics.setColor(0);
            graphics.fillRect(x, y, 20, 24);
            graphics.setColor(-13421773);
            graphics.fillRect(x, y + 3 + 1, 17, 24);
          }
        }
        else
        {
          uiSprites[3].drawGlyph(graphics, 8, x, y + 0, 0, 0, 0);
        }
        uiSprites[3].drawGlyph(graphics, type, x, y + 0, 0, 0, 0);
        if ((listCursorSprite != -1) && (type == wantedType))
        {
          if (((row == 0) && (scrolling != 0)) || ((row == 3) && (scrolling == 0)))
          {
            if (listCursorSprite != -1)
            {
              setHidden(listCursorSprite);
              clearLocked(listCursorSprite);
              listCursorSprite = -1;
            }
          }
          else
          {
            setPosition(listCursorSprite, panelX + 5, y + 4);
          }
        }
        y += 24;
      }
      redrawWindow(stateWindows[state], panelX, panelY);
      // The clip is restored to the full 176 x 208 screen for later drawing.
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      return;
    }
    if (event == 0)
    {
      setTrigger(10);
      setStateCode(1057);
      // This converts the pointer's world position to screen space. For example, pointerPosX 100,
      // viewX 80, screenWidth 176 and screenX 0 give 100 - 80 + 88 = 108.
      int x = pointerPosX - viewX + (screenWidth >> 1) + screenX;
      int y = pointerPosY - viewY + (screenHeight >> 1) + screenY;
      boolean onRight;
      // The panel goes right of the pointer only if an 11 px gap, the 24 px panel and a 23 px
      // margin fit on the 176 px screen, which means x below 118. Otherwise it sits 35 px (11 +
      // 24) to the left. At x = 108 it goes right and panelX becomes 119.
      if (x + 11 + 24 + 23 < 176)
      {
        x += 11;
        onRight = true;
      }
      else
      {
        x -= 35;
        onRight = false;
      }
      popupOpen = onRight;
      y -= 45;
      // The panel top is kept within 32..70.
      int clampedY = clamp(y, 32, 70);
      panelX = x;
      panelY = clampedY;
      spinning = false;
      spinTicks = 0;
      targetSlot = selectedSlot;
      placeChoiceCursor();
      return;
    }
    if (event == 1)
    {
      if (panelCursorSprite != -1)
      {
        setHidden(panelCursorSprite);
        clearLocked(panelCursorSprite);
        panelCursorSprite = -1;
      }
      clearLastAction();
      clearObjectBit(7, 6, 16384);
      return;
    }
    if (event == 5)
    {
      showPointerSprites();
      setHudText(tileRows[hoveredCell >> 16][(hoveredCell & 0xffff) + 9], 4);
      updateSlots(7436, 5, screenLayout[10], screenLayout[11]);
      queueEvent(8);
      showObject(7, 6);
      // The slot is reselected only when no scroll is in progress. Otherwise the scroll's own
      // selection is kept.
      if (targetSlot == selectedSlot) {
        selectPanelSlot(selectedSlot);
      }
      setObjectBits(10, 4, 16384, 0);
      setVisible(panelCursorSprite, true);
      refreshHud();
      return;
    }
    if (event == 4)
    {
      setVisible(panelCursorSprite, false);
      if (listCursorSprite != -1)
      {
        setHidden(listCursorSprite);
        clearLocked(listCursorSprite);
        listCursorSprite = -1;
      }
    }
  }
  
  private static void setMinigameAnimation(int animation, int mode, int flags)
  {
    placeSprite(minigameSprite, 0, animation, mode, flags);
    setSpriteClip(pointerSprites[0], 1);
  }
  
  /**
   * Track object records start at gridSlots.length / 2 in sceneObjects. A false result tells the
   * caller to draw the HUD instead.
   */
  private static boolean drawTrack()
  {
    if (selectedIndex != -1)
    {
      drawSlotRow(gridSlots.length / 2 + selectedIndex, getViewOffset(0), 0);
      return true;
    }
    return false;
  }
  
  /**
   * This returns false while any entry of the current track record has both bit 9 (0x200) and bit
   * 0 set. Otherwise it runs the pending action once, clears it, and returns true.
   */
  private static boolean checkPendingAction()
  {
    if (pendingAction == -1) {
      return true;
    }
    int recordIndex = gridSlots.length / 2 + selectedIndex;
    for (int entry = tileRows[recordIndex].length / 10 - 1; entry >= 0; entry--)
    {
      // An object reference packs the record index in the high 16 bits and the entry's first short
      // in the low 16; entries are 10 shorts long, so entry 3 of record 5 is (5 << 16) | 30, and
      // its flags sit at short 31.
      int ref = recordIndex << 16 | entry * 10 & 0xffff;
      if (((tileRows[ref >> 16][(ref & 0xffff) + 1] & 0x200) == 512) && ((tileRows[ref >> 16][(ref & 0xffff) + 1] & 1) == 1)) {
        return false;
      }
    }
    enqueueAction(pendingAction);
    pendingAction = -1;
    return true;
  }
  
  private static void updateMinigame(int event)
  {
    if (event == 2)
    {
      if (minigameStarted)
      {
        updateMotion();
        int distance;
        // maxDistance only grows, and it limits the scroll window drawn each frame.
        if ((distance = pointerPosX - getViewOffset(0)) > maxDistance) {
          maxDistance = distance;
        }
      }
      checkPendingAction();
      findHoveredTile(selectedIndex != -1 ? gridSlots.length / 2 + selectedIndex : -1);
      if (consumeEvent(4))
      {
        minigameStarted = true;
        setMinigameAnimation(1, 2, 0);
      }
      easeScrollStep();
      if (isKeyPressed(65536))
      {
        // Type 1 also pops the state beneath it.
        if (minigameType == 1) {
          popState();
        }
        popState();
        return;
      }
      runActions();
      return;
    }
    if (event == 3)
    {
      drawHudWindows();
      if (buttonBarShown) {
        redrawWindow(7, 0, 0);
      }
      setClipRegion(clipGraphics, 2);
      // The top 32 rows of the screen are left out of the play area. Event 0 adds 32 to the
      // viewport y for the same reason.
      clipGraphics.drawImage(background, 0, 32, 20);
      setViewport(screenX, screenY, maxDistance, screenHeight);
      if (minigameType == 3) {
        if ((stateCode & 0x1000) != 4096)
        {
          setViewport(clamp(pointerPosX - (pointerWidth >> 1), getViewOffset(0), getViewOffset(0) + screenWidth), screenY, pointerWidth, screenHeight);
          // Everything outside a band of pointerWidth centred on the pointer is dithered. With the
          // pointer 60 px into the view and pointerWidth 40, the left fill is 40 px wide and the
          // right fill starts 80 px into the viewport.
          fillStripes(-16744320, screenX, screenY, pointerPosX - getViewOffset(0) - (pointerWidth >> 1), screenHeight, 2);
          fillStripes(-16744320, screenX + (pointerPosX - getViewOffset(0)) + (pointerWidth >> 1), screenY, screenWidth - (pointerPosX - getViewOffset(0)) - (pointerWidth >> 1), screenHeight, 2);
          clipGraphics.setClip(pointerPosX - (pointerWidth >> 1), screenY, pointerWidth, screenHeight);
          drawFilledRect(pointerPosX - (pointerWidth >> 1), screenY, pointerWidth, screenHeight, 0, 1);
        }
        else
        {
          setViewport(0, 0, 0, 0);
        }
      }
      if (!drawTrack()) {
        drawHud(0);
      }
      return;
    }
    if (event == 0)
    {
      minigameSprite = null;
      maxDistance = 0;
      minigameStarted = false;
      if (selectedIndex != -1)
      {
        // Track bounds are 5 shorts per track, and the first four are used here.
        int boundsIndex = selectedIndex * 5;
        setDisplayBounds(selectionRects[boundsIndex + 0], 32 + selectionRects[boundsIndex + 1], selectionRects[boundsIndex + 2], selectionRects[boundsIndex + 3]);
      }
      else
      {
        renderBackBuffer();
        drawRowsToBackground(-1);
      }
      drainEvents(4);
      drainEvents(15);
      hideObject(7, 6);
      dataPos = savedDataPositions[stateTop];
      // Kind 6 selects type 2, kind 1 selects type 1, and anything else selects type 3. Reading it
      // advances dataPos by 2.
      short kind = (short)getUnsignedShort(dataBytes, dataPos);
      dataPos += 2;
      if (kind == 6)
      {
        minigameSprite = uiSprites[8];
        minigameType = 2;
        fillStripesWith(-12320666, screenX, screenY - 32, screenWidth, screenHeight, 2, backBuffer);
        cursorSpeed = 4;
        hotspotMask = 1024;
        measureSprite(minigameSprite, -1, 5);
      }
      else if (kind == 1)
      {
        minigameSprite = uiSprites[7];
        minigameType = 1;
        hotspotMask = 512;
        measureSprite(minigameSprite, -1, 0);
      }
      else
      {
        minigameSprite = slotSprites[0];
        minigameType = 3;
        cursorSpeed = 8;
        hotspotMask = 2048;
        measureSprite(minigameSprite, -1, 0);
        SoundPlayer.play(353);
      }
      resetPointerMode();
      clearKeys();
      // The cursor starts half a frame width into the view, in back-buffer coordinates (32 rows
      // above the viewport).
      updateCamera(getViewOffset(0) + (layoutRect[2] >> 1), screenY - 32);
      setDrag(layoutRect[2], layoutRect[3]);
      setMinigameAnimation(0, 1, 260);
      return;
    }
    if (event == 1)
    {
      minigameSprite = null;
      minigameStarted = false;
      minigameType = 0;
      setScrollBounds(0, -1);
      resetPointerMode();
      clearKeys();
      stopScroll();
      // These are the cursor defaults that hold outside the minigame.
      cursorSpeed = 2;
      hotspotMask = 256;
      restoreStateCode();
      minigameStarted = false;
      pendingAction = -1;
      return;
    }
    if (event == 5)
    {
      // Scrolling is limited to the width of the current view.
      setScrollBounds(getViewOffset(0), getViewOffset(0) + screenWidth);
      setStateCode(1634);
      showPointerSprites();
      initSpriteSlots();
      invalidateView();
      hideObject(7, 6);
      setSoftkeyActions(2, 0);
      clearLocked(pointerSprites[0]);
      return;
    }
    if (event == 4)
    {
      clearLastAction();
      setLocked(pointerSprites[0]);
    }
  }
  
  private static void updateMainMenu(int state, int event)
  {
    if (event == 2)
    {
      if (isKeyPressed(4352))
      {
        if (advanceCursor(cursorIndexes[activeSlot] + 1))
        {
          loadClipRect(5, 6);
          refreshFlags[5] |= 4;
        }
      }
      else if (isKeyPressed(1028))
      {
        if (advanceCursor(cursorIndexes[activeSlot] - 1))
        {
          loadClipRect(5, 6);
          refreshFlags[5] |= 4;
        }
      }
      else
      {
        int item;
        if (isKeyPressed(393248) && ((item = findChosenEntry(0)) != -1))
        {
          // Menu items are 4 shorts each in list 0, and shorts 2 and 3 are passed on.
          int ref = 0 | item * 4 & 0xffff;
          runAction(menuRows[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2], menuRows[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
        }
      }
      return;
    }
    if (event == 3)
    {
      activeSlot = 0;
      redrawWindow(stateWindows[state], 0, 0);
      return;
    }
    if (event == 0)
    {
      setTrigger(5);
      lastEventId = -1;
      if (portraitCache != null)
      {
        for (int index = 0; index < 11; index++) {
          portraitCache[index] = null;
        }
        portraitCache = null;
      }
      short firstItemFlags;
      if (!Profile.unlocked)
      {
        setObjectBits(5, 7, 4096, -1);
        firstItemFlags = 1;
      }
      else
      {
        firstItemFlags = 4;
      }
      // Short 8 is the first short of item 2.
      menuRows[0][8] = firstItemFlags;
      short continueFlags;
      if (hasSaveProgress()) {
        continueFlags = 4;
      } else {
        continueFlags = 1;
      }
      menuRows[0][0] = continueFlags;
      loadObjectRow(0, 2568, 0);
      savedCursors[0] = 0;
      timerShown = false;
      infoBarShown = false;
      buttonBarShown = false;
      queueCommand(12, 262209);
      queueCommand(12, 524652);
      screenLayout[14] = 347;
      queueCommand(22, -1);
      hudFlag = true;
      dataPos = savedDataPositions[stateTop];
      // A level value of 1 picks entry 41, and any other value picks 14.
      int mode = getInt(dataBytes, dataPos);
      dataPos += 4;
      hudX2 = 3;
      queueCommand(mode == 1 ? 41 : 14, -1);
      pushState(6);
      setFontPalette(fonts[0], 8);
      setSoftkeyPalette(fonts[0].currentPalette);
      return;
    }
    if (event == 1)
    {
      clearSceneSprite(4);
      clearSceneSprite(8);
      hudFlag = false;
      SoundPlayer.stopAll();
      setFontPalette(fonts[0], 0);
      setFontPalette(fonts[1], 4);
      timerShown = true;
      infoBarShown = true;
      buttonBarShown = true;
      return;
    }
    if (event == 5)
    {
      setDisplayBounds(0, 0, 176, 208);
      loadObjectRow(0, 2568, 0);
      refreshHud();
      if ((hudFlag) && (recordShown))
      {
        // The title music is started once, on the first resume while the title is active.
        recordShown = false;
        SoundPlayer.play(347);
      }
    }
  }
  
  private static void updateCredits(int state, int event)
  {
    if (event == 2)
    {
      if (isKeyPressed(65536) || consumeEvent(9))
      {
        // When recordChanged is set, leaving switches to screen 17 instead of popping.
        if (recordChanged)
        {
          recordChanged = false;
          openPage(17, 0, false);
          return;
        }
        popState();
      }
      return;
    }
    if (event == 3)
    {
      redrawWindow(stateWindows[state], 0, 0);
      // Each page is its own text, 15616 plus the page number, for pages 0 to 17.
      byte[] text = getText(15616 + creditsPage);
      if (creditsScroll == 0)
      {
        clipGraphics = backBuffer;
        refreshFlags[stateWindows[state]] |= 1;
        // The layer is drawn 76 px higher so that back-buffer row 0 matches screen row 76, where
        // the buffer is copied below.
        redrawWindow(stateWindows[state], 0, -76);
        clipGraphics.setClip(0, 0, 176, 114);
        clipGraphics.clipRect(0, 0, 176, 114);
        creditsLinesShown = ((byte)drawTextLine(text, 0, 10, 176, 104, 585, creditsLine));
        clipGraphics = graphics;
      }
      // Only the first creditsScroll pixels of the rendered block are shown, so the text is
      // revealed from the left as the animation moves across.
      graphics.setClip(0, 76, creditsScroll - 0, 114);
      graphics.clipRect(0, 76, creditsScroll - 0, 114);
      graphics.drawImage(background, 0, 76, 20);
      setPosition(markerSprite, creditsScroll, 76);
      creditsScroll += 3;
      // The reveal grows 3 px per frame, so each block of lines is shown for 91 frames (0 to 270)
      // before the next block is rendered.
      if (creditsScroll >= 272)
      {
        creditsScroll = 0;
        byte lineCount = (byte)fonts[1].wrapText(text, 176);
        // If the page still has lines left, the next block starts after the lines just shown.
        // Otherwise the next page starts, and the state changes after page 17.
        if (creditsLinesShown + creditsLine < lineCount)
        {
          creditsLine = ((byte)(creditsLinesShown + creditsLine));
        }
        else
        {
          creditsLine = 0;
          if (creditsPage >= 17)
          {
            enqueueEvent(265);
            return;
          }
          creditsPage++;
        }
        refreshFlags[stateWindows[state]] |= 1;
      }
      return;
    }
    if (event == 0)
    {
      setTrigger(6);
      loadGroup(6, -1);
      byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
      byte[] text = getText(15616);
      // overwrite the first "X." in the text with the version number
      int pos = 0;
      while (pos < text.length)
      {
        if ((text[pos] != 88) || (text[pos + 1] != 46))
        {
          pos++;
          continue;
        }
        // The version overwrites bytes in place, so the text keeps its length and a long version
        // also covers what follows the "X.".
        for (int index = 0; index < version.length; index++) {
          text[pos++] = version[index];
        }
        break;
      }
      creditsPage = 0;
      creditsLine = 0;
      creditsScroll = 0;
      markerSprite = allocSpriteFull(uiSprites[8], 0, creditsScroll, 76, 2, 0, 2, false, false, -1, -1, 0);
      setVisible(markerSprite, false);
      // Any event 9 already pending is dropped so that it cannot close the credits at once.
      consumeEvent(9);
      return;
    }
    if (event == 1)
    {
      if (markerSprite != -1)
      {
        setHidden(markerSprite);
        clearLocked(markerSprite);
        markerSprite = -1;
      }
      unloadChunk(61);
      return;
    }
    int animation;
    boolean visible;
    if (event == 5)
    {
      animation = markerSprite;
      visible = true;
    }
    else
    {
      if (event != 4) {
        return;
      }
      animation = markerSprite;
      visible = false;
    }
    setVisible(animation, visible);
  }
  
  private static void pushDialog(int dialogType, int titleId, int textId)
  {
    // every dialog entry is 13 shorts, copied from the template
    System.arraycopy(dialogTemplates, 0, dialogStack, dialogDepth * 13, 13);
    // An argument of -1 keeps the value from the template.
    if (dialogType != -1) {
      dialogStack[(dialogDepth * 13 + 0)] = ((short)dialogType);
    }
    if (titleId != -1) {
      dialogStack[(dialogDepth * 13 + 1)] = ((short)titleId);
    }
    if (textId != -1) {
      dialogStack[(dialogDepth * 13 + 2)] = ((short)textId);
    }
    if (screenY + 25 != -1) {
      dialogStack[(dialogDepth * 13 + 7)] = ((short)(screenY + 25));
    }
    pushState(11);
  }
  
  private static int measureDialog(int width, int titleId, int textId, int iconFrame, int options)
  {
    int iconHeight = 0;
    int titleHeight = 0;
    int textHeight = 0;
    // The text width loses 4 px of padding on each side.
    int textWidth = width - 4 - 4;
    if (iconFrame >= 0)
    {
      measureSprite(uiSprites[6], iconFrame, 0);
      iconHeight = layoutRect[3];
      // An icon also takes its own width plus a 2 px gap from the text width.
      textWidth -= layoutRect[2] + 2;
    }
    if (titleId >= 0)
    {
      setFontPalette(fonts[1], 12);
      int lines = fonts[1].wrapText(getText((short)titleId), textWidth);
      // Block height is lines times line height, plus 4, plus the spacing between lines. For
      // example, 3 lines of 12 px with spacing 2 give 36 + 4 + 4 = 44.
      titleHeight = (lines * fonts[1].glyphHeights[0] & 0xff) + 4 + (lines - 1) * fonts[1].lineSpacing;
    }
    if (textId >= 0)
    {
      setFontPalette(fonts[0], 4);
      int lines = fonts[0].wrapText(getText((short)textId), textWidth);
      textHeight = (lines * fonts[0].glyphHeights[0] & 0xff) + 4 + (lines - 1) * fonts[0].lineSpacing;
    }
    // The icon sits beside the text, so the larger of the two heights counts.
    int height = iconHeight > titleHeight + textHeight ? iconHeight : titleHeight + textHeight;
    if (options > -1)
    {
      height += 8;
      // The option font comes from the low 2 bits of field 5 of the top dialog, so a dialog must
      // already be pushed.
      int font = dialogStack[((dialogDepth - 1) * 13 + 5)] & 3;
      for (int item = firstShownEntries[activeSlot]; item < cellCounts[activeSlot]; item++)
      {
        int lines = fonts[font].wrapText(getText(cellTexts[activeSlot][item]), width);
        int itemHeight = (lines * fonts[font].glyphHeights[0] & 0xff) + (lines - 1) * fonts[font].lineSpacing;
        if (item < cellCounts[activeSlot] - 1) {
          // Items are separated by 4 px, with no gap after the last one.
          itemHeight += 4;
        }
        // Options are added from the first visible item only while the total stays within the
        // height limit in field 9 of the top dialog. The first item that would overflow ends the
        // list.
        if (height + itemHeight > dialogStack[((dialogDepth - 1) * 13 + 9)]) {
          break;
        }
        height += itemHeight;
      }
    }
    // A further 12 px is added for the frame.
    height += 12;
    return clamp(height, 0, height);
  }

    // ---- Input and lifecycle ----

    public void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        keysPressed |= bit;
    }

    public void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        keysHeld &= ~bit;
        keysReleased |= bit;
    }

    // '0'..'9' are bits 0-9, then UP, LEFT, DOWN, RIGHT, '*', '#', right soft, left soft, select.
    private int keyBit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48);
        }
        switch (keyCode) {
            case 42: return 0x4000;
            case 35: return 0x8000;
            case -1: return 0x400;
            case -3: return 0x800;
            case -2: return 0x1000;
            case -4: return 0x2000;
            case -7: return 0x10000;
            case -6: return 0x20000;
            case -5: return 0x40000;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            // not a key of this device
        }
        switch (action) {
            case UP: return 0x400;
            case LEFT: return 0x800;
            case DOWN: return 0x1000;
            case RIGHT: return 0x2000;
            case FIRE: return 0x40000;
        }
        return 0;
    }

    // pressed during the last frame
    private static boolean isKeyPressed(int mask) {
        return (frameKeysPressed & mask) != 0;
    }

    // held down during the last frame
    private static boolean isKeyHeld(int mask) {
        return (frameKeysHeld & mask) != 0;
    }

    private static boolean isAnyKeyPressed() {
        return frameKeysPressed != 0;
    }

    // the key that pushed or popped a state is not seen again by the next one
    private static void clearKeys() {
        frameKeysPressed = 0;
        frameKeysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    // no keyReleased arrives while the canvas is hidden
    private static void onVisibilityChange() {
        clearKeys();
        keysHeld = 0;
    }

    private static void initDebugHooks() {
        // counters 3-13 would show only once a key sequence enabled them; even 0-2 get none
    }

    private static void updateDebugHooks() {
        // would fill debugTexts of enabled counters 3-13; none can be enabled (no key sequence)
    }

    private static void initGame() {
        // each start-up step has its home (the lines above, the loader's ops); none is left for it
    }

    // ---- States 14 and 15 ----

    // In-game options (window 15) or help (window 16) over the location. dispatchMenu(2, item)
    // gives an evidence item instead: the lab (event 15) compares its print in window 18.
    private static void handleWindowState(int index, int message) {
        if (message == 0) {
            dataPos = savedDataPositions[stateTop];
            int window = getInt(dataBytes, dataPos);
            dataPos += 4;
            // what the menu's actions 22 and 14 set before their window opens (openPage,
            // openOptionsPage, openTextPage), as actions 32 and 35 push this state directly
            optionRow = 0;
            optionColumn = 0;
            if (window == 15) {
                setObjectValue(15, 7, SoundPlayer.enabled ? 5898 : 5893);
                setObjectValue(15, 8, (optionFlags & 4) == 4 ? 5898 : 5893);
                setObjectValue(15, 9, (optionFlags & 2) == 2 ? 5898 : 5893);
            } else if (window == 16) {
                setObjectValue(16, 2, 5382);
                helpPage = 0;
                creditsLine = 0;
            } else {
                currentCard = window;
                window = 18;
            }
            setTrigger(window);
            if (window == 18) {
                runAction(30, 0);
                startRound(index);
            }
        } else if (stateWindows[index] == 18) {
            updateLab(index, message);
        } else if (message == 3) {
            if ((dirtyFlags & 15) == 15) {
                beginStateDraw(index, 15);
            }
            drawHudWindows();
            activeSlot = 0;
            redrawWindow(stateWindows[index], 0, 0);
        } else if (message == 2 || message == 5) {
            handlePageState(index, message);
        }
    }

    // The prints show until timer 3 or "Compare" (action 31, event 20) starts the blink: the first
    // covers them and gives a hint, the next asks (template 2), and the answer (action 33) starts
    // the cell-by-cell check. Then the next print, a new round after a wrong answer, or the end.
    private static void updateLab(int index, int message) {
        if (message == 2) {
            if (!timerExpired && (--timerFrames < 0 || consumeEvent(20))) {
                timerExpired = true;
                resetAnim(true);
            }
            updateAnim();
            if (labPhase == 1) {
                advanceProgress();
            } else if (labPhase == 2) {
                cardIndex++;
                progressCell = 0;
                matchScore = 0;
                showCard(index);
                setTimer(3000, 3);
                timerExpired = false;
                labPhase = 0;
            } else if (labPhase == 3) {
                runAction(30, 0);
                startRound(index);
            } else if (labPhase == 4) {
                popState();
                return;
            }
            runActions();
        } else if (message == 3) {
            beginStateDraw(index, 0);
            drawHudWindows();
            refreshFlags[18] |= 1;
            redrawWindow(18, 0, 0);
            drawAnim();
            drawDeckStrip();
        } else if (message == 5) {
            hidePointerSprites();
        }
    }

    // First screen after loading: on to the main menu, whose mode 1 opens the window-4 page.
    private static void handleStartState(int message) {
        if (message == 2) {
            putInt(dataBytes, savedDataPositions[stateTop], 1);
            switchState(8);
        }
    }

    // ---- Resources: /i0../i7 index files, /r<id> raw resources ----

    private static byte[] readEntry(int id) {
        try {
            java.io.InputStream stream = GameCanvas.class.getResourceAsStream("/r" + id);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            stream.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            if (lastError == "") {
                lastError = "40:" + id + " " + e.toString();
            }
            return null;
        }
    }

    private static DataInputStream openDataStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(readEntry(id)));
    }

    private static DataInputStream openIndexStream(int n) {
        return new DataInputStream(GameCanvas.class.getResourceAsStream("/i" + n));
    }

    // Index 0 gives the group of every chunk; the group's cache gets one slot per chunk.
    private static void openGroup(int group) {
        try {
            if (entryGroups == null) {
                DataInputStream stream = openIndexStream(0);
                entryGroups = new byte[stream.readInt()];
                stream.readFully(entryGroups);
                stream.close();
            }
        } catch (Exception e) {
            entryGroups = new byte[0];
        }
        if (groupCache == null) {
            groupCache = new byte[16][][];
        }
        int count = 0;
        for (int i = 0; i < entryGroups.length; i++) {
            if (entryGroups[i] == group) {
                count++;
            }
        }
        groupCache[group] = new byte[count][];
    }

    private static void closeGroup(int group) {
        groupCache[group] = null;
    }

    private static void unloadChunk(int chunk) {
        chunkCache[chunk] = null;
    }

    // text id = chunk << 8 | part; the cached array itself, since callers patch it in place
    private static byte[] getText(int id) {
        return loadChunk(id >> 8)[id & 0xFF];
    }

    private static int readStreamInt(DataInputStream stream) throws java.io.IOException {
        return stream.readInt();
    }

    private static short readStreamShort(DataInputStream stream) throws java.io.IOException {
        return stream.readShort();
    }

    private static BitmapFont createSprite(int id, int palette, boolean cached, boolean shared) {
        BitmapFont sprite = new BitmapFont();
        sprite.load(readEntry(id), 0);
        sprite.charMap = charMap;
        return sprite;
    }

    private static void initFonts() {
        for (int i = 0; i < 3; i++) {
            fonts[i] = createSprite(66 + i, 0, true, false);
        }
    }

    private static void loadSoundBank() {
        Resources.sounds = new byte[354][];
        for (int id = 347; id < 354; id++) {
            Resources.sounds[id] = readEntry(id);
        }
    }

    // ---- Fonts and text ----

    // shiftedPalette is palette * 4
    static void setFontPalette(BitmapFont font, int shiftedPalette) {
        font.currentPalette = shiftedPalette >> 2;
    }

    static void setSpriteMirror(BitmapFont font, boolean on) {
        // ^H/^B style: no font field or drawing step reads a style, and no text carries the codes
    }

    private static void updateSpriteMetrics(BitmapFont font, int v) {
        // nothing of fonts[0] to reset before a hint: only its palette changes, set just before
    }

    // Draws lines startLine .. startLine + lineCount - 1 of a wrapped text.
    private static void drawWrappedText(BitmapFont font, Graphics g, byte[] text, int x, int y, int anchor, int startLine, int lineCount) {
        // no line fits (drawTextLine gives 0): nothing is drawn
        if (lineCount <= 0) {
            return;
        }
        int start = startLine == 0 ? 0 : text.length;
        int line = 0;
        int end = text.length;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 10 || text[i] == 13) {
                line++;
                if (line == startLine) {
                    start = i + 1;
                } else if (line == startLine + lineCount) {
                    end = i;
                    break;
                }
            }
        }
        if (start > end) {
            start = end;
        }
        BitmapFont.clipStart = start;
        BitmapFont.clipEnd = end;
        font.drawText(g, text, x, y, anchor);
        BitmapFont.clipStart = -1;
        BitmapFont.clipEnd = -1;
    }

    private static void fillStripes(int color, int x, int y, int w, int h, int step) {
        fillStripesWith(color, x, y, w, h, step, clipGraphics);
    }

    // every step-th line in color, the rest stays visible
    private static void fillStripesWith(int color, int x, int y, int w, int h, int step, Graphics g) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        for (int line = y; line < y + h; line += step) {
            g.fillRect(x, line, w, 1);
        }
    }

    // ---- Scene drawing and effects ----

    // An overlay first redraws the states under it, from the nearest close-up (1) or search (13)
    // down: those draw the whole screen from the frozen view, which the location would overwrite.
    // One with a window (a list, a scene) is redrawn in full.
    private static void beginStateDraw(int stackIndex, int mask) {
        dirtyFlags &= ~mask;
        int first = stackIndex - 1;
        while (first > 0 && (stateStack[first] & STATE_MASK) != 1 && (stateStack[first] & STATE_MASK) != 13) {
            first--;
        }
        for (int i = first < 0 ? 0 : first; i < stackIndex; i++) {
            if (stateWindows[i] != -1) {
                refreshFlags[stateWindows[i]] |= 1;
                dirtyFlags |= mask;
            }
            dispatchState(stateStack[i] & STATE_MASK, i, 3);
            dirtyFlags &= ~mask;
        }
        clipGraphics = graphics;
        clipGraphics.setClip(0, 0, 176, 208);
    }

    // world x of the view's left edge
    private static int getViewOffset(int row) {
        return viewX - (screenWidth >> 1);
    }

    // The view around (viewX, viewY) through the wrapping buffer, then the scene objects of
    // each object row (gridSlots has two shorts per row), shaken like the view.
    private static void renderScene() {
        if (tileMap == null || tileSet == null) {
            return;
        }
        scrollTo((viewX - (screenWidth >> 1)) / tileWidth, (viewY - (screenHeight >> 1)) / tileHeight, true);
        drawBorderStrip(clipX, clipY, clipW, clipH);
        for (int row = 0; row < gridSlots.length / 2; row++) {
            drawSlotRow(row, getViewOffset(row) + shakeX, -shakeY);
        }
    }

    // The view once, unwrapped, into background; the wrapping buffer is redrawn next frame.
    // Callers go on drawing into the back buffer through clipGraphics.
    private static void renderBackBuffer() {
        if (tileMap == null || tileSet == null) {
            return;
        }
        invalidateView();
        scrollTo((viewX - (screenWidth >> 1)) / tileWidth, (viewY - (screenHeight >> 1)) / tileHeight, false);
        invalidateView();
        clipGraphics = backBuffer;
        backBuffer.setClip(0, 0, bufferWidth, bufferHeight);
    }

    // The objects of one row (of every scene row for -1) into background. clipGraphics stays on
    // backBuffer for the rest of the update, so sendOption dims the frozen view there.
    private static void drawRowsToBackground(int row) {
        clipGraphics = backBuffer;
        clipGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        for (int r = row == -1 ? 0 : row; r <= (row == -1 ? gridSlots.length / 2 - 1 : row); r++) {
            drawSlotRow(r, getViewOffset(r) + screenX, -screenY);
        }
    }

    // Objects of sceneObjects[row], 6 shorts: state (2 shown), slot sprite, animation (low byte) with
    // its frame (high byte), mode, x, y; placed as layoutCell places hotspots, x being the row's
    // view offset. Mode 2 loops, 3 holds the last frame, 4 hides the object; 3 and 4 post event 5.
    private static void drawSlotRow(int row, int x, int y) {
        short[] objects = sceneObjects[row];
        for (int i = 0; i < objects.length; i += 6) {
            if (objects[i] == 2) {
                BitmapFont sprite = slotSprites[objects[i + 1]];
                int anim = objects[i + 2] & 0xFF;
                int frame = objects[i + 2] >> 8 & 0xFF;
                sprite.drawFrame(clipGraphics, anim, frame, objects[i + 4] - x + screenX, objects[i + 5] + y - viewY + (screenHeight >> 1) + screenY, 0, 0, 0);
                if (objects[i + 3] >= 2 && ++frame >= sprite.getPartCount(anim)) {
                    frame = objects[i + 3] == 2 ? 0 : frame - 1;
                    if (objects[i + 3] > 2) {
                        objects[i] = (short) (objects[i + 3] == 4 ? 1 : 2);
                        objects[i + 3] = 1;
                        enqueueEvent(5);
                    }
                }
                objects[i + 2] = (short) (frame << 8 | anim);
            }
        }
    }

    private static void drawHud(int v) {
        // no track: the scene's objects are in background already (drawRowsToBackground, message 0)
    }

    // effectBars: 10 ints per bar slot (x, y, w, start h, target h, duration, elapsed, current h),
    // then the wipe (length, closing) at 20. A bar posts event 10 + slot when it arrives.
    private static void setEffect(int slot, int kind, int duration, int x, int y, int w, int h, int b, int mode) {
        int base = slot * 10;
        effectBars[base] = x;
        effectBars[base + 1] = y;
        effectBars[base + 2] = w;
        effectBars[base + 3] = effectBars[base + 7];
        effectBars[base + 4] = h;
        effectBars[base + 5] = duration > 0 ? duration : 1;
        effectBars[base + 6] = 0;
        consumeEvent(10 + slot);
    }

    // Steps the bars, the flash and the shake; while a bar moves, a flash or a wipe runs, the HUD
    // under it is redrawn every frame.
    private static void updateAnimations() {
        for (int base = 0; base < 20; base += 10) {
            if (effectBars[base + 6] < effectBars[base + 5]) {
                effectBars[base + 6]++;
                effectBars[base + 7] = effectBars[base + 3] + (effectBars[base + 4] - effectBars[base + 3]) * effectBars[base + 6] / effectBars[base + 5];
                applyFlags(stateTop);
                if (effectBars[base + 6] == effectBars[base + 5]) {
                    enqueueEvent(10 + base / 10);
                }
            }
        }
        if (flashTimer >= 0 || wipeFrame >= 0) {
            applyFlags(stateTop);
        }
        if (flashTimer >= 0 && --flashTimer < 0) {
            enqueueEvent(13);
        }
        if (shakeTimer >= 0) {
            shakeX = (shakeTimer & 1) == 0 ? 3 : -3;
            shakeY = (shakeTimer & 2) == 0 ? 2 : -2;
            if (--shakeTimer < 0) {
                shakeX = 0;
                shakeY = 0;
                enqueueEvent(12);
            }
        }
    }

    // letterbox bars with their captions (barCaptions, texts on the top and bottom bar), the flash
    private static void drawEffects() {
        if (clipGraphics == null) {
            return;
        }
        for (int base = 0; base < 20; base += 10) {
            int h = effectBars[base + 7];
            clipGraphics.setClip(0, 0, 176, 208);
            clipGraphics.setColor(0);
            clipGraphics.fillRect(effectBars[base], h < 0 ? effectBars[base + 1] + h : effectBars[base + 1], effectBars[base + 2], h < 0 ? -h : h);
            if (h != 0) {
                softkeysDirty = true;
                if (barCaptions[base / 10] != -1) {
                    fonts[0].currentPalette = softkeyPalette;
                    fonts[0].drawText(clipGraphics, getText(barCaptions[base / 10]), 88, effectBars[base + 1] + h / 2, 3);
                }
            }
        }
        if (flashTimer >= 0) {
            clipGraphics.setColor(0xffffff);
            clipGraphics.fillRect(0, 0, 176, 208);
        }
    }

    // Two black halves close over the screen (or open from it); at the end event 14.
    private static void updateWipe() {
        int length = effectBars[20];
        int cover = 104 * wipeFrame / length;
        if (effectBars[21] == 0) {
            cover = 104 - cover;
        }
        clipGraphics.setClip(0, 0, 176, 208);
        clipGraphics.setColor(0);
        clipGraphics.fillRect(0, 0, 176, cover);
        clipGraphics.fillRect(0, 208 - cover, 176, cover);
        if (++wipeFrame > length) {
            wipeFrame = -1;
            enqueueEvent(14);
        }
    }

    private static void startWipe(int length, int b, boolean closing) {
        effectBars[20] = length > 0 ? length : 8;
        effectBars[21] = closing ? 1 : 0;
        wipeFrame = 0;
    }

    private static void startFlash(int length, int b) {
        flashTimer = length > 0 ? length : 2;
    }

    private static void startShake(int length) {
        shakeTimer = length > 0 ? length : 8;
    }

    // ---- Game logic without a body ----

    // Pointer mode 4 steps through tileRows[row] as a grid of `rows` rows, records in reading order
    // (left/right are findPrevCell/findNextCell): down gives the first selectable cell below cur in
    // its column, wrapping to the top as findNextCell wraps; -1 when the column has no other one.
    private static int nextCell(int cur, int row, int rows) {
        int cells = tileRows[row].length / 10;
        for (int k = 1; k < rows; k++) {
            int rec = ((cur & 0xFFFF) / 10 + k * (cells / rows)) % cells;
            if ((tileRows[row][rec * 10 + 1] & 1) != 0) {
                return row << 16 | rec * 10;
            }
        }
        return -1;
    }

    // Mirror of nextCell: the first selectable cell above cur in its column, wrapping to the foot.
    private static int prevCell(int cur, int row, int rows) {
        int cells = tileRows[row].length / 10;
        for (int k = rows - 1; k > 0; k--) {
            int rec = ((cur & 0xFFFF) / 10 + k * (cells / rows)) % cells;
            if ((tileRows[row][rec * 10 + 1] & 1) != 0) {
                return row << 16 | rec * 10;
            }
        }
        return -1;
    }

    // The marker markerSprite sits where layoutCell puts the cell's top-left corner on screen.
    private static void layoutSlot(int cell) {
        layoutCell(cell);
    }

    private static int timerFrames;

    // Timer 3 of the lab, counted in frames of 83 ms; updateLab sets timerExpired when it runs out.
    private static void setTimer(int ms, int id) {
        timerFrames = ms / 83;
    }

    // The comparison is over: the lab closes once its result dialogs are closed.
    private static void finishGame(boolean success) {
        labPhase = 4;
    }

    private static void startCursor(int cell, int value) {
        // op 23: no script runs it, and what it set on the object for drawSlotRow is not in code
    }

    private static void startMove(int value) {
        // op 24: no script runs it; no field holds a move under way (setMoveTarget places at once)
    }

    // Scene object A (packed sceneObjects handle) moves to the place of object B.
    private static void setMoveTarget(int cellA, int cellB) {
        sceneObjects[cellA >> 16][(cellA & 0xFFFF) + 4] = sceneObjects[cellB >> 16][(cellB & 0xFFFF) + 4];
        sceneObjects[cellA >> 16][(cellA & 0xFFFF) + 5] = sceneObjects[cellB >> 16][(cellB & 0xFFFF) + 5];
    }

    private static void flipAtCursor() {
        // op 27: no script runs it, and neither the object it flips nor the flip is in the code
    }

    // A question shown or hidden by ops 34/35 changes the live option list at once.
    private static void refreshOptionList() {
        buildOptionList();
    }

    private static void loadPhaseOps() {
        // unreached: enterNode gets offsets (byte << 2) or findTargetIndex's, never -4
    }

    private static void openMenu(int a, int b, boolean c) {
        // setTrigger(11) already shows the loading window, which phase 3 draws; nothing reads more
    }

    private static void refreshHud() {
        // handleCommand's applyFlags re-flags every HUD window right after message 5
    }

    // The pointer leaves the minigame at rest: clampScroll would carry its speed on.
    private static void stopScroll() {
        pointerVelX = pointerVelY = 0;
    }

    private static void resetActors() {
        // the location's message 5 (resetSprites) and the scene's phase 0 reset their own sprites
    }

    private static void startScene() {
        // the location starts at its message 5 (queueActionOnce(0)), the scene at op 11 (nextTopic)
    }

    private static void resetInventory() {
        // collectSlots right after rebuilds the whole slot list from entryData
    }
}
