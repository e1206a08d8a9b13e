import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/** Boots GloftCCUN in MicroEmulator's headless host, in this class loader, and drives its frames. */
final class Game {
    static Image screen;

    static void boot() {
        // The test drives the frames itself: with a thread set, startApp starts no game loop.
        GameCanvas.gameThread = new Thread();
        // --usesystemclassloader puts the MIDlet in this class loader, so the tests read and write
        // the same GameCanvas statics it runs on.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "GloftCCUN.jad", "GloftCCUN"});
        // Off-screen target at the 176x208 size the drawing code clips to.
        screen = Image.createImage(176, 208);
    }

    /** Boots and closes the window-4 page, leaving the main menu (state 8) on top. */
    static void toMenu() {
        boot();
        until(10, 600);
        press(-5);
        until(8, 20);
        frames(2);
    }

    static void frame() {
        Graphics g = screen.getGraphics();
        // One paint is one game frame, since no loop thread runs.
        GameCanvas.instance.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static int state() {
        return GameCanvas.stateStack[GameCanvas.stateTop] & 0x7fffffff;
    }

    /** Runs frames until the top state is s, at most max frames. */
    static boolean until(int s, int max) {
        for (int i = 0; i < max; i++) {
            // state() indexes the stack at stateTop, so an empty stack (-1) is skipped until a
            // state is pushed.
            if (GameCanvas.stateTop >= 0 && state() == s) {
                return true;
            }
            frame();
        }
        return state() == s;
    }

    /** A key press in the next frame, after the frame that lays out a newly pushed state. */
    static void press(int keyCode) {
        // The frame before the press lets a freshly pushed state lay itself out, so the key is not
        // lost.
        frame();
        GameCanvas.instance.keyPressed(keyCode);
        frame();
        GameCanvas.instance.keyReleased(keyCode);
        frame();
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : GameCanvas.class.getDeclaredMethods()) {
                // Matches by name and argument count only; the first declared overload with that
                // count wins.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // A null receiver works only for static methods; boxed arguments are unboxed
                    // for primitive parameters.
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }
}
