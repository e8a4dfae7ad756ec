/*
 * Plays one customer through. The chef takes the order at the first seat, bakes the base at the
 * oven and ices it at the icing station with the choices the order asks for, serves it, and
 * collects the payment. Between steps the test polls the customer's state, a five-bit field at bit
 * 6 of matrix value 0: 0 on arrival, 2 once ordered, 3 when served, 4 before payment is collected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServeTest {
    private static int state() {
        return GameUtil.getMatrixValue(0, 0) >> 6 & 31;
    }

    private static void waitForState(final int state) {
        Phone.waitFor("customer state " + state, new Phone.Condition() {
            public boolean holds() {
                return state() == state;
            }
        });
    }

    @Test
    public void theChefCooksTheOrderServesItAndTheCustomerPaysWithATip() {
        Phone.toLevel();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        waitForState(0);
        Phone.press(Phone.UP);
        assertEquals("the first seat", 18, MainCanvas.cursorSlot);
        Phone.press(Phone.FIRE);
        waitForState(2);
        // The order's base choice sits in bits 0 to 2 and its icing choice in bits 3 to 5; choose
        // takes side 1 plus each, so a base field of 2 picks side 3, above.
        int order = GameUtil.getMatrixValue(0, 7);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals("the oven", 0, MainCanvas.cursorSlot);
        Phone.press(Phone.FIRE);
        assertEquals("the oven's choice wheel", 1, MainCanvas.panelKind);
        Phone.choose(1 + (order & 7));
        Phone.waitForStation(0);
        Phone.press(Phone.FIRE);
        Phone.waitForIdleChef();
        assertEquals("the chef carries the baked base", 0x11000000 | order & 7, MainCanvas.heldItem);

        Phone.press(Phone.DOWN);
        assertEquals("the icing station", 1, MainCanvas.cursorSlot);
        Phone.press(Phone.FIRE);
        assertEquals(4, MainCanvas.panelKind);
        Phone.choose(1 + (order >> 3 & 7));
        Phone.waitForIdleChef();
        Phone.waitForStation(3);
        Phone.press(Phone.FIRE);
        Phone.waitForIdleChef();
        assertEquals("the chef carries the order", order, MainCanvas.heldItem);

        Phone.cursorToFirstSeat();
        assertEquals(18, MainCanvas.cursorSlot);
        int before = MainCanvas.score;
        // Hearts are read just before serving: the ratio divided by 20.
        int hearts = GameUtil.computeRatio(0) / 20;
        Phone.press(Phone.FIRE);
        waitForState(3);
        assertEquals(0, MainCanvas.heldItem);
        waitForState(4);
        // Read while the customer still sits; after collection, entry 0 is null.
        int paid = GameUtils.computeUnitValue(0);
        Phone.press(Phone.FIRE);
        Phone.waitForIdleChef();
        assertTrue("the seat is free", GameLogic.isNullEntry(0));
        // Payment above the order's cost is the tip earned with the hearts left at serving.
        assertTrue("a tip by the hearts left: " + hearts, paid > GameUtil.computeCost(order));
        assertEquals(before + paid, MainCanvas.score);
    }
}
