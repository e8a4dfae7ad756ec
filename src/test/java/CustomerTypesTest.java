/*
 * Sets levelData[4] to 21 before the day starts, then checks that bits 25 to 29 of the first
 * customer's matrix value 0 hold 21 and that the day clock keeps advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CustomerTypesTest {
    @Test
    public void aCustomerOfALaterTypeIsDrawnAndTheDayGoesOn() {
        Phone.toLevel();
        Phone.press(Phone.LEFT_SOFT);
        MainCanvas.levelData[4] = 21;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForFirstCustomer();
        assertEquals(21, GameUtil.getMatrixValue(0, 0) >> 25 & 31);
        int clock = MainCanvas.dayClock;
        Phone.sleep(600);
        assertTrue("a frame that fails to paint stops the game's loop", MainCanvas.dayClock > clock + 300);
    }
}
