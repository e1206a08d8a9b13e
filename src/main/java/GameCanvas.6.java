import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics graphics;
    public static int frameCount;
    public static int currentSlot;
    public static int[] slotFlags;
    public static BitmapFont[] sprites = new BitmapFont[3];
    public static int currentState;
    public static boolean needsRedraw;
    public static int cursorX;
    public static int cursorY;
    public static String[] counterLabels = new String[14];
    public static byte[][] cachedBlobs = new byte[14][];
    public static Graphics backBuffer;
    public static Graphics clipGraphics;
    public static byte[] bitmapData;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean musicOn2;
    public static boolean hasBonus;
    public static BitmapFont activeSprite;
    public static int jumpIndex;
    public static int menuCount;
    public static int cursorIndex;
    public static boolean paused;
    public static int scrollX;
    public static int cellSize;
    public static int[] iconSizes;
    public static int dirtyFlags;
    public static BitmapFont[] slotSprites;
    public static int[] cardIndexes;
    public static BitmapFont[] uiSprites;
    public static BitmapFont[] buttonSprites;
    public static int counterValue;
    public static byte[] byteBuffer7;
    public static int hintId;
    public static short[][] frames;
    public static short[][] cellParams;
    public static int[] currentIndex;
    public static int clipOriginX;
    public static int clipOriginY;
    public static int[] flags;
    public static int[] activeBits;
    public static int currentSound;
    public static short[] hitTable;
    public static short[][] cellTiles;
    public static short[][] entryFlags;
    public static short[][] cellDelays;
    public static int[] cellCounts;
    public static int[] cursorIndexes;
    public static int[] countIndex;
    public static int[] currentEntry;
    public static byte activeSlot;
    public static int bonusSlot;
    public static int hintIndex;
    public static byte optionA;
    public static byte leftover;
    public static int animTotal;
    public static int animStart;
    public static short[] activeFrame;
    public static byte optionFlags;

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

    private static void drawEntity(int slot, int entityId, boolean isAi) {
        // each entity record holds 8 shorts
        int obj_info_x = entityId * 8;

        // Record layout: 0 type, 1 image, 2 flags, 3 x, 4 y, 5 width, 6 height, 7 parent index or
        // -1. x and y are offsets from clipOriginX and clipOriginY.
        short obj_type = cellParams[slot][obj_info_x + 0];
        short obj_image = cellParams[slot][obj_info_x + 1];
        short obj_info_x2 = cellParams[slot][obj_info_x + 3];
        short obj_info_y = cellParams[slot][obj_info_x + 4];
        short obj_info_width = cellParams[slot][obj_info_x + 5];
        short obj_info_height = cellParams[slot][obj_info_x + 6];
        short obj_flags = cellParams[slot][obj_info_x + 2];
        short obj_parent = cellParams[slot][obj_info_x + 7];
        int objX = obj_info_x2 + clipOriginX;
        int objY = obj_info_y + clipOriginY;

        int clipX;
        int clipY;
        int clipW;
        int clipH;
        // A nested call (isAi) for an entity without 0x2000, 0x4000 or 0x8000 draws only inside
        // the clip its caller already set. Any other call replaces the clip with the entity's own
        // rectangle.
        if (isAi && (obj_flags & 0x2000) != 0x2000 &&
                (obj_flags & 0x4000) != 0x4000 &&
                (obj_flags & 0x8000) != 0x8000) {
            int oldClipX = clipGraphics.getClipX();
            int oldClipY = clipGraphics.getClipY();
            int oldClipWidth = clipGraphics.getClipWidth();
            int oldClipHeight = clipGraphics.getClipHeight();

            int newX = clamp(objX, oldClipX, oldClipX + oldClipWidth);
            int newY = clamp(objY, oldClipY, oldClipY + oldClipHeight);
            int newWidth = clamp(objX + obj_info_width,
                    oldClipX, oldClipX + oldClipWidth)
                    - newX;
            int newHeight = clamp(objY + obj_info_height,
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
            clipGraphics.setClip(objX, objY, obj_info_width, obj_info_height);
            clipX = objX;
            clipY = objY;
            clipW = obj_info_width;
            clipH = obj_info_height;
        }

        clipGraphics.clipRect(clipX, clipY, clipW, clipH);

        // This call also draws the parent first, and the clip the parent leaves stays in force for
        // this entity.
        if (shouldSkipEntity(slot, entityId, obj_parent, obj_flags)) {
            return;
        }

        switch (obj_type) {
            case 0:
                drawBlob(obj_image,
                        objX, objY, obj_info_width, obj_info_height,
                        obj_flags);
                break;
            case 1:
                writeDigitsFromConstants(obj_image, bitmapData, 2);
                drawTextLine(bitmapData,
                        objX, objY, obj_info_width, obj_info_height,
                        obj_flags, 0);
                break;
            case 2:
                drawMenuEntries(objX, objY,
                        obj_info_width, obj_info_height, obj_flags);
                break;
            case 3:
                drawPanel(objX, objY,
                        obj_info_width, obj_info_height,
                        -1, -1, false);
                break;
            case 4: {
                // Arrows appear only when the list is scrolled or its last entry is not the last
                // one shown. Up also needs the cursor past 0, and down needs an entry below the
                // cursor.
                boolean current_over_last = countIndex[activeSlot] != 0 || currentEntry[activeSlot] + 1 != cellCounts[activeSlot];
                drawScrollArrows(objX, objY,
                        obj_info_height, current_over_last && cursorIndexes[activeSlot] > 0,
                        current_over_last && cursorIndexes[activeSlot] + 1 < cellCounts[activeSlot]);
                break;
            }
            case 5: {
                byte[] buttons_text;
                buttons_text = getImageData(obj_image);

                // Total wrapped lines are compared with the lines drawn from optionA, and leftover
                // counts the lines still below. The rightmost 9 px are kept for the arrows, and
                // the text starts 4 px lower.
                byte tmp_items = (byte)sprites[obj_flags & 0x3].wrapText(buttons_text, obj_info_width - 9);
                byte drawn_items = (byte)drawTextLine(buttons_text,
                        objX, objY + 4,
                        obj_info_width - 9, obj_info_height,
                        obj_flags, optionA);
                leftover = (byte)(tmp_items - drawn_items);

                drawScrollArrows(objX + obj_info_width - 9, objY,
                        obj_info_height, optionA > 0, optionA + drawn_items < tmp_items);
                break;
            }
            case 6:
                drawFilledRect(objX, objY, obj_info_width, obj_info_height, obj_image, obj_flags);
                break;
            case 7:
                drawGradient(objX, objY,
                        obj_info_width, obj_info_height, obj_image, obj_flags, false, false);
                break;
            case 8:
                drawGradient(objX, objY,
                        obj_info_width, obj_info_height, obj_image, obj_flags, true, false);
                break;
            case 9:
                drawGradient(objX, objY,
                        obj_info_width, obj_info_height, obj_image, obj_flags, false, true);
                break;
            case 10:
                drawGradient(objX, objY,
                        obj_info_width, obj_info_height, obj_image, obj_flags, true, true);
                break;
            case 11:
                drawTicks(objX, objY, obj_info_width, obj_info_height, obj_image);
                break;
            case 12: {
                // byteBuffer7[6] is the digit being counted, byteBuffer7[0..5] the steps left per digit
                byte digit = byteBuffer7[6];
                // One step per draw: digit d adds 10^d per call until its count reaches 0, then
                // the post-decrement leaves -1 and moves to the next digit. A digit already at -1
                // ends the count. For example, {3,2,-1} adds 1 three times and 10 twice, 23 in
                // all.
                if (digit < 6) {
                    if (byteBuffer7[digit] == -1) {
                        byteBuffer7[6] = 6;
                    } else {
                        int w = 1;
                        for (int i = 0; i < digit; i++) {
                            w = w * 10;
                        }
                        if (byteBuffer7[digit]-- == 0) {
                            byteBuffer7[6]++;
                        } else {
                            counterValue += w;
                        }
                    }
                }
                writeDigitsFromConstants(counterValue, bitmapData, 1);
                drawTextLine(bitmapData, objX, objY, obj_info_width, obj_info_height, obj_flags, 0);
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
                BitmapFont tmp_font = spriteForId(obj_type);
                drawSprite(tmp_font, obj_image,
                        objX, objY, obj_info_width, obj_info_height, obj_flags);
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
        if ((obj_flags & 0x4000) == 0x4000 ||
                (obj_flags & 0x8000) == 0x8000) {
            activeBits[slot] |= 1 << entityId;
        }
    }

    private static void drawEntities(int slot, boolean isAi) {
        // cellParams[slot].length must be a multiple of 8, one record per entity.
        int tmp_boss_data_length = cellParams[slot].length;

        int oldClipX = 0;
        int oldClipY = 0;
        int oldClipWidth = 0;
        int oldClipHeight = 0;
        if (isAi) {
            oldClipX = clipGraphics.getClipX();
            oldClipY = clipGraphics.getClipY();
            oldClipWidth = clipGraphics.getClipWidth();
            oldClipHeight = clipGraphics.getClipHeight();
        }

        for (int j = 0, i = 0; j < tmp_boss_data_length; j += 8, i++) {
            // An entity is drawn when its own bit or its parent's bit is set. Bits are cleared as
            // records are drawn, so the parent test sees what earlier records in this pass left.
            if ((activeBits[slot] & (1 << i)) == (1 << i) ||
                    ((cellParams[slot][j + 7] != -1) &&
                            (activeBits[slot] & (1 << cellParams[slot][j + 7])) ==
                                    (1 << cellParams[slot][j + 7]))) {

                // drawEntity leaves its own clip behind, so the saved clip is restored before each
                // record.
                if (isAi) {
                    clipGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                    clipGraphics.clipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                }

                drawEntity(slot, i, isAi);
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

    private static int drawBlob(int imgIndex, int x, int y, int width, int height, int flags) {
        if (imgIndex < 0) {
            return 0;
        } else {
            byte[] buffer = getImageData((short) imgIndex);
            return drawTextLine(buffer, x, y, width, height, flags, 0);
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

        // The low two bits pick the font. sprites holds 3, so only 0 to 2 are valid.
        int spriteIndex = (flags & 3);
        int tmp_lines_to_draw = 1;

        setSpriteFrame(sprites[spriteIndex], flags & 0x3c);
        // Without 0x40 only one line is drawn.
        if ((flags & 0x40) == 0x40) {
            tmp_lines_to_draw = (byte)sprites[spriteIndex].wrapText(buffer, width);
        }

        // Lines are dropped until they fit: n lines need n*(glyph height + lineSpacing) -
        // lineSpacing. With glyph height 8, spacing 3 and height 20, 3 lines need 27 and 2 need
        // 19, so 2 are drawn. The result can be 0 when not even one line fits.
        while ((tmp_lines_to_draw * ((sprites[spriteIndex].glyphHeights[0]&0xff) + sprites[spriteIndex].lineSpacing) - sprites[spriteIndex].lineSpacing) > height) {
            tmp_lines_to_draw--;
        }
        drawWrappedText(sprites[spriteIndex], clipGraphics, buffer, x, y, anchor, start, tmp_lines_to_draw);
        clipGraphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        clipGraphics.clipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        return tmp_lines_to_draw;
    }

    /**
     * cards is {x, y, width, height} on the way in and out; x and width come back narrowed by any
     * leading glyph. The text flags are returned, replaced by 2561 (0xA01: font 1, centred both
     * ways) for the cursor row in effects 8 and 16. Effects are matched exactly, so combined bits
     * fall to the default.
     */
    private static int drawSlotIcon(int text_effect, int[] cards, int flags, int iconIndex) {
        boolean onCursor = iconIndex == cursorIndexes[activeSlot];
        int tmp_x, tmp_y, tmp_width, tmp_height;
        int tmp_x_a;
        tmp_x = cards[0];
        tmp_y = cards[1];
        tmp_width = cards[2];
        tmp_height = cards[3];

        if (!onCursor && (text_effect == 8 ||
                        text_effect == 16) &&
                        cellDelays[activeSlot][iconIndex] == 2) {
            drawIconWithLabel(tmp_x, tmp_y,
                    tmp_width, tmp_height,
                    sprites[0], cellTiles[activeSlot][iconIndex], false);
        }
        switch (text_effect) {
            case 0:
                return flags;
            case 1:
                // The leading glyph is drawn only if the font's line height fits the row.
                if ((sprites[flags & 3].glyphHeights[0] & 0xff) <= tmp_height) {
                    uiSprites[6].drawGlyph(clipGraphics, 64,
                            tmp_x, tmp_y, 0, 0, 0);
                    tmp_x += 16;
                    tmp_width -= 16;
                }
                break;
            case 2:
                if ((sprites[flags & 3].glyphHeights[0] & 0xff) <= tmp_height) {
                    uiSprites[6].drawGlyph(clipGraphics, 13,
                            tmp_x, tmp_y, 0, 0, 0);
                    tmp_x += 10;
                    tmp_width -= 10;
                }
                break;
            case 4:
                if ((sprites[flags & 3].glyphHeights[0] & 0xff) <= tmp_height) {
                    uiSprites[6].drawGlyph(clipGraphics,
                            onCursor ? 14 : 13,
                            tmp_x, tmp_y, 0, 0, 0);
                    tmp_x += 10;
                    tmp_width -= 10;
                }
                break;
            case 8:
                if (onCursor) {
                    // This is a 9 px band centred on the row, running from colour 0 to 1706
                    // (0x6AA, expanded to 0x66AAAA) and back across the width.
                    drawGradient(tmp_x, tmp_y + (tmp_height >> 1) - 4,
                            tmp_width, 9, 0, 1706,
                            true, true);
                    if (cellDelays[activeSlot][iconIndex] == 2) {
                        drawIconWithLabel(tmp_x, tmp_y,
                                tmp_width, tmp_height,
                                sprites[1], cellTiles[activeSlot][iconIndex], true);
                    }
                    flags = 2561;
                }
                break;
            case 16:
                if (onCursor) {
                    if ((slotFlags[currentSlot] & 0x7fffffff) == 8) {
                        sprites[1].spacing = 0;
                        byte[] byte_buffer = getImageData(cellTiles[activeSlot][iconIndex]);
                        sprites[1].measureText(byte_buffer, false);
                        // The offset is half the text width plus 4 px, and another 15 px when the
                        // row also carries the 11 px label icon.
                        tmp_x_a = (BitmapFont.maxLineWidth >> 1) + 4;
                        if (cellDelays[activeSlot][iconIndex] == 2) {
                            tmp_x_a += 15;
                        }

                        drawBorderStrip(tmp_x + (tmp_width >> 1) + tmp_x_a,
                                tmp_y + (tmp_height >> 1) - 6,
                                (tmp_x + (tmp_width >> 1) - (tmp_x_a)) - 17,
                                (tmp_y + (tmp_height >> 1) + -6));

                        drawTextLine(byte_buffer, tmp_x, tmp_y + 1, tmp_width, tmp_height, 2561, 0);
                        if (cellDelays[activeSlot][iconIndex] == 2) {
                            drawIconWithLabel(tmp_x, tmp_y,
                                    tmp_width, tmp_height,
                                    sprites[1], cellTiles[activeSlot][iconIndex], true);
                        }
                    }
                    flags = 2561;
                }
                break;
            default:
                break;
        }
        cards[0] = tmp_x;
        cards[2] = tmp_width;
        return flags;
    }

    /**
     * Glyph 75 of sprite 20 (11x10) is placed just right of the centred text. With saveCoords its
     * position is kept in bonusSlot and hintIndex, cut to short. font.spacing is left at 0.
     */
    private static void drawIconWithLabel(int tmp_x, int tmp_y, int tmp_width, int tmp_height, BitmapFont font, int blobIndex, boolean saveCoords) {
        font.spacing = 0;
        font.measureText(getImageData(blobIndex), false);
        int tmp_x_a = (BitmapFont.maxLineWidth >> 1) + 4;

        drawSprite(spriteForId(20), 75,
                tmp_x + (tmp_width >> 1) + tmp_x_a, tmp_y + (tmp_height >> 1) - 5,
                11, 10, 0);
        if (saveCoords) {
            bonusSlot = (short)(tmp_x + (tmp_width >> 1) + tmp_x_a);
            hintIndex = (short)(tmp_y + (tmp_height >> 1) - 5);
        }
    }

    private static void drawSprite(BitmapFont sprite, int id,
                            int tmp_x, int tmp_y,
                            int tmp_width, int tmp_height,
                            int flags) {
        // spriteForId gives null for 22 and unknown ids, and then nothing is drawn.
        if (sprite == null) {
            return;
        }

        if (id >= 0) {
            // fills iconSizes[2] and iconSizes[3] with the glyph's size
            measureGlyph(sprite, -1, id);
            // Unlike drawTextLine, 0x100 is tested first here, so 0x300 aligns right and 0xc00
            // aligns bottom.
            if ((flags & 0x100) == 0x100) {
                tmp_x += (tmp_width - iconSizes[2]);
            } else if ((flags & 0x200) == 0x200) {
                tmp_x += ((tmp_width - iconSizes[2]) >> 1);
            }
            if ((flags & 0x400) == 0x400) {
                tmp_y += (tmp_height - iconSizes[3]);
            } else if ((flags & 0x800) == 0x800) {
                tmp_y += ((tmp_height - iconSizes[3]) >> 1);
            }
            sprite.drawGlyph(clipGraphics, id, tmp_x, tmp_y, 0, 0, 0);
        }
    }

    private static void drawPanel(int x, int y,
                                  int width, int height,
                                  int panelX, int panelY,
                                  boolean LeftTab) {
        // The larger rectangle leaves a 1 px light rim, and black is filled inside it.
        clipGraphics.setColor(0xffdddddd);
        clipGraphics.fillRoundRect(x - 1, y - 1, width + 2, height + 2, 5, 5);
        clipGraphics.setColor(0);
        clipGraphics.fillRoundRect(x, y, width, height, 5, 5);

        if (panelX != -1 && panelY != -1) {
            // Glyph 17 is used unless LeftTab is set, or jumpIndex is above 98 with no
            // activeSprite; then glyph 16 is used.
            int imgIndex =
                            (!LeftTab && (jumpIndex <= 98 || activeSprite != null)) ?
                            17 : 16;
            uiSprites[6].drawGlyph(clipGraphics, imgIndex, panelX, panelY, 0, 0, 0);
        }
    }

    private static void drawHint(int x, int y, int height, int start, int lineCount) {
        if (hintId < 0) {
            return;
        }

        setSpriteFrame(sprites[0], 0);
        updateSpriteMetrics(sprites[0], 0);
        byte[] buffer = getImageData(hintId);
        drawWrappedText(sprites[0], clipGraphics, buffer,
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
            bonusSlot = -1;
            hintIndex = -1;
            int topOfPanel = y;

            if (menu_type == 16) {
                y += 2;
                setObjectBits(5, 7, 0x1000, -1);
            }

            // Drawing starts at the scroll offset countIndex. currentEntry ends as the last entry
            // fully drawn, or countIndex - 1 if the first one does not fit.
            for (int i = countIndex[activeSlot]; i < cellCounts[activeSlot]; i++) {
                int tmp_x = x;
                int tmp_width = width;
                int tmp_height = height - (y - topOfPanel);
                short entry_flags = entryFlags[activeSlot][i];

                // Rows with 0x800 (vertical centring) are capped at 9 px.
                if ((entry_flags & 0x800) == 0x800 && 9 < tmp_height) {
                    tmp_height = 9;
                }

                // iconSizes is shared scratch: drawSprite's measureGlyph overwrites [2] and [3]
                // inside drawSlotIcon. So x and width are read back only after drawSlotIcon
                // rewrites [0] and [2].
                iconSizes[0] = tmp_x;
                iconSizes[1] = y;
                iconSizes[2] = tmp_width;
                iconSizes[3] = tmp_height;

                int flags = drawSlotIcon(menu_type, iconSizes, entry_flags, i);

                tmp_x = iconSizes[0];
                tmp_width = iconSizes[2];

                if ((flags & 0x800) == 0x800 && 9 < tmp_height) {
                    tmp_height = 9;
                }

                byte[] byte_buffer = getImageData(cellTiles[activeSlot][i]);
                int tmp_lines_to_draw = drawTextLine(byte_buffer, tmp_x, y, tmp_width, tmp_height, flags, 0);
                currentEntry[activeSlot] = i;
                byte tmp_lines = (byte)sprites[flags & 3].wrapText(byte_buffer, tmp_width);

                // stop at the first entry that does not fit completely
                if (tmp_lines_to_draw == 0 || tmp_lines != tmp_lines_to_draw) {
                    currentEntry[activeSlot]--;
                    return;
                }
                // Entry 5379, when it is not under the cursor and optionFlags has 0x20, gets
                // entity 7 of slot 5 set to 0x4000 (blinking) at x 140 on this row.
                if (cellTiles[activeSlot][i] == 5379 &&
                        i != cursorIndexes[activeSlot] &&
                        (optionFlags & 0x20) == 0x20) {
                    setObjectBits(5, 7, 0x4000, -1);
                    setObjectRect(5, 7, 140, y, 21, 7);
                }
                // Each row advances by the glyph height per line, 3 px between lines and 4 px
                // after the entry. Height 8 with 2 lines gives 16 + 3 + 4 = 23.
                y += (sprites[flags & 3].glyphHeights[0] & 0xff) * tmp_lines_to_draw;
                y += 3 * (tmp_lines_to_draw - 1);
                y += 4;
            }
        }
    }

    private static void drawFilledRect(int x, int y, int width, int height, int colorN, int flags) {
        // A negative colour draws nothing.
        if (colorN < 0) {
            return;
        }

        int tmp_colorN = toColor(colorN);
        clipGraphics.setColor(tmp_colorN);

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
                clipGraphics.drawRoundRect(x, y, width, height - 1, 2, 2);
                return;
            case 8:
                clipGraphics.fillRoundRect(x, y, width, height, 2, 2);
                return;
            case 12:
                drawStripes(tmp_colorN, x, y, width, height, 2);
                break;
            default:
                break;
        }
    }

    /**
     * invertColors turns the ramp back at the midpoint. inverted runs the ramp along x in 1 px
     * columns instead of along y in 1 px rows.
     */
    private static void drawGradient(int x, int y, int width, int height, int colorN, int colorM, boolean invertColors, boolean inverted) {
        int startX;
        int endX;
        int endM;
        int tmp_length;

        if (inverted) {
            startX = x;
            endX = x + width;
            endM = invertColors ? startX + (width >> 1) : endX;
            tmp_length = width;
        } else {
            startX = y;
            endX = y + height;
            endM = invertColors ? startX + (height >> 1) : endX;
            tmp_length = height;
        }

        int from = toColor(colorN);
        int to = toColor(colorM);
        int r0 = (from >> 16) & 0xff;
        int g0 = (from >> 8) & 0xff;
        int b0 = from & 0xff;

        // 7 bits of fixed-point precision per channel
        int rs = ((((to >> 16) & 0xff) - r0) << 7) / tmp_length;
        int gs = ((((to >> 8) & 0xff) - g0) << 7) / tmp_length;
        int bs = (((to & 0xff) - b0) << 7) / tmp_length;

        // Steps are sized for the whole length, so a mirrored ramp turns about halfway to colorM.
        // tmp_length must not be 0, or the division throws. For example, 0 to 255 over 128 rows
        // gives a step of 255, about 2 per row.
        int r = r0 << 7;
        int g = g0 << 7;
        int b = b0 << 7;
        for (int tmp_step = startX; tmp_step < endX; tmp_step++) {
            // Past endM the steps flip sign once, and endM becomes endX so they never flip again.
            if (tmp_step > endM) {
                endM = endX;
                rs = -rs;
                gs = -gs;
                bs = -bs;
            }
            clipGraphics.setColor(0xff000000 | ((r >> 7) << 16) |
                    ((g >> 7) << 8) | (b >> 7));
            if (inverted) {
                clipGraphics.fillRect(tmp_step, y, 1, height);
            } else {
                clipGraphics.fillRect(x, tmp_step, width, 1);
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
        BitmapFont tmp_font = spriteForId(15);
        int tmp_x = x;
        int tmp_y = y + (height >> 1) - 5;
        // x and y are reused here: x becomes the tick spacing, width/10, so ten ticks span the
        // width. num <= 0 draws none.
        x = width / 10;

        for (y = 0; y < num; y++) {
            tmp_font.drawGlyph(clipGraphics, 1, tmp_x, tmp_y,
                    0, 0, 0);
            tmp_x += x;
        }
    }

    private static void setSelection(int index, int index2) {
        animTotal = index;
        animStart = index2;
        short tmp_a, tmp_b;
        // Passing both indexes as -1 clears the hints; otherwise both must be valid, since each
        // reads hitTable. hitTable holds pairs, with the hint at 2n and the action at 2n+1.
        if (index == -1 && index2 == -1) {
            tmp_a = -1;
            tmp_b = -1;
        } else {
            tmp_a = hitTable[2 * animTotal + 0];
            tmp_b = hitTable[2 * animStart + 0];
        }
        setHintsById(tmp_a, tmp_b);
        needsRedraw = true;
    }

    private static void setCurrentSound(int soundId, int paletteId) {
        currentSound = soundId;
        if (currentSound >= 0) {
            uiSprites[5].currentPalette = paletteId;
        }
    }

    private static void applyHeldKey() {
        // The 0x10000 key wins when both keys are held.
        if (isKeyDown(0x10000) && animTotal != -1) {
            runAction(hitTable[2 * animTotal + 1], 0);
        } else if (isKeyDown(0x20000) && animStart != -1) {
            runAction(hitTable[2 * animStart + 1], 0);
        }
    }

    private static void drawCurrentSound() {
        if (needsRedraw) {
            // This draws into the 176x9 strip at y 199 and leaves the clip there. It is skipped
            // when both animTotal and animStart are 0.
            if (currentSound >= 0 && (animTotal != 0 || animStart != 0)) {
                clipGraphics.setClip(0, 199, 176, 9);
                clipGraphics.clipRect(0, 199, 176, 9);
                uiSprites[5].drawGlyph(clipGraphics, currentSound, 0, 199, 0, 0, 0);
            }
        }
    }

    private static void applyFlags(int bits) {
        activateTrigger(bits);
        if (musicOn2) {
            flags[8] |= 0x01;
            flags[9] |= 0x01;
        }
        if (hasBonus) {
            flags[7] |= 0x01;
        }
        dirtyFlags |= 0xf;
        needsRedraw = true;
    }

}
