/*
 * Opens each menu reachable from play in turn: the pause menu with the right soft key, the quick
 * menu with the left soft key, and the options with the star key. It uses one entry of each and
 * returns to play, screen 8, before opening the next.
 */
package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void thePauseMenuTheQuickMenuAndTheOptions() throws Exception {
        toPlay();
        key(RIGHT_SOFT);
        waitUntil(() -> screen(9, 9), LIMIT);
        short[] entries = (short[]) get("menuEntries");
        // Masking with 0xE000 keeps the top three flag bits of the entry, and 0xA000 is bits 15
        // and 13 set.
        assertEquals(0xA000, entries[6] & 0xE000); // Full version: padlocked
        menu(25);
        waitUntil(() -> screen(9, 7), LIMIT);
        // Waits until the opened screen has rebuilt its entries, the second reading 2, rather than
        // asserting on the pause menu's list.
        waitUntil(() -> ((short[]) get("menuEntries"))[1] == 2, LIMIT);
        key(RIGHT_SOFT);
        waitUntil(() -> screen(9, 9), LIMIT);
        menu(2); // back to play
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);

        key(LEFT_SOFT);
        waitUntil(() -> screen(9, 12), LIMIT);
        assertTrue((((short[]) get("menuEntries"))[2] & 0x4000) != 0); // no building selected: no upgrades
        menu(48);
        assertEquals(3, getInt("gameSpeed")); // fast
        assertEquals(49, entry());
        key(RIGHT_SOFT);
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);

        key(STAR);
        waitUntil(() -> screen(9, 13), LIMIT);
        // The music setting is held in keyPressedFlag; entry 32 flips it here just as it does in
        // the main menu.
        boolean music = (Boolean) get("keyPressedFlag");
        menu(32);
        assertEquals(!music, get("keyPressedFlag"));
        key(RIGHT_SOFT);
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);
    }
}
