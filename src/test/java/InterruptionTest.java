/*
 * Calls hideNotify and showNotify to act out the phone hiding and showing the game. In the shop
 * (phase 0) play simply carries on afterwards. During the day (phase 1) the day clock stops while
 * hidden, and showing the game again brings up the pause menu with Resume focused, from which FIRE
 * carries on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void anInterruptedDayComesBackOnThePauseMenuTheShopAsItWas() {
        Phone.toLevel();
        // The phone hides the game (a call comes in) and shows it again.
        MainCanvas.instance.hideNotify();
        Phone.sleep(300);
        MainCanvas.instance.showNotify();
        Phone.sleep(500);
        assertTrue("the shop goes on", MainCanvas.gameActive);
        assertEquals(0, MainCanvas.phase);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, MainCanvas.phase);
        MainCanvas.instance.hideNotify();
        Phone.sleep(300);
        // The clock is read only after 300 ms hidden, and must then stay put for a further second.
        int clock = MainCanvas.dayClock;
        Phone.sleep(1000);
        assertEquals("the day's clock stops while hidden", clock, MainCanvas.dayClock);
        MainCanvas.instance.showNotify();
        Phone.sleep(500);
        assertFalse(MainCanvas.gameActive);
        assertEquals("the pause menu", 2, Phone.page());
        assertEquals("Resume", Phone.focusedLabel());

        Phone.press(Phone.FIRE);
        assertTrue(MainCanvas.gameActive);
        // The bound of 1500 checks that the day carries on from the stored clock rather than
        // jumping ahead by the hidden time.
        assertTrue("the day goes on where it was", MainCanvas.dayClock < clock + 1500);
    }
}
