package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class PlayTest {

    @Test
    public void theCursorTheCameraAndAWalkerAlongTheRoadsWithTheStockAndTheTime() throws Exception {
        toPlay();
        Object cursor = get("mapCursor");
        Object camera = get("camera");
        int x = intField(cursor, "tileX");
        int view = intField(camera, "posX");
        keys(RIGHT, 3);
        assertEquals(x + 3 * 256, intField(cursor, "tileX"));
        Thread.sleep(500);
        assertTrue(intField(camera, "posX") < view); // the view follows the cursor right

        // the walker in front of the keep goes to the woodcutter, along the road over flag 20
        select(2, 6, 13);
        Object walker = unit(13);
        int wood = stock(0) + stock(1);
        toTile(7, 8);
        key(FIRE);
        assertEquals(1, params(walker)[27]);
        assertEquals(1, of("Sprite2", "movesUsed"));
        byte[][] routes = (byte[][]) get("routes");
        assertEquals(1 | 1 << 3, routes[1][0]); // the road keep - woodcutter has been used once
        waitUntil(() -> {
            if (screen(9, 16)) {
                key(FIRE); // the hint about the tower found on the way
            }
            return params(walker)[26] == 1;
        }, LIMIT);
        // the trip drew a card of the deck, which paid 5 wood or stone, and told the ticker
        assertEquals(wood + 5, stock(0) + stock(1));
        assertTrue(getInt("tickerMarkers") > 0);
        assertTrue(getInt("timeLeft") < 120000);
        assertTrue(new String((byte[]) get("settingsData")).startsWith("Time 1:"));
    }
}
