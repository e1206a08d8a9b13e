import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static GameCanvas instance;
    public static Graphics graphics;
    public static int frameCount;
    public static int scriptIndex;
    public static int[] scriptOffsets;
    public static byte[] scriptData;
    public static int scriptPos;
    public static byte[][][] chunkCache;
    public static byte[][][] groupChunks;
    public static byte[] chunkGroupIds;
    public static int[] timers;
    public static Sprite[] fonts = new Sprite[3];
    public static int stateId;
    public static int previousStateId;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKeyCode;
    public static int repeatDelay;
    public static int repeatCounter;
    public static int idleFrames = 0;
    public static byte[][] windowBuffers = new byte[14][];
    public static boolean[] windowOpen = new boolean[14];
    public static Image backBuffer;
    public static int mapColumns;
    public static int mapRows;
    public static Sprite tileset;
    public static byte[][] tileMap;
    public static int tileWidth;
    public static int tileHeight;
    public static byte[] settingValues;
    public static int sceneId;
    public static int dirtyFlags;
    public static int dialogNode;
    public static int pendingNode;
    public static int topicCount;
    public static int topicIndex;
    public static boolean sceneReady;
    public static boolean redrawHud;
    public static boolean redrawMenu;
    public static int sceneActor1;
    public static int sceneActor2;
    public static int mood;
    public static boolean pendingResolved;
    public static short[] dialogData;
    public static short[] dialogChoices;
    public static int viewX;
    public static int viewY;
    public static int targetX;
    public static int targetY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static boolean inputLocked;
    public static int defaultWorldWidth;
    public static int defaultWorldHeight;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int worldWidth;
    public static int worldHeight;
    public static int cameraSpeed;
    public static int cameraMode;
    public static int transitionTimer;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int inputTimer;
    public static int textId;
    public static int textPos;
    public static int textLength;
    public static int textTimer;
    public static int textSpeed;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxColor;
    public static int busyTimer;
    public static int menuResult;
    public static int[] menuValues;
    public static int eventId;
    public static int eventState;
    public static Sprite[] slotSprites;
    public static int transitionMode;
    public static int menuSelection;
    public static Sprite[] uiSprites;
    public static Sprite[] sceneSprites;
    public static Sprite pendingSprite;
    public static short[] counters;
    public static int pageIndex;
    public static boolean fullRedraw;
    public static short[] effectData;
    public static byte audioMode;
    public static byte transitionPhase;
    public static byte transitionStep;
    public static int timeElapsed;
    public static int timeLimit;
    public static int setting6;
    public static int setting7;
    public static int setting1;
    public static int setting0;
    public static int hoverIndex;
    public static short[][] textTables;
    public static int[] stateWindows;
    public static int windowCount;
    public static int activeWindow;
    public static int[] windowState;
    public static int[] windowFlags;
    public static int[] menuCursor;
    public static int[] menuScroll;
    public static int[] menuTop;
    public static byte menuLevel;
    public static int[][] eventLinks;
    public static short[] eventTriggers;
    public static short[][] eventScripts;
    public static short dialogFlags;
    public static int fadeAmount;
    public static int soundId;
    public static int itemIndex;
    public static int selectedItem;
    public static int boxX;
    public static int boxY;
    public static boolean cursorOnRight;
    public static int choiceCursor;
    public static int listCursor;
    public static short[] sceneTable;
    public static short[][] characterTable;
    public static short[] eventTable;
    public static short[][] eventOptions;
    public static short[][] eventResults;
    public static short[] eventParams;
    public static short[] eventTargets;
    public static short[] itemTable;
    public static short[] screenLayout;
    public static short[] slotIds;
    public static byte uiFlags;
    public static byte[] commandOps;
    public static int[] commandArgs;
    public static byte commandCount;
    public static byte commandIndex;
    public static int loadingMode;
    public static boolean waitingForKey;
    public static boolean promptShown;
    public static short[] auxTable;
    public static String statusText = "";

    private static void nextTopic() {
        // The option list is built from node 0, before the next topic with an option there is
        // selected.
        selectNode(0);
        buildOptionList();
        int node = -1;
        // Precondition: at least one topic must have an option under node 0. Otherwise this loop
        // never ends. The index wraps to 0 once it passes topicCount.
        while (node == -1) {
            topicIndex++;
            if (topicIndex >= topicCount) {
                topicIndex = 0;
            }
            node = findOption(0, topicIndex);
        }
        selectNode(node);
    }

    private static void chooseOption(int stateIndex) {
        int link = findOption(dialogNode, dialogChoices[menuCursor[menuLevel]]);
        int kind = dialogData[link + 1] & 0xff;
        if ((dialogData[link + 1] & 0xff00) >> 8 != 1) {
            // showCurrentNode moves dialogNode first, so nodeType and text below are read from the
            // node reached, while link and kind still refer to the chosen option.
            showCurrentNode();
            int nodeType = (dialogData[dialogNode] & 0xff00) >> 8;
            int text = dialogData[dialogNode + 3];
            if (nodeType == 7) {
                counters[3]++;
            }
            if (nodeType == 6) {
                counters[3]++;
                // mood is tested for 5 before the decrement below lowers it.
                if (pendingNode != -1 && mood == 5) {
                    selectNode(pendingNode);
                    showCurrentNode();
                    text = dialogData[dialogNode + 2];
                    setNodeState(pendingNode, 3);
                    pendingNode = -1;
                    pendingResolved = true;
                }
                mood = clamp(mood - 1, 1, 5);
            } else if (kind == 1) {
                // Example: mood 2 with nodeType 3 gives 4. The result is always kept in 1..5.
                mood = clamp(mood + nodeType - 1, 1, 5);
                if (dialogData[dialogNode + 2] == -1) {
                    mood = clamp(mood - 1, 1, 5);
                    setNodeState(link, 3);
                    pendingNode = -1;
                } else {
                    setNodeState(link, 2);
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
                if (dialogData[dialogNode + 2] != -1) {
                    text = dialogData[dialogNode + 2];
                }
            }
            showMood(mood);
            showText(text, 3712, 165);
            // Setting bit 0 of dirtyFlags makes the next screen rebuild advance the dialog once
            // more.
            windowState[stateWindows[stateIndex]] |= 1;
            dirtyFlags |= 1;
            return;
        }
        showCurrentNode();
    }

    private static void buildOptionList() {
        clearList(0);
        int count = 0;
        for (short option = 0; option < topicCount; option++) {
            int link = findOption(dialogNode, option);
            if (link != -1) {
                int kind = dialogData[link + 1] & 0xff;
                // Style is 80 for kind 3, and also for kind 2 once counters[5] reaches 2.
                // Otherwise kind 2 gets 84 and every other kind gets 72.
                int style = kind == 3 ? 80 : kind == 2 ? counters[5] >= 2 ? 80 : 84 : 72;
                addListItem(dialogData[link + 3], style, 0);
                // dialogChoices maps each list row to its option index. chooseOption reads it
                // through menuCursor, so rows and entries must stay in the same order.
                dialogChoices[count++] = option;
            }
        }
    }

    private static void showCurrentNode() {
        // An option whose link has high byte 4 is followed first, through the selected choice,
        // before moving to the next node.
        if ((dialogData[dialogNode + 1] & 0xff00) >> 8 == 4) {
            selectNode(findOption(dialogNode, dialogChoices[menuCursor[menuLevel]]));
        }
        // Node records are four shorts wide, so the next node's low byte is scaled by 4. Example:
        // 5 becomes index 20.
        selectNode((dialogData[dialogNode] & 0xff) << 2);
    }

    // phase 0 sets up, 1 tears down, 2 handles input, 3 paints, 5 rebuilds the screen
    private static void handleDialogState(int stateIndex, int phase) {
        if (phase == 2) {
            tickTimers();
            // Input is taken only while both timers have run out and input is not locked.
            if (inputTimer < 0 && transitionTimer < 0 && !inputLocked) {
                // Topic switching does not return, so a cursor or select key can still be handled
                // on the same frame.
                if (isKeyPressed(8256)) {
                    nextTopic();
                } else if (isKeyPressed(2064)) {
                    previousTopic();
                }
                if (isKeyPressed(4352)) {
                    setCursor(menuCursor[menuLevel] + 1);
                    return;
                }
                if (isKeyPressed(1028)) {
                    setCursor(menuCursor[menuLevel] - 1);
                    return;
                }
                if (isKeyPressed(393248)) {
                    chooseOption(stateIndex);
                    triggerAction(1);
                    return;
                }
            }
        } else {
            if (phase == 3) {
                menuLevel = 0;
                clearScreen();
                drawWindow(stateWindows[stateIndex], 0, 0);
                return;
            }
            if (phase == 0) {
                setLayout(1);
                clearList(0);
                menuCursor[0] = 0;
                menuScroll[0] = 0;
                menuTop[0] = 0;
                scriptPos = scriptOffsets[scriptIndex];
                sceneId = readInt(scriptData, scriptPos);
                // scriptPos moves past the 4-byte scene id read just above.
                scriptPos += 4;
                queueSceneLoads(sceneId);
                // State 6 is the same state startLoading enters, and it runs the commands queued
                // just above.
                setNextState(6);
                hoverIndex = -1;
                mood = 1;
                pendingResolved = false;
                pendingNode = -1;
                // topicIndex is -1 so the loader's first nextTopic lands on topic 0.
                topicIndex = -1;
                sceneActor1 = -1;
                sceneActor2 = -1;
                dirtyFlags &= ~1;
                return;
            }
            if (phase == 1) {
                if (sceneActor1 != -1) {
                    detachActor(sceneActor1);
                    removeActor(sceneActor1);
                    sceneActor1 = -1;
                }
                if (sceneActor2 != -1) {
                    detachActor(sceneActor2);
                    removeActor(sceneActor2);
                    sceneActor2 = -1;
                }
                // These unloads mirror the op 37 loads queued in queueSceneLoads.
                unloadChunk(56);
                int row = sceneId * 9;
                short bank = sceneTable[row + 7];
                if (bank != -1) {
                    unloadChunk(bank >> 8);
                }
                releaseGroup(32 + sceneId - 4);
                sceneId = -1;
                resetSceneView();
                restoreMenu();
                fullRedraw = true;
                redrawHud = true;
                redrawMenu = true;
                busyTimer = -1;
                resetTimer(14);
                inputTimer = -1;
                resetTimer(13);
                transitionTimer = -1;
                resetTimer(12);
                return;
            }
            if (phase == 5) {
                setViewport(0, 0, 176, 128);
                if (tileset != null && tileMap != null) {
                    // Example: 16-pixel tiles over 20 columns give a world 320 wide.
                    worldWidth = tileWidth * mapColumns;
                    worldHeight = tileHeight * mapRows;
                    buildMap();
                } else {
                    worldWidth = defaultWorldWidth;
                    worldHeight = defaultWorldHeight;
                }
                if (cameraMode == -1) {
                    setScrollRange(0, worldWidth);
                }
                fullRedraw = false;
                redrawHud = false;
                redrawMenu = false;
                // Bit 0 is set by chooseOption. It is cleared here so the extra advance happens
                // only once per reply.
                if ((dirtyFlags & 1) == 1) {
                    showCurrentNode();
                    dirtyFlags &= ~1;
                }
                setBackground(screenLayout[6], screenLayout[7]);
                refreshView();
                setSoftkeys(screenLayout[12], screenLayout[13]);
                setFocus(0, 0);
                selectNode(dialogNode);
                showMood(mood);
                drawSeparator(2, 130, 159, 130);
                drawHud(0);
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
        byte[] data = loadEntry(63);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        short[] spriteIds = readShorts(stream);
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
        short target = sceneTable[row + 6];
        short end = sceneTable[row + 8];
        queueCommand(35, -1);
        queueCommand(15, 99);
        queueCommand(2, 11);
        queueCommand(30, 100);
        queueCommand(32, target);
        queueCommand(31, end);
        queueCommand(42, 11);
        // For a row with -1 in column 7, -1 >> 8 is still -1, so op 37 skips the load. The
        // teardown in handleDialogState unloads this same bank together with chunk 56.
        queueCommand(37, sceneTable[row + 7] >> 8);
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
        // eventTable rows are 7 shorts wide, and sceneTable rows are 9 shorts wide.
        int row = event * 7;
        short slots = eventTable[row + 3];
        short start = eventTable[row + 4];
        short end = eventTable[row + 5];
        // The loading window, op 35, is shown only when eventState is above -1.
        if (eventState > -1) {
            queueCommand(35, -1);
        }
        queueCommand(15, slots);
        queueCommand(2, 15);
        queueCommand(30, start);
        queueCommand(31, end);
        queueCommand(42, 15);
        queueCommand(38, eventTable[row + 6] >> 8);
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
        sceneSprites[slot] = null;
    }

    private static void startLoading(int mode) {
        loadingMode = mode;
        // Op 14 is appended after whatever is already queued, so it is always the last step to
        // run.
        queueCommand(14, -1);
        setNextState(6);
    }

    // phase 0 sets up, 1 tears down, 2 runs one queued step, 3 paints, 5 rebuilds the screen
    private static void handleLoadingState(int stateIndex, int phase) {
        if (phase == 2) {
            if (waitingForKey && isKeyPressed(262176)) {
                waitingForKey = false;
            }
            // One queued op runs per frame, only while busyTimer has expired and no key wait is
            // pending.
            if (busyTimer < 0 && !waitingForKey) {
                byte op = commandOps[commandIndex];
                int arg = commandArgs[commandIndex];
                switch (op) {
                    case 0:
                        initGraphics();
                        break;
                    case 1:
                        setting1 = getSetting(1);
                        setting0 = getSetting(0);
                        setting6 = getSetting(6);
                        setting7 = getSetting(7);
                        break;
                    case 2:
                        openGroup(arg);
                        break;
                    case 4:
                        initFonts();
                        break;
                    case 5:
                        fadeAmount = 256;
                        startFade();
                        transitionMode = 2;
                        break;
                    case 6:
                        // arg carries the sprite slot in its high 16 bits and the sprite id in its
                        // low 16 bits, as packed by queueStartupLoads.
                        uiSprites[arg >> 16] = loadSprite(arg & 0xffff, -1, true, false);
                        break;
                    case 7:
                        Preloader.load();
                        break;
                    case 8:
                        Sound.init();
                        loadSoundBank();
                        break;
                    case 9:
                        allocateChunkCache();
                        break;
                    case 10:
                        initMenus();
                        break;
                    case 11:
                        // This must match the releaseGroup call in the dialog teardown, which uses
                        // the same group, 32 + sceneId - 4.
                        requireGroup(32 + sceneId - 4);
                        topicIndex = -1;
                        // topicIndex is set to -1 so that nextTopic starts on topic 0.
                        nextTopic();
                        break;
                    case 12:
                        sceneSprites[arg >> 16] = loadSprite(arg & 0xffff, 0, true, false);
                        break;
                    case 13:
                        {
                            int row = sceneId * 9;
                            // The scene's character id is in the high byte of column 4 of its
                            // scene row.
                            int character = sceneTable[row + 4] >> 8;
                            slotIds[0] = characterTable[character][9];
                            break;
                        }
                    case 14:
                        // Op 14 does not advance. It keeps returning until the prompt key is
                        // pressed, and the prompt's key mask is the same one that clears
                        // waitingForKey.
                        if (promptShown) {
                            if (isKeyPressed(262176)) {
                                finishLoading();
                            }
                            return;
                        }
                        if (stateWindows[stateIndex] == 11) {
                            showElement(11, 16);
                            hideElement(11, 17);
                            hideElement(11, 18);
                            hideElement(11, 19);
                            showPrompt(stateIndex);
                            promptShown = true;
                            return;
                        }
                        finishLoading();
                        return;
                    case 15:
                        {
                            // This appends one op 23 per slot sprite and a final op 14 while the
                            // queue is running. commandCount grows, and so does the progress bar's
                            // denominator.
                            loadEventSlots(arg);
                            // slotIds holds two entries per slot. Example: 6 entries give 3 slot
                            // sprites.
                            int slotCount = slotIds.length / 2;
                            slotSprites = new Sprite[slotCount];
                            for (int slot = 0; slot < slotCount; slot++) {
                                queueCommand(23, slot);
                            }
                            queueCommand(14, -1);
                            break;
                        }
                    case 16:
                        loadSceneData();
                        break;
                    case 17:
                        {
                            byte[] data = loadEntry(76);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                            auxTable = readShorts(stream);
                            break;
                        }
                    case 18:
                        loadCharacters();
                        break;
                    case 19:
                        loadItems();
                        break;
                    case 20:
                        uiFlags &= ~1;
                        resetInventory();
                        initInventory();
                        break;
                    case 21:
                        resetEvents();
                        resetActors();
                        resetCamera();
                        applyEffects(effectData, -1);
                        selectedItem = -1;
                        sceneReady = true;
                        inputLocked = false;
                        startScene();
                        break;
                    case 22:
                        if (screenLayout[14] != -1) {
                            Sound.play(screenLayout[14]);
                            // For this sound, play is followed by playLooped.
                            if (screenLayout[14] == 347) {
                                Sound.playLooped(347);
                            }
                        }
                        break;
                    case 23:
                        createSlotSprite(arg);
                        break;
                    case 24:
                        // Only event 15 has its screenLayout columns 1, 2 and 5 overridden by the
                        // item's code, which sits in column 5 of the 10-short item row, before
                        // setupScreen reads them.
                        if (eventId == 15) {
                            int row = itemIndex * 10;
                            switch (itemTable[row + 5]) {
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
                        setupScreen(screenLayout[2], screenLayout[1], screenLayout[3], screenLayout[4], screenLayout[5]);
                        break;
                    case 25:
                        {
                            byte[] data = loadEntry(70);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                            eventTable = readShortRows(stream, 7);
                            eventOptions = readShortTable(stream, 1);
                            eventResults = readShortTable(stream, 1);
                            eventParams = readShortRows(stream, 1);
                            eventTargets = readShortRows(stream, 1);
                            break;
                        }
                    case 26:
                        buildEventIndex();
                        break;
                    case 27:
                        {
                            byte[] data = loadEntry(72);
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                            // the first table in this entry is skipped
                            readIntTable(stream, 1);
                            eventLinks = readIntTable(stream, 1);
                            eventTriggers = readShortRows(stream, 3);
                            eventScripts = readShortTable(stream, 1);
                            break;
                        }
                    case 29:
                        loadTriggers();
                        break;
                    case 30:
                        setEventStart(arg);
                        break;
                    case 31:
                        setEventEnd(arg);
                        break;
                    case 32:
                        setEventTarget(arg);
                        break;
                    case 33:
                        loadMaps();
                        break;
                    case 34:
                        loadTiles();
                        break;
                    case 35:
                        {
                            setLayout(11);
                            setFocus(-1, 0);
                            pickLoadingTexts();
                            short text;
                            if (eventId != -1) {
                                // The loading window shows the event's text from column 1 of its
                                // row, or -1 when there is no event.
                                text = eventTable[eventId * 7 + 1];
                            } else {
                                text = -1;
                            }
                            setElementText(11, 8, text);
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
                        enterState(15);
                        return;
                    case 41:
                        {
                            transitionPhase = 0;
                            transitionStep = 0;
                            finishLoading();
                            scriptPos = scriptOffsets[scriptIndex + 1];
                            // The 4-byte value at the start of the next script entry is read and
                            // discarded. Only scriptPos moves past it.
                            readNumber(scriptData, scriptPos, 4);
                            scriptPos += 4;
                            setNextState(10);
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
                    setProgress(stateWindows[stateIndex], 18, 28, 187, clamp(120 / (commandCount - 2) * commandIndex, 0, 121), 3);
                    windowFlags[stateWindows[stateIndex]] |= 0x80000;
                }
                // Ops 14, 40 and 41 return before this line, so they stay current and run again on
                // later frames.
                commandIndex++;
                return;
            }
            return;
        }
        if (phase == 3) {
            if (busyTimer < 0) {
                if (stateWindows[stateIndex] != -1) {
                    drawWindow(stateWindows[stateIndex], 0, 0);
                    return;
                }
                if (loadingMode == 0) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    if (fonts[1] != null) {
                        // The pending sprite is released only once fonts[1] is available.
                        if (pendingSprite != null) {
                            releaseSprite(pendingSprite, 0);
                            pendingSprite = null;
                        }
                        fonts[1].draw(graphics, getText(6916), 88, 104, 3);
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
                    drawTextBox(6916, 0, 151, 171, 7, 2304);
                    return;
                }
            }
        } else if (phase == 0) {
            // Restarting sets commandIndex to 0 but keeps the queued commands. Only teardown
            // empties the queue.
            commandIndex = 0;
            waitingForKey = false;
            Sound.stop();
            busyTimer = -1;
            resetTimer(14);
            if (loadingMode != 0 && loadingMode != 2) {
                hideElement(11, 16);
                showElement(11, 17);
                showElement(11, 18);
                showElement(11, 19);
                return;
            }
        } else {
            if (phase == 1) {
                // Dropping the queue here means the next queue of commands starts from slot 0.
                commandCount = 0;
                return;
            }
            if (phase == 5) {
                refreshView();
                setSoftkeys(-1, -1);
                setFocus(-1, 0);
                promptShown = false;
            }
        }
    }

    private static void pickLoadingTexts() {
        // variant runs from 1 to 7, so the texts come from 13313..13319 and 13321..13327.
        int variant = frameCount % 7 + 1;
        setElementText(11, 6, 13312 + variant);
        setElementText(11, 7, 13320 + variant);
    }

    private static void allocateChunkCache() {
        // The old cache is dropped before the new one is built, so every chunk loaded earlier must
        // be read again.
        chunkCache = (byte[][][]) null;
        int total = 0;
        try {
            for (int file = 0; file < 8; file++) {
                DataInputStream stream = openIndexStream(0 + file);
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
        // If no entry matches, first ends at chunkGroupIds.length. The loop over all chunks
        // assumes a group's chunks sit next to each other in chunkGroupIds, starting at first.
        for (first = 0; first < chunkGroupIds.length && chunkGroupIds[first] != group; first++) {}
        // A non-negative chunk is a global chunk number loaded as is, not an offset inside the
        // group.
        if (chunk >= 0) {
            loadChunk(chunk);
        } else {
            for (int offset = 0; offset < groupChunks[group].length; offset++) {
                loadChunk(first + offset);
            }
        }
        closeGroup(group);
    }

    private static byte[][] loadChunk(int chunk) {
        if (chunkCache[chunk] == null) {
            try {
                DataInputStream stream = openChunkStream(chunk);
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
        if (choiceCursor != -1) {
            detachActor(choiceCursor);
            removeActor(choiceCursor);
            choiceCursor = -1;
        }
        // Only one choice cursor exists at a time, since the old actor is removed first. It sits
        // at boxX + 21 on the right with pose 2, or at boxX + 3 on the left with pose 3.
        int cursorX = boxX + 24 - 3;
        int cursorY = boxY + 34 + 1;
        int pose = 2;
        if (!cursorOnRight) {
            cursorX = boxX + 3;
            pose = 3;
        }
        choiceCursor = spawnActor(uiSprites[4], 0, cursorX, cursorY, pose, 0, 2, false, false, -1, -1, 0);
        setActorLayer(choiceCursor, 2);
    }

    private static void placeListCursor(int row) {
        // The list cursor is placed only while bit 2 (value 4) of uiFlags is set.
        if ((uiFlags & 4) == 4) {
            if (listCursor != -1) {
                detachActor(listCursor);
                removeActor(listCursor);
                listCursor = -1;
            }
            int cursorX = boxX + 5;
            // List rows are 24 pixels apart. Example: row 2 puts the cursor at boxY + 62.
            int cursorY = boxY + 10 + 4 + row * 24;
            listCursor = spawnActor(uiSprites[9], 0, cursorX, cursorY, 0, 0, 2, false, false, -1, -1, 0);
            setActorLayer(listCursor, 3);
        }
    }
}
