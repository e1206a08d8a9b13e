import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas
  extends FullCanvas
  implements Runnable
{
  public static GloftCCUN midlet;
  public static MainCanvas instance;
  public static Graphics graphics;
  public static int levelIndex;
  public static int[] levelOffsets;
  public static byte[] levelData;
  public static int dataOffset;
  public static int[] stateParams;
  public static GameSprite[] fonts = new GameSprite[3];
  public static int currentState;
  public static int previousState;
  public static int nextState;
  public static int stateTimer;
  public static int frameCounter;
  public static byte[] resourceBuffer;
  public static int keysHeld;
  public static int keysPressed;
  public static int keysReleased;
  public static int keysRepeated;
  public static int lastKeyCode;
  public static int tickCount = 0;
  public static byte[] textCacheIds = new byte[14];
  public static String[] textCache = new String[14];
  public static Image backBuffer;
  public static Graphics backBufferGraphics;
  public static int scrollX;
  public static int scrollY;
  public static int scrollSpeedX;
  public static int scrollSpeedY;
  public static int screenOffsetX;
  public static int screenOffsetY;
  public static int shakeX;
  public static int shakeY;
  public static Graphics drawTarget;
  public static int cursorX;
  public static int cursorY;
  public static int cursorFrame;
  public static int cursorTimer;
  public static int cursorMode;
  public static boolean hudEnabled;
  public static boolean overlayVisible;
  public static GameSprite cursorSprite;
  public static GameSprite[] tempSprites = null;
  public static int animationCount;
  public static short[] animationData;
  public static int mapWidth;
  public static int mapHeight;
  public static int tileWidth;
  public static int tileHeight;
  public static int viewColumns;
  public static int viewRows;
  public static int mapOffsetX;
  public static int mapOffsetY;
  public static boolean mapDirty;
  public static int cameraX;
  public static int cameraY;
  public static int viewportX;
  public static int viewportY;
  public static int viewportWidth;
  public static int viewportHeight;
  public static int worldWidth;
  public static int worldHeight;
  public static int scrollLimitX;
  public static int scrollLimitY;
  public static int targetX;
  public static int targetY;
  public static int followMode;
  public static int followSpeed;
  public static int[] objectStates;
  public static int selectedObject;
  public static int[] frameRect;
  public static GameSprite[] characterSprites;
  public static int cursorSpeed;
  public static int selectedSlot;
  public static int targetSlot;
  public static GameSprite[] uiSprites;
  public static GameSprite[] effectSprites;
  public static short[] statistics;
  public static boolean gameplayActive;
  public static short[][] scriptTables;
  public static int[] stateLayers;
  public static int layerCount;
  public static int activeLayer;
  public static int[] layerFlags;
  public static short[][] listTexts;
  public static int[] listEnd;
  public static int[] listSelection;
  public static int[] listScroll;
  public static int[] listFirstVisible;
  public static byte currentList;
  public static byte creditsPage;
  public static byte creditsLine;
  public static byte creditsLinesShown;
  public static int creditsScroll;
  public static int creditsAnimation;
  public static int[] slotOffsets;
  public static int slotCount;
  public static int activeObject;
  public static short[] objectIds;
  public static int cursorFlags;
  public static int trackIndex;
  public static int playerX;
  public static int playerY;
  public static int playerFlags;
  public static int playerWidth;
  public static int[] playerAnimations;
  public static int panelX;
  public static int panelY;
  public static boolean panelOnRight;
  public static int spinTicks;
  public static boolean spinning;
  public static int panelAnimation;
  public static int highlightAnimation;
  public static short[] slotData;
  public static short[] hudData;
  public static short[] trackData;
  public static short[] trackBounds;
  public static short[][] objectRecords;
  public static GameSprite minigameSprite;
  public static int minigameType;
  public static int maxDistance;
  public static boolean minigameStarted;
  public static short pendingAction;
  public static int menuMode;
  public static boolean titleActive;
  public static boolean titleMusicPending;
  public static boolean creditsReturnToMenu;
  public static short[] dialogTemplate;
  public static short[] dialogStack;
  public static int dialogCount;
  public static short[][] menuItems;

  /**
   * This selects a slot, shows the panel and moves the highlight to a neighbour whose type matches
   * the wanted type.
   */
  private static void selectSlot(int slot)
  {
    selectedSlot = slot;
    targetSlot = selectedSlot;
    setLayerFlags(10, 4, 16384, 0);
    setAnimationVisible(panelAnimation, true);
    if (highlightAnimation != -1)
    {
      stopAnimation(highlightAnimation);
      resetAnimation(highlightAnimation);
      highlightAnimation = -1;
    }
    showInfo(7, 7, slotData[slotOffsets[selectedSlot] + 1]);
    int offset = -1;
    while (offset <= 1)
    {
      // The three slots around the selection are wrapped into 0..slotCount-1, and the first one
      // whose type matches is marked by its row (0 to 2).
      int dataIndex = slotOffsets[wrap(selectedSlot + offset, 0, slotCount - 1)];
      if (slotData[dataIndex + 2] != getWantedType())
      {
        offset++;
        continue;
      }
      if (highlightAnimation == -1)
      {
        markMatch(offset + 1);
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
    targetSlot = wrap(index, 0, slotCount - 1);
    clearLayerFlags(10, 4, 16384);
    if (targetSlot != selectedSlot)
    {
      int offsetY;
      int direction;
      // Only a move to the next slot puts the arrow at the bottom (y offset 83, direction 1).
      // Every other target, including the previous slot, puts it at the top.
      if (targetSlot != wrap(selectedSlot + 1, 0, slotCount - 1))
      {
        offsetY = 3;
        direction = 0;
      }
      else
      {
        offsetY = 83;
        direction = 1;
      }
      createAnimation(uiSprites[4], 0, panelX + 8, panelY + offsetY, direction, 0, 1, false, false, -1, -1, 0);
      setAnimationMode(panelAnimation, 2);
    }
  }
  
  private static void collectSlots()
  {
    slotCount = 0;
    // slot records are four shorts long; bit 0 of the first one marks an available slot
    for (int record = 0; record < slotData.length / 4; record++)
    {
      int dataIndex = record * 4;
      if ((slotData[dataIndex + 0] & 1) == 1)
      {
        slotOffsets[slotCount] = dataIndex;
        slotCount++;
      }
    }
  }
  
  /**
   * Event 2 updates, 3 draws, 0 places the panel beside the player, 1 tears it down, 5 resumes and
   * 4 hides the panel.
   */
  private static void updateSlotPanel(int state, int event)
  {
    if (event == 2)
    {
      if (consumeEvent(4)) {
        triggerEvent(8);
      }
      if (spinning) {
        spinTicks++;
      }
      if (isKeyPressed(4352))
      {
        scrollToSlot(selectedSlot + 1);
        selectSlot(targetSlot);
      }
      else if (isKeyPressed(1028))
      {
        scrollToSlot(selectedSlot - 1);
        selectSlot(targetSlot);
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
          triggerEvent(7);
          int dataIndex = slotOffsets[selectedSlot];
          int wantedType = getWantedType();
          short type = slotData[dataIndex + 2];
          if (type == wantedType)
          {
            int reward = 0;
            // Types not listed give a reward of 0, but addReward still runs.
            switch (type)
            {
            case 0: 
              reward = 2;
              break;
            case 1: 
              reward = 3;
              break;
            case 2: 
              reward = 1;
              break;
            case 4: 
              reward = 1;
              break;
            case 5: 
              reward = 2;
              break;
            case 6: 
              reward = 12;
              break;
            case 7: 
              reward = 15;
              break;
            default: 
              break;
            }
            addReward(reward);
            if (activeObject != -1) {
              // activeObject packs record and offset like other object references. Short 7 of the
              // entry is run as an action.
              runAction(objectRecords[activeObject >> 16][(activeObject & 0xffff) + 7]);
            }
            setState(265);
            return;
          }
          // A miss clears the spin so the key must be pressed again, and adds one to
          // statistics[1].
          spinning = false;
          spinTicks = 0;
          showMessage(12043, 128);
          statistics[1]++;
        }
      }
      updateCommon();
      return;
    }
    if (event == 3)
    {
      beginStateDraw(state, 0);
      layerFlags[stateLayers[state]] |= 1;
      // Three rows of 24 px are drawn starting one slot above the selection, so the selected slot
      // is always row 1.
      int firstSlot = selectedSlot - 1;
      int scrolling = targetSlot != selectedSlot ? 1 : 0;
      int x = panelX + 2;
      int y = panelY + 10;
      // The clip is 24 x 70, so the third row loses its last 2 px.
      graphics.setClip(panelX + 0, panelY + 10, 24, 70);
      graphics.clipRect(panelX + 0, panelY + 10, 24, 70);
      int wantedType = getWantedType();
      for (int row = 0; row < 3; row++)
      {
        int slot = wrap(firstSlot + row, 0, slotCount - 1);
        int dataIndex = slotOffsets[slot];
        short type = slotData[dataIndex + 2];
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
          uiSprites[3].paintFrame(graphics, 8, x, y + 0, 0, 0, 0);
        }
        uiSprites[3].paintFrame(graphics, type, x, y + 0, 0, 0, 0);
        if ((highlightAnimation != -1) && (type == wantedType))
        {
          if (((row == 0) && (scrolling != 0)) || ((row == 3) && (scrolling == 0)))
          {
            if (highlightAnimation != -1)
            {
              stopAnimation(highlightAnimation);
              resetAnimation(highlightAnimation);
              highlightAnimation = -1;
            }
          }
          else
          {
            drawAnimation(highlightAnimation, panelX + 5, y + 0 + 4);
          }
        }
        y += 24;
      }
      drawLayer(stateLayers[state], panelX, panelY);
      // The clip is restored to the full 176 x 208 screen for later drawing.
      graphics.setClip(0, 0, 176, 208);
      graphics.clipRect(0, 0, 176, 208);
      return;
    }
    if (event == 0)
    {
      setScreenMode(10);
      setStateFlags(1057);
      // This converts the player's world position to screen space. For example, playerX 100,
      // cameraX 80, viewportWidth 176 and viewportX 0 give 100 - 80 + 88 = 108.
      int x = playerX - cameraX + (viewportWidth >> 1) + viewportX;
      int y = playerY - cameraY + (viewportHeight >> 1) + viewportY;
      boolean onRight;
      // The panel goes right of the player only if an 11 px gap, the 24 px panel and a 23 px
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
      panelOnRight = onRight;
      y -= 45;
      // The panel top is kept within 32..70.
      int clampedY = clamp(y, 32, 70);
      panelX = x;
      panelY = clampedY;
      spinning = false;
      spinTicks = 0;
      targetSlot = selectedSlot;
      refreshSlots();
      return;
    }
    if (event == 1)
    {
      if (panelAnimation != -1)
      {
        stopAnimation(panelAnimation);
        resetAnimation(panelAnimation);
        panelAnimation = -1;
      }
      suspendCommon();
      clearLayerFlags(7, 6, 16384);
      return;
    }
    if (event == 5)
    {
      resumeCommon();
      setObjectMode(objectRecords[activeObject >> 16][(activeObject & 0xffff) + 9], 4);
      showHudText(7436, 5, hudData[10], hudData[11]);
      triggerEvent(8);
      showLayer(7, 6);
      // The slot is reselected only when no scroll is in progress. Otherwise the scroll's own
      // selection is kept.
      if (targetSlot == selectedSlot) {
        selectSlot(selectedSlot);
      }
      setLayerFlags(10, 4, 16384, 0);
      setAnimationVisible(panelAnimation, true);
      refreshHud();
      return;
    }
    if (event == 4)
    {
      setAnimationVisible(panelAnimation, false);
      if (highlightAnimation != -1)
      {
        stopAnimation(highlightAnimation);
        resetAnimation(highlightAnimation);
        highlightAnimation = -1;
      }
    }
  }
  
  private static void setMinigameAnimation(int animation, int mode, int flags)
  {
    setSpriteAnimation(minigameSprite, 0, animation, mode, flags);
    setAnimationMode(playerAnimations[0], 1);
  }
  
  /**
   * Track object records start at trackData.length / 2 in objectRecords. A false result tells the
   * caller to draw the HUD instead.
   */
  private static boolean drawTrack()
  {
    if (trackIndex != -1)
    {
      drawTrackObjects(trackData.length / 2 + trackIndex, getViewOffset(0), 0);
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
    int recordIndex = trackData.length / 2 + trackIndex;
    for (int entry = objectRecords[recordIndex].length / 10 - 1; entry >= 0; entry--)
    {
      // An object reference packs the record index in the high 16 bits and the entry's first short
      // in the low 16; entries are 10 shorts long, so entry 3 of record 5 is (5 << 16) | 30, and
      // its flags sit at short 31.
      int ref = recordIndex << 16 | entry * 10 & 0xffff;
      if (((objectRecords[ref >> 16][(ref & 0xffff) + 1] & 0x200) == 512) && ((objectRecords[ref >> 16][(ref & 0xffff) + 1] & 1) == 1)) {
        return false;
      }
    }
    runAction(pendingAction);
    pendingAction = -1;
    return true;
  }
  
  private static void updateMinigame(int event)
  {
    if (event == 2)
    {
      if (minigameStarted)
      {
        updateScroll();
        int distance;
        // maxDistance only grows, and it limits the scroll window drawn each frame.
        if ((distance = playerX - getViewOffset(0)) > maxDistance) {
          maxDistance = distance;
        }
      }
      checkPendingAction();
      updateTrackObjects(trackIndex != -1 ? trackData.length / 2 + trackIndex : -1);
      if (consumeEvent(4))
      {
        minigameStarted = true;
        setMinigameAnimation(1, 2, 0);
      }
      updateCamera();
      if (isKeyPressed(65536))
      {
        // Type 1 also pops the state beneath it.
        if (minigameType == 1) {
          popState();
        }
        popState();
        return;
      }
      updateCommon();
      return;
    }
    if (event == 3)
    {
      drawBackground();
      if (overlayVisible) {
        drawLayer(7, 0, 0);
      }
      clearScreen(drawTarget, 2);
      // The top 32 rows of the screen are left out of the play area. Event 0 adds 32 to the
      // viewport y for the same reason.
      drawTarget.drawImage(backBuffer, 0, 32, 20);
      setScrollWindow(viewportX, viewportY, maxDistance, viewportHeight);
      if (minigameType == 3) {
        if ((playerFlags & 0x1000) != 4096)
        {
          setScrollWindow(clamp(playerX - (playerWidth >> 1), getViewOffset(0), getViewOffset(0) + viewportWidth), viewportY, playerWidth, viewportHeight);
          // Everything outside a band of playerWidth centred on the player is dithered. With the
          // player 60 px into the view and playerWidth 40, the left fill is 40 px wide and the
          // right fill starts 80 px into the viewport.
          fillDithered(-16744320, viewportX, viewportY, playerX - getViewOffset(0) - (playerWidth >> 1), viewportHeight, 2);
          fillDithered(-16744320, viewportX + (playerX - getViewOffset(0)) + (playerWidth >> 1), viewportY, viewportWidth - (playerX - getViewOffset(0)) - (playerWidth >> 1), viewportHeight, 2);
          drawTarget.setClip(playerX - (playerWidth >> 1), viewportY, playerWidth, viewportHeight);
          copyRegion(playerX - (playerWidth >> 1), viewportY, playerWidth, viewportHeight, 0, 1);
        }
        else
        {
          setScrollWindow(0, 0, 0, 0);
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
      if (trackIndex != -1)
      {
        // Track bounds are 5 shorts per track, and the first four are used here.
        int boundsIndex = trackIndex * 5;
        setViewport(trackBounds[boundsIndex + 0], 32 + trackBounds[boundsIndex + 1], trackBounds[boundsIndex + 2], trackBounds[boundsIndex + 3]);
      }
      else
      {
        resetView();
        selectTrack(-1);
      }
      loadSprite(4);
      loadSprite(15);
      hideLayer(7, 6);
      dataOffset = levelOffsets[levelIndex];
      // Kind 6 selects type 2, kind 1 selects type 1, and anything else selects type 3. Reading it
      // advances dataOffset by 2.
      short kind = (short)readShort(levelData, dataOffset);
      dataOffset += 2;
      if (kind == 6)
      {
        minigameSprite = uiSprites[8];
        minigameType = 2;
        fillDitheredOn(-12320666, viewportX, viewportY - 32, viewportWidth, viewportHeight, 2, backBufferGraphics);
        cursorSpeed = 4;
        cursorFlags = 1024;
        measureFrame(minigameSprite, -1, 5);
      }
      else if (kind == 1)
      {
        minigameSprite = uiSprites[7];
        minigameType = 1;
        cursorFlags = 512;
        measureFrame(minigameSprite, -1, 0);
      }
      else
      {
        minigameSprite = characterSprites[0];
        minigameType = 3;
        cursorSpeed = 8;
        cursorFlags = 2048;
        measureFrame(minigameSprite, -1, 0);
        SoundPlayer.playSound(353);
      }
      resetCursor();
      resetInput();
      // The cursor starts half a frame width into the view, in back-buffer coordinates (32 rows
      // above the viewport).
      setCursorPosition(getViewOffset(0) + (frameRect[2] >> 1), viewportY - 32);
      setCursorSize(frameRect[2], frameRect[3]);
      setMinigameAnimation(0, 1, 260);
      return;
    }
    if (event == 1)
    {
      minigameSprite = null;
      minigameStarted = false;
      minigameType = 0;
      setScrollRange(0, -1);
      resetCursor();
      resetInput();
      stopScroll();
      // These are the cursor defaults that hold outside the minigame.
      cursorSpeed = 2;
      cursorFlags = 256;
      restoreView();
      minigameStarted = false;
      pendingAction = -1;
      return;
    }
    if (event == 5)
    {
      // Scrolling is limited to the width of the current view.
      setScrollRange(getViewOffset(0), getViewOffset(0) + viewportWidth);
      setStateFlags(1634);
      resumeCommon();
      reloadSprites();
      reloadBackground();
      hideLayer(7, 6);
      setSoftKeys(2, 0);
      resetAnimation(playerAnimations[0]);
      return;
    }
    if (event == 4)
    {
      suspendCommon();
      pauseAnimation(playerAnimations[0]);
    }
  }
  
  private static void updateMainMenu(int state, int event)
  {
    if (event == 2)
    {
      if (isKeyPressed(4352))
      {
        if (selectListItem(listSelection[currentList] + 1))
        {
          playTransition(5, 6);
          layerFlags[5] |= 4;
        }
      }
      else if (isKeyPressed(1028))
      {
        if (selectListItem(listSelection[currentList] - 1))
        {
          playTransition(5, 6);
          layerFlags[5] |= 4;
        }
      }
      else
      {
        int item;
        if (isKeyPressed(393248) && ((item = getHoveredItem(0)) != -1))
        {
          // Menu items are 4 shorts each in list 0, and shorts 2 and 3 are passed on.
          int ref = 0 | item * 4 & 0xffff;
          activateMenuItem(menuItems[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2], menuItems[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3]);
        }
      }
      return;
    }
    if (event == 3)
    {
      currentList = 0;
      drawLayer(stateLayers[state], 0, 0);
      return;
    }
    if (event == 0)
    {
      setScreenMode(5);
      selectedObject = -1;
      if (tempSprites != null)
      {
        for (int index = 0; index < 11; index++) {
          tempSprites[index] = null;
        }
        tempSprites = null;
      }
      short firstItemFlags;
      if (!Profile.unlocked)
      {
        setLayerFlags(5, 7, 4096, -1);
        firstItemFlags = 1;
      }
      else
      {
        firstItemFlags = 4;
      }
      // Short 8 is the first short of item 2.
      menuItems[0][8] = firstItemFlags;
      short continueFlags;
      if (hasSavedGame()) {
        continueFlags = 4;
      } else {
        continueFlags = 1;
      }
      menuItems[0][0] = continueFlags;
      setupMenu(0, 2568, 0);
      listScroll[0] = 0;
      gameplayActive = false;
      hudEnabled = false;
      overlayVisible = false;
      addMenuEntry(12, 262209);
      addMenuEntry(12, 524652);
      hudData[14] = 347;
      addMenuEntry(22, -1);
      titleActive = true;
      dataOffset = levelOffsets[levelIndex];
      // A level value of 1 picks entry 41, and any other value picks 14.
      int mode = readInt(levelData, dataOffset);
      dataOffset += 4;
      menuMode = 3;
      addMenuEntry(mode == 1 ? 41 : 14, -1);
      pushScreen(6);
      setFontColor(fonts[0], 8);
      applyFontStyle(fonts[0].style);
      return;
    }
    if (event == 1)
    {
      removeMenuEntry(4);
      removeMenuEntry(8);
      titleActive = false;
      SoundPlayer.stopSound();
      setFontColor(fonts[0], 0);
      setFontColor(fonts[1], 4);
      gameplayActive = true;
      hudEnabled = true;
      overlayVisible = true;
      return;
    }
    if (event == 5)
    {
      setViewport(0, 0, 176, 208);
      setupMenu(0, 2568, 0);
      refreshHud();
      if ((titleActive) && (titleMusicPending))
      {
        // The title music is started once, on the first resume while the title is active.
        titleMusicPending = false;
        SoundPlayer.playSound(347);
      }
    }
  }
  
  private static void updateCredits(int state, int event)
  {
    if (event == 2)
    {
      if (isKeyPressed(65536) || consumeEvent(9))
      {
        // When creditsReturnToMenu is set, leaving switches to screen 17 instead of popping.
        if (creditsReturnToMenu)
        {
          creditsReturnToMenu = false;
          switchScreen(17, 0, false);
          return;
        }
        popState();
      }
      return;
    }
    if (event == 3)
    {
      drawLayer(stateLayers[state], 0, 0);
      // Each page is its own text, 15616 plus the page number, for pages 0 to 17.
      byte[] text = getText(15616 + creditsPage);
      if (creditsScroll == 0)
      {
        drawTarget = backBufferGraphics;
        layerFlags[stateLayers[state]] |= 1;
        // The layer is drawn 76 px higher so that back-buffer row 0 matches screen row 76, where
        // the buffer is copied below.
        drawLayer(stateLayers[state], 0, -76);
        drawTarget.setClip(0, 0, 176, 114);
        drawTarget.clipRect(0, 0, 176, 114);
        creditsLinesShown = ((byte)drawTextBlock(text, 0, 10, 176, 104, 585, creditsLine));
        drawTarget = graphics;
      }
      // Only the first creditsScroll pixels of the rendered block are shown, so the text is
      // revealed from the left as the animation moves across.
      graphics.setClip(0, 76, creditsScroll - 0, 114);
      graphics.clipRect(0, 76, creditsScroll - 0, 114);
      graphics.drawImage(backBuffer, 0, 76, 20);
      drawAnimation(creditsAnimation, creditsScroll, 76);
      creditsScroll += 3;
      // The reveal grows 3 px per frame, so each block of lines is shown for 91 frames (0 to 270)
      // before the next block is rendered.
      if (creditsScroll >= 272)
      {
        creditsScroll = 0;
        byte lineCount = (byte)fonts[1].countLines(text, 176);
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
            setState(265);
            return;
          }
          creditsPage++;
        }
        layerFlags[stateLayers[state]] |= 1;
      }
      return;
    }
    if (event == 0)
    {
      setScreenMode(6);
      setBackground(6, -1);
      byte[] version = ((MIDlet)midlet).getAppProperty("MIDlet-Version").getBytes();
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
      creditsAnimation = createAnimation(uiSprites[8], 0, creditsScroll, 76, 2, 0, 2, false, false, -1, -1, 0);
      setAnimationVisible(creditsAnimation, false);
      // Any event 9 already pending is dropped so that it cannot close the credits at once.
      consumeEvent(9);
      return;
    }
    if (event == 1)
    {
      if (creditsAnimation != -1)
      {
        stopAnimation(creditsAnimation);
        resetAnimation(creditsAnimation);
        creditsAnimation = -1;
      }
      unloadResource(61);
      return;
    }
    int animation;
    boolean visible;
    if (event == 5)
    {
      animation = creditsAnimation;
      visible = true;
    }
    else
    {
      if (event != 4) {
        return;
      }
      animation = creditsAnimation;
      visible = false;
    }
    setAnimationVisible(animation, visible);
  }
  
  private static void pushDialog(int dialogType, int titleId, int textId)
  {
    // every dialog entry is 13 shorts, copied from the template
    System.arraycopy(dialogTemplate, 0, dialogStack, dialogCount * 13, 13);
    // An argument of -1 keeps the value from the template.
    if (dialogType != -1) {
      dialogStack[(dialogCount * 13 + 0)] = ((short)dialogType);
    }
    if (titleId != -1) {
      dialogStack[(dialogCount * 13 + 1)] = ((short)titleId);
    }
    if (textId != -1) {
      dialogStack[(dialogCount * 13 + 2)] = ((short)textId);
    }
    if (viewportY + 25 != -1) {
      dialogStack[(dialogCount * 13 + 7)] = ((short)(viewportY + 25));
    }
    pushScreen(11);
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
      measureFrame(uiSprites[6], iconFrame, 0);
      iconHeight = frameRect[3];
      // An icon also takes its own width plus a 2 px gap from the text width.
      textWidth -= frameRect[2] + 2;
    }
    if (titleId >= 0)
    {
      setFontColor(fonts[1], 12);
      int lines = fonts[1].countLines(getText((short)titleId), textWidth);
      // Block height is lines times line height, plus 4, plus the spacing between lines. For
      // example, 3 lines of 12 px with spacing 2 give 36 + 4 + 4 = 44.
      titleHeight = (lines * fonts[1].lineHeights[0] & 0xff) + 4 + (lines - 1) * fonts[1].lineSpacing;
    }
    if (textId >= 0)
    {
      setFontColor(fonts[0], 4);
      int lines = fonts[0].countLines(getText((short)textId), textWidth);
      textHeight = (lines * fonts[0].lineHeights[0] & 0xff) + 4 + (lines - 1) * fonts[0].lineSpacing;
    }
    // The icon sits beside the text, so the larger of the two heights counts.
    int height = iconHeight > titleHeight + textHeight ? iconHeight : titleHeight + textHeight;
    if (options > -1)
    {
      height += 8;
      // The option font comes from the low 2 bits of field 5 of the top dialog, so a dialog must
      // already be pushed.
      int font = dialogStack[((dialogCount - 1) * 13 + 5)] & 3;
      for (int item = listFirstVisible[currentList]; item < listEnd[currentList]; item++)
      {
        int lines = fonts[font].countLines(getText(listTexts[currentList][item]), width);
        int itemHeight = (lines * fonts[font].lineHeights[0] & 0xff) + (lines - 1) * fonts[font].lineSpacing;
        if (item < listEnd[currentList] - 1) {
          // Items are separated by 4 px, with no gap after the last one.
          itemHeight += 4;
        }
        // Options are added from the first visible item only while the total stays within the
        // height limit in field 9 of the top dialog. The first item that would overflow ends the
        // list.
        if (height + itemHeight > dialogStack[((dialogCount - 1) * 13 + 9)]) {
          break;
        }
        height += itemHeight;
      }
    }
    // A further 12 px is added for the frame.
    height += 12;
    return clamp(height, 0, height);
  }
}
