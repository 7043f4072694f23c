/*
 * Starts the game with no records and samples the current screen and its tick on every poll until
 * the title is up. It then checks the order of screens seen, that the splash ran through all four
 * tick phases, and what the boot loaded, before a key opens the menu.
 */
package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootLoadsThenShowsTheSplashPhasesAndTheTitleWhereAKeyOpensTheMenu() throws Exception {
        start("SETT");
        List<Integer> states = new ArrayList<Integer>();
        TreeSet<Integer> phases = new TreeSet<Integer>();
        waitUntil(() -> {
            int state = getInt("currentScreen");
            // A screen is recorded only when it differs from the last one recorded, so a poll
            // sequence 0, 0, 3, 3, 5 yields [0, 3, 5].
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            int t = getInt("stateTick");
            if (state == 0) {
                // Splits the splash screen's tick into phases at 70, 112 and 154, so a tick of 100
                // falls in phase 1; every phase must be caught by at least one poll.
                phases.add(t < 70 ? 0 : t < 112 ? 1 : t < 154 ? 2 : 3);
            }
            return screen(5, 3);
        }, 60000);
        assertEquals(Arrays.asList(0, 3, 5), states);
        assertEquals(new TreeSet<Integer>(Arrays.asList(0, 1, 2, 3)), phases);
        // what the boot steps loaded: the menus, the type table, the texts
        assertEquals(20, ((short[][]) get("menuLayouts")).length);
        assertEquals(23, ((short[][]) of("Sprite2", "unitTypes")).length);
        assertEquals("Press any key", new String((byte[]) ((byte[][]) get("commonTexts"))[8]));
        key(FIRE);
        waitUntil(() -> screen(5, 0), LIMIT);
    }
}
