/*
 * With saveData[9] at 5, the list opens on level index 5, UP and DOWN move the selection but DOWN
 * stops at 5, and FIRE plays the selected index 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelListTest {
    @Test
    public void theListOffersTheUnlockedLevelsAndFirePlaysTheSelectedOne() {
        Phone.toHub();
        MainCanvas.saveData[9] = 5;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        assertEquals("the list opens on the next level", 5, MainCanvas.selectedLevel);
        Phone.press(Phone.UP);
        assertEquals(4, MainCanvas.selectedLevel);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("a locked level can't be chosen", 5, MainCanvas.selectedLevel);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        assertEquals(4, MainCanvas.currentLevel);
        // The marker holds the level index plus one: 4 is stored as 5, and ResumeTest's marker 3
        // enters level 2.
        assertEquals("the resume marker", 5, MainCanvas.recordOptions[4]);
    }
}
