/*
 * Checks the main menu's focus order: DOWN from Play reaches Options, UP from Play wraps to Exit,
 * and FIRE on Options opens page 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuNavigationTest {
    @Test
    public void arrowsMoveTheFocusAndFireOpensASubPage() {
        Phone.toMainMenu();
        assertEquals("Play", Phone.focusedLabel());
        Phone.press(Phone.DOWN);
        assertEquals("Options", Phone.focusedLabel());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("the focus wraps round to the last item", "Exit", Phone.focusedLabel());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("the options page", 1, Phone.page());
    }
}
