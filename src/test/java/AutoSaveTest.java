/*
 * Checks that a value written into saveData reaches the stored campaign record after 3.5 seconds
 * of play in the hub.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AutoSaveTest {
    @Test
    public void theCampaignIsSavedEveryThreeSecondsOfGameTime() throws Exception {
        Phone.toHub();
        MainCanvas.saveData[8] = 4;
        Phone.sleep(3500);
        assertEquals(4, Phone.record("CM4MainStreet_0")[8]);
    }
}
