import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Runs one command against the current slot. Command 3 does nothing until a command 2 has run
	 * for that slot. The first command 2 also runs command 5 first. Commands 6 and 7 build on 4
	 * and 5.
	 */
	public static void handleCommand(int index, int command)
	{
		clipGraphics = graphics;
		// DIRTY_FLAG is the sign bit of the slot word. Until it is set, nothing from the shared
		// dispatch onward runs for command 3.
		if (command == 3 && ((slotFlags[currentSlot] & DIRTY_FLAG) == 0))
			return;
		else if (command == 2 && ((slotFlags[currentSlot] & DIRTY_FLAG) == 0))
		{
			// The flag is set before recursing, so the nested command 5 does not pass through this
			// branch again.
			slotFlags[currentSlot] |= DIRTY_FLAG;
			handleCommand(index, 5);
		}

		// STATE_MASK strips the sign bit, so the dispatch sees only the state number.
		dispatchCommand(slotFlags[currentSlot] & STATE_MASK, index, command);

		switch (command)
		{
			case 1:
				cardIndexes[index] = -1;
				break;
			case 2:
				applyHeldKey();
				updateAnimations();
				updateAllSprites();
				if (dialogTimer > 0)
				{
					dialogTimer--;
					applyFlags(index);
				}
				break;
			case 3:
				drawCurrentSound();
				drawEffects();
				flushLayers();
				if (doorCount >= 0)
					updateWipe();
				if (needsRedraw)
				{
					if (lastEvent < 0)
						drawHint();
					else
						lastEvent--;
				}
				break;
			case 4:
				// Saves the cursor so that command 7 can restore it.
				frameCounts[activeSlot] = cursorIndexes[activeSlot];
				clearKeys();
				setVisible(anchorX, false);
				setVisible(anchorY, false);
				setVisible(lastItem, false);
				setVisible(lastTarget, false);
				if (focusSlot != -1)
				{
					setHidden(focusSlot);
					clearLocked(focusSlot);
					focusSlot = -1;
				}
				break;
			case 5:
				applyFlags(index);
				clearKeys();
				break;
			case 6:
				handleCommand(index, 4);
				SoundPlayer.stopAll();
				break;
			case 7:
				handleCommand(index, 5);
				// In states 0, 3, 6, 10 and 11, or while counts[5] is 2, no action is started.
				if ((slotFlags[currentSlot] & STATE_MASK) != 0 && (slotFlags[currentSlot] & STATE_MASK) != 3 && (slotFlags[currentSlot] & STATE_MASK) != 6 && (slotFlags[currentSlot] & STATE_MASK) != 11 && (slotFlags[currentSlot] & STATE_MASK) != 10 && counts[5] != 2)
				{
					if (currentLevel != -1)
						runAction(12, 0);
					else
						if (actionState == 0)
							runAction(20, 0);
						else
							if (actionState != -1)
								runAction(19, 0);
				}
				// The next two command-2 ticks each call applyFlags again.
				dialogTimer = 2;
				cursorIndexes[activeSlot] = frameCounts[activeSlot];
				break;
		}

	}


	public static Thread gameThread;
	public static Graphics graphics;
	public static boolean running = true;
	public static int frameCount;
	public static long frameStamp;

	public static int currentSlot;
	public static int[] slotFlags;
	public static int[] dataOffsets;
	public static byte[][][] groupCache;
	public static int[] animationSteps;
	public static int cursorX2, cursorY2, gameState, curPosY, idleTimer;
	public static boolean needsRedraw;
	public static int scrollX, scrollY, lastIndex, clipH3, score;
	public static int counterTicks = 0;
	public static byte[] keyBuffer = new byte[14];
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
	public static int cursorLimit, cursorX3;
	public static Graphics clipGraphics;
	public static int currentLevel, cameraOffsetX, ammo, boardX, boardWidth, bossHp, bossMaxHp, gridWidth, gridHeight;
	public static int bannerOffset;
	public static int screenWidth, screenHeight;
	public static int clipX, clipY, clipW, clipH;
	public static int drawY = 0;
	public static int anchorX2 = 0;
	public static int anchorY2 = 0;
	public static int ammoCount;
	public static int accumulator;
	public static int activeTab, activeItem, doorCount;
	public static int[] counts;
	public static int actionState;
	public static BitmapFont[] spriteBank;
	public static int lastItem, lastTarget, anchorX, anchorY;
	public static int[] cardIndexes;
	public static int dialogTimer;
	public static int[] cursorIndexes;
	public static int[] frameCounts;
	public static byte activeSlot;
	public static int focusSlot;
	public static int curProfile;
	public static int anchorX3, anchorY4;
	public static short[] commandArgs;
	public static int lastEvent = -1;
	public static String errorLog = "";
	public static int logIndex;
	public static int[] freeList = new int[32];
	public static BitmapFont[] slotRenderers = new BitmapFont[32];
	public static byte[] slotKindIds = new byte[32];
	public static short[] slotStartX = new short[32];
	public static short[] slotStartY = new short[32];
	public static byte[] slotFlagA = new byte[32];
	public static byte[] slotFlagB = new byte[32];
	public static byte[] slotDelays = new byte[32];
	public static byte[] slotFlagD = new byte[32];
	public static byte[] slotFlagE = new byte[32];
	public static short[] slotCurX = new short[32];
	public static short[] slotCurY = new short[32];
	public static short[] slotOutX = new short[32];
	public static short[] slotOutY = new short[32];
	public static short[] slotOutW = new short[32];
	public static short[] slotOutH = new short[32];
	public static byte[] slotNextFrames = new byte[32];
	public static byte[] slotNextModes = new byte[32];
	public static short[] slotEvents = new short[32];
	public static short[] slotEventsA = new short[32];
	public static short[] slotEventsB = new short[32];
	public static byte[] slotFlagsBits = new byte[32];
	public static byte[] slotAlpha = new byte[32];
	public static int[] rangeTable = new int[4];
	public static int[] counterTable = new int[20];
	public static int eventCount;

	/**
	 * Same target as computeScroll, but the view jumps there with no easing.
	 */
	private static void centerOn(int x, int y)
	{
		computeScroll(x, y);
		bossHp = gridWidth;
		bossMaxHp = gridHeight;
	}

	private static void computeScroll(int x, int y)
	{
		// The limits are pulled in by half a screen because gridWidth and gridHeight are view
		// centres, not edges.
		gridWidth = clamp(x, anchorX2 + (screenWidth >> 1), anchorY2 - (screenWidth >> 1));
		gridHeight = clamp(y, (screenHeight >> 1), drawY - (screenHeight >> 1));
	}

	/**
	 * Moves the current centre (bossHp, bossMaxHp) toward the target by a twelfth of the gap,
	 * rounded away from zero and at least 1. It always lands exactly. For example, a gap of 30
	 * gives 30/12 = 2 with remainder 6, so the step is 3; a gap of 5 gives step 1; a gap of -25
	 * gives step -3.
	 */
	private static void easeScrollStep()
	{
		int step;
		if (bossHp != gridWidth)
		{
			int delta = gridWidth - bossHp;
			if ((step = delta / 12) == 0)
				step = (delta < 0) ? -1 : 1;
			else if (delta % 12 != 0)
				step = (delta < 0) ? (step - 1) : (step + 1);
			bossHp += step;
		}
		if (bossMaxHp != gridHeight)
		{
			int delta = gridHeight - bossMaxHp;
			if ((step = delta / 12) == 0)
				step = (delta < 0) ? -1 : 1;
			else if (delta % 12 != 0)
				step = (delta < 0) ? (step - 1) : (step + 1);
			bossMaxHp += step;
		}
	}

	/**
	 * Sets the origin to minus one view. The next scrollTo then redraws a full view: startX starts
	 * at 0 and is raised to targetX, which covers viewCols columns.
	 */
	private static void recenterView()
	{
		cursorLimit = -animTick / tileWidth;
		cursorX3 = -bufferHeight / tileHeight;
	}

	/**
	 * True while the forced full redraw from recenterView is still pending.
	 */
	private static boolean isAtCenter()
	{
		return (cursorLimit == (-animTick / tileWidth) && cursorX3 == (-bufferHeight / tileHeight));
	}

	/**
	 * Draws only the columns and rows exposed by moving the tile origin from (cursorLimit,
	 * cursorX3) to the target. A jump larger than a view is capped at one view. Example: viewCols
	 * 11, origin 5, target 7 gives columns 16..18, the two entering on the right.
	 */
	private static void scrollTo(int targetX, int targetY, boolean dirtyOnly)
	{
		int viewCols = animTick / tileWidth;
		int viewRows = bufferHeight / tileHeight;

		// Negative sub-tile remainder of the view's left edge, so a partly visible first tile
		// starts off-screen. Example: bossHp 100, screenWidth 176, tileWidth 16: (100-88)%16 = 12,
		// so the offset is -12.
		int offsetX = -((bossHp - (screenWidth >> 1)) % tileWidth);
		int offsetY = -((bossMaxHp - (screenHeight >> 1)) % tileHeight);
		int startX = targetX;
		int endX = targetX;
		int startY = targetY;
		int endY = targetY;
		if (cursorLimit < targetX)
		{
			startX = cursorLimit + viewCols;
			endX = targetX + viewCols;
			if (startX < endX - viewCols)
				startX = endX - viewCols;
			if (endX > itemCount2)
				endX = itemCount2;
		}
		else if (targetX < cursorLimit)
		{
			endX = cursorLimit;
			startX = targetX;
			if (endX > startX + viewCols)
				endX = startX + viewCols;
			if (startX < 0)
				startX = 0;
		}
		if (cursorX3 < targetY)
		{
			startY = cursorX3 + viewRows;
			endY = targetY + viewRows;
			if (startY < endY - viewRows)
				startY = endY - viewRows;
			if (endY > tileHeight2)
				endY = tileHeight2;
		}
		else if (targetY < cursorX3)
		{
			endY = cursorX3;
			startY = targetY;
			if (endY > startY + viewRows)
				endY = startY + viewRows;
			if (startY < 0)
				startY = 0;
		}
		// The origin is updated before drawing, and all passes below use the target.
		cursorLimit = targetX;
		cursorX3 = targetY;
		// dirtyOnly draws into the wrapping back buffer. The row passes are split so that a corner
		// exposed both horizontally and vertically is drawn only once: rows above the new band,
		// then the new rows across the full view width, then rows below it.
		if (dirtyOnly)
		{
			int row;
			if (startX < endX)
			{
				int rowEnd = startY;
				if (startY > tileHeight2)
					rowEnd = tileHeight2;
				int rowStart = targetY;
				if (rowStart < 0)
					rowStart = 0;
				for (row = rowStart; row < rowEnd; row++)
					drawTileRow(startX, endX, row);
			}
			if (startY < endY)
			{
				int colEnd = targetX + viewCols;
				if (colEnd > itemCount2)
					colEnd = itemCount2;
				for (row = startY; row < endY; row++)
					drawTileRow(targetX, colEnd, row);
			}
			if (startX < endX)
			{
				int rowEnd = targetY + viewRows;
				if (rowEnd > tileHeight2)
					rowEnd = tileHeight2;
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
					tileId = frameData[row][column];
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
		byte tileId = frameData[row][col];
		// Positions wrap modulo the buffer size, so the back buffer acts as a ring. Example: col
		// 12, tileWidth 16, animTick 176 gives 192%176 = 16.
		int pixelX = col * tileWidth % animTick;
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
			currentPanel.drawChar(g, tileId & 0x3F, tx, ty, (tileId & 192) >> 6);
		}
		else
		{
			g.setColor(commandArgs[0]);
			g.fillRect(tx, ty, tileWidth, tileHeight);
		}
	}


	private static void drawTiledBackground(int startX, int y, int stepX)
	{
		int i = 0;
		int count = itemCount2 / tileWidth2;
		int tileW = tileWidth2 * tileWidth;
		int tileH = tileHeight2 * tileHeight;
		int currentX = startX;
		while (i < count)
		{
			clipGraphics.setClip(currentX, y, tileW, tileH);
			clipGraphics.clipRect(currentX, y, tileW, tileH);
			clipGraphics.drawImage(background, startX, y, 20);
			startX += stepX;
			currentX = startX + tileW;
			i++;
		}
	}

	private static void drawBorderStrip(int x, int y, int width, int height)
	{
		int imageY = -((bossMaxHp + accumulator) - (screenHeight >> 1)) % bufferHeight;
		imageY += bannerOffset;
		// The buffer is wrapped, so it is drawn four times, shifted by one buffer width and
		// height, to cover the seam anywhere in the strip. Anchor 20 is TOP|LEFT.
		int imageX = -((bossHp + ammoCount) - 88) % animTick;
		y = clamp(y, clipY, clipY + screenHeight - height);
		clipGraphics.setClip(x, y, width, height);
		clipGraphics.clipRect(x, y, width, height);
		clipGraphics.drawImage(background, imageX, imageY, 20);
		clipGraphics.drawImage(background, imageX + animTick, imageY, 20);
		clipGraphics.drawImage(background, imageX, imageY + bufferHeight, 20);
		clipGraphics.drawImage(background, imageX + animTick, imageY + bufferHeight, 20);
	}

	private static void setTileRenderer(int resourceId, int palette)
	{
		currentPanel = createSprite(resourceId, palette, true, false);
		currentPanel.currentPalette = palette;
	}

	private static void resetSlots()
	{
		logIndex = 0;
		for (int i = 0; i < 32; i++)
		{
			freeList[i] = i;
			slotRenderers[i] = null;
		}
	}

	private static int allocDefaultSprite()
	{
		return allocSprite(null, 0, 0, 0, 0, 0, 0, true);
	}

	/**
	 * freeList[0..logIndex) holds the live slot ids, and the entries from logIndex up are free.
	 * Returns -1 when all 32 slots are taken; every per-slot setter ignores a negative id.
	 */
	private static int allocSpriteFull(BitmapFont renderer, int kind, int x, int y, int frame, int group, int variant,
			boolean flagA, boolean flagB, int nextFrame, int nextMode, int events)
	{
		if (logIndex >= 32)
			return -1;
		/* take next free slot */
		int slot = freeList[logIndex];
		logIndex++;
		/* clear */
		slotCurX[slot] = 0;
		slotCurY[slot] = 0;
		slotOutX[slot] = 0;
		slotOutY[slot] = 0;
		slotOutW[slot] = 0;
		slotOutH[slot] = 0;
		slotEventsA[slot] = 0;
		slotEventsB[slot] = 0;
		slotFlagsBits[slot] = 0;
		/* configure */
		configureSprite(slot, renderer, kind, x, y, frame, group, variant, flagA, flagB, nextFrame, nextMode, events);
		return slot;
	}

	private static int allocSprite(BitmapFont renderer, int kind, int x, int y, int frame, int group, int variant,
			boolean initPos)
	{
		return allocSpriteFull(renderer, kind, x, y, frame, group, variant, initPos, false, -1, -1, 0);
	}

	/**
	 * The renderer must be stored before setFrame, which reads it to load the first frame delay.
	 * The bits for flagA and flagB are only ORed in, which relies on the allocator having zeroed
	 * slotFlagsBits.
	 */
	private static void configureSprite(int id, BitmapFont s, int kind, int x, int y, int frame, int group, int variant,
			boolean flagA, boolean flagB, int subIndex, int groupFrames, int viewOffset)
	{
		if (id < 0)
			return;
		slotRenderers[id] = s;
		slotKindIds[id] = (byte) kind;
		slotStartX[id] = (short) x;
		slotStartY[id] = (short) y;
		setFrame(id, frame, 0);
		slotFlagD[id] = (byte) group;
		slotFlagE[id] = (byte) variant;
		slotFlagsBits[id] |= flagA ? 1 : 0;
		slotFlagsBits[id] |= flagB ? 2 : 0;
		// Slot bits: 4 stops updates, 8 hides or finishes, 16 queues release, 32 marks a change,
		// 64 shows.
		slotFlagsBits[id] |= 64;
		slotNextFrames[id] = (byte) subIndex;
		slotNextModes[id] = (byte) groupFrames;
		slotEvents[id] = (short) viewOffset;
		setSpriteMode(id, 0);
	}

	private static void setVisible(int id, boolean visible)
	{
		if (id < 0)
			return;
		slotFlagsBits[id] = (byte) (visible ? slotFlagsBits[id] | 64 : slotFlagsBits[id] & ~64);
		slotFlagsBits[id] |= 32;
	}

	private static int getSpriteFrame(int id)
	{
		if (id < 0)
			return 0;
		return slotFlagA[id];
	}

	private static BitmapFont getSprite(int id)
	{
		if (id < 0)
			return null;
		return slotRenderers[id];
	}

	private static void setFrame(int id, int group, int subIndex)
	{
		if (id < 0)
			return;
		slotFlagA[id] = (byte) group;
		slotFlagB[id] = (byte) subIndex;
		slotDelays[id] = 0;
		if (slotRenderers[id] != null)
			slotDelays[id] = (byte) slotRenderers[id].getFrameHeight(group, subIndex);
		slotFlagsBits[id] |= 32;
	}

	private static void setHidden(int id)
	{
		if (id < 0)
			return;
		slotFlagsBits[id] |= 8;
	}

	private static boolean isSpriteVisible(int id)
	{
		if (id < 0)
			return false;
		else if ((slotFlagsBits[id] & 0x40) != 0)
			return true;
		else
			return false;
	}

	private static void setLocked(int id)
	{
		if (id < 0)
			return;
		slotFlagsBits[id] |= 4;
	}

	private static void clearLocked(int id)
	{
		if (id < 0)
			return;
		slotFlagsBits[id] &= ~4;
	}

	private static void setPosition(int id, int x, int y)
	{
		if (id < 0)
			return;
		slotStartX[id] = (short) x;
		slotStartY[id] = (short) y;
	}

	/**
	 * index is a position in freeList, not a slot id. The freed id is swapped with the last live
	 * one, so list order changes.
	 */
	private static void freeSprite(int index)
	{
		if (logIndex > 0)
		{
			logIndex--;
			int id = freeList[index];
			freeList[index] = freeList[logIndex];
			freeList[logIndex] = id;
			slotRenderers[id] = null;
		}
	}

	private static void setSpriteMode(int id, int mode)
	{
		if (id < 0)
			return;
		slotAlpha[id] = (byte) mode; // clip region applied when the sprite is drawn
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
		if ((slotFlagsBits[id] & 4) != 0)
			return;
		boolean invisible = (slotFlagsBits[id] & 8) != 0;
		if (invisible)
			slotFlagsBits[id] |= 16;
		if ((renderer = slotRenderers[id]) == null || invisible)
			return;
		for (int transIterations = 1;; transIterations = 1)
		{
			while (transIterations > 0)
			{
				slotDelays[id]--;
				if (slotDelays[id] <= 0)
				{
					int frameHeight = slotFlagB[id] + 1;
					int groupH = renderer.getFrameKind(slotFlagA[id]);
					slotFlagsBits[id] |= 32;
					// Past the last frame: mode 2 loops, 1 chains to the queued sequence or else
					// finishes, and 3 holds the last frame and stops further updates.
					if (frameHeight >= groupH)
					{
						// end of sequence: 1 chains to the queued sequence or finishes, 2 loops, 3 holds the last frame
						switch (slotFlagE[id])
						{
							case 2:
								frameHeight = 0;
								slotDelays[id] = (byte) renderer.getFrameHeight(slotFlagA[id], 0);
								queueEvent(slotEvents[id]);
								break;
							case 1:
								if (slotNextFrames[id] != -1)
								{
									frameHeight = 0;
									slotFlagA[id] = slotNextFrames[id];
									slotFlagE[id] = slotNextModes[id];
									slotNextFrames[id] = -1;
									slotDelays[id] = (byte) renderer.getFrameHeight(slotFlagA[id], 0);
								}
								else
								{
									slotFlagsBits[id] |= 8;
									queueEvent(slotEvents[id]);
								}
								break;
							case 3:
								frameHeight = groupH - 1;
								slotDelays[id] = (byte) renderer.getFrameHeight(slotFlagA[id], frameHeight);
								slotFlagsBits[id] |= 4;
								queueEvent(slotEvents[id]);
								break;
						}
						slotFlagB[id] = (byte) frameHeight;
					}
					else
					{
						// Frame records are 5 bytes each. Byte 4, bit 16 fires slotEventsA and bit
						// 32 fires slotEventsB when that frame is entered.
						int metaIndex = (renderer.frameStarts[slotFlagA[id]] + frameHeight) * 5;
						byte meta = renderer.frameData[metaIndex + 4];
						if ((meta & 16) != 0)
							queueEvent(slotEventsA[id]);
						if ((meta & 32) != 0)
							queueEvent(slotEventsB[id]);
						slotFlagB[id] = (byte) frameHeight;
						slotDelays[id] = (byte) renderer.getFrameHeight(slotFlagA[id], frameHeight);
					}
				}
				if (--transIterations <= 0)
					continue;
				if ((slotFlagsBits[id] & 12) == 0)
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
			if (errorLog == "")
				errorLog = "19:" + e.toString();
		}
	}

	private static void updateSpritesByLayer(int layer)
	{
		int i = 0;
		// i only advances when nothing was freed, because freeSprite moves the last live slot into
		// position i.
		while (i < logIndex)
		{
			int slot = freeList[i];
			if ((slotFlagsBits[slot] & 16) != 0)
				freeSprite(i);
			else
				i++;
		}
		for (i = 0; i < logIndex; i++)
		{
			int slot = freeList[i];
			if (layer == -1 || layer == slotFlagD[slot])
				updateSprite(slot);
		}
	}

	private static void refreshLayer(int layer)
	{
		updateLayer(layer, true);
	}

	private static void updateLayer(int layer, boolean clipPerSprite)
	{
		for (int i = 0; i < logIndex; i++)
		{
			int slot = freeList[i];
			if (slotFlagD[slot] != layer)
				continue;
			BitmapFont renderer;
			if ((renderer = slotRenderers[slot]) != null && (slotFlagsBits[slot] & 8) == 0
					&& (slotFlagsBits[slot] & 64) != 0)
			{
				byte oldPalette = slotKindIds[slot];
				int rendererIndex = renderer.currentPalette;
				// The renderer palette is switched to the slot's kind for this draw and then
				// restored.
				renderer.currentPalette = oldPalette;
				if (clipPerSprite)
					setClipRegion(graphics, slotAlpha[slot]);
				renderer.drawFrame(graphics, slotFlagA[slot], slotFlagB[slot], slotStartX[slot], slotStartY[slot], 0, 0, 0);
				if (oldPalette != rendererIndex)
					renderer.currentPalette = rendererIndex;
				slotCurX[slot] = slotStartX[slot];
				slotCurY[slot] = slotStartY[slot];
				renderer.computeFrameBounds(rangeTable, slotFlagA[slot], slotFlagB[slot], 0, 0, 0, 0, 0);
				// Frame bounds are fixed-point with 8 fractional bits. For example, -2048 >> 8 is
				// -8 px. Hidden slots get an empty box.
				slotOutX[slot] = (short) (slotStartX[slot] + (rangeTable[0] >> 8));
				slotOutY[slot] = (short) (slotStartY[slot] + (rangeTable[1] >> 8));
				slotOutW[slot] = (short) (rangeTable[2] - rangeTable[0] >> 8);
				slotOutH[slot] = (short) (rangeTable[3] - rangeTable[1] >> 8);
			}
			else
			{
				slotOutX[slot] = 0;
				slotOutY[slot] = 0;
				slotOutW[slot] = (short) 0;
				slotOutH[slot] = (short) 0;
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

	private static void hideSpritesOf(BitmapFont s, int frame)
	{
		for (int i = 0; i < logIndex; i++)
		{
			int slot = freeList[i];
			if (slotRenderers[slot] == s && (slotFlagA[slot] == frame || frame == -1))
				slotFlagsBits[slot] |= 8;
		}
	}

	private static void queueEvent(int code)
	{
		enqueueEvent(code);
	}

	private static void setClipRegion(Graphics g, int condition)
	{
		switch (condition)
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
				g.setClip(anchorX3 + 1, anchorY4 + 1, 22, 88);
				g.clipRect(anchorX3 + 1, anchorY4 + 1, 22, 88);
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
		counterTable[eventCount] = code;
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
		if (((counterTable[idx]) & 512) == 0)
			removeEvent(idx);
		return true;
	}

	private static int findEvent(int code)
	{
		// Matching uses only the low 8 bits, so flag bits do not affect lookup.
		int code2 = code & 255;
		for (int i = 0; i < eventCount; i++)
		{
			if ((counterTable[i] & 255) == code2)
				return i;
		}
		return -1;
	}

	private static void removeEvent(int index)
	{
		eventCount--;
		for (; index < eventCount; index++)
			counterTable[index] = counterTable[index + 1];
	}

	private static void drainEvents(int code)
	{
		while (consumeEvent(code))
			;
	}
}
