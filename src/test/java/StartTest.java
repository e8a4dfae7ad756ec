/*
 * Starts the game at its title screen, presses 0 and checks that the game reaches the main menu.
 * The menu must be page 0 on top of the page stack and show its six labelled items in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void titleLeadsToTheMainMenuWithItsItems() {
        Phone.start();
        assertTrue("the title waits for a start key", MainCanvas.awaitingStart);
        Phone.press(Phone.NUM0);
        // The menu counts as shown once neither the start prompt nor the load screen is active.
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return !MainCanvas.awaitingStart && !MainCanvas.loadScreenActive;
            }
        });
        assertEquals(0, MainCanvas.pageStack[MainCanvas.pageStackTop]);
        assertEquals("Play|Options|Help|About|Reset progress|Exit", Phone.menuLabels());
    }
}
