/*
 * With 25 levels unlocked, leaving the level list for the street shows screen 15 once and marks
 * byte 341 in memory and in the record; a second return goes straight to screen 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    /**
     * From the street, FIRE opens the card and then the level list (screen 8), and the right soft
     * key leaves it.
     */
    private static void backToTheStreetFromTheList() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void theEndingShowsOnceAfterTheLastLevel() throws Exception {
        Phone.toHub();
        MainCanvas.saveData[9] = 25;
        backToTheStreetFromTheList();
        Phone.waitForScreen(15);
        assertEquals("marked seen", 1, MainCanvas.saveData[341]);
        assertEquals(1, Phone.record("CM4MainStreet_0")[341]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(1);
        backToTheStreetFromTheList();
        Phone.waitForScreen(1);
    }
}
