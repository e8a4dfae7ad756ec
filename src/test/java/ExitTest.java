/*
 * Checks that answering Yes (left soft key) to the exit question from the main menu ends the game
 * thread; the assertion's message names the canvas class.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void yesOnTheExitQuestionEndsTheGameThread() {
        Phone.toMainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the game thread to end", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.gameThread == null;
            }
        });
        assertNull(MainCanvas.instance.getClass().getName(), MainCanvas.gameThread);
    }
}
