package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class RulesTest {

    @Test
    public void aRoadBecomesBetterAfterThirtyOneTripsNotSixteen() throws Exception {
        toPlay();
        byte[][] routes = (byte[][]) get("routes");
        int n = getInt("routeEndpoints");
        byte[] tiles = (byte[]) get("tileFrames");
        // the road keep (0) - woodcutter (1) has carried 15 trips
        routes[1][0] = routes[n][0] = (byte) (1 | 15 << 3);
        select(2, 6, 13);
        toTile(7, 8);
        key(FIRE);
        assertEquals((byte) (1 | 16 << 3), routes[1][0]); // 16 trips: still a path
        assertEquals(1, tiles[4 + 4 * 10]); // a tile by flag 20
        waitUntil(() -> {
            playOn();
            return params(unit(13))[26] == 1;
        }, LIMIT);
        routes[1][0] = routes[n][0] = (byte) (1 | 30 << 3);
        toTile(2, 1); // above the keep: the walker goes back
        key(FIRE);
        assertEquals(2, routes[n][0]); // the 31st trip: a road, counted from 0 again
        assertEquals(2, routes[1][0]);
        assertEquals(2, tiles[4 + 4 * 10]);
    }

    @Test
    public void aNumberTakesThePlaceOfItsMarkWhereverTheMarkStands() throws Exception {
        toMenu(); // the main menu draws no text from the shared buffer
        Class<?> screen = current().getClass();
        Method start = screen.getDeclaredMethod("startWriting", byte[].class);
        Method replace = screen.getDeclaredMethod("replaceCharWithInt", char.class, int.class);
        start.setAccessible(true);
        replace.setAccessible(true);
        start.invoke(null, "a^b".getBytes());
        replace.invoke(null, '^', 42);
        assertEquals("a42b", new String((byte[]) get("textBuffer"), 0, getInt("textLength")));
        start.invoke(null, "a^".getBytes());
        replace.invoke(null, '^', 42);
        assertEquals("a42", new String((byte[]) get("textBuffer"), 0, getInt("textLength")));
    }
}
