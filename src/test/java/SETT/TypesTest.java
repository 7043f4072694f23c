package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class TypesTest {

    @Test
    public void aSiteBecomesTheTypeChosenAndAKeepTakesAnUpgrade() throws Exception {
        toPlay();
        setStock(0, 29); // 30 would meet the objective
        setStock(1, 20);
        select(2, 12, 12);
        key(FIRE);
        waitUntil(() -> screen(9, 11), LIMIT);
        short[] entries = (short[]) get("menuEntries");
        assertEquals(1, ((int[]) get("newTypeStates"))[3]); // the farm, new in this level, had its page shown
        // the site's group builds hut, woodcutter, quarry and farm; the other types are out of reach
        for (int type = 0; type < 23; type++) {
            assertEquals("type " + type, type < 4 ? 0 : 0x6000, entries[type + 1] & 0x7800);
        }
        key(DOWN);
        assertEquals(2, getInt("menuSlot"));
        key(LEFT_SOFT); // build a woodcutter: 8 wood, 4 stone
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);
        Object site = unit(12);
        assertEquals(5, intField(site, "type"));
        assertEquals(1, params(site)[1]);
        assertEquals(21, stock(0));
        assertEquals(16, stock(1));
        assertEquals(2, ((int[]) of("Sprite2", "typeCounts"))[1]);

        // the keep's upgrades: the quick menu, then the tree, down to the watchtower
        select(2, 4, 10);
        key(FIRE);
        waitUntil(() -> screen(9, 12), LIMIT);
        menu(31);
        waitUntil(() -> screen(9, 14), LIMIT);
        assertEquals(0, getInt("typeTreeNode"));
        key(DOWN);
        assertEquals(1, getInt("typeTreeNode"));
        key(LEFT_SOFT); // upgrade: 10 wood, 5 stone
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);
        assertEquals(19, params(unit(10))[1]);
        assertEquals(11, stock(0));
        assertEquals(11, stock(1));
    }

    @Test
    public void aTypeThatCostsMoreThanTheStockCannotBeChosen() throws Exception {
        toPlay();
        setStock(0, 5);
        select(2, 12, 12);
        key(FIRE);
        waitUntil(() -> screen(9, 11), LIMIT);
        short[] entries = (short[]) get("menuEntries");
        assertEquals(0x800, entries[1] & 0x7800); // the hut costs 6 wood
        assertEquals(1, entries[entries.length - 1]); // no Build on the soft key
        key(LEFT_SOFT);
        assertTrue(screen(9, 11));
        assertEquals(2, intField(unit(12), "type"));
    }
}
