import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from start to end: new game, continue, save, pause, in-game options, hard mode, score, end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    @BeforeClass
    public static void boot() {
        Game.toMenu();
    }

    /**
     * Text id of local text n, 0x200 + n.
     */
    static int t(int n) {
        return 0x200 + n;
    }

    static int value(int window, int element) {
        // Window elements are 8 shorts each; field 1 holds the value.
        return GameCanvas.windowObjects[window][element * 8 + 1];
    }

    static boolean shown(int window, int element) {
        // Bit 0x1000 of field 2 set means the element is hidden.
        return (GameCanvas.windowObjects[window][element * 8 + 2] & 0x1000) == 0;
    }

    static int window() {
        return GameCanvas.stateWindows[GameCanvas.stateTop];
    }

    static int dialog(int field) {
        // Field of the top dialog record, 13 ints per record.
        return GameCanvas.dialogStack[(GameCanvas.dialogDepth - 1) * 13 + field];
    }

    /** The text id the text box (state 0) on top shows. */
    static int textBox() {
        // A text box stores its text id as an int at its state's saved data position.
        return (Integer) Game.call("getInt", GameCanvas.dataBytes, GameCanvas.savedDataPositions[GameCanvas.stateTop]);
    }

    static int cursorText() {
        return GameCanvas.cellTexts[GameCanvas.activeSlot][GameCanvas.cursorIndexes[GameCanvas.activeSlot]];
    }

    /** Moves the list cursor down to the row with this text and selects it. */
    static void choose(int text) {
        Game.frame();
        // At most 10 steps down, with no wrap-around assumed; the assert fails if the row never
        // comes up.
        for (int i = 0; i < 10 && cursorText() != text; i++) {
            Game.press(-2);
        }
        assertEquals(text, cursorText());
        Game.press(-5);
    }

    /** The loader's "press 5" prompt, then 5. */
    static void pressFiveAfterLoading() {
        assertTrue(Game.until(6, 30));
        Game.frame();
        // recordChanged marks the moment the "press 5" prompt appears; up to 400 frames.
        for (int i = 0; i < 400 && !GameCanvas.recordChanged; i++) {
            Game.frame();
        }
        assertTrue(shown(11, 16));
        Game.press(-5);
    }

    /** New game (Yes to overwrite) → difficulty → "press 5" → the intro: "new tool" 5, text 5, LS "Continue". */
    static void newGame(int difficulty) {
        // From a location (state 2), goes back to the menu first.
        if (Game.state() == 2) {
            toMenu();
        }
        choose(t(2));
        // State 11 here is the overwrite question, which shows only when a save has progress;
        // t(19) answers Yes.
        if (Game.state() == 11) {
            choose(t(19));
        }
        choose(difficulty);
        pressFiveAfterLoading();
        assertTrue(Game.until(11, 100));
        Game.press(-5);
        assertTrue(Game.until(0, 100));
        endIntro();
    }

    /** From the intro text: 5, then LS "Continue" once it shows. */
    static void endIntro() {
        Game.press(-5);
        byte[] cont = (byte[]) Game.call("getText", t(39));
        // Compares by reference, so it ends only once the softkey holds the exact array getText
        // returns for t(39).
        for (int i = 0; i < 300 && GameCanvas.leftSoftkeyText != cont; i++) {
            Game.frame();
        }
        Game.press(-6);
        // Frames for control to return before checking paused.
        Game.frames(12);
        assertFalse(GameCanvas.paused);
    }

    /** RS "Menu" → "Main menu" → Yes. */
    static void toMenu() {
        Game.press(-7);
        choose(t(14));
        choose(t(19));
        assertTrue(Game.until(8, 400));
        Game.frames(2);
    }

    /** The clock's seconds on the screen. */
    static int[] seconds() {
        // A 20x10 pixel area at (146, 2) of the screen image.
        int[] p = new int[20 * 10];
        Game.screen.getRGB(p, 0, 20, 146, 2, 20, 10);
        return p;
    }

    static byte[] record() throws Exception {
        // The whole save is record 1 of "CSU"; false makes a missing store throw.
        RecordStore store = RecordStore.openRecordStore("CSU", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a_newGameChoosesADifficultyAndOpensTheFirstLocationWithItsIntro() {
        choose(t(2));
        // no save with progress yet: straight to the difficulty list, its description follows the cursor
        assertEquals(20, window());
        // The description follows the cursor: 7691 on the first row, 7692 one row down.
        assertEquals(7691, value(20, 5));
        Game.press(-2);
        assertEquals(7692, value(20, 5));
        Game.press(-5);
        // the loading window: location name, two tips, the bar, then "press 5"
        assertEquals(11, window());
        assertEquals(GameCanvas.eventRecords[9 * 7 + 1], value(11, 8));
        // Each tip is picked from a range: 13313 to 13319 for the first tip and 13321 to 13327 for
        // the second.
        assertTrue(value(11, 6) >= 13313 && value(11, 6) <= 13319 && value(11, 7) >= 13321 && value(11, 7) <= 13327);
        pressFiveAfterLoading();
        // The bar has passed 100 and element 17 is hidden.
        assertTrue(GameCanvas.windowObjects[11][18 * 8 + 5] > 100 && !shown(11, 17));
        assertEquals(2, GameCanvas.counters[5]);
        assertEquals(0x40, GameCanvas.optionFlags & 0x40);
        // the location of event 9 opens and its intro begins: the "new tool" message, then the intro text
        assertTrue(Game.until(11, 100));
        assertEquals(9, GameCanvas.eventId);
        Game.press(-5);
        assertTrue(Game.until(0, 100));
        assertEquals(t(85), textBox());
        endIntro();
    }

    @Test
    public void b_continueAfterARestartRestoresTheSavedGame() throws Exception {
        // t(16) is Hard, where the clock runs.
        newGame(t(16));
        Game.press(-5); // an empty examine
        // The empty examine costs 1 s: 2900 - 1 = 2899.
        assertEquals(2899, GameCanvas.timeLeft);
        Game.press(-7);
        choose(t(12));
        // a restart: fresh statics, then the start-up path (logo, loader ops 17, 18, 16, menu)
        java.util.Arrays.fill(GameCanvas.counters, (short) 0);
        java.util.Arrays.fill(GameCanvas.dataBytes, (byte) 0);
        GameCanvas.timeLeft = 2900;
        // -1 sets every bit, so only a load can bring back the saved flags.
        GameCanvas.optionFlags = -1;
        // Restarts from state 4, the start-up path.
        Game.call("changeState", 4, true);
        assertTrue(Game.until(10, 800));
        Game.press(-5);
        assertTrue(Game.until(8, 20));
        Game.frames(2);
        assertEquals(2, GameCanvas.counters[5]);
        // The clock comes back from the save, not from the reset value.
        assertEquals(2899, GameCanvas.timeLeft);
        assertEquals(1, GameCanvas.entryData[2 * 4] & 1);
        // "Continue" is listed first; "New game" would now ask before overwriting
        assertEquals(t(1), cursorText());
        choose(t(2));
        assertEquals(t(29), dialog(0));
        // t(20) answers No, leaving the save as it is.
        choose(t(20));
        choose(t(1));
        pressFiveAfterLoading();
        assertTrue(Game.until(2, 50));
        assertEquals(0, GameCanvas.eventId);
        // 2899 s shows as 48 min 19 s: 48 * 60 + 19 = 2899.
        assertEquals(48, value(9, 1));
        assertEquals(19, value(9, 3));
    }

    @Test
    public void c_saveWritesTheRecordBlocksAndConfirms() throws Exception {
        // from the map where the previous test ended to location 1: leaving the map keeps its
        // objects (block 23) in the buffer
        LocationTest.moveTo(32, 60);
        Game.press(-5);
        choose(t(23));
        LocationTest.toLocation();
        assertEquals(1, GameCanvas.eventId);
        Game.press(-7);
        choose(t(12));
        assertEquals(8201, dialog(0));
        // blocks of entry 76's sizes: 0 presence bytes (37), 1 optionFlags, 2 counters (BE shorts), 3 clock,
        // 23 the map's objects (24 from offset 219, the door marker at 236), 24 location 1's (20, the letter first)
        byte[] data = record();
        // 393 bytes: 37 presence bytes followed by the blocks.
        assertEquals(393, data.length);
        for (int i = 0; i < 12; i++) {
            // Presence byte i stands for block i + 1.
            assertEquals("block " + (i + 1), 1, data[i]);
        }
        assertEquals(GameCanvas.optionFlags, data[37]);
        assertEquals(0, data[37] & 1);
        for (int i = 0; i < 7; i++) {
            // Seven counters as big-endian shorts in bytes 38 to 51.
            assertEquals(GameCanvas.counters[i], (short) ((data[38 + 2 * i] & 0xff) << 8 | data[39 + 2 * i] & 0xff));
        }
        // The clock takes bytes 52 and 53, big-endian.
        assertEquals(GameCanvas.timeLeft, (data[52] & 0xff) << 8 | data[53] & 0xff);
        // Byte 22 marks block 23 as present.
        assertEquals(1, data[22]);
        assertEquals(2, data[236]);
        // Block 24 starts at 219 + 24 = 243.
        assertEquals(1, data[243]);
        // 243 + 20 = 263, the first byte after block 24.
        assertEquals(66, data[263]);
        Game.press(-5);
        choose(t(8));
    }

    @Test
    public void d_pauseStopsSoundAndResumingOpensThePauseDialog() {
        newGame(t(15));
        // the location tune (its request at loading falls within the sound throttle of the fast test frames)
        SoundPlayer.enabled = true;
        SoundPlayer.lastPlayTime = 0;
        // Zeroing lastPlayTime lifts the throttle so this play is not dropped.
        SoundPlayer.play(352);
        assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
        GameCanvas.midlet.pauseApp();
        assertTrue(SoundPlayer.players[0].getState() != Player.STARTED);
        GameCanvas.midlet.startApp();
        Game.frames(2);
        assertEquals(11, Game.state());
        assertEquals(t(28), dialog(0));
        // not over a dialog
        GameCanvas.instance.hideNotify();
        GameCanvas.instance.showNotify();
        // Only the location and the pause dialog are on the stack; hiding again adds no second
        // dialog.
        assertEquals(1, GameCanvas.stateTop);
        // Switched off so later steps run silent.
        SoundPlayer.enabled = false;
        choose(t(14));
        assertEquals(t(27), dialog(0));
        choose(t(19));
        assertTrue(Game.until(8, 400));
        assertEquals(0, GameCanvas.stateTop);
    }

    @Test
    public void e_inGameOptionsAndHelpOpenOverTheLocationAndCloseBackToIt() {
        newGame(t(15));
        Game.press(-7);
        choose(t(3));
        assertEquals(14, Game.state());
        assertEquals(15, window());
        // The location stays at the bottom of the stack below the options.
        assertEquals(2, GameCanvas.stateStack[0] & 0x7fffffff);
        // the rows show the current options: hints and tips on
        assertEquals(0x170A, value(15, 8));
        assertEquals(0x170A, value(15, 9));
        Game.press(-2);
        Game.press(-5);
        assertEquals(0x1705, value(15, 8));
        Game.press(-7);
        // Closing applies the change: the hint bit (4) is cleared.
        assertEquals(0, GameCanvas.optionFlags & 4);
        assertEquals(8202, dialog(1));
        Game.press(-5);
        assertEquals(2, Game.state());
        Game.press(-7);
        choose(t(4));
        assertEquals(16, window());
        assertEquals(5382, value(16, 2));
        assertEquals(t(119), value(16, 5));
        assertEquals(t(118), value(16, 6));
        Game.press(-4);
        assertEquals(t(121), value(16, 5));
        Game.press(-7);
        assertEquals(2, Game.state());
    }

    @Test
    public void f_hardModeClockCostsAndPenaltiesAndTheTimeOut() {
        newGame(t(16));
        assertTrue(shown(9, 1));
        assertEquals(48, value(9, 1));
        // 2900 s shows as 48 min 20 s.
        assertEquals(20, value(9, 3));
        // an empty examine costs one second; the seconds are drawn as a full redraw draws them
        Game.press(-5);
        assertEquals(19, value(9, 3));
        int[] seconds = seconds();
        // Bit 1 forces a full redraw of windows 8 and 9; the seconds must come out pixel for pixel
        // the same.
        GameCanvas.refreshFlags[8] |= 1;
        GameCanvas.refreshFlags[9] |= 1;
        Game.frame();
        assertArrayEquals(seconds(), seconds);
        // the third desk visit (its op 21 counts a mistake) runs the penalty group
        for (int visit = 0; visit < 3; visit++) {
            LocationTest.moveTo(100, 92);
            Game.press(-5);
            for (int i = 0; i < 10 && Game.state() != 2; i++) {
                Game.press(-5);
            }
        }
        assertTrue(Game.until(0, 100));
        assertEquals(t(87), textBox());
        Game.press(-5);
        // at 0 the time-out group ends the game
        GameCanvas.timeLeft = 1;
        LocationTest.moveTo(180, 100);
        Game.press(-5);
        assertTrue(Game.until(10, 20));
        assertEquals(19, window());
        Game.press(-5);
        assertTrue(Game.until(8, 400));
    }

    @Test
    public void g_leavingTheFirstLocationShowsTheCaseAndTheEndShowsTheScore() {
        newGame(t(16));
        // the desk teaches the conclusion that is accused later
        LocationTest.moveTo(100, 92);
        Game.press(-5);
        for (int i = 0; i < 10 && Game.state() != 2; i++) {
            Game.press(-5);
        }
        // the door's travel question → "Go to map"
        LocationTest.moveTo(32, 60);
        Game.press(-5);
        choose(t(24));
        assertEquals(13, window());
        // Byte 6 of text 0x1B01 is the digit '1'.
        assertEquals('1', ((byte[]) Game.call("getText", 0x1B01))[6]);
        assertEquals(GameCanvas.cellStates[0][5 * 2 + 1], value(13, 8));
        assertEquals(GameCanvas.cellStates[0][6 * 2 + 1], GameCanvas.cellTexts[0][0]);
        Game.press(-5);
        pressFiveAfterLoading();
        assertTrue(Game.until(2, 50));
        assertEquals(0, GameCanvas.eventId);
        // the accusation (people list, case page, 5 on the conclusion) loads event 10, whose start
        // action ends the game
        Game.press('*');
        assertTrue(Game.until(3, 20));
        Game.press(-5);
        pressFiveAfterLoading();
        assertTrue(Game.until(10, 50));
        assertEquals(14, window());
        assertEquals(7687 + 2, value(14, 8));
        assertEquals(0, value(14, 18));
        int total = GameCanvas.finalScore;
        assertTrue(total > 0);
        Game.frame();
        // The score counts up across frames: it starts below the total and reaches it within 60
        // frames.
        int first = GameCanvas.countUpValue;
        Game.frames(60);
        assertTrue(first < total);
        assertEquals(total, GameCanvas.countUpValue);
        assertEquals(10, value(14, 30));
    }

    @Test
    public void h_theEndShowsCreditsThenTheMenuAndGivingUpShowsGameOver() throws Exception {
        // after the score page the previous test ended on: 5 → credits → RS → the menu, the save cleared
        assertEquals(14, window());
        Game.press(-5);
        assertTrue(Game.until(7, 50));
        Game.press(-7);
        assertTrue(Game.until(8, 100));
        byte[] data = record();
        assertEquals(1, data[0]);
        assertEquals(0, data[2]);
        assertEquals(1, data[37] & 1);
        // Offset 37 + 1 + 14 = 52 is the clock's high byte in the record layout.
        assertEquals(66, data[37 + 1 + 14]);
        assertEquals(1, GameCanvas.menuRows[0][0]);
        assertEquals(2, GameCanvas.counters[6]);
        // harder difficulties are unlocked in the list
        choose(t(2));
        // The third difficulty row now shows t(17).
        assertEquals(t(17), GameCanvas.cellTexts[0][2]);
        Game.press(-7);
        // "Give up" in the notebook: the game-over page, then the menu
        newGame(t(15));
        Game.press('#');
        choose(t(22));
        assertTrue(Game.until(10, 20));
        assertEquals(19, window());
        Game.press(-5);
        assertTrue(Game.until(8, 400));
    }
}
