import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static boolean running = true;
    public static int gameState;
    public static int currentKey;
    public static int[] keyStates;
    public static byte[] resourceData;
    public static byte[][][] levelData;
    public static byte[] paletteData;
    public static int[] eventQueue;
    public static int lastKey;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int tickCount;
    public static byte[] mapData;
    public static byte[] objectData;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int frameCount = 0;
    public static byte[] slotData = new byte[14];
    public static Image background;
    public static Graphics backBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static BitmapFont currentPanel;
    public static byte[][] frameData;
    public static int tileWidth2;
    public static int tileHeight2;
    public static int itemCount2;
    public static int layerIndex;
    public static int viewX;
    public static Graphics overlayGraphics;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static boolean needsRepaint;
    public static short[][] animTables;
    public static short[] animFrames;
    public static int actionCount;
    public static boolean paused;
    public static int bossHp;
    public static int bossMaxHp;
    public static int gridWidth;
    public static int gridHeight;
    public static int barX;
    public static int bannerOffset;
    public static int screenWidth;
    public static int screenHeight;
    public static int aX1;
    public static int aY1;
    public static int selectionIndex;
    public static int[] iconSizes; // x, y, width, height
    public static BitmapFont[] spriteSheets;
    public static BitmapFont[] uiSprites;
    public static short[] counters;
    public static boolean canMoveLeft;
    public static boolean autoPlay;
    public static byte soundMode;
    public static byte difficulty;
    public static int[] flags;
    public static int dialogLimit;
    public static int lastTileX;
    public static int cursorPos;
    public static int cursorFlag;
    public static short[] keyMap;
    public static boolean awaitingInput;
    public static int textW;
    public static int textH;
    public static int baseX;
    public static int baseY;
    public static int prevPosX;
    public static int prevPosY;
    public static int subOffsetX;
    public static int subOffsetY;
    public static int cameraX;
    public static int cameraY;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static int stateCode;
    public static int idleTicks;
    public static int dragX;
    public static int dragY;
    public static int clipW2;
    public static int clipH2;
    public static int[] heroIndex;
    public static short[][] cellStates;
    public static short[] tiles;
    public static short[] commandArgs;
    public static short[][] tileRows;
    public static byte optionFlags;
    public static int hudX2;
    public static boolean gameOver;
    public static byte gridRows;
    public static byte[] answerBuf;
    public static boolean answerChanged;
    public static String errorLog = "";

    private static void loadTileStrip(int[] tileIds, int startFrame, boolean init) {
        int previousWidth = itemCount2;
        itemCount2 = 0;

        // count is an end index: startFrame plus the number of ids that are not -1. The read loop
        // takes ids contiguously from startFrame.
        int count = startFrame;
        for (int i = startFrame; i < tileIds.length; i++) {
            if (tileIds[i] != -1) count++;
        }

        byte[][] tempStorage = new byte[count][];
        try {
            for (int i = startFrame; i < count; i++) {
                final int resId = tileIds[i];
                final DataInputStream dis = openDataStream(resId);
                tileWidth2 = dis.readByte();
                tileHeight2 = dis.readByte();
                // Each resource holds a width byte, a height byte and a four-byte value skipped
                // here, then width*height bytes row by row.
                readInt32(dis);
                tempStorage[i] = new byte[tileWidth2 * tileHeight2];
                dis.readFully(tempStorage[i]);
                dis.close();
                itemCount2 += tileWidth2;
            }
        } catch (Exception ex) {
            if (errorLog == "") errorLog = "38:" + ex.toString();
        }

        if (init) {
            // The buffer is sized from the last strip's height and the summed widths, so all
            // strips are expected to share one height. Two 8x4 strips give a 4x16 buffer.
            frameData = new byte[tileHeight2][itemCount2];
        } else {
            // Without init, the existing frameData is reused and itemCount2 keeps its earlier
            // width.
            itemCount2 = previousWidth;
        }

        // Copy tile data into frameData buffers
        int offset = startFrame * tileWidth2;
        // Strip i lands at column i * tileWidth2, which assumes every strip has the same width.
        // With 8-wide strips, strip 1 fills columns 8-15 of each row.
        for (int i = startFrame; i < count; i++) {
            int srcIdx = 0;
            for (int row = 0; row < tileHeight2; row++) {
                System.arraycopy(tempStorage[i], srcIdx, frameData[row], offset, tileWidth2);
                srcIdx += tileWidth2;
            }
            offset += tileWidth2;
        }
    }

    private static void createBackBuffer() {
        bufferWidth = 192;
        bufferHeight = 144;
        background = Image.createImage(bufferWidth, bufferHeight);
        backBuffer = background.getGraphics();
    }

    private static void loadLevel(int rtype, int lvlIdx, int tileW, int tileH, int i) {
        int[] tileIds = new int[2];
        // The -1 ends the id list, so exactly one strip is loaded.
        tileIds[0] = lvlIdx; tileIds[1] = -1;
        tileWidth = tileW; tileHeight = tileH;
        // If either id is -1, tile state and frameData are cleared instead.
        if (rtype == -1 || lvlIdx == -1) {
            clearLevel();
        } else {

            setTileRenderer(rtype, i);
            loadTileStrip(tileIds, 0, true);
            recenterView();
        }
    }

    private static void clearLevel() {
        tileWidth2 = tileHeight2 = 0;
        if (currentPanel != null) currentPanel = null;
        frameData = null;
        tileWidth = tileHeight = 0;
    }

    /**
     * Records in tiles are 10 entries long, and the attribute is the low byte of the first entry.
     */
    private static int tileAttr(int i) { return tiles[i * 10 + 0] & 0xFF; }
    /**
     * The high bits select the cellStates row and the low 8 bits a pair within it; the first entry
     * of the pair is read.
     */
    private static int tileFlag(int i) { return cellStates[i >> 8][(i & 0xFF) * 2 + 0] & 0xFF; }

    private static int clampTileSize(int i, int clamp) {
        // Together with the equality test in matchesCondition, 64 means exactly 64, 16 and 4 mean
        // at least 16 and at least 4, and any other value means exact equality.
        switch (clamp) {
            case 64: if (i == 64) return 64; break;
            case 16: if (i >= 16) return 16; break;
            case 4:  if (i >= 4)  return 4;  break;
        }
        return i;
    }

    private static boolean matchesCondition(int condCode) {
        boolean result = true;
        // The code holds the type in the top byte, the expected value in bits 16-23 and the index
        // in the low 16 bits. The shift is signed, so a type byte of 0x80 or more comes out
        // negative and falls to default, where val stays -1 and never equals the 0-255 expected
        // value.
        int type = (condCode & 0xFF000000) >> 24;
        int clamp = (condCode & 0xFF0000) >> 16;
        int idx = (condCode & 0xFFFF) >> 0;
        int val = -1;
        switch (type) {
            case 1: val = clampTileSize(tileAttr(idx), clamp); break;
            case 2: val = tileFlag(idx); break;
            // Type 3 holds when every bit of the expected value is set in optionFlags; the index
            // is ignored.
            case 3: return (optionFlags & clamp) == clamp;
            default: break;
        }
        if (val != clamp) result = false;
        return result;
    }

    private static int packCondition(int type, int idx, int val) {
        // The second argument lands in bits 16-23, which matchesCondition reads as the expected
        // value, and the third lands in the low 16 bits, which it reads as the index. For example,
        // packCondition(1, 16, 5) gives 0x01100005, meaning "tile 5 attribute at least 16".
        return (type << 24 & 0xFF000000) | (idx << 16 & 0xFF0000) | (val << 0 & 0xFFFF); }

    // Each rule lists its conditions followed by the action to run when all of them hold
    private static void applyConditions(int[][] actions, int condCode, int target) {
        int start, end;
        // A condCode of -1 fires every rule whose conditions all hold; any other code needs the
        // rule to also contain that condition.
        boolean newCondMatched = condCode == -1;
        // A negative target checks every rule; otherwise only the rule at that index is checked.
        if (target < 0) { start = 0; end = actions.length - 1; }
        else { start = end = target; }

        for (int ai = start; ai <= end; ai++) {
            int condLen = actions[ai].length;
            int lastCondEntry = condLen - 1;
            boolean allConds = true;
            for (int i = 0; i < lastCondEntry; i++) {
                if (!matchesCondition(actions[ai][i])) {
                    allConds = false;
                    break;
                }
                // Bits 16-23, the expected value, are masked off, so a condition matches condCode
                // by type and index alone.
                if ((condCode & ~0xFF0000) == (actions[ai][i] & ~0xFF0000)) {
                    newCondMatched = true;
                }
            }
            if (allConds && newCondMatched) {
                // The last entry of a rule is the action, never a condition; a one-entry rule has
                // no conditions, so allConds stays true.
                enqueueAction(actions[ai][lastCondEntry + 0]);
            }
        }
    }

    // The flag bits in 0xF000 survive a change of state code
    private static void setStateCode(int code) {
        // Only the first call saves the old code, so after nested calls restoreStateCode still
        // returns to the code from before the first one. An idleTicks of -1 means nothing is
        // saved.
        if (idleTicks == -1) idleTicks = stateCode;
        stateCode = (code | stateCode & 0xF000);
    }
    private static void restoreStateCode() {
        if (idleTicks != -1) {
            stateCode = (idleTicks | stateCode & 0xF000);
            idleTicks = -1;
        }
    }

    /**
     * Does nothing while paused. Otherwise it hides every hero sprite and sets 0x1000, so
     * updateMotion stops updating sprites and HUD.
     */
    private static void activateSprites() {
        if (!paused) {
            for (int i = 0; i < heroIndex.length; i++) {
                setVisible(heroIndex[i], false);
            }
            stateCode |= 0x1000;
        }
    }
    private static void deactivateSprites() {
        if (!paused) {
            // Shows sprites 0 and 1 at the pointer position; 0xFFFFEFFF below is ~0x1000.
            for (int i = 0; i <= 1; i++) {
                positionSprites();
                setVisible(heroIndex[i], true);
            }
            stateCode &= 0xFFFFEFFF;
        }
    }

    private static void resetView2() {
        // commandArgs[8] replaces the whole state code, flag bits included.
        stateCode = commandArgs[8];
        dragX = dragY = 0;
    }
    private static void setDrag(int x, int y) { dragX = x; dragY = y; }

    private static boolean reachedTarget() {
        // True once the camera has settled with zero velocity and the view point equals
        // (gridWidth, gridHeight).
        return isStill() && bossHp == gridWidth && bossMaxHp == gridHeight;
    }

    private static boolean isStill() {
        return baseX == cameraX && baseY == cameraY && textW == 0 && textH == 0;
    }

    private static void updateCamera(int tx, int ty) {
        computeTarget(tx, ty);
        // The previous base is kept, then the base snaps to the clamped target.
        prevPosX = baseX;
        prevPosY = baseY;
        baseX = cameraX;
        baseY = cameraY;
    }

    private static void setAnchor(int x1, int x2) { aX1 = x1; aY1 = x2; }

    private static void computeTarget(int tx, int ty) {
        // aX1 and aY1 act as left and right x bounds, and half the clip width keeps the whole
        // pointer inside them. The lower y bound is 39 more than in the 512 mode of updateMotion.
        cameraX = clamp(tx, aX1 + (clipW2 >> 1), aY1 - (clipW2 >> 1));
        cameraY = clamp(ty, bannerOffset - 32, bannerOffset - 32 + screenHeight - clipH2 + 39);
    }

    private static void initCamera(int cx, int cy) {
        updateCamera(cx, cy);
        centerOn(baseX, baseY);
        textW = textH = dragX = dragY = clipW2 = clipH2 = 0;
    }

    private static void centerOnTile(int cell) {
        // A cell packs the tileRows row in its high 16 bits and the record offset in its low 16.
        // Record fields +2 to +5 are x, y, width and height, and +1 holds flags. The camera aims
        // at the record's center.
        cameraX = tileRows[cell >> 16][(cell & 0xFFFF) + 2] + (tileRows[cell >> 16][(cell & 0xFFFF) + 4] >> 1);
        cameraY = tileRows[cell >> 16][(cell & 0xFFFF) + 3] + (tileRows[cell >> 16][(cell & 0xFFFF) + 5] >> 1);
    }

    private static void updateMotion() {
        int i, j;

        switch ((stateCode & 0x0000000F)) {
        // Mode 2 moves by velocity each tick, except in state 1890 while sprite 0 shows frame 4 of
        // uiSprites[2].
        case 2: {
            if (getSprite(heroIndex[0]) != uiSprites[2] || getSpriteFrame(heroIndex[0]) != 4
                    || stateCode != 1890) {
                j = textW;
                textW = clampScroll(j, 8776, 2194, 1, 14);
                cameraX += textW;
                j = textH;
                textH = clampScroll(j, 4992, 1038, 1, 14);
                cameraY += textH;
            }
            if (gameOver && hudX2 == 2)
                cameraY = 0;
        } break;
        case 4: {
            j = cursorPos;
            if (isKeyDown(1028))
                j = prevCell(cursorPos, (cursorPos >> 16), gridRows);
            else if (isKeyDown(4352))
                j = nextCell(cursorPos, (cursorPos >> 16), gridRows);
            else if (isKeyDown(2064))
                j = findPrevCell(cursorPos, (cursorPos >> 16));
            else if (isKeyDown(8256))
                j = findNextCell(cursorPos, (cursorPos >> 16));
            // -1 means there is no such cell, and the camera stays.
            if (j != -1)
                centerOnTile(j);
        } break;
        case 3: {
            j = cursorPos;
            if (isKeyDown(9284)) {
                j = findNextCell(cursorPos, -1);
                updateSelection();
            } else if (isKeyDown(6416)) {
                j = findPrevCell(cursorPos, -1);
                updateSelection();
            }
            if (j != -1)
                centerOnTile(j);
        } break;
        case 5: { // digit entry: up and down change the selected digit
            j = 0;
            if (isKeyDown(1028)) {
                // The record offset divided by 10 is the digit index, so records sit 10 entries
                // apart: offset 20 edits answerBuf[2]. Up wraps 9 to 0, and down wraps 0 to 9.
                j = ((cursorPos & 0xFFFF) / 10);
                answerBuf[j] = (byte) ((answerBuf[j] + 1) % 10);
                answerChanged = true;
            } else if (isKeyDown(4352)) {
                j = ((cursorPos & 0xFFFF) / 10);
                answerBuf[j]--;
                if (answerBuf[j] < 0)
                    answerBuf[j] = 9;
                answerChanged = true;
            } else if (isKeyDown(2064)) {
                j = findPrevCell(cursorPos, (cursorPos >> 16));
                if (j != -1)
                    centerOnTile(j);
            } else if (isKeyDown(8256)) {
                j = findNextCell(cursorPos, (cursorPos >> 16));
                if (j != -1)
                    centerOnTile(j);
            }
        } break;
        default:
            break;
        }

        switch ((stateCode & 0x00000300)) {
        case 0:
            updateCamera(cameraX, cameraY);
            break;
        case 256: {
            if (baseX != cameraX) {
                // The base steps toward the target by at most scrollLimitX per tick, clamped to
                // the remaining distance so it never overshoots. Base 100, target 130 and limit 8
                // give 108.
                i = baseX < cameraX ? scrollLimitX : -scrollLimitX;
                j = Math.abs((cameraX - baseX));
                baseX += clamp(i, -j, j);
            }
            if (baseY != cameraY) {
                i = baseY < cameraY ? scrollLimitY : -scrollLimitY;
                j = Math.abs((cameraY - baseY));
                baseY += clamp(i, -j, j);
            }
        } break;
        case 512:
            cameraX = clamp(cameraX, aX1 + (clipW2 >> 1), aY1 - (clipW2 >> 1));
            cameraY = clamp(cameraY, bannerOffset - 32, bannerOffset - 32 + screenHeight - clipH2);
            updateCamera(cameraX, cameraY);
            break;
        case 768:
            // The target stays within half a screen of bossHp, less half the clip width.
            cameraX = clamp(cameraX, bossHp - (screenWidth >> 1) + (clipW2 >> 1), bossHp + (screenWidth >> 1) - (clipW2 >> 1));
            updateCamera(cameraX, cameraY);
            break;
        }

        // While paused, awaitingInput clears only once the base has settled on the target.
        if (paused && awaitingInput && baseY == cameraY && baseX == cameraX)
            awaitingInput = false;

        switch ((stateCode & 0x000000F0)) {
        case 32:
            centerOn(baseX, baseY);
            break;
        case 64: {
            // The point (bossHp, bossMaxHp) moves 14 per tick toward the base, stopping exactly on
            // it, and the view centers there.
            j = bossHp; // calculate next position
            i = bossMaxHp;
            int abs;
            if (j != baseX) {
                abs = Math.abs(baseX - j);
                j += clamp((j < baseX ? 14 : -14), -abs, abs);
            }
            if (i != baseY) {
                abs = Math.abs(baseY - i);
                i += clamp((i < baseY ? 14 : -14), -abs, abs);
            }
            centerOn(j, i);
        } break;
        case 48: {
            // The view follows only when the base is within 44 px of a side edge or 32 px of the
            // top or bottom, and only if the velocity points outward. It then centers ahead by the
            // velocity.
            int xDist = baseX - bossHp;
            int yDist = baseY - bossMaxHp;
            if (xDist < 0) {
                if ((xDist -= 44) < -(screenWidth >> 1)) {
                    if (textW < 0)
                        centerOn(bossHp + textW, bossMaxHp);
                }
            } else if ((xDist += 44) > (screenWidth >> 1)) {
                if (textW > 0) centerOn(bossHp + textW, bossMaxHp);
            }
            if (yDist < 0) {
                if ((yDist -= 32) < -(screenHeight >> 1)) {
                    if (textH < 0) centerOn(bossHp, bossMaxHp + textH);
                }
            }
            else if ((yDist += 32) > (screenHeight >> 1)) {
                if (textH > 0) centerOn(bossHp, bossMaxHp + textH);
            }
        } break;
        }

        // Bit 0x1000, set by activateSprites, freezes sprite and HUD updates.
        if ((stateCode & 0x00001000) != 4096) {
            updateSprites();
            updateHud();
        }
    }

    private static void updateSprites() {
        int i, j, k, l;
        int m = -1;

        if (cursorPos != -1) {
            m = tileRows[(cursorPos >> 16)][(cursorPos & 0xFFFF) + 1];
            // cursorFlag follows the cursor only while counters[5] is below 2.
            if (counters[5] < 2) cursorFlag = cursorPos;
            // Bit 0 of the record flags asks for corner sprites 2-5 around the cell. The right and
            // bottom ones are pulled in by 6.
            if ((m & 0x00000001) == 1) { // place the corner sprites around the selected cell
                if (!allSpritesReady(2, heroIndex.length))
                    setSpriteRange(2, heroIndex.length, true);
                layoutSprite(cursorPos);
                j = iconSizes[3];
                k = iconSizes[0];
                l = iconSizes[2];
                i = clamp(iconSizes[1], bannerOffset, bannerOffset + screenHeight);
                setPosition(heroIndex[2], k, i);
                setPosition(heroIndex[4], k + l - 6, i);
                // When the top was clamped to bannerOffset, the height shrinks by the clipped
                // amount, so the bottom corners stay at the cell's real bottom.
                j = (i == bannerOffset) ? (iconSizes[3] - (bannerOffset - iconSizes[1]))
                                        : iconSizes[3];
                i = clamp(i + j - 6, bannerOffset, bannerOffset + screenHeight);
                setPosition(heroIndex[3], k, i);
                setPosition(heroIndex[5], k + l - 6, i);

                // sprites 0 and 1 sit either side of the selected cell
                if ((stateCode & 0x00000800) == 2048) {
                    i = iconSizes[1];
                    if (!allSpritesReady(0, 2)) {
                        placeSprite(uiSprites[2], 0, 10, 2, 0);
                        placeSprite(uiSprites[2], 1, 11, 2, 0);
                        setSpriteRange(0, 2, true);
                    }
                    // j - 11 >> 1 is (j - 11) >> 1, so a cell 21 high gives an offset of 5.
                    setPosition(heroIndex[0], k - 8, i + (j - 11 >> 1));
                    setPosition(heroIndex[1], (k + l + 8), i + (j - 11 >> 1));
                    // Returning here skips the 0x400 handling below.
                    return;
                }
            }
        } else if (allSpritesReady(2, heroIndex.length)) {
            setSpriteRange(2, heroIndex.length, false);
        }

        if ((stateCode & 0x00000400) == 1024) {
            if (!allSpritesReady(0, 2)) {
                setSpriteRange(0, 2, true);
            }
            if ((m != -1 && (m & 0x00000001) == 1) || dialogLimit != -1) {
                if (getSprite(heroIndex[0]) == uiSprites[2] && getSpriteFrame(heroIndex[0]) == 0) {
                    if (lastTileX != -1) {
                        // lastTileX is a sprite handle, with -1 for none. It is hidden and
                        // unlocked before being dropped or replaced.
                        setHidden(lastTileX);
                        clearLocked(lastTileX);
                        lastTileX = -1;
                    }
                    placeSprite(uiSprites[2], 0, 2, 2, 0);
                    setObjectBits(7, 6, 16384, 0);
                }
            } else if (getSprite(heroIndex[0]) == uiSprites[2] && getSpriteFrame(heroIndex[0]) == 2) {
                if ((cursorFlag != -1)) {
                    if (lastTileX != -1) {
                        setHidden(lastTileX);
                        clearLocked(lastTileX);
                        lastTileX = -1;
                    }
                    consumeEvent(6);
                    layoutSlot(cursorFlag);
                    lastTileX = allocSpriteFull(uiSprites[6], 0, iconSizes[0], iconSizes[1], 5, 0, 1,
                            false, false, -1, -1, 6);
                    setSpriteMode(lastTileX, 2);
                }
                placeSprite(uiSprites[2], 0, 0, 2, 0);
                clearObjectBits(7, 6, 16384);
                setHudLayout(5);
            }
            // After measuring, clipW2 and clipH2 hold the size of sprite 0, which the camera
            // clamps use.
            clipW2 = clipH2 = 0;
            measureSprite(getSprite(heroIndex[0]), getSpriteFrame(heroIndex[0]), 0);
            clipW2 = iconSizes[2];
            clipH2 = iconSizes[3];
            positionSprites();
            if (cursorFlag != -1) {
                if (lastTileX != -1) {
                    // Once event 6 is consumed, the tracked slot is given up and its sprite
                    // released.
                    if (!consumeEvent(6)) {
                        layoutSlot(cursorFlag);
                        setPosition(lastTileX, iconSizes[0], iconSizes[1]);
                    } else {
                        cursorFlag = -1;
                        if (lastTileX != -1) {
                            setHidden(lastTileX);
                            clearLocked(lastTileX);
                            lastTileX = -1;
                        }
                    }
                }
            }
        } else if (allSpritesReady(0, 2)) {
            setSpriteRange(0, 2, false);
        }
    }

    private static void clearLastAction() { dialogLimit = -1; restoreStateCode(); }

    private static void updateHud() {
        if (gameOver) {
            return;
        }
        // This is the pointer's screen position: its offset from the view point (bossHp,
        // bossMaxHp), plus half the screen, plus the origin barX, bannerOffset. placeSprite,
        // positionSprites and setSpriteTemplate use the same formula.
        int j = baseX - (bossHp) + (screenWidth >> 1) + barX;
        int i = baseY - (bossMaxHp) + (screenHeight >> 1) + bannerOffset;
        // Once the pointer's bottom edge reaches y 160, state 1890 is entered and the previous
        // code is saved for restoring on the way out.
        if (i + clipH2 >= 160) {
            if (stateCode != 1890) {
                setStateCode(1890);
                setObjectValue(7, 7, -1);
                setObjectBits(7, 5, 8192, 0);
            }
            // There are two zones along the bottom: x 14-44 and x 131-162, each with the bottom
            // edge at 164-195. dialogLimit records the active zone so its setup runs once per
            // entry.
            if (canMoveLeft && j >= 14 && j <= 44 && i + clipH2 >= 164 && i + clipH2 <= 195 && dialogLimit != 6) {
                placeSprite(uiSprites[2], 0, 3, 2, 0);
                dialogLimit = 6;
                setObjectValue(7, 7, 8975);
                clearObjectAltFlag(7, 6);
                setObjectBits(7, 6, 16384, 0);
                setObjectValue(7, 4, 14);
            } else if (autoPlay && j >= 131 && j <= 162 && i + clipH2 >= 164 && i + clipH2 <= 195 && dialogLimit != 18) {
                placeSprite(uiSprites[2], 0, 3, 2, 0);
                dialogLimit = 18;
                setObjectValue(7, 7, 7427);
                clearObjectAltFlag(7, 6);
                setObjectBits(7, 6, 16384, 0);
                setObjectValue(7, 3, 15);
            } else {
                dialogLimit = -1;
                setObjectValue(7, 7, -1);
                if (getSprite(heroIndex[0]) == uiSprites[2] && getSpriteFrame(heroIndex[0]) != 5)
                    placeSprite(uiSprites[2], 0, 1, 2, 0);
                setObjectBits(7, 5, 8192, 0);
                setObjectAltFlag(7, 6);
                clearObjectBits(7, 6, 16384);
                setObjectValue(7, 4, 3);
                setObjectValue(7, 3, 4);
            }

            // In the bottom area, flags[7] gets bit 2 unless sprite 0 shows frame 4, in which case
            // it gets bit 1 below.
            if (getSprite(heroIndex[0]) != uiSprites[2] || getSpriteFrame(heroIndex[0]) != 4) {
                flags[7] |= 2;
                return;
            }
        } else {
            if (stateCode != 1890) {
                return;
            }
            placeSprite(uiSprites[2], 0, 0, 2, 0);
            clearLastAction();
            setObjectValue(7, 7, 7436);
            setObjectAltFlag(7, 6);
            setObjectValue(7, 4, 3);
            setObjectValue(7, 3, 4);
        }
        flags[7] |= 1;
    }

    private static void resetSprites() {
        if (heroIndex[0] != -1) {
            setHidden(heroIndex[0]);
            clearLocked(heroIndex[0]);
            heroIndex[0] = -1;
        }
        if (heroIndex[1] != -1) {
            setHidden(heroIndex[1]);
            clearLocked(heroIndex[1]);
            heroIndex[1] = -1;
        }
        placeSprite(uiSprites[2], 0, 0, 2, 0);
        // Slot 0 is refilled by placeSprite and slot 1 by allocDefaultSprite, and both start
        // hidden.
        heroIndex[(2 - 1)] = allocDefaultSprite();
        setVisible(heroIndex[0], false);
        setVisible(heroIndex[(2 - 1)], false);
        subOffsetX = subOffsetY = clipW2 = clipH2 = 0;
    }

    private static void initSpriteSlots() {
        int slot = 6;
        // Slots 2 onward take consecutive frames starting at 6.
        for (int i = 2; i < heroIndex.length; i++) {
            placeSprite(uiSprites[2], i, slot++, 2, 0);
            setVisible(heroIndex[i], false);
        }
    }

    private static boolean allSpritesReady(int i, int j) {
        // The range is half-open, i to j-1, and an empty range counts as ready.
        for (int k = i; k < j; k++)
            if (!isSpriteVisible(heroIndex[k]))
                return false;
        return true;
    }

    private static void setSpriteRange(int j, int k, boolean l) {
        for (int i = j; i < k; i++) {
            setVisible(heroIndex[i], l);
        }
    }

    private static void setSpriteTemplate(int i, BitmapFont imageInfo,
            int idleFrameIndex) {
        int j;
        // The sprite is reconfigured only when its frame differs from idleFrameIndex.
        if ((j = getSpriteFrame(heroIndex[i])) != idleFrameIndex) {
            int x = baseX - (bossHp) + (screenWidth >> 1) + barX;
            int y = baseY - (bossMaxHp) + (screenHeight >> 1) + bannerOffset;
            configureSprite(heroIndex[i], imageInfo, 0, x, y, idleFrameIndex,
                    0, 1, false, false, j, 2, 260);
        }
    }

    private static void placeSprite(BitmapFont imageInfo, int i, int k, int j, int l) {
        // Asking for the image and frame already shown does nothing, so calls made every tick do
        // not reallocate the sprite.
        if (heroIndex[i] != -1 && getSprite(heroIndex[i]) == imageInfo
                && getSpriteFrame(heroIndex[i]) == k) {
            return;
        }
        // Frame 2 gets idle animation id -1; every other frame gets 0.
        int idleAnimId = (k == 2) ? -1 : 0;
        if (heroIndex[i] != -1) {
            setHidden(heroIndex[i]);
            clearLocked(heroIndex[i]);
            heroIndex[i] = -1;
        }
        heroIndex[i] = allocSpriteFull(imageInfo, 0, (baseX - bossHp) + (screenWidth >> 1) + barX, (baseY - bossMaxHp) + (screenHeight >> 1) + bannerOffset,
                k, idleAnimId, j, false, false, -1, -1, l);
    }

    private static void positionSprites() {
        int sx = baseX - bossHp + (screenWidth >> 1) + barX;
        int sy = baseY - bossMaxHp + (screenHeight >> 1) + bannerOffset;
        setPosition(heroIndex[0], sx, sy);
        setPosition(heroIndex[((2 - 1))], sx + subOffsetX, sy + subOffsetY);
    }

    private static void layoutSprite(int cell) {
        // x is shifted by the difference between this row's slot x and row 0's.
        int slot = cell >> 16, offset = computeSlotX(slot) - computeSlotX(0);
        iconSizes[0] = tileRows[slot][(cell & 0xFFFF) + 2] - offset
            - bossHp + (screenWidth >> 1) + barX;
        iconSizes[1] = tileRows[slot][(cell & 0xFFFF) + 3] - bossMaxHp + (screenHeight >> 1) + bannerOffset;
        iconSizes[2] = tileRows[slot][(cell & 0xFFFF) + 4];
        if (iconSizes[2] < 10) {
            // Cells narrower than 10 are widened to 10 and kept centered. By precedence this is
            // (10 - w) >> 1, so width 4 moves x left by 3.
            iconSizes[0] -= 10 - iconSizes[2] >> 1;
            iconSizes[2] = 10;
        }
        iconSizes[3] = tileRows[slot][(cell & 0xFFFF) + 5];
        if (iconSizes[3] < 10) {
            iconSizes[1] -= 10 - iconSizes[3] >> 1;
            iconSizes[3] = 10;
        }
    }

}
