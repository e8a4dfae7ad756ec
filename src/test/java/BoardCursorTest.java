/*
 * Checks how the arrows move the board cursor between cells 0, 1 and 2, that FIRE walks the chef
 * to the highlighted cell, and that walks to one cell are capped at two: one under way and one
 * waiting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardCursorTest {
    @Test
    public void arrowsMoveTheCursorOverTheBoardAndFireSendsTheChefThereAtMostTwiceACell() {
        Phone.toLevel();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, MainCanvas.cursorSlot);
        Phone.press(Phone.LEFT);
        assertEquals(2, MainCanvas.cursorSlot);
        Phone.press(Phone.DOWN);
        assertEquals(1, MainCanvas.cursorSlot);
        Phone.press(Phone.UP);
        assertEquals(2, MainCanvas.cursorSlot);
        int start = MainCanvas.cursorPos;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the chef's walk to the bin", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.cursorPos != start && !MainCanvas.cursorMoving && MainCanvas.queueSize == 0;
            }
        });
        // The resting position packs two 16-bit halves into one int: 71 in the upper half, 94 in
        // the lower.
        assertEquals("the chef stands at the bin", 71 << 16 | 94, MainCanvas.cursorPos);

        Phone.waitForFirstCustomer();
        Phone.cursorToFirstSeat();
        assertEquals("the first seat", 18, MainCanvas.cursorSlot);
        // Calls keyPressed and keyReleased directly with no wait between them, unlike Phone.press,
        // so all three presses arrive before the first walk can end.
        for (int fire = 0; fire < 3; fire++) {
            MainCanvas.instance.keyPressed(Phone.FIRE);
            MainCanvas.instance.keyReleased(Phone.FIRE);
        }
        Phone.sleep(150);
        assertEquals("the chef sets off for the seat", 18, MainCanvas.targetSlot);
        assertEquals("one more walk there waits, a third is refused", 1, MainCanvas.queueSize);
    }
}
