/*
 * Loads a packed font and sprite resource from a byte array and draws its glyphs, composite glyphs
 * and animation frames through the Nokia DirectGraphics pixel call. load fills little-endian
 * tables: glyph sizes, a 4-byte char table, composite part lists, frame parts, up to 16 colour
 * palettes and per-glyph pixel data in one of several encodings. Drawing runs drawFrame to
 * drawGlyph to drawComposite to drawChar, and drawChar decodes each glyph once per palette into
 * pixelCache. The text methods share the static clipStart/clipEnd range and measureText's static
 * results across all instances, and a palette chosen while drawing text affects later draws.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public boolean cacheEnabled;
    /**
     * Maps a text byte above 32 to a char table entry; bytes up to 32 are space or control tokens
     * handled by the text methods.
     */
    public byte[] charMap;
    public int glyphCount;
    public int spacing = 1;
    public int lineSpacing = 0;
    public byte[] glyphWidths;
    public byte[] glyphHeights;
    /**
     * Number of char table entries each composite glyph draws; partIndices holds the index of its
     * first entry.
     */
    public byte[] glyphPartCounts;
    /**
     * Number of five-byte frameData parts in each frame; frameStarts holds the index of the
     * frame's first part.
     */
    public byte[] framePartCounts;
    public short[] partIndices;
    public byte[] glyphBounds;
    /**
     * Four bytes per entry: target index, signed x and y offsets, and flags whose low 4 bits are
     * flips and whose bit 0x10 marks the target as a composite glyph rather than a single image.
     */
    public byte[] charTable;
    public byte[] frameData;
    public short[] frameStarts;
    /**
     * Always 16 rows, of which only the first paletteCount are filled; currentPalette picks the
     * row decodePixels uses.
     */
    public int[][] palettes;
    public int paletteCount;
    public byte[] pixelData;
    /**
     * Start of each glyph's bytes in pixelData, read back as unsigned so offsets up to 65535 work.
     */
    public short[] dataOffsets;
    public short compressionType;
    /**
     * bitShift and bitMask split a run-length byte into a palette index in the low bits and a
     * repeat count in the high bits for compression type 25840.
     */
    public int bitShift;
    public int bitMask;
    public int currentPalette;
    public Image[][] imageCache;
    /**
     * Decoded pixels per glyph, then per palette, filled lazily by drawChar.
     */
    public short[][][] pixelCache = null;
    public int cachedIndex;
    public int cachedPage;
    /**
     * Static text range shared by every font; -1 means from the start or to the end of the text.
     */
    public static int clipStart = -1;
    public static int clipEnd = -1;
    /**
     * Set by measureText: the widest line in pixels without its trailing spacing, and the total
     * height of all lines.
     */
    public static int maxLineWidth;
    public static int lineHeight;

    /**
     * Reads sections in a fixed order, each after a 16-bit little-endian count, so every section
     * must end exactly where the next begins; a zero count leaves that array null. With no glyphs
     * it returns after the frame tables and reads no palettes or pixels.
     */
    public final void load(byte[] data, int offset) {
        offset += 6;
        // Low byte first: the bytes 0x2C 0x01 give 300.
        this.glyphCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
        int count;
        if (this.glyphCount > 0) {
            this.glyphWidths = new byte[this.glyphCount];
            this.glyphHeights = new byte[this.glyphCount];
            for (int i = 0; i < this.glyphCount; ++i) {
                this.glyphWidths[i] = data[offset++];
                this.glyphHeights[i] = data[offset++];
            }
        }
        if ((count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
            // count << 2 because each char table entry is four bytes.
            this.charTable = new byte[count << 2];
            System.arraycopy(data, offset, this.charTable, 0, this.charTable.length);
            offset += this.charTable.length;
        }
        if ((count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
            this.glyphPartCounts = new byte[count];
            this.partIndices = new short[count];
            for (int i = 0; i < count; ++i) {
                this.glyphPartCounts[i] = data[offset++];
                // The second byte of each 4-byte record is skipped; the last two form a 16-bit
                // start index into the char table.
                ++offset;
                this.partIndices[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            }
            // Four bounds bytes per glyph: signed x, signed y, unsigned width and unsigned height,
            // as read by getGlyphBounds.
            this.glyphBounds = new byte[count << 2];
            for (int i = 0; i < this.glyphBounds.length; ++i) {
                this.glyphBounds[i] = data[offset++];
            }
        }
        if ((count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
            // Five bytes per frame part: part index, the byte returned by getPartDuration, signed x
            // and y offsets, and flip flags in the low 4 bits.
            this.frameData = new byte[count * 5];
            System.arraycopy(data, offset, this.frameData, 0, this.frameData.length);
            offset += this.frameData.length;
        }
        if ((count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)) > 0) {
            this.framePartCounts = new byte[count];
            this.frameStarts = new short[count];
            for (int i = 0; i < count; ++i) {
                this.framePartCounts[i] = data[offset++];
                ++offset;
                // Same 4-byte layout: part count, an unused byte, then the index of the frame's
                // first frameData part.
                this.frameStarts[i] = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            }
        }
        if (this.glyphCount <= 0) {
            return;
        }
        // The mode selects how each colour entry is stored; a mode matched by no branch below
        // leaves its rows zero-filled and consumes no bytes.
        short mode = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        this.paletteCount = data[offset++] & 0xFF;
        // A stored size of 0 means 256 colours, which one byte can't hold.
        count = data[offset++] & 0xFF;
        if (count == 0) {
            count = 256;
        }
        this.palettes = new int[16][];
        for (int i = 0; i < this.paletteCount; ++i) {
            this.palettes[i] = new int[count];
            // Four bytes per entry, packed with the first byte lowest and the fourth in the top 8
            // bits.
            if (mode == -30584) {
                for (int j = 0; j < count; ++j) {
                    int red = data[offset++] & 0xFF;
                    int green = (data[offset++] & 0xFF) << 8;
                    int blue = (data[offset++] & 0xFF) << 16;
                    int alpha = (data[offset++] & 0xFF) << 24;
                    this.palettes[i][j] = red + green + blue + alpha;
                }
                continue;
            }
            // Two bytes per entry, kept as the raw 16-bit value.
            if (mode == 17476) {
                for (int j = 0; j < count; ++j) {
                    int lo = data[offset++] & 0xFF;
                    int hi = (data[offset++] & 0xFF) << 8;
                    this.palettes[i][j] = lo + hi;
                }
                continue;
            }
            // 16-bit entry with bit 15 as the opaque flag and three 5-bit channels, each moved to
            // the top of its 8-bit slot, so 0x801F becomes 0xFF0000F8.
            if (mode == 21781) {
                for (int j = 0; j < count; ++j) {
                    int lo = data[offset++] & 0xFF;
                    int hi = (data[offset++] & 0xFF) << 8;
                    int rgb555 = lo + hi;
                    int alpha = rgb555 & 32768;
                    int alphaByte = -16777216;
                    if (alpha != 32768) {
                        alphaByte = 0;
                    }
                    int r = (rgb555 & 31744) << 9;
                    int g = (rgb555 & 992) << 6;
                    int b = (rgb555 & 31) << 3;
                    this.palettes[i][j] = alphaByte | r | g | b;
                }
                continue;
            }
            // 16-bit entry with 5, 6 and 5 bit channels moved to the top of their bytes; the
            // single value tested below becomes fully transparent and every other entry opaque.
            if (mode != 25861) continue;
            for (int j = 0; j < count; ++j) {
                int lo = data[offset++] & 0xFF;
                int hi = (data[offset++] & 0xFF) << 8;
                int color = lo + hi;
                int alphaByte = -16777216;
                if (color == 63519) {
                    alphaByte = 0;
                }
                int r = (color & 63488) << 8;
                int g = (color & 2016) << 5;
                int b = (color & 31) << 3;
                this.palettes[i][j] = alphaByte | r | g | b;
            }
        }
        this.compressionType = (short)((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
        // count still holds the palette size: 16 colours give maxIndex 15, which the loop halves
        // four times, ending with bitShift 4 and bitMask 15, so each byte holds a 4-bit index and
        // a 4-bit repeat. 256 colours give shift 8 and mask 255, leaving no repeat bits.
        if (this.compressionType == 25840) {
            // derive the index mask and run-length shift from the palette size
            int maxIndex = count - 1;
            this.bitMask = 1;
            int shift = 0;
            while (true) {
                this.bitShift = shift;
                if (maxIndex == 0) {
                    break;
                }
                maxIndex >>= 1;
                this.bitMask <<= 1;
                shift = this.bitShift + 1;
            }
            // The loop leaves bitMask at the next power of two, so subtracting one gives the
            // all-ones index mask.
            --this.bitMask;
        }
        if (this.glyphCount > 0) {
            this.dataOffsets = new short[this.glyphCount];
            int totalBytes = 0;
            // The first pass only reads each 2-byte length to build the offsets and the total, so
            // pixelData is allocated once; the second pass copies the bytes.
            int scan = offset;
            for (int i = 0; i < this.glyphCount; ++i) {
                int len = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                this.dataOffsets[i] = (short)totalBytes;
                scan += len;
                totalBytes += len;
            }
            this.pixelData = new byte[totalBytes];
            for (int i = 0; i < this.glyphCount; ++i) {
                int len = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                System.arraycopy(data, offset, this.pixelData, this.dataOffsets[i] & 0xFFFF, len);
                offset += len;
            }
        }
    }

    /**
     * Copies cache entries start..end from page sourcePage into page destPage. An end of -1 means
     * through the last glyph. A negative sourcePage only allocates the destPage row.
     * imageCache[sourcePage] must already exist.
     */
    public final void copyImageRange(int destPage, int start, int end, int sourcePage) {
        if (this.glyphCount == 0) {
            return;
        }
        if (end == -1) {
            end = this.glyphCount - 1;
        }
        if (this.imageCache == null) {
            // Rows are indexed by palette, so destPage and sourcePage must be below paletteCount.
            this.imageCache = new Image[this.paletteCount][];
        }
        if (this.imageCache[destPage] == null) {
            this.imageCache[destPage] = new Image[this.glyphCount];
        }
        if (sourcePage >= 0) {
            for (int i = start; i <= end; ++i) {
                this.imageCache[destPage][i] = this.imageCache[sourcePage][i];
            }
        }
    }

    public final String toString() {
        return "";
    }

    /**
     * The part record starts at (frameStarts[frameIndex] + partIndex) * 5; a frame starting at
     * part 3 with partIndex 1 reads frameData[21].
     */
    public final int getPartDuration(int frameIndex, int partIndex) {
        return this.frameData[(this.frameStarts[frameIndex] + partIndex) * 5 + 1] & 0xFF;
    }

    public final int getPartCount(int index) {
        return this.framePartCounts[index] & 0xFF;
    }

    /**
     * Only when flags has bit 32 does the part's stored offset move the anchor, added on a flipped
     * axis and subtracted otherwise; then getGlyphBounds fills out for the part's glyph.
     */
    public final void computeFrameBounds(int[] out, int frameIndex, int partIndex, int baseX, int baseY, int flags, int anchorX, int anchorY) {
        int base = (this.frameStarts[frameIndex] + partIndex) * 5;
        int glyphIndex = this.frameData[base] & 0xFF;
        if ((flags & 32) != 0) {
            anchorX = (flags & 1) != 0 ? (anchorX += this.frameData[base + 2]) : (anchorX -= this.frameData[base + 2]);
            anchorY = (flags & 2) != 0 ? (anchorY += this.frameData[base + 3]) : (anchorY -= this.frameData[base + 3]);
        }
        // & binds tighter than ^, so only the part's low 4 flip bits are toggled into flags, and a
        // part flip on an already flipped call cancels out.
        this.getGlyphBounds(out, glyphIndex, baseX, baseY, flags ^ this.frameData[base + 4] & 0xF, anchorX, anchorY);
    }

    /**
     * Fills out with left, top, right and bottom in fixed point with 8 fraction bits. Bit 1
     * mirrors the box about the anchor: with boundsX 2, width 10, anchor 0 and base 0, x spans
     * 512..3072 unflipped and -3072..-512 flipped; bit 2 does the same vertically.
     */
    public final void getGlyphBounds(int[] out, int glyphIndex, int baseX, int baseY, int flags, int anchorX, int anchorY) {
        int offset = glyphIndex << 2;
        byte boundsX = this.glyphBounds[offset++];
        byte boundsY = this.glyphBounds[offset++];
        int boundsWidth = this.glyphBounds[offset++] & 0xFF;
        int boundsHeight = this.glyphBounds[offset] & 0xFF;
        int x = (flags & 1) != 0 ? (anchorX += boundsX + boundsWidth) : (anchorX -= boundsX);
        int y = (flags & 2) != 0 ? (anchorY += boundsY + boundsHeight) : (anchorY -= boundsY);
        out[0] = baseX - (x << 8);
        out[1] = baseY - (y << 8);
        out[2] = out[0] + (boundsWidth << 8);
        out[3] = out[1] + (boundsHeight << 8);
    }

    /**
     * Unlike computeFrameBounds, always applies the part's stored offset; the result is subtracted
     * from the draw position and also passed on as the anchor.
     */
    public final void drawFrame(Graphics g, int frameIndex, int partIndex, int x, int y, int flags, int anchorX, int anchorY) {
        int base = (this.frameStarts[frameIndex] + partIndex) * 5;
        int glyphIndex = this.frameData[base] & 0xFF;
        int dx = (flags & 1) != 0 ? (anchorX += this.frameData[base + 2]) : (anchorX -= this.frameData[base + 2]);
        int dy = (flags & 2) != 0 ? (anchorY += this.frameData[base + 3]) : (anchorY -= this.frameData[base + 3]);
        this.drawGlyph(g, glyphIndex, x - dx, y - dy, flags ^ this.frameData[base + 4] & 0xF, dx, dy);
    }

    /**
     * Draws the composite's entries in order, so later parts paint over earlier ones.
     */
    public final void drawGlyph(Graphics g, int glyphIndex, int x, int y, int flags, int anchorX, int anchorY) {
        int partCount = this.glyphPartCounts[glyphIndex] & 0xFF;
        for (int i = 0; i < partCount; ++i) {
            // The position doesn't change in the loop, so an origin right of 176 or below 208
            // skips every part; left and top aren't checked here.
            if (x > 176 || y > 208) continue;
            this.drawComposite(g, glyphIndex, i, x, y, flags, anchorX, anchorY);
        }
    }

    private void drawComposite(Graphics g, int glyphIndex, int partIndex, int x, int y, int flags, int anchorX, int anchorY) {
        // + binds tighter than <<, so this is (first entry + partIndex) times 4.
        int base = this.partIndices[glyphIndex] + partIndex << 2;
        int flipFlags = this.charTable[base + 3] & 0xFF;
        int charIndex = this.charTable[base] & 0xFF;
        // Entry offsets are negated on a flipped axis, so a flipped composite mirrors the
        // placement of its parts.
        int dx = (flags & 1) != 0 ? (x -= this.charTable[base + 1]) : (x += this.charTable[base + 1]);
        int dy = (flags & 2) != 0 ? (y -= this.charTable[base + 2]) : (y += this.charTable[base + 2]);
        // Bit 0x10 makes charIndex a composite glyph, drawn recursively with the combined flips;
        // there is no depth limit, so an entry must not lead back to an enclosing glyph.
        if ((flipFlags & 0x10) != 0) {
            this.drawGlyph(g, charIndex, dx, dy, flags ^ flipFlags & 0xF, anchorX, anchorY);
        } else {
            // On a flipped axis the offset marks the image's far edge, so the width or height is
            // subtracted to reach the top-left corner drawPixels needs.
            if ((flags & 1) != 0) {
                dx -= this.glyphWidths[charIndex] & 0xFF;
            }
            if ((flags & 2) != 0) {
                dy -= this.glyphHeights[charIndex] & 0xFF;
            }
            // A failing part only sets GameCanvas.lastError, and the remaining parts still draw.
            try {
                this.drawChar(g, charIndex, dx, dy, flags ^ flipFlags & 0xF);
            }
            catch (Exception e) {
                GameCanvas.lastError = "Draw module false";
            }
        }
    }

    public final void drawChar(Graphics g, int index, int x, int y, int flags) {
        // With caching on, a glyph or palette that differs from cachedIndex and cachedPage clears
        // the image row of cachedPage.
        if (this.cacheEnabled && (index != this.cachedIndex || this.cachedPage != this.currentPalette) && this.imageCache != null && this.imageCache[this.currentPalette] != null) {
            this.imageCache[this.cachedPage] = null;
        }
        int width = this.glyphWidths[index] & 0xFF;
        int height = this.glyphHeights[index] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Testing against the clip first means a glyph wholly outside it is never decoded.
        if (x + width < clipX || y + height < clipY || x >= clipX + clipW || y >= clipY + clipH) {
            return;
        }
        Image image = null;
        if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
            image = this.imageCache[this.currentPalette][index];
        }
        // Bit 1 flips horizontally and bit 2 vertically; both together use a 180 degree rotation,
        // which equals flipping both axes.
        int transform = 0;
        if ((flags & 1) != 0) {
            transform = (flags & 2) != 0 ? 180 : 8192;
        } else if ((flags & 2) != 0) {
            transform = (flags & 1) != 0 ? 270 : 16384;
        }
        if (image == null) {
            if (this.pixelCache == null) {
                this.pixelCache = new short[this.glyphCount][][];
            }
            if (this.pixelCache[index] == null) {
                // Sixteen slots, one per possible palette row.
                this.pixelCache[index] = new short[16][];
            }
            if (this.pixelCache[index][this.currentPalette] == null) {
                this.pixelCache[index][this.currentPalette] = this.decodePixels(index);
            }
            short[] pixels = this.pixelCache[index][this.currentPalette];
            // A null decode (no pixel data or an unfilled palette row) is stored as null again, so
            // the decode is retried on the next draw.
            if (pixels == null) {
                return;
            }
            // Beyond the clip test, a glyph wholly off the left or top, or starting right of 176
            // or below 208, is skipped.
            if (x + width < 0 || x > 176 || y + height < 0 || y > 208) {
                return;
            }
            // The 4444 format draws one 16-bit value per pixel, and the transform applies the
            // flips chosen above.
            DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0, width, x, y, width, height, transform, 4444);
        }
    }

    /**
     * Expands one glyph into palette colours, one short per pixel in row order, with the encoding
     * chosen by compressionType; each colour is cut to its low 16 bits. A type matched by no
     * branch returns all zeros.
     */
    private short[] decodePixels(int glyphIndex) {
        if (this.pixelData == null || this.dataOffsets == null) {
            return null;
        }
        int width = this.glyphWidths[glyphIndex] & 0xFF;
        int height = this.glyphHeights[glyphIndex] & 0xFF;
        // The 8 spare entries absorb the overshoot of the packed encodings, which write every 2, 4
        // or 8 pixels of the last byte even past width * height.
        short[] pixels = new short[width * height + 8];
        int[] palette = this.palettes[this.currentPalette];
        if (palette == null) {
            return null;
        }
        byte[] src = this.pixelData;
        int offset = this.dataOffsets[glyphIndex] & 0xFFFF;
        int idx = 0;
        int count = width * height;
        // One byte per run: raw & bitMask is the index and raw >> bitShift the repeat, and the
        // post-decrement test writes repeat + 1 pixels, so with bitShift 4 the byte 0x23 gives
        // three pixels of colour 3.
        if (this.compressionType == 25840) {
            while (idx < count) {
                short raw = (short)(src[offset++] & 0xFF);
                short color = (short)palette[raw & this.bitMask];
                short repeat = (short)(raw >> this.bitShift);
                while (repeat-- >= 0) {
                    pixels[idx++] = color;
                }
            }
        } else if (this.compressionType == 10225) {
            // A control above 127 means control - 128 copies of the colour in the next byte, so
            // 0x85 0x02 writes five pixels of colour 2; a lower control is itself the index of one
            // pixel, and exactly 128 writes nothing.
            while (idx < count) {
                short control = (short)(src[offset++] & 0xFF);
                if (control > 127) {
                    short color = (short)palette[(short)(src[offset++] & 0xFF)];
                    short repeat = (short)(control - 128);
                    while (repeat-- > 0) {
                        pixels[idx++] = color;
                    }
                    continue;
                }
                pixels[idx++] = (short)palette[control];
            }
        } else if (this.compressionType != 22258) {
            // Packed types put the leftmost pixel in the highest bits: two 4-bit indices per byte
            // here, four 2-bit ones for 1024 and eight 1-bit ones for 512, while 22018 uses a
            // whole byte per pixel.
            if (this.compressionType == 5632) {
                while (idx < count) {
                    // >> on a negative byte sign-extends, and the & 0xF drops the extra bits.
                    pixels[idx++] = (short)palette[src[offset] >> 4 & 0xF];
                    pixels[idx++] = (short)palette[src[offset] & 0xF];
                    ++offset;
                }
            } else if (this.compressionType == 1024) {
                while (idx < count) {
                    pixels[idx++] = (short)palette[src[offset] >> 6 & 3];
                    pixels[idx++] = (short)palette[src[offset] >> 4 & 3];
                    pixels[idx++] = (short)palette[src[offset] >> 2 & 3];
                    pixels[idx++] = (short)palette[src[offset] & 3];
                    ++offset;
                }
            } else if (this.compressionType == 512) {
                while (idx < count) {
                    pixels[idx++] = (short)palette[src[offset] >> 7 & 1];
                    pixels[idx++] = (short)palette[src[offset] >> 6 & 1];
                    pixels[idx++] = (short)palette[src[offset] >> 5 & 1];
                    pixels[idx++] = (short)palette[src[offset] >> 4 & 1];
                    pixels[idx++] = (short)palette[src[offset] >> 3 & 1];
                    pixels[idx++] = (short)palette[src[offset] >> 2 & 1];
                    pixels[idx++] = (short)palette[src[offset] >> 1 & 1];
                    pixels[idx++] = (short)palette[src[offset] & 1];
                    ++offset;
                }
            } else if (this.compressionType == 22018) {
                while (idx < count) {
                    pixels[idx++] = (short)palette[src[offset++] & 0xFF];
                }
            }
        } else {
            // A control above 127 is followed by control - 128 literal index bytes, one pixel
            // each; a lower control c repeats the next byte's colour c times, so 0x03 0x07 gives
            // three pixels of colour 7.
            while (idx < count) {
                short control = (short)(src[offset++] & 0xFF);
                if (control > 127) {
                    short repeat = (short)(control - 128);
                    while (repeat-- > 0) {
                        pixels[idx++] = (short)palette[src[offset++] & 0xFF];
                    }
                    continue;
                }
                short color = (short)palette[src[offset++] & 0xFF];
                while (control-- > 0) {
                    pixels[idx++] = color;
                }
            }
        }
        return pixels;
    }

    private static void setRange(int start, int end) {
        clipStart = start;
        clipEnd = end;
    }

    /**
     * Resets the static results and measures the text within clipStart..clipEnd; only line breaks
     * update maxLineWidth inside measureRange, so the last line is compared here. One trailing
     * spacing is removed: two 5-pixel chars with spacing 1 measure 12 there and 11 here.
     */
    public final void measureText(byte[] text, boolean applyCodes) {
        int charSpacing = this.spacing;
        maxLineWidth = 0;
        // One line starts at glyph 0's height, and each break adds lineSpacing plus that height.
        lineHeight = this.glyphHeights[0] & 0xFF;
        int width = this.measureRange(text, clipStart >= 0 ? clipStart : 0, clipEnd >= 0 ? clipEnd : text.length, applyCodes, true);
        if (width > maxLineWidth) {
            maxLineWidth = width;
        }
        if (maxLineWidth > 0) {
            maxLineWidth -= charSpacing;
        }
    }

    /**
     * With applyCodes false, '^' codes are skipped and change no state. With multiLine false, line
     * breaks are ignored and the result is the width of a single line.
     */
    public final int measureRange(byte[] text, int start, int end, boolean applyCodes, boolean multiLine) {
        int charSpacing = this.spacing;
        int width = 0;
        int from = start >= 0 ? start : 0;
        int to = end >= 0 ? end : text.length;
        for (int i = from; i < to; ++i) {
            int charIndex;
            int token = text[i] & 0xFF;
            // '^' is followed by a control code byte
            if (token == 94) {
                ++i;
                if (!applyCodes) continue;
                this.handleControlCode((byte)(text[i] & 0xFF));
                charSpacing = this.spacing;
                continue;
            }
            // Bytes above 32 go through charMap; at or below 32 only space, 10, 13, 1 and 2 mean
            // anything.
            if (token > 32) {
                charIndex = this.charMap[token] & 0xFF;
            } else {
                if (token == 32) {
                    width += (this.glyphWidths[0] & 0xFF) + charSpacing;
                    continue;
                }
                // With multiLine on, a break compares the line against the static maxLineWidth and
                // grows the static lineHeight.
                if (token == 10 || token == 13) {
                    if (multiLine) {
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                        width = 0;
                        lineHeight += this.lineSpacing + (this.glyphHeights[0] & 0xFF);
                    }
                    continue;
                }
                // Byte 1 carries one argument byte, a palette in drawText, which adds no width.
                if (token == 1) {
                    ++i;
                    continue;
                }
                if (token != 2) continue;
                // Byte 2 takes the next byte directly as a char table entry, bypassing charMap.
                charIndex = text[++i] & 0xFF;
            }
            int id = charIndex;
            // A composite entry takes its width from the first part of that composite, while the
            // entry's own x offset is still subtracted, so a char with a positive offset advances
            // less.
            if ((this.charTable[(id << 2) + 3] & 0x10) != 0) {
                charIndex = this.partIndices[this.charTable[id << 2] & 0xFF];
            }
            int glyph = this.charTable[charIndex << 2] & 0xFF;
            int charWidth = (this.glyphWidths[glyph] & 0xFF) - this.charTable[(id << 2) + 1];
            // Every char adds spacing, so a line of n chars carries one trailing spacing that
            // measureText removes.
            width += charWidth + charSpacing;
        }
        return width;
    }

    /**
     * Draws the bytes in clipStart..clipEnd as char table entries, moving right by each char's
     * advance; tokens match measureRange, and currentPalette, which byte 1 sets, is restored when
     * the call ends.
     */
    public final void drawText(Graphics g, byte[] text, int startX, int startY, int align) {
        int drawX = startX;
        int drawY = startY;
        int charSpacing = this.spacing;
        drawY -= this.charTable[2];
        // 0x2B combines Graphics RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER (2). Measuring
        // runs with applyCodes false, leaving '^' codes unapplied.
        if ((align & 0x2B) != 0) {
            this.measureText(text, false);
            // With maxLineWidth 40, HCENTER starts drawing 20 pixels left of startX; RIGHT wins
            // when both bits are set.
            drawX = (align & 8) != 0 ? drawX - maxLineWidth : ((align & 1) != 0 ? drawX - (maxLineWidth >> 1) : drawX);
            // lineHeight covers all lines, so BOTTOM and VCENTER place the whole block, not just
            // its first line.
            drawY = (align & 0x20) != 0 ? drawY - lineHeight : ((align & 2) != 0 ? drawY - (lineHeight >> 1) : drawY);
        }
        int currentX = drawX;
        int currentY = drawY;
        int savedPaletteIndex = this.currentPalette;
        int begin = clipStart >= 0 ? clipStart : 0;
        int end = clipEnd >= 0 ? clipEnd : text.length;
        for (int i = begin; i < end; ++i) {
            int charIndex;
            int token = text[i] & 0xFF;
            if (token > 32) {
                if (token == 94) {
                    ++i;
                    this.handleControlCode((byte)(text[i] & 0xFF));
                    charSpacing = this.spacing;
                    continue;
                }
                charIndex = this.charMap[token] & 0xFF;
            } else {
                if (token == 32) {
                    currentX += (this.glyphWidths[0] & 0xFF) + charSpacing;
                    continue;
                }
                if (token == 10 || token == 13) {
                    currentX = drawX;
                    currentY += this.lineSpacing + (this.glyphHeights[0] & 0xFF);
                    continue;
                }
                if (token == 1) {
                    ++i;
                    this.currentPalette = text[i] & 0xFF;
                    continue;
                }
                if (token != 2) continue;
                charIndex = text[++i] & 0xFF;
            }
            int id = charIndex;
            if ((this.charTable[(id << 2) + 3] & 0x10) != 0) {
                charIndex = this.partIndices[this.charTable[id << 2] & 0xFF];
            }
            int glyph = this.charTable[charIndex << 2] & 0xFF;
            // Passing glyph 0 with part id makes drawComposite read entry partIndices[0] + id,
            // unflipped and with no anchor.
            this.drawComposite(g, 0, id, currentX, currentY, 0, 0, 0);
            // Same advance formula as measureRange.
            currentX += (this.glyphWidths[glyph] & 0xFF) - this.charTable[(id << 2) + 1] + charSpacing;
        }
        this.currentPalette = savedPaletteIndex;
    }

    /**
     * Per-character advance used by wrapping, with the first char table entry's x offset byte as
     * the gap instead of spacing; other bytes up to 31 advance 0.
     */
    private int getCharAdvance(int c) {
        if (c > 32) {
            int charIdx = this.charMap[c] & 0xFF;
            int glyph = this.charTable[charIdx << 2] & 0xFF;
            return (this.glyphWidths[glyph] & 0xFF) - this.charTable[(charIdx << 2) + 1] + this.charTable[1];
        }
        if (c == 32) {
            return (this.glyphWidths[0] & 0xFF) + this.charTable[1];
        }
        return 0;
    }

    /**
     * Measures text[start..end] inclusive by narrowing the static range through measureText,
     * applying any '^' codes in it, then restores clipStart, clipEnd and maxLineWidth so wrapping
     * leaves a caller's range intact. Adding spacing back gives the word's advance including its
     * trailing gap.
     */
    private int measureSegment(byte[] text, int start, int end) {
        int savedStart = clipStart;
        int savedEnd = clipEnd;
        int savedMaxLineWidth = maxLineWidth;
        BitmapFont.setRange(start, end + 1);
        this.measureText(text, true);
        int width = maxLineWidth;
        clipStart = savedStart;
        clipEnd = savedEnd;
        maxLineWidth = savedMaxLineWidth;
        return width + this.spacing;
    }

    /**
     * Returns the index of the last byte of the word at start, stopping before a space, 10 or 13:
     * in "ab cd", start 0 gives 1 and start 3 gives 4. A start at or past the end gives -1.
     */
    private static int findWordEnd(byte[] text, int start) {
        if (start >= text.length) {
            return -1;
        }
        while (start < text.length) {
            if (text[start] == 32 || text[start] == 10 || text[start] == 13) {
                return start - 1;
            }
            ++start;
        }
        return text.length - 1;
    }

    public final int wrapText(byte[] text, int maxWidth) {
        return this.wrapLines(text, maxWidth, true);
    }


    /**
     * Breaks lines by overwriting bytes of text in place and returns the line count, which is at
     * least 1. With rejoin true, existing 10s first become spaces; 13s are kept.
     */
    private int wrapLines(byte[] text, int maxWidth, boolean rejoin) {
        if (rejoin) {
            BitmapFont.joinLines(text);
        }
        int width = 0;
        int lineCount = 1;
        int pos = 0;
        // Breaks count lines, spaces add their advance, and each word is measured whole and jumped
        // over.
        while (pos < text.length) {
            int end;
            byte ch = text[pos];
            if (ch == 10 || ch == 13) {
                width = 0;
                ++lineCount;
                ++pos;
                continue;
            }
            if (ch == 32) {
                width += this.getCharAdvance(32);
                ++pos;
                continue;
            }
            // A word that ends the text drops the gap after it, the first char table entry's x
            // offset byte, since nothing follows.
            int segment = this.measureSegment(text, pos, end = BitmapFont.findWordEnd(text, pos)) + (end == text.length - 1 ? -this.charTable[1] : 0);
            // With maxWidth 30, words of 12 and spaces of 4, "aaa bbb ccc" reaches 28 after the
            // second word, then 32 with the space and 43 with the third, so the space before it
            // becomes a break and 2 is returned.
            width += segment;
            // break the line before this word when it no longer fits
            if (width > maxWidth && pos > 0 && text[pos - 1] == 32) {
                // pos - 1 is the space or break that ended the previous scan; a space is
                // overwritten, which breaks the line without moving bytes, and after a break the
                // word already starts a line. A word wider than maxWidth still gets its own line.
                text[pos - 1] = 10;
                // The new line starts with just this word's width; the space turned into the break
                // no longer counts.
                width = segment;
                ++lineCount;
            }
            pos = end + 1;
        }
        return lineCount;
    }

    /**
     * Turns every 10 into a space so earlier breaks can be placed again, while 13s stay as fixed
     * breaks.
     */
    private static void joinLines(byte[] text) {
        int i = 0;
        while (i < text.length) {
            if (text[i] == 10) {
                text[i] = 32;
            }
            ++i;
        }
    }

    public final void handleControlCode(byte code) {
        // digits select a palette index, capital H/B set the flag, lowercase h/b clear it
        if (code >= 48 && code <= 57) {
            int index = code - 48;
            // A digit past the last palette is clamped to it, so '5' with 2 palettes passes (2 -
            // 1) << 2 = 4; the value passed is the palette number times four.
            if (index < this.paletteCount) {
                GameCanvas.setFontPalette(this, index << 2);
            } else {
                GameCanvas.setFontPalette(this, this.paletteCount - 1 << 2);
            }
            return;
        }
        // Any code other than a digit or these four letters is ignored.
        if (code == 72 || code == 66) {
            GameCanvas.setSpriteMirror(this, true);
        } else if (code == 104 || code == 98) {
            GameCanvas.setSpriteMirror(this, false);
        }
    }
}
