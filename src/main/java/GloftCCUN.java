/*
 * Connects the MIDlet lifecycle to GameCanvas statics: startApp records the MIDlet, creates and
 * shows the canvas and starts its thread only once, clears suspended and sends command 7; pauseApp
 * sets suspended and sends 6.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCCUN
extends MIDlet {
    public final void startApp() {
        GameCanvas.midlet = this;
        if (GameCanvas.instance == null) {
            new GameCanvas();
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
        }
        GameCanvas.suspended = false;
        // Checking for an existing thread keeps a resume from starting a second game loop.
        if (GameCanvas.gameThread == null) {
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }
        GameCanvas.handleCommand(GameCanvas.stateTop, 7);
    }

    public final void pauseApp() {
        GameCanvas.suspended = true;
        GameCanvas.handleCommand(GameCanvas.stateTop, 6);
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
}
