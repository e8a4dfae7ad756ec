/*
 * Opens the help page, the third main-menu item, and checks that it opens at its top. It then
 * checks that DOWN and UP move between its scroll stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPageTest {
    @Test
    public void theHelpPageScrollsByItsStops() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.sleep(1000);
        assertEquals("the help page", 3, Phone.page());
        assertEquals("it opens at its top", 0, MainCanvas.progressValue);
        assertTrue("more text follows", MainCanvas.scrollStopCount > 1);
        Phone.press(Phone.DOWN);
        assertEquals(1, MainCanvas.scrollStop);
        // progressValue holds positions shifted left by 10 bits, so stop 1 equals the y of line
        // break 1 times 1024.
        assertEquals(MainCanvas.lineBreakY[1] << 10, MainCanvas.progressValue);
        Phone.press(Phone.UP);
        assertEquals(0, MainCanvas.scrollStop);
    }
}
