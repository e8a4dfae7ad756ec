/*
 * On the options page, FIRE on the first item sets recordOptions[0] and the lights to 0, FIRE on
 * the second sets recordOptions[1], and RIGHT on the fourth moves the slider to 8; each change is
 * saved to the ropt record at once.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesAndTheSliderChangeTheirBytesSaveThemAndOptionZeroDrivesTheLights() throws Exception {
        Phone.toMainMenu();
        assertEquals(100, Phone.lights());
        // DOWN and FIRE open the options page, so the next FIRE acts on its first item.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, MainCanvas.recordOptions[0]);
        assertEquals(0, Phone.record("ropt")[0]);
        assertEquals(0, Phone.lights());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, MainCanvas.recordOptions[1]);
        assertEquals(1, Phone.record("ropt")[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals("the difficulty slider", 8, MainCanvas.recordOptions[3]);
        assertEquals(8, Phone.record("ropt")[3]);
    }
}
