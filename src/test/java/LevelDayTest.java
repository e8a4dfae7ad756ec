/*
 * Plays days through playDay, which sets the spawn index and the score directly and then waits for
 * the result. A score of 200 on level 1 passes: the next level is unlocked, the expert medal set,
 * and the record and counter 10 are saved. The list then opens on that next level, whose day with
 * a score of 10 fails and leaves the saved unlock count at 1. Last, the result's replay question
 * is tried with No, which restores the result's soft keys, and with Yes, which reloads the level
 * into its shop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelDayTest {
    /** Plays the day from the shop through the intro; the clock is then run to closing time with score. */
    private static void playDay(int score) {
        assertEquals("a level opens on its shop", 0, MainCanvas.phase);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, MainCanvas.phase);
        assertTrue("the intro", MainCanvas.introShown);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the day runs", 1, MainCanvas.phase);
        // Jumps the spawn index to levelData[3] and sets the score outright, so the day's result
        // depends only on that score.
        MainCanvas.spawnIndex = MainCanvas.levelData[3];
        MainCanvas.score = score;
        Phone.waitFor("the day's result", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.phase == 2;
            }
        });
        assertTrue(MainCanvas.resultShown);
    }

    @Test
    public void aPassUnlocksTheNextLevelAndSavesAFailSavesNothingAndReplayPlaysItAgain() throws Exception {
        Phone.toLevel();
        playDay(200);
        assertEquals("the next level is unlocked", 1, MainCanvas.saveData[9]);
        assertEquals("the expert medal", 1, MainCanvas.saveData[338]);
        byte[] record = Phone.record("CM4MainStreet_0");
        assertEquals(1, record[9]);
        // The passing score of 200 is kept in counter 10.
        assertEquals(200, GameLogic.readInt(10));

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(8);
        // After a pass, the left soft key goes to the level list, opened on the level just
        // unlocked.
        assertEquals(1, MainCanvas.selectedLevel);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        playDay(10);
        assertEquals("a fail saves nothing", 1, MainCanvas.saveData[9]);
        assertEquals(1, Phone.record("CM4MainStreet_0")[9]);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("replay asks first", MainCanvas.texts[82], MainCanvas.infoText);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("No closes the question", MainCanvas.popupOpen);
        // Slot table entry (1, 1) holds 39 again once No closes the question, as it did before the
        // question was asked.
        assertEquals("the result's soft keys are back", 39, GameUtils.getSlotTableValue(1, 1));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(MainCanvas.popupOpen);
        Phone.press(Phone.LEFT_SOFT);
        // Yes starts the level over: the wait ends on screen 2, in the shop phase, with no scene
        // change pending.
        Phone.waitFor("the level again", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.screenId == 2 && MainCanvas.phase == 0 && MainCanvas.nextScene == 0;
            }
        });
    }
}
