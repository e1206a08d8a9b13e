import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Graphics graphics;

	public static int currentSlot;

	public static int[] dataOffsets;

	public static byte[] dataBytes;

	public static int dataPos;

	public static int[] animationSteps;

	public static BitmapFont[] sprites = new BitmapFont[3];

	public static int cursorX2;

	public static int cursorY2;

	public static int gameState;

	public static int idleTimer;

	public static int scrollX;

	public static int scrollY;

	public static int lastIndex;

	public static int clipH3;

	public static int score;

	public static byte[][] cachedBlobs = new byte[14][];

	public static int animTick;

	public static int tileWidth;

	public static int tileHeight;

	public static BitmapFont currentPanel;

	public static byte[][] frameData;

	public static int tileWidth2;

	public static int tileHeight2;

	public static int cursorLimit;

	public static int cursorX3;

	public static Graphics clipGraphics;

	public static int layoutY;

	public static int layoutZ;

	public static int activeIndex;

	public static int actionBase;

	public static int cursorY3;

	public static int selectedOption;

	public static boolean hasBonus;

	public static BitmapFont[] extraSprites = null;

	public static int cameraOffsetX;

	public static int cameraOffsetY;

	public static int extraHandle;

	public static long lastTick;

	public static boolean dirtyFlag;

	public static short[][] shapeTable;

	public static short[] tileRow;

	public static int hoverIndex;

	public static int itemCount;

	public static int jumpIndex;

	public static int colLimit;

	public static int boardX;

	public static int menuCount;

	public static int optionIndex;

	public static boolean paused;

	public static short[] frameIds;

	public static int bossHp;

	public static int bossMaxHp;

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

	public static int actionCount;

	public static int activeItem;

	public static int actionId;

	public static int actionParam;

	public static int animSpeed;

	public static int doorCount;

	public static int[] counts;

	public static int actionState;

	public static int focusIndexPrev;

	public static int[] iconSizes;

	public static int[][] groupMembers;

	public static int dirtyFlags;

	public static BitmapFont[] slotSprites;

	public static int animStep;

	public static int animTimer;

	public static BitmapFont[] uiSprites;

	public static BitmapFont bossSprite;

	public static short[] counters;

	public static int counterValue;

	public static int colCount;

	public static int bestScore;

	public static boolean inMenu;

	public static byte cursorLevel;

	public static int lastMenu;

	public static int dirtyFlags2;

	public static int lastItem;

	public static int anchorX;

	public static int anchorY;

	public static short[][] frames;

	public static int[] cardIndexes;

	public static int[] flags;

	public static int[] activeBits;

	public static int[] cellCounts;

	public static int[] cursorIndexes;

	public static int[] countIndex;

	public static int[] currentEntry;

	public static byte activeSlot;

	public static int lastTileX;

	public static int cursorPos;

	public static int cursorFlag;

	public static short[] pressedKeys;

	public static boolean awaitingInput;

	public static int fadeTarget;

	public static int[] palette;

	public static int fadeLevel;

	public static int fadeTarget2;

	public static int fadeStep;

	public static boolean fadeDone;

	public static BitmapFont fadeSprite;

	public static short fadeX;

	public static boolean fadeVisible;

	public static short fadeW;

	public static short fadeH;

	public static short fadeAlpha;

	public static short[] choiceIds;

	public static int baseLevel;

	public static short[][] labelRows;

	public static int fieldH;

	public static short[] actorData;

	public static short[][] cellStates;

	public static short[] cellFlags;

	public static short[] entries;

	public static short[][] groups;

	public static short[] commandArgs;

	/**
	 * Everything is cleared before System.gc() so the released arrays can be reclaimed by that
	 * collection.
	 */
	private static void reinitAll() {
		clearSkillData();
		clearTiles();
		resetCells();
		clearSkills();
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
		barX = x;
		bannerOffset = y;
		screenWidth = w;
		screenHeight = h;
		setViewport(x, y, w, h);
	}

	/**
	 * Action 0 enters, 1 leaves, 2 updates, 3 draws and 5 lays out the screen. Other values do
	 * nothing.
	 */
	private static void setState(int action) {
		switch (action) {
			case 0:
				// The slot's data starts with one 32-bit value, the state kind. dataPos is moved
				// past it.
				dataPos = dataOffsets[currentSlot];
				actionState = readInt32(dataBytes, dataPos);
				dataPos += 4;
				animStep = 2;
				addMoveOps(actionState, true);
				pushState(6);
				setAnchor(0, -1);
				cursorPos = -1;
				break;
			case 2:
				updateMotion();
				easeScrollStep();
				findHoveredTile(-1);
				if (isKeyDown(262176)) {
					runAction(21, 0);
				}
				runActions();
				checkInputBuffer();
				break;
			case 3:
				renderScene();
				applyHeldKeys();
				if (hasBonus) {
					applyClip(7, 0, 0);
				}
				break;
			case 1:
				groupMembers[1][0] = -1;
				groupMembers[1][1] = -1;
				groupMembers[1][2] = -1;
				groupMembers[1][4] = -1;
				groupMembers[1][3] = -1;
				focusIndexPrev = actionState;
				activatePanel();
				reinitAll();
				releaseLeftSlot();
				releaseRightSlot();
				clearLastAction();
				doorCount = -1;
				consumeEvent(14);
				actionCount = -1;
				consumeEvent(13);
				animPhase = -1;
				consumeEvent(12);
				setObjectValue(7, 4, 3);
				setObjectValue(7, 3, 4);
				if (paused) {
					showLayers(1);
					enqueueAction(4138);
				}
				// cellFlags uses seven shorts per state. Field 6 is -1 when no bank is attached,
				// and its high byte names the bank otherwise.
				if (cellFlags[actionState * 7 + 6] != -1) {
					unloadBank(cellFlags[actionState * 7 + 6] >> 8);
				}
				break;
			case 4:
				storeSavedState(1);
				if (lastTileX != -1) {
					setHidden(lastTileX);
					clearLocked(lastTileX);
					lastTileX = -1;
				}
				cursorFlag = -1;
				break;
			case 5:
				// The view is 176x128 starting 32 pixels down, and it is also the size used when
				// no map is loaded.
				setDisplayBounds(0, 32, 176, 128);
				if (currentPanel == null || frameData == null) {
					drawX = screenWidth;
					drawY = screenHeight;
				} else {
					drawX = tileWidth2 * tileWidth;
					drawY = tileHeight2 * tileHeight;
					recenterView();
				}
				if (anchorY2 == -1) {
					setAnchor(0, drawX);
				}
				resetSprites();
				initSpriteSlots();
				initCamera(commandArgs[6], commandArgs[7]);
				// & binds tighter than |, so the top four bits of fieldH survive and
				// commandArgs[8] is ORed in below them: fieldH 0x3005 with argument 0x0012 gives
				// 0x3012.
				fieldH = commandArgs[8] | fieldH & 0xf000;
				deactivateSprites();
				setFlags(commandArgs[9], 4);
				setObjectAltFlag(8, 13);
				setObjectAltFlag(8, 14);
				drawTicks(7436, 5, commandArgs[10], commandArgs[11]);
				showSpawnCounts(actionState);
				showBonusCounts(actionState);
				setSelection(commandArgs[12], commandArgs[13]);
				setCurrentSound(0, 0);
				if (actionState == 0) {
					rebuildLayout();
					drawTicks(7430, 5, commandArgs[10], commandArgs[11]);
					updateSelection();
					setFlags(commandArgs[9], 3);
					updateBars(2, 2, 157, 2);
				} else if (actionState == 8) {
					clearObjectAltFlag(8, 13);
					clearObjectAltFlag(8, 14);
					setObjectValue(8, 14, -1);
					setObjectValue(8, 4, commandArgs[9]);
					refreshGridStates();
				}
				setObjectBits(9, 2, 16384, 0);
				restoreSavedState(1);
				awaitingInput = false;
				cursorPos = -1;
				queueEventOnce(0);
				// Kind 7 repeats kind 8's object setup, but after restoreSavedState, and refreshes
				// objects rather than grid states.
				if (actionState == 7) {
					clearObjectAltFlag(8, 13);
					clearObjectAltFlag(8, 14);
					setObjectValue(8, 14, -1);
					setObjectValue(8, 4, commandArgs[9]);
					refreshObjects();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the first group holding the item, or -1 if none does.
	 */
	private static int findGroup(int iItem) {
		for (int i = 0; i < groups.length; ++i) {
			for (int j = 0; j < groups[i].length; ++j) {
				if (iItem == groups[i][j])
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
		int retVal = 0;
		if (idx != -1) {
			for (int i = 0; i < groups[idx].length; ++i) {
				if (everything || (entries[(groups[idx][i] * 10) + 0] & 2) != 2)
					retVal++;
			}
			retVal--;
		}
		return retVal;
	}

	/**
	 * Only when the item's group has more than one member without bit 2 are all such members set
	 * to state 64. Otherwise just this item gets state 16.
	 */
	private static void flagGroupItems(int iItemID) {
		int idx;
		if ((countItems(idx = findGroup(iItemID), false)) > 0) {
			for (int i = 0; i < groups[idx].length; ++i) {
				if ((entries[(groups[idx][i] * 10) + 0] & 2) != 2) {
					setItemState(groups[idx][i], 64);
				}
			}
		} else {
			setItemState(iItemID, 16);
		}
	}

	/**
	 * The high byte of actor field 4 selects the cellStates row. Element 1 of that row is the
	 * sprite.
	 */
	private static short getItemSprite(int visRow) {
		short row;
		row = actorData[visRow * 9 + 4];
		short img = cellStates[row >> 8][1];
		return img;
	}

	/**
	 * Prefers field 4 for type above 16 and field 3 for type above 4, each only when not -1, and
	 * otherwise falls back to field 2. Type 64 with field 4 at -1 uses field 3.
	 */
	private static short getItemSlot(int contentsID) {
		short img = -1;
		int i = (contentsID * 10);
		short temp = entries[i + 0];
		if (temp > 16 && (img = entries[i + 4]) != -1)
			return img;
		if (temp > 4 && (img = entries[i + 3]) != -1)
			return img;
		return entries[i + 2];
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
	 * palette is sized for every actor and only its first fadeTarget entries are filled.
	 */
	private static void collectItemsAtLeast(int baseType) {
		fadeTarget = 0;
		palette = new int[actorData.length / 9];
		for (int i = 0; i < palette.length; ++i) {
			if (actorData[9 * i + 0] >= baseType)
				palette[fadeTarget++] = (byte) i;
		}
	}

	/**
	 * Type 2 selects mask 48, type 3 mask 64 and any other type mask 12. A special of 0 skips the
	 * match on field 5.
	 */
	private static void collectByMask(int type, int special) {
		fadeTarget = 0;
		int mask = 12;
		palette = new int[entries.length / 10];
		if (type == 2)
			mask = 48;
		else if (type == 3)
			mask = 64;
		for (int i = 0; i < palette.length; i++) {
			int j = i * 10;
			if ((entries[j + 0] & mask) != 0 && (special == 0 || (entries[j + 5] == special))) {
				palette[fadeTarget++] = (byte) i;
			}
		}
	}

	private static void initSlots() {
		// One row per actor, with one entry per pair in its cellStates row.
		labelRows = new short[actorData.length / 9][];
		for (int i = 0; i < labelRows.length; ++i) {
			short row;
			row = actorData[(i * 9) + 4];
			labelRows[i] = new short[cellStates[row >> 8].length / 2];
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
		setObjectBits(cardIndexes[handle], 3, 4, 65535);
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
	 * positive score leaves -1. This local bestScore hides the static field.
	 */
	private static short findBestItem() {
		short bestItemType = -1;
		int bestScore = 0;
		for (int i = 0; i < actorData.length / 9; i++) {
			int base = i * 9;
			if (actorData[base + 0] >= 2) {
				int scoreParts = actorData[base + 1] + actorData[base + 2] + actorData[base + 3];
				if (scoreParts > bestScore) {
					bestScore = scoreParts;
					bestItemType = cellStates[actorData[base + 4] >> 8][1];
				}
			}
		}
		return bestItemType;
	}

	/**
	 * level is clamped to the collected list, so -1 selects the first entry. fadeTarget2 of 0
	 * lists actors; any other value lists entries.
	 */
	private static void setupChoice(int level, int handle) {
		short highlightImg = -1;
		int behaviour = -1;
		fadeSprite = null;
		fadeX = 0;
		fadeVisible = false;
		fadeW = -1;
		fadeLevel = -1;
		fadeH = -1;
		fadeAlpha = -1;
		for (int i = 0; i < choiceIds.length; i++)
			choiceIds[i] = -1;
		resetSlot(0);
		cursorIndexes[0] = 0;
		countIndex[0] = 0;
		currentEntry[0] = 0;
		setObjectBits(cardIndexes[handle], 3, 2, 65535);
		setObjectValue(cardIndexes[handle], 1, 871);
		disableLeftSlots();
		setObjectAltFlag(7, 6);
		if (fadeTarget > 0) {
			fadeLevel = clamp(level, 0, fadeTarget - 1);
			updateBars(2, 17, 157, 17);
			// At the first entry anchorX is hidden, and at the last entry anchorY. A one-entry
			// list hides both.
			if (fadeLevel <= 0) {
				setVisible(anchorX, false);
				flags[8] |= 1;
				flags[9] |= 1;
			}

			if (fadeLevel >= fadeTarget - 1) {
				setVisible(anchorY, false);
				flags[8] |= 1;
				flags[9] |= 1;
			}
			if (fadeTarget2 == 0) {
				int i = palette[fadeLevel];
				int img = actorData[(i * 9) + 4] >> 8;
				highlightImg = cellStates[img][1];
				if (i <= 2) {
					fadeH = cellStates[img][3];
					if (i == 1) {
						if (counters[5] >= 2)
							fadeH = 6401;
						fadeAlpha = -1;
					} else if (i == 10) {
						fadeAlpha = findBestItem();
					} else
						behaviour = 7449;
				} else {
					choiceIds[0] = 6657;
					choiceIds[1] = cellStates[img][3];
					choiceIds[2] = 6658;
					choiceIds[3] = cellStates[img][5];
					choiceIds[4] = 6659;
					choiceIds[5] = cellStates[img][7];
				}
				short spriteId = cellStates[img][9];
				if (spriteId != -1) {
					fadeSprite = createSprite(spriteId, 0, false, false);
					fadeX = 1;
				}
				releaseSlots(img, handle);
			} else {
				baseLevel = palette[fadeLevel];
				int temp = baseLevel * 10;
				short type = entries[temp + 0];
				short subType = entries[temp + 1];
				highlightImg = getItemSlot(baseLevel);
				choiceIds[0] = 6662;
				choiceIds[1] = entries[temp + 5];
				choiceIds[2] = 6661;
				choiceIds[3] = entries[temp + 6];
				fadeSprite = slotSprites[3];
				// The frame comes from entry field 5: a value of 11523 gives frame 2.
				fadeX = (short) (choiceIds[1] - 11521);
				fadeW = entries[temp + 9];
				addCellDefault(entries[temp + 7], 72, 0);
				switch (type) {
					case 4:
						setObjectValue(cardIndexes[handle], 1, 3840);
						if (subType == 2) {
							addCellDefault((short) 6656, 72, 0);
							addCellDefault((short) 11534, 72, 0);
							fadeW = 10;
							behaviour = 7434;
						} else if (subType == 4) {
							addCellDefault((short) 11533, 72, 0);
							fadeW = 11;
							behaviour = 7426;
						} else {
							addCellDefault((short) 11531, 72, 0);
							behaviour = 7424;
						}
						break;
					case 16:
						addCellDefault((short) 11520, 72, 0);
						addCellDefault((short) 11534, 72, 0);
						fadeW = 10;
						behaviour = 7434;
						break;
					case 64:
						setObjectValue(cardIndexes[handle], 1, 0);
						addCellDefault(entries[temp + 8], 72, 0);
						break;
					default:
						addCellDefault(subType == 2 && countItems(findGroup(baseLevel), false) <= 0 ? (short) 6663
								: entries[temp + 8], 72, 0);
						addCellDefault((short) 11532, 72, 0);
						behaviour = 7425;
						break;
				}
				advanceCursor(0);
			}
		}
		// Confirm is only offered, through fadeVisible, when a behaviour label was chosen.
		if (behaviour != -1) {
			fadeVisible = true;
			resetSoftKeys();
			setObjectValue(7, 7, behaviour);
			clearObjectAltFlag(7, 6);
		}
		activeBits[cardIndexes[handle]] |= 2;
		setObjectValue(8, 14, highlightImg);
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
			if (fadeSprite != null) {
				measureSprite(fadeSprite, -1, fadeX);
				if (fadeTarget2 == 0) {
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
				fadeSprite.drawGlyph(clipGraphics, fadeX, 9 + (26 - iconSizes[2] >> 1), 37 + (36 - iconSizes[3] >> 1), 0, 170, 38);
				// rows of label/value pairs share the 38 pixel high area
				int deltaTy = 38 / (choiceIds.length >> 1);
				int ty = 40;
				clipGraphics.setClip(3, 36, 170, 38);
				clipGraphics.clipRect(3, 36, 170, 38);
				for (int j = choiceIds.length - 2; j >= 0; j -= 2) {
					if (choiceIds[j] != -1) {
						setSpriteFrame(sprites[0], 12);
						int valueX = 41 + sprites[0].measureRange(getImageData(choiceIds[j]), -1, -1, false, false) + 6;
						drawBlob(choiceIds[j], 41, ty, valueX, 7, 68);
						// Each wrapped line beyond the first pushes the next pair down another 10
						// pixels.
						ty += deltaTy + (drawBlob(choiceIds[j + 1], valueX, ty, 170 - valueX - 6, 74 - ty, 64) - 1) * 10;
					}
				}
			} else {
				if (palette[fadeLevel] == 1 && counters[5] >= 2) {
					drawBlob(fadeH, 9, 42, 161, 9, 517);
					flags[9] |= 1;
					applyClip(9, -66, 39);
					return;
				}
				if (fadeH != -1) {
					drawBlob(fadeH, 9, 42, 161, 9, 5);
					drawBlob(fadeAlpha, 21, 57, 149, 11, 68);
				}
			}
		}
	}

	private static void handleInput(int handle, int action) {
		switch (action) {
			case 2:
				if (isKeyDown(8256)) {
					setupChoice(fadeLevel + 1, handle);
				} else if (isKeyDown(2064)) {
					setupChoice(fadeLevel - 1, handle);
				} else if (isKeyDown(4352)) {
					advanceCursor(cursorIndexes[activeSlot] + 1);
				} else if (isKeyDown(1028)) {
					advanceCursor(cursorIndexes[activeSlot] - 1);
				} else if (isKeyDown(262176) && fadeVisible) {
					if (fadeTarget2 == 0) {
						fadeDone = true;
						// Counts the cursor from the far end and offsets it by 10: a slot with 3
						// cells and the cursor at 0 dispatches 12.
						int index = cellCounts[activeSlot] - cursorIndexes[activeSlot] - 1;
						index += 10;
						dispatchMenu(1, index);
						return;
					}
					enqueueAction(fadeW);
					short temp = entries[(baseLevel * 10) + 0];
					short index = entries[(baseLevel * 10) + 1];
					// Group flagging applies only to subtype 2 entries whose type has bit 8 or bit
					// 32. Otherwise the timer ticks for subtype 1 or for entries without bit 4.
					if (index == 2 && ((temp & 8) == 8 || (temp & 0x20) == 32)) {
						flagGroupItems(baseLevel);
					} else if (index == 1 || index != 1 && (temp & 4) != 4) {
						tickTimer(25);
					}
				} else if (isKeyDown(65536) || fadeTarget <= 0) {
					popState();
				}
				checkInputBuffer();
				runActions();
				break;
			case 3:
				activeSlot = 0;
				applyHeldKeys();
				if (hasBonus) {
					applyClip(7, 0, 0);
				}
				applyClip(cardIndexes[handle], 0, 0);
				drawPopup();
				break;
			case 0:
				selectLayer(0);
				releaseRightSlot();
				// The slot's data holds two 32-bit values: the list kind, then the field-5 filter
				// passed to collectByMask.
				dataPos = dataOffsets[currentSlot];
				fadeTarget2 = readInt32(dataBytes, dataPos);
				dataPos += 4;
				fadeStep = readInt32(dataBytes, dataPos);
				dataPos += 4;
				if (fadeTarget2 == 0) {
					addOp(2, 10);
					setMode(2);
					clearObjectBit(9, 2, 16384);
				}
				// -1 lets the first setupChoice clamp to entry 0.
				fadeLevel = -1;
				break;
			case 1:
				resetSlot(0);
				cursorIndexes[0] = 0;
				countIndex[0] = 0;
				currentEntry[0] = 0;
				fadeTarget = 0;
				palette = null;
				fadeSprite = null;
				if (fadeTarget2 == 0) {
					unloadGroup(10);
				} else
					baseLevel = -1;
				// -1 marks that no list is open.
				fadeTarget2 = -1;
				setFlags(commandArgs[9], 4);
				setObjectAltFlag(8, 13);
				setObjectAltFlag(8, 14);
				break;
			case 5:
				setFlags(-1, 4);
				setHudLayout(5);
				clearLeftSoftKey();
				clearRightSoftKey();
				inMenu = false;
				hasBonus = true;
				clearObjectAltFlag(8, 13);
				clearObjectAltFlag(8, 14);
				setObjectValue(8, 14, -1);
				if (fadeTarget2 == 0) {
					setObjectValue(8, 4, 7427);
					collectItemsAtLeast(1);
				} else {
					if (fadeTarget2 == 1) {
						setObjectValue(8, 4, 7438);
					} else if (fadeTarget2 == 2) {
						setObjectValue(8, 4, 7448);
					} else {
						setObjectValue(8, 4, 7425);
					}
					collectByMask(fadeTarget2, fadeStep);
				}
				updateLayout();
				updateBars(2, 17, 157, 17);
				setupChoice(fadeLevel, handle);
				break;
			case 4:
				setObjectValue(8, 14, -1);
				activeBits[8] |= 0x4000;
				inMenu = true;
				break;
		}
	}

	private static void addHandleSlot(int resType) {
		if (resType == 2) {
			if (consumeEvent(4)) {
				clearLeftSlots();
				enterState(6);
			}
		} else {
			if (resType == 3) {
				graphics.setColor(0);
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				graphics.fillRect(0, 0, 176, 208);
			} else if (resType == 0) {
				// Group 7 is loaded only long enough to create the sprite.
				prepareScreen();
				loadGroup(7);
				bossSprite = createSprite(62, 0, true, false);
				unloadGroup(7);
				allocSpriteFull(bossSprite, 0, 19, 86, 0, 0, 3, false, false, -1, -1, 260);
			}
		}
	}

	private static void drawTitle(int ts) {
		// -1 marks a sprite not yet allocated. The second sprite is reconfigured on later calls
		// rather than allocated again.
		if (cameraOffsetX == -1) {
			cameraOffsetX = allocSpriteFull(slotSprites[2], 0, 0, 0, 0, 0, 2, false, false, -1, -1, 0);
		}
		if (cameraOffsetY == -1) {
			cameraOffsetY = allocSpriteFull(slotSprites[2], 0, 88, 0, ts, 0, 2, false, false, -1, -1, 0);
		} else {
			configureSprite(cameraOffsetY, slotSprites[2], 0, 88, 0, ts, 0, 2, false, false, -1, -1, 0);
		}
	}

	/**
	 * tileRow holds records of four shorts. Field 1 carries a count in its low byte and a kind in
	 * its high byte. Kinds 1 and 3 are targets themselves. Kind 4 follows shapeTable[target][dir]
	 * to another record, then continues with direction 0.
	 */
	private static int findTargetIndex(int start, int dir) {
		int nt = (tileRow[start + 1] & 0xFF) >> 0;
		int nth = (tileRow[start + 1] & 0xFF00) >> 8;
		short target = tileRow[start + 3];
		if (nt == 0) {
			return -1;
		}
		switch (nth) {
			case 1:
			case 3:
				return start;

			case 4:
				return findTargetIndex(shapeTable[target][dir] << 2, 0);

			default:
				return -1;
		}
	}

	private static void setCurrentAction(int index) {
		// -4 is not a record offset and loads the phase ops instead.
		if (index == -4) {
			loadPhaseOps();
		} else {
			activeIndex = index;
			int nth = (tileRow[activeIndex + 1] & 0xFF00) >> 8;
			int temp2 = tileRow[activeIndex + 3];
			int temp3 = tileRow[activeIndex + 2];
			int h = (tileRow[activeIndex + 0] & 0xFF) >> 0;

			cursorY3 = 1;

			switch (nth) {
				case 1:
					setObjectValue(1, 4, tileRow[activeIndex + 3]);
					if ((activeBits[1] & 0x10) == 16) {
						cursorIndexes[0] = 0;
						countIndex[0] = 0;
						currentEntry[0] = 0;
					}
					selectedOption = h - 1;
					dirtyFlag = false;
					clearSelection();
					break;

				// When dirtyFlag is set, field 2 replaces field 3 as the queued action unless it
				// is -1. The low byte of field 0 is then followed as a record number, times 4.
				case 2:
					if (dirtyFlag && temp3 != -1) {
						temp2 = temp3;
					}
					enqueueAction(temp2);
					setCurrentAction(h << 2);
					break;

				// For a kind-4 record the option count is the length of its shapeTable row.
				case 4:
					cursorY3 = shapeTable[temp2].length;
					collectVisible();
					break;

				default:
					break;
			}

		}
	}

	private static void findNextValid() {
		setCurrentAction(0);
		collectVisible();
		int index = -1;
		// step backwards through the options until one leads to a valid target
		while (index == -1) {
			selectedOption--;
			if (selectedOption < 0) {
				selectedOption = cursorY3 - 1;
			}
			index = findTargetIndex(0, selectedOption);
		}
		setCurrentAction(index);
	}

}
