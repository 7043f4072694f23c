package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class EndTest {

    @Test
    public void aWonLevelShowsTheBannerTheResultsWithTheRatingAndOpensTheNextLevel() throws Exception {
        toPlay();
        select(2, 6, 13);
        toTile(7, 8);
        key(FIRE);
        setStock(0, 30);
        // the objective's card, then the tower's hint, then the tower falls
        waitUntil(() -> {
            playOn();
            return getInt("playMode") == 4;
        }, 60000);
        assertTrue((Boolean) get("levelWon")); // won
        Thread.sleep(3500);
        key(FIRE);
        waitUntil(() -> screen(5, 8), LIMIT);
        int[] results = (int[]) get("levelStats");
        assertEquals(1, results[10]); // moves
        assertEquals(12, results[11]); // of 12 allowed
        assertEquals(0, results[12]); // rated gold
        assertEquals(20, results[16]); // damage
        byte[] levels = (byte[]) get("levelRecords");
        assertEquals(1, levels[0] & 7); // cleared once
        assertEquals(results[1], levels[0] >> 3 & 3);
        assertEquals(1, getInt("lastUnlockedLevel")); // level 2 is open
        press(RIGHT_SOFT); // on: the trial leaves to the wrapper
        waitUntil(suite.Phone::ended, LIMIT);
    }
}
