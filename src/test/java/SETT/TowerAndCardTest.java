package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import java.util.Arrays;

import org.junit.Test;

public class TowerAndCardTest {

    @Test
    public void aWalkerFindsTheHiddenTowerAndTheWoodcutterBringsItDown() throws Exception {
        toPlay();
        Object tower = ((Object[]) get("spritePool"))[((int[]) get("towers"))[0]];
        assertEquals(2, params(tower)[0]); // hidden
        assertEquals(1, getInt("towersStanding"));
        select(2, 6, 13);
        toTile(7, 8);
        key(FIRE);
        waitUntil(() -> screen(9, 16), LIMIT); // found: the hint about towers comes up
        assertEquals(0, params(tower)[0]);
        assertEquals(1, getInt("towersFound"));
        key(FIRE);
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);
        assertEquals(1, getInt("seenHints") & 1); // the hint is not shown again
        waitUntil(() -> getInt("towersStanding") == 0, LIMIT);
        assertEquals(3, params(tower)[0]);
        assertEquals(0, params(tower)[3]);
        assertEquals(20, params(unit(11))[32]); // the woodcutter's damage
        assertTrue(Arrays.toString((int[]) get("tickerTexts")).contains("152")); // "A tower fell" on the ticker
    }

    @Test
    public void aTripDrawsACardOfTheDeckAndTheObjectiveMetPaysItsCard() throws Exception {
        toPlay();
        Object[] deck = (Object[]) get("deck");
        assertEquals(0, params(deck[0])[0]);
        select(2, 6, 13);
        toTile(2, 14); // below the site: the walker goes there over flag 21
        key(FIRE);
        waitUntil(() -> params(unit(13))[26] == 2, LIMIT);
        assertEquals(1, params(deck[0])[0]); // drawn
        assertEquals(0, params(deck[1])[0]);

        setStock(0, 30);
        waitUntil(() -> screen(9, 7), LIMIT); // the card list comes up with the card paid
        assertEquals(1, ((int[]) get("cardFlags"))[0] & 1);
        waitUntil(() -> ((short[]) get("menuEntries"))[1] == 2, LIMIT);
        key(RIGHT_SOFT);
        waitUntil(() -> screen(9, 13), LIMIT);
        key(RIGHT_SOFT);
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);
    }
}
