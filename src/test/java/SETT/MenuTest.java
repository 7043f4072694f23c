/*
 * Three tests on the main menu. The first opens credits, help and about, each by an entry, and
 * leaves each with the right soft key. The second flips the music, sound and vibration flags and
 * answers the start-over question first no, then yes. The third checks that the right soft key
 * ends the application.
 */
package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void creditsWithTheVersionHelpWithItsTabsAndAbout() throws Exception {
        toMenu();
        menu(27);
        waitUntil(() -> screen(5, 2), LIMIT);
        // the descriptor's version stands where the credits had '^'
        assertEquals("Version 1.0.0", new String(((byte[][]) get("levelTexts"))[1]).trim());
        // The scroll position is read again after half a second; a change means the credits scroll
        // without any key.
        int y = getInt("scrollFirstY");
        Thread.sleep(500);
        assertTrue(getInt("scrollFirstY") != y);
        key(RIGHT_SOFT);
        waitUntil(() -> screen(5, 0), LIMIT);

        menu(26);
        waitUntil(() -> screen(5, 17), LIMIT);
        menu(251);
        waitUntil(() -> screen(5, 18), LIMIT);
        assertEquals(0, getInt("helpTab"));
        int top = getInt("helpTop");
        key(DOWN);
        // One down press lowers helpTop by 6, say from 60 to 54, and up raises it back by the same
        // step.
        assertEquals(top - 6, getInt("helpTop"));
        key(UP);
        assertEquals(top, getInt("helpTop"));
        key(LEFT_SOFT); // the next tab
        assertEquals(1, getInt("helpTab"));
        // Changing tab sets helpTop to 47 whatever it was on the previous tab.
        assertEquals(47, getInt("helpTop"));
        // Four more presses take the tab from 1 to 5.
        keys(LEFT_SOFT, 4);
        assertEquals(5, getInt("helpTab"));
        // Each right soft press goes back one screen, from the tab screen 18 to help 17 and then
        // to the menu.
        key(RIGHT_SOFT);
        waitUntil(() -> screen(5, 17), LIMIT);
        key(RIGHT_SOFT);
        waitUntil(() -> screen(5, 0), LIMIT);

        menu(29);
        waitUntil(() -> screen(5, 19), LIMIT);
        key(RIGHT_SOFT);
        waitUntil(() -> screen(5, 0), LIMIT);
    }

    @Test
    public void theTogglesAndTheQuestionWhetherToStartOver() throws Exception {
        toMenu();
        boolean music = (Boolean) get("keyPressedFlag");
        // Sound is held in keyReleasedFlag; each of the three entries flips exactly one flag,
        // checked against the values read before.
        boolean sound = (Boolean) get("keyReleasedFlag");
        boolean vibration = (Boolean) get("vibrationOn");
        menu(32);
        menu(34);
        menu(36);
        assertEquals(!music, get("keyPressedFlag"));
        assertEquals(!sound, get("keyReleasedFlag"));
        assertEquals(!vibration, get("vibrationOn"));

        menu(28);
        // dialogKind 40 tells the start-over question apart from other screen-6 dialogs.
        waitUntil(() -> getInt("currentScreen") == 6 && getInt("dialogKind") == 40, LIMIT);
        key(RIGHT_SOFT); // no
        waitUntil(() -> screen(5, 0), LIMIT);
        menu(28);
        waitUntil(() -> getInt("currentScreen") == 6, LIMIT);
        key(LEFT_SOFT); // yes: the campaign starts again, on the map of the levels
        waitUntil(() -> screen(5, 1), LIMIT);
        // Answering yes resets progress, so only the first level is unlocked.
        assertEquals(0, getInt("lastUnlockedLevel"));
    }

    @Test
    public void exitEndsTheGame() throws Exception {
        toMenu();
        assertEquals(20, ((short[]) get("menuEntries"))[((short[]) get("menuEntries")).length - 2]);
        press(RIGHT_SOFT);
        waitUntil(suite.Phone::ended, LIMIT);
    }
}
