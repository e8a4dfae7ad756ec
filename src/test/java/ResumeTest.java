/*
 * With resume marker 3 set, Play on the main menu enters level index 2 on screen 2 and sets
 * resumeLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResumeTest {
    @Test
    public void anInterruptedLevelIsEnteredAgainOnPlay() {
        Phone.toMainMenu();
        MainCanvas.recordOptions[4] = 3;
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        assertEquals(2, MainCanvas.currentLevel);
        assertTrue(MainCanvas.resumeLevel);
    }
}
