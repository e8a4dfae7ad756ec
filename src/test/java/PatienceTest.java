/*
 * Starts the day, waits for the first customer, and reads its hearts and the value of its order.
 * The waitFor then ages the customer half a minute per poll until its entry is null. The departure
 * must cost a penalty of 10 percent of that value, rounded through roundUp100, taken from both
 * score and lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatienceTest {
    @Test
    public void aCustomerLeftWaitingLosesPatienceAndLeavesAngryWithAPenalty() {
        Phone.toLevel();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForFirstCustomer();
        int hearts = GameUtil.computeRatio(0) / 20;
        assertTrue("arrives with hearts: " + hearts, hearts >= 1 && hearts <= 5);
        // The value adds computeCost of matrix values 7 and 8 of entry 0 to matrix value 1 itself.
        int value = GameUtil.computeCost(GameUtil.getMatrixValue(0, 7)) + GameUtil.computeCost(GameUtil.getMatrixValue(0, 8))
            + GameUtil.getMatrixValue(0, 1);
        Phone.waitFor("the angry customer to leave", new Phone.Condition() {
            public boolean holds() {
                if (!GameLogic.isNullEntry(0) && GameUtil.computeRatio(0) > 0) {
                    // The level's update measures its step from lastUpdateTime: half a minute passes.
                    MainCanvas.lastUpdateTime = MainCanvas.currentTime - 30000;
                }
                return GameLogic.isNullEntry(0);
            }
        });
        // Mirrors the bin's penalty: value times 10, rounded through roundUp100, divided by 100.
        int penalty = GameUtil.roundUp100(value * 10) / 100;
        assertTrue(penalty > 0);
        assertEquals(-penalty, MainCanvas.score);
        assertEquals(-penalty, MainCanvas.lost);
    }
}
