/*
 * With five levels unlocked, opens level index 5 and tries the oven's upgrade popup. With 100 in
 * the shop funds, buying leaves the oven at tier 1 and the funds at 100, and the right soft key
 * closes the popup. With 2000, buying raises the oven to tier 2, charges 150 and closes the popup.
 * Last, station 0 is filled until addToRecord refuses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyRaisesTheStationAndChargesTheShopFundsButNotWhenTheyAreShort() {
        Phone.toHub();
        MainCanvas.saveData[9] = 5;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8);
        for (int day = 1; day < 6; day++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        assertEquals("day 6", 5, MainCanvas.selectedLevel);
        assertEquals("the oven", 0, MainCanvas.cursorSlot);

        // encode(0, ...) sets counter 0, the shop funds, which getSlotValue(0) reads back.
        GameLogic.encode(0, 100);
        Phone.press(Phone.FIRE);
        assertTrue("the oven's upgrade popup", MainCanvas.upgradeBox != -1);
        assertEquals(0, MainCanvas.upgradeSlot);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("too little money buys nothing", 1, MainCanvas.upgradeLevels[0]);
        assertEquals(100, GameUtils.getSlotValue(0));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, MainCanvas.upgradeBox);

        GameLogic.encode(0, 2000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the oven's next tier", 2, MainCanvas.upgradeLevels[0]);
        assertEquals(2000 - 150, GameUtils.getSlotValue(0));
        assertEquals(-1, MainCanvas.upgradeBox);

        int levelIndex = MainCanvas.stationRecords[10];
        // addToRecord returns false once the station is full, here at six items, and the station's
        // level index at record offset 10 stays as it was.
        while (GameScreen.addToRecord(0, 0)) {
        }
        assertEquals("a station holds six items", 6, MainCanvas.stationRecords[2]);
        assertEquals("its level index stays", levelIndex, MainCanvas.stationRecords[10]);
    }
}
