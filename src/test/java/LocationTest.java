import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game through the first location, in order: cutscene, exploring, desk, quick access, map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationTest {
    static final int BLUE = 0x0088ff; // slot sprite 2 (letter, map markers)

    @BeforeClass
    public static void newGame() {
        Game.toMenu();
        SoundPlayer.enabled = true;
        Game.press(-5); // New game
        Game.press(-5); // Easy
        toLocation();
    }

    /** Presses 5 through the case page and the loader's "press 5" until the location is on. */
    static void toLocation() {
        // Up to 8 passes while the loader (6) or the case page (10) is on top, 40 frames each.
        for (int i = 0; i < 8 && (Game.state() == 6 || Game.state() == 10); i++) {
            Game.frames(40);
            Game.press(-5);
        }
        Game.frames(2);
    }

    static int t(int n) {
        return 0x200 + n;
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        Game.screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** The text id a text box was opened with; the top dialog's title. */
    static int textShown() {
        // A text box stores its text id as an int at its state's saved data position.
        return (Integer) Game.call("getInt", GameCanvas.dataBytes, GameCanvas.savedDataPositions[GameCanvas.stateTop]);
    }

    static int dialogTitle() {
        return GameCanvas.dialogStack[(GameCanvas.dialogDepth - 1) * 13];
    }

    /** Steers the pointer with the arrows to world (x, y). */
    static void moveTo(int x, int y) {
        for (int n = 0; n < 300; n++) {
            // The dead zone is 6 px on each side; both axes move at once.
            int kx = GameCanvas.pointerPosX < x - 6 ? -4 : GameCanvas.pointerPosX > x + 6 ? -3 : 0;
            int ky = GameCanvas.pointerPosY < y - 6 ? -2 : GameCanvas.pointerPosY > y + 6 ? -1 : 0;
            // All arrows are released every step, so the pointer never keeps a key from an earlier
            // step.
            for (int k = -4; k <= -1; k++) {
                GameCanvas.instance.keyReleased(k);
            }
            if (kx == 0 && ky == 0) {
                break;
            }
            for (int k : new int[] {kx, ky}) {
                if (k != 0) {
                    GameCanvas.instance.keyPressed(k);
                }
            }
            Game.frame();
        }
        // Lets the pointer stop and the hovered hotspot update.
        Game.frames(20);
    }

    @Test
    public void a_cutsceneShowsEveryEffectAndContinueGivesControlBack() {
        assertEquals(11, Game.state()); // the "new tool" message, control already taken
        assertTrue(GameCanvas.paused);
        Game.press(-5);
        assertTrue(Game.until(0, 40));
        assertEquals(t(85), textShown());
        assertEquals(t(135), GameCanvas.barCaptions[0]); // caption on the top bar
        // Black bars cover both HUD bars during the cutscene.
        assertEquals(0, pixel(2, 2)); // bars over both HUD bars
        assertEquals(0, pixel(2, 170));
        Game.press(-5);
        byte[] cont = (byte[]) Game.call("getText", t(39));
        boolean flash = false, flashSound = false, shake = false, wipe = false;
        for (int i = 0; i < 300 && GameCanvas.leftSoftkeyText != cont; i++) {
            SoundPlayer.lastPlayTime = 0; // frames run faster than the 1 s sound throttle
            Game.frame();
            flash |= pixel(88, 100) == 0xffffff;
            flashSound |= SoundPlayer.requestIds[0] == 350;
            shake |= GameCanvas.shakeX != 0;
            wipe |= GameCanvas.wipeFrame >= 0 && pixel(88, 100) == 0;
        }
        assertTrue(flash && flashSound && shake && wipe);
        // The view ends at x 200.
        assertEquals(200, GameCanvas.viewX); // the view glided to the pointer target
        assertTrue(GameCanvas.paused);
        Game.press(-6); // Continue
        Game.frames(12);
        assertFalse(GameCanvas.paused);
        assertEquals(0, GameCanvas.effectBars[7]); // bars gone, the HUD drawn again
        // 0x222222 is the HUD bar colour.
        assertEquals(0x222222, pixel(2, 2));
    }

    @Test
    public void b_skipSceneJumpsToTheEnd() {
        Game.call("enqueueAction", 0x2000); // the intro group again, as the start rule queues it
        Game.until(0, 40);
        Game.press(-5);
        Game.press(-7); // Menu
        // Four rows down reach "Skip scene".
        for (int i = 0; i < 4; i++) {
            Game.press(-2);
        }
        Game.press(-5); // Skip scene
        Game.frames(12);
        assertFalse(GameCanvas.paused);
        // Skipping empties the action queue: read and write positions meet.
        assertEquals(GameCanvas.actionWritePos, GameCanvas.actionReadPos);
        assertEquals(0x222222, pixel(2, 2));
    }

    @Test
    public void c_pointerAndViewMoveAndAHotspotNamesItselfAndRunsItsScript() {
        // 352 = 2 * 176.
        assertEquals(352, GameCanvas.worldWidth); // a map two views wide
        GameCanvas.instance.keyPressed(-4);
        Game.frames(2);
        int speed = GameCanvas.pointerVelX;
        Game.frames(4);
        // Holding the arrow speeds the pointer up.
        assertTrue(GameCanvas.pointerVelX > speed);
        moveTo(332, 60); // the witness at the right end
        // The view is held at the world's right end: 264 + 88 = 352.
        assertEquals(264, GameCanvas.viewX);
        assertEquals(t(77), GameCanvas.windowObjects[8][4 * 8 + 1]);
        assertNotEquals(0x222222, pixel(88, 100)); // tiles in the view, HUD bars around it
        assertEquals(0x222222, pixel(88, 20));
        moveTo(100, 92); // the desk
        assertEquals(t(71), GameCanvas.windowObjects[8][4 * 8 + 1]);
        Game.press(-5);
        assertEquals(0, Game.state());
        assertEquals(t(79), textShown());
    }

    @Test
    public void d_foundItemMessageWithSound() {
        Game.press(-5);
        SoundPlayer.lastPlayTime = 0;
        Game.press(-5);
        assertEquals(11, Game.state());
        assertEquals(12034, dialogTitle()); // "New evidence!"
        // Only the low byte is checked.
        assertEquals(4, GameCanvas.entries[0] & 0xff);
        assertEquals(348, SoundPlayer.requestIds[0]);
    }

    @Test
    public void e_ruleFiresOnce() {
        // closing "found": the rule on the letter found with hints on plays 351; the desk again: no rule
        for (int pass = 0; pass < 2; pass++) {
            SoundPlayer.requestIds[0] = -1;
            // Pass 0 presses once to close "found"; pass 1 presses three times to visit the desk
            // again.
            for (int k = 0; k < 1 + 2 * pass; k++) {
                SoundPlayer.lastPlayTime = 0;
                Game.press(-5);
            }
            for (int i = 0; i < 40; i++) {
                SoundPlayer.lastPlayTime = 0;
                Game.frame();
            }
            // 351 plays on the first pass only; -1 shows nothing was requested on the second.
            assertEquals(pass == 0 ? 351 : -1, SoundPlayer.requestIds[0]);
        }
        assertEquals(0, GameCanvas.stateTop);
    }

    @Test
    public void f_objectShowsAnimatesAndMoves() {
        // the desk showed the letter (op 0), waited for its animation (event 5) and moved it (op 25)
        short[] letter = GameCanvas.sceneObjects[0];
        assertEquals(2, letter[0]);
        assertEquals(100, letter[4]);
        // Screen x is world x - (viewX - 88) and screen y is world y + 32; the extra 2 px lands
        // inside the sprite.
        assertEquals(BLUE, pixel(100 - (GameCanvas.viewX - 88) + 2, 84 + 32 + 2));
    }

    @Test
    public void g_hotkeysAndCornerOpenNotebookAndPeople() {
        assertTrue((Boolean) Game.call("isSpriteVisible", GameCanvas.leftSlotSprite)); // hint buttons
        assertTrue((Boolean) Game.call("isSpriteVisible", GameCanvas.rightSlotSprite));
        Game.press('#');
        assertEquals(11, Game.state());
        assertEquals(t(10), dialogTitle());
        Game.press(-7);
        Game.press('*');
        assertTrue(Game.until(3, 20)); // through a short loader
        Game.press(-7);
        moveTo(30, 100);
        // Two steps, so the pointer comes down into the corner from above.
        moveTo(30, 140); // bottom-left corner
        assertEquals(8975, GameCanvas.windowObjects[7][7 * 8 + 1]);
        Game.press(-5);
        assertEquals(t(10), dialogTitle());
        Game.press(-7);
    }

    @Test
    public void h_mapMarksUnlockedLocationsAndTravelLoadsOne() {
        moveTo(32, 60); // the door
        Game.press(-5);
        assertEquals(t(26), dialogTitle()); // "Travel?"
        Game.press(-2);
        Game.press(-5); // Go to map
        toLocation();
        assertEquals(0, GameCanvas.eventId);
        // Scene objects are 6 shorts each; field 0 of objects 16 and 17 is 2.
        assertEquals(2, GameCanvas.sceneObjects[1][16 * 6]); // door, and the window the desk unlocked
        assertEquals(2, GameCanvas.sceneObjects[1][17 * 6]);
        assertEquals(BLUE, pixel(25 - (GameCanvas.viewX - 88) + 2, 57 + 32 + 2));
        moveTo(32, 60);
        Game.press(-5);
        Game.press(-5); // Go to location 1
        toLocation();
        assertEquals(1, GameCanvas.eventId);
        assertFalse(GameCanvas.paused); // the intro does not replay
        // Elements 6 and 8 of the top bar hold the found and total counts.
        assertEquals(1, GameCanvas.windowObjects[8][6 * 8 + 1]); // top bar: 1 of 2 items found
        assertEquals(2, GameCanvas.windowObjects[8][8 * 8 + 1]);
    }
}
