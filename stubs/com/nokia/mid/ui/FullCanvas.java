// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry serves:
// a MIDP Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, which throws on addCommand, this one accepts commands.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
