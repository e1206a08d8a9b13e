import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key codes to key bits, pressed-this-frame versus held, and the state stack's messages. */
public class InputTest {
    @BeforeClass
    public static void boot() {
        Game.toMenu();
    }

    @Test
    public void keyCodesMapToTheirBits() {
        // Digits map to 1 << digit ('5' is 1 << 5 = 0x20); arrows, '*', '#' and the softkeys take
        // bits 10 to 18.
        int[][] map = {{'0', 1}, {'5', 0x20}, {'9', 0x200}, {-1, 0x400}, {-3, 0x800}, {-2, 0x1000}, {-4, 0x2000},
            {'*', 0x4000}, {'#', 0x8000}, {-7, 0x10000}, {-6, 0x20000}, {-5, 0x40000}};
        for (int[] m : map) {
            GameCanvas.instance.keyPressed(m[0]);
            assertEquals("key " + m[0], m[1], GameCanvas.keysPressed);
            GameCanvas.instance.keyReleased(m[0]);
            assertEquals(0, GameCanvas.keysHeld);
            // Pressed and released bits build up until a frame clears them, and no frame runs
            // here.
            GameCanvas.keysPressed = 0;
            GameCanvas.keysReleased = 0;
        }
    }

    @Test
    public void aKeyIsPressedInOneFrameAndHeldUntilReleased() {
        GameCanvas.instance.keyPressed('7');
        Game.frame();
        // Pressed shows only in the first frame after the key goes down; held lasts until the
        // release.
        assertTrue((Boolean) Game.call("isKeyPressed", 0x80));
        assertTrue((Boolean) Game.call("isKeyHeld", 0x80));
        Game.frame();
        assertFalse((Boolean) Game.call("isKeyPressed", 0x80));
        assertTrue((Boolean) Game.call("isKeyHeld", 0x80));
        GameCanvas.instance.keyReleased('7');
        Game.frame();
        assertFalse((Boolean) Game.call("isKeyHeld", 0x80));
    }

    @Test
    public void pushAndPopSendTheirMessagesToTheNamedHandlers() {
        int menu = GameCanvas.stateTop;
        // Bit 31 marks the active state.
        assertTrue((GameCanvas.stateStack[menu] & 0x80000000) != 0);
        // state 10 reads its window and sprite at message 0
        int pos = GameCanvas.savedDataPositions[menu + 1];
        // Message 0 of the pushed state reads two ints from its saved position: window 16 and
        // sprite 84.
        Game.call("putInt", GameCanvas.dataBytes, pos, 16);
        Game.call("putInt", GameCanvas.dataBytes, pos + 4, 84);
        // dataPos moves past the 8 bytes just written.
        GameCanvas.dataPos = pos + 8;
        Game.call("pushState", 10);
        assertEquals(16, GameCanvas.stateWindows[menu + 1]);
        assertNotNull(GameCanvas.buttonSprites[1]);
        // message 4 took the menu's active bit; the first update activates the new top (message 5)
        assertEquals(0, GameCanvas.stateStack[menu] & 0x80000000);
        Game.frame();
        assertTrue((GameCanvas.stateStack[menu + 1] & 0x80000000) != 0);
        Game.call("popState");
        // message 1: the handler drops its sprite, the stack entry forgets its window
        assertNull(GameCanvas.buttonSprites[1]);
        assertEquals(-1, GameCanvas.stateWindows[menu + 1]);
        // Zeroed so the next frame shows the menu laid the screen out again.
        GameCanvas.screenWidth = 0;
        Game.frame();
        // message 5 of the menu lays the full screen out again
        assertEquals(176, GameCanvas.screenWidth);
    }
}
