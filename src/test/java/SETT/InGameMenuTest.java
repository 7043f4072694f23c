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
        waitUntil(() -> screen(9, 9), 5000);
        short[] entries = (short[]) get("battleQueue");
        assertEquals(0xA000, entries[6] & 0xE000); // Full version: padlocked
        menu(25);
        waitUntil(() -> screen(9, 7), 5000);
        waitUntil(() -> ((short[]) get("battleQueue"))[1] == 2, 5000);
        key(RIGHT_SOFT);
        waitUntil(() -> screen(9, 9), 5000);
        menu(2); // back to play
        waitUntil(() -> getInt("currentScreen") == 8, 5000);

        key(LEFT_SOFT);
        waitUntil(() -> screen(9, 12), 5000);
        assertTrue((((short[]) get("battleQueue"))[2] & 0x4000) != 0); // no building selected: no upgrades
        menu(48);
        assertEquals(3, getInt("touchX")); // fast
        assertEquals(49, entry());
        key(RIGHT_SOFT);
        waitUntil(() -> getInt("currentScreen") == 8, 5000);

        key(STAR);
        waitUntil(() -> screen(9, 13), 5000);
        boolean music = (Boolean) get("keyPressedFlag");
        menu(32);
        assertEquals(!music, get("keyPressedFlag"));
        key(RIGHT_SOFT);
        waitUntil(() -> getInt("currentScreen") == 8, 5000);
    }
}
