import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Close-ups and minigames on the first location: tool reel, close-up, code lock, search, lab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloseupTest {
    /** New game, Hard (the clock runs), "press 5", the intro's two messages, then "Continue". */
    @BeforeClass
    public static void toLocation() {
        Game.toMenu();
        Game.press('5');
        // Down one row, from Easy to Hard.
        Game.press(-2);
        Game.press('5');
        // the intro grants tool 2 (3 tools in the reel) and ends by giving the pointer back
        for (int i = 0; i < 600 && !(GameCanvas.slotCount == 3 && GameCanvas.stateTop == 0 && GameCanvas.menuActive); i++) {
            // && binds tighter than ||: in state 6 it presses 5 only once recordChanged shows the
            // prompt.
            if (Game.state() == 0 || Game.state() == 11 || Game.state() == 6 && GameCanvas.recordChanged) {
                Game.press('5');
            } else if (Game.state() == 2 && GameCanvas.leftSoftkey == 13) {
                Game.press(-6); // "Continue" ends the intro
            }
            Game.frame();
        }
        // Lets the location settle before the first test steers.
        Game.frames(20);
    }

    /**
     * Text id of local text n: t(78) = 0x200 + 78 = 590.
     */
    static int t(int n) {
        return 0x200 + n;
    }

    static int text() {
        // Each dialog record is 13 ints and field 0 is its title, so at depth 2 this reads index
        // 13.
        return Game.state() == 0 ? GameCanvas.hintId : GameCanvas.dialogStack[(GameCanvas.dialogDepth - 1) * 13];
    }

    /** Steps the pointer (or lamp) with the arrows towards (x, y) and returns the hovered hotspot. */
    static int steer(int x, int y) {
        // At most 300 steps, so an unreachable target returns whatever is hovered instead of
        // looping forever.
        for (int i = 0; i < 300; i++) {
            int dx = x - GameCanvas.pointerPosX, dy = y - GameCanvas.pointerPosY;
            // X goes first, then y, with a dead zone of 2 px on each side.
            int key = dx > 2 ? -4 : dx < -2 ? -3 : dy > 2 ? -2 : dy < -2 ? -1 : 0;
            if (key == 0) {
                break;
            }
            // A frame after the press and after the release makes each step one press, not a held
            // key.
            GameCanvas.instance.keyPressed(key);
            Game.frame();
            GameCanvas.instance.keyReleased(key);
            Game.frame();
        }
        // One more frame so hoveredCell reflects the final position.
        Game.frame();
        return GameCanvas.hoveredCell;
    }

    @Test
    public void a_theToolReelTakesTheGrantedToolsAndOnlyTheRightOneActs() {
        assertEquals(20, steer(152, 72)); // the safe: record 2, needs tool 0
        Game.press('5');
        assertEquals(12, Game.state());
        assertEquals(3, GameCanvas.slotCount); // tools 0 and 1, and tool 2 granted by the intro
        Game.press(-2);
        Game.press('5');
        Game.frames(2);
        assertEquals(0x2F0B, text()); // the miss message 12043
        // The wrong tool is counted in counters[1].
        assertEquals(1, GameCanvas.counters[1]);
        Game.press('5');
        Game.press(-1);
        Game.press('5');
        Game.until(1, 30);
        assertEquals(5, GameCanvas.stateCode & 0xf); // the safe's action: the code lock
        Game.press(-7);
        assertEquals(2, Game.state());
    }

    @Test
    public void b_theCloseUpFreezesTheDimmedViewAndExaminesItsOwnHotspots() {
        assertEquals(30, steer(216, 40)); // the window
        Game.press('5');
        assertTrue(Game.until(1, 30));
        Game.frames(2);
        int[] px = new int[1];
        Game.screen.getRGB(px, 0, 1, 2, 34, 1, 1);
        assertEquals(8158332, px[0] & 0xffffff); // the dim stripes over the frozen view
        Game.screen.getRGB(px, 0, 1, 39, 61, 1, 1);
        assertEquals(0xffffff, px[0] & 0xffffff); // the picture's frame
        assertEquals(1 << 16, steer(56, 60)); // dial 0 of close-up row 1
        // Each window element is 8 shorts and field 1 is its text, so element 4 sits at index 33.
        assertEquals(t(78), GameCanvas.windowObjects[8][4 * 8 + 1]);
        Game.press('5');
        Game.frames(2);
        assertEquals(t(83), text());
        Game.press('5');
        Game.press(-7);
        assertEquals(2, Game.state());
    }

    @Test
    public void c_theCodeLockTakesFourDigitsAndOpensOnTheRightCode() {
        // Runs the safe's action directly, without the tool reel.
        Game.call("enqueueAction", 5); // what the right tool runs on the safe
        assertTrue(Game.until(1, 30));
        // Each -1 raises the current digit by one and each -4 moves to the next one: 1, 2, 3 and
        // 4.
        int[] keys = {-1, -4, -1, -1, -4, -1, -1, -1, -4, -1, -1, -1, -1};
        for (int k : keys) {
            Game.press(k);
        }
        Game.frames(3);
        for (int j = 0; j < 4; j++) {
            // Scene objects are 6 shorts per object; field 2 is the animation.
            assertEquals(j + 2, GameCanvas.sceneObjects[1][j * 6 + 2]); // digit j + 1 is drawn as animation j + 2
        }
        assertEquals(t(81), text());
        Game.press('5');
        Game.press(-7);
        assertEquals(2, Game.state());
    }

    @Test
    public void d_theLampFindsTheHiddenStainAndThenThePendingScriptRuns() throws Exception {
        // the search's start drains its events (4, 15) and stops at an entry kept when consumed
        Game.call("enqueueEvent", 4 | 512);
        // The drain runs in its own thread with a 5 s limit, so a hang fails the test instead of
        // blocking it; as a daemon it cannot keep the JVM alive.
        Thread drain = new Thread(() -> Game.call("drainEvents", 4));
        drain.setDaemon(true);
        drain.start();
        drain.join(5000);
        boolean hung = drain.isAlive();
        assertTrue((Boolean) Game.call("hasEvent", 4));
        Game.call("removeEvent", Game.call("findEvent", 4)); // also ends a drain that hung on it
        // Checked only after the entry is removed, so a hung drain has ended first.
        assertFalse(hung);
        assertEquals(40, steer(270, 80)); // the shelf
        Game.press('5');
        assertTrue(Game.until(13, 30));
        assertEquals(2, GameCanvas.minigameType); // kind 6: the tinted view with the lamp
        assertEquals(50, steer(308, 90)); // the stain, found only by the lamp
        boolean allFound = false;
        // At most 10 presses. allFound records whether text t(82) showed at any step, since later
        // presses move past it.
        for (int i = 0; i < 10 && Game.state() != 13; i++) {
            Game.frames(2);
            allFound |= text() == t(82);
            Game.press('5');
        }
        assertTrue(allFound);
        // Entry 10 is set to 4.
        assertEquals(4, GameCanvas.entries[10]); // item 1, the stain, is evidence now
        Game.press(-7);
        assertEquals(2, Game.state());
    }

    @Test
    public void e_theLabChecksThePrintsCellByCellAndJudgesTheAnswer() {
        Game.press('#'); // notebook
        Game.press(-5); // "Evidence"
        Game.press(-4); // the stain, found by the lamp
        assertEquals(1, GameCanvas.chosenEntry);
        Game.press(-5); // its script asks for the lab
        assertTrue(Game.until(11, 10));
        assertEquals(t(136), text());
        int clock = GameCanvas.timeLeft;
        Game.press('5'); // "Yes": event 15, whose load picks the stain's print family
        // Presses 5 through dialogs and the loader prompt until the lab minigame (state 14) is on
        // top, at most 300 frames.
        for (int i = 0; i < 300 && Game.state() != 14; i++) {
            if (Game.state() == 10 || Game.state() == 6 && GameCanvas.recordChanged) {
                Game.press('5');
            }
            Game.frame();
        }
        assertEquals(15, GameCanvas.eventId);
        assertEquals(156, GameCanvas.screenLayout[1]); // op 24: the print strips and tile set
        assertEquals(115, GameCanvas.screenLayout[2]);
        assertEquals(-1, GameCanvas.chosenEntry); // the lab took the print
        assertEquals(clock - 122, GameCanvas.timeLeft); // each round costs the Hard clock 122 s
        assertEquals(t(132), GameCanvas.windowObjects[18][4 * 8 + 1]); // the stain beside "Print of A"
        assertTrue(Game.until(0, 60)); // the prints are covered, with a hint
        Game.press('5');
        assertTrue(Game.until(11, 60));
        assertEquals(t(127), text());
        Game.press(-2);
        Game.press('5'); // "No match"
        // Progress starts at cell 1 right after the answer.
        assertEquals(1, GameCanvas.progressCell);
        Game.frame();
        assertEquals(2, GameCanvas.progressCell); // one cell per frame
        assertTrue(Game.until(11, 30));
        assertEquals(8465, text()); // correct: on to print B
        Game.press('5');
        assertTrue(Game.until(11, 80));
        Game.press('5'); // "Match"
        assertTrue(Game.until(11, 30));
        assertEquals(96, GameCanvas.matchScore);
        assertEquals(8465, text());
        Game.press('5');
        assertEquals(8461, text());
        Game.press('5');
        Game.frames(2);
        assertEquals(2, Game.state()); // the lab closes after its result
        Game.press('#');
        assertEquals(2, Game.state()); // no evidence list in the lab room
        // Reads the same screen image through LocationTest's helper.
        assertEquals(0x333333, LocationTest.pixel(170, 120)); // the room's wall, drawn edge to edge
    }
}
