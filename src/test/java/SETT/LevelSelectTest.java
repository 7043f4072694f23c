/*
 * From the main menu, the start-over entry leads through its question to the level map. On the
 * map, left moves to the next level only once that level is unlocked, and fire loads the chosen
 * level.
 */
package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void theMenuHidesTheLevelMapWhichStartingOverOpens() throws Exception {
        toMenu();
        assertEquals(23 | 0x4000, ((short[]) get("menuEntries"))[2]);
        menu(28);
        waitUntil(() -> getInt("currentScreen") == 6, LIMIT);
        key(LEFT_SOFT);
        waitUntil(() -> screen(5, 1), LIMIT);
        assertNotNull(((Object[]) get("sprite"))[63]); // the map of the levels is loaded to be drawn
        assertEquals(1, getInt("menuSlot"));
        key(LEFT); // level 2 is not open yet
        assertEquals(1, getInt("menuSlot"));
        set("lastUnlockedLevel", 1);
        key(LEFT);
        assertEquals(2, getInt("menuSlot"));
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") == 4, LIMIT);
        assertEquals(1, getInt("currentLevel"));
    }
}
