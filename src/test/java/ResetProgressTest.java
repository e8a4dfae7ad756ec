/*
 * Sets an unlocked level count and a resume marker, picks Reset progress, the fifth main menu
 * item, and checks its own question text and that Yes zeroes both values and byte 9 of the saved
 * record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetProgressTest {
    @Test
    public void resetProgressAsksWithItsOwnTextAndYesResetsTheCampaign() throws Exception {
        Phone.toMainMenu();
        MainCanvas.saveData[9] = 7;
        MainCanvas.recordOptions[4] = 3;
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("Reset progress", Phone.focusedLabel());
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.texts[84], MainCanvas.currentText);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, MainCanvas.saveData[9]);
        assertEquals(0, MainCanvas.recordOptions[4]);
        assertEquals(0, Phone.record("CM4MainStreet_0")[9]);
    }
}
