/*
 * Both tests open the exchange screen from play with the pound key and step through it: first the
 * stock to get, then the stock to give, then the amount. The first checks both stocks after a
 * trade. The second checks that a stock holding too little stays on the give step.
 */
package SETT;

import static SETT.Play.*;
import static org.junit.Assert.*;
import static suite.Phone.*;

import org.junit.Test;

public class ExchangeTest {

    @Test
    public void woodIsExchangedForStoneAtTheirRate() throws Exception {
        toPlay();
        key(POUND);
        waitUntil(() -> screen(9, 10), LIMIT);
        assertEquals(2, getInt("exchangeSlotCount")); // wood and stone are open for exchange
        key(RIGHT);
        key(FIRE); // get stone
        waitUntil(() -> getInt("exchangeStep") == 1, LIMIT);
        key(LEFT);
        key(FIRE); // give wood
        waitUntil(() -> getInt("exchangeStep") == 2, LIMIT);
        // Two presses of right leave the amount at 2, so two stones are bought.
        keys(RIGHT, 2);
        assertEquals(2, getInt("exchangeAmount"));
        key(FIRE);
        waitUntil(() -> getInt("exchangeStep") == 0, LIMIT);
        // stone is worth 15, wood 10: a stone costs 2 * 15 / 10 = 3 wood
        assertEquals(10 - 6, stock(0));
        assertEquals(5 + 2, stock(1));
    }

    @Test
    public void aStockHoldingLessThanTheRateCannotBeGiven() throws Exception {
        toPlay();
        // Two wood is below the three that even the smallest trade of stone needs.
        setStock(0, 2);
        key(POUND);
        waitUntil(() -> screen(9, 10), LIMIT);
        key(RIGHT);
        key(FIRE);
        waitUntil(() -> getInt("exchangeStep") == 1, LIMIT);
        key(LEFT);
        key(FIRE);
        // The pause gives the game time to advance if it accepted the choice, so a step still at 1
        // shows the give was refused.
        Thread.sleep(600);
        assertEquals(1, getInt("exchangeStep"));
        key(RIGHT_SOFT);
        waitUntil(() -> getInt("currentScreen") == 8, LIMIT);
    }
}
