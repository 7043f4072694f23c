/*
 * Starts a new game and follows its loading screen, 4, which keeps running and then holds at tick
 * 12 until a key is pressed and level one is ready.
 */
package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class LevelTest {

    @Test
    public void newGameLoadsLevelOneWithItsProgressBarThenWaitsForFive() throws Exception {
        toMenu();
        menu(21);
        waitUntil(() -> getInt("currentScreen") == 4, LIMIT);
        int progress = getInt("stateCalls");
        // The state routine must run more than 20 more times, which shows that the loading is
        // advancing rather than stalled.
        waitUntil(() -> getInt("stateCalls") > progress + 20, LIMIT);
        waitUntil(() -> getInt("stateTick") == 12, 60000);
        // A full second with no key must leave both the screen and the tick unchanged.
        Thread.sleep(1000);
        // the prompt waits for 5
        assertEquals(4, getInt("currentScreen"));
        assertEquals(12, getInt("stateTick"));
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") != 4, LIMIT);
        assertEquals(0, getInt("currentLevel"));
        assertTrue((Boolean) get("gameReady"));
    }
}
