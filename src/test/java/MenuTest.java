/*
 * Drives the game's menu screens with simulated key presses and checks state numbers, window ids,
 * element values, screen pixels, sound players and the record store after each step. The tests run
 * in name order and share one booted game, so each test starts where the one before stopped,
 * mostly back at the main menu (state 8). h_ ends the game loop, so it has to stay last. The
 * helpers read the top window, the chosen entry and single pixels, and open(n) counts rows down
 * from the menu's first row.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens as a player drives them from the main menu, with their keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes handed to Game.press, as negative values: the four arrows, the centre 5 and the
     * left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = -5, LS = -6, RS = -7;

    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        Game.screen.getRGB(p, 0, 1, x, y, 1, 1);
        // Masks off alpha so the result compares with plain 0xRRGGBB colours such as 0xff0000 for
        // the bar.
        return p[0] & 0xffffff;
    }

    static int item() {
        return (Integer) Game.call("findChosenEntry", 0);
    }

    static int element(int window, int e) {
        // Window objects hold 8 ints per element, and this reads offset 1, so element 7 of a
        // window is read at index 57.
        return GameCanvas.windowObjects[window][e * 8 + 1];
    }

    static int window() {
        // The window of the state on top of the state stack.
        return GameCanvas.stateWindows[GameCanvas.stateTop];
    }

    static boolean playing(int sound) {
        Player p = SoundPlayer.players[0];
        // True only when slot 0 has a player, its last request was this sound id and the player is
        // started.
        return p != null && SoundPlayer.requestIds[0] == sound && p.getState() == Player.STARTED;
    }

    /** From "New game", moves down n rows and selects. */
    static void open(int n) {
        for (int i = 0; i < n; i++) {
            Game.press(DOWN);
        }
        Game.press(FIVE);
    }

    /** Back to the main menu through the pause dialog's "Main menu" (action 36). */
    static void reenterMenu() {
        Game.call("runAction", 36, 0);
        // Waits up to 100 frames for state 8, then runs two more frames so the menu is drawn
        // before the next key.
        assertTrue(Game.until(8, 100));
        Game.frames(2);
    }

    @Test
    public void a_startUpShowsLogoLoaderBarAndThePressFivePage() {
        // State 4 at boot, then state 6 within 200 frames. A commandIndex strictly between 0 and
        // commandCount means the bar is partly grown, so its centre is red and the point
        // commandCount pixels left of the centre lies on the outline.
        assertEquals(4, Game.state());
        assertTrue(Game.until(6, 200));
        Game.frames(8);
        // a red bar 3 px high at y 179 grows from the centre inside a light-grey outline
        assertTrue(GameCanvas.commandIndex > 0 && GameCanvas.commandIndex < GameCanvas.commandCount);
        assertEquals(0xff0000, pixel(88, 180));
        assertEquals(0xdddddd, pixel(88 - GameCanvas.commandCount, 180));
        assertTrue(Game.until(10, 400));
        assertEquals(4, window());
        Game.press(FIVE);
        assertTrue(Game.until(8, 20));
        Game.frames(2);
    }

    @Test
    public void b_mainMenuMovesSelectsAndAsksToQuit() {
        assertEquals(1, GameCanvas.menuRows[0][0]);
        assertEquals(1, GameCanvas.menuRows[0][8]);
        assertEquals(1, item());
        Game.press(DOWN);
        assertEquals(3, item());
        Game.press(UP);
        Game.press(UP);
        assertEquals(1, item());
        Game.press(RS);
        assertEquals(11, Game.state());
        // Each dialog takes 13 ints in dialogStack, and field 0 of the top one holds the text id,
        // here design text 30 offset by 0x200.
        assertEquals(0x0200 + 30, GameCanvas.dialogStack[(GameCanvas.dialogDepth - 1) * 13]);
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals(8, Game.state());
        // a save with progress brings "Continue" up, and the list starts on it
        GameCanvas.optionFlags &= ~1;
        Game.call("saveState", 2);
        reenterMenu();
        assertEquals(4, GameCanvas.menuRows[0][0]);
        assertEquals(0, item());
        GameCanvas.optionFlags |= 1;
        reenterMenu();
        assertEquals(1, item());
        // LS selects as 5 does
        Game.press(DOWN);
        Game.press(LS);
        assertEquals(15, window());
        Game.press(RS);
        Game.press(FIVE);
        assertEquals(8, Game.state());
    }

    @Test
    public void c_optionsToggleSaveAndConfirm() throws Exception {
        SoundPlayer.enabled = false;
        open(1);
        assertEquals(10, Game.state());
        assertEquals(15, window());
        // Toggling an option flips its element value between 5893 and 5898.
        assertEquals(5893, element(15, 7));
        Game.press(RIGHT);
        assertEquals(5898, element(15, 7));
        assertTrue(SoundPlayer.enabled);
        assertTrue(playing(351));
        Player first = SoundPlayer.players[0];
        Game.press(DOWN);
        Game.press(LEFT);
        assertEquals(5893, element(15, 8));
        Game.press(DOWN);
        Game.press(FIVE);
        Game.press(FIVE);
        assertEquals(5898, element(15, 9));
        Game.press(RS);
        assertEquals(11, Game.state());
        assertEquals(8202, GameCanvas.dialogStack[(GameCanvas.dialogDepth - 1) * 13 + 1]);
        RecordStore rs = RecordStore.openRecordStore("CSU", false);
        byte saved = rs.getRecord(1)[37];
        rs.closeRecordStore();
        // Byte 37 of record 1 in store "CSU" reflects the toggles: bit 2 clear and bit 1 set.
        assertEquals(0, saved & 4);
        assertEquals(2, saved & 2);
        // the title tune starts again once the message is closed (after the 1 s throttle)
        Thread.sleep(1000);
        Game.press(FIVE);
        assertEquals(8, Game.state());
        assertTrue(playing(347));
        assertEquals(Player.CLOSED, first.getState()); // the replaced player is closed
    }

    @Test
    public void d_helpAndAboutPagesFlipScrollAndReturn() {
        open(2);
        assertEquals(16, window());
        assertEquals(5382, element(16, 2));
        int heading = element(16, 5);
        int body = element(16, 6);
        // Offset 2 of element 4 holds flags. Bit 0x1000 is set on the first page and clear on the
        // picture page.
        assertEquals(0x1000, GameCanvas.windowObjects[16][4 * 8 + 2] & 0x1000);
        Game.press(DOWN);
        assertEquals(1, GameCanvas.creditsLine);
        Game.press(UP);
        assertEquals(0, GameCanvas.creditsLine);
        Game.press(RIGHT);
        assertNotEquals(heading, element(16, 5));
        assertNotEquals(body, element(16, 6));
        // page 2 has a picture
        assertEquals(0, GameCanvas.windowObjects[16][4 * 8 + 2] & 0x1000);
        // A second RIGHT wraps back to the first page, so the first heading returns.
        Game.press(RIGHT);
        assertEquals(heading, element(16, 5));
        Game.press(RS);
        assertEquals(8, Game.state());
        open(3);
        assertEquals(5897, element(16, 2));
        Game.press(RS);
        assertEquals(8, Game.state());
    }

    @Test
    public void e_creditsShowTheVersionAndAdvance() {
        open(4);
        assertEquals(7, Game.state());
        // Text 15616, read as bytes, carries the version line.
        assertTrue(new String((byte[]) Game.call("getText", 15616)).contains("Version 1.0.0"));
        // The credits advance on their own, and 200 frames reach at least page 1.
        Game.frames(200);
        assertTrue(GameCanvas.creditsPage >= 1);
        Game.press(RS);
        assertEquals(8, Game.state());
    }

    @Test
    public void f_moreGamesIsGatedThenCloseAndVisit() {
        assertEquals(1, GameCanvas.menuRows[0][8]);
        // The unlocked flag turns menu row 8 from 1 to 4 once reenterMenu rebuilds the menu.
        Profile.unlocked = true;
        reenterMenu();
        assertEquals(4, GameCanvas.menuRows[0][8]);
        open(1);
        assertEquals(9, Game.state());
        assertEquals(0, GameCanvas.optionFlags & 0x20);
        // the cursor starts on "Visit"; down moves to "Close", which returns to the menu
        Game.press(DOWN);
        Game.press(FIVE);
        assertTrue(Game.until(8, 100));
        Game.frames(2);
        assertEquals(8, Game.state());
        open(1);
        assertEquals(9, Game.state());
        Game.press(FIVE);
        // "Visit" clears gameThread. The flag is reset and a fresh Thread is put back so the later
        // tests still see a running loop.
        assertNull(GameCanvas.gameThread);
        Profile.unlocked = false;
        GameCanvas.gameThread = new Thread();
    }

    @Test
    public void g_soundLoopsTheTitleTuneStopsWhenHiddenAndIsSilentWhenOff() {
        SoundPlayer.enabled = true;
        reenterMenu();
        assertTrue(playing(347));
        // -1 as a loop count is the MMAPI value for endless looping.
        assertEquals(-1, SoundPlayer.slotLoopTimes[0]);
        // hideNotify stops the tune, and showNotify restores the canvas before the options are
        // opened.
        GameCanvas.instance.hideNotify();
        assertFalse(playing(347));
        GameCanvas.instance.showNotify();
        // switched off in the options, nothing plays
        open(1);
        Game.press(RIGHT);
        assertFalse(SoundPlayer.enabled);
        Game.press(RS);
        Game.press(FIVE);
        Player before = SoundPlayer.players[0];
        reenterMenu();
        // The same player object means nothing new was created while sound was off.
        assertSame(before, SoundPlayer.players[0]);
        assertFalse(playing(347));
    }

    @Test
    public void h_quitNoClosesYesEndsTheLoop() {
        // RS opens the quit dialog, DOWN then 5 picks "No" and returns to state 8. RS then 5 at
        // once takes the default choice, which clears gameThread.
        Game.press(RS);
        Game.press(DOWN);
        Game.press(FIVE);
        assertEquals(8, Game.state());
        Game.press(RS);
        Game.press(FIVE);
        assertNull(GameCanvas.gameThread);
        // the loop ends at once and destroyApp closes the MIDlet
        GameCanvas.instance.run();
        assertNull(org.microemu.MIDletBridge.getMIDletContext(GameCanvas.midlet));
    }
}
