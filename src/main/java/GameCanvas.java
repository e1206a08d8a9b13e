import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    public static byte[][][] mapLayers;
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
    public static int animTick;
    public static int bufferHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static BitmapFont currentPanel;
    public static byte[][] frameData;
    public static int tileWidth2;
    public static int tileHeight2;
    public static int itemCount2;
    public static int cursorLimit;
    public static int cursorX3;
    public static Graphics clipGraphics;
    public static byte[] bitmapData;
    public static int currentLevel;
    public static int dirtyFlags3;
    public static int activeIndex;
    public static int blinkTimer;
    public static int cursorX;
    public static int cursorY;
    public static boolean menuActive;
    public static boolean musicOn2;
    public static boolean hasBonus;
    public static BitmapFont activeSprite;
    public static BitmapFont[] entities = null;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int ammo;
    public static long lastTick;
    public static boolean dirtyFlag;
    public static short[][] shapeTable;
    public static short[] tileRow;
    public static short[] cellWidths;
    public static short[] shortBuffer8;
    public static int hoverIndex;
    public static int itemCount;
    public static int jumpIndex;
    public static int colLimit;
    public static int boardX;
    public static int menuCount;
    public static int activeTab;
    public static int boardWidth;
    public static int optionIndex;
    public static int cellOffsetX;
    public static int cellOffsetY;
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
    public static int gridOffsetX;
    public static int gridOffsetY;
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
    public static int actionCount;
    public static int activeItem;
    public static int actionId;
    public static int actionParam;
    public static int animSpeed;
    public static int anchorY3;
    public static int animLength;
    public static int attackPower;
    public static int bombCount;
    public static int cycleCount;
    public static int doorCount;
    public static int doorState;
    public static int soundVolume;
    public static int actionState;
    public static boolean isActive;
    public static int[] colorTable;
    public static int[] counts;
    public static int lastMenu;
    public static int lastItem;
    public static int[] iconSizes;
    public static int[][] groupMembers;
    public static int dirtyFlags;
    public static BitmapFont[] slotSprites;
    public static int[] clipRect;
    public static int focusIndexPrev;
    public static int animStep;
    public static int animFrame;
    public static BitmapFont[] uiSprites;
    public static BitmapFont[] buttonSprites;
    public static BitmapFont bossSprite;
    public static short[] counters;
    public static int animTimer;
    public static int counterValue;
    public static byte[] levelBytes;
    public static int bestScore;
    public static boolean vibrationOn;
    public static boolean soundOn;
    public static boolean musicOn;
    public static short[] selection;
    public static byte menuRow;
    public static byte menuColumn;
    public static byte menuPage;
    public static int selectedOption;
    public static int hoveredOption;
    public static int pendingOption;
    public static int pendingState;
    public static int pendingParam;
    public static int pendingTarget;
    public static int transitionTimer;
    public static short[][] textTables;
    public static short[][] textOffsets;
    public static int[] soundQueue;
    public static boolean soundPlaying;
    public static int soundId;
    public static int soundLoops;
    public static int[] scoreTable;
    public static int[] timeTable;
    public static int scoreIndex;
    public static short[] tileFlags;
    public static int tileCount;
    public static int mapWidth;
    public static short[][] pathX;
    public static short[][] pathY;
    public static short[][] pathStep;
    public static int[] playerX;
    public static int[] playerY;
    public static int[] playerDir;
    public static int[] playerState;
    public static int[] playerTimer;
    public static byte activePlayer;
    public static int turnCount;
    public static int moveTimer;
    public static int selectedPiece;
    public static byte gridRows;
    public static byte gridCols;
    public static byte gridStartX;
    public static byte gridStartY;
    public static byte gridCellSize;
    public static int cursorRow;
    public static int cursorCol;
    public static int targetRow;
    public static int targetCol;
    public static int[] levelScores;
    public static int comboCount;
    public static int comboTarget;
    public static int lastMatch;
    public static int matchIndex;
    public static int[][] matchGroups;
    public static short[] spriteIndices;
    public static short[][] spriteFrames;
    public static int[] scoreHolder;
    public static short[] itemTypes;
    public static short[][] itemFrames;
    public static int[][] itemPositions;
    public static int[][] itemVelocities;
    public static short[] itemStates;
    public static short bonusItem;
    public static short bonusTimer;
    public static boolean bonusActive;
    public static int bonusX;
    public static int bonusY;
    public static int bonusType;
    public static int[] bonusValues;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static boolean effectActive;
    public static BitmapFont effectSprite;
    public static short effectFrame;
    public static boolean hintVisible;
    public static short hintX;
    public static short hintY;
    public static short hintTimer;
    public static short[] hintCells;
    public static int hintIndex;
    public static short[][] hintPaths;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialX;
    public static int tutorialY;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int scrollSpeed;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTimer;
    public static int rowCount;
    public static int columnCount;
    public static int popupTimer;
    public static int popupId;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int[] popupStack;
    public static int popupCount;
    public static int popupIndex;
    public static boolean popupOpen;
    public static int levelIndex;
    public static boolean levelDone;
    public static int chapterIndex;
    public static int stageIndex;
    public static byte[] stageData;
    public static short[] menuItemFlags;
    public static short[] menuItemLinks;
    public static short[] menuItemTexts;
    public static short[][] menuTexts;
    public static short[][] menuLinks;
    public static short[] dialogIds;
    public static short[][] dialogLines;
    public static short[][] dialogSpeakers;
    public static short[] portraitIds;
    public static short[] portraitX;
    public static short[] portraitY;
    public static short[][] portraitFrames;
    public static short[] storyIds;
    public static short[][] storyPages;
    public static short[] storyFlags;
    public static short[] storyX;
    public static short[] storyY;
    public static short[] storyTimer;
    public static short[][] storyTexts;
    public static short[][] storyImages;
    public static byte statusBits;
    public static BitmapFont storySprite;
    public static int storyPage;
    public static int storyLine;
    public static boolean storyDone;
    public static short storySound;
    public static boolean storyRunning;
    public static byte[] achievementFlags;
    public static int[] achievementValues;
    public static byte achievementPage;
    public static byte achievementIndex;
    public static int achievementTimer;
    public static boolean achievementShown;
    public static boolean achievementNew;
    public static int unlockCount;
    public static int unlockTimer;
    public static boolean unlockShown;
    public static boolean unlockPending;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int[] shakeOffsetsX;
    public static int[] shakeOffsetsY;
    public static int particleCount;
    public static int particleTimer;
    public static int[] particleOrigin;
    public static boolean saveExists;
    public static boolean saveDirty;
    public static boolean loadPending;
    public static boolean resetPending;
    public static boolean exitPending;
    public static int loadStep;
    public static int loadTotal;
    public static byte livesStart;
    public static byte livesMax;
    public static int livesIndex;
    public static byte livesLost;
    public static byte livesGained;
    public static int[] bestTimes;
    public static byte difficulty;
    public static byte gameMode;
    public static int modeTimer;
    public static byte[] recordBytes;
    public static byte[] recordDigits;
    public static int recordIndex;
    public static boolean recordNew;
    public static boolean recordSaved;
    public static boolean recordShown;
    public static boolean recordChanged;
    public static short[] creditsIds;
    public static short[] creditsLines;
    public static int creditsLine;
    public static int creditsIndex;
    public static short[][] creditsBlocks;
    public static int creditsTimer;
    public static short[] helpIds;
    public static byte[] helpData;
    // frames to wait before the softkey bar is redrawn
    public static int softkeyDelay = -1;
    public static String lastError = "";
    public static int objectCount;
    public static int[] objectIds = new int[32];
    public static BitmapFont[] objectSprites = new BitmapFont[32];
    public static byte[] objectTypes = new byte[32];
    public static short[] objectX = new short[32];
    public static short[] objectY = new short[32];
    public static byte[] objectStates = new byte[32];
    public static byte[] objectFrames = new byte[32];
    public static byte[] objectDirs = new byte[32];
    public static byte[] objectLayers = new byte[32];
    public static byte[] objectFlags = new byte[32];
    public static short[] objectVelX = new short[32];
    public static short[] objectVelY = new short[32];
    public static short[] objectTargetX = new short[32];
    public static short[] objectTargetY = new short[32];
    public static short[] objectTimers = new short[32];
    public static short[] objectValues = new short[32];
    public static byte[] objectAnims = new byte[32];
    public static byte[] objectAnimFrames = new byte[32];
    public static short[] objectOffsetX = new short[32];
    public static short[] objectOffsetY = new short[32];
    public static short[] objectParams = new short[32];
    public static byte[] objectPalettes = new byte[32];
    public static byte[] objectPriority = new byte[32];
    public static int[] fadeColors = new int[4];
    public static int[] tempValues = new int[20];
    public static int tempCount;
    public static int[] workBuffer = new int[100];

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        stateStack = new int[16];
        savedDataPositions = new int[16];
        dataBytes = new byte[256];
        stateTop = -1;
        dataPos = 0;
        lastMenu = -1;
        lastItem = -1;
        clipGraphics = graphics;
        levelBytes = new byte[7];
        bestScore = 2900;
        vibrationOn = true;
        bitmapData = new byte[7];
        menuActive = true;
        musicOn2 = true;
        hasBonus = true;
        selectedOption = -1;
        hoveredOption = -1;
        cellWidths = new short[64];
        shortBuffer8 = new short[8];
        animPhase = -1;
        bonus = -1;
        ammoCount2 = -1;
        cameraTargetX = -1;
        attackPower = -1;
        bombCount = -1;
        cycleCount = -1;
        doorCount = -1;
        actionCount = -1;
        activeItem = -1;
        actionId = -1;
        soundVolume = -1;
        colorTable = new int[12];
        counts = new int[12];
        iconSizes = new int[4];
        groupMembers = new int[3][5];
        storyFlags = new short[15];
        clipRect = new int[4];
        animStep = 0;
        animFrame = 0;
        uiSprites = new BitmapFont[10];
        buttonSprites = new BitmapFont[9];
        selection = new short[3];
        fillShorts(selection, -1);
        hintCells = new short[6];
        pendingOption = -1;
        pendingState = -1;
        pendingParam = -1;
        pendingTarget = -1;
        currentLevel = -1;
        counters = new short[7];
        popupStack = new int[6];
        for (int index = 0; index < popupStack.length; index++) {
            popupStack[index] = -1;
        }
        cameraOffsetX = -1;
        cameraOffsetY = -1;
        cursorCol = -1;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        tileCount = -1;
        recordSaved = false;
        recordShown = false;
        soundQueue = new int[16];
        for (int index = 0; index < soundQueue.length; index++) {
            soundQueue[index] = -1;
        }
        scoreTable = new int[21];
        timeTable = new int[21];
        scoreIndex = -1;
        initTables();
        pathX = new short[2][64];
        pathY = new short[2][64];
        pathStep = new short[2][64];
        playerX = new int[2];
        playerY = new int[2];
        playerDir = new int[2];
        playerState = new int[2];
        playerTimer = new int[2];
        activePlayer = 0;
        selectedPiece = -1;
        targetRow = -1;
        targetCol = -1;
        levelScores = new int[11];
        lastMatch = -1;
        scoreHolder = new int[1];
        itemStates = new short[64];
        bonusY = -1;
        effectY = -1;
        hintIndex = -1;
        effectActive = false;
        tutorialStep = -1;
        popupId = -1;
        rowCount = 14;
        columnCount = 14;
        matchIndex = -1;
        comboTarget = -1;
        chapterIndex = -1;
        stageIndex = -1;
        storyPage = 0;
        storySound = -1;
        recordChanged = false;
        achievementFlags = new byte[48];
        achievementValues = new int[48];
        particleOrigin = new int[2];
        shakeTimer = 0;
        shakeOffsetsX = null;
        shakeOffsetsY = null;
        particleCount = 0;
        particleTimer = 0;
        livesStart = 4;
        livesMax = 6;
        livesIndex = -1;
        livesGained = 0;
        livesLost = 0;
        recordBytes = new byte[4];
        recordDigits = new byte[4];
        statusBits |= 0xff;
        creditsLines = new short[208];
        creditsLine = 0;
        creditsIndex = -1;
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
        frameIds = new short[2];
        initGame();
        pushState(4);
        initDebugCounters();
    }

    public final synchronized void showNotify() {
        onVisibilityChange();
        suspended = false;
        sendStateMessage(stateTop, 7);
    }

    public final void hideNotify() {
        onVisibilityChange();
        suspended = true;
        sendStateMessage(stateTop, 6);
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
            } catch (Exception e1) {
                if (lastError == "") {
                    lastError = new StringBuffer().append("15:").append(e1.toString()).toString();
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
            sendStateMessage(stateTop, 2);
            graphics = screen;
            sendStateMessage(stateTop, 3);
            if (softkeysDirty) {
                if (softkeyDelay < 0) {
                    drawSoftkeys();
                } else {
                    softkeyDelay--;
                }
            }
            drawDebugCounters();
        } catch (Exception e1) {
            if (lastError == "") {
                lastError = new StringBuffer().append("13:").append(e1.toString()).toString();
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
            fonts[0].palette = softkeyPalette;
            fonts[0].drawText(graphics, rightSoftkeyText, 175, 208, 40);
        }
        if (leftSoftkeyText != null) {
            fonts[0].palette = softkeyPalette;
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
        if ((frameCount & 7) != 0) {
            return;
        }
        if (debugEnabled[0]) {
            fpsTimeAccumulator += frameTime;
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
        } catch (Exception e1) {
            if (lastError == "") {
                lastError = new StringBuffer().append("5:").append(e1.toString()).toString();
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
        } catch (Exception e1) {
            if (lastError == "") {
                lastError = new StringBuffer().append("4:").append(e1.toString()).toString();
            }
            return;
        }
    }

    private static short[] readShortArray(DataInputStream stream, int width) {
        try {
            short[] values = new short[stream.readInt() * width];
            readShorts(values, 0, stream, values.length);
            return values;
        } catch (Exception e1) {
            if (lastError == "") {
                lastError = new StringBuffer().append("3:").append(e1.toString()).toString();
            }
            return null;
        }
    }

    private static int[] readIntArray(DataInputStream stream, int width) {
        try {
            int[] values = new int[readStreamInt(stream) * width];
            readInts(values, 0, stream, values.length);
            return values;
        } catch (Exception e1) {
            if (lastError == "") {
                lastError = new StringBuffer().append("2:").append(e1.toString()).toString();
            }
            return null;
        }
    }

    private static short[] readShortList(DataInputStream stream) {
        return readShortArray(stream, 1);
    }

    private static void pushState(int state) {
        if (stateTop >= 0 && (stateStack[stateTop] & 0x80000000) != 0) {
            stateStack[stateTop] &= 0x7fffffff;
            sendStateMessage(stateTop, 4);
        }
        stateStack[++stateTop] = state;
        savedDataPositions[stateTop + 1] = dataPos;
        sendStateMessage(stateTop, 0);
    }

    private static void popState() {
        if ((stateStack[stateTop] & 0x80000000) != 0) {
            stateStack[stateTop] &= 0x7fffffff;
            sendStateMessage(stateTop, 4);
        }
        sendStateMessage(stateTop, 1);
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
        while (stateTop > 0 && (stateStack[stateTop] & 0x7fffffff) != state) {
            popState();
        }
    }

    private static void dispatchState(int stateId, int stackIndex, int message) {
        switch (stateId) {
            case 0:
                handleIntroState(stackIndex, message);
                return;
            case 1:
                handleLoadingState(message);
                return;
            case 2:
                handleSplashState(message);
                return;
            case 3:
                handleMainMenuState(stackIndex, message);
                return;
            case 4:
                handleOptionsState(message);
                return;
            case 5:
                handleGameState(stackIndex, message);
                return;
            case 6:
                handlePauseState(stackIndex, message);
                return;
            case 7:
                handleLevelSelectState(stackIndex, message);
                return;
            case 8:
                handleStoryState(stackIndex, message);
                return;
            case 9:
                handleHelpState(message);
                return;
            case 10:
                handleAboutState(stackIndex, message);
                break;
            case 11:
                handleResultState(stackIndex, message);
                return;
            case 12:
                handleAchievementState(stackIndex, message);
                return;
            case 13:
                handleCreditsState(message);
                return;
            case 14:
                handleConfirmState(stackIndex, message);
                return;
            case 15:
                handleExitState(message);
                return;
            default:
                break;
        }
    }
}
