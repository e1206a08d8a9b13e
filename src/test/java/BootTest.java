import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up: logo, loader, the first screen and the main menu with its items. */
public class BootTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @Test
    public void bootReachesTheMainMenuWithItsSelectableItems() throws Exception {
        assertEquals(4, Game.state());
        // a store whose first record is gone cannot be loaded: the game goes on with a cleared save
        RecordStore store = RecordStore.openRecordStore("CSU", true);
        // Two records and then deleting record 1 leave a store that opens but whose getRecord(1)
        // fails.
        store.addRecord(new byte[1], 0, 1);
        store.addRecord(new byte[1], 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        // Startup still reaches state 6 with this broken store.
        assertTrue(Game.until(6, 200));
        // the loader ends in state 15, which leads to the menu with mode 1: the window-4 page
        assertTrue(Game.until(10, 400));
        assertEquals(4, GameCanvas.stateWindows[GameCanvas.stateTop]);
        // The mask strips bit 31, the state's active bit.
        assertEquals(8, GameCanvas.stateStack[0] & 0x7fffffff);
        Game.press(-5);
        assertTrue(Game.until(8, 20));
        Game.frames(3);
        short[] menu = GameCanvas.menuRows[0];
        int[] expected = {1, 4, 1, 4, 4, 4, 4, 4};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("item " + i, expected[i], menu[i * 4]);
        }
        assertEquals(0x0202, menu[4 + 1]);
        // The cleared save reports no progress.
        assertFalse((Boolean) Game.call("hasSaveProgress"));
    }
}
