/*
 * Checks that the right soft key on the main menu opens the exit question, and that its right soft
 * key (No) closes the dialog, returns to page 0 and leaves the game thread running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfirmTest {
    @Test
    public void backAtTheRootAsksToExitAndNoReturnsToTheMenu() {
        Phone.toMainMenu();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(MainCanvas.dialogOpen);
        assertEquals("Exit: are you sure?", MainCanvas.currentText);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MainCanvas.dialogOpen);
        assertEquals(0, Phone.page());
        assertNotNull("the game goes on", MainCanvas.gameThread);
    }
}
