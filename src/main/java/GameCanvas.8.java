import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends FullCanvas
  implements Runnable {
  public static GameCanvas instance;
  public static Graphics graphics;
  public static int currentSlot;
  public static int[] dataOffsets;
  public static byte[] dataBytes;
  public static int dataPos;
  public static int[] descriptorOffsets;
  public static BitmapFont[] sprites = new BitmapFont[3];
  public static int anchorX;
  public static int anchorY;
  public static int loadStage;
  public static int targetScroll;
  public static int resultStatus;
  public static int scrollX;
  public static int scrollY;
  public static int triggerCooldown;
  public static byte[] keyMap = new byte[14];
  public static boolean[] keysHeld = new boolean[14];
  public static Image background;
  public static Graphics backBuffer;
  public static int bufferHeight;
  public static int tileWidth;
  public static int tileHeight;
  public static BitmapFont currentPanel;
  public static int viewX;
  public static int viewY;
  public static Graphics clipGraphics;
  public static int activeIndex;
  public static int blinkTimer;
  public static int comboCount;
  public static int spriteCount;
  public static boolean hasBonus;
  public static BitmapFont activeSprite;
  public static BitmapFont[] entities = null;
  public static int flashTimer;
  public static int cameraOffsetY;
  public static short[][] shapeTable;
  public static short[] tileRow;
  public static short[] shortBuffer8;
  public static int gameState;
  public static int itemCount;
  public static int pointerX;
  public static int pointerY;
  public static int boardX;
  public static int colLimit;
  public static int boardWidth;
  public static int jumpIndex;
  public static int cellOffsetX;
  public static int cellOffsetY;
  public static int listOffset;
  public static int charLimit;
  public static boolean flipped;
  public static boolean paused;
  public static int focusX;
  public static int focusY;
  public static int gridWidth;
  public static int gridHeight;
  public static int barX;
  public static int bannerOffset;
  public static int screenWidth;
  public static int screenHeight;
  public static int screenY;
  public static int drawX;
  public static int drawY;
  public static int anchorX2;
  public static int anchorY2;
  public static int actionState;
  public static int primaryCountDelta;
  public static boolean initialized;
  public static int gameOverDelay;
  public static int totalScore;
  public static int[] iconSizes;
  public static int[][] groupMembers;
  public static int dirtyFlags;
  public static BitmapFont[] slotSprites;
  public static int animName;
  public static int animWait;
  public static BitmapFont[] buttonSprites;
  public static BitmapFont cursorSprite;
  public static short[] counters;
  public static int counterValue;
  public static int colCount;
  public static byte[] byteBuffer7;
  public static int bestScore;
  public static int animStep;
  public static short[][] frames;
  public static int[] flags;
  public static short[] hitTable;
  public static int lastTileX;
  public static int focusTile;
  public static int cursorFlag;
  public static short[] layoutData;
  public static boolean awaitingInput;
  public static short[][] labelRows;
  public static int selectedIndex;
  public static int selectedSubIndex;
  public static int baseX;
  public static int baseY;
  public static int cameraX;
  public static int cameraY;
  public static int modeFlags;
  public static short[] actorData;
  public static short[][] cellStates;
  public static short[] cellFlags;
  public static short[] animTimes;
  public static short[] hitBoxes;
  public static short[] entries;
  public static short[] entryData;
  public static short[] commandArgs;
  public static short[] gridSlots;
  public static short[] selectionRects;
  public static short[][] cardGrid;
  public static short[][] tileRows;
  public static byte optionFlags;
  public static boolean hudFlag;
  public static byte[] answerBuf;
  public static byte[] digitBuffer;
  public static int cursorStep;
  public static boolean answerChanged;
  public static short[] recordSizes;
  public static byte[] saveBuffer;
  public static String errorLog = "";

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
      saveBuffer[offset++] = (byte)((bestScore & 0xFF00) >> 8);
      saveBuffer[offset] = (byte)(bestScore & 0xFF);
    } else {
      short[] array;
      int start, count;
      if (id == 4) {
        array = cellFlags;
        start = 0;
        count = 7;
        copyToSaveBuffer(array, start, count, offset, size);
      } else if (id == 5) {
        array = entries;
        start = 0;
        count = 10;
        copyToSaveBuffer(array, start, count, offset, size);
      } else if (id == 6) {
        array = entryData;
        start = 0;
        count = 4;
        copyToSaveBuffer(array, start, count, offset, size);
      } else if (id == 7) {
        array = actorData;
        start = 0;
        count = 9;
        copyToSaveBuffer(array, start, count, offset, size);
      } else if (id >= 8 && id <= 10) {
        int slot = id - 8;
        array = actorData;
        start = slot + 1;
        count = 9;
        copyToSaveBuffer(array, start, count, offset, size);
      } else if (id == 11) {
        copyTableToSave(cellStates, 0, 2, offset);
      } else if (id == 12) {
        copyTableToSave(labelRows, 0, 1, offset);
      } else if (id >= 14 && id < 22) {
        copyTableToSave(tileRows, 1, 10, offset);
      } else if (id >= 23 && id < 31) {
        copyTableToSave(cardGrid, 0, 6, offset);
      } else if (id >= 32 && id <= 37) {
        array = tileRow;
        start = 1;
        count = 4;
        copyToSaveBuffer(array, start, count, offset, size);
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
      bestScore = (short)((((saveBuffer[offset++] & 0xFF) << 8) | (saveBuffer[offset] & 0xFF)));
      tickTimer(0);
    } else {
      short[] array;
      int start, count;
      if (id == 4) {
        array = cellFlags;
        start = 0;
        count = 7;
      } else if (id == 5) {
        array = entries;
        start = 0;
        count = 10;
      } else if (id == 6) {
        array = entryData;
        start = 0;
        count = 4;
      } else if (id == 7) {
        array = actorData;
        start = 0;
        count = 9;
      } else if (id >= 8 && id <= 10) {
        int slot = id - 8;
        array = actorData;
        start = slot + 1;
        count = 9;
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
        loadShortRows(cardGrid, 0, 6, offset);
        return;
      } else if (id >= 32 && id <= 37) {
        array = tileRow;
        start = 1;
        count = 4;
      } else {
        return;
      }
      copyFromSaveBuffer(array, start, count, offset, size);
    }
  }
  
  /**
   * A match counts once even if anim appears several times in animTimes.
   */
  private static void countAnimHit(int anim) {
    if (animTimes != null) {
      for (int i = 0; i < animTimes.length; i++) {
        if (animTimes[i] == anim) {
          counters[0]++;
          counters[1]++;
          return;
        }
      }
    }
  }
  
  private static void countHitTwo(int hit) {
    if (hitBoxes != null) {
      for (int i = 0; i < hitBoxes.length; i++) {
        if (hitBoxes[i] == hit) {
          counters[2]++;
          return;
        }
      }
    }
  }
  
  private static void computeScore() {
    // A zero denominator gives 0 instead of dividing.
    short pct1 = (short) (counters[1] > 0 ? (counters[0] * 100) / counters[1] : 0);
    short pct2 = (short) (counters[3] > 0 ? (counters[2] * 100) / counters[3] : 0);
    short pct4val = (short) ((counters[1] + counters[3] - counters[2] - counters[0]) * (counters[5] + 1));
    // Every unit of pct4val costs half a point, kept within 0..100: pct4val 30 gives 85.
    short pct4 = (short) clamp((100 - ((short) (pct4val / 2))), 0, 100);
    // Rounds each percentage to tenths with halves up, giving 0..10: 87 becomes 9, 84 becomes 8.
    pct1 = (short) ((pct1 % 10 >= 5) ? (pct1 / 10 + 1) : (pct1 / 10));
    pct2 = (short) ((pct2 % 10 >= 5) ? (pct2 / 10 + 1) : (pct2 / 10));
    pct4 = (short) ((pct4 % 10 >= 5) ? (pct4 / 10 + 1) : (pct4 / 10));
    setObjectValue(14, 18, pct1);
    setObjectValue(14, 24, pct2);
    setObjectValue(14, 30, pct4);
    byteBuffer7[6] = 0;
    counterValue = 0;
    // Weights are 20/45/35 and counters[5] + 1 scales the result: all three at 10 with counters[5]
    // = 0 gives 250000, and counters[5] = 3 reaches the six-digit cap of 999999.
    colCount = (clamp((pct1 * 1000 * 100 * 20 + pct2 * 1000 * 100 * 45 + pct4 * 1000 * 100 * 35) / 100 * (counters[5] + 1) / 4, 0, 999999));
    // Split the score into digits; leading zeros are marked with -1.
    int num = colCount, div = 100000, nonZeroSeen = 0;
    // Index 5 holds the most significant digit and index 0 the units; a score of 0 leaves all six
    // entries at -1.
    for (int i = 5; i >= 0; --i) {
      if (i == 0) {
        byteBuffer7[i] = (byte)(num % 10);
      } else {
        byteBuffer7[i] = (byte) (num / div);
        num -= byteBuffer7[i] * div;
      }
      if (byteBuffer7[i] == 0) {
        if (nonZeroSeen == 0) {
          byteBuffer7[i] = -1;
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
    selectSlot(14, 64, false);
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
        table[i] = readIntArrayScaled(stream, scale);
      }
      return table;
    } catch (Exception e) {
      // Only the first failure is kept in errorLog; later ones are dropped.
      if (errorLog == "") {
        errorLog = ("28:" + e.toString());
      }
      return (int[][])null;
    }
  }
  
  private static short[][] readShortMatrix(DataInputStream stream, int scale) {
    try {
      int rows;
      short[][] table;
      table = new short[rows = stream.readInt()][];
      for (int i = 0; i < rows; i++) {
        table[i] = readShortArrayScaled(stream, scale);
      }
      return table;
    } catch (Exception e) {
      if (errorLog == "") {
        errorLog = "27:" + e.toString();
      }
      return (short[][])null;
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
    groupMembers[slot][0] = (((baseX & 0xFFFF) << 16) + (baseY & 0xFFFF));
    groupMembers[slot][1] = (((anchorX2 & 0xFFFF) << 16) + (anchorY2 & 0xFFFF));
    groupMembers[slot][2] = (((cameraX & 0xFFFF) << 16) + (cameraY & 0xFFFF));
    // Index 4 holds modeFlags whole rather than a packed pair.
    groupMembers[slot][4] = (modeFlags);
    groupMembers[slot][3] = (((focusX & 0xFFFF) << 16) + (focusY & 0xFFFF));
  }
  
  private static void restoreSavedState(int slot) {
    int posPacked;
    // Packing x = -1, y = -1 yields exactly -1, so that position reads as "not stored" and is
    // skipped.
    if ((posPacked = groupMembers[slot][0]) != -1) {
      // The arithmetic shift sign-extends x, but y is masked to 0..65535, so a negative y does not
      // come back negative.
      updateCamera((posPacked & 0xFFFF0000) >> 16, posPacked & 0xFFFF);
    }
    int anchorPacked;
    if ((anchorPacked = groupMembers[slot][1]) != -1) {
      setAnchor((anchorPacked & 0xFFFF0000) >> 16, anchorPacked & 0xFFFF);
    }
    int cameraPacked;
    if ((cameraPacked = groupMembers[slot][2]) != -1) {
      computeTarget((cameraPacked & 0xFFFF0000) >> 16, cameraPacked & 0xFFFF);
    }
    
    int fieldValue;
    // Mode flags are only restored while paused; the other fields are restored either way.
    if (paused && (fieldValue = groupMembers[slot][4]) != -1) {
      modeFlags = fieldValue;
    }
    int scrollPacked;
    if ((scrollPacked = groupMembers[slot][3]) != -1) {
      centerOn((scrollPacked & 0xFFFF0000) >> 16, scrollPacked & 0xFFFF);
    }
  }
  
  /**
   * groupMembers needs at least 3 rows of 5 entries.
   */
  private static void resetSavedStates() {
    for (int i = 0; i < 3; i++) {
      groupMembers[i][0] = -1;
      groupMembers[i][1] = -1;
      groupMembers[i][2] = -1;
      groupMembers[i][4] = -1;
      groupMembers[i][3] = -1;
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
    if (isPendingKey(plusKey)) {
      if (pos < 0) {
        pos = 0;
      }
      target = pos + step;
    } else if (isPendingKey(minusKey)) {
      if (pos > 0) {
        pos = 0;
      }
      target = pos - step;
    } else {
      target = 0;
    }
    int moved = target;
    return clamp(target, -limit, limit);
  }
  
  // Fills iconSizes with x, y, width, height of a sprite frame.
  private static void measureSprite(BitmapFont font, int frame, int kind) {
    if (frame >= 0) {
      font.getFrameBounds(iconSizes, frame, kind, 0, 0, 0, 0, 0);
    } else {
      font.getBounds(iconSizes, kind, 0, 0, 0, 0, 0);
    }
    for (int i = 0; i < 4; i++) {
      iconSizes[i] >>= 8;
    }
    iconSizes[2] -= iconSizes[0];
    iconSizes[3] -= iconSizes[1];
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
    index = clamp(wrapped, first, last);
    return index;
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
    value = result;
    return value;
  }
  
  /**
   * Writes three 32-bit words at the start of the next slot, so dataOffsets needs an entry past
   * currentSlot.
   */
  private static void sendRequest(int code, int arg1, int arg2) {
    dataPos = dataOffsets[currentSlot + 1];
    writeInt32(dataBytes, dataPos, code);
    dataPos += 4;
    writeInt32(dataBytes, dataPos, arg1);
    dataPos += 4;
    writeInt32(dataBytes, dataPos, arg2);
    dataPos += 4;
    awaitingInput = true;
    pushState(0);
  }
  
  private static void sendPair(int first, int second) {
    dataPos = dataOffsets[currentSlot + 1];
    writeInt32(dataBytes, dataPos, first);
    dataPos += 4;
    writeInt32(dataBytes, dataPos, second);
    dataPos += 4;
    writeInt32(dataBytes, dataPos, 165);
    dataPos += 4;
    awaitingInput = true;
    pushState(0);
  }
  
  /**
   * Each push moves the read position back to the top of the stack; there is no bound check on
   * shortBuffer8.
   */
  private static void pushStack(int value) {
    shortBuffer8[gameState++] = (short) value;
    itemCount = gameState;
  }
  
  /**
   * Requires itemCount > 0.
   */
  private static short peekStack() {
    return shortBuffer8[itemCount - 1];
  }
  
  private static int computeTopY() {
    // While a selection is active the portrait row is fixed at 98.
    if (selectedIndex != -1) {
      return 98;
    }
    return bannerOffset + screenHeight - 62;
  }
  
  /**
   * Text pages hold 4 lines; past the last page the read position drops to the previous stacked
   * entry, and false is returned once none remain.
   */
  private static boolean advanceChar() {
    if (listOffset + 4 < charLimit) {
      listOffset += 4;
      return true;
    }
    if (itemCount > 0) {
      listOffset = 0;
      itemCount = (itemCount >= gameState && gameState > 1 ? gameState : itemCount) - 1;
    }
    if (itemCount != 0) {
      return true;
    }
    return false;
  }
  
  private static boolean hasMoreChars() {
    if (listOffset == 0 && itemCount >= gameState) {
      return false;
    }
    return true;
  }
  
  private static void showChar() {
    animStep = peekStack();
    byte[] buf = getImageData(animStep);
    charLimit = sprites[0].wrapText(buf, boardWidth - cellOffsetY - 10);
    // Panel height is lines on this page (at most 4) times 9 plus 6: four lines give 42, and the
    // panel sits that far above pointerY.
    jumpIndex = (charLimit - listOffset < 4 ? charLimit - listOffset : 4) * 9 + 6;
    colLimit = pointerY - jumpIndex;
    setSelection(hasMoreChars() ? 3 : 0, 5);
    dirtyFlags |= 15;
  }
  
  private static void resetStack() {
    gameState = 0;
    itemCount = 0;
  }
  
  private static void handleState(int param, int state) {
    if (state == 2) {
      if (isKeyDown(393248)) {
        if (advanceChar()) {
          showChar();
          return;
        }
        popState();
        return;
      }
      if (isKeyDown(65536) && hasMoreChars()) {
        if (listOffset != 0) {
          listOffset -= 4;
        } else if (itemCount < gameState) {
          listOffset = 0;
          itemCount++;
        }
        showChar();
        return;
      }
    } else {
      if (state == 3) {
        applyHeldKeys();
        if (hasBonus) {
          applyClip(7, 0, 0);
        }
        if ((dirtyFlags & 0xF) == 15) {
          prepareLayer(param, 15);
          setClipRegion(clipGraphics, 0);
          drawPanel(boardX, colLimit, boardWidth, jumpIndex,
              pointerX, pointerY, flipped);
          if (activeSprite != null) {
            int glyphX = flipped ? 0 : 110;
            int glyphY = computeTopY();
            activeSprite.drawFrame(clipGraphics, 0, glyphX, glyphY, 0, 0, 0);
          }
          drawHint(boardX + cellOffsetX, colLimit, jumpIndex, listOffset,
              4);
        }
        int rowX = flipped ? 141 : 10;
        flags[12] |= 1;
        applyClip(12, rowX, colLimit + jumpIndex + 2);
        return;
      }
      if (state == 0) {
        dataPos = dataOffsets[currentSlot];
        int typeId = readInt32(dataBytes, dataPos);
        dataPos += 4;
        int flagWord = readInt32(dataBytes, dataPos);
        dataPos += 4;
        boardWidth = readInt32(dataBytes, dataPos);
        dataPos += 4;
        // Subtraction binds tighter than shift, so this is (176 - boardWidth) / 2, centring the
        // panel: width 120 gives x 28.
        boardX = 176 - boardWidth >> 1;
        // flipped is true when bit 0x1000 is clear.
        flipped = (flagWord & 0x1000) != 4096;
        pushStack(typeId);
        int kind;
        // Kind 0xE00 means no portrait sprite; otherwise kind >> 8 picks sprite 88 + n, and
        // sprites for n below 11 are created once and kept in entities.
        if ((kind = flagWord & 0xF00) != 3584) {
          int spriteId = 88 + (kind >> 8);
          int index = kind >> 8;
          BitmapFont font;
          if (entities != null && entities[index] != null
              && index >= 0 && index < 11) {
            font = entities[index];
          } else {
            if (entities == null) {
              entities = new BitmapFont[11];
            }
            if (index < 11) {
              entities[index] = createSprite(spriteId, 0, true, false);
              font = entities[index];
            } else {
              font = createSprite(spriteId, 0, true, false);
            }
          }
          activeSprite = font;
        }
        listOffset = 0;
        cellOffsetX = 0;
        cellOffsetY = 0;
        // Without a portrait the pointer goes on the side opposite to where it would be with one.
        if ((flagWord & 0xF00) == 3584) {
          pointerX = !flipped ? 60 : 116;
        } else {
          pointerX = flipped ? 60 : 116;
        }
        pointerY = computeTopY() - 3;
        setSpriteMirror(sprites[1], false);
        setSpriteMirror(sprites[0], false);
        return;
      }
      if (state == 1) {
        activeSprite = null;
        resetStack();
        awaitingInput = false;
        return;
      }
      if (state == 5) {
        activateSprites();
        showChar();
        disableLeftSlot();
        disableRightSlot();
      }
    }
  }
  
  private static void sendOption(int option, int value) {
    if (selectedIndex == -1) {
      renderBackBuffer();
      drawFocusedItem(-1);
      fillStripes(8158332, barX, 0, screenWidth, screenHeight, 2);
    }
    awaitingInput = true;
    dataPos = dataOffsets[currentSlot + 1];
    writeInt32(dataBytes, dataPos, option);
    dataPos += 4;
    writeInt32(dataBytes, dataPos, value);
    dataPos += 4;
    pushState(1);
  }
  
  private static void drawSelection() {
    // selectionRects holds five shorts per entry: x, y, width, height, then a value passed to
    // addOp.
    int base = selectedIndex * 5;
    // Draws into the back buffer, then points clipGraphics at the screen again; hudFlag keeps this
    // from repeating until action 5 clears it.
    clipGraphics = backBuffer;
    clipGraphics.setColor(-1);
    clipGraphics.drawRect(selectionRects[base + 0] - 1, selectionRects[base + 1] - 1, selectionRects[base + 2] + 1,
        selectionRects[base + 3] + 1);
    buttonSprites[0].drawFrame(clipGraphics, selectedSubIndex,
        selectionRects[base + 0], selectionRects[base + 1], 0, 0, 0);
    clipGraphics = graphics;
    hudFlag = true;
  }
  
  private static void handleAction(int action) {
    if (action == 2) {
      if (!hudFlag) {
        drawSelection();
      }
      updateMotion();
      easeScrollStep();
      findHoveredTile(gridSlots.length / 2 + selectedIndex);
      runActions();
      if (!isKeyDown(65536) && !consumeEvent(16)) {
        if (isKeyDown(262176)) {
          handleFocusAction();
        }
        checkInputBuffer();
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
          // Packs row and column then unpacks them; digit j lands in cardGrid[row][j * 6 + 2], so
          // j = 2 writes column 14, stored as the answer byte plus one.
          int packed = (index << 16) | ((j * 6) & 0xFFFF);
          cardGrid[(packed & 0xFFFF0000) >> 16][(packed & 0xFFFF) + 2] =
            (short)((answerBuf[j] + 1 & 0xFF));
          if (answerBuf[j] != digitBuffer[j]) {
            match = 0;
          }
        }
        // All four answer bytes matched digitBuffer, so the answer is cleared before cursorStep is
        // queued.
        if (match != 0) {
          for (int j = 0; j < 4; j++) {
            answerBuf[j] = 0;
          }
          enqueueAction(cursorStep);
        }
      }
      setClipRegion(clipGraphics, 1);
      clipGraphics.drawImage(background, 0, 32, 20);
      drawSlotRow(gridSlots.length / 2 + selectedIndex, computeSlotX(0), 0);
      applyHeldKeys();
      if (hasBonus) {
        applyClip(7, 0, 0);
        return;
      }
    } else {
      if (action == 0) {
        dataPos = dataOffsets[currentSlot];
        selectedIndex = readInt32(dataBytes, dataPos);
        dataPos += 4;
        selectedSubIndex = readInt32(dataBytes, dataPos);
        dataPos += 4;
        addOp(12, 0 | selectionRects[selectedIndex * 5 + 4] & 0xFFFF);
        setMode(2);
        return;
      }
      if (action == 1) {
        awaitingInput = false;
        // Same reset as resetSavedStates, for slot 2 only.
        groupMembers[2][0] = -1;
        groupMembers[2][1] = -1;
        groupMembers[2][2] = -1;
        groupMembers[2][4] = -1;
        groupMembers[2][3] = -1;
        setAnchor(0, -1);
        clearSlot(0);
        selectedIndex = -1;
        return;
      }
      if (action == 5) {
        awaitingInput = false;
        setDisplayBounds(0, 32, 176, 128);
        hudFlag = false;
        drawX = screenWidth;
        drawY = screenHeight;
        setAnchor(0, drawX);
        initCamera(screenWidth >> 2, screenHeight - (screenHeight >> 2));
        deactivateSprites();
        focusTile = -1;
        if ((modeFlags & 0xf) == 5) {
          // The whole sum is shifted, so this packs row (half of gridSlots plus the selection)
          // into the high 16 bits with column 0.
          focusTile = gridSlots.length / 2 + selectedIndex << 16 | 0;
          centerOnTile(focusTile);
        }
        updateSlots(7436, 5, commandArgs[10], commandArgs[11]);
        setFlags(commandArgs[9], 4);
        setObjectAltFlag(8, 13);
        setObjectAltFlag(8, 14);
        setSelection(2, 0);
        setCurrentSound(0, 0);
        restoreSavedState(2);
        return;
      }
      if (action == 4) {
        // Stored before the tile is hidden so action 5 can restore it on reopening.
        storeSavedState(2);
        if (lastTileX != -1) {
          setHidden(lastTileX);
          clearLocked(lastTileX);
          lastTileX = -1;
        }
        cursorFlag = -1;
      }
    }
  }
}
