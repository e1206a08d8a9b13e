import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Dialog boxes, text boxes, evidence list, interrogation, people list and accusation, one game in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeopleTest {
    static final int T = 0x200; // design text tN = T + N

    /**
     * The tests t1 to t5 play one game in name order; each depends on the state the previous one
     * left.
     */
    @BeforeClass
    public static void boot() {
        Game.toMenu();
    }

    /** Frames through the loader, pressing 5 at its "press 5" prompt. */
    static void load() {
        // This runs for at most 400 frames while the loader (state 6) runs or the state stack is
        // empty.
        for (int i = 0; i < 400 && (Game.state() == 6 || GameCanvas.stateTop < 0); i++) {
            if (GameCanvas.recordChanged) {
                Game.press(-5);
            }
            Game.frame();
        }
    }

    /** Closes text boxes and messages with 5 and a cutscene with LS "Continue" until the location is idle. */
    static void settle() {
        // Idle means state 2, not paused, with the action queue drained (read position equals
        // write position).
        for (int i = 0; i < 300 && (Game.state() != 2 || GameCanvas.paused || GameCanvas.actionReadPos != GameCanvas.actionWritePos); i++) {
            if (Game.state() == 0 || Game.state() == 11) {
                Game.press(-5);
            } else if (GameCanvas.leftSoftkey == 13) {
                Game.press(-6);
            } else {
                Game.frame();
            }
        }
        assertEquals(2, Game.state());
    }

    static int[] pixels(int y, int h) {
        // One full 176 px row for each of the h lines.
        int[] px = new int[176 * h];
        Game.screen.getRGB(px, 0, 176, 0, y, 176, h);
        return px;
    }

    static int dialog(int field) {
        // Each dialog takes 13 ints and the top one starts at (depth - 1) * 13, e.g. 13 at depth
        // 2.
        return GameCanvas.dialogStack[(GameCanvas.dialogDepth - 1) * 13 + field];
    }

    @Test
    public void t1DialogBoxes() {
        Game.press(-7); // main menu, RS: "Quit game?"
        assertEquals(11, Game.state());
        assertEquals(T + 30, dialog(0));
        // The box is centred: field 6 (x) is (176 - field 8)/2, so a width of 120 gives 28.
        assertEquals((176 - dialog(8)) / 2, dialog(6));
        // The quit dialog has two choices; "No" is the second.
        assertEquals(2, GameCanvas.cellCounts[1]);
        Game.press(-2);
        Game.press(-5); // "No" runs action 40
        assertEquals(8, Game.state());
        // New game, Easy; the intro opens with the "new tool" message
        Game.press(-5);
        Game.press(-5);
        load();
        assertEquals(11, Game.state());
        assertEquals(12040, dialog(0));
        assertEquals(4, dialog(2)); // icon
        assertEquals(-1, dialog(10)); // a plain message
        assertEquals((176 - dialog(8)) / 2, dialog(6));
        Game.press(-5);
        settle();
    }

    @Test
    public void t2TextBoxes() {
        Game.call("enqueueAction", 0x2001); // the desk's examine script (hotspot R1)
        Game.frames(2);
        assertEquals(0, Game.state());
        assertEquals(T + 79, GameCanvas.hintId);
        assertNotNull(GameCanvas.portraitSprite); // portrait 88
        Game.press(-5);
        assertEquals(T + 80, GameCanvas.hintId); // the chained text
        // RS steps back to the previous text.
        Game.press(-7);
        assertEquals(T + 79, GameCanvas.hintId);
        Game.press(-5);
        Game.press(-5);
        assertEquals(11, Game.state()); // "Found" (item 0)
        settle();
        // a narrow box: 4 lines a page
        Game.call("sendRequest", T + 124, 0xE00, 40);
        Game.frames(2);
        assertTrue(GameCanvas.bubbleLines > 4);
        Game.press(-5);
        assertEquals(4, GameCanvas.bubbleLine);
        Game.press(-7);
        assertEquals(0, GameCanvas.bubbleLine);
        Game.press(-5);
        Game.press(-5);
        assertEquals(2, Game.state());
    }

    @Test
    public void t3EvidenceList() {
        Game.call("enqueueAction", 0x2002); // the stain's script (hotspot R5): item 1 found
        settle();
        // the stain's found state runs its own rule (a29) only, not the letter's, which holds too
        short head = GameCanvas.actionWritePos;
        Game.call("applyConditions", GameCanvas.sceneRules, Game.call("packCondition", 1, 4, 1), -1);
        // Exactly one action is queued: only the stain's rule fires.
        assertEquals(head + 1, GameCanvas.actionWritePos);
        GameCanvas.actionWritePos = head;
        Game.press('#'); // notebook
        Game.press(-5); // "Evidence" queues global action 0: op 32, kind 1
        Game.frame();
        assertEquals(3, Game.state());
        assertEquals(2, GameCanvas.listCount);
        assertEquals(0, GameCanvas.chosenEntry);
        assertSame(GameCanvas.slotSprites[3], GameCanvas.pictureSprite);
        assertEquals(11521, GameCanvas.infoTexts[1]); // code
        assertEquals(T + 89, GameCanvas.infoTexts[3]); // origin
        Game.press(-4);
        assertEquals(1, GameCanvas.chosenEntry);
        Game.press(-3);
        assertEquals(0, GameCanvas.chosenEntry);
        Game.press(-2);
        assertEquals(1, GameCanvas.cursorIndexes[0]);
        Game.press(-5); // use: the item's script
        assertEquals(T + 84, GameCanvas.hintId);
        Game.press(-5);
        assertEquals(12042, dialog(0)); // analysed
        Game.press(-5);
        // The low byte of entry 0 is 16 once analysed; re-examining the desk must leave it so (see
        // the end).
        assertEquals(16, GameCanvas.entries[0] & 0xff);
        assertEquals(3, Game.state());
        assertEquals(1, GameCanvas.chosenEntry);
        Game.press(-7);
        Game.press('#');
        Game.press(-2);
        Game.press(-5); // "Analysed": global action 3, op 32 kind 2
        Game.frame();
        assertEquals(2, GameCanvas.listKind);
        assertEquals(1, GameCanvas.listCount);
        assertEquals(0, GameCanvas.chosenEntry); // the letter
        assertEquals(7434, GameCanvas.windowObjects[7][7 * 8 + 1]); // "Review"
        Game.press(-5); // the location's action 10
        assertEquals(T + 138, GameCanvas.hintId);
        Game.press(-5);
        assertEquals(3, Game.state());
        Game.press(-7);
        assertEquals(2, Game.state());
        LocationTest.moveTo(100, 92); // the desk again leaves the analysed letter as it is
        Game.press(-5);
        settle();
        assertEquals(16, GameCanvas.entries[0] & 0xff);
    }

    @Test
    public void t4Interrogation() {
        Game.call("enqueueAction", 12); // the witness's script (hotspot R6): op 49, person 4
        Game.frame();
        load();
        assertEquals(5, Game.state());
        assertEquals(T + 111, GameCanvas.windowObjects[1][4 * 8 + 1]); // topic title
        // A snapshot of the question panel, taken before moving to the second topic.
        int[] panel = pixels(134, 60);
        Game.press(-4);
        assertEquals(T + 112, GameCanvas.windowObjects[1][4 * 8 + 1]);
        Game.press(-3);
        // Identical pixels mean nothing from the second topic was left drawn.
        assertArrayEquals(panel, pixels(134, 60)); // title and questions drawn on a clean panel
        assertEquals(T + 113, GameCanvas.cellTexts[0][0]);
        Game.press(-5);
        assertEquals(T + 115, GameCanvas.hintId);
        assertEquals(2, GameCanvas.mood);
        Game.press(-5); // the answer's actions: a statement, then a suspect
        assertEquals(12035, dialog(0));
        Game.press(-5);
        assertEquals(12039, dialog(0));
        Game.press(-5);
        assertEquals(5, Game.state());
        // 84 is the colour flag of a question already asked.
        assertEquals(84, GameCanvas.cellTextFlags[0][0]); // asked: another colour
        Game.press(-5); // asked again: a stock reply
        // The stock reply is one of the five texts 0x381A to 0x381E.
        assertTrue(GameCanvas.hintId >= 0x381A && GameCanvas.hintId <= 0x381E);
        Game.press(-5);
        Game.press(-7); // "Menu"
        Game.press(-2);
        Game.press(-5); // "Leave"
        assertEquals(0, GameCanvas.eventId);
        assertEquals(2, GameCanvas.saveBuffer[(Integer) Game.call("sumSaveSizes", 32) + 5]);
        load();
        settle();
    }

    @Test
    public void t5PeopleAndAccusation() {
        Game.press('*'); // opens resource group 10 through a small loader first
        // The small loader must reach state 3 within 20 frames.
        assertTrue(Game.until(3, 20));
        Game.frame();
        assertEquals(0, GameCanvas.listIds[GameCanvas.listPos]); // the case page
        assertEquals(T + 100, GameCanvas.infoTextId);
        assertEquals(1, GameCanvas.cellCounts[0]);
        assertEquals(T + 101, GameCanvas.cellTexts[0][0]); // the conclusion learned at the desk
        // A snapshot of the case page list, for comparison after returning from the witness page.
        int[] list = pixels(76, 84);
        Game.press(-4);
        assertEquals(4, GameCanvas.listIds[GameCanvas.listPos]); // the witness
        assertNotNull(GameCanvas.pictureSprite); // portrait
        assertEquals(T + 108, GameCanvas.infoTexts[1]);
        assertEquals(T + 124, GameCanvas.cellTexts[0][0]); // her statement
        Game.press(-3);
        assertArrayEquals(list, pixels(76, 84)); // no text left over from the other page
        Game.press(-5); // accuse
        load();
        assertEquals(10, GameCanvas.eventId); // the ending event of conclusion slot 0
    }
}
