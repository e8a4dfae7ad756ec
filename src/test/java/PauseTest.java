/*
 * Opens the pause menu during the day and checks its five items, that play and the day clock stop
 * while it is open, and that Resume carries on from the stored clock. From the pause menu, Quit
 * day asks a question that must come before the pause menu among the root's children, and Yes
 * leaves for the level list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /** The root's children are drawn from the last to the first: the earlier one ends up on top. */
    private static boolean drawnOver(int top, int below) {
        ItemSlot root = MainCanvas.uiNodes[0];
        // Returns on the first of the two ids met in the child list, so the result tells which
        // comes earlier; if neither is a child, the result is false.
        for (int i = 0; i < root.childCount; i++) {
            if (root.childIds[i] == top || root.childIds[i] == below) {
                return root.childIds[i] == top;
            }
        }
        return false;
    }

    @Test
    public void thePauseKeyStopsTheDayResumeGoesOnAndQuitLeavesForTheList() {
        Phone.toLevel();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, MainCanvas.phase);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the pause menu", 2, Phone.page());
        assertEquals("Resume|Help|Options|Restart day|Quit day", Phone.menuLabels());
        assertFalse(MainCanvas.gameActive);
        int clock = MainCanvas.dayClock;
        Phone.sleep(1000);
        assertEquals("the day's clock stops", clock, MainCanvas.dayClock);

        Phone.press(Phone.FIRE);
        assertTrue(MainCanvas.gameActive);
        Phone.sleep(500);
        // The clock must have moved after Resume, but by less than 1500, so the paused second was
        // not added.
        assertTrue("the day goes on where it was", MainCanvas.dayClock > clock && MainCanvas.dayClock < clock + 1500);

        Phone.press(Phone.RIGHT_SOFT);
        // Four DOWN presses move from Resume to Quit day, the fifth label.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.texts[83], MainCanvas.currentText);
        assertTrue("the question is drawn over the pause menu", drawnOver(MainCanvas.dialogNode, MainCanvas.menuWindow));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(8);
    }
}
