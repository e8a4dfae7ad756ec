/*
 * Checks the first save after Play: a 344-byte record with first-run byte 339 set to 1 and
 * building 0 at rank 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playStartsTheCampaignAndSavesItsFirstRun() throws Exception {
        Phone.toHub();
        byte[] record = Phone.record("CM4MainStreet_0");
        assertEquals(344, record.length);
        assertEquals("the first-run byte", 1, record[339]);
        assertEquals("building 0 starts at rank 1", 1, record[8]);
    }
}
