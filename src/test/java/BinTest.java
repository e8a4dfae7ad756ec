/*
 * Bakes a base at the oven in level 1, throws it in the bin, and checks that the chef's hands are
 * empty and that score and penaltyTotal both fall by the same penalty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BinTest {
    @Test
    public void throwingTheHeldItemAwayCostsThirtyPercentOfItsPrice() {
        Phone.toLevel();
        // Two left soft presses pass the shop and the intro so the day runs; FIRE at slot 0, the
        // oven, opens its choice wheel.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.choose(1);
        Phone.waitForStation(0);
        Phone.press(Phone.FIRE);
        Phone.waitForIdleChef();
        int held = MainCanvas.heldItem;
        assertTrue("the chef carries a baked base", held != 0);

        Phone.press(Phone.LEFT);
        assertEquals("the bin", 2, MainCanvas.cursorSlot);
        Phone.press(Phone.FIRE);
        Phone.waitForIdleChef();
        assertEquals(0, MainCanvas.heldItem);
        // The expected penalty is 30 times computeCost of the held item, passed through
        // roundUp100, then divided by 100.
        int penalty = GameUtil.roundUp100(30 * GameUtil.computeCost(held)) / 100;
        assertTrue(penalty > 0);
        assertEquals(-penalty, MainCanvas.score);
        assertEquals(-penalty, MainCanvas.penaltyTotal);
    }
}
