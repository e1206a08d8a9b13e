// Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves:
// drawPixels for TYPE_USHORT_4444_ARGB with the flips, drawn as an RGB image, which keeps the clip
// and blends alpha (MicroEmulator's drawRGB writes the pixels unclipped and unblended).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB || width <= 0 || height <= 0) {
            return;
        }
        // Combined flip flags and 90 or 270 rotations draw unchanged here; the Nokia API applies
        // them.
        boolean flipX = manipulation == FLIP_HORIZONTAL || manipulation == 180;
        boolean flipY = manipulation == FLIP_VERTICAL || manipulation == 180;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) & 15 : 15;
                int c = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
                int tx = flipX ? width - 1 - col : col;
                int ty = flipY ? height - 1 - row : row;
                argb[ty * width + tx] = c;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
