import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static GloftCCUN midlet;

	public static Thread gameThread;

	public static Graphics graphics;

	public static int frameCount;

	public static int currentSlot;

	/**
	 * dataOffsets[n] is where slot n's parameters start in dataBytes.
	 */
	public static int[] dataOffsets;

	public static byte[] dataBytes;

	public static int dataPos;

	public static BitmapFont[] sprites = new BitmapFont[3];

	public static int cursorX2;

	public static int cursorY2;

	public static int gameState;

	public static int idleTimer;

	public static boolean needsRedraw;

	public static int scrollX;

	public static int scrollY;

	public static int lastIndex;

	public static int stateTimer;

	public static int nextState;

	public static int counterTicks = 0;

	public static byte[][] cachedBlobs = new byte[14][];

	public static Graphics backBuffer;

	public static int midletState;

	public static int tileWidth;

	public static int tileHeight;

	public static byte[][] frameData;

	public static int tileWidth2;

	public static int tileHeight2;

	public static Graphics clipGraphics;

	public static int areaX;

	public static int areaY;

	public static int areaWidth;

	public static boolean awaitingInput;

	public static BitmapFont cursorSprite;

	public static short[] textOffsets;

	public static int pendingEvent;

	public static int triggerId;

	public static int saveSlot;

	public static int leftSlotState;

	public static boolean paused;

	public static int statusX;

	public static int statusY;

	public static int statusWidth;

	public static int barX;

	public static int bannerOffset;

	public static int screenWidth;

	public static int screenHeight;

	public static int heldKeys;

	public static int pressedKeys;

	public static int releasedKeys;

	public static int lastKeyCode;

	public static int repeatCount;

	public static int repeatTimer;

	public static int leftSoftLabel;

	public static int rightSoftLabel;

	public static int saveCounter;

	public static int[] eventQueue;

	public static int[] iconSizes;

	public static int dirtyFlags;

	public static BitmapFont[] itemSprites;

	public static BitmapFont[] uiSprites;

	public static BitmapFont[] buttonSprites;

	public static short[] counters;

	public static boolean screenDirty;

	public static boolean layoutDirty;

	public static boolean inputLocked;

	public static byte musicVolume;

	public static byte cursorLevel;

	public static byte moveDirection;

	public static int anchorX;

	public static int anchorY;

	public static short[][] textTables;

	public static short[][] dataTables;

	public static int[] cardIndexes;

	public static int[] flags;

	public static int[] activeBits;

	public static int menuOffset;

	public static int menuCount;

	public static int menuTop;

	public static short[][] cellTiles;

	public static int[] cursorIndexes;

	public static byte activeSlot;

	public static int objectCount;

	public static int objectFirst;

	public static int objectLast;

	public static byte optionA;

	public static byte leftover;

	public static int popupX;

	public static int popupY;

	public static int popupWidth;

	public static int popupHeight;

	public static short[] keyMap;

	public static boolean dialogActive;

	public static short[] entries;

	public static short[][] groups;

	public static short[][] pageEntries;

	public static short[] commandArgs;

	public static byte optionFlags;

	public static int bonusY;

	public static boolean boardReady;

	public static boolean timerFlag;

	public static int currentCard;

	public static int inputPhase;

	public static int cardIndex;

	public static int[] cardIds;

	public static int[] cardValues;

	public static int progressCell;

	public static int matchScore;

	public static int[] shuffleBuffer;

	public static boolean matchReached;

	public static boolean blinkPhase;

	public static boolean animActive;

	public static boolean matchExpected;

	public static boolean hintPending;

	public static int coordX;

	public static int coordY;

	public static byte gridRows;

	public static byte colCount2;

	public static int cellDelay;

	public static short[] animData;

	// Dialog entries are 13 shorts each: text ids at 0 and 1, icon at 2, flags at 3, x, y and width at 6 to 8.
	public static short[] cardTable;

	/**
	 * Number of open dialogs, from 0 to 16. The top dialog's entry in cardTable starts at
	 * (dialogDepth - 1) * 13.
	 */
	public static int dialogDepth;

	public static int activeSprite2;

	public static short[][] cardGrid2;

	public static int dialogHeight;

	/**
	 * Paints only while bit 8 of dirtyFlags is set and clears that bit at the end, so each redraw
	 * request paints once.
	 */
	private static void drawWindow(int x, int y, int w, int h, int attribs,
			int textLines, int labelLines, int icon, int listItems)
	{
		if ((GameCanvas.dirtyFlags & 8) != 8)
		{
			return;
		}

		int minItemY = 0;
		int minItemH = 0;
		int tmpIconX = 0;
		int tmpIconY = 0;
		GameCanvas.drawPanel(x, y, w, h, -1, -1, false);

		int textX = x + 4;
		int textW = w - 4 - 4;
		int textY = y + 6;
		int textH = h - 6 - 6;

		if (icon > -1)
		{
			// The icon sits at the left, centered vertically. The text moves right by the icon's
			// width plus 2, and minItemY records where a list may start below the icon.
			GameCanvas.measureSprite(GameCanvas.uiSprites[6], icon, 0);
			GameCanvas.setVisible(GameCanvas.activeSprite2, true);
			GameCanvas.setPosition(GameCanvas.activeSprite2, textX, textY
					+ (textH >> 1)
					- (GameCanvas.iconSizes[3] >> 1));
			textX = textX + (GameCanvas.iconSizes[2] + 2);
			textW = textW - (GameCanvas.iconSizes[2] + 2);
			minItemY = textY + (GameCanvas.iconSizes[3] + 4);
			minItemH = textH - (GameCanvas.iconSizes[3] + 4);
		}

		int pageLines;

		if (textLines > -1)
		{
			// The low two bits of the style pick the font in sprites: 1 for both values here and 0
			// for the label's 580. The height math below must index the same font.
			pageLines = 589;

			if (labelLines < 0 && listItems < 0)
			{
				pageLines = 2637;
			}

			int lineCount = GameCanvas.drawBlob(textLines, textX, textY, textW,
					textH, pageLines);
			// Advances past the drawn block: lines times glyph height, a 4 pixel gap, and spacing
			// between lines. Two lines of height 10 with spacing 2 take 20 + 4 + 2 = 26.
			textY = textY + ((lineCount
					* GameCanvas.sprites[pageLines & 3].glyphHeights[0] & 0xFF)
					+ 4)
					+ (lineCount - 1)
					* GameCanvas.sprites[pageLines & 3].lineSpacing;
			textH = textH - ((lineCount
					* GameCanvas.sprites[pageLines & 3].glyphHeights[0] & 0xFF)
					+ 4)
					- (lineCount - 1)
					* GameCanvas.sprites[pageLines & 3].lineSpacing;
		}

		if (labelLines > -1)
		{
			pageLines = GameCanvas.drawBlob(labelLines, textX, textY, textW,
					textH, 580);
			textY = textY + ((pageLines * GameCanvas.sprites[0].glyphHeights[0] & 0xFF) + 4)
					+ (pageLines - 1) * GameCanvas.sprites[0].lineSpacing;
			textH = textH - ((pageLines * GameCanvas.sprites[0].glyphHeights[0] & 0xFF) + 4)
					- (pageLines - 1) * GameCanvas.sprites[0].lineSpacing;
		}

		if (listItems > -1)
		{
			// If the icon reaches lower than the text above, the list starts below the icon
			// instead.
			if (icon > -1 && minItemY > textY)
			{
				textY = minItemY;
				textH = minItemH;
			}

			GameCanvas.drawMenuEntries(textX, textY, textW, textH, attribs);
		}

		GameCanvas.dirtyFlags &= -9;
	}

	/**
	 * The top dialog's entry starts at (dialogDepth - 1) * 13. Every action except 0 therefore
	 * expects dialogDepth to be at least 1.
	 */
	private static void handleAction(int slot, int action)
	{
		int doAction;

		if (action != 2)
		{
			if (action == 3)
			{
				GameCanvas.applyHeldKeys();

				if (GameCanvas.awaitingInput)
				{
					GameCanvas.applyClip(7, 0, 0);
				}

				if ((GameCanvas.dirtyFlags & 15) == 15)
				{
					GameCanvas.processEvent(slot, 15);
					GameCanvas.dirtyFlags |= 8;

					if ((GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 3] & 2) == 2)
					{
						GameCanvas
								.fillStripes(
										0,
										GameCanvas.barX,
										GameCanvas.bannerOffset,
										GameCanvas.screenWidth,
										GameCanvas.screenHeight, 2);
					}
				}

				GameCanvas.setClipRegion(GameCanvas.clipGraphics, 0);
				GameCanvas.activeSlot = 1;
				drawWindow(
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 6],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 7],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 8],
						GameCanvas.dialogHeight,
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 5],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 0],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 1],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 2],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 10]);

				if ((GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 3] & 1) == 1)
				{
					GameCanvas.flags[12] |= 1;
					GameCanvas.applyClip(12,
							141,
							GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 7]
									+ GameCanvas.dialogHeight + 2);
				}

				return;
			}

			if (action == 0)
			{
				// Depth stays within 0 to 16. Pushing at 16 leaves the depth at 16, so no further
				// entry becomes the top.
				GameCanvas.dialogDepth = GameCanvas.clamp(GameCanvas.dialogDepth + 1, 0, 16);
				GameCanvas.dialogActive = true;
				return;
			}

			if (action == 1)
			{
				// The icon sprite is released only if one was allocated; -1 marks none.
				if (GameCanvas.activeSprite2 != -1)
				{
					GameCanvas.setHidden(GameCanvas.activeSprite2);
					GameCanvas.clearLocked(GameCanvas.activeSprite2);
					GameCanvas.activeSprite2 = -1;
				}

				GameCanvas.dialogDepth = GameCanvas.clamp(GameCanvas.dialogDepth - 1, 0, 16);
				GameCanvas.dialogActive = false;
				return;
			}

			if (action == 5)
			{
				GameCanvas.activeSlot = 1;

				if ((doAction = GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 10]) != -1)
				{
					GameCanvas.loadObjectRow(doAction,
							GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 4],
							1);
				}

				GameCanvas.dialogHeight = GameCanvas.layoutRow(
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 8],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 0],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 1],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 2],
						GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 10]);

				if ((GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 3] & 4) == 4)
				{
					// Flag 4 centers the window in the area starting at barX and bannerOffset.
					// With barX 0, screenWidth 176 and width 120, x is 88 - 60 = 28. dialogHeight
					// comes from layoutRow above, so that call must run first.
					GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 6] = (short) (GameCanvas.barX + (GameCanvas.screenWidth >> 1) - (GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 8] >> 1));
					GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 7] = (short) (GameCanvas.bannerOffset + (GameCanvas.screenHeight >> 1) - (GameCanvas.dialogHeight >> 1));
				}

				GameCanvas.activateSprites();
				GameCanvas.disableLeftSlot();
				GameCanvas.disableRightSlot();
				GameCanvas
						.setSelection(
								GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 11],
								GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 12]);

				// Without flag 1 the left slots are cleared. The draw path adds clip 12 under that
				// window only when flag 1 is set.
				if ((GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 3] & 1) != 1)
				{
					GameCanvas.clearLeftSlots();
					GameCanvas.setObjectValue(7, 7, 7444);
				}

				if (GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 2] > -1)
				{
					GameCanvas.activeSprite2 = GameCanvas.allocSpriteFull(GameCanvas.uiSprites[6],
							0,
							0,
							0,
							GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 2],
							0,
							2,
							false,
							false,
							-1,
							-1,
							0);
					// The icon sprite starts hidden; drawWindow makes it visible and positions it
					// when it paints.
					GameCanvas.setVisible(GameCanvas.activeSprite2, false);
				}

				GameCanvas.dialogActive = true;
			}
			else if (action == 4)
			{
				if (GameCanvas.activeSprite2 != -1)
				{
					GameCanvas.setHidden(GameCanvas.activeSprite2);
					GameCanvas.clearLocked(GameCanvas.activeSprite2);
					GameCanvas.activeSprite2 = -1;
				}

				if (GameCanvas.cellTiles[GameCanvas.activeSlot][0] == 5893)
				{
					GameCanvas.cursorIndexes[GameCanvas.activeSlot] = 0;
				}
			}

			return;
		}

		GameCanvas.checkInputBuffer();

		if (GameCanvas.isKeyDown(393248))
		{
			int chAction = GameCanvas.cardTable[(GameCanvas.dialogDepth - 1) * 13 + 10];

			if (chAction != -1)
			{
				int okIdx = GameCanvas.findObjectSlot(chAction);

				if (okIdx != -1)
				{
					okIdx *= 4;
					// chAction goes in the high 16 bits and okIdx * 4 in the low 16, and the
					// lookup below unpacks them again. Each object in a cardGrid2 row spans four
					// shorts, and runAction gets shorts 2 and 3 of the object found.
					int actCmd = chAction << 16 | okIdx & '\uffff';

					if (GameCanvas
							.runAction(GameCanvas.cardGrid2[(actCmd & ~'\uffff') >> 16][(actCmd & '\uffff') + 2],
									GameCanvas.cardGrid2[(actCmd & ~'\uffff') >> 16][(actCmd & '\uffff') + 3]))
					{
						return;
					}
				}

				// When no object is found or runAction returns false, the window is only flagged
				// for redraw and stays open.
				GameCanvas.dirtyFlags |= 8;
				return;
			}

			// A dialog with no list, where field 10 is -1, is closed by popState.
			GameCanvas.popState();
			return;
		}

		doAction = 0;

		if (GameCanvas.isKeyDown(4352))
		{
			doAction = GameCanvas.cursorIndexes[GameCanvas.activeSlot] + 1;
			GameCanvas.advanceCursor(doAction);
			return;
		}

		if (GameCanvas.isKeyDown(1028))
		{
			doAction = GameCanvas.cursorIndexes[GameCanvas.activeSlot] - 1;
			GameCanvas.advanceCursor(doAction);
			return;
		}
	}

	private static void setPage(int direction, int newPage)
	{
		GameCanvas.setObjectValue(16, 2, direction);
		GameCanvas.musicVolume = (byte) newPage;
		GameCanvas.optionA = 0;
		GameCanvas.applyOption(16, 0, 0);
		GameCanvas.selectSlot(16, 0, false);
	}

	private static void drawPageButtons()
	{
		int offset = GameCanvas.moveDirection * 4;

		GameCanvas.setObjectValue(16, 5,
				GameCanvas.pageEntries[GameCanvas.musicVolume][offset + 2]);
		GameCanvas.setObjectValue(16, 6,
				GameCanvas.pageEntries[GameCanvas.musicVolume][offset + 3]);

		// A field 0 of -1 marks an entry without the extra value. Object 4 is then flagged alt and
		// object 5 spans the full width.
		if (GameCanvas.pageEntries[GameCanvas.musicVolume][offset + 0] > -1)
		{
			GameCanvas.dataTables[16][32] = GameCanvas.pageEntries[GameCanvas.musicVolume][offset + 0];
			GameCanvas.setObjectValue(16, 4,
					GameCanvas.pageEntries[GameCanvas.musicVolume][offset + 1]);
			GameCanvas.clearObjectAltFlag(16, 4);
			GameCanvas.setObjectRect(16, 5, 46, 91, 106, 11);
		}
		else
		{
			GameCanvas.setObjectAltFlag(16, 4);
			GameCanvas.setObjectRect(16, 5, 4, 91, 168, 11);
		}

		GameCanvas.updateBars(6, 88, 153, 88);
	}

	private static void drawToggles()
	{
		// Each toggle shows 5898 when its flag is set and 5893 when it is not.
		GameCanvas.setObjectValue(15, 7,
				SoundPlayer.enabled ? 5898 : 5893);
		GameCanvas.setObjectValue(15, 8,
				(GameCanvas.optionFlags & 4) == 4 ? 5898 : 5893);
		GameCanvas.setObjectValue(15, 9,
				(GameCanvas.optionFlags & 2) == 2 ? 5898 : 5893);
		GameCanvas.applyOption(15, 0, 0);
		GameCanvas.selectSlot(15, 0, false);
	}

	private static void drawDifficultyRow()
	{
		// Rows are 24 pixels apart, so levels 0, 1 and 2 put the row at y 91, 115 and 139.
		int y = 92 + GameCanvas.cursorLevel * 24 - 1;
		GameCanvas.setObjectRect(15, 3, 4, y, 168, 9);

		for (int i = 0; i < 3; i++)
		{
			// Objects 7 to 9 on page 15 are 8 shorts each. Field 2 is 513 for the chosen level and
			// 512 for the others; level 0 writes index 58.
			int offset = (7 + i) * 8 + 2;

			if (GameCanvas.cursorLevel == i)
			{
				GameCanvas.dataTables[15][offset] = 513;
			}
			else
			{
				GameCanvas.dataTables[15][offset] = 512;
			}
		}

		GameCanvas.updateBars(4, y - 2, 155, y - 2);
		// The two flags are false at the lowest and the highest level respectively.
		GameCanvas.updateLayers(9, 62, 91, GameCanvas.cursorLevel != 0, GameCanvas.cursorLevel != 2);
		GameCanvas.flags[15] |= 1;
	}

	private static void resetView()
	{
		GameCanvas.loadObjectRow(2, 2560, 0);
		GameCanvas.selectSlot(20, 0, false);
	}

	/**
	 * Resets cursorLevel and moveDirection, then writes two 4-byte ints, retState then cursorIdx,
	 * at the start of the next slot's data area. handleItem's enter event reads two ints in that
	 * order from its own slot's offset.
	 */
	private static void selectSlot(int retState, int cursorIdx, boolean highlight)
	{
		GameCanvas.cursorLevel = 0;
		GameCanvas.moveDirection = 0;
		GameCanvas.dataPos = GameCanvas.dataOffsets[GameCanvas.currentSlot + 1];
		GameCanvas.writeInt32(GameCanvas.dataBytes, GameCanvas.dataPos, retState);
		GameCanvas.dataPos += 4;
		GameCanvas.writeInt32(GameCanvas.dataBytes, GameCanvas.dataPos, cursorIdx);
		GameCanvas.dataPos += 4;

		// highlight chooses enterState; otherwise the state is pushed.
		if (highlight)
		{
			GameCanvas.enterState(10);
		}
		else
		{
			GameCanvas.pushState(10);
		}
	}

	private static void applyOption(int page, int dirSlot, int idx)
	{
		switch (page)
		{
			case 15:
			{
				if (dirSlot != 0)
				{
					GameCanvas.runAction(27, 0);
				}
				else
				{
					// Only three levels exist, 0 to 2.
					GameCanvas.cursorLevel = (byte) GameCanvas.clamp(idx, 0, 2);
				}

				GameCanvas.drawDifficultyRow();
				return;
			}

			case 16:
			{
				// moveDirection wraps over the page's entries, which are four shorts each, and
				// cursorLevel is clamped to leftover.
				GameCanvas.moveDirection = (byte) GameCanvas.wrapIndex(dirSlot, 0,
						GameCanvas.pageEntries[GameCanvas.musicVolume].length / 4 - 1);
				GameCanvas.cursorLevel = (byte) GameCanvas.clamp(idx, 0, GameCanvas.leftover);
				GameCanvas.optionA = GameCanvas.cursorLevel;

				if (idx == 0)
				{
					GameCanvas.drawPageButtons();
					GameCanvas.flags[16] |= 1;
				}
				else
				{
					GameCanvas.activeBits[16] |= 64;
				}

				return;
			}

			case 20:
			{
				GameCanvas.advanceCursor(idx);
				GameCanvas.cursorLevel = (byte) GameCanvas.cursorIndexes[GameCanvas.activeSlot];
				GameCanvas.setObjectValue(20, 5, 7691 + GameCanvas.cursorLevel);
				GameCanvas.activeBits[20] |= 32;
				return;
			}
		}
	}

	private static void runMenuEntry(int listIndex)
	{
		switch (listIndex)
		{
			default:
			{
				return;
			}

			case 4:
			case 13:
			{
				GameCanvas.popState();
				return;
			}

			case 15:
			{
				GameCanvas.runAction(27, 0);
				return;
			}

			case 19:
			{
				GameCanvas.runAction(36, 0);
				return;
			}

			case 20:
			{
				GameCanvas.runAction(3, 0);
				return;
			}

			case 14:
			{
				GameCanvas.popState();
				return;
			}
		}
	}

	private static void handleItem(int index, int event)
	{

		if (event == 2)
		{
			// Up and down step cursorLevel. Left and right step moveDirection and reset the index
			// to 0. applyOption clamps or wraps the result.
			if (GameCanvas.isKeyDown(4352))
			{
				GameCanvas.applyOption(GameCanvas.cardIndexes[index],
						GameCanvas.moveDirection, GameCanvas.cursorLevel + 1);
				return;
			}

			if (GameCanvas.isKeyDown(1028))
			{
				GameCanvas.applyOption(GameCanvas.cardIndexes[index],
						GameCanvas.moveDirection, GameCanvas.cursorLevel - 1);
				return;
			}

			if (GameCanvas.isKeyDown(8256))
			{
				GameCanvas.applyOption(GameCanvas.cardIndexes[index],
						GameCanvas.moveDirection + 1, 0);
				return;
			}

			if (GameCanvas.isKeyDown(2064))
			{
				GameCanvas.applyOption(GameCanvas.cardIndexes[index],
						GameCanvas.moveDirection - 1, 0);
				return;
			}

			if (GameCanvas.isKeyDown(262176))
			{
				GameCanvas.runMenuEntry(GameCanvas.cardIndexes[index]);
				return;
			}

		}
		else if (event == 3)
		{
			if ((GameCanvas.dirtyFlags & 15) == 15)
			{
				GameCanvas.processEvent(index, 15);
			}

			GameCanvas.activeSlot = 0;
			GameCanvas.applyClip(GameCanvas.cardIndexes[index], 0, 0);

			if (GameCanvas.cardIndexes[index] == 13 && GameCanvas.counters[5] >= 2)
			{
				GameCanvas.flags[9] |= 1;
				GameCanvas.applyClip(9, -66, 152);
			}

			return;
		}
		else if (event == 0)
		{
			GameCanvas.dataPos = GameCanvas.dataOffsets[GameCanvas.currentSlot];
			int textBlob = GameCanvas.readInt32(GameCanvas.dataBytes, GameCanvas.dataPos);
			GameCanvas.dataPos += 4;
			int soundCmd = GameCanvas.readInt32(GameCanvas.dataBytes, GameCanvas.dataPos);
			GameCanvas.dataPos += 4;
			GameCanvas.setTrigger(textBlob);

			if (soundCmd > 0)
			{
				GameCanvas.buttonSprites[1] = GameCanvas.createSprite(soundCmd, 0, true, false);
			}

			// The draw event adds clip 9 under the same counters[5] test.
			if (GameCanvas.counters[5] >= 2)
			{
				GameCanvas.clearObjectAltFlag(13, 10);
				GameCanvas.clearObjectBit(9, 2, 16384);
			}
			else
			{
				GameCanvas.setObjectAltFlag(13, 10);
			}

			return;
		}
		else if (event == 1)
		{
			// Skips the first int and reads the second, the same value the enter event used to
			// create buttonSprites[1]. The sprite is dropped only when it was created.
			GameCanvas.dataPos = GameCanvas.dataOffsets[GameCanvas.currentSlot];
			int spriteIdx = 0;
			GameCanvas.dataPos += 4;
			spriteIdx = GameCanvas.readInt32(GameCanvas.dataBytes, GameCanvas.dataPos);
			GameCanvas.dataPos += 4;

			if (spriteIdx <= 0 || GameCanvas.buttonSprites[1] == null)
			{
				return;
			}

			GameCanvas.buttonSprites[1] = null;
			return;
		}
		else if (event == 5)
		{
			GameCanvas.applyOption(GameCanvas.cardIndexes[index],
					GameCanvas.moveDirection, GameCanvas.cursorLevel);

			if (GameCanvas.cardIndexes[index] == 16)
			{
				GameCanvas.setVisible(GameCanvas.anchorX, true);
				GameCanvas.setVisible(GameCanvas.anchorY, true);
			}

			GameCanvas.activateSprites();
		}
	}

	private static void handleSoftKey(int key)
	{

		if (key == 2)
		{
			int buttonId = 0;
			boolean ok;

			// Keys are tested in this order, so when several are held the first match wins.
			if (GameCanvas.isKeyDown(8256))
			{
				buttonId = 4;
			}
			else if (GameCanvas.isKeyDown(2064))
			{
				buttonId = 3;
			}
			else if (GameCanvas.isKeyDown(4352))
			{
				buttonId = 2;
			}
			else if (GameCanvas.isKeyDown(1028))
			{
				buttonId = 1;
			}
			else if (GameCanvas.isKeyDown(393248))
			{
				buttonId = 5;
			}
			else if (GameCanvas.isKeyDown(65536))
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
					GameCanvas.midlet.platformRequest(Dialogs.platformUrl);
				}
				catch (Exception e)
				{
				}

				Dialogs.platformUrl = null;
				GameCanvas.gameThread = null;
			}

			if (ok)
			{
				GameCanvas.enterState(8);
			}

			return;
		}
		else if (key == 3)
		{
			Dialogs.draw(GameCanvas.clipGraphics);
			return;
		}
		else if (key == 0)
		{
			GameCanvas.setSelection(0, 0);
			GameCanvas.optionFlags &= -33;
			// State and game data are saved before the dialog appears.
			GameCanvas.saveState(1);
			GameCanvas.saveGameData();
			byte[] data = GameCanvas.getImageData(6916);
			// new String(byte[]) decodes with the platform default encoding.
			String message = new String(data);
			Dialogs.show(message);
			return;
		}
	}

	private static int drawCellProgress(int cellIdx)
	{
		// Returns -1 once cellIdx runs past the grid, and advanceProgress takes that as the end of
		// the scan.
		int total = GameCanvas.tileWidth2 * GameCanvas.tileHeight2;

		if (cellIdx >= total)
		{
			return -1;
		}

		int col = 0;
		int row = 0;
		int color = 0xffff0000;
		int completed = 0;

		// With tileWidth2 of 4, cell 6 is column 2, row 1.
		col = cellIdx % GameCanvas.tileWidth2;
		row = (cellIdx - col) / GameCanvas.tileWidth2;

		// Each frameData row holds two halves of tileWidth2 entries. A cell matches when both
		// halves agree, and its marker is drawn over the right half.
		if (GameCanvas.frameData[row][col] == GameCanvas.frameData[row]
				[col + GameCanvas.tileWidth2])
		{
			completed++;
			color = 0xff00ff00;
		}

		GameCanvas
				.fillStripesWith(color,
						(GameCanvas.tileWidth2 + col) * GameCanvas.tileWidth,
						row * GameCanvas.tileWidth,
						GameCanvas.tileWidth,
						GameCanvas.tileHeight,
						2,
						backBuffer);
		// completed is 0 or 1, so a matching cell yields 100 / total with integer division. With
		// 16 cells each match adds 6, and all 16 matching sum to the 96 that advanceProgress
		// tests.
		int pct = completed * 100 / total;
		return pct;
	}

	/**
	 * Entries are 10 shorts each. Counts those whose field 5 equals icon and whose field 0 lacks
	 * bit 2.
	 */
	private static int countMatches(int icon)
	{
		int total = 0;

		for (int i = 0; i < GameCanvas.entries.length / 10; i++)
		{
			int offset = i * 10;

			if (GameCanvas.entries[offset + 5] == icon
					&& (GameCanvas.entries[offset + 0] & 2) != 2)
			{
				total++;
			}
		}

		return total;
	}

	private static boolean containsIndex(int cursorIdx, int group)
	{
		// A group of -1 means none, so the result is false.
		if (group > -1)
		{
			for (int i = 0; i < GameCanvas.groups[group].length; i++)
			{
				if (GameCanvas.groups[group][i] == cursorIdx)
				{
					return true;
				}
			}
		}

		return false;
	}

	private static void prepareShuffle()
	{
		int offset = GameCanvas.currentCard * 10;
		int group = GameCanvas.findGroup(GameCanvas.currentCard);
		int total = GameCanvas.countMatches(GameCanvas.entries[offset + 5]);
		int icon = GameCanvas.entries[offset + 5];
		// Cards in the current card's group share baseSlot. Every other matching card takes the
		// next value from 0 to 15, skipping baseSlot and wrapping after 15. With baseSlot 14 the
		// others get 15, 0, 1 and so on.
		int baseSlot = GameCanvas.frameCount % 16;
		int nextSlot = baseSlot + 1;
		int idx0 = 0;
		int offset2 = 0;
		// Both arrays are sized by countMatches, which applies the same icon and bit-2 filter as
		// the loop below, so idx0 fills them exactly.
		GameCanvas.cardIds = new int[total];
		GameCanvas.cardValues = new int[total];

		int i;

		for (i = 0; i < GameCanvas.entries.length / 10; i++)
		{
			if (GameCanvas.entries[offset2 + 5] == icon
					&& (GameCanvas.entries[offset2 + 0] & 2) != 2)
			{
				GameCanvas.cardIds[idx0] = i;

				if (GameCanvas.containsIndex(i, group))
				{
					GameCanvas.cardValues[idx0++] = GameCanvas.commandArgs[1]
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

					GameCanvas.cardValues[idx0++] = GameCanvas.commandArgs[1]
							+ nextSlot;
					nextSlot++;
				}
			}

			offset2 += 10;
		}

		// moveToFront runs after the shuffle so that the current card, when present, ends at index
		// 0. showCard compares index 0 against cardIndex, which starts at 1.
		GameCanvas.shuffleOrder();
		GameCanvas.moveToFront(GameCanvas.currentCard);
		GameCanvas.cardIndex = 1;
	}

	private static void shuffleOrder()
	{
		// swapCount shrinks from length - 1 to 1, so i + swapIdx never exceeds length - 2 and
		// stays in range. With fewer than two cards the loop never runs, so the modulo never sees
		// zero.
		int swapCount = GameCanvas.cardIds.length - 1;

		for (int i = 0; i < GameCanvas.cardIds.length - 1; i++)
		{
			int swapIdx = (int) (System.currentTimeMillis() % (long) swapCount);
			int tmpId = GameCanvas.cardIds[i];
			int tmpVal = GameCanvas.cardValues[i];
			GameCanvas.cardIds[i] = GameCanvas.cardIds[i + swapIdx];
			GameCanvas.cardValues[i] = GameCanvas.cardValues[i + swapIdx];
			GameCanvas.cardIds[i + swapIdx] = tmpId;
			GameCanvas.cardValues[i + swapIdx] = tmpVal;
			swapCount--;
		}
	}

	/**
	 * If the card is absent the order is left unchanged.
	 */
	private static void moveToFront(int cursorIdx)
	{
		for (int i = 0; i < GameCanvas.cardIds.length; i++)
		{
			if (GameCanvas.cardIds[i] == cursorIdx)
			{
				int tmpId = GameCanvas.cardIds[0];
				int tmpVal = GameCanvas.cardValues[0];
				GameCanvas.cardIds[0] = GameCanvas.cardIds[i];
				GameCanvas.cardIds[i] = tmpId;
				GameCanvas.cardValues[0] = GameCanvas.cardValues[i];
				GameCanvas.cardValues[i] = tmpVal;
				return;
			}
		}
	}

	private static void showCard(int idx)
	{
		GameCanvas.shuffleBuffer[0] = GameCanvas.cardValues[0];
		GameCanvas.shuffleBuffer[1] = GameCanvas.cardValues[GameCanvas.cardIndex];
		GameCanvas.loadTileStrip(GameCanvas.shuffleBuffer, 0, true);
		GameCanvas.recenterView();
		GameCanvas.setObjectValue(GameCanvas.cardIndexes[idx], 4,
				GameCanvas.getItemSlot(GameCanvas.cardIds[GameCanvas.cardIndex]));
		GameCanvas.setObjectValue(GameCanvas.cardIndexes[idx], 1,
				GameCanvas.getItemSlot(GameCanvas.currentCard));
	}

	private static void resetAnim(boolean active)
	{
		GameCanvas.blinkPhase = false;
		GameCanvas.animActive = active;
		GameCanvas.coordY = -1;
	}

	/**
	 * blinkPhase flips on every call. coordY starts at -1 and steps on each true phase, so the run
	 * ends on the seventh call, when coordY reaches 3.
	 */
	private static void updateAnim()
	{
		if (GameCanvas.animActive)
		{
			GameCanvas.blinkPhase = !GameCanvas.blinkPhase;

			if (GameCanvas.blinkPhase)
			{
				GameCanvas.coordY++;

				if (GameCanvas.coordY == 3)
				{
					GameCanvas.resetAnim(false);

					// The first finished run marks the board ready and starts timer 3. Later runs
					// open a dialog instead.
					if (!GameCanvas.boardReady)
					{
						GameCanvas.boardReady = true;

						if ((GameCanvas.optionFlags & 8) == 8)
						{
							GameCanvas.optionFlags &= -9;
							GameCanvas.enqueueAction(8192);
							GameCanvas.hintPending = false;
						}
						else
						{
							GameCanvas.enqueueAction(8193);
						}

						GameCanvas.setTimer(3000, 3);
						GameCanvas.timerFlag = false;
					}
					else
					{
						// Copies the third 13-short entry of animData into the cardTable slot just
						// above the current depth, then pushes state 11.
						System.arraycopy(GameCanvas.animData,
								26,
								GameCanvas.cardTable,
								GameCanvas.dialogDepth * 13,
								13);
						GameCanvas.pushState(11);
					}

					return;
				}
			}

			GameCanvas.coordX = GameCanvas.coordY == 0 ? 0
					: GameCanvas.coordY == 1 ? -3346706 : -13421773;
		}
	}

	private static void drawAnim()
	{
		if (GameCanvas.animActive)
		{
			GameCanvas.fillStripesWith(GameCanvas.coordX,
					GameCanvas.blinkPhase
							? 0
							: GameCanvas.tileWidth << 2,
					GameCanvas.coordY,
					GameCanvas.tileWidth << 2,
					GameCanvas.tileHeight << 2,
					3,
					backBuffer);
		}
	}

	private static void advanceProgress()
	{
		// Every cell up to progressCell is redrawn on each call, and their return values are
		// dropped. The cell at progressCell is then drawn once more, and only its percentage is
		// added to matchScore.
		for (int i = 0; i <= GameCanvas.progressCell; i++)
		{
			GameCanvas.drawCellProgress(i);
		}

		int percent = GameCanvas.drawCellProgress(GameCanvas.progressCell++);

		if (percent != -1)
		{
			GameCanvas.matchScore += percent;
		}
		else
		{
			boolean matched = GameCanvas.matchScore >= 96;

			if (matched)
			{
				GameCanvas.matchReached = true;
			}

			// The round fails when the result differs from matchExpected. Otherwise it ends on a
			// full match or after the last card, and moves on to the next card while cards remain.
			if (matched != GameCanvas.matchExpected)
			{
				GameCanvas.updateRow(8457, -1, -1);
				GameCanvas.updateRow(8479, -1, -1);
				GameCanvas.inputPhase = 3;
			}
			else
			{
				if (GameCanvas.matchReached)
				{
					GameCanvas.updateRow(8461, -1, -1);
					GameCanvas.updateRow(8465, -1, -1);
					GameCanvas.finishGame(true);
				}
				else if (GameCanvas.cardIndex < GameCanvas.cardIds.length - 1)
				{
					GameCanvas.updateRow(8465, -1, -1);
					GameCanvas.inputPhase = 2;
				}
				else
				{
					GameCanvas.updateRow(8478, -1, -1);
					GameCanvas.updateRow(8465, -1, -1);
					GameCanvas.finishGame(true);
				}
			}
		}
	}

	private static void drawDeckStrip()
	{
		int x = 25;
		int y = 78;
		GameCanvas.clipGraphics.setClip(0, 146, 176, 14);
		GameCanvas.clipGraphics.clipRect(0, 146, 176, 14);

		// Draws one glyph per card still to come, 7 pixels apart.
		for (int i = 0; i < GameCanvas.cardIds.length - GameCanvas.cardIndex; i++)
		{
			GameCanvas.uiSprites[6].drawGlyph(GameCanvas.clipGraphics, x, y,
					145,
					0,
					0,
					0);
			y += 7;
		}
	}

	private static void startRound(int index)
	{
		GameCanvas.matchReached = false;
		GameCanvas.matchExpected = false;
		// The old arrays are dropped before prepareShuffle allocates new ones sized for this
		// round.
		GameCanvas.cardIds = null;
		GameCanvas.progressCell = 0;
		GameCanvas.matchScore = 0;
		GameCanvas.prepareShuffle();
		GameCanvas.showCard(index);
		GameCanvas.setObjectValue(GameCanvas.cardIndexes[index], 4,
				GameCanvas.getItemSlot(GameCanvas.cardIds[GameCanvas.cardIndex]));
		GameCanvas.setObjectValue(GameCanvas.cardIndexes[index], 1,
				GameCanvas.getItemSlot(GameCanvas.currentCard));
		GameCanvas.setTimer(3000, 3);
		GameCanvas.timerFlag = false;
		GameCanvas.runAction(34, 0);
	}

	private static void computeGrid(int factor)
	{
		// scaled is factor as 8-bit fixed point, mapping 0 to 41 onto 0 to 256.
		int clamped = clamp(factor, 0, 41);

		int scaled = (clamped << 8) / 41;

		// Factor 20 gives scaled 124, so 3 + 1 = 4 columns and 3 + 0 = 3 rows. Factor 41 gives 7
		// and 5, clamped to 6 and 4.
		colCount2 = (byte) (3 + (scaled * 4 >> 8));
		gridRows = (byte) (3 + (scaled * 2 >> 8));
		colCount2 = (byte) clamp(colCount2, 3, 6);
		gridRows = (byte) clamp(gridRows, 3, 4);

		int cells = colCount2 * gridRows;

		// An odd cell count cannot be split into pairs, so widen the grid by one column.
		if (cells % 2 == 1)
		{
			colCount2 = (byte) clamp(++colCount2, 3, 6);
		}

		// cells is counted before the widening above, so a 3 by 3 grid widened to 4 by 3 still
		// gets 8000.
		int timePerCell = cells < 12 ? 8000 : cells < 18 ? 12000 : 16000;
		// bonusY must be nonzero, or this division throws ArithmeticException.
		cellDelay = timePerCell / bonusY;
		boardReady = false;
	}
}
