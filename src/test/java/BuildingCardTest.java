/*
 * With funds of 100 the building card's Upgrade can't take the focus; with 500, upgrading raises
 * building 0 from rank 1 to 2, charges 200 and saves both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildingCardTest {
    @Test
    public void upgradeNeedsTheFundsThenChargesThePriceRaisesTheRankAndSaves() throws Exception {
        Phone.toHub();
        Phone.setFunds(100);
        Phone.press(Phone.FIRE);
        assertTrue("the card is open", MainCanvas.cardOpen);
        int ok = MainCanvas.focusIndex;
        Phone.press(Phone.LEFT);
        assertEquals("with too little money Upgrade can't be reached", ok, MainCanvas.focusIndex);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.setFunds(500);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(2, MainCanvas.saveData[8]);
        assertEquals(300, GameLogic.readInt(4));
        byte[] record = Phone.record("CM4MainStreet_0");
        assertEquals(2, record[8]);
        // Reads the low two bytes of the funds counter big-endian: 300 is stored as 1 and 44, and
        // 1 * 256 + 44 = 300.
        assertEquals(300, (record[6] & 0xff) << 8 | record[7] & 0xff);
    }
}
