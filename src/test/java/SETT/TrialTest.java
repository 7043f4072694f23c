/*
 * Checks the trial limit by reading the game's own fields: one play lowers selectedLanguage from 5
 * to 4 across a restart that keeps the records, and at 0, New game ends the MIDlet.
 */
package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class TrialTest {

    @Test
    public void aPlayUsesOneOfThePlaysLeftAndEndsAfterTwoMinutes() throws Exception {
        toMenu();
        assertEquals(5, getInt("selectedLanguage"));
        assertEquals("Plays left: 5", new String((byte[]) get("playsLeftText")));
        newGame();
        toFreePlay();
        assertTrue(getInt("timeLeft") < 120000);
        set("timeLeft", 1500);
        // With 1500 ms set, half a second leaves the clock short of zero, so the game must still
        // run.
        Thread.sleep(500);
        assertFalse(ended());
        waitUntil(suite.Phone::ended, LIMIT); // state 12: the wrapper, which refuses to sell and ends
        // restart, unlike start, keeps the record store, so the play just used stays counted.
        restart("SETT");
        waitUntil(() -> screen(5, 3), 60000);
        key(FIRE);
        waitUntil(() -> screen(5, 0), LIMIT);
        assertEquals(4, getInt("selectedLanguage"));
    }

    @Test
    public void withNoPlayLeftNewGameLeavesToTheWrapper() throws Exception {
        toMenu();
        set("selectedLanguage", (byte) 0);
        // Plain press, not key: key waits on tickCount, which can no longer be read once the
        // MIDlet has ended.
        press(FIRE); // New game
        waitUntil(suite.Phone::ended, LIMIT);
    }
}
