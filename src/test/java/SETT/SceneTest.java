package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class SceneTest {

    @Test
    public void theLevelsSceneShowsItsMessageLinesByLinesAndMovesTheView() throws Exception {
        toMenu();
        newGame();
        waitUntil(() -> {
            if (getInt("currentScreen") == 9 && ((short[]) get("menuEntries"))[((short[]) get("menuEntries")).length - 2] == 2) {
                key(RIGHT_SOFT); // the objectives, then the options below them
            }
            return getInt("currentScreen") == 8 && getInt("playMode") == 1 && getInt("currentMessage") == 0 && getInt("panelOffset") == 0;
        }, LIMIT);
        // text 0 of the level, three lines a page
        assertEquals(3, getInt("visibleLines"));
        assertTrue(getInt("totalLines") > 3);
        key(FIRE);
        assertEquals(3, getInt("messageScroll"));
        waitUntil(() -> {
            if (getInt("currentMessage") == 0 && getInt("panelOffset") == 0) {
                key(FIRE);
            }
            return getInt("currentMessage") == -1;
        }, LIMIT);
        // the camera goes to the woodcutter and back, then play goes on
        Object camera = get("camera");
        int x = intField(camera, "posX");
        waitUntil(() -> intField(camera, "posX") < x - (40 << 8), LIMIT);
        waitUntil(() -> getInt("playMode") == 0, LIMIT);
        assertEquals(1, ((short[]) get("seenScenes"))[0]); // level 0's scene 0 has been played
    }
}
